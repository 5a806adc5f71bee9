/*
 * Builds an UnstructuredDataServiceImpl and two CollectionDataStores without running their
 * constructors and sets only the fields getURLInfo uses. It then asks for the same document id in
 * two collections through a shared query cache, checking that a cached URL is never returned for
 * the wrong collection.
 */
package com.renrevia.retrieve.newIndex;

import static org.junit.Assert.assertEquals;

import com.renrevia.retrieve.index.cache.LRUQueryCache;

import org.junit.Test;

public class UnstructuredDataServiceImplTest {

    /** Answers every URL lookup of its collection with one URL. */
    static class OneURLReader extends CollectionExcerptReader {
        String url;

        OneURLReader() {
            // allocate below creates readers without running this constructor, so the nulls passed
            // here never reach the superclass.
            super(null, null, 0, null);
        }

        @Override
        public String getURLInfo(int collectionId, int documentIdInCollection, int desiredStartIndex, int[] rangeFound) {
            return url;
        }
    }

    /**
     * allocateInstance of sun.misc.Unsafe, reached by reflection, creates an instance without
     * running any constructor. Every field starts null, 0 or false until the test sets it.
     */
    private static Object allocate(Class c) throws Exception {
        java.lang.reflect.Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        return unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, c);
    }

    private static CollectionDataStore store(String url) throws Exception {
        CollectionDataStore cds = (CollectionDataStore) allocate(CollectionDataStore.class);
        OneURLReader reader = (OneURLReader) allocate(OneURLReader.class);
        reader.url = url;
        // The store reaches the reader only through cer, so this one URL answers each lookup made
        // through this store.
        cds.cer = reader;
        return cds;
    }

    @Test
    public void cachedURLBelongsToItsCollection() throws Exception {
        UnstructuredDataServiceImpl uds = (UnstructuredDataServiceImpl) allocate(UnstructuredDataServiceImpl.class);
        uds.loadFullTextNamespace = false;
        uds.queryCache = new LRUQueryCache(1, false);
        // The collection id is the array index, so index 0 stays null and collections 1 and 2
        // return different URLs.
        uds.collectionDataStores = new CollectionDataStore[] { null, store("http://one/a"), store("http://two/b") };

        assertEquals("http://one/a", uds.getURLInfo(1, 5, 0, new int[2]));
        assertEquals("http://two/b", uds.getURLInfo(2, 5, 0, new int[2]));
        // Asking collection 1 again after collection 2 checks that collection 2's answer did not
        // replace or shadow collection 1's.
        assertEquals("http://one/a", uds.getURLInfo(1, 5, 0, new int[2]));
    }
}
