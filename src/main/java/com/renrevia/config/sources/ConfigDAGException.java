/*
 * Defines the exception raised for problems with a DAGSource. Each constructor hands its label key
 * to ConfigException, and wraps a lone argument in a one-element array first.
 */
package com.renrevia.config.sources;

import com.renrevia.config.ConfigException;

// ---------------------------------------------------------------------
/**
A <code>ConfigException</code> subtype indicating a problem with
a <code>DAGSource</code>.
*/

public class ConfigDAGException extends ConfigException
{ static { new String
    ("$Id: ConfigDAGException.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $"); }

  private static final long serialVersionUID = 8100L;

  ConfigDAGException(String labelKey)
  {
    super(labelKey);
  }

  ConfigDAGException(String labelKey, Object arg)
  {
    super(labelKey, new Object[] { arg });
  }

  /**
   * Used by subclasses such as the key-reference and synch-point exceptions, which supply their
   * own label, argument array and a cause that may be null.
   */
  protected ConfigDAGException(String labelKey, Object[] args, Throwable cause)
  {
    super(labelKey, args, cause);
  }
}
