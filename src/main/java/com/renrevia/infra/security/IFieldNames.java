/*
 * String constants for login field names, such as the user id, password, realm and domain keys.
 * FieldValue implements this interface, so it and its subclasses use these names unqualified.
 */
package com.renrevia.infra.security;

/**
 * Set of field names used by the AAS.
 *
 */
public interface IFieldNames {

  public final static String FIELD_USER_ID = "USER_ID";
  public final static String FIELD_USER_DN = "USER_DN";
  public final static String FIELD_DISPLAY_NAME = "DISPLAY_NAME";

  public final static String FIELD_PASSWORD = "PASSWORD";

  public final static String FIELD_REALM = "REALM";

  public final static String FIELD_DOMAIN = "DOMAIN";

  public final static String FIELD_ERROR = "ERROR";
}
