/*
 * Reports failures while reading a FileSource as a package-private ConfigException. The four
 * constructors cover each pairing of an optional single string argument with an optional cause.
 * Each wraps the argument in a one-element array, the form the superclass takes.
 */
package com.renrevia.config.sources;

import com.renrevia.config.ConfigException;

// ---------------------------------------------------------------------
/**
A <code>ConfigException</code> subtype indicating a problem with
reading a <code>FileSource</code>.
*/

class ConfigFileException extends ConfigException
{ static { new String
    ("$Id: ConfigFileException.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $"); }

  private static final long serialVersionUID = 8100L;

  ConfigFileException(String labelKey)
  {
    super(labelKey);
  }

  ConfigFileException(String labelKey, String arg)
  {
    super(labelKey, new Object[] { arg });
  }

  ConfigFileException(String labelKey, Throwable cause)
  {
    super(labelKey, cause);
  }

  ConfigFileException(String labelKey, String arg, Throwable cause)
  {
    super(labelKey, new Object[] { arg }, cause);
  }
}
