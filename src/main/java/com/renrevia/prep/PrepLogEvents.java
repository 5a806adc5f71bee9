/*
 * Defines the preprocessing module's log messages and events, plus static helpers that write those
 * messages or raise those events with positional argument arrays. Most helpers come in two forms:
 * one takes an explicit LogWriter or EventManager, and a convenience form fetches one from
 * Execution.context() and delegates to it. Definitions built with EventHelper.create are used with
 * EventManager.start, which returns an EventInstance that endEvent later passes to
 * EventManager.end. Definitions built with EventHelper.createAtomic are used with
 * EventManager.record. Some record helpers also turn the recorded instance into an exception
 * through EventHelper.createException and return it without throwing. The class holds no mutable
 * state: every field is a static final set when the class is initialized.
 */
package com.renrevia.prep;

import com.renrevia.content.CrawlerConfig;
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
 * Every member is static, so callers use the definitions and helpers without creating an instance.
 */
public class PrepLogEvents implements MessageConstants, EventConstants
{
    private final static String __ident = "$Revision: 6225 $";

    /**
     * Module name shared by every definition below. Each MessageDefinition.create,
     * EventHelper.create and EventHelper.createAtomic call takes it as its first argument, so
     * changing it moves all of them to another module at once.
     */
    private final static String PREPROCESSING_MODULE = "com.renrevia.prep";

    /***************************************************************************
     * Message definitions
     **************************************************************************/

    public final static MessageDefinition PREP_COLLECTION_START                  = MessageDefinition.create(PREPROCESSING_MODULE, "PREP_COLLECTION_START",                 3, 2, 5);
    /**
     * Written only by logPrepFilterDirectIqxmlDocument, whose argument array holds the collection
     * name, the boxed document id and the fetch URL, in that order.
     */
    public final static MessageDefinition PREP_FILTER_DIRECT_IQXML_DOCUMENT      = MessageDefinition.create(PREPROCESSING_MODULE, "PREP_FILTER_DIRECT_IQXML_DOCUMENT",     3, 3, 0);
    /**
     * A plain message despite its PREPROCESS_ prefix. logPreprocessFilterChangedDocumentType
     * writes it with four values: collection name, boxed id, URL and document type.
     */
    public final static MessageDefinition PREPROCESS_FILTER_CHANGED_DOCUMENT_TYPE  = MessageDefinition.create(PREPROCESSING_MODULE, "PREPROCESS_FILTER_CHANGED_DOCUMENT_TYPE", 3, 4, 0);
    /**
     * Written by PreprocessorImpl after it has read a file, at INFO: a file read is no error.
     */
    public final static MessageDefinition PREP_READ_FILE                         = MessageDefinition.create(PREPROCESSING_MODULE, IPrepConstants.PREP_READ_FILE,            3, 1, 0);

    /***************************************************************************
     * Event definitions
     **************************************************************************/

