/*
 * Writes a binary log store made of files, and inside each file a chain of blocks, each holding
 * message and event entries tagged by a short record type. setLogDirectory must run before
 * initial_rotate or rotate, because do_rotate builds each new file inside logDir; a rotation
 * closes the previous file with block and file footers, purges old files when the directory total
 * passes its limit, then opens the next file with a header and a first block. Every public write
 * method holds this object's lock and counts entries per block. A full block is closed and a new
 * one opened, or the whole file is rotated once its byte count passes maxFileSize. Events started
 * but not ended sit in openEvents and are written again at the start of each new file.
 */
package com.renrevia.log.store;

import com.renrevia.event.AtomicEventDefinition;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.log.LogHistoryPurgeTask;
import com.renrevia.log.MessageDefinition;
import com.renrevia.util.LongArrayList;
import com.renrevia.util.Version;
import com.renrevia.util.io.CountingOutputStream;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;

public class StoreWriter extends AbstractStoreWriter {
	public static final String writer_closed_string = "$$$Binray_File_Closed$$$";
	/**
	 * Character cap applied by writeUTF before a string is written; longer values are cut and
	 * marked as truncated.
	 */
	private static final int MAX_LOG_MESSAGE_LENGTH = 3072;

	static {
		new String(
				"$Id: StoreWriter.java 43730 2012-08-03 01:09:56Z build.user@mail.example $");
	}

	private LogSet logSet;
	protected int blocksize = 100;
	/**
	 * Byte limit that triggers a file rotation; init replaces it with the configured megabytes
	 * minus a one-thirtieth margin.
	 */
	protected long maxFileSize = 10 * 1024 * 1024;
	protected long maxDirSize = 200 * 1024 * 1024;

	protected int maxFileSize_default = 10;
	protected int maxDirSize_default = 200;
	protected int defaultDelayTimeLogRollover = 1 * 60 * 60 * 1000;

	protected boolean internalLog = false;
	protected String release;
	protected int build;
	protected String jvmUUID;
	protected LogStoreIndex storeIndex;
	protected LogStoreIndexEntry currentEntry;

	protected File logDir;
	protected java.util.List openEvents = new ArrayList();
	/**
	 * Starts at -1 so that the first do_rotate produces file sequence 0.
	 */
	protected int fileSeq = -1;
	protected Block currentBlock = new Block();
	protected int currentLine;
	protected File logFile;
	private boolean headerWritten = false;
	/**
	 * Start offsets of the block footers in the current file, kept in order; the file footer lists
	 * them and the list is cleared there so each file starts empty.
	 */
	private LongArrayList blockFooterOffsets = new LongArrayList();
	/**
	 * Reset to -1 on each rotation so the first block of a file gets number 0, which is what makes
	 * OpenBlock re-emit open events there.
	 */
	private int blockSeq = -1;
	private CountingOutputStream cos = null;
	private DataOutputStream dos = null;
	protected TextFileStoreWriter textWriter = null;
	private PrintStream debug = null;
	private Timer timer = null;

	public StoreWriter(LogSet logSet, StoreUtils utils, File logDir,
			String jvmUUID, TextFileStoreWriter textWriter,
			LogStoreIndex storeIndex) {
		super(utils);
		this.textWriter = textWriter;
		this.storeIndex = storeIndex;
		this.logSet = logSet;
		// Configuration is read before anything else; the optional debug trace goes to write.txt
		// in the working directory when the system property log.debug is "true", and a failure to
		// open it leaves debug null.
		init(jvmUUID);
		try {
			if ("true".equals(System.getProperty("log.debug"))) {
				debug = new PrintStream(new FileOutputStream("write.txt"));
			}
		} catch (FileNotFoundException e) {

		}
	}

	public int getFileSeq() {
		return fileSeq;
	}

	public int getCurrentBlockNumber() {
		return blockSeq;
	}

