package com.renrevia.infra.requestprocessor;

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
 * This file contains three kinds of methods:
 *
 * Log methods - These are global static helper methods for creating log
 * messages. They all follow a common pattern that validates the message should be
 * logged and then simply logs the message using the message definition and the
 * set of object values that correspond.
 *
 * Event methods - These are global static helper methods for starting or
 * recording events. They build the attribute array for the event and pass it
 * to the given event manager, or to the current thread's event manager.
 *
 * Event utility methods - These are global static helper methods for acting on
 * events that are in progress. The only one supplied is endEvent which
 * simply ends an event that is in progress.
 */
public class RPLogEvents implements MessageConstants, EventConstants {

    private static final String __ident = "$Revision: 6225 $";

    // Resource Bundle module name
    private static final String REQUEST_PROCESSOR_MODULE = "com.renrevia.infra.requestprocessor";

    /**
     * The PAGING message takes two values, so logPaging must pass exactly page number then
     * reference transaction id in that order.
     */
    public static final MessageDefinition PAGING = MessageDefinition.create(REQUEST_PROCESSOR_MODULE, "PAGING", 3, 2, 0);

    /**
     * The attribute names here fix the order of the Object array built in startProcessRequest;
     * adding, removing or reordering a name means changing every caller's array to match, and the
     * message argument count of 9 must stay equal to the array length.
     */
    public static final EventDefinition PROCESS_REQUEST = EventHelper.create(REQUEST_PROCESSOR_MODULE, "PROCESS_REQUEST", 0, new String[] { "RequestId", "RequestType", "SessionId", "ExternalSessionId", "RequestCount", "SessionTimeMilliSec", "LastTransactionTimeMilliSec", "TransactionId", "PriorTransactionId" }, MessageDefinition
            .create(REQUEST_PROCESSOR_MODULE, "PROCESS_REQUEST", 3, 9, 8));

    /**
     * Atomic events are recorded in one call rather than started and ended, so record is used for
     * them instead of start.
     */
    public static final EventDefinition RUNTIME_QUESTION = EventHelper.createAtomic(REQUEST_PROCESSOR_MODULE, "RUNTIME_QUESTION", 0, 0, new String[] { "Question", "Language" }, MessageDefinition.create(REQUEST_PROCESSOR_MODULE, "RUNTIME_QUESTION", 3,
            2, 8));

    public static final EventDefinition RUNTIME_RATING = EventHelper.createAtomic(REQUEST_PROCESSOR_MODULE, "RUNTIME_RATING", 0, 0, new String[] { "Rating", "Question", "Paraphrase", "Comment" }, MessageDefinition.create(REQUEST_PROCESSOR_MODULE, "RUNTIME_RATING", 3,
            4, 8));

    public static final EventDefinition RUNTIME_RESPONSE_DISPLAYED = EventHelper.createAtomic(REQUEST_PROCESSOR_MODULE, "RUNTIME_RESPONSE_DISPLAYED", 0, 0, new String[] { "Question", "NumberOfResponses" }, MessageDefinition.create(REQUEST_PROCESSOR_MODULE,
            "RUNTIME_RESPONSE_DISPLAYED", 3, 2, 8));

    public static final EventDefinition RUNTIME_INTENTS_MATCHED = EventHelper.createAtomic(REQUEST_PROCESSOR_MODULE, "RUNTIME_INTENTS_MATCHED", 0, 0, new String[] { "Question", "NumberOfIntents" }, MessageDefinition.create(REQUEST_PROCESSOR_MODULE,
            "RUNTIME_INTENTS_MATCHED", 3, 2, 8));

    public static final EventDefinition RUNTIME_INTENTS_RESPONSES_MATCHED = EventHelper.createAtomic(REQUEST_PROCESSOR_MODULE, "RUNTIME_INTENTS_RESPONSES_MATCHED", 0, 0, new String[] { "Question", "NumberOfResponses" }, MessageDefinition.create(REQUEST_PROCESSOR_MODULE,
            "RUNTIME_INTENTS_RESPONSES_MATCHED", 3, 2, 8));

