package com.renrevia.log;

/**
 * This interface provides methods for implementers to interface with the
 * LogManager for encapulated flushing operations.
 */
public interface FlushingLogStore {
	/**
	 * Will flush all LogStore-managed buffers
	 */
	public void flushLog();
	
	/**
	 * Will cause the log writer to roll over to the next log file
	 */
	public void rotate();
	
	/**
	 * Will cause the log writer to flush buffers and closes the log file
	 */
	public void close();
}
