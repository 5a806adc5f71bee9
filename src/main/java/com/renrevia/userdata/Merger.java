package com.renrevia.userdata;

/**
 * Merger. Merges the versions of a UserDataObject.
 */
public interface Merger {
    /**
     * Combines three versions of one object: the common ancestor, the local edit and the remote
     * edit. Returns the merged result.
     */
    public UserDataObject merge(UserDataStore userDataStore, 
                                UserDataObject ancestor,
                                UserDataObject local, 
                                UserDataObject remote)
        throws UserDataException;
}
