/*
 * Declares the analytics module's log messages and ETL events as static definitions, and wraps
 * each one in static helpers that build the argument array and pass it to a logger or event
 * manager. Message definitions are written through LogWriter only after shouldWrite approves them.
 * Events built with EventHelper.create are opened by start methods, which return the EventInstance
 * that endEvent later closes. Events built with createAtomic are logged in one step by record
 * methods. Every helper has an overload that gets its LogWriter or EventManager from
 * Execution.context() and one that takes it explicitly, and the first delegates to the second.
 */
package com.renrevia.analytics;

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
 *
 * <p>
 * Defines Analytics events
 *
 */
public class AnalyticsEvents implements MessageConstants, EventConstants {
    static private final String __ident = "$Revision: 13733 $";

    /**
     * Module name passed as the first argument to every MessageDefinition.create,
     * EventHelper.create and EventHelper.createAtomic call below, so all of these definitions are
     * registered under one module key.
     */
    static private final String ANALYTICS_MODULE = "com.renrevia.analytics";

    /**
     * Plain log messages with no start or end; each is written by a matching log helper pair
     * below. The string key repeats the field name. The middle number is 0 for the three index
     * messages, which are written with an empty array, and 2 for the others, whose helpers each
     * pass two values.
     */
    static public final MessageDefinition
        ETL_DROP_INDEX = MessageDefinition.create(ANALYTICS_MODULE,
            "ETL_DROP_INDEX", 3, 0, 0),
        ETL_CREATE_INDEX_BEFORE = MessageDefinition.create(ANALYTICS_MODULE,
            "ETL_CREATE_INDEX_BEFORE", 3, 0, 0),
        ETL_CREATE_INDEX = MessageDefinition.create(ANALYTICS_MODULE,
            "ETL_CREATE_INDEX", 3, 0, 0),
        ETL_PROCESS_LOG_ENTRY = MessageDefinition.create(ANALYTICS_MODULE,
            "ETL_PROCESS_LOG_ENTRY", 3, 2, 0),
        ETL_AVERAGE_PER_REQ = MessageDefinition.create(ANALYTICS_MODULE,
            "ETL_AVERAGE_PER_REQ", 3, 2, 0),
        ETL_QUERY_TIME = MessageDefinition.create(ANALYTICS_MODULE,
            "ETL_QUERY_TIME", 3, 2, 0),
        ETL_REPORT_LABELS = MessageDefinition.create(ANALYTICS_MODULE,
            "ETL_REPORT_LABELS", 3, 2, 0);

