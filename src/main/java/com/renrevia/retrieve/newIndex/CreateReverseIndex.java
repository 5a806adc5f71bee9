/*
 * Builds the reverse (inverted) index files for one collection and namespace out of one or more
 * forward-index path segments. createReverse resolves the segment paths through ForwardPath and
 * then runs createReverseCommon once per object kind: 1 token, 2 stem, 3 concept and, for the
 * "FullText" namespace only, 4 block. Each pass follows the same steps. kwayAddCounts sums
 * per-entry counts over all segments. calculateRequiredMemory picks a size cutoff that sends large
 * entries to temporary files and keeps the rest in memory. The pass then walks every document
 * directory record, opening segments from the last path to the first through openNextForwardFiles,
 * skips deleted documents, and remaps segment-local ids to global ids before ReverseIndexWriter
 * emits one record per entry. The stream fields, mapping arrays and path cursor are shared between
 * these methods, so passes must run one after another on one instance.
 */
package com.renrevia.retrieve.newIndex;

import com.renrevia.content.ContentStoreHelper;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.retrieve.index.IndexParameters;
import com.renrevia.scheduler.job.TaskInterruptError;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableService;
import com.renrevia.util.io.BufferUtils;
import com.renrevia.util.io.CountingOutputStream;
import com.renrevia.util.perf.MemoryUtil;

import gnu.trove.TIntHashSet;
import gnu.trove.TIntIterator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 * Instance fields carry state between createReverse and every createReverseCommon pass. fp, paths
 * and pathCount must be set by createReverse before any pass runs.
 */
public class CreateReverseIndex implements ILogConstants  {
    String baseDirectory;
    String rawRecencyBaseDirectory;
    String collectionName;
    String namespace;
    /**
     * Mapping arrays from segment-local ids to global string table ids. openNextForwardFiles
     * replaces them for every segment and nulls the ones the current object kind does not use.
     */
    int tokenMappings[] = null;
    int conceptMappings[] = null;
    int blockMappings[] = null;
    int multicapMappings[] = null;
    /**
     * Indexed by a multicap id and holding the global token id. Filled by readInXrefs for token
     * passes only.
     */
    int multicapXref[] = null;
    /**
     * Global ids touched by the document being processed. It is cleared before each document
     * record and iterated afterwards, so that each touched entry has its per-document count slot
     * filled and its position cursors advanced.
     */
    TIntHashSet usedTokens = new TIntHashSet();
    /**
     * Per global id, the number of documents that produced at least one posting in the current
     * pass. It is reallocated for every pass and later feeds both the document frequency file and
     * ReverseIndexWriter.
     */
    int actualDocCount[] = null;
    /**
     * When true, the token pass (objNo 1) also copies document-level data: timestamps, type info,
     * document structure, collection id and the active document list.
     */
    boolean indexerFlag = false;
    ForwardPath fp = null;

    private void addToUsedTokens(int value) {
        usedTokens.add(value);
    }

    private void clearUsedTokens() {
        usedTokens.clear();
    }

    /**
     * Staging size shared by the direct ByteBuffer used for document structure reads and the
     * initial length of the tokens array.
     */
    final int BUFFER_SIZE = 32 * 1024;
    ByteBuffer tokenBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
    /**
     * Holds the ints of the current document's object record. It is replaced by a larger array
     * when a record is longer than the current length, and never shrinks.
     */
    int tokens[] = new int[BUFFER_SIZE];
    ReverseIndexWriter reverseIndexWriter;

    /**
     * Memory budget in bytes for in-memory posting buffers. The default is 512 * 1024 * 1024, and
     * the constructor overwrites it from the index parameters.
     */
    long MAX_MEMORY = 512 * 1024 * 1024;
    /**
     * Reset to MAX_MEMORY at the start of every pass and compared against the estimate in
     * calculateRequiredMemory.
     */
    long currentMaxMemorySetting = MAX_MEMORY;
    /**
     * Buffer size for every buffered stream in this class. The constructor replaces this small
     * default with the configured value times 1024.
     */
    int BUFFERED_IO_SIZE = 8;

    static {
        new String("$Id: CreateReverseIndex.java 42649 2012-06-18 16:26:55Z developer@vcs.example $");
    }

    /**
     * Copies the identifiers and creates the collection's directory tree under the "FullText"
     * label whatever the namespace. It then reads limits from the execution context's index
     * parameters; any exception there leaves the field defaults in place.
     */
    public CreateReverseIndex(String in_baseDirectory,
                              String in_collectionName, String in_namespace, boolean in_indexerFlag) {
        baseDirectory = new String(in_baseDirectory);
        collectionName = new String(in_collectionName);
        namespace = new String(in_namespace);
        indexerFlag = in_indexerFlag;
        ContentFileStorage.createIndexCollectionDirectoryTree(baseDirectory, collectionName, "FullText");

        try {
            IndexParameters params = Execution.context().index().getParams();
            // getMaxMemory is multiplied by 1024 to get bytes. For example, a setting of 262144
            // gives a budget of 268435456 bytes.
            MAX_MEMORY = params.getMaxMemory() * 1024;
            currentMaxMemorySetting = MAX_MEMORY;
            BUFFERED_IO_SIZE = (params.getIOBufferSize() * 1024);
        } catch (Exception ex) {
        }
    }

    /**
     * Input streams for the segment currently being read. openNextForwardFiles closes and reopens
     * them for each path, and createReverseCommon reads them sequentially.
     */
    DataInputStream disDel = null;
    boolean hasDeletedDocuments = false;
    DataInputStream disToken = null;
    /**
     * Number of ints consumed from disToken in the current segment. It is reset whenever a new
     * segment is opened and compared with a record's byte offset divided by four, so reads stay
     * aligned.
     */
    long tokensReadCount = 0;
    DataInputStream disDD = null;
    DataInputStream disDocTimestamp = null;
    DataInputStream disDocTypeInfo = null;
    DataInputStream disCollectionId = null;
    RandomAccessFile rafDocStruct = null;
    FileChannel docStructChannel = null;

    /**
     * Opens the deleted document list that belongs to the last forward path only. Any failure,
     * such as a missing file, is taken to mean there are no deleted documents, and
     * hasDeletedDocuments is left false.
     */
    private void openDeletedDocsFile() {
        try {
            String lastPath = fp.getLastPath();

            String fileName = IndexConstants.deletedDocumentListFileName(lastPath,
                    collectionName);
            Execution.context().log().event(2,"DEBUG_MESSAGE","Opening Deleted Documents " + fileName);
            disDel = new DataInputStream(new BufferedInputStream(
                    new FileInputStream(new File(fileName)), BUFFERED_IO_SIZE));
            hasDeletedDocuments = true;
        } catch (Exception ex) {
            hasDeletedDocuments = false;
        }
    }

