/*
 * Wraps I/O failures. The URL and String forms record the location as the single token under
 * CONFIG_URL_IO_EXCEPTION, while the bare IOException form has no token.
 */
package com.renrevia.config;

import java.io.IOException;
import java.net.URL;

/**
 * Thrown when an IOException traps during configuration transactions.
 */
public class ConfigIOException extends ConfigException {
  private static final long serialVersionUID = 8100L;

  /**
   * Protected, so subclasses and this package can supply their own message id and tokens.
   */
  protected ConfigIOException(String id, Object[] params) {
    super(id, params);
  }

  public ConfigIOException(String url, IOException ioe) {
    super("CONFIG_URL_IO_EXCEPTION", new Object[] { url }, ioe);
  }

  public ConfigIOException(URL url, IOException ioe) {
    super("CONFIG_URL_IO_EXCEPTION", new Object[] { url }, ioe);
  }

  public ConfigIOException(IOException ioe) {
    super("CONFIG_IO_EXCEPTION", ioe);
  }
}
