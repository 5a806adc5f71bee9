/*
 * Dumps a collection's on-disk forward index as XML-like text so its contents can be inspected.
 * The dumps cover string tables with per-entry counts, reference records, the collection id,
 * deleted documents, meta info, string mappings, document structures, URL and auxiliary spans, the
 * document directory and token-by-token rebuilds of documents. Most methods build a StringBuffer
 * and return it, while a few print straight to System.err. The per-document methods first find the
 * document's DocumentDirectoryRecord with getDocumentDirectoryRecord and then seek to the offsets
 * it holds in separate object data files. Read errors usually end a loop or are swallowed, so a
 * dump returns whatever it gathered up to that point. main resolves the base directory through the
 * revision manager and then runs a fixed sequence of dumps.
 */
package com.renrevia.retrieve.newIndex;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.retrieve.index.AbstractDocumentStructure;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.revision.RevisionManager;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTable.TableType;
import com.renrevia.stringtable.StringTableRWImpl;
import com.renrevia.stringtable.StringTableService;
import com.renrevia.util.io.ClearableBufferedInputStream;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.xml.XMLUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;

/**
 * Every member is static, so the dump methods are called on the class and share nothing but the
 * sts field.
 */
public class dbxForwardIndex
{
    static
        {
            String SVN_ID = new String("$Id: dbxForwardIndex.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $");
        }

    /**
     * Shared string table service that main fills from the execution context; it stays null until
     * main runs, or if that lookup throws. dbxStringTableAndCounts and dbxStringTable take a
     * parameter of the same name that hides this field.
     */
    static StringTableService sts = null;

    /**
     * Writes each entry of an in-memory string table with its object count. Index 0 is never
     * written, and any entry whose index lies past the end of objectCounts is left out entirely.
     * For example, a table of size 5 with a counts array of length 3 produces entries 1 and 2
     * only.
     */
    public static String dbxLocalStringTableAndCounts(String strId, StringTable st, int[] objectCounts)
    {
        StringBuffer sb = new StringBuffer("");
        int entryCount = st.size();
        int totalObjects = 0;
        int totalObjectEntries = 0;
        sb.append("<LocalStringTable type=\"" + strId + "\">\n");
        for (int i = 1; i < entryCount; i++)
            {
                String value = st.get(i);
                // Guards the counts lookup, because the string table can hold more entries than
                // the counts array.
                if (i < objectCounts.length)
                    {
                        // The value passes through XMLUtil.escapeXML so that quotes or ampersands
                        // in a string cannot break the attribute.
                        sb.append("\t\t<LocalEntry index=\"" + i + "\" value=\"" + XMLUtil.escapeXML(value) + "\" count=\"" + objectCounts[i] + "\"/>\n");
                        if (objectCounts[i] != 0)
                            {
                                totalObjects++;
                                totalObjectEntries += objectCounts[i];
                            }
                    }
            }
        sb.append("</LocalStringTable>\n");

        return sb.toString();
    }



    /**
     * Prints the chosen string table with counts to System.err instead of returning it. objId 3
     * selects CONCEPT, objId 4 selects BLOCK because the second test replaces the TOKEN choice
     * made by the else branch, and any other value selects TOKEN. If the size lookup throws,
     * entryCount stays 0 and only the header and the empty Entries section are printed.
     */
    public static void dbxStringTableAndCounts(String strId, StringTableService sts, int[] objectCounts, int objId)
    {
        int entryCount = 0;
        try
            {
                if (objId == 3)
                    entryCount = sts.size( TableType.CONCEPT );
                else
                    entryCount = sts.size( TableType.TOKEN );
                if (objId == 4)
                    entryCount = sts.size( TableType.BLOCK );
            }
        catch(Exception ex)
            {
            }

        int totalObjects = 0;
        int totalObjectEntries = 0;
        System.err.println("<StringCount" + strId + ">");
        System.err.println("\t<EntryCount>" + entryCount + "</EntryCount>");
        System.err.println("\t<Entries>");
        // Unlike the local-table dump, this loop starts at index 0.
        for (int i = 0; i < entryCount; i++)
            {
                String value = null;
                // The same objId selection is repeated for each entry. If the lookup throws, value
                // stays null and is printed as the text null.
                try
                    {
                        if (objId == 3)
                            value = sts.get(i, TableType.CONCEPT );
                        else
                            value = sts.get(i, TableType.TOKEN);
                        if (objId == 4)
                            value = sts.get(i, TableType.BLOCK );
                    }
                catch (Exception ex)
                    {
                    }
                // Entries whose index lies beyond the counts array are skipped, so they add
                // nothing to the totals.
                if (i < objectCounts.length)
                    {
                        System.err.println("\t\t<Entry>'" + value + "':" + objectCounts[i] + "</Entry>");
                        if (objectCounts[i] != 0)
                            {
                                totalObjects++;
                                totalObjectEntries += objectCounts[i];
                            }
                    }
            }
        System.err.println("\t</Entries>");
        // Prints how many entries have a nonzero count and the sum of those counts. For example,
        // counts {0,3,0,2} print 2:5.
        System.err.println("\t<Info>" + totalObjects + ":" + totalObjectEntries + "</Info>");
        System.err.println("</StringCount_" + strId + ">");
    }



    /**
     * Maps a table name to the object number used by ForwardIndex, ignoring case. For example,
     * "Stem" gives 2, and any unrecognised name, including an empty one, gives 5.
     */
    public static int tableNameToObjNo(String tableName)
    {
        String uppered = tableName.toUpperCase();
        if (uppered.compareTo("TOKEN") == 0)
            return 1;
        if (uppered.compareTo("STEM") == 0)
            return 2;
        if (uppered.compareTo("CONCEPT") == 0)
            return 3;
        if (uppered.compareTo("BLOCK") == 0)
            return 4;

        return 5;
    }


