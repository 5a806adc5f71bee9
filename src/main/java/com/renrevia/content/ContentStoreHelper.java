package com.renrevia.content;

import com.renrevia.util.junit.RenreviaTestCase;

/**
 * Additional helper methods used with the content store.
 * <p>
 * A unique document id packs a collection id and the document id within that collection into one
 * int: the collection id in the bits above bit 22, the document id in the lower 22 bits. For
 * example collection 1, document 1 is 4194305.
 * </p>
 */
public abstract class ContentStoreHelper
{
  /**
   * The name of the content revision service in the RevisionManager.
   */
  public static final String CONTENT_REVISION_SERVICE_NAME = "content";

  /** Number of bits that hold the document id. */
  public static final int DOCUMENT_BITS = 22;

  /** Mask of the document id bits. */
  public static final int DOCUMENT_MASK = (1 << DOCUMENT_BITS) - 1;

  /** Largest collection id that still fits a positive unique id. */
  public static final int MAX_COLLECTION_ID = (Integer.MAX_VALUE >>> DOCUMENT_BITS);

  /**
   * Builds a unique id from a collection id and a document id.
   * @param collectionId the id of the collection (0 .. MAX_COLLECTION_ID)
   * @param docId the id of the document within the collection (0 .. DOCUMENT_MASK)
   * @return the unique id
   * @throws IllegalArgumentException when either id does not fit its bits
   */
  public static int encodeUniqueId(int collectionId, int docId)
  {
    // Collection ids above 511 (Integer.MAX_VALUE >>> 22) would reach the sign bit and make the
    // unique id negative.
    if (collectionId < 0 || collectionId > MAX_COLLECTION_ID) {
      throw new IllegalArgumentException("collection id out of range: " + collectionId);
    }
    // Document ids go up to DOCUMENT_MASK, which is 4194303 (2^22 - 1); larger ones would spill
    // into the collection bits.
    if (docId < 0 || docId > DOCUMENT_MASK) {
      throw new IllegalArgumentException("document id out of range: " + docId);
    }
    // For example, collection 1 and document 1 give (1 << 22) | 1 = 4194305, and the largest pair,
    // 511 and 4194303, gives Integer.MAX_VALUE.
    return (collectionId << DOCUMENT_BITS) | docId;
  }

  /**
   * @return the collection id held by a unique id.
   */
  public static int getUniqueIdCollection(int uniqueId)
  {
    // The unsigned shift keeps the result non-negative even for a negative id.
    return uniqueId >>> DOCUMENT_BITS;
  }

  /**
   * @return the document id (within its collection) held by a unique id.
   */
  public static int getUniqueIdDocument(int uniqueId)
  {
    return uniqueId & DOCUMENT_MASK;
  }

  /**
   * Builds the store path of a collection's content.
   * @param name the collection name
   * @return A path relative to the revision manager store that represents the content of the
   * collection.
   */
  public static String buildRevisionedPath(String name)
  {
    // Example: collection "faq" is stored under "content/faq".
    return "content/" + name;
  }

  /**
   * Unit test of the unique id encoding.
   */
  public static class Test extends RenreviaTestCase
  {
    public Test(String name)
    {
      super(name);
    }

    public void testEncode()
    {
      assertEquals(4194305, encodeUniqueId(1, 1));
      assertEquals(1, getUniqueIdCollection(4194305));
      assertEquals(1, getUniqueIdDocument(4194305));
      // The largest pair must still encode to a positive id and decode back unchanged.
      int id = encodeUniqueId(MAX_COLLECTION_ID, DOCUMENT_MASK);
      assertTrue(id > 0);
      assertEquals(MAX_COLLECTION_ID, getUniqueIdCollection(id));
      assertEquals(DOCUMENT_MASK, getUniqueIdDocument(id));
    }

    public void testOutOfRange()
    {
      try {
        encodeUniqueId(1, DOCUMENT_MASK + 1);
        fail("document id overflow accepted");
      }
      catch (IllegalArgumentException expected) {
      }
      try {
        encodeUniqueId(-1, 0);
        fail("negative collection id accepted");
      }
      catch (IllegalArgumentException expected) {
      }
    }

    public void testRevisionedPath()
    {
      assertEquals("content/faq", buildRevisionedPath("faq"));
    }
  }
}
