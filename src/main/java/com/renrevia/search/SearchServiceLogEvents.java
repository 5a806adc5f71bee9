/*
 * Defines the search module's log message and four error events, and offers factory methods that
 * record one of those events and wrap it in a SearchServiceException. Each event has a chain of
 * overloads: forms without an EventManager fetch it from Execution.context(), forms without
 * exceptionCause pass null, and all of them end in the full form that calls eventManager.record
 * and then EventHelper.createException. The exception is returned, not thrown, so a caller that
 * wants to stop has to throw it. endEvent hands a recorded instance back to a manager to close it.
 */
package com.renrevia.search;

import com.renrevia.event.EventConstants;
import com.renrevia.event.EventDefinition;
import com.renrevia.event.EventHelper;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.Execution;
import com.renrevia.log.LogWriter;
import com.renrevia.log.MessageConstants;
import com.renrevia.log.MessageDefinition;

/**
 * Event definitions, along with other factory methods can be used to quickly
 * instantiate SearchServiceException.
 */
public class SearchServiceLogEvents implements MessageConstants, EventConstants {
    private static final String __ident = "$Revision: 6225 $";
    /**
     * Module name shared by every message and event definition below, so all of them are
     * registered under one module.
     */
    private static final String SEARCH_SERVICE_MODULE = "com.renrevia.search"; 

    /**
     * Information about the request.
     */
    public static final MessageDefinition SEARCH_SERVICE_REQUEST_INFO = MessageDefinition.create(SEARCH_SERVICE_MODULE, "SEARCH_SERVICE_REQUEST_INFO", 5, 5, 0);

    /**
     * Validation of input fields failed.
     */
    public static final EventDefinition SEARCH_SERVICE_VALIDATION_FAILED = EventHelper.createAtomic(SEARCH_SERVICE_MODULE, "SEARCH_SERVICE_VALIDATION_FAILED", 4, 0, new String[] { }, MessageDefinition.create(SEARCH_SERVICE_MODULE, "SEARCH_SERVICE_VALIDATION_FAILED", 3, 0, 8));

    /**
     * Mapping of a search request failed.
     */
    public static final EventDefinition SEARCH_SERVICE_REQUEST_MAPPING_FAILED = EventHelper.createAtomic(SEARCH_SERVICE_MODULE, "SEARCH_SERVICE_REQUEST_MAPPING_FAILED", 4, 0, new String[] { "RequestType", "ModeName", "Cause" }, MessageDefinition.create(SEARCH_SERVICE_MODULE, "SEARCH_SERVICE_REQUEST_MAPPING_FAILED", 3, 3, 8));

    /**
     * A search request was processed with an unnamed (null) mode name.
     */
    public static final EventDefinition SEARCH_SERVICE_NULL_MODE_NAME = EventHelper.createAtomic(SEARCH_SERVICE_MODULE, "SEARCH_SERVICE_NULL_MODE_NAME", 4, 0, new String[] { "ModeInfoClass" }, MessageDefinition.create(SEARCH_SERVICE_MODULE, "SEARCH_SERVICE_NULL_MODE_NAME", 3, 1, 8));

    /**
     * Error in populating newly created mode.
     */
    public static final EventDefinition SEARCH_SERVICE_MODE_POPULATION_FAILED = EventHelper.createAtomic(SEARCH_SERVICE_MODULE, "SEARCH_SERVICE_MODE_POPULATION_FAILED", 4, 0, new String[] { "Cause" }, MessageDefinition.create(SEARCH_SERVICE_MODULE, "SEARCH_SERVICE_MODE_POPULATION_FAILED", 3, 1, 8));

