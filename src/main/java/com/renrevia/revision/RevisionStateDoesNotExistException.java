/*
 * Store-level error saying no revision state exists for an application at a revision, sent with
 * key REVISION_STATE_DOES_NOT_EXIST, the application name and boxed revision; as a
 * RevisionStoreException it is caught wherever store errors are.
 */
package com.renrevia.revision;

public class RevisionStateDoesNotExistException extends RevisionStoreException {

    /*
     *******************************************
     * Class Data
     *******************************************
     */
    static final private String RCSId = "$Id: RevisionStateDoesNotExistException.java 42649 2012-06-18 16:26:55Z jdoe@vcs.example $";
    private static final long serialVersionUID = 8100L;

    static {
        new String(RCSId);
    }

    /*
     *******************************************
     * Ctor
     *******************************************
     */

    public RevisionStateDoesNotExistException(String application, int revision) {
        super("REVISION_STATE_DOES_NOT_EXIST", new Object[] { application, new Integer(revision)});
    }
}
