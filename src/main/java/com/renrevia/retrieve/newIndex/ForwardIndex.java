/*
 * Accumulates per-id statistics for tokens, stems, concepts and blocks while documents are
 * processed, saves them with their local string tables to files under a base directory, and later
 * remaps the local ids to ids in the global string table service. Callers feed each occurrence
 * through the add*Count methods, call resetHasDoc between documents so the per-document counts
 * stay per document, then call saveMemoryBuffers. Afterwards createStringTableMapping, run once
 * per object number, writes a local-to-global id mapping and, through createFinalCountFile,
 * rewrites the count files keyed by global id. Every file written or read here starts with an int
 * count n followed by entries for indices 1 to n-1, so index 0 is never stored and reads back as
 * 0. The static encode and decode helpers pack scope spans and token attributes into single ints.
 */
package com.renrevia.retrieve.newIndex;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableRWImpl;
import com.renrevia.stringtable.StringTableService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

public class ForwardIndex {
    static {
        String version = new String("$Id: ForwardIndex.java 42649 2012-06-18 16:26:55Z dev.user@build.example $");
    }

    ForwardIndex() {

    }

    /**
     * fullFlag and debugFlag are not read here; the three strings are copied into the fields that
     * name the files.
     */
    public ForwardIndex(String in_baseDirectory, String in_collectionName,
                        String in_namespace, boolean fullFlag, boolean debugFlag) {
        baseDirectory = new String(in_baseDirectory);
        collectionName = new String(in_collectionName);
        namespace = new String(in_namespace);

        try {
            // On failure the error is logged and sts stays null, so construction still completes.
            sts = ArchExecution.context().stringtable();
        } catch (Exception ex) {
            System.err.println("STS Exception " + ex);
            Execution.context().log().logStackTrace(ex);
        }
        // With false, initializeMemoryBuffers loads existing count files from baseDirectory and
        // creates empty string tables, so those files must already exist.
        initializeMemoryBuffers(false);
    }


    ///////////////////////////////////////////////////////////////////////////
    // STR MAP METHODS
    public void saveMemoryBuffers() {
        // String tables go first, and their sizes set the length of each count file below: counts
        // past a table's size are dropped and missing ones are written as 0. Stem counts use the
        // token table's size because stems share the token id space.
        writeOutStringTable("token", stTokens);
        writeOutStringTable("concept", stConcepts);
        writeOutStringTable("multicap", stMulticaps);
        writeOutStringTable("block", stBlocks);

        try {
            writeOutCountArray("token", tokenCounts, stTokens.size());
            writeOutCountArray("stem", stemCounts, stTokens.size());
            writeOutCountArray("concept", conceptCounts, stConcepts.size());
            writeOutCountArray("block", blockCounts, stBlocks.size());
            writeOutCountArray("token_doc", tokenDocCounts, stTokens.size());
            writeOutCountArray("stem_doc", stemDocCounts, stTokens.size());
            writeOutCountArray("concept_doc", conceptDocCounts, stConcepts.size());
            writeOutCountArray("block_doc", blockDocCounts, stBlocks.size());
            writeOutXMappingArray("multicap", multicapXref, stMulticaps.size());
        } catch (Exception ex) {
            System.err.println("STS Exception" + ex);
            Execution.context().log().logStackTrace(ex);
        }
    }

