/*
 * Persists query results for one collection in two files: an append-only data file of serialized
 * result records, and a directory file of cache-string and offset pairs. Construction loads the
 * directory into an in-memory map. It then opens an ObjectOutputStream and an ObjectInputStream
 * over the same FileChannel of the data file. store appends a record and then its offset. load
 * looks up the offset and seeks the shared channel to it before reading, so both are synchronized
 * and each positions the file first. reset_oos rebuilds both streams, and delete wipes both files
 * and starts over.
 */
package com.renrevia.retrieve.index.cache;

import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.infra.Execution;
import com.renrevia.retrieve.index.EncodedEntry;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.ResultList;
import com.renrevia.retrieve.index.impl.DataOnlyQueryResult;
import com.renrevia.util.io.ClearableBufferedInputStream;
import com.renrevia.util.io.CountingOutputStream;

import gnu.trove.TObjectLongHashMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;

public class QueryCacheStoreNew {

	public static final String DIR_FILENAME = "query.cachedir";
	public static final String DAT_FILENAME = "query.cachedat";

	static 
	{ 
		new String("$Id: QueryCacheStoreNew.java 42649 2012-06-18 16:26:55Z developer@vendor.example $");
	}
	
	/**
	 * A missing key reads as 0, which load treats as not cached. Replaced by an empty map when
	 * init or initOOS fail.
	 */
	TObjectLongHashMap scDirectory;	//offsets into dat file
	File dirFile;
	File datFile;
	String collectionName = null;

	RandomAccessFile rafData = null;
	FileChannel dataChannel = null;
	DataOutputStream dosDir = null;
	CountingOutputStream countStream;
	ObjectInputStream ois = null;
	ObjectOutputStream oos = null;
	ClearableBufferedInputStream cbis;
	long lastOffset = 0;
	/**
	 * Sum of getByteCount over results stored and read; only reset_oos sets it back to 0.
	 */
	private long bytesReadWritenSinceLastReset = 0;

	/** Delete the store for this folder. */
	public static void deleteStore(File directory) {
			// Only files directly inside are removed; non-empty subdirectories and the folder
			// itself remain. listFiles gives null when the path is not a readable directory.
			File[] files = directory.listFiles();
			if (files == null) {
				return;
			}
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
		}
	
