/*
 * Console-format store writer that writes only while a _ping file in its log directory is fresh.
 * Every event callback first passes its line number to checkForEnabled. While the ping file was
 * modified within the last 25 seconds, the callback delegates to ConsoleStoreWriter and output
 * goes to tail.log. Once the ping goes stale, the writer is closed and tail.log is deleted.
 * setLogDirectory must run before any event, since it creates the File objects that
 * checkForEnabled and getWriter use.
 */
package com.renrevia.log.store;

import com.renrevia.event.EventInstance;
import com.renrevia.infra.Execution;
import com.renrevia.log.MessageDefinition;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class TailFWriter extends ConsoleStoreWriter {

	static{
		new String("$Id: TailFWriter.java 42649 2012-06-18 16:26:55Z dev.author@vcs.example $");
	}
	
	/**
	 * tail.log inside the log directory; its writer is opened lazily by getWriter.
	 */
	private File logFile;

	private File logDir;

	private BufferedWriter writer;

	private boolean enabled = false;

	/**
	 * Stays null until setLogDirectory runs.
	 */
	private File pingFile = null;

	private long lastPing = -1;

	/**
	 * Line number of the last full ping check. Any value of 0 or below means no check is recorded,
	 * so the next call checks the file time.
	 */
	private int lastLineChecked = -1;

	public TailFWriter(String eventDbVersion, StoreUtils storeUtils) {

		super(eventDbVersion, storeUtils);

	}

	/**
	 * Set when the ping file is first seen, and cleared only after a stale ping file is deleted
	 * successfully.
	 */
	private boolean pingExists;

	/**
	 * Counts written lines; every tenth line triggers a flush.
	 */
	int tailLine = 0;

	/**
	 * Opens tail.log if needed, then writes the string plus the platform line separator. Flushes
	 * on calls 10, 20, 30 and so on, so up to nine lines may wait in the 1000-char buffer. Any
	 * failure is rethrown as LogStoreException.
	 */
	public void writeString(String st) {
		synchronized (this) {
			try {
				tailLine++;
				getWriter();
				writer.write(st);

				writer.write(System.getProperty("line.separator"));
				if (tailLine % 10 == 0) writer.flush();

			} catch (Exception e) {
				throw new LogStoreException(e);
			}
		}
	}

	public BufferedWriter getWriter() {
		if (writer == null) {
			try {
				// FileWriter without append truncates tail.log, so each reopen after a stale ping
				// starts an empty file.
				writer = new BufferedWriter(new FileWriter(logFile), 1000);
			} catch (IOException e) {
				throw new LogStoreException(e);
			}
		}
		return writer;
	}

	/**
	 * Both do nothing: tail.log is not rotated by size, and the writer stays open until a stale
	 * ping closes it.
	 */
	public void rotate(File basedFile) {
	}

	public void close() {

	}

	private boolean checkForEnabled(int line) {
		// if pingFile doesn't exist then don't do anything
		if (!pingFile.exists()) {
			return (false);
		}
		// if ping file exists, see where we are
		if (pingFile.exists()) {
			// exists first time, if not already enabled, set
			// enabled;
			if (!pingExists) {
				// On the first sighting, tailing is switched on and the writer opened before the
				// freshness check below runs.
				pingExists = true;
				enabled = true;
				getWriter();
			}
			// checked recently, skip the ping check for up to 100 lines
			if (lastLineChecked > 0) {
				// With a previous check recorded, a gap of up to 100 lines returns the cached
				// state and leaves lastLineChecked unchanged.
				if (line - lastLineChecked <= 100) {
					return (enabled);
				}
			}

			// The freshness window is 25000 ms. Example: a ping file modified 30 s ago gives 30000
			// > 25000, so tailing is disabled.
			long currentModifiedTime = pingFile.lastModified();
			long thisTime = System.currentTimeMillis();
			long timeDiff = thisTime - currentModifiedTime;
			if (timeDiff <= 25000) {
				enabled = true;
				getWriter();
			} else {
				// stale ping: disable tailing and discard the tail file
				enabled = false;
				// Only a successful delete resets pingExists, so the next ping file to appear
				// counts as a first sighting.
				if (pingFile.delete()) {
					pingExists = false;
					lastLineChecked = -1;
				}
				try {
					// Nulling the writer lets getWriter reopen, and so truncate, tail.log when
					// pinging resumes.
					writer.close();
					writer = null;
					logFile.delete();
				} catch (IOException ioe) {
				}

			}
		}
		lastLineChecked = line;
		return (enabled);
	}

	private void do_close() {
		try {
			if (writer != null) {
				writer.flush();
				writer.close();

				writer = null;
			}
		} catch (IOException e1) {
			Execution.context().log().logStackTrace(e1);
		}
	}

	/**
	 * Derives _ping and tail.log in the given directory and deletes both. A ping left from an
	 * earlier run therefore cannot enable tailing; it starts only once a _ping file is created
	 * after this call.
	 */
	public void setLogDirectory(File logDir) {
		this.logDir = logDir;
		pingFile = new File(logDir, "_ping");
		logFile = new File(logDir, "tail.log");
		pingFile.delete();
		logFile.delete();
		if (pingFile.exists()) {
			lastPing = pingFile.lastModified();
		}
	}

	/**
	 * @see com.renrevia.log.store.ConsoleStoreWriter#endEvent(com.renrevia.log.store.StoreWriterContext,
	 *      com.renrevia.event.EventInstance, int)
	 */
	public void endEvent(StoreWriterContext context1, EventInstance instance1, int line) {
		if (checkForEnabled(line)) {
			super.endEvent(context1, instance1, line);
		}
	}

	/**
	 * @see com.renrevia.log.store.ConsoleStoreWriter#receiveRemoteEvent(com.renrevia.log.store.StoreWriterContext,
	 *      com.renrevia.event.EventInstance, int)
	 */
	public void receiveRemoteEvent(StoreWriterContext context1, EventInstance instance1, int line) {
		if (checkForEnabled(line)) {
			super.receiveRemoteEvent(context1, instance1, line);
		}
	}

	/**
	 * @see com.renrevia.log.store.ConsoleStoreWriter#recordEvent(com.renrevia.log.store.StoreWriterContext,
	 *      com.renrevia.event.EventInstance, int, boolean, boolean)
	 */
	public void recordEvent(StoreWriterContext context1, EventInstance instance1, int line, boolean detail,
			boolean canRotate) {

		// The canRotate flag is dropped, and the four-argument superclass version is used.
		if (checkForEnabled(line)) {
			super.recordEvent(context1, instance1, line, detail);
		}
	}

	/**
	 * @see com.renrevia.log.store.ConsoleStoreWriter#recordEvent(com.renrevia.log.store.StoreWriterContext,
	 *      com.renrevia.event.EventInstance, int, boolean)
	 */
	public void recordEvent(StoreWriterContext context1, EventInstance instance1, int line, boolean detail) {
		if (checkForEnabled(line)) {
			super.recordEvent(context1, instance1, line, detail);
		}
	}

	/**
	 * @see com.renrevia.log.store.ConsoleStoreWriter#resumeEvent(com.renrevia.log.store.StoreWriterContext,
	 *      com.renrevia.event.EventInstance, int, long)
	 */
	public void resumeEvent(StoreWriterContext context1, EventInstance instance1, int line, long time) {
		if (checkForEnabled(line)) {
			super.resumeEvent(context1, instance1, line, time);
		}
	}

	/**
	 * @see com.renrevia.log.store.ConsoleStoreWriter#rotate()
	 */
	public void rotate() {
		super.rotate();
	}

	/**
	 * @see com.renrevia.log.store.ConsoleStoreWriter#sendDelegateEvent(com.renrevia.log.store.StoreWriterContext,
	 *      com.renrevia.event.EventInstance, int, boolean)
	 */
	public void sendDelegateEvent(StoreWriterContext context1, EventInstance instance1, int line,
			boolean lastIsDelegate) {
		if (checkForEnabled(line)) {
			super.sendDelegateEvent(context1, instance1, line, lastIsDelegate);
		}
	}

	/**
	 * @see com.renrevia.log.store.ConsoleStoreWriter#startEvent(com.renrevia.log.store.StoreWriterContext,
	 *      com.renrevia.event.EventInstance, int, boolean)
	 */
	public void startEvent(StoreWriterContext context1, EventInstance instance1, int line, boolean detail) {
		if (checkForEnabled(line)) {
			super.startEvent(context1, instance1, line, detail);
		}
	}

	/**
	 * @see com.renrevia.log.store.ConsoleStoreWriter#logExceptionEvent(com.renrevia.log.store.StoreWriterContext,
	 *      java.lang.String, com.renrevia.event.EventInstance,
	 *      com.renrevia.event.EventInstance,
	 *      com.renrevia.log.MessageDefinition, java.lang.Object[], int, long)
	 */
	public void logExceptionEvent(StoreWriterContext context1, String exceptionName,
			EventInstance exceptionInstance, EventInstance parentInstance, MessageDefinition msg, Object[] args,
			int line, long timestamp) {
		if (checkForEnabled(line)) {
			// The message is written against the parent instance through this class's writerEntry.
			// That method checks the same line again, which for a positive line hits the 100-line
			// cache.
			writerEntry(context1, parentInstance, msg, args, line, timestamp);
		}
	}

	/**
	 * @see com.renrevia.log.store.ConsoleStoreWriter#suspendEvent(com.renrevia.log.store.StoreWriterContext,
	 *      com.renrevia.event.EventInstance, int, long)
	 */
	public void suspendEvent(StoreWriterContext context1, EventInstance instance1, int line, long time) {
		if (checkForEnabled(line)) {
			super.suspendEvent(context1, instance1, line, time);
		}
	}

	/**
	 * @see com.renrevia.log.store.ConsoleStoreWriter#flushLog()
	 */
	public void flushLog() {
		try {
			// Unlike flush below, a failure here is rethrown as LogStoreException.
			if (writer != null) writer.flush();
		} catch (IOException e) {
			throw new LogStoreException(e);
		}

	}

	/**
	 * @see com.renrevia.log.store.ConsoleStoreWriter#writerEntry(com.renrevia.log.store.StoreWriterContext,
	 *      com.renrevia.event.EventInstance,
	 *      com.renrevia.log.MessageDefinition, java.lang.Object[], int,
	 *      long)
	 */
	public void writerEntry(StoreWriterContext context1, EventInstance instance1, MessageDefinition msg,
			Object[] args, int line, long timestamp) {
		if (checkForEnabled(line)) {
			super.writerEntry(context1, instance1, msg, args, line, timestamp);
		}

	}

	/**
	 * @see com.renrevia.log.store.ConsoleStoreWriter#restartEvent(com.renrevia.log.store.StoreWriterContext,
	 *      com.renrevia.event.EventInstance, com.renrevia.event.EventInstance,
	 *      int)
	 */
	public void restartEvent(StoreWriterContext context1, EventInstance old, EventInstance newEvent, int line) {
		if (checkForEnabled(line)) {
			super.restartEvent(context1, old, newEvent, line);
		}

	}

	/**
	 * @see com.renrevia.log.store.ConsoleStoreWriter#flush()
	 */
	public void flush() {
		// Flush errors are ignored here.
		if (writer != null) try {
			writer.flush();
		} catch (IOException e) {

		}

	}

}
