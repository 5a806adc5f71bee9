package com.renrevia.log;

import com.renrevia.event.EventInstance;
import com.renrevia.log.store.StoreWriterContext;

/**
 * QueueingLogStore interface is used to define a log store
 * that does explicit handling for the following operations:
 * <UL>
 * <LI>Write entry - storing a log entry
 * <LI>Start event
 * <LI>End event
 * <LI>Record event
 * <LI>Delegate event
 * <LI>Receive event
 * <LI>Suspend event
 * <LI>Resume event
 * <LI>Restart event
 * <LI>Exception event
 * </UL>
 */
public interface QueueingLogStore 
{
    /**
        * Identifiers of the queued operations.
        */
    public static final int WRITE_ENTRY = 1;
    /**
     * These constants identify queued operation kinds. The values must stay unique, because they
     * run consecutively from WRITE_ENTRY = 1 to EXCEPTION_EVENT = 10.
     */
    public static final int START_EVENT = 2;
    public static final int END_EVENT = 3;
    public static final int RECORD_EVENT = 4;
    public static final int DELEGATE_EVENT = 5;
    public static final int RECEIVE_EVENT = 6;
    public static final int SUSPEND_EVENT = 7;
    public static final int RESUME_EVENT = 8;
    /**
     * The spelling RESTARTY_EVENT is part of the public constant name, and code that uses it
     * refers to it exactly as written.
     */
    public static final int RESTARTY_EVENT = 9;
    public static final int EXCEPTION_EVENT = 10;

	/**
	 * Writes log entry to store.
	 * @param context context used to access writer
	 * @param event the current event
	 * @param msg the message definition
	 * @param args the message arguments
	 */
    public void writeEntry(
        StoreWriterContext context, EventInstance event,
        MessageDefinition msg, Object [] args
        );

	/**
	 * Presents a request to start an event. 
	 * @param context context used to access writer
	 * @param event the event
	 */
    public void startEvent(
		StoreWriterContext context, EventInstance event
        );


	/**
	 * Presents a request to end an event.
	 * @param context context used to access writer
	 * @param event the event
	 */
    public void endEvent(
		StoreWriterContext context, EventInstance event
		);
    

	/**
	 * Presents a request to write an event to store. 
	 * @param context context used to access writer
	 * @param event the event
	 */
    public void recordEvent(
		StoreWriterContext context, EventInstance event
        );

    /**
	 * Presents a request to delegate an event to another
	 * application. 
	 * @param context context used to access writer
	 * @param event the event
	 */
    public void delegateEvent(
		StoreWriterContext context, EventInstance event
        );

    /**
	 * Presents a request to receive an event from
	 * another application. 
	 * @param context context used to access writer
	 * @param event the event
	 */
    public void receiveEvent(
		StoreWriterContext context, EventInstance event
        );

	/**
	 * Presents a request to suspend an event
	 * @param context context used to access writer
	 * @param event the event
	 * @param hint the timestamp
	 */
    public void suspendEvent(
		StoreWriterContext context, EventInstance event, long hint
        );

	/**
	 * Presents a request to resume an event
	 * @param context context used to access writer
	 * @param event the event
	 * @param hint the timestamp
	 */
    public void resumeEvent(
			StoreWriterContext context, EventInstance event, long hint
        );

	/**
	 * Presents a request to restart an event
	 * @param context context used to access writer
	 * @param oldEvent the event to restart
	 * @param newEvent the restarted event
	 */
    public void restartEvent(
			StoreWriterContext context, EventInstance oldEvent, EventInstance newEvent
        );

	/**
	 * Logs a message during exception handling
	 * to the log store.
	 * @param context context used to access writer
	 * @param throwingMethod the method that threw the exception
	 * @param throwable the event describing the caught exception
	 * @param logEvent the event that was currently being logged
	 * when the exception was thrown
	 * @param msg MessageDefinition used for the log call
	 * @param args the arguments from the log call
	 */
	public void logExceptionEvent(
		StoreWriterContext context,
		String throwingMethod, EventInstance throwable, 
		EventInstance logEvent, MessageDefinition msg,
		Object [] args
		);
}
