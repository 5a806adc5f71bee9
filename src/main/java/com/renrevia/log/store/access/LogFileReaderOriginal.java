/*
 * Reads one binary log file: a header message, then blocks, each made of a block header, message
 * and event records, and a block footer holding the block's string tables, message and event
 * definitions and an events index. By default construction opens the file and reads the header;
 * unless only the header is wanted, init calls readForward, which scans record by record to
 * collect block footer offsets, loads tables and definitions from every footer, then reopens the
 * file. Callers walk blocks with getFirstBlock, getNextBlock and getPrevBlock and pull records
 * with readBlockData or readBlockEvents, which seek raf and decode through dis. Decoded events are
 * shared with the LogStoreContext, which caches them by JVM UUID and event id. Block reads and
 * navigation synchronize on the reader because they share one file position.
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
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableRWImpl;
import com.renrevia.util.LongArrayList;
import com.renrevia.util.Version;
import com.renrevia.util.io.ClearableBufferedInputStream;

import gnu.trove.TIntHashSet;
import gnu.trove.TIntObjectHashMap;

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
 * LogReader over a single file; an instance holds an open RandomAccessFile until close, and its
 * string tables and code maps, filled from this file's block footers, resolve the numeric ids
 * stored in its records.
 */
class LogFileReaderOriginal implements LogReader {

	protected static final String reader_version = "1.0";

	static{
		new String("$Id: LogFileReaderOriginal.java 3070 2007-08-31 22:52:22Z devuser $");
	}

	/**
	 * Set by readHeader; also prefixes the context cache keys for events, as jvmUUID#eventId.
	 */
	private String jvmUUID;
	private int jvmId;

	/**
	 * -1 until readHeader reads the file sequence number.
	 */
	private int fileSeq = -1;
	private File logFile;

	private  RandomAccessFile raf;
	private DataInputStream dis;

	/**
	 * Offset of each block's footer message, indexed by block number; maxBlockNumber is its size
	 * minus one.
	 */
	private LongArrayList blockFooterOffsets;
	/**
	 * Offsets of block events messages, appended while footers are parsed; readBlockEvents indexes
	 * it by block number.
	 */
	private LongArrayList blockEventOffsets;

	private boolean fileIsComplete = true;

	/**
	 * Tables filled from block footers; records name their app, thread, module and codes by
	 * numeric ids looked up here.
	 */
	private StringTable otherStringMapping = new StringTableRWImpl();
	private StringTable keysStringMapping = new StringTableRWImpl();
	private StringTable modulesStringMapping = new StringTableRWImpl();
	private StringTable msgCodeStringMapping = new StringTableRWImpl();
	private StringTable evtCodeStringMapping = new StringTableRWImpl();
	/**
	 * Code to MessageDefinition and code to EventDefinition, built from footers and used to
	 * resolve codes in records.
	 */
	private TIntObjectHashMap codeToMsgDefinition = new TIntObjectHashMap();
	private TIntObjectHashMap codeToEvtDefinition = new TIntObjectHashMap();

	private boolean internalLog = false;

	private int currentEventCode = 1;

	private ClearableBufferedInputStream cbis;
	/**
	 * Highest valid block number, footer count minus one, so -1 when no blocks were found.
	 */
	private int maxBlockNumber = 0;

	/**
	 * File length when the reader was opened; isFileComplete finds the trailing footer pointer
	 * from it.
	 */
	private long originalFileLength;
	private long timeStamp;
	private LogStoreContext context;
	/**
	 * Ids of holders of this reader; being a set, adding the same id twice counts once.
	 */
	private TIntHashSet references = new TIntHashSet();

	/**
	 * External id to link pairs loaded from the mapping file by readLinksFile.
	 */
	private Map links = new HashMap();
	/**
	 * Modification time of the mapping file at its last load, -1 before the first load.
	 */
	private long lastModifiedTime = -1;

	/**
	 * Writer's event format version, set only when it differs from the current version and null
	 * otherwise; it is passed as is to formatters, wrappers and marks.
	 */
	private String eventDbVersion = null;
	/**
	 * Debug output, opened only when the system property log.debug is "true"; it appends to
	 * read.txt in the working directory and stays null if that cannot be opened.
	 */
	private PrintStream debug;

	{
		try{
			if("true".equals(System.getProperty("log.debug"))){
				debug = new PrintStream(
					new FileOutputStream("read.txt", true));
			}
		}
		catch(FileNotFoundException e){
			;
		}
	}

	public LogFileReaderOriginal(File logFile, LogStoreContext context){
		this(logFile, context, false);
	}

	public LogFileReaderOriginal(File logFile, LogStoreContext context, boolean readHeaderOnly){
		this(logFile, context, false, false);
	}

	/**
	 * With donotInit only the fields are set and nothing is opened; otherwise init runs and, if it
	 * throws, close releases any handle it opened before the exception propagates.
	 */
	public LogFileReaderOriginal(File logFile, LogStoreContext context, boolean readHeaderOnly, boolean donotInit){
		this.logFile=logFile;
		this.context=context;
		if(!donotInit){
			try{
				init(0, readHeaderOnly);
			}
			catch(RuntimeException e){
				close();
				throw e;
			}
		}
	}

	public String getEventDbVersion(){
		return eventDbVersion;
	}

	public String getLogName(){
		return logFile.getName();
	}

	/**
	 * readHeader leaves dis just past the header, where readForwardForFooterData expects the first
	 * block header. After the footers' tables are read, the handles are closed and reopened,
	 * recording the file length at that moment, and maxBlockNumber is recomputed from the offsets
	 * that survived.
	 */
	private void readForward(int tryNumber, boolean readHeaderOnly){
		clear(true);
		readHeader();
		readForwardForFooterData();
		readStringMappingAndMsgDefinition();
		close();
		try{
			maxBlockNumber = blockFooterOffsets.size()-1;
			originalFileLength = logFile.length();
			raf = new RandomAccessFile(logFile, "r");
			cbis = new ClearableBufferedInputStream(Channels.newInputStream(raf.getChannel()), 8192);
			dis = new DataInputStream(cbis);
		}
		catch(FileNotFoundException e1){
		}
	}

