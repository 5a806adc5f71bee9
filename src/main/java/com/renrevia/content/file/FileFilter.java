package com.renrevia.content.file;

import com.renrevia.infra.Execution;

import java.io.File;

/**
 * <p>
 * This class defines a set of <code>FileFilter</code>s that
 * are used by the <code>FileCrawler</code>. A <code>FileFilter</code>
 * makes three different decisions during the crawl.
 * <code>accept</code> is used to accept a <code>File</code> 
 * processed in
 * a directory list, <code>process</code> is used to determine 
 * if a <code>File</code> is to have
 * <code>Document</code> objects created and then crawled, and
 * <code>recurse</code> is used to determine if a 
 * <code>File</code> is a directory to 
 * be recursed.
 * </p>
 *
 */
public abstract class FileFilter 
    implements ILogConstants
{

    /** 
    * Indicates the type of this object.
    */
    protected String name = getClass().getName();
    

    static
    {
        new String(
            "$Id: FileFilter.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
    }

    
   /**
    * A <code>FileFilter</code> that accepts all files, processes all files, and traverses 
    * all directories.
    *
    */
    public static FileFilter acceptAll = new FileFilter() 
   {
      /** file name filter */
      public boolean accept(File f)
      {
         boolean rc = true;

         Execution.context().log()
	      .event(4, 
		     "FILE_FILTER_ACCEPT_FILE", 
		     f.getAbsolutePath() , Boolean.valueOf(rc));
	 return rc;      
      }  
      
      /** process filter */
      public boolean process(File f)
      {
         boolean rc = true;
      
         Execution.context().log()
	      .event(4, 
		     "FILE_FILTER_PROCESS_FILE", 
		     f.getAbsolutePath() , Boolean.valueOf(rc));
	    return rc;
       }
      
     
      
      /** recurse directory filter */
      public boolean recurse(File f)
      {
         boolean rc = true;
      
         
         Execution.context().log()
	      .event(4, 
		     "FILE_FILTER_RECURSE_FILE", 
		     f.getAbsolutePath() , Boolean.valueOf(rc));
	    return rc;
       }
       
       
    };
   
   /**
    * <p>A <code>FileFilter</code> that accepts files that do not have names
    * starting with <code>.</code>, processes all files except hidden
    * directories and backup files ending with <code>~</code> or <code>.bak</code>,
    * and recurses directories that do not have names starting with <code>.</code>.
    */
    
    public static FileFilter defaultFileFilter = new FileFilter() 
    {
      /** file name filter */
      public boolean accept(File f)
      {
         boolean rc = true;
	    String name = f.getName();
	    // Rejects any name starting with "." at accept time, including "." itself, unlike process
	    // and recurse.
	    if ( name.startsWith(".")) {
	        rc = false;
	    }
	 
	 Execution.context().log()
	      .event(4, 
		     "FILE_FILTER_ACCEPT_FILE", 
		     f.getAbsolutePath() , Boolean.valueOf(rc));
	 return rc;      
      }  
      
      /** process filter */
      public boolean process(File f)
      {
         boolean rc = true;
	    String name = f.getName();
	    if (f.isDirectory()) {
	        // "." is exempt so a starting point given as the current directory is still processed.
	        if ( name.startsWith(".") && !name.equals(".")) {
		   rc = false;
	        }
	    } else {
	        // Backup files end with "~" or ".bak"; the check is case-sensitive, so ".BAK" is
	        // processed.
	        if (name.endsWith("~") || name.endsWith(".bak")) {
		   rc = false;
	        }
         }
	 
	 Execution.context().log()
	      .event(4, 
		     "FILE_FILTER_PROCESS_FILE", 
		     f.getAbsolutePath() , Boolean.valueOf(rc));
	    return rc;
       }
      
      /** recurse directory filter */
      public boolean recurse(File f)
      {
         boolean rc = true;
	    
	    String name = f.getName();
	    // Don't traverse hidden directories (starting with .)
	    if ( name.startsWith(".") && !name.equals(".")) {
	        rc = false;
	    }
	    
	    Execution.context().log()
	      .event(4, 
		     "FILE_FILTER_RECURSE_FILE", 
		     f.getAbsolutePath() , Boolean.valueOf(rc));
	    return rc;
       }
       
       
    };
    
    /**
     * Determines which files should be accepted.
     *
     * @param f the <code>File</code> object to be accepted.
     *
     * @return <code>true</code> if the file should be accepted, 
     * <code>false</code> otherwise.
     */
    public abstract boolean accept(File f);

    /**
     * Determines which files should be processed.
     *
     * @param f the <code>File</code> object to be processed.
     *
     * @return <code>true</code> if the file should be processed, 
     * <code>false</code> otherwise.
     */
    public abstract boolean process(File f);
    
    public void setName( String m)
    {
    	name = m;
    }

    public String getName()
    {
    	return name;
    }

    /**
     * Determines directories that should be recursed into.
     *
     * @param f the <code>File</code> object to be recursed.
     *
     * @return <code>true</code> if the directory should be recursed, 
     * <code>false</code> otherwise.
     */
    public abstract boolean recurse(File f);
    
}