    public static final EventDefinition PREPARE_REQUEST = EventHelper.create(REQUEST_PROCESSOR_MODULE, "PREPARE_REQUEST", 0, new String[] { "RequestId", "RequestType" }, MessageDefinition.create(REQUEST_PROCESSOR_MODULE, "PREPARE_REQUEST", 3,
            2, 8));

    public static final EventDefinition CREATE_RESPONSE = EventHelper.create(REQUEST_PROCESSOR_MODULE, "CREATE_RESPONSE", 0, new String[] { "RequestId", "RequestType" }, MessageDefinition.create(REQUEST_PROCESSOR_MODULE, "CREATE_RESPONSE", 3,
            2, 8));

    /**
     * This event has no named attributes, yet recordNoRequestType passes a one-element array
     * holding the cause, which may be null.
     */
    public static final EventDefinition NO_REQUEST_TYPE = EventHelper.createAtomic(REQUEST_PROCESSOR_MODULE, "NO_REQUEST_TYPE", 4, 0, new String[] {}, MessageDefinition.create(REQUEST_PROCESSOR_MODULE, "NO_REQUEST_TYPE", 3, 0, 8));

    /**
     * Attribute order is request id then cause, matching the array built in
     * recordProcessRequestFailed.
     */
    public static final EventDefinition PROCESS_REQUEST_FAILED = EventHelper.createAtomic(REQUEST_PROCESSOR_MODULE, "PROCESS_REQUEST_FAILED", 4, 0, new String[] { "RequestId", "Cause" }, MessageDefinition.create(REQUEST_PROCESSOR_MODULE, "PROCESS_REQUEST_FAILED", 3,
            2, 8));

    public static final EventDefinition REQUEST_REQUIRES_AUTHENTICATION = EventHelper.createAtomic(REQUEST_PROCESSOR_MODULE, "REQUEST_REQUIRES_AUTHENTICATION", 1, 0, new String[] { "RequestId", "RequestType" }, MessageDefinition.create(REQUEST_PROCESSOR_MODULE,
            "REQUEST_REQUIRES_AUTHENTICATION", 3, 2, 8));

    public static final EventDefinition DELEGATED_AUTHENTICATION = EventHelper.createAtomic(REQUEST_PROCESSOR_MODULE, "DELEGATED_AUTHENTICATION", 0, 0, new String[] { "UserLoginId", "UserDisplayName" }, MessageDefinition.create(REQUEST_PROCESSOR_MODULE,
            "DELEGATED_AUTHENTICATION", 3, 2, 8));

    /**
     * Four attributes and a message count of 4 must stay in step with the array built in
     * startModifyRequest.
     */
    public static final EventDefinition MODIFY_REQUEST = EventHelper.create(REQUEST_PROCESSOR_MODULE, "MODIFY_REQUEST", 0, new String[] { "RequestId", "RequestType", "SessionId", "ExternalSessionId" }, MessageDefinition.create(REQUEST_PROCESSOR_MODULE, "MODIFY_REQUEST",
            3, 4, 8));

    public static final EventDefinition PROCESS_REQUEST_HANDLER = EventHelper.create(REQUEST_PROCESSOR_MODULE, "PROCESS_REQUEST_HANDLER", 0, new String[] { "RequestId", "RequestType", "Handler" }, MessageDefinition.create(REQUEST_PROCESSOR_MODULE,
            "PROCESS_REQUEST_HANDLER", 3, 3, 8));

    /**
     * The second attribute is the type being replaced and the third the type taking its place;
     * swapping them in callers would swap them in the log.
     */
    public static final EventDefinition RESTART_REQUEST = EventHelper.create(REQUEST_PROCESSOR_MODULE, "RESTART_REQUEST", 0, new String[] { "RequestId", "RequestType", "NewRequestType" }, MessageDefinition.create(REQUEST_PROCESSOR_MODULE, "RESTART_REQUEST",
            3, 3, 8));

    // Preload the exception class that recordNoRequestType creates by name.
    static {
        // Loading the class up front makes a missing or misnamed class fail here, when this class
        // is first used, rather than later inside recordNoRequestType.
        EventHelper.getClass("com.renrevia.infra.requestprocessor.NoRequestTypeException");
    }

