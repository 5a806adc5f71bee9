package com.renrevia.content.file;

import com.renrevia.infra.Execution;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Decides, per file, whether it is recorded, whether it is processed and whether a directory is
 * recursed. Every pattern list left null or empty lets everything through that stage.
 */
public class SimpleFileFilter extends FileFilter implements ILogConstants {
    static {
        new String("$Id: SimpleFileFilter.java 42649 2012-06-18 16:26:55Z dev1@mail.example $"); //$NON-NLS-1$
    }

    /**
     * acceptPatterns is a list of precompiled patterns that accept 
     * files. If this list is empty then all files are accepted, 
     * except those filtered out by rejectPatterns.
     */
    
    protected Pattern[] acceptPatterns = null;
    
    /**
     * rejectPatterns is a list of precompiled patterns that reject
     * files which were accepted by acceptPatterns.
     */
    
    protected Pattern[] rejectPatterns = null;
    
   /**
    * processDirectoryPatterns is a list of patterns that specify
    * which directories should be processed. If this list is empty,
    * then any accepted directory is processed. 
    */
    
    protected Pattern[] processDirectoryPatterns = null;
    
   /**
    * processFilePatterns is a list of patterns that specify
    * which files should be processed. If this list is empty,
    * then any accepted file is processed. 
    */
    
    protected Pattern[] processFilePatterns = null;
    
   /**
    * recursePatterns is a list of patterns that specify
    * which directories should be recursed. If this list is empty,
    * then any directory is recursed. 
    */
    
    protected Pattern[] recursePatterns = null;
    
    /**
     * The following is a method to set up the acceptPatterns.
     * 
     * @param acceptPatterns is the patterns for accepting directories
     * and files.
     */
    
    public void setAcceptPatterns(Pattern[] acceptPatterns) {
        this.acceptPatterns = acceptPatterns;
    }
    
    /**
     * The following is a method to set up the rejectPatterns.
     * 
     * @param rejectPatterns is the patterns for rejecting directories
     * and files.
     */
    
    public void setRejectPatterns(Pattern[] rejectPatterns) {
        this.rejectPatterns = rejectPatterns;
    }
    
    /**
     * The following is a method to set up the processDirectoryPatterns.
     * 
     * @param processDirectoryPatterns is the pattern to process a directory.
     */
    
    public void setProcessDirectoryPatterns(Pattern[] processDirectoryPatterns) {
        this.processDirectoryPatterns = processDirectoryPatterns;
    }
    
    /**
     * The following is a method to set up the processFilePatterns.
     * 
     * @param processFilePatterns is the pattern to process a file.
     */
    
    public void setProcessFilePatterns(Pattern[] processFilePatterns) {
        this.processFilePatterns = processFilePatterns;
    }
    
    /**
     * The following is a method to set up the recursePatterns.
     * 
     * @param recursePatterns is the pattern to recurse through a directory.
     */
    
    public void setRecursePatterns(Pattern[] recursePatterns) {
        this.recursePatterns = recursePatterns;
    }
    
    /**
     * Returns true when patterns is null or empty, and otherwise only when at least one pattern is
     * found somewhere in the canonical path, since find() is not anchored. For example, the
     * pattern "\.txt$" matches "/data/a.txt". A failure to get the canonical path returns false,
     * so the file is treated as unmatched.
     */
    protected static boolean check(File f, Pattern[] patterns) {
        boolean rc = true;
        String name = null;
        try {
        if (patterns != null && patterns.length > 0) {
            // The canonical path resolves links and "..", so patterns are matched against the real
            // location rather than the path as given.
            name = f.getCanonicalPath();
            // on windows, convert the path to Unix-style path names
            // using forward slashes
            if ('/' != File.separatorChar) {
                // Turning separators into '/' lets one pattern set serve every platform. For
                // example, C:\docs\a.txt becomes C:/docs/a.txt.
                name = name.replace(File.separatorChar, '/');
            }
            // the file matches if any of the patterns is found
            // in its path
            for (int i = 0; i < patterns.length; i++) {
                // The loop stops at the first match; if nothing matches, rc keeps the false from
                // the last pattern.
                if ((rc = patterns[i].matcher(name).find()) == true) {
                    break;
                }
            }
        }
        }
        catch (IOException ex) {
            rc = false;
        }
        return rc;
    }
    /**
     * The following is a method to see if the file is to be
     * even recorded
     * 
     * @param f is the file to be accepted or rejected.
     * @return boolean true if a file is accepted for processing.
     */
    
    public boolean accept(File f) {
        boolean rc;
        rc = check(f, acceptPatterns);
        // Reject patterns are only consulted for files that were already accepted; an empty reject
        // list rejects nothing.
        if (rc && rejectPatterns != null && rejectPatterns.length > 0) {
            // In check, an unreadable canonical path gives false, so here it would count as not
            // rejected. It only gets this far, though, when accept patterns are empty, or when the
            // same lookup already succeeded once.
            rc = !check(f, rejectPatterns);
        }
        
        // log a message reporting on whether or not the file was
        // rejected
        Execution.context().log().event(
                FILE_FILTER_ACCEPT_FILE, new Object[] { f.getAbsolutePath(),
                        Boolean.valueOf(rc) });
                return rc;
    }
    
    /**
     * The following is a method to process the file.
     * 
     * @param f is the file to be processed.
     * @return boolean true if the file should be processed.
     */
    
    public boolean process(File f) {
        boolean rc;
        // Directories and files are matched against separate lists, so a directory is never tested
        // with file patterns.
        if (f.isDirectory()) {
            rc = check(f, processDirectoryPatterns);
        }
        else {
            rc = check(f, processFilePatterns);
        }

        Execution.context().log().event(
                FILE_FILTER_PROCESS_FILE,
                new Object[] { f.getAbsolutePath(), Boolean.valueOf(rc) });
        return rc;
    }

    /**
     * The following is a method to recurse the directory
     * 
     * @param f is the directory to be recursed.
     * @return true if the directory should be recursed, false otherwise.
     */
    
    public boolean recurse(File f) {
        boolean rc = check(f, recursePatterns);
        Execution.context().log().event(
                FILE_FILTER_RECURSE_FILE,
                new Object[] { f.getAbsolutePath(), Boolean.valueOf(rc) });
        return rc;
    }
}