    public final static EventDefinition PREPROCESS_COLLECTION                     = EventHelper.create(     PREPROCESSING_MODULE, "PREPROCESS_COLLECTION",                        0, new String[] { "CollectionName" }, MessageDefinition.create(PREPROCESSING_MODULE, "PREPROCESS_COLLECTION",                        3, 1, 8));
    /**
     * Opened by startPreprocessSubcollection with its four named values in declared order, and
     * BeginDocumentId, EndDocumentId and DeletedDocumentCount arrive boxed as Integer. Like
     * PREPROCESS_COLLECTION it comes from EventHelper.create and is used with start rather than
     * record.
     */
    public final static EventDefinition PREPROCESS_SUBCOLLECTION                  = EventHelper.create(     PREPROCESSING_MODULE, "PREPROCESS_SUBCOLLECTION",                     0, new String[] { "CollectionName", "BeginDocumentId", "EndDocumentId", "DeletedDocumentCount" }, MessageDefinition.create(PREPROCESSING_MODULE, "PREPROCESS_SUBCOLLECTION",                     3, 4, 8));
    /**
     * createAtomic takes one more integer before the name list than EventHelper.create does.
     * FailureCause is the Throwable itself, placed in the argument array unchanged.
     */
    public final static EventDefinition PREPROCESS_COLLECTION_FAILED              = EventHelper.createAtomic(PREPROCESSING_MODULE, "PREPROCESS_COLLECTION_FAILED",        4, 0, new String[] { "CollectionName", "FailureCause" }, MessageDefinition.create(PREPROCESSING_MODULE, "PREPROCESS_COLLECTION_FAILED",             3, 2, 8));
    /**
     * Started per document by startPreprocessDocument. DocumentId is the only value that is not a
     * String or Throwable, and it is boxed to Integer.
     */
    public final static EventDefinition PREPROCESS_DOCUMENT                       = EventHelper.create(     PREPROCESSING_MODULE, "PREPROCESS_DOCUMENT",                          0, new String[] { "CollectionName", "DocumentId", "DocumentFetchURL", "DocumentType" }, MessageDefinition.create(PREPROCESSING_MODULE, "PREPROCESS_DOCUMENT",                          3, 4, 8));
    /**
     * Names only collection, id and URL, so no Throwable travels with it.
     * PREPROCESS_DOCUMENT_FAILED_WITH_EXCEPTION adds one as a fourth value.
     */
    public final static EventDefinition PREPROCESS_DOCUMENT_FAILED                = EventHelper.createAtomic(PREPROCESSING_MODULE, "PREPROCESS_DOCUMENT_FAILED",          1, 0, new String[] { "CollectionName", "DocumentId", "DocumentFetchURL" }, MessageDefinition.create(PREPROCESSING_MODULE, "PREPROCESS_DOCUMENT_FAILED",               3, 3, 8));
    /**
     * Timeout is the only long-valued argument in this class. Its helper boxes it to Long rather
     * than Integer.
     */
    public final static EventDefinition PREPROCESS_DOCUMENT_TIMEOUT               = EventHelper.createAtomic(PREPROCESSING_MODULE, "PREPROCESS_DOCUMENT_TIMEOUT",         1, 0, new String[] { "CollectionName", "DocumentId", "DocumentFetchURL", "Timeout" }, MessageDefinition.create(PREPROCESSING_MODULE, "PREPROCESS_DOCUMENT_TIMEOUT",                3, 4, 8));
    /**
     * Built with EventHelper.create and used with start, so the caller gets an instance it can
     * later close with endEvent, unlike the atomic definitions around it.
     */
    public final static EventDefinition PREPROCESS_PDF_DOCUMENT_SECONDARY_CONVERTER = EventHelper.create(   PREPROCESSING_MODULE, "PREPROCESS_PDF_DOCUMENT_SECONDARY_CONVERTER",0, new String[] { "CollectionName", "DocumentId", "DocumentFetchURL" }, MessageDefinition.create(PREPROCESSING_MODULE, "PREPROCESS_PDF_DOCUMENT_SECONDARY_CONVERTER",    3, 3, 8));
    /**
     * Same first three values as PREPROCESS_DOCUMENT_FAILED, with the Throwable appended as
     * FailureCause.
     */
    public final static EventDefinition PREPROCESS_DOCUMENT_FAILED_WITH_EXCEPTION = EventHelper.createAtomic(PREPROCESSING_MODULE, "PREPROCESS_DOCUMENT_FAILED_WITH_EXCEPTION",1, 0, new String[] { "CollectionName", "DocumentId", "DocumentFetchURL", "FailureCause" }, MessageDefinition.create(PREPROCESSING_MODULE, "PREPROCESS_DOCUMENT_FAILED_WITH_EXCEPTION", 3, 4, 8));
    /**
     * Declares four names. recordPreprocessDocumentNoConverter passes those four values and then
     * exceptionCause as a fifth element, which is null in its shorter overloads.
     */
    public final static EventDefinition PREPROCESS_DOCUMENT_NO_CONVERTER           = EventHelper.createAtomic(PREPROCESSING_MODULE, "PREPROCESS_DOCUMENT_NO_CONVERTER",            1, 0, new String[] { "CollectionName", "DocumentId", "DocumentFetchURL", "DocumentType" }, MessageDefinition.create(PREPROCESSING_MODULE, "PREPROCESS_DOCUMENT_NO_CONVERTER", 3, 4, 8));
    /**
     * Carries collection, id and URL only, so no reason value is recorded with it.
     */
    public final static EventDefinition PREPROCESS_SHOULD_NOT_PROCESS             = EventHelper.createAtomic(PREPROCESSING_MODULE, "PREPROCESS_SHOULD_NOT_PROCESS",       0, 0, new String[] { "CollectionName", "DocumentId", "DocumentFetchURL" }, MessageDefinition.create(PREPROCESSING_MODULE, "PREPROCESS_SHOULD_NOT_PROCESS", 3, 3, 8));
    /**
     * Same three values as PREPROCESS_SHOULD_NOT_PROCESS. Its helper records the event and returns
     * the instance, and any skipping is left to the caller.
     */
    public final static EventDefinition PREPROCESS_SKIP_EMPTY_DOCUMENT            = EventHelper.createAtomic(PREPROCESSING_MODULE, "PREPROCESS_SKIP_EMPTY_DOCUMENT", 1, 0, new String[] { "CollectionName", "DocumentId", "DocumentFetchURL" }, MessageDefinition.create(PREPROCESSING_MODULE, "PREPROCESS_SKIP_EMPTY_DOCUMENT", 3, 3, 8));
    /**
     * DocumentType is the fourth value, the same position it has in PREPROCESS_DOCUMENT.
     */
    public final static EventDefinition PREPROCESS_BINARY_DOCUMENT_ENCODING       = EventHelper.createAtomic(PREPROCESSING_MODULE, "PREPROCESS_BINARY_DOCUMENT_ENCODING", 1, 0, new String[] { "CollectionName", "DocumentId", "DocumentFetchURL", "DocumentType" }, MessageDefinition.create(PREPROCESSING_MODULE, "PREPROCESS_BINARY_DOCUMENT_ENCODING", 3, 4, 8));
    /**
     * Cause is a Throwable. This definition and PREPROCESS_POST_BAD_IQXML share names and argument
     * order.
     */
    public final static EventDefinition PREPROCESS_BAD_IQXML                      = EventHelper.createAtomic(PREPROCESSING_MODULE, "PREPROCESS_BAD_IQXML",                   1, 0, new String[] { "CollectionName", "DocumentId", "DocumentFetchURL", "Cause" }, MessageDefinition.create(PREPROCESSING_MODULE, "PREPROCESS_BAD_IQXML", 3, 4, 8));
    /**
     * Names three values. recordPreprocessPdfEmptyIqxml appends exceptionCause as a fourth element
     * and builds a ConverterException from the recorded instance.
     */
    public final static EventDefinition PREPROCESS_PDF_EMPTY_IQXML                = EventHelper.createAtomic(PREPROCESSING_MODULE, "PREPROCESS_PDF_EMPTY_IQXML",             1, 0, new String[] { "CollectionName", "DocumentId", "DocumentFetchURL" }, MessageDefinition.create(PREPROCESSING_MODULE, "PREPROCESS_PDF_EMPTY_IQXML", 3, 3, 8));
    /**
     * The recorded event name is the only thing that sets it apart from PREPROCESS_BAD_IQXML; both
     * take collection, id, URL and a Throwable.
     */
    public final static EventDefinition PREPROCESS_POST_BAD_IQXML                 = EventHelper.createAtomic(PREPROCESSING_MODULE, "PREPROCESS_POST_BAD_IQXML",              1, 0, new String[] { "CollectionName", "DocumentId", "DocumentFetchURL", "Cause" }, MessageDefinition.create(PREPROCESSING_MODULE, "PREPROCESS_POST_BAD_IQXML", 3, 4, 8));
    /**
     * Not tied to a collection or document: its only named value is the converter server string.
     * Its helper returns a FatalConverterException.
     */
    public final static EventDefinition PREPROCESS_CONVERTER_START_FAILED         = EventHelper.createAtomic(PREPROCESSING_MODULE, "PREPROCESS_CONVERTER_START_FAILED",      4, 0, new String[] { "ConverterServer" }, MessageDefinition.create(PREPROCESSING_MODULE, "PREPROCESS_CONVERTER_START_FAILED", 3, 1, 8));
    /**
     * Same names and same exception type as PREPROCESS_CONVERTER_START_FAILED; only the definition
     * recorded differs.
     */
    public final static EventDefinition PREPROCESS_CONVERTER_START_FAILED_WITH_EXCEPTION = EventHelper.createAtomic(PREPROCESSING_MODULE, "PREPROCESS_CONVERTER_START_FAILED_WITH_EXCEPTION", 4, 0, new String[] { "ConverterServer" }, MessageDefinition.create(PREPROCESSING_MODULE, "PREPROCESS_CONVERTER_START_FAILED_WITH_EXCEPTION", 3, 1, 8));
    /**
     * Identifies the failure by document type and cause, not by document. Its helper returns the
     * EventInstance and builds no exception.
     */
    public final static EventDefinition PREPROCESS_FATAL_CONVERTER_ERROR          = EventHelper.createAtomic(PREPROCESSING_MODULE, "PREPROCESS_FATAL_CONVERTER_ERROR",       4, 0, new String[] { "DocumentType", "Cause" }, MessageDefinition.create(PREPROCESSING_MODULE, "PREPROCESS_FATAL_CONVERTER_ERROR", 3, 2, 8));
    /**
     * Declares no parameter names, so recordPrepTaskInterrupted passes an empty array.
     */
    public final static EventDefinition PREP_TASK_INTERRUPTED                     = EventHelper.createAtomic(PREPROCESSING_MODULE, "PREP_TASK_INTERRUPTED",                  4, 0, new String[] {}, MessageDefinition.create(PREPROCESSING_MODULE, "PREP_TASK_INTERRUPTED", 3, 0, 8));
    /**
     * Its single named value, Cause, is a Throwable. recordPrepConfigError appends exceptionCause
     * after it.
     */
    public final static EventDefinition PREP_CONFIG_ERROR                         = EventHelper.createAtomic(PREPROCESSING_MODULE, "PREP_CONFIG_ERROR",                      4, 0, new String[] { "Cause" }, MessageDefinition.create(PREPROCESSING_MODULE, "PREP_CONFIG_ERROR", 3, 1, 8));
    /**
     * RevisionMetaData is passed as the object itself, after the collection name and the boxed
     * begin id.
     */
    public final static EventDefinition PREP_BAD_STARTING_DOCUMENT_ID             = EventHelper.createAtomic(PREPROCESSING_MODULE, "PREP_BAD_STARTING_DOCUMENT_ID",          4, 0, new String[] { "CollectionName", "BeginId", "RevisionMetaData" }, MessageDefinition.create(PREPROCESSING_MODULE, "PREP_BAD_STARTING_DOCUMENT_ID", 3, 3, 8));
    /**
     * Mirrors PREP_BAD_STARTING_DOCUMENT_ID, with EndId in place of BeginId.
     */
    public final static EventDefinition PREP_BAD_ENDING_DOCUMENT_ID               = EventHelper.createAtomic(PREPROCESSING_MODULE, "PREP_BAD_ENDING_DOCUMENT_ID",            4, 0, new String[] { "CollectionName", "EndId", "RevisionMetaData" }, MessageDefinition.create(PREPROCESSING_MODULE, "PREP_BAD_ENDING_DOCUMENT_ID", 3, 3, 8));
    /**
     * Unlike the BAD_ id definitions it carries no RevisionMetaData, only the collection and the
     * begin id.
     */
    public final static EventDefinition PREP_ILLEGAL_BEGIN_DOC_ID                 = EventHelper.createAtomic(PREPROCESSING_MODULE, "PREP_ILLEGAL_BEGIN_DOC_ID",              4, 0, new String[] { "CollectionName", "BeginId" }, MessageDefinition.create(PREPROCESSING_MODULE, "PREP_ILLEGAL_BEGIN_DOC_ID", 3, 2, 8));
    /**
     * EndId comes before BeginId, and recordPrepIllegalEndDocId takes its int parameters in that
     * same order (endId, beginId). Passing 10 and 50 as begin then end at a call site would record
     * EndId=10 and BeginId=50.
     */
    public final static EventDefinition PREP_ILLEGAL_END_DOC_ID                   = EventHelper.createAtomic(PREPROCESSING_MODULE, "PREP_ILLEGAL_END_DOC_ID",                4, 0, new String[] { "CollectionName", "EndId", "BeginId" }, MessageDefinition.create(PREPROCESSING_MODULE, "PREP_ILLEGAL_END_DOC_ID", 3, 3, 8));