	/**
	 * Opens raf and layers an 8192-byte ClearableBufferedInputStream and a DataInputStream over
	 * its channel; decoding reads dis while seeks go to raf. A missing file becomes a
	 * LogStoreException.
	 */
	protected void initReader(){
		try{
			originalFileLength = logFile.length();
			raf = new RandomAccessFile(logFile, "r");
			cbis = new ClearableBufferedInputStream(Channels.newInputStream(raf.getChannel()), 8192);
			dis = new DataInputStream(cbis);
		}
		catch(FileNotFoundException e){
			throw new LogStoreException(e);
		}
	}

	/**
	 * The internalLog setting is read only for a full open. Header-only mode stops after
	 * readHeader, leaving the file open with no block index.
	 */
	private void init(int tryNumber, boolean readHeaderOnly){
		if(!readHeaderOnly){
			internalLog = context.getStoreUtils().getBoolean("internalLog", false);
		}
		initReader();
		readHeader();
		if(readHeaderOnly){
			return;
		}
		fileIsComplete = false;
		if(fileIsComplete){
			try{
				readFooter();
				readStringMappingAndMsgDefinition();
			}
			catch(RuntimeException e1){
				readForward(tryNumber, readHeaderOnly);
			}
		}
		else{
			readForward(tryNumber, readHeaderOnly);
		}
	}


	/**
	 * Looks up the link for an external id, reloading the mapping file once on a miss; returns
	 * null when it is still absent.
	 */
	public String getDelagateLink(String externalId){
		String link = (String)links.get(externalId);
		if(link==null) {
			readLinksFile();
			link = (String)links.get(externalId);
		}
		return link;
	}

	/**
	 * The mapping file path is the log's parent path with every "binary" replaced by "catalog",
	 * then a "mapping" subdirectory, then the log name plus "map"; for a log named x.log the file
	 * is x.logmap. A missing mapping file returns without change.
	 */
	private void readLinksFile(){

		String path = logFile.getParentFile().getAbsolutePath();
		File mappingDir = new File(path.replaceAll("binary", "catalog"), "mapping");
		File mappingFile = new File(mappingDir, logFile.getName()+"map");

		DataInputStream delegateMappingDIS = null;

		try{
			delegateMappingDIS = new DataInputStream(new FileInputStream(mappingFile));
		}
		catch(FileNotFoundException e1){
			return;
		}

		// The first load always reads; later loads read only if the file's modification time has
		// moved forward, so an unchanged file is closed without parsing.
		if(lastModifiedTime<0){
			long currentModifiedTime = mappingFile.lastModified();
			lastModifiedTime = currentModifiedTime;
		}
		else{
			long currentModifiedTime = mappingFile.lastModified();
			if(currentModifiedTime>lastModifiedTime){
				lastModifiedTime = currentModifiedTime;
			}
			else{
				try{
					delegateMappingDIS.close();
				}
				catch(IOException e){
					LogEvents.logLogStoreStatusException(e);
				}
				return;
			}
		}
		// The file is a sequence of UTF pairs, from then to, merged into links so a repeated key
		// takes the later value; EOF ends the loop, and a pair cut short at the end is dropped the
		// same way.
		try{
			boolean eof = false;
			while(!eof){
				try{
					String linkFrom = delegateMappingDIS.readUTF();
					String linkTo = delegateMappingDIS.readUTF();
					links.put(linkFrom, linkTo);
				}
				catch(EOFException e1){
					eof = true;
				}
				catch(IOException e){
					throw new LogStoreException(e);
				}
			}
			try{
				delegateMappingDIS.close();
			}
			catch(IOException e){
				LogEvents.logLogStoreStatusException(e);
			}
			delegateMappingDIS = null;
		}
		finally{
			if(delegateMappingDIS!=null){
				try{
					delegateMappingDIS.close();
				}
				catch(IOException e){
					LogEvents.logLogStoreStatusException(e);
				}
				delegateMappingDIS = null;
			}
		}
	}

	public void addReference(int id){
		references.add(id);
	}

	public void removeReference(int id){
		references.remove(id);
	}

	public int getNumberReferences(){
		return references.size();
	}

	/**
	 * Reads only the events listed in the block's events message: seeks to
	 * blockEventOffsets[blockNumber], checks type 13 and that the stored long equals that offset,
	 * then collects record offsets from entries of int id, long offset and short etl code. With
	 * etlOnly, only entries whose etl equals etlCondition are kept.
	 */
	public void readBlockEvents(BlockId block, List data, boolean etlOnly, int etlCondition){
		synchronized(this){
			try{
				// cbis is cleared before every seek on raf, since dis reads through cbis from
				// raf's channel and bytes buffered from the previous position would otherwise come
				// first.
				cbis.clear();
				long offset = blockEventOffsets.get(block.blockNumber);
				raf.seek(offset);
				short msg_type = dis.readShort();
				// 13: block events message
				if(msg_type!=13){
					throw new LogStoreException("Expected Block events message for "+logFile.getAbsolutePath());
				}
				long offset_read = dis.readLong();
				if(offset_read!=offset){
					throw new LogStoreException("wrong Offset for Block events message "+logFile.getAbsolutePath());
				}
				LongArrayList eventOffsets = new LongArrayList();
				int eventCount = dis.readInt();
				for(int i = 0; i<eventCount; i++){
					dis.readInt();
					long offset1 = dis.readLong();
					int etl = dis.readShort();
					if(etlOnly){
						if(etl==etlCondition){
							eventOffsets.add(offset1);
						}
					}
					else{
						eventOffsets.add(offset1);
					}
				}
				do_readBlockEvents(block, data, eventOffsets);
			}
			catch(IOException e){
				throw new LogStoreException(e);
			}
		}
	}

	/**
	 * Returns null when no blocks were indexed; with a single block, block 0 is also marked last.
	 */
	public BlockId getFirstBlock(){
		synchronized(this){
			//Block number should start 0
			if(blockFooterOffsets.size()==0){
				return null;
			}
			BlockId block =
				BlockId.firstBlock();
			if(block.blockNumber==maxBlockNumber){
				block.last = true;
			}
			return block;
		}
	}
	
