package com.renrevia.revision;

import com.renrevia.infra.trnsp.DirectoryAwareService;
import com.renrevia.util.io.FileTransferWrapper;
import com.renrevia.util.xml.Node;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Persistent storage of revisions, revision state and bundles for applications. By the documented
 * contracts, revision numbers are positive, and -1 means the latest revision or a search of the
 * whole store.
 */
public interface RevisionStore extends DirectoryAwareService {

    /**
     * This method writes causes the revision store to store a new revision. <br>
     * <br>
     * In case of success the revision will be created. Temporary writings of resources should have been removed or
     * switched into final position before this method gets called.
     * 
     * @param appRawName the name of the application - where the revision shall reside.
     * @param revision an integer &gt; 0 to repesent the revision.
     * @param storeId a storeId that we must match to the store.
     * @param user the user. If you don't want to assign this to null.
     * @param date the date of the revision
     * @param comment the comment describing what you did
     * 
     * @return a revision tree note describing the revision just created.
     */
    public Node createRevision(String appRawName, int revision, String storeId, String user, long date,
            String comment) throws RevisionStoreException;

    /**
     * This method returns the revision tree and bundle information about a revision.
     * 
     * @param appRawName the application
     * @param useState true means to restore the state of store. This depends on if the repository is used in a
     * cluster env or not.
     * @param revision an ineger &gt;0 indicating the revision to restore to. If the last one shall be loaded -1
     * can be passed.
     * 
     * @return an information object containing all informations about the application. This information object
     * then can be used by a new RevisionTree.
     */
    public Node load(String appRawName, boolean useState, int revision) throws RevisionStoreException;
    
    /**
     * This method reloads the revision tree. It is used to check if there is new revision.
     * 
     * @param appRawName the application
     * @param useState currently not used
     * @param revision an ineger indicating the revision to restore to. 
     * 
     * @return If there is new revision, will return an information object containing:
     * - tree, bundles for new revision
     * - new revision id
     * - new storeId
     * Otherwise, return a information object containing:
     * - tree, bundles for current revision (used to be current revision)
     * - current revision id
     * - new storeId (not used at all)
     */
    public Node reload(String appRawName, boolean useState, int revision) throws RevisionStoreException;

    /**
     * This method returns the tree in the revision at version 0.
     */
    public Node loadAll(String appRawName) throws RevisionStoreException;

    /**
     * This method stores the extra information to the current state.
     * 
     * @param appRawName the application
     * @param useState indicates if refresh handler should be used or not.
     * @param revisionTree the tree we are storing.
     * @param user the user
     * @param comment the comment describing what you did
     */
    public void store(String appRawName, boolean useState, String storeId, long time, Node revisionTree, String user,
            String comment) throws RevisionStoreException;

    /**
     * Returns an OutputStream for writing a bundle of a revision.
     */
    public OutputStream getLocalBundleOutputStream(String appRawName, String bundleRelPath, int revision)
            throws RevisionStoreException;

    /**
     * The caller of this method must make sure that all written data has been flushed to the stream.
     * 
     * @param out OutputStream, that has been previously returned by getLocalBundleOutputStream().
     * @param success false means an error occured. In that case the underlying temporary file will be removed.
     * 
     * @return the FileTransferWrapper of the bundle, for which the FileTransferWrapper has been requested. If
     * success = false this parameter should be null.
     */
    public FileTransferWrapper closeLocalBundleOutputStream(OutputStream out, boolean success)
            throws RevisionException;

    /**
     * This method checks if there is any LocalBundleOutputStream that is not closed yet. If there is, it will be
     * closed
     * automatically.
     */
    public void checkForUnclosedLocalBundleOutpuStreams() throws RevisionException;

    /**
     * returns true if the application has the bundle bundlePath in some revision
     */
    public boolean containsBundle(String packageUUID, String bundlePath, int revision) throws RevisionStoreException;

    /**
     * Returns an ArrayList of TransferFile objects. Each TransferFile object represents a previously written data
     * file.
     */
    public List uploadBundles(List bundles) throws RevisionStoreException;

    /**
     * returns an InputStream for the bundle
     */
    public InputStream getLocalBundleInputStream(String packageUUID, String resourcePath, int revision)
            throws RevisionException;

    /**
     * packageUUID, optional revision<br>
     * bundle key 1, old counterpart of this resource<br>
     * bundle key 2, old counterpart of this resource<br>
     * ...<br>
     * bundle key n, old counterpart of this resource<br>
     */
    public HashMap getBundles(String packageUUID, int currentRevision, HashSet oldBundleKeys)
            throws RevisionException;

