package com.renrevia.infra.security.impl;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.ISwitchableRoleBasedUser;
import com.renrevia.infra.RenreviaSecurityException;

import java.security.Permission;
import java.security.Permissions;
import java.security.Principal;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/***********************************************************************
* This class implements the <code>ISwitchableRoleBasedUser</code> and
* provides the role based security for permission evaluation.
***********************************************************************/
public class SwitchableRoleBasedUser extends RoleBasedUser implements ISwitchableRoleBasedUser {
  
  // versioning monitor
  static {
    String versionMonitor = new String("$Id: SwitchableRoleBasedUser.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $");
  }

  private static final long serialVersionUID = 8100L;

  // the set of roles this user is active in.
  protected Set activeRoles;

  /**
  * Creates a new role based IUser
  * @param userId the user id of the user
  * @param domain the domain of the user
  * @param displayName the string representing the display name of the user's session
  * @param principal the principal associated with this user
  * @param roles the roles of the user
  * @param permissions the permissions for this user
  * @param timestamp the time stamp indicating authentication time
  * @param subject the authenticating subject to be associated with this user
  */
  public SwitchableRoleBasedUser(String userId, String domain, String displayName,
                                 Principal principal, Set roles, Permissions permissions, long timestamp, javax.security.auth.Subject subject)
  {
    super(userId, domain, displayName, principal,roles, permissions, timestamp, subject);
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
  public SwitchableRoleBasedUser(String userId, String domain, String
                                 displayName, Principal principal, Set roles, Permissions permissions, long
                                 timestamp)
  {
    this(userId, domain, displayName, principal, roles, permissions, timestamp,
         null);
  }

  /**
  * Gets the roles this user is active in. If not roles are explicitly activated (see
  * {@link setActiveRoles}), then all roles are active
  * @return Set of String
  */
  public Set getActiveRoles() {
    // Null means no switch has succeeded yet, so every available role counts as active.
    return  (activeRoles != null) ? activeRoles : availableRoles;
  }

  /**
  * Gets the roles this user can switch to
  * @return Set of String
  */
  public Set getAvailableRoles() {
    return availableRoles;
  }

  /*
  * (non-Javadoc)
  * 
  * @see com.renrevia.infra.ISwitchableRoleBasedUser#setActiveRoles(java.util.Set)
  */
  public synchronized void setActiveRoles(Set newRoles) throws RenreviaSecurityException {
    /**
    * First checks whether the user holds the SWITCH_ROLES_PERMISSION permission
    * obtained from the execution context. If the permission is not available or
    * if the permission check fails, this results in authorization failure.
    */
    ArchExecution context = ArchExecution.context();
    Permission switchRolesPermission = null;
    switchRolesPermission = context.getPermission("SWITCH_ROLES_PERMISSION");
    // The check uses the current permissions directly, bypassing any checks the public hasAccess
    // path may add.
    if (switchRolesPermission == null || !hasAccessImpl(switchRolesPermission)) {
      throw new RenreviaSecurityException("UNAUTHORIZED_TO_SWITCH_ROLES");
    }
    /**
    * Find the roles that are common between the existing available roles and the
    * new set of roles. If the intersection is empty, then fail. Only the new roles
    * that are among the available roles for this user become active.
    */
    HashSet tempRoles = new HashSet(newRoles);
    // Roles the user was never given are dropped silently; only an empty result is an error.
    tempRoles.retainAll(availableRoles);
    if (tempRoles.size() <= 0) {
      throw new RenreviaSecurityException("NO_RESULTING_ROLES", new Object[] {
          this.toString(), availableRoles, newRoles
      });
    }
    /**
    * The switch process follows a push pop model during the refresh process. We'll set the
    * active roles to be the new roles and attempt to repopulate the user and permissions. If
    * that fails, the reset back the original active roles.
    */
    Set currentRoles = this.getActiveRoles();
    boolean resetRoles = true;
    try {
      // Set before the refresh on purpose, so refreshUser sees the requested roles.
      this.activeRoles = Collections.unmodifiableSet(tempRoles);
      long timestamp = System.currentTimeMillis();
      // A null result or an exception leaves resetRoles true, so the finally block restores the
      // old roles and the old permissions stay in place.
      Permissions newPermissions = context.aas().refreshUser(this, timestamp);
      if (newPermissions != null) {
        // no error has occurred so don't reset back to original set
        currentRoles = null;
        resetRoles = false;
        // update the permissionCollection with the new one
        this.permissions = newPermissions;
        // The switch permission is added back so the user can switch again; this works only while
        // the fresh collection is not yet read-only.
        this.permissions.add(switchRolesPermission);
        // explicitly clear the set of precomputed security permissions for this user
        // and so it can be reinitialized lazily upon request.
        securityPermissions = null;
        securityKeys = null;
      }
    } finally {
      if (resetRoles) {
        this.activeRoles = currentRoles;
      }
    }
  }

  public void dump()
  {
    super.dump();
    System.out.println("AvailableRoles = " + getAvailableRoles());
  }
}
