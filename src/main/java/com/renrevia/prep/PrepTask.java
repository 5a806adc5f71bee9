/*
 * Runs collection preprocessing as a scheduled task. populateSubCollectionInfo prepares the range
 * and document list for one sub-collection task. It reads revision metadata, checks the document
 * id range, creates a baseline preprocessing revision for full tasks, and loads the accepted
 * documents. run parses the options that getTaskOptions defines and resolves the list of
 * collections. For each collection it either uses the range given on the command line
 * (sub-collection mode) or derives the range from revision metadata, then calls the matching Prep
 * method. It collects a summary message and sets the final TaskStatus.
 */
package com.renrevia.prep;

import com.renrevia.content.CollectionConfig;
import com.renrevia.content.CollectionUtils;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.ExecutionOperation;
import com.renrevia.log.ILogConstants;
import com.renrevia.revision.NoProcessableDataException;
import com.renrevia.revision.RevisionException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.revision.RevisionMetaData;
import com.renrevia.revision.RevisionNotRuntimeException;
import com.renrevia.revision.TaskDataDependency;
import com.renrevia.scheduler.SchedulerException;
import com.renrevia.scheduler.job.ISubCollectionTaskRunner;
import com.renrevia.scheduler.job.Task;
import com.renrevia.scheduler.job.TaskStatus;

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
 * The Task Class for the Preprocessor.
 */
public class PrepTask implements ISubCollectionTaskRunner, ILogConstants, IPrepConstants
{
    private static final long serialVersionUID = 8100L;
    
    //--------------------------------------------------------------------------
    // Methods of interface ISubCollectionTaskRunner
    //--------------------------------------------------------------------------
    /**
     * This populates various members of the SubCollectionInfo object so that
     * it contains all the information required to compute the size of the sub
     * collection task.  This may include various deltas to be processed.
     */
    @Override
    public void populateSubCollectionInfo(String collectionName, boolean isFullTask, Task.SubCollectionInfo info) throws Exception
    {
        // -1 marks "no range"; these values survive only if no revision metadata is returned
        // below.
        info.beginDocId                 = -1;
        info.endDocId                   = -1;
        info.isFullTask                 = isFullTask;

        // If the revision is not runtime, rmd stays null, so begin/end stay -1 and the
        // processNew/processDeleted flags of info keep whatever values they already had.
        RevisionMetaData rmd = null;
        ArchExecution context = ArchExecution.context();
        
        // A revision that is not runtime is ignored; other revision errors are
        // logged and rethrown.
        try { rmd = TaskDataDependency.checkForPreprocessing(collectionName, info.isFullTask);}
        catch (RevisionNotRuntimeException ex){}
        catch (RevisionException ex)
        {
        	context.log().event(LOG_ERROR, "SUBTASK_REVISION_ERR", collectionName, ex);
            throw ex;
        }

        // Check to see if the dependency object indicates that we really just need
        // to process a range of docIds.
        if (rmd != null)
        {
            // Metadata can force a full task even when the caller asked for an incremental one;
            // nothing later in this method turns isFullTask back off.
            if (rmd.isFull())
            {
                context.log().event(LOG_EVENT, "PREP_FORCE_FULL", collectionName);
                info.isFullTask = true;
            }

            info.beginDocId = rmd.getFirstDocument();
            info.endDocId = rmd.getLastDocument();
            info.processNewDocuments = rmd.hasNewDocuments();
            info.processDeletedDocuments = rmd.hasNewDeletedDocuments();
            info.deletedDocCount = rmd.getDeletedDocumentCount();
        }

        // Validate the document id range of the new documents.
        if (info.processNewDocuments)
        {
            // The -1 sentinel also fails this check. With begin 10 and end 5, the start check
            // passes and the end check throws because end < begin.
            if (info.beginDocId <= 0)
            {
                // The PrepLogEvents helper records the event and returns the exception, which is
                // thrown here so the sub-collection task stops.
                throw PrepLogEvents.recordPrepBadStartingDocumentId(collectionName, info.beginDocId, rmd);
            }
            if (info.endDocId <= 0 || info.endDocId < info.beginDocId)
            {
                throw PrepLogEvents.recordPrepBadEndingDocumentId(collectionName, info.endDocId, rmd);
            }
        }

        /*
         * Generate the baseline preprocessing store revision if required.
         */
        if (info.isFullTask)
        {
            // Save off the context's execution mode in case we need to change it.
            ExecutionMode priorMode = null;
            // Opens a revision, creates the "preprocessor" store at "prep/<collection>" within it,
            // then marks the revision complete; create and markComplete rely on the revision
            // opened first.
            try
            {
                // We have to ensure that we're in a state that is allowed to
                // commit revisions. To do that, we may have to temporarily
                // switch the execution mode to PREPROCESSING.
                if (!context.isOperationAllowed(
                        ExecutionOperation.MODIFY_REVISION_MANAGER))
                {
                    // setExecutionMode returns the mode it replaced, so priorMode is non-null only
                    // when the mode was actually switched.
                    priorMode = context.setExecutionMode(
                            ExecutionMode.PREPROCESSING);
                }

                RevisionManager revMgr = context.revisionManager();
                revMgr.createRevision("Preprocessing collection " + collectionName);
                revMgr.create(
                        PreprocessorHelper.PREP_REVISION_SERVICE_NAME,
                        PreprocessorHelper.buildRevisionedPath(collectionName),
                        "Preprocessing collection " + collectionName, true);
                revMgr.markComplete(
                        "Baseline Prep before receiving all subcollections revision");
            }
            finally
            {
                // Runs even when a revision call throws, so the context is never left in
                // PREPROCESSING mode by this method.
                if (priorMode != null)
                {
                    // Restore the prior execution mode.
                    context.setExecutionMode(priorMode);
                }
            }
        }

        // Collect the accepted documents of the range to process
        if (info.processNewDocuments)
        {
            // The flag is recomputed from the result: a range with no accepted documents (null or
            // empty) turns new-document processing off.
            info.allDocs = context.content().getAcceptedDocuments(
                    collectionName, info.beginDocId, info.endDocId);

            info.processNewDocuments = (info.allDocs != null && info.allDocs.size() > 0);
        }else
        {
            // A shared immutable empty list, so callers must not add to allDocs in this case.
            info.allDocs = Collections.EMPTY_LIST;
        }
    }
    
