package com.renrevia.content.file;

import com.renrevia.content.IContentConfigConstants;

/**
 * Specifies constants used for getting and error checking optional
 * configuration parameters specific to the file crawler. 
 *
 */

public interface IConfigConstants extends IContentConfigConstants
{
    /** The starting point for the crawl. */
    public final static String STARTING_POINT="startingPoint";

    /** The regular expression to apply to accepted files. */
    public final static String ACCEPT_PATTERN="acceptPattern";   

    /** The regular expression to apply to rejected files. */
    public final static String REJECT_PATTERN="rejectPattern";  

    /** The regular expression to apply to processed directories  */
     public final static String PROCESS_DIRECTORY_PATTERN="processDirectoryPattern";  
    
    /** The regular expression to apply to processed files  */
    public final static String PROCESS_FILE_PATTERN="processFilePattern";  

    /** The regular expression to apply to recursed files. */
    public final static String RECURSE_PATTERN="recursePattern";   

    /** The <code>FileFilter</code> to use in the crawl. */
    public final static String FILE_FILTERS="fileFilter";

    /** 
     * Whether or not links outside the document tree should be followed?
     */	  
    public final static String FOLLOW_EXTERNAL_LINKS = "followExternalLinks";
    
    /**
     * The name of the <url-checks> element.
     */
    public final static String URL_CHECKS = "url-checks";

    /** The class used for configration of this crawler. */
     public final static String CONFIG_CLASS="configClass";  
     
    
    
}
