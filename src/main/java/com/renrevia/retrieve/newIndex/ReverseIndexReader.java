/*
 * Reads a reverse index stored as two files: a directory file of 8-byte big-endian offsets, one
 * per integer key, and a data file where each offset points to a record of a document count, a
 * length and that many ints. The static factory picks the directories and file names from the
 * string-table type, the full-text flag, the local flag and a config switch, then builds a reader.
 * The directory is either loaded whole into an array at construction, or read one offset at a time
 * through a file channel and cached until half the keys have been seen, when it switches to the
 * whole array. Every public read method is synchronized, so one reader can serve several threads
 * that share its channels and scratch array.
 */
package com.renrevia.retrieve.newIndex;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.retrieve.index.EntryLite;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.revision.RevisionException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableException;
import com.renrevia.util.io.BufferUtils;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntLongHashMap;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class ReverseIndexReader {

    private static final String __ident = "$$";
    protected static final int START_TOKEN_SIZE = 5000;
    protected static final int TOKEN_GROWTH = 1000;

    public static final String datFileSuffix = ".dat";
    public static final String dirFileSuffix = ".dir";

    //Namespace
    public static final String fullText_ns = "FullText";
    public static final String reference_ns = "Reference";

    /**
     * Size of the thread-local buffer used for reads from the data file.
     */
    final int BUFFER_SIZE = 32768;

    /**
     * Number of bytes in the directory file; each key takes 8 of them.
     */
    private long dirFileLength; // size of directory file
    File dirFile, datFile;

    String collectionName = null;
    FileInputStream rafData = null;
    FileChannel dataChannel = null;

    /**
     * Scratch array shared by every call to doReadData, holding the record's document count and
     * int length; calls are synchronized so they never overlap.
     */
    int[] docAndLength = new int[2];
    /**
     * Number of keys, which is the directory file length divided by 8.
     */
    private int count;

    /**
     * Offset of each key's record in the data file, indexed by key; filled only once the directory
     * is fully loaded.
     */
    protected long[] offsets;

    // used for lazyLoading
    private TIntLongHashMap indexToOffset = new TIntLongHashMap();
    private boolean loadDirLazily = false;

    /**
     * Open only in lazy mode, for random reads of single directory offsets; closed once the
     * directory is loaded whole.
     */
    private FileInputStream tokenIS;
    private FileChannel tokenFC;

    /**
     * Navigation, open-class and meta-info tables keep their data under the maintenance path for
     * their own type, while every other type uses runtime/reverse under the maintenance index
     * path; the local flag has no effect here.
     */
    private static File getDatFileDirectory(String collectionName, boolean local, String stType) throws IndexException,
            RevisionException, IOException {
        File datFileDirectoty;
        ArchExecution context = ArchExecution.context();
        RevisionManager rm = context.revisionManager();

        if (stType.equalsIgnoreCase(StringTable.TableType.NAVIGATION.toString())) {
            datFileDirectoty = ContentFileStorage.getRevisionedFile(rm,
                    ContentFileStorage.buildRevisionObjectPath("maintenance", collectionName, stType));
        } else if (stType.equalsIgnoreCase(StringTable.TableType.OPENCLASS.toString())
                || stType.equalsIgnoreCase(StringTable.TableType.META_INFO.toString())) {
            datFileDirectoty = ContentFileStorage.getRevisionedFile(rm,
                    ContentFileStorage.buildRevisionObjectPath("maintenance", collectionName, stType));
        } else {

            File maintenanceIndexDir = ContentFileStorage.getRevisionedFile(rm,
                    ContentFileStorage.buildRevisionObjectPath("maintenance", collectionName, "index"));
            datFileDirectoty = new File(maintenanceIndexDir, "runtime/reverse");
        }
        return datFileDirectoty;
    }

    /**
     * Navigation always uses the maintenance path; open-class and meta-info use a temp folder
     * under maintenance when local and the finalize path otherwise; other (composite) types use
     * runtime/reverse/temp under the maintenance index when local and runtime/reverse under the
     * finalize index otherwise.
     */
    private static File getDirFileDirectory(String collectionName, boolean local, String stType) throws IndexException,
            RevisionException, IOException {
        File dirFileDirectoty;
        RevisionManager rm = ArchExecution.context().revisionManager();

        if (stType.equalsIgnoreCase(StringTable.TableType.NAVIGATION.toString())
                || stType.equalsIgnoreCase(StringTable.TableType.OPENCLASS.toString())
                || stType.equalsIgnoreCase(StringTable.TableType.META_INFO.toString())) {
            if (stType.equalsIgnoreCase(StringTable.TableType.NAVIGATION.toString())) {
                dirFileDirectoty = ContentFileStorage.getRevisionedFile(rm,
                        ContentFileStorage.buildRevisionObjectPath("maintenance", collectionName, stType));
            } else {
                if (local) {
                    dirFileDirectoty = ContentFileStorage.getRevisionedFile(rm,
                            ContentFileStorage.buildRevisionObjectPath("maintenance", collectionName, stType));

                    dirFileDirectoty = new File(dirFileDirectoty, "temp");
                } else {
                    dirFileDirectoty = ContentFileStorage.getRevisionedFile(rm,
                            ContentFileStorage.buildRevisionObjectPath("finalize", collectionName, stType));
                }
            }

        } else // composite
        {

            if (local) {
                File maintenanceIndexDir = ContentFileStorage.getRevisionedFile(rm,
                        ContentFileStorage.buildRevisionObjectPath("maintenance", collectionName, "index"));
                dirFileDirectoty = new File(maintenanceIndexDir, "runtime/reverse");
                dirFileDirectoty = new File(dirFileDirectoty, "temp");

            } else {
                File finalizeIndexDir = ContentFileStorage.getRevisionedFile(rm,
                        ContentFileStorage.buildRevisionObjectPath("finalize", collectionName, "index"));
                dirFileDirectoty = new File(finalizeIndexDir, "runtime/reverse");
            }
        }
        return dirFileDirectoty;
    }

    /**
     * Takes the local flag from the string table in the current context; if asking fails, the
     * reader is built for the non-local layout.
     */
    public synchronized static ReverseIndexReader getReverseIndexReader(String collectionName, boolean FullText, String stType) throws IndexException, RevisionException, IOException {
        boolean local = false;
        try {
            local = ArchExecution.context().stringtable().isLocal();
        } catch (StringTableException e) {
            // not local by default
        }

        return getReverseIndexReader(collectionName, FullText, stType, local);
    }

    /**
     * Lazy loading is on only when the config key "indexMaintenance.lazy-load-<type>-dir-file"
     * holds true; a missing key or a config error leaves it off.
     */
    public synchronized static ReverseIndexReader getReverseIndexReader(String collectionName, boolean FullText, String stType, boolean local) throws IndexException, RevisionException, IOException {
        boolean do_loadLazily = false;
        try {
            Boolean configValue = (Boolean) Execution.context().config().get(new Key("indexMaintenance.lazy-load-" + stType + "-dir-file"));
            if (configValue != null) {
                do_loadLazily = configValue;
            }
        } catch (ConfigException e) {
        }

        File datFileDirectoty = getDatFileDirectory(collectionName, local, stType);
        File dirFileDirectoty = getDirFileDirectory(collectionName, local, stType);

        // Token, stem, concept and block files get a namespace prefix, so a full-text token index
        // with stType "token" reads FullText-token.dat and FullText-token.dir, and the same call
        // with FullText false reads Reference-token.dat.
        String prefix = fullText_ns + "-";
        if (FullText == false) {
            prefix = reference_ns + "-";
        }

        if (stType.equalsIgnoreCase(StringTable.TableType.TOKEN.toString())) {
            File datFile = new File(datFileDirectoty, prefix + stType + datFileSuffix);
            File dirFile = new File(dirFileDirectoty, prefix + stType + dirFileSuffix);
            return new ReverseIndexReader(datFile, dirFile, do_loadLazily);
        } else if (stType.equalsIgnoreCase("stem")) {
            File datFile = new File(datFileDirectoty, prefix + stType + datFileSuffix);
            File dirFile = new File(dirFileDirectoty, prefix + stType + dirFileSuffix);
            return new ReverseIndexReader(datFile, dirFile, do_loadLazily);
        } else if (stType.equalsIgnoreCase(StringTable.TableType.CONCEPT.toString())) {
            File datFile = new File(datFileDirectoty, prefix + stType + datFileSuffix);
            File dirFile = new File(dirFileDirectoty, prefix + stType + dirFileSuffix);
            // A missing concept directory file means no index, so null is returned instead of
            // failing in the constructor.
            if (!dirFile.exists()) {
                return null;
            }
            return new ReverseIndexReader(datFile, dirFile, do_loadLazily);
        } else if (stType.equalsIgnoreCase(StringTable.TableType.BLOCK.toString())) {
            // Block indexes exist only in the full-text namespace; a reference request falls
            // through and returns null.
            if (FullText) {
                File datFile = new File(datFileDirectoty, prefix + stType + datFileSuffix);
                File dirFile = new File(dirFileDirectoty, prefix + stType + dirFileSuffix);
                return new ReverseIndexReader(datFile, dirFile, do_loadLazily);
            }
        } else // composite
        {
            // Composite types use the bare type name with no prefix, and an empty directory file
            // counts as no index.
            File datFile = new File(datFileDirectoty, stType + datFileSuffix);
            File dirFile = new File(dirFileDirectoty, stType + dirFileSuffix);
            if (!dirFile.exists() || dirFile.length() == 0) {
                return null;
            }
            return new ReverseIndexReader(datFile, dirFile, do_loadLazily);
        }
        return null;
    }

    public ReverseIndexReader(File datFile, File dirFile) throws IndexException {
        this(datFile, dirFile, false);
    }

    public ReverseIndexReader(File datFile, File dirFile, boolean loadDirLazily) throws IndexException {
        this.datFile = datFile;
        this.dirFile = dirFile;
        // init opens the data channel and checks that both files exist; any failure there is only
        // logged, so construction goes on.
        init();
        this.loadDirLazily = loadDirLazily;
        this.dirFileLength = dirFile.length();
        if (dirFileLength != 0) {
            // The cast binds before the division, so a directory file of 4000 bytes gives 500
            // keys.
            this.count = (int) dirFileLength / 8;
        }
        Execution.context().log().event(2, "DEBUG_MESSAGE", "ReverseIndexReader created");
        Execution.context().log().event(2, "DEBUG_MESSAGE", "Dat File: " + datFile.getAbsolutePath());
        Execution.context().log().event(2, "DEBUG_MESSAGE", "Dir File: " + dirFile.getAbsolutePath());
        if (loadDirLazily) {
            Execution.context().log().event(2, "DEBUG_MESSAGE", "has " + count + " Keys will be lazy loaded");
        } else {
            Execution.context().log().event(2, "DEBUG_MESSAGE", "has " + count + " Keys will be loaded directly");
        }
        // In eager mode the whole directory is read now; in lazy mode only a channel on it is
        // opened, and a missing file is logged rather than thrown.
        if (!loadDirLazily) {
            loadDirFile();
        } else {
            try {
                tokenIS = new FileInputStream(dirFile);
                tokenFC = tokenIS.getChannel();
            } catch (FileNotFoundException e) {
                Execution.context().log().event(2, "DEBUG_MESSAGE", "Unhandled, ignored " + Execution.context().log().getLogStore().getStoreUtils().getExceptionAsString(e));
            }
        }
    }

    private void init() throws IndexException {
        try {
            if (!dirFile.exists()) {
                throw new IndexException("File " + dirFile.getAbsolutePath() + " file does not exist");
            }
            if (!datFile.exists()) {
                throw new IndexException("File " + datFile.getAbsolutePath() + " file does not exist");
            }
            rafData = new FileInputStream(datFile);
            dataChannel = rafData.getChannel();
        } catch (Exception e) {
            Execution.context().log().event(2, "DEBUG_MESSAGE", "Unhandled, ignored " + Execution.context().log().getLogStore().getStoreUtils().getExceptionAsString(e));
        }
    }

    /**
     * This will read Directory file into offsets array.
     */
    private void loadDirFile() throws IndexException {
        DataInputStream dis = null;
        try {
            this.loadDirLazily = false;
            indexToOffset.clear();
            offsets = new long[count];
            close(tokenIS);
            close(tokenFC);
            //when loading directly we don't need random access
            dis = new DataInputStream(new BufferedInputStream(new FileInputStream(dirFile), 8192));
            for (int i = 0; i < count; i++) {
                long offset = dis.readLong();
                offsets[i] = offset;
            }
        } catch (Exception e) {
            throw new IndexException(e);
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ioe) {
                }
            }
        }
    }

    /**
     * Returns the close error instead of throwing it, so shutdown can finish closing the other
     * resources.
     */
    private Exception close(InputStream is) {
        try {
            if (is != null) {
                is.close();
            }
            return null;
        } catch (IOException ioe) {
            return ioe;
        }
    }

    private Exception close(FileChannel fc) {
        try {
            if (fc != null) {
                fc.close();
            }
            return null;
        } catch (IOException ioe) {
            return ioe;
        }
    }

    /**
     * Closes the data stream and any lazy directory handles and clears those fields even if a
     * close fails; if more than one close fails, only the last error is thrown afterwards.
     */
    public synchronized void shutdown() throws IndexException {
        Exception ex = null;
        try {
            if (rafData != null) {
                ex = close(rafData);
            }
            if (tokenFC != null) {
                ex = close(tokenFC);
            }
            if (tokenIS != null) {
                ex = close(tokenIS);
            }
        } catch (Exception e) {
            throw new IndexException(e);
        } finally {
            rafData = null;
            tokenFC = null;
            tokenIS = null;
        }
        if (ex != null) {
            throw new IndexException(ex);
        }
    }

    /**
     * A key exists only when its offset is positive, so an out-of-range key (offset -1) or an
     * offset of 0 both count as absent; lookup errors are logged and give false.
     */
    public synchronized boolean entryExists(int index) {
        try {
            long offset = readDirectoryOffset(index);
            return (offset > 0);
        } catch (IndexException e) {
            Execution.context().log().event(2, "DEBUG_MESSAGE", "Unhandled, ignored " + Execution.context().log().getLogStore().getStoreUtils().getExceptionAsString(e));
            return false;
        }
    }

    // this method will load the dir. lazily offset part of dir file to offset array
    protected synchronized long readDirectoryOffset(int index) throws IndexException {
        try {
            if (index >= count || index < 0) {
                return -1;
            }
            long offset = 0;
            if (!loadDirLazily) {
                offset = offsets[index];
                return offset;
            } else {
                if (indexToOffset.get(index) == 0) {
                    offset = read_offset(index);
                    indexToOffset.put(index, offset);
                    if (2 * indexToOffset.size() >= count) {
                        getKeys();
                    }
                    return offset;
                } else {
                    return indexToOffset.get(index);
                }
            }
        } catch (IOException e) {
            throw new IndexException(e);
        }
    }

    /**
     * Reads the 8 bytes at index*8 from the directory channel and returns -1 when that position is
     * past the end of the file.
     */
    private long read_offset(int index) throws IOException, IndexException {
        long pos = index * 8;
        if (dirFileLength <= pos) {
            return -1;
        }

        ByteBuffer readBuffer = null;

        // The channel position is shared state, so setting the position and reading stay under one
        // lock.
        synchronized (tokenFC) {
            tokenFC.position(pos);
            readBuffer = BufferUtils.getThreadLocalByteBuffer(8);
            int readCount = 0;
            // read may return fewer than 8 bytes, so it loops until all 8 arrive; a total that
            // goes negative, as when the first read hits end of file, is treated as a damaged
            // file.
            while (readCount != 8) {
                readCount += tokenFC.read(readBuffer);
                if (readCount < 0) {
                    throw new IndexException("file is Corrupted");
                }
            }
        }

        readBuffer.flip();

        // ByteBuffer is big-endian by default, matching the DataInputStream.readLong used by the
        // eager load, so both modes decode the same offsets.
        long offset = readBuffer.getLong();
        return offset;
    }

    public synchronized int[] readData(int index) throws IndexException, IOException, ClassNotFoundException {
        Data theData = doReadData(index);
        return theData.data;
    }

    /**
     * A missing or out-of-range key returns a Data whose array is null. Otherwise it seeks the
     * data channel to the offset, reads the two-int header into docAndLength, then reads length
     * ints (length*4 bytes) into a new array.
     */
    private synchronized Data doReadData(int index) throws IndexException, IOException, ClassNotFoundException {
        long offset = -1;

        if (index <= count) {
            offset = readDirectoryOffset(index);
        }

        if (offset < 0) {
            return new Data();
        }

        dataChannel.position(offset);

        ByteBuffer buffer = BufferUtils.getThreadLocalByteBuffer(BUFFER_SIZE);
        // Header layout: the first int is the document count and the second is the number of ints
        // that follow.
        BufferUtils.readIntoArray(docAndLength, dataChannel, buffer, BUFFER_SIZE, 8);
        int[] data = new int[docAndLength[1]];
        BufferUtils.readIntoArray(data, dataChannel, buffer, BUFFER_SIZE, data.length * 4);

        Data returnedData = new Data();
        returnedData.data = data;
        returnedData.docCount = docAndLength[0];
        return returnedData;
    }

    /**
     * Reads the record list at the given index into the entry.
     *
     * @param entry
     * @param index
     * @throws com.renrevia.retrieve.index.IndexException
     * @throws java.io.IOException
     * @throws java.lang.ClassNotFoundException
     *
     */
    public synchronized void readEntry(EntryLite entry, int index) throws IndexException, IOException, ClassNotFoundException {
        Data theData = doReadData(index);
        // Absent keys leave the entry unchanged.
        if (theData.data == null) {
            return;
        }
        entry.setData(theData.docCount, theData.data);
        theData = null;
    }

    /**
     * Holds one record's document count and its int payload.
     */
    class Data {

        int docCount;

        int[] data;
    }

    @Override
    protected void finalize() throws Throwable {
        shutdown();
        super.finalize();
    }

    // this will load the whole offset array
    public synchronized TIntArrayList getKeys() {
        TIntArrayList keys = new TIntArrayList();
        if (loadDirLazily) {
            loadDirLazily = false;
            try {
                loadDirFile();
            } catch (IndexException e) {
                Execution.context().log().event(2, "DEBUG_MESSAGE", "Unhandled, ignored " + Execution.context().log().getLogStore().getStoreUtils().getExceptionAsString(e));
            }
        }
        for (int i = 0; i < offsets.length; i++) {
            if (offsets[i] > 0) {
                keys.add(i);
            }
        }
        return keys;
    }

    /**
     * True once offsets holds the whole directory.
     */
    protected boolean isDirFullyLoaded() {
        return !loadDirLazily;
    }

    public static void main(String[] args) throws Exception {

    }
}