    /**
     * The true branch allocates zeroed arrays of 200000 entries and leaves the string-table fields
     * as they were. The false branch reads counts from disk and replaces all four string tables
     * with new empty ones. In both branches the per-document flag arrays start all false.
     */
    public void initializeMemoryBuffers(boolean readCounts) {
        multicapXref = new int[200000];
        if (readCounts) {
            tokenCounts = new int[200000];
            stemCounts = new int[200000];
            conceptCounts = new int[200000];
            blockCounts = new int[200000];
            tokenDocCounts = new int[200000];
            stemDocCounts = new int[200000];
            conceptDocCounts = new int[200000];
            blockDocCounts = new int[200000];
            docHasTokens = new boolean[200000];
            docHasStems = new boolean[200000];
            docHasConcepts = new boolean[200000];
            docHasBlocks = new boolean[200000];
            tokenCount = 0;
            stemCount = 0;
            conceptCount = 0;
            blockCount = 0;
        } else {
            // readInCountArray returns null when a file can't be read, and the length reads below
            // then throw NullPointerException.
            tokenCounts = readInCountArray(baseDirectory, "token");
            stemCounts = readInCountArray(baseDirectory, "stem");
            conceptCounts = readInCountArray(baseDirectory, "concept");
            blockCounts = readInCountArray(baseDirectory, "block");
            tokenDocCounts = readInCountArray(baseDirectory, "token_doc");
            stemDocCounts = readInCountArray(baseDirectory, "stem_doc");
            conceptDocCounts = readInCountArray(baseDirectory, "concept_doc");
            blockDocCounts = readInCountArray(baseDirectory, "block_doc");
            docHasTokens = new boolean[200000];
            docHasStems = new boolean[200000];
            docHasConcepts = new boolean[200000];
            docHasBlocks = new boolean[200000];
            // These totals are the loaded array lengths, which equal the count written in each
            // file's header.
            tokenCount = tokenCounts.length;
            stemCount = stemCounts.length;
            conceptCount = conceptCounts.length;
            blockCount = blockCounts.length;
            stTokens = new StringTableRWImpl();
            stConcepts = new StringTableRWImpl();
            stBlocks = new StringTableRWImpl();
            stMulticaps = new StringTableRWImpl();
        }
    }

    /**
     * Must run before each new document; otherwise an id already flagged in an earlier document
     * would not raise its document count again.
     */
    public void resetHasDoc() {
        Arrays.fill(docHasTokens, false);
        Arrays.fill(docHasStems, false);
        Arrays.fill(docHasConcepts, false);
        Arrays.fill(docHasBlocks, false);
    }

    /**
     * Grows the three token arrays together so all are long enough for tokenId. Each call raises
     * the occurrence count, but the document count rises only the first time the id is seen since
     * resetHasDoc, and excerpt-only occurrences never count or flag the document. Example: token 7
     * seen three times in one document gives tokenCounts[7] += 3 and tokenDocCounts[7] += 1.
     */
    public void addTokenCount(int tokenId, boolean excerptOnly) {
        if (tokenCounts.length <= tokenId) {
            int[] newArray = resize(tokenCounts, tokenId);
            if (newArray == null)
                throw new RenreviaRuntimeException("FORWARD_INDEX_OUT_OF_BOUNDS_TOKEN", new Object[]{String.valueOf(tokenId)});
            tokenCounts = newArray;
            newArray = resize(tokenDocCounts, tokenId);
            if (newArray == null)
                throw new RenreviaRuntimeException("FORWARD_INDEX_OUT_OF_BOUNDS_TOKEN", new Object[]{String.valueOf(tokenId)});
            tokenDocCounts = newArray;
            boolean[] bArray = resize(docHasTokens, tokenId);
            if (bArray == null)
                throw new RenreviaRuntimeException("FORWARD_INDEX_OUT_OF_BOUNDS_TOKEN", new Object[]{String.valueOf(tokenId)});
            docHasTokens = bArray;
        }
        tokenCounts[tokenId]++;
        if (!docHasTokens[tokenId] && !excerptOnly) {
            tokenDocCounts[tokenId]++;
            docHasTokens[tokenId] = true;
        }
    }

    /**
     * Same pattern as addTokenCount, with no excerpt case: every first occurrence per document
     * raises the stem's document count.
     */
    public void addStemCount(int stemId) {
        if (stemCounts.length <= stemId) {
            int[] newArray = resize(stemCounts, stemId);
            if (newArray == null)
                throw new RenreviaRuntimeException("FORWARD_INDEX_OUT_OF_BOUNDS_STEM", new Object[]{String.valueOf(stemId)});
            stemCounts = newArray;
            newArray = resize(stemDocCounts, stemId);
            if (newArray == null)
                throw new RenreviaRuntimeException("FORWARD_INDEX_OUT_OF_BOUNDS_TOKEN", new Object[]{String.valueOf(stemId)});
            stemDocCounts = newArray;
            boolean[] bArray = resize(docHasStems, stemId);
            if (bArray == null)
                throw new RenreviaRuntimeException("FORWARD_INDEX_OUT_OF_BOUNDS_TOKEN", new Object[]{String.valueOf(stemId)});
            docHasStems = bArray;
        }
        stemCounts[stemId]++;
        if (!docHasStems[stemId]) {
            stemDocCounts[stemId]++;
            docHasStems[stemId] = true;
        }
    }

