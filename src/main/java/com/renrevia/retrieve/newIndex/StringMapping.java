package com.renrevia.retrieve.newIndex;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableException;

import gnu.trove.TIntIntHashMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Adds the entries of local string table files to the global string table and writes
 * global to local mapping files. String table files are read through a 64k buffered stream.
 *
 */
public class StringMapping 
{
	private static final String identifier = "$$";
	/**
	 * Prepended to all GLOBAL TO LOCAL MAPPING FILES.
	 */
	public static final String GLOBAL_TO_LOCAL_PREFIX = "global_map_";
	// Buffered IO Size
	private static final int BUFFERED_IO_SIZE = 64*1024;
	// String Table Directory
	private File stringTablesDir = null;
	// Base directory the mapping files are written to
	private File baseDirectory = null;
	// Global id to local id of the table being processed
	private TIntIntHashMap globalToLocalIndexMap = null;



	
	/**
	 * String Mapping
	 * @param baseDirectory
	 * @param stringTablesDir
	 */
	public StringMapping(File baseDirectory, File stringTablesDir)
    {
		this.baseDirectory = baseDirectory;
		this.stringTablesDir = stringTablesDir; 
	}
	
	/**
	 * Go through the String table directory and run Mapping Operations.
	 * @throws IndexException
	 */
	public void processMappings() throws IndexException
	{
		try
		{
			globalToLocalIndexMap = new TIntIntHashMap();
			

			if(!stringTablesDir.exists())
			{
				return;
			}
			
			File[] tableFiles = stringTablesDir.listFiles();
			
			for(int i=0; i<tableFiles.length;i++)
			{
				processMappingForFiles(tableFiles[i]);
			}
				// Now Data is in String table Object, store the string table
				ArchExecution.context().stringtable().store();
			
				globalToLocalIndexMap.clear();
				
				moveTokenStringTable();
		}
		catch(Exception e)
		{
			throw new IndexException(e);
		}
	}
	
	/**
	 * Creates the mappings for one string table file
	 * @param tableFile
	 * @throws StringTableException
	 * @throws IOException
	 */
	private void processMappingForFiles(File tableFile) throws StringTableException, IOException
	{
		// Get the TableType
		// Basic File Name, String Table Name and take off "StringTable_"
		String fileName = tableFile.getName();
		// Get the Type
		String type = fileName.substring(12);	
		File globalToLocalFileName = new File(baseDirectory, GLOBAL_TO_LOCAL_PREFIX + type);
		// Process Maps Local To Global
		int maxGlobal = processlocalToGlobal(tableFile, type);
		// 0 if nothing was mapped
		if (maxGlobal > 0)
		{
			// Process Maps Global To Local
			processGlobalToLocal(globalToLocalFileName, type, maxGlobal);
		}
		// Clear Out and get started to the new overall string table that is in memory.
		globalToLocalIndexMap.clear();

	}
	
	// Copy the token string table into the temp folder under the base directory
	public void moveTokenStringTable() throws IOException 
	{
		FileInputStream fis = null;
		FileOutputStream fos = null;
        File inDir = Execution.context().getDataFile("string/master"); 
        File in = new File(inDir,"StringTable_token");
        File outDir = new File(baseDirectory + "/temp");
        outDir.mkdir();
        File out = new File(outDir,"StringTable_token");
        try{
             fis = new FileInputStream(in);
             fos = new FileOutputStream(out);
             byte[] buf = new byte[1024]; 
             int i = 0;
             while((i=fis.read(buf))!=-1) 
             { 
                 fos.write(buf, 0, i); 
             } 

        }
        finally{
            if(fis != null) 
            { 
                fis.close(); 
            } 
            if(fos != null) 
            { 
                fos.close(); 
            } 
        }
        return;
	}
	
