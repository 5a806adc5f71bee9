package com.renrevia.revision;

import com.renrevia.infra.InstanceEnvironment;
import com.renrevia.infra.SynchGroup;
import com.renrevia.infra.SynchInstance;
import com.renrevia.infra.SynchInstanceStatus;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.io.FileTransferWrapper;
import com.renrevia.util.xml.Node;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;

/**
 * This interface provides the methods necessary for managing the
 * revisions of files saved for a service, and for creating,
 * installing and synchronizing revision bundles across the
 * instances of a group.
 *
 * @see RevisionMetaData
 **/

public interface RevisionManager
        extends Cloneable
{

	/**
	 * Create a new revision entry. This method returns the revision
	 * that was created.
	 *
	 * @param comment - comment to add to the next revision
	 * @return int - the revision created
	 *
	 **/
	public int createRevision(String comment) throws RevisionException;

	/**
	 * Get the current revision for the manager. This will return
	 * which revision that the <code>get</code> operation will manipulate
	 * files for.
	 *
	 * @param revision - the base revision from which to get.
	 * @return int - the revision that corresponds to parameter.
	 *
	 **/
	public int getRevision(int revision) throws RevisionException;

	/**
	 * Return the file object located at <code>relativePath</code>
	 * in the index. If no <code>relativePath</code>
	 * is located in the index, then this method will return NULL.
	 *
	 * @param relativePath - path to the file relative to the
	 * 		  rep store service directory
	 * @return File - File object located at <code>relativePath</code>
	 * @throws RevisionException if the <code>relativePath</code> does
	 * not exist for the revision.
	 *
	 **/
	public File get(String relativePath) throws RevisionException;


	/**
	 * Return the meta-data physically associated with the last occurrence
	 * of a relative path reference. If multiple revisions of the file
	 * exist, then only information associated with the last matching
	 * directory entry are returned.  If no <code>relativePath</code>
	 * is located in the index, then this method will return NULL.
	 *
	 * @param relativePath - path to the file relative to the
	 * 		  rep store service directory
	 * @return RevisionMetaData meta-data associated with the last revision of the file.
	 * @throws RevisionException if the <code>relativePath</code> does
	 * not exist for the revision.
	 *
	 **/
	public RevisionMetaData getMetaData(String relativePath) throws RevisionException;

	/**
	 * Returns an array of all of the
	 * revision files for the service
	 * that correspond to the provided
	 * relative path in every revision.
	 *
	 * @param relativePath - path to the file relative to the
	 * 		  rep store service directory
	 * @return File[] - an array of all revisioned files.
	 * @throws RevisionException if the <code>relativePath</code> does
	 * not exist for the revision.
	 *
	 **/
	public File[] list(String relativePath)
			throws RevisionException;

	/**
	 * Returns an array of the meta-data of all of the
	 * revision files for the service
	 * that correspond to the provided
	 * relative path in every revision.
	 *
	 * @param relativePath - path to the file relative to the
	 * 		  rep store service directory
	 * @return RevisionMetaData[] - an array of the meta-data of all revisioned files.
	 * @throws RevisionException if the <code>relativePath</code> does
	 * not exist for the revision.
	 *
	 **/
	public RevisionMetaData[] listMetaData(String relativePath)
			throws RevisionException;

	/**
	 * Returns an array of the "full" value for
	 * each revision of the given file.
	 *
	 * @param revisionedFile - revisioned file
	 * @return Boolean[] - boolean flags that identify as fullupdate or not.
	 * @throws RevisionException if the file does
	 * not exist for the revision.
	 *
	 **/
	public Boolean[] listIsFull(File revisionedFile)
			throws RevisionException;

	/**
	 * Return true if the entry is associated with a full or stale update. If
	 * an update is not full, then it can be assumed that the entry
	 * is an update to the last revision.
	 *
	 * @param revisionedFile - path to the file
	 *
	 * @return boolean to indicate if the file is a full file
	 *
	 **/
	public boolean isFull(File revisionedFile) throws RevisionException;


	/**
	 * Create a new piece of data that needs to be added to a file
	 * for the current revision. This entry specifies the name of
	 * the file that will contain the new data that is maintained
	 * as being associated with the current <code>revision</code>
	 * for the repository.
	 *
	 * @param relativePath - path to the file relative to the
	 * 		  rep store service directory
	 * @param comment - a comment that needs to be associated with the file
	 * @param overwriteFlag - a flag that specifies if we expect the
	 * 		  file to be replaced in the repository store.
	 * @return File - the target file that identifies the location
	 * 		  where data will be stored for the <code>revision</code>
	 *		  beneath the service prefix.
	 * @throws RevisionException if the <code>relativePath</code> is
	 *		 malformed or the <code>revision</code> is not last in the
	 *		 sequence.
	 *
	 **/
	public File create(String relativePath, String comment, String overwriteFlag, boolean isStale)
			throws RevisionException;

	/**
	 * Create a new piece of data that needs to be added to a file
	 * for the current revision. This entry specifies the name of
	 * the file that will contain the new data that is maintained
	 * as being associated with the current <code>revision</code>
	 * for the repository.
	 *
	 * @param relativePath - path to the file relative to the
	 * 		  rep store service directory
	 * @param comment - a comment that needs to be associated with the file
	 * @param overwriteFlag - a flag that specifies if we expect the
	 * 		  file to be replaced in the repository store.
	 * @param firstDocId - First document id on full dump
	 * @param lastDocId - Last documentid on full dump
	 * @param deletedDocs - documents removed in last full dump
	 * @return File - the target file that identifies the location
	 * 		  where data will be stored for the <code>revision</code>
	 *		  beneath the service prefix.
	 * @throws RevisionException if the <code>relativePath</code> is
	 *		 malformed or the <code>revision</code> is not last in the
	 *		 sequence.
	 *
	 **/
	public File create(String relativePath, String comment, String overwriteFlag, boolean isStale
			, int firstDocId, int lastDocId, int deletedDocs)
			throws RevisionException;

	/**
	 * Remove a piece of data from a service. The revision
	 * entry will be marked as removed.
	 *
	 * @param relativePath - path to the file relative to the
	 * 		  rep store service directory
	 * @param comment - comment associated with the removal
	 *        that should be added to the revision entry.
	 * @throws RevisionException if the <code>relativePath</code> is
	 *		 malformed or the <code>revision</code> is not last in the
	 *		 sequence.
	 *
	 **/
	public void remove(String relativePath, String comment, String overwriteFlag)
			throws RevisionException;


	/**
	 * List any files that have been propagated to the
	 * RevisionedManager for a given service
	 *
	 * @param filter - filter files in a service that contain a given fragment
	 * @return String[] - the names of the matching files.
	 * @throws RevisionException if the files can't be listed.
	 *
	 **/
	public String[] listFiles(String filter) throws RevisionException;

	/**
	 * Add a comment to the current revision file. This
	 * method is normally use when marking a manager
	 * as complete or failed, but can also be used to
	 * intermittently add information on the activity
	 * that is being performed.
	 *
	 * @param comment - comment to add to the revision.
	 *
	 **/
	public void addComment(String comment)
			throws RevisionException;

	/**
	 * Add a comment where the cause is referencing a particular
	 * file that is being worked off of. If there is no cause, then this method
	 * will work exactly like <code>addComment(String)</code>
	 *
	 * @param file - File to identify the cause for this update.
	 * @param comment - comment to add.
	 * @throws RevisionException if any error is encountered.
	 *
	 **/
	public void addComment(File file, String comment)
			throws RevisionException;

	/**
	 * Mark the current revision as being failed. The
	 * <code>comment</code> passed in should contain a reason
	 * for why the revision failed.
	 *
	 * @param comment - comment to add to the revision. This
	 *		  comment should indicate why the revision failed.
	 * @throws RevisionException if the revision can't be marked.
	 *
	 **/
	public void markFailed(String comment)
			throws RevisionException;

	/**
	 * Mark the current revision as being failed. The
	 * <code>comment</code> passed in should contain a reason
	 * for why the revision failed.
	 *
	 * @param comment - comment to add to the revision. This
	 *		  comment should indicate why the revision failed.
	 * @param cause - thrown exception that caused the revision
	 *		  to fail.
	 * @throws RevisionException if the revision can't be marked.
	 *
	 **/
	public void markFailed(String comment, Throwable cause)
			throws RevisionException;


	/**
	 * Mark the current revision as complete.
	 *
	 * @param comment - comment to add to the revision.
	 * @throws RevisionException if the revision can't be marked.
	 *
	 **/
	public void markComplete(String comment)
			throws RevisionException;

	/**
	 * enable the revision for runtime with the given comment.
	 *
	 * @param comment - an optional comment to add when the revision is enabled.
	 * @throws RevisionException if marking the revision as runtime failed.
	 */
	public void enableRuntime(String comment) throws RevisionException;

	/**
	 * set the current revision as synchronizable.
	 *
	 * @throws RevisionException if an error occurs
	 */
	public void setSynchronizable(String group) throws RevisionException;

	/**
	 * Set the specified revision as synchronizable with an optional comment.
	 *
	 * @param revision to mark as synchronizable.
	 * @param comment - an optional comment to add when the revision is enabled.
	 * @throws RevisionException if marking the revision as synchronizable failed.
	 */
	public void setSynchronizable(int revision, String comment) throws RevisionException;

	/**
	 * clear the synchronizable setting on the specified revision entry.
	 *
	 * @param revision to clear the synchronizable setting on.
	 * @param comment - an optional comment to add.
	 * @throws RevisionException if clearing the synchronizable setting failed.
	 */
	public void unsetSynchronizable(int revision, String comment) throws RevisionException;

	/**
	 * Return the current revision.
	 *
	 * @return int the current revision
	 **/
	public int getRevision() throws RevisionException;

	/**
	 * Get the most recent revision that has been marked as
	 * a <code>runtime</code> revision.
	 *
	 * @return int - the most recent runtime revision
	 * @throws RevisionException - if the index can't be loaded
	 *
	 **/
	public int getRuntimeRevision() throws RevisionException;

	/**
	 * Map a relative path and a revision to the revisioned file.
	 *
	 * @param relativePath - path within a revision manager
	 * @param revision     - an INT that corresponds to some revision. This revision becomes the base
	 *                     version of the file returned.
	 * @return reference to the file in the repos store service directory
	 */
	public File buildRevisionedFile(String relativePath, int revision) throws RevisionException;

	/**
	 * Returns the revision meta data that corresponds to a given file
	 *
	 * @param revisionedFile - revisioned file that can be obtained from the get method
	 * @return RevisionMetaData - the meta data recorded for the file.
	 * @see #get(String)
	 */
	public RevisionMetaData buildMetaData(File revisionedFile) throws RevisionException;

	/**
	 * Reload the revision manager index.
	 * @return a more recent copy of the revision index.
	 **/
	public RevisionManager reload() throws TransportException;

	/**
	 * Rundown the revision manager.
	 * @return a more recent copy of the revision index.
	 **/
	public RevisionManager rundown() throws TransportException;

	/**
	 * Flag that identifies this class as being a transaction handle
	 * instead of a snapshot for the given instance.
	 * @return true if this class is tied to an index being loaded in memory.
	 */
	public boolean inTransaction();

	/**
	 * Dump the revisions.
	 */
	public void dumpRevisions();

	/**
	 * Dump the revisions to a provided PrintWriter
	 *
	 * @param pw - writer to write to.
	 */
	public void dumpRevisions(PrintWriter pw);

	/**
	 * Clone this revision manager.
	 *
	 * @return Object cloned object
	 **/
	public Object clone() throws CloneNotSupportedException;

	/**
	 * Create a set of local revision bundles for the given list of services.
	 *
	 * @param taskStatus   used for progress reporting. Can be null.
	 * @param revision     to pull bundles for. Must be a valid revision ID.
	 * @param serviceNames is a set of service names to pull bundles for.
	 * @throws RevisionException on an I/O error.
	 */
	public Node createBundles(TaskStatus taskStatus,
	                          int revision,
	                          HashSet serviceNames)
			throws RevisionException;

	/**
	 * Get an output stream for writing a bundle. When using the returned
	 * output stream one must supply the same return object to the
	 * {@link #closeBundleOutputStream} method.
	 *
	 * @param serviceName to use for path generation
	 * @param baseDir     on disk of the file, rep store directory. If null a temp file is used.
	 * @return a stream in which a revision bundle for the given service can be written.
	 * @throws RevisionException on an I/O error.
	 */
	public OutputStream getBundleOutputStream(String serviceName, File baseDir)
			throws RevisionException;

	/**
	 * Get an output stream for writing a bundle. When using the returned
	 * output stream one must supply the same return object to the
	 * {@link #closeBundleOutputStream} method.
	 *
	 * @param serviceName to use for path generation
	 * @param revision    to which to write the bundle. Must be a valid revision ID.
	 * @return a stream in which a revision bundle for the given service and revision can be written.
	 * @throws RevisionException on an I/O error.
	 */
	public OutputStream getBundleOutputStream(String serviceName, int revision)
			throws RevisionException;

	/**
	 * Close the outputstream created with a call to {@link #getBundleOutputStream}.
	 *
	 * @param os      the output stream that is being closed.
	 * @param success was the serialization to the output stream successful.
	 * @return a FileTransferWrapper that encapsulates the file that was targeted
	 *         by the provided OutputStream
	 * @throws RevisionException on an I/O error.
	 */
	public FileTransferWrapper closeBundleOutputStream(OutputStream os, boolean success)
			throws RevisionException;


	/**
	 * Get the synch info from a group of instances.
	 *
	 * @param taskStatus optional argument.
	 * @param env        on which to check
	 * @param groupName  of the synch group
	 */
	public SynchGroup getSynchGroup(TaskStatus taskStatus,
	                                InstanceEnvironment env,
	                                String groupName)
			throws RevisionException;

	/**
	 * Issue a set of requests to install the outstanding
	 * revision bundles on a group of instances.
	 *
	 * @param taskStatus optional argument.
	 * @param group      on which to install
	 * @param revision   to install bundles for. Must be a valid revision ID.
	 * @param serviceNames
	 */
	public void installBundles(TaskStatus taskStatus,
	                           SynchGroup group,
	                           int revision,
	                           HashSet serviceNames)
			throws RevisionException;

	/**
	 * A remote call of install bundles
	 */
	public SynchInstanceStatus installBundlesRemote(SynchInstance instance,
	                                                SynchInstanceStatus instanceStatus,
	                                                int newRevision,
	                                                HashMap bundleFiles,
	                                                HashMap bundleNames,
	                                                boolean fullBuild,
	                                                boolean archive)
			throws RevisionException;

	/**
	 * Remote step that switches an instance to newRevision after installBundlesRemote. The flags
	 * have the same meaning as in that call.
	 */
	public SynchInstanceStatus switchDataRemote(SynchInstance instance,
	                                            SynchInstanceStatus instanceStatus,
	                                            int newRevision,
	                                            boolean fullBuild,
	                                            boolean archive)
			throws RevisionException;

	/**
	 * Issue a command to redeploy an application.
	 *
	 * @param taskStatus optional argument.
	 * @param group      on which to redeploy
	 * @param revision   Must be a valid revision ID.
	 */
	public void redeployApplication(TaskStatus taskStatus,
	                                SynchGroup group,
	                                int revision)
			throws RevisionException;

	/**
	 * A remote call to redeploy an application.
	 */
	public SynchInstanceStatus redeployApplicationRemote(SynchInstance instance,
	                                                     SynchInstanceStatus instanceStatus,
	                                                     int newRevision)
			throws RevisionException;

	/**
	 * Issue a command to cleanup on all of the instances in
	 * a group.
	 *
	 * @param taskStatus optional argument.
	 * @param group      on which to cleanup
	 * @param revision   Must be a valid revision ID.
	 */
	public void cleanup(TaskStatus taskStatus,
	                    SynchGroup group,
	                    int revision)
			throws RevisionException;

	/**
	 * A remote call to cleanup instance bundles.
	 */
	public SynchInstanceStatus cleanupRemote(SynchInstance instance,
	                                         SynchInstanceStatus instanceStatus,
	                                         int newRevision)
			throws RevisionException;

	/**
	 * Issue a command to rollback an application on all
	 * of the instances in a group.
	 *
	 * @param taskStatus optional argument.
	 * @param group      on which to rollback
	 * @param revision   to use to govern the rollback.
	 * @param force      force the rollback.
	 */
	public void rollbackApplication(TaskStatus taskStatus,
	                                SynchGroup group,
	                                int revision,
	                                boolean force)
			throws RevisionException;

	/**
	 * Issue a command to rollback an application
	 * on a specific instance that is part of a group.
	 *
	 * @param instance           to rollback the revision for.
	 * @param instanceStatus     status that is being tracked for the instance.
	 * @param servicesToRollback services to rollback.
	 * @param revision           to use to govern the rollback.
	 */
	public SynchInstanceStatus rollbackApplicationRemote(SynchInstance instance,
	                                                     SynchInstanceStatus instanceStatus,
	                                                     HashSet servicesToRollback,
	                                                     int revision,
	                                                     String eventId,
	                                                     long eventTimestamp,
	                                                     String eventActor)
			throws RevisionException;

	/**
	 * Check on a remote instance whether the application can be rolled back.
	 *
	 * @param instance
	 * @param instanceStatus
	 * @param revision       to rollback
	 * @return the status of the instance
	 * @throws RevisionException on an inability to determine the status
	 */
	public SynchInstanceStatus canRollbackApplicationRemote(SynchInstance instance,
	                                                        SynchInstanceStatus instanceStatus,
	                                                        int revision)
			throws RevisionException;

	/**
	 * Move any revision bundles that are outstanding into the archive.
	 *
	 * @param taskStatus optional argument.
	 * @param revision   Must be a valid revision ID.
	 */
	public void cleanup(TaskStatus taskStatus,
	                    int revision)
			throws RevisionException;

	/**
	 * Propagate newly installed Revision Bundles.
	 *
	 * @param serviceName  Service Name associated with the bundles
	 * @param revisionFile RevisionFile Object being forwarded
	 * @throws RevisionException on an inability to propagate the bundles.
	 */
	public void propagateBundles(String serviceName, HashMap revisionFile)
			throws RevisionException;

	/**
	 * Checks the runtime revision and see if it matches the given revision
	 * @param revision
	 * @return true if the runtime revision matches the given revision
	 */
	public boolean isRuntimeRevision(int revision) throws RevisionException;
}