    /**
     * Event definitions, each with a key equal to the field name, an array of parameter names and
     * its own message definition. In every definition here, the middle number given to
     * MessageDefinition.create equals the length of the name array beside it. Each definition made
     * with create is used only by a start helper. Each one made with createAtomic is used only by
     * a record helper. The helpers pass values in the same order as the names, so reordering a
     * name array means reordering the matching helper's array.
     */
    static public final EventDefinition
        ETL_LOAD_LOG_FILES_TO_ODS = EventHelper.create(ANALYTICS_MODULE,
            "ETL_LOAD_LOG_FILES_TO_ODS", 0,
            new String[] {
                "LogFilesDirectory",
                "NumberOfLogFiles"
            },
            MessageDefinition.create(ANALYTICS_MODULE,
            "ETL_LOAD_LOG_FILES_TO_ODS", 3, 2, 8)),
        ETL_LOAD_LOG_FILE_TO_ODS = EventHelper.create(ANALYTICS_MODULE,
            "ETL_LOAD_LOG_FILE_TO_ODS", 0,
            new String[] {
                "LogFileName",
                "creationTime",
                "JVMID",
                "Sequence"
            },
            MessageDefinition.create(ANALYTICS_MODULE,
            "ETL_LOAD_LOG_FILE_TO_ODS", 3, 4, 8)),
        ETL_LOAD_LOG_FILE_COPY_TO_ARCHIVE = EventHelper.create(ANALYTICS_MODULE,
            "ETL_LOAD_LOG_FILE_COPY_TO_ARCHIVE", 0,
            new String[] {
                "LogFileName",
                "ArchiveFileName"
            },
            MessageDefinition.create(ANALYTICS_MODULE,
            "ETL_LOAD_LOG_FILE_COPY_TO_ARCHIVE", 3, 2, 8)),
        ETL_LOAD_LOG_FILE_COPY_TO_ARCHIVE_FAILED = EventHelper.createAtomic(ANALYTICS_MODULE,
            "ETL_LOAD_LOG_FILE_COPY_TO_ARCHIVE_FAILED", 4, 0,
            new String[] {
                "LogFileName",
                "Cause"
            },
            MessageDefinition.create(ANALYTICS_MODULE,
            "ETL_LOAD_LOG_FILE_COPY_TO_ARCHIVE_FAILED", 3, 2, 8)),
        ETL_LOAD_FAILED = EventHelper.createAtomic(ANALYTICS_MODULE,
            "ETL_LOAD_FAILED", 4, 0,
            new String[] {
            },
            MessageDefinition.create(ANALYTICS_MODULE,
            "ETL_LOAD_FAILED", 3, 0, 8)),
        ETL_SAVING_SEQUENCE = EventHelper.create(ANALYTICS_MODULE,
            "ETL_SAVING_SEQUENCE", 0,
            new String[] {
            },
            MessageDefinition.create(ANALYTICS_MODULE,
            "ETL_SAVING_SEQUENCE", 3, 0, 8)),
        ETL_SAVING_SEQUENCE_FAIL = EventHelper.createAtomic(ANALYTICS_MODULE,
            "ETL_SAVING_SEQUENCE_FAIL", 4, 0,
            new String[] {
            },
            MessageDefinition.create(ANALYTICS_MODULE,
            "ETL_SAVING_SEQUENCE_FAIL", 3, 0, 8)),
        ETL_TRANSFORM_TO_STAR = EventHelper.create(ANALYTICS_MODULE,
            "ETL_TRANSFORM_TO_STAR", 0,
            new String[] {
            },
            MessageDefinition.create(ANALYTICS_MODULE,
            "ETL_TRANSFORM_TO_STAR", 3, 0, 8)),
        ETL_PROCESS_LABELS = EventHelper.create(ANALYTICS_MODULE,
            "ETL_PROCESS_LABELS", 0,
            new String[] {
            },
            MessageDefinition.create(ANALYTICS_MODULE,
            "ETL_PROCESS_LABELS", 3, 0, 8)),
        ETL_APPLY_CONFIG_CHANGES = EventHelper.create(ANALYTICS_MODULE,
            "ETL_APPLY_CONFIG_CHANGES", 0,
            new String[] {
            },
            MessageDefinition.create(ANALYTICS_MODULE,
            "ETL_APPLY_CONFIG_CHANGES", 3, 0, 8)),
        ETL_CALL_TRANSFORM_STORED_PROCEDURE = EventHelper.create(ANALYTICS_MODULE,
            "ETL_CALL_TRANSFORM_STORED_PROCEDURE", 0,
            new String[] {
            },
            MessageDefinition.create(ANALYTICS_MODULE,
            "ETL_CALL_TRANSFORM_STORED_PROCEDURE", 3, 0, 8)),
        ETL_TRANSFORM_FAILED = EventHelper.createAtomic(ANALYTICS_MODULE,
            "ETL_TRANSFORM_FAILED", 4, 0,
            new String[] {
            },
            MessageDefinition.create(ANALYTICS_MODULE,
            "ETL_TRANSFORM_FAILED", 3, 0, 8)),
        ETL_LOAD_REQUEST = EventHelper.create(ANALYTICS_MODULE,
            "ETL_LOAD_REQUEST", 0,
            new String[] {
                "RequestId",
                "RequestType",
                "ProcessedSoFar"
            },
            MessageDefinition.create(ANALYTICS_MODULE,
            "ETL_LOAD_REQUEST", 3, 3, 8)),
        ETL_QUESTION = EventHelper.create(ANALYTICS_MODULE,
            "ETL_QUESTION", 0,
            new String[] {
                "Question"
            },
            MessageDefinition.create(ANALYTICS_MODULE,
            "ETL_QUESTION", 3, 1, 8)),
        ETL_RATING = EventHelper.create(ANALYTICS_MODULE,
            "ETL_RATING", 0,
            new String[] {
                "Rating",
                "Comment"
            },
            MessageDefinition.create(ANALYTICS_MODULE,
            "ETL_RATING", 3, 2, 8)),
        ETL_ITEM_LOADED = EventHelper.createAtomic(ANALYTICS_MODULE,
            "ETL_ITEM_LOADED", 0, 0,
            new String[] {
                "Type",
                "Details"
            },
            MessageDefinition.create(ANALYTICS_MODULE,
            "ETL_ITEM_LOADED", 3, 2, 8)),
        FAILED_ETL_ITEM_LOADED = EventHelper.createAtomic(ANALYTICS_MODULE,
            "FAILED_ETL_ITEM_LOADED", 4, 0,
            new String[] {
                "Type",
                "Details",
                "Cause",
                "FailedCount",
                "OutOfTotal"
            },
            MessageDefinition.create(ANALYTICS_MODULE,
            "FAILED_ETL_ITEM_LOADED", 3, 5, 8)),
        ETL_LOAD_QUESTION_FAILED = EventHelper.createAtomic(ANALYTICS_MODULE,
            "ETL_LOAD_QUESTION_FAILED", 1, 0,
            new String[] {
                "Question",
                "FailedCount",
                "OutOfTotal"
            },
            MessageDefinition.create(ANALYTICS_MODULE,
            "ETL_LOAD_QUESTION_FAILED", 3, 3, 8)),
        ETL_LOAD_RATING_FAILED = EventHelper.createAtomic(ANALYTICS_MODULE,
            "ETL_LOAD_RATING_FAILED", 1, 0,
            new String[] {
                "FailedCount",
                "OutOfTotal"
            },
            MessageDefinition.create(ANALYTICS_MODULE,
            "ETL_LOAD_RATING_FAILED", 3, 2, 8)),
        ETL_LOAD_CLICKTHROUGH_FAILED = EventHelper.createAtomic(ANALYTICS_MODULE,
            "ETL_LOAD_CLICKTHROUGH_FAILED", 1, 0,
            new String[] {
                "FailedCount",
                "OutOfTotal"
            },
            MessageDefinition.create(ANALYTICS_MODULE,
            "ETL_LOAD_CLICKTHROUGH_FAILED", 3, 2, 8)),
        ETL_TASK_INTERRUPTED = EventHelper.createAtomic(ANALYTICS_MODULE,
            "ETL_TASK_INTERRUPTED", 4, 0,
            new String[] {
            },
            MessageDefinition.create(ANALYTICS_MODULE,
            "ETL_TASK_INTERRUPTED", 3, 0, 8)),
        ETL_NO_MESSAGES = EventHelper.createAtomic(ANALYTICS_MODULE,
            "ETL_NO_MESSAGES", 0, 0,
            new String[] {
                "LogFileName"
            },
            MessageDefinition.create(ANALYTICS_MODULE,
            "ETL_NO_MESSAGES", 3, 1, 8)),
        ETL_UNKNOWN_ROOT_CONCEPT = EventHelper.createAtomic(ANALYTICS_MODULE,
            "ETL_UNKNOWN_ROOT_CONCEPT", 1, 0,
            new String[] {
                "ConceptName"
            },
            MessageDefinition.create(ANALYTICS_MODULE,
            "ETL_UNKNOWN_ROOT_CONCEPT", 3, 1, 8)),
        ETL_POST_UPDATE_RESPONSE_TABLE = EventHelper.create(ANALYTICS_MODULE,
            "ETL_POST_UPDATE_RESPONSE_TABLE", 0,
            new String[] {
                "tableName",
                "maxActivityID"
            },
            MessageDefinition.create(ANALYTICS_MODULE,
            "ETL_POST_UPDATE_RESPONSE_TABLE", 3, 2, 8)),
        ETL_ARCHIVE = EventHelper.create(ANALYTICS_MODULE,
            "ETL_ARCHIVE", 0,
            new String[] {
                "message"
            },
            MessageDefinition.create(ANALYTICS_MODULE,
            "ETL_ARCHIVE", 3, 1, 8));

