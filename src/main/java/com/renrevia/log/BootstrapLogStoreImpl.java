/*
 * Implements the LogStore contract for the bootstrap phase by printing event and message entries
 * to standard output instead of storing them. Each event hook (start, end, record, delegate,
 * receive, suspend, resume) builds a prefix with the event code, internal id, a verb and a
 * timestamp, then passes it to the synchronized write, which appends the message code and
 * arguments and prints one numbered line. Catalog, cursor, reader, file and extraction methods do
 * nothing or return null or -1, and the datasource and ETL validation methods throw. Setting the
 * tailBoot system property to false suppresses the printed lines.
 */
package com.renrevia.log;

import com.renrevia.event.EventInstance;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.log.store.LogStoreIndexEntry;
import com.renrevia.log.store.StoreUtils;
import com.renrevia.log.store.StoreWriterContext;
import com.renrevia.log.store.access.EventCursor;
import com.renrevia.log.store.access.MessageReader;
import com.renrevia.log.store.access.StoreEventInfo;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.io.FileTransferWrapper;
import com.renrevia.util.sql.Datasource;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Provide an communication-less logging facilty for the logging service during bootstrap.
 */
public class BootstrapLogStoreImpl implements LogStore {
	static {
    	@SuppressWarnings("unused")
		String version = new String("$Id: BootstrapLogStoreImpl.java 42649 2012-06-18 16:26:55Z build.user@vendor.example $");
    }
	/**
	 * Line counter; write increments it before checking tailBoot, so suppressed entries still
	 * consume numbers and the first printed line is numbered 2.
	 */
	int line = 1;
	boolean noTailOutput = false;
	
	/**
	 * The log directory and JVM id are not used; only the tailBoot property affects behaviour.
	 */
	public BootstrapLogStoreImpl(File logDir,UUID jvmUUID) {
		String tailBoot = System.getProperty("tailBoot"); 
		// Any value other than exactly false, including an unset property, leaves printing on.
		if ( "false".equals(tailBoot) ) {
			this.noTailOutput = true;
		}
	}

	@Override
	public void close() {

	}

	@Override
	public void buildCatalog(int logSetType) {

	}

	@Override
	public void buildCatalog(int logSetType, boolean rotateFirst) {

	}

	@Override
	public void deleteCatalog(int logSetType) {

	}

	@Override
	public MessageReader getNewMessageReader(int logSetType, String externalId) {
		// These query methods return null, so callers must cope with a missing reader, cursor or
		// list during bootstrap.
		return null;
	}

	@Override
	public MessageReader getMessageReader(int logSetType, int messageReaderId) {
		return null;
	}

	@Override
	public MessageReader getNewMessageReader(int type,
			StoreEventInfo eventInfo) {
		return null;
	}

	@Override
	public EventCursor getNewEventCursor(int logSetType) {
		return null;
	}

	public EventCursor getNewEventCursor(int logSetType, String externalId) {
		return null;
	}

	@Override
	public EventCursor getEventCursor(int logSetType, int id) {
		return null;
	}

	@Override
	public void closeCursor(int logSetType, int id) {

	}

	@Override
	public void closeMessageReader(int logSetType, int messageReaderId) {

	}

	@Override
	public void closeMessageReaderMgr(int logSetType) {

	}

	@Override
	public void extractEntries(LogExtractionService remoteLogExtractionService) throws IOException {

	}

	@Override
	public List getExtractableEntries() {
		return null; 
	}

	@Override
	public FileTransferWrapper downloadEntry(LogStoreIndexEntry downloadEntry,
			LogStoreIndexEntry statusEntry) throws IOException {
		
		return null;
	}
	
	@Override
	public void enableTextLoging() {
	    // Do nothing.
	}

	@Override
	public void addRemote(FileTransferWrapper ftw) throws IOException {
		// Do nothing here

	}
	
	@Override
	public void endEvent(StoreWriterContext context, EventInstance event) {
		StringBuffer buf = new StringBuffer();
		// Prefix example: Event E1 id = 42 ended <end time> took 15ms: followed by the text that
		// write appends.
		buf.append("Event ").append(event.getCode()).append(" id = ").append(event.getInternalId());
		// The end time is read as epoch milliseconds and printed through Date.toString in the
		// default time zone.
		buf.append(" ended ").append(new Date(event.getEndTime()));
		buf.append(" took ").append( event.getDuration() ).append("ms: ");
		write(buf, event.getMessageDefinition(), event.getArguments());
	}

	@Override
	public void recordEvent(StoreWriterContext context, EventInstance event) {
		StringBuffer buf = new StringBuffer();
		buf.append("Event ").append(event.getCode()).append(" id = ").append(event.getInternalId());
		// Record, delegate, start and receive stamp the start time; only end uses the end time.
		buf.append(" occured ").append(new Date(event.getStartTime())).append(": ");
		write(buf, event.getMessageDefinition(), event.getArguments());
	}

	@Override
	public void delegateEvent(StoreWriterContext context, EventInstance event) {
		StringBuffer buf = new StringBuffer();
		buf.append("Event ").append(event.getCode()).append(" id = ").append(event.getInternalId());
		buf.append(" sent ").append(new Date(event.getStartTime())).append(": ");
		write(buf, event.getMessageDefinition(), event.getArguments());
	}
	
