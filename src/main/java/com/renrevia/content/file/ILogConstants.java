package com.renrevia.content.file;

import com.renrevia.content.IContentLogConstants;

/**
 * The constants are message keys, not message text: each value equals its own name, so renaming a
 * value breaks the lookup of the text it stands for. Classes that implement this interface use
 * them unqualified when logging.
 */
public interface ILogConstants extends IContentLogConstants {

    /**
     * The following is a constant containing the error message if the
     * starting point is neither a file nor a directory
     */
    
    public static final String BAD_STARTING_POINT = "BAD_STARTING_POINT";
    
    /**
     * The following is a constant containing the error message if a loop is
     * found in the file system.
     */
    
    public static final String FOUND_LOOP = "FOUND_LOOP";
    
    /**
     * The following is a constant containing the event if a directory
     * is found during a traversal of the file system starting from an 
     * initial starting point.
     */
    
    public static final String FOUND_DIRECTORY = "FOUND_DIRECTORY";
    
    /**
     * The following is a constant containing the event if a file is 
     * found during a traversal of the file system starting from an
     * initial starting point.
     */
    
    public static final String FOUND_FILE = "FOUND_FILE";
    
    /**
     * The following is a constant containing the event if a file is 
     * accepted for processing.
     */
    
    public static final String ACCEPT_FILE = "ACCEPT_FILE";
    
    /**
     * The following is a constant containing the event if a SimpleFileFilter
     * accepts or rejects a FILE for processing.
     */
    
    public static final String FILE_FILTER_ACCEPT_FILE = "FILE_FILTER_ACCEPT_FILE";
    
    /**
     * The following is a constant containing the event if a SimpleFileFilter
     * processes or rejects a file for processing.
     */
    
    public static final String FILE_FILTER_PROCESS_FILE = "FILE_FILTER_PROCESS_FILE";
    
    /**
     * The following is a constant containing the event if a SimpleFileFilter
     * recurses or rejects a directory for recursion.
     */
    
    public static final String FILE_FILTER_RECURSE_FILE = "FILE_FILTER_RECURSE_FILE";
    
    /**
     * The following is a constant containing the event if a file is
     * not found on the file system.
     */
    
    public static final String FILE_NOT_FOUND = "FILE_NOT_FOUND";
    
    /**
     * The following is a constant containing the event if an unknown error
     * occurs while processing a file.
     */
    
    public static final String UNKNOWN_ERROR = "UNKNOWN_ERROR";
    
    /**
     * The following is a constant containing the event if the class specified
     * to perform the checksum is unknown.
     */
    
     public static final String UNKNOWN_CHECKSUM_CLASS = "UNKNOWN_CHECKSUM_CLASS";
     
     /**
      * The following is a constant containing the event if a bad URL
      * is encountered while enumerating over the file system.
      */
     
     public static final String BAD_URL = "BAD_URL";
     
     /**
      * The following is a constant containing the event if an error occurs
      * while getting the canonical path of a file.
      */
     
     public static final String CANONICAL_PATH_ERROR = "CANONICAL_PATH_ERROR";
     
     /**
      * The following is a constant containing the event if an access
      * denied exception occurs.
      */
     
     public static final String ACCESS_DENIED = "ACCESS_DENIED";
     
     /**
      * The following is a constant containing the error if no starting
      * points are available.
      */
     
     public static final String NO_STARTING_POINTS = "NO_STARTING_POINTS";
     
     /**
      * The following is a constant containing the error if no file filter
      * is available.
      */
     
     public static final String NO_FILE_FILTER = "NO_FILE_FILTER";
     
     /**
      * The following is a constant containing the error when no accept 
      * patterns are defined for the simple filters.
      */
     
     public static final String NO_ACCEPT_PATTERNS = "NO_ACCEPT_PATTERNS";
     
     /**
      * The following is a constant containing the error when no process
      * directory patterns are defined for the simple filters.
      */
     
     public static final String NO_PROCESS_DIR_PATTERNS = "NO_PROCESS_DIR_PATTERNS";
     
     /**
      * The following is a constant containing the error when no process
      * file patterns are defined for the simple filters.
      */
     
     public static final String NO_PROCESS_FILE_PATTERNS = "NO_PROCESS_FILE_PATTERNS";
     
     /**
      * The following is a constant containing the error when no recurse
      * patterns are defined for the simple filters.
      */
     
     public static final String NO_RECURSE_PATTERNS = "NO_RECURSE_PATTERNS";
     
     /**
      * The following is a constant containing the event logged at the start of
      * processing a starting point, when the starting point is a directory
      */
    
    public static final String PROCESSING_STARTING_POINT = "PROCESSING_STARTING_POINT";
    
    /**
     * The following is a constant containing the event logged when a
     * relative starting point is discovered, and is translated into an 
     * absolute starting point.
     */
    
    public static final String RELATIVE_STARTING_POINT = "RELATIVE_STARTING_POINT";
    
    /**
     * The following is a constant containing the error when a link's
     * destination is outside the starting point.
     */
    
    public static final String LINK_OUTSIDE_STARTING_POINT = "LINK_OUTSIDE_STARTING_POINT";
    
    /**
     * The following is a constant containing the error when a file
     * outside the starting point is discovered.
     */
    
    public static final String FILE_OUTSIDE_STARTING_POINT = "FILE_OUTSIDE_STARTING_POINT";

}
