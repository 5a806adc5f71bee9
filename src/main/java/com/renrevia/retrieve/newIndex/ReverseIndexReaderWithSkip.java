/*
 * Serves an index split at maxSkipIndex: keys up to and including maxSkipIndex come from a second
 * reader on "trim" copies of the files in a temp folder beside the data file, and higher keys come
 * from the inherited reader. Each lookup method sends the key to one of the two readers, shutdown
 * and finalize close both, and getKeys merges their keys by the same rule.
 */
package com.renrevia.retrieve.newIndex;

import com.renrevia.retrieve.index.EntryLite;
import com.renrevia.retrieve.index.IndexException;

import gnu.trove.TIntArrayList;

import java.io.File;
import java.io.IOException;

public class ReverseIndexReaderWithSkip extends ReverseIndexReader {

    private static final String __ident = "$$";
    /**
     * Reader for the low range of keys; it always loads its directory eagerly.
     */
    ReverseIndexReader skipReverseIndexReader;
    int maxSkipIndex;

    public ReverseIndexReaderWithSkip(int maxSkipIndex, File datFile, File dirFile) throws IndexException {
        this(maxSkipIndex, datFile, dirFile, false);
    }

    public ReverseIndexReaderWithSkip(int maxSkipIndex, File datFile, File dirFile, boolean loadDirLazily) throws IndexException {
        super(datFile, dirFile, loadDirLazily);
        //lets load the skip file
        File filesDir = new File(datFile.getParent(), "temp");
        filesDir.mkdirs();
        File skipDatFile = new File(filesDir, "trim" + datFile.getName());
        File skipDirFile = new File(filesDir, "trim" + dirFile.getName());
        skipReverseIndexReader = new ReverseIndexReader(skipDatFile, skipDirFile, false);
        this.maxSkipIndex = maxSkipIndex;
    }

    @Override
    protected boolean isDirFullyLoaded() {
        return super.isDirFullyLoaded() && skipReverseIndexReader.isDirFullyLoaded();
    }

    @Override
    public synchronized int[] readData(int index) throws IndexException, IOException, ClassNotFoundException {
        // With maxSkipIndex 100, key 100 is read from the trim reader and key 101 from the main
        // reader.
        if (index > maxSkipIndex) {
            return super.readData(index);
        } else {
            return skipReverseIndexReader.readData(index);
        }
    }

    @Override
    protected synchronized long readDirectoryOffset(int index) throws IndexException {
        if (index > maxSkipIndex) {
            return super.readDirectoryOffset(index);
        } else {
            return skipReverseIndexReader.readDirectoryOffset(index);
        }
    }

    @Override
    public synchronized void readEntry(EntryLite entry, int index) throws IndexException, IOException, ClassNotFoundException {
        if (index > maxSkipIndex) {
            super.readEntry(entry, index);
        } else {
            skipReverseIndexReader.readEntry(entry, index);
        }
    }

    @Override
    public synchronized void shutdown() throws IndexException {
        skipReverseIndexReader.shutdown();
        super.shutdown();
    }

    @Override
    public synchronized boolean entryExists(int index) {
        if (index > maxSkipIndex) {
            return super.entryExists(index);
        } else {
            return skipReverseIndexReader.entryExists(index);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        skipReverseIndexReader.shutdown();
        super.finalize();
    }

    // this will load the whole offset array
    @Override
    public synchronized TIntArrayList getKeys() {
        // Both calls force full directory loads; the results are then merged, taking each key at
        // or below maxSkipIndex from the trim reader's offsets and higher keys from the main
        // reader's. The loop runs over the main reader's key count, so the trim directory must
        // hold at least as many keys for the low range.
        super.getKeys();
        skipReverseIndexReader.getKeys();
        TIntArrayList keys2 = new TIntArrayList();
        for (int i = 0; i < offsets.length; i++) {
            if (i > maxSkipIndex) {
                if (offsets[i] > 0) {
                    keys2.add(i);
                }
            } else {
                if (skipReverseIndexReader.offsets[i] > 0) {
                    keys2.add(i);
                }
            }
        }
        return keys2;
    }
}
