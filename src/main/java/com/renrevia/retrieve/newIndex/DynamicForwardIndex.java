package com.renrevia.retrieve.newIndex;

import com.renrevia.config.Key;
import com.renrevia.content.CharacterEncoding;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.retrieve.index.AbstractDocumentStructure;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.stringtable.StringTableRWImpl;
import com.renrevia.util.io.CountingOutputStream;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Map;

import org.apache.commons.lang.SerializationUtils;

/**
 * Writes the forward index data files of a collection namespace, one document at a time.
 */
public class DynamicForwardIndex extends ForwardIndex {

    /**
     * URL and auxiliary info text is stored with this charset, so the byte lengths recorded in the
     * directory files are byte counts in this encoding, not character counts.
     */
    static final String DEFAULT_CHARSET = CharacterEncoding.UTF_8().getName();

    static {
        String rcsfile = new String("$Id: DynamicForwardIndex.java 61040 2014-05-16 11:47:00Z dev.user@example.com $");
    }

    // The following data files are written only in indexer role.

    DocumentDirectoryRecord DDR = new DocumentDirectoryRecord();
    DataOutputStream dosExtraDocData = null;
    DataOutputStream dosMetaInfo = null;
    DataOutputStream dosDocTypeInfo = null;
    DataOutputStream dosDocTimestamp = null;

    // the following fields denote if this instance of the run-time is
    // running in indexer role and/or crawler role.
    // An instance of the forward index is used in a number of places
    // varying from, indexer role to pseudo query role. This flag tells
    // us whether we are in indexer role or not.
    boolean indexerFlag = false;
    /**
     * Stored but never read in this class.
     */
    boolean distributed = false;

    DataOutputStream dosDD;             // Document Directory

    DataOutputStream dosToken;          // Token

    DataOutputStream dosStem;           // Stem

    DataOutputStream dosConcept;        // Concept

    DataOutputStream dosBlock;          // Blocks

    DataOutputStream dosURL;            // URLs
    DataOutputStream dosAuxInfo;        // Auxillary info
    DataOutputStream dosEmbedded;

    ObjectOutputStream oosDocStruct;  // Document structure
    CountingOutputStream cosDocStruct;

    // Data output streams for directory files that support the data files
    DataOutputStream dosURLDir;
    DataOutputStream dosAuxInfoDir;
    DataOutputStream dosEmbeddedDir;

    // Various counters
    int currentDocId;           // DocId being worked on
    /**
     * Running byte offsets into each data file; startDoc snapshots them and endDoc subtracts the
     * snapshot to get a document's length.
     */
    long currentTokenOffset;    // Upto this point in the token file
    long currentStemOffset;
    long currentConceptOffset;
    /**
     * For URL, aux info and embedded these count bytes of the directory files, 18 bytes per entry,
     * while the *SOffset fields below count bytes of the data files.
     */
    long currentURLOffset;
    long currentAuxInfoOffset;
    long currentEmbeddedOffset;

    long currentDocStructOffset;
    long currentBlockOffset;
    // Starting offsets for the current document
    long startToken;
    long startStem;
    long startConcept;
    long startURL;
    long startAuxInfo;
    long startEmbedded;
    long startDocStruct;
    long startBlock;

    // Used to write out counting streams
    long currentASOffset;           // Aux info data
    long currentUSOffset;           // URL data
    long currentESOffset;           // Embedded data


    /**
     * String table sizes at startDoc; ids at or above these were first seen in the current
     * document.
     */
    int stTokensMinId;          // Min id of new token gotten by current doc
    int stConceptsMinId;        // Min id of new concept gotten by current doc
    int stBlocksMinId;
    int stMulticapsMinId;

    /**
     * When true, writeDocEncoding uses the wider language layout selected by the
     * content.more-than-256languages setting.
     */
    private Boolean moreThan256Languages = false;