	/**
	 * Process Local To Global. The process reads the file in the given file name and creates a Map...
	 * This will Use A JTrove HashMap.
	 * @param tableFile
	 * @param type
	 * @return
	 * @throws StringTableException
	 * @throws IOException
	 */
	private int processlocalToGlobal(File tableFile, String type) throws StringTableException, IOException
	{
		int maxGlobal = 0;
		// Ignore ontology and trim tables
		if(type.indexOf("ontology") < 0 && type.indexOf("trim") < 0)
		{
			

	    	ArchExecution context = ArchExecution.context();

		    context.log().event(2,"DEBUG_MESSAGE","Creating mapping for StringTable_" + type);
		    
		    // We Want to Create a DataInput Stream to Read the File in With a 64K Buffer
		    DataInputStream dis = null;
		    
		    try
		    {
		        dis = new DataInputStream(new BufferedInputStream(new FileInputStream(tableFile),BUFFERED_IO_SIZE));
		        // Now Read The String Table Name, Should Be The Type Of String Table
		        String typeInFile = dis.readUTF();
		        if (typeInFile == null || !typeInFile.equalsIgnoreCase(type))
		        {
		        	// Throw Exception For Type of String Table Doesnt Match 
		        	throw new StringTableException("TABLE_FILE_FORMAT_INCOMPATIBLE_TABLE_TYPE", new Object[] {typeInFile, type});
		        }
		        // We Need to Read The Number of Items that are in the String Table from File
		        int count = dis.readInt();
		        // A single entry means there is nothing to map
		        if (count == 1)
		        {
		        	return 0;
		        }
		        // Loop Through Everything
		        for (int i=0; i < count; i++) 
		        {
		        	// Read String From File.
		        	String entry = dis.readUTF();
		        	// Add to the global table and map the global id to the local id
		        	int globalId = context.stringtable().put(entry, com.renrevia.stringtable.StringTable.TableType.valueOf(type.toUpperCase()));
		        	
		        	// The map is keyed by global id, so if two local entries share a global id the
		        	// later local index wins.
		        	globalToLocalIndexMap.put(globalId, i);
		        	if (globalId > maxGlobal) maxGlobal = globalId;
		        }
		    }
		    catch(IOException ioe) 
		    {
		    	context.log().event(2,"DEBUG_MESSAGE","Unhandled, ignored " + Execution.context().log().getLogStore().getStoreUtils().getExceptionAsString(ioe));
			    throw ioe;
	        } 
		    catch(StringTableException dse) 
		    {
		    	context.log().event(2,"DEBUG_MESSAGE","Unhandled, ignored " + Execution.context().log().getLogStore().getStoreUtils().getExceptionAsString(dse));
			    throw dse;
	        } 
		    finally
		    {
		        if (dis != null)
		        {
		        	dis.close();
		        }
		    }
		}
		
		return maxGlobal;
	}
	
	
	/**
	 * Global to Local Mapping
	 * @param globalToLocalFileName
	 * @param type
	 * @param maxGlobal
	 * @throws StringTableException
	 * @throws IOException
	 */
	private void processGlobalToLocal(File globalToLocalFileName, String type, int maxGlobal) throws StringTableException, IOException
	{
		if(type.indexOf("ontology") < 0 && type.indexOf("trim") < 0)
		{
			DataOutputStream dos = null;
			try
			{
				dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(globalToLocalFileName)));
				
				// Writes one int per global id from 0 to maxGlobal; the map returns 0 for absent
				// keys, so both unmapped ids and local id 0 are written as -1.
				for(int i=0; i<=maxGlobal; i++)
				{
					int localId = globalToLocalIndexMap.get(i);
					if (localId == 0)
					{
						localId = -1;
					}
					
					dos.writeInt(localId);
				}	
			}
			catch(IOException ioe) 
			{
				Execution.context().log().event(2,"DEBUG_MESSAGE","Unhandled, ignored " + Execution.context().log().getLogStore().getStoreUtils().getExceptionAsString(ioe));
				throw ioe;
			} 
			finally
			{
				if(dos != null)
				{
					dos.close();
				}
				Execution.context().log().event(2,"DEBUG_MESSAGE","Finished created mapping: " + globalToLocalFileName);
			}
		}
	}
	
	
	public static void main(String args[])
	{
	}
}