    /***************************************************************************
     * Exception classes used by the event functions, resolved up front
     **************************************************************************/

    static
    {
        // Runs once at class initialization, after all the static definitions above, because
        // static initializers run in textual order. The class names given here are the same
        // strings later passed to EventHelper.createException.
        EventHelper.getClass( "com.renrevia.prep.PreprocessingException" );
        // ConverterException is the type built by recordPreprocessPdfEmptyIqxml.
        EventHelper.getClass( "com.renrevia.prep.ConverterException" );
        // FatalConverterException is the type built by both converter-start-failure helpers.
        EventHelper.getClass( "com.renrevia.prep.FatalConverterException" );
        EventHelper.getClass( "com.renrevia.prep.FatalConverterException" );
        EventHelper.getClass( "com.renrevia.prep.PreprocessingException" );
        EventHelper.getClass( "com.renrevia.prep.PreprocessingException" );
        EventHelper.getClass( "com.renrevia.prep.PreprocessingException" );
        EventHelper.getClass( "com.renrevia.prep.PreprocessingException" );
        EventHelper.getClass( "com.renrevia.prep.PreprocessingException" );
    }

    /***************************************************************************
     * General log or return exception via event functions
     **************************************************************************/

    public final static void logPrepCollectionStart( final String collectionName, final CrawlerConfig crawlerConfig )
    {
        //get the context, then the log
        final LogWriter log = Execution.context().log();
        // Delegates so the level check and the write live in one overload. This form looks up the
        // log on every call; a caller writing many messages can hold a LogWriter and use the other
        // overload.
        logPrepCollectionStart( log, collectionName, crawlerConfig );
    }
    