    /**
     * Sums per-entry counts for one object kind across every segment. It opens
     * "<name><suffix>.cnt" in each path, discards each file's leading int, and then reads one int
     * per entry from all files in lockstep. A file that throws is closed and dropped, and the loop
     * ends when no file produced a value. Sums are stored from index 1, so index 0 stays 0. It
     * returns null if the string table or any file read fails.
     */
    private int[] kwayAddCounts(int objNo, String docSuffix) {
        boolean haveGrownArray = false;
        ArchExecution context = ArchExecution.context();
        context.log().event(2,"DEBUG_MESSAGE","Combining Counts");
        StringTableService sts;

        // The string table size is only the starting capacity. Stem counts are sized from the
        // token table, and an objNo outside 1 to 4 leaves the size at 0, which forces growth.
        int stSize = 0;
        try {
            sts = context.stringtable();
            switch (objNo) {
                case 1:
                case 2:
                    stSize = sts.size(StringTable.TableType.TOKEN);
                    break;

                case 3:
                    stSize = sts.size(StringTable.TableType.CONCEPT);
                    break;

                case 4:
                    stSize = sts.size(StringTable.TableType.BLOCK);
                    break;
            }
        } catch (Exception ex) {
            context.log().event(2,"DEBUG_MESSAGE","StringTableService Exception " + ex);
            context.log().logStackTrace(ex);
            return null;
        }
        int returnArray[] = new int[stSize];

        String idString = objNoToStringId(objNo);
        String relativeName = "/" + idString + docSuffix + ".cnt";

        // One stream per segment path, using the paths array that createReverse fills before any
        // pass runs.
        DataInputStream disCounts[] = new DataInputStream[pathCount];
        int tokenIndex = 0;

        try {

            for (int i = 0; i < disCounts.length; i++) {
                disCounts[i] = new DataInputStream(new BufferedInputStream(
                        new FileInputStream(new File(
                                        paths[i] + relativeName)), BUFFERED_IO_SIZE
                        ));
                context.log().event(2,"DEBUG_MESSAGE","kwayArrayCount opening " + paths[i] + relativeName);
                disCounts[i].readInt();
            }

            boolean notDone = true;
            while (notDone) {
                int total = 0;

                notDone = false;
                // Worked example: path A holds 3,0,2 after its header and path B holds 1,4. The
                // rows sum to 4 and 4. In the third row B throws and is closed, so the sum is 2.
                // In the fourth row A throws and no file remains, which ends the loop, leaving
                // entries 1 to 3 as 4, 4 and 2.
                for (int i = 0; i < disCounts.length; i++) {
                    try {
                        if (disCounts[i] != null) {
                            total += disCounts[i].readInt();
                            notDone = true;
                        }
                    } catch (Exception ex) {
                        disCounts[i].close();
                        disCounts[i] = null;
                    }
                }

                // Each row that produced any value advances the entry index, even if the sum is 0,
                // so entry positions stay aligned with the files.
                if (notDone) {
                    tokenIndex++;
                    if (tokenIndex < returnArray.length) {
                        returnArray[tokenIndex] = total;
                    } else {
                        haveGrownArray = true;
                        // Doubling from the overflowing index. For example, a table of size 4 that
                        // reaches index 4 grows to 8 slots.
                        int newSize = tokenIndex * 2;
                        int newArray[] = new int[newSize];
                        System.arraycopy(returnArray, 0, newArray, 0, returnArray.length);
                        returnArray = newArray;
                        returnArray[tokenIndex] = total;
                    }
                }
            }
        } catch (Exception ex) {
            context.log().event(2,"DEBUG_MESSAGE","Critical: Error reading counts ");
            context.log().logStackTrace(ex);
            return null;
        }

        // If we had to grow the size of returnArray, we shrink it now
        // to allow us to find the max length using the returnArray.length variable
        if (haveGrownArray) {
            context.log().event(2,"DEBUG_MESSAGE","Shrinking array to " + (tokenIndex + 1));
            int newArray[] = new int[tokenIndex + 1];
            System.arraycopy(returnArray, 0, newArray, 0, newArray.length);
            returnArray = newArray;
        }

        return returnArray;
    }

    /**
     * Reads "multicap_xref.map" from one segment. The first int gives the array length, and each
     * following int is a segment-local token id. That id is translated through tokenMappings,
     * which must already hold this segment's token mapping. Slot 0 is left 0. On any error the
     * method logs and returns whatever was built: null if the length was never read, otherwise a
     * partly filled array.
     */
    private int[] readInXrefs(String currentPath) {
        int recordCount = 0;
        int returnArray[] = null;

        String relativeName = "/multicap_xref.map";
        try {
            DataInputStream disXref = new DataInputStream(new BufferedInputStream(
                    new FileInputStream(new File(
                                    currentPath + relativeName)), BUFFERED_IO_SIZE
            ));
            recordCount = disXref.readInt();
            returnArray = new int[recordCount];

            for (int i = 1; i < recordCount; i++) {
                int tempMap = disXref.readInt();
                tempMap = tokenMappings[tempMap];
                returnArray[i] = tempMap;
            }

            disXref.close();
        } catch (Exception ex) {
            Execution.context().log().event(2,"DEBUG_MESSAGE","Error reading Xref file " + currentPath);
            Execution.context().log().logStackTrace(ex);
        }
        return returnArray;
    }

    /**
     * Segment paths from ForwardPath. currentPathIndex walks from pathCount - 1 down to 0, and
     * currentPath is the segment now being read.
     */
    int pathCount = 0;
    String paths[] = null;
    int currentPathIndex = 0;
    String currentPath = null;

    /**
     * Advances to the next segment, taken from the end of the paths array. It loads the mapping
     * arrays needed by objNo, then closes and reopens the object data and document directory
     * streams. For the indexer token pass it also opens the document structure, timestamp, type
     * info and collection id files. It returns 1 on success and -1 on a mapping or open failure.
     * It also returns -1 once the paths are exhausted, after closing every open stream. Callers
     * reset tokensReadCount after each call.
     */
    private int openNextForwardFiles(int objNo) {
        Execution.context().log().event(2,"DEBUG_MESSAGE","In open: currentPathIndex = " + currentPathIndex);
        if (currentPathIndex >= 0) {
            // Post-decrement: after this line the index names the following segment. Once it
            // passes 0, the next call takes the closing branch.
            currentPath = paths[currentPathIndex--];
            Execution.context().log().event(2,"DEBUG_MESSAGE","Opening next set of files in " + currentPath);
            String fileName = null;
            String objectName = objNoToStringId(objNo);

            try {
                switch (objNo) {
                    case 1:
                        // The token mapping is loaded before readInXrefs is called, because that
                        // method translates through tokenMappings.
                        multicapMappings = ForwardIndex.readInStringTableMapping(currentPath,
                                5);
                        tokenMappings = ForwardIndex.readInStringTableMapping(currentPath,
                                1);
                        multicapXref = readInXrefs(currentPath);

                        conceptMappings = null;
                        blockMappings = null;
                        break;

                    // Stem records carry token-table ids, so the stem pass uses the token mapping.
                    case 2:
                        tokenMappings = ForwardIndex.readInStringTableMapping(currentPath,
                                1);

                        multicapXref = null;
                        conceptMappings = null;
                        blockMappings = null;
                        break;

                    case 3:
                        conceptMappings = ForwardIndex.readInStringTableMapping(currentPath,
                                3);

                        tokenMappings = null;
                        multicapXref = null;
                        blockMappings = null;
                        break;

                    case 4:
                        blockMappings = ForwardIndex.readInStringTableMapping(currentPath,
                                4);

                        tokenMappings = null;
                        multicapXref = null;
                        conceptMappings = null;
                        break;
                }
            } catch (Exception ex) {
                Execution.context().log().logStackTrace(ex);
                return -1;
            }

            try {
                if (disToken != null) {
                    disToken.close();
                }

                fileName = IndexConstants.forwardObjectDataFileName(currentPath,
                        collectionName, namespace, objectName);
                disToken = new DataInputStream(
                        new BufferedInputStream(
                                new FileInputStream(new File(fileName)), BUFFERED_IO_SIZE)
                );
                Execution.context().log().event(2,"DEBUG_MESSAGE","Token Input file = " + fileName);

                if (disDD != null) {
                    disDD.close();
                }
                fileName = IndexConstants.forwardDocumentDirectoryFileName(currentPath,
                        collectionName, namespace);
                disDD = new DataInputStream(new BufferedInputStream(
                        new FileInputStream(new File(fileName)), BUFFERED_IO_SIZE));

                // Document-level files are only needed when the indexer copies per-document data,
                // which happens in its token pass.
                if (indexerFlag && objNo == 1) {
                    if (rafDocStruct != null) {
                        rafDocStruct.close();
                    }
                    fileName = IndexConstants.forwardObjectDataFileName(currentPath,
                            collectionName, namespace, "document_structure");
                    rafDocStruct = new RandomAccessFile(new File(
                            fileName), "r");
                    docStructChannel = rafDocStruct.getChannel();

                    if (disDocTimestamp != null) {
                        disDocTimestamp.close();
                    }
                    fileName = IndexConstants.forwardDocTimestampFileName(currentPath, collectionName, namespace);
                    disDocTimestamp = new DataInputStream(new BufferedInputStream(
                            new FileInputStream(new File(fileName)), BUFFERED_IO_SIZE));

                    if (disDocTypeInfo != null) {
                        disDocTypeInfo.close();
                    }
                    fileName = IndexConstants.forwardDocTypeInfoFileName(currentPath, collectionName, namespace);
                    disDocTypeInfo = new DataInputStream(new BufferedInputStream(
                            new FileInputStream(new File(fileName)), BUFFERED_IO_SIZE));

                    if (disCollectionId != null) {
                        disCollectionId.close();
                    }
                    fileName = IndexConstants.forwardCollectionIdFileName(currentPath, collectionName, namespace);
                    disCollectionId = new DataInputStream(new BufferedInputStream(
                            new FileInputStream(new File(fileName)), BUFFERED_IO_SIZE));
                }
                return 1;

            } catch (Exception ex) {
                Execution.context().log().event(2,"DEBUG_MESSAGE","Bad Forward Index data: " + currentPath);
                Execution.context().log().logStackTrace(ex);
            }
        } else {
            try {
                if (disToken != null) {
                    disToken.close();
                }
                if (disDD != null) {
                    disDD.close();
                }
                if (rafDocStruct != null) {
                    rafDocStruct.close();
                }
                if (disDocTimestamp != null) {
                    disDocTimestamp.close();
                }
                if (disDocTypeInfo != null) {
                    disDocTypeInfo.close();
                }
                if (disCollectionId != null) {
                    disCollectionId.close();
                }
            } catch (Exception ex) {
                Execution.context().log().logStackTrace(ex);
            }
        }
        return -1;
    }