	/**
	 * Only sets first and last, never clears them: last once the number reaches maxBlockNumber,
	 * first at 0 or below.
	 */
	public void fetchBlockStatus(BlockId block){
		if (!block.last){
			if (block.blockNumber >= maxBlockNumber){
				block.last = true;
			}
		}
		if (!block.first){
			if (block.blockNumber <= 0){
				block.first = true;
			}
		}
		
	}

	/**
	 * The next number is the given one plus one, marked last once it reaches footer count minus
	 * one; with 3 blocks, moving from 1 gives 2, marked last.
	 */
	public BlockId getNextBlock(BlockId block){
		synchronized(this){
			int maxNumber = blockFooterOffsets.size()-1;
			if(maxNumber<0){
				return null;
			}
			BlockId nextBlock =
				BlockId.nextBlock(block);
			if(nextBlock!=null){
				nextBlock.blockNumber = block.blockNumber+1;
			}
			if(nextBlock!=null && nextBlock.blockNumber >= maxNumber){
				nextBlock.last = true;
			}
			return nextBlock;
		}
	}

	/**
	 * Returns null at block 0; otherwise numbers down by one and marks block 0 as first.
	 */
	public BlockId getPrevBlock(BlockId block){
		synchronized(this){
			//Block number should start 0
			if(block.blockNumber<=0){
				return null;
			}
			BlockId prevBlock =
				BlockId.prevBlock(block);
			if(prevBlock!=null){
				prevBlock.blockNumber = block.blockNumber-1;
			}
			if(prevBlock!=null && prevBlock.blockNumber <= 0){
				prevBlock.first = true;
			}
			return prevBlock;
		}
	}

	/**
	 * Clears the buffer and seeks; returns false instead of throwing if the seek fails.
	 */
	protected boolean moveToBlockStart(long offset){
		boolean moveFinished = false;
		try{
			cbis.clear();
			raf.seek(offset);
			moveFinished = true;
		}
		catch(IOException e){
		}
		return moveFinished;
	}

	/**
	 * Returns raf's file pointer, or -1 if it cannot be read.
	 */
	protected long getCurrentOffset(){
		long curOffset = -1;
		try{
			curOffset = raf.getFilePointer();
		}
		catch(IOException e){
		}
		return curOffset;
	}

	/**
	 * Resolves the block in two hops: the footer at blockFooterOffsets[n] gives two timestamps and
	 * the block header offset, and the header gives the first line, stored in block.startLine.
	 * With startOffset 0 or less, reading continues right after that line value, at the block's
	 * first record; a positive startOffset resumes there instead, still counting lines from
	 * startLine.
	 */
	public void readBlockData(BlockId block, List data, long startOffset){
		synchronized(this){
			try{

				cbis.clear();

				// No indexed blocks: the block is marked last and data is left unchanged.
				if(blockFooterOffsets.size()==0){
					block.last = true;
					return; //no data
				}

				long offset = blockFooterOffsets.get(block.blockNumber);
				raf.seek(offset);
				short msg_type = dis.readShort();
				// 4: block footer message
				if(msg_type!=4){
					throw new LogStoreException("Expected Block footer message for "+logFile.getAbsolutePath());
				}
				long blockStartTimeStamp = dis.readLong();
				long blockEndTimeStamp = dis.readLong();
				long blockHeader = dis.readLong();

				cbis.clear();
				raf.seek(blockHeader);

				msg_type = dis.readShort();
				// 3: block header message
				if(msg_type!=3){
					throw new LogStoreException("Expected Block header message for "+logFile.getAbsolutePath());
				}
				int line = dis.readInt();
				block.startLine = line;

				if(startOffset>0){
					cbis.clear();
					raf.seek(startOffset);
				}

				do_readBlockData(block, data);
			}
			catch(IOException e){
				throw new LogStoreException(e);
			}

		}
	}

	/**
	 * Closes dis and raf once; a second call finds dis null and does nothing. Errors on close are
	 * ignored.
	 */
	public void close(){
		if(dis!=null){
			try{
				dis.close();
				raf.close();
			}
			catch(IOException e){
			}
			dis = null;
			raf = null;
		}
	}

	public long getTimeCreated(){
		return timeStamp;
	}

	public String getJVMUUID(){
		return jvmUUID;
	}

	public int getFileSeq(){
		return fileSeq;
	}

	public synchronized int getlastBlockNumber(){
		return maxBlockNumber;
	}

	/**
	 * Empties all tables and maps so a rescan starts from nothing; footer offsets are kept when
	 * clearOffsets is false, events offsets never are. fileIsComplete goes back to true.
	 */
	protected void clear(boolean clearOffsets){
		if(clearOffsets){
			blockFooterOffsets = new LongArrayList();
		}
		blockEventOffsets = new LongArrayList();
		fileIsComplete = true;
		otherStringMapping = new StringTableRWImpl();
		keysStringMapping = new StringTableRWImpl();
		modulesStringMapping = new StringTableRWImpl();
		msgCodeStringMapping = new StringTableRWImpl();
		evtCodeStringMapping = new StringTableRWImpl();
		codeToMsgDefinition = new TIntObjectHashMap();
		codeToEvtDefinition = new TIntObjectHashMap();
	}

	/**
	 * Header layout: type 1, UTF JVM UUID, int file sequence, long creation time, UTF writer
	 * version, UTF reader version. A writer version that differs from the current one, ignoring
	 * case, is kept in eventDbVersion and must be a log format the running application has
	 * available, else LogStoreException. Any other failure, a short file included, becomes a
	 * LogStoreException naming the file.
	 */
	protected void readHeader(){
		try{
			cbis.clear();
			raf.seek(0);
			short msg_type = dis.readShort();
			// 1: file header message
			if(msg_type!=1){
				throw new LogStoreException("Expected header message for "+logFile.getAbsolutePath());
			}
			jvmUUID = dis.readUTF();
			fileSeq = dis.readInt();
			timeStamp = dis.readLong();
			String writer_version = dis.readUTF();
			String current_version = Version.version().logEventVersion();
			if(!current_version.equalsIgnoreCase(writer_version)){
				eventDbVersion = writer_version;
				boolean versionAvailable = ArchExecution.context().getApplication().getInstance()
						.isLogFormatAvailable(writer_version);

				if(!versionAvailable){
					throw new LogStoreException("Log File " + logFile.getAbsolutePath()
							+ " Events Database version  is  "+ eventDbVersion+" is not available "
							+" you need to download database with name logevent-"+eventDbVersion+".db");

				}

			}
			String reader = dis.readUTF();
		}
		catch(Exception e){
			if(e instanceof LogStoreException){
				throw (LogStoreException)e;
			}
			throw new LogStoreException("Error reading header message for "+logFile.getAbsolutePath());
		}
	}