    /**
     * This method logs the PAGING message.
     *
     * @param pageNumber
     *        This parameter is the page number.
     * @param referenceTransactionId
     *        This parameter is the referenced transaction id.
     */
    public static final void logPaging(int pageNumber, int referenceTransactionId) {
        // Uses the log writer of the current execution context, so this overload needs a context
        // on the calling thread.
        LogWriter log = Execution.context().log();
        logPaging(log, pageNumber, referenceTransactionId);
    }

    /**
     * This method logs the PAGING message.
     *
     * @param log The log writer to use.
     * @param pageNumber
     *        This parameter is the page number.
     * @param referenceTransactionId
     *        This parameter is the referenced transaction id.
     */
    public static final void logPaging(LogWriter log, int pageNumber, int referenceTransactionId) {
        // The check comes first so the boxed argument array is only built when the message will
        // actually be written; forceWrite then skips the check a plain write would repeat.
        if (log.shouldWrite(PAGING)) {
            log.forceWrite(PAGING, new Object[] { new Integer(pageNumber), new Integer(referenceTransactionId) });
        }
    }

    /**
     * This method starts the PROCESS_REQUEST event.
     *
     * @param requestId
     *        This parameter is the request id.
     * @param requestType
     *        This parameter is the request type, if any.
     * @param sessionId
     *        This parameter is the session identifier.
     * @param externalSessionId
     *        This parameter is the external session identifier.
     * @param requestCount
     *        This parameter is the number of requests processed in this session.
     * @param sessionTimeMilliSec
     *        This parameter is the session time in milliseconds.
     * @param lastTransactionTimeMilliSec
     *        This parameter is the last transaction time in milliseconds.
     * @param transactionId
     *        This parameter is the transaction id.
     * @param priorTransactionId
     *        This parameter is the prior transaction id.
     * @return The new event.
     */
    public static final EventInstance startProcessRequest(int requestId, String requestType, String sessionId, String externalSessionId, int requestCount, long sessionTimeMilliSec, long lastTransactionTimeMilliSec, int transactionId, int priorTransactionId) {
        // Uses the current thread's event manager; callers holding their own manager should call
        // the overload below.
        EventManager eventManager = Execution.context().eventManager();
        return startProcessRequest(eventManager, requestId, requestType, sessionId, externalSessionId, requestCount, sessionTimeMilliSec, lastTransactionTimeMilliSec, transactionId, priorTransactionId);
    }

    /**
     * This method starts the PROCESS_REQUEST event.
     *
     * @param eventManager The event manager to use for the event.
     * @param requestId
     *        This parameter is the request id.
     * @param requestType
     *        This parameter is the request type, if any.
     * @param sessionId
     *        This parameter is the session identifier.
     * @param externalSessionId
     *        This parameter is the external session identifier.
     * @param requestCount
     *        This parameter is the number of requests processed in this session.
     * @param sessionTimeMilliSec
     *        This parameter is the session time in milliseconds.
     * @param lastTransactionTimeMilliSec
     *        This parameter is the last transaction time in milliseconds.
     * @param transactionId
     *        This parameter is the transaction id.
     * @param priorTransactionId
     *        This parameter is the prior transaction id.
     * @return The new event.
     */
    public static final EventInstance startProcessRequest(EventManager eventManager, int requestId, String requestType, String sessionId, String externalSessionId, int requestCount, long sessionTimeMilliSec, long lastTransactionTimeMilliSec, int transactionId, int priorTransactionId) {
        // Values are boxed in the attribute order declared for PROCESS_REQUEST; requestType may be
        // null when no type is known. The returned instance must later be passed to endEvent.
        return eventManager.start(PROCESS_REQUEST, new Object[] {
            new Integer(requestId), requestType, sessionId, externalSessionId, new Integer(requestCount),
            new Long(sessionTimeMilliSec), new Long(lastTransactionTimeMilliSec), new Integer(transactionId),
            new Integer(priorTransactionId)
        });
    }

    /**
     * This method records the RUNTIME_QUESTION event.
     * This event indicates what the question is at runtime.
     *
     * @param question
     *        This parameter is the runtime question used.
     * @param language
     *        This parameter is the runtime language used.
     * @return The new event.
     */
    public static final EventInstance recordRuntimeQuestion(String question, String language) {
        EventManager eventManager = Execution.context().eventManager();
        return recordRuntimeQuestion(eventManager, question, language);
    }

