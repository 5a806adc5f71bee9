/*
 * Declares the callbacks a log store writer must handle: event lifecycle steps, message entries
 * and exception events, plus rotation, flushing, closing and choosing the log directory. Each
 * event callback receives a StoreWriterContext, the event and a nesting depth; the StoreUtils
 * passed in is kept for subclasses to format records with.
 */
package com.renrevia.log.store;

import com.renrevia.event.EventInstance;
import com.renrevia.log.MessageDefinition;

import java.io.File;

/**
 * This is an abstract class which gets extended for any type of Log Store 
 * implementation i.e. Text or Binary.
 */
public abstract class AbstractStoreWriter {
	static {
		// Runs once at class load; the string is built and discarded with no other effect.
		new String("$Id: AbstractStoreWriter.java 42649 2012-06-18 16:26:55Z dev.one@vcs.example $");
	}

	/**
	 * AnalyticsTextFileStoreWriter passes events through this object's translate methods to build
	 * each text line.
	 */
	protected StoreUtils utils;
	
	public AbstractStoreWriter(StoreUtils utils){
		this.utils = utils;
	}
	
	public abstract void writerEntry(StoreWriterContext ctx, EventInstance inst,
			MessageDefinition msg, Object[] params, int depth, long sequence_id);

	public abstract void startEvent(StoreWriterContext ctx, EventInstance inst,
			int depth, boolean isValid);

	public abstract void endEvent(StoreWriterContext ctx, EventInstance inst,
			int depth);

	/**
	 * In AnalyticsTextFileStoreWriter this overload ignores the last flag and forwards to the
	 * four-argument form.
	 */
	public abstract void recordEvent(StoreWriterContext ctx, EventInstance inst,
			int depth, boolean isValid, boolean independent);

	public abstract void recordEvent(StoreWriterContext ctx, EventInstance inst,
			int depth, boolean isValid);

	public abstract void sendDelegateEvent(StoreWriterContext ctx,
			EventInstance inst, int depth, boolean bSetCorrelation);

	public abstract void receiveRemoteEvent(StoreWriterContext ctx,
			EventInstance event, int depth);

	public abstract void suspendEvent(StoreWriterContext ctx,
			EventInstance event, int depth, long sequence_id);

	public abstract void resumeEvent(StoreWriterContext ctx,
			EventInstance event, int depth, long sequence_id);

	public abstract void restartEvent(StoreWriterContext ctx,
			EventInstance oldEvent, EventInstance newEvent, int depth);

	/**
	 * The analytics writer records exceptionEvent first, then writes the message entry for
	 * errorEvent.
	 */
	public abstract void logExceptionEvent(StoreWriterContext ctx,
			String exceptionMessage, EventInstance exceptionEvent,
			EventInstance errorEvent, MessageDefinition msgDef,
			Object[] params, int depth, long sequence_id);

	public abstract void rotate();

	public void rotate( File basedFile )
	// Default implementation does nothing. Subclasses may override if they
	// utilize the file information.
	{
	}

	public abstract void flushLog();

	public abstract void close();

	public abstract void setLogDirectory( File logDirectory );
}