	/**
	 * The last 8 bytes hold the file footer's offset; the file counts as complete only if a type 2
	 * message sits there, and any read error means incomplete.
	 */
	private boolean isFileComplete(){
		try{
			long offset = originalFileLength-8;
			cbis.clear();
			raf.seek(offset);
			long footerOffset = dis.readLong();
			cbis.clear();
			raf.seek(footerOffset);
			short msg_type = dis.readShort();
			// 2: file footer message
			if(msg_type!=2){
				return false;
			}
			return true;
		}
		catch(Exception e){
			return false;
		}
	}

	/**
	 * Footer layout after type 2: a long, a UTF, a block count, then that many block footer
	 * offsets. Events offsets are reset here and not filled.
	 */
	private void readFooter(){
		try{
			long offset = originalFileLength-8;
			cbis.clear();
			raf.seek(offset);
			long footerOffset = dis.readLong();
			cbis.clear();
			raf.seek(footerOffset);
			short msg_type = dis.readShort();
			// 2: file footer message
			if(msg_type!=2){
				throw new LogStoreException("Expected footer message for "+logFile.getAbsolutePath());
			}
			dis.readLong();
			dis.readUTF();
			int blocks = dis.readInt();
			blockFooterOffsets = new LongArrayList();
			blockEventOffsets = new LongArrayList();
			for(int i = 0; i<blocks; i++){
				blockFooterOffsets.add(dis.readLong());
			}
			maxBlockNumber = blockFooterOffsets.size()-1;
			return;
		}
		catch(Exception e){
			throw new LogStoreException("Error reading footer message for "+logFile.getAbsolutePath());
		}
	}

	/**
	 * Reads a block header at the current position. A type 2 file footer ends the forward scan by
	 * throwing a plain Exception, which readForwardForFooterData catches as end of file.
	 */
	protected void _readBlockHeaderData(int i)
		throws LogStoreException, Exception{
		int msg_type = dis.readShort();
		// 2: file footer message, 3: block header message
		if(msg_type==2){
			throw new Exception("End of file");
		}
		if(msg_type!=3){
			throw new LogStoreException("Expected Block header message for "+logFile.getAbsolutePath());
		}
		int line = dis.readInt();
		if(debug!=null){
			debug.println(" Reading Block "+i+" starting at line "+line);
		}
	}
	/**
	 * Runs right after the scan consumed the type 4 code that ended a block; the long that follows
	 * is taken as the block footer's offset. If it equals the last recorded offset while more than
	 * one is recorded, it throws so the scan stops instead of looping. Parsing the footer leaves
	 * dis at its end, where the next block header is read.
	 */
	protected long _readForwardForFooterData()
		throws IOException, Exception{
		long readCounter = 0;
		long offset = dis.readLong();
		int blockSize = blockFooterOffsets.size();
		if(blockSize>1){
			long lastOffset = blockFooterOffsets.get(blockSize-1);
			if(offset==lastOffset){
				if(debug!=null){
					debug.println(" event offset in loop at block "+blockSize);
				}
				throw new Exception("offset in loop at block "+blockSize);
			}
		}
		readCounter = readStringsAndMsgDefinitionForBlockFooter(offset, true);
		blockFooterOffsets.add(offset);
		return readCounter;
	}

	/**
	 * One iteration per block: header, record scan, footer. Any exception ends the loop, including
	 * the end-of-file signal and EOF while scanning, and the footers found so far are kept; i
	 * counts blocks from 1 for debug output only.
	 */
	private synchronized void readForwardForFooterData(){
		boolean endOfFile = false;
		int i = 1;
		while(!endOfFile){
			try{
				_readBlockHeaderData(i);
				endOfFile = pure_do_readBlockData();
				if(!endOfFile){
					_readForwardForFooterData();
				}
				i++;
			}
			catch(Exception e){
				if(debug!=null){
					e.printStackTrace(debug);
				}
				endOfFile = true;
			}
		}
	}
	/**
	 * Reloads tables and definitions from each indexed footer in order, without event entries. At
	 * the first unreadable footer the index is cut before it: with 5 footers and a failure at
	 * index 2, blocks 0 and 1 remain and maxBlockNumber becomes 1.
	 */
	private void readStringMappingAndMsgDefinition(){
		int blocks = blockFooterOffsets.size();
		for(int i = 0; i<blocks; i++){
			try{
				readStringsAndMsgDefinitionForBlockFooter(blockFooterOffsets.get(i), false);
			}
			catch(LogStoreException e){
				// keep only the blocks before the unreadable footer
				LongArrayList newblockFooterOffsets = new LongArrayList();
				for(int j = 0; j<i; j++){
					newblockFooterOffsets.add(blockFooterOffsets.get(j));
				}
				blockFooterOffsets = newblockFooterOffsets;
				maxBlockNumber = blockFooterOffsets.size()-1;
				break;
			}
		}
	}

	/**
	 * Reads a string count and a start index, then that many UTF strings put into table in file
	 * order. readCounter grows by 8, plus each string's char count and its 2-byte length prefix:
	 * strings "ab" and "cde" add 8+4+5=17.
	 */
	private long readBlockStrings(StringTable table, long readCounter)
		throws IOException{
		int stringCount = dis.readInt();
		int startIndex = dis.readInt();
		readCounter += 8;
		int index = startIndex;
		for(int i = 0; i<stringCount; i++){
			String s = dis.readUTF();
			readCounter += s.length();
			readCounter += 2; // accounts for UTFString length
			table.put(s);
			index++;
		}
		return readCounter;
	}

