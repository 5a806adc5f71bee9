/*
 * Exceptions for controller failures. Each constructor passes a message id, tokens and an optional
 * cause up to ConfigException, and every form without an id uses CONFIG_CONTROLLER_EXCEPTION.
 */
package com.renrevia.config;

/**
 * Exceptions thrown by the ConfigController system.
 *
 * @see Controller
 *
 */
public class ConfigControllerException extends ConfigException {
  private static final long serialVersionUID = 8100L;

  public ConfigControllerException(String id) {
    super(id);
  }

  public ConfigControllerException(String id, Object[] tokens, Throwable cause) {
    super(id, tokens, cause);
  }

  /**
   * The array is used as the token list as it is, while the Object constructors wrap their single
   * argument in a one-element array.
   */
  public ConfigControllerException(Object[] el) {
    super("CONFIG_CONTROLLER_EXCEPTION", el);
  }

  public ConfigControllerException(Object el) {
    super("CONFIG_CONTROLLER_EXCEPTION", new Object[] { el });
  }

  public ConfigControllerException(Object el, Throwable cause) {
    super("CONFIG_CONTROLLER_EXCEPTION", new Object[] { el }, cause);
  }

  public ConfigControllerException(Throwable cause) {
    super("CONFIG_CONTROLLER_EXCEPTION", new Object[] { }, cause);
  }

}
