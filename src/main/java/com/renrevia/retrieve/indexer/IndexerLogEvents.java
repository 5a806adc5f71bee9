/*
 * Gathers the indexer's log messages and events in one place: static message and event definitions
 * built when the class is initialized, plus static helpers that either write a log message or
 * start or record an event with its values packed into an Object array. Each helper comes as a
 * pair of overloads. One takes the LogWriter or EventManager from Execution.context() and
 * delegates, and the other takes it as an argument, so a caller that already holds one can skip
 * the lookup. endEvent ends an event instance, such as one returned by a start helper. Four record
 * helpers also build an exception from the recorded event instance and return it, leaving the
 * caller to throw it.
 */
package com.renrevia.retrieve.indexer;

import com.renrevia.event.EventConstants;
import com.renrevia.event.EventDefinition;
import com.renrevia.event.EventHelper;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.Execution;
import com.renrevia.log.LogWriter;
import com.renrevia.log.MessageConstants;
import com.renrevia.log.MessageDefinition;
import com.renrevia.revision.RevisionMetaData;

/**
 * Has only static members and no instance state. Every definition field is created once during
 * class initialization and is then shared by all calls.
 */
public class IndexerLogEvents 
	implements MessageConstants, EventConstants
{
	private static final String ident = "$Revision: 6225 $";
	
	/**
	 * Module name passed as the first argument to every MessageDefinition.create,
	 * EventHelper.create and EventHelper.createAtomic call in this class, so changing it moves
	 * every definition here to another module name.
	 */
	private static final String INDEXER_MODULE = "com.renrevia.retrieve.indexer";

    /**
     * Plain log messages. Each is created with this module and a key equal to the field name, and
     * is written only by its matching log helper, which passes the values in an Object array. This
     * one gets a single value, the message text.
     */
    public static final MessageDefinition INDEXER_FINAL_MESSAGE = MessageDefinition.create(INDEXER_MODULE, "INDEXER_FINAL_MESSAGE", 3, 1, 0);
    
    /**
     * Written by logIndexerForceFull with one value, the collection name.
     */
    public static final MessageDefinition INDEXER_FORCE_FULL = MessageDefinition.create(INDEXER_MODULE, "INDEXER_FORCE_FULL", 3, 1, 0);
    
    /**
     * Written by logIndexerSuccessFindOnlyDeleted with the collection name as its only value.
     */
    public static final MessageDefinition INDEXER_SUCCESS_FIND_ONLY_DELETED = MessageDefinition.create(INDEXER_MODULE, "INDEXER_SUCCESS_FIND_ONLY_DELETED", 3, 1, 0);
    
    /**
     * Written by logIndexerSuccessNoChanges with the collection name as its only value.
     */
    public static final MessageDefinition INDEXER_SUCCESS_NO_CHANGES = MessageDefinition.create(INDEXER_MODULE, "INDEXER_SUCCESS_NO_CHANGES", 3, 1, 0);
    
    /**
     * Takes two values in the order collection, directory. INDEXER_DIR_NAME below takes the same
     * pair in the same order.
     */
    public static final MessageDefinition INDEXER_TEMP_DIR_NAME = MessageDefinition.create(INDEXER_MODULE, "INDEXER_TEMP_DIR_NAME", 3, 2, 0);
    
    public static final MessageDefinition INDEXER_DIR_NAME = MessageDefinition.create(INDEXER_MODULE, "INDEXER_DIR_NAME", 3, 2, 0);
    
    /**
     * Two values: the collection name followed by a free-text message.
     */
    public static final MessageDefinition FWD_INDEX_SUCCESS = MessageDefinition.create(INDEXER_MODULE, "FWD_INDEX_SUCCESS", 3, 2, 0);
    
    /**
     * Two values: the collection name, then the deleted-document count boxed as an Integer.
     */
    public static final MessageDefinition INDEXER_DEL_DOC_COUNT = MessageDefinition.create(INDEXER_MODULE, "INDEXER_DEL_DOC_COUNT", 3, 2, 0);
    
    /**
     * One value, the collection name.
     */
    public static final MessageDefinition INDEXER_SEND_SUBCOLL_FILES_TO_SCHEDULER = MessageDefinition.create(INDEXER_MODULE, "INDEXER_SEND_SUBCOLL_FILES_TO_SCHEDULER", 3, 1, 0);
    
    /**
     * Definitions built with EventHelper.create are the ones this class opens with
     * eventManager.start. This one names no parameters, so its start call passes an empty array.
     * Each event is given its own MessageDefinition, whose key is the same as the event's.
     */
    public static final EventDefinition FORWARD_INDEX = EventHelper.create(INDEXER_MODULE, "FORWARD_INDEX", 0, new String[0], MessageDefinition.create(INDEXER_MODULE, "FORWARD_INDEX", 3, 0, 8));
    
    /**
     * The names label the slots of the value array. startForwardIndexForCollection fills them in
     * this order: collection name, full flag, distributed flag.
     */
    public static final EventDefinition FORWARD_INDEX_FOR_COLLECTION = EventHelper.create(INDEXER_MODULE, "FORWARD_INDEX_FOR_COLLECTION", 0, new String[] {"CollectionName", "full", "Distributed"}, MessageDefinition.create(INDEXER_MODULE, "FORWARD_INDEX_FOR_COLLECTION", 3, 3, 8));
    
    /**
     * Eight slots. The start helper boxes the three int values (Begin_Id, End_Id,
     * DeletedDocumentCount) and passes the Boolean flags as given.
     */
    public static final EventDefinition FORWARD_INDEX_FOR_COLLECTION_SUBCOLLECTION = EventHelper.create(INDEXER_MODULE, "FORWARD_INDEX_FOR_COLLECTION_SUBCOLLECTION", 0, new String[] {"CollectionName", "full", "Distributed", "Begin_Id", "End_Id", "ProcessNewDocuments", "ProcessDeletedDocuments", "DeletedDocumentCount"}, MessageDefinition.create(INDEXER_MODULE, "FORWARD_INDEX_FOR_COLLECTION_SUBCOLLECTION", 3, 8, 8));
    
    /**
     * Nine slots, in an order that differs from the subcollection event: Subcollection and
     * ProcessNewDocuments come before Begin_Id and End_Id. The start helper's parameter list
     * follows this order, so arguments cannot be copied across from the subcollection call by
     * position.
     */
    public static final EventDefinition FORWARD_INDEX_PROCESS_DELETED_DOCS = EventHelper.create(INDEXER_MODULE, "FORWARD_INDEX_PROCESS_DELETED_DOCS", 0, new String[] {"CollectionName", "full", "Distributed", "Subcollection", "ProcessNewDocuments", "Begin_Id", "End_Id", "ProcessDeletedDocuments", "DeletedDocumentCount"}, MessageDefinition.create(INDEXER_MODULE, "FORWARD_INDEX_PROCESS_DELETED_DOCS", 3, 9, 8));
    
    /**
     * Definitions built with EventHelper.createAtomic are the ones this class passes to
     * eventManager.record rather than start, and no helper here ends them. This one carries no
     * values.
     */
    public static final EventDefinition FWD_NO_COLLECTION = EventHelper.createAtomic(INDEXER_MODULE, "FWD_NO_COLLECTION", 1, 0, new String[0], MessageDefinition.create(INDEXER_MODULE, "FWD_NO_COLLECTION", 3, 0, 8));
    
    /**
     * Carries the collection name and a Throwable cause.
     */
    public static final EventDefinition FWD_NO_DOCUMENTS_TO_PROCESS = EventHelper.createAtomic(INDEXER_MODULE, "FWD_NO_DOCUMENTS_TO_PROCESS", 1, 0, new String[] {"CollectionName", "Cause"}, MessageDefinition.create(INDEXER_MODULE, "FWD_NO_DOCUMENTS_TO_PROCESS", 3, 2, 8));
    
    /**
     * Unlike most failure events here, the second value is a String message, not a Throwable.
     */
    public static final EventDefinition FORWARD_INDEX_FAILED = EventHelper.createAtomic(INDEXER_MODULE, "FORWARD_INDEX_FAILED", 4, 0, new String[] {"CollectionName", "message"}, MessageDefinition.create(INDEXER_MODULE, "FORWARD_INDEX_FAILED", 3, 2, 8));
    
    /**
     * Opened with start, like the forward-index events above. Its only value is the collection
     * name.
     */
    public static final EventDefinition INDEXER_PROCESS_DELETED = EventHelper.create(INDEXER_MODULE, "INDEXER_PROCESS_DELETED", 0, new String[] {"CollectionName"}, MessageDefinition.create(INDEXER_MODULE, "INDEXER_PROCESS_DELETED", 3, 1, 8));
    
    /**
     * Recorded, not started. It carries the collection name and the Throwable cause.
     */
    public static final EventDefinition INDEXER_PROCESS_DELETED_FAILED = EventHelper.createAtomic(INDEXER_MODULE, "INDEXER_PROCESS_DELETED_FAILED", 1, 0, new String[] {"CollectionName", "Cause"}, MessageDefinition.create(INDEXER_MODULE, "INDEXER_PROCESS_DELETED_FAILED", 3, 2, 8));
    
    /**
     * Started with the collection name, the document id (boxed) and the document's fetch URL.
     */
    public static final EventDefinition FORWARD_INDEX_PROCESS_DOCUMENT = EventHelper.create(INDEXER_MODULE, "FORWARD_INDEX_PROCESS_DOCUMENT", 0, new String[] {"CollectionName", "DocumentId", "DocumentFetchURL"}, MessageDefinition.create(INDEXER_MODULE, "FORWARD_INDEX_PROCESS_DOCUMENT", 3, 3, 8));
    
    /**
     * Same first three values as FORWARD_INDEX_PROCESS_DOCUMENT, plus a Throwable cause in the
     * fourth slot.
     */
    public static final EventDefinition FORWARD_INDEX_PROCESS_DOCUMENT_FAILED = EventHelper.createAtomic(INDEXER_MODULE, "FORWARD_INDEX_PROCESS_DOCUMENT_FAILED", 1, 0, new String[] {"CollectionName", "DocumentId", "DocumentFetchURL", "Cause"}, MessageDefinition.create(INDEXER_MODULE, "FORWARD_INDEX_PROCESS_DOCUMENT_FAILED", 3, 4, 8));
    
    /**
     * Same four-value layout as the document failure event: collection, id, fetch URL, cause.
     */
    public static final EventDefinition INDEXER_BAD_IQXML = EventHelper.createAtomic(INDEXER_MODULE, "INDEXER_BAD_IQXML", 1, 0, new String[] {"CollectionName", "DocumentId", "DocumentFetchURL", "Cause"}, MessageDefinition.create(INDEXER_MODULE, "INDEXER_BAD_IQXML", 3, 4, 8));
    
    /**
     * Three values identifying the document, with no cause slot.
     */
    public static final EventDefinition INDEXER_SKIP_EMPTY_DOCUMENT = EventHelper.createAtomic(INDEXER_MODULE, "INDEXER_SKIP_EMPTY_DOCUMENT", 1, 0, new String[] {"CollectionName", "DocumentId", "DocumentFetchURL"}, MessageDefinition.create(INDEXER_MODULE, "INDEXER_SKIP_EMPTY_DOCUMENT", 3, 3, 8));
    
    /**
     * Same four-value layout as INDEXER_BAD_IQXML, created with a different level argument.
     */
    public static final EventDefinition INDEXER_BAD_CONFIG = EventHelper.createAtomic(INDEXER_MODULE, "INDEXER_BAD_CONFIG", 4, 0, new String[] {"CollectionName", "DocumentId", "DocumentFetchURL", "Cause"}, MessageDefinition.create(INDEXER_MODULE, "INDEXER_BAD_CONFIG", 3, 4, 8));
    
    /**
     * Recorded by recordIndexerOntologyError, which also returns a DocumentProcessingException
     * built from the recorded instance.
     */
    public static final EventDefinition INDEXER_ONTOLOGY_ERROR = EventHelper.createAtomic(INDEXER_MODULE, "INDEXER_ONTOLOGY_ERROR", 4, 0, new String[] {"CollectionName", "Cause"}, MessageDefinition.create(INDEXER_MODULE, "INDEXER_ONTOLOGY_ERROR", 3, 2, 8));
    
    /**
     * The only document-level definition here without a CollectionName slot.
     * recordIndexerDocumentValidationFailed pairs it with an IndexerDocumentValidationException.
     */
    public static final EventDefinition INDEXER_DOCUMENT_VALIDATION_FAILED = EventHelper.createAtomic(INDEXER_MODULE, "INDEXER_DOCUMENT_VALIDATION_FAILED", 1, 0, new String[] {"DocumentId", "DocumentFetchURL", "ValidationStep", "ValidationStepDetail"}, MessageDefinition.create(INDEXER_MODULE, "INDEXER_DOCUMENT_VALIDATION_FAILED", 3, 4, 8));
    
    /**
     * No values. Recorded through recordIndexerTaskInterrupted.
     */
    public static final EventDefinition INDEXER_TASK_INTERRUPTED = EventHelper.createAtomic(INDEXER_MODULE, "INDEXER_TASK_INTERRUPTED", 4, 0, new String[0], MessageDefinition.create(INDEXER_MODULE, "INDEXER_TASK_INTERRUPTED", 3, 0, 8));
    
    /**
     * Carries the RevisionMetaData object itself as a value. Its record helper returns a
     * DocumentProcessingException.
     */
    public static final EventDefinition INDEXER_BAD_STARTING_DOCUMENT_ID = EventHelper.createAtomic(INDEXER_MODULE, "INDEXER_BAD_STARTING_DOCUMENT_ID", 4, 0, new String[] {"CollectionName", "BeginId", "RevisionMetaData"}, MessageDefinition.create(INDEXER_MODULE, "INDEXER_BAD_STARTING_DOCUMENT_ID", 3, 3, 8));
    
    /**
     * Counterpart of the starting-id event for the end of the range, with EndId in the second
     * slot.
     */
    public static final EventDefinition INDEXER_BAD_ENDING_DOCUMENT_ID = EventHelper.createAtomic(INDEXER_MODULE, "INDEXER_BAD_ENDING_DOCUMENT_ID", 4, 0, new String[] {"CollectionName", "EndId", "RevisionMetaData"}, MessageDefinition.create(INDEXER_MODULE, "INDEXER_BAD_ENDING_DOCUMENT_ID", 3, 3, 8));
    
    /**
     * Recorded with the collection, id and fetch URL of a document. It carries no cause.
     */
    public static final EventDefinition INDEXER_SHOULD_NOT_PROCESS = EventHelper.createAtomic(INDEXER_MODULE, "INDEXER_SHOULD_NOT_PROCESS", 0, 0, new String[] {"CollectionName", "DocumentId", "DocumentFetchURL"}, MessageDefinition.create(INDEXER_MODULE, "INDEXER_SHOULD_NOT_PROCESS", 3, 3, 8));
    
    /**
     * Same first three values as the other document events, plus the title as a String in the
     * fourth slot.
     */
    public static final EventDefinition INDEXER_DOCUMENT_TITLE_OVERRIDE = EventHelper.createAtomic(INDEXER_MODULE, "INDEXER_DOCUMENT_TITLE_OVERRIDE", 0, 0, new String[] {"CollectionName", "DocumentId", "DocumentFetchURL", "DocumentTitle"}, MessageDefinition.create(INDEXER_MODULE, "INDEXER_DOCUMENT_TITLE_OVERRIDE", 3, 4, 8));

	/**
	 * Runs once when the class is initialized, before any helper below can be called. It names the
	 * exception classes that the record helpers later pass by name to EventHelper.createException.
	 */
	static 
	{
		EventHelper.getClass("com.renrevia.retrieve.indexer.DocumentProcessingException");
		EventHelper.getClass("com.renrevia.retrieve.indexer.IndexerDocumentValidationException");
		EventHelper.getClass("com.renrevia.retrieve.indexer.DocumentProcessingException");
		EventHelper.getClass("com.renrevia.retrieve.indexer.DocumentProcessingException");
	}

	/**
	 * Fetches the current execution's LogWriter and delegates. Every log helper without a
	 * LogWriter parameter works the same way.
	 */
	public static final void logIndexerFinalMessage(String message)
	{
		LogWriter log = Execution.context().log();
		logIndexerFinalMessage(log, message);
	}
		
	/**
	 * shouldWrite is checked first, so the Object array (and any boxing) is created only when the
	 * message is wanted. forceWrite is then called for a message that has already passed that
	 * check.
	 */
	public static final void logIndexerFinalMessage(LogWriter log, String message)
	{
		if (log.shouldWrite(INDEXER_FINAL_MESSAGE))
		{
			log.forceWrite(INDEXER_FINAL_MESSAGE, new Object[] {message});
		}
	}
		
	/**
	 * Context lookup, then delegation to the LogWriter overload.
	 */
	public static final void logIndexerForceFull(String collection)
	{
		LogWriter log = Execution.context().log();
		logIndexerForceFull(log, collection);
	}
		
	/**
	 * Same check-then-forceWrite pattern, with the collection as the only value.
	 */
	public static final void logIndexerForceFull(LogWriter log, String collection)
	{
		if (log.shouldWrite(INDEXER_FORCE_FULL))
		{
			log.forceWrite(INDEXER_FORCE_FULL, new Object[] {collection});
		}
	}
		
	/**
	 * Context lookup, then delegation.
	 */
	public static final void logIndexerSuccessFindOnlyDeleted(String collection)
	{
		LogWriter log = Execution.context().log();
		logIndexerSuccessFindOnlyDeleted(log, collection);
	}
		
	/**
	 * Writes the collection name only if shouldWrite allows this message.
	 */
	public static final void logIndexerSuccessFindOnlyDeleted(LogWriter log, String collection)
	{
		if (log.shouldWrite(INDEXER_SUCCESS_FIND_ONLY_DELETED))
		{
			log.forceWrite(INDEXER_SUCCESS_FIND_ONLY_DELETED, new Object[] {collection});
		}
	}
		
	/**
	 * Context lookup, then delegation.
	 */
	public static final void logIndexerSuccessNoChanges(String collection)
	{
		LogWriter log = Execution.context().log();
		logIndexerSuccessNoChanges(log, collection);
	}
		
	/**
	 * Same guarded single-value write as the other collection-only messages.
	 */
	public static final void logIndexerSuccessNoChanges(LogWriter log, String collection)
	{
		if (log.shouldWrite(INDEXER_SUCCESS_NO_CHANGES))
		{
			log.forceWrite(INDEXER_SUCCESS_NO_CHANGES, new Object[] {collection});
		}
	}
		
	/**
	 * Context lookup. The two strings are passed on in the same order.
	 */
	public static final void logIndexerTempDirName(String collection, String directory)
	{
		LogWriter log = Execution.context().log();
		logIndexerTempDirName(log, collection, directory);
	}
		
	/**
	 * The array order, collection then directory, matches the order given to
	 * INDEXER_TEMP_DIR_NAME.
	 */
	public static final void logIndexerTempDirName(LogWriter log, String collection, String directory)
	{
		if (log.shouldWrite(INDEXER_TEMP_DIR_NAME))
		{
			log.forceWrite(INDEXER_TEMP_DIR_NAME, new Object[] {collection, directory});
		}
	}
		
	/**
	 * Context lookup, then delegation.
	 */
	public static final void logIndexerDirName(String collection, String directory)
	{
		LogWriter log = Execution.context().log();
		logIndexerDirName(log, collection, directory);
	}
		
	/**
	 * Same two-value layout as the temp-directory message.
	 */
	public static final void logIndexerDirName(LogWriter log, String collection, String directory)
	{
		if (log.shouldWrite(INDEXER_DIR_NAME))
		{
			log.forceWrite(INDEXER_DIR_NAME, new Object[] {collection, directory});
		}
	}
		
	/**
	 * Context lookup, then delegation.
	 */
	public static final void logFwdIndexSuccess(String collection, String message)
	{
		LogWriter log = Execution.context().log();
		logFwdIndexSuccess(log, collection, message);
	}
		
	/**
	 * Collection first, message second, matching FWD_INDEX_SUCCESS.
	 */
	public static final void logFwdIndexSuccess(LogWriter log, String collection, String message)
	{
		if (log.shouldWrite(FWD_INDEX_SUCCESS))
		{
			log.forceWrite(FWD_INDEX_SUCCESS, new Object[] {collection, message});
		}
	}
		
	/**
	 * Context lookup. The int count is passed through unchanged.
	 */
	public static final void logIndexerDelDocCount(String collection, int count)
	{
		LogWriter log = Execution.context().log();
		logIndexerDelDocCount(log, collection, count);
	}
		
	public static final void logIndexerDelDocCount(LogWriter log, String collection, int count)
	{
		if (log.shouldWrite(INDEXER_DEL_DOC_COUNT))
		{
			// The count is boxed so it fits the Object array; a count of 17 arrives as Integer 17
			// in the second slot.
			log.forceWrite(INDEXER_DEL_DOC_COUNT, new Object[] {collection, new Integer(count)});
		}
	}
		
	/**
	 * Context lookup, then delegation.
	 */
	public static final void logIndexerSendSubcollFilesToScheduler(String collection)
	{
		LogWriter log = Execution.context().log();
		logIndexerSendSubcollFilesToScheduler(log, collection);
	}
		
	/**
	 * Guarded single-value write of the collection name.
	 */
	public static final void logIndexerSendSubcollFilesToScheduler(LogWriter log, String collection)
	{
		if (log.shouldWrite(INDEXER_SEND_SUBCOLL_FILES_TO_SCHEDULER))
		{
			log.forceWrite(INDEXER_SEND_SUBCOLL_FILES_TO_SCHEDULER, new Object[] {collection});
		}
	}
		
	/**
	 * Starts the top-level forward-index event on the current context's EventManager.
	 */
	public static final EventInstance startForwardIndex()
	{
		EventManager eventManager = Execution.context().eventManager();
		return startForwardIndex(eventManager);
	}
		
	/**
	 * Returns the started instance. endEvent takes such an instance to end it.
	 */
	public static final EventInstance startForwardIndex(EventManager eventManager)
	{
		return eventManager.start(FORWARD_INDEX, new Object[] {});
	}
		
	/**
	 * Context lookup. The Boolean flags are passed on as objects, not unboxed.
	 */
	public static final EventInstance startForwardIndexForCollection(String collectionName, Boolean full, Boolean distributed)
	{
		EventManager eventManager = Execution.context().eventManager();
		return startForwardIndexForCollection(eventManager, collectionName, full, distributed);
	}
		
	public static final EventInstance startForwardIndexForCollection(EventManager eventManager, String collectionName, Boolean full, Boolean distributed)
	{
		// The array follows the FORWARD_INDEX_FOR_COLLECTION names: collection, full, distributed.
		return eventManager.start(FORWARD_INDEX_FOR_COLLECTION, new Object[] {collectionName, full, distributed});
	}
		
	/**
	 * Context lookup, then delegation with all eight arguments in the same order.
	 */
	public static final EventInstance startForwardIndexForCollectionSubcollection(String collectionName, Boolean full, Boolean distributed, int begin_Id, int end_Id, Boolean processNewDocuments, Boolean processDeletedDocuments, int deletedDocumentCount)
	{
		EventManager eventManager = Execution.context().eventManager();
		return startForwardIndexForCollectionSubcollection(eventManager, collectionName, full, distributed, begin_Id, end_Id, processNewDocuments, processDeletedDocuments, deletedDocumentCount);
	}
		
	public static final EventInstance startForwardIndexForCollectionSubcollection(EventManager eventManager, String collectionName, Boolean full, Boolean distributed, int begin_Id, int end_Id, Boolean processNewDocuments, Boolean processDeletedDocuments, int deletedDocumentCount)
	{
		// With begin_Id 100, end_Id 199 and deletedDocumentCount 5, the array becomes {name, full,
		// distributed, 100, 199, newFlag, deletedFlag, 5}, with the three ints boxed as Integer
		// and matching the eight definition names by position.
		return eventManager.start(FORWARD_INDEX_FOR_COLLECTION_SUBCOLLECTION, new Object[] {collectionName, full, distributed, new Integer(begin_Id), new Integer(end_Id), processNewDocuments, processDeletedDocuments, new Integer(deletedDocumentCount)});
	}
		
	/**
	 * The parameter order differs from startForwardIndexForCollectionSubcollection: subcollection
	 * and processNewDocuments come before the two ids.
	 */
	public static final EventInstance startForwardIndexProcessDeletedDocs(String collectionName, Boolean full, Boolean distributed, Boolean subcollection, Boolean processNewDocuments, int begin_Id, int end_Id, Boolean processDeletedDocuments, int deletedDocumentCount)
	{
		EventManager eventManager = Execution.context().eventManager();
		return startForwardIndexProcessDeletedDocs(eventManager, collectionName, full, distributed, subcollection, processNewDocuments, begin_Id, end_Id, processDeletedDocuments, deletedDocumentCount);
	}
		
	public static final EventInstance startForwardIndexProcessDeletedDocs(EventManager eventManager, String collectionName, Boolean full, Boolean distributed, Boolean subcollection, Boolean processNewDocuments, int begin_Id, int end_Id, Boolean processDeletedDocuments, int deletedDocumentCount)
	{
		// subcollection and processNewDocuments fill slots 3 and 4, ahead of the boxed range ids,
		// as the definition's name list requires.
		return eventManager.start(FORWARD_INDEX_PROCESS_DELETED_DOCS, new Object[] {collectionName, full, distributed, subcollection, processNewDocuments, new Integer(begin_Id), new Integer(end_Id), processDeletedDocuments, new Integer(deletedDocumentCount)});
	}
		
	/**
	 * Record helpers follow the same lookup-and-delegate pattern, but call record instead of
	 * start.
	 */
	public static final EventInstance recordFwdNoCollection()
	{
		EventManager eventManager = Execution.context().eventManager();
		return recordFwdNoCollection(eventManager);
	}
		
	public static final EventInstance recordFwdNoCollection(EventManager eventManager)
	{
		// Passes an empty array because FWD_NO_COLLECTION names no values.
		return eventManager.record(FWD_NO_COLLECTION, new Object[] {});
	}
		
	/**
	 * Context lookup, then delegation.
	 */
	public static final EventInstance recordFwdNoDocumentsToProcess(String collectionName, Throwable cause)
	{
		EventManager eventManager = Execution.context().eventManager();
		return recordFwdNoDocumentsToProcess(eventManager, collectionName, cause);
	}
		
	public static final EventInstance recordFwdNoDocumentsToProcess(EventManager eventManager, String collectionName, Throwable cause)
	{
		// The cause is stored as an event value as it is. No exception is built here.
		return eventManager.record(FWD_NO_DOCUMENTS_TO_PROCESS, new Object[] {collectionName, cause});
	}
		
	public static final EventInstance recordForwardIndexFailed(String collectionName, String message)
	{
		EventManager eventManager = Execution.context().eventManager();
		return recordForwardIndexFailed(eventManager, collectionName, message);
	}
		
	public static final EventInstance recordForwardIndexFailed(EventManager eventManager, String collectionName, String message)
	{
		// The message is stored as a String in the second slot.
		return eventManager.record(FORWARD_INDEX_FAILED, new Object[] {collectionName, message});
	}
		
	/**
	 * Context lookup, then delegation.
	 */
	public static final EventInstance startIndexerProcessDeleted(String collectionName)
	{
		EventManager eventManager = Execution.context().eventManager();
		return startIndexerProcessDeleted(eventManager, collectionName);
	}
		
	public static final EventInstance startIndexerProcessDeleted(EventManager eventManager, String collectionName)
	{
		// Opened with start, so the returned instance can be passed to endEvent.
		return eventManager.start(INDEXER_PROCESS_DELETED, new Object[] {collectionName});
	}
		
	/**
	 * Context lookup, then delegation.
	 */
	public static final EventInstance recordIndexerProcessDeletedFailed(String collectionName, Throwable cause)
	{
		EventManager eventManager = Execution.context().eventManager();
		return recordIndexerProcessDeletedFailed(eventManager, collectionName, cause);
	}
		
	public static final EventInstance recordIndexerProcessDeletedFailed(EventManager eventManager, String collectionName, Throwable cause)
	{
		// Collection and cause, in the order INDEXER_PROCESS_DELETED_FAILED lists them.
		return eventManager.record(INDEXER_PROCESS_DELETED_FAILED, new Object[] {collectionName, cause});
	}
		
	/**
	 * Context lookup, then delegation.
	 */
	public static final EventInstance startForwardIndexProcessDocument(String collectionName, int documentId, String documentFetchURL)
	{
		EventManager eventManager = Execution.context().eventManager();
		return startForwardIndexProcessDocument(eventManager, collectionName, documentId, documentFetchURL);
	}
		
	public static final EventInstance startForwardIndexProcessDocument(EventManager eventManager, String collectionName, int documentId, String documentFetchURL)
	{
		// documentId is boxed into slot 1, between the collection name and the fetch URL.
		return eventManager.start(FORWARD_INDEX_PROCESS_DOCUMENT, new Object[] {collectionName, new Integer(documentId), documentFetchURL});
	}
		
	/**
	 * Context lookup, then delegation.
	 */
	public static final EventInstance recordForwardIndexProcessDocumentFailed(String collectionName, int documentId, String documentFetchURL, Throwable cause)
	{
		EventManager eventManager = Execution.context().eventManager();
		return recordForwardIndexProcessDocumentFailed(eventManager, collectionName, documentId, documentFetchURL, cause);
	}
		
	public static final EventInstance recordForwardIndexProcessDocumentFailed(EventManager eventManager, String collectionName, int documentId, String documentFetchURL, Throwable cause)
	{
		// Same three leading values as the started document event, with the cause appended.
		return eventManager.record(FORWARD_INDEX_PROCESS_DOCUMENT_FAILED, new Object[] {collectionName, new Integer(documentId), documentFetchURL, cause});
	}
		
	/**
	 * Context lookup, then delegation.
	 */
	public static final EventInstance recordIndexerBadIqxml(String collectionName, int documentId, String documentFetchURL, Throwable cause)
	{
		EventManager eventManager = Execution.context().eventManager();
		return recordIndexerBadIqxml(eventManager, collectionName, documentId, documentFetchURL, cause);
	}
		
	public static final EventInstance recordIndexerBadIqxml(EventManager eventManager, String collectionName, int documentId, String documentFetchURL, Throwable cause)
	{
		// Four values in definition order, with the id boxed.
		return eventManager.record(INDEXER_BAD_IQXML, new Object[] {collectionName, new Integer(documentId), documentFetchURL, cause});
	}
		
	/**
	 * Context lookup, then delegation.
	 */
	public static final EventInstance recordIndexerSkipEmptyDocument(String collectionName, int documentId, String documentFetchURL)
	{
		EventManager eventManager = Execution.context().eventManager();
		return recordIndexerSkipEmptyDocument(eventManager, collectionName, documentId, documentFetchURL);
	}
		
	public static final EventInstance recordIndexerSkipEmptyDocument(EventManager eventManager, String collectionName, int documentId, String documentFetchURL)
	{
		// Three values with no cause slot, matching INDEXER_SKIP_EMPTY_DOCUMENT.
		return eventManager.record(INDEXER_SKIP_EMPTY_DOCUMENT, new Object[] {collectionName, new Integer(documentId), documentFetchURL});
	}
		
	/**
	 * Context lookup, then delegation.
	 */
	public static final EventInstance recordIndexerBadConfig(String collectionName, int documentId, String documentFetchURL, Throwable cause)
	{
		EventManager eventManager = Execution.context().eventManager();
		return recordIndexerBadConfig(eventManager, collectionName, documentId, documentFetchURL, cause);
	}
		
	public static final EventInstance recordIndexerBadConfig(EventManager eventManager, String collectionName, int documentId, String documentFetchURL, Throwable cause)
	{
		// Same layout as recordIndexerBadIqxml, but under the INDEXER_BAD_CONFIG definition.
		return eventManager.record(INDEXER_BAD_CONFIG, new Object[] {collectionName, new Integer(documentId), documentFetchURL, cause});
	}
		
	public static final com.renrevia.retrieve.indexer.DocumentProcessingException recordIndexerOntologyError(String collectionName, Throwable cause)
	{
		// Shorthand without a separate exception cause: delegates with _cause set to null. The
		// cast selects the Throwable parameter for the null literal.
		return recordIndexerOntologyError(collectionName, cause, (Throwable) null);
	}
    
	/**
	 * Takes two throwables: cause is stored only as an event value, while _cause is stored and
	 * also passed to createException with the instance.
	 */
	public static final com.renrevia.retrieve.indexer.DocumentProcessingException recordIndexerOntologyError(String collectionName, Throwable cause, Throwable _cause)
	{
		EventManager eventManager = Execution.context().eventManager();
		return recordIndexerOntologyError(eventManager, collectionName, cause, _cause);
	}
		
	/**
	 * EventManager form of the shorthand; _cause is null.
	 */
	public static final com.renrevia.retrieve.indexer.DocumentProcessingException recordIndexerOntologyError(EventManager eventManager, String collectionName, Throwable cause)
	{
		return recordIndexerOntologyError(eventManager, collectionName, cause, (Throwable)null);
	}
    
	/**
	 * Records the event first, then builds a DocumentProcessingException by class name from the
	 * recorded instance and casts it. The exception is returned, not thrown, so the caller decides
	 * whether to throw it.
	 */
	public static final com.renrevia.retrieve.indexer.DocumentProcessingException recordIndexerOntologyError(EventManager eventManager, String collectionName, Throwable cause, Throwable _cause)
	{
		// _cause takes a third slot after the two named values; in the shorthand forms it is null.
		EventInstance eventInstance = eventManager.record(INDEXER_ONTOLOGY_ERROR, new Object[] {collectionName, cause, _cause});
		return (com.renrevia.retrieve.indexer.DocumentProcessingException) EventHelper.createException("com.renrevia.retrieve.indexer.DocumentProcessingException", eventInstance, _cause);
	}
    
	/**
	 * Shorthand with _cause null. It still returns an IndexerDocumentValidationException.
	 */
	public static final com.renrevia.retrieve.indexer.IndexerDocumentValidationException recordIndexerDocumentValidationFailed(int documentId, String documentFetchURL, String validationStep, String validationStepDetail)
	{
		return recordIndexerDocumentValidationFailed(documentId, documentFetchURL, validationStep, validationStepDetail, (Throwable) null);
	}
		
	/**
	 * Context lookup, then delegation.
	 */
	public static final com.renrevia.retrieve.indexer.IndexerDocumentValidationException recordIndexerDocumentValidationFailed(int documentId, String documentFetchURL, String validationStep, String validationStepDetail, Throwable _cause)
	{
		EventManager eventManager = Execution.context().eventManager();
		return recordIndexerDocumentValidationFailed(eventManager, documentId, documentFetchURL, validationStep, validationStepDetail, _cause);
	}
    
	/**
	 * EventManager form of the shorthand; _cause is null.
	 */
	public static final com.renrevia.retrieve.indexer.IndexerDocumentValidationException recordIndexerDocumentValidationFailed(EventManager eventManager, int documentId, String documentFetchURL, String validationStep, String validationStepDetail)
	{
		return recordIndexerDocumentValidationFailed(eventManager, documentId, documentFetchURL, validationStep, validationStepDetail, (Throwable)null);
	}
    
	public static final com.renrevia.retrieve.indexer.IndexerDocumentValidationException recordIndexerDocumentValidationFailed(EventManager eventManager, int documentId, String documentFetchURL, String validationStep, String validationStepDetail, Throwable _cause)
	{
		// The boxed id leads the array, because this definition has no collection slot; _cause is
		// appended after the four named values.
		EventInstance eventInstance = eventManager.record(INDEXER_DOCUMENT_VALIDATION_FAILED, new Object[] {new Integer(documentId), documentFetchURL, validationStep, validationStepDetail, _cause });
		// The class name string must match the cast type, or the cast fails at run time.
		return (com.renrevia.retrieve.indexer.IndexerDocumentValidationException) EventHelper.createException("com.renrevia.retrieve.indexer.IndexerDocumentValidationException", eventInstance, _cause);
	}
		
	/**
	 * Context lookup, then delegation.
	 */
	public static final EventInstance recordIndexerTaskInterrupted()
	{
		EventManager eventManager = Execution.context().eventManager();
		return recordIndexerTaskInterrupted(eventManager);
	}
		
	public static final EventInstance recordIndexerTaskInterrupted(EventManager eventManager)
	{
		// Empty array, because INDEXER_TASK_INTERRUPTED names no values.
		return eventManager.record(INDEXER_TASK_INTERRUPTED, new Object[] {});
	}
		
	/**
	 * Shorthand with _cause null.
	 */
	public static final com.renrevia.retrieve.indexer.DocumentProcessingException recordIndexerBadStartingDocumentId(String collectionName, int beginId, RevisionMetaData revisionMetaData)
	{
		return recordIndexerBadStartingDocumentId(collectionName, beginId, revisionMetaData, (Throwable)null);
	}
		
	/**
	 * Context lookup, then delegation.
	 */
	public static final com.renrevia.retrieve.indexer.DocumentProcessingException recordIndexerBadStartingDocumentId(String collectionName, int beginId, RevisionMetaData revisionMetaData, Throwable _cause)
	{
		EventManager eventManager = Execution.context().eventManager();
		return recordIndexerBadStartingDocumentId(eventManager, collectionName, beginId, revisionMetaData, _cause);
	}
    
	/**
	 * EventManager form of the shorthand; _cause is null.
	 */
	public static final com.renrevia.retrieve.indexer.DocumentProcessingException recordIndexerBadStartingDocumentId(EventManager eventManager, String collectionName, int beginId, RevisionMetaData revisionMetaData)
	{
		return recordIndexerBadStartingDocumentId(eventManager, collectionName, beginId, revisionMetaData, (Throwable)null);
	}
		
	public static final com.renrevia.retrieve.indexer.DocumentProcessingException recordIndexerBadStartingDocumentId(EventManager eventManager, String collectionName, int beginId, RevisionMetaData revisionMetaData, Throwable _cause)
	{
		// beginId is boxed; the RevisionMetaData object and _cause follow it.
		EventInstance eventInstance = eventManager.record(INDEXER_BAD_STARTING_DOCUMENT_ID, new Object[] {collectionName, new Integer(beginId), revisionMetaData, _cause});
		// Built from the recorded instance and returned for the caller to throw.
		return (com.renrevia.retrieve.indexer.DocumentProcessingException)EventHelper.createException("com.renrevia.retrieve.indexer.DocumentProcessingException", eventInstance, _cause);
	}
		
	/**
	 * Shorthand with _cause null.
	 */
	public static final com.renrevia.retrieve.indexer.DocumentProcessingException recordIndexerBadEndingDocumentId(String collectionName, int endId, RevisionMetaData revisionMetaData)
	{
		return recordIndexerBadEndingDocumentId(collectionName, endId, revisionMetaData, (Throwable)null);
	}
		
	/**
	 * Context lookup, then delegation.
	 */
	public static final com.renrevia.retrieve.indexer.DocumentProcessingException recordIndexerBadEndingDocumentId(String collectionName, int endId, RevisionMetaData revisionMetaData, Throwable _cause)
	{
		EventManager eventManager = Execution.context().eventManager();
		return recordIndexerBadEndingDocumentId(eventManager, collectionName, endId, revisionMetaData, _cause);
	}
		
	/**
	 * EventManager form of the shorthand; _cause is null.
	 */
	public static final com.renrevia.retrieve.indexer.DocumentProcessingException recordIndexerBadEndingDocumentId(EventManager eventManager, String collectionName, int endId, RevisionMetaData revisionMetaData)
	{
		return recordIndexerBadEndingDocumentId(eventManager, collectionName, endId, revisionMetaData, (Throwable) null);
	}
		
	public static final com.renrevia.retrieve.indexer.DocumentProcessingException recordIndexerBadEndingDocumentId(EventManager eventManager, String collectionName, int endId, RevisionMetaData revisionMetaData, Throwable _cause)
	{
		// Same layout as the starting-id event, with endId boxed in slot 1.
		EventInstance eventInstance = eventManager.record(INDEXER_BAD_ENDING_DOCUMENT_ID, new Object[] {collectionName, new Integer(endId), revisionMetaData, _cause});
		// Returns a DocumentProcessingException, the same class the starting-id helper builds.
		return (com.renrevia.retrieve.indexer.DocumentProcessingException)EventHelper.createException("com.renrevia.retrieve.indexer.DocumentProcessingException", eventInstance, _cause);
	}
		
	/**
	 * Context lookup, then delegation.
	 */
	public static final EventInstance recordIndexerShouldNotProcess(String collectionName, int documentId, String documentFetchURL)
	{
		EventManager eventManager = Execution.context().eventManager();
		return recordIndexerShouldNotProcess(eventManager, collectionName, documentId, documentFetchURL);
	}
		
	public static final EventInstance recordIndexerShouldNotProcess(EventManager eventManager, String collectionName, int documentId, String documentFetchURL)
	{
		// Three identifying values, with the id boxed.
		return eventManager.record(INDEXER_SHOULD_NOT_PROCESS, new Object[] {collectionName, new Integer(documentId), documentFetchURL});
	}
		
	/**
	 * Context lookup, then delegation.
	 */
	public static final EventInstance recordIndexerDocumentTitleOverride(String collectionName, int documentId, String documentFetchURL, String documentTitle)
	{
		EventManager eventManager = Execution.context().eventManager();
		return recordIndexerDocumentTitleOverride(eventManager, collectionName, documentId, documentFetchURL, documentTitle);
	}
		
	public static final EventInstance recordIndexerDocumentTitleOverride(EventManager eventManager, String collectionName, int documentId, String documentFetchURL, String documentTitle)
	{
		// The title goes in the fourth slot, after the boxed id and the fetch URL.
		return eventManager.record(INDEXER_DOCUMENT_TITLE_OVERRIDE, new Object[] {collectionName, new Integer(documentId), documentFetchURL, documentTitle});
	}
	
	/**
	 * Uses the current context's EventManager. It should be the manager that started the instance.
	 */
	public static void endEvent(EventInstance eventInstance)
	{
		EventManager eventManager = Execution.context().eventManager();
		endEvent(eventManager, eventInstance);
	}
	
	/**
	 * The only method in this class that calls end on an event instance.
	 */
	public static void endEvent(EventManager eventManager, EventInstance eventInstance)
	{
		eventManager.end(eventInstance);
	}
	
}
