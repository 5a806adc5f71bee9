/*
 * Defines this module's log messages and event definitions as static constants, and wraps each one
 * in static helpers that build an argument array and hand it to a LogWriter or an EventManager.
 * Message helpers write through the LogWriter only after it agrees to write. Event helpers do one
 * of three things: record a one-shot event, start an event that a later endEvent call closes, or
 * record an event and then build an exception from the recorded instance. The only shared state is
 * the immutable definitions plus whatever Execution.context() returns at the moment of each call.
 * Array positions follow the order of the parameter-name array in the matching definition.
 */
package com.renrevia.content;

import com.renrevia.event.EventConstants;
import com.renrevia.event.EventDefinition;
import com.renrevia.event.EventHelper;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.Execution;
import com.renrevia.log.LogWriter;
import com.renrevia.log.MessageConstants;
import com.renrevia.log.MessageDefinition;
import com.renrevia.scheduler.job.TaskInterruptError;

/**
 * This is a static catalog of message and event definitions for the com.renrevia.content module,
 * plus helpers to log or record them. Every record and start helper comes in two forms. One takes
 * an explicit EventManager; the other pulls the EventManager from Execution.context() and
 * delegates to the first.
 */
public class ContentLogEvents implements MessageConstants, EventConstants {
	private static final String __ident =
    "$Revision: 40048 $";

	/**
	 * Module name passed as the first argument to every MessageDefinition.create and EventHelper
	 * call below. Changing it renames the module for all of these definitions at once.
	 */
	private static final String CONTENT_ACQUISITION_MODULE = "com.renrevia.content";