    static {
        // Runs once at class initialisation, before any helper here can be called. It passes
        // EventHelper the same class name string that recordEtlTaskInterrupted later gives to
        // EventHelper.createException.
        EventHelper.getClass("com.renrevia.scheduler.job.TaskInterruptError");
    }

    /**
     * Looks up the LogWriter of the current execution context on each call, so it writes to
     * whichever context is active on the calling thread at that moment.
     */
    static public final void logEtlDropIndex() {
        LogWriter log =  Execution.context().log();
        logEtlDropIndex(log);
    }

    /**
     * Overload for callers that already hold a LogWriter, which avoids the context lookup; a null
     * log fails with NullPointerException on the shouldWrite call.
     */
    static public final void logEtlDropIndex(LogWriter log) {
        // Checking shouldWrite first means the argument array is only allocated when the message
        // will actually be written; forceWrite is then called without a second check.
        if (log.shouldWrite(ETL_DROP_INDEX)) {
            // The message takes no parameters, so an empty array is passed rather than null.
            log.forceWrite(ETL_DROP_INDEX, new Object[0]);
        }
    }

    /**
     * Context-resolving form of the message written before index creation; it differs from
     * logEtlCreateIndex only in the definition used.
     */
    static public final void logEtlCreateIndexBefore() {
        LogWriter log =  Execution.context().log();
        logEtlCreateIndexBefore(log);
    }