    /**
     * Writes the collection name and the CrawlerConfig object as the message arguments, in that
     * order.
     */
    public final static void logPrepCollectionStart( final LogWriter log, final String collectionName, final CrawlerConfig crawlerConfig )
    {
        // The check comes first so the argument array is built only when the message will be
        // written. forceWrite is reached only after shouldWrite returns true.
        if ( log.shouldWrite( PREP_COLLECTION_START ) )
            log.forceWrite( PREP_COLLECTION_START, new Object[] { collectionName, crawlerConfig } );
    }
    /**
     * Context-lookup form; apart from fetching the log it matches the LogWriter overload below.
     */
    public final static void logPrepFilterDirectIqxmlDocument( final String collectionName, final int documentId, final String documentFetchURL )
    {
        //get the context, then the log
        final LogWriter log = Execution.context().log();
        logPrepFilterDirectIqxmlDocument( log, collectionName, documentId, documentFetchURL );
    }
    
    /**
     * documentId is boxed with new Integer so the int can sit in the Object[] argument array.
     */
    public final static void logPrepFilterDirectIqxmlDocument( final LogWriter log, final String collectionName, final int documentId, final String documentFetchURL )
    {
        // Same guard as for PREP_COLLECTION_START: when the check fails, no Integer or array is
        // allocated.
        if ( log.shouldWrite( PREP_FILTER_DIRECT_IQXML_DOCUMENT ) )
            log.forceWrite( PREP_FILTER_DIRECT_IQXML_DOCUMENT, new Object[] { collectionName, new Integer( documentId ), documentFetchURL } );
    }
    /**
     * Context-lookup form for the document-type change message.
     */
    public final static void logPreprocessFilterChangedDocumentType( final String collectionName, final int documentId, final String documentFetchURL, final String documentType )
    {
        //get the context, then the log
        final LogWriter log = Execution.context().log();
        logPreprocessFilterChangedDocumentType( log, collectionName, documentId, documentFetchURL, documentType );
    }
    
    /**
     * Four arguments, in the order collection, boxed id, URL, document type.
     */
    public final static void logPreprocessFilterChangedDocumentType( final LogWriter log, final String collectionName, final int documentId, final String documentFetchURL, final String documentType )
    {
        if ( log.shouldWrite( PREPROCESS_FILTER_CHANGED_DOCUMENT_TYPE ) )
            log.forceWrite( PREPROCESS_FILTER_CHANGED_DOCUMENT_TYPE, new Object[] { collectionName, new Integer( documentId ), documentFetchURL, documentType } );
    }

    /**
     * Starts, rather than records, the collection event. The returned instance is what endEvent
     * accepts.
     */
    public final static EventInstance startPreprocessCollection( final String collectionName )
    {
        // Every overload without an EventManager parameter gets its manager from the current
        // execution context, either here or through the overload it delegates to.
        final EventManager eventManager = Execution.context().eventManager();
        return startPreprocessCollection( eventManager, collectionName );
    }
    
    /**
     * Wraps the collection name in a one-element array, matching the single name the definition
     * declares.
     */
    public final static EventInstance startPreprocessCollection( final EventManager eventManager, final String collectionName )
    {
        return eventManager.start( PREPROCESS_COLLECTION, new Object[] { collectionName } );
    }
    
    /**
     * No ordering or range check is made on the ids here. Values are boxed as given; for example
     * 100, 199 and 3 become Integer 100, 199 and 3.
     */
    public final static EventInstance startPreprocessSubcollection( final String collectionName, final int beginDocumentId, final int endDocumentId, final int deletedDocumentCount )
    {
        final EventManager eventManager = Execution.context().eventManager();
        return startPreprocessSubcollection( eventManager, collectionName, beginDocumentId, endDocumentId, deletedDocumentCount );
    }
    
    public final static EventInstance startPreprocessSubcollection( final EventManager eventManager, final String collectionName, final int beginDocumentId, final int endDocumentId, final int deletedDocumentCount )
    {
        return eventManager.start( PREPROCESS_SUBCOLLECTION, new Object[] { collectionName, new Integer( beginDocumentId ), new Integer( endDocumentId ), new Integer( deletedDocumentCount ) } );
    }
    
    /**
     * Records the failure as a single atomic event and returns its instance. No exception object
     * is built, unlike the helpers that return PreprocessingException.
     */
    public final static EventInstance recordPreprocessCollectionFailed( final String collectionName, final Throwable failureCause )
    {
        final EventManager eventManager = Execution.context().eventManager();
        return recordPreprocessCollectionFailed( eventManager, collectionName, failureCause );
    }
    
    public final static EventInstance recordPreprocessCollectionFailed( final EventManager eventManager, final String collectionName, final Throwable failureCause )
    {
        // failureCause goes into the array as the Throwable itself, after the collection name.
        return eventManager.record( PREPROCESS_COLLECTION_FAILED, new Object[] { collectionName, failureCause } );
    }
    
    /**
     * Per-document start event, with documentType as the last argument.
     */
    public final static EventInstance startPreprocessDocument( final String collectionName, final int documentId, final String documentFetchURL, final String documentType )
    {
        final EventManager eventManager = Execution.context().eventManager();
        return startPreprocessDocument( eventManager, collectionName, documentId, documentFetchURL, documentType );
    }
    
    public final static EventInstance startPreprocessDocument( final EventManager eventManager, final String collectionName, final int documentId, final String documentFetchURL, final String documentType )
    {
        return eventManager.start( PREPROCESS_DOCUMENT, new Object[] { collectionName, new Integer( documentId ), documentFetchURL, documentType } );
    }
    
