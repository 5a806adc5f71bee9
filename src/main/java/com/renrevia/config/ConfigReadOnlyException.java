/*
 * Raised on a write to a read-only source. The String or URL location becomes the single token,
 * and the no-argument form uses a separate message id with no tokens.
 */
package com.renrevia.config;

import java.net.URL;

/**
 * Thrown when attempt to write on read-only source.
 */
public class ConfigReadOnlyException extends ConfigException {
  private static final long serialVersionUID = 8100L;

  public ConfigReadOnlyException(String url) {
    super("CONFIG_READONLY_EXCEPTION", new Object[] { url });
  }

  public ConfigReadOnlyException(URL url) {
    super("CONFIG_READONLY_EXCEPTION", new Object[] { url });
  }

  public ConfigReadOnlyException() {
    super("CONFIG_READONLY_EXCEPTION_NO_URL");
  }

}
