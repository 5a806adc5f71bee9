/*
 * A TransferFile that also records the revision its file belongs to; the revision is set once in
 * the constructor, read through getRevision, and appended in parentheses to the base string form.
 */
package com.renrevia.revision;

import com.renrevia.util.io.TransferFile;

import java.io.File;

public class RevisionedTransferFile extends TransferFile {

    /*
     *******************************************
     * Class Data
     *******************************************
     */
    // RCS Id
    final static private String RCSId = "$Id: RevisionedTransferFile.java 42649 2012-06-18 16:26:55Z jdoe@vcs.example $";
    private static final long serialVersionUID = 8100L;

    static {
        new String(RCSId);
    }

    /*
     ***********************************************
     * Traits
     ***********************************************
     */
    protected int revision;

    /*
     ***********************************************
     * Ctor
     ***********************************************
     */
    public RevisionedTransferFile(File file, String relativePath, int revision) {
        super(file, relativePath);
        // Stored as given without a range check, so zero or negative values such as -1 are kept.
        this.revision = revision;
    }

    /*
     ***********************************************
     * Other methods
     ***********************************************
     */

    public int getRevision() {
        return this.revision;
    }

    public String toString() {
        // If the base form is X and revision is 7, the result is X(7); a revision of -1 gives
        // X(-1).
        return super.toString() + "(" + this.revision + ")";
    }
}