    /**
     * Reads the FullText reference temporary file as a run of records, each an int docId, an int
     * code and two modified-UTF strings (language, phrase), and writes one ReferenceEntry per
     * record. If the file cannot be opened, the result is just the empty ReferenceData element.
     */
    public static String dbxReferenceData(String baseDirectory, String collectionName)
    {
        StringBuffer sb = new StringBuffer("");
        String fileName;
        DataInputStream disReference = null;

        fileName = IndexConstants.referenceTemporaryFileName(baseDirectory,collectionName,"FullText");

        sb.append("<ReferenceData>");

        try
            {
                // An 8192-byte buffer sits under the data stream so the many small readInt/readUTF
                // calls do not each hit the file.
                disReference = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName)),8192));
                boolean notDone = true;
                while (notDone)
                    {
                        // The first failed read ends the loop, normally the EOFException at the
                        // end of the file. A record cut short at the end is dropped, because
                        // nothing is appended until all four fields have been read.
                        try
                            {
                                int docId = disReference.readInt();
                                int code = disReference.readInt();
                                String language = disReference.readUTF();
                                String phrase = disReference.readUTF();
                                sb.append("<ReferenceEntry docId=\"" + docId + "\" code=\"" + code + "\" language=\"" + XMLUtil.escapeXML(language) + "\" phrase=\"" + XMLUtil.escapeXML(phrase) + "\"/>");
                            }
                        catch (Exception e)
                            {
                                notDone = false;
                            }
                    }
            }
        catch (Exception ex)
            {
            }
        finally
            {
                // The stream is closed in finally so it is released whether the loop ended
                // normally or the open failed after the stream was created. Errors while closing
                // are ignored.
                if (disReference != null)
                    try
                        {
                            disReference.close();
                        }
                    catch (Exception e)
                        {
                        }
            }

        sb.append("</ReferenceData>");

        return sb.toString();
    }


    /**
     * Reads every int in the collectionId object data file and joins their decimal forms with no
     * separator inside a single id attribute. For example, the ints 12 and 7 give id ="127". The
     * collectionName argument only takes part in building the file name.
     */
    public static String dbxCollectionId(String baseDirectory, String collectionName)
    {
        StringBuffer sb = new StringBuffer("");
        String fileName;
        DataInputStream disCollectionId = null;

     /*
      * The FullText namespace is always used here.
      */

        fileName = IndexConstants.forwardObjectDataFileName(baseDirectory, collectionName, "FullText", "collectionId");

        sb.append("<CollectionId id =\"");

        try
            {
                // A missing file leaves the stream null, and the result is the element with an
                // empty id.
                disCollectionId = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName)), 8192));
                boolean notDone = true;
                while (notDone)
                    {
                        try
                            {
                                int docId = disCollectionId.readInt();
                                sb.append("" + docId);
                            }
                        catch (Exception e)
                            {
                                notDone = false;
                            }
                    }
            }
        catch (Exception ex)
            {
            }
        finally
            {
                if (disCollectionId != null)
                    try
                        {
                            disCollectionId.close();
                        }
                    catch (Exception e)
                        {
                        }
            }

        sb.append("\"/>");

        return sb.toString();
    }


    /**
     * Writes one DDEntry element per int in the deleted-document list file, reading until the
     * first failed readInt.
     */
    public static String dbxDeletedDocs(String baseDirectory, String collectionName)
    {
        StringBuffer sb = new StringBuffer("");
        String fileName;
        DataInputStream disDel = null;

        fileName = IndexConstants.deletedDocumentListFileName(baseDirectory, collectionName);

        sb.append("<DeletedDocs>");

        try
            {
                disDel = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName)), 8192));
                boolean notDone = true;
                while (notDone)
                    {
                        try
                            {
                                // Each record is a single int docId. A trailing fragment shorter
                                // than four bytes ends the loop without output.
                                int docId = disDel.readInt();
                                sb.append("<DDEntry docId=\"" + docId + "\">");
                            }
                        catch (Exception e)
                            {
                                notDone = false;
                            }
                    }
            }
        catch (Exception ex)
            {
            }
        finally
            {
                if (disDel != null)
                    try
                        {
                            disDel.close();
                        }
                    catch (Exception e)
                        {
                        }
            }

        sb.append("</DeletedDocs>");

        return sb.toString();
    }


    /**
     * Dumps the forward meta-info file, whose records are an int docId followed by a name and a
     * content string in modified UTF. Each record becomes a MetaEntry element.
     */
    public static String dbxMetaInfo(String baseDirectory, String collectionName)
    {
        StringBuffer sb = new StringBuffer("");
        String fileName = null;
        DataInputStream disMetaInfo = null;

        sb.append("<MetaInfo>");

        try
            {
                // The file name is resolved inside the try block, so a failure there is swallowed
                // just as a failed open is.
                fileName = IndexConstants.forwardMetaInfoFileName(baseDirectory, collectionName);

                disMetaInfo = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName)), 8192));
                boolean notDone = true;
                while (notDone)
                    {
                        try
                            {
                                int docId = disMetaInfo.readInt();
                                String name = disMetaInfo.readUTF();
                                String content = disMetaInfo.readUTF();
                                sb.append("<MetaEntry docId=\"" + docId + "\" name=\"" + XMLUtil.escapeXML(name) + "\" content=\"" + XMLUtil.escapeXML(content) + "\"/>");
                            }
                        catch (Exception e)
                            {
                                notDone = false;
                            }
                    }
            }
        catch (Exception ex)
            {
            }
        finally
            {
                if (disMetaInfo != null)
                    try
                        {
                            disMetaInfo.close();
                        }
                    catch (Exception e)
                        {
                        }
            }

        sb.append("</MetaInfo>");

        return sb.toString();
    }


    /**
     * Converts the table name to its object number, then writes every slot of the mapping array
     * that ForwardIndex.readInStringTableMapping returns as an index/mapped pair. Slot 0 is never
     * written.
     */
    public static String dbxStringMappingTable(String baseDirectory, String tableName)
    {
        StringBuffer sb = new StringBuffer("");

        int objNo = tableNameToObjNo(tableName);
        int[] mapping = ForwardIndex.readInStringTableMapping(baseDirectory, objNo);

        sb.append("<StringMapping type=\"" + tableName + "\">");

        for (int i = 1; i < mapping.length; i++)
            {
                sb.append("<MapEntry index=\"" + i + "\" mapped=\"" + mapping[i] + "\"/>");
            }

        sb.append("</StringMapping>");
        return sb.toString();
    }


    /**
     * Dumps one table of a StringTableService, selected by the upper-cased name through
     * TableType.valueOf. An unknown name makes valueOf throw IllegalArgumentException; that is
     * caught, entryCount stays 0 and only the empty element is returned.
     */
    public static String dbxStringTable(StringTableService sts, String tableName)
    {
        StringBuffer sb = new StringBuffer("");
        String uppered = tableName.toUpperCase();
        int entryCount = 0;
        try
            {
                entryCount = sts.size( TableType.valueOf(uppered) );
            }
        catch(Exception ex) {}

        sb.append("<StringTableService type=\"" + tableName + "\">\n");
        // Entries are written from index 1. An entry whose lookup throws is still written, with a
        // null value passed to the escaper.
        for (int i = 1; i < entryCount; i++)
            {
                String value = null;
                try
                    {
                        value = sts.get(i, TableType.valueOf(uppered));
                    }
                catch (Exception ex)
                    {
                    }
                sb.append("\t\t<Entry index=\"" + i + "\" value=\"" + XMLUtil.escapeXML(value) + "\"/>\n");
            }
        sb.append("</StringTableService>\n");
        return sb.toString();
    }


    /**
     * Pretty-prints one document's structure record. The document_structure data file is read
     * through a RandomAccessFile, its channel, a clearable buffer and an ObjectInputStream, so the
     * code can seek by byte offset and then read Java-serialised data from that point. The
     * record's offset comes from the document directory entry for uDocId.
     */
    public static String dbxDocStruct(ForwardIndex fi, int uDocId)
    {
        StringBuffer sb = new StringBuffer("");
        String fileName = null;
        RandomAccessFile rafDocStructData = null;
        FileChannel channel = null;
        ClearableBufferedInputStream bisDocStructData = null;
        ObjectInputStream oisDocStructData = null;
        DocumentStructure ad = null;
        DataInputStream disDD = null;

        try
            {
                fileName = IndexConstants.forwardObjectDataFileName(fi.baseDirectory, fi.collectionName, fi.namespace, "document_structure");
                rafDocStructData = new RandomAccessFile(new File(fileName), "r");
                channel = rafDocStructData.getChannel();
                // Channels.newInputStream reads from the channel's position, and that position is
                // the one RandomAccessFile.seek moves. This is what lets a later seek steer the
                // object stream.
                bisDocStructData = new ClearableBufferedInputStream(Channels.newInputStream(channel), 8192);
                oisDocStructData = new ObjectInputStream(bisDocStructData);
                // The two leading placeholder objects are read so that later records can refer
                // back to their class descriptors.
                oisDocStructData.readObject();
                oisDocStructData.readObject();
                // The document directory is opened as a separate buffered stream that
                // getDocumentDirectoryRecord scans from its current position.
                fileName = IndexConstants.forwardDocumentDirectoryFileName(fi.baseDirectory, fi.collectionName, fi.namespace);
                disDD = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName))));
            }
        catch (Exception ex)
            {
                Execution.context().log().logStackTrace(ex);
            }


        // getDocumentDirectoryRecord returns the last record it read when no record matches, so
        // comparing docId is how a missing document is detected.
        DocumentDirectoryRecord DDR = getDocumentDirectoryRecord(disDD, uDocId);
        if (DDR.docId != uDocId)
            return "Document not found";

        long offset = DDR.docStructOffset;

        try
            {
                rafDocStructData.seek(offset);
                // Clearing drops the bytes the buffer read ahead from the old position. Without
                // it, the next readInt would return stale data from before the seek.
                bisDocStructData.clear();

                // One header int packs both the record type and the payload size, and the
                // AbstractDocumentStructure helpers split them apart before readCacheData parses
                // the payload.
                int tmp = oisDocStructData.readInt();
                int recordType = AbstractDocumentStructure.decodeRecordType(tmp);
                int size = AbstractDocumentStructure.decodeDataSize(tmp);
                ad = AbstractDocumentStructure.readCacheData(uDocId, recordType, size, oisDocStructData);

                String pp = ad.prettyPrint();
                StringBuffer sb2 = new StringBuffer("");
                // Puts a <BR/> marker before each newline of the pretty-printed text and keeps the
                // newline itself, because prevPos is set to the newline's index. For example,
                // "a\nb" becomes "a<BR/>\nb". The markers are added before the whole string is
                // XML-escaped.
                int pos = pp.indexOf('\n');
                int prevPos = 0;
                while (pos != -1)
                    {
                        sb2.append(pp.substring(prevPos, pos));
                        sb2.append("<BR/>");
                        prevPos = pos;
                        pos = pp.indexOf('\n', prevPos + 1);
                    }
                sb2.append(pp.substring(prevPos));
                sb.append("<DocStruct>");
                sb.append(XMLUtil.escapeXML(sb2.toString()));
                sb.append("</DocStruct>");
            }
        catch (Exception ex)
            {
                Execution.context().log().logStackTrace(ex);
            }

        // Closes the file and the object stream. An error here is ignored because the dump text is
        // already built.
        try
            {
                rafDocStructData.close();
                channel = null;
                oisDocStructData.close();
            }
        catch (Exception ex)
            {
            }

        return sb.toString();
    }

    /**
     * Lists the auxiliary-info spans of one document. Its directory entry gives a byte range in
     * the auxillary_info directory file. Each 18-byte entry there holds an int start, an int end,
     * a long offset and a short length, and the offset and length point into the auxillary_info
     * data file. For example, an auxInfoLength of 36 covers two entries.
     */
    public static String dbxAUX(ForwardIndex fi, int uDocId)
    {
        StringBuffer sb = new StringBuffer("");
        String fileName = null;
        RandomAccessFile rafAUXDir = null;
        RandomAccessFile rafAUXData = null;
        short length = 0;
        String url = null;
        long offset = 0;
        int start = 0, end = 0;

        DataInputStream disDD = null;

        try
            {
                // Three files are opened in turn. If one fails, the later ones stay null and the
                // failure is only logged.
                fileName = IndexConstants.forwardObjectDirFileName(fi.baseDirectory, fi.collectionName, fi.namespace, "auxillary_info");
                rafAUXDir = new RandomAccessFile(new File(fileName), "r");
                fileName = IndexConstants.forwardDocumentDirectoryFileName(fi.baseDirectory, fi.collectionName, fi.namespace);
                disDD = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName))));
                fileName = IndexConstants.forwardObjectDataFileName(fi.baseDirectory, fi.collectionName, fi.namespace, "auxillary_info");
                rafAUXData = new RandomAccessFile(new File(fileName), "r");
            }
        catch (Exception ex)
            {
                Execution.context().log().logStackTrace(ex);
            }


        DocumentDirectoryRecord DDR = getDocumentDirectoryRecord(disDD, uDocId);
        if (DDR.docId != uDocId)
            return "Document not found";

        long dirOffset = DDR.auxInfoOffset;
        int dirLength = DDR.auxInfoLength;

        int readLength = 0;
        // Diagnostic print of the directory range read from the record, sent to System.err and not
        // into the result.
        System.err.println("dirOffset, dirLength " + dirOffset + ", " + dirLength);
        try
            {
                rafAUXDir.seek(dirOffset);
            }
        catch (Exception ex)
            {
                Execution.context().log().logStackTrace(ex);
            }

        sb.append("<AUXS>");
        byte[] bytes = null;
        boolean notDone = true;
        // The loop stops once the byte count reaches dirLength, or at the first exception. A
        // negative short length also ends it, because creating an array of negative size throws.
        while ((readLength < dirLength) && notDone)
            {
                try
                    {
                        start = rafAUXDir.readInt();
                        end = rafAUXDir.readInt();
                        offset = rafAUXDir.readLong();
                        length = rafAUXDir.readShort();
                        // directory entry: int + int + long + short
                        readLength += 18;
                        rafAUXData.seek(offset);
                        bytes = new byte[length];
                        rafAUXData.read(bytes);
                    }
                catch (Exception ex)
                    {
                        notDone = false;
                    }
                if (notDone)
                    {
                        // The bytes are decoded with the platform default charset before being
                        // escaped into the value attribute.
                        url = new String(bytes);
                        sb.append("\t<AUXEntry");
                        sb.append(" start=\"" + start + "\"");
                        sb.append(" end=\"" + end + "\"");
                        sb.append(" value=\"" + XMLUtil.escapeXML(url) + "\"/>\n");
                    }
            }
        sb.append("</AUXS>");
        return sb.toString();
    }



    /**
     * Same layout and steps as the auxiliary dump, applied to the url directory and data files:
     * 18-byte directory entries of start, end, offset and length, bounded by the record's
     * URLOffset and URLLength.
     */
    public static String dbxURL(ForwardIndex fi, int uDocId)
    {
        StringBuffer sb = new StringBuffer("");
        String fileName = null;
        RandomAccessFile rafURLDir = null;
        RandomAccessFile rafURLData = null;
        short length = 0;
        String url = null;
        long offset = 0;
        int start = 0, end = 0;

        DataInputStream disDD = null;

        try
            {
                fileName = IndexConstants.forwardObjectDirFileName(fi.baseDirectory, fi.collectionName, fi.namespace, "url");
                rafURLDir = new RandomAccessFile(new File(fileName), "r");
                fileName = IndexConstants.forwardDocumentDirectoryFileName(fi.baseDirectory, fi.collectionName, fi.namespace);
                disDD = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName))));
                fileName = IndexConstants.forwardObjectDataFileName(fi.baseDirectory, fi.collectionName, fi.namespace, "url");
                rafURLData = new RandomAccessFile(new File(fileName), "r");
            }
        catch (Exception ex)
            {
                Execution.context().log().logStackTrace(ex);
            }


        DocumentDirectoryRecord DDR = getDocumentDirectoryRecord(disDD, uDocId);
        if (DDR.docId != uDocId)
            return "Document not found";

        long dirOffset = DDR.URLOffset;
        int dirLength = DDR.URLLength;

        int readLength = 0;
        System.err.println("dirOffset, dirLength " + dirOffset + ", " + dirLength);
        try
            {
                rafURLDir.seek(dirOffset);
            }
        catch (Exception ex)
            {
                Execution.context().log().logStackTrace(ex);
            }

        sb.append("<URLS>");
        byte[] bytes = null;
        boolean notDone = true;
        // readLength counts directory bytes consumed, so URLLength must be a multiple of 18 for
        // the last entry to be read whole.
        while ((readLength < dirLength) && notDone)
            {
                try
                    {
                        start = rafURLDir.readInt();
                        end = rafURLDir.readInt();
                        offset = rafURLDir.readLong();
                        length = rafURLDir.readShort();
                        // directory entry: int + int + long + short
                        readLength += 18;
                        rafURLData.seek(offset);
                        bytes = new byte[length];
                        rafURLData.read(bytes);
                    }
                catch (Exception ex)
                    {
                        notDone = false;
                    }
                if (notDone)
                    {
                        url = new String(bytes);
                        sb.append("\t<URLEntry");
                        sb.append(" start=\"" + start + "\"");
                        sb.append(" end=\"" + end + "\"");
                        sb.append(" value=\"" + XMLUtil.escapeXML(url) + "\"/>\n");
                    }
            }
        sb.append("</URLS>");
        return sb.toString();
    }

    /**
     * Prints every entry in the whole url directory file to System.err, for all documents and not
     * just one. It reads the directory sequentially until the first failed read, which normally
     * happens at end of file.
     */
    public static void dbxURL(ForwardIndex fi)
    {
        String fileName = null;
        DataInputStream disURLDir = null;
        RandomAccessFile rafURLData = null;
        short length = 0;
        String url = null;
        long offset = 0;
        int start = 0, end = 0;

        try
            {
                fileName = IndexConstants.forwardObjectDirFileName(fi.baseDirectory, fi.collectionName, fi.namespace, "url");
                disURLDir = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName))));
                fileName = IndexConstants.forwardObjectDataFileName(fi.baseDirectory, fi.collectionName, fi.namespace, "url");
                rafURLData = new RandomAccessFile(new File(fileName), "r");
            }
        catch (Exception ex)
            {
            }

        System.err.println("<URL>");

        byte[] bytes = null;
        boolean notDone = true;
        while (notDone)
            {
                try
                    {
                        // With no directory record to bound it, only end of file or an error stops
                        // this loop.
                        start = disURLDir.readInt();
                        end = disURLDir.readInt();
                        offset = disURLDir.readLong();
                        length = disURLDir.readShort();
                        rafURLData.seek(offset);
                        bytes = new byte[length];
                        rafURLData.read(bytes);
                    }
                catch (Exception ex)
                    {
                        notDone = false;
                    }
                if (notDone)
                    {
                        url = new String(bytes);
                        System.err.println("\t<entry>");
                        System.err.println("\t\t<start>" + start + "</start>");
                        System.err.println("\t\t<end>" + end + "</end>");
                        // The URL string is printed as is, without XML escaping, unlike in the
                        // per-document dbxURL.
                        System.err.println("\t\t<URLString>" + url + "</URLString>");
                        System.err.println("\t</entry>");
                    }
            }
        System.err.println("</URL>");
    }

    /**
     * Formats every offset/length pair of one directory record as attributes of a single
     * self-closed FDDEntryInfo element. The record's current field values are read as they stand.
     */
    public static String dbxForwardDirectoryEntry(DocumentDirectoryRecord DDR)
    {
        StringBuffer sb = new StringBuffer("");

        sb.append("\t<FDDEntryInfo docId=\"" + DDR.docId + "\"" +
                  " tokenOffset=\"" + DDR.tokenOffset + "\"" +
                  " tokenLength=\"" + DDR.tokenLength + "\"" +
                  " stemOffset=\"" + DDR.stemOffset + "\"" +
                  " stemLength=\"" + DDR.stemLength + "\"" +
                  " conceptOffset=\"" + DDR.conceptOffset + "\"" +
                  " conceptLength=\"" + DDR.conceptLength + "\"" +
                  " blockOffset=\"" + DDR.blockOffset + "\"" +
                  " blockLength=\"" + DDR.blockLength + "\"" +
                  " URLOffset=\"" + DDR.URLOffset + "\"" +
                  " URLLength=\"" + DDR.URLLength + "\"" +

                  " auxInfoOffset=\"" + DDR.auxInfoOffset + "\"" +
                  " auxInfoLength=\"" + DDR.auxInfoLength + "\"" +

                  " embeddedOffset=\"" + DDR.embeddedOffset + "\"" +
                  " embeddedLength=\"" + DDR.embeddedLength + "\"" +

                  " docStructOffset=\"" + DDR.docStructOffset + "\"" +
                  " docStructLength=\"" + DDR.docStructLength + "\"/>\n");

        return sb.toString();
    }


    /**
     * Lists the docId of every record in the document directory, in file order. The ForwardIndex
     * built here supplies the base directory, collection name and namespace used to build the
     * directory file name.
     */
    public static String dbxForwardDirectoryList(String base, String collectionName, String namespace)
    {
        StringBuffer sb = new StringBuffer("");

        ForwardIndex fi = new ForwardIndex(base, collectionName, namespace, true, true);
        DocumentDirectoryRecord DDR = new DocumentDirectoryRecord();
        DataInputStream disDD = null;

        try
            {
                String fileName = IndexConstants.forwardDocumentDirectoryFileName(fi.baseDirectory, fi.collectionName, fi.namespace);
                disDD = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName))));
            }
        catch (Exception ex)
            {
            }

        sb.append("<ForwardDocumentList>\n");

        boolean notDone = true;
        while (notDone)
            {
                // A single record object is reused. readRecord returns a positive value while it
                // reads a record, and zero or less ends the list.
                int rc = DDR.readRecord(disDD);
                if (rc > 0)
                    {
                        sb.append("\t<DLEntryInfo docId=\"" + DDR.docId + "\"/>\n");
                    }
                else
                    {
                        notDone = false;
                    }
            }
        sb.append("</ForwardDocumentList>\n");

        try
            {
                disDD.close();
            }
        catch (Exception ex)
            {
            }
        return sb.toString();
    }



    /**
     * Like the list dump, but each record is written in full through dbxForwardDirectoryEntry.
     */
    public static String dbxForwardDirectory(String base, String collectionName, String namespace)
    {
        StringBuffer sb = new StringBuffer("");

        ForwardIndex fi = new ForwardIndex(base, collectionName, namespace, true, true);
        DocumentDirectoryRecord DDR = new DocumentDirectoryRecord();
        DataInputStream disDD = null;

        try
            {
                String fileName = IndexConstants.forwardDocumentDirectoryFileName(fi.baseDirectory, fi.collectionName, fi.namespace);
                disDD = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName))));
            }
        catch (Exception ex)
            {
            }

        sb.append("<ForwardDocumentDirectory>\n");

        boolean notDone = true;
        while (notDone)
            {
                int rc = DDR.readRecord(disDD);
                if (rc > 0)
                    {
                        sb.append(dbxForwardDirectoryEntry(DDR));
                    }
                else
                    {
                        notDone = false;
                    }
            }
        sb.append("</ForwardDocumentDirectory>\n");

        try
            {
                disDD.close();
            }
        catch (Exception ex)
            {
            }
        return sb.toString();
    }

    /**
     * Scans the document directory stream linearly for uniqueDocId and returns the matching
     * record. If there is no match, it returns whatever the last read left in the record, so
     * callers must compare docId themselves.
     */
    public static DocumentDirectoryRecord getDocumentDirectoryRecord(DataInputStream disDD, int uniqueDocId)
    {
        try
            {
                // With no mark set, the buffered stream's reset throws and that is ignored, so the
                // scan goes on from the current position. Each caller here opens a fresh stream,
                // so that position is the start of the file.
                disDD.reset();
            }
        catch (Exception ex)
            {
            }

        DocumentDirectoryRecord DDR = new DocumentDirectoryRecord();

        boolean notDone = true;
        while (notDone)
            {
                int rc = DDR.readRecord(disDD);
                if (rc <= 0)
                    {
                        notDone = false;
                    }
                else
                    {
                        // Stops at the first record with this docId, so a later duplicate is never
                        // seen.
                        if (DDR.docId == uniqueDocId)
                            {
                                break;
                            }
                    }
            }
        return DDR;
    }



    /**
     * Rebuilds one document token by token. It loads the token, concept, block and multicap string
     * tables into fi, finds the document's directory record, and reads its token, stem, concept
     * and block sections into int arrays. It then walks the tokens and attaches the stems,
     * concepts and blocks that start at each token's location.
     */
    public static String dbxForwardDocument(String base, String collectionName, String namespace, int uniqueDocId)
    {
        StringBuffer sb = new StringBuffer("");

        ForwardIndex fi = new ForwardIndex(base, collectionName, namespace, true, true);

        // The tables must be loaded before the walk, because every token, stem, concept and block
        // id is turned into text through them.
        fi.readInStringTable("token", fi.stTokens);
        fi.readInStringTable("concept", fi.stConcepts);
        fi.readInStringTable("block", fi.stBlocks);
        fi.readInStringTable("multicap", fi.stMulticaps);

        int[] info = new int[4];

        DataInputStream disDD = null;
        RandomAccessFile rafToken = null;
        RandomAccessFile rafStem = null;
        RandomAccessFile rafConcept = null;
        RandomAccessFile rafBlock = null;

        try
            {
                String fileName = null;

                fileName = IndexConstants.forwardDocumentDirectoryFileName(fi.baseDirectory, fi.collectionName, fi.namespace);
                disDD = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName))));

                fileName = IndexConstants.forwardObjectDataFileName(fi.baseDirectory, fi.collectionName, fi.namespace, "token");
                rafToken = new RandomAccessFile(new File(fileName), "r");
                fileName = IndexConstants.forwardObjectDataFileName(fi.baseDirectory, fi.collectionName, fi.namespace, "stem");
                rafStem = new RandomAccessFile(new File(fileName), "r");
                fileName = IndexConstants.forwardObjectDataFileName(fi.baseDirectory, fi.collectionName, fi.namespace, "concept");
                rafConcept = new RandomAccessFile(new File(fileName), "r");
                fileName = IndexConstants.forwardObjectDataFileName(fi.baseDirectory, fi.collectionName, fi.namespace, "block");
                rafBlock = new RandomAccessFile(new File(fileName), "r");
            }
        catch (Exception ex)
            {
                System.err.println("Exception opening forward files");
                Execution.context().log().logStackTrace(ex);
            }

        // If any file failed to open, the streams stay null. The failure was already logged above.
        DocumentDirectoryRecord DDR = getDocumentDirectoryRecord(disDD, uniqueDocId);
        if (DDR.docId != uniqueDocId)
            return "Document not found";

        // Section lengths are in bytes and entries are 4-byte ints, so for example a tokenLength
        // of 40 gives 10 ints.
        int tokenSize = DDR.tokenLength / 4;
        int stemSize = DDR.stemLength / 4;
        int conceptSize = DDR.conceptLength / 4;
        int blockSize = DDR.blockLength / 4;

        int[] tokenInfo = new int[tokenSize];
        int[] stemInfo = new int[stemSize];
        int[] conceptInfo = new int[conceptSize];
        int[] blockInfo = new int[blockSize];

        try
            {
                // Each file is positioned at this document's section before its ints are read, so
                // one document's data can be read without touching the others.
                rafToken.seek(DDR.tokenOffset);
                rafStem.seek(DDR.stemOffset);
                rafConcept.seek(DDR.conceptOffset);
                rafBlock.seek(DDR.blockOffset);

                for (int i = 0; i < tokenSize; i++)
                    tokenInfo[i] = rafToken.readInt();
                for (int i = 0; i < stemSize; i++)
                    stemInfo[i] = rafStem.readInt();
                for (int i = 0; i < conceptSize; i++)
                    conceptInfo[i] = rafConcept.readInt();
                for (int i = 0; i < blockSize; i++)
                    blockInfo[i] = rafBlock.readInt();
            }
        catch (Exception ex)
            {
                System.err.println("Error Reading Data file");
                Execution.context().log().logStackTrace(ex);
            }

		sb.append( "\t<ForwardDocument>\n" );

        int tokenStart = 0;
        int stemStart;
        int conceptStart = 0;
        int blockStart = 0;
        int labelId = 0;
        int excerptOnly = 0;
        int stemIndex = 0;
        int conceptIndex = 0;
        int blockIndex = 0;

        // Starts at -1 so the first increment gives 0. Each token's location is therefore its
        // ordinal in the document.
        int tokenStemStart = -1;

        for (int tokenIndex = 0; tokenIndex < tokenSize; tokenIndex++)
            {
                tokenStemStart += 1;
                int value = tokenStemStart;
                tokenStart = tokenStemStart;
                //
                // Set the stem offset and concept offset into this document
                // for this token.
                //
                stemStart = -1;
                conceptStart = -1;
                blockStart = -1;
                // Stem and concept entries take two ints each: a string id, then a value whose
                // bits above the low four give the token location. For example, 82 >> 4 gives
                // location 5. When a section is used up, its start stays -1, which never matches a
                // location.
                if (stemIndex < stemSize)
                    {
                        value = stemInfo[stemIndex + 1];
                        stemStart = value >> 4;
                    }
                if (conceptIndex < conceptSize)
                    {
                        value = conceptInfo[conceptIndex + 1];
                        conceptStart = value >> 4;
                    }
                // Block entries are read as triples with the location in the second int, stored
                // without the four-bit shift used for stems and concepts.
                if (blockIndex < blockSize)
                    {
                        value = blockInfo[blockIndex + 1];
                        blockStart = value;
                    }
                //
                // Set the value of the tokenId, separator boolean
                // and the label id.
                //
                int encodedId = tokenInfo[tokenIndex];
                // decodeTokenLabelSep fills info with the string id, the separator flag, the label
                // id and the excerpt-only flag, in that order, as they are used below.
                ForwardIndex.decodeTokenLabelSep(encodedId, info);
                int sepId = info[1];
                labelId = info[2];
                excerptOnly = info[3];
                //
                // Set the seperator phrase.
                //
                String sep = null;
                // A separator flag of 1 becomes a space and is shown as S. Any other value is
                // shown as N.
                if (sepId == 1)
                    sep = " ";
                else

                    sep = "";
                //
                // Decode the token.
                //
                try
                    {
                        String val = null;
                        // Tokens with label id 4 take their text from the multicap table. All
                        // other tokens use the token table.
                        if (labelId == 4)
                            val = fi.stMulticaps.get(info[0]);
                        else
                            val = fi.stTokens.get(info[0]);
				sb.append( "\t\t\t<Offset location=\"" + tokenStart + "\">\n" +
						"\t\t\t\t<Token>" + 	XMLUtil.escapeXML(val) + "</Token>\n" +
						"\t\t\t\t<Sep>" + ((sep.compareTo(" ") == 0) ? "S" : "N") + "</Sep>" + 
						"\n\t\t\t\t<ExcerptOnly>" + ( ( excerptOnly > 0 ) ? "T" : "F" ) + "</ExcerptOnly>" +
						"\n\t\t\t\t<LabelId>" + labelToString(labelId) + "</LabelId>\n" );

                        // At most one stem is attached per token. Its id is looked up in the token
                        // table, and the stem cursor then moves on by one pair.
                        if (stemStart == tokenStart)
                            {
                                sb.append( "\t\t\t\t<Stem>"+XMLUtil.escapeXML(fi.stTokens.get(stemInfo[stemIndex]) )+"</Stem>\n" );
                                stemIndex = stemIndex + 2;
                            }
                        // Several concepts can start at the same token, so this loop keeps
                        // consuming pairs and re-reading the next location until that location
                        // differs. For example, concepts at locations 3, 3 and 5 give two Concept
                        // elements at token 3 and leave conceptStart at 5.
                        if (conceptStart == tokenStart)
                            while ((conceptIndex < conceptSize) && (conceptStart == tokenStart))
                                {
                                    sb.append( "\t\t\t\t<Concept>"+XMLUtil.escapeXML(fi.stConcepts.get(conceptInfo[conceptIndex]) )+"</Concept>\n" );
                                    conceptIndex = conceptIndex + 2;
                                    if (conceptIndex < conceptSize)
                                        {
                                            conceptStart = conceptInfo[conceptIndex + 1] >> 4;
                                        }
                                }
                        if (blockStart == tokenStart)
                            while ((blockIndex < blockSize) && (blockStart == tokenStart))
                                {
                                    sb.append( "\t\t\t\t<Block>"+XMLUtil.escapeXML(fi.stBlocks.get(blockInfo[blockIndex]) )+"</Block>\n" );
                                    // Moves to the next block triple and re-reads its location, so
                                    // several blocks starting at one token are all emitted.
                                    blockIndex = blockIndex + 3;
                                    if (blockIndex < blockSize)
                                        blockStart = blockInfo[blockIndex + 1];
                                }
                    }
                catch (Exception ex)
                    {
                        // A failed lookup only cuts short this token's inner elements. The Offset
                        // element is still closed below, so the output stays nested.
                        System.err.println("Error reading local string tables");
                        Execution.context().log().logStackTrace(ex);
                    }

		    sb.append( "\t\t\t</Offset>\n" );
            }

		sb.append( "\t</ForwardDocument>\n" );

        try
            {
                disDD.close();
                rafToken.close();
                rafStem.close();
                rafConcept.close();
                rafBlock.close();
            }
        catch (Exception ex)
            {
            }
        return sb.toString();
    }

    /**
     * Maps label ids to one-letter codes: 0 to N, 1 to C, 2 to A and 4 to M. Any other id,
     * including 3, gives an empty string.
     */
    private static String labelToString(int labelId)
    {
            if( labelId == 0 )
                return "N";
            else if( labelId == 1 )
                return "C";
            else if( labelId == 2 )
                return "A";
            else if( labelId == 4 )
                return "M";
        return "";
    }

    /**
     * Prints every document to System.err by reading directory records in order. It ignores their
     * offsets and consumes each data stream sequentially, so records line up with data only when
     * each data file holds the documents' sections back to back in directory order. It loads no
     * string tables, so the caller must have filled fi's token, concept, block and multicap tables
     * beforehand.
     */
    public static void dbxForwardDocuments(ForwardIndex fi)
    {
        int[] info = new int[4];
        DocumentDirectoryRecord DDR = new DocumentDirectoryRecord();
        DataInputStream disDD = null;
        DataInputStream disToken = null;
        DataInputStream disStem = null;
        DataInputStream disConcept = null;
        DataInputStream disBlock = null;
        DataInputStream disDS = null;

        try
            {
                String fileName = null;

                // Every stream is opened inside one try block, so a failure leaves that stream and
                // all later ones null, and nothing is reported.
                fileName = IndexConstants.forwardDocumentDirectoryFileName(fi.baseDirectory, fi.collectionName, fi.namespace);
                disDD = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName))));

                fileName = IndexConstants.forwardObjectDataFileName(fi.baseDirectory, fi.collectionName, fi.namespace, "token");
                disToken = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName))));
                fileName = IndexConstants.forwardObjectDataFileName(fi.baseDirectory, fi.collectionName, fi.namespace, "stem");
                disStem = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName))));
                fileName = IndexConstants.forwardObjectDataFileName(fi.baseDirectory, fi.collectionName, fi.namespace, "concept");
                disConcept = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName))));
                fileName = IndexConstants.forwardObjectDataFileName(fi.baseDirectory, fi.collectionName, fi.namespace, "block");
                disBlock = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName))));
                fileName = IndexConstants.forwardObjectDataFileName(fi.baseDirectory, fi.collectionName, fi.namespace, "url");

                fileName = IndexConstants.forwardObjectDataFileName(fi.baseDirectory, fi.collectionName, fi.namespace, "document_structure");
                disDS = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName))));
            }
        catch (Exception ex)
            {
            }

        System.err.println("<Documents>");
        boolean notDone = true;
        while (notDone)
            {
                int rc = DDR.readRecord(disDD);
                if (rc > 0)
                    {
                        // Each section length is a byte count, divided by 4 to give the number of
                        // ints to read from the stream for this document.
                        int tokenSize = DDR.tokenLength / 4;
                        int stemSize = DDR.stemLength / 4;
                        int conceptSize = DDR.conceptLength / 4;
                        int blockSize = DDR.blockLength / 4;


                        int[] tokenInfo = new int[tokenSize];
                        int[] stemInfo = new int[stemSize];
                        int[] conceptInfo = new int[conceptSize];
                        int[] blockInfo = new int[blockSize];

                        // A read error is logged but the partly filled arrays are still walked.
                        // Unread slots stay zero.
                        try
                            {
                                for (int i = 0; i < tokenSize; i++)
                                    tokenInfo[i] = disToken.readInt();
                                for (int i = 0; i < stemSize; i++)
                                    stemInfo[i] = disStem.readInt();
                                for (int i = 0; i < conceptSize; i++)
                                    conceptInfo[i] = disConcept.readInt();
                                for (int i = 0; i < blockSize; i++)
                                    blockInfo[i] = disBlock.readInt();
                            }
                        catch (Exception ex)
                            {
                                System.err.println("Error Reading Data file");
                                Execution.context().log().logStackTrace(ex);
                            }

                        System.err.println("\t<Document>");
                        System.err.println("\t\t<DocId>" + DDR.docId + "</DocId>");
                        System.err.println("\t\t<Entries>");

                        int tokenStart = 0;
                        int stemStart;
                        int conceptStart = 0;
                        int blockStart = 0;
                        int labelId = 0;
                        int stemIndex = 0;
                        int conceptIndex = 0;
                        int blockIndex = 0;

                        // Here token entries are read as pairs: an encoded id, then a value whose
                        // bits above the low four give the location. This differs from
                        // dbxForwardDocument, which takes one int per token and uses the token's
                        // ordinal as its location.
                        for (int tokenIndex = 0; tokenIndex < tokenSize; tokenIndex += 2)
                            {
                                int value = tokenInfo[tokenIndex + 1];
                                tokenStart = value >> 4;
                                stemStart = -1;
                                conceptStart = -1;
                                blockStart = -1;
                                if (stemIndex < stemSize)
                                    {
                                        value = stemInfo[stemIndex + 1];
                                        stemStart = value >> 4;
                                    }
                                if (conceptIndex < conceptSize)
                                    {
                                        value = conceptInfo[conceptIndex + 1];
                                        conceptStart = value >> 4;
                                    }
                                if (blockIndex < blockSize)
                                    {
                                        value = blockInfo[blockIndex + 1];
                                        blockStart = value;
                                    }

                                int encodedId = tokenInfo[tokenIndex];

                                ForwardIndex.decodeTokenLabelSep(encodedId, info);
                                int sepId = info[1];
                                labelId = info[2];

                                String sep = null;
                                if (sepId == 1)
                                    sep = " ";
                                else
                                    sep = "";
                                // Lookup errors are swallowed, which silently drops the rest of
                                // that token's output.
                                try
                                    {
                                        String val = null;
                                        if (labelId == 4)
                                            val = fi.stMulticaps.get(info[0]);
                                        else
                                            val = fi.stTokens.get(info[0]);
                                        // Text is printed without XML escaping, and the separator
                                        // appears literally as a space or as nothing.
                                        System.err.println("\t\t\t<Offset>" + tokenStart + "</Offset>\n" +
                                                           "\t\t\t\t<Token>" + val + "</Token>\n" +
                                                           "\t\t\t\t<Sep>" + sep + "</Sep>" +
                                                           "\n\t\t\t\t<LabelId>" + labelToString(labelId) + "</LabelId>"
                                                          );

                                        if (stemStart == tokenStart)
                                            {
                                                System.err.println("\t\t\t\t<Stem>" + fi.stTokens.get(stemInfo[stemIndex]) + "</Stem>");
                                                stemIndex = stemIndex + 2;
                                            }
                                        if (conceptStart == tokenStart)
                                            while ((conceptIndex < conceptSize) && (conceptStart == tokenStart))
                                                {
                                                    System.err.println("\t\t\t\t<Concept>" + fi.stConcepts.get(conceptInfo[conceptIndex]) + "</Concept>");
                                                    conceptIndex = conceptIndex + 2;
                                                    if (conceptIndex < conceptSize)
                                                        conceptStart = conceptInfo[conceptIndex + 1] >> 4;
                                                }
                                        if (blockStart == tokenStart)
                                            while ((blockIndex < blockSize) && (blockStart == tokenStart))
                                                {
                                                    System.err.println("\t\t\t\t<Block>" + fi.stBlocks.get(blockInfo[blockIndex]) + "</Block>");
                                                    blockIndex = blockIndex + 3;
                                                    if (blockIndex < blockSize)
                                                        blockStart = blockInfo[blockIndex + 1];
                                                }
                                    }
                                catch (Exception ex)
                                    {
                                    }

                            }
                        System.err.println("\t\t</Entries>");
                        System.err.println("\t</Document>");
                    }
                else
                    notDone = false;
            }
        System.err.println("</Documents>");

        // Closes every stream. The first null or failing close skips the remaining ones.
        try
            {
                disDD.close();
                disDS.close();
                disToken.close();
                disStem.close();
                disConcept.close();
                disBlock.close();
            }
        catch (Exception ex)
            {
            }
    }



    /**
     * Command-line entry point. It takes a collection name and a namespace, resolves the
     * collection's revisioned forward index directory, and prints a fixed set of dumps to
     * System.err for one hard-coded document id.
     */
    public static void main(String[] args)
    {

        String baseDirectory = null;
        String collectionName = null;
        String namespace = null;

        ArchExecution context = ArchExecution.assureContext();

        // Exactly two arguments are required. Otherwise the usage text is printed and the program
        // exits with status 0.
        if (args.length != 2)
            {
                System.err.println("Usage dbxForwardIndex collection [FullText | Reference ] ");
                System.exit(0);
            }
        // Only the exact, case-sensitive namespaces FullText and Reference are accepted.
        if (!(args[1].compareTo("FullText") == 0 || args[1].compareTo("Reference") == 0))
            {
                System.err.println("Usage dbxForwardIndex collection [FullText | Reference]");
                System.exit(0);
            }

        collectionName = args[0];
        namespace = args[1];

        try
            {
                // Fills the static string table service from the context. A failure is ignored and
                // leaves it null.
                sts = context.stringtable();
                System.err.println("String Table " +sts);
            }
        catch (Exception ex)
            {
            }

        RevisionManager rm = null;
        File f = null;
        try
            {
                rm = context.revisionManager();
                // Asks the revision manager for the file holding the current revision of this
                // collection's forward index path. On failure f stays null and the branch below
                // exits.
                f = ContentFileStorage.getRevisionedFile(rm, ContentFileStorage.buildRevisionForwardIndexPath(collectionName));
            }
        catch (Exception ex)
            {
                System.err.println("ERROR FINDING CDS for "+ContentFileStorage.buildRevisionForwardIndexPath(collectionName));
            }

       if (f != null)
            {
                // The normalised path of the revisioned file becomes the base directory that every
                // later dump reads from.
                baseDirectory = FileUtils.normalizePath(f);
                System.err.println("Using BASE DIRECTORY " + baseDirectory);
            }
        else
            {
                System.err.println("NO VALID REVISION FOR "+collectionName);
                System.exit(0);
            }

        ForwardIndex fi = new ForwardIndex(baseDirectory, collectionName, namespace, true, true);

        StringTable myST = new StringTableRWImpl() ;
        int[] countArray = null;

        // The token count array and a freshly loaded token string table feed the local string
        // table dump below.
        countArray = ForwardIndex.readInCountArray(baseDirectory, "token");
        fi.readInStringTable("token", myST);

        // An empty collection name is passed here, and dbxCollectionId uses it only to build the
        // file name.
        System.err.println("CID = "+dbxCollectionId(baseDirectory,""));

        System.err.println(dbxLocalStringTableAndCounts("token", myST, countArray));
        System.err.println(dbxForwardDirectory(baseDirectory,collectionName, namespace));
        // The same fixed document id is used for the URL, forward document and document structure
        // dumps.
        System.err.println(dbxURL(fi, 33554433));
        dbxURL(fi);
        System.err.println(dbxForwardDocument(baseDirectory, collectionName, namespace, 33554433));
        // Uses the ForwardIndex instance's own sts field, not the static one filled above.
        System.err.println(dbxStringTable(fi.sts, "TOKEN"));
        System.err.println(dbxDocStruct(fi, 33554433));
    }
}
