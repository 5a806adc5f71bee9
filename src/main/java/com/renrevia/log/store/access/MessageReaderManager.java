/*
 * Owns the MessageReaders of one log set directory and the LogFileReaders they share. Readers
 * receive sequential ids and are kept by id. getFileReader opens each log file once, caches it by
 * file name and records which reader ids use it. closeMessageReader releases one reader and closes
 * file readers left unreferenced, while close shuts everything down.
 */
package com.renrevia.log.store.access;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.log.LogStore;
import com.renrevia.log.store.ConsoleStoreWriter;
import com.renrevia.log.store.StoreUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class MessageReaderManager {

	static {
		new String("$Id: MessageReaderManager.java 42649 2012-06-18 16:26:55Z build.user@vendor.example $");
	}

	private Map fileReaders;
	private HashMap messageReaders;
	private File logSetDir;
	private StoreUtils utils;
	/**
	 * The last id handed out; ids start at 1 and are not reused after a reader closes.
	 */
	private int messageReaderCount = 0;
	private int logSetType = 0;
	private CatalogBuildingContext catalogContext;
	/**
	 * The file name set by init; getFileReader refuses it as in use.
	 */
	private String currentFile;

	public MessageReaderManager(final File logSetDir, final StoreUtils utils, final int logSetType,
			final CatalogBuildingContext catalogContext) {
		this.fileReaders = new HashMap();
		this.messageReaders = new HashMap();
		this.logSetDir = logSetDir;
		this.utils = utils;
		this.logSetType = logSetType;
		this.catalogContext = catalogContext;
	}

	public int getLogSetType() {
		return this.logSetType;
	}

	/**
	 * The counter is bumped before the reader is built, so the first reader gets id 1.
	 */
	public MessageReader getNewMessageReader(final String eventExternalId) {
		synchronized (this) {
			this.messageReaderCount++;
			final MessageReader messageReader = new MessageReader(this, this.messageReaderCount, this.catalogContext, eventExternalId);
			this.messageReaders.put(new Integer(this.messageReaderCount), messageReader);
			return messageReader;
		}
	}

	public MessageReader getNewMessageReader(final StoreEventInfo info, final CatalogBuildingContext context) {
		synchronized (this) {
			this.messageReaderCount++;
			// Unlike the single-event form, this uses the context passed in rather than
			// catalogContext.
			final MessageReader messageReader = new MessageReaderGroup(this, this.messageReaderCount, context, info);
			this.messageReaders.put(new Integer(this.messageReaderCount), messageReader);
			return messageReader;
		}
	}

	public MessageReader getMessageReader(final int messageReaderId) {
		return (MessageReader)this.messageReaders.get(new Integer(messageReaderId));
	}

	/**
	 * Throws RenreviaRuntimeException when the file is missing or is the excluded file set by init;
	 * MessageReader.getNextBlock relies on this to find the end of the log.
	 */
	public LogFileReader getFileReader(final int fileSeq, final String JVMUUID, final LogStoreContext context,
			final MessageReader messageReader) {

		LogFileReader reader = null;
		synchronized (this) {
			final File logFile = this.utils.getFile(this.logSetDir, JVMUUID, fileSeq);
			if (logFile == null) {
				throw new RenreviaRuntimeException(" Log File Not Found Exception  ");
			}
			if (logFile.getName().equals(this.currentFile)) {
				throw new RenreviaRuntimeException(" Log File is in use  " + logFile.getName());
			}
			reader = (LogFileReader)this.fileReaders.get(logFile.getName());

			if (reader == null) {
				reader = new LogFileReader(logFile, context);
				this.fileReaders.put(logFile.getName(), reader);
			}

			// A reference is added on every call, including repeat calls by the same reader id for
			// the same file.
			reader.addReference(messageReader.getId());
		}

		return reader;
	}

	public void init(final String excludeFile) {
		// Only the name is stored, and it is matched against logFile.getName().
		this.currentFile = excludeFile;

	}

	public synchronized void close() {
		synchronized (this) {
			// Each reader is closed first; a ConcurrentModificationException stops that loop early
			// and is ignored, after which the reader map is cleared and every cached file reader
			// is closed.
			final Iterator readerIter = this.messageReaders.values().iterator();
			try {
				while (readerIter.hasNext()) {
					final MessageReader messageReader = (MessageReader)readerIter.next();
					messageReader.close();
				}
			}
			catch (final ConcurrentModificationException e) {
			}
			this.messageReaders.clear();

			final Iterator iter = this.fileReaders.values().iterator();
			while (iter.hasNext()) {
				final LogFileReader reader = (LogFileReader)iter.next();
				reader.close();
			}
			this.fileReaders.clear();
		}

	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		this.close();
	}

	public void closeMessageReader(final int messageReaderId) {
		synchronized (this) {
			final MessageReader messageReader = this.getMessageReader(messageReaderId);
			// Unknown or already closed ids are ignored.
			if (messageReader == null) {
				return;
			}
			messageReader.close();
			this.messageReaders.remove(new Integer(messageReader.getId()));

			// Each file reader drops this id. Those left with no references are closed and
			// collected by getLogName(), then removed after the loop so the map isn't changed
			// while it is being iterated.
			Iterator iter = this.fileReaders.values().iterator();
			final HashSet readersToRemove = new HashSet();
			while (iter.hasNext()) {
				final LogFileReader reader = (LogFileReader)iter.next();
				reader.removeReference(messageReader.getId());
				if (reader.getNumberReferences() == 0) {
					reader.close();
					readersToRemove.add(reader.getLogName());
				}
			}
			iter = readersToRemove.iterator();
			while (iter.hasNext()) {
				final String logFileName = (String)iter.next();
				this.fileReaders.remove(logFileName);
			}
		}
	}

	public static void main(final String[] args) {
		final String externalId = args[0];
		final LogStore store = Execution.context().log().getLogStore();
		final StoreUtils utils = store.getStoreUtils();
		final ConsoleStoreWriter writer = new ConsoleStoreWriter(null, utils);
		// Prints an event's blocks forward from the first, using a reader requested with first
		// argument 0; the reader is not closed afterwards.
		final MessageReader reader = store.getNewMessageReader(0, externalId);
		BlockInfo info = reader.getFirstBlock();
		final ArrayList data = new ArrayList();
		reader.getBlockData(info, data);
		utils.logMessages(reader.getEventsDBVersion(), data, writer);
		while (!info.last) {
			data.clear();
			info = reader.getNextBlock(info);
			if (info == null) {
				break;
			}
			reader.getBlockData(info, data);
			utils.logMessages(reader.getEventsDBVersion(), data, writer);
		}
	}
}
