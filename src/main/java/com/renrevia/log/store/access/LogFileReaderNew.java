/*
 * Reads a binary log file made of entries that each begin with a short type code: a file header,
 * then blocks framed by a block header entry and a block footer entry, message and event entries
 * inside those blocks, and, in a closed file, a file footer followed by a closing marker.
 * Construction reads the header and builds two parallel lists of block header and block footer
 * offsets. It takes them from the file footer when the closing marker is present, and otherwise,
 * or when the footer cannot be read, from a forward scan of every block. Callers walk blocks by
 * BlockId number and call readBlockData, which seeks to the indexed block header and decodes
 * entries into MessageWrapper and EventInstanceMark objects. Start, close and similar entries also
 * add events to or remove them from the shared LogStoreContext. A RandomAccessFile and a
 * DataInputStream over its channel share one file position, so every read depends on the seek
 * before it, and the reading methods synchronize on the reader.
 */
package com.renrevia.log.store.access;

import com.renrevia.event.EventDefinition;
import com.renrevia.event.EventHelper;
import com.renrevia.event.EventStatus;
import com.renrevia.event.StoreBasicEventInstance;
import com.renrevia.event.StoreEventInstance;
import com.renrevia.infra.ArchExecution;
import com.renrevia.log.LogEvents;
import com.renrevia.log.LogFormatter;
import com.renrevia.log.MessageDefinition;
import com.renrevia.log.store.InternalLog;
import com.renrevia.log.store.LogStoreException;
import com.renrevia.util.LongArrayList;
import com.renrevia.util.Version;
import com.renrevia.util.io.ClearableBufferedInputStream;

import gnu.trove.TIntHashSet;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one open handle on the file until close, along with the block index, the definition caches
 * and the delegate link map that later block reads reuse.
 */
class LogFileReaderNew implements LogReader {
	static {
		new String("$Id: LogFileReaderNew.java 3070 2007-08-31 22:52:22Z devuser $");
	}

	protected static final String reader_version = "1.1";

	/**
	 * Filled by readHeader; fileSeq stays -1 until a header has been read.
	 */
	private String jvmUUID;
	private int jvmId;
	private int fileSeq = -1;

	private File logFile;
	/**
	 * raf and dis share one position because dis reads through raf's channel, so raf.seek decides
	 * where the next dis read starts.
	 */
	private RandomAccessFile raf;
	private DataInputStream dis;

	/**
	 * Indexed by block number and kept the same length as blockHeaderOffsets; a forward scan
	 * stores -1 for a block whose footer could not be read.
	 */
	private LongArrayList blockFooterOffsets;
	private LongArrayList blockHeaderOffsets;

	/**
	 * Read from the file header and used as the offset of block 0's header.
	 */
	private long _logFileHeaderLength = 0;

	/**
	 * Null means the closing marker has not been checked since the last clear; TRUE or FALSE
	 * caches the result.
	 */
	private Boolean fileIsComplete = null;

	/**
	 * Keyed by definition code, so within one reader every entry with the same code shares the
	 * first definition object built for it; clear replaces both maps.
	 */
	private HashMap codeToMsgDefinition = new HashMap();
	private HashMap codeToEvtDefinition = new HashMap();
	private boolean internalLog = false;

	private int currentEventCode = 1;

	private ClearableBufferedInputStream cbis;
	/**
	 * Index of the last block, or -1 when the index holds no block; it is 0 before any index is
	 * built.
	 */
	private int maxBlockNumber = 0;

	/**
	 * Taken once when the file is opened, so the marker and the footer are looked for at the same
	 * end even if the file grows afterwards.
	 */
	private long originalFileLength;

	private long timeStamp;

	/**
	 * Shared event registry: start-like entries add events to it and close entries remove them, so
	 * events opened in one block are found again in later blocks.
	 */
	private LogStoreContext context;

	// ids of the clients holding a reference to this reader
	private TIntHashSet references = new TIntHashSet();

	/**
	 * Maps an external id to a delegate link, filled from the mapping file by readLinksFile.
	 */
	private Map links = new HashMap();

	/**
	 * -1 means the mapping file has not been opened yet.
	 */
	private long lastModifiedTime = -1;

	/**
	 * Stays null when the writer's version equals the current log event version; otherwise holds
	 * the writer's version, which is passed on to formatter lookups and message wrappers.
	 */
	private String eventDbVersion = null;

	/**
	 * Non-null only when the system property log.debug is "true"; output is appended to read.txt
	 * in the working directory.
	 */
	private PrintStream debug;

	/**
	 * With donotInit true nothing is opened or read. With readHeaderOnly true only the header is
	 * read, and no block index is built. A RuntimeException from init closes the handle that
	 * initReader opened before it is rethrown.
	 */
	public LogFileReaderNew(File logFile, LogStoreContext context,
			boolean readHeaderOnly, boolean donotInit) {
		try {
			if ("true".equals(System.getProperty("log.debug"))) {
				debug = new PrintStream(
						new FileOutputStream("read.txt", true));
			}
		} catch (FileNotFoundException e) {
		}
		this.logFile = logFile;
		this.context = context;
		if(!donotInit){
		try {
			init(0, readHeaderOnly);
		} catch (RuntimeException e) {
			close();
			throw e;
		}
		}
	}

	public String getEventDbVersion() {
		return eventDbVersion;
	}

	public String getLogName() {
		return logFile.getName();
	}