    /**
     * Maps objNo 1 to 4 onto the name used in count, data and temporary file names. Any other
     * value yields null.
     */
    private String objNoToStringId(int objNo) {
        String idString = null;
        switch (objNo) {
            case 1:
                idString = "token";
                break;

            case 2:
                idString = "stem";
                break;

            case 3:
                idString = "concept";
                break;

            case 4:
                idString = "block";
                break;
        }
        return idString;
    }

    /**
     * Runs one full reverse-index pass for one object kind. It sums counts, chooses the in-memory
     * versus temporary file split, and streams every non-deleted document's postings into
     * per-entry buffers or files. It then writes all entries through ReverseIndexWriter. It
     * returns -1 on failure, 0 when token data runs short, and otherwise the number of non-empty
     * entries minus zeroed entries minus one. The caller only treats -1 as failure.
     */
    public int createReverseCommon(int objNo, TaskStatus status) {
        tokensReadCount = 0;
        // Each pass restarts at the last segment so that every forward path is read again for the
        // new object kind.
        currentPathIndex = pathCount - 1;

        currentMaxMemorySetting = MAX_MEMORY;

        // Counts entries whose count was driven to zero by occurrences that are counted but not
        // posted (info[3] > 0). These are subtracted from the returned entry count.
        int zeroCount = 0;

        String idString = objNoToStringId(objNo);
        // Decode scratch. decodeTokenLabelSep fills it for tokens, and info[0] always receives the
        // global id. Only the token pass writes info[3], so for other kinds it stays 0 and every
        // occurrence is posted.
        int info[] = new int[4];
        DataOutputStream directObjects[] = null, directObjectCounts[] = null;
        ArchExecution context = ArchExecution.context();
        int outObjects[][] = (int [][])null;
        int posObjects[] = null;
        int posStartObjects[] = null;

        int objectCounts[] = kwayAddCounts(objNo, "");
        // Per-entry document totals, used to size in-memory buffers. Only objectCounts is checked
        // for null.
        int docCounts[] = kwayAddCounts(objNo, "_doc");
        if (objectCounts == null) {
            context.log().event(2,"DEBUG_MESSAGE","Returning failure not counts");
            return -1;
        }
        int entryCount = objectCounts.length;
        context.log().event(2,"DEBUG_MESSAGE","TABLE ENTRY COUNTS: " + entryCount);

        // vectorCount is the number of non-empty entries, offsetCount the total occurrences and
        // objectDocCount the total documents. All three feed the memory estimate.
        int vectorCount = 0;
        long offsetCount = 0;
        long objectDocCount = 0;
        for (int i = 0; i < entryCount; i++) {
            offsetCount += objectCounts[i];
            objectDocCount += docCounts[i];
            if (objectCounts[i] != 0) {
                vectorCount++;
            }
        }

        // Entries whose count is at or above this cutoff go to temporary files; smaller non-empty
        // entries are buffered in memory. Integer.MAX_VALUE keeps everything in memory.
        int directOffsetSize = calculateRequiredMemory(objNo, objectCounts, entryCount,
                vectorCount, offsetCount, objectDocCount, idString);

        int directObjectEntryCount = 0;
        int objectEntryCount = 0;
        context.log().event(2,"DEBUG_MESSAGE","<DirectAnalysis_" + idString + ">");
        context.log().event(2,"DEBUG_MESSAGE","\t<CutOffSize>" + directOffsetSize + "</CutOffSize>");
        // Logs each entry routed to a temporary file with its string, and tallies direct and
        // in-memory non-empty entries for the return value.
        for (int i = 0; i < entryCount; i++) {
            if (objectCounts[i] >= directOffsetSize) {
                if (objNo == 3) {
                    try {
                        context.log().event(2,"DEBUG_MESSAGE","\t<Entry>" + i + " " + idString +
                                ": " +
                                ArchExecution.context().stringtable().get(i,
                                        StringTable.TableType.CONCEPT) +
                                "</Entry>");
                    } catch (Exception ex) {
                        context.log().event(2,"DEBUG_MESSAGE","STS Exception: " + ex);
                        context.log().logStackTrace(ex);
                    }
                } else if (objNo == 4) {
                    try {
                        context.log().event(2,"DEBUG_MESSAGE","\t<Entry>" + i + " " + idString +
                                ": " +
                                ArchExecution.context().stringtable().get(i,
                                        StringTable.TableType.BLOCK) +
                                "</Entry>");
                    } catch (Exception ex) {
                        context.log().event(2,"DEBUG_MESSAGE","STS Exception: " + ex);
                        context.log().logStackTrace(ex);
                    }
                } else {
                    try {
                        context.log().event(2,"DEBUG_MESSAGE","\t<Entry>" + i + " " + idString +
                                ": " +
                                ArchExecution.context().stringtable().get(i,
                                        StringTable.TableType.TOKEN) +
                                "</Entry>");
                    } catch (Exception ex) {
                        context.log().event(2,"DEBUG_MESSAGE","STS Exception: " + ex);
                        context.log().logStackTrace(ex);
                    }
                }
                directObjectEntryCount++;
            } else if (objectCounts[i] != 0) {
                objectEntryCount++;
            }
        }
        context.log().event(2,"DEBUG_MESSAGE","\t<DirectObjectEntryCount>" + directObjectEntryCount + "</DirectObjectEntryCount>");
        context.log().event(2,"DEBUG_MESSAGE","\t<ObjectEntryCount>" + objectEntryCount + "</ObjectEntryCount>");
        context.log().event(2,"DEBUG_MESSAGE","</DirectAnalysis_" + idString + ">");

        if (status.isInterrupted()) {
            CMLogEvents.recordCmTaskInterrupted();
            throw new TaskInterruptError();
        }

        // Opens the first segment. With no segment available the pass reports failure before any
        // output file is created.
        int rco = openNextForwardFiles(objNo);
        tokensReadCount = 0;
        if (rco == -1) {
            context.log().event(2,"DEBUG_MESSAGE","No Forward Files to Process for collection " +
                    collectionName);
            return -1;
        }

        // Per-entry state. directObjects and directObjectCounts are the temporary data and count
        // streams. outObjects are in-memory int buffers. posObjects counts what the current
        // document has written to an entry: bytes for direct entries, ints for buffers.
        // posStartObjects is where that document's run starts.
        directObjects = new DataOutputStream[entryCount];
        directObjectCounts = new DataOutputStream[entryCount];
        outObjects = new int[entryCount][];
        posObjects = new int[entryCount];
        posStartObjects = new int[entryCount];

        DataOutputStream dosActiveDocument = null;
        DataOutputStream dosDocTimestamp = null;
        DataOutputStream dosDocTypeInfo = null;
        DataOutputStream dosCollectionId = null;
        DataOutputStream dosDocStructDir = null;
        ObjectOutputStream oosDocStructData = null;
        CountingOutputStream cosDocStructData = null;

        try {
            String fileName = null;

            // The token pass of the indexer copies document-level data into collection files under
            // baseDirectory, in the same document order as the postings.
            if (indexerFlag && objNo == 1) {
                fileName = IndexConstants.docTimestampFileName(baseDirectory, collectionName);
                dosDocTimestamp = new DataOutputStream(new BufferedOutputStream(
                        new FileOutputStream(new File(fileName)), BUFFERED_IO_SIZE));

                fileName = IndexConstants.docTypeInfoFileName(baseDirectory, collectionName);
                dosDocTypeInfo = new DataOutputStream(new BufferedOutputStream(
                        new FileOutputStream(new File(fileName)), BUFFERED_IO_SIZE));

                fileName = IndexConstants.docStructDirectoryFileName(baseDirectory, collectionName);
                dosDocStructDir = new DataOutputStream(new BufferedOutputStream(
                        new FileOutputStream(new File(fileName)), BUFFERED_IO_SIZE));

                fileName = IndexConstants.docStructDataFileName(baseDirectory, collectionName);
                // The counting stream records how many bytes precede each document's structure
                // data, and that count is stored as the document's offset in the directory file.
                cosDocStructData = new CountingOutputStream(new BufferedOutputStream(
                        new FileOutputStream(new File(fileName)), BUFFERED_IO_SIZE));
                oosDocStructData = new ObjectOutputStream(cosDocStructData);
                // Two small objects plus the stream header are written and flushed first. Raw
                // structure bytes are later written straight to the counting stream after them.
                oosDocStructData.writeObject(new byte[]{0});
                oosDocStructData.writeObject(new int[]{0});
                oosDocStructData.flush();
                // Persisting the objects adds a small number of bytes, this is the zero offset to start
                // with the objects on.
                fileName = IndexConstants.activeDocumentListFileName(baseDirectory, collectionName);
                dosActiveDocument = new DataOutputStream(new BufferedOutputStream(
                        new FileOutputStream(new File(fileName)), BUFFERED_IO_SIZE));

                fileName = IndexConstants.collectionIdFileName(baseDirectory, collectionName);
                dosCollectionId = new DataOutputStream(new BufferedOutputStream(
                        new FileOutputStream(new File(fileName)), BUFFERED_IO_SIZE));
                // Only the collection id from the first opened segment is copied. Both streams are
                // closed right after, and a failure here is logged without ending the pass.
                try {
                    int collectionId = disCollectionId.readInt();
                    dosCollectionId.writeInt(collectionId);
                    context.log().event(2,"DEBUG_MESSAGE","COLLECTION-ID = " + collectionId);
                    dosCollectionId.close();
                    disCollectionId.close();
                } catch (Exception ex) {
                    context.log().event(2,"DEBUG_MESSAGE","Error reading/writing CollectionId file: " +
                            currentPath + " " + baseDirectory);
                }
            }

            if (status.isInterrupted()) {
                CMLogEvents.recordCmTaskInterrupted();
                throw new TaskInterruptError();
            }

            // Allocates a destination for each entry: two temporary files for entries at or above
            // the cutoff, an int buffer for smaller non-empty entries, and nothing for empty ones.
            for (int i = 0; i < entryCount; i++) {
                if (objectCounts[i] >= directOffsetSize) {
                    fileName = IndexConstants.tempObjectDataEntryFileName(baseDirectory,
                            collectionName,
                            namespace,
                            idString, i);
                    directObjects[i] = new DataOutputStream(new BufferedOutputStream(
                            new FileOutputStream(new File(fileName)), BUFFERED_IO_SIZE));
                    fileName = IndexConstants.tempObjectDataEntryFileName(baseDirectory,
                            collectionName,
                            namespace,
                            idString + "_count", i);
                    directObjectCounts[i] = new DataOutputStream(
                            new BufferedOutputStream(new FileOutputStream(new File(fileName)),
                                    BUFFERED_IO_SIZE));

                } else if (objectCounts[i] != 0) {
                    if (objNo == 4 || objNo == 3) {
                        // Each document adds two header ints (docId and count), and each
                        // occurrence adds two ints for concepts and blocks or one int otherwise.
                        // For example, a token seen 5 times across 2 documents needs 5 + 4 = 9
                        // ints.
                        outObjects[i] = new int[(objectCounts[i] * 2) + (docCounts[i] * 2)];
                    } else {
                        outObjects[i] = new int[objectCounts[i] + (docCounts[i] * 2)];
                    }
                } else {
                    outObjects[i] = null;
                }
            }
        } catch (Exception ex) {
            context.log().event(2,"DEBUG_MESSAGE","Error " + ex);
            context.log().logStackTrace(ex);
            return -1;
        }

        // Deleted ids are read one at a time and compared against ascending local ids. A deleted
        // document is only matched when both sequences arrive in ascending order.
        openDeletedDocsFile();
        DocumentDirectoryRecord DDR = new DocumentDirectoryRecord();
        int nextDeletedDocument = -1;

        int activeDocumentCount = 0;
        if (hasDeletedDocuments) {
            try {
                nextDeletedDocument = disDel.readInt();
                context.log().event(2,"DEBUG_MESSAGE","Deleted Document " + nextDeletedDocument);
            } catch (Exception ex) {
                hasDeletedDocuments = false;
            }
        }

        if (indexerFlag && objNo == 1) {
            try {
                // Placeholder for the active document count. After the loop it is overwritten in
                // place at offset 0 with activeDocumentCount.
                dosActiveDocument.writeInt(0);
            } catch (Exception ex) {
                context.log().event(2,"DEBUG_MESSAGE","Critical: Error writing to Active Documents " + baseDirectory);
                return -1;
            }
        }

        boolean notDone = true;
        int localDocId = 0;
        int loopCount = 0;
        actualDocCount = new int[docCounts.length];
        while (notDone) {
            if (status.isInterrupted()) {
                CMLogEvents.recordCmTaskInterrupted();
                throw new TaskInterruptError();
            }
            // usedTokens must start empty for every document, because the finalisation step after
            // the record walks exactly this set.
            clearUsedTokens();

            // A negative result means the current segment's directory is exhausted. The inner loop
            // moves through segments until a record is read or none remain.
            int rc = DDR.readRecord(disDD);
            // open the next set of forward index files
            while (rc < 0 && notDone) {
                int rcMoreTodo = openNextForwardFiles(objNo);
                tokensReadCount = 0;
                if (rcMoreTodo == -1) {
                    notDone = false;
                    break;
                } else {
                    rc = DDR.readRecord(disDD);
                }
            }
            // Converts the record's id into the form used in the deleted document list and the
            // active document list.
            localDocId = ContentStoreHelper.getUniqueIdDocument(DDR.docId);

            if (notDone) {
                if (hasDeletedDocuments) {
                    if (nextDeletedDocument <= localDocId) {
                        boolean wasEqual = false;
                        try {
                            // Advances past every deleted id up to the current one. For example,
                            // with nextDeletedDocument 7 and localDocId 7, it sets wasEqual, reads
                            // the next id (say 12) and stops. With 5 and 7 it passes 5 without a
                            // match. Running off the end of the list disables further checks.
                            while (nextDeletedDocument <= localDocId) {
                                context.log().event(2,"DEBUG_MESSAGE","Looking for " + localDocId +
                                        " Deleted Document " + nextDeletedDocument);
                                if (nextDeletedDocument == localDocId) {
                                    wasEqual = true;
                                }
                                nextDeletedDocument = disDel.readInt();
                            }
                        } catch (Exception ex) {
                            hasDeletedDocuments = false;
                            nextDeletedDocument = -1;
                        }
                        if (wasEqual) {
                            context.log().event(2,"DEBUG_MESSAGE","Skipping Deleted Document: " + localDocId);
                            int objectLength = 0;
                            long objectOffset = 0;
                            switch (objNo) {
                                case 1:
                                    objectLength = DDR.tokenLength;
                                    objectOffset = DDR.tokenOffset;
                                    break;
                                case 2:
                                    objectLength = DDR.stemLength;
                                    objectOffset = DDR.stemOffset;
                                    break;
                                case 3:
                                    objectLength = DDR.conceptLength;
                                    objectOffset = DDR.conceptOffset;
                                    break;
                                case 4:
                                    objectLength = DDR.blockLength;
                                    objectOffset = DDR.blockOffset;
                                    break;
                            }

                            // A skipped document's ints must still be consumed, because disToken
                            // is read strictly in sequence. The continue then skips both postings
                            // and document-level output for it.
                            try {
                                if ((tokensReadCount * 4) != objectOffset) {
                                    long numToRead = ((objectOffset / 4) - tokensReadCount);
                                    System.err.println("Reading in extra data during skipping deleted documents, count = "
                                            + numToRead + "docId = " + DDR.docId);
                                    for (long i = 0; i < numToRead; i++) {
                                        disToken.readInt();
                                        tokensReadCount++;
                                    }
                                }
                                int intLength = objectLength / 4;
                                if (tokens.length < intLength) {
                                    tokens = new int[intLength];
                                }
                                for (int i = 0; i < intLength; i++) {
                                    tokens[i] = disToken.readInt();
                                    tokensReadCount++;
                                }
                            } catch (IOException e) {
                                context.log().event(2,"DEBUG_MESSAGE","Critical: ERROR MISSING TOKEN DATA " + baseDirectory);
                                System.err.println("tokensReadCount = " + tokensReadCount);
                                return 0;
                            }
                            continue;
                        }
                    }
                }

                // Progress is reported every 100 documents, and the remainder is reported once
                // after the loop.
                if (notDone) {
                    loopCount++;
                    if ((loopCount % 100) == 0) {
                        context.log().event(2,"CREATE_REVERSE_INDEX_PROCESSED",loopCount);
                    }
                }
                if (indexerFlag && objNo == 1) {
                    int readDocId;
                    long ts;

                    try {
                        // Directory entry: a long byte offset into the structure data file
                        // followed by an int length. The bytes come from the segment's structure
                        // file at the record's offset.
                        dosDocStructDir.writeLong(cosDocStructData.getBytesWritten());
                        dosDocStructDir.writeInt(DDR.docStructLength);

                        byte bytes[] = new byte[DDR.docStructLength];
                        docStructChannel.position(DDR.docStructOffset);
                        BufferUtils.readIntoArray(bytes, docStructChannel, tokenBuffer,
                                BUFFER_SIZE, DDR.docStructLength);
                        cosDocStructData.write(bytes, 0, bytes.length);

                        readDocId = -1;
                        ts = -1;
                    } catch (Exception ex) {
                        context.log().event(2,"DEBUG_MESSAGE","Critical: Exception in Document Structure Processing");
                        context.log().logStackTrace(ex);
                        return -1;
                    }

                    try {
                        // Scans forward through (int docId, long timestamp) pairs until it reaches
                        // or passes this document. Landing past it fails the pass. If an exception
                        // occurs after the matching id was read, the write is retried once from
                        // the catch; otherwise nothing is written for this document.
                        while (readDocId < DDR.docId) {
                            readDocId = disDocTimestamp.readInt();
                            ts = disDocTimestamp.readLong();
                        }
                        if (readDocId != DDR.docId) {
                            context.log().event(2,"DEBUG_MESSAGE","Critical: Missing Timestamp data for document " + DDR.docId);
                            return -1;
                        }
                        dosDocTimestamp.writeLong(ts);
                    } catch (Exception ex) {
                        if (readDocId == DDR.docId) {
                            try {
                                dosDocTimestamp.writeLong(ts);
                            } catch (Exception ex2) {
                                context.log().event(2,"DEBUG_MESSAGE","Critical: Error writing to Timestamp " + baseDirectory);
                                context.log().logStackTrace(ex);
                                return -1;
                            }
                        }
                    }

                    readDocId = -1;
                    int encodedValue = -1;
                    try {
                        // Same forward scan over (int docId, int value) pairs. Here a mismatch is
                        // only logged, and the document gets no type entry.
                        while (readDocId < DDR.docId) {
                            readDocId = disDocTypeInfo.readInt();
                            encodedValue = disDocTypeInfo.readInt();
                        }
                        if (readDocId == DDR.docId) {
                            dosDocTypeInfo.writeInt(encodedValue);
                        } else {
                            context.log().event(2,"DEBUG_MESSAGE","Should not get here");
                        }
                    } catch (Exception ex) {
                        if (readDocId == DDR.docId) {
                            try {
                                dosDocTypeInfo.writeInt(encodedValue);
                            } catch (Exception ex2) {
                                context.log().event(2,"DEBUG_MESSAGE","Critical: Error writing to DocTypeInfo " + baseDirectory);
                                context.log().logStackTrace(ex);
                                return -1;
                            }
                        }
                    }

                    try {
                        dosActiveDocument.writeInt(ContentStoreHelper.getUniqueIdDocument(DDR.docId));
                        activeDocumentCount++;
                    } catch (Exception ex) {
                        context.log().event(2,"DEBUG_MESSAGE","Critical: Error writing to active document " + baseDirectory);
                        context.log().logStackTrace(ex);
                        return -1;
                    }
                }
                int readLength = 0;
                int objectLength = 0;
                long objectOffset = 0;
                // Picks this object kind's byte length and byte offset within the segment's object
                // data file.
                switch (objNo) {
                    case 1:
                        objectLength = DDR.tokenLength;
                        objectOffset = DDR.tokenOffset;
                        break;
                    case 2:
                        objectLength = DDR.stemLength;
                        objectOffset = DDR.stemOffset;
                        break;
                    case 3:
                        objectLength = DDR.conceptLength;
                        objectOffset = DDR.conceptOffset;
                        break;
                    case 4:
                        objectLength = DDR.blockLength;
                        objectOffset = DDR.blockOffset;
                        break;
                }

                try {
                    // Realigns the sequential stream. For example, an offset of 400 bytes with 90
                    // ints already read discards 10 ints. If the offset lies behind the read
                    // count, the count is negative and nothing is read.
                    if ((tokensReadCount * 4) != objectOffset) {
                        long numToRead = ((objectOffset / 4) - tokensReadCount);
                        for (long i = 0; i < numToRead; i++) {
                            disToken.readInt();
                            tokensReadCount++;
                        }
                    }
                    // Lengths are in bytes, so four bytes make one int.
                    int intLength = objectLength / 4;
                    if (tokens.length < intLength) {
                        tokens = new int[intLength];
                    }
                    for (int i = 0; i < intLength; i++) {
                        tokens[i] = disToken.readInt();
                        tokensReadCount++;
                    }
                } catch (Exception ex) {
                    context.log().event(2,"DEBUG_MESSAGE","Critical: ERROR MISSING TOKEN DATA " + baseDirectory);
                    System.err.println("tokensReadCount = " + tokensReadCount);
                    return 0;
                }
                int nIndex = 0;
                boolean lastDocument = false;
                int offset = -1;
                int offset2 = 0;
                // Record stride per object kind. A token is one int, and its position is implicit:
                // offset counts up from -1, so the first position is 0. A stem or concept is id
                // plus offset, two ints. A block is id plus two offsets, three ints. readLength
                // tracks bytes consumed.
                while ((readLength < objectLength) && !lastDocument) {
                    int encodedId = tokens[nIndex++];
                    switch (objNo) {
                        case 1:
                            // token positions are implicit: one per entry
                            offset++;
                            offset2 = 0;
                            readLength += 4;
                            break;
                        case 2:
                            offset = tokens[nIndex++];
                            offset2 = 0;
                            readLength += 8;
                            break;
                        case 3:
                            offset = tokens[nIndex++];
                            offset2 = 0;
                            readLength += 8;
                            break;
                        case 4:
                            offset = tokens[nIndex++];
                            offset2 = tokens[nIndex++];
                            readLength += 12;
                            break;
                    }
                    switch (objNo) {
                        case 1:
                            // For tokens the packed id is decoded. A label of 4 in info[2] selects
                            // the multicap cross-reference; otherwise the id goes through the
                            // token mapping.
                            ForwardIndex.decodeTokenLabelSep(encodedId, info);
                            if (info[2] == 4) {
                                info[0] = multicapXref[info[0]];
                            } else {
                                info[0] = tokenMappings[info[0]];
                            }
                            break;
                        case 2:
                            info[0] = tokenMappings[encodedId];
                            break;
                        case 3:
                            info[0] = conceptMappings[encodedId];
                            break;
                        case 4:
                            info[0] = blockMappings[encodedId];
                            break;
                    }

                    // Counted but not posted: the entry's remaining count is reduced, and an entry
                    // reaching zero is recorded in zeroCount.
                    if (info[3] > 0) {
                        objectCounts[info[0]]--;
                        if (objectCounts[info[0]] == 0) {
                            zeroCount++;
                        }
                    } else {
                        int objectId = 0;
                        try {
                            objectId = info[0];
                            // add objectId to the set used so it can be processed later
                            addToUsedTokens(objectId);

                            // Postings layout per document: docId, a -1 placeholder for the count,
                            // then position ints. Both are written only on the document's first
                            // occurrence of the entry, which is also when actualDocCount rises.
                            if (directObjects[objectId] != null) {
                                if (posObjects[objectId] == 0) {
                                    actualDocCount[objectId]++;
                                    directObjects[objectId].writeInt(DDR.docId);
                                    posObjects[objectId] += 4;
                                    directObjects[objectId].writeInt(-1);
                                    posObjects[objectId] += 4;
                                }
                                // The offset packs a start in its upper bits and a length in its
                                // low four bits. For example, 0x35 (53) gives start 3 and end 3 +
                                // 5 - 1 = 7. Stems store only the start, concepts store start and
                                // end, and tokens and blocks store the raw offset values.
                                int start = (offset >> 4);
                                int end = start + (offset & 0x0F) - 1;
                                switch (objNo) {
                                    case 1:
                                        directObjects[objectId].writeInt(offset);
                                        posObjects[objectId] += 4;
                                        break;
                                    case 2:
                                        directObjects[objectId].writeInt(start);
                                        posObjects[objectId] += 4;
                                        break;
                                    case 3:
                                        directObjects[objectId].writeInt(start);
                                        posObjects[objectId] += 4;
                                        directObjects[objectId].writeInt(end);
                                        posObjects[objectId] += 4;
                                        break;
                                    case 4:
                                        directObjects[objectId].writeInt(offset);
                                        posObjects[objectId] += 4;
                                        directObjects[objectId].writeInt(offset2);
                                        posObjects[objectId] += 4;
                                        break;
                                }
                            } else {
                                // The in-memory path first checks that the buffer exists and its
                                // next slot is in range. Otherwise it logs a diagnostic with the
                                // entry's string and drops the occurrence without ending the pass.
                                if ((outObjects[objectId] != null) &&
                                        (outObjects[objectId].length >
                                                (posObjects[objectId] + posStartObjects[objectId]))) {
                                    if (posObjects[objectId] == 0) {
                                        actualDocCount[objectId]++;
                                        outObjects[objectId][posObjects[objectId] + posStartObjects[objectId]] =
                                                DDR.docId;
                                        posObjects[objectId]++;
                                        outObjects[objectId][posObjects[objectId] + posStartObjects[objectId]] = -1;
                                        posObjects[objectId]++;
                                    }
                                    int start = (offset >> 4);
                                    int end = start + (offset & 0x0F) - 1;
                                    switch (objNo) {
                                        case 1:
                                            outObjects[objectId][posObjects[objectId] + posStartObjects[objectId]] = offset;
                                            posObjects[objectId]++;
                                            break;
                                        case 2:
                                            outObjects[objectId][posObjects[objectId] + posStartObjects[objectId]] = start;
                                            posObjects[objectId]++;
                                            break;
                                        case 3:
                                            outObjects[objectId][posObjects[objectId] + posStartObjects[objectId]] = start;
                                            posObjects[objectId]++;
                                            outObjects[objectId][posObjects[objectId] + posStartObjects[objectId]] = end;
                                            posObjects[objectId]++;
                                            break;
                                        case 4:
                                            outObjects[objectId][posObjects[objectId] + posStartObjects[objectId]] = offset;
                                            posObjects[objectId]++;
                                            outObjects[objectId][posObjects[objectId] + posStartObjects[objectId]] = offset2;
                                            posObjects[objectId]++;
                                            break;
                                    }
                                } else {
                                    context.log().event(2,"DEBUG_MESSAGE","Bad Count " + (posObjects[objectId] + posStartObjects[objectId]));

                                    try {
                                        if (objNo == 3) {
                                            context.log().event(2,"DEBUG_MESSAGE","\tfor concept " +
                                                    ArchExecution.context().stringtable().get(
                                                            objectId, StringTable.TableType.CONCEPT));
                                        } else {
                                            context.log().event(2,"DEBUG_MESSAGE","\tfor token/stem " + ArchExecution.context().stringtable().get(objectId, StringTable.TableType.TOKEN));
                                        }
                                    } catch (Exception ex) {
                                        context.log().event(2,"DEBUG_MESSAGE","Exception 2");
                                        context.log().logStackTrace(ex);
                                    }

                                    context.log().event(2,"DEBUG_MESSAGE","\tdocId = " + DDR.docId);
                                    context.log().event(2,"DEBUG_MESSAGE","\tnIndex = " + nIndex);
                                    context.log().event(2,"DEBUG_MESSAGE","\toffsetCount = " + objectCounts[objectId]);
                                    context.log().event(2,"DEBUG_MESSAGE","\tdocCount = " + docCounts[objectId]);
                                    context.log().event(2,"DEBUG_MESSAGE","\tobjectId = " + objectId);
                                    context.log().event(2,"DEBUG_MESSAGE","\toutObjects length = " + outObjects.length);
                                    context.log().event(2,"DEBUG_MESSAGE","\tposObjects length = " + posObjects.length);
                                    context.log().event(2,"DEBUG_MESSAGE","\tposStartObjects length = " + posStartObjects.length);
                                    context.log().event(2,"DEBUG_MESSAGE","\tposStartObjects = " + posStartObjects[objectId]);
                                    context.log().event(2,"DEBUG_MESSAGE","\tposObjects = " + posObjects[objectId]);
                                    context.log().event(2,"DEBUG_MESSAGE","\tTOTAL INDEX = " + (posObjects[objectId] + posStartObjects[objectId]));
                                    if (outObjects[objectId] != null) {
                                        context.log().event(2,"DEBUG_MESSAGE","\toutObjects[objectId] length = " + outObjects[objectId].length);
                                    }

                                }
                            }
                        } catch (Exception ex) {
                            // Any exception while writing a posting stops the document's record
                            // walk, logs the state of the entry involved and fails the pass.
                            lastDocument = true;
                            context.log().event(2,"DEBUG_MESSAGE","CreateIndex for object " + objNo);
                            try {
                                if (objNo == 3) {
                                    context.log().event(2,"DEBUG_MESSAGE","for concept " +
                                            context.stringtable().get(objectId, StringTable.TableType.CONCEPT));
                                } else {
                                    context.log().event(2,"DEBUG_MESSAGE","for token/stem " +
                                            context.stringtable().get(objectId, StringTable.TableType.TOKEN));
                                }
                            } catch (Exception ex2) {
                                context.log().event(2,"DEBUG_MESSAGE","Exception 2");
                                context.log().logStackTrace(ex);
                            }
                            context.log().event(2,"DEBUG_MESSAGE","Critical: Error adding vector data to file or memory buffer ");
                            context.log().event(2,"DEBUG_MESSAGE","\tdocId = " + DDR.docId);
                            context.log().event(2,"DEBUG_MESSAGE","\tnIndex = " + nIndex);
                            context.log().event(2,"DEBUG_MESSAGE","\toffsetCount = " + objectCounts[objectId]);
                            context.log().event(2,"DEBUG_MESSAGE","\tdocCount = " + docCounts[objectId]);
                            context.log().event(2,"DEBUG_MESSAGE","\tobjectId = " + objectId);
                            context.log().event(2,"DEBUG_MESSAGE","\toutObjects length = " + outObjects.length);
                            context.log().event(2,"DEBUG_MESSAGE","\tposObjects length = " + posObjects.length);
                            context.log().event(2,"DEBUG_MESSAGE","\tposStartObjects length = " + posStartObjects.length);
                            context.log().event(2,"DEBUG_MESSAGE","\tposStartObjects = " + posStartObjects[objectId]);
                            context.log().event(2,"DEBUG_MESSAGE","\tposObjects = " + posObjects[objectId]);
                            context.log().event(2,"DEBUG_MESSAGE","\tTOTAL INDEX = " + (posObjects[objectId] + posStartObjects[objectId]));
                            if (outObjects[objectId] != null) {
                                context.log().event(2,"DEBUG_MESSAGE","\toutObjects[objectId] length = " + outObjects[objectId].length);
                            }
                            context.log().logStackTrace(ex);
                            return -1;
                        }
                    }
                }

                try {
                    // Finalises each entry touched by this document. Direct entries get their
                    // position-int count appended to the count file, computed as bytes / 4 - 2.
                    // Buffered entries have the -1 placeholder replaced by ints - 2. For example,
                    // a buffered concept seen twice wrote 2 + 4 ints, so 4 is stored. The run
                    // start then moves past this document and the cursor resets.
                    TIntIterator it = usedTokens.iterator();
                    while (it.hasNext()) {
                        int i = it.next();
                        if (directObjects[i] != null) {
                            if (posObjects[i] != 0) {
                                directObjectCounts[i].writeInt((posObjects[i] / 4) - 2);
                            }
                        } else {
                            if (posObjects[i] != 0) {
                                outObjects[i][posStartObjects[i] + 1] = posObjects[i] - 2;
                            }
                        }
                        posStartObjects[i] += posObjects[i];
                        posObjects[i] = 0;
                    }
                } catch (Exception ex) {
                    context.log().event(2,"DEBUG_MESSAGE","Critical: Writing Directory Object Counts: " + ex);
                    context.log().logStackTrace(ex);
                    return -1;
                }

            }
        }
        // Reports the final count unless the last in-loop report already covered it.
        if ((loopCount % 100) != 0) {
            context.log().event(2,"CREATE_REVERSE_INDEX_PROCESSED",loopCount);
        }

        try {
            disDD.close();

            // Closes the indexer's document-level files. The active document list is then reopened
            // in read-write mode so the real count replaces the leading placeholder without
            // truncating the file.
            if (indexerFlag && objNo == 1) {
                dosActiveDocument.close();
                dosDocTimestamp.close();
                dosDocTypeInfo.close();
                oosDocStructData.close();
                dosDocStructDir.close();
                disDocTypeInfo.close();
                disDocTimestamp.close();
                rafDocStruct.close();

                try {
                    String rafADName = IndexConstants.activeDocumentListFileName(baseDirectory, collectionName);
                    RandomAccessFile rafAD = new RandomAccessFile(rafADName, "rw");
                    rafAD.writeInt(activeDocumentCount);
                    rafAD.close();
                } catch (Exception ex) {
                }
            }

            for (int i = 0; i < entryCount; i++) {
                if (directObjects[i] != null) {
                    directObjects[i].close();
                }
                if (directObjectCounts[i] != null) {
                    directObjectCounts[i].close();
                }
            }
        } catch (Exception ex) {
            context.log().event(2,"DEBUG_MESSAGE","Critical: Error closing files " + baseDirectory);
            context.log().logStackTrace(ex);
            return -1;
        }
        posObjects = null;

        // Read back in temp directory and write to vector blocks
        int localCount = 0;
        int offsetNumber = 0;
        String fileName = null;
        try {

            String type = null;
            switch (objNo) {
                case 1:
                    // The writer's type string is the lower-cased table name for tokens, concepts
                    // and blocks, and "stem" for stems.
                    type = StringTable.TableType.TOKEN.toString().toLowerCase();
                    break;
                case 2:
                    type = new String("stem");
                    break;
                case 3:
                    type = StringTable.TableType.CONCEPT.toString().toLowerCase();
                    break;
                case 4:
                    type = StringTable.TableType.BLOCK.toString().toLowerCase();
                    break;
            }

            // The document frequency file is only written for the token pass in the "FullText"
            // namespace. It holds one int per entry starting at entry 1, so entry 0 is omitted.
            boolean doDocFrequency = (namespace.compareTo("FullText") == 0) &&
                    (objNo == 1);

            boolean local = context.stringtable().isLocal();

            // token documents frequency computation
            boolean fullText = (namespace.compareTo("FullText") == 0);
            if (doDocFrequency)
            {
                fileName = IndexConstants.documentFrequencyDataFileName(baseDirectory,
                        collectionName, namespace, idString);
                DataOutputStream dosFrequency = new DataOutputStream(
                        new BufferedOutputStream(
                                new FileOutputStream(
                                        new File(
                                                fileName)
                                ), BUFFERED_IO_SIZE
                        ));

                for (int i = 1; i < actualDocCount.length; i++) {
                    dosFrequency.writeInt(actualDocCount[i]);
                }
                dosFrequency.close();
                dosFrequency = null;
            }

            // One writer per pass. The string table's locality and the namespace flag are passed
            // through to it.
            reverseIndexWriter = ReverseIndexWriter.getReverseIndexWriter(new File(baseDirectory),
                    collectionName, fullText, local, type, true);
            // used in conjuction with the direct objects
            DataInputStream disTemp;
            DataInputStream disTempCount;
            // Emits a record for every entry id from 0 to entryCount - 1. An entry with a
            // temporary file and a remaining count is streamed back from disk. A buffered entry is
            // written from its array and then released. An entry whose count is zero, including
            // one driven to zero by counted occurrences, gets an empty record.
            for (int i = 0; i < entryCount; i++) {
                if ((directObjects[i] != null)
                        && (objectCounts[i] != 0)) {
                    // we need to use temporary files to write out the data
                    // because it is definitely large
                    fileName = IndexConstants.tempObjectDataEntryFileName(baseDirectory,
                            collectionName, namespace, idString, i);
                    disTemp = new DataInputStream(
                            new BufferedInputStream(
                                    new FileInputStream(
                                            new File(
                                                    fileName)
                                    ), BUFFERED_IO_SIZE
                            ));

                    fileName = IndexConstants.tempObjectDataEntryFileName(baseDirectory,
                            collectionName, namespace, idString + "_count", i);
                    disTempCount = new DataInputStream(
                            new BufferedInputStream(
                                    new FileInputStream(new File(
                                                    fileName)
                                    ), BUFFERED_IO_SIZE
                            ));

                    int k = 0;
                    int data;


                    // posStartObjects holds bytes for direct entries, so dividing by four gives
                    // the total ints written. Each document contributes docId, a count and its
                    // positions, which matches the ints read back. For example, documents with 3
                    // and 1 positions make 5 + 3 = 8.
                    int dataLength = posStartObjects[i] / 4;
                    int docCount = actualDocCount[i];
                    reverseIndexWriter.writeFirstData(i, docCount, dataLength);
                    while (k < dataLength) {
                        data = disTemp.readInt();
                        reverseIndexWriter.writeNextData(data);
                        k++;

                        // The -1 placeholder is read and discarded, and the real count for this
                        // document comes from the parallel count file.
                        data = disTemp.readInt();
                        data = disTempCount.readInt();
                        reverseIndexWriter.writeNextData(data);
                        k++;

                        for (int k2 = 0; k2 < data; k2++) {
                            offsetNumber = k2;
                            int temp = disTemp.readInt();
                            reverseIndexWriter.writeNextData(temp);
                            k++;
                        }
                    }
                    disTemp.close();
                    disTempCount.close();
                } else if ((objectCounts[i] != 0)) {
                    // For buffered entries, posStartObjects is the number of ints filled, which is
                    // the length the writer receives.
                    reverseIndexWriter.writeData(i,
                            actualDocCount[i],
                            outObjects[i],
                            posStartObjects[i]);
                    outObjects[i] = null;
                } else {
                    // TODO Should this be changed to null and stop constructing
                    // zero offset index tables?
                    reverseIndexWriter.writeData(i,
                            0,
                            null,
                            0);
                }
            }

            // Shutting the writer down completes the pass's output before the reference is
            // dropped.
            reverseIndexWriter.shutdown();
            reverseIndexWriter = null;

        } catch (Exception ex) {
            context.log().event(2,"DEBUG_MESSAGE","Critical: Error Reading Vector Data " + baseDirectory);
            context.log().event(2,"DEBUG_MESSAGE","\tFile Name" + fileName);
            context.log().event(2,"DEBUG_MESSAGE","\tLocal Count " + localCount);
            context.log().event(2,"DEBUG_MESSAGE","\tOffset Number " + offsetNumber);
            context.log().logStackTrace(ex);
            return -1;
        }

        // Entry 0 is never a valid id, hence the -1. A pass with no surviving entries would
        // compute -1, which would read as failure, so that case returns 0. For example, 10
        // non-empty entries with 2 zeroed return 7.
        if ((objectEntryCount + directObjectEntryCount - zeroCount - 1) == -1) {
            return 0;
        } else {
            // -1 for the invalid token 0
            return (objectEntryCount + directObjectEntryCount - zeroCount - 1);
        }
    }

