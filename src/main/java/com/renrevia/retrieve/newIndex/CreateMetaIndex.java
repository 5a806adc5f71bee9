package com.renrevia.retrieve.newIndex;

import com.renrevia.content.ContentStoreHelper;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.log.ILogConstants;
import com.renrevia.retrieve.index.ExtendedTIntArrayList;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableRWImpl;
import com.renrevia.stringtable.StringTableService;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

/**
 * Builds the "meta_info" reverse index for one collection from its forward meta-info files,
 * leaving out documents found in the deleted document list.
 */
public class CreateMetaIndex implements ILogConstants {
	static {
		String ident = "$Id: CreateMetaIndex.java 42649 2012-06-18 16:26:55Z builder@corp.example $";
	}

	String collectionName;

	ForwardPath fp = null;

	final int BUFFER_SIZE = 32*1024;

	StringTableService sts = null;

	DataInputStream disDel = null;

	boolean hasDeletedDocuments = false;

	DataInputStream disMeta = null;

	int pathCount = 0;

	String[] paths = null;

	int currentPathIndex = 0;

	String currentPath = null;
	
	DynamicReverseIndex dri = null;
	
	MetaRecord[] data = null;

	int metaRecordCount = 0;
	
	StringTable st = new StringTableRWImpl();
	
	/**
	 * Failures are only logged, so fields that were not set stay null or zero, and processMetaInfo
	 * relies on them.
	 */
	public CreateMetaIndex(String in_collectionName) {
		collectionName = new String(in_collectionName);
		ArchExecution context = ArchExecution.context();
		try {
			this.sts = context.stringtable();
		} catch (Exception ex) {
			context.log().event(2, "DEBUG_MESSAGE", "Error getting StringTableService");
		}
		try {
			this.fp = new ForwardPath(true, collectionName, "");
			this.pathCount = fp.getPathCount();
			this.paths = fp.getPaths();
			// Forward paths are used from the highest index down to 0.
			this.currentPathIndex = pathCount - 1;
			this.dri = new DynamicReverseIndex(collectionName, "meta_info");
			// Starting capacity; processMetaInfo doubles it as records arrive.
			this.data = new MetaRecord[10240];
		} catch (Exception ex) {
			context.log().event(2, "DEBUG_MESSAGE", "Error getting meta data for " + collectionName);
		}
	}

	/**
	 * If the deleted list is missing or cannot be opened, no document is treated as deleted.
	 */
	private void openDeletedDocsFile() {
		try {
			String lastPath = this.fp.getLastPath();
			String fileName = IndexConstants.deletedDocumentListFileName(lastPath, collectionName);

			this.disDel = new DataInputStream(new BufferedInputStream(
					new FileInputStream(new File(fileName)), 8192));
			this.hasDeletedDocuments = true;
		} catch (Exception ex) {
			this.hasDeletedDocuments = false;
		}
	}

	/**
	 * Opens the meta file of the next path (highest remaining index), closing the previous stream
	 * first. Returns 1 when a file is open, and -1 when no path is left or opening fails.
	 */
	private int openNextForwardFiles() {
		if (currentPathIndex >= 0) {
			this.currentPath = this.paths[currentPathIndex--];
			String fileName = null;
			try {
				if (disMeta != null) {
					disMeta.close();
				}
				fileName = IndexConstants.forwardMetaInfoFileName(currentPath, collectionName);					
				disMeta = new DataInputStream(new BufferedInputStream(
						new FileInputStream(new File(fileName)), 8192));
				return 1;
			} catch (Exception ex) {
				Execution.context().log().event(2, "DEBUG_MESSAGE", "Bad Forward Index Meta Data: " + fileName);
				Execution.context().log().logStackTrace(ex);
				return -1;
			}
		} else {
			// no file to be opened
			return -1;
		}
	}

