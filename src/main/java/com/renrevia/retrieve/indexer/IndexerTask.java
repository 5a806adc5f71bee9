/*
 * Runs forward indexing as a scheduler task over one or more configured collections.
 * populateSubCollectionInfo decides per collection whether work must be a full run, seeds a
 * baseline forward-index revision for full runs, and fills in the document range and the accepted
 * documents for subcollection work. run parses its options, expands "all" to every configured
 * collection, and for each collection asks Indexer to index new documents, handle deletions only,
 * or handle an empty collection, stopping at the first failure. Query caching is disabled for the
 * loop, then re-enabled with the cache and OLT environment cleared, and the whole-run log event is
 * ended in a finally block.
 */
package com.renrevia.retrieve.indexer;

import com.renrevia.content.CollectionConfig;
import com.renrevia.content.CollectionUtils;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.ExecutionOperation;
import com.renrevia.log.ILogConstants;
import com.renrevia.nlp.util.OLTEnvironmentManager;
import com.renrevia.retrieve.index.IndexLog;
import com.renrevia.retrieve.index.IndexService;
import com.renrevia.retrieve.newIndex.ContentFileStorage;
import com.renrevia.revision.NoProcessableDataException;
import com.renrevia.revision.RevisionException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.revision.RevisionMetaData;
import com.renrevia.revision.RevisionNotRuntimeException;
import com.renrevia.revision.TaskDataDependency;
import com.renrevia.scheduler.SchedulerException;
import com.renrevia.scheduler.job.IInitTaskRunner;
import com.renrevia.scheduler.job.ISubCollectionTaskRunner;
import com.renrevia.scheduler.job.Task;
import com.renrevia.scheduler.job.TaskStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PatternOptionBuilder;

/**
 * This is the main Indexer task, used to run forward indexing
 * for the configured collections.
 *
 */
