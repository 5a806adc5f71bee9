package com.renrevia.workbench.language.rule.conditions;

/**
 * Interface used to denote to the file operations that this panel can
 * perform some specialized operations.  
 */
public interface ConditionsPanel 
{
  public boolean isEmpty();

  /**
   * pMessage is a buffer for a message.
   */
  public boolean isHealthy(StringBuffer pMessage);
}
