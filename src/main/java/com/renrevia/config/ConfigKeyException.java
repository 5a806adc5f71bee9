package com.renrevia.config;

/**
 * Thrown when a config Source cannot handle a requested Key.
 */
public class ConfigKeyException extends ConfigException {
  private static final long serialVersionUID = 8100L;

  /**
   * Both constructors pass the key as the only token of CONFIG_BAD_KEY.
   */
  public ConfigKeyException(Key key) {
    super("CONFIG_BAD_KEY", new Object[] { key });
  }

  public ConfigKeyException(String key) {
    super("CONFIG_BAD_KEY", new Object[] { key });
  }
}
