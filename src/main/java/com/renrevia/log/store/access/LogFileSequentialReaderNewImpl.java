/*
 * Walks a new-format log file forward as a state machine: the file header first, then a repeated
 * cycle of block header, entries and block footer. Each step seeks to the offset saved by the
 * previous step, reads one structure through LogFileReaderNew and saves the new offset, so a later
 * call resumes where the last one stopped. Block ids and running line numbers are kept here and
 * passed to the entry reader.
 */
package com.renrevia.log.store.access;

import com.renrevia.log.store.LogStoreException;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class LogFileSequentialReaderNewImpl {

	/**
	 * Step codes held in _nextReadSteps.
	 */
	private final int READ_FILE_HEADER = 1;

	private final int READ_BLOCK_HEADER = 2;

	private final int READ_LOG_ENTRIES = 3;

	private final int READ_BLOCK_FOOTER = 4;

	private final int READ_FILE_FOOTER = 5;

	LogFileReaderNew _logFileReader = null;

	private int _nextReadSteps = READ_FILE_HEADER;

	/**
	 * Updated only after a step completes, so a step that throws part way is retried from the same
	 * offset on the next call.
	 */
	private long _lastReadOffset = 0;

	private BlockId _curBlockId;

	/**
	 * Starts at 1, goes up after each entry that does not end a block, and is not reset between
	 * blocks.
	 */
	private int _line = 1;

	static {
		String RCSId = "$Id: LogFileSequentialReaderNewImpl.java 2993 2007-07-18 00:41:10Z devuser $";
	}

	public LogFileSequentialReaderNewImpl(File curLogFile, LogStoreContext context) {
		// Built with donotInit set, then initialised explicitly here.
		_logFileReader = new LogFileReaderNew(curLogFile, context, false, true);
		_logFileReader.initReader();
	}

	public String getEventDbVersion() {
		return _logFileReader.getEventDbVersion();
	}

	public void close() {
		if (_logFileReader != null) {
			_logFileReader.close();
		}
	}

	public void readNextAvailableLogs(List data) {
		_readNextAvailableLogs(data);
	}

	/**
	 * All exceptions are swallowed, and whatever was read before the throw stays in data, together
	 * with the saved step and offset.
	 */
	protected void _readNextAvailableLogs(List data) {
		// Reads until the underlying reader throws, typically at the end of the available data
		try {
			boolean continueRead = true;
			// continueRead is never set to false, so the loop ends only when a step throws.
			while (continueRead) {
				switch (_nextReadSteps) {
				case READ_FILE_HEADER:
					_readHeader();
					break;
				case READ_BLOCK_HEADER:
					_readBlockHeader();
					break;
				case READ_LOG_ENTRIES:
					_readLogEntry(data);
					break;
				case READ_BLOCK_FOOTER:
					_readBlockFooter();
					break;
				case READ_FILE_FOOTER:
					break;
				default:
					break;
				}
			}
		} catch (LogStoreException ex) {
		} catch (IOException ex) {
		} catch (Exception ex) {
		}
	}

	protected void _readHeader() throws LogStoreException, IOException, Exception {
		_logFileReader.moveToFilePointer(_lastReadOffset);
		_logFileReader.readHeader();
		_nextReadSteps = READ_BLOCK_HEADER;
		_lastReadOffset = _logFileReader.getCurrentOffset();
	}

	protected void _readBlockHeader() throws LogStoreException, IOException, Exception {
		_logFileReader.moveToFilePointer(_lastReadOffset);
		_logFileReader._readBlockHeaderData(0);
		_lastReadOffset = _logFileReader.getCurrentOffset();
		_nextReadSteps = READ_LOG_ENTRIES;
		// The id advances only after the header read succeeds; the first block gets
		// BlockId.firstBlock(), and each later one is the next id.
		_increaseBlockId();
	}

	protected void _readLogEntry(List data) throws LogStoreException, IOException, Exception {
		_logFileReader.moveToFilePointer(_lastReadOffset);
		// Returns true once the block has no more entries, which sends the next step to the
		// footer.
		boolean endOfBlock = _logFileReader.do_readOneEntryData(_curBlockId, data, false, false, false, 0, _line, false);
		_lastReadOffset = _logFileReader.getCurrentOffset();
		if (endOfBlock) {
			_nextReadSteps = READ_BLOCK_FOOTER;
		} else {
			_line++;
			_nextReadSteps = READ_LOG_ENTRIES;
		}
	}

	protected void _readBlockFooter() throws LogStoreException, IOException, Exception {
		_logFileReader.moveToFilePointer(_lastReadOffset);
		_logFileReader._readForwardForFooterData(false);
		_lastReadOffset = _logFileReader.getCurrentOffset();
		// After a footer, the cycle returns to reading a block header.
		_nextReadSteps = READ_BLOCK_HEADER;
	}

	protected void _increaseBlockId() {
		if (_curBlockId == null) {
			_curBlockId = BlockId.firstBlock();
		} else {
			_curBlockId = BlockId.nextBlock(_curBlockId);
		}
	}
}
