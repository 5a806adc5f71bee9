/*
 * Reports a file that is not under revision, giving its absolute path as the single argument for
 * key FILE_NOT_REVISIONED.
 */
package com.renrevia.revision;

import java.io.File;

public class RevisionUnknownFileException extends RevisionException {

    /*
     *******************************************
     * Class Data
     *******************************************
     */
    static final private String RCSId = "$Id: RevisionUnknownFileException.java 42649 2012-06-18 16:26:55Z jdoe@vcs.example $";
    private static final long serialVersionUID = 8100L;

    static {
        new String(RCSId);
    }

    /*
     *******************************************
     * Ctor
     *******************************************
     */

    public RevisionUnknownFileException(File file) {
        // A null file fails here with NullPointerException before the exception exists, because
        // getAbsolutePath is called on it.
        super("FILE_NOT_REVISIONED", new Object[] { file.getAbsolutePath()});
    }

}