	/**
	 * Rebuilds the index from a scan. clear drops any lists a failed readFooter had partly filled,
	 * and readHeader leaves the position just past the header, where readForwardForFooterData
	 * starts reading block headers.
	 */
	private void readForward(int tryNumber,boolean readHeaderOnly) {
		clear(true);
		readHeader();

		readForwardForFooterData();

		// For example, three scanned blocks give 2, and a scan that finds no block gives -1.
		maxBlockNumber = blockFooterOffsets.size() - 1;

	}

	/**
	 * The length is read before the file is opened, and dis is built on raf's channel so raf.seek
	 * moves dis as well.
	 */
	protected void initReader() {
		try {
			originalFileLength = logFile.length();
			raf = new RandomAccessFile(logFile, "r");
			dis = new DataInputStream(Channels.newInputStream(raf.getChannel()));
		} catch (FileNotFoundException e) {
			throw new LogStoreException(e);
		}
	}

	/**
	 * The header must come first: it gives _logFileHeaderLength, which places block 0, and
	 * eventDbVersion, which definition parsing uses. A footer that fails to parse falls back to
	 * the forward scan instead of failing the reader.
	 */
	private void init(int tryNumber, boolean readHeaderOnly) {

		if (!readHeaderOnly) {
			internalLog = context.getStoreUtils().getBoolean("internalLog",
					false);
		}

		initReader();
		readHeader();
		if (readHeaderOnly) {
			return;
		}

		if (isFileComplete()) {
			try {
				readFooter();
			} catch (RuntimeException x) {
				readForward(tryNumber,readHeaderOnly);
			}
		} else {
			readForward(tryNumber,readHeaderOnly);
		}
	}

	/**
	 * On a miss, the mapping file is reloaded and the lookup tried again; null comes back if the
	 * id is still absent.
	 */
	public String getDelagateLink(String externalId) {
		String link = (String) links.get(externalId);
		if (link == null) {
			readLinksFile();
			link = (String) links.get(externalId);
		}
		return link;
	}

	/**
	 * The mapping file path is formed by replacing every "binary" in the log's directory path with
	 * "catalog" and adding a mapping subdirectory and the log name plus "map". For example,
	 * /x/binary/a.log maps to /x/catalog/mapping/a.logmap. A missing file returns silently and
	 * leaves links unchanged.
	 */
	private void readLinksFile() {
		String path = logFile.getParentFile().getAbsolutePath();
		File mappingDir = new File(path.replaceAll("binary", "catalog"),
				"mapping");
		File mappingFile = new File(mappingDir, logFile.getName() + "map");
		DataInputStream delegateMappingDIS = null;
		try {
			delegateMappingDIS = new DataInputStream(new FileInputStream(
					mappingFile));
		} catch (FileNotFoundException e1) {
			return;
		}

		// The first open always reads the file. Later calls read it only if its modified time has
		// grown, so repeated misses do not re-read an unchanged file.
		if (lastModifiedTime < 0) {
			long currentModifiedTime = mappingFile.lastModified();
			lastModifiedTime = currentModifiedTime;
		} else {
			long currentModifiedTime = mappingFile.lastModified();
			if (currentModifiedTime <= lastModifiedTime) {
				try {
					delegateMappingDIS.close();
				} catch (IOException e) {
					LogEvents.logLogStoreStatusException(e);
				}
				return;
			}
			lastModifiedTime = currentModifiedTime;
		}

		try {
			boolean eof = false;
			// Entries are pairs of UTF strings read until end of file; a pair whose second string
			// is cut off is dropped, and earlier links are kept or overwritten, never cleared.
			while (!eof) {
				try {
					String linkFrom = delegateMappingDIS.readUTF();
					String linkTo = delegateMappingDIS.readUTF();
					links.put(linkFrom, linkTo);
				} catch (EOFException x) {
					eof = true;
				} catch (IOException e) {
					throw new LogStoreException(e);
				}
			}
			try {
				delegateMappingDIS.close();
			} catch (IOException e) {
				LogEvents.logLogStoreStatusException(e);
			}
			delegateMappingDIS = null;
		} finally {
			if (delegateMappingDIS != null) {
				try {
					delegateMappingDIS.close();
				} catch (IOException e) {
					LogEvents.logLogStoreStatusException(e);
				}
				delegateMappingDIS = null;
			}
		}
	}

	// ------------------------- Implementation of LogReader Interface

	public void addReference(int id) {
		// A set, so adding the same client id twice still counts once.
		references.add(id);
	}

	public void removeReference(int id) {
		references.remove(id);
	}

	public int getNumberReferences() {
		return references.size();
	}

	/**
	 * Returns null when the index holds no block (maxBlockNumber is -1). A file with exactly one
	 * block has maxBlockNumber 0, and that block is both first and last.
	 */
	public BlockId getFirstBlock() {
		synchronized (this) {
			if (maxBlockNumber < 0) {
				return null;
			}
			BlockId block = BlockId.firstBlock();
			if (block.blockNumber == maxBlockNumber) {
				block.last = true;
			}

			return block;
		}
	}

	/**
	 * Only sets flags and never clears them: any number at or above maxBlockNumber is last, and
	 * any number at or below 0 is first.
	 */
	public void fetchBlockStatus(BlockId block) {
		if ((!block.last) && (block.blockNumber >= maxBlockNumber)) {
			block.last = true;
		}

		if ((!block.first) && (block.blockNumber <= 0)) {
			block.first = true;
		}
	}

	/**
	 * The new number is always the old one plus one, whatever BlockId.nextBlock set, and it is
	 * marked last at or past maxBlockNumber. For example, with maxBlockNumber 2, block 1 yields
	 * block 2 marked last.
	 */
	public BlockId getNextBlock(BlockId block) {
		synchronized (this) {
			int maxNumber = maxBlockNumber;
			if (maxNumber < 0) {
				return null;
			}
			BlockId nextBlock = BlockId.nextBlock(block);
			if (nextBlock != null) {
				nextBlock.blockNumber = block.blockNumber + 1;
			}

			if ((nextBlock != null) && (nextBlock.blockNumber >= maxNumber)) {
				nextBlock.last = true;
			}

			return nextBlock;
		}
	}

