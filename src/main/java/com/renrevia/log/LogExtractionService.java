package com.renrevia.log;

import com.renrevia.log.store.LogStoreIndexEntry;
import com.renrevia.util.io.FileTransferWrapper;

import java.io.IOException;
import java.util.List;

/**
 * Lets one process list, rotate, download and pull log entries from another, local or remote.
 */
public interface LogExtractionService {
	/**
	 * This method will return a List of {@link LogStoreIndexEntry} objects that
	 * represent log entries that are available for extraction.
	 * @return a {@link List} of {@link LogStoreIndexEntry} objects
	 */
	public List getExtractableEntries() throws IOException;
	
	/**
	 * This method will force a rotation of the log.
	 */
	public void rotate();
	
	/**
	 * This method will download a log entry.
	 *
	 * @param downloadEntry a <code>LogStoreIndexEntry</code> value
	 * @param statusEntry a <code>LogStoreIndexEntry</code> value
	 * @return a <code>FileTransferWrapper</code> value
	 */
	public FileTransferWrapper downloadEntry(LogStoreIndexEntry downloadEntry, LogStoreIndexEntry statusEntry) throws IOException;
	
	/**
	 * This method will extract the available entries of the given log extraction service.
	 */	
	public void extractEntries(LogExtractionService remoteLogExtractionService) throws IOException;
}