    /**
     * Records a failure with no cause attached. When a Throwable exists,
     * recordPreprocessDocumentFailedWithException records it as a fourth value.
     */
    public final static EventInstance recordPreprocessDocumentFailed( final String collectionName, final int documentId, final String documentFetchURL )
    {
        final EventManager eventManager = Execution.context().eventManager();
        return recordPreprocessDocumentFailed( eventManager, collectionName, documentId, documentFetchURL );
    }
    
    public final static EventInstance recordPreprocessDocumentFailed( final EventManager eventManager, final String collectionName, final int documentId, final String documentFetchURL )
    {
        return eventManager.record( PREPROCESS_DOCUMENT_FAILED, new Object[] { collectionName, new Integer( documentId ), documentFetchURL } );
    }
    
    /**
     * timeout is passed through as given; nothing here converts or checks its value.
     */
    public final static EventInstance recordPreprocessDocumentTimeout( final String collectionName, final int documentId, final String documentFetchURL, final long timeout )
    {
        final EventManager eventManager = Execution.context().eventManager();
        return recordPreprocessDocumentTimeout( eventManager, collectionName, documentId, documentFetchURL, timeout );
    }
    
    public final static EventInstance recordPreprocessDocumentTimeout( final EventManager eventManager, final String collectionName, final int documentId, final String documentFetchURL, final long timeout )
    {
        // Boxed as Long, so values beyond the int range, such as 3000000000, keep their value.
        return eventManager.record( PREPROCESS_DOCUMENT_TIMEOUT, new Object[] { collectionName, new Integer( documentId ), documentFetchURL, new Long(timeout) } );
    }
    
    /**
     * A start form: the instance it returns can be closed later through endEvent, unlike the
     * record helpers around it.
     */
    public final static EventInstance startPreprocessPdfDocumentSecondaryConverter( final String collectionName, final int documentId, final String documentFetchURL )
    {
        final EventManager eventManager = Execution.context().eventManager();
        return startPreprocessPdfDocumentSecondaryConverter( eventManager, collectionName, documentId, documentFetchURL );
    }
    
    public final static EventInstance startPreprocessPdfDocumentSecondaryConverter( final EventManager eventManager, final String collectionName, final int documentId, final String documentFetchURL )
    {
        return eventManager.start( PREPROCESS_PDF_DOCUMENT_SECONDARY_CONVERTER, new Object[] { collectionName, new Integer( documentId ), documentFetchURL } );
    }
    
    /**
     * Records four values, with failureCause last.
     */
    public final static EventInstance recordPreprocessDocumentFailedWithException( final String collectionName, final int documentId, final String documentFetchURL, final Throwable failureCause )
    {
        final EventManager eventManager = Execution.context().eventManager();
        return recordPreprocessDocumentFailedWithException( eventManager, collectionName, documentId, documentFetchURL, failureCause );
    }
    
    public final static EventInstance recordPreprocessDocumentFailedWithException( final EventManager eventManager, final String collectionName, final int documentId, final String documentFetchURL, final Throwable failureCause )
    {
        return eventManager.record( PREPROCESS_DOCUMENT_FAILED_WITH_EXCEPTION, new Object[] { collectionName, new Integer( documentId ), documentFetchURL, failureCause } );
    }
    
    /**
     * Shortest overload. It passes a null exceptionCause, so the built PreprocessingException has
     * no cause and the event's fifth array element is null.
     */
    public final static PreprocessingException recordPreprocessDocumentNoConverter( final String collectionName, final int documentId, final String documentFetchURL, final String documentType )
    {
        return recordPreprocessDocumentNoConverter( collectionName, documentId, documentFetchURL, documentType, (Throwable)null );
    }
    
    /**
     * Fetches the context's event manager and keeps the caller's exceptionCause.
     */
    public final static PreprocessingException recordPreprocessDocumentNoConverter( final String collectionName, final int documentId, final String documentFetchURL, final String documentType, final Throwable exceptionCause )
    {
        final EventManager eventManager = Execution.context().eventManager();
        return recordPreprocessDocumentNoConverter( eventManager, collectionName, documentId, documentFetchURL, documentType, exceptionCause );
    }
    
    /**
     * Explicit-manager form with a null cause.
     */
    public final static PreprocessingException recordPreprocessDocumentNoConverter( final EventManager eventManager, final String collectionName, final int documentId, final String documentFetchURL, final String documentType )
    {
        return recordPreprocessDocumentNoConverter( eventManager, collectionName, documentId, documentFetchURL, documentType, (Throwable)null );
    }
    
    /**
     * Every other recordPreprocessDocumentNoConverter overload ends here, so argument order and
     * exception type need changing only in this method.
     */
    public final static PreprocessingException recordPreprocessDocumentNoConverter( final EventManager eventManager, final String collectionName, final int documentId, final String documentFetchURL, final String documentType, final Throwable exceptionCause )
    {
        // The event is recorded before the exception is built, so it exists even if the caller
        // discards the returned exception.
        final EventInstance eventInstance = eventManager.record( PREPROCESS_DOCUMENT_NO_CONVERTER, new Object[] { collectionName, new Integer( documentId ), documentFetchURL, documentType, exceptionCause } );
        // The exception is built from a class name plus the recorded instance and is returned, not
        // thrown. If createException returns an object of another type, the cast fails with
        // ClassCastException at run time.
        return (PreprocessingException)EventHelper.createException( "com.renrevia.prep.PreprocessingException", eventInstance, exceptionCause );
    }
    
    /**
     * Records the event and returns the instance; this helper does not itself stop any processing.
     */
    public final static EventInstance recordPreprocessShouldNotProcess( final String collectionName, final int documentId, final String documentFetchURL )
    {
        final EventManager eventManager = Execution.context().eventManager();
        return recordPreprocessShouldNotProcess( eventManager, collectionName, documentId, documentFetchURL );
    }
    
    public final static EventInstance recordPreprocessShouldNotProcess( final EventManager eventManager, final String collectionName, final int documentId, final String documentFetchURL )
    {
        return eventManager.record( PREPROCESS_SHOULD_NOT_PROCESS, new Object[] { collectionName, new Integer( documentId ), documentFetchURL } );
    }
    
