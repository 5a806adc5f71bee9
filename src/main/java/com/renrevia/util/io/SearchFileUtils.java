package com.renrevia.util.io;

import com.renrevia.log.ILogConstants;
import com.renrevia.match.LongRange;
import com.renrevia.match.SimpleLongRange;
import com.renrevia.util.perf.MemoryUtil;

import gnu.trove.TIntLongHashMap;
import gnu.trove.TObjectLongHashMap;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Helper class to perform search-file specific operations.
 * 
 */
public class SearchFileUtils implements ILogConstants {
	private SearchFileUtils() {}

	/**
	 * Copies each range of dataFile into a new file back to back and returns a map of the same
	 * keys to the new ranges; the caller's map is not changed.
	 */
	public static Map compactFile( File dataFile, Map ranges ) throws IOException {
		File newDataFile = new File( dataFile.getAbsolutePath() + ".new" );

		/* Set up the placeholder for the old and new data */
		RandomAccessFile data = null;
		RandomAccessFile newData = null;

		try {
			/* Open streams */
			data = FileUtils.getRandomAccessFile( dataFile, "r" );
			newData = FileUtils.getRandomAccessFile( newDataFile, "rw" );
			FileChannel from = data.getChannel();
			FileChannel to = newData.getChannel();

			/* Set up a new file of length 0 */
			newDataFile.createNewFile();
			newData.setLength( 0 );
			newData.seek( 0 );

			/* Loop over each entry and copy over the data */
			Map directory = new HashMap();
			Iterator i = ranges.entrySet().iterator();
			while ( i.hasNext() ) {
				Map.Entry e = (Map.Entry) i.next();
				LongRange range = (LongRange) e.getValue();

				/* Get the length */
				long length = range.end() - range.start();

				/* Get the new position to set as the offset in the dir */
				long newPosition = to.position();

				/* Position the from file at the data location */
				from.position( range.start() );

				/* Do the transfer */
				BufferUtils.transferData( from, to, newPosition, length );

				/* Create the new range in the directory */
				LongRange newRange = new SimpleLongRange( newPosition, newPosition + length );
				directory.put( e.getKey(), newRange );
			}
			// done with the data files here...
			to.force( true );
			newData.getFD().sync();
			newData.close();
			data.close();

			File target = new File( dataFile.getAbsolutePath() );
			File backup = new File( dataFile.getAbsolutePath() + "~" );
			// The old file is kept as a "~" backup until the new file is in place.
			dataFile.renameTo( backup );
			dataFile.delete();

			if ( !newDataFile.renameTo( target ) ) {
				backup.renameTo( target );
				throw new IOException( "Unable to rename " + newDataFile + " to " + target );
			}

			// only clean up once the new file is in place and not empty
			if ( target.length() > 0 ) {
				newDataFile.delete();
				backup.delete();
			}

			return directory;
		} finally {
			/* Close our streams so we don't leak */
			if ( data != null ) {
				try {
					data.close();
				} catch ( IOException ex ) {}
			}
			if ( newData != null ) {
				try {
					newData.close();
				} catch ( IOException ex ) {}
			}
		}
	}

	/**
	 * Compact <i>dataFile</i> by relocating its contents entry-by-entry. All <i>dir1</i> and <i>dir2</i> entries are updated in the process.
	 * 
	 * @param dataFile
	 * @param dir1
	 * @param dir2
	 * @throws IOException
	 */
	public static void compactFile( File dataFile, TIntLongHashMap dir1, TIntLongHashMap dir2 ) throws IOException {
		// Each record is a 4-byte length followed by that many bytes; the offsets stored in dir1
		// and dir2 point at the length field.
		File newDataFile = new File( dataFile.getAbsolutePath() + ".new" );

		/* Set up the placeholder for the old and new data */
		RandomAccessFile data = null;
		RandomAccessFile newData = null;

		try {
			/* Open streams */
			data = FileUtils.getRandomAccessFile( dataFile, "r" );
			newData = FileUtils.getRandomAccessFile( newDataFile, "rw" );
			FileChannel from = data.getChannel();
			FileChannel to = newData.getChannel();

			/* Set up a new file of length 0 */
			newDataFile.createNewFile();
			newData.setLength( 0 );
			newData.seek( 0 );

			/* Loop over each entry and copy over the data, updating the offset */
			/* first, do all the entries of dir1 */
			int[] keys = dir1.keys();
			for ( int i = 0; i < keys.length; i++ ) {
				int key = keys[ i ];
				long offset = dir1.get( key );

				/* get the length of the data to write */
				from.position( offset );
				// readInt moves the channel position on by 4, since the file and its channel share
				// one position.
				int length = data.readInt(); // just skip ahead, we'll fix for transfer below

				/* Get the new position to set as the offset in the dir */
				long newPosition = to.position();

				/* Position the from file at the data location - length bytes */
				from.position( from.position() - 4 ); // move the read pointer back to simplify transfer

				/* do the actual transfer */
				BufferUtils.transferData( from, to, newPosition, length + 4 );

				/* set the position to one past the written data */
				to.position( newPosition + length + 4 );

				/* update directory with new offset */
				dir1.put( key, newPosition );
			}

			/* now, do all the entries of dir2 */
			keys = dir2.keys();
			for ( int i = 0; i < keys.length; i++ ) {
				int key = keys[ i ];
				long offset = dir2.get( key );

				/* get the length of the data to write */
				from.position( offset );
				int length = data.readInt(); // just skip ahead, we'll fix for transfer below

				/* Get the new position to set as the offset in the dir */
				long newPosition = to.position();

				/* Position the from file at the data location - length bytes */
				from.position( from.position() - 4 ); // move the read pointer back to simplify transfer

				/* do the actual transfer */
				BufferUtils.transferData( from, to, newPosition, length + 4 );

				/* set the position to one past the written data */
				to.position( newPosition + length + 4 );

				/* update directory with new offset */
				dir2.put( key, newPosition );
			}

			/* We're done, close up shop and cleanup */
			// done with the data files here...
			to.force( true );
			newData.getFD().sync();
			newData.close();
			data.close();

			File target = new File( dataFile.getAbsolutePath() );
			File backup = new File( dataFile.getAbsolutePath() + "~" );
			dataFile.renameTo( backup );
			dataFile.delete();

			if ( !newDataFile.renameTo( target ) ) {
				backup.renameTo( target );
				throw new IOException( "Unable to rename " + newDataFile + " to " + target );
			}

			// only clean up once the new file is in place and not empty
			if ( target.length() > 0 ) {
				newDataFile.delete();
				backup.delete();
			}
		} finally {
			/* Close our streams so we don't leak */
			if ( data != null ) {
				try {
					data.close();
				} catch ( IOException ex ) {}
			}
			if ( newData != null ) {
				try {
					newData.close();
				} catch ( IOException ex ) {}
			}
		}
	}

