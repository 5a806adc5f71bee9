/*
 * Keeps SearchComponent query results on disk in two files in one folder. The data file holds
 * length-prefixed result records, and the directory file maps each component to the offset of its
 * record. The constructor loads the directory into scDirectory, and load seeks to a stored offset
 * and decodes one ResultList. store(ByteCache) runs in a fixed order: results are reduced and
 * compiled, entries not yet on disk are appended to the data file and gathered in newEntries,
 * those entries are appended to the directory file, and the data file is forced to disk and
 * closed. firstTime decides whether the directory file is rewritten or appended to.
 */
package com.renrevia.retrieve.index.cache;

import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.infra.Execution;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.IndexQueryResult;
import com.renrevia.retrieve.index.ResultList;
import com.renrevia.util.cache.ByteCache;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.io.SearchFileUtils;

import gnu.trove.TObjectLongHashMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.SerializationUtils;

public class QueryCacheStore
{

	// The file names for the persisted cache
	public static final String DIR_FILENAME = "query.cachedir";
	public static final String DAT_FILENAME = "query.cachedat";

	/**
	 * Maps each SearchComponent to the byte offset of its record in the data file; offset 0 is
	 * never used, so it can mean "not stored".
	 */
	TObjectLongHashMap scDirectory;

	File dirFile, datFile;
	/**
	 * Opened lazily by getDataFile and set back to null by closeDataFile, so the other methods
	 * must call getDataFile before touching it.
	 */
	RandomAccessFile data = null;

	boolean reduceSearchComponents = false;

	/**
	 * True until a directory file has been loaded or written. While true, storeDirectory truncates
	 * the file and writes only the map it is given; after that it adds to the existing count and
	 * appends.
	 */
	boolean firstTime = true;

	int newEntryCount = 0;
	/**
	 * Holds the entries written since the last storeNewEntries or compact; storeDirectory() writes
	 * only these, so entries already in the directory file are not written twice.
	 */
	TObjectLongHashMap newEntries;

	static
	{
		new String ( "$Id: QueryCacheStore.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $" );
	}

	/**
	 * QueryCacheStore Constructor
	 * @param directory
	 *            The location of the cache files
	 * @throws IndexException
	 */
	QueryCacheStore ( File directory ) throws IndexException
	{
		dirFile = new File ( directory, DIR_FILENAME );
		datFile = new File ( directory, DAT_FILENAME );
		init ( );
	}/* end constructor */

	/**
	 * If the directory file cannot be read, the store starts from an empty map rather than failing
	 * construction.
	 */
	private void init ( ) throws IndexException
	{
		try
		{
			loadDirectory ( );
		}
		catch ( IOException e ) {
			scDirectory = new TObjectLongHashMap ( );
		}
	}/* end init */

	public Object[ ] keys ( )
	{
		return this.scDirectory.keys ( );
	}/* end keys */

	public boolean isReduceSearchComponents ( )
	{
		return reduceSearchComponents;
	}/* end isReduceSearchComponents */

	public void setReduceSearchComponents ( boolean value )
	{
		reduceSearchComponents = value;
	}/* end setReduceSearchComponents */

	public void shutdown ( ) throws IndexException
	{
		try {
			closeDataFile ( );
		}
		catch ( IOException e ) {
			throw new IndexException ( e );
		}
	}/* end shutdown */

	/**
	 * After the files are deleted, init finds no directory file, so the store continues with an
	 * empty directory and the next storeDirectory rewrites the file from scratch.
	 */
	public synchronized void delete ( ) throws IndexException
	{
		this.scDirectory = new TObjectLongHashMap ( );
		this.firstTime = true;
		this.shutdown ( );

		// delete the store
		if ( this.datFile.exists ( ) ) this.datFile.delete ( );
		if ( this.dirFile.exists ( ) ) this.dirFile.delete ( );

		this.init ( );
	}/* end delete */

	public final boolean contains ( SearchComponent sc )
	{
		return scDirectory.containsKey ( sc );
	}/* end contains */

	public synchronized ResultList load ( SearchComponent sc ) throws IOException
	{
		// Trove's get returns 0 for a missing key, which matches the reserved "not stored" offset.
		long offset = scDirectory.get ( sc );

		if ( offset == 0 ) return null;
		getDataFile ( );

		// Each record starts with an int holding its total length, which load does not need.
		data.seek ( offset + 4 ); // 4 bytes for length.

		return readResultList ( data, sc );
	}/* end load */

