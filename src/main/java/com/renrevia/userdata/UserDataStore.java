package com.renrevia.userdata;

import com.renrevia.revision.RevisionedTransferFile;
import com.renrevia.userdata.find.FastFinder;
import com.renrevia.userdata.find.FindExpression;
import com.renrevia.userdata.impl.UserDataPrototypeManager;
import com.renrevia.userdata.vc.UpdateHandler;
import com.renrevia.userdata.vc.VersionControl;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.Set;

/**
 * User data store interface.
 */
public interface UserDataStore
{

    /**
     * Status codes returned by vcStatus. Callers compare these ints by value, so renumbering one
     * changes the meaning of every stored or compared status. The values run from 0 to 7 with no
     * gaps or repeats.
     */
    public static final int VC_STATUS_MODIFIED = 0;
    public static final int VC_STATUS_CONFLICT = 1;
    public static final int VC_STATUS_DELETED = 2;
    public static final int VC_STATUS_ADDED = 3;
    public static final int VC_STATUS_MISSING = 4;
    public static final int VC_STATUS_NORMAL = 5;
    public static final int VC_STATUS_UNVERSIONED = 6;
    /**
     * Covers any status that none of the codes above describe.
     */
    public static final int VC_STATUS_OTHER = 7;
    
    /**
     * Load an object from serialized representation.
     *
     * @param name Name.
     *
     * @return The loaded object.
     *
     * @throws UserDataException On I/O or parsing error.
     */
    public UserDataObject load(final String name)
	throws UserDataException;

    /**
     * Load all objects.
     *
     * @param type The type to load.
     *
     * @return An iterator of loaded objects.
     *
     * @throws UserDataException On I/O or parsing error.
     */
    public Iterator loadAll(final String type)
	throws UserDataException;

    /**
     * Load all files with transient data
     * 
     * @param type The type to load.
     * @param return An iterator of the loaded objects.
     */
	public Iterator loadAll(final String type, TransientHandler handler) throws UserDataException;
	
    /**
     * Acquire the fast finder.
     *
     * @return The fast finder.
     *
     * @throws UserDataException On I/O or parsing error.
     */
    public FastFinder getFastFinder()
	throws UserDataException;

    /**
     * Find with a find expression.
     *
     * @param type The data type.
     * @param expr The expression.
     *
     * @return An iterator of matching data objects.
     *
     * @throws UserDataException On I/O or parsing error.
     */
    public Iterator find(final String type,
			 final FindExpression expr)
	throws UserDataException;

    /**
     * Find with a find expression and transient data
     * 
     * @param type The data type
     * @param expr The expression
     * @return An iterator of matching data objects
     * @throws UserDataException
     */
	public Iterator find(final String type,
						 final FindExpression expr,
						 TransientHandler handler)
	throws UserDataException;
	
    /**
     * Save an object.
     * This method does not allow overwriting
     *
     * @throws UserDataException
     */
    public void save(final UserDataObject obj)
	throws UserDataException;

    /**
     * Save an object.
     * This method allows overwriting
     *
     * @throws UserDataException
     */
    public void save(final UserDataObject obj,
    		         final boolean overwrite)
	throws UserDataException;

    /**
     * Remove an object. Accepts a file-name representation.
     *
     * @param name Name.
     *
     * @throws UserDataException On I/O or parsing error.
     */
    public void remove(final String name)
	throws UserDataException;

    /**
     * Remove an object (pre-loaded).
     *
     * @param obj Data object
     *
     * @throws UserDataException On I/O or parsing error.
     */
    public void remove(final UserDataObject obj)
	throws UserDataException;

    /**
     * Create an object from a name.
     *
     * @param name The name.
     *
     * @return The object.
     *
     * @throws UserDataException On I/O or parsing error.
     */
    public UserDataObject create(final String name)
        throws UserDataException;

    /**
     * Add a data listener.
     *
     * @param l Listener.
     */
    public void addChangeListener(final UserDataListener l);

    /**
     * Acquire the internal path for an object.
     *
     * (or Get the short path of the UserDataObect from the root of the Data store)
     *
     * @param obj User data object.
     *
     * @return The path.
     */
    public String getPath(final UserDataObject obj);

