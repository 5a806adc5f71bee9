/*
 * Reports an empty FileSource as a ConfigEmptySourceException, so callers that catch the broader
 * empty-source type also catch this one. The single constructor passes its label key straight up.
 */
package com.renrevia.config.sources;

import com.renrevia.config.ConfigEmptySourceException;

// ---------------------------------------------------------------------
/**
A <code>ConfigEmptySourceException</code> subtype indicating an empty
<code>FileSource</code>.
*/

public class ConfigEmptyFileSourceException extends ConfigEmptySourceException
{ static { new String
    ("$Id: ConfigEmptyFileSourceException.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $"); }

  private static final long serialVersionUID = 8100L;

  public ConfigEmptyFileSourceException(String labelKey)
  {
    super(labelKey);
  }
}