	synchronized RandomAccessFile getDataFile ( ) throws FileNotFoundException
	{
		if ( data == null )
		{
			data = FileUtils.getRandomAccessFile ( datFile, "rw" );
		}
		return data;
	}/* end getDataFile */

	public synchronized void closeDataFile ( ) throws IOException
	{
		if ( data != null )
		{
			// The channel is forced and the descriptor synced before close, so appended records
			// reach the disk before the directory that points at them is relied on.
			data.getChannel ( ).force ( true );
			data.getFD ( ).sync ( );
			data.close ( );
			data = null;
		}
	}/* end closeDataFile */

	@SuppressWarnings("unchecked")
	void loadDirectory ( ) throws IOException
	{
		if ( scDirectory == null )
		{
			scDirectory = new TObjectLongHashMap ( );
		}

		// When no directory file exists, the in-memory map is kept as it is and not cleared.
		if ( !dirFile.exists ( ) ) return; // Don't alter directory, it may contain something if something else went wrong.
		loadDirectory ( dirFile, scDirectory );
	}/* end loadDirectory */

	@SuppressWarnings("unchecked")
	protected void loadDirectory ( File dirFile, TObjectLongHashMap dir ) throws IOException
	{
		// An empty file is treated like a missing one and leaves firstTime unchanged, so the next
		// write creates a fresh header.
		if ( ( !dirFile.exists ( ) ) || ( dirFile.length ( ) == 0 ) ) return;
		RandomAccessFile in = null;
		firstTime = false;
		try {
			in = FileUtils.getRandomAccessFile ( dirFile, "r" );

			// The file layout is an int entry count followed by that many pairs of an encoded
			// SearchComponent and a long data offset.
			int entryCount = in.readInt ( );
			SearchComponent sc;
			for ( int i = 0; i < entryCount; ++i ) {
				sc = readSearchComponent ( in );
				long offset = in.readLong ( );
				dir.put ( sc, offset );
			}
		}
		finally {
			if ( in != null )
			{
				try {
					in.close ( );
				}
				catch ( IOException e ) {/* ignored */} // don't really care if it throws here.
			}
		}
	}/* end loadDirectory */

	public void storeDirectory ( ) throws IndexException
	{
		try
		{
			// Only newEntries is passed, so this must follow storeNewEntries or store(sc, results)
			// in the same cycle.
			storeDirectory ( newEntries, dirFile );
		}
		catch ( IOException e ) {
			throw new IndexException ( e );
		}
	}/* end storeDirectory */

	/**
	 * When appending, the count in the header grows by the size of the directory map that is
	 * written out, so the two always match and readers can parse the file.
	 */
	@SuppressWarnings("unchecked")
	protected void storeDirectory ( TObjectLongHashMap directory, File dirFile ) throws IOException
	{
		RandomAccessFile out = null;
		int startSize = 0;

		try {
			out = FileUtils.getRandomAccessFile ( dirFile, "rw" );

			// The first write truncates the file, so any stale directory content from before
			// delete or compact is discarded.
			if ( firstTime )
			{
				out.seek ( 0 );
				out.setLength ( 0 );
				out.writeInt ( directory.size ( ) );
				firstTime = false;
			}
			else
			{
				// Example: a file whose header says 40 with 5 new entries gets header 45, and the
				// 5 entries are appended at the end.
				out.seek ( 0 );
				startSize = out.readInt ( );
				out.seek ( 0 );
				out.writeInt ( startSize + directory.size ( ) );
				out.seek ( out.length ( ) );
			}

			SearchComponent sc;
			long dataOffset;
			Object[ ] keys = directory.keys ( );

			for ( int i = 0; i < keys.length; ++i )
			{
				sc = ( SearchComponent ) keys[ i ];
				dataOffset = directory.get ( sc );
				writeSearchComponent ( sc, out );
				out.writeLong ( dataOffset );
			}
			out.getChannel ( ).force ( true );
			out.getFD ( ).sync ( );
		}
		finally {
			if ( out != null )
			{
				try {
					out.close ( );
				}
				catch ( IOException e ) {/* ignored */} // don't really care if it throws here.
			}
		}
	}/* end storeDirectory */