	/**
	 * Block 0 and below have no predecessor; stepping down to 0 marks the result first.
	 */
	public BlockId getPrevBlock(BlockId block) {
		synchronized (this) {
			if (block.blockNumber <= 0) {
				return null;
			}
			BlockId prevBlock = BlockId.prevBlock(block);
			if (prevBlock != null) {
				prevBlock.blockNumber = block.blockNumber - 1;
			}
			if ((prevBlock != null) && (prevBlock.blockNumber <= 0)) {
				prevBlock.first = true;
			}
			return prevBlock;
		}
	}

	protected boolean moveToBlockStart(long offset) {
		return moveToFilePointer(offset);
	}

	/**
	 * A failed seek, for example on a negative offset, returns false instead of throwing.
	 */
	protected boolean moveToFilePointer(long offset) {
		boolean moveFinished = false;
		try {
			raf.seek(offset);
			moveFinished = true;
		} catch (IOException x) {
		}
		return moveFinished;
	}

	/**
	 * Returns -1 when the file pointer cannot be read.
	 */
	protected long getCurrentOffset() {
		long curOffset = -1L;
		try {
			curOffset = raf.getFilePointer();
		} catch (IOException x) {
		}
		return curOffset;
	}

	/**
	 * Reads a whole block from just after its header; readEventOnly makes message entries be
	 * parsed and skipped, not added to data.
	 */
	public void readBlockEvents(BlockId block, List data, boolean etlOnly,
			int etlCondition) {
		synchronized (this) {
			readBlockData(block, data, -1L, false, true, etlOnly, etlCondition);
		}
	}

	public void readBlockData(BlockId block, List data, long startOffset)
			throws LogStoreException {
		readBlockData(block, data, startOffset, false, false, false, 0);
	}

	/**
	 * With an empty index the block is only marked last. Otherwise the block's header offset is
	 * looked up, its type 3 is checked and its start line is recorded. Only a positive startOffset
	 * then jumps inside the block, so 0 and -1 both read from just after the header, and line
	 * numbering starts at the block's start line in every case.
	 */
	public void readBlockData(BlockId block, List data, long startOffset,
			boolean pureRead, boolean readEventOnly, boolean etl,
			int etlCondition) throws LogStoreException {
		synchronized (this) {
			try {
				if (maxBlockNumber < 0) {
					block.last = true;
					return;
				}
				long blockHeader = blockHeaderOffsets.get(block.blockNumber);
				raf.seek(blockHeader);
				short msg_type = dis.readShort();
				// 3: block header entry
				if (msg_type != 3) {
					throw new LogStoreException(
							"Expected Block header message for "
									+ logFile.getAbsolutePath());
				}
				int line = dis.readInt();
				block.startLine = line;

				if (startOffset > 0) {
					raf.seek(startOffset);
				}

				do_readBlockData(block, data, pureRead, readEventOnly, etl,
						etlCondition);
			} catch (IOException e) {
				throw new LogStoreException(e);
			}
		}
	}

	/**
	 * A second call does nothing because dis is already null.
	 */
	public void close() {
		if (dis != null) {
			try {
				dis.close();
				raf.close();
			} catch (IOException x) {
			}
			dis = null;
			raf = null;
		}

	}

	// LogReader implementation
	/**
	 * @return Returns the timeStamp.
	 */
	public long getTimeCreated() {
		return timeStamp;
	}

	public String getJVMUUID() {
		return jvmUUID;
	}

	public int getFileSeq() {
		return fileSeq;
	}

	public synchronized int getlastBlockNumber() {
		return maxBlockNumber;
	}

	/**
	 * Resetting fileIsComplete makes the next isFileComplete re-read the marker, and new maps stop
	 * definitions parsed earlier from being reused.
	 */
	protected void clear(boolean clearOffsets) {
		if (clearOffsets) {
			blockFooterOffsets = new LongArrayList();
			blockHeaderOffsets = new LongArrayList();
		}

		fileIsComplete = null;
		codeToMsgDefinition = new HashMap();
		codeToEvtDefinition = new HashMap();
	}

	/**
	 * Layout: short type 1, UTF jvm UUID, int file sequence, long creation time, UTF writer
	 * version, one UTF that is skipped, long header length. A version that differs, ignoring case,
	 * from the current one must be available to the application, or reading stops with a message
	 * naming the needed database.
	 */
	protected void readHeader() {
		try {
			raf.seek(0);
			short msg_type = dis.readShort();
			// 1: file header entry
			if (msg_type != 1) {
				throw new LogStoreException("Expected header message for "
						+ logFile.getAbsolutePath());
			}

			jvmUUID = dis.readUTF();
			fileSeq = dis.readInt();
			timeStamp = dis.readLong();
			String writer_version = dis.readUTF();
			String current_version = Version.version().logEventVersion();

			if (!current_version.equalsIgnoreCase(writer_version)) {
				eventDbVersion = writer_version;
				boolean versionAvailable = ArchExecution.context()
						.getApplication().getInstance()
						.isLogFormatAvailable(writer_version);
				if (!versionAvailable) {
					throw new LogStoreException("Log File "
							+ logFile.getAbsolutePath()
							+ " Events Database version  is  "
							+ eventDbVersion
							+ " is not available "
							+ " you need to download database with name "
							+ "logevent-" + eventDbVersion + ".db");
				}
			}

			dis.readUTF();
			_logFileHeaderLength = dis.readLong();
		} catch (Exception e) {
			if (e instanceof LogStoreException) {
				throw (LogStoreException) e;
			}

			throw new LogStoreException("Error reading header message for "
					+ logFile.getAbsolutePath());
		}
	}

