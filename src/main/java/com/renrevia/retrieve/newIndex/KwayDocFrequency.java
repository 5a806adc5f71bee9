/*
 * Builds a global token document-frequency model by merging the maintenance output of each
 * collection. A helper first gathers the index path and the mapping path for each configured
 * collection that has both revisions. CreateGlobalModel then opens a new revision and translates
 * each collection's local token counts to global token ids through its mapping file. It sums those
 * counts into one array and writes it out. It then sums each collection's active document count
 * into a second file before marking the revision complete.
 */
package com.renrevia.retrieve.newIndex;

import com.renrevia.content.CollectionUtils;
import com.renrevia.infra.ArchExecution;
import com.renrevia.revision.RevisionManager;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableService;
import com.renrevia.util.StringHashList;
import com.renrevia.util.StringIterator;
import com.renrevia.util.StringSet;
import com.renrevia.util.io.FileUtils;

import gnu.trove.TIntIntHashMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Merges the per-collection token document frequencies and document counts
 * into a global document frequency model.
 */
public class KwayDocFrequency {
    static {
        new String("$Id: KwayDocFrequency.java 42649 2012-06-18 16:26:55Z developer@vendor.example $");
    }

    /**
     * Collects each configured collection whose maintenance index and mapping revisions exist; both lists are
     * filled as side effects. Any failure for one collection is swallowed, so that collection is
     * silently left out of the model.
     */
    private static StringSet GetAllSuccesfulCollectionMaintenacePaths(List availableCollectionNames,StringSet globalMappingSet) {
        // extract collections from collections to build
        List collectionNames = CollectionUtils.getConfiguredUnstructuredCollections();
        StringSet returnSet = new StringHashList();

        Iterator it = collectionNames.iterator();
        while (it.hasNext()) {
            String collectionName = (String) it.next();

            String path = null;
            try {
                RevisionManager revisionManager = ArchExecution.context().revisionManager();
                // A collection is added to the result, to globalMappingSet and to
                // availableCollectionNames only when both its index and mapping revisions exist,
                // so names, paths and mappings stay in step.
                File f = ContentFileStorage.getRevisionedFile(revisionManager, ContentFileStorage.buildRevisionIndexPath("maintenance", collectionName));
                // then try to grab mapping path
                File m = ContentFileStorage.getRevisionedFile(revisionManager,
                  ContentFileStorage.buildRevisionObjectPath("maintenance", collectionName,
                  "mapping"));

                if (f != null && m != null) {
                    path = FileUtils.normalizePath(f);
                    returnSet.add(path);
                    globalMappingSet.add(FileUtils.normalizePath(m));
                    availableCollectionNames.add(collectionName);
                }
            } catch (Exception ex) {

            }
        }
        return returnSet;
    }


