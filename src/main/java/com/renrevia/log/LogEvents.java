/*
 * Defines the message and event definitions for one logging module and wraps each in a pair of
 * static helpers, so callers can write or raise them without building argument arrays themselves.
 * Message helpers take a LogWriter and ask shouldWrite about their definition. Only if it says yes
 * do they box the values into an Object[] and call forceWrite. Event helpers take an EventManager
 * and return an EventInstance: definitions built with EventHelper.create go through start, and
 * those built with createAtomic go through record. Each helper without a writer or manager
 * argument gets one from Execution.context() and delegates to its twin, and endEvent passes an
 * EventInstance, such as one returned by a start helper, to EventManager.end.
 */
package com.renrevia.log;

import com.renrevia.event.EventDefinition;
import com.renrevia.event.EventHelper;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.Execution;

/**
 * Holds the message and event definitions for the com.renrevia.log module, plus a static helper per
 * definition. Each helper comes in two overloads. One looks up the log writer or event manager
 * from Execution.context(). The other takes it as an argument, so a caller that already holds one
 * skips the lookup.
 */
public class LogEvents
	implements com.renrevia.log.MessageConstants, com.renrevia.event.EventConstants
{

	private static final String __ident = "$Revision: 6225 $";
	
	/**
	 * Module name given as the first argument to every MessageDefinition.create,
	 * EventHelper.create and createAtomic call below, so changing it moves every definition in
	 * this class at once.
	 */
	private static final String LOG_FORMATTER_MODULE = "com.renrevia.log";
	
	/**
	 * Plain log messages start here. In each one the fourth create argument equals the number of
	 * values its helper puts in the forceWrite array: FORMAT_START_EVENT has 3, and
	 * logFormatStartEvent passes eventCode, eventID and eventTime. As static finals, each is
	 * created once when the class initializes and is shared by every call.
	 */
	public static final MessageDefinition FORMAT_START_EVENT = MessageDefinition.create (LOG_FORMATTER_MODULE, "FORMAT_START_EVENT", 3, 3, 0);
	/**
	 * Four values: the start triple plus the duration. FORMAT_END_EVENT_WITH_STATUS on the next
	 * line adds eventStatus, for five.
	 */
	public static final MessageDefinition FORMAT_END_EVENT = MessageDefinition.create (LOG_FORMATTER_MODULE, "FORMAT_END_EVENT", 3, 4, 0);
	public static final MessageDefinition FORMAT_END_EVENT_WITH_STATUS = MessageDefinition.create (LOG_FORMATTER_MODULE, "FORMAT_END_EVENT_WITH_STATUS", 3, 5, 0);
	/**
	 * Same count as FORMAT_START_EVENT. FORMAT_RECORD_EVENT_WITH_STATUS on the next line adds
	 * eventStatus as a fourth value.
	 */
	public static final MessageDefinition FORMAT_RECORD_EVENT = MessageDefinition.create (LOG_FORMATTER_MODULE, "FORMAT_RECORD_EVENT", 3, 3, 0);
	public static final MessageDefinition FORMAT_RECORD_EVENT_WITH_STATUS = MessageDefinition.create (LOG_FORMATTER_MODULE, "FORMAT_RECORD_EVENT_WITH_STATUS", 3, 4, 0);
	/**
	 * FORMAT_DELEGATE_EVENT and FORMAT_RECEIVED_EVENT both carry the eventCode, eventID, eventTime
	 * triple and differ only in name.
	 */
	public static final MessageDefinition FORMAT_DELEGATE_EVENT = MessageDefinition.create (LOG_FORMATTER_MODULE, "FORMAT_DELEGATE_EVENT", 3, 3, 0);
	public static final MessageDefinition FORMAT_RECEIVED_EVENT = MessageDefinition.create (LOG_FORMATTER_MODULE, "FORMAT_RECEIVED_EVENT", 3, 3, 0);
	/**
	 * Four values, because its helper adds newEventID, placed before eventTime.
	 */
	public static final MessageDefinition FORMAT_RESTRART_EVENT = MessageDefinition.create (LOG_FORMATTER_MODULE, "FORMAT_RESTRART_EVENT", 3, 4, 0);
	/**
	 * FORMAT_SUSPEND_EVENT and FORMAT_RESUME_EVENT carry the same triple as the start message.
	 */
	public static final MessageDefinition FORMAT_SUSPEND_EVENT = MessageDefinition.create (LOG_FORMATTER_MODULE, "FORMAT_SUSPEND_EVENT", 3, 3, 0);
	public static final MessageDefinition FORMAT_RESUME_EVENT = MessageDefinition.create (LOG_FORMATTER_MODULE, "FORMAT_RESUME_EVENT", 3, 3, 0);
	/**
	 * Count 0: its helper passes an empty array, so forceWrite receives no values.
	 */
	public static final MessageDefinition LOG_STORE_NO_NEW_FILES = MessageDefinition.create (LOG_FORMATTER_MODULE, "LOG_STORE_NO_NEW_FILES", 3, 0, 0);
	public static final MessageDefinition LOG_STORE_FILE_SUCCESS = MessageDefinition.create (LOG_FORMATTER_MODULE, "LOG_STORE_FILE_SUCCESS", 3, 1, 0);
	/**
	 * Four values in the order fileName, failed, total, cause, matching the parameters of
	 * logLogStoreFileFailed.
	 */
	public static final MessageDefinition LOG_STORE_FILE_FAILED = MessageDefinition.create (LOG_FORMATTER_MODULE, "LOG_STORE_FILE_FAILED", 3, 4, 0);
	public static final MessageDefinition LOG_STORE_STATUS_MESSAGE = MessageDefinition.create (LOG_FORMATTER_MODULE, "LOG_STORE_STATUS_MESSAGE", 3, 1, 0);
	/**
	 * Both status messages carry one value: a String for LOG_STORE_STATUS_MESSAGE and a Throwable
	 * for LOG_STORE_STATUS_EXCEPTION.
	 */
	public static final MessageDefinition LOG_STORE_STATUS_EXCEPTION = MessageDefinition.create (LOG_FORMATTER_MODULE, "LOG_STORE_STATUS_EXCEPTION", 3, 1, 0);
	public static final MessageDefinition LOG_STORE_QUERY_EXECUTED = MessageDefinition.create (LOG_FORMATTER_MODULE, "LOG_STORE_QUERY_EXECUTED", 3, 3, 0);
	/**
	 * Six values, the most of any message here: module and code, then failure, review, warning and
	 * success as Boolean objects.
	 */
	public static final MessageDefinition LOG_STORE_SEARCH_BOX = MessageDefinition.create (LOG_FORMATTER_MODULE, "LOG_STORE_SEARCH_BOX", 3, 6, 0);
	public static final MessageDefinition LOG_STORE_SEARCH_BOX_KEY = MessageDefinition.create (LOG_FORMATTER_MODULE, "LOG_STORE_SEARCH_BOX_KEY", 3, 3, 0);
	public static final MessageDefinition LOG_STORE_SEARCH_BOX_EXPANSION = MessageDefinition.create (LOG_FORMATTER_MODULE, "LOG_STORE_SEARCH_BOX_EXPANSION", 3, 2, 0);
	/**
	 * The five EXCEPTION_STACK_TRACE definitions each take the same single Throwable and differ
	 * only in name and third create argument. A caller chooses among them by which helper it
	 * calls.
	 */
	public static final MessageDefinition EXCEPTION_STACK_TRACE = MessageDefinition.create (LOG_FORMATTER_MODULE, "EXCEPTION_STACK_TRACE", 3, 1, 0);
	public static final MessageDefinition EXCEPTION_STACK_TRACE_ERROR = MessageDefinition.create (LOG_FORMATTER_MODULE, "EXCEPTION_STACK_TRACE_ERROR", 1, 1, 0);
	public static final MessageDefinition EXCEPTION_STACK_TRACE_WARN = MessageDefinition.create (LOG_FORMATTER_MODULE, "EXCEPTION_STACK_TRACE_WARN", 2, 1, 0);
	public static final MessageDefinition EXCEPTION_STACK_TRACE_DEBUG = MessageDefinition.create (LOG_FORMATTER_MODULE, "EXCEPTION_STACK_TRACE_DEBUG", 5, 1, 0);
	public static final MessageDefinition EXCEPTION_STACK_TRACE_VERBOSE = MessageDefinition.create (LOG_FORMATTER_MODULE, "EXCEPTION_STACK_TRACE_VERBOSE", 4, 1, 0);
	/**
	 * Two values: the log file name, then the archive file name.
	 */
	public static final MessageDefinition LOG_STORE_PACKAGING_FILE = MessageDefinition.create (LOG_FORMATTER_MODULE, "LOG_STORE_PACKAGING_FILE", 3, 2, 0);
	
	/**
	 * Event definitions start here. EventHelper.create gets the module, the name, an int, the
	 * parameter names and its own MessageDefinition, whose last argument is 8 where the plain
	 * messages above use 0. The length of the names array equals that message's fourth argument
	 * and the size of the array the helper builds. DELEGATE_THREAD_START, for example, has three
	 * names, the count 3, and three strings.
	 */
	public static final EventDefinition DELEGATE_THREAD_START = EventHelper.create (LOG_FORMATTER_MODULE, "DELEGATE_THREAD_START", 0, new String[] { "ParentThreadName", "NewThreadName", "ExternalEventId" }, MessageDefinition.create (LOG_FORMATTER_MODULE, "DELEGATE_THREAD_START", 3, 3, 8));
	/**
	 * createAtomic takes one more int than create, before the names array. Every createAtomic
	 * definition in this class is fired by a record helper and every create definition by a start
	 * helper, so this one goes through recordSwitchingLogOptions.
	 */
	public static final EventDefinition SWITCHING_LOG_OPTIONS = EventHelper.createAtomic (LOG_FORMATTER_MODULE, "SWITCHING_LOG_OPTIONS", 0, 0, new String[] { "LogLevel", "logOption" }, MessageDefinition.create (LOG_FORMATTER_MODULE, "SWITCHING_LOG_OPTIONS", 3, 2, 8));
	public static final EventDefinition LOG_EXTRACTION = EventHelper.create (LOG_FORMATTER_MODULE, "LOG_EXTRACTION", 0, new String[] { "EnvironmentName", "SynchGroupName" }, MessageDefinition.create (LOG_FORMATTER_MODULE, "LOG_EXTRACTION", 3, 2, 8));
	public static final EventDefinition LOG_EXTRACTION_INSTANCE = EventHelper.create (LOG_FORMATTER_MODULE, "LOG_EXTRACTION_INSTANCE", 0, new String[] { "InstanceName" }, MessageDefinition.create (LOG_FORMATTER_MODULE, "LOG_EXTRACTION_INSTANCE", 3, 1, 8));
	public static final EventDefinition LOCATE_LOG_EXTRACTION_INSTANCES = EventHelper.create (LOG_FORMATTER_MODULE, "LOCATE_LOG_EXTRACTION_INSTANCES", 0, new String[] { "SynchGroupName" }, MessageDefinition.create (LOG_FORMATTER_MODULE, "LOCATE_LOG_EXTRACTION_INSTANCES", 3, 1, 8));
	/**
	 * No parameter names and a zero count, so its record helper passes an empty array.
	 * LOG_STORE_DB_FILES_MISMATCH and the last two purge definitions have the same empty shape.
	 */
	public static final EventDefinition LOG_STORE_FAILED_BUILD_CATALOG = EventHelper.createAtomic (LOG_FORMATTER_MODULE, "LOG_STORE_FAILED_BUILD_CATALOG", 4, 0, new String[] {  }, MessageDefinition.create (LOG_FORMATTER_MODULE, "LOG_STORE_FAILED_BUILD_CATALOG", 3, 0, 8));
	public static final EventDefinition LOG_STORE_DB_FILES_MISMATCH = EventHelper.createAtomic (LOG_FORMATTER_MODULE, "LOG_STORE_DB_FILES_MISMATCH", 1, 0, new String[] {  }, MessageDefinition.create (LOG_FORMATTER_MODULE, "LOG_STORE_DB_FILES_MISMATCH", 3, 0, 8));
	public static final EventDefinition LOG_STORE_UNABLE_TO_RENAME_EXTRACTED_FILE = EventHelper.createAtomic (LOG_FORMATTER_MODULE, "LOG_STORE_UNABLE_TO_RENAME_EXTRACTED_FILE", 4, 0, new String[] { "Source", "Target" }, MessageDefinition.create (LOG_FORMATTER_MODULE, "LOG_STORE_UNABLE_TO_RENAME_EXTRACTED_FILE", 3, 2, 8));
	public static final EventDefinition LOG_STORE_INVALID_LOG_FILE_NAME = EventHelper.createAtomic (LOG_FORMATTER_MODULE, "LOG_STORE_INVALID_LOG_FILE_NAME", 1, 0, new String[] { "filename" }, MessageDefinition.create (LOG_FORMATTER_MODULE, "LOG_STORE_INVALID_LOG_FILE_NAME", 3, 1, 8));
	public static final EventDefinition LOG_STORE_ADDED_EXTRACTED_FILE = EventHelper.createAtomic (LOG_FORMATTER_MODULE, "LOG_STORE_ADDED_EXTRACTED_FILE", 0, 0, new String[] { "Source", "Target" }, MessageDefinition.create (LOG_FORMATTER_MODULE, "LOG_STORE_ADDED_EXTRACTED_FILE", 3, 2, 8));
	/**
	 * Catalog events for a log set come in start/record pairs: this one is started, and
	 * LOG_STORE_FAILED_BUILD_CATALOG_FOR_SET is recorded. The delete pair below splits the same
	 * way, and all four take only LogSet.
	 */
	public static final EventDefinition LOG_STORE_BUILD_CATALOG = EventHelper.create (LOG_FORMATTER_MODULE, "LOG_STORE_BUILD_CATALOG", 0, new String[] { "LogSet" }, MessageDefinition.create (LOG_FORMATTER_MODULE, "LOG_STORE_BUILD_CATALOG", 3, 1, 8));
	public static final EventDefinition LOG_STORE_FAILED_BUILD_CATALOG_FOR_SET = EventHelper.createAtomic (LOG_FORMATTER_MODULE, "LOG_STORE_FAILED_BUILD_CATALOG_FOR_SET", 4, 0, new String[] { "LogSet" }, MessageDefinition.create (LOG_FORMATTER_MODULE, "LOG_STORE_FAILED_BUILD_CATALOG_FOR_SET", 3, 1, 8));
	public static final EventDefinition LOG_STORE_DELETE_CATALOG = EventHelper.create (LOG_FORMATTER_MODULE, "LOG_STORE_DELETE_CATALOG", 0, new String[] { "LogSet" }, MessageDefinition.create (LOG_FORMATTER_MODULE, "LOG_STORE_DELETE_CATALOG", 3, 1, 8));
	public static final EventDefinition LOG_STORE_FAILED_DELETE_CATALOG_FOR_SET = EventHelper.createAtomic (LOG_FORMATTER_MODULE, "LOG_STORE_FAILED_DELETE_CATALOG_FOR_SET", 4, 0, new String[] { "LogSet" }, MessageDefinition.create (LOG_FORMATTER_MODULE, "LOG_STORE_FAILED_DELETE_CATALOG_FOR_SET", 3, 1, 8));
	/**
	 * Per-file counterpart of the set events, keyed by LogFile instead of LogSet, with its own
	 * recorded failure on the next line.
	 */
	public static final EventDefinition LOG_STORE_BUILD_CATALOG_FILE = EventHelper.create (LOG_FORMATTER_MODULE, "LOG_STORE_BUILD_CATALOG_FILE", 0, new String[] { "LogFile" }, MessageDefinition.create (LOG_FORMATTER_MODULE, "LOG_STORE_BUILD_CATALOG_FILE", 3, 1, 8));
	public static final EventDefinition LOG_STORE_BUILD_CATALOG_FILE_FAILED = EventHelper.createAtomic (LOG_FORMATTER_MODULE, "LOG_STORE_BUILD_CATALOG_FILE_FAILED", 4, 0, new String[] { "LogFile" }, MessageDefinition.create (LOG_FORMATTER_MODULE, "LOG_STORE_BUILD_CATALOG_FILE_FAILED", 3, 1, 8));
	/**
	 * The packaging start and its failure share the first three names. The failure adds Cause,
	 * raising its count to 4.
	 */
	public static final EventDefinition LOG_STORE_PACKAGING_FILES = EventHelper.create (LOG_FORMATTER_MODULE, "LOG_STORE_PACKAGING_FILES", 0, new String[] { "LogSet", "ArchiveFileName", "NumberOfFiles" }, MessageDefinition.create (LOG_FORMATTER_MODULE, "LOG_STORE_PACKAGING_FILES", 3, 3, 8));
	public static final EventDefinition LOG_STORE_PACKAGING_FILES_FAILED = EventHelper.createAtomic (LOG_FORMATTER_MODULE, "LOG_STORE_PACKAGING_FILES_FAILED", 4, 0, new String[] { "LogSet", "ArchiveFileName", "NumberOfFiles", "Cause" }, MessageDefinition.create (LOG_FORMATTER_MODULE, "LOG_STORE_PACKAGING_FILES_FAILED", 3, 4, 8));
	/**
	 * Exception is a String parameter here, so recordLogStoreException takes a java.lang.String.
	 * LOG_STORE_PACKAGING_FILES_FAILED, by contrast, carries a Throwable as Cause.
	 */
	public static final EventDefinition LOG_STORE_EXCEPTION = EventHelper.createAtomic (LOG_FORMATTER_MODULE, "LOG_STORE_EXCEPTION", 2, 0, new String[] { "Exception", "ErrorMessageCode", "ParentModule" }, MessageDefinition.create (LOG_FORMATTER_MODULE, "LOG_STORE_EXCEPTION", 3, 3, 8));
	/**
	 * LOG_HISTORY_PURGE takes no values. LOG_SIZE_OVER_LIMIT carries sizeLimit, boxed as a Long by
	 * its helper, and LOG_HISTORY_PURGE_START carries days as an Integer.
	 */
	public static final EventDefinition LOG_HISTORY_PURGE = EventHelper.create (LOG_FORMATTER_MODULE, "LOG_HISTORY_PURGE", 0, new String[] {  }, MessageDefinition.create (LOG_FORMATTER_MODULE, "LOG_HISTORY_PURGE", 3, 0, 8));
	public static final EventDefinition LOG_SIZE_OVER_LIMIT = EventHelper.create (LOG_FORMATTER_MODULE, "LOG_SIZE_OVER_LIMIT", 0, new String[] { "sizeLimit" }, MessageDefinition.create (LOG_FORMATTER_MODULE, "LOG_SIZE_OVER_LIMIT", 3, 1, 8));
	public static final EventDefinition LOG_HISTORY_PURGE_START = EventHelper.create (LOG_FORMATTER_MODULE, "LOG_HISTORY_PURGE_START", 0, new String[] { "days" }, MessageDefinition.create (LOG_FORMATTER_MODULE, "LOG_HISTORY_PURGE_START", 3, 1, 8));
	/**
	 * Built with create and so fired by start. LOG_HISTORY_PURGE_INCOMPLETE on the next line has
	 * the same three names but uses createAtomic and is fired by record.
	 */
	public static final EventDefinition LOG_HISTORY_PURGE_SUCCESSFULLY = EventHelper.create (LOG_FORMATTER_MODULE, "LOG_HISTORY_PURGE_SUCCESSFULLY", 0, new String[] { "inSeconds", "summary", "details" }, MessageDefinition.create (LOG_FORMATTER_MODULE, "LOG_HISTORY_PURGE_SUCCESSFULLY", 3, 3, 8));
	public static final EventDefinition LOG_HISTORY_PURGE_INCOMPLETE = EventHelper.createAtomic (LOG_FORMATTER_MODULE, "LOG_HISTORY_PURGE_INCOMPLETE", 1, 0, new String[] { "inSeconds", "summary", "details" }, MessageDefinition.create (LOG_FORMATTER_MODULE, "LOG_HISTORY_PURGE_INCOMPLETE", 3, 3, 8));
	public static final EventDefinition LOG_HISTORY_PURGE_DB_NOT_ACCESSIBLE = EventHelper.createAtomic (LOG_FORMATTER_MODULE, "LOG_HISTORY_PURGE_DB_NOT_ACCESSIBLE", 1, 0, new String[] {  }, MessageDefinition.create (LOG_FORMATTER_MODULE, "LOG_HISTORY_PURGE_DB_NOT_ACCESSIBLE", 3, 0, 8));
	public static final EventDefinition LOG_HISTORY_PURGE_NOT_ALLOWED_BY_INSTANCE = EventHelper.createAtomic (LOG_FORMATTER_MODULE, "LOG_HISTORY_PURGE_NOT_ALLOWED_BY_INSTANCE", 1, 0, new String[] {  }, MessageDefinition.create (LOG_FORMATTER_MODULE, "LOG_HISTORY_PURGE_NOT_ALLOWED_BY_INSTANCE", 3, 0, 8));
	

	/**
	 * Every member is static, so an instance holds no state of its own.
	 */
	public LogEvents()
	{
	}

	/**
	 * Looks up the writer through Execution.context().log() on every call and then delegates,
	 * which keeps the shouldWrite check and array building in the overload that takes the writer.
	 * Each overload below that lacks a writer has this same shape.
	 */
	public static final void logFormatStartEvent(String eventCode, String eventID, java.util.Date eventTime)
	{
		LogWriter __log = Execution.context().log();
		logFormatStartEvent(__log,eventCode,eventID,eventTime);
	}

	/**
	 * shouldWrite runs first so the Object[] is built only when the message will be written; if it
	 * returns false, nothing happens. A null __log throws NullPointerException at that call.
	 * Argument values, null included, go into the array as given and in parameter order.
	 */
	public static final void logFormatStartEvent(LogWriter __log, String eventCode, String eventID, java.util.Date eventTime)
	{
		if (__log.shouldWrite(FORMAT_START_EVENT))
		    __log.forceWrite(FORMAT_START_EVENT,new Object[] {eventCode,eventID,eventTime});
	}

	/**
	 * One context lookup, then the same four values are handed to the writer overload.
	 */
	public static final void logFormatEndEvent(String eventCode, String eventID, java.util.Date endTime, long duration)
	{
		LogWriter __log = Execution.context().log();
		logFormatEndEvent(__log,eventCode,eventID,endTime,duration);
	}

	/**
	 * duration is a primitive long, so it is wrapped in a Long to fit the Object[]. A duration of
	 * 1500 builds {eventCode, eventID, endTime, Long 1500}.
	 */
	public static final void logFormatEndEvent(LogWriter __log, String eventCode, String eventID, java.util.Date endTime, long duration)
	{
		if (__log.shouldWrite(FORMAT_END_EVENT))
		    __log.forceWrite(FORMAT_END_EVENT,new Object[] {eventCode,eventID,endTime,new Long(duration)});
	}

	public static final void logFormatEndEventWithStatus(String eventCode, String eventID, java.util.Date endTime, long duration, String eventStatus)
	{
		LogWriter __log = Execution.context().log();
		logFormatEndEventWithStatus(__log,eventCode,eventID,endTime,duration,eventStatus);
	}

	/**
	 * Same as logFormatEndEvent, with eventStatus appended as the fifth element after the boxed
	 * duration.
	 */
	public static final void logFormatEndEventWithStatus(LogWriter __log, String eventCode, String eventID, java.util.Date endTime, long duration, String eventStatus)
	{
		if (__log.shouldWrite(FORMAT_END_EVENT_WITH_STATUS))
		    __log.forceWrite(FORMAT_END_EVENT_WITH_STATUS,new Object[] {eventCode,eventID,endTime,new Long(duration),eventStatus});
	}

	public static final void logFormatRecordEvent(String eventCode, String eventID, java.util.Date eventTime)
	{
		LogWriter __log = Execution.context().log();
		logFormatRecordEvent(__log,eventCode,eventID,eventTime);
	}

	/**
	 * Same three values as the start message, but shouldWrite is asked about FORMAT_RECORD_EVENT
	 * instead of FORMAT_START_EVENT.
	 */
	public static final void logFormatRecordEvent(LogWriter __log, String eventCode, String eventID, java.util.Date eventTime)
	{
		if (__log.shouldWrite(FORMAT_RECORD_EVENT))
		    __log.forceWrite(FORMAT_RECORD_EVENT,new Object[] {eventCode,eventID,eventTime});
	}

	public static final void logFormatRecordEventWithStatus(String eventCode, String eventID, java.util.Date eventTime, String eventStatus)
	{
		LogWriter __log = Execution.context().log();
		logFormatRecordEventWithStatus(__log,eventCode,eventID,eventTime,eventStatus);
	}

	/**
	 * eventStatus becomes the fourth element, after eventTime.
	 */
	public static final void logFormatRecordEventWithStatus(LogWriter __log, String eventCode, String eventID, java.util.Date eventTime, String eventStatus)
	{
		if (__log.shouldWrite(FORMAT_RECORD_EVENT_WITH_STATUS))
		    __log.forceWrite(FORMAT_RECORD_EVENT_WITH_STATUS,new Object[] {eventCode,eventID,eventTime,eventStatus});
	}

	public static final void logFormatDelegateEvent(String eventCode, String eventID, java.util.Date eventTime)
	{
		LogWriter __log = Execution.context().log();
		logFormatDelegateEvent(__log,eventCode,eventID,eventTime);
	}

	/**
	 * Writes the triple under FORMAT_DELEGATE_EVENT. This is a log message, separate from the
	 * DELEGATE_THREAD_START event that startDelegateThreadStart raises through the event manager.
	 */
	public static final void logFormatDelegateEvent(LogWriter __log, String eventCode, String eventID, java.util.Date eventTime)
	{
		if (__log.shouldWrite(FORMAT_DELEGATE_EVENT))
		    __log.forceWrite(FORMAT_DELEGATE_EVENT,new Object[] {eventCode,eventID,eventTime});
	}

	public static final void logFormatReceivedEvent(String eventCode, String eventID, java.util.Date eventTime)
	{
		LogWriter __log = Execution.context().log();
		logFormatReceivedEvent(__log,eventCode,eventID,eventTime);
	}

	public static final void logFormatReceivedEvent(LogWriter __log, String eventCode, String eventID, java.util.Date eventTime)
	{
		if (__log.shouldWrite(FORMAT_RECEIVED_EVENT))
		    __log.forceWrite(FORMAT_RECEIVED_EVENT,new Object[] {eventCode,eventID,eventTime});
	}

	public static final void logFormatRestrartEvent(String eventCode, String eventID, String newEventID, java.util.Date eventTime)
	{
		LogWriter __log = Execution.context().log();
		logFormatRestrartEvent(__log,eventCode,eventID,newEventID,eventTime);
	}

	/**
	 * newEventID sits between eventID and eventTime, as in the parameter list, giving the four
	 * values the definition counts.
	 */
	public static final void logFormatRestrartEvent(LogWriter __log, String eventCode, String eventID, String newEventID, java.util.Date eventTime)
	{
		if (__log.shouldWrite(FORMAT_RESTRART_EVENT))
		    __log.forceWrite(FORMAT_RESTRART_EVENT,new Object[] {eventCode,eventID,newEventID,eventTime});
	}

	public static final void logFormatSuspendEvent(String eventCode, String eventID, java.util.Date eventTime)
	{
		LogWriter __log = Execution.context().log();
		logFormatSuspendEvent(__log,eventCode,eventID,eventTime);
	}

	/**
	 * The suspend and resume helpers pass the same triple and differ only in the definition they
	 * check and write.
	 */
	public static final void logFormatSuspendEvent(LogWriter __log, String eventCode, String eventID, java.util.Date eventTime)
	{
		if (__log.shouldWrite(FORMAT_SUSPEND_EVENT))
		    __log.forceWrite(FORMAT_SUSPEND_EVENT,new Object[] {eventCode,eventID,eventTime});
	}

	public static final void logFormatResumeEvent(String eventCode, String eventID, java.util.Date eventTime)
	{
		LogWriter __log = Execution.context().log();
		logFormatResumeEvent(__log,eventCode,eventID,eventTime);
	}

	public static final void logFormatResumeEvent(LogWriter __log, String eventCode, String eventID, java.util.Date eventTime)
	{
		if (__log.shouldWrite(FORMAT_RESUME_EVENT))
		    __log.forceWrite(FORMAT_RESUME_EVENT,new Object[] {eventCode,eventID,eventTime});
	}

	public static final void logLogStoreNoNewFiles()
	{
		LogWriter __log = Execution.context().log();
		logLogStoreNoNewFiles(__log);
	}

	/**
	 * An empty array is still built and passed, since the definition takes zero values.
	 */
	public static final void logLogStoreNoNewFiles(LogWriter __log)
	{
		if (__log.shouldWrite(LOG_STORE_NO_NEW_FILES))
		    __log.forceWrite(LOG_STORE_NO_NEW_FILES,new Object[] {});
	}

	public static final void logLogStoreFileSuccess(int files)
	{
		LogWriter __log = Execution.context().log();
		logLogStoreFileSuccess(__log,files);
	}

	/**
	 * files is wrapped in an Integer, so 3 files gives {Integer 3}.
	 */
	public static final void logLogStoreFileSuccess(LogWriter __log, int files)
	{
		if (__log.shouldWrite(LOG_STORE_FILE_SUCCESS))
		    __log.forceWrite(LOG_STORE_FILE_SUCCESS,new Object[] {new Integer(files)});
	}

	public static final void logLogStoreFileFailed(String fileName, int failed, int total, Throwable cause)
	{
		LogWriter __log = Execution.context().log();
		logLogStoreFileFailed(__log,fileName,failed,total,cause);
	}

	/**
	 * failed and total are boxed separately, and cause goes in as the Throwable itself. For file
	 * x.log, 2, 5 and e, the array is {x.log, Integer 2, Integer 5, e}.
	 */
	public static final void logLogStoreFileFailed(LogWriter __log, String fileName, int failed, int total, Throwable cause)
	{
		if (__log.shouldWrite(LOG_STORE_FILE_FAILED))
		    __log.forceWrite(LOG_STORE_FILE_FAILED,new Object[] {fileName,new Integer(failed),new Integer(total),cause});
	}

	public static final void logLogStoreStatusMessage(String message)
	{
		LogWriter __log = Execution.context().log();
		logLogStoreStatusMessage(__log,message);
	}

	public static final void logLogStoreStatusMessage(LogWriter __log, String message)
	{
		if (__log.shouldWrite(LOG_STORE_STATUS_MESSAGE))
		    __log.forceWrite(LOG_STORE_STATUS_MESSAGE,new Object[] {message});
	}

	public static final void logLogStoreStatusException(Throwable cause)
	{
		LogWriter __log = Execution.context().log();
		logLogStoreStatusException(__log,cause);
	}

	/**
	 * cause is the only element, and a null cause is passed on as null.
	 */
	public static final void logLogStoreStatusException(LogWriter __log, Throwable cause)
	{
		if (__log.shouldWrite(LOG_STORE_STATUS_EXCEPTION))
		    __log.forceWrite(LOG_STORE_STATUS_EXCEPTION,new Object[] {cause});
	}

	public static final void logLogStoreQueryExecuted(String query, int results, int kept)
	{
		LogWriter __log = Execution.context().log();
		logLogStoreQueryExecuted(__log,query,results,kept);
	}

	/**
	 * results and kept are boxed as Integer after the query string, so results 40 and kept 10 give
	 * {query, 40, 10}.
	 */
	public static final void logLogStoreQueryExecuted(LogWriter __log, String query, int results, int kept)
	{
		if (__log.shouldWrite(LOG_STORE_QUERY_EXECUTED))
		    __log.forceWrite(LOG_STORE_QUERY_EXECUTED,new Object[] {query,new Integer(results),new Integer(kept)});
	}

	public static final void logLogStoreSearchBox(String module, String code, boolean failure, boolean review, boolean warning, boolean success)
	{
		LogWriter __log = Execution.context().log();
		logLogStoreSearchBox(__log,module,code,failure,review,warning,success);
	}

	/**
	 * Each of the four flags is wrapped in a Boolean, in the order failure, review, warning,
	 * success, after module and code: six values in all.
	 */
	public static final void logLogStoreSearchBox(LogWriter __log, String module, String code, boolean failure, boolean review, boolean warning, boolean success)
	{
		if (__log.shouldWrite(LOG_STORE_SEARCH_BOX))
		    __log.forceWrite(LOG_STORE_SEARCH_BOX,new Object[] {module,code,new Boolean(failure),new Boolean(review),new Boolean(warning),new Boolean(success)});
	}

	public static final void logLogStoreSearchBoxKey(String key, String operation, String value)
	{
		LogWriter __log = Execution.context().log();
		logLogStoreSearchBoxKey(__log,key,operation,value);
	}

	/**
	 * key, operation and value are passed as three Strings, unchanged.
	 */
	public static final void logLogStoreSearchBoxKey(LogWriter __log, String key, String operation, String value)
	{
		if (__log.shouldWrite(LOG_STORE_SEARCH_BOX_KEY))
		    __log.forceWrite(LOG_STORE_SEARCH_BOX_KEY,new Object[] {key,operation,value});
	}

	public static final void logLogStoreSearchBoxExpansion(String event, int results)
	{
		LogWriter __log = Execution.context().log();
		logLogStoreSearchBoxExpansion(__log,event,results);
	}

	/**
	 * event here is a String, followed by results boxed as an Integer.
	 */
	public static final void logLogStoreSearchBoxExpansion(LogWriter __log, String event, int results)
	{
		if (__log.shouldWrite(LOG_STORE_SEARCH_BOX_EXPANSION))
		    __log.forceWrite(LOG_STORE_SEARCH_BOX_EXPANSION,new Object[] {event,new Integer(results)});
	}

	public static final void logExceptionStackTrace(Throwable trace)
	{
		LogWriter __log = Execution.context().log();
		logExceptionStackTrace(__log,trace);
	}

	/**
	 * The error, warn, debug and verbose overloads below differ from this one only in which
	 * definition shouldWrite and forceWrite receive. The same Throwable may therefore be written
	 * through one variant and skipped through another.
	 */
	public static final void logExceptionStackTrace(LogWriter __log, Throwable trace)
	{
		if (__log.shouldWrite(EXCEPTION_STACK_TRACE))
		    __log.forceWrite(EXCEPTION_STACK_TRACE,new Object[] {trace});
	}

	public static final void logExceptionStackTraceError(Throwable trace)
	{
		LogWriter __log = Execution.context().log();
		logExceptionStackTraceError(__log,trace);
	}

	public static final void logExceptionStackTraceError(LogWriter __log, Throwable trace)
	{
		if (__log.shouldWrite(EXCEPTION_STACK_TRACE_ERROR))
		    __log.forceWrite(EXCEPTION_STACK_TRACE_ERROR,new Object[] {trace});
	}

	public static final void logExceptionStackTraceWarn(Throwable trace)
	{
		LogWriter __log = Execution.context().log();
		logExceptionStackTraceWarn(__log,trace);
	}

	public static final void logExceptionStackTraceWarn(LogWriter __log, Throwable trace)
	{
		if (__log.shouldWrite(EXCEPTION_STACK_TRACE_WARN))
		    __log.forceWrite(EXCEPTION_STACK_TRACE_WARN,new Object[] {trace});
	}

	public static final void logExceptionStackTraceDebug(Throwable trace)
	{
		LogWriter __log = Execution.context().log();
		logExceptionStackTraceDebug(__log,trace);
	}

	public static final void logExceptionStackTraceDebug(LogWriter __log, Throwable trace)
	{
		if (__log.shouldWrite(EXCEPTION_STACK_TRACE_DEBUG))
		    __log.forceWrite(EXCEPTION_STACK_TRACE_DEBUG,new Object[] {trace});
	}

	public static final void logExceptionStackTraceVerbose(Throwable trace)
	{
		LogWriter __log = Execution.context().log();
		logExceptionStackTraceVerbose(__log,trace);
	}

	public static final void logExceptionStackTraceVerbose(LogWriter __log, Throwable trace)
	{
		if (__log.shouldWrite(EXCEPTION_STACK_TRACE_VERBOSE))
		    __log.forceWrite(EXCEPTION_STACK_TRACE_VERBOSE,new Object[] {trace});
	}

	public static final void logLogStorePackagingFile(String logFileName, String archiveFileName)
	{
		LogWriter __log = Execution.context().log();
		logLogStorePackagingFile(__log,logFileName,archiveFileName);
	}

	/**
	 * Puts logFileName before archiveFileName. This names one file, while
	 * startLogStorePackagingFiles raises an event for a whole log set.
	 */
	public static final void logLogStorePackagingFile(LogWriter __log, String logFileName, String archiveFileName)
	{
		if (__log.shouldWrite(LOG_STORE_PACKAGING_FILE))
		    __log.forceWrite(LOG_STORE_PACKAGING_FILE,new Object[] {logFileName,archiveFileName});
	}

	/**
	 * Gets the manager through Execution.context().eventManager() on each call, then delegates.
	 * Every overload below that lacks a manager follows this shape.
	 */
	public static final com.renrevia.event.EventInstance startDelegateThreadStart(java.lang.String parentThreadName, java.lang.String newThreadName, java.lang.String externalEventId)
	{
		EventManager __eventManager = Execution.context().eventManager();
		return startDelegateThreadStart(__eventManager,parentThreadName,newThreadName,externalEventId);
	}

	public static final com.renrevia.event.EventInstance startDelegateThreadStart(EventManager __eventManager,java.lang.String parentThreadName, java.lang.String newThreadName, java.lang.String externalEventId)
	{

		// Unlike the log helpers, there is no shouldWrite-style gate: the array is always built
		// and start is always called. The returned EventInstance is the kind of value endEvent
		// takes.
		return __eventManager.start(DELEGATE_THREAD_START,new Object[] {parentThreadName,newThreadName,externalEventId});
	}

	public static final com.renrevia.event.EventInstance recordSwitchingLogOptions(java.lang.String logLevel, int logOption)
	{
		EventManager __eventManager = Execution.context().eventManager();
		return recordSwitchingLogOptions(__eventManager,logLevel,logOption);
	}

	public static final com.renrevia.event.EventInstance recordSwitchingLogOptions(EventManager __eventManager,java.lang.String logLevel, int logOption)
	{

		// logOption is an int, boxed as an Integer, while logLevel stays a String. Uses record,
		// matching the createAtomic definition.
		return __eventManager.record(SWITCHING_LOG_OPTIONS,new Object[] {logLevel,new Integer(logOption)});
	}

	public static final com.renrevia.event.EventInstance startLogExtraction(java.lang.String environmentName, java.lang.String synchGroupName)
	{
		EventManager __eventManager = Execution.context().eventManager();
		return startLogExtraction(__eventManager,environmentName,synchGroupName);
	}

	public static final com.renrevia.event.EventInstance startLogExtraction(EventManager __eventManager,java.lang.String environmentName, java.lang.String synchGroupName)
	{

		// environmentName comes before synchGroupName, the same order as EnvironmentName and
		// SynchGroupName in LOG_EXTRACTION.
		return __eventManager.start(LOG_EXTRACTION,new Object[] {environmentName,synchGroupName});
	}

	public static final com.renrevia.event.EventInstance startLogExtractionInstance(java.lang.String instanceName)
	{
		EventManager __eventManager = Execution.context().eventManager();
		return startLogExtractionInstance(__eventManager,instanceName);
	}

	public static final com.renrevia.event.EventInstance startLogExtractionInstance(EventManager __eventManager,java.lang.String instanceName)
	{

		// A single instanceName value. Each start helper returns its own EventInstance, and this
		// class does nothing to link it to one from startLogExtraction.
		return __eventManager.start(LOG_EXTRACTION_INSTANCE,new Object[] {instanceName});
	}

	public static final com.renrevia.event.EventInstance startLocateLogExtractionInstances(java.lang.String synchGroupName)
	{
		EventManager __eventManager = Execution.context().eventManager();
		return startLocateLogExtractionInstances(__eventManager,synchGroupName);
	}

	public static final com.renrevia.event.EventInstance startLocateLogExtractionInstances(EventManager __eventManager,java.lang.String synchGroupName)
	{

		// Takes only synchGroupName, the second of LOG_EXTRACTION's two values.
		return __eventManager.start(LOCATE_LOG_EXTRACTION_INSTANCES,new Object[] {synchGroupName});
	}

	public static final com.renrevia.event.EventInstance recordLogStoreFailedBuildCatalog()
	{
		EventManager __eventManager = Execution.context().eventManager();
		return recordLogStoreFailedBuildCatalog(__eventManager);
	}

	public static final com.renrevia.event.EventInstance recordLogStoreFailedBuildCatalog(EventManager __eventManager)
	{

		// No arguments, so record receives an empty array, and whatever the manager returns is
		// returned as is.
		return __eventManager.record(LOG_STORE_FAILED_BUILD_CATALOG,new Object[] {});
	}

	public static final com.renrevia.event.EventInstance recordLogStoreDbFilesMismatch()
	{
		EventManager __eventManager = Execution.context().eventManager();
		return recordLogStoreDbFilesMismatch(__eventManager);
	}

	public static final com.renrevia.event.EventInstance recordLogStoreDbFilesMismatch(EventManager __eventManager)
	{

		return __eventManager.record(LOG_STORE_DB_FILES_MISMATCH,new Object[] {});
	}

	public static final com.renrevia.event.EventInstance recordLogStoreUnableToRenameExtractedFile(java.lang.String source, java.lang.String target)
	{
		EventManager __eventManager = Execution.context().eventManager();
		return recordLogStoreUnableToRenameExtractedFile(__eventManager,source,target);
	}

	public static final com.renrevia.event.EventInstance recordLogStoreUnableToRenameExtractedFile(EventManager __eventManager,java.lang.String source, java.lang.String target)
	{

		// source comes before target, the same order as Source and Target in the definition.
		return __eventManager.record(LOG_STORE_UNABLE_TO_RENAME_EXTRACTED_FILE,new Object[] {source,target});
	}

	public static final com.renrevia.event.EventInstance recordLogStoreInvalidLogFileName(java.lang.String filename)
	{
		EventManager __eventManager = Execution.context().eventManager();
		return recordLogStoreInvalidLogFileName(__eventManager,filename);
	}

	public static final com.renrevia.event.EventInstance recordLogStoreInvalidLogFileName(EventManager __eventManager,java.lang.String filename)
	{

		// filename is passed unchanged as the only value.
		return __eventManager.record(LOG_STORE_INVALID_LOG_FILE_NAME,new Object[] {filename});
	}

	public static final com.renrevia.event.EventInstance recordLogStoreAddedExtractedFile(java.lang.String source, java.lang.String target)
	{
		EventManager __eventManager = Execution.context().eventManager();
		return recordLogStoreAddedExtractedFile(__eventManager,source,target);
	}

	public static final com.renrevia.event.EventInstance recordLogStoreAddedExtractedFile(EventManager __eventManager,java.lang.String source, java.lang.String target)
	{

		// Same two values as the rename failure, recorded under the added-file definition instead.
		return __eventManager.record(LOG_STORE_ADDED_EXTRACTED_FILE,new Object[] {source,target});
	}

	public static final com.renrevia.event.EventInstance startLogStoreBuildCatalog(java.lang.String logSet)
	{
		EventManager __eventManager = Execution.context().eventManager();
		return startLogStoreBuildCatalog(__eventManager,logSet);
	}

	public static final com.renrevia.event.EventInstance startLogStoreBuildCatalog(EventManager __eventManager,java.lang.String logSet)
	{

		// Returns the started instance for this log set. A failure for the same set is recorded
		// separately, through recordLogStoreFailedBuildCatalogForSet.
		return __eventManager.start(LOG_STORE_BUILD_CATALOG,new Object[] {logSet});
	}

	public static final com.renrevia.event.EventInstance recordLogStoreFailedBuildCatalogForSet(java.lang.String logSet)
	{
		EventManager __eventManager = Execution.context().eventManager();
		return recordLogStoreFailedBuildCatalogForSet(__eventManager,logSet);
	}

	public static final com.renrevia.event.EventInstance recordLogStoreFailedBuildCatalogForSet(EventManager __eventManager,java.lang.String logSet)
	{

		return __eventManager.record(LOG_STORE_FAILED_BUILD_CATALOG_FOR_SET,new Object[] {logSet});
	}

	public static final com.renrevia.event.EventInstance startLogStoreDeleteCatalog(java.lang.String logSet)
	{
		EventManager __eventManager = Execution.context().eventManager();
		return startLogStoreDeleteCatalog(__eventManager,logSet);
	}

	public static final com.renrevia.event.EventInstance startLogStoreDeleteCatalog(EventManager __eventManager,java.lang.String logSet)
	{

		// Delete counterpart of the build start, with the same single logSet value.
		return __eventManager.start(LOG_STORE_DELETE_CATALOG,new Object[] {logSet});
	}

	public static final com.renrevia.event.EventInstance recordLogStoreFailedDeleteCatalogForSet(java.lang.String logSet)
	{
		EventManager __eventManager = Execution.context().eventManager();
		return recordLogStoreFailedDeleteCatalogForSet(__eventManager,logSet);
	}

	public static final com.renrevia.event.EventInstance recordLogStoreFailedDeleteCatalogForSet(EventManager __eventManager,java.lang.String logSet)
	{

		return __eventManager.record(LOG_STORE_FAILED_DELETE_CATALOG_FOR_SET,new Object[] {logSet});
	}

	public static final com.renrevia.event.EventInstance startLogStoreBuildCatalogFile(java.lang.String logFile)
	{
		EventManager __eventManager = Execution.context().eventManager();
		return startLogStoreBuildCatalogFile(__eventManager,logFile);
	}

	public static final com.renrevia.event.EventInstance startLogStoreBuildCatalogFile(EventManager __eventManager,java.lang.String logFile)
	{

		// logFile is the only value, and recordLogStoreBuildCatalogFileFailed takes the same one.
		return __eventManager.start(LOG_STORE_BUILD_CATALOG_FILE,new Object[] {logFile});
	}

	public static final com.renrevia.event.EventInstance recordLogStoreBuildCatalogFileFailed(java.lang.String logFile)
	{
		EventManager __eventManager = Execution.context().eventManager();
		return recordLogStoreBuildCatalogFileFailed(__eventManager,logFile);
	}

	public static final com.renrevia.event.EventInstance recordLogStoreBuildCatalogFileFailed(EventManager __eventManager,java.lang.String logFile)
	{

		return __eventManager.record(LOG_STORE_BUILD_CATALOG_FILE_FAILED,new Object[] {logFile});
	}

	public static final com.renrevia.event.EventInstance startLogStorePackagingFiles(java.lang.String logSet, java.lang.String archiveFileName, int numberOfFiles)
	{
		EventManager __eventManager = Execution.context().eventManager();
		return startLogStorePackagingFiles(__eventManager,logSet,archiveFileName,numberOfFiles);
	}

	public static final com.renrevia.event.EventInstance startLogStorePackagingFiles(EventManager __eventManager,java.lang.String logSet, java.lang.String archiveFileName, int numberOfFiles)
	{

		// numberOfFiles is wrapped in an Integer as the third element, so set s, archive a.zip and
		// 12 files give {s, a.zip, Integer 12}.
		return __eventManager.start(LOG_STORE_PACKAGING_FILES,new Object[] {logSet,archiveFileName,new Integer(numberOfFiles)});
	}

	public static final com.renrevia.event.EventInstance recordLogStorePackagingFilesFailed(java.lang.String logSet, java.lang.String archiveFileName, int numberOfFiles, java.lang.Throwable cause)
	{
		EventManager __eventManager = Execution.context().eventManager();
		return recordLogStorePackagingFilesFailed(__eventManager,logSet,archiveFileName,numberOfFiles,cause);
	}

	public static final com.renrevia.event.EventInstance recordLogStorePackagingFilesFailed(EventManager __eventManager,java.lang.String logSet, java.lang.String archiveFileName, int numberOfFiles, java.lang.Throwable cause)
	{

		// Appends cause as the fourth element after the same three values the start helper passes,
		// matching the Cause name in the definition.
		return __eventManager.record(LOG_STORE_PACKAGING_FILES_FAILED,new Object[] {logSet,archiveFileName,new Integer(numberOfFiles),cause});
	}

	public static final com.renrevia.event.EventInstance recordLogStoreException(java.lang.String exception, java.lang.String errorMessageCode, java.lang.String parentModule)
	{
		EventManager __eventManager = Execution.context().eventManager();
		return recordLogStoreException(__eventManager,exception,errorMessageCode,parentModule);
	}

	public static final com.renrevia.event.EventInstance recordLogStoreException(EventManager __eventManager,java.lang.String exception, java.lang.String errorMessageCode, java.lang.String parentModule)
	{

		// All three values are Strings, passed in parameter order.
		return __eventManager.record(LOG_STORE_EXCEPTION,new Object[] {exception,errorMessageCode,parentModule});
	}

	public static final com.renrevia.event.EventInstance startLogHistoryPurge()
	{
		EventManager __eventManager = Execution.context().eventManager();
		return startLogHistoryPurge(__eventManager);
	}

	public static final com.renrevia.event.EventInstance startLogHistoryPurge(EventManager __eventManager)
	{

		// Starts the purge event with an empty value array.
		return __eventManager.start(LOG_HISTORY_PURGE,new Object[] {});
	}

	public static final com.renrevia.event.EventInstance startLogSizeOverLimit(long sizeLimit)
	{
		EventManager __eventManager = Execution.context().eventManager();
		return startLogSizeOverLimit(__eventManager,sizeLimit);
	}

	public static final com.renrevia.event.EventInstance startLogSizeOverLimit(EventManager __eventManager,long sizeLimit)
	{

		// sizeLimit is a long, so it is boxed as a Long: 1048576 becomes {Long 1048576}.
		return __eventManager.start(LOG_SIZE_OVER_LIMIT,new Object[] {new Long(sizeLimit)});
	}

	public static final com.renrevia.event.EventInstance startLogHistoryPurgeStart(int days)
	{
		EventManager __eventManager = Execution.context().eventManager();
		return startLogHistoryPurgeStart(__eventManager,days);
	}

	public static final com.renrevia.event.EventInstance startLogHistoryPurgeStart(EventManager __eventManager,int days)
	{

		// days goes in as an Integer, so 30 becomes {Integer 30}.
		return __eventManager.start(LOG_HISTORY_PURGE_START,new Object[] {new Integer(days)});
	}

	public static final com.renrevia.event.EventInstance startLogHistoryPurgeSuccessfully(long inSeconds, java.lang.String summary, java.lang.String details)
	{
		EventManager __eventManager = Execution.context().eventManager();
		return startLogHistoryPurgeSuccessfully(__eventManager,inSeconds,summary,details);
	}

	public static final com.renrevia.event.EventInstance startLogHistoryPurgeSuccessfully(EventManager __eventManager,long inSeconds, java.lang.String summary, java.lang.String details)
	{

		// inSeconds is boxed as a Long, followed by summary and details. This helper starts its
		// event, while the incomplete, database and instance outcomes below are recorded.
		return __eventManager.start(LOG_HISTORY_PURGE_SUCCESSFULLY,new Object[] {new Long(inSeconds),summary,details});
	}

	public static final com.renrevia.event.EventInstance recordLogHistoryPurgeIncomplete(long inSeconds, java.lang.String summary, java.lang.String details)
	{
		EventManager __eventManager = Execution.context().eventManager();
		return recordLogHistoryPurgeIncomplete(__eventManager,inSeconds,summary,details);
	}

	public static final com.renrevia.event.EventInstance recordLogHistoryPurgeIncomplete(EventManager __eventManager,long inSeconds, java.lang.String summary, java.lang.String details)
	{

		// Same value layout as the successful case, {Long inSeconds, summary, details}, but passed
		// to record instead of start.
		return __eventManager.record(LOG_HISTORY_PURGE_INCOMPLETE,new Object[] {new Long(inSeconds),summary,details});
	}

	public static final com.renrevia.event.EventInstance recordLogHistoryPurgeDbNotAccessible()
	{
		EventManager __eventManager = Execution.context().eventManager();
		return recordLogHistoryPurgeDbNotAccessible(__eventManager);
	}

	public static final com.renrevia.event.EventInstance recordLogHistoryPurgeDbNotAccessible(EventManager __eventManager)
	{

		// No values, so record gets an empty array; the not-allowed helper below does the same.
		return __eventManager.record(LOG_HISTORY_PURGE_DB_NOT_ACCESSIBLE,new Object[] {});
	}

	public static final com.renrevia.event.EventInstance recordLogHistoryPurgeNotAllowedByInstance()
	{
		EventManager __eventManager = Execution.context().eventManager();
		return recordLogHistoryPurgeNotAllowedByInstance(__eventManager);
	}

	public static final com.renrevia.event.EventInstance recordLogHistoryPurgeNotAllowedByInstance(EventManager __eventManager)
	{

		return __eventManager.record(LOG_HISTORY_PURGE_NOT_ALLOWED_BY_INSTANCE,new Object[] {});
	}

	/**
	 * Uses whatever Execution.context().eventManager() returns at the moment of the call. The
	 * overload below takes the manager directly.
	 */
	public static void endEvent(EventInstance eventInstance)
	{
		endEvent(Execution.context().eventManager(),eventInstance);
	}
	
	public static void endEvent(EventManager __eventManager,EventInstance eventInstance)
	{
		// Passes eventInstance straight to end with no check of its own. A null __eventManager
		// throws NullPointerException here.
		__eventManager.end(eventInstance);	
	}
	
	
}
