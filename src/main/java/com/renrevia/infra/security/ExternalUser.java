/*
 * A user in the fixed domain "external" that starts with an empty Permissions set and passes the
 * current time as its timestamp.
 */
package com.renrevia.infra.security;

import com.renrevia.infra.RenreviaSecurityException;
import com.renrevia.infra.security.impl.PermissionBasedUser;
import com.renrevia.util.security.SimplePrincipal;

import java.security.Permissions;
import java.security.Principal;
import java.util.Date;

/**
 * The User that represents an external user.
 */
public class ExternalUser extends PermissionBasedUser {

  static {
    String version = new String("$Id: ExternalUser.java 42649 2012-06-18 16:26:55Z builder@build.example $");
  }

  /**
   * Serial Version UUID
   */
  private static final long serialVersionUID = 8100L;

  public ExternalUser(Principal principal) {
    // The user id and the display name both come from the principal's name, so a null principal
    // throws NullPointerException.
    super(principal.getName(), "external", principal.getName(), principal, new Permissions(), (new Date()).getTime());
  }

  public ExternalUser(String userId) throws RenreviaSecurityException {
    // The principal is named "external\" plus the id, for example "external\jdoe".
    super(userId, "external", userId, new SimplePrincipal("external\\" + userId), new Permissions(), (new Date()).getTime());
  }

}
