package com.renrevia.revision;

import java.util.Date;

/**
 * This class extends basic RevisionMetaData by adding a flag telling whether new documents
 * were added.
 */
public class DBRevisionMetaData extends RevisionMetaData {
    static final private String __id = "$Id: DBRevisionMetaData.java 42649 2012-06-18 16:26:55Z dev.user@vcs.example $";

    private static final long serialVersionUID = 8100L;

    /**
     * Defaults to false until setHasNewDocuments is called.
     */
    protected boolean newDocs;
    
    /**
     * Constructor to create metadata for a new revision.
     * @param actor
     * @param time
     * @param deletedDocs
     */
    public DBRevisionMetaData (String serviceName, String actor, Date time, int revision, boolean isFull, int firstDoc, int lastDoc, int deletedDocs) {
        // The new-documents flag is not a constructor argument and must be set separately.
        super(serviceName, actor, time, revision, isFull, firstDoc, lastDoc, deletedDocs);
    }

    public void setHasNewDocuments(boolean flag) {
        newDocs = flag;
    }
    
    /**
     * Tells whether new documents were added.
     */
    @Override
    public boolean hasNewDocuments () {
        return newDocs;
    }
}
