/*
 * Keeps an in-memory index of log files in a base directory, keyed by JVM id and sequence number,
 * and moves those files through their lifecycle on disk. init rebuilds the index from file names:
 * plain files become rotated entries, files prefixed with an underscore become downloaded entries,
 * and files directly under extractedFiles become extracted entries. Two structures hold the same
 * entries and are kept in step under the entriesList lock: a per-JVM LinkedHashMap for lookup and
 * a flat list that keeps insertion order for listing. downloadEntry drives the disk steps: it
 * purges old extracted directories, marks a downloaded file by renaming it, then moves it into a
 * dated extractedFiles subdirectory.
 */
package com.renrevia.log.store;

import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.log.LogEvents;
import com.renrevia.util.io.CompressedTransferFile;
import com.renrevia.util.io.FileTransferWrapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LogStoreIndex 
{
	static 
	{
		new String ( "$Id: LogStoreIndex.java 42649 2012-06-18 16:26:55Z build.user@mail.example $" );
	}

	/**
	 * addEntry rejects any jvmId whose length is not exactly this value.
	 */
	protected static final int JVMID_LENGTH = 36;   // 124f2db9-f935-4483-a374-030ca04a03bb
	protected static final int SEQUENCE_LENGTH = 8; // 00000001
	protected static final int SEPARATOR_LENGTH = 1;
	protected static final int STATUS_LENGTH = 1;
	protected static final int CATALOG_LENGTH = 1;
	protected static final int NEWLINE_LENGTH = 1;
	protected static final int TOKEN_COUNT = 4;

	// JVM id -> (sequence id -> entry)
	protected HashMap jvmId2EntriesMap = new HashMap();

	/**
	 * Every entry of every JVM id in insertion order; this object is also the monitor that guards
	 * both it and jvmId2EntriesMap, so both must only be changed while holding it.
	 */
	protected List entriesList = new ArrayList();

	protected File baseDirectory;
	protected String jvmId;
	
	protected StoreUtils storeUtils;

	/**
	 * Byte total of the base-directory files counted by init; callers adjust it through
	 * addALogFileSize and removeALogFileSize, and reset zeroes it before init counts again.
	 */
	protected long totalLogFileSize = 0;
	/**
	 * -1 means no known last sequence; addEntry clears it back to -1 when a new active sequence
	 * does not directly follow it.
	 */
	protected int lastSequenceId = -1;
	protected long lastModifiedTime = -1;
	private boolean syncWithDb = false;

	/**
	 * The directory is created before init lists it, so a fresh path starts with an empty index
	 * instead of a null file listing.
	 */
	public LogStoreIndex ( File baseDirectory, String jvmId, StoreUtils storeUtils ) throws IOException 
	{
		this.baseDirectory = baseDirectory;
		this.baseDirectory.mkdirs();
		this.jvmId = jvmId;
		this.storeUtils = storeUtils;
		init ();
	}
	
	/**
	 * Clears the collections under the lock, then rebuilds from disk; init runs outside the lock
	 * and takes it again through addEntry.
	 */
	public void reset() throws IOException {
		synchronized ( entriesList )
		{
			jvmId2EntriesMap.clear();
			entriesList.clear();
			totalLogFileSize = 0;
			syncWithDb = false;
		}
		init();
	}

	public long getTotalLogFileSize() {
		return totalLogFileSize;
	}

	public void addALogFileSize(long size) {
		totalLogFileSize += size;
	}

	public void removeALogFileSize(long size) {
		totalLogFileSize -= size;
	}

	public void setSyncWithDb(boolean value) {
		syncWithDb = value;
	}

	public boolean isSetSyncWithDb() {
		return syncWithDb;
	}

	public synchronized LogStoreIndexEntry addEntry ( int sequenceId )
			throws IOException, LogStoreException
	{
		return addEntry ( jvmId, sequenceId, LogStoreIndexEntry.ENTRY_ACTIVE, false );
	}

	/**
	 * Returns null without changing anything when this jvmId already has the sequenceId, so a
	 * duplicate keeps its first status.
	 */
	public synchronized LogStoreIndexEntry addEntry ( String jvmId, int sequenceId, int status, boolean inCatalog )
			throws IOException, LogStoreException
	{
		LogStoreIndexEntry rc = null;

		if ( jvmId.length () != LogStoreIndex.JVMID_LENGTH )
		{
			throw new LogStoreException ( "BAD_JVMID_LENGTH",
					new Object[] { jvmId, new Integer ( jvmId.length () ),
							new Integer	( LogStoreIndex.JVMID_LENGTH ) } );
		}

		synchronized ( entriesList )
		{
		    // The map is typed as HashMap but holds a LinkedHashMap, so iteration follows the
		    // order in which sequences were added.
		    HashMap entries = (LinkedHashMap)jvmId2EntriesMap.get(jvmId);
			
			if ( entries == null )
			{
				entries = new LinkedHashMap();
				jvmId2EntriesMap.put(jvmId, entries);
			}
			else if ( status == LogStoreIndexEntry.ENTRY_ACTIVE ) 
			{
				// a new active entry rotates the currently active entries of this jvmId
				Iterator it = entries.values().iterator ();
				while ( it.hasNext () )
				{
					LogStoreIndexEntry lsie = (LogStoreIndexEntry)it.next();
					// 0 is the value of ENTRY_ACTIVE, so this finds the entries that the new
					// active one replaces; entries of other JVM ids are not touched.
					if ( lsie.getStatus() == 0 )
					{
						// Example: with lastSequenceId 7, adding 8 keeps it, while adding 9 resets
						// it to -1.
						if ( lastSequenceId != -1 && lastSequenceId != sequenceId -1)
						{
							// sequence is not continuous, forget the last sequence id
							lastSequenceId = -1;
						}
						
						lsie.setStatus(LogStoreIndexEntry.ENTRY_ROTATED);
					}
				}
			}
			
			Integer key = new Integer ( sequenceId );
			// The new entry goes into both the map and the list so that the lookups and the
			// ordered listings see the same set.
			if ( false == entries.containsKey ( key ) )
			{
				rc = new LogStoreIndexEntry ( jvmId, sequenceId, status, inCatalog );
					
				entries.put ( key, rc );	
				entriesList.add ( rc );
			}
		}

		return rc;
	}
	
	public LogStoreIndexEntry getEntry ( String jvmId, int sequenceId )
	{
		LogStoreIndexEntry rc = null;
		
		synchronized ( entriesList )
		{
			Map entries = (Map)jvmId2EntriesMap.get(jvmId);
			if ( entries != null )
			{
				Integer key = new Integer ( sequenceId );
				rc = (LogStoreIndexEntry)entries.get(key);
			}
		}
		
		return rc;
	}
	
	/**
	 * The list entry is found by identity with the removed map value, so only that exact object
	 * leaves the list and the other entries keep their order.
	 */
	public void removeEntry ( String jvmId, int sequenceId )
	{
		synchronized ( entriesList )
		{
			Map entries = (Map)jvmId2EntriesMap.get(jvmId);
			if ( entries != null )
			{
				Integer key = new Integer ( sequenceId );
				Object old = entries.remove(key );
				if ( old != null )
				{
					for ( int i=0; i<entriesList.size(); ++i )
					{
						LogStoreIndexEntry comp = (LogStoreIndexEntry)entriesList.get(i);
						if ( old == comp )
						{
							entriesList.remove(i);
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Replaces an entry by jvmId and sequenceId, or adds it if it is new; a replaced entry takes
	 * the old one's list slot, so its position in listings does not change.
	 */
	public void updateEntry ( LogStoreIndexEntry entry )
	{
		synchronized ( entriesList )
		{
			HashMap entries = (LinkedHashMap)jvmId2EntriesMap.get(entry.getJVMId());
			
			if ( entries == null )
			{
				entries = new LinkedHashMap();
				jvmId2EntriesMap.put(entry.getJVMId(), entries);
			}
			
			Integer key = new Integer ( entry.getSequenceId() );
			Object old = entries.put(key, entry);

			if ( old != null )
			{
				for ( int i=0; i<entriesList.size(); ++i )
				{
					Object comp = entriesList.get(i);
					if ( old == comp )
					{
						entriesList.set(i,entry);
						break;
					}
				}
			}
			else
			{
				entriesList.add(entry);
			} 
		}    
	}
	
	public synchronized List getJVMIds() throws IOException
	{		
		ArrayList rc = new ArrayList ();
		
		synchronized ( entriesList )
		{
			rc.addAll( jvmId2EntriesMap.keySet() );
		}
		
		return rc;	
	}

	
	public boolean isKnownEntry ( String jvmId, int sequenceId ) throws IOException
	{
		boolean rc = false;
		
		synchronized ( entriesList )
		{
			Map entries = (Map)jvmId2EntriesMap.get(jvmId);
			if ( entries != null )
			{
				Integer key = new Integer ( sequenceId );
				if ( entries.containsKey ( key ) )
				{
					rc = true;
				}
			}	
		}
		
		return rc;
	}

	/**
	 * Each argument acts as a wildcard when it is null, or -1 for status; for example (null,
	 * ENTRY_ROTATED, null) returns all rotated entries of every JVM id in insertion order, and an
	 * unknown jvmId gives an empty list.
	 */
	public synchronized List getEntries ( String jvmId,	int status, Boolean inCatalog  )
	{
		ArrayList rc = new ArrayList ();
		
		synchronized ( entriesList )
		{
			for ( int i=0; i<entriesList.size(); ++i )
			{
				LogStoreIndexEntry lsie = (LogStoreIndexEntry)entriesList.get(i);
				if ( ( ( jvmId == null ) || lsie.getJVMId().equals(jvmId) ) &&
						( ( status == -1 ) || lsie.getStatus() == status ) &&
						( ( (inCatalog == null) || ( lsie.isInCatalog() == inCatalog.booleanValue() ) ) ) )
				{
					rc.add(lsie);
				}
			}
		}
		
		return rc;
	}

	/**
	 * Rebuilds the index from disk in two passes and adds entries with inCatalog false; since
	 * neither pass uses the active status, no rotation happens while loading.
	 */
	protected void init() throws IOException, LogStoreException
	{
		File[] files = this.baseDirectory.listFiles();
		List items = new ArrayList();
		if (files != null) {
		for (int i = 0; i < files.length; i++) {
			String fileName = files[i].getName();
			String entryName = new String();
			// An underscore prefix is the marker written by persistStatus; it is stripped so the
			// JVM id and sequence can be parsed, and it selects the DOWNLOAD_SUCCESSFULLY status.
			if (fileName.startsWith("_")) {
				entryName = fileName.substring(1, fileName.length());
			} else {
				entryName = fileName;
			}
			if (!files[i].isDirectory()) {
					// A name that storeUtils cannot parse throws RenreviaRuntimeException; it is
					// logged and skipped, so one bad file does not stop the rebuild.
					try{
				String jvm = storeUtils.getJVMIDFromFile(entryName);
				int seq = storeUtils.getFileSeqFromFileName(entryName);
				long modified = files[i].lastModified();
				Item item = new Item(jvm, seq,modified);
				if (fileName.startsWith("_")) {
					item.setStatue(LogStoreIndexEntry.DOWNLOAD_SUCCESSFULLY);
				} else {
					item.setStatue(LogStoreIndexEntry.ENTRY_ROTATED);
				}
				items.add(item);
					// Only files from this first pass are added to totalLogFileSize.
					totalLogFileSize += files[i].length();
					} catch (RenreviaRuntimeException ex) {
						LogEvents.recordLogStoreInvalidLogFileName(entryName);
					}
			}
		}
		if (items.size() > 0) {
			// Items are sorted before adding so that both the list and each per-JVM map follow the
			// Item ordering rather than the directory listing order.
			Collections.sort(items);
			for (int i = 0; i < items.size(); i++) {
                  Item item = (Item) items.get(i);
					addEntry(item.jvm, item.seq, item.getStatue(),false);
			}
		}
		}

		// Add files in the extracted files directory to the index
		File extractedFilesDir = new File(baseDirectory, "extractedFiles");
		if(extractedFilesDir.exists())
		{
			files = extractedFilesDir.listFiles();
		}
		else
			files = new File[0];
		items = new ArrayList();
		for (int i = 0; i < files.length; i++) {
			String fileName = files[i].getName();
			if (!files[i].isDirectory()) {
				String jvm = storeUtils.getJVMIDFromFile(fileName);
				int seq = storeUtils.getFileSeqFromFileName(fileName);
				long modified = files[i].lastModified();
				items.add(new Item(jvm, seq,modified));
			}
		}
		if (items.size() > 0) {
			Collections.sort(items);
			for(int i = 0; i < items.size(); i++) {
			Item item = (Item) items.get(i);
				addEntry(item.jvm, item.seq, LogStoreIndexEntry.ENTRY_EXTRACTED,false);
		}
		}
	}

	public List getExtractableEntries ()
			throws IOException
	{
		return getEntries ( null, LogStoreIndexEntry.ENTRY_ROTATED, null );
	}

	/**
	 * Expects the underscore-prefixed file that persistStatus created; if the rename fails, the
	 * failure is logged and the entry keeps its status, otherwise it becomes ENTRY_EXTRACTED in
	 * the index.
	 */
	private void moveExtractedFile(LogStoreIndexEntry statusEntry) {
		File file = new File(baseDirectory, "_"	+ storeUtils.getFileName(statusEntry.getJVMId(), statusEntry.getSequenceId()));
		File extractableDir = new File(baseDirectory, "extractedFiles");
		extractableDir.mkdirs();
		// The target subdirectory is named by storeUtils.getDate(), which deleteFiles later reads
		// back through storeUtils.getTime to work out its age.
		File currentDir = new File(extractableDir, storeUtils.getDate());
		currentDir.mkdir();
		File target = new File(currentDir, storeUtils.getFileName(statusEntry.getJVMId(),
				statusEntry.getSequenceId()));
		if (!file.renameTo(target)) {
			LogEvents.recordLogStoreUnableToRenameExtractedFile(file.getAbsolutePath(), target.getAbsolutePath());
		} else {
			statusEntry.setStatus(LogStoreIndexEntry.ENTRY_EXTRACTED);
			updateEntry(statusEntry);
			LogEvents.recordLogStoreAddedExtractedFile(file.getAbsolutePath(), target.getAbsolutePath());
		}
	}

	/**
	 * Renames the file to its underscore-prefixed name, the marker that init reads as
	 * DOWNLOAD_SUCCESSFULLY, and returns whether the rename worked.
	 */
	private  boolean persistStatus(LogStoreIndexEntry statusEntry) {
		File file = new File(baseDirectory, storeUtils.getFileName(statusEntry.getJVMId(), statusEntry.getSequenceId()));
		File statusFile =  new File(baseDirectory, "_"  + storeUtils.getFileName(statusEntry.getJVMId(), statusEntry.getSequenceId()));
		return file.renameTo(statusFile);
	}

	private void deleteFiles(int retainDay) {
		String currentDate = storeUtils.getDate();
		File extractableDir = new File(baseDirectory, "extractedFiles");
		if (extractableDir.exists()) {
			File[] dirs = extractableDir.listFiles();
			if (dirs != null) {
				for (int i = 0; i < dirs.length; i++) {
					String fileName = dirs[i].getName();
					// Divides the millisecond gap by 86,400,000, which truncates it; for example,
					// a gap of exactly 3 days gives 3 and is removed when retainDay is 3, while
					// 2.9 days gives 2.
					long retainedDays =(storeUtils.getTime(currentDate) - storeUtils.getTime(fileName))/(1000*60*60*24);
					if (retainedDays >= retainDay) {
					if (!dirs[i].isDirectory()) {
							dirs[i].delete();
					} else {
							// Only one level of files is deleted before the directory, since
							// File.delete removes a directory only when it is empty.
							File[] files = dirs[i].listFiles();
							for (int j = 0; j < files.length; j++) {
								files[j].delete();
							}
							dirs[i].delete();
						}
					}
				}
			}
		}

	}

	/**
	 * Returns a compressed transfer of the entry's file, or null when entry is null.
	 */
	public FileTransferWrapper downloadEntry ( LogStoreIndexEntry entry, LogStoreIndexEntry statusEntry ) throws IOException
	{

		FileTransferWrapper rc = null;
		// Old extracted directories are purged only on calls without a status entry, using the
		// retention days of the entry that is requested.
		if (statusEntry == null && entry != null) {
			deleteFiles(entry.getRetainDay());
		}

		// The order matters: persistStatus must rename the file to its underscore name before
		// moveExtractedFile looks for that name, and the && chain means the rename is attempted
		// only for DOWNLOAD_SUCCESSFULLY entries.
		if (statusEntry != null 
				&& statusEntry.getStatus() == LogStoreIndexEntry.DOWNLOAD_SUCCESSFULLY 
				&& persistStatus(statusEntry)) {
		   moveExtractedFile(statusEntry);
		}

		if (entry != null) {
			String relPath = storeUtils.getFileName(entry.getJVMId(), entry.getSequenceId());
			rc = new CompressedTransferFile(new File(baseDirectory, relPath), relPath);
		}

		return rc;
	}

	/**
	 * Builds the jvmId/sequence.dat path used only by the test helpers, which differs from the
	 * storeUtils.getFileName names used elsewhere.
	 */
	protected String buildPath ( LogStoreIndexEntry lsie )
	{
		StringBuffer sb = new StringBuffer ( lsie.getJVMId() );
		sb.append("/").append( lsie.getSequenceId()).append(".dat");
		return sb.toString();
	}

	/**
	 * Manual exercise of the index: the first argument may be -s or --step to pause for ENTER
	 * between stages, and the next argument is the base directory.
	 */
	public static void main ( String[] args ) throws Exception
	{
		// pause between operations
		BufferedReader br = null;
		
		// base index directory
		int dirArg = 0;
		if ( args.length > 0 && ( args[0].equals("-s") || args[0].equals("--step") ) )
		{
			br = new BufferedReader ( new InputStreamReader ( System.in ) );
			dirArg = 1;
		}
		File baseDirectory = new File ( args[dirArg] );
		
		baseDirectory.mkdirs();
		String jvmId = "123456789012345678901234567890123456";
		LogStoreIndex lsi = new LogStoreIndex ( baseDirectory, jvmId, null );

		int idx = 0;

		// adding a few test entries
		
		lsi.addTestEntry ( idx++ );	// initial add
		lsi.addTestEntry ( idx++ ); // entry in same jvm space
		
		// The second active add rotated sequence 0, so this status-1 query prints that entry,
		// while the query for the unknown id prints an empty list.
		System.out.println ( lsi.getEntries (null, 1, null) );
		System.out.println ( lsi.getEntries (null, -1, null ) );
		System.out.println ( lsi.getEntries ("asdfads", -1, null ) );
		System.out.println ( lsi.getEntries ("123456789012345678901234567890123456", -1, null ) );

		if ( br != null )
		{
			System.out.print ( "Press ENTER to continue: " );
			br.readLine();
		}

		// add entries from another jvm
		String jvmId2 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ7890123456";
		int idx2 = 5;
		
		// Adding sequence 6 as active rotates sequence 5 of this id only, leaving the first JVM
		// id's entries unchanged.
		lsi.addTestEntry ( jvmId2,
				idx2++, 
				LogStoreIndexEntry.ENTRY_ACTIVE, 
				false );
		
		lsi.addTestEntry ( jvmId2,
				idx2++, 
				LogStoreIndexEntry.ENTRY_ACTIVE, 
				false );
		
		System.out.println ( lsi.getEntries (null, -1, null) );
		System.out.println ( lsi.getJVMIds() );
		
		if ( br != null )
		{
			System.out.print ( "Press ENTER to continue: " );
			br.readLine();
		}

		// updated version of an existing entry
		
		LogStoreIndexEntry updatedEntry = new LogStoreIndexEntry( jvmId, 
				0, 
				LogStoreIndexEntry.ENTRY_EXTRACTED, 
				true );
		
		System.out.println ( "update entry: " + updatedEntry );
		ArrayList updatedEntries = new ArrayList ();
		updatedEntries.add ( updatedEntry );

		System.out.println ( lsi.getEntries (null, -1, null) );
		System.out.println ( lsi.getEntries (null, -1, Boolean.TRUE) );

		if ( br != null )
		{
			System.out.print ( "Press ENTER to continue: " );
			br.readLine();
		}
		
		// deleted version of an existing entry
		
		LogStoreIndexEntry deletedEntry = new LogStoreIndexEntry( jvmId, 
				0, 
				LogStoreIndexEntry.ENTRY_DELETED, 
				false );
		
		System.out.println ( "deleted entry: " + deletedEntry );
		ArrayList deletedEntries = new ArrayList ();
		deletedEntries.add ( deletedEntry );

		System.out.println ( lsi.getEntries (null, -1, null) );
	}
	
	protected LogStoreIndexEntry addTestEntry ( int sequenceId ) throws IOException
	{
		return addTestEntry ( this.jvmId, sequenceId, LogStoreIndexEntry.ENTRY_ACTIVE, false );
	}

	/**
	 * Indexes the entry and then writes a one-line file at its buildPath location, creating the
	 * JVM id subdirectory first.
	 */
	protected LogStoreIndexEntry addTestEntry ( String jvmId, int sequenceId, int status, boolean inCatalog )	throws IOException
	{
		LogStoreIndexEntry rc = addEntry( jvmId, sequenceId, status, inCatalog );
		
		File f = new File ( this.baseDirectory, buildPath ( rc ) );
		f.getParentFile().mkdirs();
		BufferedWriter bw = new BufferedWriter ( new FileWriter ( f ) );
		bw.write ( "This is log file " + sequenceId + " for " + jvmId + "\n" );
		bw.close ();
		
		return rc;
	}
	
    /**
     * With excludeActive true, only entries whose status differs from ENTRY_ACTIVE are returned;
     * otherwise the whole list is copied in insertion order.
     */
    public List listEntries(boolean excludeActive)
    {
    	ArrayList rc = new ArrayList();
    	
        synchronized(entriesList)
        {
            for(int i = 0; i < entriesList.size(); i++) 
            {
                LogStoreIndexEntry lsie = (LogStoreIndexEntry)entriesList.get(i);
                
                if(excludeActive)
                {
                	if(lsie.getStatus() != LogStoreIndexEntry.ENTRY_ACTIVE)
                	{
                		rc.add(lsie);
                	}
                }
                else
                {
                   rc.add(lsie);
                }
            }
        }
        
        return rc;
    }
}