    public void addConceptCount(int conceptId) {
        if (conceptCounts.length <= conceptId) {
            int[] newArray = resize(conceptCounts, conceptId);
            if (newArray == null)
                throw new RenreviaRuntimeException("FORWARD_INDEX_OUT_OF_BOUNDS_TOKEN", new Object[]{String.valueOf(conceptId)});
            conceptCounts = newArray;
            newArray = resize(conceptDocCounts, conceptId);
            if (newArray == null)
                throw new RenreviaRuntimeException("FORWARD_INDEX_OUT_OF_BOUNDS_TOKEN", new Object[]{String.valueOf(conceptId)});
            conceptDocCounts = newArray;
            boolean[] bArray = resize(docHasConcepts, conceptId);
            if (bArray == null)
                throw new RenreviaRuntimeException("FORWARD_INDEX_OUT_OF_BOUNDS_TOKEN", new Object[]{String.valueOf(conceptId)});
            docHasConcepts = bArray;
        }
        conceptCounts[conceptId]++;
        if (!docHasConcepts[conceptId]) {
            conceptDocCounts[conceptId]++;
            docHasConcepts[conceptId] = true;
        }
    }

    public void addBlockCount(int blockId) {
        if (blockCounts.length <= blockId) {
            int[] newArray = resize(blockCounts, blockId);
            if (newArray == null)
                throw new RenreviaRuntimeException("FORWARD_INDEX_OUT_OF_BOUNDS_TOKEN", new Object[]{String.valueOf(blockId)});
            blockCounts = newArray;
            newArray = resize(blockDocCounts, blockId);
            if (newArray == null)
                throw new RenreviaRuntimeException("FORWARD_INDEX_OUT_OF_BOUNDS_TOKEN", new Object[]{String.valueOf(blockId)});
            blockDocCounts = newArray;
            boolean[] bArray = resize(docHasBlocks, blockId);
            if (bArray == null)
                throw new RenreviaRuntimeException("FORWARD_INDEX_OUT_OF_BOUNDS_TOKEN", new Object[]{String.valueOf(blockId)});
            docHasBlocks = bArray;
        }
        blockCounts[blockId]++;
        if (!docHasBlocks[blockId]) {
            blockDocCounts[blockId]++;
            docHasBlocks[blockId] = true;
        }
    }

    /**
     * Records which token id a multicap local id maps to; a later call with the same mcId
     * overwrites the earlier value. The array grows as needed and is saved by
     * writeOutXMappingArray.
     */
    public void setMulticapXref(int mcId, int tokenId) {
        if (multicapXref.length <= mcId) {
            int[] newArray = resize(multicapXref, mcId);
            if (newArray == null)
                throw new RenreviaRuntimeException("FORWARD_INDEX_OUT_OF_BOUNDS_MULTICAPS", new Object[]{String.valueOf(mcId)});
            multicapXref = newArray;
        }
        multicapXref[mcId] = tokenId;
    }

    /**
     * The new length is the larger of the current length and boundary, plus 10000, so index
     * boundary is always in range. Example: length 200000 and boundary 250000 give 260000.
     * Existing entries are copied and the rest start at 0.
     */
    public int[] resize(int[] array, int boundary) {
        int len = (array.length <= boundary) ? boundary : array.length;
        int size = len + 10000;

        // An int sum past Integer.MAX_VALUE wraps negative, which the size < 0 test catches;
        // callers turn the null into a RenreviaRuntimeException.
        if (size > Integer.MAX_VALUE || size < 0)
            return null;

        int[] newArray = new int[size];
        System.arraycopy(array, 0, newArray, 0, array.length);
        return newArray;
    }