    /**
     * Same guard-then-forceWrite pattern as the drop-index writer, keyed on
     * ETL_CREATE_INDEX_BEFORE.
     */
    static public final void logEtlCreateIndexBefore(LogWriter log) {
        if (log.shouldWrite(ETL_CREATE_INDEX_BEFORE)) {
            log.forceWrite(ETL_CREATE_INDEX_BEFORE, new Object[0]);
        }
    }

    /**
     * Resolves the context logger, then delegates to the explicit overload.
     */
    static public final void logEtlCreateIndex() {
        LogWriter log =  Execution.context().log();
        logEtlCreateIndex(log);
    }

    /**
     * Writes ETL_CREATE_INDEX with no parameters when the logger accepts it.
     */
    static public final void logEtlCreateIndex(LogWriter log) {
        if (log.shouldWrite(ETL_CREATE_INDEX)) {
            log.forceWrite(ETL_CREATE_INDEX, new Object[0]);
        }
    }

    /**
     * Takes the request and cookie text of one log entry and forwards them to the explicit
     * overload unchanged.
     */
    static public final void logEtlProcessLogEntry(String requestData, String cookieData) {
        LogWriter log =  Execution.context().log();
        logEtlProcessLogEntry(log, requestData, cookieData);
    }

    /**
     * Both strings go into the array as given, including null, so formatting of missing values is
     * left to the logger.
     */
    static public final void logEtlProcessLogEntry(LogWriter log, String requestData, String cookieData) {
        if (log.shouldWrite(ETL_PROCESS_LOG_ENTRY)) {
            // Order matters: requestData fills the first slot and cookieData the second.
            log.forceWrite(ETL_PROCESS_LOG_ENTRY, new Object[] {requestData, cookieData});
        }
    }

    /**
     * Reports a running count and an average as ints; boxing happens only in the explicit overload
     * and only when the message is written.
     */
    static public final void logEtlAveragePerReq(int processedSoFar, int average) {
        LogWriter log =  Execution.context().log();
        logEtlAveragePerReq(log, processedSoFar, average);
    }

    /**
     * Writes a progress line keyed on ETL_AVERAGE_PER_REQ; for example, processedSoFar 500 and
     * average 12 become the array {500, 12}.
     */
    static public final void logEtlAveragePerReq(LogWriter log, int processedSoFar, int average) {
        if (log.shouldWrite(ETL_AVERAGE_PER_REQ)) {
            // new Integer boxes each int because the array is Object[]; processedSoFar comes first
            // and average second.
            log.forceWrite(ETL_AVERAGE_PER_REQ, new Object[] {new Integer(processedSoFar), new Integer(average)});
        }
    }

    /**
     * Both times arrive already formatted as strings, so no conversion is done here.
     */
    static public final void logEtlQueryTime(String requestTime, String elapsedTime) {
        LogWriter log =  Execution.context().log();
        logEtlQueryTime(log, requestTime, elapsedTime);
    }

    /**
     * Writes requestTime then elapsedTime under ETL_QUERY_TIME when the logger accepts the
     * message.
     */
    static public final void logEtlQueryTime(LogWriter log, String requestTime, String elapsedTime) {
        if (log.shouldWrite(ETL_QUERY_TIME)) {
            log.forceWrite(ETL_QUERY_TIME, new Object[] {requestTime, elapsedTime});
        }
    }

    /**
     * Forwards a word index and its label to the explicit overload.
     */
    static public final void logEtlReportLabels(int wordIndex, String label) {
        LogWriter log =  Execution.context().log();
        logEtlReportLabels(log, wordIndex, label);
    }

    /**
     * Logs one label under ETL_REPORT_LABELS; wordIndex 3 with label "x" becomes {3, "x"}.
     */
    static public final void logEtlReportLabels(LogWriter log, int wordIndex, String label) {
        if (log.shouldWrite(ETL_REPORT_LABELS)) {
            // The index is boxed and placed before the label, matching the order of the
            // parameters.
            log.forceWrite(ETL_REPORT_LABELS, new Object[] {new Integer(wordIndex), label});
        }
    }