    /**
     * This method records the RUNTIME_QUESTION event.
     * This event indicates what the question is at runtime.
     *
     * @param eventManager The event manager to use for the event.
     * @param question
     *        This parameter is the runtime question used.
     * @param language
     *        This parameter is the runtime language used.
     * @return The new event.
     */
    public static final EventInstance recordRuntimeQuestion(EventManager eventManager, String question, String language) {
        // record both creates and completes the event, so nothing needs ending afterwards.
        return eventManager.record(RUNTIME_QUESTION, new Object[] {
            question, language
        });
    }

    /**
     * This method records the RUNTIME_RATING event.
     * This event records a rating given for a question.
     *
     * @param rating
     *        This parameter is the rating.
     * @param question
     *        This parameter is the question on which it is applied.
     * @param paraphrase
     *        This parameter is the paraphrase on which it is applied.
     * @param comment
     *        This parameter is the comment.
     * @return The new event.
     */
    public static final EventInstance recordRuntimeRating(String rating, String question, String paraphrase, String comment) {
        EventManager eventManager = Execution.context().eventManager();
        return recordRuntimeRating(eventManager, rating, question, paraphrase, comment);
    }

    /**
     * This method records the RUNTIME_RATING event.
     * This event records a rating given for a question.
     *
     * @param eventManager The event manager to use for the event.
     * @param rating
     *        This parameter is the rating.
     * @param question
     *        This parameter is the question on which it is applied.
     * @param paraphrase
     *        This parameter is the paraphrase on which it is applied.
     * @param comment
     *        This parameter is the comment.
     * @return The new event.
     */
    public static final EventInstance recordRuntimeRating(EventManager eventManager, String rating, String question, String paraphrase, String comment) {
        return eventManager.record(RUNTIME_RATING, new Object[] {
            rating, question, paraphrase, comment
        });
    }

    /**
     * This method records the RUNTIME_RESPONSE_DISPLAYED event.
     * This event indicates the question and the number of responses returned.
     *
     * @param question
     *        This parameter is the runtime question used.
     * @param numberOfResponses
     *        This parameter is number of responses returned.
     * @return The new event.
     */
    public static final EventInstance recordRuntimeResponseDisplayed(String question, int numberOfResponses) {
        EventManager eventManager = Execution.context().eventManager();
        return recordRuntimeResponseDisplayed(eventManager, question, numberOfResponses);
    }

    /**
     * This method records the RUNTIME_RESPONSE_DISPLAYED event.
     * This event indicates the question and the number of responses returned.
     *
     * @param eventManager The event manager to use for the event.
     * @param question
     *        This parameter is the runtime question used.
     * @param numberOfResponses
     *        This parameter is number of responses returned.
     * @return The new event.
     */
    public static final EventInstance recordRuntimeResponseDisplayed(EventManager eventManager, String question, int numberOfResponses) {
        return eventManager.record(RUNTIME_RESPONSE_DISPLAYED, new Object[] {
            question, new Integer(numberOfResponses)
        });
    }

    /**
     * This method records the RUNTIME_INTENTS_MATCHED event.
     * This event indicates the question and the number of intents matched.
     *
     * @param question
     *        This parameter is the runtime question used.
     * @param numberOfIntents
     *        This parameter is number of intents returned.
     * @return The new event.
     */
    public static final EventInstance recordRuntimeIntentsMatched(String question, int numberOfIntents) {
        EventManager eventManager = Execution.context().eventManager();
        return recordRuntimeIntentsMatched(eventManager, question, numberOfIntents);
    }

    /**
     * This method records the RUNTIME_INTENTS_MATCHED event.
     * This event indicates the question and the number of intents matched.
     *
     * @param eventManager The event manager to use for the event.
     * @param question
     *        This parameter is the runtime question used.
     * @param numberOfIntents
     *        This parameter is number of intents returned.
     * @return The new event.
     */
    public static final EventInstance recordRuntimeIntentsMatched(EventManager eventManager, String question, int numberOfIntents) {
        return eventManager.record(RUNTIME_INTENTS_MATCHED, new Object[] {
            question, new Integer(numberOfIntents)
        });
    }

