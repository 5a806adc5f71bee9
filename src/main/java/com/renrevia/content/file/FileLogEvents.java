/*
 * Wraps each message definition declared here in a pair of static helpers that write it to a
 * LogWriter, and each event definition in a pair that starts or records it on an EventManager. In
 * every pair, the shorter overload looks up the LogWriter or EventManager from Execution.context()
 * at call time and delegates to the overload that takes it explicitly. The explicit log overloads
 * test shouldWrite before building the insert array and calling forceWrite. Start helpers return
 * an EventInstance, and endEvent later passes such an instance to EventManager.end; record helpers
 * call EventManager.record and return its result. The class holds no mutable state, since every
 * field is a static final constant.
 */
package com.renrevia.content.file;

import com.renrevia.event.EventConstants;
import com.renrevia.event.EventDefinition;
import com.renrevia.event.EventHelper;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.Execution;
import com.renrevia.log.LogWriter;
import com.renrevia.log.MessageConstants;
import com.renrevia.log.MessageDefinition;

/** A utility class with convenience methods for adding log messages and audit events.

    It is useful when you do not have a handle to an event manager. */
public class FileLogEvents
    implements
        MessageConstants,
        EventConstants
{
    /**
     * Every MessageDefinition and EventDefinition in this class is created under this one module
     * name. Changing it moves all of them at once, so each definition's module argument stays in
     * step with the others.
     */
    private static final String FILE_CRAWLER_MODULE = "com.renrevia.content.file";

	/** The version name of this object's class. */
    private static final String __ident = "$Revision: 38936 $";

    /** A message with inserts:
    	<ol>
        <li>The file path.</li>
    	</ol> */
    public static final MessageDefinition PROCESS_FILE =
        MessageDefinition.create(
            FILE_CRAWLER_MODULE, "PROCESS_FILE", 4, 1, 1);

    /** A message with inserts:
    	<ol>
        <li>The document URL.</li>
    	</ol> */
    public static final MessageDefinition PREVIOUS_DOCUMENT_EXCLUDED_BY_RULES =
        MessageDefinition.create(
            FILE_CRAWLER_MODULE, "PREVIOUS_DOCUMENT_EXCLUDED_BY_RULES", 3, 1, 0);

    /** A message with inserts:
    	<ol>
        <li>The document URL.</li>
    	</ol> */
    public static final MessageDefinition PREVIOUS_DOCUMENT_DELETED =
        MessageDefinition.create(
            FILE_CRAWLER_MODULE, "PREVIOUS_DOCUMENT_DELETED", 3, 1, 1);

    /** A message with inserts:
    	<ol>
        <li>The file path.</li>
        <li>The exception.</li>
    	</ol> */
    public static final MessageDefinition URLBUILDER_FAILED =
        MessageDefinition.create(
            FILE_CRAWLER_MODULE, "URLBUILDER_FAILED", 1, 2, 0);

    /** A message with inserts:
    	<ol>
        <li>The display URL.</li>
    	</ol> */
    public static final MessageDefinition URLBUILDER_SUCCEEDED =
        MessageDefinition.create(
            FILE_CRAWLER_MODULE, "URLBUILDER_SUCCEEDED", 5, 1, 0);

    /** A message with inserts:
    	<ol>
        <li>The file path.</li>
        <li>The exception.</li>
    	</ol> */
    public static final MessageDefinition UNABLE_TO_CREATE_DOCUMENT_FROM_FILE =
        MessageDefinition.create(
            FILE_CRAWLER_MODULE, "UNABLE_TO_CREATE_DOCUMENT_FROM_FILE", 1, 2, 0);

    /** A message with inserts:
    	<ol>
        <li>The file path.</li>
        <li>The exception.</li>
    	</ol> */
    public static final MessageDefinition UNABLE_TO_CREATE_URL_FROM_FILE =
        MessageDefinition.create(
            FILE_CRAWLER_MODULE, "UNABLE_TO_CREATE_URL_FROM_FILE", 1, 2, 0);

    /** A message with inserts:
    	<ol>
        <li>The file path.</li>
        <li>The exception.</li>
    	</ol> */
    public static final MessageDefinition UNABLE_TO_CREATE_URL_FROM_FILE_IO =
        MessageDefinition.create(
            FILE_CRAWLER_MODULE, "UNABLE_TO_CREATE_URL_FROM_FILE_IO", 1, 2, 0);

    /** A message with inserts:
    	<ol>
        <li>The doc fetch URL.</li>
        <li>The exception.</li>
    	</ol> */
    public static final MessageDefinition BAD_DOC_FETCH_URL =
        MessageDefinition.create(
            FILE_CRAWLER_MODULE, "BAD_DOC_FETCH_URL", 1, 2, 0);

    /** A message with inserts:
    	<ol>
        <li>The doc fetch URL.</li>
        <li>The exception.</li>
    	</ol> */
    public static final MessageDefinition ERROR_GETTING_FILE_FROM_FETCH_URL =
        MessageDefinition.create(
            FILE_CRAWLER_MODULE, "ERROR_GETTING_FILE_FROM_FETCH_URL", 1, 2, 1);

    /** A message with inserts:
    	<ol>
        <li>The doc fetch URL.</li>
        <li>The exception.</li>
    	</ol> */
    public static final MessageDefinition ERROR_UPDATED_DOC_AS_DELETED =
        MessageDefinition.create(
            FILE_CRAWLER_MODULE, "ERROR_UPDATED_DOC_AS_DELETED", 1, 2, 1);

    /** A message with inserts:
    	<ol>
        <li>The doc fetch URL.</li>
    	</ol> */
    public static final MessageDefinition ALREADY_PROCESSED_DOCUMENT =
        MessageDefinition.create(
            FILE_CRAWLER_MODULE, "ALREADY_PROCESSED_DOCUMENT", 5, 1, 1);


    /** A message with inserts:
    	<ol>
        <li>The doc fetch URL.</li>
    	</ol> */
    public static final MessageDefinition CHECKING_FILE_AGAINST_CRAWL_RULES =
        MessageDefinition.create(
            FILE_CRAWLER_MODULE, "CHECKING_FILE_AGAINST_CRAWL_RULES", 5, 1, 0);

    /** A message with inserts:
    	<ol>
        <li>The doc fetch URL.</li>
    	</ol> */
    public static final MessageDefinition FILE_ALLOWED =
        MessageDefinition.create(
            FILE_CRAWLER_MODULE, "FILE_ALLOWED", 5, 1, 0);

    /** A message with inserts:
    	<ol>
        <li>The doc fetch URL.</li>
        <li>The pattern that caused the rejection.</li>
    	</ol> */
    public static final MessageDefinition FILE_NOT_ALLOWED =
        MessageDefinition.create(
            FILE_CRAWLER_MODULE, "FILE_NOT_ALLOWED", 4, 2, 0);

    /** A message with inserts:
    	<ol>
        <li>The filter name.</li>
    	</ol> */
    public static final MessageDefinition FILE_NOT_ALLOWED_BY_FILTER =
        MessageDefinition.create(
            FILE_CRAWLER_MODULE, "FILE_NOT_ALLOWED_BY_FILTER", 4, 1, 0);

    /** A message with inserts:
    	<ol>
        <li>The document URL.</li>
    	</ol> */
    public static final MessageDefinition DOCUMENT_TIME_STAMP_CHANGED =
        MessageDefinition.create(
            FILE_CRAWLER_MODULE, "DOCUMENT_TIME_STAMP_CHANGED", 4, 1, 1);

    /** A message with inserts:
    	<ol>
        <li>The document URL.</li>
        <li>The exception.</li>
    	</ol> */
    public static final MessageDefinition UNABLED_TO_GET_OLD_DOC_FROM_CONTENT_STORE =
        MessageDefinition.create(
            FILE_CRAWLER_MODULE, "UNABLED_TO_GET_OLD_DOC_FROM_CONTENT_STORE", 1, 2, 1);

    /** A message with inserts:
    	<ol>
        <li>The document URL.</li>
    	</ol> */
    public static final MessageDefinition SKIPPING_OLD_DOC_REPLACE =
        MessageDefinition.create(
            FILE_CRAWLER_MODULE, "SKIPPING_OLD_DOC_REPLACE", 1, 1, 0);

    /** A message with inserts:
    	<ol>
        <li>The document URL.</li>
        <li>The exception.</li>
    	</ol> */
    public static final MessageDefinition UNABLED_TO_GET_DOCUMENT_CONTENTS =
        MessageDefinition.create(
            FILE_CRAWLER_MODULE, "UNABLED_TO_GET_DOCUMENT_CONTENTS", 1, 2, 1);

    /** A message with inserts:
    	<ol>
        <li>The document URL.</li>
        <li>The exception.</li>
    	</ol> */
    public static final MessageDefinition UNABLED_TO_REPLACE_DOCUMENT =
        MessageDefinition.create(
            FILE_CRAWLER_MODULE, "UNABLED_TO_REPLACE_DOCUMENT", 1, 2, 1);

    /** A message with inserts:
    	<ol>
        <li>The document URL.</li>
        <li>The exception.</li>
    	</ol> */
    public static final MessageDefinition UNABLED_TO_UPDATE_TIMESTAMP =
        MessageDefinition.create(
            FILE_CRAWLER_MODULE, "UNABLED_TO_UPDATE_TIMESTAMP", 1, 2, 1);

    /** A message with inserts:
    	<ol>
        <li>The document URL.</li>
    	</ol> */
    public static final MessageDefinition DOCUMENT_CONTENTS_CHANGED =
        MessageDefinition.create(
            FILE_CRAWLER_MODULE, "DOCUMENT_CONTENTS_CHANGED", 3, 1, 1);

    /** A message with inserts:
    	<ol>
        <li>The document URL.</li>
    	</ol> */
    public static final MessageDefinition DOCUMENT_CONTENTS_NOT_CHANGED_BY_CHECKSUM =
        MessageDefinition.create(
            FILE_CRAWLER_MODULE, "DOCUMENT_CONTENTS_NOT_CHANGED_BY_CHECKSUM", 4, 1, 1);

    /** A message with inserts:
    	<ol>
    	<li>The document URL.</li>
    	</ol> */
    public static final MessageDefinition DOCUMENT_CONTENTS_NOT_CHANGED_BY_TIMESTAMP =
        MessageDefinition.create(
            FILE_CRAWLER_MODULE, "DOCUMENT_CONTENTS_NOT_CHANGED_BY_TIMESTAMP", 4, 1, 1);

    /** A message with inserts:
    	<ol>
        <li>The exception.</li>
    	</ol> */
    public static final MessageDefinition UNABLED_TO_STORE_DOCUMENT =
        MessageDefinition.create(
            FILE_CRAWLER_MODULE, "UNABLED_TO_STORE_DOCUMENT", 1, 1, 1);

    /** The event definition for processing a starting point.

        <p>The inserts are:
        <ol>
        <li>The collection name.</li>
        <li>The starting point.</li>
        </ol> */
    public static final EventDefinition PROCESS_STARTING_POINT =
        EventHelper.create(
            FILE_CRAWLER_MODULE, "PROCESS_STARTING_POINT", 0,
            new String[] { "CollectionName", "StartingPoint" },
            MessageDefinition.create(
                FILE_CRAWLER_MODULE, "PROCESS_STARTING_POINT", 3, 2, 8));

    /** The event definition for incremental processing of documents.

        <p>The inserts are:
        <ol>
        <li>The collection name.</li>
        </ol> */
    public static final EventDefinition INCREMENTAL_PROCESSING =
        EventHelper.create(
            FILE_CRAWLER_MODULE, "INCREMENTAL_PROCESSING", 0,
            new String[] { "CollectionName" },
            MessageDefinition.create(
                FILE_CRAWLER_MODULE, "INCREMENTAL_PROCESSING", 3, 1, 8));

    /** The event definition for logging information about number of documents to be
        processed incrementally.

        <p>The inserts are:
        <ol>
        <li>The collection name.</li>
        <li>Number of documents to be processed.</li>
        </ol> */
    public static final EventDefinition INCREMENTAL_PROCESSING_INFORMATION =
        EventHelper.createAtomic(
            FILE_CRAWLER_MODULE, "INCREMENTAL_PROCESSING_INFORMATION", 0, 0,
            new String[] { "CollectionName", "ChangedDocCount" },
            MessageDefinition.create(
                FILE_CRAWLER_MODULE, "INCREMENTAL_PROCESSING_INFORMATION", 3, 2, 8));

    /** The event definition for logging information about the total number of processed
        documents.

        <p>The inserts are:
        <ol>
        <li>The collection name.</li>
        <li>Number of processed documents.</li>
        </ol> */
    public static final EventDefinition INCREMENTAL_TOTAL_PROCESSED_DOCUMENT_INFORMATION =
        EventHelper.createAtomic(
            FILE_CRAWLER_MODULE, "INCREMENTAL_TOTAL_PROCESSED_DOCUMENT_INFORMATION", 0, 0,
            new String[] { "CollectionName", "processedDocCount" },
            MessageDefinition.create(
                FILE_CRAWLER_MODULE, "INCREMENTAL_TOTAL_PROCESSED_DOCUMENT_INFORMATION", 3, 2, 8));

    /** The event definition for checking if any documents have been deleted.

        <p>No inserts. */
    public static final EventDefinition CHECK_FOR_DELETED_DOCUMENTS =
        EventHelper.create(
            FILE_CRAWLER_MODULE, "CHECK_FOR_DELETED_DOCUMENTS", 0,
            new String[] { },
            MessageDefinition.create(
                FILE_CRAWLER_MODULE, "CHECK_FOR_DELETED_DOCUMENTS", 3, 0, 8));

    /** The event definition for logging information about the number of files that
        have been removed.

        <p>The inserts are:
        <ol>
        <li>Number of documents to be deleted.</li>
        </ol>*/
    public static final EventDefinition CHECK_FOR_DELETED_DOCUMENTS_INFO_REMOVED_FILES =
        EventHelper.createAtomic(
            FILE_CRAWLER_MODULE, "CHECK_FOR_DELETED_DOCUMENTS_INFO_REMOVED_FILES", 0, 0,
            new String[] { "deletedDocCount" },
            MessageDefinition.create(
                FILE_CRAWLER_MODULE, "CHECK_FOR_DELETED_DOCUMENTS_INFO_REMOVED_FILES", 3, 1, 8));


    /** The event definition for logging information about the number of documents that
        have been excluded by the rules.

        <p>The inserts are:
        <ol>
        <li>Number of excluded documents.</li>
        </ol>*/
    public static final EventDefinition CHECK_FOR_DELETED_DOCUMENTS_INFO_EXCLUDED_BY_RULES =
        EventHelper.createAtomic(
            FILE_CRAWLER_MODULE, "CHECK_FOR_DELETED_DOCUMENTS_INFO_EXCLUDED_BY_RULES", 0, 0,
            new String[] { "excludedDocCount" },
            MessageDefinition.create(
                FILE_CRAWLER_MODULE, "CHECK_FOR_DELETED_DOCUMENTS_INFO_EXCLUDED_BY_RULES", 3, 1, 8));

    /** The event definition for logging the number of documents processed while
        checking for deleted documents.

        <p>The inserts are:
        <ol>
        <li>Number of processed docs</li>
        </ol>*/
    public static final EventDefinition CHECK_FOR_PROCESSED_DELETE_DOCUMENTS_INFO =
        EventHelper.createAtomic(
            FILE_CRAWLER_MODULE, "CHECK_FOR_PROCESSED_DELETE_DOCUMENTS_INFO", 0, 0,
            new String[] { "processedDocs" },
            MessageDefinition.create(
                FILE_CRAWLER_MODULE, "CHECK_FOR_PROCESSED_DELETE_DOCUMENTS_INFO", 3, 1, 8));

    /** The event definition for logging a message when no starting points are
        defined for a collection.

        <p>The inserts are:
        <ol>
        <li>The collection name.</li>
        </ol> */
    public static final EventDefinition NO_STARTING_POINTS_DEFINED =
        EventHelper.createAtomic(
            FILE_CRAWLER_MODULE, "NO_STARTING_POINTS_DEFINED", 4, 0,
            new String[] { "collectionName" },
            MessageDefinition.create(
                FILE_CRAWLER_MODULE, "NO_STARTING_POINTS_DEFINED", 3, 1, 8));

    /** The event definition for logging exceptions occurring when committing data.

        <p>The inserts are:
        <ol>
        <li>The exception.</li>
        </ol> */
    public static final EventDefinition UNABLE_TO_COMMIT =
        EventHelper.createAtomic(
            FILE_CRAWLER_MODULE, "UNABLE_TO_COMMIT", 4, 0,
            new String[] { "cause" },
            MessageDefinition.create(
                FILE_CRAWLER_MODULE, "UNABLE_TO_COMMIT", 3, 1, 8));

    /**
     * Context overload: it fetches the current LogWriter from Execution.context() on every call.
     * Callers that write many messages in a loop can fetch the writer once and use the overload
     * that takes a LogWriter instead.
     */
    public static final void logProcessFile(
        String path)
    {
        LogWriter log = Execution.context().log();

        // Delegating keeps the shouldWrite check and the insert layout in a single place, so both
        // overloads always write the same message with the same inserts.
        logProcessFile(log, path);
    }

    /**
     * Writes PROCESS_FILE with the file path as its only insert.
     */
    public static final void logProcessFile(
        LogWriter log, String path)
    {
        // The shouldWrite test comes first, so when the message is filtered out no Object array is
        // allocated and forceWrite is never reached. A null path is still placed in the array as
        // it is.
        if (log.shouldWrite(PROCESS_FILE))
            log.forceWrite(PROCESS_FILE, new Object[] { path});
    }

    /**
     * Resolves the LogWriter from the current execution context, then hands off to the explicit
     * overload below.
     */
    public static final void logPreviousDocumentExcludedByRules(
        String url)
    {
        LogWriter log = Execution.context().log();

        logPreviousDocumentExcludedByRules(log, url);
    }

    /**
     * Writes PREVIOUS_DOCUMENT_EXCLUDED_BY_RULES with the document URL as its single insert, only
     * when the writer accepts that definition.
     */
    public static final void logPreviousDocumentExcludedByRules(
        LogWriter log, String url)
    {
        if (log.shouldWrite(PREVIOUS_DOCUMENT_EXCLUDED_BY_RULES))
            log.forceWrite(PREVIOUS_DOCUMENT_EXCLUDED_BY_RULES, new Object[] { url});
    }

    /**
     * Context-lookup variant for PREVIOUS_DOCUMENT_DELETED, with the same delegation shape as the
     * helpers above.
     */
    public static final void logPreviousDocumentDeleted(
        String url)
    {
        LogWriter log = Execution.context().log();

        logPreviousDocumentDeleted(log, url);
    }

    public static final void logPreviousDocumentDeleted(
        LogWriter log, String url)
    {
        // Guarded like every log helper here: the url is wrapped in a one-element insert array
        // only after shouldWrite returns true.
        if (log.shouldWrite(PREVIOUS_DOCUMENT_DELETED))
            log.forceWrite(PREVIOUS_DOCUMENT_DELETED, new Object[] { url});
    }

    /**
     * Takes the failing path and the Throwable and forwards both to the two-insert overload.
     */
    public static final void logUrlbuilderFailed(
        String path, Throwable e)
    {
        LogWriter log = Execution.context().log();

        logUrlbuilderFailed(log, path, e);
    }

    public static final void logUrlbuilderFailed(
        LogWriter log, String path, Throwable e)
    {
        // Inserts are ordered path, then e, matching the definition's documented insert order.
        // Swapping them would put the exception in the slot the message expects for the path.
        if (log.shouldWrite(URLBUILDER_FAILED))
            log.forceWrite(URLBUILDER_FAILED, new Object[] { path, e});
    }

    /**
     * Context variant for URLBUILDER_SUCCEEDED, taking only the display URL.
     */
    public static final void logUrlbuilderSucceeded(
        String displayURL)
    {
        LogWriter log = Execution.context().log();

        logUrlbuilderSucceeded(log, displayURL);
    }

    public static final void logUrlbuilderSucceeded(
        LogWriter log, String displayURL)
    {
        // Unlike the failure message, the success message carries a single insert, the display
        // URL, and no exception.
        if (log.shouldWrite(URLBUILDER_SUCCEEDED))
            log.forceWrite(URLBUILDER_SUCCEEDED, new Object[] { displayURL});
    }

    /**
     * Context variant for UNABLE_TO_CREATE_DOCUMENT_FROM_FILE, taking the file path and the
     * Throwable.
     */
    public static final void logUnableToCreateDocumentFromFile(
        String path, Throwable e)
    {
        LogWriter log = Execution.context().log();

        logUnableToCreateDocumentFromFile(log, path, e);
    }

    public static final void logUnableToCreateDocumentFromFile(
        LogWriter log, String path, Throwable e)
    {
        // Same path-then-exception insert layout as URLBUILDER_FAILED, written only when the
        // writer accepts the definition.
        if (log.shouldWrite(UNABLE_TO_CREATE_DOCUMENT_FROM_FILE))
            log.forceWrite(UNABLE_TO_CREATE_DOCUMENT_FROM_FILE, new Object[] { path, e});
    }

    /**
     * URL-creation failure has two separate definitions. This pair writes
     * UNABLE_TO_CREATE_URL_FROM_FILE and the next pair writes the _IO one, with identical inserts,
     * so the caller chooses the message by which method it calls.
     */
    public static final void logUnableToCreateUrlFromFile(
        String path, Throwable e)
    {
        LogWriter log = Execution.context().log();

        logUnableToCreateUrlFromFile(log, path, e);
    }

    public static final void logUnableToCreateUrlFromFile(
        LogWriter log, String path, Throwable e)
    {
        // Builds the two-element array of path and e only after the shouldWrite check passes.
        if (log.shouldWrite(UNABLE_TO_CREATE_URL_FROM_FILE))
            log.forceWrite(UNABLE_TO_CREATE_URL_FROM_FILE, new Object[] { path, e});
    }

    /**
     * Writes the _IO definition rather than UNABLE_TO_CREATE_URL_FROM_FILE; the parameters are the
     * same as the pair above.
     */
    public static final void logUnableToCreateUrlFromFileIo(
        String path, Throwable e)
    {
        LogWriter log = Execution.context().log();

        logUnableToCreateUrlFromFileIo(log, path, e);
    }

    public static final void logUnableToCreateUrlFromFileIo(
        LogWriter log, String path, Throwable e)
    {
        // Insert order is path, then the Throwable, as in the other URL-failure helpers.
        if (log.shouldWrite(UNABLE_TO_CREATE_URL_FROM_FILE_IO))
            log.forceWrite(UNABLE_TO_CREATE_URL_FROM_FILE_IO, new Object[] { path, e});
    }

    /**
     * The first insert here is the doc fetch URL string, not a file path. The exception follows
     * it.
     */
    public static final void logBadDocFetchUrl(
        String docFetchURL, Throwable e)
    {
        LogWriter log = Execution.context().log();

        logBadDocFetchUrl(log, docFetchURL, e);
    }

    public static final void logBadDocFetchUrl(
        LogWriter log, String docFetchURL, Throwable e)
    {
        // Writes BAD_DOC_FETCH_URL with docFetchURL then e, in the order the definition lists its
        // inserts.
        if (log.shouldWrite(BAD_DOC_FETCH_URL))
            log.forceWrite(BAD_DOC_FETCH_URL, new Object[] { docFetchURL, e});
    }

    /**
     * Context variant for ERROR_GETTING_FILE_FROM_FETCH_URL.
     */
    public static final void logErrorGettingFileFromFetchUrl(
        String docFetchURL, Throwable e)
    {
        LogWriter log = Execution.context().log();

        logErrorGettingFileFromFetchUrl(log, docFetchURL, e);
    }

    public static final void logErrorGettingFileFromFetchUrl(
        LogWriter log, String docFetchURL, Throwable e)
    {
        // Same fetch-URL-then-exception layout as BAD_DOC_FETCH_URL, under a different definition.
        if (log.shouldWrite(ERROR_GETTING_FILE_FROM_FETCH_URL))
            log.forceWrite(ERROR_GETTING_FILE_FROM_FETCH_URL, new Object[] { docFetchURL, e});
    }

    /**
     * Context variant for ERROR_UPDATED_DOC_AS_DELETED, taking the fetch URL and the exception.
     */
    public static final void logErrorUpdatedDocAsDeleted(
        String docFetchURL, Throwable e)
    {
        LogWriter log = Execution.context().log();

        logErrorUpdatedDocAsDeleted(log, docFetchURL, e);
    }

    public static final void logErrorUpdatedDocAsDeleted(
        LogWriter log, String docFetchURL, Throwable e)
    {
        // Only the definition differs from the neighbouring fetch-URL helpers. The inserts are
        // again docFetchURL, then e.
        if (log.shouldWrite(ERROR_UPDATED_DOC_AS_DELETED))
            log.forceWrite(ERROR_UPDATED_DOC_AS_DELETED, new Object[] { docFetchURL, e});
    }

    /**
     * Context variant for ALREADY_PROCESSED_DOCUMENT, which takes only the fetch URL.
     */
    public static final void logAlreadyProcessedDocument(
        String docFetchURL)
    {
        LogWriter log = Execution.context().log();

        logAlreadyProcessedDocument(log, docFetchURL);
    }

    public static final void logAlreadyProcessedDocument(
        LogWriter log, String docFetchURL)
    {
        // One-element insert array holding the doc fetch URL.
        if (log.shouldWrite(ALREADY_PROCESSED_DOCUMENT))
            log.forceWrite(ALREADY_PROCESSED_DOCUMENT, new Object[] { docFetchURL});
    }

    /**
     * The docURL parameter fills the definition's single URL insert for
     * CHECKING_FILE_AGAINST_CRAWL_RULES.
     */
    public static final void logCheckingFileAgainstCrawlRules(
        String docURL)
    {
        LogWriter log = Execution.context().log();

        logCheckingFileAgainstCrawlRules(log, docURL);
    }

    public static final void logCheckingFileAgainstCrawlRules(
        LogWriter log, String docURL)
    {
        // Skips all work when the writer does not accept CHECKING_FILE_AGAINST_CRAWL_RULES.
        if (log.shouldWrite(CHECKING_FILE_AGAINST_CRAWL_RULES))
            log.forceWrite(CHECKING_FILE_AGAINST_CRAWL_RULES, new Object[] { docURL});
    }

    /**
     * Context variant for FILE_ALLOWED, taking the document URL.
     */
    public static final void logFileAllowed(
        String docURL)
    {
        LogWriter log = Execution.context().log();

        logFileAllowed(log, docURL);
    }

    public static final void logFileAllowed(
        LogWriter log, String docURL)
    {
        // Writes FILE_ALLOWED with docURL as its only insert.
        if (log.shouldWrite(FILE_ALLOWED))
            log.forceWrite(FILE_ALLOWED, new Object[] { docURL});
    }

    /**
     * Takes two strings: the document URL and the pattern that rejected it. Both are passed on in
     * that order.
     */
    public static final void logFileNotAllowed(
        String docURL, String rejectPattern)
    {
        LogWriter log = Execution.context().log();

        logFileNotAllowed(log, docURL, rejectPattern);
    }

    public static final void logFileNotAllowed(
        LogWriter log, String docURL, String rejectPattern)
    {
        // The rejecting pattern is the second insert. Reversing the arguments would swap URL and
        // pattern in the written message.
        if (log.shouldWrite(FILE_NOT_ALLOWED))
            log.forceWrite(FILE_NOT_ALLOWED, new Object[] { docURL, rejectPattern});
    }

    /**
     * Context variant for FILE_NOT_ALLOWED_BY_FILTER. Its single String argument is named clazz.
     */
    public static final void logFileNotAllowedByFilter(
        String clazz)
    {
        LogWriter log = Execution.context().log();

        logFileNotAllowedByFilter(log, clazz);
    }

    public static final void logFileNotAllowedByFilter(
        LogWriter log, String clazz)
    {
        // clazz is written as the only insert, and nothing here checks or converts it before it
        // goes into the array.
        if (log.shouldWrite(FILE_NOT_ALLOWED_BY_FILTER))
            log.forceWrite(FILE_NOT_ALLOWED_BY_FILTER, new Object[] { clazz});
    }

    /**
     * Context variant for DOCUMENT_TIME_STAMP_CHANGED, taking the document URL.
     */
    public static final void logDocumentTimeStampChanged(
        String docURL)
    {
        LogWriter log = Execution.context().log();

        logDocumentTimeStampChanged(log, docURL);
    }

    public static final void logDocumentTimeStampChanged(
        LogWriter log, String docURL)
    {
        // Writes DOCUMENT_TIME_STAMP_CHANGED with docURL as its single insert.
        if (log.shouldWrite(DOCUMENT_TIME_STAMP_CHANGED))
            log.forceWrite(DOCUMENT_TIME_STAMP_CHANGED, new Object[] { docURL});
    }

    /**
     * Takes the fetch URL and the Throwable describing why the old document could not be read.
     */
    public static final void logUnabledToGetOldDocFromContentStore(
        String docFetchURL, Throwable e)
    {
        LogWriter log = Execution.context().log();

        logUnabledToGetOldDocFromContentStore(log, docFetchURL, e);
    }

    public static final void logUnabledToGetOldDocFromContentStore(
        LogWriter log, String docFetchURL, Throwable e)
    {
        // Inserts are docFetchURL, then e, built only after shouldWrite accepts
        // UNABLED_TO_GET_OLD_DOC_FROM_CONTENT_STORE.
        if (log.shouldWrite(UNABLED_TO_GET_OLD_DOC_FROM_CONTENT_STORE))
            log.forceWrite(UNABLED_TO_GET_OLD_DOC_FROM_CONTENT_STORE, new Object[] { docFetchURL, e});
    }

    /**
     * Context variant for SKIPPING_OLD_DOC_REPLACE, taking the document URL.
     */
    public static final void logSkippingOldDocReplace(
        String docURL)
    {
        LogWriter log = Execution.context().log();

        logSkippingOldDocReplace(log, docURL);
    }

    public static final void logSkippingOldDocReplace(
        LogWriter log, String docURL)
    {
        // Writes SKIPPING_OLD_DOC_REPLACE with a single URL insert and no exception.
        if (log.shouldWrite(SKIPPING_OLD_DOC_REPLACE))
            log.forceWrite(SKIPPING_OLD_DOC_REPLACE, new Object[] { docURL});
    }

    /**
     * Context variant for UNABLED_TO_GET_DOCUMENT_CONTENTS, taking the URL and the Throwable.
     */
    public static final void logUnabledToGetDocumentContents(
        String docURL, Throwable e)
    {
        LogWriter log = Execution.context().log();

        logUnabledToGetDocumentContents(log, docURL, e);
    }

    public static final void logUnabledToGetDocumentContents(
        LogWriter log, String docURL, Throwable e)
    {
        // Two inserts, docURL then e, matching the definition's documented order.
        if (log.shouldWrite(UNABLED_TO_GET_DOCUMENT_CONTENTS))
            log.forceWrite(UNABLED_TO_GET_DOCUMENT_CONTENTS, new Object[] { docURL, e});
    }

    /**
     * Context variant for UNABLED_TO_REPLACE_DOCUMENT.
     */
    public static final void logUnabledToReplaceDocument(
        String docFetchURL, Throwable e)
    {
        LogWriter log = Execution.context().log();

        logUnabledToReplaceDocument(log, docFetchURL, e);
    }

    public static final void logUnabledToReplaceDocument(
        LogWriter log, String docFetchURL, Throwable e)
    {
        // Inserts are docFetchURL, then e, as with the other failure helpers that take a URL.
        if (log.shouldWrite(UNABLED_TO_REPLACE_DOCUMENT))
            log.forceWrite(UNABLED_TO_REPLACE_DOCUMENT, new Object[] { docFetchURL, e});
    }

    /**
     * Context variant for UNABLED_TO_UPDATE_TIMESTAMP, taking the URL and the exception.
     */
    public static final void logUnabledToUpdateTimestamp(
        String docFetchURL, Throwable e)
    {
        LogWriter log = Execution.context().log();

        logUnabledToUpdateTimestamp(log, docFetchURL, e);
    }

    public static final void logUnabledToUpdateTimestamp(
        LogWriter log, String docFetchURL, Throwable e)
    {
        // Writes UNABLED_TO_UPDATE_TIMESTAMP only if the writer accepts it, with the fetch URL
        // first and the exception second.
        if (log.shouldWrite(UNABLED_TO_UPDATE_TIMESTAMP))
            log.forceWrite(UNABLED_TO_UPDATE_TIMESTAMP, new Object[] { docFetchURL, e});
    }

    /**
     * Context variant for DOCUMENT_CONTENTS_CHANGED.
     */
    public static final void logDocumentContentsChanged(
        String docFetchURL)
    {
        LogWriter log = Execution.context().log();

        logDocumentContentsChanged(log, docFetchURL);
    }

    public static final void logDocumentContentsChanged(
        LogWriter log, String docFetchURL)
    {
        // Single-insert write of the fetch URL under DOCUMENT_CONTENTS_CHANGED.
        if (log.shouldWrite(DOCUMENT_CONTENTS_CHANGED))
            log.forceWrite(DOCUMENT_CONTENTS_CHANGED, new Object[] { docFetchURL});
    }

    /**
     * Checksum and timestamp each have their own not-changed definition, so the log shows which
     * comparison judged the contents unchanged. This pair writes the checksum one.
     */
    public static final void logDocumentContentsNotChangedByChecksum(
        String docFetchURL)
    {
        LogWriter log = Execution.context().log();

        logDocumentContentsNotChangedByChecksum(log, docFetchURL);
    }

    public static final void logDocumentContentsNotChangedByChecksum(
        LogWriter log, String docFetchURL)
    {
        // Writes DOCUMENT_CONTENTS_NOT_CHANGED_BY_CHECKSUM with the fetch URL as its only insert.
        if (log.shouldWrite(DOCUMENT_CONTENTS_NOT_CHANGED_BY_CHECKSUM))
            log.forceWrite(DOCUMENT_CONTENTS_NOT_CHANGED_BY_CHECKSUM, new Object[] { docFetchURL});
    }


    /**
     * Timestamp counterpart of the checksum pair above, with the same single URL argument.
     */
    public static final void logDocumentContentsNotChangedByTimestamp(
        String docFetchURL)
    {
        LogWriter log = Execution.context().log();

        logDocumentContentsNotChangedByTimestamp(log, docFetchURL);
    }

    public static final void logDocumentContentsNotChangedByTimestamp(
        LogWriter log, String docFetchURL)
    {
        // Writes DOCUMENT_CONTENTS_NOT_CHANGED_BY_TIMESTAMP with the fetch URL as its only insert.
        if (log.shouldWrite(DOCUMENT_CONTENTS_NOT_CHANGED_BY_TIMESTAMP))
            log.forceWrite(DOCUMENT_CONTENTS_NOT_CHANGED_BY_TIMESTAMP, new Object[] { docFetchURL});
    }


    /**
     * The only log helper whose sole insert is a Throwable. No URL or path is passed.
     */
    public static final void logUnabledToStoreDocument(
        Throwable e)
    {
        LogWriter log = Execution.context().log();

        logUnabledToStoreDocument(log, e);
    }

    public static final void logUnabledToStoreDocument(
        LogWriter log, Throwable e)
    {
        // The insert array holds just e, matching the one insert documented for
        // UNABLED_TO_STORE_DOCUMENT.
        if (log.shouldWrite(UNABLED_TO_STORE_DOCUMENT))
            log.forceWrite(UNABLED_TO_STORE_DOCUMENT, new Object[] { e});
    }


    // event helpers methods


    public static final EventInstance startProcessStartingPoint(
        String collectionName, String collectionPath)
    {
        // Looks up the EventManager from Execution.context() on every call, the same way the log
        // helpers look up their writer.
        EventManager eventManager = Execution.context().eventManager();

        // collectionPath is passed through unchanged and becomes the StartingPoint insert of the
        // event.
        return startProcessStartingPoint(
            eventManager, collectionName, collectionPath);
    }

    /**
     * Starts PROCESS_STARTING_POINT and returns its EventInstance. That instance is what endEvent
     * expects when the work is finished.
     */
    public static final EventInstance startProcessStartingPoint(
        EventManager eventManager, String collectionName, String collectionPath)
    {
        // Array order follows the definition's insert names, CollectionName then StartingPoint.
        // The collectionPath argument fills the second slot.
        return eventManager.start(PROCESS_STARTING_POINT, new Object[] {
            collectionName, collectionPath });
    }


    /**
     * Context variant that starts INCREMENTAL_PROCESSING for one collection.
     */
    public static final EventInstance startIncrementalProcessing(
        String collectionName)
    {
        EventManager eventManager = Execution.context().eventManager();

        return startIncrementalProcessing(eventManager, collectionName);
    }


    public static final EventInstance startIncrementalProcessing(
        EventManager eventManager, String collectionName)
    {
        // One-element array matching the single CollectionName insert name. The returned instance
        // can later be passed to endEvent.
        return eventManager.start(INCREMENTAL_PROCESSING, new Object[] {
            collectionName });
    }


    /**
     * Calls record rather than start. Its definition was built with createAtomic, unlike the ones
     * used by the start helpers.
     */
    public static final EventInstance recordIncrementalProcessingInformation(
        String collectionName, long changedDocCount)
    {
        EventManager eventManager = Execution.context().eventManager();

        return recordIncrementalProcessingInformation(
            eventManager, collectionName, changedDocCount);
    }

    public static final EventInstance recordIncrementalProcessingInformation(
        EventManager eventManager, String collectionName, long changedDocCount)
    {
        // The primitive count is boxed with new Long so it fits the Object insert array. For
        // example, 42 changed documents goes into the ChangedDocCount slot as a Long with value
        // 42.
        return eventManager.record(INCREMENTAL_PROCESSING_INFORMATION, new Object[] {
            collectionName, new Long(changedDocCount) });
    }

    /**
     * Context variant that records the total processed count for a collection.
     */
    public static final EventInstance recordIncrementalTotalProcessedDocumentInformation(
        String collectionName, long processedDocCount)
    {
        EventManager eventManager = Execution.context().eventManager();

        return recordIncrementalTotalProcessedDocumentInformation(
            eventManager, collectionName, processedDocCount);
    }

    public static final EventInstance recordIncrementalTotalProcessedDocumentInformation(
        EventManager eventManager, String collectionName, long processedDocCount)
    {
        // Inserts are the collection name, then the boxed count, matching CollectionName and
        // processedDocCount in the definition.
        return eventManager.record(INCREMENTAL_TOTAL_PROCESSED_DOCUMENT_INFORMATION, new Object[] {
            collectionName, new Long(processedDocCount) });
    }


    /**
     * Context variant that starts CHECK_FOR_DELETED_DOCUMENTS, which takes no arguments besides
     * the looked-up manager.
     */
    public static final EventInstance startCheckForDeletedDocuments()
    {
        EventManager eventManager = Execution.context().eventManager();

        return startCheckForDeletedDocuments(eventManager);
    }

    public static final EventInstance startCheckForDeletedDocuments(
        EventManager eventManager)
    {
        // The empty insert array matches the empty insert-name list given to
        // CHECK_FOR_DELETED_DOCUMENTS.
        return eventManager.start(CHECK_FOR_DELETED_DOCUMENTS, new Object[] { });
    }


    /**
     * Context variant that records how many documents are to be deleted.
     */
    public static final EventInstance recordCheckForDeletedDocumentsInfoRemovedFiles(
        long deletedDocCount)
    {
        EventManager eventManager = Execution.context().eventManager();

        return recordCheckForDeletedDocumentsInfoRemovedFiles(
            eventManager, deletedDocCount);
    }

    public static final EventInstance recordCheckForDeletedDocumentsInfoRemovedFiles(
        EventManager eventManager, long deletedDocCount)
    {
        // Boxes deletedDocCount into the only insert slot. For example, a count of 0 is recorded
        // as a Long with value 0.
        return eventManager.record(CHECK_FOR_DELETED_DOCUMENTS_INFO_REMOVED_FILES, new Object[] {
            new Long(deletedDocCount) });
    }

    /**
     * Context variant that records the number of documents excluded by the rules.
     */
    public static final EventInstance recordCheckForDeletedDocumentsInfoExcludedByRules(
        long excludedDocCount)
    {
        EventManager eventManager = Execution.context().eventManager();

        return recordCheckForDeletedDocumentsInfoExcludedByRules(
            eventManager, excludedDocCount);
    }

    public static final EventInstance recordCheckForDeletedDocumentsInfoExcludedByRules(
        EventManager eventManager, long excludedDocCount)
    {
        // A single boxed Long fills the excludedDocCount insert.
        return eventManager.record(CHECK_FOR_DELETED_DOCUMENTS_INFO_EXCLUDED_BY_RULES, new Object[] {
            new Long(excludedDocCount) });
    }

    /**
     * Context variant that records the number of documents processed during the deletion check.
     */
    public static final EventInstance recordCheckForProcessedDeleteDocumentsInfo(
        long processedDocs)
    {
        EventManager eventManager = Execution.context().eventManager();

        return recordCheckForProcessedDeleteDocumentsInfo(
            eventManager, processedDocs);
    }

    public static final EventInstance recordCheckForProcessedDeleteDocumentsInfo(
        EventManager eventManager, long processedDocs)
    {
        // Boxes processedDocs into the definition's one processedDocs insert.
        return eventManager.record(CHECK_FOR_PROCESSED_DELETE_DOCUMENTS_INFO, new Object[] {
            new Long(processedDocs) });
    }

    /**
     * Context variant that records NO_STARTING_POINTS_DEFINED for the named collection.
     */
    public static final EventInstance recordNoStartingPointsDefined(
        String collectionName)
    {
        EventManager eventManager = Execution.context().eventManager();

        return recordNoStartingPointsDefined(eventManager, collectionName);
    }

    public static final EventInstance recordNoStartingPointsDefined(
        EventManager eventManager, String collectionName)
    {
        // Records the event with the collection name as its only insert and returns whatever
        // record returns.
        return eventManager.record(NO_STARTING_POINTS_DEFINED, new Object[] {
            collectionName });
    }


    /**
     * Context variant for UNABLE_TO_COMMIT, taking the Throwable that caused the failure.
     */
    public static final EventInstance recordUnableToCommit(
        Throwable cause)
    {
        EventManager eventManager = Execution.context().eventManager();

        return recordUnableToCommit(eventManager, cause);
    }

    public static final EventInstance recordUnableToCommit(
        EventManager eventManager, Throwable cause)
    {
        // The cause is passed as the single insert, matching the definition's one insert name.
        return eventManager.record(UNABLE_TO_COMMIT, new Object[] {
            cause });
    }


    /**
     * Ends an event through the context's EventManager. The argument is an instance such as one
     * returned by a start helper in this class.
     */
    public static void endEvent(
        EventInstance eventInstance)
    {
        EventManager eventManager = Execution.context().eventManager();

        endEvent(eventManager, eventInstance);
    }

    /**
     * Explicit-manager overload. This is where every endEvent call arrives, whichever overload the
     * caller used.
     */
    public static void endEvent(
        EventManager eventManager, EventInstance eventInstance)
    {
        // Passes the instance straight to EventManager.end, with no check here for null or for
        // whether the instance was already ended.
        eventManager.end(eventInstance);
    }

}
