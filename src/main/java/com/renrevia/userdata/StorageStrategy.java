package com.renrevia.userdata;

import com.renrevia.userdata.find.FindExpression;
import com.renrevia.userdata.impl.SimpleStorageStrategy;
import com.renrevia.userdata.vc.VCConflict;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Storage strategy interface.
 */
public interface StorageStrategy {
    /** The simple storage strategy. */
    public static final StorageStrategy SIMPLE = new SimpleStorageStrategy();

    /**
     * Whether each file can be modified separately
     */
    boolean independentStorage();

    /**
     * Load an object.
     *
     * @param name The generic name of the object.
     *
     * @return The loaded object.
     *
     * @throws UserDataException On I/O or parsing error.
     */
    UserDataObject load(File baseDir, String name) throws UserDataException;

    /**
     * Load an object.
     *
     * @param obj The object.
     *
     * @throws UserDataException On I/O or parsing error.
     */
    void load(File baseDir, UserDataObject obj) throws UserDataException;

    /**
     * Load all files matching a certain type.
     *
     * @param type The data type.
     *
     * @return An iterator of data objects.
     *
     * @throws UserDataException On I/O or parsing error.
     */
    Iterator loadAll(File baseDir, String type)
        throws UserDataException;

    /**
     * Load all deleted files matching a certain type.
     *
     * @param type The data type.
     *
     * @return A list of data objects.
     *
     * @throws UserDataException On I/O or parsing error.
     */
    List loadAllDeleted(File baseDir, String type)
        throws UserDataException;

    /**
     * Find with a find expression.
     *
     * @param store The broker store.
     * @param type  The data type.
     * @param expr  The find expression.
     *
     * @return An iterator of matching data objects.
     *
     * @throws UserDataException On I/O or parsing error.
     */
    Iterator find(UserDataStore store, File baseDir, String type, FindExpression expr)
        throws UserDataException;

    /**
     * Find all the deleted objects strict matching a find expression.
     *
     * @param type  The data type.
     * @param expr  The find expression.
     *
     * @return A list of data objects matching the expression.
     *
     * @throws UserDataException On I/O or parsing error.
     */
    List findDeleted(File baseDir, String type, FindExpression expr) 
        throws UserDataException;

    /**
     * Save an object.
     *
     * @param name The name.
     * @param obj  The object.
     *
     * @throws UserDataException On I/O or parsing error.
     */
    void save(File baseDir, String name, UserDataObject obj)
        throws UserDataException;
    /**
     * Save an object.
     *
     * @param name The name.
     * @param obj  The object.
     * @param merge Whether we should merge to remote version before saving
     *
     * @throws UserDataException On I/O or parsing error.
     */
    void save(File baseDir, String name, UserDataObject obj, boolean merge)
        throws UserDataException;

    /**
     * Remove an object.
     *
     * @param name The name.
     *
     * @throws UserDataException On I/O or parsing error.
     */
    void remove(File baseDir, String name) throws UserDataException;
    
    /**
     * Get an instance of the storage stratagey that is currently on the actual stack.
     * 
     * @param store The broker store.
     * @throws UserDataException 
     */
    StorageStrategy getInstance(UserDataStore store)
        throws UserDataException;

    /**
     * This is meant to persist changes from the local repository to the remote
     * repository.
     *
     * @param message the commit message
     */
    void vcCommit(File baseDir, String path, String message)
        throws UserDataException;


    /**
     * This obtains any changes located in the remote repository and applies
     * them to the local repository.
     * This will block until the update has completed
     *
     */
    void vcUpdate(File baseDir, String path)
        throws UserDataException;

    /**
     * Tags the versioned store, ignoring the element with excludeUUID.
     */
    void vcTag(File baseDir, String path, String excludeUUID, String tag)
        throws UserDataException;

    /**
     * Determines the status of the file at the given path.
     * status is returned as a constant of a UserDataStore.VC_STATUS_
     *
     */
    int vcStatus(File baseDir, String path)
        throws UserDataException;

    /**
     * Determines the status of the file for the selected object.
     * status is returned as a constant of a UserDataStore.VC_STATUS_
     *
     * @param baseDir
     * @param o
     * @param revision
     * @return
     * @throws UserDataException
     */
    int vcStatus(File baseDir, UserDataObject o, String revision)
            throws UserDataException;

