package com.renrevia.config;

/**
 * Exception thrown when a Source has less than ROOT as content.
 */
public class ConfigEmptySourceException extends ConfigException {
  /**
   * Constructor is protected, so only subclasses or this package can create one.
   */
  private static final long serialVersionUID = 8100L;

  protected ConfigEmptySourceException(String id) {
    super(id);
  }

}