	/**
	 * Compact <i>dataFile</i> by relocating its contents entry-by-entry. Directory entries are updated in the process.
	 * 
	 * @param dataFile
	 * @param directory
	 * @throws IOException
	 */
	public static void compactFile( File dataFile, TObjectLongHashMap directory ) throws IOException {
		// Same layout as the two-map version: length-prefixed records addressed by the offset of
		// their length field.
		File newDataFile = new File( dataFile.getAbsolutePath() + ".new" );

		/* Set up the placeholder for the old and new data */
		RandomAccessFile data = null;
		RandomAccessFile newData = null;

		// LOG
		System.out.println( "FileUtils.compactFile(file, directory, dir2) -- " + dataFile );
		System.out.println( "  data file size: " + MemoryUtil.formatSize( dataFile.length() ) );
		System.out.println( "  directory size: " + directory.size() );
		System.out.println( "  Output to:      " + newDataFile );


		try {
			/* Open streams */
			data = FileUtils.getRandomAccessFile( dataFile, "r" );
			newData = FileUtils.getRandomAccessFile( newDataFile, "rw" );
			FileChannel from = data.getChannel();
			FileChannel to = newData.getChannel();

			/* Set up a new file of length 0 */
			newDataFile.createNewFile();
			newData.setLength( 0 );
			newData.seek( 0 );

			/* Loop over each entry and copy over the data, updating the offset */
			System.out.println( "    Processing directory..." );
			Object[] keys = directory.keys();
			for ( int i = 0; i < keys.length; i++ ) {
				Object key = keys[ i ];
				long offset = directory.get( key );

				/* get the length of the data to write */
				from.position( offset );
				int length = data.readInt(); // just skip ahead, we'll fix for transfer below

				/* Get the new position to set as the offset in the dir */
				long newPosition = to.position();

				/* Position the from file at the data location - length bytes */
				from.position( from.position() - 4 ); // move the read pointer back to simplify transfer

				// LOG
				System.out.println( "      offset:" + offset + ", size:" + MemoryUtil.formatSize( length ) + ", toOffset:" + newPosition );

				/* do the actual transfer */
				try {
					BufferUtils.transferData( from, to, newPosition, length + 4 );
				} catch ( IOException e ) {
					System.err.println( "ERROR transfering data: " + e );
					System.err.println( "  from:        " + from );
					System.err.println( "  to:          " + to );
					System.err.println( "  newPosition: " + newPosition );
					System.err.println( "  data length: " + (length + 4) );
					throw e;
				}

				/* set the position to one past the written data */
				to.position( newPosition + length + 4 );

				/* update directory with new offset */
				directory.put( key, newPosition );
			}

			/* We're done, close up shop and cleanup */
			// done with the data files here...
			to.force( true );
			newData.getFD().sync();
			newData.close();
			data.close();

			// LOG
			System.out.println( "  New data file size: " + MemoryUtil.formatSize( newDataFile.length() ) );

			File target = new File( dataFile.getAbsolutePath() );
			File backup = new File( dataFile.getAbsolutePath() + "~" );
			dataFile.renameTo( backup );
			dataFile.delete();

			if ( !newDataFile.renameTo( target ) ) {
				backup.renameTo( target );
				throw new IOException( "Unable to rename " + newDataFile + " to " + target );
			}

			// only clean up once the new file is in place and not empty
			if ( target.length() > 0 ) {
				newDataFile.delete();
				backup.delete();
			}
		} finally {
			/* Close our streams so we don't leak */
			if ( data != null ) {
				try {
					data.close();
				} catch ( IOException ex ) {}
			}
			if ( newData != null ) {
				try {
					newData.close();
				} catch ( IOException ex ) {}
			}
		}
	}
}
