package com.renrevia.util.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

/**
 *
 * Simple test class to be able to examine each platform for the exceptions defined. This class
 * verifies that each platform is able to properly handle creating a table, checking for unique key
 * since not all of these cases are handled generically in the DataSource base class, each platform
 * is required to use its own exception handler to be able to process all of these conditions.
 */
public class TestDBException {
    static {
        String id = new String("$Id: TestDBException.java 42649 2012-06-18 16:26:55Z dev.user@vcs.example $");
    }

    /**
     * Takes the datasource names as arguments and prints the error codes found, one for each
     * exception created.
     */
    public static void main(String[] args) throws Exception {
        // Index of the first datasource name in args; moved past "-test" when that flag leads.
        int i = 0;
        boolean testOnly = false;

        // With no arguments the usage text is printed and the program exits with status 0, so
        // nothing is tested.
        if (args.length == 0) {
            System.out.println("Usage: java " + TestDBException.class.getName()
                    + " [-test] { datasource-name [...] }");
            System.out
                    .println("\tif -test is defined, performs test to see what known execptions are handled correcly");
            System.out
                    .println("\tdatasource-name, can be any properly defined datasource name (log.datasource[])");
            System.exit(0);
        } else if (args.length > 0 && args[0].equals("-test")) {
            i++;
            testOnly = true;
        }
        for (; i < args.length; i++) {
            Datasource ds = null;
            System.out.println("Processing DataSource.forName(\"" + args[i] + "\" )");
            // The returned connection is never closed, and each datasource gets a fresh list of
            // found exceptions.
            ds = Datasource.forName(args[i]);

            // A name that resolves to no datasource ends the whole run with status 1, so later
            // names are never processed.
            if (ds == null) {
                System.err.println("Unable to retrieve connection for Datasource " + args[i]);
                System.exit(1);
            }

            ArrayList foundExceptions = new ArrayList();
            Connection c = ds.getConnection();

            // In test mode every SQLException goes through ds.handleException and only ok/failed
            // lines are printed; otherwise raw codes are collected for the XML output.
            process(ds, c, foundExceptions, testOnly);

            // if test only, do not output configuration. Only used for verification.
            if (!testOnly) {
                outputConfiguration(ds, c, foundExceptions);
            }
        }
    }

    /**
     * Iterate through all possible errors
     * 
     * @param ds the datasource we are testing
     * @param conn the connection to test with
     * @param foundExceptions the list of exceptions found
     * @param processOnly true then only process and not output configuration
     */
    public static void process(Datasource ds, Connection conn, ArrayList foundExceptions,
            boolean processOnly) throws Exception {
        // Order matters: each step relies on the table state left by the one before it, so the
        // tables must exist first and parent rows must be in place before the child and delete
        // checks.
        createTables(ds, conn, foundExceptions, processOnly);
        uniqueKeyViolation(ds, conn, foundExceptions, processOnly);
        foreignKeyMissing(ds, conn, foundExceptions, processOnly);
        removeForeignKey(ds, conn, foundExceptions, processOnly);
        invalidColumn(ds, conn, foundExceptions, processOnly);
        nullNotAllowed(ds, conn, foundExceptions, processOnly);
    }

