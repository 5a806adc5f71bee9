package com.renrevia.config;

/**
 * Exception when configuration source is not specified correctly.
 */
public class BadSourceConfigException extends ConfigException {
  private static final long serialVersionUID = 8100L;

  public BadSourceConfigException(String sc) {
    // The source name given is the only message token.
    super("BAD_SOURCE_CONFIG_CLASS", new Object[] { sc });
  }
}
