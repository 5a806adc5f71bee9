/*
 * Splits one index across two writers. Records for indexes below maxSkipIndex go to a second
 * writer whose files sit in the temp folder with a trim prefix, while the main files mark those
 * indexes with -1. Saving offsets and shutdown are passed on to both writers.
 */
package com.renrevia.retrieve.newIndex;

import com.renrevia.retrieve.index.IndexException;

import java.io.File;
import java.io.IOException;

public class ReverseIndexWriterWithSkip extends ReverseIndexWriter
{
	private static final String identifier = "$$";
	
	ReverseIndexWriter skipReverseIndexWriter;
	int maxSkipIndex;
	
	public static void main(String args[])
	{
	}
	
	public ReverseIndexWriterWithSkip(int maxSkipIndex, File datFile, File dirFile) throws IndexException, IOException 
	{
		this(maxSkipIndex, datFile, dirFile, false);
	}
	
	public ReverseIndexWriterWithSkip(int maxSkipIndex, File datFile, File dirFile,boolean writeOffsetImmediately) throws IndexException, IOException 
	{
		super(datFile,dirFile,writeOffsetImmediately);
		// For a data file runtime/reverse/FullText-token.dat, this gives
		// runtime/reverse/temp/trimFullText-token.dat and a matching trim .dir file.
		File filesDir = new File(datFile.getParent(),"temp");
		filesDir.mkdirs();
		File skipDatFile = new File(filesDir,"trim" + datFile.getName());
		File skipDirFile = new File(filesDir,"trim" + dirFile.getName());
		skipReverseIndexWriter = new ReverseIndexWriter(skipDatFile,skipDirFile,writeOffsetImmediately);
		this.maxSkipIndex = maxSkipIndex;

	}
	
	public void saveDirectoryOffsets() throws IndexException
	{
		super.saveDirectoryOffsets();
		skipReverseIndexWriter.saveDirectoryOffsets();
	}
		
	public void writeData(int index, int docCount, int[] data) throws IndexException, IOException, ClassNotFoundException
	{
		// With maxSkipIndex 500, index 499 goes to the trim file and index 500 stays in the main
		// file. writeFirstData and writeNextData are not overridden, so streamed records always go
		// to the main file.
		if (index >= maxSkipIndex)
		{
			super.writeData(index, docCount, data);
		}
		else
		{
			super.writeData(index, docCount, null);
			skipReverseIndexWriter.writeData(index, docCount, data);
		}
	}
	
	public void writeData(int index, int docCount, int[] data, int length) throws IndexException, IOException, ClassNotFoundException
	{
		if (index >= maxSkipIndex)
		{
			super.writeData(index, docCount, data, length);
		}
		else
		{
			super.writeData(index, docCount, null, 0);
			skipReverseIndexWriter.writeData(index, docCount, data, length);
		}
	}
	
	
	
	
	protected void finalize() throws Throwable
	{
		skipReverseIndexWriter.shutdown();
		super.finalize();
	}
	
	/**
	 * The trim writer is shut down first; if it throws, the main writer's streams stay open.
	 */
	public void shutdown() throws IndexException 
	{
		skipReverseIndexWriter.shutdown();
		super.shutdown();
	}
}