    /**
     * Context-lookup form; the explicit-manager overload below does the recording.
     */
    public final static EventInstance recordPreprocessSkipEmptyDocument( final String collectionName, final int documentId, final String documentFetchURL )
    {
        final EventManager eventManager = Execution.context().eventManager();
        return recordPreprocessSkipEmptyDocument( eventManager, collectionName, documentId, documentFetchURL );
    }
    
    /**
     * Returns the recorded instance only; acting on the empty document is left to the caller.
     */
    public final static EventInstance recordPreprocessSkipEmptyDocument( final EventManager eventManager, final String collectionName, final int documentId, final String documentFetchURL )
    {
        return eventManager.record( PREPROCESS_SKIP_EMPTY_DOCUMENT, new Object[] { collectionName, new Integer( documentId ), documentFetchURL } );
    }
    
    /**
     * documentType is recorded as the fourth value, after the URL.
     */
    public final static EventInstance recordPreprocessBinaryDocumentEncoding( final String collectionName, final int documentId, final String documentFetchURL, final String documentType )
    {
        final EventManager eventManager = Execution.context().eventManager();
        return recordPreprocessBinaryDocumentEncoding( eventManager, collectionName, documentId, documentFetchURL, documentType );
    }
    
    public final static EventInstance recordPreprocessBinaryDocumentEncoding( final EventManager eventManager, final String collectionName, final int documentId, final String documentFetchURL, final String documentType )
    {
        return eventManager.record( PREPROCESS_BINARY_DOCUMENT_ENCODING, new Object[] { collectionName, new Integer( documentId ), documentFetchURL, documentType } );
    }
    
    /**
     * cause is recorded as the fourth value; no exception is built from it.
     */
    public final static EventInstance recordPreprocessBadIqxml( final String collectionName, final int documentId, final String documentFetchURL, final Throwable cause )
    {
        final EventManager eventManager = Execution.context().eventManager();
        return recordPreprocessBadIqxml( eventManager, collectionName, documentId, documentFetchURL, cause );
    }
    
    public final static EventInstance recordPreprocessBadIqxml( final EventManager eventManager, final String collectionName, final int documentId, final String documentFetchURL, final Throwable cause )
    {
        return eventManager.record( PREPROCESS_BAD_IQXML, new Object[] { collectionName, new Integer( documentId ), documentFetchURL, cause } );
    }
    
    /**
     * Returns a ConverterException, not the PreprocessingException built by the other
     * exception-returning helpers. This overload passes a null cause.
     */
    public final static ConverterException recordPreprocessPdfEmptyIqxml( final String collectionName, final int documentId, final String documentFetchURL )
    {
        return recordPreprocessPdfEmptyIqxml( collectionName, documentId, documentFetchURL, (Throwable) null );
    }
    
    /**
     * Fetches the context's event manager and keeps the caller's exceptionCause.
     */
    public final static ConverterException recordPreprocessPdfEmptyIqxml( final String collectionName, final int documentId, final String documentFetchURL, final Throwable exceptionCause )
    {
        final EventManager eventManager = Execution.context().eventManager();
        return recordPreprocessPdfEmptyIqxml( eventManager, collectionName, documentId, documentFetchURL, exceptionCause );
    }
    
    /**
     * Explicit-manager form with a null cause.
     */
    public final static ConverterException recordPreprocessPdfEmptyIqxml( final EventManager eventManager, final String collectionName, final int documentId, final String documentFetchURL )
    {
        return recordPreprocessPdfEmptyIqxml( eventManager, collectionName, documentId, documentFetchURL, (Throwable) null );
    }
    
    /**
     * Every recordPreprocessPdfEmptyIqxml overload ends here.
     */
    public final static ConverterException recordPreprocessPdfEmptyIqxml( final EventManager eventManager, final String collectionName, final int documentId, final String documentFetchURL, final Throwable exceptionCause )
    {
        // exceptionCause follows the three named values in the array and is also handed to
        // createException below.
        final EventInstance eventInstance = eventManager.record( PREPROCESS_PDF_EMPTY_IQXML, new Object[] { collectionName, new Integer( documentId ), documentFetchURL, exceptionCause } );
        // Nothing is thrown here; a caller that wants to abort must throw the returned value.
        return (ConverterException)EventHelper.createException( "com.renrevia.prep.ConverterException", eventInstance, exceptionCause );
    }
    
    /**
     * Same shape as recordPreprocessBadIqxml, but records PREPROCESS_POST_BAD_IQXML.
     */
    public final static EventInstance recordPreprocessPostBadIqxml( final String collectionName, final int documentId, final String documentFetchURL, final Throwable cause )
    {
        final EventManager eventManager = Execution.context().eventManager();
        return recordPreprocessPostBadIqxml( eventManager, collectionName, documentId, documentFetchURL, cause );
    }
    
    public final static EventInstance recordPreprocessPostBadIqxml( final EventManager eventManager, final String collectionName, final int documentId, final String documentFetchURL, final Throwable cause )
    {
        return eventManager.record( PREPROCESS_POST_BAD_IQXML, new Object[] { collectionName, new Integer( documentId ), documentFetchURL, cause } );
    }
    
    /**
     * With only the server string, the cause is null, so the FatalConverterException gets no
     * cause.
     */
    public final static FatalConverterException recordPreprocessConverterStartFailed( final String converterServer )
    {
        return recordPreprocessConverterStartFailed( converterServer, (Throwable) null );
    }
    
    /**
     * Context-lookup form that keeps the caller's cause.
     */
    public final static FatalConverterException recordPreprocessConverterStartFailed( final String converterServer, final Throwable exceptionCause )
    {
        final EventManager eventManager = Execution.context().eventManager();
        return recordPreprocessConverterStartFailed( eventManager, converterServer, exceptionCause );
    }
    
    public final static FatalConverterException recordPreprocessConverterStartFailed( final EventManager eventManager, final String converterServer )
    {
        return recordPreprocessConverterStartFailed( eventManager, converterServer, (Throwable) null );
    }
    
