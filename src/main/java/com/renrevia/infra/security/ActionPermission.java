/*
 * A named permission that carries a set of actions. The name uses BasicPermission's dotted
 * wildcard matching. One permission implies another only when its name matches and its action set
 * holds every requested action. Actions are parsed from a comma-separated string, trimmed, and
 * kept sorted without duplicates. A key joins the name and the sorted actions, and a custom
 * collection keeps every instance so that each grant under one name is checked. A main method
 * prints sample implies results.
 */
package com.renrevia.infra.security;

import java.security.BasicPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

public class ActionPermission extends BasicPermission implements RenreviaPermission {

  static {
    String version = new String("$Id: ActionPermission.java 42649 2012-06-18 16:26:55Z builder@build.example $");
  }

  /**
   * Serial Version UUID
   */
  private static final long serialVersionUID = 8100L;

  protected TreeSet actions = new TreeSet();
  protected String key;

  public ActionPermission(String name, String actions) {
    super(name);
    StringTokenizer it = new StringTokenizer(actions, ",");
    while (it.hasMoreTokens()) {
      String tmp = it.nextToken().trim();
      this.actions.add(tmp);
    }

    // Example: name "abc.*" with actions "write, read" stores {read, write} and gives the key
    // "abc.*:[read, write]".
    key = name + ":" + getActions();
  }

  public boolean implies(Permission perm) {
    boolean rc = false;
    if (perm instanceof ActionPermission) {
      ActionPermission actionPerm = (ActionPermission)perm;
      // BasicPermission checks the class and the wildcard name, so ("abc.*", read) passes here for
      // "abc.def". The loop then stops at the first requested action that is missing, so a request
      // for write fails.
      rc = super.implies(actionPerm);
      if (rc) {
        for (Iterator it = actionPerm.actions.iterator(); it.hasNext() && rc == true;) {
          String tmp = (String)it.next();
          rc = actions.contains(tmp);
        }
      }
    }

    return rc;
  }

  public String getActions() {
    return actions.toString();
  }

  /**
   * Keeps every ActionPermission added, so permissions of one name with different actions all
   * count; a permission is implied when one of them implies it.
   */
  public PermissionCollection newPermissionCollection() {
    return new ActionPermissionCollection();
  }

  static final class ActionPermissionCollection extends PermissionCollection {

    private static final long serialVersionUID = 8100L;

    private final Vector perms = new Vector();

    public void add(Permission perm) {
      perms.add(perm);
    }

    public boolean implies(Permission perm) {
      boolean rc = false;
      // Linear scan that stops at the first stored permission that implies the request.
      for (Enumeration e = perms.elements(); e.hasMoreElements() && !rc;) {
        rc = ((Permission)e.nextElement()).implies(perm);
      }
      return rc;
    }

    public Enumeration elements() {
      return perms.elements();
    }
  }

  public String getKey() {
    return key;
  }

  public boolean equals(Permission perm) {
    return super.equals(perm) && actions.equals(((ActionPermission)perm).actions);
  }

  protected static boolean testImplies(Permission perm, String name, String actions) {
    ActionPermission ap = new ActionPermission(name, actions);
    boolean rc = perm.implies(ap);
    System.out.println(perm.toString() + ".implies( " + ap.toString() + " ) = " + rc);
    return rc;
  }

  protected static boolean testImplies(Permissions perms, String name, String actions) {
    ActionPermission ap = new ActionPermission(name, actions);
    boolean rc = perms.implies(ap);
    System.out.println(perms.toString() + ".implies( " + ap.toString() + " ) = " + rc);
    return rc;
  }

  public static void main(String[] args) {
    ActionPermission p1 = new ActionPermission("abc.*", "read");
    ActionPermission p2 = new ActionPermission("abc.write.*", "write");

    // Permissions groups these grants under the collection from newPermissionCollection.
    // ("abc.write.xyz", write) fails against p1 but passes through p2. ("abc.def", write) fails
    // against both.
    Permissions p = new Permissions();
    p.add(p1);
    p.add(p2);

    testImplies(p1, "abc.def", "read");
    testImplies(p1, "abc.def", "write");
    testImplies(p1, "abc.*", "read");
    testImplies(p2, "abc.write.xyz", "write");
    testImplies(p2, "abc.write.*", "write");
    
    testImplies(p, "abc.def", "read");
    testImplies(p, "abc.def", "write");
    testImplies(p, "abc.*", "read");
    testImplies(p, "abc.write.xyz", "write");
    testImplies(p, "abc.write.*", "write");
  }
}
