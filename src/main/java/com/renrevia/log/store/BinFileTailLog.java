package com.renrevia.log.store;

import com.renrevia.infra.Execution;
import com.renrevia.log.LogStore;
import com.renrevia.log.store.access.LogFileSequentialReaderNewImpl;
import com.renrevia.log.store.access.LogStoreContext;

import java.io.File;
import java.util.ArrayList;

/**
 * class for tailing of binary log files
 */
public class BinFileTailLog extends BaseTailLog
{	
	static { new String("$Id: BinFileTailLog.java 42649 2012-06-18 16:26:55Z dev.one@vcs.example $"); }

	public final static String LOGFILE_EXT = ".bin";

	/**
	 * Set from another thread by stopTail; volatile, so the loops see the change.
	 */
	private volatile boolean _stopNow = false;

	/**
	 * Constructs <code>BinFileTailLog</code> instance
	 * <p>
	 * @param logPath <code>String</code> path location of log file
	 * @param tailOptions <code>String</code> command line options indicating
	 * tail <code>X</code> lines and/or follow every <code>Y</code> seconds
	 */
	public BinFileTailLog( String logPath, String tailOptions )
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
		// The writer suppresses output unless this is cleared.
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

		// Waits, polling each second, until a log file appears or tailing is stopped.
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
			// Ends tailing if the file just tailed was deleted or no file was found.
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

		// One reader per file; it is closed when a newer file shows up.
		LogFileSequentialReaderNewImpl reader = new LogFileSequentialReaderNewImpl( currentLogFile, context );

		// initialized data holder
		ArrayList data = new ArrayList();

		// Keeps reading the same file until a different file becomes the newest, then returns that
		// file.
		while ( noNewFile && !this._stopNow )
		{
			// tail the contents of
			// the log in blocks
			_tail( reader, writer, context, data );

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
	 * Workhorse for actual tailing of current log file
	 * <p>
	 * @param reader <code>LogFileSequentialReaderNewImpl</code> instance to read log file
	 * @param writer <code>ConsoleStoreWriter</code> instance
	 * to use for output to console
	 * @param context <code>LogStoreContext</code> instance
	 * @param data <code>ArrayList</code> to store data to print to console
	 */
	protected void _tail( LogFileSequentialReaderNewImpl reader, ConsoleStoreWriter writer, LogStoreContext context, ArrayList data )
	{
		StoreUtils utils = context.getStoreUtils();

		// The list is reused across polls, so it is cleared before each read.
		data.clear();

		reader.readNextAvailableLogs( data );

		if ( !data.isEmpty() )
		{
			utils.logMessagesWithContinue( reader.getEventDbVersion(), data, writer, true );
			
			// Flushed after each batch so tailed lines show up immediately.
			writer.flush();
		}
	}

	/**
	 * Stop tailing from another thread
	 */
	public void stopTail()
	{
		// The loops check this between reads and sleeps, so tailing may finish its current block
		// first.
		this._stopNow = true;
		printOutput( "stdout", "tail stopped.", true );
	}
}
