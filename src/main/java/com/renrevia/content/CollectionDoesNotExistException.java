/*
 * Signals a missing collection, passing its name as the single message argument under the
 * COLLECTION_DOES_NOT_EXIST key to ContentStoreException.
 */
package com.renrevia.content;

/**
 * Thrown when the collection does not exist
 */
public class CollectionDoesNotExistException extends ContentStoreException
    implements IContentLogConstants
{
  private static final long serialVersionUID = 8100L;

  static 
  { 
    new String("$Id: CollectionDoesNotExistException.java 42649 2012-06-18 16:26:55Z builder@vendor.example $"); 
  }
  
  public CollectionDoesNotExistException(String collectionName)
  {
    super("COLLECTION_DOES_NOT_EXIST",
             new Object[]{collectionName}, null);
  }
}
