/*
 * An authentication failure that can carry the login fields a client needs to try again.
 * getLoginSpec turns those fields into a loginSpec element with one child per field, or returns
 * null when none were set.
 */
package com.renrevia.infra.security;

import com.renrevia.infra.RenreviaSecurityException;
import com.renrevia.request.INameConstants;
import com.renrevia.util.xml.Node;

/**
 * Thrown when an authentication failure occurs.
 * The fields needed by the client to re-attempt authentication are included.
 */
public class RenreviaAuthenticationException extends RenreviaSecurityException implements INameConstants {

  static {
    String version = new String("$Id: RenreviaAuthenticationException.java 42649 2012-06-18 16:26:55Z builder@build.example $");
  }

  /**
   * Serial Version UUID
   */
  private static final long serialVersionUID = 8100L;

  protected Field[] loginFields = null;

  public RenreviaAuthenticationException(String id, Object[] args) {
    super( id, args );
  }

  public RenreviaAuthenticationException(String id) {
    super( id );
  }

  public RenreviaAuthenticationException(Throwable t) {
    super( t );
  }

  public RenreviaAuthenticationException(String msg, Throwable t) {
    super( msg, t );
    // This is the only constructor that sets a disposition.
    setDisposition( 1 );
  }

  public RenreviaAuthenticationException(Object[] args, Throwable t) {
    // Uses the fixed message id "AUTHENTICATION_EXCEPTION" with the given arguments and cause.
    super( "AUTHENTICATION_EXCEPTION", args, t );
  }

  public RenreviaAuthenticationException(String id, Object[] args, Throwable t) {
    super(id, args, t);
  }

  public void setLoginFields(Field[] loginFields) {
    this.loginFields = loginFields;
  }

  public Field[] getLoginFields() {
    return loginFields;
  }

  public Node getLoginSpec() {
    if (loginFields != null) {
      return getLoginSpec(loginFields);
    }
    else {
      return null;
    }
  }

  /**
   * Children follow the array order. An empty array gives an empty loginSpec element, and a null
   * array throws NullPointerException.
   */
  static public Node getLoginSpec(Field[] fields) {
    Node rc = new Node("loginSpec");
    for (int i=0; i < fields.length; i++) {
      rc.addChild( fields[i].toNode() );
    }
    return rc;
  }
}
