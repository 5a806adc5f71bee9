package com.renrevia.revision;

import java.util.Date;

/**
 * This class represents a revision that forces a full revision rollout.
 */
public class ForceFullRevisionMetaData extends RevisionMetaData {
    static final private String __id = "$Id: ForceFullRevisionMetaData.java 42649 2012-06-18 16:26:55Z dev.user@vcs.example $";

    private static final long serialVersionUID = 8100L;

    /**
     * Constructor to create metadata for a new revision.
     * 
     * @param actor
     * @param time
     */
    public ForceFullRevisionMetaData(String serviceName, String actor, Date time) {
        super(serviceName, actor, time);
        // Sets the inherited flag as well, so code that reads the field rather than calling isFull
        // also sees a full revision.
        forceFull = true;
    }
    
    /**
     * This method always returns true.
     */
    @Override
    public boolean isFull() {
        // Overridden so the result does not depend on the inherited state.
        return true;
    }

}