    /**
     * Boolean twin of the int resize with the same growth rule; new flags start false.
     */
    public boolean[] resize(boolean[] array, int boundary) {
        int len = (array.length <= boundary) ? boundary : array.length;
        int size = len + 10000;

        if (size > Integer.MAX_VALUE || size < 0)
            return null;

        boolean[] newArray = new boolean[size];
        System.arraycopy(array, 0, newArray, 0, array.length);
        return newArray;
    }

    /////////////////////////////////////////////////////////////////////////////
    // FILE I/O METHODS
    public void writeOutStringTable(String objectName, StringTable st) {
        // The header holds st.size(), but only entries 1 to size-1 are written, matching the loops
        // in readInStringTable and createStringTableMapping.
        int count = st.size();

        DataOutputStream dosST = null;
        String fileName = IndexConstants.forwardObjectStringTableFileName(baseDirectory, objectName);
        String tokenValue = null;
        try {
            dosST = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(fileName)), 8192));
            dosST.writeInt(count);
            for (int i = 1; i < count; i++) {
                tokenValue = st.get(i);
                dosST.writeUTF(tokenValue);

            }
            dosST.close();
        } catch (Exception ex) {
            // tokenValue holds the last string fetched, which helps locate the entry that failed
            // to write.
            System.err.println("WRITING TOKEN " + tokenValue);
            Execution.context().log().logStackTrace(ex);
        }
    }

    /**
     * Writes size as the header, then entries 1 to size-1, padding with 0 where countArray is
     * shorter. Example: size 5 with an array of length 3 writes a[1], a[2], 0, 0. Failures are
     * logged and not rethrown.
     */
    public void writeOutCountArray(String objectName, int[] countArray, int size) {

        DataOutputStream dosCount = null;
        String fileName = null;
        fileName = IndexConstants.forwardObjectLocalCountFileName(baseDirectory, objectName);

        try {
            dosCount = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(fileName)), 8192));
            dosCount.writeInt(size);
            int countSize = countArray.length;
            for (int i = 1; i < size; i++) {
                if (i < countSize) {
                    dosCount.writeInt(countArray[i]);
                } else {
                    dosCount.writeInt(0);
                }
            }
            dosCount.close();
        } catch (Exception ex) {
            Execution.context().log().logStackTrace(ex);
        }
    }

    public void writeOutXMappingArray(String objectName, int[] mapArray, int size) {

        DataOutputStream docMap = null;
        String fileName = null;
        // The file name depends only on baseDirectory; it is the same file readInMulticapXref
        // opens.
        fileName = IndexConstants.forwardObjectXrefFileName(baseDirectory);

        try {
            docMap = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(fileName)), 8192));
            docMap.writeInt(size);
            // Requires mapArray.length >= size; a shorter array throws
            // ArrayIndexOutOfBoundsException, which the catch logs.
            for (int i = 1; i < size; i++) {
                docMap.writeInt(mapArray[i]);
            }
            docMap.close();
        } catch (Exception ex) {
            Execution.context().log().logStackTrace(ex);
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // STATIC METHODS
    public static void createStringTableMapping(String base, int objNo) {
        String fileName;
        String outFileName;
        DataInputStream disST;
        DataOutputStream dosMap;
        int entryStringCount;
        String stringTableName = null;
        String objectName = null;
        int newId;
        int[] targetArray = null;

        if (objNo == 2) {
            return;
        }
        StringTableService localSts = null;
        try {
            // A failure here leaves localSts null, so the put calls below fail and are logged by
            // the outer catch.
            localSts = ArchExecution.context().stringtable();
        } catch (Exception ex) {
            Execution.context().log().logStackTrace(ex);
        }
        switch (objNo) {
            case 1:
                stringTableName = "TOKEN";
                objectName = "token";
                break;
            case 3:
                stringTableName = "CONCEPT";
                objectName = "concept";
                break;
            case 4:
                stringTableName = "BLOCK";
                objectName = "block";
                break;
            case 5:
                stringTableName = "MULTICAP";
                objectName = "multicap";
                break;
        }

        // Open the string table file for reading and the mapping file for writing.
        /////////////////////////////////////////////////
        fileName = IndexConstants.forwardObjectStringTableFileName(base, objectName);
        outFileName = IndexConstants.forwardObjectMappingFileName(base, objectName);
        try {
            disST = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName)), 8192));

            dosMap = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(outFileName)), 8192));
            entryStringCount = disST.readInt();
            dosMap.writeInt(entryStringCount);
            // targetArray is indexed by local id; index 0 is never read from the file and stays 0.
            targetArray = new int[entryStringCount];

            // Go thru the strings and add to global string table
            /////////////////////////////////////////////////////
            for (int i = 1; i < entryStringCount; i++) {
                String entry = disST.readUTF();
                // valueOf needs the exact enum constant name, hence the upper-case table names
                // chosen above.
                newId = localSts.put(entry, StringTable.TableType.valueOf(stringTableName));
                targetArray[i] = newId;
                dosMap.writeInt(newId);
            }
            disST.close();
            dosMap.close();
        } catch (Exception ex) {
            Execution.context().log().logStackTrace(ex);
        }
        // Token mapping rewrites both token and stem counts, each in plain and _doc form. Multicap
        // (5) has no count files, so it only gets the mapping file.
        switch (objNo) {
            case 1:
                createFinalCountFile(base, 1, targetArray, "");
                createFinalCountFile(base, 2, targetArray, "");
                createFinalCountFile(base, 1, targetArray, "_doc");
                createFinalCountFile(base, 2, targetArray, "_doc");
                break;
            case 3:
                createFinalCountFile(base, 3, targetArray, "");
                createFinalCountFile(base, 3, targetArray, "_doc");
                break;
            case 4:
                createFinalCountFile(base, 4, targetArray, "");
                createFinalCountFile(base, 4, targetArray, "_doc");
                break;
        }
    }

    /**
     * Scatters local counts into an array sized by the global table: finalCounts[mappingArray[i]]
     * = localCount[i]. Example: mapping[3] = 42 and local count[3] = 5 give finalCounts[42] = 5.
     * Every mapped id must be below the global size, and the local count array must be at least as
     * long as the mapping; both hold when the table and count files came from the same
     * saveMemoryBuffers call, since they share a header size. Global ids with no local entry stay
     * 0.
     */
    public static void createFinalCountFile(String base, int objNo, int[] mappingArray, String docSuffix) {
        String objectName = null;
        int stringTableSize = 0;
        StringTableService localSts = null;
        try {
            localSts = ArchExecution.context().stringtable();
        } catch (Exception ex) {
            Execution.context().log().logStackTrace(ex);
        }
        switch (objNo) {
            case 1:
                try {
                    // Read after createStringTableMapping has added this object's strings, so the
                    // size covers the ids just issued.
                    stringTableSize = localSts.size(StringTable.TableType.TOKEN);
                } catch (Exception ex) {
                    Execution.context().log().logStackTrace(ex);
                }
                objectName = "token";
                break;
            case 2:
                try {
                    stringTableSize = localSts.size(StringTable.TableType.TOKEN);
                } catch (Exception ex) {
                    Execution.context().log().logStackTrace(ex);
                }
                objectName = "stem";
                break;
            case 3:
                try {
                    stringTableSize = localSts.size(StringTable.TableType.CONCEPT);
                } catch (Exception ex) {
                    Execution.context().log().logStackTrace(ex);
                }
                objectName = "concept";
                break;
            case 4:
                try {
                    stringTableSize = localSts.size(StringTable.TableType.BLOCK);
                } catch (Exception ex) {
                    Execution.context().log().logStackTrace(ex);
                }
                objectName = "block";
                break;
        }
        // docSuffix picks the file, for example "token" or "token_doc"; stem (objNo 2) uses the
        // token mapping.
        int[] localCountArray = readInCountArray(base, objectName + docSuffix);
        int mappingSize = mappingArray.length;
        int[] finalCounts = new int[stringTableSize];
        for (int i = 1; i < mappingSize; i++) {
            finalCounts[mappingArray[i]] = localCountArray[i];
        }
        // Write out the results
        ////////////////////////
        try {
            // The final file comes from forwardObjectCountFileName, so the local count file that
            // was read stays in place.
            String fileName = IndexConstants.forwardObjectCountFileName(base, objectName + docSuffix);
            DataOutputStream dosCount = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(fileName)), 8192));
            dosCount.writeInt(stringTableSize);
            for (int i = 1; i < stringTableSize; i++) {
                dosCount.writeInt(finalCounts[i]);
            }
            dosCount.close();
        } catch (Exception ex) {
            Execution.context().log().logStackTrace(ex);
        }

    }


    /**
     * Objects 1 and 2 both read the token mapping. Returns an array indexed by local id holding
     * global ids, or null if the file can't be opened.
     */
    public static int[] readInStringTableMapping(String currentPath, int objNo) {
        String fileName;
        DataInputStream disMap;
        String objectName = null;
        int[] targetArray = null;

        // Choose which object's mapping file to open
        //////////////////////////////////////////////
        switch (objNo) {
            case 1:
            case 2:
                objectName = "token";
                break;
            case 3:
                objectName = "concept";
                break;
            case 4:
                objectName = "block";
                break;
            case 5:
                objectName = "multicap";
                break;
        }

        // Open the mapping file for reading.
        /////////////////////////////////////////////////
        fileName = IndexConstants.forwardObjectMappingFileName(currentPath, objectName);
        try {
            disMap = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName)), 8192));
            int count = disMap.readInt();
            targetArray = new int[count];
            for (int i = 1; i < count; i++) {
                targetArray[i] = disMap.readInt();
            }
            disMap.close();
        } catch (Exception ex) {
            Execution.context().log().logStackTrace(ex);
        }
        return targetArray;
    }

    /**
     * Returns the multicap-to-token-id array saved by writeOutXMappingArray, indexed by multicap
     * local id, or null if the file can't be opened.
     */
    public static int[] readInMulticapXref(String currentPath) {
        String fileName;
        DataInputStream disMap;
        int[] targetArray = null;
        fileName = IndexConstants.forwardObjectXrefFileName(currentPath);
        try {
            disMap = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName)), 8192));
            int count = disMap.readInt();
            targetArray = new int[count];
            for (int i = 1; i < count; i++) {
                targetArray[i] = disMap.readInt();
            }
            disMap.close();
        } catch (Exception ex) {
            Execution.context().log().logStackTrace(ex);
        }
        return targetArray;
    }

    /**
     * Strings are put back in file order; entry 0 was never written, so the loop starts at 1 and
     * reads count - 1 strings.
     */
    public void readInStringTable(String objectName, StringTable st) {
        DataInputStream disST = null;
        String fileName = IndexConstants.forwardObjectStringTableFileName(baseDirectory, objectName);
        try {
            disST = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName)), 8192));

            int count = disST.readInt();
            for (int i = 1; i < count; i++) {
                String tokenValue = disST.readUTF();
                st.put(tokenValue);
            }
            disST.close();
        } catch (Exception ex) {
            System.err.println("error reading string table " + fileName);
            Execution.context().log().logStackTrace(ex);
        }
    }

    /**
     * Exceptions are dropped without logging: the result is null if the file can't be opened or
     * its header read, and partly filled if a later read fails.
     */
    public static int[] readInCountArray(String base, String objectName) {
        int entryCount = 0;
        String fileName = null;
        fileName = IndexConstants.forwardObjectLocalCountFileName(base, objectName);

        int[] returnArray = null;
        try {
            DataInputStream disCount = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName)), 8192));
            entryCount = disCount.readInt();
            returnArray = new int[entryCount];
            for (int i = 1; i < entryCount; i++) {
                returnArray[i] = disCount.readInt();
            }
            disCount.close();
        } catch (Exception ex) {
        }
        return returnArray;
    }

    // Start goes in the upper bits, the length (at most 15) in the low 4 bits.
    public static int encodeScopeStartEnd(int scopeId, int start, int end) {
        int length = end - start + 1;
        if (length > 15) {
            System.err.println("Truncating Concept Length to 15");
            length = 15;
        }
        int returnValue = (start << 4) | length;
        return returnValue;
    }

    /**
     * For 1604 this sets info[1] = 100 and info[2] = 4 + 100 - 1 = 103. The shift is signed, so a
     * negative encoded value gives a negative start.
     */
    public static void decodeScopeStartEnd(int encodedValue, int[] info) {
        info[0] = 0;
        info[1] = encodedValue >> 4;
        info[2] = (encodedValue & 0xf) + info[1] - 1;
    }

    // Bits 0-23 hold the token id, bits 24-27 the label, bits 28 and up the separator, bit 30 the excerpt flag.
    public static int encodeTokenLabelSep(int tokenId, int encodedlabelId, int sepId, boolean excerptOnly) {
        // Example: tokenId 5, label 1, sep 2 and excerptOnly give 0x20000000 | 0x1000000 | 5 |
        // 0x40000000 = 0x61000005. tokenId must be below 2^24 and the label below 16, or they
        // spill into the next field.
        int rc = (sepId << 28)
                | (encodedlabelId << 24)
                | tokenId;
        if (excerptOnly) {
            return rc | 0x40000000;
        }
        return rc;
    }

    public static void decodeTokenLabelSep(int encodedValue, int[] info) {
        info[0] = encodedValue & 0xffffff;
        // Only bits 28 and 29 are kept, so sep values 0 to 3 decode unchanged. For 0x61000005 this
        // gives 2.
        info[1] = (encodedValue & 0x30000000) >> 28;
        info[2] = (encodedValue & 0xf000000) >> 24;
        // The excerpt bit is masked and shifted by 28, so a set flag reads back as 4 and a clear
        // one as 0; for 0x61000005, info[0] = 5 and info[2] = 1.
        info[3] = (encodedValue & 0x40000000) >> 28;
    }

    /**
     * The comparison is exact and case-sensitive. The codes 1, 2 and 4 are distinct bits that fit
     * the 4-bit label field of encodeTokenLabelSep, and unknown labels give 0. A null label throws
     * NullPointerException.
     */
    public static int encodeLabel(String strLabel) {
        if (strLabel.compareTo("CAPITALIZED") == 0) {
            return 1;
        } else if (strLabel.compareTo("ALLCAPS") == 0) {
            return 2;
        } else if (strLabel.compareTo("MULTICAPS") == 0) {
            return 4;
        }
        return 0;
    }

    public static void main(String[] args) {
    }

    // VARIABLES
    ////////////
    public String baseDirectory;
    public String collectionName;
    public String namespace;
    public StringTableService sts;
    /**
     * Local string tables, one per object kind, whose ids index the count arrays; the false branch
     * of initializeMemoryBuffers recreates them empty.
     */
    public StringTable stTokens;
    public StringTable stConcepts;
    public StringTable stMulticaps;
    public StringTable stBlocks;

    /**
     * Multicap local id to token id, filled by setMulticapXref and saved by writeOutXMappingArray.
     */
    int[] multicapXref = null;
    /**
     * Occurrence totals indexed by local id, grown on demand by the add*Count methods.
     */
    int[] tokenCounts;
    int[] stemCounts;
    int[] conceptCounts;
    int[] blockCounts;

    /**
     * Set to the loaded array lengths, or to 0 when fresh arrays are allocated.
     */
    int tokenCount;
    int stemCount;
    int conceptCount;
    int blockCount;

    /**
     * Per-document seen flags, one per local id, cleared by resetHasDoc so each id counts at most
     * once per document.
     */
    boolean[] docHasTokens;
    boolean[] docHasStems;
    boolean[] docHasConcepts;
    boolean[] docHasBlocks;

    /**
     * Number of documents in which each local id occurred, raised only on the first occurrence
     * after each resetHasDoc.
     */
    int[] tokenDocCounts;
    int[] stemDocCounts;
    int[] conceptDocCounts;
    int[] blockDocCounts;
}