	/**
	 * Reads all (docId, name, value) records, drops deleted documents, and sorts the rest. Each
	 * run of equal name ids becomes one entry of [docId, valueId] pairs. Returns -1 if the first
	 * file cannot be opened, otherwise 1.
	 */
	public int processMetaInfo() {
		
		int metaInfoIndex = 0;
		
		this.openDeletedDocsFile();

		int initRC = this.openNextForwardFiles();
		
		if (initRC < 0) {
			Execution.context().log().event(2, "DEBUG_MESSAGE", "No meta data to process");
			return -1;
		}

		int readRC = 0;

		boolean notDone = true;
		boolean isDeleted = false;
		boolean endOfFile = false;
		
		String name = null;
		String content = null;
		int nameId = 0;
		int contentId = 0;
		
		int docId = 0;
		int currDoc = 0;
		int currDeletedDoc = -1;
		docId = -1;
		
		// Reads the first record. Any read failure counts as end of file and moves on to the next
		// path.
		while (notDone && (docId == -1)) {
			endOfFile = false;
			try {
				docId = this.disMeta.readInt();
				name = this.disMeta.readUTF();
				content = this.disMeta.readUTF();
				nameId = st.put(name);
				contentId = st.put(content);
			} catch (Exception ex) {
				endOfFile = true;
			}
			if (endOfFile) {
				readRC = this.openNextForwardFiles();
				if (readRC < 0)
					notDone = false;
			}
		}
		
		while (notDone) {
			currDoc = docId;
			// Moves the deleted list forward until it reaches the current document's unique id.
			// This only matches when both streams are in ascending id order. When the list runs
			// out, deletion checks stop.
			while ((this.hasDeletedDocuments)	 
					&& (ContentStoreHelper.getUniqueIdDocument(docId) > currDeletedDoc)) {
				try {
					currDeletedDoc = this.disDel.readInt();
				} catch (Exception ex) { 
					this.hasDeletedDocuments = false; 
					try {
						this.disDel.close();
					} catch (Exception ex1) {
						// don't care
					}
				} 
			}
			// [TODO] Use id:revision, not just id
			if (currDeletedDoc == ContentStoreHelper.getUniqueIdDocument(docId)) {
				isDeleted = true;
			} else {
				isDeleted = false;
			}
			
			if (!isDeleted) {
				// [TODO] Use id:revision, not just id
				if (metaRecordCount >= data.length - 200) {
					MetaRecord[] temp = new MetaRecord[data.length * 2];
					System.arraycopy(data, 0, temp, 0, data.length);
					data = temp;
				}
				if (metaRecordCount >= data.length - 200) {
					MetaRecord[] temp = new MetaRecord[data.length * 2];
					System.arraycopy(data, 0, temp, 0, data.length);
					data = temp;
				}
				data[metaRecordCount++] = new MetaRecord(docId, nameId, contentId);
			}
			
			// Reads the further records of the same document. The first record with a different
			// docId stays in docId, nameId and contentId for the next outer pass.
			while (notDone && (docId == currDoc)) {
				endOfFile = false;
				try {
					docId = this.disMeta.readInt();
					name = this.disMeta.readUTF();
					content = this.disMeta.readUTF();
					nameId = st.put(name);
					contentId = st.put(content);
					if (!isDeleted && (docId == currDoc)) {
						// [TODO] Use id:revision, not just id
						if (metaRecordCount >= data.length - 200) {
							MetaRecord[] temp = new MetaRecord[data.length * 2];
							System.arraycopy(data, 0, temp, 0, data.length);
							data = temp;
						}
						data[metaRecordCount++] = new MetaRecord(docId, nameId, contentId);
					}
				} catch (Exception ex) {
					endOfFile = true;
				}
				if (endOfFile) {
					readRC = this.openNextForwardFiles();
					if (readRC < 0) {
						notDone = false;
					}
				}
			}
		}
		
		// sort
		MetaRecord[] temp = new MetaRecord[metaRecordCount];
		// Trims to the filled length so the sort sees no null entries.
		System.arraycopy(data, 0, temp, 0, metaRecordCount);
	    data = temp;
	    // The merge below needs records with equal name ids next to each other, which depends on
	    // MetaRecord's ordering.
	    Arrays.sort(data);
	    
	    // doing merge
	    MetaRecord mr = null;
	    
	    // Even an empty result runs the index down, and it counts as success.
	    if (metaRecordCount == 0) {
	    	System.err.println("All documents with meta data were deleted");
	    	this.dri.runDown(true);
	    	return 1;
	    }
	    
	    boolean thereIsMore = true;
	    int count = 0;
	    int vectorLength = 0;
	    metaInfoIndex = 0;
	    mr = data[metaInfoIndex++];
	    while (thereIsMore) {
	    	int currNameId = mr.name;
	    	String currName = st.get(mr.name);
	    	ExtendedTIntArrayList vector = new ExtendedTIntArrayList(2048);
	    	count = 0;
	    	vectorLength = 0;
	    	while ((currNameId == mr.name) && thereIsMore) {	    
	    		int valueId = -1;
	    		try {
	    			// Value ids come from the shared META_VALUES table. If put fails, -1 is stored
	    			// as the value id.
	    			valueId = this.sts.put(st.get(mr.value), StringTable.TableType.META_VALUES);
	    		} catch (Exception ex) {
	    			Execution.context().log().event(2, "DEBUG_MESSAGE", "String table exception");
	    			Execution.context().log().logStackTrace(ex);
	    		}
	    		// Each record adds two ints, docId then valueId, so 3 records give a 6-int entry.
	    		vector.ensureCapacity(count+2);
	    		vector.setQuick(count++, mr.docId);
	    		vector.setQuick(count++, valueId);
	    		vectorLength+=2;	    		
	    		if (metaInfoIndex < metaRecordCount) {
	    			mr = data[metaInfoIndex++];
	    		} else {
	    			thereIsMore = false;
	    		}
	    	}
	    	int [] newArray = new int[vectorLength];
	    	System.arraycopy(vector.getData(), 0, newArray, 0, newArray.length);
	    	this.dri.writeMetaEntry(currName, newArray);
	    }
	    
	    this.dri.runDown(true);
	
		return 1;
	}

	/**
	 * Takes exactly one argument, the collection name.
	 */
	public static void main(String[] args) {
		ArchExecution context = ArchExecution.context();

		if (args.length != 1) {
			context.log().event(2, "DEBUG_MESSAGE", "Usage CreateMetaIndex collection");
			System.exit(0);
		}
		try {
			context.setExecutionMode(ExecutionMode.INDEX_MAINTENANCE);
		} catch (Exception ex) {

		}
		CreateMetaIndex cmi = new CreateMetaIndex(args[0]);
		cmi.processMetaInfo();
		try {
			context.rundown();
		} catch (Exception ex) {
			// do nothing
		}
	}


}
