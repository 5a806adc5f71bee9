package com.renrevia.config;

/**
 * Exception Class is thrown when the specified class
 * has no constructor that works for it.
 */
public class ConfigConstructorException extends ConfigException {
  private static final long serialVersionUID = 8100L;

  static {
    new String("$Id: ConfigConstructorException.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
  }

  /**
   * The class name is passed as the message id, and the element as its only token.
   */
  public ConfigConstructorException(String className, Object el) {
    super(className, new Object[] { el }, null);
  }
}