	protected void init(String jvmUUID) {

		this.internalLog = utils.getBoolean("internalLog",
				this.internalLog);
		// Sizes come from configuration in megabytes and are turned into bytes with long
		// arithmetic; blocksize is the number of counted entries per block, with the current value
		// passed as the fallback.
		this.maxFileSize = utils.getIntFromConfig("maxFileSize",
				maxFileSize_default) * 1024L * 1024L;
		this.maxDirSize = utils.getIntFromConfig("maxDirSize",
				maxDirSize_default) * 1024L * 1024L;
		this.blocksize = utils.getIntFromConfig("maxBlockSize", blocksize);
		// keep a margin below the configured maximum file size
		long buffer = maxFileSize * 1 / 30;
		maxFileSize -= buffer;
		this.jvmUUID = jvmUUID;

	}

	@Override
	public void setLogDirectory(File logDir) {
		this.logDir = logDir;
		Version version = Version.version();
		release = version.getName();
		build = version.getBuildNumber();
		logDir.mkdirs();

	}

	public String getCurrentFileName() {
		return logFile.getName();
	}

	/**
	 * Asks the shared purge task to trim the directory, but only when the index total has reached
	 * maxDirSize, the log set allows purging and no other purge is running.
	 */
	private void deleteFilesIfNeeded() {

		long totalSize = storeIndex.getTotalLogFileSize();

		if (totalSize < maxDirSize) {
			return;
		}

		if (!this.logSet.canPurgeLog()) {
			return;
		}

		synchronized (LogHistoryPurgeTask.purgeInProgressLocker) {
			if (LogHistoryPurgeTask.purgeInProgress) {
				return;
			}
		}

		// The purge runs while holding the index lock, so index updates made under the same lock
		// cannot interleave with it.
		synchronized (this.storeIndex) {
			LogHistoryPurgeTask.overLogDirPurge(storeIndex, false);
		}

	}

	protected void do_rotate() {
		if (debug != null) {
			debug.println(" Do Rotate is Called , line ");
		}
		// headerWritten is false before the first file, so the first rotation has nothing to close
		// or purge.
		if (headerWritten) {
			closeOutputFile();
			deleteFilesIfNeeded();
		}

		fileSeq++;
		// Clears currentBlock.currentBlockLine
		currentBlock.clearBlock();
		blockSeq = -1;
		logFile = new File(logDir, utils.getFileName(jvmUUID, fileSeq));
		openOutputFile();
		try {
			// The index entry is added only after the file is open and its header and first block
			// are written; an index failure surfaces as LogStoreException.
			currentEntry = storeIndex.addEntry(fileSeq);
		} catch (IOException ex) {
			throw new LogStoreException(ex);
		}
	}

	protected void setTextWriter(TextFileStoreWriter textWriter) {
		// A null argument detaches the text writer. When one is already attached, the argument is
		// ignored and the attached writer is only rotated if it has never been rotated; otherwise
		// the new writer is rotated onto the current file and kept.
		if (textWriter == null) {
			this.textWriter = null;
			return;
		}
		if (this.textWriter != null) {
			if (!this.textWriter.isRotatedAtLeastOnce()) {
				System.out.println(textWriter + "  " + this.textWriter);
				this.textWriter.rotate(logFile);
			}
			return;
		}
		textWriter.rotate(logFile);
		this.textWriter = textWriter;
	}

	protected void clearTextWriter() {
		textWriter = null;
	}

	public String initial_rotate() {
		synchronized (this) {
			// Opens the first binary file and aligns the text writer with it, returning the file's
			// absolute path; unlike rotate it does not notify the log set.
			do_rotate();
			if (textWriter != null) {
				textWriter.rotate(logFile);
			}
		}
		return logFile.getAbsolutePath();
	}

	@Override
	public void rotate() {

		synchronized (this) {
			// The lock is reentrant, so rotate can be called from the write methods while they
			// already hold it.
			do_rotate();
			logSet.notifyRotate();
			if (textWriter != null) {
				textWriter.rotate(logFile);
			}
		}
	}

	public void rotateBlock(boolean last, int blockLine) {
		synchronized (this) {
			// When a block is open it is closed with a footer, and a final call (last true) stops
			// there. Otherwise the block number is advanced and a new block header is written that
			// starts at blockLine.
			if (currentBlock.blockheaderWritten) {
				closeBlock();
				if (last)
					return;
			}
			blockSeq++;
			if (!last) {
				OpenBlock(blockLine);
			}

		}
	}