    /**
     * This method records the RUNTIME_INTENTS_RESPONSES_MATCHED event.
     * This event indicates the question and the number of intent responses matched.
     *
     * @param question
     *        This parameter is the runtime question used.
     * @param numberOfResponses
     *        This parameter is number of responses returned.
     * @return The new event.
     */
    public static final EventInstance recordRuntimeIntentsResponsesMatched(String question, int numberOfResponses) {
        EventManager eventManager = Execution.context().eventManager();
        return recordRuntimeIntentsResponsesMatched(eventManager, question, numberOfResponses);
    }

    /**
     * This method records the RUNTIME_INTENTS_RESPONSES_MATCHED event.
     * This event indicates the question and the number of intent responses matched.
     *
     * @param eventManager The event manager to use for the event.
     * @param question
     *        This parameter is the runtime question used.
     * @param numberOfResponses
     *        This parameter is number of responses returned.
     * @return The new event.
     */
    public static final EventInstance recordRuntimeIntentsResponsesMatched(EventManager eventManager, String question, int numberOfResponses) {
        return eventManager.record(RUNTIME_INTENTS_RESPONSES_MATCHED, new Object[] {
            question, new Integer(numberOfResponses)
        });
    }

    /**
     * This method starts the PREPARE_REQUEST event.
     *
     * @param requestId
     *        This parameter is the request id.
     * @param requestType
     *        This parameter is the request type, if any.
     * @return The new event.
     */
    public static final EventInstance startPrepareRequest(int requestId, String requestType) {
        EventManager eventManager = Execution.context().eventManager();
        return startPrepareRequest(eventManager, requestId, requestType);
    }

    /**
     * This method starts the PREPARE_REQUEST event.
     *
     * @param eventManager The event manager to use for the event.
     * @param requestId
     *        This parameter is the request id.
     * @param requestType
     *        This parameter is the request type, if any.
     * @return The new event.
     */
    public static final EventInstance startPrepareRequest(EventManager eventManager, int requestId, String requestType) {
        // Started events stay open until endEvent is called with the returned instance.
        return eventManager.start(PREPARE_REQUEST, new Object[] {
            new Integer(requestId), requestType
        });
    }

    /**
     * This method starts the CREATE_RESPONSE event.
     *
     * @param requestId
     *        This parameter is the request id.
     * @param requestType
     *        This parameter is the request type, if any.
     * @return The new event.
     */
    public static final EventInstance startCreateResponse(int requestId, String requestType) {
        EventManager eventManager = Execution.context().eventManager();
        return startCreateResponse(eventManager, requestId, requestType);
    }

    /**
     * This method starts the CREATE_RESPONSE event.
     *
     * @param eventManager The event manager to use for the event.
     * @param requestId
     *        This parameter is the request id.
     * @param requestType
     *        This parameter is the request type, if any.
     * @return The new event.
     */
    public static final EventInstance startCreateResponse(EventManager eventManager, int requestId, String requestType) {
        return eventManager.start(CREATE_RESPONSE, new Object[] {
            new Integer(requestId), requestType
        });
    }

    /**
     * This method records the NO_REQUEST_TYPE event.
     * This event indicates the request processor was not passed a request type.
     *
     * @return The exception for the recorded event.
     */
    public static final NoRequestTypeException recordNoRequestType() {
        // The cast to Throwable selects this overload rather than the one taking an EventManager,
        // since a bare null would be ambiguous.
        return recordNoRequestType((Throwable) null);
    }

    /**
     * This method records the NO_REQUEST_TYPE event.
     * This event indicates the request processor was not passed a request type.
     *
     * @param cause The cause for the exception, if any
     * @return The exception for the recorded event.
     */
    public static final NoRequestTypeException recordNoRequestType(Throwable cause) {
        EventManager eventManager = Execution.context().eventManager();
        return recordNoRequestType(eventManager, cause);
    }

    /**
     * This method records the NO_REQUEST_TYPE event.
     * This event indicates the request processor was not passed a request type.
     *
     * @param eventManager The event manager to use for the event.
     * @return The exception for the recorded event.
     */
    public static final NoRequestTypeException recordNoRequestType(EventManager eventManager) {
        // Same cast for the same reason: it picks the Throwable overload.
        return recordNoRequestType(eventManager, (Throwable) null);
    }

