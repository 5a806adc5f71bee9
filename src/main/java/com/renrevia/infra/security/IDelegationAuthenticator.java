/*
 * Extends IAuthenticator with a delegate method that also takes a Principal, and redeclares
 * getAuthenticationFields unchanged.
 */
package com.renrevia.infra.security;

import com.renrevia.infra.IUser;

import java.security.Principal;

public interface IDelegationAuthenticator extends IAuthenticator {
  public IUser delegate( FieldValue[] fields, Principal p, java.util.Map private_state, long refreshInterval ) throws RenreviaAuthenticationException;

  public Field[] getAuthenticationFields() throws RenreviaAuthenticationException;
}