	private void closeBlock() {
		writeBlockFooter();
	}

	private void OpenBlock(int blockLine) {
		writeBlockHeader(blockLine);
		// Only block 0 of a file receives the continuation entries, so open events are repeated
		// once per file, not once per block.
		if (blockSeq == 0) {
			writeContinueEvents();
		}
	}

	private void writeHeader() {

		try {
			// log header
			dos.writeShort(1);
			writeUTF(jvmUUID);
			dos.writeInt(fileSeq);
			dos.writeLong(System.currentTimeMillis());
			writeUTF(utils.getCurrentVersion());
			writeUTF(release + " build " + build);
			// The counter has counted every header field so far; adding 8 for this long itself
			// makes the stored value the offset where the first block header begins, for example
			// 128 when the fields took 120 bytes.
			long headerLength = cos.getBytesWritten();
			// header length including this trailing long
			dos.writeLong(headerLength + 8);
			headerWritten = true;
		} catch (IOException e) {
			InternalLog.log("Error writing log File Header: ");
			InternalLog.log(logFile.getAbsolutePath());
			InternalLog.log(e.getMessage());
			throw new LogStoreException(e);
		}

	}

	private void writeFooter() {
		try {
			// Taken before the footer's first byte, so it is the footer's own start offset.
			long footerOffset = cos.getBytesWritten();
			// log footer
			dos.writeShort(2);
			dos.writeLong(System.currentTimeMillis());

			int blocks = blockFooterOffsets.size();
			dos.writeInt(blocks);
			for (int i = 0; i < blocks; i++) {
				dos.writeLong(blockFooterOffsets.get(i));
			}
			blockFooterOffsets.clear();
			// The footer offset is stored last, followed by the fixed-length closing marker, so it
			// sits at a fixed distance from the end of the file.
			dos.writeLong(footerOffset);
			dos.writeBytes(writer_closed_string);
			dos.flush();
			// The final byte count of the file is added to the index total that
			// deleteFilesIfNeeded compares with maxDirSize, and the stream is closed here.
			long thisFileSize = cos.getBytesWritten();
			storeIndex.addALogFileSize(thisFileSize);
			dos.close();
			if (debug != null) {
				debug.println(" writeFooter  block " + blocks);
			}
		} catch (IOException e) {
			InternalLog.log("Error writing log File Foote: ");
			InternalLog.log(logFile.getAbsolutePath());
			InternalLog.log(e.getMessage());
			throw new LogStoreException(e);
		}
	}

	private void writeBlockHeader(int blockLine) {

		try {
			// The header offset is kept so the block footer can point back to where its block
			// starts.
			currentBlock.currentBlockHeaderOffset = cos.getBytesWritten();
			// block header
			dos.writeShort(3);
			dos.writeInt(blockLine);
			currentBlock.blockheaderWritten = true;
		} catch (IOException e) {
			InternalLog.log("Error writing log File Block Header: ");
			InternalLog.log(logFile.getAbsolutePath());
			InternalLog.log(e.getMessage());
			throw new LogStoreException(e);
		}
	}

	private void writeBlockFooter() {
		try {
			try {
				if (debug != null) {
					debug.println(" writeBlockFooter start , block line "
							+ currentBlock.currentBlockLine);
				}
				long footerOffset = cos.getBytesWritten();
				// Each footer links to the previous block footer in the same file, or -1 for the
				// first block, forming a chain a reader can follow backwards from any footer.
				long previousBlockOffset = -1;
				int size = blockFooterOffsets.size();
				if (size > 0) {
					previousBlockOffset = blockFooterOffsets.get(size - 1);
				}
				// block footer
				dos.writeShort(4);
				dos.writeLong(footerOffset);
				dos.writeLong(previousBlockOffset);
				dos.writeLong(currentBlock.currentBlockHeaderOffset);
				// currentBlockLine is the number of counted entries in this block; clearBlock then
				// resets it to zero for the next block.
				dos.writeInt(currentBlock.currentBlockLine);
				currentBlock.clearBlock();
				blockFooterOffsets.add(footerOffset);
				if (debug != null) {
					debug
							.println("Write block footer end, blocks "
									+ blockFooterOffsets.size());
				}
			} catch (IOException e) {
				InternalLog.log("Error writing log File Block Footer: ");
				InternalLog.log(logFile.getAbsolutePath());
				InternalLog.log(e.getMessage());
				throw new LogStoreException(e);
			}
		} finally {
		}
	}