    /**
     * This method records the NO_REQUEST_TYPE event.
     * This event indicates the request processor was not passed a request type.
     *
     * @param eventManager The event manager to use for the event.
     * @param cause The cause for the exception, if any
     * @return The exception for the recorded event.
     */
    public static final NoRequestTypeException recordNoRequestType(EventManager eventManager, Throwable cause) {
        // The event is recorded before the exception exists, so it is logged even if the caller
        // never throws the result.
        EventInstance event = eventManager.record(NO_REQUEST_TYPE, new Object[] {
            cause
        });
        // The exception is built by class name and tied to the event; the name must match the
        // class preloaded in the static block, or the cast fails.
        return (NoRequestTypeException) EventHelper.createException("com.renrevia.infra.requestprocessor.NoRequestTypeException", event, cause);
    }

    /**
     * This method records the PROCESS_REQUEST_FAILED event.
     * This event indicates the request processor has detected an unexpected exception.
     *
     * @param requestId
     *        This parameter is the request id.
     * @param exception
     *        This parameter is the cause of the failure.
     * @return The new event.
     */
    public static final EventInstance recordProcessRequestFailed(int requestId, Throwable exception) {
        EventManager eventManager = Execution.context().eventManager();
        return recordProcessRequestFailed(eventManager, requestId, exception);
    }

    /**
     * This method records the PROCESS_REQUEST_FAILED event.
     * This event indicates the request processor has detected an unexpected exception.
     *
     * @param eventManager The event manager to use for the event.
     * @param requestId
     *        This parameter is the request id.
     * @param exception
     *        This parameter is the cause of the failure.
     * @return The new event.
     */
    public static final EventInstance recordProcessRequestFailed(EventManager eventManager, int requestId, Throwable exception) {
        // The failure cause is stored as an attribute object, not as a message string.
        return eventManager.record(PROCESS_REQUEST_FAILED, new Object[] {
            new Integer(requestId), exception
        });
    }

    /**
     * This method records the REQUEST_REQUIRES_AUTHENTICATION event.
     * This event indicates a request has been identified as needing authentication.
     *
     * @param requestId
     *        This parameter is the current request id.
     * @param requestType
     *        This parameter is the current request type.
     * @return The new event.
     */
    public static final EventInstance recordRequestRequiresAuthentication(int requestId, String requestType) {
        EventManager eventManager = Execution.context().eventManager();
        return recordRequestRequiresAuthentication(eventManager, requestId, requestType);
    }

    /**
     * This method records the REQUEST_REQUIRES_AUTHENTICATION event.
     * This event indicates a request has been identified as needing authentication.
     *
     * @param eventManager The event manager to use for the event.
     * @param requestId
     *        This parameter is the current request id.
     * @param requestType
     *        This parameter is the current request type.
     * @return The new event.
     */
    public static final EventInstance recordRequestRequiresAuthentication(EventManager eventManager, int requestId, String requestType) {
        return eventManager.record(REQUEST_REQUIRES_AUTHENTICATION, new Object[] {
            new Integer(requestId), requestType
        });
    }

    /**
     * This method records the DELEGATED_AUTHENTICATION event.
     * This event records a request associated with an externally
     * authenticated user.
     *
     * @param userLoginId
     *        This parameter is the user login id.
     * @param userDisplayName
     *        This parameter is the user display name.
     * @return The new event.
     */
    public static final EventInstance recordDelegatedAuthentication(String userLoginId, String userDisplayName) {
        EventManager eventManager = Execution.context().eventManager();
        return recordDelegatedAuthentication(eventManager, userLoginId, userDisplayName);
    }

    /**
     * This method records the DELEGATED_AUTHENTICATION event.
     * This event records a request associated with an externally
     * authenticated user.
     *
     * @param eventManager The event manager to use for the event.
     * @param userLoginId
     *        This parameter is the user login id.
     * @param userDisplayName
     *        This parameter is the user display name.
     * @return The new event.
     */
    public static final EventInstance recordDelegatedAuthentication(EventManager eventManager, String userLoginId, String userDisplayName) {
        return eventManager.record(DELEGATED_AUTHENTICATION, new Object[] {
            userLoginId, userDisplayName
        });
    }

