package com.renrevia.retrieve.newIndex;

import com.renrevia.infra.ArchExecution;
import com.renrevia.log.ILogConstants;

/**
 * Creates the string table mappings for the forward index directories of a collection
 * and stores the string table.
 */
public class CreateStringTableMappings implements ILogConstants {
	static {
		String ident = "$Id: CreateStringTableMappings.java 42649 2012-06-18 16:26:55Z builder@corp.example $";
    }

	/**
	 * Creates string table mappings for forward index directories and stores the string table so
	 * new mappings reach disk.
	 */
	ForwardPath fp = null;
    int pathCount = 0;
    String[] paths = null;
    int currentPathIndex = 0;

    /**
     * Walks every forward path of the FullText namespace from last to first. If the paths cannot
     * be obtained, it logs and returns without storing anything.
     */
    public CreateStringTableMappings(String in_collectionName) {
			ArchExecution context = ArchExecution.context();

			boolean isFullTextNamespace = true;
	    	String baseDirectoryForReference = "";
	    	
	    	try {
			    this.fp = new ForwardPath(isFullTextNamespace, in_collectionName, baseDirectoryForReference);
			    this.pathCount = this.fp.getPathCount();
			    this.paths = this.fp.getPaths();
			    this.currentPathIndex = pathCount - 1;
			} catch (UnstructuredDataException ex) {
				context.log().event(0, "OBTAINING_FORWARD_INDEXES_FAILED",
						in_collectionName, "FullText", ex);
				return;
			}
    		
    		try {
    			for (int i = currentPathIndex; i >= 0; i--) {
		    		// load the mapping table
    				ForwardIndex.createStringTableMapping(paths[i], 1);
    				ForwardIndex.createStringTableMapping(paths[i], 3);
		    		ForwardIndex.createStringTableMapping(paths[i], 4);
		    		ForwardIndex.createStringTableMapping(paths[i], 5);
	    		}
    			// must store string table so that any new mappings are saved to disk.
		    	context.stringtable().store();
			} catch (Exception ex) {
				context.log().logStackTrace(ex);
			}

    }

    /**
     * Same as above, but for a single given directory instead of all forward paths.
     */
    public CreateStringTableMappings(String in_collectionName, String baseDirectory) {
    	ArchExecution context = ArchExecution.context();

    	try {
    		// load the mapping table
    		ForwardIndex.createStringTableMapping(baseDirectory, 1);
    		ForwardIndex.createStringTableMapping(baseDirectory, 3);
    		ForwardIndex.createStringTableMapping(baseDirectory, 4);
    		ForwardIndex.createStringTableMapping(baseDirectory, 5);
    		// must store string table so that any new mappings are saved to disk.
    		context.stringtable().store();
    	} catch (Exception ex) {
    		context.log().logStackTrace(ex);
    	}
    }

    public static void main(String[] args) {
    
    	// Exits with status 0 when the argument count is wrong.
    	if (args.length != 1) {
    		System.err.println("Usage CreateStringTableMappings collection");
    		System.exit(0);
    	}
    	long startTime = System.currentTimeMillis();

    	long endTime = System.currentTimeMillis();
    	System.err.println("Total time in Milliseconds: " + (endTime - startTime));
    
    }

}
