package com.renrevia.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Unique document ids: collection id in the bits above bit 22, document id below.
 */
public class ContentStoreHelperTest {

    @Test
    public void encodesCollectionAndDocument() {
        // the id dbxExcerpt reads for collection 1, document 1
        assertEquals(4194305, ContentStoreHelper.encodeUniqueId(1, 1));
        int id = ContentStoreHelper.encodeUniqueId(37, 123456);
        assertEquals(37, ContentStoreHelper.getUniqueIdCollection(id));
        assertEquals(123456, ContentStoreHelper.getUniqueIdDocument(id));
    }

    @Test
    public void largestIdsStayPositive() {
        int id = ContentStoreHelper.encodeUniqueId(ContentStoreHelper.MAX_COLLECTION_ID,
                ContentStoreHelper.DOCUMENT_MASK);
        assertTrue(id > 0);
        assertEquals(ContentStoreHelper.MAX_COLLECTION_ID, ContentStoreHelper.getUniqueIdCollection(id));
        assertEquals(ContentStoreHelper.DOCUMENT_MASK, ContentStoreHelper.getUniqueIdDocument(id));
    }

    @Test(expected = IllegalArgumentException.class)
    public void documentIdTooLargeIsRejected() {
        ContentStoreHelper.encodeUniqueId(1, 1 << 22);
    }

    @Test(expected = IllegalArgumentException.class)
    public void negativeCollectionIsRejected() {
        ContentStoreHelper.encodeUniqueId(-1, 5);
    }

    @Test
    public void revisionedPathOfCollection() {
        assertEquals("content/faq", ContentStoreHelper.buildRevisionedPath("faq"));
    }
}