    /**
     * Estimates the bytes that in-memory buffers would need. The estimate uses 20 per non-empty
     * entry, 8 per occurrence for concepts and blocks or 4 otherwise, 8 per document and 24 per
     * table entry. Heap figures are only logged; the decision compares the estimate with
     * currentMaxMemorySetting. If the estimate fits, Integer.MAX_VALUE is returned and no entry is
     * spilled.
     */
    private int calculateRequiredMemory(int objNo, int[] objectCounts, int entryCount, int vectorCount,
                                        long offsetCount, long objectDocCount, String idString) {
        long usedMemory;
        long maxHeap;
        long availableHeap;
        long requiredMemory;
        requiredMemory = 0;

        if (objNo == 4 || objNo == 3) {
            requiredMemory = (vectorCount * 20) + (offsetCount * 8) +
                    (objectDocCount * 8) + (entryCount * 24);
        } else {
            requiredMemory = (vectorCount * 20) + (offsetCount * 4) +
                    (objectDocCount * 8) + (entryCount * 24);
        }

        Execution.context().log().event(2,"DEBUG_MESSAGE","requiredMemory: " + requiredMemory);
        Execution.context().log().event(2,"DEBUG_MESSAGE","vectorCount: " + vectorCount);
        Execution.context().log().event(2,"DEBUG_MESSAGE","offsetCount: " + offsetCount);
        Execution.context().log().event(2,"DEBUG_MESSAGE","objectDocCount: " + objectDocCount);

        usedMemory = MemoryUtil.usedMemory();

        maxHeap = MemoryUtil.maxHeap();;
        availableHeap = maxHeap - usedMemory;

        Execution.context().log().event(2,"DEBUG_MESSAGE","Max Heap: " + maxHeap + " Used Memeory: " +
                usedMemory +
                " Available Heap: " +
                availableHeap + " CONFIG RI MAX_MEMORY: " + MAX_MEMORY + " CURRENT_MAX_MEMORY: " +
                currentMaxMemorySetting);
        Execution.context().log().event(2,"DEBUG_MESSAGE",
                "requiredMemory: " + requiredMemory + " CURRENT_MAX_MEMORY: " + currentMaxMemorySetting);
        int k = 0;
        int directOffsetSize = Integer.MAX_VALUE;
        if (requiredMemory > currentMaxMemorySetting) {
            directOffsetSize = 1;
            // The non-empty counts are sorted ascending so that the largest entries can be removed
            // from the estimate first.
            int allOffsetCounts[] = new int[vectorCount];
            for (int i = 0; i < entryCount; i++) {
                if (objectCounts[i] != 0) {
                    allOffsetCounts[k++] = objectCounts[i];
                }
            }
            Arrays.sort(allOffsetCounts);
            i:
            for (int i = (vectorCount - 1); i >= 0; i--) {
                requiredMemory -= ((allOffsetCounts[i] * 8) + 20);
                if (requiredMemory < currentMaxMemorySetting) {
                    if (i > 0) {
                        directOffsetSize = allOffsetCounts[i - 1];
                    }
                    break i;
                }
            }
        }
        return directOffsetSize;
    }

