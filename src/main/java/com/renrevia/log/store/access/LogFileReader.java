/*
 * Reads the writer version from a log file's header record, then picks one of two reader
 * implementations by comparing that version with 8.0.2, and forwards each LogReader method to the
 * one it picked. The version lookup opens the file, requires the first short to be 1, skips a UTF
 * string, an int and a long, and takes the next UTF string as the version. Versions at or above
 * 8.0.2 get LogFileReaderNew and lower ones get LogFileReaderOriginal, both built with the same
 * file, context and flags. The delegate is chosen during construction, so every forwarding method
 * relies on that having succeeded.
 */
package com.renrevia.log.store.access;

import com.renrevia.log.store.LogStoreException;
import com.renrevia.util.io.ClearableBufferedInputStream;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.util.List;

public class LogFileReader implements LogReader {

	/**
	 * Together with the two fields below this forms 8.0.2, the lowest version handled by
	 * LogFileReaderNew.
	 */
	private static final int NEW_FORMAT_MAJOR_VER = 8;

	private static final int NEW_FORMAT_MINOR_VER = 0;

	private static final int NEW_FORMAT_REVISION = 2;

	/**
	 * Receives every forwarded call; it is assigned once, from the constructor path.
	 */
	LogReader _logReader;

	static {
		String RCSId = "$Id: LogFileReader.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $";
	}

	public LogFileReader(File logFile, LogStoreContext context) {
		this(logFile, context, false);
	}

	public LogFileReader(File logFile, LogStoreContext context, boolean readHeaderOnly) {
		this(logFile, context, readHeaderOnly, false);
	}

	/**
	 * readHeaderOnly and donotInit are passed unchanged to whichever reader is built.
	 */
	public LogFileReader(File logFile, LogStoreContext context, boolean readHeaderOnly, boolean donotInit) {
		_loadRealLogReader(logFile, context, readHeaderOnly, donotInit);
	}

	protected void _loadRealLogReader(File logFile, LogStoreContext context, boolean readHeaderOnly, boolean donotInit) {
		String writeVersion = _getWriteVer(logFile);
		_loadRealLogReader(writeVersion, logFile, context, readHeaderOnly, donotInit);
	}

	protected void _loadRealLogReader(String writeVersion, File logFile, LogStoreContext context, boolean readHeaderOnly,
			boolean donotInit) {
		boolean isNewFormat = true;
		// The regex "[.]" matches a literal dot, and String.split drops trailing empty strings, so
		// "8.0." yields two parts and is rejected.
		String[] entries = writeVersion.split("[.]");
		if (entries.length < 3) {
			throw new LogStoreException("Unknown logfile version : " + writeVersion);
		}
		String majorVerStr = entries[0];
		String minorVerStr = entries[1];
		String revisionStr = entries[2];
		int majorVer;
		int minorVer;
		int revision;
		try {
			majorVer = Integer.parseInt(majorVerStr);
			minorVer = Integer.parseInt(minorVerStr);
			revision = Integer.parseInt(revisionStr);
		} catch (NumberFormatException e) {
			throw new LogStoreException("Unknown logfile version : " + writeVersion);
		}
		// Only a file whose version is below 8.0.2 goes to the original reader. Major, then minor,
		// then revision are compared in order, so "8.0.1", "7.0.5" and "7.1.0" count as old.
		if (majorVer < NEW_FORMAT_MAJOR_VER
				|| (majorVer == NEW_FORMAT_MAJOR_VER && (minorVer < NEW_FORMAT_MINOR_VER
						|| (minorVer == NEW_FORMAT_MINOR_VER && revision < NEW_FORMAT_REVISION)))) {
			isNewFormat = false;
		}
		if (isNewFormat) {
			_logReader = new LogFileReaderNew(logFile, context, readHeaderOnly, donotInit);
		} else {
			_logReader = new LogFileReaderOriginal(logFile, context, readHeaderOnly, donotInit);
		}
	}

	/**
	 * Header layout as read here: short record type, UTF string, int, long, then the writer
	 * version as a UTF string.
	 */
	protected String _getWriteVer(File logFile) {
		String writer_version = null;
		// Read log file header
		RandomAccessFile raf = null;
		DataInputStream dis = null;
		try {
			raf = new RandomAccessFile(logFile, "r");
			// The channel stream starts at the file's current position, which is 0 for a freshly
			// opened file, so the header is read from the start.
			ClearableBufferedInputStream cbis = new ClearableBufferedInputStream(Channels.newInputStream(raf
					.getChannel()), 8192);
			dis = new DataInputStream(cbis);
			// The first message should always be Header Record
			short msg_type = dis.readShort();
			// The LogStoreException thrown here is itself caught by the catch below, so callers
			// see the "Error reading header message" text instead.
			if (msg_type != 1) {
				throw new LogStoreException("Expected header message for " + logFile.getAbsolutePath());
			}
			// skip the header fields that precede the writer version
			dis.readUTF();
			dis.readInt();
			dis.readLong();
			writer_version = dis.readUTF();
		} catch (Exception e) {
			throw new LogStoreException("Error reading header message for " + logFile.getAbsolutePath());
		} finally {
			// Errors while closing are ignored so they cannot replace a version that was already
			// read.
			if (dis != null) {
				try {
					dis.close();
					raf.close();
				} catch (IOException e) {
				}
				dis = null;
				raf = null;
			}
		}
		return writer_version;
	}

	@Override
	public String getEventDbVersion() {
		return _logReader.getEventDbVersion();
	};

	@Override
	public String getLogName() {
		return _logReader.getLogName();
	}

	@Override
	public String getDelagateLink(String externalId) {
		return _logReader.getDelagateLink(externalId);
	}

	@Override
	public void addReference(int id) {
		_logReader.addReference(id);
	}

	@Override
	public void removeReference(int id) {
		_logReader.removeReference(id);
	}

	@Override
	public int getNumberReferences() {
		return _logReader.getNumberReferences();
	}

	@Override
	public void readBlockEvents(BlockId block, List data, boolean etlOnly, int etlCondition) {
		_logReader.readBlockEvents(block, data, etlOnly, etlCondition);
	}

	@Override
	public BlockId getFirstBlock() {
		return _logReader.getFirstBlock();
	}

	@Override
	public void fetchBlockStatus(BlockId block) {
		_logReader.fetchBlockStatus(block);
	}

	@Override
	public BlockId getNextBlock(BlockId block) {
		return _logReader.getNextBlock(block);
	}

	@Override
	public BlockId getPrevBlock(BlockId block) {
		return _logReader.getPrevBlock(block);
	}

	@Override
	public void readBlockData(BlockId block, List data, long startOffset) {
		_logReader.readBlockData(block, data, startOffset);
	}

	@Override
	public void close() {
		_logReader.close();
	}

	@Override
	public long getTimeCreated() {
		return _logReader.getTimeCreated();
	}

	@Override
	public String getJVMUUID() {
		return _logReader.getJVMUUID();
	}

	@Override
	public int getFileSeq() {
		return _logReader.getFileSeq();
	}

	@Override
	public int getlastBlockNumber() {
		return _logReader.getlastBlockNumber();
	}

	/**
	 * Closes the delegate when this wrapper is garbage-collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		close();
	}

	public static void main(String[] args) {
	}
}