	/**
	 * Same layout and counting as readBlockStrings, with each string and its running index written
	 * to debug.
	 */
	private long readBlockOtherStrings(StringTable table, long readCounter)
		throws IOException{
		int stringCount = dis.readInt();
		int startIndex = dis.readInt();
		readCounter += 8;
		int index = startIndex;
		if(debug!=null){
			debug.println(" ----------------------readBlockOtherStrings--------------------------");
		}
		for(int i = 0; i<stringCount; i++){
			String s = dis.readUTF();
			readCounter += s.length();
			readCounter += 2; // accounts for UTFString length
			table.put(s);
			if(debug!=null){
				debug.println("   =============  read in index : "+index+" string : "+s);
			}
			index++;
		}
		return readCounter;
	}

	/**
	 * Entries of int code, attribute and module, 12 bytes each, after a 4-byte count. Module and
	 * code are looked up in the module and message code tables, so those must be read first; a
	 * definition replaces any earlier one for the same code.
	 */
	private long readBlockMsgDefinition(long readCounter)
		throws IOException{
		int msgDefCount = dis.readInt();
		readCounter += 4;
		for(int i = 0; i<msgDefCount; i++){
			int code = dis.readInt();
			int attribute = dis.readInt();
			int module = dis.readInt();
			readCounter += 12;
			MessageDefinition msg =
				MessageDefinition.create(
					modulesStringMapping.get(module),
					msgCodeStringMapping.get(code),
					attribute);
			codeToMsgDefinition.put(code, msg);
		}
		return readCounter;
	}

	/**
	 * Entries of five ints: code, module, atomic flag (1 means atomic), message code and
	 * attribute, 20 bytes each. The message code is resolved through codeToMsgDefinition, so
	 * message definitions must come first; the formatter is chosen by eventDbVersion.
	 */
	private long readBlockEvtDefinition(long readCounter)
		throws IOException{
		EventDefinition def = null;
		int evtDefCount = dis.readInt();
		readCounter += 4;
		for(int i = 0; i<evtDefCount; i++){
			int code = dis.readInt();
			int module = dis.readInt();
			int atomic = dis.readInt();
			int msgCode = dis.readInt();
			int attribute = dis.readInt();
			readCounter += 20;
			MessageDefinition msgDef = (MessageDefinition)codeToMsgDefinition.get(msgCode);
			def = null;
			LogFormatter lf = context.utils.getLogFormatter(eventDbVersion);
			boolean isAtomic = atomic==1;
			def =
				EventHelper.createDirectFromStore(
					lf,
					modulesStringMapping.get(module),
					evtCodeStringMapping.get(code),
					attribute,
					(MessageDefinition)(codeToMsgDefinition.get(msgCode)),
					isAtomic);
			codeToEvtDefinition.put(code, def);
		}
		return readCounter;
	}

	/**
	 * Events message: type 13 and a long that readBlockEvents later checks equals the message's
	 * own offset; that long is appended to blockEventOffsets. Only when readEventOffsets is set
	 * are the entries (int id, long offset, short etl, 14 bytes each) consumed.
	 */
	private long _readBlockEvents(boolean readEventOffsets, long readCounter)
		throws IOException{
		int msg_type = dis.readShort();
		readCounter += 2;
		// 13: block events message
		if(msg_type!=13){
			throw new LogStoreException("Expected Block events message for "+logFile.getAbsolutePath());
		}
		blockEventOffsets.add(dis.readLong());
		readCounter += 8;
		if(!readEventOffsets){
			return readCounter;
		}
		LongArrayList result = new LongArrayList();
		int eventCount = dis.readInt();
		readCounter += 4;
		if(debug!=null){
			debug.println(" redingBlockEvents  "+eventCount);
		}
		for(int i = 0; i<eventCount; i++){
			int eventID = dis.readInt();
			if(debug!=null){
				debug.println(" redingBlockEvent "+eventID);
			}
			long offset = dis.readLong();
			int etl = dis.readShort();
			readCounter += 14;
			result.add(offset);
		}
		return readCounter;
	}

	/**
	 * Footer layout after type 4: start time, end time, block header offset and event count (28
	 * bytes), then the other, keys, message code, event code and module string tables, message
	 * definitions, event definitions and the events message, in that order, since definitions look
	 * up strings read before them. readCounter starts at offset and adds bytes consumed; any
	 * failure is wrapped in a LogStoreException.
	 */
	private long readStringsAndMsgDefinitionForBlockFooter(
		long offset,
		boolean read_offsets){
		long readCounter = -1;
		try{
			readCounter = offset;
			cbis.clear();
			raf.seek(offset);
			short msg_type = dis.readShort();
			readCounter += 2;
			// 4: block footer message
			if(msg_type!=4){
				throw new LogStoreException("Expected Block footer message for "+logFile.getAbsolutePath());
			}
			long blockStartTimeStamp = dis.readLong();
			long blockEndTimeStamp = dis.readLong();
			long blockHeader = dis.readLong();
			int evtCount = dis.readInt();
			readCounter += 28;
			readCounter = readBlockOtherStrings(otherStringMapping, readCounter);
			readCounter = readBlockStrings(keysStringMapping, readCounter);
			readCounter = readBlockStrings(msgCodeStringMapping, readCounter);
			readCounter = readBlockStrings(evtCodeStringMapping, readCounter);
			readCounter = readBlockStrings(modulesStringMapping, readCounter);
			readCounter = readBlockMsgDefinition(readCounter);
			readCounter = readBlockEvtDefinition(readCounter);
			readCounter = _readBlockEvents(read_offsets, readCounter);
			return readCounter;
		}
		catch(Exception e){
			throw new LogStoreException(e);
		}
	}

	private synchronized void readMessage(BlockId block, boolean timeStamp, int line, List data){
		try{
			data.add(readMessage(timeStamp, line));
		}
		catch(Exception e){
			throw new LogStoreException(e);
		}
	}

