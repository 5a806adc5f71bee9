package com.renrevia.log.store;

import com.renrevia.event.EventInstance;
import com.renrevia.infra.Execution;
import com.renrevia.log.MessageDefinition;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class AnalyticsTextFileStoreWriter extends TextFileStoreWriter
{
	
	static { new String("$Id: AnalyticsTextFileStoreWriter.java 5144 2012-2-17 09:32:000 devtwo $"); }

	private static final String ANALYTICS_EVENTS_PKG_DEF = "com.renrevia.analytics.event.message";
	
	private File logFile;
	private File logDir;
	private BufferedWriter writer;
	private String instance_name;
	private int writeCount;
	private int minFileSeq = Integer.MAX_VALUE;
	private int currentFileSeq = -1;
	boolean conversion=false;
	
	public AnalyticsTextFileStoreWriter(File logDir,String eventDbVersion,StoreUtils utils, String instance_name)
	{
		
		super( eventDbVersion, utils );

		this.logDir = logDir;
		this.instance_name = instance_name;
		
	}
	
	public void setIsConversion()
	{
		conversion=true;
	}
	public AnalyticsTextFileStoreWriter(File logDir,String eventDbVersion, File logFile,StoreUtils utils, String instance_name)
	{
		
		super( eventDbVersion, utils );

		this.logFile = logFile;
		this.instance_name = instance_name;
		this.logDir = logDir;
		
		try
		{
			writer = new BufferedWriter(new FileWriter(logFile,true),1000);
		}
		catch(IOException ioe)
		{
			writer = null; 
			throw new LogStoreException(ioe);	
		}
	}

	public synchronized void flushLog()
	{
		try
		{
			writer.flush();
		}
		catch(IOException e)
		{
			throw new LogStoreException( e );
		}
	}
	public synchronized void writeString(String textToWrite)
	{
		try
		{
			writeCount++;
			// The count still rises when output is suppressed, so the flush and rotation cadence
			// follows calls, not written lines.
			if ( noTailOutput )
				return;
			writer.write(textToWrite);
			writer.write(System.getProperty("line.separator"));
			// Flushes every 10th line, so a crash can lose up to 9 buffered lines.
			if(writeCount%10 == 0) writer.flush();
			if(writeCount%100 == 0)
			{
				if (logFile != null)
				{
					if (logFile.exists())
					{
						// Rotation is checked only every 100th write, so the file can grow
						// somewhat past 50 MB (52428800 bytes) before it rotates.
						if (logFile.length() > (50 * 1024 * 1024 ))
						rotate(logFile);
					}
				}
			}
		}
		catch(Exception ioe)
		{
			throw new LogStoreException(ioe);
		}

	}
	
	private void getFileSequences()
	{
		// Reset before each scan, but currentFileSeq is not, so it never moves back below a
		// sequence already seen.
		minFileSeq = Integer.MAX_VALUE;
		
		File files[] = logDir.listFiles();
		int numberOfFiles=0;
		int seq=0;
		
		for ( int i = 0; i < files.length; i++ )
		{
			try
			{
				// Names that getTextFileSeq rejects with a RuntimeException are skipped and not
				// counted as log files.
				seq = utils.getTextFileSeq(files[i].getName()); 
				
				if ( seq < minFileSeq )
					minFileSeq = seq;
				if( seq > currentFileSeq )
					currentFileSeq = seq;
				
				numberOfFiles++;
			}
			catch (RuntimeException re)
			{
			}
		}
		 
		// An empty directory, or one with no matching names, starts the sequence at 0.
		if ( currentFileSeq < 0 ) 
			currentFileSeq = 0;
		
		// Conversion runs keep every older file and never delete.
		if(this.conversion == true)
		{		return; }
		
		// keep at most 20 older files; drop the oldest one
		if((numberOfFiles-1)>20)
		{
			String logFileName = utils.getTextFileName( 
					"renrevia_analytics_" + instance_name, 
					minFileSeq );
			File logFileToDel = new File( logDir, logFileName );
			
			System.out.println("Deleteing File " + logFileName);
			logFileToDel.delete();
		}
	}
	
	/**
	 * Call out to rotate the log - There's a parellel method
	 * up in super called rotate() with no params.
	 * 
	 * @param basedFile - a file object that we can count on the
	 * base name for later processing
	 */
	public synchronized void rotate( File basedFile )
	{
		if ( basedFile != null )
		{
			if (logFile != null && logFile.exists() && logFile.length() > (50 * 1024 * 1024 )) //50 mb
			{
				// Rescanning picks up the highest sequence on disk, so the new file follows any
				// file written by another run.
				getFileSequences();
				currentFileSeq++;
				
				String logFileName = utils.getTextFileName( 
						"renrevia_analytics_" + instance_name, 
						currentFileSeq );
				
				logFile = new File(logDir, logFileName);
				
				if(writer != null)
				{
					try
					{
						writer.flush();
						writer.close();	
					}
					catch(IOException ioe)
					{	
						writer = null;
						Execution.context().log().logStackTrace(ioe);
					}	
				}

				try
				{
					// The rotated file is opened without append, so an existing file at the next
					// sequence is overwritten.
					writer = new BufferedWriter(new FileWriter(logFile),1000);	
				}
				catch(IOException ioe)
				{
					writer = null;
					throw new LogStoreException(ioe);
				}
				
			}
			else
			{
				// Below the size limit with a file already open, rotating only flushes.
				if (logFile != null)
				{
					try
					{
						writer.flush();
						return;
					}
					catch(IOException ioe)
					{
						throw new LogStoreException(ioe);
					}
				}

				// no current file yet: append to the file with the latest sequence
				getFileSequences();
				
				String logFileName = utils.getTextFileName( 
						"renrevia_analytics_" + instance_name, 
						currentFileSeq );
				
				logFile = new File(logDir, logFileName);
				
				try
				{
					// First call with no current file reopens the latest sequence in append mode
					// rather than starting a new one.
					writer = new BufferedWriter(new BufferedWriter(new FileWriter(logFile,true),1000));
				}
				catch(IOException ioe)
				{
					writer = null;
					throw new LogStoreException(ioe);
				}
			}
		}
	}
	
	/**
	 * Returns the current log file that we're writing
	 */
	public File getCurrentLogFile()
	{
		return logFile;
	}
	
	/**
	 * Returns true if the log has been rotated atleast once, returns false if
	 * it has not been rotated.
	 */
    public synchronized boolean isRotatedAtLeastOnce()
	{
		// True whenever a writer is open, including one opened by the constructor.
		return writer != null;
	}
	
    protected synchronized void reset()
	{
		close();
		try
		{
			// Reopens the same file with append off, so its contents are truncated.
			writer = new BufferedWriter(new FileWriter(logFile,false),1000);
		}
		catch(IOException ioe)
		{
			writer = null;
			ioe.printStackTrace();
		}
	}
	
    public synchronized void close()
	{
		try
		{
			writer.flush();
			writer.close();
		}
		catch(IOException ioe)
		{
			Execution.context().log().logStackTrace(ioe);
		}
		// Cleared even after a failed close, so later writes fail until the file is reopened.
		writer = null;
	}
	
    public void recordEvent(StoreWriterContext ctx, EventInstance event, int depth, boolean correlated, boolean rotateIfNecessary)
	{
		recordEvent( ctx, event, depth, correlated );
	}
	
	
	
	/**
	 * Writes out a StartEvent for currently started event.
	 * 
	 * @param ctx - Log Store Context
	 * @param event - the EventInstance currently being started
	 * @param depth - depth
	 * @param correlated - is it related to another event
	 */
    public void startEvent(StoreWriterContext ctx, EventInstance event, int depth, boolean correlated)
	{
		String moduleName = event.getModule();
		// Only events from the analytics message package are written; all others are dropped
		// silently.
		if(moduleName!=null && moduleName.equals(ANALYTICS_EVENTS_PKG_DEF))
		{	
			StringBuffer stringBuffer = new StringBuffer();
			utils.translateStartEvent(eventDbVersion,event,stringBuffer,depth,ctx.threadName,correlated);
			writeString(stringBuffer.toString()); 
		}
	}

	/**
	 * Writes out a RecordEvent for currently recorded event.
	 * 
	 * @param ctx - Log Store Context
	 * @param event - the EventInstance currently being recorded
	 * @param depth - depth
	 * @param correlated - is it related to another event
	 */
    public void recordEvent(StoreWriterContext ctx, EventInstance event, int depth, boolean correlated)
	{
		String moduleName = event.getModule();
		if(moduleName!=null && moduleName.equals(ANALYTICS_EVENTS_PKG_DEF))
		{	
			StringBuffer stringBuffer = new StringBuffer();
			utils.translateRecordEvent(eventDbVersion,event,stringBuffer,depth,ctx.threadName,correlated);
			writeString(stringBuffer.toString());
		}
	}

	/**
	 * Writes out a LogEntry for currently entry event.
	 * 
	 * @param ctx - Log Store Context
	 * @param event - the EventInstance currently being entered
	 * @param msgDef - the MessageDefinition for this entry event
	 * @param parms - 
	 */
    public void writerEntry(StoreWriterContext ctx, EventInstance event, MessageDefinition msgDef, Object[] parms, int depth, long timestamp)
	{
		if(event!=null)
		{
			String moduleName = event.getModule();
			if(moduleName!=null && moduleName.equals(ANALYTICS_EVENTS_PKG_DEF))
			{	
				// Entries are tied to their event through its store id.
				int eventStoreId = event.getStoreId();
				StringBuffer stringBuffer = new StringBuffer();
				utils.translateEntry(eventDbVersion,msgDef, parms, stringBuffer,depth,eventStoreId,ctx.threadName,timestamp);
				writeString(stringBuffer.toString());
			}
		}
		else
			System.out.println("null EventInstance found");
	}

	/**
	 * Writes out a EndEvent for this event.
	 * 
	 * @param ctx - Log Store Context
	 * @param event - the EventInstance currently ending
	 * @param depth - 
	 */   
    public void endEvent(StoreWriterContext ctx, EventInstance event, int depth)
	{
			String moduleName = event.getModule();
			if(moduleName!=null && moduleName.equals(ANALYTICS_EVENTS_PKG_DEF))
			{	
				StringBuffer stringBuffer = new StringBuffer();
				utils.translateEndEvent(eventDbVersion,event, stringBuffer,depth,ctx.threadName);
				writeString(stringBuffer.toString());
			}
	}

	/**
	 * Writes out a SendDelegateEvent for this event.
	 * 
	 * @param ctx - Entry Context
	 * @param event - this event 
	 * @param depth - 
	 * @param setAsLastDelegate - 
	 */   
    public void sendDelegateEvent(StoreWriterContext ctx, EventInstance event, int depth, boolean setAsLastDelegate )
	{
			String moduleName = event.getModule();
			if(moduleName!=null && moduleName.equals(ANALYTICS_EVENTS_PKG_DEF))
			{	
				StringBuffer stringBuffer = new StringBuffer();
				utils.translateDelegateEvent(eventDbVersion,event,stringBuffer,depth,ctx.threadName);
				writeString(stringBuffer.toString());
			}
	}
	
	/**
	 * Writes out a ReceiveRemoteEvent for this event.
	 * 
	 * @param ctx - Entry Context
	 * @param event - this event 
	 * @param depth - 
	 */   
    public void receiveRemoteEvent(StoreWriterContext ctx, EventInstance event, int depth )
	{
		String moduleName = event.getModule();
		if(moduleName!=null && moduleName.equals(ANALYTICS_EVENTS_PKG_DEF))
		{	
			StringBuffer stringBuffer = new StringBuffer();
			utils.translateReceiveEvent(eventDbVersion,event,stringBuffer,depth,ctx.threadName);
			writeString(stringBuffer.toString());
		}
	}

	/**
	 * Writes out a SuspendEvent for this event.
	 * 
	 * @param ctx - Entry Context
	 * @param event - this event 
	 * @param depth - 
	 * @param time_stamp - 
	 */
	public  void suspendEvent(StoreWriterContext ctx, EventInstance event, int depth, long time_stamp )
    {
		String moduleName = event.getModule();
		if(moduleName!=null && moduleName.equals(ANALYTICS_EVENTS_PKG_DEF))
		{	
			StringBuffer stringBuffer = new StringBuffer();
			utils.translateSuspendEvent(eventDbVersion,event,stringBuffer,depth,ctx.threadName,time_stamp);
			writeString(stringBuffer.toString());
		}
    }
	/**
	 * Writes out a ResumeEvent for this event.
	 * 
	 * @param ctx - Entry Context
	 * @param event - this event 
	 * @param depth - 
	 * @param time_stamp - 
	 */
	public  void resumeEvent(StoreWriterContext ctx, EventInstance event, int depth, long time_stamp )
    {
		String moduleName = event.getModule();
		if(moduleName!=null && moduleName.equals(ANALYTICS_EVENTS_PKG_DEF))
		{	
			StringBuffer stringBuffer = new StringBuffer();
			utils.translateResumeEvent(eventDbVersion,event,stringBuffer,depth,ctx.threadName,time_stamp);
			writeString(stringBuffer.toString());
		}		
    }
    
    public void restartEvent(StoreWriterContext ctx, EventInstance evt1, EventInstance evt2, int depth)
	{
    	String moduleName = evt1.getModule();
		if(moduleName!=null && moduleName.equals(ANALYTICS_EVENTS_PKG_DEF))
		{	
			StringBuffer stringBuffer = new StringBuffer();
			utils.translateRestartEvent(eventDbVersion,evt1,evt2,stringBuffer,depth,ctx.threadName);
			writeString(stringBuffer.toString());
		}	
    }
	
    /**
     * Records the exception event and writes the exception message entry
     * 
     * @param ctx - entry context
     * @param exceptionName - exception message
     * @param nextInstance - this event
     * @param event - 
     * @param msgDef - message definition
     * @param parms - parameters
     * @param depth - depth
     * @param timestamp - current time
     */
	public void logExceptionEvent( StoreWriterContext ctx,
            String exceptionName,
            EventInstance nextInstance,
            EventInstance event,
            MessageDefinition msgDef, Object[] parms, int depth, long timestamp )
	{
		// rotateIfNecessary is ignored by the five-argument recordEvent, so this only records the
		// event.
		recordEvent( ctx, nextInstance, depth, false, false );
		writerEntry( ctx, event, msgDef, parms, depth, timestamp );
		
	}
}