    public DynamicForwardIndex(String in_baseDirectory, String in_collectionName, String in_namespace, boolean fullFlag, boolean in_indexerFlag,
                               boolean in_distributed) {
        baseDirectory = new String(in_baseDirectory);
        collectionName = new String(in_collectionName);
        namespace = new String(in_namespace);

        this.indexerFlag = in_indexerFlag;
        distributed = in_distributed;

        ArchExecution context = ArchExecution.context();
        try {
            // A failure is only logged, so sts keeps whatever it held before.
            sts = context.stringtable();
        } catch (Exception ex) {
            context.log().logStackTrace(ex);
        }

        // -1 marks that no document has been started yet.
        currentDocId = -1;
        stTokens = new StringTableRWImpl();
        stConcepts = new StringTableRWImpl();
        stBlocks = new StringTableRWImpl();
        stMulticaps = new StringTableRWImpl();

        // Streams must be open before initializeMemoryBuffers and before any write call; if
        // opening fails the streams stay null and later writes fail inside their own catch blocks.
        openOutputFiles();

        initializeMemoryBuffers(true);
        try {
            // Any error reading the setting is logged and the default of false is kept.
            moreThan256Languages = Boolean.valueOf(Execution.context().config().get(new Key("content.more-than-256languages")).toString());
        } catch (Exception e) {
            Execution.context().log().logStackTrace(e);
        }
    }

    private void openOutputFiles() {
        try {
            String fileName = null;

            // Only the indexer role opens these streams; in other roles the related write methods
            // find null streams and only log the exception.
            if (indexerFlag) {
                /*
                * The following streams need to be created only if this instance of the DynamicForwardIndex is being used for an
                * indexing role.
                */
                // Create the stream to hold extra document data for a record, like # tokens and number of pages crawled etc
                fileName = IndexConstants.forwardExtraDocDataFileName(baseDirectory, collectionName);
                dosExtraDocData = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(fileName)), 8192));

