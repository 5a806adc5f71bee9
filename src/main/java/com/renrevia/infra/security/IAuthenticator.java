package com.renrevia.infra.security;

import com.renrevia.infra.IUser;

/**
 * One authenticator per domain; private_state is passed through between calls.
 */
public interface IAuthenticator {

  public IUser authenticate( FieldValue[] fields, java.util.Map private_state, long refreshInterval ) throws RenreviaAuthenticationException;

  public Field[] getAuthenticationFields() throws RenreviaAuthenticationException;

  // Get the String representation of the domain for this authenticator.
  public String getDomain();
}