    /**
     * clean then create the tables with data integrity. (Create ENTITY_EXISTS_ALREADY and
     * ENTITY_DOES_NOT_EXIST)
     * 
     * @param ds the datasource we are testing
     * @param conn the connection to test with
     * @param foundExceptions the list of exceptions found
     * @param processOnly true then only process and not output configuration
     */
    public static void createTables(Datasource ds, Connection conn, ArrayList foundExceptions,
            boolean processOnly) throws Exception {
        // clean up tables
        try {
            // The child is dropped before the parent because its foreign key references
            // test_parent; errors are ignored since the tables may not exist yet.
            conn.createStatement().executeUpdate("drop table test_child");
        }
        catch (SQLException ex) {}
        try {
            conn.createStatement().executeUpdate("drop table test_parent");
        }
        catch (SQLException ex) {}

        // check for entity does not exist exception
        try {
            try {
                // The table was just dropped, so this second drop is expected to fail with the
                // platform's "does not exist" error.
                conn.createStatement().executeUpdate("drop table test_parent");
            }
            catch (SQLException ex) {
                // The inner catch either records the raw exception or lets the handler translate
                // it; a translated DBException is then classified by the outer catches.
                if (!processOnly) {
                    System.out.println("table does not exist SQLState = " + ex.getSQLState());
                    System.out.println("error code = " + ex.getErrorCode());
                    System.out.println(ex.getMessage());
                    foundExceptions.add(new Object[] { EntityDoesNotExistException.class, ex });
                } else {
                    ds.handleException(ex);
                }
            }
        }
        catch (EntityDoesNotExistException ex) {
            System.out.println("EntityDoesNotExistException: ok");
        }
        catch (DBException ex) {
            System.out.println("EntityDoesNotExistException: failed!");
        }

        // create table test_parent
        conn.createStatement().executeUpdate(
                "create table test_parent"
                        + " (col1 integer NOT NULL, PRIMARY KEY ( col1 ) )");
        // create table test_child
        conn.createStatement().executeUpdate(
                "create table test_child"
                        + " (col2 integer NOT NULL, col1 integer, PRIMARY KEY (col2),"
                        + " FOREIGN KEY (col1) REFERENCES test_parent( col1 ) )");

        // check for entity exists already
        try {
            try {
                // test_child was created just above, so creating it again should raise the
                // "already exists" error.
                conn.createStatement().executeUpdate(
                        "create table test_child"
                                + " (col2 integer, col1 integer, PRIMARY KEY (col2),"
                                + " FOREIGN KEY (col1) REFERENCES test_parent( col1 ) )");
            }
            catch (SQLException ex) {
                if (!processOnly) {
                    System.out.println("table exists already SQLState = " + ex.getSQLState());
                    System.out.println("error code = " + ex.getErrorCode());
                    System.out.println(ex.getMessage());
                    foundExceptions.add(new Object[] { EntityExistsAlreadyException.class, ex });
                } else {
                    ds.handleException(ex);
                }
            }
        }
        catch (EntityExistsAlreadyException ex) {
            System.out.println("EntityExistsAlreadyException: ok");
        }
        catch (DBException ex) {
            System.out.println("EntityExistsAlreadyException: failed!");
        }
    }

    /**
     * inserts a duplicate primary key. (Create UNIQUE_KEY_VIOLATION)
     * 
     * @param ds the datasource we are testing
     * @param conn the connection to test with
     * @param foundExceptions the list of exceptions found
     * @param processOnly true then only process and not output configuration
     */
    public static void uniqueKeyViolation(Datasource ds, Connection conn, ArrayList foundExceptions,
            boolean processOnly) throws Exception {
        // insert parent data
        try {
            // Rows 1 and 2 are needed later: 1 for the duplicate insert, 2 as the parent
            // referenced by the child row. Errors are ignored so that a rerun on existing data
            // still proceeds.
            conn.createStatement().executeUpdate("insert into test_parent values( 1 )");
            conn.createStatement().executeUpdate("insert into test_parent values( 2 )");
        }
        catch (SQLException ex) {}

        // check for unique key violation
        try {
            try {
                // Key 1 is already present, so this insert violates the primary key.
                conn.createStatement().executeUpdate("insert into test_parent values( 1 )");
            }
            catch (SQLException ex) {
                if (!processOnly) {
                    System.out.println("unique key violation SQLState = " + ex.getSQLState());
                    System.out.println("error code = " + ex.getErrorCode());
                    System.out.println(ex.getMessage());
                    foundExceptions.add(new Object[] { UniqueKeyViolationException.class, ex });
                } else {
                    ds.handleException(ex);
                }
            }
        }
        catch (UniqueKeyViolationException ex) {
            System.out.println("UniqueKeyViolationException: ok");
        }
        catch (DBException ex) {
            System.out.println("UniqueKeyViolationException: failed!");
        }
    }