    /**
     * Every recordPreprocessConverterStartFailed overload ends here.
     */
    public final static FatalConverterException recordPreprocessConverterStartFailed( final EventManager eventManager, final String converterServer, final Throwable exceptionCause )
    {
        // The array holds converterServer and then exceptionCause.
        final EventInstance eventInstance = eventManager.record( PREPROCESS_CONVERTER_START_FAILED, new Object[] { converterServer, exceptionCause } );
        // Built by class name and cast; the returned exception is not thrown here.
        return (FatalConverterException)EventHelper.createException( "com.renrevia.prep.FatalConverterException", eventInstance, exceptionCause );
    }
    
    /**
     * Takes an optional cause just like recordPreprocessConverterStartFailed. The two differ only
     * in which definition is recorded.
     */
    public final static FatalConverterException recordPreprocessConverterStartFailedWithException( final String converterServer )
    {
        return recordPreprocessConverterStartFailedWithException( converterServer, (Throwable) null );
    }
    
    public final static FatalConverterException recordPreprocessConverterStartFailedWithException( final String converterServer, final Throwable exceptionCause )
    {
        final EventManager eventManager = Execution.context().eventManager();
        return recordPreprocessConverterStartFailedWithException( eventManager, converterServer, exceptionCause );
    }
    
    public final static FatalConverterException recordPreprocessConverterStartFailedWithException( final EventManager eventManager, final String converterServer )
    {
        return recordPreprocessConverterStartFailedWithException( eventManager, converterServer, (Throwable) null );
    }
    
    /**
     * Every recordPreprocessConverterStartFailedWithException overload ends here.
     */
    public final static FatalConverterException recordPreprocessConverterStartFailedWithException( final EventManager eventManager, final String converterServer, final Throwable exceptionCause )
    {
        // Same array layout as in recordPreprocessConverterStartFailed: server, then cause.
        final EventInstance eventInstance = eventManager.record( PREPROCESS_CONVERTER_START_FAILED_WITH_EXCEPTION, new Object[] { converterServer, exceptionCause } );
        return (FatalConverterException)EventHelper.createException( "com.renrevia.prep.FatalConverterException", eventInstance, exceptionCause );
    }
    
    /**
     * Records only; unlike the converter-start helpers it builds no FatalConverterException.
     */
    public final static EventInstance recordPreprocessFatalConverterError( final String documentType, final Throwable cause )
    {
        final EventManager eventManager = Execution.context().eventManager();
        return recordPreprocessFatalConverterError( eventManager, documentType, cause );
    }
    
    public final static EventInstance recordPreprocessFatalConverterError( final EventManager eventManager, final String documentType, final Throwable cause )
    {
        return eventManager.record( PREPROCESS_FATAL_CONVERTER_ERROR, new Object[] { documentType, cause } );
    }
    
    /**
     * Takes no data; the event records only that it happened.
     */
    public final static EventInstance recordPrepTaskInterrupted()
    {
        final EventManager eventManager = Execution.context().eventManager();
        return recordPrepTaskInterrupted( eventManager );
    }
    
    public final static EventInstance recordPrepTaskInterrupted( final EventManager eventManager )
    {
        // The empty array matches the empty name list of PREP_TASK_INTERRUPTED.
        return eventManager.record( PREP_TASK_INTERRUPTED, new Object[] { } );
    }
    
    /**
     * cause is recorded in the event, but exceptionCause is null here, so the returned
     * PreprocessingException has no cause. To chain it, call the two-Throwable form with the same
     * Throwable twice.
     */
    public final static PreprocessingException recordPrepConfigError( final Throwable cause )
    {
        return recordPrepConfigError( cause, (Throwable) null );
    }
    
    /**
     * Context-lookup form that keeps both Throwables.
     */
    public final static PreprocessingException recordPrepConfigError( final Throwable cause, final Throwable exceptionCause )
    {
        final EventManager eventManager = Execution.context().eventManager();
        return recordPrepConfigError( eventManager, cause, exceptionCause );
    }
    
    public final static PreprocessingException recordPrepConfigError( final EventManager eventManager, final Throwable cause )
    {
        return recordPrepConfigError( eventManager, cause, (Throwable) null );
    }
    
    /**
     * Every recordPrepConfigError overload ends here.
     */
    public final static PreprocessingException recordPrepConfigError( final EventManager eventManager, final Throwable cause, final Throwable exceptionCause )
    {
        // cause fills the named Cause slot and exceptionCause follows it, so with the shorter
        // overloads the second element is null.
        final EventInstance eventInstance = eventManager.record( PREP_CONFIG_ERROR, new Object[] { cause, exceptionCause } );
        // Only exceptionCause becomes the cause of the returned exception; cause appears only in
        // the event.
        return (PreprocessingException)EventHelper.createException( "com.renrevia.prep.PreprocessingException", eventInstance, exceptionCause );
    }
    
    /**
     * Records the rejected begin id with the caller's revision metadata. This overload passes a
     * null cause.
     */
    public final static PreprocessingException recordPrepBadStartingDocumentId( final String collectionName, final int beginId, final RevisionMetaData revisionMetaData )
    {
        return recordPrepBadStartingDocumentId( collectionName, beginId, revisionMetaData, (Throwable) null );
    }
    
    public final static PreprocessingException recordPrepBadStartingDocumentId( final String collectionName, final int beginId, final RevisionMetaData revisionMetaData, final Throwable exceptionCause )
    {
        final EventManager eventManager = Execution.context().eventManager();
        return recordPrepBadStartingDocumentId( eventManager, collectionName, beginId, revisionMetaData, exceptionCause );
    }
    
    public final static PreprocessingException recordPrepBadStartingDocumentId( final EventManager eventManager, final String collectionName, final int beginId, final RevisionMetaData revisionMetaData )
    {
        return recordPrepBadStartingDocumentId( eventManager, collectionName, beginId, revisionMetaData, (Throwable) null );
    }
    