	QueryCacheStoreNew(File directory, String collectionName) throws IndexException {
		// mkdir's result is ignored; if the folder is missing, init logs the failure and leaves an
		// empty map.
		directory.mkdir();              
		this.collectionName = collectionName;
		datFile = new File(directory, DAT_FILENAME);
		dirFile = new File(directory, DIR_FILENAME);
		
		init();
	}
	public String getCollectionName() { return collectionName; }
	public File getCacheDirectory() { return datFile.getParentFile(); }
	public long getBytesReadWriten() { return bytesReadWritenSinceLastReset; }
	/**
	 * Closing an old stream closes the channel and with it the RandomAccessFile, hence rafData is
	 * nulled and reopened. The dummy records include an int[], so its class descriptor is
	 * registered in both streams, and later arrays that refer back to it can be read from any
	 * record offset.
	 */
	private void initOOS() throws IndexException{
		try{
			if(oos!=null){
				oos.close();
				rafData = null;
			}
			if(ois!=null){
				ois.close();
				rafData = null;
			}
			if(rafData==null) rafData = new RandomAccessFile(datFile,"rw");
			dataChannel = rafData.getChannel();
			// Append mode keeps directory entries from earlier runs.
			if(dosDir==null) dosDir = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dirFile,true),8*1024));
			countStream = new CountingOutputStream(new BufferedOutputStream(Channels.newOutputStream(dataChannel),8*1024));
			oos = new ObjectOutputStream(countStream);
			oos.writeInt(-1);
			int[] dummyArray = {0,1,2,3};
			//write a dummy block of records and read it back to prime the object streams
			for (int i = 0; i < 10; i++){
				oos.writeInt(-1);
				oos.writeInt(-1);
				oos.writeInt(-1);
				oos.writeObject(dummyArray);
			}
			oos.flush();
			countStream.flush();
			dataChannel.force(true);
			rafData.getFD().sync();
			// Moving the shared channel to 0 lets the new ObjectInputStream read the stream header
			// and then the priming records.
			rafData.seek(0);
			cbis = new ClearableBufferedInputStream(Channels.newInputStream(dataChannel),8*1024);
			ois = new ObjectInputStream(cbis);
			ois.readInt();
			for (int i = 0; i < 10; i++){
				ois.readInt();
				ois.readInt();
				ois.readInt();
				ois.readObject();
			}
		}catch(Exception e){
			scDirectory = new TObjectLongHashMap();
			Execution.context().log().event(2,"DEBUG_MESSAGE", "Unhandled, ignored " + Execution.context().log().getLogStore().getStoreUtils().getExceptionAsString(e));
		}
	}
	/**
	 * If either file is missing both are recreated empty, so a lone surviving file is truncated;
	 * failures are logged and leave an empty map instead of throwing.
	 */
	private void init() throws IndexException{
		try{
			if(!dirFile.exists() || !datFile.exists()){
				createNewFiles();
			}
			loadDirectory();
			initOOS();
		}catch(Exception e){
			scDirectory = new TObjectLongHashMap();
			Execution.context().log().logStackTrace(e);
		}
	}
	private void createNewFiles(){
		try{
			DataOutputStream dos; 
			dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dirFile),8*1024));
			dos.close();
			dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(datFile),8*1024));
			dos.close();
		}catch(Exception ex){
			Execution.context().log().logStackTrace(ex);
		}
	}
	public Object[] keys(){
		return scDirectory.keys();
	}
	/**
	 * Returns the IOException instead of throwing, so shutdown can try every stream in turn.
	 */
	private Exception close(InputStream is){
		try{
			if(is!=null) is.close();
			return null;
		}catch(IOException e){
			return e;
		}
	}

	private Exception close(OutputStream os){
		try{
			if(os!=null) os.close();
			return null;
		}catch(IOException e){
			return e;
		}
	}
	private Exception close(RandomAccessFile file){
		try{
			if(file!=null) file.close();
			return null;
		}catch(IOException e){
			return e;
		}
	}
	/**
	 * Every field is nulled in finally whether or not a close failed, so delete can call init
	 * afterwards.
	 */
	public void shutdown() throws IndexException{
		Exception ex = null;
		try{
			if(dosDir!=null) ex = close((OutputStream)dosDir);
			if(rafData!=null) ex = close(rafData);
			if(countStream!=null){
				if(oos!=null) ex = close(oos);
				ex = close(countStream);
			}
			if(cbis!=null){
				if(ois!=null) ex = close(ois);
				ex = close(cbis);
			}
		}catch(Exception e){
			throw new IndexException(e);
		}finally{
			dosDir = null;
			rafData = null;
			scDirectory = null;
			cbis = null;
			countStream = null;
			ois = null;
			oos = null;
		}
		if(ex!=null){
			throw new IndexException(ex);
		}
	}
	/**
	 * init recreates both files empty with a fresh map and streams.
	 */
	public synchronized void delete() throws IndexException{
		scDirectory = new TObjectLongHashMap();
		shutdown();
		if (datFile.exists())
			datFile.delete();
		if (dirFile.exists())
			dirFile.delete();
		init();
	}
	public final boolean contains(SearchComponent sc) {
		return scDirectory.containsKey(sc.getCacheString());
	}
	/**
	 * TObjectLongHashMap.get yields 0 for an absent key. No record sits at 0, because store takes
	 * offsets from the file length, which the priming block has already made nonzero.
	 */
	public synchronized ResultList load(SearchComponent sc) throws IOException, ClassNotFoundException {
		long offset = scDirectory.get(sc.getCacheString());
		if (offset == 0) {
			return null;
		} else {
			return readResultList(offset);
		}
	}

	void loadDirectory() throws IOException {
		if (scDirectory == null)
			scDirectory = new TObjectLongHashMap();
		if (!dirFile.exists())
			return;
		loadDirectory(dirFile);
	}

	/**
	 * Pairs are read until readUTF fails at end of file. A later pair for the same string replaces
	 * an earlier one: "q" at 120, then "q" at 480, leaves 480.
	 */
	protected void loadDirectory(File dirFile) throws IOException {
		if (!dirFile.exists() || dirFile.length() == 0)
			return;
		
		DataInputStream dis = null;
		System.err.println("Loading directory for SC");
		try {
			dis = new DataInputStream(new BufferedInputStream(new FileInputStream(dirFile),8*1024));
			boolean notDone = true;
			while(notDone){
				String cacheString = null;
				try {
					cacheString = dis.readUTF();
				} catch (IOException e) {
					
				}
				if(cacheString == null) {
					notDone = false;
					continue;
				}
				long offset = dis.readLong();
				scDirectory.put(cacheString, offset);
			}
			dis.close();
			dis = null;
		} finally {
			if (dis != null)
				try {
					dis.close();
				} catch (IOException e) {
				}
		}
	}
	protected void storeDirectory(String cacheString, long dataOffset) throws IOException{
			// Same layout loadDirectory reads; flushing at once keeps the entry from waiting in
			// the 8 KB buffer.
			dosDir.writeUTF(cacheString);
			dosDir.writeLong(dataOffset);
			dosDir.flush();
		}
	/**
	 * Record layout: the list's doc count, then exactly ten entries of token id, doc count, a 0/1
	 * flag, and the int[] when the flag is 1. Null and empty arrays both get 0 and read back as
	 * empty arrays. Data is forced to disk before the map and directory learn the offset.
	 */
	public synchronized void store(SearchComponent sc, ResultList results) throws IndexException, IOException, ClassNotFoundException {
		long offset = rafData.length();
		// Seeking the RandomAccessFile moves the shared channel, so the buffered object stream
		// writes at the file end.
		rafData.seek(offset);
		oos.writeInt(results.getDocCount());
		for(int i=0;i<10;i++){
			DataOnlyQueryResult result = (DataOnlyQueryResult)results.get(i);
			EncodedEntry entry = (EncodedEntry) result.getData();
			int[] data = entry.getData();
			int tokId = entry.getTokId();
			int docCount = entry.getDocCount();
			oos.writeInt(tokId);
			oos.writeInt(docCount);
			if (data == null || data.length == 0) {
				oos.writeInt(0);
			} else {
				oos.writeInt(1);
				oos.writeObject(data);
			}
		}
		oos.flush();
		countStream.flush();
		dataChannel.force(true);
		rafData.getFD().sync();

		String cacheString = sc.getCacheString();
		scDirectory.put(cacheString, offset);
		storeDirectory(sc.getCacheString(), offset);
		bytesReadWritenSinceLastReset += results.getByteCount();
	}
	/**
	 * Rebuilding the streams also discards the object handles they have accumulated.
	 */
	public void reset_oos() throws IndexException{
		Execution.context().log().event(4,"DEBUG_MSG", "Resetting OOS for query cache for " + collectionName);
		bytesReadWritenSinceLastReset = 0;
		initOOS();
	}
	protected ResultList readResultList(long offset) throws IOException, ClassNotFoundException {
		// Discards bytes read ahead from an earlier position, so reading resumes from the channel
		// after the seek.
		cbis.clear();
		rafData.seek(0);
		rafData.seek(offset);
		int docCount = ois.readInt();
		ResultList list = new ResultList(10);
		list.setDocCount(docCount);
		for(int i=0;i<10;i++){
			int tokId = ois.readInt();
			int entryDocCount = ois.readInt();
			int hasData = ois.readInt();
			int[] data = null;
			if (hasData == 1) {
				data = (int[])ois.readObject();
			} else {
				data = new int[0];
			}
			DataOnlyQueryResult result = new DataOnlyQueryResult();
			result.setData(new EncodedEntry(tokId, data, entryDocCount));
			list.add(result);
		}
		list.resetReferenceCount();
		cbis.clear();
		bytesReadWritenSinceLastReset += list.getByteCount();
		return list;
	}
	File[] getSynchFiles() {
			return new File[] { dirFile, datFile };
	}
	/**
	 * After an earlier shutdown, the null checks skip every close.
	 */
	protected void finalize()  throws Throwable {
	   this.shutdown(); 
	   super.finalize();
	}
}
