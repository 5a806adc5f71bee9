package com.renrevia.revision;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.Application;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.Zip;
import com.renrevia.util.io.FileTransferWrapper;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.xml.Node;

import gnu.trove.TIntObjectHashMap;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RevisionManagerImpl extends RevisionBase implements RevisionManager, ILogConstants {
	protected RevisionServiceManager manager;
	protected boolean isLocalStore;
	protected RevisionStore store;
	protected String storeId;

	protected Application application;
	protected ExecutionMode mode;
	protected int revision;
	protected int runtimeRevision;
	protected Node rawInfo;
	protected HashMap file2FullMap;
	protected HashMap relativePath2FullMap;

	protected Node newRevisions;
	protected HashMap file2InfoMap;
	protected int newRevision;
	protected ArrayList filesToUpload;
	protected String rundownComment;

	@Override
	public RevisionManager rundown() throws TransportException {
		RevisionManager rc = this;
		// Nothing is stored or reloaded unless new revisions were added since this manager was
		// loaded.
		if (this.revision != this.newRevision) {
			String actor = Execution.context().getActor();
			long time = System.currentTimeMillis();
			try {
				this.store.store(this.application.getRawName(), true, actor, time, this.newRevisions, this.storeId, this.rundownComment);
			} catch (RevisionStoreException ex) {
				throw new TransportException("REVISION_STORE_FAILED", new Object[] { this.application.getRawName(), this.newRevisions.toString() },
						ex);
			}
			try {
				// in synchronization mode the manager is not reloaded
				if (!this.mode.equals(ExecutionMode.SYNCHRONIZATION)) {
					// The reloaded manager replaces this one for the caller. In SYNCHRONIZATION
					// mode this instance is returned unchanged.
					rc = this.manager.reload(this.application, this.newRevision, this.mode, false);
				}
			} catch (RevisionException ex) {
				throw new TransportException("REVISION_RELOAD_FAILED", new Object[] { this.application.getRawName(), new Integer(this.newRevision) },
						ex);
			}
		}
		return rc;
	}

	@Override
	public RevisionManager reload() throws TransportException {
		RevisionManager rc = rundown();
		// A reload is forced only when rundown did not already hand back a new manager. A null
		// result keeps this instance.
		if (this == rc) {
			try {
				rc = this.manager.reload(this.application, this.revision, this.mode, true);
				if (rc == null) {
					rc = this;
				}
			} catch (RevisionException ex) {
				throw new TransportException(ex);
			}
		}
		return rc;
	}

	@Override
	public void dumpRevisions() {
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(System.err));
		dumpRevisions(pw);
		pw.flush();
	}

	@Override
	public void dumpRevisions(PrintWriter pw) {
		if (this.revision != this.newRevision) {
			pw.println("New revisions:");
			Iterator it = this.newRevisions.getChildren().iterator();
			while (it.hasNext()) {
				Node n = (Node) it.next();
				pw.print(n);
			}
		}
		pw.println("Existing revisions:");
		java.util.Iterator it = this.rawInfo.getChildren().iterator();
		while (it.hasNext()) {
			Node n = (Node) it.next();
			pw.print(n);
		}
		pw.println(this.file2FullMap);
		pw.println(this.relativePath2FullMap);
	}

	@Override
	public RevisionMetaData buildMetaData(File file) throws RevisionException {
		// check if the revisions for this file are fetched
		getLatestRevisionNode();
		Node entryNode = (Node) this.file2InfoMap.get(file);
		if (entryNode == null) {
			throw new RevisionNotAvailableException(file.getAbsolutePath());
		}
		Node directoryNode = entryNode.child("directory");
		return buildMetaData(directoryNode, parseFile(file));
	}

	@Override
	public Node createBundles(TaskStatus schedulerStatus, int rtRev, HashSet services) throws RevisionException {
		Node rc = null;

		boolean createPropagationBundles = services != null && services.contains("repository");
		EventInstance eventInstance;
		if (!createPropagationBundles) {
			eventInstance = RevisionLogEvents.startSynchCreateBundles();
		} else {
			eventInstance = RevisionLogEvents.startPropagationCreateBundles();
		}
		try {
			// A negative runtime revision means none is available. This is recorded on the task
			// status before the exception is thrown.
			if (rtRev < 0) {
				RevisionException rex = RevisionLogEvents.recordSynchNoRuntimeRevision();
				schedulerStatus.setMessage(rex.getEventInstance());
				throw rex;
			}
			ExecutionMode currentMode = null;
			ArchExecution context = ArchExecution.context();
			String appName = context.getApplication().getRawName();
			if (store.isSynchronizable(appName, rtRev)) {
				schedulerStatus.setMessage(eventInstance);
				rc = createRevisionBundleNode(this.runtimeRevision, this.storeId);
				Node baseNode = new Node("base", new LinkedHashMap());
				baseNode.setText(FileUtils.normalizePath(context.getInstance().getDataDirectory()));
				rc.addChild(baseNode);

				context.log().event(2, "REVISION_CREATING_BUNDLE", new Object[] { appName, new Integer(rtRev) });
				String serviceName = null;
				boolean propagation = services != null && services.contains("repository");

				try {
					currentMode = context.setExecutionMode(ExecutionMode.SYNCHRONIZATION);

					Map serviceMap = context.getApplication().getSynchServices();

					Iterator it = serviceMap.keySet().iterator();
					while (it.hasNext()) {
						serviceName = (String) it.next();
						if (services != null && !services.contains(serviceName)) {
							continue;
						}
						EventInstance ei = RevisionLogEvents.startSynchCreateServiceBundles(serviceName);
						schedulerStatus.setMessage(ei);
						try {
							Object o = serviceMap.get(serviceName);
							ArrayList relativeBundlePaths = createBundles(serviceName, o, rtRev, propagation);
							if (relativeBundlePaths.size() > 0) {
								Node serviceBundleNode = createServiceNode(serviceName);
								rc.addChild(serviceBundleNode);
								for (int i = 0; i < relativeBundlePaths.size(); i++) {
									// relativeBundlePaths holds pairs: a relative bundle path
									// followed by the list of entry nodes for that bundle. The i++
									// here and the loop's own i++ advance by two per pair, so the
									// list must always have even length.
									String relativeBundlePath = (String) relativeBundlePaths.get(i++);
									ArrayList allEntryNodes = (ArrayList) relativeBundlePaths.get(i);
									int _rev = parseRelativeBundlePath(relativeBundlePath);
									context.log().event(3, "REVISION_ADDING_BUNDLE", serviceName, new Integer(_rev), relativeBundlePath);
									Node relativePathNode = createRelativePathNode(relativeBundlePath, _rev);
									serviceBundleNode.addChild(relativePathNode);
									for (int k = 0; k < allEntryNodes.size(); k++) {
										Node n = (Node) allEntryNodes.get(k);
										serviceBundleNode.addChild(n);
									}
								}
							}
						} finally {
							RevisionLogEvents.endEvent(ei);
							schedulerStatus.setMessage(eventInstance);
						}
					}
					// The repository bundles are built only for a propagation, after all service
					// bundles, so they follow the service nodes in rc.
					if (propagation) {
						EventInstance ei = RevisionLogEvents.startSynchCreateServiceBundles("repository");
						schedulerStatus.setMessage(ei);
						try {
							createRepositoryBundle(rc, rtRev);
							createRepositoryRevisionBundle(rc, rtRev);
						} finally {
							RevisionLogEvents.endEvent(ei);
							schedulerStatus.setMessage(eventInstance);
						}
					}

					// create a revision bundle when all services or the
					// revision manager itself are requested
					if (services == null || services.contains("revisionManager")) {
						EventInstance ei = RevisionLogEvents.startSynchCreateServiceBundles("revisionManager");
						schedulerStatus.setMessage(ei);
						try {
							createRevisionBundle(rc, rtRev);
						} finally {
							RevisionLogEvents.endEvent(ei);
							schedulerStatus.setMessage(eventInstance);
						}
					}

					// All bundle streams must be closed before upload so that filesToUpload holds
					// every finished bundle.
					checkForUnclosedBundleOutpuStreams();

					EventInstance ei = RevisionLogEvents.startSynchUploadBundles();
					schedulerStatus.setMessage(ei);
					try {
						uploadBundles();
					} finally {
						RevisionLogEvents.endEvent(ei);
						schedulerStatus.setMessage(eventInstance);
					}
					context.log().event(2, "REVISION_CREATED_BUNDLE", new Object[] { appName, new Integer(rtRev) });
					// A step may already have marked the task failed without throwing. In that
					// case success must not overwrite it.
					if (!schedulerStatus.isFailed()) {
						schedulerStatus.setSuccess();
					}
				} catch (TransportException ex) {
					if (serviceName != null) {
						handleException(schedulerStatus, "Creating of bundles failed for service " + serviceName, ex);
					} else {
						handleException(schedulerStatus, "Creating of bundles failed", ex);
					}
				} catch (RevisionException ex) {
					if (serviceName != null) {
						handleException(schedulerStatus, "Creating of bundles failed for service " + serviceName, ex);
					} else {
						handleException(schedulerStatus, "Creating of bundles failed", ex);
					}
				} catch (Throwable t) {
					// ThreadDeath is rethrown unchanged so a stopped thread is not turned into a
					// RevisionException.
					if (t instanceof ThreadDeath) {
						throw (ThreadDeath) t;
					}
					if (serviceName != null) {
						handleException(schedulerStatus, "Creating of bundles failed for service " + serviceName + " unexpectedly.", t);
					} else {
						handleException(schedulerStatus, "Creating of bundles failed unexpectedly.", t);
					}
				} finally {
					// The execution mode is restored even after a failure. currentMode stays null
					// only if switching to SYNCHRONIZATION itself failed.
					if (currentMode != null) {
						try {
							context.setExecutionMode(currentMode);
						} catch (TransportException ex) {
							throw new RevisionException(ex);
						}
					}
				}
			} else {
				schedulerStatus.setMessage(RevisionLogEvents.recordSynchRevisionNotSynchronizable(rtRev));
				schedulerStatus.setFailed();
			}
		} finally {
			RevisionLogEvents.endEvent(eventInstance);
			schedulerStatus.setMessage(eventInstance);
		}
		return rc;
	}

	/**
	 * This always throws. The task is marked failed first so the scheduler status is set before
	 * the exception leaves createBundles.
	 */
	protected void handleException(TaskStatus schedulerStatus, String msg, Throwable t) throws RevisionException {
		RevisionException ex = null;
		schedulerStatus.setFailed();
		if (t instanceof RevisionException) {
			ex = (RevisionException) t;
		} else {
			ex = new RevisionException(t);
		}
		throw ex;
	}

	/**
	 * Returns a flat list of alternating relative bundle path and entry-node list, one pair per
	 * bundle. It is empty when the service produced nothing.
	 */
	protected ArrayList createBundles(String serviceName, Object o, int rtRev, boolean propagation) throws RevisionException {
		ArrayList rc = new ArrayList();
		Execution.context().log().event(2, "REVISION_CREATE_BUNDLE", serviceName, new Integer(rtRev));
		if (o instanceof ExtendedRevisionedService) {
			boolean exists = this.store.containsBundle(this.application.getRawName(), serviceName, rtRev);
			FileTransferWrapper ftw = null;
			if (!exists) {
				ftw = ((ExtendedRevisionedService) o).createBundle(this);
			} else {
				Execution.context().log().event(2, "REVISION_BUNDLE_EXISTS", new Object[] { serviceName, new Integer(rtRev) });
			}
			// An extended service contributes only when it produced a new bundle or the store
			// already has one. Otherwise rc stays empty and the caller adds no service node.
			if (ftw != null || exists) {
				ArrayList allEntryNodes = new ArrayList();
				try {
					String[] revisionedFiles = listFiles(serviceName);
					for (int i = 0; i < revisionedFiles.length; i++) {
						File f = get(revisionedFiles[i]);
						int _rev = parseFile(f);
						Node n = findEntryNode(serviceName, revisionedFiles[i], _rev);
						allEntryNodes.add(n);
					}
				} catch (RevisionNoServiceDirectoryException ex) {
					// no service directory: the bundle gets no entry nodes
				}
				if (ftw != null) {
					rc.add(ftw.getRelativePath());
					Execution.context().log()
							.event(2, "REVISION_BUNDLE_SIZE", serviceName, new Integer(rtRev), new Long(ftw.length()));
				} else {
					rc.add(buildRelativeBundlePath(this.application.getRawName(), serviceName, rtRev));
				}
				rc.add(allEntryNodes);
			}
		} else if (o instanceof RevisionedService) {
			RevisionedService service = (RevisionedService) o;
			FileFilter filter = service.getBundleFilter();
			String[] revisionedFiles = null;
			try {
				revisionedFiles = listFiles(serviceName);

				Execution.context().log().event(3, "REVISION_BUNDLING_FILE_COUNT", serviceName, new Integer(revisionedFiles.length));
				TIntObjectHashMap revision2FileMap = new TIntObjectHashMap();

				for (int i = 0; i < revisionedFiles.length; i++) {
					File f = get(revisionedFiles[i]);

					// for a repository propagation, skip all but the
					// navigation definitions of the navigationService
					if (propagation && serviceName.equals("navigationService")
							&& FileUtils.normalizePath(f.getAbsolutePath()).indexOf("navigation/definitions") < 0) {
						Execution.context().log()
								.event(4, "REVISION_SKIPPING_BUNDLE_FOR_PROPAGATION", serviceName, f.getAbsolutePath());
						continue;
					}
					int _rev = parseFile(f);
					// Only directories whose revision is at or below the runtime revision go into
					// a bundle. Newer ones are left out of this synchronization.
					if (_rev <= rtRev) {
						ArrayList l = (ArrayList) revision2FileMap.get(_rev);
						if (l == null) {
							l = new ArrayList();
							revision2FileMap.put(_rev, l);
						}
						l.add(f);
						Node n = findEntryNode(serviceName, revisionedFiles[i], _rev);
						l.add(n);
					}
				}
				int[] _revisions = revision2FileMap.keys();
				// The Trove map returns keys in no set order. Sorting makes bundles get built and
				// listed from the lowest revision upward.
				Arrays.sort(_revisions);
				for (int i = 0; i < _revisions.length; i++) {
					int _rev = _revisions[i];
					ArrayList data = (ArrayList) revision2FileMap.get(_rev);
					Execution.context().log().event(3, "REVISION_BUNDLING_REVISION", serviceName, new Integer(_rev));

					if (!this.store.containsBundle(this.application.getRawName(), serviceName, _rev)) {
						OutputStream os = null;
						boolean complete = false;
						ArrayList allEntryNodes = new ArrayList();
						try {
							os = getBundleOutputStream(serviceName, _rev);
							ArrayList l = new ArrayList();
							List l2 = new ArrayList();
							for (int k = 0; k < data.size(); k++) {
								// data holds pairs: a service directory File followed by its entry
								// Node. The k++ here and the loop's own k++ step over one pair per
								// pass, so both entries of a pair are always added together.
								File f = (File) data.get(k++);
								Execution.context().log()
										.event(4, "REVISION_BUNDLING_SERVICE_DIRECTORY", serviceName, new Integer(_rev), f.getPath());
								Node entryNode = (Node) data.get(k);
								String basePath = Execution.context().getDataPath("");
								// +1 is for the path separator
								int basePathLength = basePath.length() + 1;

								List newFiles = FileUtils.listFilesRecursively(f, filter);
								l.addAll(newFiles);
								if (newFiles.size() > 0) {
									for (int m = 0; m < newFiles.size(); m++) {
										File f2 = (File) newFiles.get(m);
										// This cuts the data path and one separator off the
										// absolute path. For example, with base "/data" (length 5
										// + 1 = 6), "/data/svc/a.xml" becomes "svc/a.xml". It
										// assumes every file lies under the data path.
										String tmp = f2.getAbsolutePath().substring(basePathLength);
										l2.add(tmp);
									}
									allEntryNodes.add(entryNode);
									Execution.context().log()
											.event(
													3,
													"REVISION_BUNDLING_SERVICE_DIRECTORY_WITH_COUNT",
													new Object[] { serviceName, new Integer(_rev), f.getPath(), new Integer(newFiles.size()) });
								}
							}
							// A bundle is marked complete only when at least one file was zipped.
							// An empty revision gets its stream closed as incomplete and adds
							// nothing to rc.
							if (l.size() > 0) {
								Zip.zip(os, l2, l, 1);
								complete = true;
								Execution.context().log()
										.event(2, "REVISION_SERVICE_BUNDLE_COUNT", new Object[] { serviceName, new Integer(_rev), new Integer(l.size()) });
							}
						} catch (IOException ex) {
							throw new RevisionException("BUNDLE_CREATE_FAILED", new Object[] { serviceName, new Integer(_rev) }, ex);
						} catch (RevisionException ex) {
							throw new RevisionException("BUNDLE_CREATE_FAILED", new Object[] { serviceName, new Integer(_rev) }, ex);
						} finally {
							// This runs on every path, including exceptions, so the stream is
							// always handed back. Only a complete bundle is tested as a zip and
							// recorded in rc as a path/entry-node pair.
							try {
								FileTransferWrapper ftw = closeBundleOutputStream(os, complete);
								if (complete) {
									try {
										if (Zip.isZipFile(ftw.getAbsoluteFile())) {
											Zip.test(ftw.getAbsoluteFile());
										}
										rc.add(ftw.getRelativePath());
										rc.add(allEntryNodes);
										Execution.context().log()
												.event(2, "REVISION_BUNDLE_SIZE", serviceName, new Integer(_rev), new Long(ftw.length()));
									} catch (IOException ex) {
										throw new RevisionException("BUNDLE_CREATE_FAILED", new Object[] { serviceName, new Integer(_rev) }, ex);
									}
								}
							} catch (RevisionException ex) {
								throw new RevisionException("BUNDLE_CREATE_FAILED", new Object[] { serviceName, new Integer(_rev) }, ex);
							}
						}
					} else {
						Execution.context().log().event(2, "REVISION_BUNDLE_EXISTS", new Object[] { serviceName, new Integer(_rev) });
						rc.add(buildRelativeBundlePath(this.application.getRawName(), serviceName, _rev));
						ArrayList allEntryNodes = new ArrayList();
						for (int k = 0; k < data.size(); k++) {
							// Skips the File of the pair; only the entry Node is needed when the
							// bundle already exists in the store.
							data.get(k++);
							Node entryNode = (Node) data.get(k);
							allEntryNodes.add(entryNode);
						}
						rc.add(allEntryNodes);
					}
				}
			} catch (RevisionNoServiceDirectoryException ex) {
				Execution.context().log().event(1, "REVISION_BUNDLE_NO_DATA", serviceName, new Integer(rtRev));
			}
		}
		return rc;
	}

	@Override
	public OutputStream getBundleOutputStream(String serviceName, File f) throws RevisionException {
		return getBundleOutputStream(serviceName, parseFile(f));
	}

	@Override
	public OutputStream getBundleOutputStream(String serviceName, int _rev) throws RevisionException {
		OutputStream os = null;
		if (this.isLocalStore) {
			os = this.store.getLocalBundleOutputStream(this.application.getRawName(), serviceName, _rev);
		} else {
			os = getLocalBundleOutputStream(null, this.application.getRawName(), serviceName, _rev);
		}
		return os;
	}

	@Override
	public FileTransferWrapper closeBundleOutputStream(OutputStream os, boolean success) throws RevisionException {
		FileTransferWrapper ftw = null;
		if (this.isLocalStore) {
			ftw = this.store.closeLocalBundleOutputStream(os, success);
		} else {
			ftw = closeLocalBundleOutputStream(os, success);
			// With a remote store, successful bundles are written locally and queued for the later
			// upload. A failed or null result is never queued.
			if (success && ftw != null) {
				if (this.filesToUpload == null) {
					this.filesToUpload = new ArrayList();
				}
				this.filesToUpload.add(ftw);
			}
		}
		return ftw;
	}

	protected void createRevisionBundle(Node info, int _rev) throws RevisionException {
		OutputStream os = null;
		boolean complete = false;
		try {
			Execution.context().log().event(2, "REVISION_CREATE_BUNDLE", "revisionManager", new Integer(_rev));
			Execution.context().log().event(3, "REVISION_BUNDLING_REVISION", "revisionManager", new Integer(_rev));

			os = getBundleOutputStream("revisionManager", _rev);

			PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));

			Node serviceBundleNode = createServiceNode("revisionManager");
			// The revisionManager service node is added to info before info is printed, so the
			// bundle also lists its own path.
			info.addChild(serviceBundleNode);
			Node relativePathNode = createRelativePathNode(buildRelativeBundlePath(this.application.getRawName(), "revisionManager", _rev), _rev);
			serviceBundleNode.addChild(relativePathNode);

			pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");

			pw.print(info);
			pw.flush();
			// Completion is set only after the flush. A write failure closes the stream as
			// incomplete.
			complete = true;
		} catch (IOException ex) {
			throw new RevisionException(ex);
		} finally {
			// os stays null if opening the stream failed, and then there is nothing to close or
			// log.
			if (os != null) {
				FileTransferWrapper ftw = closeBundleOutputStream(os, complete);
				Execution.context().log()
						.event(2, "REVISION_BUNDLE_SIZE", "revisionManager", new Integer(_rev), new Long(ftw.length()));
			}
		}
	}
}
