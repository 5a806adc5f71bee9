/*
 * Reports that a store id offered for an application differs from the registered one. The two
 * constructors choose between two message keys: one carries application, registered id and
 * offending id, the other also names the offending revision.
 */
package com.renrevia.revision;

public class RevisionStoreIdMismatchException extends RevisionStoreException {

    /*
     *******************************************
     * Class Data
     *******************************************
     */
    static final private String RCSId = "$Id: RevisionStoreIdMismatchException.java 42649 2012-06-18 16:26:55Z jdoe@vcs.example $";
    private static final long serialVersionUID = 8100L;

    static {
        new String(RCSId);
    }

    /*
     *******************************************
     * Ctor
     *******************************************
     */

    public RevisionStoreIdMismatchException(String application, String registeredStoreId, String offendingStoreId) {
        super("REVISION_STORE_ID_MISMATCH", new Object[] { application, registeredStoreId, offendingStoreId });
    }

    public RevisionStoreIdMismatchException(String application, int offendingRevision, String registeredStoreId,
            String offendingStoreId) {
        // The order is application, boxed revision, registered id, offending id, which fixes the
        // position each value takes among the message arguments.
        super("REVISION_STORE_ID_MISMATCH_WITH_REVISION", new Object[] { application, new Integer(offendingRevision),
                registeredStoreId, offendingStoreId });
    }

}
