package com.renrevia.retrieve.newIndex;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.retrieve.index.EntryLite;
import com.renrevia.retrieve.index.ExtendedTIntArrayList;
import com.renrevia.revision.RevisionManager;
import com.renrevia.stringtable.StringTable;
import com.renrevia.util.io.FileUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;



/**
 * This class will take an EntryLite object for a described 
 * token and write it out as an entry in the reverse index
 * 
 * This class opens a ReverseIndexWriter for its object type
 * when it is constructed. 
 * 
 * This class creates the revision and its directories 
 * automatically. It also is responsible for marking the 
 * revision complete at runDown 
 * 
 */
public class DynamicReverseIndex {
   

	static {
		new String("$Id: DynamicReverseIndex.java 42649 2012-06-18 16:26:55Z builder@build.example $");
	}

	ReverseIndexWriter reverseIndexWriter;

	long currentOffset = 0;

	int length = 0;

	int currentIndex = 0, lastFlushedIndex = -1;

	int maxTokenId = 0;

	String collectionName = null;

	String objectName = null;
	String path = null;
	
	StringTable.TableType tableType = null;
    RevisionManager rm = null;

	protected DynamicReverseIndex() {
		// this constructor is to prevent instantiation of this object
	}

	/**
	 * This constructor will create a DynamicReverseIndex object with the
	 * in_objectName, It will attempt to create a revision through the
	 * RevisionManager
	 * 
	 * @param in_collectionName -
	 *            String of the Collection Name
	 * @param in_objectName -
	 *            String of the objectName (view)
	 */
	public DynamicReverseIndex(String in_collectionName, String in_objectName) {
		File revisionDir = null;
	
		collectionName = in_collectionName;
		objectName = in_objectName;
		// valueOf throws IllegalArgumentException for a name with no matching constant rather than
		// returning null, so construction stops here for an unknown object name.
		tableType = StringTable.TableType.valueOf(objectName.toUpperCase());
		if(tableType == null){
			Exception ex = new Exception();
			ex.printStackTrace();
		}
		// revision aware here
		try {
	
			// The revision object path is built under the "maintenance" area for this collection
			// and object name, and the created revision directory is where the writer's files go.
			String fileName = ContentFileStorage.buildRevisionObjectPath("maintenance",collectionName, objectName);
				
			rm = ArchExecution.context().revisionManager();
			rm.createRevision(objectName+" processing");
			
			revisionDir = rm.create("unstructuredDataService",
					fileName,
				"Creating Dynamic Reverse Index for Collection " + collectionName + " - " + objectName,true);
		} catch (Exception ex) {
			System.err.println("RevisionManager Error");
			Execution.context().log().logStackTrace(ex);
		}
		
		// If the revision could not be created, no writer is opened, so later writeEntry calls
		// fail inside their try block and return 0.
		if (revisionDir != null) {
		    try {
		    	reverseIndexWriter = ReverseIndexWriter.getReverseIndexWriter(
		    			revisionDir, in_collectionName,
		    			true,in_objectName);
			} catch (Exception ex) {
				Execution.context().log().logStackTrace(ex);
				Execution.context().log().event(0,"DEBUG_MESSAGE",ex);
			}
		}
	}
	
	
	
	/**
	 * A null entry writes nothing and reports 0.
	 */
	public int writeEntry(String token,EntryLite entry){
		if (entry == null){
			return 0;
		}
		// Returns the number of ints in the entry's data vector, even when the write below failed.
		ExtendedTIntArrayList tData = entry.getDataVector();
		int[] data = tData.toNativeArray();

		try {
			 writeEntry(token,entry.getDocumentCount(),data);

		} catch (Exception e) {
			Execution.context().log().event(0,"DEBUG_MESSAGE",e);
		}
		return data.length;
	}
	
    public int writeMetaEntry(String token,int[] vector)
    {
    	// The meta vector holds two ints per document, so a vector of 10 ints gives a document
    	// count of 5.
    	int docCount = vector.length/2;
    	return writeEntry(token,docCount,vector);
    }

	
	/**
	 * Interns the token in the string table for this object's table type and writes its postings
	 * under the resulting id. Returns 0 on any failure; otherwise it returns the length field,
	 * which nothing in this class changes from 0.
	 */
	public int writeEntry(String token,int docCount,int[] vector) {
		
		
		int tokenId = 0;
		
		try {
			tokenId = ArchExecution.context().stringtable().put(token,tableType);
			reverseIndexWriter.writeData(tokenId, docCount, vector);
		} catch (Exception ex) {
			System.err.println("File Write Error or STS");
			Execution.context().log().logStackTrace(ex);
			return 0;
		}
	
		
		
		return length;
	}
	
	public void createCollectionIdFile(int collectionId){
		
		try {
			RevisionManager revisionManager = ArchExecution.context()
					.revisionManager();
			File revisionedDirectory = revisionManager
					.create(
							"unstructuredDataService",
							ContentFileStorage.buildRevisionIndexPath("maintenance",collectionName),
							"Creating CollectionID file for "
									+ collectionName, true);
			String baseDirectory = FileUtils
					.normalizePath(revisionedDirectory);
			ContentFileStorage.createIndexCollectionDirectoryTree(
					baseDirectory, collectionName,"FullText");
		
			// Create the "collection-id" file
			String fileName = IndexConstants.collectionIdFileName(
					baseDirectory, collectionName);
			// The collection id is written as a single 4-byte big-endian int.
			DataOutputStream dosCollectionId = new DataOutputStream(
					new BufferedOutputStream(new FileOutputStream(
							new File(fileName)), 8 * 1024));
			dosCollectionId.writeInt(collectionId);
			System.err.println("COLLECTION-ID = " + collectionId);
			dosCollectionId.flush();
			dosCollectionId.close();
		} catch (Exception ex) {
			Execution.context().log().logStackTrace(ex);
		}
		
	}

	/**
	 * This method will:
	 * <br>Save the Reverse Index to the disk once all writes are 
	 * finished or to provide an atomic batch write
	 * <br> Free up memory from the internal data structures for garbage 
	 * collection
	 * <br> mark the revision complete
	 * 
	 * @param markComplete -
	 *            boolean to let the DynamicReverseIndex object know whether or
	 *            not to mark the revision complete.
	 */
	public void runDown(boolean markComplete) {
		try {
			// The string table is stored before the writer is shut down, so token ids used by the
			// written entries are persisted even if closing the writer fails.
			ArchExecution.context().stringtable().store();
			if (reverseIndexWriter != null) {
				reverseIndexWriter.saveDirectoryOffsets();
				reverseIndexWriter.shutdown();
				// Clearing the field keeps finalize from shutting the writer down a second time.
				reverseIndexWriter = null;
			}
		} catch (Exception ex) {
			System.err.println("Error closing reveres Index Writer");
			Execution.context().log().logStackTrace(ex);
		}

		if (markComplete) {
			ArchExecution context = ArchExecution.context();
		    try{
		    	rm = context.revisionManager();
    			System.err.println("Marking complete");
    			// Marking complete runs even if closing the writer failed above; the revision
    			// manager is then reloaded so the new revision becomes visible.
    			rm.markComplete("Creating "+objectName+" Successful");
    			context.reloadRevisionManager();
    		} catch (Exception ex){		
    			context.log().logStackTrace(ex);
    		}
		}
	}

	/*
	 * Safety Net to call shutdown on the ReverseIndexWriter
	 */
	@Override
	protected void finalize() throws Throwable {
		if (reverseIndexWriter != null) {
			reverseIndexWriter.shutdown();
		}
		super.finalize();
	}

}
