package com.renrevia.log;

import com.renrevia.event.EventInstance;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.infra.session.SessionException;

import java.util.ArrayList;
import java.util.UUID;

/**
 * TestDriveLogWriter class implements the regular log functionality and in addition
 * populates an array list in the current user session with all log entries written.
 * This array can later be retrieved and transmitted to the client.
 */
public class TestDriveLogWriter extends LogWriterImpl
{

	/**
		* Bytecode revision number
		*/
		static { new String ("$Id: TestDriveLogWriter.java 42649 2012-06-18 16:26:55Z dev@vendor.example $"); }
	
	/** reference to the list used to store log entries that are needed for the client */
	protected ArrayList logEntries = null;
	/** Just so that the log entries created for the client have some kind of sequential ID */
	protected long counter = 0;
	/** fixed UUID given to the log entries created for the client */
	protected UUID uuid = UUID.fromString( "1afc6bc7-a312-11da-ba93-d5122d861f63" );
	
	/**
	 * Create a Log instance with a given application name, initial log store, initial
	 * event and severity.
	 *
	 * @param appName the application name with which this log is associated
	 * @param logStore the initial LogStore
	 * @param initialEvent the initial Event
	 * @param severity the severity at which entries are added to this log
	 *
	 */
	public TestDriveLogWriter(String appName, LogStore logStore, EventInstance initialEvent, int severity)
	{
		super( appName, logStore, initialEvent, severity );
	}

	/**
	 * Create a Log instance with the initial values of a given LogWriter and a severity
	 *
	 * @param oldLogWriter logWriter from which to copy the initial values
	 * @param severity the severity at which entries are added to this log
	 */
	public TestDriveLogWriter(LogWriter oldLogWriter, int severity)
	{
		super( oldLogWriter, severity );
	}
	
	public synchronized void forceWrite(MessageDefinition msg, Object[] args)
	{
		Session session = null;
		// This is re-entrant on the lock the synchronized method already holds. The session list
		// is looked up lazily once and kept in the field afterwards.
		synchronized( this )
		{
			if( logEntries == null )
			{
				try
				{
					// If the session cannot be obtained, the exception is swallowed and no client
					// copy is made. The lookup is tried again on the next write, and normal
					// logging still goes ahead.
					session = SessionAccess.assure();
					logEntries = session.getLogList();
				}
				catch( SessionException ex )
				{
				}
			}
		}
		if( logEntries != null )
		{
			// Every client entry shares the fixed UUID and gets a sequence number from counter.
			// The severity is shifted down by one, so for example ERROR (1) is stored as 0.
			LogEntry le = new LogEntry( msg.code, this.storeContext.threadName, args, uuid, counter++, uuid, msg.severity() - 1 );
			logEntries.add( le );
		}
		super.forceWrite( msg, args );
	}
	
}
