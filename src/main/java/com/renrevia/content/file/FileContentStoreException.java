package com.renrevia.content.file;

import com.renrevia.content.ContentStoreException;

/**
 * A <code>FileContentStoreException</code> is the base class of
 * exceptions thrown by the file content store.
 */
public class FileContentStoreException extends ContentStoreException
{
 
  /**
   * Serialization version shared with the other file crawler exceptions.
   */
  private static final long serialVersionUID = 8100L;  
 
   static
   {
        // The string is created and discarded at once, so the block has no effect on behavior.
        new String(
            "$Id: FileContentStoreException.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
   }

   /**
    * Constructs a <code>FileContentStoreException</code> with 
    * the specified id and specified cause.
    *
    * @param id The id for this exception.
    * @param args Arguments for the string indicated by the id.
    * @param cause The cause of this <code>FileContentStoreException</code>
    */
    
   FileContentStoreException(String id, Object[] args, 
			 Throwable cause)
   {
      // Package-private, so only classes in this package can throw this type directly.
      super(id, args, cause);
   }
}
