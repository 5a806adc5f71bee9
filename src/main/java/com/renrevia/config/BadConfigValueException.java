package com.renrevia.config;

/**
 * Thrown by config objects when they get a bad key value.
 */
public class BadConfigValueException extends ConfigException {
  private static final long serialVersionUID = 8100L;

  static {
    new String("$Id: BadConfigValueException.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
  }

  public BadConfigValueException(String msg, String k) {
    // The key is passed as the only message token.
    super(msg, new Object[] { k });
  }

}