	private synchronized MessageWrapper readMessage(boolean timeStamp, int line){
		return readMessage(timeStamp, line, false);
	}
	/**
	 * Message layout: long timestamp only for type 6, int event id, short app id, short thread id,
	 * int message code, short argument count, that many UTF arguments, then a UTF first/last
	 * exception text. Pure mode skips the three id fields without resolving them.
	 */
	private synchronized MessageWrapper readMessage(boolean timeStamp, int line, boolean pure){
		try{
			MessageWrapper wrapper = new MessageWrapper(context.utils,eventDbVersion);
			if(timeStamp){
				wrapper.timestamp = dis.readLong();
			}
			wrapper.eventId = dis.readInt();
			wrapper.jvmUuid = jvmUUID;
			short appID;
			short threadID = 0;
			if(!pure){
				appID = dis.readShort();
				wrapper.appName = otherStringMapping.get(appID);
				threadID = dis.readShort();
				wrapper.threadName = otherStringMapping.get(threadID);
				int code = dis.readInt();
				wrapper.msg = ((MessageDefinition)codeToMsgDefinition.get(code));
			}
			else{
				dis.readShort();
				dis.readShort();
				dis.readInt();
			}
			if(debug!=null){
				debug.println(" Reading Message, Event Id "+wrapper.eventId+" thread id : "+threadID);
			}
			int argsCount = dis.readShort();
			Object[] args  = new Object[argsCount];
			for(int i = 0; i<argsCount; i++){
				args[i] = dis.readUTF();
			}
			String firstLastExMsg = dis.readUTF();
			wrapper.args = args;
			wrapper.line = line;
			wrapper.setFirstLastExMsg(firstLastExMsg);
			return wrapper;
		}
		catch(Exception e){
			throw new LogStoreException(e);
		}
	}
	/**
	 * Consumes one message for the forward scan; the decoded wrapper is dropped.
	 */
	private synchronized void pure_readMessage(boolean timeStamp){
		try{
			MessageWrapper wrapper = readMessage(timeStamp, -1, true);
			return;
		}
		catch(Exception e){
			throw new LogStoreException(e);
		}
	}

	private final synchronized StoreEventInstance do_read_event(int blockNumber, int msgType){
		return do_read_event(blockNumber, msgType, false);
	}
	/**
	 * Record layout: long start time; a long suspend/resume time for types 14 and 15; a long end
	 * time for type 8; int event id; shorts app, thread and status; int parent id; short parent
	 * start file sequence; int event code; short key count and that many UTF keys. An event
	 * already cached in the context under jvmUUID#eventId is updated in place and keeps its store
	 * info.
	 */
	private final synchronized StoreEventInstance do_read_event(int blockNumber, int msgType, boolean pure){
		try{
			long startTimeStamp = dis.readLong();
			long resSuspendTime = -1;
			// 14: suspend event, 15: resume event
			if(msgType == 14 
					|| msgType == 15){
				resSuspendTime = dis.readLong();
				if(debug!=null){
					debug.println("   read one suspend/resume envent. at res/sus time:"+resSuspendTime);
				}
			}
			long endTimeStamp = -1;
			// 8: close event
			boolean end = msgType==8;
			if(end){
				endTimeStamp = dis.readLong();
			}
			int eventId = dis.readInt();
			int appId = dis.readShort();
			int threadId = dis.readShort();
			int status = dis.readShort();
			int parentEventId = dis.readInt();
			// The external id is built by context.utils from the UUID, file sequence, block
			// number, event id and parent id.
			String externalId = context.utils.getEventStringID(jvmUUID, fileSeq, blockNumber, eventId, parentEventId);
			if(debug!=null){
				debug.println("Reading Event: "+" EventId "+eventId+"Type "+msgType+" External Id "+externalId+" threadId"+threadId);
			}
			String id = jvmUUID+"#"+eventId;
			StoreEventInstance instance = context.getEvent(id);
			boolean cached = true;
			if(instance==null){
				instance = new StoreBasicEventInstance();
				cached = false;
			}
			if(!cached){
				instance.setStoreInfo(jvmUUID, eventId, fileSeq, blockNumber, externalId, -1);
			}
			instance.setStartTime(startTimeStamp);
			if(end){
				instance.setEndTime(endTimeStamp);
			}
			short parentStartFileSeq = dis.readShort();
			instance.setParentStartFileSeq(parentStartFileSeq);
			// Names, status, parent and definition are set only outside pure mode; the parent is
			// looked up in the context only for a newly built instance that has none.
			if(!pure){
				instance.setAppName(otherStringMapping.get(appId));
				instance.setThreadName(otherStringMapping.get(threadId));
				instance.setStatusInstance(EventStatus.getDefaultStatus(status));
				instance.setParentId(parentEventId);
				if(!cached){
					if(instance.getParentInstance()==null){
						String parentUniqueId = jvmUUID+"#"+parentEventId;
						StoreEventInstance parent = context.getEvent(parentUniqueId);
						instance.setParentInstance(parent);
					}
				}
			}
			int eventCode = dis.readInt();
			if(!pure){
				instance.setDefinition((EventDefinition)codeToEvtDefinition.get(eventCode));
			}
			int keyCount = dis.readShort();
			String[] args  = new String[keyCount];
			for(int i = 0; i<keyCount; i++){
				args[i] = dis.readUTF();
			}
			if(!pure){
				instance.setArguments(args);
			}
			//add code for suspend/resume:
			instance.setSuspendResumeTimeStamp(resSuspendTime);
			return instance;
		}
		catch(IOException e){
			if(!pure){
				InternalLog.log("Error Reading event ");
				InternalLog.log(logFile.getAbsolutePath());
				InternalLog.log(e.getMessage());
			}
			throw new LogStoreException(e);
		}
	}

	/**
	 * Forward-scan form: consumes one event record with block number 0 and resolves no names or
	 * definitions.
	 */
	private final synchronized void pure_do_read_event(int msgType){
		do_read_event(0, msgType, true);
	}

	/**
	 * Start events enter the context cache so later records with the same id update the same
	 * instance; mark kind 1. A RuntimeException while decoding is logged and the record skipped.
	 */
	private synchronized void readStartEvent(BlockId block, int line, List data, long offset){
		try{
			StoreEventInstance event = do_read_event(block.blockNumber, 7);
			event.setStartLineNumber(line);
			context.addEvent(event);
			data.add(
				new EventInstanceMark(event, 1, line, offset, eventDbVersion,context.utils));
		}
		catch(RuntimeException e){
			LogEvents.logLogStoreStatusMessage("Warning, failed reading single start Event, probably because the system was shutdown during writing the event");
		}
	}

	/**
	 * Record events get mark kind 0 and are not added to the context.
	 */
	private synchronized void readRecordEvent(BlockId block, int line, List data, long offset){
		try{
			StoreEventInstance event = do_read_event(block.blockNumber, 11);
			data.add(
				new EventInstanceMark(event, 0, line, offset, eventDbVersion,context.utils));
		}
		catch(RuntimeException e){
			LogEvents.logLogStoreStatusMessage("Warning, failed reading single record Event, probably because the system was shutdown during writing the event");
		}
	}

