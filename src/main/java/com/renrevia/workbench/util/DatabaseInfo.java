package com.renrevia.workbench.util;

import java.util.ArrayList;

/**
 * DatabaseInfo is used to store and retrieve information about databases
 * from the Workbench's database of other databases.
 *
 * The information of a database consists of:<br>
 * - Name<br>
 * - Machine<br>
 * - Driver<br>
 * - Username<br>
 * - Password<br>
 */

public class DatabaseInfo {

  String name;
  String machine;
  String driver;
  String username;
  String password;

  DatabaseInfo associated_db;

  public DatabaseInfo(String _name, String _machine, String _driver, String _username, String _password, DatabaseInfo _associated_db) {

    name = _name;
    machine = _machine;
    driver = _driver;
    username = _username;
    password = _password;

    associated_db = _associated_db;
  }

  /**
   * Helper method for creating a DatabaseInfo object from its
   * comma separated text form.
   */

  public static DatabaseInfo createDatabaseInfo(String text) {

    // Format of text:
    // name,machine,driver,username,password,associated_db

    if (text != null) {

      String _name = text.substring(0, text.indexOf(","));
      text = text.substring(text.indexOf(",") + 1);

      String _machine = text.substring(0, text.indexOf(","));
      text = text.substring(text.indexOf(",") + 1);

      String _driver = text.substring(0, text.indexOf(","));
      text = text.substring(text.indexOf(",") + 1);

      String _username = text.substring(0, text.indexOf(","));
      text = text.substring(text.indexOf(",") + 1);

      String _password = text.substring(0, text.indexOf(","));
      text = text.substring(text.indexOf(",") + 1);

      String _associated_db_string = "";

      _associated_db_string = text.substring(0, text.length());
      DatabaseInfo _associated_db = null;

      if (!_associated_db_string.equals("") ) {
        _associated_db = createDatabaseInfo(_associated_db_string);
      }

      return new DatabaseInfo(_name, _machine, _driver, _username, _password, _associated_db);
     }

    return null;
  }


  /**
   * This method takes in a text String which consists of multiple databases
   * and creates a new ArrayList of DatabaseInfo objects.
   */

  public static ArrayList createDatabaseArray(String text) {

    ArrayList a = new ArrayList();

    if (text != null) {

      // Only entries ending in "|" are parsed, so text after the last "|" is dropped. A "|" at
      // index 0 stops the loop, so text starting with "|" yields an empty list.
      while (text.indexOf("|") > 0) {
        String dbinfo_string = text.substring(0, text.indexOf("|"));
        DatabaseInfo d = createDatabaseInfo(dbinfo_string);
        a.add(d);
        text = text.substring(text.indexOf("|") + 1);
      }
    }
    return a;
  }


  /** Get the name of the database. */

  public String getName() {
    return name;
  }

  /** Set the name of the database. */

  public void setName(String v) {
    name = v;
  }

  /** Get the name of the machine on which the database resides. */

  public String getMachine() {
    return machine;
  }

  /** Set the name of the machine on which the database resides. */

  public void setMachine(String v) {
    machine = v;
  }

  /** Get the name of the driver for the database.*/

  public String getDriver() {
    return driver;
  }

  /** Set the name of the driver for the database. */

  public void setDriver(String v) {
    driver = v;
  }

  /** Get the username of the database. */

  public String getUsername() {
    return username;
  }

  /** Set the username of the database. */

  public void setUsername(String v) {
    username = v;
  }

  /** Get the password of the database.*/

  public String getPassword() {
    return password;
  }

  /** Set the password of the database. */

  public void setPassword(String v) {
    password = v;
  }

  public DatabaseInfo getAssociatedDB() {
     return associated_db;
  }

  public void setAssociatedDB(DatabaseInfo v) {
     associated_db = v;
  }
  /**
   * Creates a string showing all of the database information in a more verbose
   * format. This method can be used for debugging purposes and is similar to
   * the toString() method of this object.
   */

  public String toLongString() {

    return name + "\n" +
           machine + "\n" +
           driver + "\n" +
           username + "\n" +
           password + "\n" +
           associated_db + "\n";
  }

  /**
   * Creates a string showing the database name and database machine. This
   * format is useful for showing the databases in a GUI.
   */

  public String toString() {
    return name + " on " + machine;
  }

  /**
   * Two objects are equal when their text forms match. A non-DatabaseInfo argument throws
   * ClassCastException. hashCode is not overridden.
   */
  public boolean equals(Object d) {
    if ( (d != null) && (this != null) ) {
       if (((DatabaseInfo)d).toText().equals(this.toText()) )
          return true;
    }
    else if ( (d == null) && (this == null) ) {
         return true;
    }
    return false;
  }

  /**
   * Text output of a DatabaseInfo object that looks something like this:
   *
   * name,machine,driver,username,password,associated_db
   */

  public String toText() {
    // Recursive form that createDatabaseInfo reads back; a null associated database adds an empty
    // tail.
    return name + "," +
           machine + "," +
           driver + "," +
           username + "," +
           password + "," +
           DatabaseInfo.toText(associated_db);
  }

  /**
   * A static method for taking in a DatabaseInfo object and formatting it
   * into a string. In the event that d is null, an empty string is returned.
   */

  public static String toText(DatabaseInfo d) {
    if (d==null) {
      return "";
    }

    return d.getName() + "," +
           d.getMachine() + "," +
           d.getDriver() + "," +
           d.getUsername() + "," +
           d.getPassword() + "," +
           DatabaseInfo.toText(d.getAssociatedDB());
  }

  /**
   * A static method for taking in an ArrayList of DatabaseInfo objects and
   * formatting the objects into a "|" separated text format.
   */

  public static String toText(ArrayList a) {

    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < a.size(); i++) {
      DatabaseInfo d = (DatabaseInfo)a.get(i);

      sb.append(d.toText());
      sb.append("|");
    }
    return sb.toString();

  }
}