	/**
	 * Does the same as the append branch of storeDirectory but does not look at firstTime and does
	 * not force the file to disk, so the directory file must already exist with a count header.
	 */
	@SuppressWarnings("unchecked")
	protected void appendDirectory ( TObjectLongHashMap directory, File dirFile ) throws IOException
	{
		RandomAccessFile out = null;

		try {
			out = FileUtils.getRandomAccessFile ( dirFile, "rw" );

			out.seek ( 0 );
			int startSize = out.readInt ( );
			out.seek ( 0 );
			out.writeInt ( startSize + directory.size ( ) );
			out.seek ( out.length ( ) );
			SearchComponent sc;
			long offset;
			Object[ ] keys = directory.keys ( );
			for ( int i = 0; i < keys.length; ++i )
			{
				sc = ( SearchComponent ) keys[ i ];
				offset = directory.get ( sc );
				writeSearchComponent ( sc, out );
				out.writeLong ( offset );
			}
		}
		finally {
			if ( out != null )
			{
				try {
					out.close ( );
				}
				catch ( IOException e ) {/* ignored */} // don't really care if it throws here.
			}
		}
	}/* appendDirectory */

	/**
	 * The order matters: records must be in the data file before their offsets are written to the
	 * directory, and the data file is synced and closed last.
	 */
	void store ( ByteCache memoryCache ) throws IndexException, IOException
	{
		prepareToStore ( memoryCache );
		storeNewEntries ( memoryCache );
		storeDirectory ( );
		closeDataFile ( );
	}/* end store */

	public void prepareToStore ( ByteCache memoryCache ) throws IndexException
	{
		// Each SearchComponent value is replaced by its reduced form before compile, so the
		// smaller list is the one written out.
		if ( this.reduceSearchComponents )
		{
			Iterator i = memoryCache.keySet ( ).iterator ( );
			while ( i.hasNext ( ) ) {
				Object key = i.next ( );
				if ( key instanceof SearchComponent )
				{
					ResultList data = ( ResultList ) memoryCache.browserGet ( key );
					// Reduce for storage
					ResultList reduction = data.reduce ( );
					memoryCache.put ( key, reduction );
				}
			}
		}

		Iterator i = memoryCache.keySet ( ).iterator ( );
		while ( i.hasNext ( ) ) {
			Object key = i.next ( );
			if ( key instanceof SearchComponent )
			{
				ResultList data = ( ResultList ) memoryCache.browserGet ( key );
				data.compile ( );
			}
		}
	}

	private void removeDuplicates ( ByteCache memoryCache )
	{
		List toRemove = new ArrayList ( );
		Iterator i = memoryCache.keySet ( ).iterator ( );
		while ( i.hasNext ( ) ) {
			Object key = i.next ( );
			if ( scDirectory.contains ( key ) )
			{
				// remove
				toRemove.add ( key );
			}
		}

		i = toRemove.iterator ( );

		while ( i.hasNext ( ) ) {
			memoryCache.remove ( i.next ( ) );
		}
	}/* end removeDuplicates */

	private int countSCs ( ByteCache memoryCache )
	{
		Iterator i = memoryCache.keySet ( ).iterator ( );
		int scCount = 0;

		while ( i.hasNext ( ) ) {
			Object o = i.next ( );
			if ( o instanceof SearchComponent )
			{
				scCount++;
			}
		}
		return scCount;
	}/* end countSCs */

	/**
	 * IMLExpression keys and components already on disk are skipped, so only new SearchComponent
	 * results are appended.
	 */
	void storeNewEntries ( ByteCache memoryCache ) throws IndexException, IOException
	{
		Iterator i = memoryCache.keySet ( ).iterator ( );

		Object key;
		ResultList results;

		// The directory that will contain the new entries
		newEntryCount = 0;
		this.newEntries = new TObjectLongHashMap ( );

		while ( i.hasNext ( ) ) {
			key = i.next ( );
			// Don't store IMLExpressions
			if ( ( key instanceof IMLExpression ) || scDirectory.contains ( key ) ) continue;
			results = ( ResultList ) memoryCache.browserGet ( key );
			this.store ( ( SearchComponent ) key, results );
			++newEntryCount;
		}
	}/* end storeNewEntries */