    /**
     * Opens the event for loading a directory of log files; the returned instance stays open until
     * it is handed to endEvent.
     */
    static public final EventInstance startEtlLoadLogFilesToOds(String logFilesDirectory, int numberOfLogFiles) {
        EventManager eventManager =  Execution.context().eventManager();
        return startEtlLoadLogFilesToOds(eventManager, logFilesDirectory, numberOfLogFiles);
    }

    /**
     * Values map onto the names LogFilesDirectory and NumberOfLogFiles in that order, with the
     * count boxed.
     */
    static public final EventInstance startEtlLoadLogFilesToOds(EventManager eventManager, String logFilesDirectory, int numberOfLogFiles) {
        // start, unlike record, is used for every event built with EventHelper.create, and its
        // result is what endEvent closes.
        return eventManager.start(ETL_LOAD_LOG_FILES_TO_ODS, new Object[] {logFilesDirectory, new Integer(numberOfLogFiles)});
    }

    /**
     * Opens the per-file load event; sequence is an int and the other three values are strings.
     */
    static public final EventInstance startEtlLoadLogFileToOds(String logFileName, String creationTime, String jVMID, int sequence) {
        EventManager eventManager =  Execution.context().eventManager();
        return startEtlLoadLogFileToOds(eventManager, logFileName, creationTime, jVMID, sequence);
    }

    /**
     * The four values line up with LogFileName, creationTime, JVMID and Sequence; only sequence is
     * boxed.
     */
    static public final EventInstance startEtlLoadLogFileToOds(EventManager eventManager, String logFileName, String creationTime, String jVMID, int sequence) {
        // The array length of four equals the name count in ETL_LOAD_LOG_FILE_TO_ODS.
        return eventManager.start(ETL_LOAD_LOG_FILE_TO_ODS, new Object[] {logFileName, creationTime, jVMID, new Integer(sequence)});
    }

    /**
     * Opens the event covering a copy of one log file to its archive name.
     */
    static public final EventInstance startEtlLoadLogFileCopyToArchive(String logFileName, String archiveFileName) {
        EventManager eventManager =  Execution.context().eventManager();
        return startEtlLoadLogFileCopyToArchive(eventManager, logFileName, archiveFileName);
    }

    /**
     * logFileName fills the LogFileName slot and archiveFileName fills ArchiveFileName.
     */
    static public final EventInstance startEtlLoadLogFileCopyToArchive(EventManager eventManager, String logFileName, String archiveFileName) {
        return eventManager.start(ETL_LOAD_LOG_FILE_COPY_TO_ARCHIVE, new Object[] {logFileName, archiveFileName});
    }

    /**
     * Records a failed archive copy in a single step; no EventInstance needs ending afterwards.
     */
    static public final EventInstance recordEtlLoadLogFileCopyToArchiveFailed(String logFileName, Throwable cause) {
        EventManager eventManager =  Execution.context().eventManager();
        return recordEtlLoadLogFileCopyToArchiveFailed(eventManager, logFileName, cause);
    }

    /**
     * The Throwable is stored as the Cause value itself, not as its message text.
     */
    static public final EventInstance recordEtlLoadLogFileCopyToArchiveFailed(EventManager eventManager, String logFileName, Throwable cause) {
        // record is paired with definitions built by createAtomic, as this one is.
        return eventManager.record(ETL_LOAD_LOG_FILE_COPY_TO_ARCHIVE_FAILED, new Object[] {logFileName, cause});
    }

    /**
     * Records a general load failure with no parameters.
     */
    static public final EventInstance recordEtlLoadFailed() {
        EventManager eventManager =  Execution.context().eventManager();
        return recordEtlLoadFailed(eventManager);
    }

    /**
     * An empty array matches the empty name list of ETL_LOAD_FAILED.
     */
    static public final EventInstance recordEtlLoadFailed(EventManager eventManager) {
        return eventManager.record(ETL_LOAD_FAILED, new Object[0]);
    }

    /**
     * Opens the event around saving the sequence; its failure counterpart is
     * recordEtlSavingSequenceFail.
     */
    static public final EventInstance startEtlSavingSequence() {
        EventManager eventManager =  Execution.context().eventManager();
        return startEtlSavingSequence(eventManager);
    }

    /**
     * Starts ETL_SAVING_SEQUENCE with no values.
     */
    static public final EventInstance startEtlSavingSequence(EventManager eventManager) {
        return eventManager.start(ETL_SAVING_SEQUENCE, new Object[0]);
    }

