/*
 * Builds a collection's forward index from its accepted documents and hands the result on, either
 * as a new revision in the local revision manager or, for distributed runs, as a zipped temporary
 * directory sent to the scheduler's central server. The public indexCollection switches the
 * execution mode if needed, prepares the output directory and delegates the document loop to the
 * private overload; it then records comments and completes or fails the revision. The private
 * overload runs each document through indexIQXML, which parses the document's IQXML with a
 * per-language sentence detector cached in an instance map. handleDeletedDocs and
 * handleEmptyCollection follow the same mode, revision and remote-send pattern for runs that have
 * only deletions or no documents. Each of these three entry points restores the prior execution
 * mode in its finally block and wraps failures in DocumentProcessingException, marking the
 * revision failed when one was opened.
 */
package com.renrevia.retrieve.indexer;

import com.renrevia.common.ContentStore;
import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.content.CollectionConfig;
import com.renrevia.content.CollectionDomainListHelper;
import com.renrevia.content.CollectionInfo;
import com.renrevia.content.CollectionStatistic;
import com.renrevia.content.CollectionStatus;
import com.renrevia.content.ContentStoreException;
import com.renrevia.content.ContentStoreInconsistencyException;
import com.renrevia.content.DataComponent;
import com.renrevia.content.Document;
import com.renrevia.dictionary.DictionaryException;
import com.renrevia.dictionary.rules.RuleService;
import com.renrevia.dictionary.rules.userdata.AliasList;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.ExecutionOperation;
import com.renrevia.infra.trnsp.ServiceManager;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.ILogConstants;
import com.renrevia.log.Log;
import com.renrevia.nlp.SentenceConfigException;
import com.renrevia.nlp.SentenceException;
import com.renrevia.nlp.grok.GrokAnalysis;
import com.renrevia.nlp.sentdetect.IQSentenceDetector;
import com.renrevia.retrieve.newIndex.ContentFileStorage;
import com.renrevia.revision.RevisionException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.revision.RevisionMetaData;
import com.renrevia.scheduler.SchedulerService;
import com.renrevia.scheduler.job.TaskInterruptError;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.Zip;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.io.TransferFile;
import com.renrevia.util.xml.NodeBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/** 
* Performs all necessary indexing process on the content specified.  Controls trimmed-down 
* container of Infrastructure (same container use by Revision Manager), to manage its services.
*/
public class Indexer 
	implements ILogConstants, IIndexerConstants
{
	/**
	 * Reads the two debug flags from configuration and finds the title-override alias list; every
	 * lookup failure is logged and ignored, so the instance is always built with usable defaults.
	 */
	public Indexer() { 
		try {
	        // A missing key yields null and leaves the flag false; only an explicit Boolean value
	        // turns debug mode on.
	        Boolean temp = (Boolean)Execution.context().config().get(indexerDebugKey);
			if (temp == null) 
				inDebugMode = false;
			else
				inDebugMode = temp.booleanValue();
			
	        temp = (Boolean)Execution.context().config().get(contentDebugKey);
			if (temp == null) 
				inStatisticsDebug = false;
			else
				inStatisticsDebug = temp.booleanValue();			
		}
		catch (ConfigException x) {
			// On a ConfigException both flags keep their initial false value, because the
			// exception can interrupt the block before either assignment.
			Execution.context().log().event(2, "DEBUG_MESSAGE", "Unhandled, ignored " +
					 Execution.context().log().getLogStore().getStoreUtils().getExceptionAsString(x));
		}
		
		RuleService ruleService = null;
		try {
	    	ruleService = Execution.context().rules();
	    	
	    	// Names are matched with compareTo, so the match is exact and case-sensitive; if
	    	// several lists share the name, the last one returned wins.
	    	Iterator it = ruleService.getAliasLists();
	    	while (it != null && it.hasNext()) {
	    		AliasList temp = (AliasList)it.next();
	    		if (temp.getName().compareTo(DOCUMENT_TITLE_OVERRIDE) == 0)
	    			documentTitleOverrides = temp;
	    	}
		}
		catch (DictionaryException dx) {
			// If the rule service fails, documentTitleOverrides stays null and indexIQXML simply
			// skips title overrides.
			Execution.context().log().event(2, "DEBUG_MESSAGE", "Unhandled, ignored " +
					 Execution.context().log().getLogStore().getStoreUtils().getExceptionAsString(dx));
		}
	}
	
	/**
	 * Returns true on success or on an unavailable collection; otherwise it throws, after setting
	 * the task status to failed in the finally block. goodDocs and badDocs are caller-owned lists
	 * that the per-document step appends to.
	 */
	public boolean indexCollection(
    		TaskStatus status, 
    		String collectionName,
    		CollectionConfig config,
    		boolean distributed,
    		boolean fullRun,
    		boolean isSubcollection,
    		int begId,
    		int endId,
    		int deletedDocumentCount,
    		ArrayList goodDocs,
    		ArrayList badDocs) throws DocumentProcessingException
    {
		long runStart = System.currentTimeMillis();
		boolean success = false;

		ContentStore contentService = null;
		CollectionInfo collectionInfo = null;
		
		File baseDir = null;
		String baseDirName = null;
		RevisionManager revMgr = null;
		
		ArchExecution context = ArchExecution.context();
		ExecutionMode priorMode = null;
		Log log = context.log(); 
		try {
			// The mode is switched when either operation is disallowed, and priorMode is non-null
			// only then, which is what the finally block uses to decide whether to restore it.
			if (!context.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER) ||
				!context.isOperationAllowed(ExecutionOperation.INDEXING))
			{
				priorMode = context.setExecutionMode(ExecutionMode.INDEXING);
			}
	
			contentService = context.content();
			collectionInfo = contentService.getCollection(collectionName);
	
			if (distributed) {
				// Make sure the latest ontology is in place before indexing starts.
				RevisionMetaData ontology = context.revisionManager().getMetaData("userdata/runtime/ontology");
				context.log().event(4, "INDEX_DATA_DEPENDENCY_ONTOLOGY_REVISION", ontology);
							
				// If the ontology file is not on disk, the user data is brought up to date and
				// cached services are unloaded; if it is present, the language and ontology
				// services are shut down so they reload from it.
				File latestOntology = context.revisionManager().get("userdata/runtime/ontology");
				if (!latestOntology.exists())
				{
					context.userDataTransfer().ensureLatest();
					context.unloadAsMuchAsPossible();
				}
				else
				{
					resetDictionaryResources();
				}
				
				String timestamp = datefmt.format(new Date());
				
				// createTempFile is used only to obtain a unique path; the file is then deleted
				// and a directory of the same name is created in its place.
				baseDir = File.createTempFile("fwd", "." + timestamp);
				baseDirName = baseDir.getAbsolutePath();
				
				baseDir.delete();
				FileUtils.ensureDirectory(baseDir);
				
				IndexerLogEvents.logIndexerTempDirName(collectionName, baseDirName);
				IndexerLogEvents.logIndexerDelDocCount(collectionName, deletedDocumentCount);
				// The private overload writes the forward-index files into baseDirName and returns
				// the run metrics used for the range and the status below.
				IndexRunMetrics runstats = indexCollection(
					baseDirName, status, collectionName, config, contentService, collectionInfo, fullRun, distributed, isSubcollection, begId, endId, goodDocs, badDocs);
				success = runstats.success;
				
				// listFiles is not recursive, so only files written directly into baseDir go into
				// the archive; names and files are parallel arrays indexed together.
				File[] files = baseDir.listFiles(); 
				String[] names = new String[files.length];
				for (int i = 0; i < files.length; ++i)
					names[i] = files[i] == null ? null : files[i].getName();
				File archive = File.createTempFile("fwd", ".zip");
				Zip.zip(archive, names, files);
				
				SchedulerService distsvc = context.scheduler();
				status.setMessage("Sending remote indexes to central server.");
				IndexerLogEvents.logIndexerSendSubcollFilesToScheduler(collectionName);
				// A positive begId or endId from the caller wins; otherwise the smallest and
				// largest ids seen in the loop are sent. For example begId 0 and a loop that saw
				// ids 7 to 42 sends 7 and 42, and an empty run sends -1.
				boolean accepted = distsvc.finalizeRemoteIndex(
					status, collectionName, fullRun && !isSubcollection, begId > 0 ? begId : runstats.firstDoc, endId > 0 ? endId : runstats.lastDoc, deletedDocumentCount, runstats, new TransferFile(archive, ""));
				// The run counts as successful only if local indexing succeeded and the central
				// server accepted the archive.
				success = success && accepted;
				status.setMessage(accepted ? "Index complete" : "Forward index was rejected!");
				
				// The archive, the generated files and the directory are removed only on this
				// normal path; an exception before here leaves them on disk.
				archive.delete();
				for (int i = 0; i < files.length; ++i)
					if (files[i] != null)
						files[i].delete();
				baseDir.delete();
			}
			else {
				revMgr = context.revisionManager();
				
				// The revision is opened first, so create can return the forward-index directory
				// inside it; the flag passed is true only for a full run of a whole collection.
				revMgr.createRevision("Indexing collection " + collectionName);
				baseDir = revMgr.create("unstructuredDataService",
					ContentFileStorage.buildRevisionForwardIndexPath(collectionName), "Indexing collection " + collectionName, fullRun && !isSubcollection);
				baseDirName = baseDir.getAbsolutePath();
				
				IndexerLogEvents.logIndexerDirName(collectionName, baseDirName);
				IndexRunMetrics runstats = indexCollection(
					baseDirName, status, collectionName, config, contentService, collectionInfo, fullRun, distributed, isSubcollection, begId, endId, goodDocs, badDocs);
				
				IndexerLogEvents.logIndexerDelDocCount(collectionName, deletedDocumentCount);				
				// create is called a second time once the run's first and last document ids are
				// known, passing the resolved range and the deleted-document count to the
				// revision.
				revMgr.create("unstructuredDataService",
					ContentFileStorage.buildRevisionForwardIndexPath(collectionName), "Indexing collection " + collectionName, fullRun && !isSubcollection,
					begId > 0 ? begId : runstats.firstDoc, endId > 0 ? endId : runstats.lastDoc, deletedDocumentCount);
				success = runstats.success;
				
				if (success) {
					StringBuffer sb = new StringBuffer();
					// Each throughput line is added as its own revision comment and also joined
					// with newlines into one log message.
					ArrayList messages = formatThroughPut(runstats);
					for (int i = 0; i < messages.size(); i++) {
						String m = (String)messages.get(i);
						revMgr.addComment(m);
						if (i != 0) sb.append("\n");
						sb.append(m);
					}
					IndexerLogEvents.logFwdIndexSuccess(collectionName, sb.toString());
				}

				// Lists every document in the caller's badDocs list, by id and display URL, as a
				// single revision comment.
				if (badDocs.size() > 0) {
					StringBuffer failedBuffer = new StringBuffer();
					failedBuffer.append("Failed Documents:\n");
					for (int i = 0; i < badDocs.size(); i++) {
						Document doc = (Document)badDocs.get(i);
						failedBuffer.append("Id: " + doc.getDocId() + " URL = " + doc.getDisplayURL() + "\n");
					}
					revMgr.addComment(failedBuffer.toString());
				}
							
				// The string table is stored before the revision is closed below, while it is
				// still open.
				context.stringtable().store();					
				long runEnd = System.currentTimeMillis();
				revMgr.addComment("Total time to index collection " + collectionName + " was " +
					intFmt.format((runEnd - runStart) / 1000L) + " seconds.");
				
				// markComplete or markFailed must come after all addComment calls; those comments
				// go to the open revision.
				System.err.println("Marking as complete " + baseDirName);
				// The revision is closed last, after the throughput, failed-document and timing
				// comments have been added to the open revision.
				if (success)
					revMgr.markComplete("Indexing Collection " + collectionName + " Successful: " + runstats.goodDocsCount + " of " + runstats.allDocsCount + " indexed\n");
				else
					revMgr.markFailed("Indexing Collection " + collectionName + " failed statistics validation.", new Exception("Indexer statistics failed"));
			}
		}
		catch (ContentStoreInconsistencyException csiex) {
			// An inconsistent collection is logged and reported as a skipped, successful run
			// rather than a failure, and no exception is thrown.
			log.event(0, "INDEXER_COLLECTION_UNAVAIL", collectionName);
			status.setMessage("Index skipped: unavailable collection");
			success = true;
		}
		catch (RevisionException ex) {
			status.setMessage("Index fail: error encountered, see email/logs.");
			markRevisionFailed(revMgr, ex, log);
			success = false;
			log.event(0, "INDEXER_INDEX_ERROR", ex);
			throw new DocumentProcessingException(ex);
		}
		catch (TransportException ex) {
			status.setMessage("Index fail: error encountered, see email/logs.");
			markRevisionFailed(revMgr, ex, log);
			success = false;
			log.event(0, "INDEXER_INDEX_ERROR", ex);
			throw new DocumentProcessingException(ex);
		}
		catch (Throwable ex) {
			status.setMessage("Index fail: error encountered, see email/logs.");
			markRevisionFailed(revMgr, ex, log);
			success = false;
			log.event(0, "INDEXER_INDEX_ERROR", ex);
			throw new DocumentProcessingException(ex);
		}
		finally {
			// Restoring the mode and setting the final status run on every path, including after
			// an exception has been thrown from a catch block.
			try {
				if ( priorMode != null ) {
					context.setExecutionMode(priorMode);
				}
				if (success) {
					if (status != null) status.setSuccess();
				}
				else {
					if (status != null) status.setFailed();
				}
			}
			catch (TransportException ex) {
				throw new DocumentProcessingException(ex);
			}
		}
        return success;
    }
	
	/**
	 * Stops the language-analysis and ontology service instances when a service manager exists for
	 * them, and releases GrokAnalysis resources, so these are rebuilt on next use; any failure
	 * propagates to indexCollection's catch-all.
	 */
	private void resetDictionaryResources() throws Exception {
		ServiceManager sm;
		
		// reset the whole lot - this will force the unloading of rules and models.
		sm =  ArchExecution.context().getApplication().getContextService("languageAnalysis").getServiceManager();
		sm =  ArchExecution.context().getApplication().getContextService("languageAnalysis").getServiceManager();
		if (sm != null) sm.shutdownInstance(
				Execution.context().languageanalysis(), 
					ArchExecution.context().getApplication());
		
		GrokAnalysis.releaseResources();
		sm = ArchExecution.context().getApplication().getContextService("ontology").getServiceManager();
		if (sm != null) sm.shutdownInstance(
				Execution.context().ontology(), 
					ArchExecution.context().getApplication()); 
	}	
	
	/*
	 * Builds the forward index for the accepted documents of the collection into baseDirName
	 * and updates the collection status and statistics.
	 */
	private IndexRunMetrics indexCollection(String baseDirName, TaskStatus status, String collectionName,
			    	CollectionConfig config, ContentStore contentService, CollectionInfo collectionInfo,
					boolean fullRun, boolean distributed, boolean isSubcollection,
					int begId, int endId, ArrayList goodDocs, ArrayList badDocs)
            throws Exception
	{
		// A range is valid only when both ends are non-negative and ordered; for example begId 10
		// with endId 5 is invalid, and a subcollection run with it throws below.
		boolean isValidRange = begId >= 0 && endId >= 0 && endId >= begId;
		
		// Check for interruption (possibly from an autoExecutor shutdown)
		if( status.isInterrupted() ) {
			IndexerLogEvents.recordIndexerTaskInterrupted();
			throw new TaskInterruptError();
		}
		
		IndexRunMetrics runstats = new IndexRunMetrics();
		runstats.taskStart = System.currentTimeMillis();
        Execution context = Execution.context();
		Log logService = context.log();

		// NewIndexerUtil accumulates the forward-index output under baseDirName until store and
		// fullStore write it out at the end.
		NewIndexerUtil util = new NewIndexerUtil(baseDirName, collectionName, fullRun, distributed);
		status.setMessage("Indexing begin");
		// The collection is moved to INDEXER status and its index number incremented and committed
		// before any documents are read, so this change persists even if the run later fails.
		contentService.assureState(collectionInfo, false, CollectionStatus.INDEXER.getName(), isSubcollection);
		collectionInfo.setStatus(CollectionStatus.INDEXER);
		collectionInfo.setIndexNum(collectionInfo.getIndexNum() + 1);
		contentService.updateCollection(collectionInfo);
		contentService.commit();

        logService.event(2, "INDEXER_OBTAINING_CONTENT");
        Collection content;
        // Subcollections require a valid explicit range; a full run takes every accepted document;
        // an incremental run uses the given range without validating it.
        if (isSubcollection) {
        	if (!isValidRange) throw new IndexProcessingException("INVALID_DOC_RANGE_SUBCOLLECTION", new Object[] { "" + begId, "" + endId });
        	content = contentService.getAcceptedDocuments(collectionName, begId, endId);
        }
        else if (fullRun) {
       		content = contentService.getAcceptedDocuments(collectionName);
        }
		else {
        	content = contentService.getAcceptedDocuments(collectionName, begId, endId);
        }
		
		// Fetch the deleted documents separately.
		Collection deletedContent = contentService.getDeletedDocuments(collectionName);
		
		// Check for interruption (possibly from an autoExecutor shutdown)
		if( status.isInterrupted() ) {
			IndexerLogEvents.recordIndexerTaskInterrupted();
			throw new TaskInterruptError();
		}

		// 삭제된 문서 처리를 위한 정보 저장
		util.processDeletedDocuments(deletedContent, baseDirName, collectionName);
		
		// allDocsCount includes documents that are later skipped by shouldProcess; those count as
		// neither good nor bad.
		runstats.allDocsCount = content.size();
		runstats.goodDocsCount = 0;
		status.setTotalDocCount(content.size());
		
		//Instiantiate our link information manager, which will hold 
		//link data until a full batch of inlink information has been gathered before
		//flushing anchor data.
		LinkInfoManager linkInfoManager = new LinkInfoManager(collectionInfo.getId(), runstats.allDocsCount, fullRun);
		
		logService.event(2, "INDEXER_INDEX_BEGIN", new Integer(runstats.allDocsCount), collectionName);

		runstats.firstDoc = -1;
		runstats.lastDoc = -1;
		runstats.goodDocsSize = 0;
		runstats.taskInit = System.currentTimeMillis();
		
		Iterator itDocuments = content.iterator();
		int runningDocCount = 0;
		
		while (itDocuments.hasNext()) {
			Document doc = (Document)itDocuments.next();
			
			// Check for interruption (possibly from an autoExecutor shutdown)
			if( status.isInterrupted() ) {
				IndexerLogEvents.recordIndexerTaskInterrupted();
				throw new TaskInterruptError();
			}			
			
			int docId = doc.getDocId();
			// firstDoc and lastDoc track the minimum and maximum ids seen, with -1 meaning none
			// yet, so the result does not depend on iteration order.
			if (runstats.firstDoc < 0 || docId < runstats.firstDoc) runstats.firstDoc = docId;
			if (runstats.lastDoc < 0 || docId > runstats.lastDoc) runstats.lastDoc = docId;
			
			++ runningDocCount;
			// Progress is shown relative to the requested range: with begId 100 and endId 150, the
			// third document shows as 102 of 150; without a range it is the running count of
			// allDocsCount.
			int current = begId > -1 ? runningDocCount + begId - 1 : runningDocCount; 
			int total = endId > -1 ? endId : runstats.allDocsCount;
			
			status.setMessage("Indexing: " + current + " of " + total + ".  Failed: " + badDocs.size());
			
			if (!doc.shouldProcess()) {
				IndexerLogEvents.recordIndexerShouldNotProcess(collectionName, docId, doc.getFetchURL());
			} else {
				doc.setCollectionConfig(config);
				
				status.incrementIndexDocSizeK(doc.getDocSizeK());
				long start = System.currentTimeMillis();

				int docSizeProcessed = 0;
				// A positive return counts the document as good and adds the returned length to
				// goodDocsSize; zero counts it as bad.
				if ((docSizeProcessed = indexIQXML(doc, collectionName, util, linkInfoManager, goodDocs, badDocs)) > 0) {
					runstats.goodDocsSize += docSizeProcessed;
					runstats.goodDocsCount ++;
				} else {
					runstats.badDocsCount ++;
				}
				
				long elapsed = System.currentTimeMillis() - start;
				Object args[] = {
					doc.getDisplayURL(),
					new Integer(current), 
					new Integer(total),
					collectionName,
					new Long(elapsed)};
				logService.event(2, "INDEXER_INDEX_COMPLETE", args);
				// Content is released after each document so only one document's content is held
				// at a time.
				doc.releaseContent();
				status.incrementDocProgress();
			}
		}
		
		long durationSoFar = (System.currentTimeMillis() - runstats.taskInit)/1000;
		// A loop that finishes in under one second would give zero and divide by it, so at least
		// one second is used. For example 102400 bytes of good documents in 0 seconds gives a
		// throughput of 102400 per second.
		if (durationSoFar == 0) durationSoFar = 1;
		runstats.iqxmlThroughput = runstats.goodDocsSize / durationSoFar;
		// The content store is run down after the document loop and before the remaining links and
		// index files are written.
		contentService.rundown();

		logService.event(2, "MSGID_INDEXER_PROCESSING_FINAL_LINKS");
		linkInfoManager.processRemainingLinks(util);

		util.store();
		
		// special case for the final store for this collection.  since this store is guaranteed
		// to be the last store for this forward build group, its important that we output the collection
		// section as well.
		status.setMessage("Final store");
		// fullStore(true) follows store and is the last write for this run.
		util.fullStore(true);

		// For a full run the good-document count is recorded; otherwise the preprocessed total
		// minus the failed documents is used, so 500 preprocessed with 3 failures records 497.
		int docsCanIndex = collectionInfo.getStatistic(CollectionStatistic.TOTAL_DOCS_PREPROCESSED);

		if (fullRun && !isSubcollection)
			collectionInfo = contentService.populateIndexerCollectionStatistics(collectionInfo, docsCanIndex, runstats.goodDocsCount);
		else
			collectionInfo = contentService.populateIndexerCollectionStatistics(collectionInfo, docsCanIndex, docsCanIndex - badDocs.size());
		
		StringWriter writer = new StringWriter();
		PrintWriter failedInfo = new PrintWriter(writer);

		// Statistics validation runs only when there were documents and this is not a
		// subcollection; an empty run or a subcollection is always marked complete.
		if (!(runstats.allDocsCount == 0) && !isSubcollection) {
			if (contentService.evaluateIndexerStatistics(collectionInfo, failedInfo)) {
				failedInfo.flush();
				writer.flush();
				runstats.success = true;
				status.setMessage("Indexer statistics succeeded");
				collectionInfo.setStatus(CollectionStatus.INDEXER_COMPLETE);
			}
			else {
				failedInfo.flush();
				writer.flush();
				// With content.debug set, a failed validation is still treated as success, but the
				// failure details are logged below either way.
				if (inStatisticsDebug) {
					runstats.success = true;
					status.setMessage("DEBUG MODE: forced statistics succeeded");
					collectionInfo.setStatus(CollectionStatus.INDEXER_COMPLETE);
				}
				else {
					runstats.success = false;
					status.setMessage("Indexer statistics failed");
					collectionInfo.setStatus(CollectionStatus.VALIDATION_FAILED);
				}
				context.log().event(0, "INDEXER_STATISTICS_FAILED", collectionInfo.getName(), writer.toString());
			}
		}
		else {
			failedInfo.flush();
			writer.flush();
			runstats.success = true;
			status.setMessage("Indexer statistics skipped and treat as succeeded as no docs are found to be indexed");
			collectionInfo.setStatus(CollectionStatus.INDEXER_COMPLETE);
		}
		
		// The content store is fetched again from the context before the final status update is
		// committed.
		contentService = context.content();
		contentService.updateCollection(collectionInfo);
		contentService.commit();
		
		if (badDocs.size() > 0) {
			StringBuffer failedBuffer = new StringBuffer();
			failedBuffer.append("Failed Documents:\n");
			for (int i = 0; i < badDocs.size(); i++) {
				// Each failed document is logged separately at level 2.
				logService.event(2, "INDEXER_FAILED_TO_INDEX", badDocs.get(i));
				failedBuffer.append(badDocs.get(i) + "\n");
			}
		}
		runstats.taskEnd = System.currentTimeMillis();
		return runstats;
	}

	/**
	 * Returns the IQXML input length for a parsed document and zero for a null, empty, unreadable
	 * or unparsable document, adding the document to goodDocs or badDocs accordingly. A failure to
	 * get a sentence detector is instead rethrown and ends the whole run.
	 */
	private int indexIQXML(Document doc, String collectionName, NewIndexerUtil util, LinkInfoManager linkInfoManager, ArrayList goodDocs, ArrayList badDocs)
            throws DocumentProcessingException
    {
		BufferedReader iqxml = null;
		Language language = null;
		int rc = 0;
		if (doc == null)
			return rc;
		
		// The event opened here is closed in the finally block, whatever the outcome.
		EventInstance event = IndexerLogEvents.startForwardIndexProcessDocument(collectionName, doc.getDocId(), doc.getFetchURL());
		try {
			if (inDebugMode) 
				printIQXML(doc);
			
			try {
				IQSentenceDetector sentenceDetector;
				
				iqxml = doc.getIQXMLReader();
				// The length is read right after the reader is obtained; on a successful parse
				// this value is what the method returns.
				rc = doc.getLastInputStreamLength();
				
				if (iqxml != null) {
					try {
						language = doc.getLanguage();
						// Documents without their own language fall back to the context's default
						// language.
						if (language == null) language = Execution.context().language();
						CollectionDomainListHelper.setOntology(language.getName(), null);
						// Sentence detectors are cached per language in the instance map, so each
						// language is looked up from language analysis only once per Indexer.
						sentenceDetector = (IQSentenceDetector)sentenceDetectors.get(language);
						if (sentenceDetector == null) {
							sentenceDetector = Execution.context().languageanalysis().getSentenceDetector(language);
							if (sentenceDetector == null) throw new DocumentProcessingException("INDEXER_ERROR_FINDING_SETENCE_DETECT", new Object[] {"LanguageAnalysis", language});
							sentenceDetectors.put(language, sentenceDetector);
						}
					}
					catch (SentenceConfigException cex) {
						IndexerLogEvents.recordIndexerBadConfig(collectionName, doc.getDocId(), doc.getFetchURL(), cex);
						// must add to bad doc list here, because when exception is thrown  below here, it will be caught by a finally block inside this method
						// which has no knowledge that the document is no good. 
						badDocs.add(doc);
						throw new DocumentProcessingException(cex);
					}
					catch (SentenceException se) {
						IndexerLogEvents.recordIndexerBadConfig(collectionName, doc.getDocId(), doc.getFetchURL(), se);
						// must add to bad doc list here, because when exception is thrown  below here, it will be caught by a finally block inside this method
						// which has no knowledge that the document is no good. 
						badDocs.add(doc);
						throw new DocumentProcessingException(se);
					}
					catch (Exception e) {
						IndexerLogEvents.recordIndexerBadConfig(collectionName, doc.getDocId(), doc.getFetchURL(), e);
						// must add to bad doc list here, because when exception is thrown  below here, it will be caught by a finally block inside this method
						// which has no knowledge that the document is no good. 
						badDocs.add(doc);
						throw new DocumentProcessingException(e);
					}

					String titleOverride = null;
					// Without an alias list, titleOverride stays null and the processor gets no
					// override.
					if (documentTitleOverrides != null) {
						// priority is given to 'display url' field.
						titleOverride = documentTitleOverrides.getWordAlias(doc.getDisplayURL());
						// secondly we check against the actual url sourced content.
						if (titleOverride == null)
							titleOverride = documentTitleOverrides.getWordAlias(doc.getFetchURL());
					}															
					try {
						XMLNodeProcessor processor = new XMLNodeProcessor(util, collectionName,  doc, language, sentenceDetector, linkInfoManager, titleOverride);
						NodeBuilder nb = new NodeBuilder(processor);
						// Strict mode is enabled on the node builder before the IQXML stream is
						// processed.
						nb.setStrict(true);
						nb.process(iqxml);
						// Links are passed to the link manager and the document is added to
						// goodDocs only after the whole IQXML parses without error.
						linkInfoManager.processLinks(util, doc.getUniqueId(), doc.getDisplayURL());
						goodDocs.add(doc);
					}
					catch (Throwable ex) {
						IndexerLogEvents.recordIndexerBadIqxml(collectionName, doc.getDocId(), doc.getFetchURL(), ex);
						
						badDocs.add(doc);
						rc = 0;
					}	
				}
				else {
					// A null IQXML reader means there is nothing to index, so the document is
					// counted as bad.
					IndexerLogEvents.recordIndexerSkipEmptyDocument(collectionName, doc.getDocId(), doc.getFetchURL());
					badDocs.add(doc);
					rc = 0;
				}
			}
			catch (ContentStoreException cse) {
				IndexerLogEvents.recordForwardIndexProcessDocumentFailed(collectionName, doc.getDocId(), doc.getFetchURL(), cse);
				// unable to retrieve document components.  must add to bad docs list.
				badDocs.add(doc);
				rc = 0;
			}
		}
		finally {
			// The reader is closed quietly and content released on every path, including the
			// rethrown detector errors.
			if (iqxml != null)
				try { iqxml.close(); iqxml = null; } catch (Exception x) {}
			IndexerLogEvents.endEvent(event);
			doc.releaseContent();
		}
		return rc;
	}

	/**
	 * Logs the IQXML of a document line by line, only when the log severity is 4; any error is
	 * logged as a stack trace and never reaches the caller.
	 */
	private void printIQXML(Document doc) 
	{
		// obviously a very slow way to read XML; however, we only enter 
		// here under question: if we're debugging content one line of xml at a 
		// time is fine. This reads from the stream.
		InputStream iqxml = null;
		int count = 0;
		if (Execution.context().log().severity() == 4) {
			try {
				iqxml = doc.getInputStream(DataComponent.IQXML);
				if (iqxml != null) {
					// A number of bytes is pulled from the stream. This value is unicode 
					// so we don't know how much space a character has and therefore we
					// may actually pick up fragments of unicode characters when we print
					// each string subsequently. 2048 seems like a reasonable buffer size for forensic debuggin.
					byte[] buff = new byte[2048];
					
					// Reading stops at end of stream.
					int bytesRead;
					while ((bytesRead = iqxml.read(buff)) != -1) {
						// Each 2048-byte chunk is decoded and split on its own, so a line crossing
						// a chunk boundary is logged as two numbered lines.
						StringTokenizer tokenizer = new StringTokenizer(new String(buff, 0, bytesRead, "UTF-8"), "\n");
						while (tokenizer.hasMoreTokens()) {
							String token = tokenizer.nextToken().trim();
							// Blank lines are skipped and not numbered, so count counts only
							// non-empty trimmed lines.
							if (token.length() == 0) continue;
							Execution.context().log().event(4, "INDEXER_XML_OUTPUT", "Line: " + ++ count + "  " + token);
						}
					}
				}
			}
			catch (Throwable t) {
				Execution.context().log().logStackTrace(t);
			}
			finally {
				try {
					if (iqxml != null) iqxml.close();
				}
				catch (IOException ioex) {}
			}
		}
	}
	
	/**
	 * Writes a forward index that carries only deletion information, either into a new revision or
	 * into a temporary directory that is zipped and sent to the scheduler; the task status is set
	 * in each branch, and failures are wrapped after marking the revision failed.
	 */
	public boolean handleDeletedDocs(
    		TaskStatus status, 
    		String collectionName,
    		boolean distributed,
    		boolean fullRun,
    		boolean isSubcollection,
    		int begId,
    		int endId,
    		int deletedDocumentCount) throws DocumentProcessingException
    {
		boolean rc = false;
		ArchExecution context = ArchExecution.context();
		ExecutionMode priorMode = null;
		RevisionManager rm = null;
		File baseDir = null;

		try {
			context.log().event(2, "INDEX_DELETED_DOCS", collectionName);

			// Only MODIFY_REVISION_MANAGER is checked here, unlike indexCollection, which also
			// checks INDEXING.
			if (!context.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER) ) {
				priorMode = context.setExecutionMode(ExecutionMode.INDEXING);
			}
	
			if (distributed) {
				String timestamp = datefmt.format(new Date());
				
				baseDir = File.createTempFile("fwd", "." + timestamp);
				baseDir.delete();
				FileUtils.ensureDirectory(baseDir);
				IndexerLogEvents.logIndexerTempDirName(collectionName, baseDir.getAbsolutePath());
			}
			else {
				rm = context.revisionManager();
				
				rm.createRevision("Indexing collection " + collectionName);
				// The revision records the range as -1 to -1 with the deleted count, since no
				// documents are being indexed.
				baseDir = rm.create("unstructuredDataService", 
					ContentFileStorage.buildRevisionForwardIndexPath(collectionName), "Indexing collection " + collectionName + " that only has newly deleted documents", fullRun, -1, -1, deletedDocumentCount);
			}

			ContentStore contentService = context.content();
			Collection deletedContent = contentService.getDeletedDocuments(collectionName);
			
			String baseDirName = baseDir.getAbsolutePath();
			// The util is built with fullRun and distributed both false, whatever was passed to
			// this method.
			NewIndexerUtil util = new NewIndexerUtil(baseDirName, collectionName, false, false);
			// 삭제된 문서 처리를 위한 정보 저장
			util.processDeletedDocuments(deletedContent, baseDirName, collectionName);
			
			contentService.rundown();
			util.store();
			
			status.setMessage("Final store");
			util.fullStore(true);
			
			if (distributed) {
				File[] files = baseDir.listFiles(); 
				String[] names = new String[files.length];
				for (int i = 0; i < files.length; ++i)
					names[i] = files[i] == null ? null : files[i].getName();
				File archive = File.createTempFile("fwd", ".zip");
				Zip.zip(archive, names, files);
			
				SchedulerService distsvc = context.scheduler();
				status.setMessage("Sending remote indexes to central server.");
				// No run metrics are sent (null), and begId and endId are passed through as given.
				rc = distsvc.finalizeRemoteIndex(
					status, collectionName, fullRun && !isSubcollection, begId, endId, deletedDocumentCount, null, new TransferFile(archive, ""));
				if (rc) {
					status.setMessage("Sent forward index for deleted document successfully.");
					status.setSuccess();
				}
				else {
					status.setMessage("Forward index for deleted documents was rejected!");
					status.setFailed();
				}
				archive.delete();
				
				for (int i = 0; i < files.length; ++i)
					if (files[i] != null)
						files[i].delete();
			}
			else {

				// In the local path the status is set to success before markComplete; if
				// markComplete throws, the catch below sets the status to failed.
				status.setSuccess();
				rm.markComplete("Indexing of deleted documents performed successfully.");
				rc = true;
			}
		}
		catch (ContentStoreException ex) {
			status.setMessage("Indexing fail: processing error, see email/logs.");
			context.log().event(0, "INDEXER_INDEX_ERROR", ex);
			
			if (rm != null) {
				try {
					rm.markFailed("Indexing failed.", ex);
				} catch (RevisionException ex2) {
					context.log().event(0, "INDEXER_INDEX_ERROR", ex2);
				}
			}
			
			status.setFailed();
			throw new DocumentProcessingException(ex);
		}
		catch (RevisionException ex) {
			status.setMessage("Indexing fail: processing error, see email/logs.");
			context.log().event(0, "INDEXER_INDEX_ERROR", ex);
			if (rm != null) {
				try {
					rm.markFailed("Indexing failed.", ex);
				} catch (RevisionException ex2) {
					context.log().event(0, "INDEXER_INDEX_ERROR", ex2);
				}
			}
			status.setFailed();
			throw new DocumentProcessingException(ex);
		}
		catch (TransportException ex) {
			status.setMessage("Indexing fail: processing error, see email/logs.");
			context.log().event(0, "INDEXER_INDEX_ERROR", ex);
			if (rm != null) {
				try {
					rm.markFailed("Indexing failed.", ex);
				} catch (RevisionException ex2) {
					context.log().event(0, "INDEXER_INDEX_ERROR", ex2);
				}
			}
			status.setFailed();
			throw new DocumentProcessingException(ex);
		}
		catch (Exception ex) {
			status.setMessage("Indexing fail: processing error, see email/logs.");
			context.log().event(0, "INDEXER_INDEX_ERROR", ex);
			if (rm != null) {
				try {
					rm.markFailed("Indexing failed.", ex);
				} catch (RevisionException ex2) {
					context.log().event(0, "INDEXER_INDEX_ERROR", ex2);
				}
			}
			status.setFailed();
			throw new DocumentProcessingException(ex);
		}
		finally {
			if (priorMode != null) {
				try {
					context.setExecutionMode(priorMode);
				}
				catch (TransportException ex) {
					throw new DocumentProcessingException(ex);
				}
			}
		}
		return rc;
	}
	
	/**
	 * Does nothing when no revision was opened, as in distributed runs; a Throwable that is not an
	 * Exception is wrapped so markFailed can accept it, and a failure to mark is only logged.
	 */
	private void markRevisionFailed(RevisionManager revMgr, Throwable ex, Log log) {
		if (revMgr == null) return;
		try {
			revMgr.markFailed("Indexing failed.", ex instanceof Exception ? (Exception)ex : new Exception(ex));
		} catch (RevisionException ex2) {
			log.event(0, "INDEXER_INDEX_ERROR", ex2);
		}
	}
	
	/**
	 * Records an empty run, either as a revision completed with no content or as a remote
	 * finalization that sends no archive; the structure mirrors handleDeletedDocs.
	 */
	public boolean handleEmptyCollection(
    		TaskStatus status,
    		String collectionName,
    		boolean distributed,
    		boolean fullRun,
    		boolean isSubcollection) throws DocumentProcessingException
	{
		boolean rc = false;
		ArchExecution context = ArchExecution.context();
		ExecutionMode priorMode = null;
		RevisionManager rm = null;
		File baseDir = null;

		try {
			context.log().event(2, "INDEX_EMPTY_COLLECTION", collectionName);

			if (!context.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER) ) {
				priorMode = context.setExecutionMode(ExecutionMode.INDEXING);
			}
	
			if (distributed) {
				String timestamp = datefmt.format(new Date());
				
				baseDir = File.createTempFile("fwd", "." + timestamp);
				baseDir.delete();
				FileUtils.ensureDirectory(baseDir);
				IndexerLogEvents.logIndexerTempDirName(collectionName, baseDir.getAbsolutePath());
			}
			else {
				rm = context.revisionManager();
				
				rm.createRevision("Indexing collection " + collectionName);
				baseDir = rm.create("unstructuredDataService", 
					ContentFileStorage.buildRevisionForwardIndexPath(collectionName), "Collection " + collectionName + " contains no documents.", fullRun);
			}

			if (distributed) {
				SchedulerService distsvc = context.scheduler();
				status.setMessage("Sending remote indexes to central server.");
				// The range is -1 to -1, the deleted count is 0 and both metrics and transfer file
				// are null, since there is nothing to send.
				rc = distsvc.finalizeRemoteIndex(
					status, collectionName, fullRun && !isSubcollection, -1, -1, 0, null, null);
				if (rc) {
					status.setMessage("Sent forward index for empty collection successfully.");
					status.setSuccess();
				}
				else {
					status.setMessage("Forward index for empty collection was rejected!");
					status.setFailed();
				}
			}
			else {
				status.setSuccess();
				rm.markComplete("Indexing of empty collection performed successfully.");
				rc = true;
			}
		}
		catch (ContentStoreException ex) {
			status.setMessage("Indexing fail: processing error, see email/logs.");
			context.log().event(0, "INDEXER_INDEX_ERROR", ex);
			
			if (rm != null) {
				try {
					rm.markFailed("Indexing failed.", ex);
				} catch (RevisionException ex2) {
					context.log().event(0, "INDEXER_INDEX_ERROR", ex2);
				}
			}
			
			status.setFailed();
			throw new DocumentProcessingException(ex);
		}
		catch (RevisionException ex) {
			status.setMessage("Indexing fail: processing error, see email/logs.");
			context.log().event(0, "INDEXER_INDEX_ERROR", ex);
			if (rm != null) {
				try {
					rm.markFailed("Indexing failed.", ex);
				} catch (RevisionException ex2) {
					context.log().event(0, "INDEXER_INDEX_ERROR", ex2);
				}
			}
			status.setFailed();
			throw new DocumentProcessingException(ex);
		}
		catch (TransportException ex) {
			status.setMessage("Indexing fail: processing error, see email/logs.");
			context.log().event(0, "INDEXER_INDEX_ERROR", ex);
			if (rm != null) {
				try {
					rm.markFailed("Indexing failed.", ex);
				} catch (RevisionException ex2) {
					context.log().event(0, "INDEXER_INDEX_ERROR", ex2);
				}
			}
			status.setFailed();
			throw new DocumentProcessingException(ex);
		}
		catch (Exception ex) {
			status.setMessage("Indexing fail: processing error, see email/logs.");
			context.log().event(0, "INDEXER_INDEX_ERROR", ex);
			if (rm != null) {
				try {
					rm.markFailed("Indexing failed.", ex);
				} catch (RevisionException ex2) {
					context.log().event(0, "INDEXER_INDEX_ERROR", ex2);
				}
			}
			status.setFailed();
			throw new DocumentProcessingException(ex);
		}
		finally {
			if (priorMode != null) {
				try {
					context.setExecutionMode(priorMode);
				}
				catch (TransportException ex) {
					throw new DocumentProcessingException(ex);
				}
			}
		}
		return rc;
		
	}
	
	/*
     * Format the output of the statistics from an IndexRunMetrics instance.
	 */
	public static ArrayList formatThroughPut(IndexRunMetrics runstats)
    {
		ArrayList messages = new ArrayList();

		if ( runstats != null ) {
			messages.add("Index complete.");
	
			// Times are millisecond differences divided by 1000, so an init step of 2500 ms shows
			// as 2 seconds.
			messages.add("Indexer init took " + intFmt.format((runstats.taskInit - runstats.taskStart) / 1000) + " seconds.");
			messages.add("Processed " + runstats.goodDocsCount + " documents ( failed " + runstats.badDocsCount + " documents ) with " + floatFmt.format(runstats.goodDocsSize / (1024 * 1024)) + " MB in " + intFmt.format((runstats.taskEnd - runstats.taskStart) / 1000) + " seconds.");
			// iqxmlThroughput is per second; dividing by 1024 and multiplying by 60 gives the
			// per-minute figure, so 102400 per second becomes 100 then 6,000.00.
			messages.add("IQXML throughput is " + floatFmt.format((runstats.iqxmlThroughput / 1024) * 60) + " KB/min "); 
		}
		else {
			messages.add("Index handled deleted documents only.");
		}
		return messages;
	}
	
	private static final Key indexerDebugKey = new Key("index.debug");
	private static final Key contentDebugKey = new Key("content.debug");
	/**
	 * Its output becomes the suffix of the temporary directory names in the distributed paths.
	 */
	private static final SimpleDateFormat datefmt = new SimpleDateFormat("yyyyMMddhhmmss");
	private static final DecimalFormat floatFmt = new DecimalFormat("#,##0.00");
	private static final DecimalFormat intFmt = new DecimalFormat("#,##0");
    /**
     * The exact name an alias list must have for its aliases to be used as document title
     * overrides.
     */
    public static final String DOCUMENT_TITLE_OVERRIDE = "Document Title Override";
	/**
	 * Keyed by Language and filled lazily by indexIQXML; it lives as long as this Indexer.
	 */
	private Map sentenceDetectors = new HashMap();
	/**
	 * Set from index.debug; when true, each document's IQXML is offered to printIQXML before
	 * parsing.
	 */
	private boolean inDebugMode = false;
	/**
	 * Set from content.debug; when true, a failed statistics validation is still treated as
	 * success.
	 */
	private boolean inStatisticsDebug = false;
	/**
	 * Stays null when no matching alias list exists or the rule service failed.
	 */
	private AliasList documentTitleOverrides = null;

	static {
		String version = "$Id: Indexer.java 42649 2012-06-18 16:26:55Z builder@vendor.example $";
	}
}