	/**
	 * FALSE is cached before reading, so an exception, or a file no longer than the 24-byte
	 * marker, leaves the file counted as not complete.
	 */
	private boolean isFileComplete() {
		if (fileIsComplete != null) {
			return fileIsComplete.booleanValue();
		}

		fileIsComplete = Boolean.FALSE;

		try {
			int endStringLen = "$$$Binray_File_Closed$$$".length();
			if (endStringLen >= originalFileLength) {
				return false;
			}
			long offset = originalFileLength - endStringLen;
			raf.seek(offset);

			byte[] endStringBytes = new byte[endStringLen];
			// The last 24 bytes are compared to the marker; the bytes are decoded with the
			// platform charset, and the marker is plain ASCII.
			dis.read(endStringBytes);
			String endString = new String(endStringBytes);
			if ("$$$Binray_File_Closed$$$".equals(endString)) {
				fileIsComplete = Boolean.TRUE;
			}
		} catch (Exception x) {
		}

		return fileIsComplete.booleanValue();
	}

	/**
	 * The footer holds type 2, a skipped long, an int block count and one long per block footer
	 * offset. The file offsets for the block headers are not stored; they are derived. Block 0
	 * starts at _logFileHeaderLength, and block n starts 30 bytes after block n-1's footer. For
	 * example, a header length of 64 and footers at 500 and 900 give header offsets 64 and 530.
	 */
	private void readFooter() {

		try {
			// the footer offset is a long stored just before the closing marker
			long offset = originalFileLength
					- 8L
					- "$$$Binray_File_Closed$$$".length();
			raf.seek(offset);
			long footerOffset = dis.readLong();

			raf.seek(footerOffset);

			short msg_type = dis.readShort();
			// 2: file footer entry
			if (msg_type != 2) {
				throw new LogStoreException(
						"Expected footer message for " + logFile.getAbsolutePath());
			}

			dis.readLong();
			int blocks = dis.readInt();
			blockFooterOffsets = new LongArrayList();
			blockHeaderOffsets = new LongArrayList();
			long lastBlockFooterOffset = -1;
			for (int i = 0; i < blocks; i++) {
				long blockFooterOffset = dis.readLong();
				blockFooterOffsets.add(blockFooterOffset);
				blockHeaderOffsets
						.add(getBlockHeaderOffsetFromFooterOffset(lastBlockFooterOffset));
				lastBlockFooterOffset = blockFooterOffset;
			}
			// A footer that lists zero blocks gives -1, an empty index.
			maxBlockNumber = blockFooterOffsets.size() - 1;
		} catch (Exception x) {
			// init catches this and falls back to the forward scan.
			throw new LogStoreException("Error reading footer message for "
					+ logFile.getAbsolutePath());
		}
	}

	/**
	 * Reaching the file footer (type 2) signals the end of the blocks through a plain Exception,
	 * which the forward scan treats as the end of the file. The start line and i are used only for
	 * debug output.
	 */
	protected void _readBlockHeaderData(final int i) throws LogStoreException,
			Exception {
		int msg_type = dis.readShort();
		if (msg_type == 2) {
			throw new Exception("End of file");
		}
		if (msg_type != 3) {
			throw new LogStoreException("Expected Block header message for "
					+ logFile.getAbsolutePath());
		}

		int line = dis.readInt();
		if (debug != null) {
			debug.println(" Reading Block " + i + " starting at line " + line);
		}
	}

	/**
	 * -1 stands for "no previous block", which places the header right after the file header.
	 */
	protected long getBlockHeaderOffsetFromFooterOffset(
			long lastBlockFooterOffset) {
		if (lastBlockFooterOffset == -1) {
			return this._logFileHeaderLength;
		}
		// a block header follows the previous block footer entry
		return lastBlockFooterOffset + 30L;
	}

	/**
	 * This overload adds the footer offset it reads to the index.
	 */
	protected long _readForwardForFooterData() throws IOException {
		return _readForwardForFooterData(true);
	}

	/**
	 * Reads the block footer body: the block's own footer offset, a skipped long, the offset of
	 * the block's own header, and a skipped int. That is 28 bytes, plus the 2-byte type that
	 * do_readOneEntryData already consumed, which gives 30 bytes.
	 */
	protected long _readForwardForFooterData(boolean addToBlockFooter)
			throws IOException {
		long offset = dis.readLong();
		dis.readLong();
		long blockHeaderOffset = dis.readLong();
		dis.readInt();

		// Passing false parses a footer without changing the index.
		if (addToBlockFooter) {
			blockFooterOffsets.add(offset);
		}
		return blockHeaderOffset;

	}