	/**
	 * Delegate events are cached in the context; mark kind 3.
	 */
	private synchronized void readDelegateEvent(BlockId block, int line, List data, long offset){
		try{
			StoreEventInstance event = do_read_event(block.blockNumber, 9);
			context.addEvent(event);
			data.add(
				new EventInstanceMark(event, 3, line, offset, eventDbVersion,context.utils));
		}
		catch(RuntimeException e){
			LogEvents.logLogStoreStatusMessage("Warning, failed reading single delegate Event, probably because the system was shutdown during writing the event");
		}
	}

	/**
	 * Receive events are cached in the context; mark kind 4.
	 */
	private synchronized void readReceiveEvent(BlockId block, int line, List data, long offset){
		try{
			StoreEventInstance event = do_read_event(block.blockNumber, 10);
			context.addEvent(event);
			data.add(
				new EventInstanceMark(event, 4, line, offset, eventDbVersion,context.utils));
		}
		catch(RuntimeException e){
			LogEvents.logLogStoreStatusMessage("Warning, failed reading single receive Event, probably because the system was shutdown during writing the event");
		}
	}

	/**
	 * Continue events are cached in the context; mark kind 5.
	 */
	private synchronized void readContinueEvent(BlockId block, int line, List data, long offset){
		try{
			StoreEventInstance event = do_read_event(block.blockNumber, 12);
			context.addEvent(event);
			data.add(
				new EventInstanceMark(event, 5, line, offset, eventDbVersion,context.utils));
		}
		catch(RuntimeException e){
			LogEvents.logLogStoreStatusMessage("Warning, failed reading single continue Event, probably because the system was shutdown during writing the event");
		}
	}

	/**
	 * Close events are removed from the context cache; mark kind 2.
	 */
	private synchronized void readCloseEvent(BlockId block, int line, List data, long offset){
		try{
			StoreEventInstance event = do_read_event(block.blockNumber, 8);
			context.removeEvent(event);
			data.add(
				new EventInstanceMark(event, 2, line, offset, eventDbVersion,context.utils));
		}
		catch(RuntimeException e){
			LogEvents.logLogStoreStatusMessage("Warning, failed reading single close Event, probably because the system was shutdown during writing the event");
		}
	}

	/**
	 * Resume events are cached in the context; mark kind 6.
	 */
	private synchronized void readResumeEvent(BlockId block, int line, List data, long offset){
		try{
			StoreEventInstance event = do_read_event(block.blockNumber, 15);
			context.addEvent(event);
			data.add(
				new EventInstanceMark(event, 6, line, offset, eventDbVersion,context.utils));
		}
		catch(RuntimeException e){
			LogEvents.logLogStoreStatusMessage("Warning, failed reading single resume Event, probably because the system was shutdown during writing the event");
		}
	}

	/**
	 * An exception entry wraps a record event (type 11) and a message (type 5 or 6) read back to
	 * back, sharing line and offset. I/O errors are logged and the entry dropped; an unexpected
	 * type raises LogStoreException.
	 */
	private synchronized void readException(BlockId block, int line, List data, long offset){
		synchronized(this){
			try{
				int msg_type = dis.readShort();
				// 11: record event
				if(msg_type!=11){
					throw new LogStoreException("Excepted Record entry at line "+line);
				}
				StoreEventInstance event = do_read_event(block.blockNumber, 11);
				EventInstanceMark mark = new EventInstanceMark(event, 0, line, offset, eventDbVersion,context.utils);
				msg_type = dis.readShort();
				MessageWrapper message = null;
				// 5: message without timestamp, 6: message with timestamp
				if(msg_type==5){
					message = readMessage(false, line);
				}
				else if(msg_type==6){
					message = readMessage(true, line);
				}
				else{
					throw new LogStoreException("Excepted Message entry at line "+line);
				}
				ExcEventInstanceMark exception = new ExcEventInstanceMark(mark, message,
					 line, offset,  eventDbVersion, context.utils);

				data.add(exception);
			}
			catch(IOException e){
				LogEvents.logLogStoreStatusMessage("Warning, failed reading single Exception Event, probably because the system was shutdown during writing the event");
			}
		}
	}

	/**
	 * Restart entry: two UTF external ids, old then new, passed to the context.
	 */
	public void readRestartEvent(){
		synchronized(this){
			try{
				String oldExternalId = dis.readUTF();
				String newExternalId = dis.readUTF();
				context.addRestartEvent(oldExternalId, newExternalId);
			}
			catch(IOException e){
				LogEvents.logLogStoreStatusMessage("Warning, failed reading single re-start Event, probably because the system was shutdown during writing the event");
			}
		}
	}

	/**
	 * Same as readRestartEvent; called by the forward scan.
	 */
	public void pur_readRestartEvent(){
		synchronized(this){
			try{
				String oldExternalId = dis.readUTF();
				String newExternalId = dis.readUTF();
				context.addRestartEvent(oldExternalId, newExternalId);
			}
			catch(IOException e){
				LogEvents.logLogStoreStatusMessage("Warning, failed reading single re_start Event, probably because the system was shutdown during writing the event");
			}
		}
	}

	/**
	 * Suspend events are cached in the context; mark kind 7.
	 */
	private synchronized void readSuspendEvent(BlockId block, int line, List data, long offset){
		try{
			StoreEventInstance event = do_read_event(block.blockNumber, 14);
			context.addEvent(event);
			data.add(
				new EventInstanceMark(event, 7, line, offset, eventDbVersion,context.utils));
		}
		catch(RuntimeException e){
			LogEvents.logLogStoreStatusMessage("Warning, failed reading single suspend Event, probably because the system was shutdown during writing the event");
		}
	}

	/**
	 * Reads an int count and that many event ids, discarding them.
	 */
	private synchronized void readContinueEvents(){
		try{
			int openEventsCount = dis.readInt();
			for(int i = 0; i<openEventsCount; i++){
				int eventId = dis.readInt();
			}
		}
		catch(IOException e){
			LogEvents.logLogStoreStatusMessage("Warning, failed reading continue Event, probably because the system was shutdown during writing the event");
		}
	}

