package com.renrevia.infra.security.impl;

import com.renrevia.infra.security.AbstractUser;
import com.renrevia.infra.security.IAASLogConstants;
import com.renrevia.infra.security.RenreviaPermission;
import com.renrevia.infra.security.SecurityPermission;
import com.renrevia.infra.security.StandardPermission;
import com.renrevia.infra.security.UserAttribute;
import com.renrevia.util.security.SimplePrincipal;

import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.PropertyPermission;
import java.util.Set;

/***********************************************************************
* A <code>IUser</code> for a subject that relies on Permissions to determine
* its access rights to the requested resource. Any applicable permission
* check for this user would be done using Permission.implies() with the
* permissions instance.
***********************************************************************/

public class PermissionBasedUser extends AbstractUser implements IAASLogConstants {
  
  // versioning monitor
  static {
    String versionMonitor = new String("$Id: PermissionBasedUser.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $");
  }

  private static final long serialVersionUID = 8100L;

  // the permissions for this user
  protected Permissions permissions;

  // the set of security permissions  for this user
  protected transient Set securityPermissions;

  // the set of security keys  for this user
  protected transient Set securityKeys;
  
  /**
  * Creates a new permission based IUser. 
  * @param userId the user id of the user
  * @param domain the domain of the user
  * @param displayName the string representing the display name of the user's session
  * @param principal the principal associated with this user
  * @param permissions the permissions of the user
  * @param timestamp the time stamp indicating authentication time
  * @param subject the authenticating subject
  */
  public PermissionBasedUser(String userId, String domain, String displayName,
                             Principal principal, Permissions permissions, long timestamp, javax.security.auth.Subject subject)
  {
    // The caller's Permissions object is kept, not copied, and is made read-only here, so the
    // caller can no longer add to it after passing it in; a null argument fails on the setReadOnly
    // call.
    super(userId, domain, displayName, principal, timestamp, subject);
    this.permissions = permissions;
    // Once read-only, Permissions.add throws SecurityException, so any code that later adds to
    // this collection must swap in a fresh, still-writable instance.
    this.permissions.setReadOnly();
  }

  /**
  * Creates a new permission based IUser. 
  * @param userId the user id of the user
  * @param domain the domain of the user
  * @param displayName the string representing the display name of the user's session
  * @param principal the principal associated with this user
  * @param permissions the permissions of the user
  * @param timestamp the time stamp indicating authentication time
  */
  public PermissionBasedUser(String userId, String domain, String displayName,
                             Principal principal, Permissions permissions, long timestamp)
  {
    this(userId, domain, displayName, principal, permissions, timestamp, null);
  }

  /**
  * Creates a new permission based IUser from the existing <code>IUser</code>. 
  * @param template the existing <code>IUser</code> from which attributes are
  * to be copied
  * @param displayName if non-null, then the displayName of the newly created user
  * would be this value. Otherwise, the displayName of the template is used.
  * @param permissions if non-null, then the permissions of the newly created user
  * would be this set. Otherwise, the permissions of the template user is used
  */
  public PermissionBasedUser(PermissionBasedUser template, String displayName, Permissions permissions)
  {
    // Each argument falls back to the template's value only when null; the other fields always
    // come from the template, including its timestamp, so the copy keeps the original
    // authentication time.
    this(template.userId, template.domain, (displayName != null) ? displayName : template.displayName,
         template.principal, (permissions !=null ) ? permissions : template.permissions, template.timestamp, template.subject);
  }

  /**
  * Gets the permission collection for this sepcific user.
  * @return the PermissionCollection
  */
  public PermissionCollection getPermissions()
  {
    return permissions;
  }

  /**
  * Gets the permssion list for this user.
  * @return a List of StandardPermission instances.
  */
  public List getPermissionsList() {
    // Each permission becomes a StandardPermission keyed by its RenreviaPermission key when it has
    // one, else by its toString text; an empty collection yields an empty list, and a new list is
    // built on each call.
    List permissionsList = new ArrayList();
    for ( Enumeration e = getPermissions().elements(); e.hasMoreElements(); ) {
      Permission p = (Permission)e.nextElement();
      if ( p instanceof RenreviaPermission ) {
        permissionsList.add(new StandardPermission(((RenreviaPermission)p).getKey()));
      } else {
        permissionsList.add(new StandardPermission(p.toString()));
      }
    }
    return permissionsList;
  }

  // see the abstractUser for specifics on this method
  protected boolean hasAccessImpl(Permission perm)
  {
    // Access is decided only by Permissions.implies, so a permission is granted when any held
    // permission of the same class implies it, as with the "java.*" read grant covering
    // "java.home" read.
    boolean rc = false;
    // The user is a permission based user, and as such, we would consult its
    // permissions for the access.
    rc = permissions.implies(perm);
    return rc;
  }

  public void dump()
  {
    super.dump();
    System.out.println("Permissions = " + permissions);
  }

  /**
  * Gets the set of SecurityPermissions for this user. The set is precomputed and is lazily
  * loaded the first time when this method is invoked. Note that you should not clear this,
  * because other threads might be using it and clearing it would lead to inconsistent rights
  * @return Set of SecurityPermission instances.
  */
  public synchronized Set getSecurityPermissions()
  {
    // Built once and cached; the collection is read-only after construction, so the cache cannot
    // go stale in this class. The field is transient, so after deserialization it is rebuilt on
    // first call.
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
  * Gets the set of security keys for this user. The set is precomputed and is lazily
  * loaded the first time when this method is invoked. Note that you should not clear this,
  * because other threads might be using it and clearing it would lead to inconsistent rights
  * @return Set of Strings.
  */
  public synchronized Set getSecurityKeys()
  {
    // The cast to RenreviaPermission assumes every SecurityPermission is also an RenreviaPermission;
    // a SecurityPermission that is not one throws ClassCastException here.
    if (securityKeys == null) {
      Set temp = new HashSet();
      for (Enumeration e = permissions.elements(); e.hasMoreElements();) {
        Permission p = (Permission)e.nextElement();
        if (p instanceof SecurityPermission) {
          temp.add(((RenreviaPermission)p).getKey());
        }
      }
      // Wrapped unmodifiable because the same set is handed to every caller, possibly on other
      // threads, for the life of this user.
      securityKeys = Collections.unmodifiableSet(temp);
    }
    return securityKeys;
  }

  /**
  * A simple test driver
  * @param args command like arguments
  * @exception Exception Any exception thrown durign the execution of the program
  */
  public static void main(String[] args) throws Exception
  {
    Permissions permissions = new Permissions();
    permissions.add(new PropertyPermission("property1", "read,write"));
    permissions.add(new PropertyPermission("java.*", "read"));
    PermissionBasedUser u = new PermissionBasedUser("abc", "domain1", "Abc Def",
                                                    new SimplePrincipal("EXAMPLEDOM\\abc"), permissions, System.currentTimeMillis());
    u.setAttribute(UserAttribute.LAST_NAME, "me");
    u.setAttribute(UserAttribute.FIRST_NAME, "mine");
    // Expected output with the grants above: true, false, true, false.
    System.out.println(u.hasAccess(new PropertyPermission("java.home", "read")));
    System.out.println(u.hasAccess(new PropertyPermission("java.home", "write")));
    System.out.println(u.hasAccess(new PropertyPermission("property1", "write")));
    System.out.println(u.hasAccess(new PropertyPermission("property2", "write")));
    System.out.println(u.getAttribute(UserAttribute.FIRST_NAME));
    System.out.println(u.getAttribute(UserAttribute.LAST_NAME));
  }
}
