/*
 * Describes a user as an identity (subject, principal, ids, display name, e-mail, login), an
 * anonymous flag, password expiry state, string attributes keyed by UserAttribute and permission
 * checks. Because it extends Serializable, every implementation must be serializable.
 */
package com.renrevia.infra;

import com.renrevia.infra.security.UserAttribute;

import java.io.Serializable;
import java.security.Permission;
import java.security.Principal;
import java.util.Set;

import javax.security.auth.Subject;

public abstract interface IUser extends Serializable
{
  public abstract Subject getSubject();
  public abstract Principal getPrincipal();
  public abstract String getUserId();
  public abstract String getDomain();
  public abstract String getDisplayName();
  public abstract String getEmailAddress();
  public abstract String getLoginId();
  public abstract long getTimestamp();
  public abstract boolean isAnonymousUser();
  public abstract boolean hasPasswordExpired();
  public abstract int getDaysTillPasswordExpires();
  /**
   * A setter sits beside the expiry getters, so the days left can be changed after the user is
   * built.
   */
  public abstract void setDaysTillPasswordExpires(int paramInt);
  public abstract String getAttribute(UserAttribute paramUserAttribute);
  public abstract void setAttribute(UserAttribute paramUserAttribute, String paramString);
  public abstract boolean hasAccess(Permission paramPermission);
  public abstract Set getSecurityPermissions();
  public abstract Set getSecurityKeys();
  public abstract void dump();
}
