package com.renrevia.retrieve.newIndex;

import com.renrevia.content.Document;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.revision.RevisionException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.stringtable.StringTable;
import com.renrevia.util.io.FileUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Writes the document rankings calculated by the content store to one ranking
 * file per collection, inside a new revision.
 * The files contain no header information. For collections with ranked
 * documents the format is simply:
 * <br/>
 * <code>
 *   &lt;float ranking_1&gt;<br/>
 *   &lt;float ranking_2&gt;<br/>
 *   &lt;float ranking_3&gt;<br/>
 *   ...
 * </code>
 * with one entry per active document of the collection, in the order of the
 * active document ids. Active documents without a ranking get 0.0.
 */
public class CreateRankingData {
	
	static {
		String ident = "$Id: CreateRankingData.java 42649 2012-06-18 16:26:55Z builder@corp.example $";
	}
	
	/**
     * Writes a ranking file for each known collection ID, using the rankings
     * returned by the content store. Unknown collection IDs are skipped.
     * 
     * @param collectionNameIds string table ids of the collection names, indexed by collection id
     * @param collectionNames string table holding the collection names
     * @param activeDocIds active document ids, indexed by collection id
     * @return true if all ranking files were written and the revision was completed
     */
	public static boolean writeRankingData(final int[] collectionNameIds,
										   final StringTable collectionNames,
										   final int[][] activeDocIds) {				
		String outputPath = null;
		RevisionManager revisionManager = null;
		Document[] docs = null;
		StringBuffer sb = new StringBuffer();
		String comment = null;
		ArchExecution context = ArchExecution.context();
		
		sb.append("Processing collections: ");
		boolean flag = false;
		// A name id of 0 or less marks an unknown collection, here and in the write loop below.
		for (int i=0; i<collectionNameIds.length; i++) {
			int colNameId = collectionNameIds[i];
			if (colNameId > 0) {
				if (flag) sb.append(", ");
				sb.append(collectionNames.get(colNameId));
				flag = true;
			}
		}
		comment = sb.toString();
		context.log().event(2, "DEBUG", "CRD.writeRankingData: " + comment);

        // The revision is opened before rankings are calculated. Every later failure path must
        // mark it failed and reload the revision manager.
        try {
            revisionManager = context.revisionManager();
            revisionManager.createRevision("Calculating Runtime Document Ranking.");
            File f = revisionManager.create("unstructuredDataService", ContentFileStorage.getRevisionRankingPath(), comment, true);
            outputPath = FileUtils.normalizePath(f);
    	}
        catch (RevisionException ex) {
            context.log().event(0, "CALCULATE_RANKINGS_REVISION_FAILURE", ex);            
            return false;
        }
        
        try {
			docs = context.content().calculateRankings();
		} catch (Exception ex) {
			context.log().event(0, "CALCULATE_RANKINGS_FAILED", collectionNames, ex);
            try {
                revisionManager.markFailed("Content store failed to calculate rankings for " + collectionNames, ex);
                context.reloadRevisionManager();
            } catch (RevisionException rex) {
                context.log().event(0, "CALCULATE_RANKINGS_REVISION_FAILURE", rex);
            } catch (TransportException rex) {
                context.log().event(0, "CALCULATE_RANKINGS_REVISION_FAILURE", rex);
            }

        	return false;
		}

        // If the content store found no documents, do not write any ranking files.
        if (docs == null || docs.length == 0) {
			context.log().event(0, "CALCULATE_RANKINGS_NO_DOCUMENTS", collectionNames);
            try {
                revisionManager.markFailed("No documents found at all for collections " + collectionNames);
                context.reloadRevisionManager();
            } catch (RevisionException rex) {
                context.log().event(0, "CALCULATE_RANKINGS_REVISION_FAILURE", rex);
            } catch (TransportException rex) {
                context.log().event(0, "CALCULATE_RANKINGS_REVISION_FAILURE", rex);
            }
			return false;
        }
		
        // Must have documents to write. Sort them so that we can make one pass through.
        Arrays.sort(docs, Document.compareByCollectionAndDocId);
		
		String collectionName = null;
		DataOutputStream dos = null;
		int docIndex = 0;
		int docId = -1;
		int colId = -1;
		
		// Collection id 0 is never written, because the loop starts at 1.
		for (int i=1; i<collectionNameIds.length; i++) {
			int collectionId = i;
			int docs_size = (docs == null ? 0 : docs.length);
			
			// advance to the correct collection in the docs array
			for ( ; docIndex < docs_size; docIndex++) {
				docId = docs[docIndex].getDocId();
				colId = docs[docIndex].getCollectionId();
				if (colId >= collectionId)
					break;
			}
			
	        // skip unknown collection ids
	        int colNameId = collectionNameIds[collectionId];
	        if (colNameId > 0) {
	        	collectionName = collectionNames.get(colNameId);
	        	String outputFileName = outputPath + "/" + collectionName + ".dat";
	        	try {
	        		dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(outputFileName)), 8192));
	              	
	        		// If this is the collection we want, emit rankings for the documents in this collection.
	            	// Otherwise, write a zero ranking for each active document.
	        		int[] activeDocs = activeDocIds[collectionId];
	        		// A null or empty active list produces an empty file for the collection.
	        		if (activeDocs != null && activeDocs.length > 0) {
	        			// colId differs from collectionId when the sorted documents contain none
	        			// for this collection.
	        			if (colId == collectionId) {	   
	        				// Scroll through the activeDocs array, comparing it against the array of documents
	        				// returned from calculateRankings. When we hit a document, write a float value from
	        				// the document's ranking.  When we hit a missing document, write 0 for the ranking.
	        				for (int k=0; k<activeDocs.length; k++) {
	        					// Active ids must be ascending for this merge with the sorted
	        					// documents.
	        					int activeDocId = activeDocs[k];
	        					
	        					//
	        					// If we've passed off the end of the collection, write nothing but 0.0 rankings.
	        					if (colId == collectionId && docIndex < docs.length) {
		        					
		        					// advance past documents whose ids are lower than the active document id
		        					while (docIndex < docs.length && colId == collectionId && docId < activeDocId) {
			        					docIndex++;
			        					if (docIndex < docs.length) {
				        					docId = docs[docIndex].getDocId();
				        					colId = docs[docIndex].getCollectionId();
			        					}
		        					}
		        					
		        					if (colId == collectionId && docId == activeDocId && docIndex < docs.length) { // we have a matching doc
		        						dos.writeFloat((float)docs[docIndex].getRanking());
		        						docIndex++; // advance to next doc
		        						if (docIndex < docs.length) {
			        						docId = docs[docIndex].getDocId();
			        						colId = docs[docIndex].getCollectionId();
		        						}
		        						else { // end of the list--we can no longer match any active documents. Write 0.0
		        							// The MAX_VALUE sentinel makes colId == collectionId
		        							// false, so every remaining active document gets 0.0.
		        							docId = Integer.MAX_VALUE;
		        							colId = Integer.MAX_VALUE;					        						
		        						}
		        					}
		        					else { // pid mismatch (missing doc) or no documents we can match against
		        						if (docIndex >= docs.length) { // end of the list--will write 0.0 from this point on
		        							docId = Integer.MAX_VALUE;
		        							colId = Integer.MAX_VALUE;					        						
		        						}
		        						dos.writeFloat(0.0f);
		        					}
	        					}
	        					else { // We've scrolled past the line.  Write 0.0 for every remaining active document.
		        					dos.writeFloat(0.0f);
	        					}
	        				}
	        			}
	        			else {
	        				// No document of this collection was ranked: 0.0 for each active document.
	        				for (int k=0; k<activeDocs.length; k++) {
	        					dos.writeFloat(0.0f);
	        				}
	        			}
	        		}
	            } catch (Exception ex) {
	    			// Any write failure fails the whole revision and stops before the remaining
	    			// collections.
	    			context.log().event(0, "CALCULATE_RANKINGS_INCONSISTENCY_FAILURE",
	    					      new Object[] {collectionName, new Integer(collectionId), new Integer(colId), new Integer(docId),
									  			new Integer(i), new Integer(docIndex), ex});
	                try {
	                    revisionManager.markFailed("Inconsistent ranking data for collection " + collectionName, ex);
	                    context.reloadRevisionManager();
	                } catch (RevisionException rex) {
	                    context.log().event(0, "CALCULATE_RANKINGS_REVISION_FAILURE", rex);
	                } catch (TransportException rex) {
	                    context.log().event(0, "CALCULATE_RANKINGS_REVISION_FAILURE", rex);
	                }
	
	                return false;
	            } finally {
	            	// The stream is closed on both success and failure, and reset so the next
	            	// collection starts fresh.
	            	if (dos != null) {
	            		try { dos.close(); } catch (IOException ex) { /* don't care */ }
	            		dos = null;
	            	}	
	            }	        	
        	}
        	else
    			context.log().event(0, "CALCULATE_RANKINGS_SKIPPING_UNKNOWN_COLLECTION_ID",
    						new Integer(collectionId));
        }
        
        try {
            // Reached only after every known collection's file was written.
            revisionManager.markComplete("Creating Runtime Ranking Successful");
            context.reloadRevisionManager();
            return true;
        } catch (RevisionException rex) {
            context.log().event(0, "CALCULATE_RANKINGS_REVISION_FAILURE", rex);
            return false;
        } catch (TransportException rex) {
            context.log().event(0, "CALCULATE_RANKINGS_REVISION_FAILURE", rex);
            return false;
        }
	}	
    
    
    /**
     * Writes the runtime ranking data in index maintenance mode.
     */
    public static void main(String[] args) throws Exception {
        // Runs in index maintenance mode and delegates to the unstructured data service.
        ArchExecution context = ArchExecution.context();
        context.setExecutionMode(ExecutionMode.INDEX_MAINTENANCE);
        context.getUDS().writeRankingData();
        context.rundown();
    }
}
