package com.renrevia.infra;

import java.util.Set;

/**
 * A user who can change which of their available roles are active.
 */
public abstract interface ISwitchableRoleBasedUser extends IRoleBasedUser
{
  public abstract Set getAvailableRoles();
  
  /**
   * May throw RenreviaSecurityException when the requested roles cannot be activated.
   */
  public abstract void setActiveRoles(Set paramSet)
    throws RenreviaSecurityException;
}
