/*
 * Signals that a document id looked up by a query in a collection was not found, under the
 * INCONSISTENCY_ERROR key with collection, query and id as arguments.
 */
package com.renrevia.content;

public class DocumentDoesNotExistException
   extends ContentStoreException
   implements IContentLogConstants {
   private static final long serialVersionUID = 8100;

   static {
      String s = "$Id: DocumentDoesNotExistException.java 42649 2012-06-18 16:26:55Z svn.user@vendor.example $";
   }

   public DocumentDoesNotExistException(CollectionInfo ci, String query,
         int docId) {
      super("INCONSISTENCY_ERROR", new Object []
         {ci, query, new Integer(docId)}
      , null);
   }
}
