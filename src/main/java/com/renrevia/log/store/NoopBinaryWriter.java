/*
 * Acts as a log store writer that writes no event data, and uses event callbacks only to decide
 * when to move to a new file. Each event method checks whether its time value is a multiple of
 * max_lineCount and, if so, calls rotate. Rotation advances fileSeq and rebuilds logFile from
 * logDir, utils.getFileName, jvmUUID and the sequence. It does this under the instance lock and
 * hands the new file to any attached text writer. The id lookup methods and writeBlockEvents throw
 * LogStoreException.
 */
package com.renrevia.log.store;

import com.renrevia.event.EventInstance;
import com.renrevia.log.MessageDefinition;
import com.renrevia.stringtable.StringTable;

import java.io.File;
import java.io.IOException;

public class NoopBinaryWriter extends StoreWriter
{
	static
	{
		new String("$Id: NoopBinaryWriter.java 42649 2012-06-18 16:26:55Z dev.account@corp.example $");
	}

	/**
	 * Rotation period for time values: 200000 % 100000 is 0 and rotates, 150000 does not, and 0
	 * itself also rotates.
	 */
	public static final int max_lineCount = 100000;

	public NoopBinaryWriter(LogSet logSet, StoreUtils utils, File logDir,
			String jvmUUID, TextFileStoreWriter textWriter,
			LogStoreIndex storeIndex)
	{
		super(logSet, utils, logDir, jvmUUID, textWriter, storeIndex);
	}

	protected void closeOutputFile()
	{
	}

	public void endEvent(StoreWriterContext c, EventInstance ei, int msTime)
	{
		// Only the time value decides rotation; the context and event instance are not read.
		if (msTime % max_lineCount == 0)
		{
			rotate();
		}
	}

	public void close()
	{
	}

	public void flushLog()
	{
	}

	protected void forcecloseFile()
	{
	}

	/**
	 * No blocks are kept, so the block number stays 0.
	 */
	public int getCurrentBlockNumber()
	{
		return 0;
	}

	public String getCurrentFileName()
	{
		// Needs logFile set by init or a rotation first.
		return logFile.getName();
	}

	public int getFileSeq()
	{
		return fileSeq;
	}

	/**
	 * Resets the sequence to 0 and names the first file, so the next rotation produces sequence 1.
	 */
	protected void init(String uuid)
	{
		jvmUUID = uuid;
		fileSeq = 0;
		logFile = new File(logDir, this.utils.getFileName(jvmUUID.toString(),
				fileSeq));
	}

	/**
	 * Same steps as rotate, but also returns the absolute path of the file now in use.
	 */
	public String initial_rotate()
	{
		synchronized (this)
		{
			do_rotate();

			if (textWriter != null)
			{
				textWriter.rotate(logFile);
			}
		}
		return logFile.getAbsolutePath();
	}

	public void rotate()
	{
		synchronized (this)
		{
			do_rotate();

			if (textWriter != null)
			{
				textWriter.rotate(logFile);
			}
		}
	}

	/**
	 * Not locked itself; rotate and initial_rotate call it while holding the instance lock.
	 */
	protected void do_rotate()
	{
		fileSeq++;
		logFile = new File(logDir, this.utils.getFileName(jvmUUID.toString(),
				fileSeq));
		// Clearing currentEntry means no entry from the previous file carries over to the new one.
		currentEntry = null;
	}

	protected void finalize() throws Throwable
	{
	}

	/**
	 * A null argument detaches the current text writer. A non-null one is attached only when none
	 * is set, and any later one is ignored.
	 */
	protected void setTextWriter(TextFileStoreWriter textWriter)
	{
		if (textWriter == null)
		{
			this.textWriter = textWriter;
			return;
		}

		if (this.textWriter != null)
			return;

		// The new text writer is first rotated onto the current logFile, so both writers name the
		// same file before it becomes visible.
		textWriter.rotate(logFile);
		this.textWriter = textWriter;
	}

	protected void clearTextWriter()
	{
		this.textWriter = null;
	}

	public void receiveRemoteEvent(StoreWriterContext c, EventInstance ei,
			int msTime)
	{
		if (msTime % max_lineCount == 0)
		{
			rotate();
		}
	}

