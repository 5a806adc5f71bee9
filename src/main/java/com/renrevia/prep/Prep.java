/*
 * Runs the preprocessing stage of a collection against the content store, the revision manager and
 * the scheduler taken from the current execution context. prepCollection switches to preprocessing
 * mode, opens a revision for local runs and marks the collection as in prep. It then loads the
 * accepted documents of an id range, drops direct IQXML ones and passes the rest to the
 * Preprocessor read from configuration. Afterwards it evaluates statistics, commits the final
 * collection status and closes the run locally or through the scheduler. handleDeletedDocs and
 * handleEmptyCollection take the same mode and finalize path without touching documents, and each
 * of the three restores a changed execution mode in its finally block.
 */
package com.renrevia.prep;

import com.renrevia.common.ContentStore;
import com.renrevia.config.Config;
import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.content.CollectionConfig;
import com.renrevia.content.CollectionInfo;
import com.renrevia.content.CollectionStatus;
import com.renrevia.content.ContentStoreException;
import com.renrevia.content.ContentStoreInconsistencyException;
import com.renrevia.content.Document;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.ExecutionOperation;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.ILogConstants;
import com.renrevia.log.Log;
import com.renrevia.revision.RevisionException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.scheduler.SchedulerException;
import com.renrevia.scheduler.SchedulerService;
import com.renrevia.scheduler.job.TaskInterruptError;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.ProcessingException;
import com.renrevia.util.StringArrayList;
import com.renrevia.util.StringList;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Preprocesses a collection's documents.
 */
public class Prep implements ILogConstants, IPrepConstants {
	static {
		final String rcsid = "$Id: Prep.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $";
	}

	/**
	 * Configuration key whose value getPreprocessor casts to Preprocessor on every call.
	 */
	private static final Key prepKey = new Key("preprocessor");

	/**
	 * Configuration key whose value is read as a Map with Converter values; only the converters'
	 * names are used, and only when prepCollection runs with preserve set.
	 */
	private static final Key converterKey = new Key("choices.converter");

	/**
	 * Boolean configuration flag that the constructor reads once into inStatisticsDebug.
	 */
	private static final Key contentDebugKey = new Key("content.debug");

	/**
	 * Stays false unless the constructor finds the flag set to true.
	 */
	private boolean inStatisticsDebug = false;

	/**
     * Reads the content debug flag from the configuration.
     */
	public Prep() {
		// Any exception while reading configuration, including a failed Boolean cast, is swallowed
		// and leaves the flag false.
		try {
			Config ic = Execution.context().config();
			Boolean temp = (Boolean) ic.get(contentDebugKey);
			// A missing key yields null, which is treated as false.
			if (temp == null) {
				temp = Boolean.FALSE;
			}
			this.inStatisticsDebug = temp.booleanValue();
		} catch (Exception ex) {
			// chomp
		}
	}