                // Create the stream to hold the meta info of a record
                fileName = IndexConstants.forwardMetaInfoFileName(baseDirectory, collectionName);
                dosMetaInfo = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(fileName)), 8192));


                // Create the crawler index doc type file
                fileName = IndexConstants.forwardDocTypeInfoFileName(baseDirectory, collectionName, namespace);
                dosDocTypeInfo = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(fileName)), 8192));

                // Create the document timestamp file
                fileName = IndexConstants.forwardDocTimestampFileName(baseDirectory, collectionName, namespace);
                dosDocTimestamp = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(fileName)), 8192));

                // Create the Doc Structure file
                fileName = IndexConstants.forwardObjectDataFileName(baseDirectory, collectionName, namespace, "document_structure");
                cosDocStruct = new CountingOutputStream(new BufferedOutputStream(new FileOutputStream(new File(fileName)), 8192));
                // A leading placeholder byte array and int array are written so the first real
                // document structure never starts at offset 0, and the stream header is counted
                // before the first offset is taken.
                oosDocStruct = new ObjectOutputStream(cosDocStruct);
                oosDocStruct.writeObject(new byte[]{(byte) 0});
                oosDocStruct.writeObject(new int[]{0});
                oosDocStruct.flush();
                // Offsets are counted after the flush so they include the ObjectOutputStream
                // header and the placeholders.
                currentDocStructOffset = cosDocStruct.getBytesWritten();

                // Create blocks file
                fileName = IndexConstants.forwardObjectDataFileName(baseDirectory, collectionName, namespace, "block");
                dosBlock = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(fileName)), 8192));

            }
            fileName = IndexConstants.forwardDocumentDirectoryFileName(baseDirectory, collectionName, namespace);
            // Opening with FileOutputStream truncates any existing file, so building a new index
            // throws away the old forward index files.
            dosDD = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(fileName)), 8192));

            fileName = IndexConstants.forwardObjectDataFileName(baseDirectory, collectionName, namespace, "token");
            dosToken = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(fileName)), 8192));

            fileName = IndexConstants.forwardObjectDataFileName(baseDirectory, collectionName, namespace, "stem");
            dosStem = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(fileName)), 8192));


            fileName = IndexConstants.forwardObjectDataFileName(baseDirectory, collectionName, namespace, "concept");
            dosConcept = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(fileName)), 8192));

            fileName = IndexConstants.forwardObjectDataFileName(baseDirectory, collectionName, namespace, "url");
            dosURL = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(fileName)), 8192));

            fileName = IndexConstants.forwardObjectDataFileName(baseDirectory, collectionName, namespace, "auxillary_info");
            dosAuxInfo = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(fileName)), 8192));

            fileName = IndexConstants.forwardObjectDataFileName(baseDirectory, collectionName, namespace, "embedded");
            dosEmbedded = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(fileName)), 8192));

            fileName = IndexConstants.forwardObjectDirFileName(baseDirectory, collectionName, namespace, "auxillary_info");
            dosAuxInfoDir = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(fileName)), 8192));

            fileName = IndexConstants.forwardObjectDirFileName(baseDirectory, collectionName, namespace, "url");
            dosURLDir = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(fileName)), 8192));

            fileName = IndexConstants.forwardObjectDirFileName(baseDirectory, collectionName, namespace, "embedded");
            dosEmbeddedDir = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(fileName)), 8192));
        } catch (Exception ex) {
            Execution.context().log().logStackTrace(ex);
        }
    }

    public void startDoc(int docId) {
        // Must be called before the writes for a document and paired with endDoc, which turns the
        // offsets captured here into lengths.
        currentDocId = docId;

        startToken = currentTokenOffset;
        startStem = currentStemOffset;
        startConcept = currentConceptOffset;
        startURL = currentURLOffset;
        startAuxInfo = currentAuxInfoOffset;
        startEmbedded = currentEmbeddedOffset;
        startDocStruct = currentDocStructOffset;
        startBlock = currentBlockOffset;

        stTokensMinId = stTokens.size();
        stConceptsMinId = stConcepts.size();
        stBlocksMinId = stBlocks.size();
        stMulticapsMinId = stMulticaps.size();

        resetHasDoc();
    }

    public void endDoc() {
        // Lengths are cast to int, so one document whose data in a single file is longer than
        // Integer.MAX_VALUE bytes would wrap to a wrong length.
        DDR.SetValues(currentDocId, startToken, (int) (currentTokenOffset - startToken), startStem, (int) (currentStemOffset - startStem),
            startConcept, (int) (currentConceptOffset - startConcept), startURL, (int) (currentURLOffset - startURL), startAuxInfo,
            (int) (currentAuxInfoOffset - startAuxInfo), startEmbedded, (int) (currentEmbeddedOffset - startEmbedded), startDocStruct,
            (int) (currentDocStructOffset - startDocStruct), startBlock, (int) (currentBlockOffset - startBlock));
        // The return code is ignored, so a failed directory write goes unnoticed.
        DDR.writeRecord(dosDD);
    }

    public void writeDocEncoding(int docId, int contentSourceTypeId, int docTypeId, int languageId, int encodingId) {
        int encodedValue;
        if (moreThan256Languages) {
            // Wide layout: language from bit 22 up, source type from bit 16, doc type from bit 7,
            // encoding in the low 7 bits, with 127 meaning no encoding. Example: language 3,
            // source 1, doc type 2, encoding 5 gives 12582912 + 65536 + 256 + 5 = 12648709.
            encodedValue = (languageId << 22);
            encodedValue += (contentSourceTypeId << 16);
            encodedValue += (docTypeId << 7);
            // Fields are added, not masked, so a value too wide for its slot spills into the next
            // field.
            encodedValue += (encodingId >= 0) ? (encodingId) : (127);
        } else {
            // Narrow layout: language in the top 8 bits, source type from bit 18, doc type from
            // bit 8, encoding in the low 8 bits with 255 meaning none.
            encodedValue = (languageId << 24);
            encodedValue += (contentSourceTypeId << 18);
            encodedValue += (docTypeId << 8);
            encodedValue += (encodingId >= 0) ? (encodingId) : (255);
        }

        try {
            dosDocTypeInfo.writeInt(docId);
            dosDocTypeInfo.writeInt(encodedValue);
        } catch (Exception ex) {
            Execution.context().log().logStackTrace(ex);
        }
    }

    public void writeCollectionId(int collectionId) {
        String fileName = IndexConstants.forwardObjectDataFileName(baseDirectory, collectionName, namespace, "collectionId");
        try {
            // Creates and overwrites a separate one-int file on each call; any error, including an
            // unclosed stream, is dropped silently.
            DataOutputStream dos = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(new File(fileName)), 8192));
            dos.writeInt(collectionId);
            dos.close();

        } catch (Exception ex) {
        }
    }

    public void writeTimestamp(int docId, Timestamp ts) {
        try {
            // A null timestamp is stored as 0.
            long tsLong = (ts == null) ? 0 : ts.getTime();
            dosDocTimestamp.writeInt(docId);
            dosDocTimestamp.writeLong(tsLong);
        } catch (Exception ex) {
            Execution.context().log().logStackTrace(ex);
        }
    }

    public void writeExtraDocData(int docId, int dataSize, int tokenCount, String fetchURL, String displayURL) {
        try {
            dosExtraDocData.writeInt(docId);
            dosExtraDocData.writeInt(dataSize);
            dosExtraDocData.writeInt(tokenCount);
            // writeUTF throws for a null string or more than 65535 encoded bytes; the exception is
            // only logged, leaving a partial record.
            dosExtraDocData.writeUTF(fetchURL);
            dosExtraDocData.writeUTF(displayURL);
        } catch (Exception ex) {
            Execution.context().log().logStackTrace(ex);
        }
    }

    public void writeMetaInfo(int docId, String name, String content) {
        try {
            dosMetaInfo.writeInt(docId);
            dosMetaInfo.writeUTF(name);
            dosMetaInfo.writeUTF(content);
        } catch (Exception ex) {
            Execution.context().log().logStackTrace(ex);
        }
    }

    public void writeToken(String strOrigToken, int encodedLabelId, String sep, int scopeId, int start, boolean excerptOnly) {
        try {
            // Tokens are keyed lower case, so different casings share one token id.
            String strToken = strOrigToken.toLowerCase();
            int tokenId = stTokens.put(strToken);

            // Determine if there is a separator or not
            int sepId = 0;
            // Any non-empty separator counts as 1; the separator text itself is not stored.
            if ((sep != null) && (sep.compareTo("") != 0))
                sepId = 1;

            int encodedId = 0;
            // Label 4 marks a multicaps token, stored with its original case
            if (encodedLabelId == 4) {
                // The original-case form goes into its own table and is linked back to the
                // lower-case token id.
                int mcId = stMulticaps.put(strOrigToken);
                setMulticapXref(mcId, tokenId);
                encodedId = encodeTokenLabelSep(mcId, encodedLabelId, sepId, excerptOnly);
            } else {
                encodedId = encodeTokenLabelSep(tokenId, encodedLabelId, sepId, excerptOnly);
            }

            // Token id points to the id in the string table
            // Encoded id gives the string table id, the encoded label id and whether the token is followed
            // by a separator or not
            dosToken.writeInt(encodedId);
            // Each token entry is one 4-byte int.
            currentTokenOffset += 4;
            addTokenCount(tokenId, excerptOnly);
        } catch (Exception ex) {
            Execution.context().log().logStackTrace(ex);
        }
    }

    public void writeBlock(String strBlock, int start, int end) {
        try {
            String strToSave = strBlock;
            // Block names over 4096 characters are cut and tagged, so two long names sharing their
            // first 4096 characters get the same id.
            if (strToSave.length() > 4096) {
                strToSave = strToSave.substring(0, 4096) + " [truncated]";
                Execution.context().log().event(0, "FACET_NAME_TOO_LONG", strBlock, new Integer(strBlock.length()));
            } else if (strToSave.length() > 1024) {
                Execution.context().log().event(1, "LONG_FACET_NAME", strBlock, new Integer(strBlock.length()));
            }
            int blockId = stBlocks.put(strToSave);
            dosBlock.writeInt(blockId);

            // Write block id followed by start and end offset
            dosBlock.writeInt(start);
            dosBlock.writeInt(end);
            // Each block entry is three 4-byte ints, 12 bytes.
            currentBlockOffset += 12;
            addBlockCount(blockId);
        } catch (Exception ex) {
            Execution.context().log().logStackTrace(ex);
        }
    }

    public void writeStem(String strStem, int scopeId, int start) {
        try {
            // Stems share the token string table, so a stem and an equal token get the same id.
            int stemId = stTokens.put(strStem);
            // Start is passed as the end too; stems are recorded as a single position.
            int encodedStartLength = encodeScopeStartEnd(scopeId, start, start);
            dosStem.writeInt(stemId);
            dosStem.writeInt(encodedStartLength);
            // Each stem or concept entry is two 4-byte ints, 8 bytes.
            currentStemOffset += 8;
            addStemCount(stemId);
        } catch (Exception ex) {
            Execution.context().log().logStackTrace(ex);
        }
    }

    public void writeConcept(String strConcept, int scopeId, int start, int end) {
        try {
            int conceptId = stConcepts.put(strConcept);
            int encodedStartLength = encodeScopeStartEnd(scopeId, start, end);
            dosConcept.writeInt(conceptId);
            dosConcept.writeInt(encodedStartLength);
            currentConceptOffset += 8;
            addConceptCount(conceptId);
        } catch (Exception ex) {
            Execution.context().log().logStackTrace(ex);
        }
    }


    /**
     * Writes a url to the url data file and its entry to the url directory file.
     *
     * @param strURL the url to write.
     * @param start  start position of the url.
     * @param end    end position of the url.
     */
    public void writeURL(String strURL, int start, int end) {
        try {
            byte[] bytes = strURL.getBytes(DEFAULT_CHARSET);
            int length = bytes.length;
            // Write out the directory information first
            dosURLDir.writeInt(start);
            dosURLDir.writeInt(end);
            dosURLDir.writeLong(currentUSOffset);
            // The length is cast to short, so URLs over 32767 bytes get a wrong, even negative,
            // stored length.
            dosURLDir.writeShort((short) length);

            // Update the offset to the directory file
            currentURLOffset += (4 + 4 + 8 + 2);

            // Write out the file information
            dosURL.write(bytes, 0, length);

            // Update the offset for the index
            currentUSOffset += length;
        } catch (Exception ex) {
            Execution.context().log().logStackTrace(ex);
        }
    }


    public void writeAuxInfo(String strAuxInfo, int start, int end) {
        try {
            byte[] bytes = strAuxInfo.getBytes(DEFAULT_CHARSET);
            int length = bytes.length;
            // Write out the directory information first
            dosAuxInfoDir.writeInt(start);
            dosAuxInfoDir.writeInt(end);
            dosAuxInfoDir.writeLong(currentASOffset);
            // The same short cast applies; aux info over 32767 bytes is stored with a wrong
            // length.
            dosAuxInfoDir.writeShort((short) length);

            // Update the offset to the directory file
            currentAuxInfoOffset += (4 + 4 + 8 + 2);

            // Write out the file information
            dosAuxInfo.write(bytes, 0, length);

            // Update the offset for the index
            currentASOffset += length;
        } catch (Exception ex) {
            Execution.context().log().logStackTrace(ex);
        }
    }


    public void writeEmbedded(int start, int end, Map data) {

        // The map must be Serializable or the cast throws; this method does not catch that.
        byte[] sdata = SerializationUtils.serialize((Serializable) data);
        int length = sdata.length;
        // The length is stored as a short in the directory file
        if (length <= 32767) {
            try {
                // Write out the directory information first
                dosEmbeddedDir.writeInt(start);
                dosEmbeddedDir.writeInt(end);
                dosEmbeddedDir.writeLong(currentESOffset);
                dosEmbeddedDir.writeShort(length);
                currentEmbeddedOffset += (4 + 4 + 8 + 2);
                dosEmbedded.write(sdata);
                currentESOffset += length;
            } catch (Exception ex) {
                System.err.println("Unable to write to embedded.");
                Execution.context().log().logStackTrace(ex);
            }
        } else {
            // Oversized data is skipped with no directory entry, so the document simply has fewer
            // embedded entries.
            System.err.println("Unable to write embedded, data too long -- " + length);
        }


    }

    public void writeDocStruct(AbstractDocumentStructure ds) throws IndexException {
        try {
            // The offset before the write is taken but not used; startDoc already captured the
            // document's start.
            long start = cosDocStruct.getBytesWritten();
            ds.writeCacheData(oosDocStruct);
            oosDocStruct.flush();
            // The new offset includes everything ObjectOutputStream has passed to the counting
            // stream, flushed above so buffered bytes are counted.
            currentDocStructOffset = cosDocStruct.getBytesWritten();
        } catch (IOException ex) {
            throw new IndexException("WRITE_DOC_STRUCT_ERROR", ex);
        }
    }

    public void runDown() {
        // Memory buffers are saved before the streams close.
        saveMemoryBuffers();
        try {
            /*
             * The following streams are closed in either indexer role or crawler role
             */
            dosDD.close();
            // If one close throws, the streams after it stay open.
            dosToken.close();
            dosStem.close();
            dosConcept.close();

            dosURL.close();
            dosAuxInfo.close();
            dosEmbedded.close();

            dosURLDir.close();
            dosAuxInfoDir.close();
            dosEmbeddedDir.close();

            /*
             * If we are running in indexer role, do the following
             */
            if (indexerFlag) {
                // Close the Doc Structure
                oosDocStruct.close();
                // Close the crawler doc type file
                dosDocTypeInfo.close();
                // Close the document timestamp file
                dosDocTimestamp.close();
                // Close the blocks file
                dosBlock.close();
                dosMetaInfo.close();
                dosExtraDocData.close();
            }
        } catch (Exception ex) {
            Execution.context().log().logStackTrace(ex);
        }
    }

    public int getNewTokenCount() {
        // Number of tokens first seen since the last startDoc.
        return stTokens.size() - stTokensMinId;
    }

    public int getTokenCount() {
        return stTokens.size();
    }
}