    /**
     * This method starts the MODIFY_REQUEST event.
     * This event indicates a request is about to be modified.
     *
     * @param requestId
     *        This parameter is the current request id.
     * @param requestType
     *        This parameter is the old request type.
     * @param sessionId
     *        This parameter is the session identifier.
     * @param externalSessionId
     *        This parameter is the external session identifier.
     * @return The new event.
     */
    public static final EventInstance startModifyRequest(int requestId, String requestType, String sessionId, String externalSessionId) {
        EventManager eventManager = Execution.context().eventManager();
        return startModifyRequest(eventManager, requestId, requestType, sessionId, externalSessionId);
    }

    /**
     * This method starts the MODIFY_REQUEST event.
     * This event indicates a request is about to be modified.
     *
     * @param eventManager The event manager to use for the event.
     * @param requestId
     *        This parameter is the current request id.
     * @param requestType
     *        This parameter is the old request type.
     * @param sessionId
     *        This parameter is the session identifier.
     * @param externalSessionId
     *        This parameter is the external session identifier.
     * @return The new event.
     */
    public static final EventInstance startModifyRequest(EventManager eventManager, int requestId, String requestType, String sessionId, String externalSessionId) {
        return eventManager.start(MODIFY_REQUEST, new Object[] {
            new Integer(requestId), requestType, sessionId, externalSessionId
        });
    }

    /**
     * This method starts the PROCESS_REQUEST_HANDLER event.
     *
     * @param requestId
     *        This parameter is the request id.
     * @param requestType
     *        This parameter is the request type.
     * @param handler
     *        This parameter is the name of the handler being called.
     * @return The new event.
     */
    public static final EventInstance startProcessRequestHandler(int requestId, String requestType, String handler) {
        EventManager eventManager = Execution.context().eventManager();
        return startProcessRequestHandler(eventManager, requestId, requestType, handler);
    }

    /**
     * This method starts the PROCESS_REQUEST_HANDLER event.
     *
     * @param eventManager The event manager to use for the event.
     * @param requestId
     *        This parameter is the request id.
     * @param requestType
     *        This parameter is the request type.
     * @param handler
     *        This parameter is the name of the handler being called.
     * @return The new event.
     */
    public static final EventInstance startProcessRequestHandler(EventManager eventManager, int requestId, String requestType, String handler) {
        return eventManager.start(PROCESS_REQUEST_HANDLER, new Object[] {
            new Integer(requestId), requestType, handler
        });
    }

    /**
     * This method starts the RESTART_REQUEST event.
     * This event indicates that a request was restarted.
     *
     * @param requestId
     *        This parameter is the request id.
     * @param requestType
     *        This parameter is the request type being restarted.
     * @param newRequestType
     *        This parameter is the new request type.
     * @return The new event.
     */
    public static final EventInstance startRestartRequest(int requestId, String requestType, String newRequestType) {
        EventManager eventManager = Execution.context().eventManager();
        return startRestartRequest(eventManager, requestId, requestType, newRequestType);
    }

    /**
     * This method starts the RESTART_REQUEST event.
     * This event indicates that a request was restarted.
     *
     * @param eventManager The event manager to use for the event.
     * @param requestId
     *        This parameter is the request id.
     * @param requestType
     *        This parameter is the request type being restarted.
     * @param newRequestType
     *        This parameter is the new request type.
     * @return The new event.
     */
    public static final EventInstance startRestartRequest(EventManager eventManager, int requestId, String requestType, String newRequestType) {
        return eventManager.start(RESTART_REQUEST, new Object[] {
            new Integer(requestId), requestType, newRequestType
        });
    }

    /**
     * This method ends an event.
     * This helper method is meant to make it easy to end an event.
     *
     * @param event The event to end.
     */
    public static void endEvent(EventInstance event) {
        // Ending goes through the current thread's manager, so it should be the same manager that
        // started the event.
        endEvent(Execution.context().eventManager(), event);
    }

    /**
     * This method ends an event.
     * This helper method is meant to make it easy to end an event.
     *
     * @param eventManager The event manager to use for the end.
     * @param event The event to end.
     */
    public static void endEvent(EventManager eventManager, EventInstance event) {
        eventManager.end(event);
    }
}