	/**
	 * Returns true only when the scan hit an I/O error, which the forward scan treats as end of
	 * file; a LogStoreException passes through.
	 */
	private synchronized boolean pure_do_readBlockData(){
		try{
			_pure_do_readBlockData();
		}
		catch(IOException e){
			return true;
		}
		return false;
	}
	/**
	 * Consumes a block's records by type until a type 4 footer code or an unknown type; a file
	 * footer here is an error.
	 */
	protected boolean _pure_do_readBlockData()
		throws LogStoreException, IOException{
		boolean end_of_block = false;
		int msg_type = dis.readShort();
		while(!end_of_block){

			switch(msg_type){
				case 6: // message with timestamp
					{
						pure_readMessage(true);
						break;
					}
				case 5: // message without timestamp
					{
						pure_readMessage(false);
						break;
					}
				case 7: // start event
					{
						pure_do_read_event(7);
						break;
					}
				case 8: // close event
					{
						pure_do_read_event(8);
						break;
					}
				case 9: // delegate event
					{
						pure_do_read_event(9);
						break;
					}
				case 10: // receive event
					{
						pure_do_read_event(10);
						break;
					}
				case 11: // record event
					{
						pure_do_read_event(11);
						break;
					}
				case 12: // continue event
					{
						pure_do_read_event(12);
						break;
					}
				case 14: // suspend event
					{
						pure_do_read_event(14);
						break;
					}
				case 15: // resume event
					{
						pure_do_read_event(15);
						break;
					}
				case 16: // restart event
					{
						pur_readRestartEvent();
						break;
					}
				case 17:
					{
						break;
					}
				case 2: // file footer
					{
						throw new LogStoreException("Expected End of block, instead get Footer message in File "+logFile.getAbsolutePath());
					}
				case 4: // block footer
					{
						end_of_block = true;
						break;
					}
				default:
					end_of_block = true;
					break;
			}
			if(!end_of_block){
				msg_type = dis.readShort();
			}
		}
		return end_of_block;
	}

	/**
	 * Decodes records from the current position into data until type 4. Each record takes the
	 * current line and advances it, except continue events, which share the next record's line:
	 * from startLine 100, start, continue and close get 100, 101 and 101. An unknown type ends the
	 * block with a warning.
	 */
	private synchronized List do_readBlockData(BlockId block, List data){
		try{
			int msg_type = dis.readShort();
			int line = block.startLine;
			boolean end_of_block = false;
			while(!end_of_block){
				switch(msg_type){
					case 2: // file footer
						{
							throw new LogStoreException("Expected End of block, instead get Footer message in File "+logFile.getAbsolutePath());
						}
					case 6: // message with timestamp
						{
							readMessage(block, true, line, data);
							line++;
							break;
						}
					case 5: // message without timestamp
						{
							readMessage(block, false, line, data);
							line++;
							break;
						}
					case 7: // start event
						{
							readStartEvent(block, line, data, -1);
							line++;
							break;
						}
					case 8: // close event
						{
							readCloseEvent(block, line, data, -1);
							line++;
							break;
						}
					case 9: // delegate event
						{
							readDelegateEvent(block, line, data, -1);
							line++;
							break;
						}
					case 10: // receive event
						{
							readReceiveEvent(block, line, data, -1);
							line++;
							break;
						}
					case 11: // record event
						{
							readRecordEvent(block, line, data, -1);
							line++;
							break;
						}
					case 12: // continue event
						{
							readContinueEvent(block, line, data, -1);
							break;
						}
					case 14: // suspend event
						{
							readSuspendEvent(block, line, data, -1);
							line++;
							break;
						}
					case 15: // resume event
						{
							readResumeEvent(block, line, data, -1);
							line++;
							break;
						}
					case 16: // restart event
						{
							readRestartEvent();
							line++;
							break;
						}
					case 17: // exception event
						{
							readException(block, line, data, -1);
							line++;
							break;
						}	
					case 4: // block footer
						{
							end_of_block = true;
							break;
						}
					default:
						end_of_block = true;
						LogEvents.logLogStoreStatusMessage("Warning, failed reading single block, probably because the system was shutdown during writing the event");
						break;
				}

				if(!end_of_block){
					msg_type = dis.readShort();
				}
			}
		}
		catch(IOException e){
			throw new LogStoreException(e);
		}

		return data;
	}

	private synchronized List do_readBlockEvents(BlockId block, List data, LongArrayList offsets){
		for(int i = 0; i<offsets.size(); i++){
			try{
				long offset = offsets.get(i);
				cbis.clear();
				raf.seek(offset);
				int msg_type = dis.readShort();
				int line = 0;
				switch(msg_type){
					case 7: // start event
						{
							readStartEvent(block, line, data, offset);
							line++;
							break;
						}
					case 8: // close event
						{
							readCloseEvent(block, line, data, offset);
							line++;
							break;
						}
					case 9: // delegate event
						{
							readDelegateEvent(block, line, data, offset);
							line++;
							break;
						}
					case 10: // receive event
						{
							readReceiveEvent(block, line, data, offset);
							line++;
							break;
						}
					case 11: // record event
						{
							readRecordEvent(block, line, data, offset);
							line++;
							break;
						}
					case 12: // continue event
						{
							readContinueEvent(block, line, data, offset);
							break;
						}
					case 14: // suspend event
						{
							readSuspendEvent(block, line, data, offset);
							line++;
							break;
						}
					case 15: // resume event
						{
							readResumeEvent(block, line, data, offset);
							line++;
							break;
						}
					case 16: // restart event
						{
							readRestartEvent();
							line++;
							break;
						}
					case 17: // exception event
						{
							readException(block, line, data, -1);
							line++;
							break;
						}
					default:
						LogEvents.logLogStoreStatusMessage("Warning, failed reading all block events, probably because the system was shutdown during writing the event");
				}
			}
			catch(IOException e){
				throw new LogStoreException(e);
			}
		}

		return data;
	}

	public static void main(String[] args){
	}

	/**
	 * Releases the file if close was never called.
	 */
	protected void finalize()
		throws Throwable{
		super.finalize();
		close();
	}
}
