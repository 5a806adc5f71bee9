/*
 * Declares the analysis module's event for an IMWS document not found for a language, plus helpers
 * that record and end such events through an EventManager. Each helper has one overload that takes
 * the manager explicitly and one that fetches it from the current Execution context and delegates.
 */
package com.renrevia.analysis;

import com.renrevia.event.EventConstants;
import com.renrevia.event.EventDefinition;
import com.renrevia.event.EventHelper;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.Execution;
import com.renrevia.log.MessageConstants;
import com.renrevia.log.MessageDefinition;

public class AnalysisLogEvents implements MessageConstants, EventConstants
{
  private static final String __ident = "$Revision: 6225 $";


	private static final String ANALYSIS_MODULE = "com.renrevia.analysis"; //$NON-NLS-1$


	// === MESSAGES ===

	public static final EventDefinition IMWS_DOC_NOT_FOUND_FOR_LANGUAGE = EventHelper.createAtomic(ANALYSIS_MODULE, "IMWS_DOC_NOT_FOUND_FOR_LANGUAGE", 1, 0, new String[] { "IMReference", "LanguageName", "Cause" }, MessageDefinition.create(ANALYSIS_MODULE, "IMWS_DOC_NOT_FOUND_FOR_LANGUAGE", 3, 3, 8)); //$NON-NLS-1$

	// === MESSAGE RECORDING METHODS ===

	public static final EventInstance recordImwsDocNotFoundForLanguage (String iMReference, String languageName, String cause)
	{
		EventManager __eventManager = Execution.context().eventManager();

		// Delegates so both overloads record identically.
		return recordImwsDocNotFoundForLanguage (__eventManager, iMReference, languageName, cause);
	}

	public static final EventInstance recordImwsDocNotFoundForLanguage (EventManager __eventManager, String iMReference, String languageName, String cause)
	{

		// The argument order must match the parameter names in the definition: IMReference,
		// LanguageName, Cause.
		return __eventManager.record (IMWS_DOC_NOT_FOUND_FOR_LANGUAGE, new Object[] { iMReference, languageName, cause });
	}


	// === MESSAGE ENDING METHODS ===

	public static void endEvent (EventInstance eventInstance)
	{
		// Uses the current context's manager, which should be the one that recorded the instance.
		endEvent (Execution.context().eventManager(), eventInstance);
	}

	public static void endEvent (EventManager __eventManager, EventInstance eventInstance)
	{
		// Ends an instance returned by a record call, so callers keep that instance.
		__eventManager.end (eventInstance);
	}

}