	public void recordEvent(StoreWriterContext c, EventInstance ei, int msTime,
			boolean isDelegate)
	{
		if (msTime % max_lineCount == 0)
		{
			rotate();
		}
	}

	public void resumeEvent(StoreWriterContext c, EventInstance ei, int msTime,
			long jvmTime)
	{
		if (msTime % max_lineCount == 0)
		{
			rotate();
		}
	}

	public void sendDelegateEvent(StoreWriterContext c, EventInstance ei,
			int time, long jvmTime)
	{
		if (time % max_lineCount == 0)
		{
			rotate();
		}
	}

	public void startEvent(StoreWriterContext c, EventInstance ei, int time,
			boolean isDelegate)
	{
		if (time % max_lineCount == 0)
		{
			rotate();
		}
	}

	public void suspendEvent(StoreWriterContext c, EventInstance ei, int time)
	{
		if (time % max_lineCount == 0)
		{
			rotate();
		}
	}

	public void writerEntry(StoreWriterContext c, EventInstance ei,
			MessageDefinition md, Object[] args, int msTime, long timestamp)
	{
		if (msTime % max_lineCount == 0)
		{
			rotate();
		}
	}

	public void rotateBlock(boolean force)
	{
	}

	/**
	 * Lookups of ids are not available here because no string or definition tables are kept.
	 */
	public int getIdForEventDefinition(EventInstance ed)
	{
		throw new LogStoreException("Unsupported method");
	}

	public int getIdForKeys(String nameSpace)
	{
		throw new LogStoreException("Unsupported method");
	}

	public int getIdForMessageDefinition(MessageDefinition md)
	{
		throw new LogStoreException("Unsupported method");
	}

	public int getIdForModules(String module)
	{
		throw new LogStoreException("Unsupported method");
	}

	public int getIdForString(String s)
	{
		throw new LogStoreException("Unsupported method");
	}

	public int getIdForString(StringTable st, String s)
	{
		throw new LogStoreException("Unsupported method");
	}

	/**
	 * Creates the directory and any missing parents, ignoring the result; logFile keeps its old
	 * directory until the next init or rotation.
	 */
	public void setLogDirectory(File ld)
	{
		logDir = ld;
		logDir.mkdirs();

		return;
	}

	public void writeBlockEvents() throws IOException
	{
		throw new LogStoreException("Unsupported method");
	}

	public static void main(String argv[])
	{
		/* no-op */
	}

	@Override
	public void restartEvent(StoreWriterContext c, EventInstance ei,
			EventInstance parent, int msTime)
	{
		if (msTime % max_lineCount == 0)
		{
			rotate();
		}
	}

	/**
	 * Block rotation does nothing, as with the one-argument form.
	 */
	public void rotateBlock(boolean force, int line)
	{
	}

	/**
	 * Same rotation check as the overload taking jvmTime.
	 */
	@Override
	public void sendDelegateEvent(StoreWriterContext c, EventInstance ei,
			int time, boolean isAsynch)
	{
		if (time % max_lineCount == 0)
		{
			rotate();
		}
	}

	@Override
	public void logExceptionEvent(StoreWriterContext c, String excName,
			EventInstance ei, EventInstance parent, MessageDefinition md,
			Object[] args, int time, long jvmTime)
	{
		if (time % max_lineCount == 0)
		{
			rotate();
		}
	}

	@Override
	public void recordEvent(StoreWriterContext c, EventInstance ei, int msTime,
			boolean isDelegate, boolean isException)
	{
		if (msTime % max_lineCount == 0)
		{
			rotate();
		}
	}

	@Override
	public void logExceptionEvent(StoreWriterContext c, String excName,
			EventInstance ei, EventInstance parent, MessageDefinition md,
			Object[] args, int time, long jvmTime, boolean topOfMost)
	{
		if (time % max_lineCount == 0)
		{
			rotate();
		}
	}

	@Override
	public void suspendEvent(StoreWriterContext c, EventInstance ei, int msTime,
			long delta)
	{
		if (msTime % max_lineCount == 0)
		{
			rotate();
		}
	}
}
