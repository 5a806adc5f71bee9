package com.renrevia.analytics.log.client;

import com.renrevia.analytics.messages.log.Loggable;
import com.renrevia.analytics.messages.log.LoggableList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Hands the analytics events of this process to a consumer of this process (the analytics ETL
 * reads the search events from the log files instead: LoadLogFilesTask).
 * <p>
 * Events go to a queue in this process, from which a consumer takes them ({@link #take()},
 * {@link #drain()}); the queue holds at most {@value #DEFAULT_CAPACITY} events (property
 * "queue.capacity"), newer events are dropped when it is full. With the property "log.file"
 * (or the LogMethod FILE) each event is also appended to that file as one line of
 * tab-separated name=value fields, the event's name first; a list event gives one line per
 * item, the event's own fields followed by the item's.
 */
public class AnalyticsClientManager {

	/** how events leave the process */
	public static enum LogMethod {
		/** to the queue the consumer reads */
		JMS,
		/** to the queue and to a file */
		FILE
	}

	public static final String LOG_FILE_PROPERTY = "log.file";

	public static final String CAPACITY_PROPERTY = "queue.capacity";

	public static final int DEFAULT_CAPACITY = 10000;

	private static AnalyticsClientManager sInstance;

	private final LogMethod method;

	private final Properties properties;

	private LinkedBlockingQueue queue;

	private PrintWriter fileWriter;

	private int dropped;

	public AnalyticsClientManager(LogMethod method, Properties properties) {
		this.method = method;
		// Null properties become empty ones, so every default applies.
		this.properties = properties == null ? new Properties() : properties;
	}

	/**
	 * Opens the queue (and the file); the manager becomes the one {@link #getInstance()}
	 * returns.
	 */
	public synchronized void initialize() throws IOException {
		// A capacity that is not an integer throws NumberFormatException. LinkedBlockingQueue
		// rejects a capacity of zero or less.
		int capacity = Integer.parseInt(properties.getProperty(CAPACITY_PROPERTY, String.valueOf(DEFAULT_CAPACITY)));
		queue = new LinkedBlockingQueue(capacity);
		String file = properties.getProperty(LOG_FILE_PROPERTY);
		// FILE needs log.file. JMS with log.file set also writes the file.
		if (method == LogMethod.FILE && file == null)
			throw new IOException("The FILE log method needs the property " + LOG_FILE_PROPERTY);
		if (file != null) {
			File f = new File(file);
			if (f.getParentFile() != null)
				f.getParentFile().mkdirs();
			// The file is appended to, in UTF-8, and each println flushes.
			fileWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f, true), "UTF-8"), true);
		}
		synchronized (AnalyticsClientManager.class) {
			// Set only after the queue and file are ready. A later initialize replaces the earlier
			// manager.
			sInstance = this;
		}
	}

	/**
	 * The manager initialized last in this process.
	 *
	 * @throws IllegalStateException when none is
	 */
	public static synchronized AnalyticsClientManager getInstance() {
		synchronized (AnalyticsClientManager.class) {
			if (sInstance == null)
				throw new IllegalStateException("No AnalyticsClientManager is initialized");
			return sInstance;
		}
	}

	public LogMethod getLogMethod() {
		return method;
	}

	public void log(Loggable event) {
		if (queue == null)
			throw new IllegalStateException("AnalyticsClientManager.initialize has not been called");
		// offer never blocks. When the queue is full the event is counted as dropped but is still
		// written to the file.
		if (!queue.offer(event)) {
			synchronized (this) {
				dropped++;
			}
		}
		if (fileWriter != null)
			write(event);
	}

	public void log(LoggableList event) {
		log((Loggable) event);
	}

	/**
	 * Waits for the next event.
	 */
	public Loggable take() throws InterruptedException {
		return (Loggable) queue.take();
	}

	/**
	 * Takes every event waiting, oldest first.
	 */
	public List drain() {
		List events = new ArrayList();
		// Before initialize this gives an empty list.
		if (queue != null)
			queue.drainTo(events);
		return events;
	}

	/**
	 * The number of events dropped because the queue was full.
	 */
	public synchronized int getDropped() {
		return dropped;
	}

	/**
	 * Synchronized so the lines of events logged at the same time do not interleave.
	 */
	private synchronized void write(Loggable event) {
		StringBuffer head = new StringBuffer(event.getEventName());
		append(head, event.getFields());
		// A list event with no items still gives one line of its own fields.
		if (event instanceof LoggableList && !((LoggableList) event).getItems().isEmpty()) {
			for (Iterator i = ((LoggableList) event).getItems().iterator(); i.hasNext();) {
				Object item = i.next();
				StringBuffer line = new StringBuffer(head);
				if (item instanceof com.renrevia.analytics.messages.AbstractMessage)
					append(line, ((com.renrevia.analytics.messages.AbstractMessage) item).getFields());
				else
					line.append('\t').append(item);
				fileWriter.println(line);
			}
		} else {
			fileWriter.println(head);
		}
	}

	private static void append(StringBuffer line, Map fields) {
		for (Iterator i = fields.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			Object value = e.getValue();
			// Tabs and line breaks become spaces, so a value cannot split a field or a line. Null
			// is written as empty text.
			String text = value == null ? "" : value.toString().replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
			line.append('\t').append(e.getKey()).append('=').append(text);
		}
	}

	/**
	 * Closes the file.
	 */
	public synchronized void close() {
		if (fileWriter != null) {
			fileWriter.close();
			// After close, log still queues events but writes no file.
			fileWriter = null;
		}
	}
}