	/**
	 * Each pass reads a block header, skips the block's entries in pure mode and parses its
	 * footer. If the header read fails, the loop stops without indexing anything more. If the
	 * entries or the footer fail, the block is still indexed, with footer -1 and a header offset
	 * derived from the previous footer, and the scan ends. For example, footers at 500 and 900
	 * with a truncated third block give footers [500, 900, -1] and a third header at 930.
	 */
	private synchronized void readForwardForFooterData() {
		boolean endOfFile = false;
		long blockHeaderOffset;
		int i = 1;

		while (!endOfFile) {
			try {
				_readBlockHeaderData(i);
			} catch (Exception x) {
				if (debug != null) {
					x.printStackTrace(debug);
				}
				endOfFile = true;
				break;
			}

			try {
				pure_do_readBlockData();
				blockHeaderOffset = _readForwardForFooterData();
				// The block footer records the header offset of its own block, so
				// blockHeaderOffsets stays aligned with blockFooterOffsets.
				blockHeaderOffsets.add(blockHeaderOffset);
			} catch (Exception x) {
				long lastBlockFooterOffset;
				if (blockFooterOffsets.isEmpty()) {
					blockHeaderOffset = getBlockHeaderOffsetFromFooterOffset(-1);
				} else {
					lastBlockFooterOffset = blockFooterOffsets
							.get(blockFooterOffsets.size() - 1);
					blockHeaderOffset = getBlockHeaderOffsetFromFooterOffset(lastBlockFooterOffset);
				}
				blockFooterOffsets.add(-1L);
				blockHeaderOffsets.add(blockHeaderOffset);
				endOfFile = true;
			}
			i++;
		}

	}

	/**
	 * Layout: UTF code, int attribute, UTF module. A pure read consumes the bytes and returns
	 * null. Otherwise the first definition seen for a code is kept, and later entries with the
	 * same code reuse it even if their module or attribute differ.
	 */
	private MessageDefinition readMsgDefinition(boolean pureRead)
			throws IOException {
		MessageDefinition msg = null;
		String code = dis.readUTF();
		int attribute = dis.readInt();
		String module = dis.readUTF();

		if (!pureRead) {
			msg = (MessageDefinition) codeToMsgDefinition.get(code);
			if (msg == null) {
				msg = MessageDefinition.create(module, code, attribute);
				codeToMsgDefinition.put(code, msg);
			}
		}

		return msg;
	}

	/**
	 * Layout: UTF code, UTF module, int atomic (1 means atomic), int attribute, then a nested
	 * message definition; event definitions are cached by code in the same way.
	 */
	private EventDefinition readEventDef(boolean pure) throws IOException {
		EventDefinition def = null;

		String code = dis.readUTF();
		String module = dis.readUTF();
		int atomic = dis.readInt();
		int attribute = dis.readInt();

		MessageDefinition msgDef = readMsgDefinition(pure);

		LogFormatter lf = context.utils.getLogFormatter(eventDbVersion);
		boolean isAtomic = (atomic == 1);

		if (!pure) {
			def = (EventDefinition) codeToEvtDefinition.get(code);
			if (def == null) {
				def = EventHelper.createDirectFromStore(lf, module, code,
						attribute, msgDef, isAtomic);
				codeToEvtDefinition.put(code, def);
			}
		}
		return def;
	}

	/**
	 * readEventOnly is passed as the pure flag, so the message is parsed without building its
	 * definition and is not added. A null data list is allowed. EOFException passes through so
	 * do_readBlockData can end the block; other failures are wrapped.
	 */
	private synchronized void readMessage(BlockId block, boolean timeStamp,
			int line, List data, boolean readEventOnly) throws EOFException {
		try {
			if (readEventOnly) {
				readMessage(timeStamp, line, readEventOnly);
			} else {
				MessageWrapper wrapper = readMessage(timeStamp, line,
						readEventOnly);
				if (data != null) {
					data.add(wrapper);
				}
			}
		} catch (EOFException x) {
			// this is a sign that Server was shut down while writing this
			// particular entry
			// in the log.
			throw x;
		} catch (Exception e) {
			throw new LogStoreException(e);
		}

	}

	private synchronized void readMessage(BlockId block, boolean timeStamp,
			int line, List data) throws EOFException {
		try {
			data.add(readMessage(timeStamp, line));
		} catch (EOFException x) {
			// this is a sign that Server was shut down while writing this
			// particular entry
			// in the log.
			throw x;
		} catch (Exception e) {
			throw new LogStoreException(e);
		}
	}

	private synchronized MessageWrapper readMessage(boolean timeStamp, int line)
			throws EOFException {
		return readMessage(timeStamp, line, false);
	}

	/**
	 * Layout: a long timestamp only when the flag is set (entry type 6), int event id, UTF app
	 * name, UTF thread name, message definition, short argument count, that many UTF arguments,
	 * and a UTF exception message only when the count is above zero. The text "null" is decoded as
	 * a Java null, so an argument whose text was that word also comes back as null.
	 */
	private synchronized MessageWrapper readMessage(boolean timeStamp,
			int line, boolean pure) throws EOFException {

		try {
			MessageWrapper wrapper = new MessageWrapper(context.utils,
					eventDbVersion);
			if (timeStamp) {
				wrapper.timestamp = dis.readLong();
			}

			wrapper.eventId = dis.readInt();
			wrapper.jvmUuid = jvmUUID;
			short threadID = 0;
			if (!pure) {
				wrapper.appName = dis.readUTF();
				wrapper.threadName = dis.readUTF();
				wrapper.msg = readMsgDefinition(pure);
			} else {
				dis.readUTF(); // appName
				dis.readUTF(); // threadName
				readMsgDefinition(pure);
			}

			if (debug != null) {
				debug.println(" Reading Message, Event Id " + wrapper.eventId
						+ " thread id : " + threadID);

			}
			String firstLastExMsg = "";

			int argsCount = dis.readShort();
			Object[] args = new Object[argsCount];
			if (argsCount > 0) {
				for (int i = 0; i < argsCount; i++) {
					String value = dis.readUTF();
					if (value.equals("null")) {
						args[i] = null;
					} else {
						args[i] = value;
					}
				}
				firstLastExMsg = dis.readUTF();
			}

			wrapper.args = args;
			wrapper.line = line;
			wrapper.setFirstLastExMsg(firstLastExMsg);
			return wrapper;
		} catch (EOFException x) {
			// this is a sign that Server was shut down while writing this
			// particular entry
			// in the log.
			throw x;
		} catch (Exception e) {
			throw new LogStoreException(e);
		}
	}

