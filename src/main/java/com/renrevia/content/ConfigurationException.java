/*
 * A RenreviaException subtype built from a message alone, or from a message with one argument.
 */
package com.renrevia.content;

import com.renrevia.infra.RenreviaException;

public class ConfigurationException extends RenreviaException
{
  static 
  {
    new String("$Id: ConfigurationException.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
  }
  private static final long serialVersionUID = 8100L;

  /**
   * The message is passed to RenreviaException unchanged.
   */
  public ConfigurationException(String msg)
  {
    super(msg);
  }

  /**
   * Wraps the single argument in a one-element array for the parent.
   */
  public ConfigurationException(String msg, Object arg)
  {
    super(msg, new Object[] { arg });
  }
}
