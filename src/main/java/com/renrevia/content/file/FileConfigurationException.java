package com.renrevia.content.file;

/**
 * A <code>FileConfigurationException</code> is thrown when a file crawler
 * configuration problem occurs.
 *
 */
public class FileConfigurationException extends FileException
{
 
  /**
   * Serialization version; keep it unchanged unless the serialized form is meant to stop matching
   * older instances.
   */
  private static final long serialVersionUID = 8100L;  

    /**
     * Builds a throwaway string holding the source id tag; it affects no state.
     */
    static
    {
        new String(
            "$Id: FileConfigurationException.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
    }

   /**
    * Constructs a <code>FileConfigurationException</code> with 
    * the specified id and specified cause.
    *
    * @param id The id for this exception.
    * @param args Arguments for the string indicated by the id.
    * @param cause The cause of this <code>FileConfigurationException</code>
    */
    
   public FileConfigurationException(String id, Object args[], Throwable cause)
   {
      // The id and args are passed straight to the superclass, which resolves the message.
      super(id, args, cause);
   }
}
