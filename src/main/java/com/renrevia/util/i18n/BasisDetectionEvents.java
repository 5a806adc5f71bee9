/*
 * Defines one log message for language detection results, plus helpers that write it and that end
 * events. The overloads without a LogWriter or EventManager take it from the current execution
 * context and delegate. The message is written only after the log agrees it should be, and then
 * through forceWrite with the five values in parameter order.
 */
package com.renrevia.util.i18n;

import com.renrevia.event.EventConstants;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.Execution;
import com.renrevia.log.LogWriter;
import com.renrevia.log.MessageConstants;
import com.renrevia.log.MessageDefinition;

public class BasisDetectionEvents implements MessageConstants, EventConstants
{
    private static final String __ident = "$Revision: 6225 $";
    
    private static final String BASIS_LANGUAGE_DETECTION_MODULE = "com.renrevia.util.i18n";                                 
                
    
    /**
     * The single message definition that both logBasisLanguageDetection overloads write against.
     */
    public final static MessageDefinition BASIS_LANGUAGE_DETECTION =
        MessageDefinition.create(
        BASIS_LANGUAGE_DETECTION_MODULE, "BASIS_LANGUAGE_DETECTION"
            , 5
            , 5
            , 0
            );


    public static final void logBasisLanguageDetection(String rawtext
                                                       , int maxBytes   
                                                       , int maxCutOffCharacters
                                                       , String basisinputtext
                                                       , String detectedlanguage)
    {
    //#begin i18n-ignore
      LogWriter log = Execution.context().log();
      // Delegates with the context's log so the filtering and formatting live only in the overload
      // below.
      logBasisLanguageDetection(log
                                , rawtext
                                , maxBytes
                                , maxCutOffCharacters
                                , basisinputtext
                                , detectedlanguage);
    //#end i18n-ignore
    }
    public static final void logBasisLanguageDetection(LogWriter log
                                                       , String rawtext
                                                       , int maxBytes
                                                       , int maxCutOffCharacters
                                                       , String basisinputtext
                                                       , String detectedlanguage)
    {
        // The check comes before building the argument array, so no boxing or array work happens
        // when the message is filtered out.
        if (log.shouldWrite(BASIS_LANGUAGE_DETECTION))
        {
            // The two int limits are boxed; all five values keep the parameter order.
            log.forceWrite(BASIS_LANGUAGE_DETECTION
                ,new Object[] {rawtext, new Integer(maxBytes), new Integer(maxCutOffCharacters), basisinputtext, detectedlanguage});
        }
    }

  /** End the current EventInstance. */
  public static void endEvent(EventInstance eventInstance)
  {
    // Uses the current execution context's event manager, so a context must be established.
    endEvent(Execution.context().eventManager(), eventInstance);
  }

  /**
   * End the current EventInstance.
   *
   * @see EventManager#end
   */
  public static void endEvent(EventManager eventManager, EventInstance eventInstance)
  {        
    eventManager.end(eventInstance);
  }

}
