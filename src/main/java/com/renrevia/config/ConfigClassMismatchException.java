package com.renrevia.config;

/**
 * Exception when an object is not of the expected Class.
 */
public class ConfigClassMismatchException extends ConfigControllerException {
  private static final long serialVersionUID = 8100L;

  /**
   * Tokens are the expected class first, then the class found.
   */
  public ConfigClassMismatchException(Class expected, Class found) {
    super("CONFIG_CLASS_MISMATCH_EXCEPTION", new Object[] { expected, found }, null);
  }
}
