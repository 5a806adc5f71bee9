package com.renrevia.config;

/**
 * General Exception thrown by an Instruction object.
 */
public class ConfigInsnException extends ConfigException {
  private static final long serialVersionUID = 8100L;

  /**
   * Wraps runtime errors thrown by instructions so callers only see ConfigException.
   */
  public ConfigInsnException(Throwable cause) {
    super("CONFIG_INSN_EXCEPTION", cause);
  }
}