    /**
     * Every recordPrepBadStartingDocumentId overload ends here.
     */
    public final static PreprocessingException recordPrepBadStartingDocumentId( final EventManager eventManager, final String collectionName, final int beginId, final RevisionMetaData revisionMetaData, final Throwable exceptionCause )
    {
        // beginId is boxed to Integer and placed between the collection name and the metadata
        // object.
        final EventInstance eventInstance = eventManager.record( PREP_BAD_STARTING_DOCUMENT_ID, new Object[] { collectionName, new Integer( beginId ), revisionMetaData, exceptionCause } );
        return (PreprocessingException)EventHelper.createException( "com.renrevia.prep.PreprocessingException", eventInstance, exceptionCause );
    }
    
    /**
     * Counterpart of recordPrepBadStartingDocumentId for the ending id, also passing a null cause.
     */
    public final static PreprocessingException recordPrepBadEndingDocumentId( final String collectionName, final int endId, final RevisionMetaData revisionMetaData )
    {
        return recordPrepBadEndingDocumentId( collectionName, endId, revisionMetaData, (Throwable) null );
    }
    
    public final static PreprocessingException recordPrepBadEndingDocumentId( final String collectionName, final int endId, final RevisionMetaData revisionMetaData, final Throwable exceptionCause )
    {
        final EventManager eventManager = Execution.context().eventManager();
        return recordPrepBadEndingDocumentId( eventManager, collectionName, endId, revisionMetaData, exceptionCause );
    }
    
    public final static PreprocessingException recordPrepBadEndingDocumentId( final EventManager eventManager, final String collectionName, final int endId, final RevisionMetaData revisionMetaData )
    {
        return recordPrepBadEndingDocumentId( eventManager, collectionName, endId, revisionMetaData, (Throwable) null );
    }
    
    /**
     * Every recordPrepBadEndingDocumentId overload ends here.
     */
    public final static PreprocessingException recordPrepBadEndingDocumentId( final EventManager eventManager, final String collectionName, final int endId, final RevisionMetaData revisionMetaData, final Throwable exceptionCause )
    {
        // Same layout as the starting-id event: collection, boxed end id, metadata, cause.
        final EventInstance eventInstance = eventManager.record( PREP_BAD_ENDING_DOCUMENT_ID, new Object[] { collectionName, new Integer( endId ), revisionMetaData, exceptionCause } );
        return (PreprocessingException)EventHelper.createException( "com.renrevia.prep.PreprocessingException", eventInstance, exceptionCause );
    }
    
    /**
     * Records only the collection and begin id; no revision metadata is involved.
     */
    public final static PreprocessingException recordPrepIllegalBeginDocId( final String collectionName, final int beginId )
    {
        return recordPrepIllegalBeginDocId( collectionName, beginId, (Throwable) null );
    }
    
    public final static PreprocessingException recordPrepIllegalBeginDocId( final String collectionName, final int beginId, final Throwable exceptionCause )
    {
        final EventManager eventManager = Execution.context().eventManager();
        return recordPrepIllegalBeginDocId( eventManager, collectionName, beginId, exceptionCause );
    }
    
    public final static PreprocessingException recordPrepIllegalBeginDocId( final EventManager eventManager, final String collectionName, final int beginId )
    {
        return recordPrepIllegalBeginDocId( eventManager, collectionName, beginId, (Throwable) null );
    }
    
    /**
     * Every recordPrepIllegalBeginDocId overload ends here.
     */
    public final static PreprocessingException recordPrepIllegalBeginDocId( final EventManager eventManager, final String collectionName, final int beginId, final Throwable exceptionCause )
    {
        final EventInstance eventInstance = eventManager.record( PREP_ILLEGAL_BEGIN_DOC_ID, new Object[] { collectionName, new Integer( beginId ), exceptionCause } );
        return (PreprocessingException)EventHelper.createException( "com.renrevia.prep.PreprocessingException", eventInstance, exceptionCause );
    }
    
    /**
     * Parameter order is endId then beginId, matching the definition's EndId, BeginId names.
     */
    public final static PreprocessingException recordPrepIllegalEndDocId( final String collectionName, final int endId, final int beginId )
    {
        return recordPrepIllegalEndDocId( collectionName, endId, beginId, (Throwable) null );
    }
    
    public final static PreprocessingException recordPrepIllegalEndDocId( final String collectionName, final int endId, final int beginId, final Throwable exceptionCause )
    {
        final EventManager eventManager = Execution.context().eventManager();
        return recordPrepIllegalEndDocId( eventManager, collectionName, endId, beginId, exceptionCause );
    }
    
    public final static PreprocessingException recordPrepIllegalEndDocId( final EventManager eventManager, final String collectionName, final int endId, final int beginId )
    {
        return recordPrepIllegalEndDocId( eventManager, collectionName, endId, beginId, (Throwable) null );
    }
    
    /**
     * Every recordPrepIllegalEndDocId overload ends here.
     */
    public final static PreprocessingException recordPrepIllegalEndDocId( final EventManager eventManager, final String collectionName, final int endId, final int beginId, final Throwable exceptionCause )
    {
        // Both ids are boxed in the order received, end first, so the recorded values follow the
        // parameter order, not the begin-to-end order.
        final EventInstance eventInstance = eventManager.record( PREP_ILLEGAL_END_DOC_ID, new Object[] { collectionName, new Integer( endId ), new Integer( beginId ), exceptionCause } );
        // Returned, not thrown; a caller that wants to abort must throw it.
        return (PreprocessingException)EventHelper.createException( "com.renrevia.prep.PreprocessingException", eventInstance, exceptionCause );
    }
    
    /**
     * Ends the given event through the current context's event manager.
     * @param eventInstance
     */
    public static void endEvent(EventInstance eventInstance)
    {
        // Uses whichever EventManager the current context holds at the time of ending, not one
        // kept with the instance.
        endEvent(Execution.context().eventManager(), eventInstance );
    }
    
    public static void endEvent(EventManager eventManager, EventInstance eventInstance )
    {
       // Closes instances opened by the start helpers in this class: startPreprocessCollection,
       // startPreprocessSubcollection, startPreprocessDocument and
       // startPreprocessPdfDocumentSecondaryConverter.
       eventManager.end(eventInstance);
    }
}
