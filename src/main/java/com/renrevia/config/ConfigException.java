/*
 * Abstract root of the config exceptions. Its four constructors pass a message id, with optional
 * tokens and cause, straight to RenreviaException.
 */
package com.renrevia.config;

import com.renrevia.infra.RenreviaException;

/**
 * Exceptions thrown by the configService
 */
public abstract class ConfigException extends RenreviaException {

  public ConfigException(String id, Object[] tokens) {
    super(id, tokens);
  }

  public ConfigException(String id, Object[] tokens, Throwable cause) {
    super(id, tokens, cause);
  }

  public ConfigException(String id, Throwable cause) {
    super(id, cause);
  }

  public ConfigException(String id) {
    super(id);
  }
}