    /**
     * Entry point. A ForwardPath failure is logged and returns -1. The paths are then loaded, and
     * the token, stem and concept passes run in order. Any pass returning -1 stops the run with
     * -1. Namespaces other than "FullText" finish with 1 before the block pass. A
     * TaskInterruptError from a pass propagates to the caller.
     */
    public int createReverse(TaskStatus status) {
        try {
            fp = new ForwardPath(indexerFlag, collectionName, baseDirectory);
        } catch (UnstructuredDataException ex) {
            Execution.context().log().event(0,"OBTAINING_FORWARD_INDEXES_FAILED", collectionName,namespace, ex);
            return -1;
        }
        try {
            pathCount = fp.getPathCount();
            paths = fp.getPaths();

            // Set here as well as at the start of each pass, so the path cursor is valid before
            // the first openNextForwardFiles call.
            currentPathIndex = pathCount - 1;

            Execution.context().log().event(2,"DEBUG_MESSAGE","Creating Reverse Token");
            int tokenEntryCount = createReverseCommon(1, status);
            if (tokenEntryCount == -1) {
                return -1;
            }

            Execution.context().log().event(2,"DEBUG_MESSAGE","Creating Reverse Stem");
            int stemEntryCount = createReverseCommon(2, status);
            if (stemEntryCount == -1) {
                return -1;
            }
            Execution.context().log().event(2,"DEBUG_MESSAGE","Creating Reverse Concept");
            int conceptEntryCount = createReverseCommon(3, status);
            if (conceptEntryCount == -1) {
                return -1;
            }

            if (namespace.compareTo("FullText") != 0) {
                return 1;
            }

            Execution.context().log().event(2,"DEBUG_MESSAGE","Creating Reverse Blocks");
            int blockEntryCount = createReverseCommon(4, status);
            if (blockEntryCount == -1) {
                return -1;
            }

        } finally
        {
        }
        return 1;
    }

    /**
     * Main Test Method
     */
    public static void main(String args[]) {

        // Obtains the string table service from ArchExecution.assureContext and logs it, ignoring
        // any failure. It then measures the wall-clock time around createReverse, called with a
        // fresh TaskStatus, and logs the difference in milliseconds.
        StringTableService stsLocal = null;

        CreateReverseIndex ori = null;

        try {
            stsLocal = ArchExecution.assureContext().stringtable();
            Execution.context().log().event(2,"DEBUG_MESSAGE","String Table " + stsLocal);
        } catch (Exception ex) {
        }

        if ((args.length > 0) && args[0].compareTo("REFERENCE") == 0) {
        }

        long startTime = System.currentTimeMillis();
        ori.createReverse(new TaskStatus());
        long endTime = System.currentTimeMillis();
        Execution.context().log().event(2,"DEBUG_MESSAGE","Total time in Milliseconds: " + (endTime - startTime));
    }
    
}