	@SuppressWarnings("unchecked")
	public int store ( SearchComponent sc, ResultList results ) throws IndexException, IOException
	{
		// Each call adds to newEntries, so after storeNewEntries every stored entry is in
		// newEntries.
		if ( this.newEntries == null ) this.newEntries = new TObjectLongHashMap ( );

		// Records are always appended at the end of the file; an empty file starts at 1 so no
		// record ever gets offset 0.
		getDataFile ( );
		data.seek ( data.length ( ) == 0 ? 1 : data.length ( ) ); // Offset 0 is reserved to mean "not stored"
		long offset = data.getFilePointer ( );

		data.writeInt ( 0 ); // Space where the length will be
		writeResultList ( results, data );

		// The length counts its own 4 bytes: a list with no slots writes 4+4+4, so size is 12.
		int size = ( int ) ( data.getFilePointer ( ) - offset );
		data.seek ( offset );
		data.writeInt ( size );

		// The offset goes into both maps: scDirectory makes it readable at once through load, and
		// newEntries makes storeDirectory persist it.
		scDirectory.put ( sc, offset );
		newEntries.put ( sc, offset );
		this.newEntryCount = 1;
		return size;
	}/* end store */

	// Deletes items that are not in directory and updates directory offsets
	void compact ( ) throws IndexException
	{
		try {
			closeDataFile ( );
			SearchFileUtils.compactFile ( datFile, scDirectory );
			// Compacting changes the offsets, so the whole directory is rewritten from scDirectory
			// instead of appended, and newEntries is emptied so those entries are not appended
			// again later.
			firstTime = true;
			storeDirectory ( scDirectory, dirFile );
			newEntries = new TObjectLongHashMap ( );
		}
		catch ( IOException e ) {
			throw new IndexException ( e );
		}
	}/* end compact */

	// This should be synchronized with readSearchComponent
	@SuppressWarnings("deprecation")
	protected void writeSearchComponent ( SearchComponent sc, DataOutput out ) throws IOException
	{
		out.writeUTF ( sc.getCollectionName ( ) );
		out.writeUTF ( sc.getRuleID ( ) );
		out.writeUTF ( sc.getSection ( ) );
		out.writeUTF ( sc.getType ( ).getName ( ) );
		out.writeUTF ( sc.getSubType ( ).getName ( ) );
		out.writeBoolean ( sc.getScoreBooster ( ) );
		out.writeBoolean ( sc.getSubsume ( ) );
		out.writeBoolean ( sc.getSupplement ( ) );
		out.writeInt ( sc.getImportance ( ).getId ( ) );
		out.writeInt ( sc.getPurpose ( ) );
		out.writeInt ( sc.getStartPosition ( ) );
		out.writeInt ( sc.getEndPosition ( ) );
		List entries = sc.getEntries ( );
		out.writeInt ( entries.size ( ) );
		for ( int i = 0; i < entries.size ( ); ++i ) {
			String slot = ( String ) entries.get ( i );
			// A slot of 65535 or more characters is logged and only its first 150 characters are
			// written, keeping the value within writeUTF's 65535-byte limit; a null slot is
			// written as an empty string.
			if ( slot != null && slot.length ( ) >= 65535 ) {
				Execution.context ( ).log ( ).event ( 0, "IML_CONDITION_TOO_LONG", new Object[ ] { new Integer ( slot.length ( ) ), sc } );
				// truncate to the first 150 characters
				out.writeUTF ( slot.substring ( 0, 150 ) );
			}
			else
				out.writeUTF ( slot == null ? "" : slot );
		}
	}/* end writeSearchComponent */

