package com.renrevia.revision;

import java.io.FileFilter;

/**
 * Lets a service exclude bundles from revisioning. Paths passed to the filter are relative to the
 * global root.
 */
public interface RevisionedService {

    /**
     * Implement this method for specifying a filtering mechanism for
     * filtering out bundles. The filter will be called with the relative path to the global root!
     * 
     * @return a FileFilter or null.
     */
    public FileFilter getBundleFilter() throws RevisionException;
}