    /**
     * Fails with UnstructuredDataException if the revision cannot be created or any model file
     * cannot be read or written. A collection the helper skipped simply contributes nothing. The
     * revision is marked complete only after both output files are written.
     */
    public static void CreateGlobalModel() throws UnstructuredDataException {

        // Relative name of each collection's DF file, appended to its index path; the leading
        // slash makes plain concatenation form a child path.
        String relativeName = "/" +
                              ContentFileStorage.getTokenDocumentFrequencyModelPath();
        String globalTokenMappingName="/global_map_token";

        StringSet pathset = null;

        StringSet globalMappingSet = new StringHashList();
        StringBuffer sb = new StringBuffer("");
        String comment = null;
        String pathComment = null;
        ArrayList collectionNames = new ArrayList(); 

        // Fills collectionNames and globalMappingSet alongside pathset, adding one entry to each
        // for every usable collection.
        pathset = GetAllSuccesfulCollectionMaintenacePaths(collectionNames
          ,globalMappingSet);


        // Becomes the comment of the revision file and lists collection names separated by commas,
        // e.g. "Processing collections: a, b".
        sb.append("Processing collections: ");
        for (int i=0; i<collectionNames.size(); i++) {
            if (i >0)
                sb.append(", ");
            sb.append((String)collectionNames.get(i));
        }
        comment = sb.toString();
        // Empties the buffer for reuse; StringBuffer.delete clamps the end index to the current
        // length.
        sb.delete(0,Integer.MAX_VALUE);
        int size = pathset.size();
        String[] paths = new String[size];


        StringIterator it = pathset.iterator();
        int count = 0;
        sb.append("Processing paths: ");
        while (it.hasNext()) {
            if (count !=0)
                 sb.append(", ");
            paths[count] = it.next();
            sb.append(paths[count]);
            count++;
        }
        pathComment = sb.toString();

        // Sized from pathset because each usable collection added one index path and one mapping
        // path. paths[i] and globalMappingPath[i] are paired by position below, so the two sets
        // must iterate in the order they were filled.
        String [] globalMappingPath = new String[size];
        it = globalMappingSet.iterator();
        count = 0;
        while (it.hasNext()) {
            globalMappingPath[count] = it.next();
            count++;
        }
        String outputPath = null;
        RevisionManager revisionManager = null;

        // Create the new revision in which to place the global model
        ArchExecution context = ArchExecution.context();
        try {
            revisionManager = context.revisionManager();
            // The revision must exist before create() is called. The normalized location of the
            // returned file becomes outputPath, where both outputs below are written.
            revisionManager.createRevision(
                    "Calculating Global Document Frequency Model");
            File f = revisionManager.create("unstructuredDataService",
                                            ContentFileStorage.getRevisionDocumentFrequencyModelPath(),
                                            comment, true);

            revisionManager.addComment(pathComment);
            outputPath = FileUtils.normalizePath(f);
        } catch (Exception ex) {
            throw new UnstructuredDataException(
                    "GLOBAL_MAITNENANCE_REVISION_MANAGER_FAILED", ex);
        }
        String outputFileName = outputPath + "/token_df.dat";
        DataOutputStream dosDFM = null;
        DataInputStream disDFMs = null;
        DataInputStream disGBM= null;
        try
        {
            StringTableService sts = context.stringtable();
            int stsSize = sts.size(StringTable.TableType.TOKEN);
            // Indexed by global token id, one slot per entry of the token string table.
            int finalCounts[] = new int[stsSize];

            for (int fileCount=0; fileCount<paths.length;fileCount++) {

                disDFMs = new DataInputStream(new BufferedInputStream(
                new FileInputStream(new File(paths[fileCount]+relativeName)),8192));
                disGBM = new DataInputStream(new BufferedInputStream(
                new FileInputStream(new File(globalMappingPath[fileCount]+globalTokenMappingName)),8192));

                //read global mapping token
                boolean notDone = true;
                // The mapping file is a run of ints where position n, counted from 0, holds the
                // local id whose global id is n, or -1 when that token is absent locally. A -1
                // still advances globalId. For example, [-1, 3, 1] maps local 3 to global 1 and
                // local 1 to global 2.
                boolean hasMoreData = true;
                int localId;
                int globalId = 0;
                TIntIntHashMap localToGlobalIndexMap = new TIntIntHashMap();
                while (hasMoreData){
                    hasMoreData = false;
                    try{
                        if (disGBM != null){
                            localId = disGBM.readInt();
                            if (localId != -1){
                                localToGlobalIndexMap.put(localId,globalId);
                            }
                            hasMoreData = true;
                            globalId++;
                        }
                        
                    } catch (Exception ex){
                        // Reading stops at the first exception, normally end of file. The stream
                        // is closed and nulled so the loop exits and the close below is skipped.
                        try {
                            disGBM.close();
                        } catch (IOException closeEx) {}
                        disGBM = null;
                    }
                }    
                if (disGBM != null){
                    disGBM.close(); 
                }

                // The DF file holds one int per local token id, starting at id 1. Continuing the
                // example, values [5, 7, 2] add 5 to finalCounts[2] and 2 to finalCounts[1]. Local
                // id 2 has no mapping and TIntIntHashMap.get returns 0 for a missing key, so its 7
                // lands in slot 0.
                localId = 1;
                notDone = true;                
                while(notDone) {
                    notDone = false;
                    try{                        
                        if (disDFMs != null){
                          finalCounts[localToGlobalIndexMap.get(localId)] += disDFMs.readInt();
                            notDone = true;
                        }
                    } catch (Exception ex){
                        // Any exception, not only end of file, ends this collection's read; counts
                        // already added remain in finalCounts.
                        try {
                            disDFMs.close();
                        } catch (IOException closeEx) {}
                        disDFMs = null;
                    }
                    localId++;
                }

                if (disDFMs != null){
                    disDFMs.close();  
                }                
            }

            dosDFM = new DataOutputStream(new BufferedOutputStream(
                    new FileOutputStream(new File(outputFileName)),8192));

            // Slot 0 is not written, so the file holds stsSize-1 ints, the first for global token
            // id 1.
            for (int i=1; i<stsSize; i++){
                dosDFM.writeInt(finalCounts[i]);
            }

            dosDFM.close();
            // Nulled after a successful close so the finally block does not close it a second
            // time.
            dosDFM = null;
        } catch (Exception ex) {
            throw new UnstructuredDataException(
                    "GLOBAL_MAITNENANCE_COLLECTION_DF_READ_FAILED",ex);
        } finally {
            // Cleanup for the failure path; close errors are ignored so the exception already
            // being thrown propagates.
            if (dosDFM !=null) {
                try {
                    dosDFM.close();
                } catch (Exception ex) {

                }
            }
            if (disDFMs != null){
              try{
                disDFMs.close();
                disDFMs=null;
              } catch (IOException ex){}
            }
            if (disGBM != null){
              try{
                disGBM.close();
                disGBM=null;
              } catch (IOException ex){}
            }



        }
        // merge total document count file
        String inputFile = null;
        // Second output: the sum of the first int of each collection's runtime/active_docs.dat,
        // written as a single int.
        String outFile = outputPath + "/total_document_count.dat";

        DataInputStream dis = null;
        DataOutputStream dos = null;
        try {
            int totalDocumentCount = 0;
            // Uses the same paths array as the DF merge, so each collection counted there also
            // contributes its document count here.
            int pathCount = paths.length;
            for (int i=0; i<pathCount; i++) {
                inputFile = paths[i] + "/runtime/active_docs.dat";
                dis = new DataInputStream(new BufferedInputStream(
                        new FileInputStream(new File(inputFile)), 8192));
                int collectionDocumentCount = dis.readInt();               
                totalDocumentCount += collectionDocumentCount;
                dis.close();
                dis = null;
            }
            dos = new DataOutputStream(new BufferedOutputStream(
                            new FileOutputStream(new File(outFile)), 8192));
            dos.writeInt(totalDocumentCount);
            dos.close();
            dos = null;

            // Reached only when every count file was read and both outputs were written; any
            // earlier exception leaves the revision not marked complete.
            revisionManager.markComplete("Global Document Frequency Successful");
            // Runs only after both files are written and the revision marked complete.
            context.rundown();
        } catch (Exception ex) {
            throw new UnstructuredDataException(
                    "GLOBAL_MAITNENANCE_COLLECTION_DF_READ_FAILED",ex);
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception ex) {}
            }

            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception ex) {}
            }

        }
    }
    public static void main(String[] args) throws Exception{
    }
}
