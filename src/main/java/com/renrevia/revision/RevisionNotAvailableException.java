/*
 * Signals that revision data cannot be had: one constructor reports a directory not under
 * revision, the other a missing revision of a named application, each passing a message key and
 * arguments to RevisionException.
 */
package com.renrevia.revision;

public class RevisionNotAvailableException extends RevisionException {

    /*
     *******************************************
     * Class Data
     *******************************************
     */
    static final private String RCSId = "$Id: RevisionNotAvailableException.java 42649 2012-06-18 16:26:55Z jdoe@vcs.example $";
    private static final long serialVersionUID = 8100L;

    static {
        new String(RCSId);
    }

    /*
     *******************************************
     * Ctor
     *******************************************
     */

    public RevisionNotAvailableException(final String dirName) {
        super("DIRECTORY_NOT_REVISIONED", new Object[] { dirName });
    }

    public RevisionNotAvailableException(final String appName, final int revision) {
        // The int revision is boxed so it can sit in the Object[] of message arguments after the
        // application name.
        super("REVISION_DOES_NOT_EXIST", new Object[] { appName, new Integer(revision) });
    }

}