    /**
     * Prepare one or more documents.
     *
     * @param status
     *            the task status
     * @param collectionConfig
     *            the collection to process
     * @param distributed
     *            whether this is a distributed run
     * @param preserve
     *            if true, the names of the configured converters are passed
     *            to the preprocessor
     * @param fullRun
     *            whether this is a full run
     * @param isSubcollection
     *            whether this is a subcollection
     * @param begid
     *            starting document range
     * @param endid
     *            end document range
     * @param deletedDocumentCount
     *            number of deleted docs, recorded in the revision
     * @throws PreprocessingException
     *             for an unrecoverable error
     */
	public void prepCollection(TaskStatus status, CollectionConfig collectionConfig, boolean distributed,
			boolean preserve, boolean fullRun, boolean isSubcollection, int begid, int endid,
			int deletedDocumentCount) throws PreprocessingException {
		String collectionName = collectionConfig.getCollectionName();

		// Drives the finally block: true ends with status.setSuccess(), otherwise
		// status.setFailed(); every path that throws leaves it false.
		boolean success = false;
		CollectionInfo collectionInfo = null;
		// Stays null unless this call changed the mode, so the finally block restores only a mode
		// it actually replaced.
		ExecutionMode priorMode = null;
		ArchExecution cc = ArchExecution.context();
		// Stays null in distributed runs, which is why most revision calls below check it first.
		RevisionManager rm = null;

		// Both lists are filled by the preprocessor's process call and read afterwards only for
		// event logging.
		List<String> successful = new ArrayList<String>();
		List<String> failed = new ArrayList<String>();
		try {

			// The mode switches to PREPROCESSING only when modifying the revision manager is not
			// yet allowed; otherwise the context is left as is and only reported on stderr.
			if (!cc.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER)) {
				priorMode = cc.setExecutionMode(ExecutionMode.PREPROCESSING);
			} else {
				System.err.println("!!! bad execution mode for prep " + cc);
			}
			if (!distributed) {
				rm = cc.revisionManager();
				rm.createRevision("Preprocessing collection " + collectionName);
				// This first entry has no id range; once processing finishes, a second create call
				// adds the range and the deleted count.
				rm.create("preprocessor", PreprocessorHelper.buildRevisionedPath(collectionName),
						"Preprocessing collection " + collectionName, fullRun);
			}
			// Ids start at 1 and the range is inclusive: begid 5 with endid 5 is one id, while
			// begid 0 or endid 4 with begid 5 is rejected.
			if (begid <= 0) {
				throw PrepLogEvents.recordPrepIllegalBeginDocId(collectionName, begid);
			}

			if (endid < begid) {
				throw PrepLogEvents.recordPrepIllegalEndDocId(collectionName, begid, endid);
			}
			ContentStore Jcr;
			Log logSvc;
			Config config;
			// A failure to get the content store, log or config is wrapped before the collection
			// status is touched.
			try {
				Jcr = cc.content();
				logSvc = cc.log();
				config = cc.config();

			} catch (Exception e) {
				throw new PreprocessingException(e);
			}
			try {
				status.setMessage("Prep begin");

				collectionInfo = Jcr.getCollection(collectionName);
				// The state check comes before the status change to PREP and the prep counter
				// increment; the commit makes both visible before documents are loaded.
				Jcr.assureState(collectionInfo, false, CollectionStatus.PREP.getName(), isSubcollection);

				collectionInfo.setStatus(CollectionStatus.PREP);
				collectionInfo.setPrepNum(collectionInfo.getPrepNum() + 1);
				Jcr.updateCollection(collectionInfo);
				Jcr.commit();
				// The load time is written to the revision as a comment, and only when a revision
				// manager exists.
				long start = System.currentTimeMillis();
				Collection content = Jcr.getAcceptedDocuments(collectionName, begid, endid);
				long end = System.currentTimeMillis();
				long totalTime = end - start;
				if (rm != null) {
					rm.addComment("Content Store Get Accepted Documents took " + totalTime + " Milliseconds");
				}
				int totalCount;

				if (content != null) {
					// The total is taken before direct IQXML documents are removed, so it includes
					// them. For example, 10 accepted with 3 direct gives a total of 10, progress
					// already at 3, and 7 documents handed to the preprocessor.
					totalCount = content.size();
					Iterator it = content.iterator();
					while (it.hasNext()) {
						Document d = (Document) it.next();
						if (d.isDirectIQXML()) {
							// direct IQXML documents do not go through the
							// preprocessor stage
							PrepLogEvents.logPrepFilterDirectIqxmlDocument(collectionName, d.getDocId(), d.getFetchURL());
							status.incrementDocProgress();
							// Removal goes through the iterator so that the collection passed to
							// process excludes these documents.
							it.remove();
						}
					}

				} else {
					// A null result counts as zero documents, and null is still what process
					// receives.
					totalCount = 0;
				}
				status.setTotalDocCount(totalCount);
				logSvc.event(LOG_EVENT, "PREP_BEGIN", new Integer(totalCount), collectionName);
				Preprocessor prep = getPreprocessor();
				// when preserving, hand the configured converter names to the
				// preprocessor
				if (preserve) {
					// Entries are collected in the map's iteration order, and the map keys are
					// ignored.
					StringList converterList = new StringArrayList();
					Map converterMap = (Map) config.get(converterKey);
					for (Iterator itEntries = converterMap.entrySet().iterator(); itEntries.hasNext();) {
						Map.Entry entry = (Map.Entry) itEntries.next();
						Converter converter = (Converter) entry.getValue();
						String name = converter.getName();
						converterList.add(name);
					}
					prep.process(status, collectionConfig, content, converterList, true, failed, successful);
				} else {
					prep.process(status, collectionConfig, content, failed, successful);
				}
				if (rm != null) {
					rm.create("preprocessor", PreprocessorHelper.buildRevisionedPath(collectionName),
							"Preprocessing collection " + collectionName, fullRun, begid, endid, deletedDocumentCount);
				}
				// Statistics are populated before they are evaluated; evaluation writes its
				// failure details to failedInfo.
				Jcr.populatePreprocessorCollectionStatistics(collectionInfo);
				StringWriter writer = new StringWriter();
				PrintWriter failedInfo = new PrintWriter(writer);
				// Subcollections never take the first branch. A top-level collection whose first
				// evaluation fails also falls through, so evaluation runs a second time, and
				// success there is reported as forced. Only the first branch repopulates
				// statistics afterwards.
				if (!isSubcollection && Jcr.evaluatePreprocessorStatistics(collectionInfo, failedInfo)) {
					Jcr.populatePreprocessorCollectionStatistics(collectionInfo);
					success = true;
					status.setMessage("Prep statistics succeeded");
				} else {
					failedInfo.flush();
					writer.flush();
					if (Jcr.evaluatePreprocessorStatistics(collectionInfo, failedInfo)) {
						failedInfo.flush();
						writer.flush();
						success = true;
						status.setMessage("DEBUG MODE: forced statistics succeeded");
					} else {
						status.setMessage("Prep statistics failed");
					}
				}
				// Logs one event per successful document with its 1-based position. For example,
				// the third success in a run of 10 logs 3 and 10.
				for (int i = 0; i < successful.size(); i++) {
					Object[] params = { successful.get(i), new Integer(i + 1), new Integer(totalCount), collectionName };
					logSvc.event(LOG_EVENT, "PREP_COMPLETE", params);
				}
				// logging failed documents
				if (failed.size() > 0) {
					StringBuffer failedBuffer = new StringBuffer();
					failedBuffer.append("Failed Documents:");
					failedBuffer.append("\n");

					for (int i = 0; i < failed.size(); i++) {
						logSvc.event(LOG_EVENT, "PREP_FAIL", failed.get(i));
						failedBuffer.append(failed.get(i) + "\n");
					}

				}
				// Either outcome commits a final collection status, PREP_COMPLETE or
				// VALIDATION_FAILED, before the run is finalized.
				if (success) {
					if (collectionInfo != null) {
						collectionInfo.setStatus(CollectionStatus.PREP_COMPLETE);
						Jcr.updateCollection(collectionInfo);
						Jcr.commit();
					}
				} else {
					if (collectionInfo != null) {
						collectionInfo.setStatus(CollectionStatus.VALIDATION_FAILED);
						Jcr.updateCollection(collectionInfo);
						Jcr.commit();
					}
				}
				// The local branch runs whatever success is. In the distributed branch, a false
				// result from the scheduler turns success off, so the task ends failed even though
				// the collection status is already committed.
				if (!distributed) {
					rm.markComplete("Preprocessing completed successfully.");
				} else {
					SchedulerService scheduler = cc.scheduler();
					if (!scheduler.finalizeRemotePrep(status, collectionName, fullRun, begid, endid,
							deletedDocumentCount)) {
						success = false;
					}
				}
			} catch (TaskInterruptError tiex) { // user stop
				// An interruption is not rethrown: the method returns normally and the finally
				// block marks the task failed.
				success = false;
				if (rm != null) {
					rm.markFailed("Prep interrupted by user.", tiex);
				}
				logSvc.event(LOG_EVENT, "Prep was interrupted.");
			} catch (SchedulerException sx) {
				status.setMessage("Prep fail: scheduler service error, see email/logs.");
				if (rm != null) {
					rm.markFailed("Preprocessing failed.", sx);
				}
				// Wrapped and rethrown; the finally block still restores the mode and marks the
				// task failed.
				throw new PreprocessingException(sx);

			} catch (ContentStoreInconsistencyException csiex) {
				// treat this as a successful prep, but with no files
				success = true;
				status.setMessage("Prep skipped: unavailable collection");
				if (rm != null) {
					rm.markComplete("Preprocessor did not find any content.");
				}
				logSvc.event(LOG_FATAL, "PREP_COLLECTION_UNAVAIL", collectionName);

			} catch (ContentStoreException csex) {
				status.setMessage("Prep fail: content service error, see email/logs.");
				if (rm != null) {
					rm.markFailed("Preprocessing failed.", csex);
				}
				throw new PreprocessingException(csex);
			} catch (ConfigException cex) {
				status.setMessage("Prep fail: configuration error, see email/logs.");
				logSvc.event(LOG_FATAL, "PREP_CONFIG_ERROR", cex);
				if (rm != null) {
					rm.markFailed("Preprocessing failed.", cex);
				}
				throw new PreprocessingException(cex);

			} catch (ProcessingException pex) {
				status.setMessage("Prep fail: processing error, see email/logs.");
				logSvc.event(LOG_FATAL, "PREP_ERROR", pex);
				if (rm != null) {
					rm.markFailed("Preprocessing failed.", pex);
				}
				throw new PreprocessingException(pex);
			}
		} catch (RevisionException ex) {
			status.setMessage("Prep fail: processing error, see email/logs.");
			cc.log().event(LOG_FATAL, "PREP_ERROR", ex);
			throw new PreprocessingException(ex);
		} catch (TransportException ex) {
			status.setMessage("Prep fail: processing error, see email/logs.");
			cc.log().event(LOG_FATAL, "PREP_ERROR", ex);
			throw new PreprocessingException(ex);
		} finally {
			// A TransportException while restoring the mode is thrown from finally and replaces
			// any exception already in flight.
			if (priorMode != null) {
				try {
					cc.setExecutionMode(priorMode);
				} catch (TransportException ex) {
					throw new PreprocessingException(ex);
				}
			}
			if (success) {
				// A null status is tolerated here, although earlier steps call it without a check.
				if (status != null) {
					status.setSuccess();
				}
			} else {
				if (status != null) {
					status.setFailed();
				}
			}

		}
	}

    /**
     * Handle the case of deleted documents only.
     *
     * @param status
     *            the task status
     * @param collectionName
     *            the collection name
     * @param distributed
     *            whether a distributed run
     * @param deletedDocumentCount
     *            number of deleted docs, recorded in the revision
     * @throws PreprocessingException
     *             unrecoverable task error
     */
	public void handleDeletedDocs(TaskStatus status, String collectionName, boolean distributed, int deletedDocumentCount)
			throws PreprocessingException {
		ArchExecution cc = ArchExecution.context();

		ExecutionMode priorMode = null;
		RevisionManager rm = null;
		try {
			// Follows the prepCollection mode rules; no documents are loaded and the content store
			// is not used.
			cc.log().event(LOG_EVENT, "PREP_DELETED_DOCS", collectionName);

			if (!cc.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER)) {
				priorMode = cc.setExecutionMode(ExecutionMode.PREPROCESSING);
			}

			if (!distributed) {
				rm = cc.revisionManager();
				rm.createRevision("Preprocessing collection " + collectionName);
				// Begin and end ids of -1 record that no document range was processed, while the
				// deleted count is still kept in the revision.
				rm.create("preprocessor", PreprocessorHelper.buildRevisionedPath(collectionName),
						"Preprocessing collection " + collectionName + " that only has newly deleted documents", false,
						-1, -1, deletedDocumentCount);
				rm.markComplete("Preprocessing completed successfully.");
			} else {
				SchedulerService scheduler = cc.scheduler();
				// A false result from the remote finalize fails the task and returns without
				// throwing; the finally block still restores the mode.
				if (!scheduler.finalizeRemotePrep(status, collectionName, false, -1, -1, deletedDocumentCount)) {
					status.setFailed();
					return;
				}
			}
			// Success is set only after the revision was completed or the remote finalize
			// returned true.
			status.setSuccess();
		} catch (RevisionException ex) {
			// Each handler tries to mark the revision failed, logs a RevisionException from that
			// attempt instead of throwing it, and then throws the wrapped original.
			status.setMessage("Prep fail: processing error, see email/logs.");
			cc.log().event(LOG_FATAL, "PREP_ERROR", ex);
			if (rm != null) {
				try {
					rm.markFailed("Preprocessing failed.", ex);
				} catch (RevisionException ex2) {
					cc.log().event(LOG_FATAL, "PREP_ERROR", ex2);
				}
			}
			status.setFailed();
			throw new PreprocessingException(ex);
		} catch (TransportException ex) {
			status.setMessage("Prep fail: processing error, see email/logs.");
			cc.log().event(LOG_FATAL, "PREP_ERROR", ex);
			if (rm != null) {
				try {
					rm.markFailed("Preprocessing failed.", ex);
				} catch (RevisionException ex2) {
					cc.log().event(LOG_FATAL, "PREP_ERROR", ex2);
				}
			}
			status.setFailed();
			throw new PreprocessingException(ex);
		} catch (SchedulerException sx) {
			// Unlike the other two handlers, this one leaves the status message unchanged.
			cc.log().event(LOG_FATAL, "PREP_ERROR", sx);
			if (rm != null) {
				try {
					rm.markFailed("Preprocessing failed.", sx);
				} catch (RevisionException ex2) {
					cc.log().event(LOG_FATAL, "PREP_ERROR", ex2);
				}
			}
			status.setFailed();
			throw new PreprocessingException(sx);
		} finally {
			if (priorMode != null) {
				try {
					cc.setExecutionMode(priorMode);
				} catch (TransportException ex) {
					throw new PreprocessingException(ex);
				}
			}
		}
	}

    /**
     * Handle the case of an empty collection.
     *
     * @param status
     *            the task status
     * @param collectionName
     *            the collection name
     * @param distributed
     *            whether a distributed run
     * @param fullRun
     *            whether full run
     * @throws PreprocessingException
     *             unrecoverable task error
     */
	public void handleEmptyCollection(TaskStatus status, String collectionName, boolean distributed, boolean fullRun)
			throws PreprocessingException {
		ArchExecution cc = ArchExecution.context();

		ExecutionMode priorMode = null;
		RevisionManager rm = null;
		try {
			cc.log().event(LOG_EVENT, "PREP_EMPTY_COLLECTION", collectionName);

			if (!cc.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER)) {
				priorMode = cc.setExecutionMode(ExecutionMode.PREPROCESSING);
			}

			// Uses the create call without an id range and forwards fullRun; the distributed
			// branch reports range -1 to -1 and zero deleted documents.
			if (!distributed) {
				rm = cc.revisionManager();
				rm.createRevision("Preprocessing collection " + collectionName);
				rm.create("preprocessor", PreprocessorHelper.buildRevisionedPath(collectionName),
						"Preprocessing empty collection " + collectionName, fullRun);
				rm.markComplete("Preprocessing completed successfully.");
			} else {
				SchedulerService scheduler = cc.scheduler();
				// The scheduler decides whether the remote run completed; false marks the task
				// failed without an exception.
				if (!scheduler.finalizeRemotePrep(status, collectionName, fullRun, -1, -1, 0)) {
					status.setFailed();
					return;
				}
			}
			// Reached only after the revision is completed or the remote finalize returned true.
			status.setSuccess();
		} catch (RevisionException ex) {
			// Same failure handling as handleDeletedDocs: markFailed is attempted, its own failure
			// is only logged, and the original is wrapped and thrown.
			status.setMessage("Prep fail: processing error, see email/logs.");
			cc.log().event(LOG_FATAL, "PREP_ERROR", ex);
			if (rm != null) {
				try {
					rm.markFailed("Preprocessing failed.", ex);
				} catch (RevisionException ex2) {
					cc.log().event(LOG_FATAL, "PREP_ERROR", ex2);
				}
			}
			status.setFailed();
			throw new PreprocessingException(ex);
		} catch (TransportException ex) {
			status.setMessage("Prep fail: processing error, see email/logs.");
			cc.log().event(LOG_FATAL, "PREP_ERROR", ex);
			if (rm != null) {
				try {
					rm.markFailed("Preprocessing failed.", ex);
				} catch (RevisionException ex2) {
					cc.log().event(LOG_FATAL, "PREP_ERROR", ex2);
				}
			}
			status.setFailed();
			throw new PreprocessingException(ex);
		} catch (SchedulerException sx) {
			cc.log().event(LOG_FATAL, "PREP_ERROR", sx);
			if (rm != null) {
				try {
					rm.markFailed("Preprocessing failed.", sx);
				} catch (RevisionException ex2) {
					cc.log().event(LOG_FATAL, "PREP_ERROR", ex2);
				}
			}
			status.setFailed();
			throw new PreprocessingException(sx);
		} finally {
			if (priorMode != null) {
				try {
					cc.setExecutionMode(priorMode);
				} catch (TransportException ex) {
					throw new PreprocessingException(ex);
				}
			}
		}
	}

	/**
	 * Reads the preprocessor from the current execution configuration on every call and returns
	 * the cast value as is; only a ConfigException is wrapped.
	 */
	public static Preprocessor getPreprocessor() throws PreprocessingException {
		Preprocessor rc = null;
		try {
			Config ic = Execution.context().config();
			rc = (Preprocessor) ic.get(prepKey);
			return rc;
		} catch (ConfigException ex) {
			throw new PreprocessingException(ex);
		}
	}
}