	/**
	 * Parses the options, logs the task parameters, then processes each collection in order. It
	 * stops at the first failure; a thrown exception is rethrown after the task is marked failed.
	 * Summary text accumulates in finalMessage and becomes the status message.
	 */
	@Override
	public void run(final TaskStatus status, final String[] args)	throws Exception 
	{
		// Global Task Variable
		boolean fullRun = true;
		// These initial values are overwritten just below; the defaults that take effect are
		// full=false, preserve=false, distributed=false and allCollections=true.
		boolean preserve = true;
		boolean allCollections = true;
		boolean distributed = false;
		// For sub collection configuration
		boolean isSubcollection = false;
		int begid = -1;
		int endid = -1;
		boolean processNewDocuments = false;
		boolean processDeletedDocuments = false;
		int deletedDocumentCount = -1;
		// Prep instance to run collection preprocessing
		Prep prep = new Prep();

		fullRun = false;
		preserve = false;
		distributed = false;
		allCollections = true;
        String collectionName = ""; // Default is no collection
        // Holds collection name strings, either from -c or, when "all" is requested, from the
        // configuration.
        ArrayList collectionList = new ArrayList(); //Just prep these collections
		CommandLine commandLine;
		CommandLineParser parser = new BasicParser();
		try
		{
			Options optionDefinitions = getTaskOptions();
			// Throws if the required -c option is missing or an option has the wrong number of
			// values; the catch below wraps every such failure in a SchedulerException.
			commandLine = parser.parse(optionDefinitions, args);
			Option[] options = commandLine.getOptions();
			for (int i = 0; i < options.length; i++)
			{
				String mode = options[i].getOpt();
				// getOpt returns the short option name, so each branch in practice matches on its
				// single-letter form. Boolean.valueOf yields true only for "true" in any letter
				// case, so "-f yes" leaves fullRun false.
				if (mode.equals("f") || mode.equals("full") && (!fullRun))
				{
					List values = options[i].getValuesList();
					fullRun = Boolean.valueOf((String)values.get(0));
				}
				else if (mode.equals("p") || mode.equals("preserve"))
				{
					List values = options[i].getValuesList();
					preserve = Boolean.valueOf((String)values.get(0));
				}
				else if (mode.equals("c") || mode.equals("collection"))
				{
				    List values = options[i].getValuesList();
				    if (values != null && values.size() > 0) 
				    {
				        // The ',' value separator splits the argument, so "-c news,docs" adds
				        // "news" and "docs".
				        collectionList.addAll(values);
				        // Passing "all" anywhere in the list turns on allCollections; the
				        // named ones are then replaced by the configured collections.
				        allCollections = collectionList.contains("all");
				    }
				}
                else if (mode.equals("i") || mode.equals("distributed"))
                {
    				List values = options[i].getValuesList();
    				distributed = Boolean.valueOf((String)values.get(0));
                }
                else if (mode.equals("s") || mode.equals("subcollection"))
				{
					List values = options[i].getValuesList();
					isSubcollection = Boolean.valueOf((String)values.get(0));
				}
                else if (mode.equals("N") || mode.equals("newdocs"))
				{
					List values = options[i].getValuesList();
					processNewDocuments = Boolean.valueOf((String)values.get(0));
				}
                else if (mode.equals("R") || mode.equals("range"))
				{
					List values = options[i].getValuesList();
					// Takes two values, for example "-R 100 200" gives begid 100 and endid 200. A
					// non-numeric value throws NumberFormatException, which becomes a
					// SchedulerException.
					begid = Integer.parseInt((String)values.get(0));
					endid = Integer.parseInt((String)values.get(1));
				}
                else if (mode.equals("D") || mode.equals("deldocs"))
				{
					List values = options[i].getValuesList();
					processDeletedDocuments = Boolean.valueOf((String)values.get(0));
				}
                else if (mode.equals("T") || mode.equals("delcount"))
				{
					List values = options[i].getValuesList();
					// Only the first value is read; it is passed on unchanged as the
					// deleted-document count.
					deletedDocumentCount = Integer.parseInt((String)values.get(0));
				}
			}
		}
		catch (Exception ex)
		{
			throw new SchedulerException(ex);
		}		
		// commandLine is always assigned here because the catch above rethrows. Any leftover
		// non-option argument fails the task before any collection is touched.
		String[] unparsedArgs = commandLine.getArgs();
		if (unparsedArgs.length > 0) {
			throw new SchedulerException("PREP_TASK_UNPARSED_ARGUMENTS", unparsedArgs);
		}
		
		/*
		 * Add all configured collections if all collections were requested
		*/
		if (allCollections)
		{
		    // Any explicitly named collections are discarded when "all" was present.
		    collectionList.clear();
		    Iterator it = CollectionUtils.getConfiguredCollections().iterator();
		    while (it.hasNext())
		    {
		        collectionList.add(it.next());
		    }
		}
		
		/* 
		 * Log our initialization
		 */
		if(!isSubcollection)
		{
		    Execution.context().log().event(
		            LOG_EVENT, "PREP_TASK_INFO", new Object[]{ 
		                collectionList, "" + fullRun, "" + preserve, "" + distributed});
		}else
		{
		    Execution.context().log().event(
		            LOG_EVENT, "PREP_SUBCOLLECTION_TASK_INFO", new Object[]{
		                collectionList, "" + fullRun, "" + preserve, "" + distributed, 
		                "" + processNewDocuments, "" + begid, "" + endid, "" + processDeletedDocuments,
		                "" + deletedDocumentCount});
		}

		StringBuffer finalMessage = new StringBuffer();
		// A name that is not configured yields a null CollectionConfig, which is passed to Prep as
		// is.
		Map crawlers = CollectionUtils.getConfiguredCollectionsMap(); // collectionConfig map
		// Keeps the requested value because fullRun may be forced to true for one collection; it
		// is restored at the start of each non-sub-collection pass.
		final boolean requestedFullRun = fullRun;
		for (int i = 0; i < collectionList.size(); i++)
		{
		    collectionName =  (String) collectionList.get(i);
		    CollectionConfig collectionConfig = (CollectionConfig) crawlers.get(collectionName);
			EventInstance event = null;
		    try
			{
            	// Sub-collection mode trusts the range and flags from the command line and does
            	// not consult revision metadata. If neither newdocs nor deldocs is true, the
            	// collection only gets a start and end event.
            	if(isSubcollection)
            	{
            		event = PrepLogEvents.startPreprocessSubcollection(collectionName, begid, endid, 
            				deletedDocumentCount);
	                if(processNewDocuments)
	                {
	                	Execution.context().log().event(
	                			4, "PREP_SUBCOLLECTION_RANGE", new Object[]{
	                				collectionName, "" + begid, "" + endid, "" + deletedDocumentCount});
	                	// fullRun is passed as false and isSubcollection as true, so a
	                	// sub-collection task never does a full run here.
	                	prep.prepCollection(status, collectionConfig, distributed, preserve,
		                    false, isSubcollection, begid, endid, deletedDocumentCount);
	                }else if(processDeletedDocuments)
	                {
	                	Execution.context().log().event(
	                			4, "PREP_SUBCOLLECTION_ONLY_DELETED_DOCUMENTS", new Object[]{
	                				collectionName, "" + deletedDocumentCount});
	                	prep.handleDeletedDocs(status, collectionName, distributed, 
	                            deletedDocumentCount);
	                }
				} else
				{
					event = PrepLogEvents.startPreprocessCollection(collectionName);
					RevisionMetaData rmd = null;
	                boolean hasNewDocuments = false;
	                // Resets the shared loop variables so that metadata values from the previous
	                // collection cannot leak into this one.
	                fullRun = requestedFullRun;
	                begid = -1;
	                endid = -1;
	                deletedDocumentCount = -1;
	                processDeletedDocuments = false;
		            try 
			         { 
		                // Metadata values overwrite the shared loop variables, which are reset
		                // above for each collection.
		                rmd = TaskDataDependency.checkForPreprocessing(collectionName,fullRun);
			         	if(rmd != null)
		                {
		                    if (rmd.isFull()) 
		                    {
		                        Execution.context().log().event(LOG_EVENT, "PREP_FORCE_FULL", collectionName);
		                        fullRun = true;
		                    }
		                    // fix up the begin/end ids so we process only the new docs
		                    begid = rmd.getFirstDocument();
		                    endid = rmd.getLastDocument();
		                    hasNewDocuments = rmd.hasNewDocuments();
		                    deletedDocumentCount = rmd.getDeletedDocumentCount();
		                    processDeletedDocuments = rmd.hasNewDeletedDocuments();
		                }
			         }catch (NoProcessableDataException ex)
			         {
			             // A collection with nothing to preprocess is skipped. continue still runs
			             // the finally block, so its event is ended. This message has no trailing
			             // newline.
			             String tmp = "Collection " +
			             collectionName + " does not contain any preprocessable documents!";
			             status.setMessage(tmp);
			             finalMessage.append(tmp);
			             continue;
			         }catch (RevisionException ex)
			         {
			        	 // A revision error fails the whole task, and break skips all remaining
			        	 // collections.
			        	 String tmp = "Prep " + collectionName + " fail: preprocessing error, see email/logs.";
				         status.setMessage(tmp);
				         finalMessage.append(tmp);
				         status.setFailed();
				         Execution.context().log().event(LOG_FATAL, "PREP_FAIL", ex);
				         break;
			         }
			         if(hasNewDocuments)
	            	 {
	                	 // verify if the starting/ending document is OK
	                     if (begid <= 0)
	                     {
	                     	// An invalid range stops the loop. The returned exception is not
	                     	// thrown here; the failure is reported only through status and the
	                     	// recorded event.
	                     	status.setFailed();
	                     	PrepLogEvents.recordPrepBadStartingDocumentId(collectionName, begid, rmd);
			            	break;
	                     }
	                     if (endid <= 0 || endid < begid)
	                     {
	                     	status.setFailed();
	                     	PrepLogEvents.recordPrepBadEndingDocumentId(collectionName, endid, rmd);
			            	break;
	                     }
	            	 }
			        // Picks one case. New documents are preprocessed over begid..endid. With only
			        // deletions, deleted documents are handled. With neither, a full run handles
			        // an empty collection, and an incremental run just notes no changes. For
			        // example, rmd null with fullRun false gives "contains no content changes".
			        if(hasNewDocuments)
		            {
		                 prep.prepCollection(status, collectionConfig, distributed, preserve,
		                    fullRun, false, begid, endid, deletedDocumentCount);
		                 finalMessage.append("Collection ").append(collectionName).append(" (").append(begid).
		                    append(" - ").append(endid).append(") was preprocessed successfully.\n");
		            }else if(processDeletedDocuments)
		            {
		                prep.handleDeletedDocs(status, collectionName, distributed, 
		                    deletedDocumentCount);
		                finalMessage.append("Collection ").append(collectionName).
		                    append(" was preprocessed successfully (found only deleted documents).\n");
		            } else
		            {
		                if(fullRun)
		                {
		                    prep.handleEmptyCollection(status, collectionName, distributed, fullRun);
		                    finalMessage.append("Collection ").append(collectionName).
		                        append(" contains no content.\n");
		                } else finalMessage.append("Collection ").append(collectionName).
		                    append(" contains no content changes.\n");
		            }
				}
				// The Prep calls report failure through status rather than by throwing, so this
				// check stops the loop after the first failed collection.
				if(status.isFailed())
                {
                    if(status.isInterrupted())
                    {
                        finalMessage.append("Collection ").append(collectionName).
                            append(" was interrupted by user.\n");
                    }
                    // No success
                    break;
                }
			} catch (Exception ex)
			{
				// The message so far plus the failure text becomes the status message before
				// rethrowing, so later collections are not processed.
				status.setFailed();
				finalMessage.append("Prep " + collectionName + " fail: preprocessing error, see email/logs.");
                status.setMessage(finalMessage.toString());
                status.setFailed();
				Execution.context().log().event(LOG_FATAL, "PREP_FAIL", ex);
				PrepLogEvents.recordPreprocessCollectionFailed(collectionName, ex);
				throw ex;
			} finally
			{
				// Ends the event on every path, including continue, break and a thrown exception;
				// event stays null only if the start call itself threw.
				if (event != null)
				{
					Execution.context().eventManager().end(event);
				}
			}
		}
		/*
		 * Complete our task
		 */
		if (!status.isFailed()) status.setSuccess();
		// Set whether or not the task failed, so the summary of collections processed before a
		// failure is kept.
		status.setMessage(finalMessage.toString());
	}

