package com.renrevia.userdata.vc;

import com.renrevia.userdata.Conflict;
import com.renrevia.userdata.UserDataObject;

import java.util.Set;

/**
 * Told by VersionControl.update of what the update brought into the working copy.
 */
public interface UpdateHandler {

    /**
     * An object changed both here and in the repository, and the changes could not be merged.
     */
    public void conflict(Conflict conflict);

    /**
     * An object was brought in from the repository.
     *
     * @param type 0 updated, 1 conflicted, 2 deleted, 3 added
     */
    public void update(UserDataObject o, int type);

    /**
     * The names of the concepts whose synsets the update changed.
     */
    public void modify(Set names);
}
