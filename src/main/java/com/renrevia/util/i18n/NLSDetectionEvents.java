package com.renrevia.util.i18n;

import com.renrevia.event.EventConstants;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.Execution;
import com.renrevia.log.LogWriter;
import com.renrevia.log.MessageConstants;
import com.renrevia.log.MessageDefinition;

/**
 * Message definition and logging helpers for the result of NLS language detection.
 */
public class NLSDetectionEvents implements MessageConstants, EventConstants
{
  private static final String __ident = "$Revision: 12345 $";

  private static final String NLS_LANGUAGE_DETECTION_MODULE = "com.renrevia.util.i18n";
  /* ---- NLS_LANGUAGE_DETECTION ---- */
  /**
   * This message definition can be used in a log writer. For example,
   * <br><code>
   * logWriter.forceWrite(NLS_LANGUAGE_DETECTION, new Object[] { ... });
   * </code><br>
   */
  public static final MessageDefinition NLS_LANGUAGE_DETECTION = MessageDefinition.create( NLS_LANGUAGE_DETECTION_MODULE, "NLS_LANGUAGE_DETECTION", 5, 5, 0);


  /* ---- NLS_LANGUAGE_DETECTION ---- */
  /**
   * This NLS_LANGUAGE_DETECTION log event is used to log result of nls language detection log events.
   * @param rawtext java.lang.String parameter
   * @param maxBytes int parameter
   * @param maxCutOffCharacters int parameter
   * @param nlsinputtext java.lang.String parameter
   * @param detectedlanguage java.lang.String parameter
   */
  public static final void logNlsLanguageDetection(String rawtext, int maxBytes, int maxCutOffCharacters, String nlsinputtext, String detectedlanguage) {
    LogWriter __log = Execution.context().log();
    // Uses the current execution's log writer; the overload below takes one explicitly.
    logNlsLanguageDetection(__log, rawtext, maxBytes, maxCutOffCharacters, nlsinputtext, detectedlanguage);
  }

  public static final void logNlsLanguageDetection(LogWriter __log, String rawtext, int maxBytes, int maxCutOffCharacters, String nlsinputtext, String detectedlanguage) {
    // Checking shouldWrite first avoids building the argument array when the message would not be
    // written. The argument order here must match the NLS_LANGUAGE_DETECTION definition.
    if (__log.shouldWrite(NLS_LANGUAGE_DETECTION)) __log.forceWrite(NLS_LANGUAGE_DETECTION, new Object[] { rawtext, new Integer(maxBytes), new Integer(maxCutOffCharacters), nlsinputtext, detectedlanguage});
  }

  
  /**
   * Ends the given event using the current execution's event manager.
   */
  public static void endEvent(EventInstance eventInstance) {
    endEvent(Execution.context().eventManager(), eventInstance);
  }

  /**
   * Ends the given event using the given event manager.
   */
  public static void endEvent(EventManager __eventManager, EventInstance eventInstance) {
    __eventManager.end(eventInstance);
  }
  
}
