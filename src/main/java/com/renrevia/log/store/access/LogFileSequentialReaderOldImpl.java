/*
 * Reads an original-format log file one complete block at a time. The file header is read before
 * the first block; each call then reads a block header, its data and its footer, and returns the
 * block id only if the whole block was present. The offset returned by the footer read is kept, so
 * the next call seeks straight to the following block.
 */
package com.renrevia.log.store.access;

import com.renrevia.log.store.LogStoreException;

import java.io.File;
import java.util.List;

public class LogFileSequentialReaderOldImpl {
	
	LogFileReaderOriginal _logFileReader = null;
	
	/**
	 * Stays null until the first complete block is found, and while it is null every call reads
	 * the file header again.
	 */
	private BlockId _lastBlockId = null;
	
	/**
	 * Start of the block after _lastBlockId, taken from the footer read; -1 until the first block
	 * completes.
	 */
	private long _nextBlockStart = -1;
	
	static{String RCSId = "$Id: LogFileSequentialReader.java 2993 2007-07-18 00:41:10Z devuser $";}

	
	public LogFileSequentialReaderOldImpl(File curLogFile, LogStoreContext context)
	{
		_logFileReader = new LogFileReaderOriginal(curLogFile, context);
		_logFileReader.clear(true);
		_logFileReader.initReader();
		
	}
	
	/* return the first block id in current log file if any
	 * */
	public BlockId getFirstBlock()
	{
		return getNextBlock();
	}
	
	public BlockId getNextBlock() {
		return _findNextFullBlock();
	}
	
	public void readBlockData(BlockId block, List data, long startOffset)
	{
		_logFileReader.readBlockData(block, data, startOffset);
	}
	
	/**
	 * Exceptions are swallowed and give null, the same result as an incomplete block.
	 */
	protected BlockId _findNextFullBlock() {
		/*
		 * Reads forward to the next complete block; returns null if none is available yet.
		 * */
		BlockId nextBlockId = null;
		try {
			if (_lastBlockId == null) {
				_initRead();
			}
			boolean readFullBlock = _readForwardForNextFullBlock();
			if (readFullBlock) {
				if (_lastBlockId == null) {
					nextBlockId = _logFileReader.getFirstBlock();
				} else {
					nextBlockId = _logFileReader.getNextBlock(_lastBlockId);
				}
				if (nextBlockId != null) {
					_lastBlockId = nextBlockId;
					_lastBlockId.last = false;
				}
			}
		} catch (LogStoreException e)
		{
			
		} catch(Exception e)
		{}
		return nextBlockId;
	}
	
	
	private void _initRead() throws Exception
	{
		_logFileReader.readHeader();
	}
	
	private boolean _readForwardForNextFullBlock() throws Exception
	{	
		boolean fullBlockReady = false;
		// Once a block has been returned, reading restarts at the saved start; if moving there
		// fails, no block is reported.
		if (_lastBlockId != null) {
			boolean success = _logFileReader.moveToBlockStart(_nextBlockStart);
			if (!success) {
				return fullBlockReady;
			}
		}
		_logFileReader._readBlockHeaderData(0);
		boolean endOfBlock = _logFileReader._pure_do_readBlockData();
		// On an incomplete block _nextBlockStart is left unchanged, so the next call retries from
		// the same start.
		if (endOfBlock) {
			_nextBlockStart = _logFileReader._readForwardForFooterData();
			fullBlockReady = true;
		}
		return fullBlockReady;
	}
	
	
	public String getEventDbVersion()
	{
		return _logFileReader.getEventDbVersion();
	}
	
	public void close()
	{
		if (_logFileReader != null) 
		{
			_logFileReader.close();
		}
	}
	
	
}