	private synchronized void pure_readMessage(boolean timeStamp) {
		try {
			readMessage(timeStamp, -1, true);
		} catch (Exception e) {
			throw new LogStoreException(e);
		}
	}

	/**
	 * Layout: long start time, a long suspend/resume time for types 14 and 15 only, a long end
	 * time for type 8 only, int event id, UTF app, UTF thread, short status, int parent id, short
	 * parent start file sequence, event definition, long event offset, short ETL flag, short key
	 * count and that many UTF keys. Every field is consumed in pure mode too, so the stream stays
	 * aligned for the next entry.
	 */
	private final synchronized StoreEventInstance do_read_event(
			int blockNumber, int msgType, boolean pure, boolean etlOnly,
			int etlCondition) throws EOFException {
		try {
			boolean shouldReturnInst = true;
			long startTimeStamp = dis.readLong();
			long resSuspendTime = -1;
			// suspend (14) and resume (15) entries carry their own time stamp
			if (msgType == 14
					|| msgType == 15) {
				resSuspendTime = dis.readLong();
				if (debug != null) {
					debug
							.println("   read one suspend/resume envent. at res/sus time:"
									+ resSuspendTime);
				}
			}
			long endTimeStamp = -1;
			boolean end = (msgType == 8);
			if (end) {
				endTimeStamp = dis.readLong();
			}
			int eventId = dis.readInt();
			String appName = dis.readUTF();
			String threadName = dis.readUTF();
			int status = dis.readShort();

			int parentEventId = dis.readInt();

			String externalId = context.utils.getEventStringID(jvmUUID, fileSeq,
					blockNumber, eventId, parentEventId);
			if (debug != null) {
				debug.println("Reading Event:  EventId " + eventId + "Type "
						+ msgType + " External Id " + externalId + " threadId"
						+ threadName);
			}

			// The context is looked up by jvm UUID plus "#" plus event id, so a close or continue
			// entry updates the instance its start entry registered. Store info is set only on an
			// instance created here.
			String id = jvmUUID + "#" + eventId;
			StoreEventInstance instance = context.getEvent(id);
			boolean cached = true;
			if (!pure) {
				if (instance == null) {
					instance = new StoreBasicEventInstance();
					cached = false;
				}

				if (!cached) {
					instance.setStoreInfo(jvmUUID, eventId, fileSeq,
							blockNumber, externalId, -1);
				}

				instance.setStartTime(startTimeStamp);
				if (end) {
					instance.setEndTime(endTimeStamp);
				}
			}

			short parentStartFileSeq = dis.readShort();
			if (!pure) {
				instance.setParentStartFileSeq(parentStartFileSeq);

				instance.setAppName(appName);
				instance.setThreadName(threadName);
				instance.setStatusInstance(EventStatus.getDefaultStatus(status));
				instance.setParentId(parentEventId);
				// The parent is resolved only for a new instance, through the same kind of key; it
				// stays null if the parent is not in the context.
				if ((!cached) && instance.getParentInstance() == null) {
					String parentUniqueId = jvmUUID + "#" + parentEventId;
					StoreEventInstance parent = context
							.getEvent(parentUniqueId);
					instance.setParentInstance(parent);
				}
			}

			EventDefinition eventDef = readEventDef(pure);
			if (!pure) {
				instance.setDefinition(eventDef);
			}
			long eventOffset = dis.readLong();
			short isETL = dis.readShort();

			// With etlOnly set, null is returned unless the flag equals etlCondition, for example
			// flag 0 with condition 1. A non-pure instance has already been updated by then.
			if (etlOnly && (isETL != etlCondition)) {
				shouldReturnInst = false;
			}

			int keyCount = dis.readShort();

			String[] args = new String[keyCount];

			for (int i = 0; i < keyCount; i++) {
				String value = dis.readUTF();
				if (value.equals("null")) {
					value = null;
				}
				args[i] = value;
			}
			if (!pure) {
				instance.setArguments(args);

				instance.setEventOffset(eventOffset);
				instance.setSuspendResumeTimeStamp(resSuspendTime);
			}
			if (!shouldReturnInst) {
				return null;
			}
			return instance;
		} catch (EOFException x) {
			// this is a sign that Server was shut down while writing this
			// particular entry
			// in the log.
			throw x;
		} catch (IOException x) {
			// Non-pure reads log the failure and the file path to InternalLog before wrapping it.
			if (!pure) {
				InternalLog.log("Error Reading event ");
				InternalLog.log(logFile.getAbsolutePath());
				InternalLog.log(x.getMessage());
			}
			throw new LogStoreException(x);
		}
	}

	private final synchronized void pure_do_read_event(int msgType) {
		try {
			do_read_event(0, msgType, true, false, 0);
		} catch (Exception e) {
		}
	}

	/**
	 * Start entries set the start line, register the event in the context so later entries find
	 * it, and add a mark with kind 1. A RuntimeException is swallowed, and the block read goes on
	 * from the current position, while EOFException still ends the block.
	 */
	private synchronized void readStartEvent(BlockId block, int line,
			List data, boolean pureRead, boolean isEtl, int etlCondition)
			throws EOFException {
		try {
			StoreEventInstance event = do_read_event(block.blockNumber,
					7, pureRead, isEtl, etlCondition);
			if (event != null) {
				event.setStartLineNumber(line);
				context.addEvent(event);

				data.add(new EventInstanceMark(event, 1,
						line, event.getEventOffset(), eventDbVersion,
						context.utils));
			}
		} catch (EOFException x) {
			// this is a sign that Server was shut down while writing this
			// particular entry
			// in the log.
			throw x;
		} catch (RuntimeException e) {
		}
	}