	protected SearchComponent readSearchComponent ( DataInput in ) throws IOException
	{
		String collectionName = in.readUTF ( );
		String ruleID = in.readUTF ( );
		String section = in.readUTF ( );
		SearchComponent.Type type = SearchComponent.Type.decode ( in.readUTF ( ) );
		String subtypeName = in.readUTF ( );
		SearchComponent.SubType subtype = SearchComponent.SubType.decode ( subtypeName );
		// A subtype name that is not yet known is registered so that the component can still be
		// rebuilt.
		if ( subtype == null ) subtype = SearchComponent.SubType.add ( subtypeName );
		boolean scoreBooster = in.readBoolean ( );
		boolean subsume = in.readBoolean ( );
		boolean supplement = in.readBoolean ( );
		SearchComponent.Importance importance = SearchComponent.Importance.decode ( in.readInt ( ) );
		int purpose = in.readInt ( );
		int start = in.readInt ( );
		int end = in.readInt ( );
		int entryCount = in.readInt ( );
		List entries = new ArrayList ( entryCount );
		for ( int i = 0; i < entryCount; ++i ) {
			String obj = in.readUTF ( );

			entries.add ( obj );
		}
		return new SearchComponent ( collectionName, section, type, subtype, scoreBooster, subsume, supplement, importance, purpose, entries, start, end, ruleID );
	}/* end readSearchComponent */

	/**
	 * Record body: document count, slot count, then for each slot a presence flag followed, when
	 * true, by a length-prefixed serialized result.
	 */
	protected void writeResultList ( ResultList results, DataOutput out ) throws IOException
	{
		out.writeInt ( results.getDocCount ( ) );
		out.writeInt ( results.size ( ) );

		IndexQueryResult result;

		for ( int i = 0; i < results.size ( ); ++i )
		{
			result = ( IndexQueryResult ) results.get ( i );
			if ( result == null )
			{
				out.writeBoolean ( false );
			}
			else
			{
				out.writeBoolean ( true );
				writeResult ( result, out );
			}
		}
	}/* end writeResultList */

	protected ResultList readResultList ( DataInput in, SearchComponent sc ) throws IOException
	{
		int docCount = in.readInt ( );
		int size = in.readInt ( );
		// Only the first ten slots are read; load seeks to each record's offset, so any remaining
		// bytes are never parsed.
		if ( size > 10 ) size = 10;
		ResultList list = new ResultList ( size );
		list.setDocCount ( docCount );
		boolean hasData;
		for ( int i = 0; i < size; ++i ) {
			hasData = in.readBoolean ( );
			if ( hasData )
			{
				IndexQueryResult result = readResult ( in, i, sc );
				list.add ( result );
			}
			else
			{
				list.add ( null );
			}
		}
		// The count is reset after the list is filled from disk.
		list.resetReferenceCount ( );
		return list;
	}/* end readResultList */

	protected void writeResult ( IndexQueryResult result, DataOutput out ) throws IOException
	{
		// The result must be Serializable or the cast fails with a ClassCastException; Java
		// serialization writes its class and field data into the byte array.
		byte[ ] data = SerializationUtils.serialize ( ( Serializable ) result );
		out.writeInt ( data.length );
		out.write ( data );
	}/* end writeResult */

	// Use SerializationUtils
	protected IndexQueryResult readResult ( DataInput in, int slot, SearchComponent sc ) throws IOException
	{
		int length = in.readInt ( );
		byte[ ] bytes = new byte[ length ];
		in.readFully ( bytes );
		return ( IndexQueryResult ) SerializationUtils.deserialize ( bytes );

	}/* end readResult */

	/**
	 * Returns the directory file then the data file, the two files that together hold the store.
	 */
	File[ ] getSynchFiles ( )
	{
		return new File[ ] { dirFile, datFile };
	}

	/**
	 * Every entry is loaded from the data file while printing; a read error is printed in place of
	 * the results and the loop moves on to the next entry.
	 */
	@SuppressWarnings("unchecked")
	public void dump ( PrintStream out )
	{
		out.println ( "QueryCacheStore" );
		out.println ( "---------------" );
		out.println ( "  Containing " + scDirectory.size ( ) + " entries." );
		out.println ( );
		SearchComponent sc;
		ResultList results;
		Object[ ] keys = scDirectory.keys ( );
		for ( int i = 0; i < keys.length; ++i ) {
			sc = ( SearchComponent ) keys[ i ];
			long offset = scDirectory.get ( sc );
			out.println ( "  Data Offset:     " + offset );
			out.println ( "  SearchComponent: " + sc );
			// Load this
			try {
				results = load ( sc );
				if ( results != null ) results.dump ( out );
			}
			catch ( IOException e ) {
				out.println ( "  Error loading results: " + e );
			}
			out.println ( );
			out.println ( );
		}/* end for loop */
	}/* end dump */

}/* end class QueryCacheStore */
