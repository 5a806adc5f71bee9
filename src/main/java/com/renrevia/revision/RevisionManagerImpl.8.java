package com.renrevia.revision;

import com.renrevia.analytics.Department;
import com.renrevia.analytics.RatingAnswer;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.Application;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.ExecutionOperation;
import com.renrevia.infra.Instance;
import com.renrevia.infra.InstanceRole;
import com.renrevia.infra.SynchBase;
import com.renrevia.infra.SynchInstance;
import com.renrevia.infra.SynchInstanceStatus;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.Log;
import com.renrevia.preference.PreferenceController;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.IReadWriteLock;
import com.renrevia.util.MutableInteger;
import com.renrevia.util.io.FileTransferWrapper;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.xml.Node;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class RevisionManagerImpl extends RevisionBase implements RevisionManager, ILogConstants {
	
	protected RevisionServiceManager manager;
	protected boolean isLocalStore;
	protected RevisionStore store;
	
	protected String storeId;
	protected Application application;
	
	protected Node rawInfo;
	
	interface SynchronizationStep {
		public String getObjectName();
		public void execute(SynchInstanceStatus schedulerStatus, MutableInteger availableCount);
		public String getOperation();
		public boolean requiresCount();
		public String identity();
	}
	
	protected void cleanupInstance(TaskStatus schedulerStatus, SynchInstance synchInstance, SynchInstanceStatus synchStatus, int keep) {
		
		SynchInstanceStatus status;
		EventInstance eventInstance = RevisionLogEvents.startSynchCleanupInstance(synchInstance.getName());
		try {
			status = new SynchInstanceStatus(synchInstance.getName(), Instance.getInstance().getRawName());
			synchStatus.setChild(status);
			RevisionManager remoteManager = null;
			
			try {
				status.addStep("Cleaning up unneeded files");
				remoteManager = synchInstance.revisionManager(Execution.context().getRawName());
				status.stepSucceeded();
			} catch(TransportException ex) { 
				RevisionException rex = new RevisionException("CLEANUP_INSTANCE_LOCATE_FAILED", new Object[]{ synchInstance.getId() }, ex);
				RevisionLogEvents.recordSynchLocateRemoteInstanceFailed(synchInstance.getId(), rex);
				status.stepFailed(rex);
				return;
			}
			
			try {
				// Runs on the remote instance with its own parallel budget; the returned status
				// replaces the local one.
				status = remoteManager.cleanupRemote(synchInstance, status, keep);
			} catch(Throwable t) {
				RevisionException rex = new RevisionException("CLEANUP_INSTANCE_FAILED", new Object[]{ synchInstance.getId() }, t);
				RevisionLogEvents.recordSynchCleanupRemoteInstanceFailed(synchInstance.getId(), rex);
				status.addStep("Cleaning up unneeded files");
				status.stepFailed(rex);
				// ThreadDeath is rethrown only after the failure has been recorded on the status.
				// Every other failure stays on the status, and the cleanup of other instances
				// continues.
				if(t instanceof ThreadDeath) {
					throw (ThreadDeath) t;
				}
			}
			
			// The child is set again because cleanupRemote may return a different status object
			// from the one attached above.
			synchStatus.setChild(status);
			
		} finally {
			RevisionLogEvents.endEvent(eventInstance);
			schedulerStatus.setMessage(eventInstance);
		}	
	}
		
	public SynchInstanceStatus cleanupRemote(SynchInstance synchInstance, SynchInstanceStatus synchStatus, int keep) {
		
		EventInstance eventInstance = RevisionLogEvents.startSynchCleanupRemote(keep);
		try {
			TaskStatus _status = new TaskStatus();
			// Parallelism is bounded by the instance's own maximum, not by the caller's counter.
			MutableInteger availableCount = new MutableInteger(synchInstance.getMaxParallelCount());
			cleanupBase(_status, synchInstance, synchStatus, availableCount, keep);
			synchStatus.setComplete();
		} finally {
			RevisionLogEvents.endEvent(eventInstance);
			Department.logDepartmentInfo();
			RatingAnswer.logRatingAnswerInfo();
			PreferenceController.logContextVariableName();
		}
		return synchStatus;
	}
	
	protected void cleanupLocally(SynchInstanceStatus synchStatus, int keep) {
				
		EventInstance eventInstance = RevisionLogEvents.startSynchCleanupLocally(keep);
		try {
			synchStatus.addStep("Cleaning up unneeded files");
			String comment = cleanupImpl(keep);
			synchStatus.stepSucceeded(comment);
		} catch(RevisionException ex) {
			synchStatus.stepFailed(ex);
			return;
		} finally {
			RevisionLogEvents.endEvent(eventInstance);
		}
	}
	
	public void cleanup(TaskStatus status, int keep) throws RevisionException {
		
		EventInstance eventInstance = RevisionLogEvents.startSynchCleanupLocally(keep);
		try {
			status.setMessage(eventInstance);
			cleanupImpl(keep);
			status.setSuccess();
		} catch(RevisionException ex) {
			handleException(status, "Unable to clean up data, due to the following exception:", ex);
		} catch(Exception ex) {
			handleException(status, "Unable to clean up data, due to the following exception:", ex);
		} finally {
			RevisionLogEvents.endEvent(eventInstance);
			status.setMessage(eventInstance);
			status.setMessage(eventInstance);
		}
	}
		
	protected String cleanupImpl(int keep) throws RevisionException {

		ExecutionMode currentMode = null;
		ArchExecution context = ArchExecution.context();
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		try {
			
			// The mode is raised only when the caller lacks the right, and the previous mode is
			// restored afterwards. If the previous mode was already SYNCHRONIZATION, nothing is
			// restored.
			if(!context.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER)) {
				currentMode = context.setExecutionMode(ExecutionMode.SYNCHRONIZATION);
			}
			_cleanup(pw,keep);
			
		} catch(TransportException ex) {
			// The partial report written so far is logged before the error is rethrown.
			RevisionException rex = RevisionLogEvents.recordSynchUndefinedError(ex);
			pw.flush();
			context.log().event(0, "CLEANUP_ERROR", sw.toString());
			throw rex;
		} finally {
			if((currentMode != null) && 
			   (!currentMode.equals(ExecutionMode.SYNCHRONIZATION))) {
				try {
					context.setExecutionMode(currentMode);
				} catch(TransportException ex) {
					throw new RevisionException(ex);
				}
			}
		}
		pw.flush();
		return sw.toString();
	}
	
	protected void _cleanup(PrintWriter pw, int keep) throws RevisionException {
		
		ArchExecution context = ArchExecution.context();
		Log log = context.log();
		String attribute, directoryName;
		Node revisionNode, entryNode, updatedRevisionsNode, node;
		String actor = context.getInstance().getActor();
		long time = System.currentTimeMillis();
		String msgRTRevisions = null;

		try {
			
			Node allRevisionNode = store.loadAll(application.getRawName());
			List allRevisions = allRevisionNode.children("revision");
			List childNodes;
			Iterator it;
			int dataSetCount = 0;
			ArrayList baseDirectories, storeMsgs;
			HashSet handledDirectories = new HashSet();
			ArrayList updatedRevisions = new ArrayList();
			HashSet allDirectories = new HashSet();
			HashSet requiredDirectories = new HashSet();
			boolean found = false;
			int _rev;
			boolean runtimeCheck = context.isOperationAllowed(InstanceRole.USE_REVISION_STATE);
			
			/* Scan for revision directories that require clean-up */
			for(int i = 0; i < allRevisions.size(); i++) {
				
				/* check other revisions in order to identify directories that are no longer in use */
				revisionNode = (Node) allRevisions.get(i);
				boolean modified = false, foundDirectories = false, cleanupAll = true;
				boolean foundMarkedRevision = false;
				
				/* check status - skip revisions that are not complete */
				attribute = revisionNode.getAttribute("status");
				// Only a non-complete revision is skipped here; one still in "processing" is
				// marked for cleanup only after at least one marked revision has been counted, so
				// in-progress work above the retained set is left alone.
				if((attribute == null) ||
						(!attribute.equals("complete"))) {
					if(dataSetCount > 0) {
						if((attribute != null) && attribute.equals("processing")) {
							/* incomplete revision - clean up */
							revisionNode.putAttribute("status", "cleanup");
							revisionNode.addChild(createCommentNode("Cleanup incomplete revision.", actor, time));
							updatedRevisions.add(revisionNode);
						}
					}
					continue;
				}
				
				/* determine whether this revision is retained */
				_rev = Integer.parseInt(revisionNode.getAttribute("id"));
				if(runtimeCheck) {

					/* determine if this is a run-time revision */
					attribute = revisionNode.getAttribute("mode");
					if((attribute != null) && attribute.equals("runtime")) {
						foundMarkedRevision = true;
					}
					
				} else {
					
					/* check if the synchronizable flag has been set on this revision */
					attribute = revisionNode.getAttribute("synchronizable");
					if(attribute != null) {
						foundMarkedRevision = Boolean.valueOf(attribute).booleanValue();
					}
				}
				
				if(foundMarkedRevision) {

					dataSetCount++;
					// Marked revisions are counted in store order and only the first keep of them
					// stay retained. For example, with keep = 2 the third marked revision gets
					// dataSetCount = 3 and is treated as unmarked from here on.
					if(dataSetCount > keep) {
						foundMarkedRevision = false;
					}
				}
				
				if(foundMarkedRevision) {
					/* record retained revision */
					handledDirectories = new HashSet();
					// The first retained revision starts the message and later ones are appended,
					// giving e.g. "12, 9, 7" for three retained ids.
					if(dataSetCount == 1) {
						msgRTRevisions = ""+_rev;
					} else {
						msgRTRevisions += ", "+_rev;
					}
				}	
				childNodes = revisionNode.getChildren();
				it = childNodes.iterator();
				while(it.hasNext()) {
					entryNode = (Node) it.next();
					if(entryNode.getName().equals("entry")) {
						attribute = entryNode.getAttribute("cleanup");
						// Entries already flagged for cleanup are ignored, so a directory that was
						// marked earlier is neither re-marked nor added to the required set.
						if (attribute == null || (Boolean.valueOf(attribute).equals(Boolean.FALSE))){
							node = (Node) entryNode.child("directory");
							directoryName = node.getText();
							foundDirectories = true;
							allDirectories.add(directoryName);
							// A directory already seen in this scan since the last retained
							// revision is no longer needed by this revision, so the entry is
							// flagged and the revision queued for storing once.
							if(handledDirectories.contains(directoryName)) {

								/* data set is no longer needed - mark for clean up */
								if(!modified) {
									updatedRevisions.add(revisionNode);
									modified = true;
								}
								entryNode.putAttribute("cleanup", "true");
								entryNode.addChild(createCommentNode("Cleanup unneeded directory.", actor, time));
								Execution.context().log().event(3, "REVISION_MARK_DIRECTORY_FOR_CLEANUP", directoryName);
								pw.println("    Directory "+buildRevisionedFile(directoryName, _rev)+" will be cleaned up.");
								found = true;
								
							} else {
								
								// Anything not flagged is recorded as a revisioned path that must
								// survive the file deletion further down.
								requiredDirectories.add(buildRevisionedFile(directoryName, _rev));
								
								// A removed directory still ends any need for older copies, but it
								// does not count as keeping the revision alive, so cleanupAll
								// stays unchanged.
								if(Boolean.valueOf(node.getAttribute("removed")).equals(Boolean.TRUE)) {
									handledDirectories.add(directoryName);
									continue;
								}
								// A full copy makes older copies of the same directory redundant;
								// a partial copy does not, so older ones remain required.
								if(Boolean.valueOf(node.getAttribute("full")).equals(Boolean.TRUE)) {
									handledDirectories.add(directoryName);
								}
								cleanupAll = false;
							}
						}
					}
				}
				// A revision whose every live entry was flagged is marked as a whole. It is not
				// added to updatedRevisions here, because any flagged entry has already queued it.
				if(foundDirectories && cleanupAll) {
					revisionNode.putAttribute("status", "cleanup");
					revisionNode.addChild(createCommentNode("Cleanup unneeded revision.", actor, time));
				}
			}
				
			if(!found) {
				pw.println("No unneeded data directories have been detected.");
			}
			
			if(msgRTRevisions != null) {
				log.event(2, "REVISION_RETAINED_REVISIONS", msgRTRevisions);
				pw.println("Data for the following runtime revisions have been retained: "+msgRTRevisions);
			}
			// Revision metadata is stored before any directory is deleted, so a failed store
			// leaves all data on disk.
			if((updatedRevisions != null) &&
			   (updatedRevisions.size() > 0)) {
				updatedRevisionsNode = new Node("root", new LinkedHashMap());
				for(int i = 0; i < updatedRevisions.size(); i++) {
					updatedRevisionsNode.addChild((Node) updatedRevisions.get(i));
				}
				store.store(application.getRawName(), Instance.getInstance().isOperationAllowed(Instance.USE_REVISION_STATE), actor, time, updatedRevisionsNode, storeId, "Cleanup");
				baseDirectories = new ArrayList(allDirectories);
				// Sorting makes the deletion order of base directories predictable across runs.
				Collections.sort(baseDirectories);
				for(int i = 0; i < baseDirectories.size(); i++) {
					File f = new File(context.getDataFile((String) baseDirectories.get(i)),"revision");
					File[]dirs = f.listFiles(new FileFilter(){
						public boolean accept(File f) {
							return f.isDirectory();
						}
					});
					if(dirs != null) {
						for(int k=0;k<dirs.length;k++) {
							File d = dirs[k];
							// Any subdirectory under a base's revision folder that is not in
							// requiredDirectories is removed, including ones no revision entry
							// refers to.
							if(!requiredDirectories.contains(d)) {
								log.event(3, "REVISION_CLEANUP_DATA", d.getAbsolutePath());
								FileUtils.deleteRecursively(d);
							}
						}
					}
					// The revision folder is pruned after its subdirectories have been handled,
					// even when nothing under it was deleted.
					FileUtils.pruneDirectory(f);
				}
			} else {
				pw.println("No unneeded bundles have been detected.");
			}
			
			/* clean up bundles in the local store */
			if(isLocalStore) {
				storeMsgs = store.cleanup(application.getRawName(), keep, actor, time, "Bundle cleanup");
				// The first message is a summary line. Any further messages name cleaned-up
				// bundles and are listed one per line.
				if((storeMsgs != null) && (storeMsgs.size() > 0)) {
					pw.println(storeMsgs.get(0));
					if(storeMsgs.size() > 1) {
						pw.println("The following bundles have been cleaned up:");
						for(int i = 1; i < storeMsgs.size(); i++) {
							pw.println("    "+storeMsgs.get(i));
						}
					}
				}
			}
			
		} catch(Throwable t) {
			// Out-of-memory and ThreadDeath are rethrown as they are, after recording, so the
			// thread can still terminate. All other failures become a RevisionException.
			if(t instanceof OutOfMemoryError){
				throw RevisionLogEvents.recordSynchOutOfMemoryError((OutOfMemoryError) t);
			} else {
				RevisionException rex = RevisionLogEvents.recordSynchUndefinedError(t);
				if(t instanceof ThreadDeath) {
					throw (ThreadDeath) t;
				} else {
					throw rex;
				}
			}
		} finally {
			pw.flush();
		}
	}
	
	class CleanupStep implements SynchronizationStep {
		
		protected TaskStatus schedulerStatus;
		protected SynchBase synchObject;
		protected int keep;
		
		public CleanupStep(TaskStatus schedulerStatus, SynchBase synchObject, int keep) {
			this.schedulerStatus = schedulerStatus;
			this.synchObject = synchObject;
			this.keep = keep;
		}
		
		public void execute(SynchInstanceStatus schedulerStatus, MutableInteger availableCount) {
			if(synchObject instanceof SynchInstance) {
				cleanupInstance(this.schedulerStatus, (SynchInstance) synchObject, schedulerStatus, keep);
			} else {
				cleanupBase(this.schedulerStatus, synchObject, schedulerStatus, availableCount, keep);
			}
		}

		public String getObjectName() {
			return synchObject.getId();
		}

		public String getOperation() {
			return "Cleaning up unneeded files";
		}

		public boolean requiresCount() {
			// Instance steps run remotely with their own budget, so they take no slot from the
			// shared count.
			return !(synchObject instanceof SynchInstance);
		}

		public String identity() {
			return "CleanupStep("+synchObject.getId()+","+keep+")";
		}
	}
	
	class CleanupLocallyStep implements SynchronizationStep {
		
		protected TaskStatus schedulerStatus;
		protected int keep;
		
		public CleanupLocallyStep(TaskStatus schedulerStatus, int keep) {
			this.schedulerStatus = schedulerStatus;
			this.keep = keep;
		}
		
		public void execute(SynchInstanceStatus schedulerStatus, MutableInteger availableCount) {
			cleanupLocally(schedulerStatus, keep);
		}

		public String getObjectName() {
			return Instance.getInstance().getName();
		}

		public String getOperation() {
			return "Cleaning up unneeded files";
		}

		public boolean requiresCount() {
			return true;
		}
		
		public String identity() {
			return "CleanupLocallyStep("+keep+")";
		}
	}
	
	public void propagateBundles(String sourceEnvironmentName, HashMap service2BundleMap) throws RevisionException {
		
		ArchExecution context = ArchExecution.context();
		ExecutionMode priorMode = null;
		RevisionManager rm = null;
		int _rev = -1;
		boolean success = false;
		
		
		EventInstance eventInstance = RevisionLogEvents.startPropagateBundles();
		IReadWriteLock rwLock = context.assureAppLock();
		// Lock order is app write lock, then the thread lock with a 5 second wait, then exclusive
		// mode. The finally blocks release them in reverse order.
		rwLock.getWriteLock();
		try {
			try {
				// If another operation holds the application lock past the wait, this is reported
				// as a concurrent operation.
				context.getApplication().tryThreadLockWait(5000, Thread.currentThread());
			} catch(TransportException ex) {
				throw RevisionLogEvents.recordPropagationConcurrentOperation(ex);
			}
			try {
				try {
					manager.enterExclusiveMode(context.getRawName(), new Object[]{ "propagateBundles", context.getRawName(), sourceEnvironmentName });
				} catch(TransportException ex) {
					throw RevisionLogEvents.recordPropagationConcurrentOperation(ex);
				}
				try {
					
					/* elevate the execution mode */
					if(!context.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER)) {
						priorMode = context.setExecutionMode(ExecutionMode.SYNCHRONIZATION);
					}

					rm = context.revisionManager();
					// All bundles are installed into this one new revision, which is marked
					// complete only after every service succeeded.
					_rev = rm.createRevision("Propagating application configuration from "+sourceEnvironmentName);
					String serviceName;
					List ftws;
					Iterator it = service2BundleMap.keySet().iterator();
					FileTransferWrapper ftw;
					Object svc;
					while(it.hasNext()) {
						serviceName = (String) it.next();
						try {
							ftws = (List) service2BundleMap.get(serviceName);
							for(int i = 0; i < ftws.size(); i++) {
								ftw = (FileTransferWrapper) ftws.get(i);
								if(serviceName.equals("config")) {
									svc = context.config();
								} else if(serviceName.equals("repository")) {
									// Repository bundles have no service object and take their own
									// install paths below.
									svc = null;
								} else if(serviceName.equals("repositoryRevisions")) {
									svc = null;
								} else {
									svc = context.locate(serviceName);
								}
								if(serviceName.equals("repository")) {
									installRepositoryBundle(context, ftw);
								} else if(!serviceName.equals("repositoryRevisions") && svc != null) {
									if (serviceName.equals("config")){
										context.log().event(2, "REVISION_PROPAGATE_CONFIG");
										((ExtendedRevisionedService)svc).installBundle(this, _rev, ftw);
									} else {
										context.log().event(2, "REVISION_PROPAGATE_SERVICE", serviceName);
										if(svc instanceof ExtendedRevisionedService) {
											((ExtendedRevisionedService) svc).installBundle(this, _rev, ftw);
										} else if(svc instanceof RevisionedService) {
											// A plain revisioned service gets a fresh directory in
											// the new revision, and the bundle is unpacked into
											// it.
											File serviceDir = rm.create(serviceName, ftw.getRelativePath(), "Propagation of service data", true);
											InputStream is = null;
											try {
												is = ftw.getInputStream();
												unzip(is, serviceDir, ftw.getRelativePath());
											} finally {
												if(is != null){
													try {
														is.close();
													} catch(IOException ex) {
														// DO NOTHING
													}
												}
											}
										}
									}
								} else {
									installRepositoryRevisionBundle(rm, context, ftw);
								}
							}
						} catch(Exception ex) {
							// Any failure is reported with the name of the service whose bundle
							// failed. Later services are not attempted.
							throw new RevisionException("PROPAGATION_SERVICE_FAILURE", new Object[]{ serviceName }, ex);
						}
					}
					rm.markComplete("Propagation completed successfully.");
					success = true;
				} catch(TransportException ex) {
					throw new RevisionException("PROPAGATION_FAILED", ex);
				} finally {
					try {
						if(priorMode != null) {
							try {
								context.setExecutionMode(priorMode);
							} catch(TransportException ex) {
								// If the mode cannot be restored, success is cleared so the
								// redeploy is skipped.
								success = false;
								throw new RevisionException(ex);
							}
						}
						try {
							if(success) {
								resaveConfigXML();
								// The current context is replaced by the one from the redeployed
								// application, so the config change takes effect.
								ArchExecution.setContext(Instance.getInstance().redeployApplication(-1, false));
								Instance.getInstance().printRegisteredApplications();
							}
						} catch(Throwable t) {
							success = false;
							if(t instanceof OutOfMemoryError){
								throw RevisionLogEvents.recordSynchOutOfMemoryError((OutOfMemoryError) t);
							} else {
								RevisionException rex = RevisionLogEvents.recordSynchUndefinedError(t);
								if(t instanceof ThreadDeath) {
									throw (ThreadDeath) t;
								} else {
									throw rex;
								}
							}
						}
						if(success) {
							Execution.context().log().event(2, "REVISION_PROPAGATION_SUCCEEDED", Execution.context().getRawName(), new Integer(_rev));
						}
					} finally {
						// Exclusive mode is left even when restoring the mode or redeploying
						// throws.
						manager.leaveExclusiveMode(context.getRawName());
					}
				}
			} finally {
				try {
					context.getApplication().threadUnlock(Thread.currentThread());
				} catch(TransportException ex) {
					ex.printStackTrace();
				}
				RevisionLogEvents.endEvent(eventInstance);
			}
		} finally {
			rwLock.releaseWriteLock();
		}
	}
	
	protected Node createRevisionNode(int _rev, int _rtRev) throws RevisionException {
		String actor = Instance.getInstance().getActor();
		long time = System.currentTimeMillis();
		String eventId = Execution.context().eventManager().getCurrentEvent().getExternalId();
		// The previous revision is always taken as _rev - 1. The mode is "runtime" only when the
		// revision equals the runtime revision.
		return createRevisionNode(_rev, _rev-1, eventId, actor, time, "complete", (_rev == _rtRev) ? "runtime" : "processing");
	}
	
	protected HashMap getBundles(int _rev, HashSet services) throws RevisionException {
		HashMap rc = null;
		rc = store.getBundles(application.getRawName(), _rev, services);
		return rc;
	}
	
	protected Node findEntryNode(String serviceName, String directory, int _rev) throws RevisionException {
		Node rc = null;
		List l, l2;
		Node directoryNode, entryNode, revisionNode;
		int tmp;
		l = rawInfo.children("revision");
		// The scan does not stop at the first matching revision, so with duplicate ids the last
		// match wins.
		for(int i = 0; i < l.size(); i++) {
			revisionNode = (Node) l.get(i);
			tmp = Integer.parseInt(revisionNode.getAttribute("id"));
			if(tmp == _rev) {
				l2 = revisionNode.children("entry");
				for(int k = 0; k < l2.size(); k++) {
					entryNode = (Node) l2.get(k);
					directoryNode = (Node) entryNode.child("directory");
					String tmpDir = directoryNode.getText();
					if(directory.equals(tmpDir)) {
						rc = entryNode;
						break;
					}
				}
			}
		}
		// A missing entry raises an error, so callers never receive null.
		if(rc == null) {
			throw new RevisionException("REVISION_ENTRY_NOT_FOUND", new Object[]{ new Integer(_rev), serviceName, directory });
		}
		return rc;
	}
}
