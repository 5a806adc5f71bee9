package com.renrevia.response;

import com.renrevia.event.EventConstants;
import com.renrevia.event.EventDefinition;
import com.renrevia.event.EventHelper;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.Execution;
import com.renrevia.log.MessageConstants;
import com.renrevia.log.MessageDefinition;

/**
 * Utility class that determines when and how to log Response specific events.
 */
public class ResponseLogEvents implements MessageConstants, EventConstants {
    /**
     * Holds the event definitions for the response module and helpers to record and end them.
     */
    private static final String __ident = "$Revision: 6225 $";
    private static final String RESPONSE_MODULE = "com.renrevia.response";
    // Atomic: ResponseGimlGenerationFailed
    /**
     * Atomic event definition to identify the tracing of a failure generating a GIML document.
     * <p>
     * This event is used in conjuction with the recordResponseGimlGenerationFailed methods. Its arguments are the
     * result id, the result sub type, the result purpose and the throwable that caused the failure.
     */
    public static final EventDefinition RESPONSE_GIML_GENERATION_FAILED =
            EventHelper.createAtomic(RESPONSE_MODULE, "RESPONSE_GIML_GENERATION_FAILED", 4,
                    0, new String[] {"AnswerId", "AnswerType", "AnswerPurpose", "Cause"},
                    MessageDefinition.create(RESPONSE_MODULE, "RESPONSE_GIML_GENERATION_FAILED", 3, 4, 8));

    /**
     * Records the RESPONSE_GIML_GENERATION_FAILED event.
     * 
     * @param answerId the id of the result
     * @param answerType the sub type of the result
     * @param answerPurpose the purpose of the result
     * @param cause the cause of the failure
     */
    public static final EventInstance recordResponseGimlGenerationFailed(int answerId, String answerType, String answerPurpose,
            Throwable cause) {
        // Uses the event manager of the current execution context. The overload that takes a
        // manager can be used where no context is available.
        EventManager eventManager = Execution.context().eventManager();

        return recordResponseGimlGenerationFailed(eventManager, answerId, answerType, answerPurpose, cause);
    }

    public static final EventInstance recordResponseGimlGenerationFailed(EventManager eventManager, int answerId, String answerType,
            String answerPurpose, Throwable cause) {
        // The argument order must match the names in the definition: the id, the type, the purpose
        // and the cause. The id is boxed because the argument array holds objects.
        return eventManager.record(RESPONSE_GIML_GENERATION_FAILED, new Object[] {new Integer(answerId), answerType, answerPurpose,
                cause});
    }

    /**
     * Ends the passed event instance.
     * 
     * @param eventInstance the event to end
     */
    public static void endEvent(EventInstance eventInstance) {
        // Ends the event through the manager of the current context, so it should be the same
        // manager that recorded it.
        ResponseLogEvents.endEvent(Execution.context().eventManager(), eventInstance);
    }

    /**
     * Ends the passed event instance using the passed in event manager.
     * 
     * @param eventManager to use to end the passed in event instance
     * @param eventInstance the event to end
     */
    public static void endEvent(EventManager eventManager, EventInstance eventInstance) {
        eventManager.end(eventInstance);
    }
}
