package com.renrevia.infra.security.impl;

import com.renrevia.infra.IRoleBasedUser;
import com.renrevia.infra.security.AbstractUser;
import com.renrevia.infra.security.IAASLogConstants;
import com.renrevia.infra.security.RenreviaPermission;
import com.renrevia.infra.security.SecurityPermission;
import com.renrevia.infra.security.UserAttribute;
import com.renrevia.util.security.SimplePrincipal;

import java.security.Permission;
import java.security.Permissions;
import java.security.Principal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/***********************************************************************
* A <code>IUser</code> for a subject that relies on roles to determine
* its access rights to the requested resource.
***********************************************************************/
public class RoleBasedUser extends AbstractUser implements IRoleBasedUser, IAASLogConstants {
  
  // versioning monitor
  static {
    String versionMonitor = new String("$Id: RoleBasedUser.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $");
  }

  private static final long serialVersionUID = 8100L;

  // the set of available roles for this user
  protected Set availableRoles;

  // the permissions for this user
  protected Permissions permissions;

  // the set of security permissions  for this user
  protected transient Set securityPermissions;

  // the set of security keys  for this user
  protected transient Set securityKeys;

  /**
  * Creates a new role based IUser
  * @param userId the user id of the user
  * @param domain the domain of the user
  * @param displayName the string representing the display name of the user's session
  * @param principal the principal associated with this user
  * @param roles the roles of the user
  * @param permissions the permissions for this user
  * @param timestamp the time stamp indicating authentication time
  * @param subject the authenticating subject
  */
  public RoleBasedUser(String userId, String domain, String displayName,
                       Principal principal, Set roles, Permissions permissions, long timestamp, javax.security.auth.Subject subject)
  {
    super(userId, domain, displayName, principal, timestamp, subject);
    // The unmodifiable view is backed by the caller's set, so later changes the caller makes to
    // that set still show through; a null set throws here.
    availableRoles = Collections.unmodifiableSet(roles);
    this.permissions = permissions;
    // From here on the collection rejects add, so any later permission change has to replace the
    // field with a new Permissions instance, as the switchable subclass does.
    this.permissions.setReadOnly();
  }

  /**
  * Creates a new role based IUser
  * @param userId the user id of the user
  * @param domain the domain of the user
  * @param displayName the string representing the display name of the user's session
  * @param principal the principal associated with this user
  * @param roles the roles of the user
  * @param permissions the permissions for this user
  * @param timestamp the time stamp indicating authentication time
  */
  public RoleBasedUser(String userId, String domain, String displayName,
                       Principal principal, Set roles, Permissions permissions, long timestamp)
  {
    this(userId, domain, displayName, principal, roles, permissions, timestamp, null);
  }

  /**
  * Gets the roles this user is active in.
  * @return Set of String
  */
  public Set getActiveRoles() {
    // Returns the unmodifiable view of all roles; in this class every available role is always
    // active.
    return availableRoles;
  }

  // see the abstractUser for specifics on this method
  protected boolean hasAccessImpl(Permission perm)
  {
    boolean rc = false;
    // just check if the user permission implies this permission
    rc = permissions.implies(perm);
    return rc;
  }

  public void dump()
  {
    super.dump();
    System.out.println("ActiveRoles = " + getActiveRoles());
    System.out.println("Permissions = " + permissions);
  }

  /**
  * Gets the set of security keys for this user. The set is precomputed and is lazily
  * loaded the first time when this method is invoked. Note that you should not clear this,
  * because other threads might be using it and clearing it would lead to inconsistent rights
  * @return Set of Strings.
  */
  public synchronized Set getSecurityKeys() {
    // Lazily cached; a subclass that replaces the permissions field must also null this field so
    // the set is rebuilt from the new collection.
    if (securityKeys == null) {
      Set temp = new HashSet();
      for (Enumeration e = permissions.elements(); e.hasMoreElements();) {
        Permission p = (Permission)e.nextElement();
        if (p instanceof SecurityPermission) {
          // Assumes every SecurityPermission is an RenreviaPermission; any other kind makes this
          // cast throw ClassCastException.
          temp.add(((RenreviaPermission)p).getKey());
        }
      }
      securityKeys = Collections.unmodifiableSet(temp);
    }
    return securityKeys;
  }

  /**
  * Gets the set of SecurityPermissions for this user. The set is precomputed and is lazily
  * loaded the first time when this method is invoked. Note that you should not clear this,
  * because other threads might be using it and clearing it would lead to inconsistent rights
  * @return Set of SecurityPermission instances.
  */
  public synchronized Set getSecurityPermissions()
  {
    // Same lazy caching as the key set; the transient field is rebuilt on first call after
    // deserialization.
    if (securityPermissions == null) {
      Set temp = new HashSet();
      for (Enumeration e = permissions.elements(); e.hasMoreElements();) {
        Permission p = (Permission)e.nextElement();
        if (p instanceof SecurityPermission) {
          temp.add(p);
        }
      }
      // set not intended to change and safe to share
      securityPermissions = Collections.unmodifiableSet(temp);
    }
    return securityPermissions;
  }

  /**
  * A simple test driver.
  * @param args command like arguments
  * @exception Exception Any exception thrown during the execution of the program
  */
  public static void main(String[] args) throws Exception
  {
    HashSet r = new HashSet();
    r.add("role1");
    r.add("role2");
    RoleBasedUser u = new RoleBasedUser("abc", "domain1", "Abc Def",
                                        new SimplePrincipal("EXAMPLEDOM\\abc"), r, new Permissions(), System.currentTimeMillis());
    u.setAttribute(UserAttribute.LAST_NAME, "me");
    u.setAttribute(UserAttribute.FIRST_NAME, "mine");
    System.out.println(u.getAttribute(UserAttribute.FIRST_NAME));
    System.out.println(u.getAttribute(UserAttribute.LAST_NAME));
  }
}