    /**
     * One-step failure record for sequence saving, resolved through the current context.
     */
    static public final EventInstance recordEtlSavingSequenceFail() {
        EventManager eventManager =  Execution.context().eventManager();
        return recordEtlSavingSequenceFail(eventManager);
    }

    /**
     * Records ETL_SAVING_SEQUENCE_FAIL with an empty argument array.
     */
    static public final EventInstance recordEtlSavingSequenceFail(EventManager eventManager) {
        return eventManager.record(ETL_SAVING_SEQUENCE_FAIL, new Object[0]);
    }

    /**
     * Opens the star-transform event; transform failures are recorded separately through
     * recordEtlTransformFailed.
     */
    static public final EventInstance startEtlTransformToStar() {
        EventManager eventManager =  Execution.context().eventManager();
        return startEtlTransformToStar(eventManager);
    }

    /**
     * Starts ETL_TRANSFORM_TO_STAR with no values.
     */
    static public final EventInstance startEtlTransformToStar(EventManager eventManager) {
        return eventManager.start(ETL_TRANSFORM_TO_STAR, new Object[0]);
    }

    /**
     * Opens the label-processing event, which takes no parameters.
     */
    static public final EventInstance startEtlProcessLabels() {
        EventManager eventManager =  Execution.context().eventManager();
        return startEtlProcessLabels(eventManager);
    }

    /**
     * Starts ETL_PROCESS_LABELS on the given manager.
     */
    static public final EventInstance startEtlProcessLabels(EventManager eventManager) {
        return eventManager.start(ETL_PROCESS_LABELS, new Object[0]);
    }

    /**
     * Opens the event for applying configuration changes.
     */
    static public final EventInstance startEtlApplyConfigChanges() {
        EventManager eventManager =  Execution.context().eventManager();
        return startEtlApplyConfigChanges(eventManager);
    }

    /**
     * Starts ETL_APPLY_CONFIG_CHANGES with an empty array.
     */
    static public final EventInstance startEtlApplyConfigChanges(EventManager eventManager) {
        return eventManager.start(ETL_APPLY_CONFIG_CHANGES, new Object[0]);
    }

    /**
     * Opens the event around the stored-procedure call.
     */
    static public final EventInstance startEtlCallTransformStoredProcedure() {
        EventManager eventManager =  Execution.context().eventManager();
        return startEtlCallTransformStoredProcedure(eventManager);
    }

    /**
     * Starts ETL_CALL_TRANSFORM_STORED_PROCEDURE with no values.
     */
    static public final EventInstance startEtlCallTransformStoredProcedure(EventManager eventManager) {
        return eventManager.start(ETL_CALL_TRANSFORM_STORED_PROCEDURE, new Object[0]);
    }

    /**
     * Records a transform failure in one step, with no parameters.
     */
    static public final EventInstance recordEtlTransformFailed() {
        EventManager eventManager =  Execution.context().eventManager();
        return recordEtlTransformFailed(eventManager);
    }

    /**
     * Records ETL_TRANSFORM_FAILED on the supplied manager.
     */
    static public final EventInstance recordEtlTransformFailed(EventManager eventManager) {
        return eventManager.record(ETL_TRANSFORM_FAILED, new Object[0]);
    }

    /**
     * Opens a per-request load event that carries the running count processedSoFar.
     */
    static public final EventInstance startEtlLoadRequest(String requestId, String requestType, int processedSoFar) {
        EventManager eventManager =  Execution.context().eventManager();
        return startEtlLoadRequest(eventManager, requestId, requestType, processedSoFar);
    }

    /**
     * Values fill RequestId, RequestType and ProcessedSoFar in that order; for example "r1", "q",
     * 40 becomes {"r1", "q", 40}.
     */
    static public final EventInstance startEtlLoadRequest(EventManager eventManager, String requestId, String requestType, int processedSoFar) {
        // Only the count needs boxing; the two identifiers are already strings.
        return eventManager.start(ETL_LOAD_REQUEST, new Object[] {requestId, requestType, new Integer(processedSoFar)});
    }

    /**
     * Opens an event for loading one question.
     */
    static public final EventInstance startEtlQuestion(String question) {
        EventManager eventManager =  Execution.context().eventManager();
        return startEtlQuestion(eventManager, question);
    }

    /**
     * The single value fills the Question slot.
     */
    static public final EventInstance startEtlQuestion(EventManager eventManager, String question) {
        return eventManager.start(ETL_QUESTION, new Object[] {question});
    }