    static {
        // Runs once at class initialization, after the static field initializers above because
        // Java runs them in textual order; each of the four calls hands EventHelper the same
        // exception class name that every factory method later passes to createException.
        EventHelper.getClass("com.renrevia.search.SearchServiceException");
        EventHelper.getClass("com.renrevia.search.SearchServiceException");
        EventHelper.getClass("com.renrevia.search.SearchServiceException");
        EventHelper.getClass("com.renrevia.search.SearchServiceException");
    }
    /**
     * Convenience form that writes to the log writer of the current Execution context.
     */
    public static final void logSearchServiceRequestInfo(String searchInfo, String userInfo, String clientInfo, String modeInfo, String separator) {
        LogWriter log = Execution.context().log();
        logSearchServiceRequestInfo(log, searchInfo, userInfo, clientInfo, modeInfo, separator);
    }
    public static final void logSearchServiceRequestInfo(LogWriter log, String searchInfo, String userInfo, String clientInfo, String modeInfo, String separator) {
        // The argument array is only allocated when shouldWrite accepts
        // SEARCH_SERVICE_REQUEST_INFO, so a disabled message costs just this check.
        if (log.shouldWrite(SEARCH_SERVICE_REQUEST_INFO)) {
            log.forceWrite(SEARCH_SERVICE_REQUEST_INFO, new Object[] { searchInfo, userInfo, clientInfo, modeInfo, separator });
        }

    }
    /**
     * Shortest form: recordSearchServiceValidationFailed() goes to the one-Throwable form with
     * null, which fetches the context's event manager and calls the full form.
     */
    public static final SearchServiceException recordSearchServiceValidationFailed() {
        return recordSearchServiceValidationFailed((Throwable) null);
    }
    public static final SearchServiceException recordSearchServiceValidationFailed(Throwable exceptionCause) {
        EventManager eventManager = Execution.context().eventManager();

        return recordSearchServiceValidationFailed(eventManager, exceptionCause);
    }
    public static final SearchServiceException recordSearchServiceValidationFailed(EventManager eventManager) {
        return recordSearchServiceValidationFailed(eventManager, (Throwable) null);
    }
    /**
     * The event is recorded first and its instance is then passed to createException, so the
     * returned exception carries the recorded event; the cast holds only if createException builds
     * the named SearchServiceException class.
     */
    public static final SearchServiceException recordSearchServiceValidationFailed(EventManager eventManager, Throwable exceptionCause) {

        EventInstance eventInstance = eventManager.record(SEARCH_SERVICE_VALIDATION_FAILED, new Object[] { exceptionCause });
        return (SearchServiceException) EventHelper.createException("com.renrevia.search.SearchServiceException", eventInstance, exceptionCause);
    }
    public static final SearchServiceException recordSearchServiceRequestMappingFailed(String requestType, String modeName, Throwable cause) {
        return recordSearchServiceRequestMappingFailed(requestType, modeName, cause, (Throwable) null);
    }
    public static final SearchServiceException recordSearchServiceRequestMappingFailed(String requestType, String modeName, Throwable cause, Throwable exceptionCause) {
        EventManager eventManager = Execution.context().eventManager();

        return recordSearchServiceRequestMappingFailed(eventManager, requestType, modeName, cause, exceptionCause);
    }
    public static final SearchServiceException recordSearchServiceRequestMappingFailed(EventManager eventManager, String requestType, String modeName, Throwable cause) {
        return recordSearchServiceRequestMappingFailed(eventManager, requestType, modeName, cause, (Throwable) null);
    }
    /**
     * Here cause is only stored as an event parameter, while exceptionCause is both recorded and
     * set as the cause of the returned exception; through the shorter forms exceptionCause is
     * null.
     */
    public static final SearchServiceException recordSearchServiceRequestMappingFailed(EventManager eventManager, String requestType, String modeName, Throwable cause, Throwable exceptionCause) {

        EventInstance eventInstance = eventManager.record(SEARCH_SERVICE_REQUEST_MAPPING_FAILED, new Object[] { requestType, modeName, cause, exceptionCause });
        return (SearchServiceException) EventHelper.createException("com.renrevia.search.SearchServiceException", eventInstance, exceptionCause);
    }
    public static final SearchServiceException recordSearchServiceNullModeName(String modeInfoClass) {
        return recordSearchServiceNullModeName(modeInfoClass, (Throwable) null);
    }
    public static final SearchServiceException recordSearchServiceNullModeName(String modeInfoClass, Throwable exceptionCause) {
        EventManager eventManager = Execution.context().eventManager();

        return recordSearchServiceNullModeName(eventManager, modeInfoClass, exceptionCause);
    }
    public static final SearchServiceException recordSearchServiceNullModeName(EventManager eventManager, String modeInfoClass) {
        return recordSearchServiceNullModeName(eventManager, modeInfoClass, (Throwable) null);
    }
    /**
     * Records modeInfoClass and exceptionCause as the event parameters, then builds the exception
     * the same way as the other full forms.
     */
    public static final SearchServiceException recordSearchServiceNullModeName(EventManager eventManager, String modeInfoClass, Throwable exceptionCause) {

        EventInstance eventInstance = eventManager.record(SEARCH_SERVICE_NULL_MODE_NAME, new Object[] { modeInfoClass, exceptionCause });
        return (SearchServiceException) EventHelper.createException("com.renrevia.search.SearchServiceException", eventInstance, exceptionCause);
    }
    public static final SearchServiceException recordSearchServiceModePopulationFailed(Throwable cause) {
        return recordSearchServiceModePopulationFailed(cause, (Throwable) null);
    }
    public static final SearchServiceException recordSearchServiceModePopulationFailed(Throwable cause, Throwable exceptionCause) {
        EventManager eventManager = Execution.context().eventManager();

        return recordSearchServiceModePopulationFailed(eventManager, cause, exceptionCause);
    }
    public static final SearchServiceException recordSearchServiceModePopulationFailed(EventManager eventManager, Throwable cause) {
        return recordSearchServiceModePopulationFailed(eventManager, cause, (Throwable) null);
    }
    /**
     * As in the request-mapping form, cause goes only into the event parameters and exceptionCause
     * alone becomes the exception's cause.
     */
    public static final SearchServiceException recordSearchServiceModePopulationFailed(EventManager eventManager, Throwable cause, Throwable exceptionCause) {

        EventInstance eventInstance = eventManager.record(SEARCH_SERVICE_MODE_POPULATION_FAILED, new Object[] { cause, exceptionCause });
        return (SearchServiceException) EventHelper.createException("com.renrevia.search.SearchServiceException", eventInstance, exceptionCause);
    }

    /**
     * Ends the instance on the current context's manager; the two-argument form lets a caller that
     * recorded through an explicit manager end the event on that same manager.
     */
    public static void endEvent(EventInstance eventInstance) {
        endEvent(Execution.context().eventManager(), eventInstance);
    }

    public static void endEvent(EventManager eventManager, EventInstance eventInstance) {
        eventManager.end(eventInstance);
    }

}
