/*
 * Writes an inverted index as two files: a .dat file of records, each a doc count, a length and
 * that many ints, and a .dir file holding one long byte offset into the .dat file per index, or -1
 * when the index has no record. The static factories pick the file names and folders from the
 * string table type and from whether the index is full text or reference. The directory offsets
 * are either streamed as each record is written or kept in memory and written by
 * saveDirectoryOffsets, which must then run before shutdown, since shutdown clears them.
 */
package com.renrevia.retrieve.newIndex;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.revision.RevisionException;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableException;

import gnu.trove.TLongArrayList;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class ReverseIndexWriter
{
	private static final String revision = "$$";

	File dirFile;
	File datFile;

	String collectionName = null;
	
	RandomAccessFile rafData = null;

	FileChannel dataChannel = null;
	
	DataOutputStream dosDir = null;
	DataOutputStream dosVector = null;

	/**
	 * Byte position in the .dat file where the next record starts; it counts the 4-byte header, so
	 * the first record sits at offset 4.
	 */
	long currOffset = 0;
	private long bytesWrittenSinceLastReset = 0, maxbytesWrittenbeforeReset = 1024 * 1024 * 4;

	long currentOffset = 0;
	int length = 0;
	
	// false ==> write the offsets at the end, true ==> write offsets as you go
	// along
	boolean writeOffsetImmediately = false;
	
	public static final String datFileSuffix = ".dat";
	public static final String dirFileSuffix = ".dir";	
	

	public static final String fullText_ns = "FullText";
	public static final String reference_ns = "Reference";
	
	// offsets kept in memory when they are not written immediately
	TLongArrayList offsets;
	int currentIndex = 0;
	/**
	 * Highest index given to writeDirectoryEntry in deferred mode; -1 means none, so
	 * saveDirectoryOffsets then writes an empty .dir file.
	 */
	int maxIndex = -1;

	
	/**
	 * Asks the current string table whether it is local, keeping false if that lookup throws, and
	 * always defers the directory offsets to saveDirectoryOffsets.
	 */
	public static synchronized ReverseIndexWriter getReverseIndexWriter(File revisionDir, String collectionName, boolean FullText, String stType) throws IndexException, RevisionException, IOException
	{
		boolean local = false;
		
		try
		{
			local = ArchExecution.context().stringtable().isLocal();
		}
		catch(StringTableException e) {}
		
		return getReverseIndexWriter(revisionDir, collectionName, FullText, local, stType, false);
	}
    
    /**
     * Navigation, open class and meta info tables write straight into the revision directory;
     * every other type goes under runtime/reverse. The collection name and local flag do not
     * change the result.
     */
    private static File getDatFileDirectory(File revisionDir, String collectionName, boolean local, String stType) throws IndexException, RevisionException 
    {
        File datFileDirectoty;
        // navigation, openclass and meta info files live directly in the revision dir,
        // all others under runtime/reverse
        if (stType.equalsIgnoreCase(StringTable.TableType.NAVIGATION.toString()) 
        		|| stType.equalsIgnoreCase(StringTable.TableType.OPENCLASS.toString())
        		|| stType.equalsIgnoreCase(StringTable.TableType.META_INFO.toString())) 
        {
            datFileDirectoty = revisionDir;
        } else {
            datFileDirectoty = new File(revisionDir, "runtime/reverse");
        }
        return datFileDirectoty;
    }

	/**
	 * Names the files from the type: for a type of "token" with FullText true, the data goes to
	 * runtime/reverse/FullText-token.dat and the directory to
	 * runtime/reverse/temp/FullText-token.dir. Token, stem, concept and full-text block files
	 * carry the FullText- or Reference- prefix, while open class, meta info and every other type
	 * use the bare type name. Only that last group keeps its .dir file beside the .dat file rather
	 * than in temp.
	 */
	public static synchronized ReverseIndexWriter getReverseIndexWriter(File revisionDir, String collectionName, boolean FullText, boolean local, 
																	String stType, boolean writeOffsetImmediately) throws IndexException, RevisionException,IOException
	{
		File dirFile = null;
		// This is locally used throughout the funnction
		ReverseIndexWriter revI = null;
		// Get the File Location for Dat Files
		File datFileDirectoty = getDatFileDirectory(revisionDir, collectionName, local,stType);
		// Now, either deal with the Concept, BLOCK and Token or Normal Stuff.
		String prefix = "FullText-";
		if(!FullText)
		{
			prefix = "Reference-";
		}
		// Now Get the REVI writer Based on the File Type
		if(stType.equalsIgnoreCase(StringTable.TableType.TOKEN.toString()))
		{
			File datFile = new File(datFileDirectoty, prefix + stType + datFileSuffix);
			
			// The DIR file goes to the "temp" sub-folder of the dat file directory
			File dirDirectory = new File(datFileDirectoty,"temp");
			dirDirectory.mkdir();
			dirFile = new File(dirDirectory, prefix + stType + dirFileSuffix);
			boolean useTrimList = false;
			int startTrimIndex = 0;
			try
			{
				// A trim table with more than one entry switches to the skip writer, which sends
				// indexes below the trim table size to a separate trim file; a size of 0 or 1, or
				// any lookup failure, keeps the plain writer. For example, a trim table of 500
				// entries sends indexes 0 to 499 to the trim file.
				int size = ArchExecution.context().stringtable().size(StringTable.TableType.TRIM_TOKEN);
				if (size  > 1)
				{
					useTrimList = true;
					startTrimIndex = size;
				}
			} 
			catch (Exception ex) 
			{
			}
			if (useTrimList)
			{
				revI = new ReverseIndexWriterWithSkip(startTrimIndex,datFile, dirFile, writeOffsetImmediately);
			}
			else
			{
				revI = new ReverseIndexWriter(datFile, dirFile, writeOffsetImmediately);
			}

		}
		else
			if(stType.equalsIgnoreCase("stem"))
			{
				File datFile = new File(datFileDirectoty, prefix + stType + datFileSuffix);
				File dirDirectory = new File(datFileDirectoty,"temp");
				dirDirectory.mkdir();
				dirFile = new File(dirDirectory, prefix + stType + dirFileSuffix);
				boolean useTrimList = false;
				int startTrimIndex = 0;
				try
				{
					int size = ArchExecution.context().stringtable().size(StringTable.TableType.TRIM_STEM);
					if (size  > 1)
					{
						useTrimList = true;
						startTrimIndex = size;
					}
				} 
				catch (Exception ex) 
				{
				}
				if (useTrimList)
				{
					revI = new ReverseIndexWriterWithSkip(startTrimIndex,datFile, dirFile, writeOffsetImmediately);
				}
				else
				{
					revI = new ReverseIndexWriter(datFile, dirFile, writeOffsetImmediately);
				}

			}
			else
				if(stType.equalsIgnoreCase(StringTable.TableType.CONCEPT.toString()))
				{
					File datFile = new File(datFileDirectoty, prefix + stType + datFileSuffix);
					File dirDirectory = new File(datFileDirectoty,"temp");
					dirDirectory.mkdir();
					dirFile = new File(dirDirectory, prefix + stType + dirFileSuffix);
					
					revI = new ReverseIndexWriter(datFile, dirFile, writeOffsetImmediately);
				}
				else
				if(stType.equalsIgnoreCase(StringTable.TableType.BLOCK.toString()) && FullText==true )
				{
					File datFile = new File(datFileDirectoty, prefix + stType + datFileSuffix);
					File dirDirectory = new File(datFileDirectoty,"temp");
					dirDirectory.mkdir();						
					dirFile = new File(dirDirectory, prefix + stType + dirFileSuffix);
					revI = new ReverseIndexWriter(datFile, dirFile, writeOffsetImmediately);
				}	
				else
				if(stType.equalsIgnoreCase(StringTable.TableType.OPENCLASS.toString()))
				{
					File datFile = new File(datFileDirectoty, stType + datFileSuffix);
					File dirDirectory = new File(datFileDirectoty,"temp");
					dirDirectory.mkdir();						
					dirFile = new File(dirDirectory, stType + dirFileSuffix);
					revI = new ReverseIndexWriter(datFile, dirFile, writeOffsetImmediately);
				}
				else
				if(stType.equalsIgnoreCase(StringTable.TableType.META_INFO.toString()))
				{
					File datFile = new File(datFileDirectoty, stType + datFileSuffix);
					File dirDirectory = new File(datFileDirectoty,"temp");
					dirDirectory.mkdir();						
					dirFile = new File(dirDirectory, stType + dirFileSuffix);
					revI = new ReverseIndexWriter(datFile, dirFile, writeOffsetImmediately);
				}					
				else
				{
					// Any other type keeps both files side by side in the chosen directory.
					File datFile = new File(datFileDirectoty, stType + datFileSuffix);
					dirFile = new File(datFileDirectoty, stType + dirFileSuffix);
					revI = new ReverseIndexWriter(datFile, dirFile, writeOffsetImmediately);
				}
		// Return the writer
		return revI;
	}
	
	

	public ReverseIndexWriter(File datFile, File dirFile) throws IndexException, IOException
	{
		this(datFile, dirFile, false);
	}   
	
	
	/**
	 * Neither file may exist yet; init throws IndexException otherwise, so the same type cannot be
	 * written twice into one directory without removing the old files first.
	 */
	public ReverseIndexWriter(File datFile, File dirFile, boolean writeOffsetImmediately) throws IndexException, IOException
	{
		this.datFile = datFile;
		this.dirFile = dirFile;
		this.writeOffsetImmediately = writeOffsetImmediately;
		init();
		Execution.context().log().event(2, "DEBUG_MESSAGE", "ReverseIndexWriter created");
		Execution.context().log().event(2, "DEBUG_MESSAGE", "Dat File: "+datFile.getAbsolutePath());
		Execution.context().log().event(2, "DEBUG_MESSAGE", "Dir File: "+dirFile.getAbsolutePath());
	}

	private void init() throws IndexException, IOException
	{
		if (dirFile.exists())
		{
			throw new IndexException("File "+this.dirFile.getAbsolutePath()+" file exists already");
		}
		
		if (datFile.exists())
		{
			throw new IndexException("File "+this.datFile.getAbsolutePath()+" file exists already");
		}
		
		// The .dat stream is opened here but the .dir stream only in immediate mode; otherwise the
		// .dir file is first created by saveDirectoryOffsets.
		dosVector = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(datFile, false), 8192));
		
		if (writeOffsetImmediately)
		{
			dosDir = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dirFile, false), 8192));
		}
		else
		{
			offsets = new TLongArrayList(2048);
		}
		
		// A leading int of -1 fills bytes 0 to 3, so no record can start at offset 0, and a zero
		// offset can stand for an unset slot.
		dosVector.writeInt(-1);
		currOffset = 4; 	
	}

	/**
	 * Closes the stream and hands back any IOException instead of throwing it, so shutdown can
	 * still close the second stream after the first fails.
	 */
	private Exception close(OutputStream os)
	{
		try
		{
			if (os != null)
			{
				os.close();
			}
			return null;
		}
		catch(IOException e)
		{
			return e;
		}
	}
	
	public void saveDirectoryOffsets() throws IndexException
	{
		// In immediate mode the offsets are already on disk, so there is nothing to do.
		if (writeOffsetImmediately) return;
		
		try
		{
			dosDir = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dirFile), 8192));
	
			// Writes one long per index from 0 to maxIndex, so the entry for index i sits at byte
			// 8*i of the .dir file.
			for(int i = 0; i <= maxIndex; i++)
			{
				long offset = offsets.getQuick(i);
				// Slots that were never set read as 0 from the grown array; because the header
				// occupies offset 0, they are written as -1, the same marker used for empty
				// records.
				if (offset == 0) offset = -1;
				
				dosDir.writeLong(offset);
			}
		}
		catch (Exception e)
		{
			throw new IndexException(e);
		}
		finally
		{
			if (dosDir != null) close(dosDir);
		}
	}
	
	/**
	 * Closes the .dir stream and then the .dat stream; if both fail, only the .dat failure is
	 * reported. Deferred offsets are cleared first, so saveDirectoryOffsets must come before this
	 * call.
	 */
	public void shutdown() throws IndexException
	{
		Exception ex = null;
		
		if (offsets != null) offsets.clear();
		
		try
		{
			if (dosDir != null) ex = close(dosDir);
			if (dosVector != null) ex = close(dosVector);
		}
		catch (Exception e)
		{
			throw new IndexException(e);
		}
		finally
		{
			dosDir = null;
			dosVector = null;
		}
		
		if (ex != null)
		{
			throw new IndexException(ex);
		}
	}
	
	private void writeDirectoryEntry(int index, long dataOffset) throws IOException
	{
		if (writeOffsetImmediately)
		{
			// In immediate mode the index is not used: entries land in call order, so a .dir
			// position matches its index only when indexes arrive as 0, 1, 2 and so on with none
			// skipped.
			dosDir.writeLong(dataOffset);
		}
		else
		{
			if (index > maxIndex) maxIndex = index;
			// Grows the backing array so setQuick can store at this index; indexes may then come
			// in any order, and a repeated index keeps its last offset.
			offsets.ensureCapacity(index + 1);
			offsets.setQuick(index, dataOffset);
		}
	}


	public void writeData(int index, int docCount, int[] data) throws IndexException, IOException, ClassNotFoundException
	{
		if (data != null)
		{
			writeData(index, docCount, data, data.length);
		}
		else
		{
			writeData(index, docCount, data, 0);
		}
	}
	
	public void writeData(int index, int docCount, int[] data, int length) throws IndexException, IOException, ClassNotFoundException
	{
		// A null array or a zero length writes no record and marks the index with -1.
		if((data==null) || (length==0))
		{
			writeDirectoryEntry(index, -1);
		}
		else
		{
			writeDirectoryEntry(index, currOffset);
			
			dosVector.writeInt(docCount);
			dosVector.writeInt(length);
			
			for(int i = 0; i < length; i++) dosVector.writeInt(data[i]);
			// Each record takes 8 header bytes plus 4 per int: with the first record at 4 and a
			// length of 3, it ends at 24, where the next record starts.
			currOffset += 8 + length * 4;
		}
	}
	
	
	/**
	 * Starts a record whose ints follow through writeNextData. The caller must then call
	 * writeNextData exactly length times, or a reader using the length header will not find the
	 * record's end.
	 */
	public void writeFirstData(int index, int docCount, int length)	throws IndexException, IOException, ClassNotFoundException
	{
		writeDirectoryEntry(index, currOffset);
		
		dosVector.writeInt(docCount);
		dosVector.writeInt(length);
		
		currOffset += 8;
	}
	

	public void writeNextData(int value)	throws IndexException, IOException, ClassNotFoundException
	{
		dosVector.writeInt(value);
		currOffset += 4;
	}
	
	/**
	 * Closes the streams if the writer is collected without shutdown having been called.
	 */
	protected void finalize() throws Throwable
	{
		shutdown();
		super.finalize();
	}
}