	private synchronized void readRecordEvent(BlockId block, int line,
			List data, boolean pureRead, boolean isEtl, int etlCondition)
			throws EOFException {
		// Added with mark kind 0; unlike the others, this reader leaves the context unchanged.
		try {
			StoreEventInstance event = do_read_event(block.blockNumber,
					11, pureRead, isEtl, etlCondition);
			if (event != null) {
				// record entries are not added to the event context, only
				// the mark is created to reflect the position.
				data.add(new EventInstanceMark(event,
						0, line,
						event.getEventOffset(), eventDbVersion, context.utils));
			}
		} catch (EOFException x) {
			// this is a sign that Server was shut down while writing this
			// particular entry
			// in the log.
			throw x;
		} catch (RuntimeException e) {
		}
	}

	/**
	 * Registers the event in the context and adds a mark with kind 3.
	 */
	private synchronized void readDelegateEvent(BlockId block, int line,
			List data, boolean pureRead, boolean isEtl, int etlCondition)
			throws EOFException {
		try {
			StoreEventInstance event = do_read_event(block.blockNumber,
					9, pureRead, isEtl, etlCondition);
			if (event != null) {
				context.addEvent(event);
				data.add(new EventInstanceMark(event,
						3, line, event
								.getEventOffset(), eventDbVersion, context.utils));
			}
		} catch (EOFException x) {
			// this is a sign that Server was shut down while writing this
			// particular entry
			// in the log.
			throw x;
		} catch (RuntimeException e) {
		}
	}

	/**
	 * Registers the event in the context and adds a mark with kind 4.
	 */
	private synchronized void readReceiveEvent(BlockId block, int line,
			List data, boolean pureRead, boolean isEtl, int etlCondition)
			throws EOFException {
		try {
			StoreEventInstance event = do_read_event(block.blockNumber,
					10, pureRead, isEtl, etlCondition);
			if (event != null) {
				context.addEvent(event);

				data.add(new EventInstanceMark(event,
						4, line, event
								.getEventOffset(), eventDbVersion, context.utils));
			}
		} catch (EOFException x) {
			// this is a sign that Server was shut down while writing this
			// particular entry
			// in the log.
			throw x;
		} catch (RuntimeException e) {
		}
	}

	/**
	 * Registers the event in the context and adds a mark with kind 5.
	 */
	private synchronized void readContinueEvent(BlockId block, int line,
			List data, boolean pureRead, boolean isEtl, int etlCondition)
			throws EOFException {
		try {
			StoreEventInstance event = do_read_event(block.blockNumber,
					12, pureRead, isEtl, etlCondition);
			if (event != null) {
				context.addEvent(event);

				data.add(new EventInstanceMark(event,
						5, line, event
								.getEventOffset(), eventDbVersion, context.utils));
			}
		} catch (EOFException x) {
			// this is a sign that Server was shut down while writing this
			// particular entry
			// in the log.
			throw x;
		} catch (RuntimeException e) {
		}
	}

	/**
	 * Removes the event from the context, so a later entry with the same id builds a fresh
	 * instance, and adds a mark with kind 2.
	 */
	private synchronized void readCloseEvent(BlockId block, int line,
			List data, boolean pureRead, boolean isEtl, int etlCondition)
			throws EOFException {
		try {
			StoreEventInstance event = do_read_event(block.blockNumber,
					8, pureRead, isEtl, etlCondition);
			if (event != null) {
				context.removeEvent(event);
				data.add(new EventInstanceMark(event, 2,
						line, event.getEventOffset(), eventDbVersion, context.utils));
			}
		} catch (EOFException x) {
			// this is a sign that Server was shut down while writing this
			// particular entry
			// in the log.
			throw x;
		} catch (RuntimeException e) {
		}
	}

	/**
	 * Registers the event again and adds a mark with kind 6.
	 */
	private synchronized void readResumeEvent(BlockId block, int line,
			List data, boolean pureRead, boolean isEtl, int etlCondition)
			throws EOFException {
		try {
			StoreEventInstance event = do_read_event(block.blockNumber,
					15, pureRead, isEtl, etlCondition);
			if (event != null) {
				context.addEvent(event);
				data.add(new EventInstanceMark(event, 6,
						line, event.getEventOffset(), eventDbVersion, context.utils));
			}
		} catch (EOFException x) {
			// this is a sign that Server was shut down while writing this
			// particular entry
			// in the log.
			throw x;
		} catch (RuntimeException e) {
		}
	}

