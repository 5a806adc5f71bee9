package com.renrevia.userdata.vc;

import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.UserDataStore;

import java.io.File;
import java.util.List;

/**
 * Version control of a user data store's files (see impl.SVNVersionControl). Paths are relative
 * to the store's base directory; a path containing "**" means the folder and everything below
 * it.
 */
public interface VersionControl extends Cloneable {

    /**
     * Sets the store whose files are versioned.
     */
    public void setUserDataStore(UserDataStore userData);

    /**
     * Sets the module (the folder of the repository) the store's files live in.
     */
    public void setModule(String module);

    /**
     * A copy working on the same repository, module and store.
     */
    public Object clone();

    /**
     * Regular expressions of the files version control keeps in the working copy for itself.
     */
    public List getVCFiles();

    /**
     * Every path argument here is relative to the store's base directory, and a path containing
     * "**" covers that folder and everything below it. The one exception is resolve, which takes
     * the full path of the working file, the id that VCConflict carries.
     */
    public void add(String path) throws UserDataException;

    public void delete(String path) throws UserDataException;

    public void revert(String path) throws UserDataException;

    /**
     * The log entries of the path.
     */
    public List getLog(String path) throws UserDataException;

    /**
     * The repository's latest version of the object stored at the path.
     */
    public UserDataObject getLatest(String path) throws UserDataException;

    /**
     * Takes the same relative path form as add, so the store's base directory decides where the
     * files land.
     */
    public void checkout(String path) throws UserDataException;

    /**
     * Brings the working copy up to date, telling the handler of each conflict and each object
     * updated.
     */
    public void update(String path, UpdateHandler handler) throws UserDataException;

    public void tag(String path, String tag, String message) throws UserDataException;

    /**
     * The message is stored with the commit. getLog returns the log entries of a path.
     */
    public void commit(String path, String message) throws UserDataException;

    public boolean isVersioned(String path) throws UserDataException;

    /**
     * The repository's text of a conflicted file.
     */
    public File getConflictNewFile(String path) throws UserDataException;

    /**
     * The common ancestor's text of a conflicted file.
     */
    public File getConflictOldFile(String path) throws UserDataException;

    /**
     * The working copy's own text of a conflicted file.
     */
    public File getConflictWrkFile(String path) throws UserDataException;

    /**
     * The status of the path, one of the UserDataStore.VC_STATUS_* codes.
     */
    public int status(String path) throws UserDataException;

    /**
     * The files deleted under the path.
     */
    public List statusAllDeleted(String path) throws UserDataException;

    /**
     * The files changed or in conflict under the path.
     */
    public List statusAllModified(String path) throws UserDataException;

    public boolean statusExistConflicts(String path) throws UserDataException;

    /**
     * The repository's latest text of the file at the path.
     */
    public String getFile(String path) throws UserDataException;

    /**
     * Marks the conflict of the file (its full path) as resolved.
     */
    public void resolve(Object id) throws UserDataException;
}