	/**
	 * Defines nine options, each with one short and one long name; run matches these names, so a
	 * new option needs a matching branch there.
	 */
	@Override
	public Options getTaskOptions()
	{
		Options options = new Options();
        Option fullOption = new Option("f", "full", true,
        "Whether to do a full preprocessing (false is default)");
        fullOption.setArgName("true | false");
        fullOption.setOptionalArg(false);
        fullOption.setRequired(false);
        fullOption.setArgs(1);
		
		Option collectionOption = new Option("c", "collection", true,
				"The collection name(s) to preprocess");
		collectionOption.setArgName("collection(s) name (comma separated list) | all");
		collectionOption.setOptionalArg(false);
		// Marking -c as required makes parsing fail when no collection is named.
		collectionOption.setRequired(true);
		collectionOption.setValueSeparator(',');
		// With the comma separator and unlimited values, one argument such as "a,b,c" becomes
		// three values.
		collectionOption.setArgs(Option.UNLIMITED_VALUES);
		
        Option preserveOption = new Option("p", "preserve", true,
            "Whether to preserve preprocessor output if available.");
        preserveOption.setArgName("true | false ");
        preserveOption.setOptionalArg(false);
        preserveOption.setRequired(false);
        preserveOption.setArgs(1);
        
        Option distributedOption = new Option("i", "distributed", true,
            "For the distributed environment");
        distributedOption.setArgName("true | false ");
        distributedOption.setOptionalArg(false);
        distributedOption.setRequired(false);
        distributedOption.setArgs(1);
        
        Option subcollectionOption = new Option("s", "subcollection", true,
            "For subcollection processing");
        subcollectionOption.setArgName("true | false ");
        subcollectionOption.setOptionalArg(false);
        subcollectionOption.setRequired(false);
        subcollectionOption.setArgs(1);
        
        Option newDocsOption = new Option("N", "newdocs", true,
            "For subcollection, flag for processing new documents");
        newDocsOption.setArgName("beginid endid");
        newDocsOption.setOptionalArg(false);
        newDocsOption.setRequired(false);
        newDocsOption.setArgs(1);
        
        Option docRangeOption = new Option("R", "range", true,
            "For subcollection range starting-ending doc id");
        docRangeOption.setType(PatternOptionBuilder.NUMBER_VALUE);
        docRangeOption.setOptionalArg(false);
        // The range option takes exactly two values, which run reads as begin and end document id.
        docRangeOption.setValueSeparator(' ');
        docRangeOption.setRequired(false);
        docRangeOption.setArgs(2);
        
        Option delDocsOption = new Option("D", "deldocs", true,
            "For subcollection, flag for processing deleted documents");
        delDocsOption.setArgName("true | false ");
        delDocsOption.setOptionalArg(false);
        delDocsOption.setRequired(false);
        delDocsOption.setArgs(1);
        
        Option delCountOption = new Option("T", "delcount", true,
            "For subcollection range starting-ending doc id");
        // The value is still read as a String in run and parsed with Integer.parseInt.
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
}
