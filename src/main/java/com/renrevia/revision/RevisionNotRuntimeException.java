/*
 * Reports that an application's revision is not the runtime one, passing key REVISION_NOT_RUNTIME
 * with the application name and boxed revision number to RevisionException.
 */
package com.renrevia.revision;

public class RevisionNotRuntimeException extends RevisionException {

    /*
     *******************************************
     * Class Data
     *******************************************
     */
    static final private String RCSId = "$Id: RevisionNotRuntimeException.java 42649 2012-06-18 16:26:55Z jdoe@vcs.example $";
    private static final long serialVersionUID = 8100L;

    static {
        new String(RCSId);
    }

    /*
     *******************************************
     * Ctor
     *******************************************
     */

    public RevisionNotRuntimeException(String application, int revision) {
        super("REVISION_NOT_RUNTIME", new Object[] { application, new Integer(revision)});
    }

}
