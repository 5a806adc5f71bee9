/*
 * Orders FileDocument and File objects by the lexicographic order of their canonical paths, first
 * unwrapping a FileDocument to its file so both kinds can be mixed in one sort.
 */
package com.renrevia.content.file;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;

/**
 * A comparator for <code>FileDocument</code> and <code>File</code>
 * based on <code>getCanonicalPath</code>.
 *
 *
 */
 
public class FileDocumentComparator
	implements Comparator
{

   public FileDocumentComparator()
   {

   }
   
   public int compare(Object o1, Object o2)
   {
      // Stays Integer.MIN_VALUE, sorting the first argument lower, if resolving either canonical
      // path throws IOException.
      int rc = Integer.MIN_VALUE;
      
      try
      {
        String path1 = getFile(o1).getCanonicalPath();
        String path2 = getFile(o2).getCanonicalPath();
         rc = path1.compareTo(path2);
      }  
      
      catch (IOException ex)
      {
         ex.printStackTrace();
      }
      
      return rc;
   }
   
   public boolean equals(Object o)
   {
      return false;
   }
   
   private File getFile(Object o)
   {
      if (o instanceof FileDocument)
      {
	 return ((FileDocument)o).getFile();
      }
      else
      {
	 // Any other type throws ClassCastException, which compare does not catch.
	 return (File)o;
      }
   }
    
}
