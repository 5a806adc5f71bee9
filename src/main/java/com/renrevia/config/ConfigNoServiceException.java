package com.renrevia.config;

/**
 * Thrown when an operation needs a ConfigStore and none has been set.
 */
public class ConfigNoServiceException extends ConfigException {
  private static final long serialVersionUID = 8100L;

  /**
   * The Config is the token; its toString includes appName.
   */
  protected ConfigNoServiceException(Config c) {
    super("NO_CONFIG_SERVICE_AVAILABLE", new Object[] { c });
  }
}