    /**
     * (or) Get the real name of the file for this path
     *
     *
     * @param path
     * @return
     */
    public String getTruePath(final String path)
        throws UserDataException;
    
    /**
     * Get the base directory of the storage system.
     *
     * @return The base directory.
     */
    public File getBaseDir();

    /**
     * Sometimes we will have a type defined, but for what ever reason
     * we do not want this type to be considered by the store. This method
     * is here to help us handle that case.
     *
     * @param type Data type.
     *
     * @return True if ignored.
     */
    public boolean ignoredFile(final String type);

    /**
     * Acquire the prototype manager.
     *
     * @return Prototype manager.
     */
    public UserDataPrototypeManager getPrototypeManager();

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
    public Iterator getDataObjects(String type, Reader data)
        throws UserDataException;

    /**
     * This is meant to persist changes from the local repository to the remote
     * repository.
     *
     * @param message the commit message
     */
    public void vcCommit(String message)
        throws UserDataException;

    /**
     * This is meant to persist changes from the local repository to the remote
     * repository.
     *
     * @param obj the DataObject to be committed
     * @param message the commit message
     */
    public void vcCommit(UserDataObject obj, String message)
        throws UserDataException;

    /**
     * Can we perform a single actionless commit?
     *
     * @param obj
     * @return
     * @throws UserDataException
     */
    public boolean vcCanCommitAlone(UserDataObject obj)
        throws UserDataException;

    /**
     * This obtains any changes located in the remote repository and applies
     * them to the local repository.
     * This will block until the update has completed
     *
     * (or) Updates with the most latest revision of the versioned store
     *
     * @return
     * REVISIT: should we attempt to merge changes or worry about that under
     * the context of the merge feature?
     *
     */
    public Object[] vcUpdate()
        throws UserDataException;

    /**
     * This obtains any changes located in the remote repository and applies
     * them to the local repository.
     * This will block until the update has completed
     *
     * @param handler The update handler to perform operations upon update.
     */
    public void vcUpdate(UpdateHandler handler)
        throws UserDataException;

    /**
     * Tags the trunk of the versioned store after ignoring the data from
     * modified elements using an excludeUUID
     *
     * @param excludeUUID UUID of file to ignore. null denotes all modified files.
     * @param tag Tag to mark selected branch.
     * @throws UserDataException
     */
    public void vcTag(String excludeUUID, String tag)
        throws UserDataException;

    /**
     * Checks the status of the data object in the versioned store.
     * status is returned as a constant of VC_STATUS_
     *
     * @param obj the object we wish to get
     * @return The status.
     */
    public int vcStatus(UserDataObject obj)
        throws UserDataException;

    /**
     * Gets a repository version of the DomainDataObject in question
     * This method allows for finer-grained control over the revision
     * of the UserDataObject, i.e. revision number.
     *
     * It might be useful for this method to return a list of UserDataObject
     * objects in the case that we want to have some bulk-updating going on.
     *
     * @return a UserDataObject from the remote repository
     */
    public UserDataObject vcGetRepositoryVersion(UserDataObject obj)
        throws UserDataException;

    /**
     * Gets a reference to the currently open Version Control
     *
     * @return
     */
    public VersionControl getVersionControl();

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
     * @param oa  ancestor
     * @param ofc current version
     * @param our the user's edited version
     *
     * @returns list of object updates (resolved) and latest version Object[0] ==> Set Object[1] ==> Object (latest version)
     *
     * @throws UserDataException
     */
    Object[] mergeCombined(String type, Object key, Reader oa, Reader ofc, Reader our, Writer merge)
            throws UserDataException;

    /**
     * Handle a third-party merge. Prepare object updates.
     * ("covert" a diff3 file to a set of data updates suitable for broker processing)
     *
     * @param type
     * @param key
     * @param out
     *
     * @returns list of object updates (resolved). The resolved objects are
     * what is actually written to the merge target.
     *
     * @throws UserDataException
     */
    Object[] getUpdates(String type, Object key, Reader out)
            throws UserDataException;

    /**
     * Returns the latest RevisionedTransferFile for the associated server.
     * 
     * @return a RevisionedTransferFile
     * @throws UserDataException 
     */
    public RevisionedTransferFile getRuntimeData()
	throws UserDataException;
}