    /**
     * Opens an event for loading one rating and its comment, both as strings.
     */
    static public final EventInstance startEtlRating(String rating, String comment) {
        EventManager eventManager =  Execution.context().eventManager();
        return startEtlRating(eventManager, rating, comment);
    }

    /**
     * rating fills the first slot and comment the second, as in ETL_RATING's names.
     */
    static public final EventInstance startEtlRating(EventManager eventManager, String rating, String comment) {
        return eventManager.start(ETL_RATING, new Object[] {rating, comment});
    }

    /**
     * Records one loaded item in a single step using its type and details.
     */
    static public final EventInstance recordEtlItemLoaded(String type, String details) {
        EventManager eventManager =  Execution.context().eventManager();
        return recordEtlItemLoaded(eventManager, type, details);
    }

    /**
     * Records ETL_ITEM_LOADED with type first and details second.
     */
    static public final EventInstance recordEtlItemLoaded(EventManager eventManager, String type, String details) {
        return eventManager.record(ETL_ITEM_LOADED, new Object[] {type, details});
    }

    /**
     * Records a failed item load, passing both the cause and how many items have failed out of the
     * total.
     */
    static public final EventInstance recordFailedEtlItemLoaded(String type, String details, Throwable cause, int failedCount, int outOfTotal) {
        EventManager eventManager =  Execution.context().eventManager();
        return recordFailedEtlItemLoaded(eventManager, type, details, cause, failedCount, outOfTotal);
    }

    /**
     * Five values are passed, matching the five names Type, Details, Cause, FailedCount and
     * OutOfTotal.
     */
    static public final EventInstance recordFailedEtlItemLoaded(EventManager eventManager, String type, String details, Throwable cause, int failedCount, int outOfTotal) {
        // Only the two counts are boxed; cause goes in as the Throwable object. For example,
        // failedCount 2 and outOfTotal 50 end up in the last two slots.
        return eventManager.record(FAILED_ETL_ITEM_LOADED, new Object[] {type, details, cause, new Integer(failedCount), new Integer(outOfTotal)});
    }

    /**
     * Records a failed question load along with its running failure count and total.
     */
    static public final EventInstance recordEtlLoadQuestionFailed(String question, int failedCount, int outOfTotal) {
        EventManager eventManager =  Execution.context().eventManager();
        return recordEtlLoadQuestionFailed(eventManager, question, failedCount, outOfTotal);
    }

    /**
     * The question text comes first, then the two boxed counts, matching ETL_LOAD_QUESTION_FAILED.
     */
    static public final EventInstance recordEtlLoadQuestionFailed(EventManager eventManager, String question, int failedCount, int outOfTotal) {
        return eventManager.record(ETL_LOAD_QUESTION_FAILED, new Object[] {question, new Integer(failedCount), new Integer(outOfTotal)});
    }

    /**
     * Records a rating load failure using counts only.
     */
    static public final EventInstance recordEtlLoadRatingFailed(int failedCount, int outOfTotal) {
        EventManager eventManager =  Execution.context().eventManager();
        return recordEtlLoadRatingFailed(eventManager, failedCount, outOfTotal);
    }

    /**
     * failedCount precedes outOfTotal, for example {3, 120}.
     */
    static public final EventInstance recordEtlLoadRatingFailed(EventManager eventManager, int failedCount, int outOfTotal) {
        return eventManager.record(ETL_LOAD_RATING_FAILED, new Object[] {new Integer(failedCount), new Integer(outOfTotal)});
    }

    /**
     * Records a clickthrough load failure using counts only.
     */
    static public final EventInstance recordEtlLoadClickthroughFailed(int failedCount, int outOfTotal) {
        EventManager eventManager =  Execution.context().eventManager();
        return recordEtlLoadClickthroughFailed(eventManager, failedCount, outOfTotal);
    }

    /**
     * Same two-count layout as the rating failure, keyed on ETL_LOAD_CLICKTHROUGH_FAILED.
     */
    static public final EventInstance recordEtlLoadClickthroughFailed(EventManager eventManager, int failedCount, int outOfTotal) {
        return eventManager.record(ETL_LOAD_CLICKTHROUGH_FAILED, new Object[] {new Integer(failedCount), new Integer(outOfTotal)});
    }

