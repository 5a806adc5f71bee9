package com.renrevia.config.sources;

import com.renrevia.config.Key;

//---------------------------------------------------------------------
/**
A <code>ConfigDAGException</code> subtype indicating a problem with linking
a forward reference key in an <code>Insn</code> to the key it should be
referencing.
*/

public class ConfigKeyReferenceException extends ConfigDAGException
{ static { new String
    ("$Id: ConfigKeyReferenceException.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $"); }

  private static final long serialVersionUID = 8100L;

  /**
   * Lets subclasses reuse this type with a different label and no cause.
   */
  protected ConfigKeyReferenceException(String label, Object[] args)
  {
    super(label,args,null);
  }

  /**
   * Message arguments are ordered: the referring key first, then the key that was not found.
   */
  ConfigKeyReferenceException(Key origKey,Key refKey)
  {
    super("CONFIG_KEY_REFERENCE_NOT_FOUND",new Object[] {origKey,refKey},null);
  }

  ConfigKeyReferenceException(Key origKey,Key refKey,Throwable cause)
  {
    super("CONFIG_KEY_REFERENCE_NOT_FOUND",new Object[] {origKey,refKey},cause);
  }
}