public class IndexerTask
implements ISubCollectionTaskRunner, IInitTaskRunner, ILogConstants, IIndexerConstants
{
	private static final long serialVersionUID = 8100;

	@Override
	public void populateSubCollectionInfo(String collectionName,
										  boolean isFullTask,
										  Task.SubCollectionInfo info)
			throws Exception
	{
		// Both ids start at -1 and stay there when no revision metadata is found; the range check
		// further down then rejects them if new documents are still flagged.
		info.beginDocId = -1;
		info.endDocId = -1;

		RevisionMetaData rmd = null;
		ArchExecution context = ArchExecution.context();

		info.isFullTask = isFullTask;

		try
		{
			// A RevisionNotRuntimeException is caught ahead of the general RevisionException
			// handler, so it is swallowed and rmd stays null, while any other revision error is
			// logged and rethrown.
			rmd = TaskDataDependency.checkForIndexing(collectionName, info.isFullTask);
		}
		catch (RevisionNotRuntimeException ex)
		{
			// do nothing: handle below
		}
		catch (RevisionException ex)
		{
			context.log().event(1, "SUBTASK_REVISION_ERR", collectionName, ex);
			throw ex;
		}

		if (rmd != null)
		{
			// Metadata can force a full run even when the caller asked for an incremental one; in
			// this method isFullTask only ever moves from false to true.
			if (rmd.isFull())
			{
				context.log().event(2, "INDEX_FORCE_FULL", collectionName);
				info.isFullTask = true;
			}
			info.beginDocId = rmd.getFirstDocument();
			info.endDocId = rmd.getLastDocument();
			info.processNewDocuments = rmd.hasNewDocuments();
			info.processDeletedDocuments = rmd.hasNewDeletedDocuments();
			info.deletedDocCount = rmd.getDeletedDocumentCount();
		}

		// An incremental run needs the previous forward index; if the revision manager returns
		// null or throws, the run is upgraded to full.
		if (!info.isFullTask)
		{
			// make sure the forward index exists
			File f = null;
			try
			{
				f = context.revisionManager().get(ContentFileStorage.buildRevisionForwardIndexPath(collectionName));
			}
			catch (Exception ex)
			{
				// old forward index isn't present - should be caught below
			}
			if (f == null)
			{
				context.log().event(2, "INDEX_FORCE_FULL_NO_INDEX", collectionName);
				info.isFullTask = true;
			}
		}

		// For a full run a new revision is created and marked complete, so a baseline
		// forward-index entry exists before any subcollection results arrive.
		if (info.isFullTask)
		{
			// create a revision indicating that indexing for this collection has started
			ExecutionMode priorMode = null;
			try
			{
				// The mode is switched to INDEXING only when either operation is not already
				// allowed, and the finally block restores the prior mode even if revision creation
				// throws.
				if (!context.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER) ||
					!context.isOperationAllowed(ExecutionOperation.INDEXING))
				{
					priorMode = context.setExecutionMode(ExecutionMode.INDEXING);
				}

				RevisionManager revMgr = context.revisionManager();
				revMgr.createRevision("Indexing collection " + collectionName);
				revMgr.create("unstructuredDataService",
					   ContentFileStorage.buildRevisionForwardIndexPath(collectionName),
					   "Starting forward index subcollection processing for collection " + collectionName,
					   true);
				revMgr.markComplete("Baseline Fwd-Index before receiving all subcollections revision");
			}
			finally
			{
				if (priorMode != null)
				{
					context.setExecutionMode(priorMode);
				}
			}
		}

		if (info.processNewDocuments)
		{
			// Valid ranges have both ids positive and end >= begin. For example, begin 0 fails the
			// first test, while begin 10 with end 5 passes it and fails the second. The record
			// helpers return the exception that is thrown here.
			if (info.beginDocId <= 0)
			{
				throw IndexerLogEvents.recordIndexerBadStartingDocumentId(collectionName, info.beginDocId, rmd);
			}
			else if (info.endDocId <= 0 || info.endDocId < info.beginDocId)
			{
				throw IndexerLogEvents.recordIndexerBadEndingDocumentId(collectionName, info.endDocId, rmd);
			}
		}

		if (info.processNewDocuments)
		{
			// Only accepted documents inside the range are loaded; if none come back,
			// processNewDocuments is cleared, so it ends true only when at least one document is
			// present.
			info.allDocs = context.content().getAcceptedDocuments(collectionName, info.beginDocId, info.endDocId);
			info.processNewDocuments = (info.allDocs != null && info.allDocs.size() > 0);
		}
		else
		{
			// Collections.EMPTY_LIST is a shared immutable list, so allDocs cannot be added to on
			// this path.
			info.allDocs = Collections.EMPTY_LIST;
		}
	}

	@Override
	public void setup()
			throws Exception
	{
		// Only logs an event; nothing is loaded here.
		Execution.context().log().event(2, "INDEXER_ASSURE_ONTOLOGY_LOADED");

	}

	public IndexerTask()
	{
	}

	@Override
	public void run(TaskStatus status, String[] args)
	throws Exception
	{
		// The whole-run event is started first and ended in the outermost finally, whatever
		// happens below.
		EventInstance fwdEvent = IndexerLogEvents.startForwardIndex();
		EventInstance fwdEventColl = null;
		Indexer indexer = new Indexer();

		if (IndexLog.debug)
			IndexLog.traceEnterMethod(this, "run()");

		CollectionConfig config = null;

		/**
		 * local vars
		 */
		boolean isSubcollection = false;
		// The range, the flags and the deleted-document count keep these defaults unless the
		// matching option is given; outside subcollection mode, metadata can overwrite them later.
		int begid = -1;
		int endid = -1;
		boolean processNewDocuments = false;
		boolean processDeletedDocuments = false;
		int deletedDocumentCount = -1;
		boolean fullRun = false;
		// Recomputed from the -c values, so it stays true only if -c yields no values or its
		// values include "all".
		boolean allCollections = true;
		boolean distributed = false;
		String collectionName = "";
		ArrayList collectionList = new ArrayList();
		ArrayList goodDocs = new ArrayList();
		ArrayList badDocs = new ArrayList();
		// the context
		Execution context = Execution.context();
		try
		{
			CommandLineParser parser = new BasicParser();
			CommandLine commandLine;
			try
			{

				/**
				 * get options
				 */
				Options optionDefinitions = getTaskOptions();
				// parse enforces the required -c option and rejects unknown options; any failure
				// in this block is traced and rethrown as a SchedulerException.
				commandLine = parser.parse(optionDefinitions, args);
				Option[] options = commandLine.getOptions();

				for (int i = 0; i < options.length; i++)
				{
					String mode = options[i].getOpt();

					if (mode.equals("f") || mode.equals("full"))
					{
						// Boolean: indicates if the run is a full or incremental run
						List values = options[i].getValuesList();
						// Boolean.valueOf gives true only for "true" in any letter case, so a
						// value such as "yes" means false.
						fullRun = Boolean.valueOf((String) values.get(0)).booleanValue();
					}
					else if (mode.equals("c") || mode.equals("collection"))
					{
						// collection name(s), or "all"
						List values = options[i].getValuesList();
						if (values != null)
						{
							if (values.size() > 0)
							{
								// Each -c occurrence appends its values to collectionList, and
								// allCollections is recomputed against the whole list each time.
								collectionList.addAll(values);
								allCollections = collectionList.contains("all");
							}
						}

					}
					else if (mode.equals("i") || mode.equals("distributed"))
					{
						List values = options[i].getValuesList();
						distributed = Boolean.valueOf((String) values.get(0)).booleanValue();
					}
					else if (mode.equals("s") || mode.equals("subcollection"))
					{
						List values = options[i].getValuesList();
						isSubcollection = Boolean.valueOf((String) values.get(0)).booleanValue();
					}
					else if (mode.equals("N") || mode.equals("newdocs"))
					{
						List values = options[i].getValuesList();
						processNewDocuments = Boolean.valueOf((String) values.get(0)).booleanValue();
					}
					else if (mode.equals("R") || mode.equals("range"))
					{
						List values = options[i].getValuesList();
						// -R takes begin then end, so -R 100 250 gives begid 100 and endid 250. A
						// non-numeric value throws NumberFormatException, which the catch below
						// turns into a SchedulerException.
						begid = Integer.parseInt((String)values.get(0));
						endid = Integer.parseInt((String)values.get(1));
					}
					else if (mode.equals("D") || mode.equals("deldocs"))
					{
						List values = options[i].getValuesList();
						processDeletedDocuments = Boolean.valueOf((String) values.get(0)).booleanValue();
					}
					else if (mode.equals("T") || mode.equals("delcount"))
					{
						List values = options[i].getValuesList();
						deletedDocumentCount = Integer.parseInt((String)values.get(0));
					}

				}

			}
			catch (Exception ex)
			{
				if (IndexLog.debug)
				{
					IndexLog.traceExitMethod(this, "run() <exception>: " + ex.toString());
				}

				throw new SchedulerException(ex);

			}

			// process any unparsed arguments
			String[] unparsedArgs = commandLine.getArgs();
			// Leftover tokens make the task fail before the query cache is touched or any
			// collection is indexed.
			if (unparsedArgs.length > 0)
			{
				throw new SchedulerException("INDEXER_TASK_UNPARSED_ARGUMENTS", unparsedArgs);
			}

			// The query cache is disabled from here and re-enabled and cleared in the inner
			// finally. That finally is only reached after this point, so option errors above leave
			// the cache setting as it was.
			IndexService service = context.index();

			// disable query cache
			service.getParams().setQueryCacheEnabled(false);

			/**
			 * for each collection, sequentially, run the indexer;
			 * stop at the first collection that fails
			 */
			StringBuffer finalMessage = new StringBuffer();
			// success describes the collection processed last and decides whether finally marks
			// the status successful; with an empty collection list it stays false.
			boolean success = false;
			Map collections = CollectionUtils.getConfiguredCollectionsMap();
			try
			{
				// if the collection = all: add all collection to the list
				if (allCollections)
				{
					// Every "all" entry is removed before the configured collection names are
					// appended in the map's key order.
					collectionList.removeAll(Collections.singleton("all"));
					// get a list of configured collections
					Iterator it = collections.keySet().iterator();

					while (it.hasNext())
					{
						collectionList.add(it.next());
					}
				}

				fwdEventColl = null;
				if (collectionList != null && collectionList.size() != 0)
				{
					for (int i = 0; i < collectionList.size(); i++)
					{
						collectionName = (String)collectionList.get(i);
						// config is null for a name that is not configured, and it is passed on to
						// indexCollection unchanged.
						config = (CollectionConfig)collections.get(collectionName);
						success = false;

						// Subcollection mode takes the range and flags from the command line,
						// while the other branch derives them from revision metadata.
						if (isSubcollection)
						{
							fwdEventColl = IndexerLogEvents.startForwardIndexForCollectionSubcollection(
														collectionName, new Boolean(fullRun), new Boolean(distributed),
														begid, endid, new Boolean(processNewDocuments), new Boolean(processDeletedDocuments),
														deletedDocumentCount);
							// update the status message
							status.setMessage(fwdEventColl);

							// New documents take precedence over deletions, and fullRun is passed
							// as false in this branch regardless of -f.
							if (processNewDocuments)
							{
								success = indexer.indexCollection(status, collectionName, config, distributed,
															  false, isSubcollection, begid, endid,
															  deletedDocumentCount, goodDocs, badDocs);
							}
							else if (processDeletedDocuments)
							{
								success = indexer.handleDeletedDocs(status, collectionName, distributed,
															 false, isSubcollection, begid, endid,
															 deletedDocumentCount);
							}
							else
							{
								Execution.context().log().event(2, "INDEX_NO_CONTENT_CHANGES", collectionName);

								finalMessage.append("Collection ").append(collectionName).append(" does not contain any content changes.\n");
								IndexerLogEvents.endEvent(fwdEventColl);
								fwdEventColl = null;
								success = true;
								continue; // onto the next collection
							}

							// log event for end
							IndexerLogEvents.endEvent(fwdEventColl);
							// The event is ended and nulled before the failure check, so the
							// finally block does not end it a second time.
							fwdEventColl = null;
							// Subcollection success is what indexCollection or
							// handleDeletedDocs returned.
							if (!success)
							{
								finalMessage.append("Indexing collection ").append(collectionName).append(" failed!\n");
								// break skips the remaining collections, and success stays false,
								// so finally does not mark the status successful.
								break;
							}
						}
						else
						{
							// log collection start event
							fwdEventColl = IndexerLogEvents.startForwardIndexForCollection(
															collectionName, new Boolean(fullRun), new Boolean(distributed));
							// update the status message
							status.setMessage(fwdEventColl);

							RevisionMetaData rmd = null;
							boolean hasNewDocuments = false;
							try
							{
								// When metadata is returned it overwrites begid, endid and the
								// deletion values. fullRun is not reset per collection, so once
								// metadata forces it true it stays true for every later collection
								// in this loop.
								rmd = TaskDataDependency.checkForIndexing(
										collectionName,
										fullRun);
								if (rmd != null)
								{
									if (rmd.isFull())
									{
										IndexerLogEvents.logIndexerForceFull(collectionName);
										fullRun = true;
									}
									begid = rmd.getFirstDocument();
									endid = rmd.getLastDocument();

									hasNewDocuments = rmd.hasNewDocuments();
									deletedDocumentCount = rmd.getDeletedDocumentCount();
									processDeletedDocuments = rmd.hasNewDeletedDocuments();
								}
							}
							catch (NoProcessableDataException ex)
							{
								// A collection with nothing to index counts as a success and the
								// loop continues with the next collection.
								String tmp = "Collection " + collectionName + " does not contain any indexable documents!";
								IndexerLogEvents.recordFwdNoDocumentsToProcess(collectionName, ex);
								// update the status
								status.setMessage(tmp);
								finalMessage.append(tmp);
								success = true;
								continue;
							}
							catch (RevisionException ex)
							{
								// A revision error stops the whole loop with success false.
								String tmp = "Index " + collectionName + " fail: indexing error, see email/logs.";
								IndexerLogEvents.recordForwardIndexFailed(collectionName, ex.toFullString());
								status.setMessage(tmp);
								finalMessage.append(tmp);
								success = false;
								break;
							}

							// The range checks are gated on the -N flag, while the choice of
							// action below uses hasNewDocuments from the metadata.
							if (processNewDocuments)
							{

								if (begid <= 0)
								{
									String tmp = "Index " + collectionName + " fail: indexing error, see email/logs.";
									status.setMessage(tmp);
									success = false;
									// Unlike populateSubCollectionInfo, the bad-range exception is
									// only recorded, not thrown; the loop stops with success
									// false.
									IndexerLogEvents.recordIndexerBadStartingDocumentId(
											collectionName, begid, rmd);
									break;
								}

								if (endid <= 0 || endid < begid)
								{
									String tmp = "Index " + collectionName + " fail: indexing error, see email/logs.";
									status.setMessage(tmp);
									success = false;
									IndexerLogEvents.recordIndexerBadEndingDocumentId(
											collectionName, endid, rmd);
									break;
								}
							}

							// Precedence: new documents first, then deletions only, then an empty
							// collection on a full run, otherwise no changes.
							if (hasNewDocuments)
							{
								success = indexer.indexCollection(status, collectionName, config, distributed,
																  fullRun, isSubcollection, begid, endid,
																  deletedDocumentCount, goodDocs, badDocs);
							}
							else if (processDeletedDocuments)
							{
								success = indexer.handleDeletedDocs(status, collectionName, distributed,
							 										fullRun, isSubcollection, begid, endid,
							 										deletedDocumentCount);
								if (success)
								{
									finalMessage.append("Collection ")
											    .append(collectionName)
											    .append(" was indexed successfully (found only deleted documents).\n");
								}
							}
							else if (fullRun)
							{
								success = indexer.handleEmptyCollection(status, collectionName, distributed,
										 								fullRun, isSubcollection);

								Execution.context().log().event(2, "INDEX_NO_CONTENT", collectionName);

								finalMessage.append("Collection ").append(collectionName).append(" contains no content.\n");
								// An empty collection on a full run is reported as what
								// handleEmptyCollection returned.
								if (success)
									continue; // onto the next collection
							}
							else
							{
								Execution.context().log().event(2, "INDEX_NO_CONTENT_CHANGES", collectionName);

								finalMessage.append("Collection ").append(collectionName).append(" contains no content changes.\n");
								success = true;
								continue; // onto the next collection
							}

							// if success == false - there was an indexer failure
							if (!success)
							{
								finalMessage.append("Indexing collection ").append(collectionName).append(" failed!\n");
								// finalMessage holds every message collected so far in this run,
								// not only this collection's.
								IndexerLogEvents.recordForwardIndexFailed(collectionName, finalMessage.toString());
								break;
							}

							// log collection end event
							IndexerLogEvents.endEvent(fwdEventColl);
							fwdEventColl = null;
						}
					}
				}
				else
				{
					IndexerLogEvents.recordFwdNoCollection();
				}// if (collectionList != null && collectionList.size() != 0)

				// Reached after the loop ends normally or by break, so the accumulated messages
				// replace any per-collection status message.
				status.setMessage(finalMessage.toString());

			}
			catch (Exception ex)
			{
				// The failure is recorded twice, first with an empty message and then with the
				// accumulated messages, and the exception is rethrown unchanged.
				IndexerLogEvents.recordForwardIndexFailed(collectionName, "");
				finalMessage.append("Index " + collectionName + " fail: indexing error, see email/logs.");
				IndexerLogEvents.recordForwardIndexFailed(collectionName, finalMessage.toString());
				status.setMessage(finalMessage.toString());
				throw ex;
			}finally
			{
				// This only ever marks success; nothing in this block marks a failure.
				if (success && status != null)
				{
					status.setSuccess();
				}

				// Ends a collection event that a break, continue or exception left open.
				if (fwdEventColl != null)
				{
					IndexerLogEvents.endEvent(fwdEventColl);
				}

				// clear out caches
				service.getParams().setQueryCacheEnabled(true);
				// Runs after every outcome of the loop, so later queries start from an empty query
				// cache with caching enabled again.
				Execution.context().getUDS().getQueryCache().clear();

				// The OLT environment is cleared on every path through the loop, failures
				// included.
				OLTEnvironmentManager.clearEnv();
				Execution.context().log().event(2, "Cleared OLT Environment");

				if (IndexLog.debug)
					IndexLog.traceExitMethod(this, "run()");
			}
		}
		finally
		{
			// log end event
			IndexerLogEvents.endEvent(fwdEvent);
		}
	}

	@Override
	public Options getTaskOptions()
	{
		Options options = new Options();

		Option fullOption = new Option(
			"f",
			"full",
			true,
			"Whether to do a full preprocessing (false is default)");
		fullOption.setArgName("true | false");
		fullOption.setOptionalArg(false);
		fullOption.setRequired(false);
		// Each flag-style option takes exactly one value, so -f must be followed by true or false
		// rather than given alone.
		fullOption.setArgs(1);

		Option collectionOption = new Option("c", "collection", true, "The collection name(s) to preprocess");
		collectionOption.setArgName("collection(s) name (comma separated list) | all");
		collectionOption.setOptionalArg(false);
		// -c is the only required option, so parse fails when it is missing.
		collectionOption.setRequired(true);
		collectionOption.setArgs(1);

		// -p is accepted by the parser, but run has no branch for it, so its value has no effect.
		Option preserveOption = new Option(
			"p",
			"preserve",
			true,
			"Whether to preserve preprocessor output if available.");

		preserveOption.setArgName("true | false ");
		preserveOption.setOptionalArg(false);
		preserveOption.setRequired(false);
		preserveOption.setArgs(1);

		Option distributedOption = new Option(
			"i",
			"distributed",
			true,
			"For the distributed environment");

		distributedOption.setArgName("true | false ");
		distributedOption.setOptionalArg(false);
		distributedOption.setRequired(false);
		distributedOption.setArgs(1);
		
		
		Option subcollectionOption = new Option(
			"s",
			"subcollection",
			true,
			"For subcollection processing");

		subcollectionOption.setArgName("true | false ");
		subcollectionOption.setOptionalArg(false);
		subcollectionOption.setRequired(false);
		subcollectionOption.setArgs(1);

		Option newDocsOption = new Option(
			"N",
			"newdocs",
			true,
			"For subcollection, flag for processing new documents");

		newDocsOption.setArgName("beginid endid");
		newDocsOption.setOptionalArg(false);
		newDocsOption.setRequired(false);
		newDocsOption.setArgs(1);

		Option docRangeOption = new Option(
			"R",
			"range",
			true,
			"For subcollection range starting-ending doc id");
		// run reads the raw strings with Integer.parseInt, so the declared number type does not
		// change what run receives.
		docRangeOption.setType(PatternOptionBuilder.NUMBER_VALUE);
		docRangeOption.setOptionalArg(false);
		docRangeOption.setValueSeparator(' ');
		docRangeOption.setRequired(false);
		// Two values are taken, the beginning and then the ending document id.
		docRangeOption.setArgs(2);

		Option delDocsOption = new Option(
			"D",
			"deldocs",
			true,
			"For subcollection, flag for processing deleted documents");
		delDocsOption.setArgName("true | false ");
		delDocsOption.setOptionalArg(false);
		delDocsOption.setRequired(false);
		delDocsOption.setArgs(1);

		Option delCountOption = new Option(
			"T",
			"delcount",
			true,
			"For subcollection range starting-ending doc id");
		delCountOption.setType(PatternOptionBuilder.NUMBER_VALUE);
		delCountOption.setOptionalArg(false);
		delCountOption.setRequired(false);
		delCountOption.setArgs(1);


		options.addOption(fullOption);
		options.addOption(collectionOption);
		options.addOption(preserveOption);
		options.addOption(distributedOption);
		options.addOption(subcollectionOption);
		options.addOption(newDocsOption);
		options.addOption(docRangeOption);
		options.addOption(delDocsOption);
		options.addOption(delCountOption);
		return options;
	}

	/**
	 * Main method for testing as local command line utility.
	 */
	public static void main(String[] args)
	{
		// Runs the task locally with a fresh TaskStatus and prints it; a failure is logged as a
		// stack trace instead of being propagated.
		TaskStatus stat = new TaskStatus();
		IndexerTask idxtsk = new IndexerTask();
		try
		{
			idxtsk.run(stat, args);
			System.out.println(stat);
		}
		catch (Exception e)
		{
			Execution.context().log().logStackTrace(e);
		}
	}
}