    /**
     * Reads the revision state for the application.
     * 
     * @param appRawName the application
     * 
     * @return the state of the application.
     * @throws RevisionStateDoesNotExistException if there is no state information for the application at the
     * moment.
     */
    public int readRevisionState(String appRawName) throws RevisionStoreException;

    /**
     * Assures that the revision state exists and is in sync with the revision that is currently requested.
     * 
     * @param appRawName the application
     * @param revision the revision requested by the current call
     * 
     * @throw RevisionStateDoesNotExist if the revision state information is currently not available.
     * @throw RevisionStateOutOfSync if the revision state information is out of sync with the current request.
     */
    public void assureRevisionState(String appRawName, int revision) throws RevisionStoreException;

    /**
     * Maintains the revision state in application basis
     * 
     * @param appRawName
     * @param revision
     * @throws RevisionStoreException
     */
    public void writeRevisionState(String appRawName, int revision, String storeId, long time, String user)
            throws RevisionStoreException;

    /**
     * Restores the revision state for a specified revision.
     * 
     * @param appRawName
     * @param revision
     * @throws RevisionStoreException
     */
    public void restoreRevisionState(String appRawName, int revision, String storeId, long time, String user)
            throws RevisionStoreException;

    /**
     * Cleanup the store for the given application.
     * 
     * @param appRawName the application
     * @param revision the current revision - must never be deleted.
     * @param storeId the store id
     */
    public ArrayList cleanup(String appRawName, int revision, String storeId, long time, String user)
            throws RevisionStoreException;

    /**
     * returns true if the revision is the runtime revision.
     * 
     * @param appRawName appRawName
     * @param revision the revision to look for. If -1, the entire store is searched.
     */
    public boolean isRuntimeRevision(String appRawName, int revision) throws RevisionStoreException;

    /**
     * this sets the synchFlag on a revision in the application store. A revision cannot change its synch status once it
     * is set for the first time. Setting the revision for the second time with a different status will throw an
     * exception.
     * 
     * @param appRawName appRawName
     * @param revision the revision in question
     * @param synchronizable the new synch status of the revision
     * @param storeId optional store ID, can be null
     * @param user optional user, can be null
     * 
     * @throws RevisionStoreException if there is any problem.
     */
    public void setSynchFlag(String appRawName, int revision, boolean synchronizable, String storeId, long time,
            String user) throws RevisionStoreException;

    /**
     * Returns the value of the synchFlag in application revision.
     * 
     * @param appRawName appRawName
     * @param revision the revision number
     * 
     * @throws RevisionStoreException if the revision does not exist
     */
    public boolean isSynchronizable(String appRawName, int revision) throws RevisionStoreException;

    /**
     * adds a synchStatus to the revision. The revision must have been set synchronizable via the method
     * setSynchronizable, otherwise an exception will be thrown.
     * 
     * @param appRawName appRawName
     * @param revision the revision in question
     * @param synchStatus the status to be added to the revision
     * 
     * @throws RevisionStoreException if there is any problem.
     */
    public void addSynchStatus(String appRawName, int revision, Node synchStatus) throws RevisionStoreException;

    /**
     * Validates the store id of the application.
     * 
     * @throws RevisionStoreException if the store id is not valid.
     */
    public void validateStoreId(String appRawName, String storeId) throws RevisionStoreException;

    /**
     * send a FileTransferWrapper to the store, if the content is the same then it's not sending it.
     */
    FileTransferWrapper sendFile(FileTransferWrapper fileTransferWrapper) throws RevisionStoreException;

    /**
     * send a list of FileTransferWrapper to the store where the content of each file is similar to the one on
     * the store then the FileTransferWrapper's content is set to null..
     */
    public List sendFiles(List fileTransferWrapperCollection) throws RevisionStoreException;

    /**
     * 
     * fetch and return 
     * - all md5 files in the store if the parameter fileTransferWrapperMap is null
     * - only md5 files listed in the fileTransferWrapperMap
     */
    public HashMap fetchMD5Files(HashMap fileTransferWrapperMap);
    
    /**
     * Returns a List of a TransferBundle object for all the uploaded bundles. 
     * Each returned TransferBundle object represents a previously written data file.
     */
    public List uploadBundles(List bundles, HashMap md5Files) throws RevisionStoreException;    
}
