/*
 * Defines three log message definitions for the wizard module, covering wizard start, start as an
 * answer, and finish, along with static helpers that write them and end events. Each helper comes
 * as a pair of overloads. One overload fetches the LogWriter or EventManager from the current
 * Execution context and delegates to the other, which does the work, so a caller that already
 * holds a writer or manager can skip the context lookup.
 */
package com.renrevia.workbench.dialog;

import com.renrevia.event.EventConstants;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.Execution;
import com.renrevia.log.LogWriter;
import com.renrevia.log.MessageConstants;
import com.renrevia.log.MessageDefinition;

public class WizardLogEvents implements MessageConstants, EventConstants
{
  private  final static String __ident = "$Revision: 10859 $";

  //com.renrevia.workbench.dialog
  private static final String PROCESS_WIZARD_MODULE  = "com.renrevia.workbench.dialog";
  
  /**
   * Each definition is created once, for the module name above, with a message key equal to the
   * constant's name.
   */
  public static final MessageDefinition START_WIZARD                     = MessageDefinition.create(PROCESS_WIZARD_MODULE, "START_WIZARD", 3, 1, 0);
  public static final MessageDefinition START_WIZARD_AS_ANSWER           = MessageDefinition.create(PROCESS_WIZARD_MODULE, "START_WIZARD_AS_ANSWER", 3, 2, 0);
  public static final MessageDefinition FINISH_WIZARD                    = MessageDefinition.create(PROCESS_WIZARD_MODULE, "FINISH_WIZARD", 3, 1, 0);
  
  /* Log with forceWrite */
  public static final void logStartWizard(final String wizardId)
  {
    final LogWriter __log =  Execution.context().log();
    logStartWizard(__log,wizardId);    
  }
    
  public static final void logStartWizard(final LogWriter __log,final String wizardId)
  {
    // shouldWrite is checked first, so the argument array is built and forceWrite is called only
    // when this message is enabled.
    if (__log.shouldWrite( START_WIZARD))
    {
      __log.forceWrite(START_WIZARD, new Object[]{wizardId});
    }
  }
  
  /* Log with forceWrite */
  public static final void logStartWizardAsAnswer(final String wizardId, final int answerId)
  {
    final LogWriter __log =  Execution.context().log();
    logStartWizardAsAnswer(__log,wizardId,answerId);  
  }
    
  public static final void logStartWizardAsAnswer(final LogWriter __log,final String wizardId, final int answerId)
  {
    if (__log.shouldWrite( START_WIZARD_AS_ANSWER))
    {
      // The int answer id is boxed so it can go into the Object[] message arguments.
      __log.forceWrite(START_WIZARD_AS_ANSWER, new Object[]{wizardId, new Integer(answerId)});
    }
  }
  
  /* Log with forceWrite */
  public static final void logFinishWizard(final String wizardId)
  {
    final LogWriter __log =  Execution.context().log();
    logFinishWizard(__log,wizardId);  
  }
    
  public static final void logFinishWizard(final LogWriter __log,final String wizardId)
  {
    if (__log.shouldWrite( FINISH_WIZARD))
    {
      __log.forceWrite(FINISH_WIZARD, new Object[]{wizardId});
    }
  }
  
    
  public static void endEvent(final EventInstance eventInstance)
  {
    // Ends the event through the current Execution context's event manager.
    final EventManager __eventManager = Execution.context().eventManager();
    endEvent( __eventManager,eventInstance);      
  }
  
  public static void endEvent(final EventManager __eventManager, final EventInstance eventInstance)
  {
    
    __eventManager.end(eventInstance);      
  }
}
