package com.renrevia.config.sources;

//---------------------------------------------------------------------
/**
A <code>ConfigDAGException</code> subtype indicating a problem with
attempting to attach a <code>SynchPoint</code> to the location of a 
<code>SynchController</code>.
*/

public class ConfigSynchPointException extends ConfigDAGException 
{ static { new String
    ("$Id: ConfigSynchPointException.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $"); }

  private static final long serialVersionUID = 8100L;

  /**
   * Lets subclasses choose their own label and arguments, with no cause.
   */
  protected ConfigSynchPointException(String label, Object[] args)
  {
    super(label,args,null);
  }

  /**
   * Arguments are the location of the controller and its message, in that order.
   */
  ConfigSynchPointException(Integer synchLoc, String synchMsg)
  {
    super("CONFIG_SYNCH_POINT_IS_FINAL", new Object[] {synchLoc,synchMsg},null);
  }
  
}