    /**
     * update/insert missing parent data. (Create PARENT_DATA_MISSING)
     * 
     * @param ds the datasource we are testing
     * @param conn the connection to test with
     * @param foundExceptions the list of exceptions found
     * @param processOnly true then only process and not output configuration
     */
    public static void foreignKeyMissing(Datasource ds, Connection conn, ArrayList foundExceptions,
            boolean processOnly) throws Exception {
        // check for foreign key exception
        try {
            try {
                // No test_parent row has col1 = 3, so this child insert breaks the foreign key.
                conn.createStatement().executeUpdate(
                        "insert into test_child ( col2, col1 ) values( 1, 3 )");
            }
            catch (SQLException ex) {
                if (!processOnly) {
                    System.out.println("foreign key does not exist SQLState = " + ex.getSQLState());
                    System.out.println("error code = " + ex.getErrorCode());
                    System.out.println(ex.getMessage());
                    foundExceptions.add(new Object[] { ParentDataMissingException.class, ex });
                } else {
                    ds.handleException(ex);
                }
            }
        }
        catch (ParentDataMissingException ex) {
            System.out.println("ParentDataMissingException: ok");
        }
        catch (ReferentialConstraintException ex) {
            System.out
                    .println("ReferentialConstraintException: ok, does not detect ParentDataMissingException");
        }
        catch (DBException ex) {
            System.out.println("ParentDataMissingException: failed!");
        }
    }

    /**
     * update/delete parent data when child exists. (Create CHILD_DATA_EXISTS)
     * 
     * @param ds the datasource we are testing
     * @param conn the connection to test with
     * @param foundExceptions the list of exceptions found
     * @param processOnly true then only process and not output configuration
     */
    public static void removeForeignKey(Datasource ds, Connection conn, ArrayList foundExceptions,
            boolean processOnly) throws Exception {
        // insert child data
        try {
            // Child row (1, 2) references parent 2, so the delete below has a dependent row to
            // block it.
            conn.createStatement().executeUpdate(
                    "insert into test_child ( col2, col1 ) values( 1, 2 )");
        }
        catch (SQLException ex) {}

        // check for foreign key exception
        try {
            try {
                // Deleting parent 2 while child (1, 2) still refers to it should fail with the
                // child-data-exists error.
                conn.createStatement().executeUpdate("delete from test_parent where col1 = 2");
            }
            catch (SQLException ex) {
                if (!processOnly) {
                    System.out.println("foreign key data exists SQLState = " + ex.getSQLState());
                    System.out.println("error code = " + ex.getErrorCode());
                    System.out.println(ex.getMessage());
                    foundExceptions.add(new Object[] { ChildDataExistsException.class, ex });
                } else {
                    ds.handleException(ex);
                }
            }
        }
        catch (ChildDataExistsException ex) {
            System.out.println("ChildDataExistsException: ok");
        }
        catch (ReferentialConstraintException ex) {
            System.out.println("ReferentialConstraintException: ok, does not detect ChildDataExistsException");
        }
        catch (DBException ex) {
            System.out.println("ChildDataExistsException: failed!");
        }
    }

    /**
     * update/insert column does not exist in table. (Create COLUMN_DOES_NOT_EXIST)
     * 
     * @param ds the datasource we are testing
     * @param conn the connection to test with
     * @param foundExceptions the list of exceptions found
     * @param processOnly true then only process and not output configuration
     */
    public static void invalidColumn(Datasource ds, Connection conn, ArrayList foundExceptions,
            boolean processOnly) throws Exception {
        // check for invalid column exception
        try {
            try {
                // test_parent has only col1, so naming col2 should fail.
                conn.createStatement().executeUpdate("insert into test_parent ( col2 ) values( 1 )");
            }
            catch (SQLException ex) {
                if (!processOnly) {
                    System.out.println("invalid column SQLState = " + ex.getSQLState());
                    System.out.println("error code = " + ex.getErrorCode());
                    System.out.println(ex.getMessage());
                    foundExceptions.add(new Object[] { ColumnDoesNotExistException.class, ex });
                } else {
                    ds.handleException(ex);
                }
            }
        }
        catch (ColumnDoesNotExistException ex) {
            System.out.println("ColumnDoesNotExistException: ok");
        }
        catch (DBException ex) {
            System.out.println("ColumnDoesNotExistException: failed!");
        }
    }