	@Override
	public void startEvent(StoreWriterContext context, EventInstance event) {
		StringBuffer buf = new StringBuffer();
		buf.append("Event ").append(event.getCode()).append(" id = ").append(event.getInternalId());
		buf.append(" started ").append(new Date(event.getStartTime())).append(": ");
		write(buf, event.getMessageDefinition(), event.getArguments());
	}

	@Override
	public void writeEntry(StoreWriterContext context, EventInstance event,
			MessageDefinition msg, Object[] args) {
		
		// Plain entries get an empty prefix, so the line holds just the message code and
		// arguments.
		write(new StringBuffer(), msg, args);
	}

	@Override
	public void rotate() {
		// this call is void

	}
	
	/**
	 * Shared by every entry path; synchronized so the counter and the printed line stay consistent
	 * across threads. The caller's buffer is appended to and then printed, so each call needs a
	 * fresh buffer.
	 */
	protected synchronized void write(StringBuffer buf, MessageDefinition msg, Object[] args) {
		line++;
		
		if ( noTailOutput ) {
			return;
		}

		buf.append(msg.code);
		// Arguments print as CODE: a, b, c; with a null or empty array only the code is printed,
		// and a null element prints as null through StringBuffer.append(Object).
		if(args != null && args.length > 0) {
			// Print all the arguments!
			buf.append(": ");
			buf.append(args[0]);
			for(int i = 1; i < args.length; i++)
				buf.append(", ").append(args[i]);
		}
		// Example: the third call prints [Bootstrap: 4] followed by the built text, since line
		// started at 1 and is incremented before printing.
		System.out.println("[Bootstrap: " + line + "] " + buf.toString());
	}

	@Override
	public void receiveEvent(StoreWriterContext context, EventInstance event) {
		StringBuffer buf = new StringBuffer();
		buf.append("Event ").append(event.getCode()).append(" id = ").append(event.getInternalId());
		buf.append(" received ").append(new Date(event.getStartTime())).append(": ");
		write(buf, event.getMessageDefinition(), event.getArguments());
	}

	@Override
	public void suspendEvent(StoreWriterContext context, EventInstance event,
			long currentTimeMillis) {
		StringBuffer buf = new StringBuffer();
		buf.append("Event ").append(event.getCode()).append(" id = ").append(event.getInternalId());
		// Suspend and resume stamp the entry with the supplied clock value rather than a time
		// stored on the event.
		buf.append(" suspended ").append(new Date(currentTimeMillis)).append(": ");
		write(buf, event.getMessageDefinition(), event.getArguments());
	}

	@Override
	public void resumeEvent(StoreWriterContext context, EventInstance event,
			long currentTimeMillis) {
		StringBuffer buf = new StringBuffer();
		buf.append("Event ").append(event.getCode()).append(" id = ").append(event.getInternalId());
		buf.append(" resumed ").append(new Date(currentTimeMillis)).append(": ");
		write(buf, event.getMessageDefinition(), event.getArguments());
	}

	@Override
	public void convertToText(File dir, boolean isDebug) {
	}

	@Override
	public StoreUtils getStoreUtils() {
		return null;
	}

	@Override
	public File getLogFileDirectory(int logSetType) {
		return null;
	}

	@Override
	public List listFiles(int logSetType) {
		return null;
	}
	
	@Override
	public List listFiles(boolean excludeActive) {
		return null;
	}
	
	@Override
	public int getNumberOfNewFiles(int logSetType) {
		return -1;
	}

	@Override
	public long getLastBuildCatalogTime(int logSetType) {
		return -1;
	}

	@Override
	public void flushLog() {
	}

	@Override
	public void resetExternalLogSet() throws LogException {
	}

	@Override
	public void restartEvent(StoreWriterContext context,EventInstance oldEventInstance, EventInstance newEventInstance) {
	}

	@Override
	public File packageFiles(int logSetType) {
		return null;
	}

	@Override
	public void logExceptionEvent(StoreWriterContext context,
			String exceptionName,
			EventInstance exceptionInstance,EventInstance parentInstance,
			MessageDefinition msg, Object[] args) {

	}

	@Override
	public void disableTextLogingIfConfigured() {
	}

    @Override
    public void addErrorListener(File directory, File[] statusFiles)
    {
    }

    @Override
    public Datasource getDatasource() {
    	// Delegates with log set type 0, so it throws just like the typed variant.
    	return getDatasource(0);
    }
    
	@Override
	public Datasource getDatasource(int logSetType) {
		// No datasource is provided at bootstrap; any request fails with this runtime exception.
		throw new RenreviaRuntimeException("Not implemented. Contact support if you see this exception!");
	}
	
	@Override
	public void validateETL(TaskStatus status) {
		// ETL validation is likewise unsupported and throws rather than passing silently.
		throw new UnsupportedOperationException();
	}

	@Override
	public void enableTextLoging(boolean fromCommandLine) {
        // Do nothing.
	}

	@Override
	public void extractionTaskStarted(TaskStatus status, int allExtractableEntriesSize) {
	}
}