	@Override
	public void flushLog() {
		try {
			// Pushes buffered bytes down to the file; an I/O failure here is ignored.
			dos.flush();
		} catch (IOException ioe) {
		}
	}

	private void openOutputFile() {
		synchronized (this) {
			try {
				// Streams are stacked as file, 32 KB buffer, byte counter and data stream, so
				// every offset taken from cos is a position in the file.
				headerWritten = false;
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(logFile), 32768);
				cos = new CountingOutputStream(bos);
				dos = new DataOutputStream(cos);
				writeHeader();
				// The first block starts one line after the last line written, and with blockSeq
				// at -1 this call opens block 0, which re-emits the open events.
				rotateBlock(false, currentLine + 1);
				if (internalLog) {
					InternalLog.log(new String[] { "log file "
							+ logFile.getAbsolutePath() + " opened at "
							+ new Date() });
				}
			} catch (Exception e) {
				throw new LogStoreException(e);
			}
		}
	}

	private void writeContinueEvents() {
		// Each event still open is written as a continuation record with its original start time
		// and the thread value "1"; the flag true records its offset in the block's event list.
		try {
			int openEventsCount = openEvents.size();

			// re-emit events still open at the start of a new file
			for (int i = 0; i < openEventsCount; i++) {
				EventInstance instance = (EventInstance) openEvents.get(i);
				String threadId = "1";
				do_write_event(instance.getAppName(), threadId,
						(short) 12, instance, true, instance
								.getStartTime());
			}
		} catch (Exception e) {
			throw new LogStoreException(e);
		}

	}

	protected void closeOutputFile() {
		synchronized (this) {
			try {
				// The final rotateBlock call closes the open block without starting another, so
				// the file footer follows the last block footer.
				rotateBlock(true, currentLine + 1);
				writeFooter();
				headerWritten = false;
				if (internalLog) {
					InternalLog.log(new String[] { "log file "
							+ logFile.getAbsolutePath() + " closed at "
							+ new Date() });
				}

			} catch (Exception e) {
				throw new LogStoreException(e);
			}
		}

	}

	protected void forcecloseFile() {
		synchronized (this) {
			try {
				// Used by close and finalize: writes the closing footers, closes the streams,
				// marks the index entry rotated and cancels the timer when one is set.
				rotateBlock(true, currentLine + 1);
				writeFooter();
				headerWritten = false;
				dos.flush();
				cos.flush();
				dos.close();
				cos.close();
				if (currentEntry != null) {
					currentEntry.setStatus(LogStoreIndexEntry.ENTRY_ROTATED);
				}
				if (this.timer != null) {
					this.timer.cancel();
				}

			} catch (IOException e) {
				throw new LogStoreException(e);
			}
		}
	}

	@Override
	public void writerEntry(StoreWriterContext context,
			EventInstance instance, MessageDefinition msg, Object[] args,
			int line, long timestamp) {
		synchronized (this) {
			try {
				// Keeps the caller's context on the file sequence this entry is actually written
				// to.
				if (this.fileSeq != context.fileSeqId) {
					context.fileSeqId = this.fileSeq;
				}
				if (debug != null) {
					debug.println("Writing Message: " + instance.getCode()
							+ " " + instance.getStoreId() + " "
							+ instance.getExternalId() + " msg " + msg.code
							+ " thread name  : " + context.threadName
							+ " threadId:" + context.threadId);
				}
				currentLine = line;
				currentBlock.currentBlockLine++;
				// A positive timestamp selects record type 6 with the timestamp written right
				// after the type; zero or negative selects type 5 with none.
				boolean hasTimeStamp = (timestamp > 0);
				// message entry, with runtime if a timestamp is given
				short msg_type = 5;
				if (hasTimeStamp) {
					msg_type = 6;
					dos.writeShort(msg_type);
					dos.writeLong(timestamp);
				} else {
					dos.writeShort(msg_type);
				}
				dos.writeInt(instance.getStoreId());
				writeUTF(context.appName);
				writeUTF(context.threadName);
				dos.writeUTF(msg.code);
				dos.writeInt(msg.attribute);
				dos.writeUTF(msg.module);
				// The argument count is written as a short, then each argument as a string: null
				// becomes "null", a Throwable its full stack trace, anything else its toString. A
				// null or empty array writes a count of 0 and no strings.
				if (args != null && args.length > 0) {
					dos.writeShort((short) args.length);
					String final_exception = "";
					for (int i = 0; i < args.length; i++) {
						String value;
						if (args[i] == null) {
							value = "null";
						} else if (args[i] instanceof Throwable) {
							value = RenreviaException
									.getFullStackTrace((Throwable) args[i]);
							// Only the last Throwable among the arguments is kept here, so the
							// trailing string is that one's summary or empty when no argument is a
							// Throwable.
							final_exception = RenreviaException
									.toFirstAndLastString((Throwable) args[i]);

						} else {
							value = args[i].toString();
						}
						writeUTF(value);
					}
					writeUTF(final_exception);
				} else {
					dos.writeShort((short) 0);
				}

				// Once the block holds blocksize entries, a file past maxFileSize is rotated;
				// otherwise only a new block is started at the next line.
				if (currentBlock.currentBlockLine >= blocksize) {
					long bytes = cos.getBytesWritten();
					if (bytes >= maxFileSize) {
						rotate();
					} else {
						rotateBlock(false, currentLine + 1);
					}
				}

			} catch (IOException e) {
				InternalLog.log("Error writing message " + msg.code + "a "
						+ args);
				InternalLog.log(logFile.getAbsolutePath());
				InternalLog.log(e.getMessage());
				throw new LogStoreException(e);
			}
		}
	}

	/**
	 * The event record layout is type, start time, an extra time for suspend and resume, end time
	 * only for end records, then ids, thread, status, parent, definition, message, offset, flag
	 * and key strings. When the flag is true the record's offset is added to the block's event
	 * list and the block-size check can rotate; when false both steps are skipped.
	 */
	final private void do_write_event(String appId, String threadId,
			short msg_type, EventInstance eventInstance,
			boolean isNotException_notDelegation, long time) {
		try {

			String eventCodeStr = eventInstance.getCode();

			int keyCount = eventInstance.getKeyCount();
			short isETL = 0;

			if (isNotException_notDelegation) {
				currentBlock.currentBlockEvents.add(new EventOffsetInfo(
						eventInstance.getStoreId(), cos.getBytesWritten(),
						isETL));
			}
			// Offset of the record's first byte, written inside the record itself.
			long offset = cos.getBytesWritten();

			dos.writeShort(msg_type);
			// suspend (14) and resume (15) entries also carry their own time
			if (msg_type == 14
					|| msg_type == 15) {
				// Types 14 and 15 carry the caller's time after the start time; every other type
				// writes only the start time here.
				dos.writeLong(eventInstance.getStartTime());
				dos.writeLong(time);

				if (debug != null) {
					debug.println(" writing suspend/resume event. at  " + time);
				}
			} else {
				dos.writeLong(eventInstance.getStartTime());
			}
			// end entry
			if (msg_type == 8) {
				dos.writeLong(eventInstance.getEndTime());
			}
			dos.writeInt(eventInstance.getStoreId());
			writeUTF(appId);
			writeUTF(threadId);
			dos.writeShort(eventInstance.getStatus());
			// Without a parent both fields stay -1; the parent's start file sequence is narrowed
			// to a short.
			int parentEventId = -1;
			short parentFileSeq = -1;
			if (eventInstance.getParentInstance() != null) {
				parentEventId = eventInstance.getParentInstance().getStoreId();
				parentFileSeq = (short) eventInstance.getParentInstance()
						.getStartFileSeq();
			}
			dos.writeInt(parentEventId);
			dos.writeShort(parentFileSeq);
			int atomic = 0;
			// Stored as 1 for an AtomicEventDefinition instance and 2 for any other event.
			if (eventInstance instanceof AtomicEventDefinition) {
				atomic = 1;
			} else {
				atomic = 2;
			}
			// Codes and modules go through dos.writeUTF directly, so they skip the truncation done
			// by the writeUTF helper.
			dos.writeUTF(eventCodeStr);
			dos.writeUTF(eventInstance.getModule());
			dos.writeInt(atomic);
			dos.writeInt(eventInstance.getAttribute());
			MessageDefinition msg = eventInstance.getMessageDefinition();
			dos.writeUTF(msg.code);
			dos.writeInt(msg.attribute);
			dos.writeUTF(msg.module);
			dos.writeLong(offset);
			dos.writeShort(isETL);
			dos.writeShort((short) keyCount);
			Object[] args = eventInstance.getArguments();
			// Only the first keyCount arguments are written, as strings with null written as
			// "null".
			for (int i = 0; i < keyCount; i++) {
				String value = "null";
				if (args[i] != null)
					value = args[i].toString();

				writeUTF(value);

			}

			if (isNotException_notDelegation
					&& currentBlock.currentBlockLine >= blocksize) {
				long bytes = cos.getBytesWritten();
				if (bytes >= maxFileSize) {
					rotate();
				} else {
					rotateBlock(false, currentLine + 1);
				}
			}

		} catch (IOException e) {
			InternalLog.log("Error writing event "
					+ eventInstance.getCode() + " "
					+ eventInstance.getArguments());
			InternalLog.log(logFile.getAbsolutePath());
			InternalLog.log(e.getMessage());
			throw new LogStoreException(e);
		}
	}

	private void writeEventEntry(StoreWriterContext context,
			EventInstance instance, short type, long time) {
		writeEventEntry(context, instance, type, true, time);

	}

	private void writeEventEntry(StoreWriterContext context,
			EventInstance instance, short type,
			boolean isNotException_notDelegation, long time)
	{

		// Every event entry counts toward the block size before it is written, including those
		// written with the flag false.
		currentBlock.currentBlockLine++;
		if (this.fileSeq != context.fileSeqId) {
			context.fileSeqId = this.fileSeq;
		}

		if (debug != null) {
			debug.println("Writing Event Entry: " + instance.getStoreId() + " "
					+ instance.getExternalId() + " Type " + type
					+ " thread name  : " + context.threadName + " threadId:"
					+ context.threadId);

		}
		do_write_event(context.appName, context.threadName, type, instance,
				isNotException_notDelegation, time);
	}

	@Override
	public void startEvent(StoreWriterContext context,
			EventInstance eventInstance, int line, boolean details) {
		synchronized (this) {
			this.currentLine = line;

			// event start
			writeEventEntry(context, eventInstance, (short) 7,
					eventInstance.getStartTime());
			// Added after the start record, so a rotation caused by this very write does not
			// repeat the event as a continuation in the new file.
			openEvents.add(eventInstance);
		}
	}

	@Override
	public void recordEvent(StoreWriterContext context,
			EventInstance eventInstance, int line, boolean details,
			boolean isNotException_notDelegation) {
		synchronized (this) {

			this.currentLine = line;
			// atomic event entry
			writeEventEntry(context, eventInstance,
					(short) 11,
					isNotException_notDelegation, eventInstance.getStartTime());
		}
	}

	@Override
	public void recordEvent(StoreWriterContext context,
			EventInstance eventInstance, int line, boolean details) {
		synchronized (this) {
			// Convenience form that records the entry's offset and allows a block-size rotation.
			recordEvent(context, eventInstance, line, details, true);
		}

	}

	@Override
	public void sendDelegateEvent(StoreWriterContext context,
			EventInstance eventInstance, int line, boolean lastDelegateOrEx) {
		synchronized (this) {

			this.currentLine = line;
			// Unless this is the last delegation or exception, the current block is closed and a
			// new one begins at this line, so the delegation record opens its own block; another
			// block is always started at the next line afterwards.
			if (!lastDelegateOrEx) {
				rotateBlock(false, line);
			}
			// delegated event
			writeEventEntry(context, eventInstance,
					(short) 9, eventInstance.getStartTime());

			// start a fresh block after the delegation entry
			rotateBlock(false, line + 1);
		}
	}

	@Override
	public void receiveRemoteEvent(StoreWriterContext context,
			EventInstance eventInstance, int line) {
		synchronized (this) {
			this.currentLine = line;

			// received event start
			writeEventEntry(context, eventInstance,
					(short) 10, eventInstance
							.getStartTime());
			// Received events stay open, like started ones, until endEvent removes them.
			openEvents.add(eventInstance);
		}
	}

	@Override
	public void endEvent(StoreWriterContext context,
			EventInstance eventInstance, int line) {
		synchronized (this) {
			this.currentLine = line;

			// event end
			writeEventEntry(context, eventInstance, (short) 8,
					eventInstance.getStartTime());
			// Removed after the end record is written, so a rotation triggered by that write still
			// repeats the event in the new file.
			openEvents.remove(eventInstance);
		}
	}
	
	@Override
	public void suspendEvent(StoreWriterContext context, EventInstance event,
			int line, long time) {
		synchronized (this) {
			this.currentLine = line;

			// Suspend and resume pass the caller's time, written after the event's start time.
			writeEventEntry(context, event,
					(short) 14, time);

		}
	}

	@Override
	public void resumeEvent(StoreWriterContext context, EventInstance event,
			int line, long time) {
		synchronized (this) {
			this.currentLine = line;

			writeEventEntry(context, event,
					(short) 15, time);
		}

	}

	@Override
	public void restartEvent(StoreWriterContext context, EventInstance old,
			EventInstance newEvent, int line) {
		synchronized (this) {
			try {
				// restart entry
				dos.writeShort(16);
				writeUTF(old.getExternalId());
				writeUTF(newEvent.getExternalId());
			} catch (IOException e) {
				InternalLog.log("Error writing continue event "
						+ newEvent.getExternalId() + " " + old.getExternalId());
				InternalLog.log(logFile.getAbsolutePath());
				InternalLog.log(e.getMessage());
				throw new LogStoreException(e);
			}
		}
	}

	@Override
	public void logExceptionEvent(StoreWriterContext sc, String filename,
			EventInstance exception,
			EventInstance ei, MessageDefinition msgDef, Object[] args,
			int lineindex, long currentTimeMillis) {
		// This overload always throws; only the variant with the lastDelegateOrEx flag writes
		// exception events.
		throw new LogStoreException("unsupported logExceptionEvent method");
	}

	public void logExceptionEvent(StoreWriterContext context, String fileName,
			EventInstance exceptionEvent, EventInstance lastEvent,
			MessageDefinition msgDef, Object[] args, int line, long timestamp,
			boolean lastDelegateOrEx) {
		synchronized (this) {
			try {
				currentLine = line;
				if (!lastDelegateOrEx) {
					rotateBlock(false, line);
				}
				short isEtl = 0;
				// The exception record's offset is registered once here, so the nested recordEvent
				// call passes false to avoid a second entry and skip its own size check.
				currentBlock.currentBlockEvents.add(new EventOffsetInfo(
						exceptionEvent.getStoreId(), cos.getBytesWritten(),
						isEtl));
				// exception event entry
				dos.writeShort(17);
				recordEvent(context, exceptionEvent, line, false, false);
				// The message for the last event follows the exception record and may itself
				// trigger a block or file rotation.
				writerEntry(context, lastEvent, msgDef, args, line, timestamp);
				// A fresh block always starts at the next line after the exception, as with
				// delegations.
				rotateBlock(false, line + 1);
			} catch (IOException e) {
				InternalLog.log("Error writing exception event "
						+ fileName);
				InternalLog.log(logFile.getAbsolutePath());
				InternalLog.log(e.getMessage());
				throw new LogStoreException(e);
			}
		}
	}

	/**
	 * Mutable state of the block being written; clearBlock resets the header flag, line count and
	 * per-block lists, while the header offset is left for the next writeBlockHeader to overwrite.
	 */
	class Block {
		public boolean blockheaderWritten = false;
		public long currentBlockHeaderOffset = 0;
		public List currentBlockEvents = new ArrayList();// <EventOffsetInfo>
		public int currentBlockLine = 0;
		public List currentBlockMessageDefinition = new ArrayList();// <StoreMessageDefinitionInfo>
		public List currentBlockEventDefinition = new ArrayList();// <StoreEventDefinitionInfo>
		public int startIndexForMsgDef = 0;
		public int startIndexForEvtDef = 0;
		public int startIndexForKeys = 0;
		public int startIndexForModules = 0;
		public int startIndexForOthers = 0;

		public Block() {
			blockheaderWritten = false;
			currentBlockHeaderOffset = 0;
			currentBlockEvents.clear();
			currentBlockLine = 0;

			startIndexForKeys = 0;
			startIndexForMsgDef = 0;
			startIndexForEvtDef = 0;
			startIndexForModules = 0;
			startIndexForOthers = 0;
			currentBlockMessageDefinition.clear();
			currentBlockEventDefinition.clear();

		}

		public void clearBlock() {
			blockheaderWritten = false;
			currentBlockEvents.clear();
			currentBlockLine = 0;
			currentBlockMessageDefinition.clear();
			currentBlockEventDefinition.clear();
		}
	}

	/**
	 * Offset in the file of one event record, kept with the event's store id; etl is stored
	 * widened from the short passed in.
	 */
	class EventOffsetInfo {
		public int eventId;
		public long offset;
		public int etl;

		public EventOffsetInfo(int eventId, long offset, short etl) {
			this.eventId = eventId;
			this.offset = offset;
			this.etl = etl;
		}
	}

	class StoreMessageDefinitionInfo {

		public int code;
		public int module;
		public int attribute;

		public StoreMessageDefinitionInfo(int code, int module, int attribute) {
			this.code = code;
			this.module = module;
			this.attribute = attribute;
		}
	}

	class StoreEventDefinitionInfo {

		public int code;
		public int attribute;
		public int atomic; // 1=true
		public int module;

		public int msg_code;

		public StoreEventDefinitionInfo(int code, int module, int msg_code,
				int attribute, int atomic) {
			this.code = code;
			this.msg_code = msg_code;
			this.attribute = attribute;
			this.atomic = atomic;
			this.module = module;
		}
	}

	/**
	 * Deletes each entry listed directly under the directory without recursing; File.delete fails
	 * on a subdirectory that is not empty, so such entries remain.
	 */
	private void emptyInternalDir(File internalDir) {
		File[] files = internalDir.listFiles();
		for (int i = 0; i < files.length; i++) {
			files[i].delete();
		}
	}

	public static void main(String[] arg) throws Exception {
	}

	/**
	 * Strings longer than 3072 characters are cut and marked as truncated. This keeps the
	 * modified-UTF-8 form well under the 65535-byte limit of DataOutputStream.writeUTF, since 3072
	 * characters take at most 9216 bytes. A null value is written as the text "null". Write errors
	 * are logged here and rethrown as LogStoreException.
	 */
	private void writeUTF(String sValue) {
		try {
			if (sValue != null) {
				if (sValue.length() > MAX_LOG_MESSAGE_LENGTH) {
					sValue = sValue.substring(0, MAX_LOG_MESSAGE_LENGTH)
							+ ".... [truncated]";
				}
			} else {
				sValue = "null";
			}
			dos.writeUTF(sValue);
		} catch (IOException ex) {
			Execution.context().log().logStackTrace(ex);
			throw new LogStoreException(ex);
		}
	}

	@Override
	public void close() {
		// Closing writes the last block and file footers, so nothing more can be written until a
		// new file is opened.
		this.forcecloseFile();
	}

	@Override
	protected void finalize() throws Throwable {
		// Runs the same forced close when the garbage collector finalizes the writer.
		forcecloseFile();
	}

}