	/**
	 * Entry type 17 wraps a record entry (type 11) followed by a message entry (type 5, or 6 with
	 * a timestamp), and both are combined into one ExcEventInstanceMark. Here an EOFException is
	 * caught with the other IOExceptions, so it does not end the block the way it does in the
	 * other readers.
	 */
	private synchronized void readException(BlockId block, int line, List data,
			boolean pureRead, boolean isEtl, int etlCondition) {
		synchronized (this) {
			try {
				int msg_type = dis.readShort();
				if (msg_type != 11) {
					throw new LogStoreException(
							"Excepted Record entry at line " + line);
				}
				StoreEventInstance event = do_read_event(block.blockNumber,
						11, pureRead, isEtl,
						etlCondition);
				if (event != null) {
					EventInstanceMark mark = new EventInstanceMark(event,
							0, line,
							event.getEventOffset(), eventDbVersion, context.utils);
					msg_type = dis.readShort();
					MessageWrapper message = null;
					if (msg_type == 5) {
						message = readMessage(false, line);
					} else if (msg_type == 6) {
						message = readMessage(true, line);
					} else {
						throw new LogStoreException(
								"Excepted Message entry at line " + line);
					}

					ExcEventInstanceMark exception = new ExcEventInstanceMark(
							mark, message, line, event.getEventOffset(),
							eventDbVersion, context.utils);
					data.add(exception);
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Reads the old and the new external id and hands them to the context. It takes no pure flag,
	 * so the forward scan records restarts as well.
	 */
	public void readRestartEvent() {
		synchronized (this) {
			try {
				String oldExternalId = dis.readUTF();
				String newExternalId = dis.readUTF();
				context.addRestartEvent(oldExternalId, newExternalId);
			} catch (IOException e) {
			}
		}

	}

	private synchronized void readSuspendEvent(BlockId block, int line,
			List data, boolean pureRead, boolean isEtl, int etlCondition)
			throws EOFException {
		try {
			StoreEventInstance event = do_read_event(block.blockNumber,
					14, pureRead, isEtl, etlCondition);
			if (event != null) {
				context.addEvent(event);
				data.add(new EventInstanceMark(event, 7,
						line, event.getEventOffset(), eventDbVersion, context.utils));
			}
		} catch (EOFException x) {
			// this is a sign that Server was shut down while writing this
			// particular entry
			// in the log.
			throw x;
		} catch (RuntimeException e) {
		}
	}

	private synchronized void readContinueEvents() {
		try {
			int openEventsCount = dis.readInt();
			for (int i = 0; i < openEventsCount; i++) {
				dis.readInt();
			}
		} catch (IOException e) {
		}
	}

	protected synchronized void pure_do_readBlockData()
			throws LogStoreException {
		_pure_do_readBlockData();
	}

	/**
	 * Uses a throwaway block 0 and a null list, so entries are only consumed; the line counter is
	 * not advanced in pure mode.
	 */
	protected void _pure_do_readBlockData() throws LogStoreException {
		BlockId pureReadBlock = new BlockId(0);
		do_readBlockData(pureReadBlock, null, true, false, false, 0);
	}

	private synchronized List do_readBlockData(final BlockId block,
			final List data) throws LogStoreException {
		return do_readBlockData(block, data, false, false, false, 0);
	}

	private synchronized List do_readBlockData(final BlockId block,
			final List data, final boolean pureRead,
			final boolean readEventOnly, boolean isEtl, int etlCondition)
			throws LogStoreException {
		try {
			int line = 0;
			if (block != null) {
				line = block.startLine;
			}

			boolean end_of_block = false;
			while (!end_of_block) {
				try {
					end_of_block = do_readOneEntryData(block, data, pureRead,
							readEventOnly, isEtl, etlCondition, line, false);
				} catch (EOFException x) {
					end_of_block = true;
					block.last = true;
				}
				if (!pureRead) {
					line++;
				}
			}

			return data;
		} catch (IOException e) {
			throw new LogStoreException(e);
		}
	}

	/**
	 * Dispatches on the entry's short type and returns true only for the block footer (type 4),
	 * after consuming just its type. A file footer (type 2) is not treated as an end of block and
	 * propagates out of the block read. Types 1, 3, 13 and any other value fall into the default
	 * branch.
	 */
	protected synchronized boolean do_readOneEntryData(final BlockId block,
			final List data, final boolean pureRead,
			final boolean readEventOnly, boolean isEtl, int etlCondition,
			int line, boolean donotReportParitalRead) throws LogStoreException,
			EOFException, IOException {
		boolean end_of_block = false;
		int msg_type = dis.readShort();

		switch (msg_type) {
		case 2:
			// file footer entry
			throw new LogStoreException(
					"Expected End of block, instead get Footer message in File "
							+ logFile.getAbsolutePath());

		case 4:
			end_of_block = true;
			break;

		case 5:
			readMessage(block, false, line, data, readEventOnly);
			break;
		case 6:
			readMessage(block, true, line, data, readEventOnly);
			break;
		case 11:
			readRecordEvent(block, line, data, pureRead, isEtl, etlCondition);
			break;
		case 7:
			readStartEvent(block, line, data, pureRead, isEtl, etlCondition);
			break;
		case 8:
			readCloseEvent(block, line, data, pureRead, isEtl, etlCondition);
			break;
		case 12:
			readContinueEvent(block, line, data, pureRead, isEtl, etlCondition);
			break;
		case 9:
			readDelegateEvent(block, line, data, pureRead, isEtl, etlCondition);
			break;
		case 10:
			readReceiveEvent(block, line, data, pureRead, isEtl, etlCondition);
			break;
		case 14:
			readSuspendEvent(block, line, data, pureRead, isEtl, etlCondition);
			break;
		case 15:
			readResumeEvent(block, line, data, pureRead, isEtl, etlCondition);
			break;

		case 16:
			readRestartEvent();
			break;

		case 17:
			readException(block, line, data, pureRead, isEtl, etlCondition);
			break;

		default:
			// if entry is unrecognized, then probably encountered end of file.
			if (!donotReportParitalRead) {
				LogEvents
						.logLogStoreStatusMessage("Warning, failed reading single block, probably because the system was shutdown during writing the event."
								+ logFile.getAbsolutePath());
			}
			throw new EOFException(logFile.getAbsolutePath());
		}
		return end_of_block;

	}

	public static void main(String[] args) {
	}

	/**
	 * If the object is collected before close was called, the file handle is released then.
	 */
	protected void finalize() throws Throwable {
		super.finalize();
		close();
	}

}