    /**
     * Form with no cause; the cast selects the Throwable overload rather than the EventManager
     * overload, since a bare null would be ambiguous between them.
     */
    static public final TaskInterruptError recordEtlTaskInterrupted() {
        // Delegates with a null cause, which flows into both the recorded event and the built
        // error.
        return recordEtlTaskInterrupted((Throwable) null);
    }

    /**
     * Resolves the context manager, then delegates to the full overload.
     */
    static public final TaskInterruptError recordEtlTaskInterrupted(Throwable cause) {
        // The manager is looked up here, so the no-argument form also uses the current context.
        EventManager eventManager =  Execution.context().eventManager();
        return recordEtlTaskInterrupted(eventManager, cause);
    }

    /**
     * Explicit-manager form without a cause; the cast again resolves the overload.
     */
    static public final TaskInterruptError recordEtlTaskInterrupted(EventManager eventManager) {
        return recordEtlTaskInterrupted(eventManager, (Throwable) null);
    }

    /**
     * Records the interrupt event, then returns a TaskInterruptError built from it. Nothing is
     * thrown here, so the caller must throw the returned error itself.
     */
    static public final TaskInterruptError recordEtlTaskInterrupted(EventManager eventManager, Throwable cause) {
        // The cause is the only value in the array, and it may be null.
        EventInstance eventInstance = eventManager.record(ETL_TASK_INTERRUPTED, new Object[] {cause});
        // The error is created by class name through EventHelper and cast; the cast raises
        // ClassCastException if the object returned is not a TaskInterruptError.
        return (TaskInterruptError) EventHelper.createException("com.renrevia.scheduler.job.TaskInterruptError", eventInstance, cause);
    }

    /**
     * Records that a log file yielded no messages, naming the file.
     */
    static public final EventInstance recordEtlNoMessages(String logFileName) {
        EventManager eventManager =  Execution.context().eventManager();
        return recordEtlNoMessages(eventManager, logFileName);
    }

    /**
     * Records ETL_NO_MESSAGES with the file name as its one value.
     */
    static public final EventInstance recordEtlNoMessages(EventManager eventManager, String logFileName) {
        return eventManager.record(ETL_NO_MESSAGES, new Object[] {logFileName});
    }

    /**
     * Records a concept name that was not recognised as a root.
     */
    static public final EventInstance recordEtlUnknownRootConcept(String conceptName) {
        EventManager eventManager =  Execution.context().eventManager();
        return recordEtlUnknownRootConcept(eventManager, conceptName);
    }

    /**
     * The name fills the single ConceptName slot.
     */
    static public final EventInstance recordEtlUnknownRootConcept(EventManager eventManager, String conceptName) {
        return eventManager.record(ETL_UNKNOWN_ROOT_CONCEPT, new Object[] {conceptName});
    }

    /**
     * Opens the post-update event for a response table, passing the highest activity ID as an int.
     */
    static public final EventInstance startEtlPostUpdateResponseTable(String tableName, int maxActivityID) {
        EventManager eventManager =  Execution.context().eventManager();
        return startEtlPostUpdateResponseTable(eventManager, tableName, maxActivityID);
    }

    /**
     * The table name comes first and the boxed maxActivityID second, matching tableName and
     * maxActivityID.
     */
    static public final EventInstance startEtlPostUpdateResponseTable(EventManager eventManager, String tableName, int maxActivityID) {
        return eventManager.start(ETL_POST_UPDATE_RESPONSE_TABLE, new Object[] {tableName, new Integer(maxActivityID)});
    }

    /**
     * Opens the archive event carrying a free-text message.
     */
    static public final EventInstance startEtlArchive(String message) {
        EventManager eventManager =  Execution.context().eventManager();
        return startEtlArchive(eventManager, message);
    }

    /**
     * The message fills the single message slot of ETL_ARCHIVE.
     */
    static public final EventInstance startEtlArchive(EventManager eventManager, String message) {
        return eventManager.start(ETL_ARCHIVE, new Object[] {message});
    }

    /**
     * Closes an event opened by one of the start helpers, using the current context's manager.
     */
    static public void endEvent(EventInstance eventInstance)
    {
        // The lookup happens at end time, so this uses whichever context is current when it is
        // called, not when the event was started.
        endEvent(Execution.context().eventManager(), eventInstance);
    }

    /**
     * Explicit-manager form; pass the same manager that started the event when it was not taken
     * from the context.
     */
    static public void endEvent(EventManager eventManager, EventInstance eventInstance)
    {
        // All closing is left to EventManager.end; this class keeps no record of open instances.
        eventManager.end(eventInstance);
    }

}