	/**
	 * Plain message definitions with no event wrapper. In this class they are used only by the
	 * logMagicSkipTypeBinary and logSettingDocType helpers, which pass one and two arguments
	 * respectively, matching the middle numbers 1 and 2.
	 */
	public static final MessageDefinition MAGIC_SKIP_TYPE_BINARY = MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "MAGIC_SKIP_TYPE_BINARY", 4, 1, 0);
	public static final MessageDefinition SETTING_DOC_TYPE = MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "SETTING_DOC_TYPE", 4, 2, 0);

	/**
	 * Every event below follows the same shape: an EventHelper factory call that takes the module,
	 * the event name, a parameter-name array and a nested MessageDefinition with the same name. In
	 * each definition here, the middle number of the nested create equals the length of the name
	 * array. For example, one name gives 3, 1, 8. Keep the two in step when adding or removing a
	 * parameter.
	 */
	public static final EventDefinition COLLECTION_NOT_CONFIGURED = EventHelper.createAtomic(CONTENT_ACQUISITION_MODULE, "COLLECTION_NOT_CONFIGURED", 1, 0, new String[] {"CollectionName"}, MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "COLLECTION_NOT_CONFIGURED", 3, 1, 8));
	/**
	 * Built with EventHelper.create, which takes one number fewer than createAtomic. In this class
	 * only the three create-built definitions are passed to eventManager.start. All the
	 * createAtomic ones go to record.
	 */
	public static final EventDefinition COLLECTION_UPDATE = EventHelper.create(CONTENT_ACQUISITION_MODULE, "COLLECTION_UPDATE", 0, new String[] {"CollectionName"}, MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "COLLECTION_UPDATE", 3, 1, 8));
	public static final EventDefinition COLLECTION_UPDATE_FAILED = EventHelper.createAtomic(CONTENT_ACQUISITION_MODULE, "COLLECTION_UPDATE_FAILED", 4, 0, new String[] {"CollectionName", "Cause"}, MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "COLLECTION_UPDATE_FAILED", 3, 2, 8));
	/**
	 * Second start-style event, with collection and fetch URL as its two parameters.
	 * startDocumentUpdate fills these in that order.
	 */
	public static final EventDefinition DOCUMENT_UPDATE = EventHelper.create(CONTENT_ACQUISITION_MODULE, "DOCUMENT_UPDATE", 0, new String[] {"CollectionName", "DocumentFetchURL"}, MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "DOCUMENT_UPDATE", 3, 2, 8));
	/**
	 * Four parameters. DocumentId is an int at the call site and is boxed to Integer by
	 * recordDocumentUpdateFailed before it goes into slot 1.
	 */
	public static final EventDefinition DOCUMENT_UPDATE_FAILED = EventHelper.createAtomic(CONTENT_ACQUISITION_MODULE, "DOCUMENT_UPDATE_FAILED", 1, 0, new String[] {"CollectionName", "DocumentId", "DocumentFetchURL", "Cause"}, MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "DOCUMENT_UPDATE_FAILED", 3, 4, 8));

	/**
	 * These two definitions share exactly the same three parameter names and differ only in event
	 * name. Their helpers turn them into different exception classes:
	 * IllegalStartingStateException and ConcurrentUpdateException.
	 */
	public static final EventDefinition ILLEGAL_COLLECTION_STATE = EventHelper.createAtomic(CONTENT_ACQUISITION_MODULE, "ILLEGAL_COLLECTION_STATE", 4, 0, new String[] {"Operation", "CollectionName", "State"}, MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "ILLEGAL_COLLECTION_STATE", 3, 3, 8));
	public static final EventDefinition CONCURRENT_COLLECTION_UPDATE = EventHelper.createAtomic(CONTENT_ACQUISITION_MODULE, "CONCURRENT_COLLECTION_UPDATE", 4, 0, new String[] {"Operation", "CollectionName", "State"}, MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "CONCURRENT_COLLECTION_UPDATE", 3, 3, 8));

	/**
	 * Plain and with-cause variants of the same condition. The second adds Cause as a third name,
	 * so pick the helper according to whether a Throwable is available.
	 */
	public static final EventDefinition INVALID_STARTING_POINT = EventHelper.createAtomic(CONTENT_ACQUISITION_MODULE, "INVALID_STARTING_POINT", 1, 0, new String[] {"CollectionName", "StartingPointURI"}, MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "INVALID_STARTING_POINT", 3, 2, 8));
	public static final EventDefinition INVALID_STARTING_POINT_WITH_CAUSE = EventHelper.createAtomic(CONTENT_ACQUISITION_MODULE, "INVALID_STARTING_POINT_WITH_CAUSE", 1, 0, new String[] {"CollectionName", "StartingPointURI", "Cause"}, MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "INVALID_STARTING_POINT_WITH_CAUSE", 3, 3, 8));

	/**
	 * Accept-rule and reject-rule problems are separate events with identical parameters:
	 * collection, rule id and cause.
	 */
	public static final EventDefinition BAD_ACCEPT_CRAWL_RULE = EventHelper.createAtomic(CONTENT_ACQUISITION_MODULE, "BAD_ACCEPT_CRAWL_RULE", 4, 0, new String[] {"CollectionName", "RuleId", "Cause"}, MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "BAD_ACCEPT_CRAWL_RULE", 3, 3, 8));
	public static final EventDefinition BAD_REJECT_CRAWL_RULE = EventHelper.createAtomic(CONTENT_ACQUISITION_MODULE, "BAD_REJECT_CRAWL_RULE", 4, 0, new String[] {"CollectionName", "RuleId", "Cause"}, MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "BAD_REJECT_CRAWL_RULE", 3, 3, 8));

	/**
	 * Timeout is recorded as a Long boxed from the helper's long argument.
	 */
	public static final EventDefinition DOCUMENT_ACCESS_TIMEOUT = EventHelper.createAtomic(CONTENT_ACQUISITION_MODULE, "DOCUMENT_ACCESS_TIMEOUT", 1, 0, new String[] {"CollectionName", "DocumentFetchURL", "Timeout"}, MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "DOCUMENT_ACCESS_TIMEOUT", 3, 3, 8));
	public static final EventDefinition DOCUMENT_ACCESS_DENIED = EventHelper.createAtomic(CONTENT_ACQUISITION_MODULE, "DOCUMENT_ACCESS_DENIED", 1, 0, new String[] {"CollectionName", "DocumentFetchURL"}, MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "DOCUMENT_ACCESS_DENIED", 3, 2, 8));
	/**
	 * The WITH_ACCESS_URL variants insert DocumentAccessURL right after DocumentFetchURL. The
	 * helper arrays place the access URL third to match.
	 */
	public static final EventDefinition DOCUMENT_ACCESS_DENIED_WITH_ACCESS_URL = EventHelper.createAtomic(CONTENT_ACQUISITION_MODULE, "DOCUMENT_ACCESS_DENIED_WITH_ACCESS_URL", 1, 0, new String[] {"CollectionName", "DocumentFetchURL", "DocumentAccessURL"}, MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "DOCUMENT_ACCESS_DENIED_WITH_ACCESS_URL", 3, 3, 8));
	public static final EventDefinition DOCUMENT_NOT_FOUND = EventHelper.createAtomic(CONTENT_ACQUISITION_MODULE, "DOCUMENT_NOT_FOUND", 1, 0, new String[] {"CollectionName", "DocumentFetchURL"}, MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "DOCUMENT_NOT_FOUND", 3, 2, 8));
	public static final EventDefinition DOCUMENT_NOT_FOUND_WITH_ACCESS_URL = EventHelper.createAtomic(CONTENT_ACQUISITION_MODULE, "DOCUMENT_NOT_FOUND_WITH_ACCESS_URL", 1, 0, new String[] {"CollectionName", "DocumentFetchURL", "DocumentAccessURL"}, MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "DOCUMENT_NOT_FOUND_WITH_ACCESS_URL", 3, 3, 8));
	public static final EventDefinition DOCUMENT_ACCESS_FAILED = EventHelper.createAtomic(CONTENT_ACQUISITION_MODULE, "DOCUMENT_ACCESS_FAILED", 1, 0, new String[] {"CollectionName", "DocumentFetchURL", "Cause"}, MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "DOCUMENT_ACCESS_FAILED", 3, 3, 8));
	/**
	 * StatusCode arrives as an int and is boxed to Integer by the helper. The WITH_ACCESS_URL form
	 * puts the access URL before the code, so the code moves to slot 3.
	 */
	public static final EventDefinition DOCUMENT_ACCESS_FAILED_STATUS_CODE = EventHelper.createAtomic(CONTENT_ACQUISITION_MODULE, "DOCUMENT_ACCESS_FAILED_STATUS_CODE", 1, 0, new String[] {"CollectionName", "DocumentFetchURL", "StatusCode"}, MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "DOCUMENT_ACCESS_FAILED_STATUS_CODE", 3, 3, 8));
	public static final EventDefinition DOCUMENT_ACCESS_FAILED_STATUS_CODE_WITH_ACCESS_URL = EventHelper.createAtomic(CONTENT_ACQUISITION_MODULE, "DOCUMENT_ACCESS_FAILED_STATUS_CODE_WITH_ACCESS_URL", 1, 0, new String[] {"CollectionName", "DocumentFetchURL", "DocumentAccessURL", "StatusCode"}, MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "DOCUMENT_ACCESS_FAILED_STATUS_CODE_WITH_ACCESS_URL", 3, 4, 8));

	public static final EventDefinition DOCUMENT_STORE_UPDATE_FAILED = EventHelper.createAtomic(CONTENT_ACQUISITION_MODULE, "DOCUMENT_STORE_UPDATE_FAILED", 1, 0, new String[] {"CollectionName", "DocumentFetchURL", "Cause"}, MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "DOCUMENT_STORE_UPDATE_FAILED", 3, 3, 8));

	/**
	 * An empty name array with a middle number of 0. Its helper records an empty Object array to
	 * match.
	 */
	public static final EventDefinition NO_CONTENT_STORE = EventHelper.createAtomic(CONTENT_ACQUISITION_MODULE, "NO_CONTENT_STORE", 4, 0, new String[] {}, MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "NO_CONTENT_STORE", 3, 0, 8));
	public static final EventDefinition BAD_CONTENT_STORE = EventHelper.createAtomic(CONTENT_ACQUISITION_MODULE, "BAD_CONTENT_STORE", 4, 0, new String[] {"Cause"}, MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "BAD_CONTENT_STORE", 3, 1, 8));
	public static final EventDefinition CONTENT_STORE_CONNECT_FAILURE = EventHelper.createAtomic(CONTENT_ACQUISITION_MODULE, "CONTENT_STORE_CONNECT_FAILURE", 4, 0, new String[] {"ContentStoreId", "Cause"}, MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "CONTENT_STORE_CONNECT_FAILURE", 3, 2, 8));
	public static final EventDefinition CONTENT_STORE_FAILURE = EventHelper.createAtomic(CONTENT_ACQUISITION_MODULE, "CONTENT_STORE_FAILURE", 4, 0, new String[] {}, MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "CONTENT_STORE_FAILURE", 3, 0, 8));
	/**
	 * Only Query is named, yet its helper also passes the cause as a second array element and uses
	 * the recorded instance to build a ContentStoreException.
	 */
	public static final EventDefinition CONTENT_STORE_QUERY_FAILURE = EventHelper.createAtomic(CONTENT_ACQUISITION_MODULE, "CONTENT_STORE_QUERY_FAILURE", 4, 0, new String[] {"Query"}, MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "CONTENT_STORE_QUERY_FAILURE", 3, 1, 8));
	
	/**
	 * No named parameters. The helper still passes a one-element array holding the cause, then
	 * builds a TaskInterruptError.
	 */
	public static final EventDefinition CONTENT_TASK_INTERRUPTED = EventHelper.createAtomic(CONTENT_ACQUISITION_MODULE, "CONTENT_TASK_INTERRUPTED", 4, 0, new String[] {}, MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "CONTENT_TASK_INTERRUPTED", 3, 0, 8));

	// Statistics evaluation events
	public static final EventDefinition CONTENT_STATISTICS_EVALUATION_START = EventHelper.create(CONTENT_ACQUISITION_MODULE, "CONTENT_STATISTICS_EVALUATION_START", 0, new String[] {"numOfConditions"}, MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "CONTENT_STATISTICS_EVALUATION_START", 3, 1, 8));
	/**
	 * A parameterless definition, recorded by its helpers with an empty Object array.
	 */
	public static final EventDefinition CONTENT_STATISTICS_SKIP_TESTMODE = EventHelper.createAtomic(CONTENT_ACQUISITION_MODULE, "CONTENT_STATISTICS_SKIP_TESTMODE", 0, 0, new String[] {}, MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "CONTENT_STATISTICS_SKIP_TESTMODE", 3, 0, 8));
	/**
	 * Failure and success outcomes of a statistics check. Each carries one condition string, and
	 * their helpers record the given string as the only element.
	 */
	public static final EventDefinition CONTENT_STATISTICS_FAILURE_VALIDATION = EventHelper.createAtomic(CONTENT_ACQUISITION_MODULE, "CONTENT_STATISTICS_FAILURE_VALIDATION", 4, 0, new String[] {"failedConditionString" }, MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "CONTENT_STATISTICS_FAILURE_VALIDATION", 3, 1, 8));
	public static final EventDefinition CONTENT_STATISTICS_SUCCEEDED_VALIDATION = EventHelper.createAtomic(CONTENT_ACQUISITION_MODULE, "CONTENT_STATISTICS_SUCCEEDED_VALIDATION", 0, 0, new String[] {"passedConditionString" }, MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "CONTENT_STATISTICS_SUCCEEDED_VALIDATION", 3, 1, 8));

	/**
	 * Named Collection rather than CollectionName. Its helpers return a ContentStoreException, the
	 * same class used for query failures.
	 */
	public static final EventDefinition CONTENT_NULL_CRAWLER = EventHelper.createAtomic(CONTENT_ACQUISITION_MODULE, "CONTENT_NULL_CRAWLER", 4, 0, new String[] {"Collection" }, MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "CONTENT_NULL_CRAWLER", 3, 1, 8));

	/**
	 * Encoding and language failures share collection and fetch URL. The language event adds a
	 * free-text Message as the third slot.
	 */
	public static final EventDefinition DOCUMENT_ENCODING_FAILURE = EventHelper.createAtomic(CONTENT_ACQUISITION_MODULE, "DOCUMENT_ENCODING_FAILURE", 1, 0, new String[] {"CollectionName", "DocumentFetchURL"}, MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "DOCUMENT_ENCODING_FAILURE", 3, 2, 8));
	public static final EventDefinition DOCUMENT_LANGUAGE_FAILURE = EventHelper.createAtomic(CONTENT_ACQUISITION_MODULE, "DOCUMENT_LANGUAGE_FAILURE", 1, 0, new String[] {"CollectionName", "DocumentFetchURL", "Message"}, MessageDefinition.create(CONTENT_ACQUISITION_MODULE, "DOCUMENT_LANGUAGE_FAILURE", 3, 3, 8));

	// Make sure the exception classes created by name below are loaded
	static {
		// Each string here must match, character for character, a class name passed to
		// EventHelper.createException further down. Renaming an exception class means changing
		// both places.
		EventHelper.getClass("com.renrevia.content.IllegalStartingStateException");
		EventHelper.getClass("com.renrevia.content.ConcurrentUpdateException");
		EventHelper.getClass("com.renrevia.content.ContentStoreException");
		EventHelper.getClass("com.renrevia.scheduler.job.TaskInterruptError");
		EventHelper.getClass("com.renrevia.content.ContentStoreException");
	}

	/**
	 * Every member is static, so an instance carries no state. Callers use the static methods
	 * directly.
	 */
	public ContentLogEvents() {
		super();
	}

	public static final void logMagicSkipTypeBinary(String typeName) {
		// The LogWriter is looked up from the execution context on every call rather than cached,
		// so each call writes to whichever log the current context supplies.
		LogWriter log = Execution.context().log();
		logMagicSkipTypeBinary(log, typeName);
	}

	public static final void logMagicSkipTypeBinary(LogWriter log, String typeName) {
		// shouldWrite is asked first, so the argument array is built and forceWrite is called only
		// when the message will actually be written.
		if (log.shouldWrite(MAGIC_SKIP_TYPE_BINARY)) {
			log.forceWrite(MAGIC_SKIP_TYPE_BINARY, new Object[] {typeName});
		}
	}

	public static final void logSettingDocType(String docTypeName, String docURL) {
		// Context-resolving form. It fetches the current LogWriter and delegates to the
		// explicit-writer overload below.
		LogWriter log = Execution.context().log();
		logSettingDocType(log, docTypeName, docURL);
	}

	public static final void logSettingDocType(LogWriter log, String docTypeName, String docURL) {
		// Same guard as above. The document type name goes in slot 0 and the URL in slot 1.
		if (log.shouldWrite(SETTING_DOC_TYPE)) {
			log.forceWrite(SETTING_DOC_TYPE, new Object[] {docTypeName, docURL});
		}
	}

	public static final EventInstance recordCollectionNotConfigured(String collectionName) {
		// The EventManager is taken from the execution context at call time, so each invocation
		// uses the manager current for that context.
		EventManager eventManager = Execution.context().eventManager();
		return recordCollectionNotConfigured(eventManager, collectionName);
	}

	public static final EventInstance recordCollectionNotConfigured(EventManager eventManager, String collectionName) {
		// Uses record, not start, so the returned instance is a completed one-shot event rather
		// than one opened for a later endEvent call.
		return eventManager.record(COLLECTION_NOT_CONFIGURED, new Object[] {collectionName});
	}

	public static final EventInstance startCollectionUpdate(String collectionName) {
		// Context-resolving form of the start helper below.
		EventManager eventManager = Execution.context().eventManager();
		return startCollectionUpdate(eventManager, collectionName);
	}

	public static final EventInstance startCollectionUpdate(EventManager eventManager, String collectionName) {
		// Opens the event with start. The returned EventInstance is the handle that
		// endEvent(EventInstance) or endEvent(EventManager, EventInstance) expects when the update
		// finishes.
		return eventManager.start(COLLECTION_UPDATE, new Object[] {collectionName});
	}

	public static final EventInstance recordCollectionUpdateFailed(String collectionName, Throwable cause) {
		EventManager eventManager = Execution.context().eventManager();
		return recordCollectionUpdateFailed(eventManager, collectionName, cause);
	}

	public static final EventInstance recordCollectionUpdateFailed(EventManager eventManager, String collectionName, Throwable cause) {
		// The Throwable itself is stored in the array unchanged, in slot 1, matching the Cause
		// name.
		return eventManager.record(COLLECTION_UPDATE_FAILED, new Object[] {collectionName, cause});
	}

	public static final EventInstance startDocumentUpdate(
		String collectionName,
		String documentFetchURL) {
		// Looks up the manager now. The later endEvent call also resolves its manager when it is
		// called, not when the event started.
		EventManager eventManager = Execution.context().eventManager();
		return startDocumentUpdate(eventManager, collectionName, documentFetchURL);
	}

	public static final EventInstance startDocumentUpdate(
		EventManager eventManager,
		String collectionName,
		String documentFetchURL) {
		// Starts DOCUMENT_UPDATE with the collection in slot 0 and the fetch URL in slot 1. Pass
		// the returned instance to endEvent to close it.
		return eventManager.start(
			DOCUMENT_UPDATE,
			new Object[] {collectionName, documentFetchURL });
	}

	public static final EventInstance recordDocumentUpdateFailed(
		String collectionName,
		int documentId,
		String documentFetchURL,
		Throwable cause) {
		// Context-resolving form. The int id is passed through unboxed and is boxed in the
		// overload below.
		EventManager eventManager = Execution.context().eventManager();
		return recordDocumentUpdateFailed(eventManager, collectionName, documentId, documentFetchURL, cause);
	}

	public static final EventInstance recordDocumentUpdateFailed(
		EventManager eventManager,
		String collectionName,
		int documentId,
		String documentFetchURL,
		Throwable cause) {
		// The int id is boxed because the array holds Objects. For example, id 17 for collection
		// docs with a fetch URL u and cause e produces {docs, Integer 17, u, e}.
		return eventManager.record(
			DOCUMENT_UPDATE_FAILED,
			new Object[] {
				collectionName,
				new Integer(documentId),
				documentFetchURL,
				cause });
	}

	/**
	 * Convenience form for when no cause exists. It passes an explicit null Throwable down the
	 * chain to the five-argument overload.
	 */
	public static final IllegalStartingStateException recordIllegalCollectionState(String operation, String collectionName, String state) {
		return recordIllegalCollectionState(operation, collectionName, state, (Throwable) null);
	}

	public static final IllegalStartingStateException recordIllegalCollectionState(String operation, String collectionName, String state, Throwable cause) {
		// Resolves the manager from the execution context, then delegates to the explicit-manager
		// version that does the actual work.
		EventManager eventManager = Execution.context().eventManager();
		return recordIllegalCollectionState(eventManager, operation, collectionName, state, cause);
	}

	public static final IllegalStartingStateException recordIllegalCollectionState(EventManager eventManager, String operation, String collectionName, String state) {
		// Explicit-manager form without a cause. It forwards null as the cause.
		return recordIllegalCollectionState(eventManager, operation, collectionName, state, (Throwable) null);
	}

	public static final IllegalStartingStateException recordIllegalCollectionState(EventManager eventManager, String operation, String collectionName, String state, Throwable cause) {
		// Records the event first, passing the cause as a fourth element after the three named
		// values. The recorded instance is then needed to build the exception.
		EventInstance eventInstance =
			eventManager.record(ILLEGAL_COLLECTION_STATE, new Object[] {operation, collectionName, state, cause});
		// The exception is built from the recorded instance and returned, not thrown. A caller
		// that wants to abort must throw the result itself. The cast succeeds only if the class
		// named in the string is an IllegalStartingStateException; otherwise a ClassCastException
		// results.
		return (IllegalStartingStateException) EventHelper.createException(
			"com.renrevia.content.IllegalStartingStateException",
			eventInstance,
			cause);
	}

	public static final ConcurrentUpdateException recordConcurrentCollectionUpdate(String operation, String collectionName, String state) {
		// Null-cause shortcut that resolves to the four-argument overload taking a Throwable.
		return recordConcurrentCollectionUpdate(operation, collectionName, state, (Throwable) null);
	}

	public static final ConcurrentUpdateException recordConcurrentCollectionUpdate(String operation, String collectionName, String state, Throwable cause) {
		// Context-resolving form. It picks up the current EventManager and delegates.
		EventManager eventManager = Execution.context().eventManager();
		return recordConcurrentCollectionUpdate(eventManager, operation, collectionName, state, cause);
	}

	public static final ConcurrentUpdateException recordConcurrentCollectionUpdate(EventManager eventManager, String operation, String collectionName, String state) {
		// Explicit-manager form with no cause. It forwards null.
		return recordConcurrentCollectionUpdate(eventManager, operation, collectionName, state, (Throwable) null);
	}

	public static final ConcurrentUpdateException recordConcurrentCollectionUpdate(EventManager eventManager, String operation, String collectionName, String state, Throwable cause) {
		// Same shape as the illegal-state helper: the cause goes in slot 3, beyond the three named
		// parameters.
		EventInstance eventInstance =
			eventManager.record(CONCURRENT_COLLECTION_UPDATE, new Object[] {operation, collectionName, state, cause});
		// Returns a ConcurrentUpdateException without throwing it. The class string must name that
		// type or the cast fails.
		return (ConcurrentUpdateException) EventHelper.createException(
			"com.renrevia.content.ConcurrentUpdateException",
			eventInstance,
			cause);
	}

	public static final EventInstance recordInvalidStartingPoint(String collectionName, String startingPointURI) {
		// Fetches the current EventManager and delegates to the explicit overload.
		EventManager eventManager = Execution.context().eventManager();
		return recordInvalidStartingPoint(eventManager, collectionName, startingPointURI);
	}

	public static final EventInstance recordInvalidStartingPoint(EventManager eventManager, String collectionName, String startingPointURI) {
		// Records the collection and starting-point URI, in that order.
		return eventManager.record(INVALID_STARTING_POINT, new Object[] {collectionName, startingPointURI});
	}

	public static final EventInstance recordInvalidStartingPointWithCause(String collectionName, String startingPointURI, Throwable cause) {
		// Context-resolving form of the with-cause variant.
		EventManager eventManager = Execution.context().eventManager();
		return recordInvalidStartingPointWithCause(eventManager, collectionName, startingPointURI, cause);
	}

	public static final EventInstance recordInvalidStartingPointWithCause(EventManager eventManager, String collectionName, String startingPointURI, Throwable cause) {
		// The cause takes slot 2, matching the three-name definition.
		return eventManager.record(INVALID_STARTING_POINT_WITH_CAUSE, new Object[] {collectionName, startingPointURI, cause });
	}

	public static final EventInstance recordBadAcceptCrawlRule(String collectionName, String ruleId, Throwable cause) {
		// Context-resolving form for a bad accept rule.
		EventManager eventManager = Execution.context().eventManager();
		return recordBadAcceptCrawlRule(eventManager, collectionName, ruleId, cause);
	}

	public static final EventInstance recordBadAcceptCrawlRule(EventManager eventManager, String collectionName, String ruleId, Throwable cause) {
		// The array order is collection, rule id, cause, matching BAD_ACCEPT_CRAWL_RULE.
		return eventManager.record(BAD_ACCEPT_CRAWL_RULE, new Object[] {collectionName, ruleId, cause });
	}

	public static final EventInstance recordBadRejectCrawlRule(String collectionName, String ruleId, Throwable cause) {
		// Context-resolving form for a bad reject rule.
		EventManager eventManager = Execution.context().eventManager();
		return recordBadRejectCrawlRule(eventManager, collectionName, ruleId, cause);
	}

	public static final EventInstance recordBadRejectCrawlRule(EventManager eventManager, String collectionName, String ruleId, Throwable cause) {
		// Identical layout to the accept-rule helper, but records the reject-rule definition.
		return eventManager.record(BAD_REJECT_CRAWL_RULE, new Object[] {collectionName, ruleId, cause });
	}

	public static final EventInstance recordDocumentAccessTimeout(String collectionName, String documentFetchURL, long timeout) {
		// Resolves the manager and passes the long timeout through unboxed.
		EventManager eventManager = Execution.context().eventManager();
		return recordDocumentAccessTimeout(eventManager, collectionName, documentFetchURL, timeout);
	}

	public static final EventInstance recordDocumentAccessTimeout(EventManager eventManager, String collectionName, String documentFetchURL, long timeout) {
		// The long is boxed to Long for the Object array. For example, timeout 30000 gives
		// {collection, url, Long 30000}.
		return eventManager.record(DOCUMENT_ACCESS_TIMEOUT, new Object[] {collectionName, documentFetchURL, new Long(timeout) });
	}

	public static final EventInstance recordDocumentAccessDenied(String collectionName, String documentFetchURL) {
		// Context-resolving form of the access-denied helper.
		EventManager eventManager = Execution.context().eventManager();
		return recordDocumentAccessDenied(eventManager, collectionName, documentFetchURL);
	}

	public static final EventInstance recordDocumentAccessDenied(EventManager eventManager, String collectionName, String documentFetchURL) {
		// Two-element array matching the two names of DOCUMENT_ACCESS_DENIED.
		return eventManager.record(DOCUMENT_ACCESS_DENIED, new Object[] {collectionName, documentFetchURL });
	}

	public static final EventInstance recordDocumentAccessDeniedWithAccessUrl(String collectionName, String documentFetchURL, String documentAccessURL) {
		// Context-resolving form that also carries the access URL.
		EventManager eventManager = Execution.context().eventManager();
		return recordDocumentAccessDeniedWithAccessUrl(eventManager, collectionName, documentFetchURL, documentAccessURL);
	}

	public static final EventInstance recordDocumentAccessDeniedWithAccessUrl(EventManager eventManager, String collectionName, String documentFetchURL, String documentAccessURL) {
		// The access URL goes in slot 2, after the fetch URL.
		return eventManager.record(DOCUMENT_ACCESS_DENIED_WITH_ACCESS_URL, new Object[] {collectionName, documentFetchURL, documentAccessURL });
	}

	public static final EventInstance recordDocumentNotFound(String collectionName, String documentFetchURL) {
		// Context-resolving form of the not-found helper.
		EventManager eventManager = Execution.context().eventManager();
		return recordDocumentNotFound(eventManager, collectionName, documentFetchURL);
	}

	public static final EventInstance recordDocumentNotFound(EventManager eventManager,
		String collectionName, String documentFetchURL) {
		// Records collection and fetch URL only. Use the WithAccessUrl variant when a separate
		// access URL is known.
		return eventManager.record(DOCUMENT_NOT_FOUND, new Object[] {collectionName, documentFetchURL });
	}

	public static final EventInstance recordDocumentNotFoundWithAccessUrl(String collectionName, String documentFetchURL, String documentAccessURL) {
		// Context-resolving form of the not-found variant with an access URL.
		EventManager eventManager = Execution.context().eventManager();
		return recordDocumentNotFoundWithAccessUrl(eventManager, collectionName, documentFetchURL, documentAccessURL);
	}

	public static final EventInstance recordDocumentNotFoundWithAccessUrl(EventManager eventManager, String collectionName, String documentFetchURL, String documentAccessURL) {
		// The layout mirrors the access-denied-with-URL helper, with the access URL in slot 2.
		return eventManager.record(DOCUMENT_NOT_FOUND_WITH_ACCESS_URL, new Object[] {collectionName, documentFetchURL, documentAccessURL });
	}

	public static final EventInstance recordDocumentAccessFailed(String collectionName, String documentFetchURL, Throwable cause) {
		// Context-resolving form of the generic access-failure helper.
		EventManager eventManager = Execution.context().eventManager();
		return recordDocumentAccessFailed(eventManager, collectionName, documentFetchURL, cause);
	}

	public static final EventInstance recordDocumentAccessFailed(EventManager eventManager, String collectionName, String documentFetchURL, Throwable cause) {
		// The Throwable takes slot 2 as Cause.
		return eventManager.record(DOCUMENT_ACCESS_FAILED, new Object[] {collectionName, documentFetchURL, cause });
	}

	public static final EventInstance recordDocumentAccessFailedStatusCode(String collectionName, String documentFetchURL, int statusCode) {
		// Context-resolving form. The int status code is boxed in the overload.
		EventManager eventManager = Execution.context().eventManager();
		return recordDocumentAccessFailedStatusCode(eventManager, collectionName, documentFetchURL, statusCode);
	}

	public static final EventInstance recordDocumentAccessFailedStatusCode(EventManager eventManager, String collectionName, String documentFetchURL, int statusCode) {
		// For example, status 404 for collection docs and fetch URL u records {docs, u, Integer
		// 404}.
		return eventManager.record(DOCUMENT_ACCESS_FAILED_STATUS_CODE, new Object[] {collectionName, documentFetchURL, new Integer(statusCode) });
	}

	public static final EventInstance recordDocumentAccessFailedStatusCodeWithAccessUrl(String collectionName, String documentFetchURL, String documentAccessURL, int statusCode) {
		// Context-resolving form carrying both URLs and the status code.
		EventManager eventManager = Execution.context().eventManager();
		return recordDocumentAccessFailedStatusCodeWithAccessUrl(eventManager, collectionName, documentFetchURL, documentAccessURL, statusCode);
	}

	public static final EventInstance recordDocumentAccessFailedStatusCodeWithAccessUrl(EventManager eventManager, String collectionName, String documentFetchURL, String documentAccessURL, int statusCode) {
		// The status code moves to slot 3 because the access URL sits in slot 2.
		return eventManager.record(DOCUMENT_ACCESS_FAILED_STATUS_CODE_WITH_ACCESS_URL, new Object[] {collectionName, documentFetchURL, documentAccessURL, new Integer(statusCode) });
	}

	public static final EventInstance recordDocumentStoreUpdateFailed(String collectionName, String documentFetchURL, Throwable cause) {
		// Context-resolving form of the store-update failure helper.
		EventManager eventManager = Execution.context().eventManager();
		return recordDocumentStoreUpdateFailed(eventManager, collectionName, documentFetchURL, cause);
	}

	public static final EventInstance recordDocumentStoreUpdateFailed(EventManager eventManager, String collectionName, String documentFetchURL, Throwable cause) {
		// Array order is collection, fetch URL, cause.
		return eventManager.record(DOCUMENT_STORE_UPDATE_FAILED, new Object[] {collectionName, documentFetchURL, cause });
	}

	public static final EventInstance recordNoContentStore() {
		// Context-resolving form with no event arguments.
		EventManager eventManager = Execution.context().eventManager();
		return recordNoContentStore(eventManager);
	}

	public static final EventInstance recordNoContentStore(EventManager eventManager) {
		// The empty array matches the empty name array of NO_CONTENT_STORE.
		return eventManager.record(NO_CONTENT_STORE, new Object[] {});
	}

	public static final EventInstance recordBadContentStore(Throwable cause) {
		EventManager eventManager = Execution.context().eventManager();
		// Context-resolving form that passes only the cause.
		return recordBadContentStore(eventManager, cause);
	}

	public static final EventInstance recordBadContentStore(EventManager eventManager, Throwable cause) {
		// Single-element array holding the cause in slot 0.
		return eventManager.record(BAD_CONTENT_STORE, new Object[] {cause });
	}

	public static final EventInstance recordContentStoreConnectFailure(String contentStoreId, Throwable cause) {
		// Context-resolving form of the connect-failure helper.
		EventManager eventManager = Execution.context().eventManager();
		return recordContentStoreConnectFailure(eventManager, contentStoreId, cause);
	}

	public static final EventInstance recordContentStoreConnectFailure(EventManager eventManager, String contentStoreId, Throwable cause) {
		// The store id goes in slot 0 and the cause in slot 1.
		return eventManager.record(CONTENT_STORE_CONNECT_FAILURE, new Object[] {contentStoreId, cause });
	}

	public static final EventInstance recordContentStoreFailure() {
		// Context-resolving form with no event arguments.
		EventManager eventManager = Execution.context().eventManager();
		return recordContentStoreFailure(eventManager);
	}

	public static final EventInstance recordContentStoreFailure(EventManager eventManager) {
		// Records with an empty array, matching the empty name array.
		return eventManager.record(CONTENT_STORE_FAILURE, new Object[] {});
	}

	public static final ContentStoreException recordContentStoreQueryFailure(String query) {
		// Null-cause shortcut for the query-failure helper.
		return recordContentStoreQueryFailure(query, (Throwable) null);
	}

	public static final ContentStoreException recordContentStoreQueryFailure(String query, Throwable cause) {
		// Resolves the manager from context and forwards the query and cause.
		EventManager eventManager = Execution.context().eventManager();
		return recordContentStoreQueryFailure(eventManager, query, cause);
	}

	public static final ContentStoreException recordContentStoreQueryFailure(EventManager eventManager, String query) {
		// Explicit-manager form with no cause. It forwards null.
		return recordContentStoreQueryFailure(eventManager, query, (Throwable) null);
	}

	public static final ContentStoreException recordContentStoreQueryFailure(EventManager eventManager, String query, Throwable cause) {
		// Records the query plus the cause, then reuses the recorded instance to build the
		// exception below.
		EventInstance eventInstance =
			eventManager.record(
				CONTENT_STORE_QUERY_FAILURE,
				new Object[] {query, cause });
		// Returns, without throwing, a ContentStoreException linked to the recorded event and
		// wrapping the cause.
		return (ContentStoreException) EventHelper.createException(
			"com.renrevia.content.ContentStoreException",
			eventInstance,
			cause);
	}

	public static final TaskInterruptError recordContentTaskInterrupted() {
		// Here the cast is required: without it, a bare null would match both the Throwable and
		// the EventManager one-argument overloads, and the call would not compile.
		return recordContentTaskInterrupted((Throwable) null);
	}

	public static final TaskInterruptError recordContentTaskInterrupted(Throwable cause) {
		// Context-resolving form. It picks up the current EventManager and delegates.
		EventManager eventManager = Execution.context().eventManager();
		return recordContentTaskInterrupted(eventManager, cause);
	}

	public static final TaskInterruptError recordContentTaskInterrupted(EventManager eventManager) {
		// Explicit-manager form with no cause. It forwards null.
		return recordContentTaskInterrupted(eventManager, (Throwable) null);
	}

	public static final TaskInterruptError recordContentTaskInterrupted(EventManager eventManager, Throwable cause) {
		// Although the definition names no parameters, the cause is still passed as the single
		// array element.
		EventInstance eventInstance =
			eventManager.record(CONTENT_TASK_INTERRUPTED, new Object[] {cause});
		// Builds a TaskInterruptError, from the scheduler job package, rather than a content
		// exception. It is returned for the caller to throw.
		return (TaskInterruptError) EventHelper.createException(
			"com.renrevia.scheduler.job.TaskInterruptError",
			eventInstance,
			cause);
	}
	
	public static final EventInstance startContentStatisticsEvaluationStart(int numOfConditions) {
		// Context-resolving form of the statistics start helper.
		EventManager eventManager = Execution.context().eventManager();
		return startContentStatisticsEvaluationStart(eventManager, numOfConditions);
	}

	public static final EventInstance startContentStatisticsEvaluationStart(EventManager eventManager, int numOfConditions) {
		// Starts an event rather than recording one. The int count is boxed to Integer; for
		// example, 5 conditions gives {Integer 5}. Close the returned instance with endEvent.
		return eventManager.start(CONTENT_STATISTICS_EVALUATION_START, new Object[] {new Integer(numOfConditions) });
	}

	public static final EventInstance recordContentStatisticsSkipTestmode() {
		// Context-resolving form with no event arguments.
		EventManager eventManager = Execution.context().eventManager();
		return recordContentStatisticsSkipTestmode(eventManager);
	}

	public static final EventInstance recordContentStatisticsSkipTestmode(EventManager eventManager) {
		// Records with an empty array.
		return eventManager.record(CONTENT_STATISTICS_SKIP_TESTMODE, new Object[] {});
	}

	public static final EventInstance recordContentStatisticsFailureValidation(String failedConditionString) {
		// Context-resolving form for a failed condition.
		EventManager eventManager = Execution.context().eventManager();
		return recordContentStatisticsFailureValidation(eventManager, failedConditionString);
	}

	public static final EventInstance recordContentStatisticsFailureValidation(EventManager eventManager, String failedConditionString) {
		// The failed condition string is the only element.
		return eventManager.record(CONTENT_STATISTICS_FAILURE_VALIDATION, new Object[] {failedConditionString});
	}

	public static final EventInstance recordContentStatisticsSucceededValidation(String passedConditionString) {
		// Context-resolving form for a passed condition.
		EventManager eventManager = Execution.context().eventManager();
		return recordContentStatisticsSucceededValidation(eventManager, passedConditionString);
	}

	public static final EventInstance recordContentStatisticsSucceededValidation(EventManager eventManager, String passedConditionString) {
		// The passed condition string is the only element.
		return eventManager.record(CONTENT_STATISTICS_SUCCEEDED_VALIDATION, new Object[] {passedConditionString});
	}
    /**
     * Null-cause shortcut. It returns a ContentStoreException, not an EventInstance.
     */
    public static final ContentStoreException recordContentNullCrawler(String collection) {
        return recordContentNullCrawler(collection, (Throwable) null);
    }

    public static final ContentStoreException recordContentNullCrawler(String collection, Throwable cause) {
        // Resolves the manager from context and forwards the collection and cause.
        EventManager eventManager = Execution.context().eventManager();
        return recordContentNullCrawler(eventManager, collection, cause);
    }

    public static final ContentStoreException recordContentNullCrawler(EventManager eventManager, String collection) {
        // Explicit-manager form with no cause. It forwards null.
        return recordContentNullCrawler(eventManager, collection, (Throwable) null);
    }

    public static final ContentStoreException recordContentNullCrawler(EventManager eventManager, String collection, Throwable cause) {
            // The collection and cause form a two-element array, although the definition names
            // only Collection.
            EventInstance eventInstance = eventManager.record(CONTENT_NULL_CRAWLER, new Object[] {collection, cause});
            // Reuses the ContentStoreException class, so a null-crawler problem reaches callers as
            // the same exception type as a store query failure.
            return (ContentStoreException) EventHelper.createException("com.renrevia.content.ContentStoreException", eventInstance, cause);
    }

	public static final EventInstance recordDocumentEncodingFailure(String collectionName, String documentFetchURL) {
		// Context-resolving form of the encoding-failure helper.
		EventManager eventManager = Execution.context().eventManager();
		return recordDocumentEncodingFailure(eventManager, collectionName, documentFetchURL);
	}

	public static final EventInstance recordDocumentEncodingFailure(EventManager eventManager, String collectionName, String documentFetchURL) {
		// Two-element array matching the two names of DOCUMENT_ENCODING_FAILURE.
		return eventManager.record(DOCUMENT_ENCODING_FAILURE, new Object[] {collectionName, documentFetchURL });
	}
	
	public static final EventInstance recordDocumentLanguageFailure(String collectionName, String documentFetchURL, String message) {
		// Context-resolving form of the language-failure helper.
		EventManager eventManager = Execution.context().eventManager();
		return recordDocumentLanguageFailure(eventManager, collectionName, documentFetchURL, message);
	}

	public static final EventInstance recordDocumentLanguageFailure(EventManager eventManager, String collectionName, String documentFetchURL, String message) {
		// The message text takes slot 2, after collection and fetch URL.
		return eventManager.record(DOCUMENT_LANGUAGE_FAILURE, new Object[] {collectionName, documentFetchURL, message });
	}
	
	public static void endEvent(EventInstance eventInstance) {
		// Closes an event opened by one of the start helpers. The manager is looked up from the
		// current context at the moment of ending.
		endEvent(Execution.context().eventManager(), eventInstance);
	}
	
	public static void endEvent(EventManager eventManager, EventInstance eventInstance) {
		// Delegates to the given manager's end method with the instance that start returned.
		eventManager.end(eventInstance);
	}
}
