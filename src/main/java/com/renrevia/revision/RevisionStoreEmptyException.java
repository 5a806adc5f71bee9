/*
 * Store error built from a directory, whose absolute path is the only message argument; the
 * revision service manager catches it on load and builds an empty root node instead.
 */
package com.renrevia.revision;

import java.io.File;

public class RevisionStoreEmptyException extends RevisionStoreException {

    /*
     *******************************************
     * Class Data
     *******************************************
     */
    static final private String RCSId = "$Id: RevisionStoreEmptyException.java 42649 2012-06-18 16:26:55Z jdoe@vcs.example $";
    private static final long serialVersionUID = 8100L;

    static {
        new String(RCSId);
    }

    /*
     *******************************************
     * Ctor
     *******************************************
     */

    public RevisionStoreEmptyException(final File dir) {
        // dir must not be null, since getAbsolutePath is called on it directly.
        super("REVISION_STORE_EMTPY", new Object[] { dir.getAbsolutePath() });
    }

}
