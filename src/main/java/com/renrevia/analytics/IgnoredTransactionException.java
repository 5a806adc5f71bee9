/*
 * Configuration exception carrying a message id and optional arguments, both passed unchanged to
 * ConfigException.
 */
package com.renrevia.analytics;

import com.renrevia.config.ConfigException;

public class IgnoredTransactionException extends ConfigException {

  private static final long serialVersionUID = 8100L;

  public IgnoredTransactionException(String id) {
    super(id);
  }

  public IgnoredTransactionException(String id, Object[] args) {
    super(id, args);
  }


}
