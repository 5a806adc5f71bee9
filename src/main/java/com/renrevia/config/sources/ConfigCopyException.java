package com.renrevia.config.sources;

import com.renrevia.config.ConfigException;

// ---------------------------------------------------------------------
/**
A <code>ConfigException</code> subtype indicating a problem with
copying a configuration Source of some sort.
*/

class ConfigCopyException extends ConfigException
{ static { new String
    ("$Id: ConfigCopyException.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $"); }

  /**
   * Serial version shared by every exception class in this package.
   */
  private static final long serialVersionUID = 8100L;

  ConfigCopyException(String labelKey)
  {
    super(labelKey);
  }

  /**
   * The single argument is wrapped into a one-element array of message arguments for the label.
   */
  ConfigCopyException(String labelKey, String arg)
  {
    super(labelKey, new Object[] { arg });
  }
}
