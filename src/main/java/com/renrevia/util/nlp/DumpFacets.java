/*
 * Writes one UTF-8 text file per collection, named after the collection with a .txt suffix, that
 * lists every document in it as a tab-separated line of id, timestamp, display URL, title and
 * facet names. The main method walks all collection names from the unstructured data service. It
 * reads each document's URL, structure, tokens and timestamp from that service and the facet
 * vector from the collection's data store, then turns facet ids into names through the string
 * table. Processing stops after the first collection that throws.
 */
package com.renrevia.util.nlp;

import com.renrevia.infra.ArchExecution;
import com.renrevia.nlp.ISentenceConstants;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.retrieve.indexer.IIndexerConstants;
import com.renrevia.retrieve.newIndex.AbstractFacetVector;
import com.renrevia.retrieve.newIndex.CollectionDataStore;
import com.renrevia.retrieve.newIndex.CollectionDataStoreFinder;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

public class DumpFacets extends Object implements IIndexerConstants, ISentenceConstants {

    public DumpFacets() {
        super();
    }

    public static void main(String[] args) {

        UnstructuredDataService uds = ArchExecution.assureContext().getUDS();

        List collectionNames = uds.getAllCollectionNames();
        Iterator it = collectionNames.iterator();
        boolean noError = true;
        while (it.hasNext() && noError) {
            String collectionName = (String)it.next();
            int collectionId = uds.getCollectionId(collectionName);
            
            CollectionDataStore cds = null;
            try {
                StringTableService sts = ArchExecution.context().stringtable();
                PrintWriter pw =
                    new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(collectionName + ".txt")),
                                                           "UTF-8"));
                cds = uds.getCollectionDataStore(collectionName);
                int[] docIds = cds.getDocumentIds();
                // Scratch array handed to getURLInfo for every document; nothing here reads its
                // contents afterwards.
                int[] range = new int[2];
                for (int i = 0; i < docIds.length; i++) {
                    
                    int docId = docIds[i];
                    String displayURL  = uds.getURLInfo(collectionId,docId,0,range);
                    DocumentStructure ds = uds.getDocumentStructure(collectionId, docId);
                    // The title comes from structure element 1: its start and end positions bound
                    // the tokens fetched, and those tokens are joined with no separator added
                    // between them.
                    int start = ds.start(1);
                    int end = ds.end(1);
                    String[] tokens = uds.getTokens(collectionId, docId, start, end);
                    StringBuffer sb = new StringBuffer("");
                    for(int j = 0; j < tokens.length; j++){
                        sb.append(tokens[j]);
                    }
                    String title = sb.toString();
                    CollectionDataStoreFinder cdsf = uds.getCDSFinder(collectionId, docId);
                    long timestamp = cdsf.getDocTimestamp();
                    
                    // A null facet vector leaves the last column empty. Otherwise positions are
                    // walked from getFirstFacetPos until getNextFacetPos gives a negative value,
                    // and each facet id is looked up in the NAVIGATION table. Because count is
                    // zero only for the first name, " | " goes between names, so facets A and B
                    // give "A | B".
                    AbstractFacetVector fv = cds.getFacetVector(docId);
                    String facetValues = "";
                    if(fv != null){
                        // Now write facet vector
                        int facetPos = 0;
                        int facetId = 0;
                        sb = new StringBuffer("");
                        int count = 0;
                        
                        for (facetPos = fv.getFirstFacetPos(); facetPos >= 0; facetPos =
                            fv.getNextFacetPos(facetPos)) {
                            facetId = fv.getFacetId(facetPos);
                            String facetName = sts.get(facetId, StringTable.TableType.NAVIGATION);
                            if(count != 0){
                                sb.append(" | ");
                            }
                            sb.append(facetName);
                            count++;
                        }
                        facetValues = sb.toString();
                    }
                    
                   pw.println("" + docId+ "\t" + timestamp + "\t" + displayURL + "\t" + title + "\t" + facetValues);
                }
                
                pw.flush();
                pw.close();
            }catch(Exception ex){
                ex.printStackTrace();
                // Any failure prints its stack trace and clears noError, which ends the outer
                // loop, so the collections after this one are not dumped.
                noError = false; 
            } 
        }
    }
}