    /**
     * Get a repository version of the file in question
     * 
     * @param baseDir the parent store directory
     * @param object the object we're looking for, this will tell us the path to the file
     * @param revision what revision of the file we need
     *
     */
    UserDataObject vcGetRepositoryVersion(File baseDir, UserDataObject object, String revision)
        throws UserDataException;

    /**
     * Get the latest repository version
     *
     * @param baseDir the parent directory
     * @param path the filepath we're looking for relative to baseDir
     *
     */
    UserDataObject vcGetRepositoryVersion(File baseDir, String path)
        throws UserDataException;

    /**
     * Revert any changes made to the working storage of baseDir/path.
     *
     * @param baseDir the parent directory
     * @param path the filepath we're looking for relative to baseDir
     *
     */
    void vcRevert(File baseDir, String path)
        throws UserDataException;

    /**
     * Revert any changes made in the working storage of baseDir for
     * the provided UserDataObject.
     * 
     * @param baseDir the parent directory
     * @param o
     *
     */
    void vcRevert(File baseDir, UserDataObject o, String path)
        throws UserDataException;

    /**
     * Check the status of a file in repository
     * 
     * @param baseDir the parent directory
     * @param filePath the filepath we're looking for relative to baseDir
     * 
     *
     */
    VCConflict vcGetConflict(File baseDir, String filePath)
    	throws UserDataException;

    /**
     * Retrieve a VCConflict for a UserDataObject.
     *
     * @param baseDir
     * @param o
     * @param uuid
     * @return
     * @throws UserDataException
     */
    VCConflict vcGetConflict(File baseDir, UserDataObject o, String uuid) 
            throws UserDataException;

    /**
     * Check the log of a file in repository
     * 
     * @param baseDir the parent directory
     * @param filePath the filepath we're looking for relative to baseDir
     * 
     *
     */
    List vcGetLog(File baseDir, String filePath)
    	throws UserDataException;

    /**
     * Check the latest log of a file
     * 
     * @param baseDir the parent directory
     * @param filePath the filepath we're looking for relative to baseDir
     * 
     *
     */
    UserDataObject vcGetLatest(File baseDir, String filePath) 
    throws UserDataException;

    /**
     * Handle a third-party merge. Execute the merge.
     *
     * @param type
     * @param key
     * @param oa  ancestor
     * @param ofc current version
     * @param our the user's edited version
     *
     * @returns list of object updates (resolved). The resolved objects are
     * what is actually written to the merge target.
     *
     * @throws UserDataException
     */
    Set merge(String type, Object key, Reader oa, Reader ofc, Reader our, Writer merge)
            throws UserDataException;

    /**
     * Handle a third-party merge. Execute the merge.
     *
     * @param type
     * @param key
     * @param ancestor ancestor
     * @param local    current version
     * @param remote   the user's edited version
     *
     * @returns list of object updates (resolved) and latest version Object[0] ==> Set Object[1] ==> Object (latest version)
     *
     * @throws UserDataException
     */
    Object[] mergeCombined(String type, Object key, Reader ancestor, Reader local, Reader remote, Writer merge)
            throws UserDataException;

    /**
     * Handle a third-party merge. Prepare object updates.
     * ("covert" a diff3 file to a set of data updates suitable for broker processing)
     *
     * @returns list of object updates (resolved). The resolved objects are
     * what is actually written to the merge target.
     *
     * @throws UserDataException
     */
    Object[] getUpdates(String baseDir, Object path, Reader in)
            throws UserDataException;

    /**
     * Get the user data objects from the supplied string data.
     *
     * @param type
     *  The type of domain data service
     * @param data
     *  The data string containing the user data objects
     * @return
     *  An iterator of all user data objects found within the
     *  supplied data
     * @throws UserDataException
     */
    Iterator getDataObjects(String type, Reader data)
        throws UserDataException;

    /**
     * Translate the supplied path to the underlying path used
     * either in repository or on disk
     *
     * (or) Get the real name of the file for this path
     *
     * @param path
     * @return
     * @throws UserDataException
     */
    String getTruePath(String path)
            throws UserDataException;
}