    /**
     * update/insert to NOT NULL column (Create NULL_NOT_ALLOWED)
     * 
     * @param ds the datasource we are testing
     * @param conn the connection to test with
     * @param foundExceptions the list of exceptions found
     * @param processOnly true then only process and not output configuration
     */
    public static void nullNotAllowed(Datasource ds, Connection conn, ArrayList foundExceptions,
            boolean processOnly) throws Exception {
        // check for null not allowed exception
        try {
            try {
                // col1 is the NOT NULL primary key, so inserting NULL should be rejected.
                conn.createStatement().executeUpdate(
                        "insert into test_parent ( col1 ) values( NULL )");
            }
            catch (SQLException ex) {
                if (!processOnly) {
                    System.out.println("null not allowed SQLState = " + ex.getSQLState());
                    System.out.println("error code = " + ex.getErrorCode());
                    System.out.println(ex.getMessage());
                    foundExceptions.add(new Object[] { NullNotAllowedException.class, ex });
                } else {
                    ds.handleException(ex);
                }
            }
        }
        catch (NullNotAllowedException ex) {
            System.out.println("NullNotAllowedException: ok");
        }
        catch (DBException ex) {
            System.out.println("NullNotAllowedException: failed!");
        }
    }

    /**
     * Output the xml configuration based on exceptions found. Information is output to standard out
     * with xml indenting used.
     * 
     * @param ds the datasource we are testing
     * @param conn the connection to test with
     * @param foundExceptions the complete list of SQLExceptions found Must be an is an arraylist of
     *            two element arrays ( new Object[] { ExceptionClass, SQLException } );
     */
    public static void outputConfiguration(Datasource ds, Connection conn, ArrayList foundExceptions) {
        // Keyed by native error code, which sorts the output by code and collapses codes that
        // occur more than once.
        TreeMap tm = new TreeMap();	// Map of error codes to exception class and sql exception
        // The "xxxx" name and id are placeholders to be filled in when this fragment is pasted
        // into a configuration.
        System.out.println("\t\t<exceptionHandler name=\"xxxx\" id=\"exh:xxxx\" >");
        System.out.println("\t\t\t<class>com.renrevia.util.sql.SimpleExceptionHandler</class>");
        Iterator it = foundExceptions.iterator();
        while (it.hasNext()) {
            Object oa[] = (Object[]) it.next();
            SQLException ex = ((SQLException) oa[1]);
            // On a duplicate code the later entry replaces the earlier one, so only the last
            // exception class with that code is written out.
            if (tm.put(new Integer(ex.getErrorCode()), oa) != null) {
                System.err.println("native Error " + ex.getErrorCode()
                        + " is used to identify more than one exception");
            }
        }

        it = tm.values().iterator();
        while (it.hasNext()) {
            Object oa[] = (Object[]) it.next();
            Class c = (Class) oa[0];
            SQLException ex = ((SQLException) oa[1]);

            // The element name is the simple class name, e.g.
            // "com.renrevia.util.sql.NullNotAllowedException" becomes "NullNotAllowedException".
            System.out.println("\t\t\t\t<exception name=\""
                    + c.getName().substring(c.getName().lastIndexOf(".") + 1) + "\">");
            System.out.println("\t\t\t\t\t<className>" + c.getName() + "</className>");
            System.out.println("\t\t\t\t\t<nativeCode index=\"0\">" + ex.getErrorCode()
                    + "</nativeCode>");
            System.out.println("\t\t\t\t</exception>");
        }
        System.out.println("\t\t</exceptionHandler>");
    }
}
