/*
 * A user that can report the set of roles currently active for it.
 */
package com.renrevia.infra;

import java.util.Set;

public abstract interface IRoleBasedUser extends IUser
{
  public abstract Set getActiveRoles();
}
