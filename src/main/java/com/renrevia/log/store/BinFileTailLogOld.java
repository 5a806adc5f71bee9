package com.renrevia.log.store;

import com.renrevia.infra.Execution;
import com.renrevia.log.LogStore;
import com.renrevia.log.store.access.BlockId;
import com.renrevia.log.store.access.LogFileSequentialReaderOldImpl;
import com.renrevia.log.store.access.LogStoreContext;

import java.io.File;
import java.util.ArrayList;

/**
 * class for tailing of binary log files
 */
public class BinFileTailLogOld extends BaseTailLog
{	
	static { new String("$Id: BinFileTailLog.java 2993 2007-07-18 00:41:10Z devthree $"); }

	public final static String LOGFILE_EXT = ".bin";

	/**
	 * Set from another thread; the loops read it without synchronization.
	 */
	private boolean _stopNow = false;

	/**
	 * Constructs <code>BinFileTailLogOld</code> instance
	 * <p>
	 * @param logPath <code>String</code> path location of log file
	 * @param tailOptions <code>String</code> command line options indicating
	 * tail <code>X</code> lines and/or follow every <code>Y</code> seconds
	 */
	public BinFileTailLogOld( String logPath, String tailOptions )
	{
		super( LOGFILE_EXT, logPath, tailOptions );
	}

	/**
	 * Main tailing method for binary log files
	 */
	public void tail()
	{
		LogStore store = Execution.context().log().getLogStore();
		StoreUtils utils = store.getStoreUtils();
		LogStoreContext context = new LogStoreContext( utils );
		ConsoleStoreWriter writer = new ConsoleStoreWriter( null, context.getStoreUtils() );
		writer.noTailOutput = false;
		_tail( writer, context );
		writer.close();
	}

	/**
	 * Main tail method
	 * <p>
	 * @param writer <code>ConsoleStoreWriter</code> instance
	 * to use for output to console
	 * @param context <code>LogStoreContext</code> instance
	 */
	protected void _tail( ConsoleStoreWriter writer, LogStoreContext context )
	{
		File currentLogFile = null;

		// Polls every second until a .bin file exists or tailing is stopped.
		while ( !this._stopNow )
		{
			currentLogFile = getCurrentLogFile();

			if ( currentLogFile != null &&
					 currentLogFile.exists() )
			{
				break;
			}
				
			try
			{
				Thread.sleep( 1000 );
			}
			catch ( Exception exception )
			{
			}
		}

		while ( !this._stopNow )
		{
			// Stops once the tailed file vanishes or no newer file is returned.
			if ( currentLogFile == null ||
					 !currentLogFile.exists() )
			{
				break;
			}
			currentLogFile = _tail( currentLogFile, writer, context );
		}
	}

	/**
	 * Main tail method that tails the current log file
	 * <p>
	 * @param curLogFile <code>File</code> handle on current
	 * log file to tail
	 * @param writer <code>ConsoleStoreWriter</code> instance
	 * to use for output to console
	 * @param context <code>LogStoreContext</code> instance
	 */
	protected File _tail( File curLogFile, ConsoleStoreWriter writer, LogStoreContext context )
	{
		File currentLogFile = null; 

		printOutput( "stdout", "tail file : " + curLogFile.getName(), true );
		boolean noNewFile = true;


		File lastTailedFile = curLogFile;
		currentLogFile = curLogFile;

		BlockId block = null;

		// The reader is opened on the given file only; blocks from a newer file need a new reader.
		LogFileSequentialReaderOldImpl reader = new LogFileSequentialReaderOldImpl( currentLogFile, context );

		// Exits when a different file becomes the newest; the remaining blocks of the old file are
		// not read afterwards.
		while ( noNewFile && !this._stopNow )
		{
			// A null block means no new data yet; the loop sleeps and checks again.
			block = reader.getNextBlock();

			// tail the contents of
			// this binary log block
			if ( block != null )
			{
				_tail( reader, writer, context, block );
			}

			currentLogFile = getCurrentLogFile();

			if ( currentLogFile != null &&
					 currentLogFile.exists() )
			{
				if ( !currentLogFile.equals( lastTailedFile ) )
				{
					noNewFile = false;
				}
			}

			if ( noNewFile )
			{
				try
				{
					Thread.sleep( 1000 );
				}
				catch ( Exception exception )
				{
				}
			}
		}

		if ( reader != null )
		{
			try{ reader.close(); } catch ( Exception exception ) {}
		}

		return currentLogFile;
	}

	/**
	 * Main tailing method for actual tailing of current log file
	 * <p>
	 * @param reader <code>LogFileSequentialReaderOldImpl</code> instance to read log file
	 * @param writer <code>ConsoleStoreWriter</code> instance
	 * to use for output to console
	 * @param context <code>LogStoreContext</code> instance
	 * @param curBlock <code>BlockId</code> instance representing current
	 * block of log to tail
	 */
	protected void _tail( LogFileSequentialReaderOldImpl reader, ConsoleStoreWriter writer, LogStoreContext context, BlockId curBlock )
	{
		writer.flush();

		StoreUtils utils = context.getStoreUtils();

		// initialized data holder
		ArrayList data = new ArrayList();

		int i = 0;

		// Drains every available block before returning to check for a newer file.
		while ( curBlock != null && !this._stopNow )
		{
			i++;

			// restore data holder
			data.clear();

			// let's try to read all rows
			// no check of return code for now
			try
			{
				// A count of -1 asks for all rows in the block.
				reader.readBlockData( curBlock, data, -1 );
			}
			catch ( RuntimeException re )
			{
				// try next block
				curBlock = reader.getNextBlock();
				continue;
			}

			// Each block's rows are printed and flushed before the next block is read.
			utils.logMessagesWithContinue( reader.getEventDbVersion(), data, writer, true );
			
			writer.flush();
			curBlock = reader.getNextBlock();
		}

		writer.flush();
	}

	/**
	 * Stop tailing from another thread
	 */
	public void stopTail()
	{
		this._stopNow = true;
		printOutput( "stdout", "tail stopped.", true );
	}
}
