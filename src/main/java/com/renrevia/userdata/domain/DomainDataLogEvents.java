package com.renrevia.userdata.domain;

import com.renrevia.event.EventConstants;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.Execution;
import com.renrevia.log.LogWriter;
import com.renrevia.log.MessageConstants;
import com.renrevia.log.MessageDefinition;

/**
 * domain Data Logging
 */
public class DomainDataLogEvents implements MessageConstants, EventConstants {

	
	private static final String __ident = "$Revision: 27611 $";
	private static final String DOMAINDATASERVICE_MODULE = "com.renrevia.userdata.domain";

	public final static MessageDefinition INVALID_NAME = MessageDefinition.create(
			DOMAINDATASERVICE_MODULE, "INVALID_NAME", 1, 2, 0);

	/**
	 * Log message for INVALID NAME, based on the type, and the name
	 * 
	 * @param type
	 * @param name
	 */
	public final static void logInvalidName(String type, String name) {
		// Writes through the log of the current execution context. Use the overload below when a
		// specific writer is already at hand.
		LogWriter log = Execution.context().log();
		logInvalidName(log, type, name);
	}

	/**
	 * Log message for INVALID NAME, based on the type, and the name
	 * 
	 * @param type
	 * @param name
	 */
	public final static void logInvalidName(LogWriter log, String type,
			String name) {
		// Checking shouldWrite first means the argument array is only built when the message is
		// enabled. After that check, forceWrite skips the test a second time.
		if (log.shouldWrite(INVALID_NAME)) {
			log.forceWrite(INVALID_NAME, new Object[] { type, name });
		}
	}

	// EVENTS METHODS *******************

	public static void endEvent(EventInstance eventInstance) {
		// Ends the event on the event manager of the current execution context.
		endEvent(Execution.context().eventManager(), eventInstance);
	}

	public static void endEvent(EventManager eventManager,
			EventInstance eventInstance) {
		eventManager.end(eventInstance);
	}

}
