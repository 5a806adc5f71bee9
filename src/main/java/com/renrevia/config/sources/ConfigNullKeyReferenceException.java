package com.renrevia.config.sources;

import com.renrevia.config.Key;

//---------------------------------------------------------------------
/**
A <code>ConfigKeyReferenceException</code> subtype indicating a problem with
linking a forward reference key that has a null key to reference.
*/

public class ConfigNullKeyReferenceException extends ConfigKeyReferenceException
{ static { new String
    ("$Id: ConfigNullKeyReferenceException.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $"); }

  private static final long serialVersionUID = 8100L;

  /**
   * Only the referring key is reported, since there is no key to reference.
   */
  protected ConfigNullKeyReferenceException(Key origKey)
  {
    // The null-reference label is used in place of the not-found label of the parent class.
    super("CONFIG_NULL_KEY_REFERENCE", new Object[] {origKey});
  }
}
