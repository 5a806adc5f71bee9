package com.renrevia.log.store;

import java.io.File;
import java.io.FileFilter;

/**
 * class for boilerplate for <code>TailLog</code> subclass
 */
public abstract class BaseTailLog implements TailLog
{	
	static { new String("$Id: BaseTailLog.java 42649 2012-06-18 16:26:55Z dev.one@vcs.example $"); }

	private String _logPath;
	private String _logFileExt;
	private String _tailOptions;

	private File _logDirectory = null;
	private File _currentLogFile = null;
	private long _lastLogFilesCount = 0;
	private long _currentLogFileLastModifiedTime = -1;

	/**
	 * Constructs <code>BaseTailLog</code> instance
	 * <p>
	 * @param logFileExt <code>String</code> log file extension defined by subclass
	 * @param logPath <code>String</code> path location of log file
	 * @param tailOptions <code>String</code> command line options indicating
	 * tail <code>X</code> lines and/or follow every <code>Y</code> seconds
	 */
	public BaseTailLog( String logFileExt, String logPath, String tailOptions )
	{
		this._logFileExt = logFileExt;

		this._logPath = logPath;

		this._tailOptions = tailOptions;

		this._logDirectory = new File( _logPath );

		if ( !this._logDirectory.exists() )
		{
			try
			{
				// Creation failure is printed, not thrown; getCurrentLogFile then returns null
				// while the directory is missing.
				this._logDirectory.mkdirs();
			}
			catch ( Exception exception )
			{
				exception.printStackTrace();
			}
		}

		// Called from the constructor, so an override runs before the subclass's own fields are
		// set.
		_disableLogServiceForThis();
	}

	/**
	 * @return <code>String</code> path location of the log file
	 */
	public String getLogFilePath()
	{
		return this._logPath;
	}

	/**
	 * @return <code>String</code> command line options indicating
	 * tail <code>X</code> lines and/or follow every <code>Y</code> seconds
	 * when tailing log
	 */
	public String getTailOptions()
	{
		return this._tailOptions;
	}

	/**
	 * Overridable method for subclass
	 * <p>
	 * Hook to disable the log service for this instance; does nothing by default
	 */
	protected void _disableLogServiceForThis()
	{
	}

	/**
	 * Overridable method for main tailing method of subclass
	 */
	public abstract void tail();

	/**
	 * Overridable method for stop tailing from another thread
	 */
	public abstract void stopTail();

	/**
	 * Gets current log file that is being written to
	 * <p>
	 * @return <code>File</code> handle on current log file being written to
	 */
	protected File getCurrentLogFile()
	{
		if ( !this._logDirectory.exists() )
		{
			return null;
		}

		FileFilter filter
		=
		new FileFilter()
		{
		    public boolean accept( File pathname )
		    {
		    	// Matches by extension only, so any file ending in it counts as a log.
		    	return pathname.getName().endsWith( BaseTailLog.this._logFileExt );
		    }
		};

		File[] log_files = this._logDirectory.listFiles( filter );
		int totalLogFiles = log_files.length;
		if ( totalLogFiles == 0 )
		{
			return null;
		}

		// get latest log files by checking the timestamp
		this._lastLogFilesCount = totalLogFiles;
		// Walks from the end and picks the first file modified after the last pick; if none
		// qualifies, the previous file is kept.
		for ( int i = totalLogFiles - 1; i >= 0; i-- )
		{
			File thisLogFile = log_files[i];
			if ( thisLogFile.lastModified() > this._currentLogFileLastModifiedTime )
			{
				this._currentLogFile = thisLogFile;
				break;
			}
		}

		// set the timestamp for next time the
		// service calls this method
		this._currentLogFileLastModifiedTime = this._currentLogFile.lastModified();

		return this._currentLogFile;
	}

	/**
	 * Print output to indicated device
	 * <p>
	 * @param source <code>String</code> source of print contents
	 * @param msg <code>String</code> message to print to device
	 * @param append <code>boolean</code> whether to pick the device by
	 * <code>source</code>; otherwise <code>msg</code> goes to stdout
	 */
	protected final void printOutput( String source, String msg, boolean append )
	{
		if ( !append )
		{
			System.out.println( msg );
		}
		else
		{
			// Any source other than "stdout" goes to stderr.
			if ( source.equals( "stdout" ) )
			{
				System.out.println( msg );
			}
			else
			{
				System.err.println( msg );
			}
		}
	}
}
