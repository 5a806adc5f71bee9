package com.renrevia.content.file;

import com.renrevia.content.CrawlerException;

import java.io.File;

/**
 * The <code>FileException</code> class is the base class for
 * exceptions related to the file crawler.
 */
public class FileException extends CrawlerException
{
 private static final long serialVersionUID = 8100L;    

   static
   {
        new String("$Id: FileException.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
   }

   protected File file;

   /**
    *  Constructs a <code>FileException</code> with the specified message, file. Set 
 the file member.
    */
    public FileException(String msg, File file, Throwable cause )
   {
      // The file becomes the single message argument and is also kept in the file field.
      this(msg, new Object[] {file}, cause);
      this.file = file;
   }
   
   public FileException(String msg, File file)
   {
      // Passes a null cause through the three-argument constructor.
      this(msg, file, null);
   }

   protected FileException(String msg, Throwable cause)
   {
      super(msg, cause);
   }
   
   protected FileException(String id, Object args[], Throwable cause)
   {
      super(id, args, cause);
   }
    
}
