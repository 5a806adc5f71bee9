/*
 * Runs index maintenance as a scheduler task: run parses the command line, resolves the target
 * collections and calls the selected steps in a fixed order, ending with global maintenance and
 * the Search Component Cache. Each per-collection step asks TaskDataDependency whether new input
 * exists, opens its own revision, and marks that revision complete or failed. Steps pass data on
 * through revision directories: the reverse index fills the maintenance "string" object, string
 * mapping reads it and writes "mapping", and finalize reads the temp directory under "mapping".
 * Failure is tracked both in the shared TaskStatus and in an instance flag that setFailed raises.
 */
package com.renrevia.retrieve.index;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.content.CollectionUtils;
import com.renrevia.dictionary.DictionaryException;
import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.ExecutionOperation;
import com.renrevia.infra.requestprocessor.Processor;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.ILogConstants;
import com.renrevia.request.Request;
import com.renrevia.request.RequestProcessorException;
import com.renrevia.retrieve.index.cache.LRUQueryCache;
import com.renrevia.retrieve.newIndex.CMLogEvents;
import com.renrevia.retrieve.newIndex.ContentFileStorage;
import com.renrevia.retrieve.newIndex.CreateExcerpt;
import com.renrevia.retrieve.newIndex.CreateExtraDocData;
import com.renrevia.retrieve.newIndex.CreateMetaIndex;
import com.renrevia.retrieve.newIndex.CreateReferenceIndex;
import com.renrevia.retrieve.newIndex.CreateReverseIndex;
import com.renrevia.retrieve.newIndex.CreateStringTableMappings;
import com.renrevia.retrieve.newIndex.FinalizeCollection;
import com.renrevia.retrieve.newIndex.ForwardPath;
import com.renrevia.retrieve.newIndex.KwayDocFrequency;
import com.renrevia.retrieve.newIndex.NoForwardDataException;
import com.renrevia.retrieve.newIndex.OpenClass;
import com.renrevia.retrieve.newIndex.StringMapping;
import com.renrevia.revision.RevisionException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.revision.RevisionMetaData;
import com.renrevia.revision.RevisionNotAvailableException;
import com.renrevia.revision.TaskDataDependency;
import com.renrevia.scheduler.SchedulerException;
import com.renrevia.scheduler.job.ITaskRunner;
import com.renrevia.scheduler.job.TaskInterruptError;
import com.renrevia.scheduler.job.TaskOptions;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableException;
import com.renrevia.userdata.UserDataException;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.security.SimplePrincipal;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.XMLUtil;
import com.renrevia.workbench.language.DictionaryUtilities;
import com.renrevia.workbench.language.DisplayTypes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * Scheduler task that performs index maintenance on collections and on global data.
 */
public class IndexMaintenanceTask implements ITaskRunner, ILogConstants
{
    // ---------- Global Constants ----------
    private static final long serialVersionUID = 8100L;
    private static final int MAX_ARGS = 1024;

    // ---------- Local data ----------

    // add whatever options you want to this option.
    protected static Option collectionOption;

    // type of index maintenance to perform.
    protected static Option collectionMaintenanceOption;
    /**
     * These option fields are static and are reassigned on every getTaskOptions call, so all
     * instances share whichever Option objects were built last; run reads them only after calling
     * getTaskOptions itself.
     */
    protected static Option reveresIndexOption;
    protected static Option globalMaintenanceOption;
    protected static Option sscOption;
    protected static Option distOption;
    protected static Option fullOption;
    protected static Option synchronizableOption;
    protected static Option redeployOption;
    protected static Option stringMappingOption;
    protected static Option openClassOption;
    protected static Option metaIndexOption;
    protected static Option finalizeCollectionOption;

    // if set to true, then the task failed.
    boolean failed = false;
 	/**
 	 * Holds the collection that collectionMaintenance is working on; setFailed and the
 	 * out-of-memory handler report against it. run never clears it, so after a collection run it
 	 * keeps the last name, and the single-step methods do not set it because their parameter of
 	 * the same name shadows it.
 	 */
 	private String collectionName;
    static
    {
        String sCvsId = "$Id: IndexMaintenanceTask.java 62322 2014-07-07 05:59:45Z builder@build.example $";
    }

    // ---------- Protected local helper methods ----------
    private List getCollectionsArgs(List values) throws IndexException{
    	// Returns a copy of the given names unless the list is null, empty or contains "all"
    	// anywhere, in which case every configured collection is returned instead; for example a
    	// list of "news" and "all" yields the full configured list, not news alone.
    	List collections = null;
        //read the list of collections option from command line
        if (values != null && values.size() !=0 && !values.contains("all")) {
            collections = new ArrayList(values);
        } else {
                collections = CollectionUtils.getConfiguredCollections();
        }
        return collections;
    }



    // ---------- Public methods ----------
    private boolean isFailed(TaskStatus status) {
        // Checks for interruption before reporting the flag: an interrupted task never returns
        // here but throws TaskInterruptError, which the catch blocks for Exception in this class
        // do not intercept. The result is the instance flag set by setFailed, not
        // status.isFailed(), so a step that only marks the status failed is not seen here.
        if(status.isInterrupted()){
      		CMLogEvents.recordCmTaskInterrupted();
            throw new TaskInterruptError();
        }
        return failed;
    }
       /**
        * Logs the failure against the collection held in the collectionName field when that is
        * non-empty, and otherwise as a global maintenance failure, then raises the flag that
        * isFailed returns; the TaskStatus is left untouched, so callers set it themselves.
        */
       private void setFailed(Exception reason) {
    if(collectionName != null && collectionName.length() != 0)
    {
       		CMLogEvents.recordCmFailed(collectionName, reason);
    }
    else
    {
              CMLogEvents.recordGlobalMaintenanceFailed(reason);
    }
        failed = true;
    }

    /**
     * Run the command for the task
     *
     * @param status
     * @param args
     * @throws Exception
     */
    public void run(TaskStatus status, String[] args) throws Exception 
    {
        // The options are rebuilt on every run, which also refreshes the static Option fields
        // compared against below. parse runs before the try block, so a parse error leaves run
        // directly and sets no failure status.
        CommandLineParser parser = new BasicParser();
        Options optionDefs = getTaskOptions();
        CommandLine commandLine = parser.parse(optionDefs, args);
        // getOptions lists each option given on the command line, so its length counts the
        // collection option too; for example the collection option plus "-ri" gives two entries.
        Option[] options = commandLine.getOptions();
        // Becomes true only when a recognised maintenance mode is matched below; a run that
        // matches no mode ends in ARGUMENT_EXCEPTION.
        boolean found = false;
        ArchExecution context = ArchExecution.context();

        boolean forceRun = false;
        boolean collectionMaintenance = false;
        boolean reverseIndex = false;
        boolean stringMapping = false;
        boolean openClass = false;
        boolean metaIndex = false;
        boolean globalMaintenance = false;
        boolean finalizeCollection = false;
        boolean scc = false;

        String sccFileName = null;
        // Reset per run because the same instance can run again; a flag left over from an earlier
        // run would otherwise stop collectionMaintenance at its first isFailed check.
        failed = false;

        try
        {
           // An empty command line fails here; the SchedulerException is caught below, marked on
           // the status and the flag, and rethrown.
           if (options.length < 1)
                throw new SchedulerException("TASK_INVALID_OPTIONS");

            //Set Collections passed on the command line
            List collections = null;
            // With the collection option present, the named list is used, while "all" or an empty
            // value list falls back to every configured collection.
            if (commandLine.hasOption(collectionOption.getOpt())) {
            	List values = Arrays.asList(commandLine.getOptionValues(collectionOption.getOpt()));
            	if (values != null && values.size() > 0) {
            		collections= getCollectionsArgs(values);
            	} else {
        	    	collections = CollectionUtils.getConfiguredCollections();
            	}


	        	// options.length counts the collection option itself, so a value of one means no
	        	// maintenance operation came with it and the run is rejected.
	        	if (options.length == 1) {
	        		status.setMessage("No operation selected.");
	        		throw new IndexException("ARGUMENT_EXCEPTION");
	        	}
            } else {
    	    	collections = CollectionUtils.getConfiguredCollections();
            }
	        
            // Only the first value is read, and Boolean.valueOf ignores case: "true" or "TRUE"
            // forces the selected steps to run even without new input, while "yes" or any other
            // text gives false, the same as leaving the option out.
            if (commandLine.hasOption(fullOption.getOpt())) {
            	List values = Arrays.asList(commandLine.getOptionValues(fullOption.getOpt()));
            	forceRun = Boolean.valueOf((String)values.get(0)).booleanValue();
            }

            // Revisions can no longer be marked synchronizable here.
            if(commandLine.hasOption(synchronizableOption.getOpt()))
            {
             // The option is still accepted by the parser, but it only logs a debug event here and
             // changes no state.
             Execution.context().log().event(1, "DEBUG_MESSAGE","IndexMaintenanceTask: can no longer mark revisions as synchronizable, you must run the Mark task");
            }

            // getArgs holds the tokens that matched no option; any such leftover fails the task,
            // and those tokens are passed to the exception.
            String[] unparsedArgs = commandLine.getArgs();
            if (unparsedArgs.length > 0) {
                throw new SchedulerException("INDEX_MAINTENANCE_TASK_UNPARSED_ARGUMENTS", unparsedArgs);
            }

            // Modes are read only when at least one collection resolved. With no collections, even
            // a global-only run matches no mode, so found stays false and the run fails with
            // ARGUMENT_EXCEPTION after logging INDEX_MAINTENANCE_NO_COLLECTIONS.
            if (collections != null && collections.size() != 0) {
                //Perform collections maintenance
                for (int i = 0; i < options.length ; i++) {
                	String mode = options[i].getOpt();

                    // figure out what type of maintenance to perform.
                	if(mode.equals(collectionMaintenanceOption.getOpt()))
                	{
                		collectionMaintenance = true;
    					found = true;
                	}
                    // This test starts a new if-chain, separate from the collection-maintenance
                    // test above. Options such as full, distributed, synchronizable, redeploy and
                    // the collection option match neither chain and leave found unchanged.
                    if (mode.equals(reveresIndexOption.getOpt())) {
                        reverseIndex = true;
                        found = true;
                    }
                    else if(mode.equals(globalMaintenanceOption.getOpt()))
                    {
                    	globalMaintenance = true;
                    	found = true;
                    }
                    else if (mode.equals(stringMappingOption.getOpt())) {
                        stringMapping = true;
                        found = true;
                    }
                    else if (mode.equals(openClassOption.getOpt())) {
                        openClass = true;
                        found = true;
                    }
                    else if (mode.equals(metaIndexOption.getOpt())) {
                        metaIndex = true;
                        found = true;
                    }
                    else if (mode.equals(finalizeCollectionOption.getOpt())) {
                        finalizeCollection = true;
                        found = true;
                    }
                    else if (mode.equals(sscOption.getOpt())) {
                    	// The value list holds the optional question-file argument; when it is
                    	// absent, sccFileName stays null and createSCCache falls back to its
                    	// default file.
                    	List tmp = options[i].getValuesList();
                    	if(tmp != null && tmp.size() > 0) {
                    		sccFileName = (String) tmp.get(0);
                    	}

                    	scc = true;
                    	found = true;
                    }
                }
            } else {
                 context.log().event(1, "INDEX_MAINTENANCE_NO_COLLECTIONS");
            }
            // Steps run in this fixed order whatever order the flags were given in, so for example
            // "-mi -ri" still builds the reverse index first. Each list method stops at the first
            // collection whose step fails.
            if(reverseIndex)
            {
                reverseIndex(status, collections, forceRun);
            }
            if(collectionMaintenance)
            {
            	// collectionMaintenance passes forceRun only to the reverse index. Its open class,
            	// meta index, string mapping and finalize calls use false, so those run only when
            	// their dependency checks report new input.
            	collectionMaintenance(status, collections, forceRun);
            }
            if(stringMapping)
            {
            	stringMapping(status, collections, forceRun);
            }
            if(finalizeCollection){
                finalizeCollection(status, collections, forceRun);
            }
            if(openClass)
            {
            	openClass(status, collections, forceRun);
            }
            if(metaIndex)
            {
            	metaIndex(status, collections, forceRun);
            }

            if(globalMaintenance)
            {
            	// Global maintenance also runs after collection steps that left the status failed
            	// without throwing; inside it, a failed status makes it skip the document
            	// frequency model and leave its revision without completion.
            	globalMaintenance(status, forceRun);
            }

            if (scc) {
				// Search Component Cache creation runs in KEYMAP mode
				ExecutionMode localPriorMode = context.setExecutionMode(ExecutionMode.KEYMAP);

            	// The cache gets its own revision, with an unstructuredDataService object at the
            	// collection cache path. This revision is created and completed even when
            	// createSCCache returns early because the cache is disabled.
            	RevisionManager revisionManager = context.revisionManager();

        		revisionManager.createRevision("Search Component Cache Creation");
                File revisionedDirectory = revisionManager.create("unstructuredDataService",
                        ContentFileStorage.getSCCollectionCachePath(),
                        "Creating Search Component Cache on all collections", true);

            	createSCCache(revisionManager, revisionedDirectory, status, sccFileName);

                // Completion happens here rather than inside createSCCache, so an exception from
                // it skips markComplete and the mode restore below, and is then handled by the
                // catch for Exception.
                context.revisionManager().markComplete("Marking revision as complete.");
				context.rundown();
				context.setExecutionMode(localPriorMode);
            }

            // Mark the status as success.
            if(!status.isFailed())
            {
                // setSuccess is applied before the found check, so a run that matched no mode is
                // first marked successful and then turned to failed when the ARGUMENT_EXCEPTION
                // below reaches the catch block.
                status.setSuccess();
            }
            if (found) {
                if(!status.isFailed()) {
                    String message = "Index Maintenance complete";
                	status.setMessage(message);
                }
            } else {
            	// The message only tells a null argument array apart from one that parsed but
            	// named no mode; both cases throw ARGUMENT_EXCEPTION.
            	if (args != null) status.setMessage("Bad arguments detected!");
            	else status.setMessage("NULL arguments detected!");

            	throw new IndexException("ARGUMENT_EXCEPTION");
            }

        }
        catch(OutOfMemoryError oom) {
            // OutOfMemoryError is an Error, so it needs its own catch. It is recorded against the
            // collectionName field, which names the collection being maintained only when
            // collectionMaintenance was running, and it is rethrown to the scheduler.
            Execution.context().log().event(0, "DEBUG_MESSAGE", "OutOfMemoryError detected, failing task.");
            Execution.context().log().event(0, "DEBUG_MESSAGE", oom);
            status.setMessage("Maintenance failed. Out of Memory Error ");
            CMLogEvents.recordCmOutOfMemory(collectionName);
            status.setFailed();
            setFailed(new Exception("Out of Memory Error"));
            throw oom;
        }
        catch(Exception ex)
        {
            // Every Exception, including the argument and SchedulerException cases above, is
            // logged, marked on the status and the flag, and rethrown, so the redeploy block below
            // is never reached after one.
            Execution.context().log().event(0, "DEBUG_MESSAGE", "Exception detected, failing task.");
            Execution.context().log().event(0, "DEBUG_MESSAGE", ex);
            status.setMessage("Maintenance failed. Exception encountered");
            status.setFailed();
            setFailed(ex);
            throw ex;
        } catch (TaskInterruptError err) {
            status.setMessage("Maintenance failed. Task Interrupted");
            status.setFailed();
        }
        finally
        {
            // Runs on every outcome: the context is run down, and the string table is switched
            // back from any local table a step selected to the global one.
            context.rundown();
            context.stringtable().switchToGlobalSts();
        }

        // redeploy the application when requested and the task succeeded.
        if (commandLine.hasOption(redeployOption.getOpt()) && status.isSuccess()) {
            try {
                // Redeploy runs outside the try block, so a TransportException here is turned into
                // the recorded scheduler failure and thrown without touching the task status,
                // which already reads success.
                context.getInstance().redeployApplication(-1, true);
            } catch (TransportException ex) {
                throw CMLogEvents.recordRedeployApplicationInSchedulerFailed(ex);
            }
        }

    }

    ////////////////////////////////////////////////////////
    //// GetTaskOptions
    ////////////////////////////////////////////////////////
    public Options getTaskOptions()
    {
        // Builds a fresh Options set on each call and reassigns the static Option fields along the
        // way. The collection, distributed, synchronizable and redeploy options come from
        // TaskOptions; the mode options are created here.
        Options options = new Options();

        collectionOption = TaskOptions._collectionsOption;

        // The mode options take no argument and are all optional, so any mix of them may appear;
        // run compares their short names, such as "cm" or "ri", against each parsed option.
        collectionMaintenanceOption = new Option("cm", "collection-maintenance", false, "Perform collection based maintenance task.");
        collectionMaintenanceOption.setRequired(false);

        reveresIndexOption = new Option("ri", "collection-reverse-index", false, "Perform Reverse Index maintenance task.");
        reveresIndexOption.setRequired(false);

        stringMappingOption = new Option("sm", "collection-string-mapping", false, "Perform collection based string mapping task.");
        stringMappingOption.setRequired(false);

        openClassOption = new Option("oc", "collection-open-class", false, "Perform collection based open class task.");
        openClassOption.setRequired(false);

        metaIndexOption = new Option("mi", "collection-meta-index", false, "Perform collection based meta index task.");
        metaIndexOption.setRequired(false);

        finalizeCollectionOption = new Option("fc", "collection-finalize", false, "Perform Finalize collection task.");
        finalizeCollectionOption.setRequired(false);

        globalMaintenanceOption = new Option("gm", "global-maintenance", false, "Perform maintenance task on global data.");
        globalMaintenanceOption.setRequired(false);

        // The cache option accepts at most one optional value, the question file; without it,
        // createSCCache reads its default data file.
        sscOption = new Option("scc","sc-cache",true,"Create Search Component Cache.");
        sscOption.setRequired(false);
        sscOption.setArgName("question-file");
        sscOption.setOptionalArg(true);
        sscOption.setArgs(1);

        distOption = TaskOptions._distributedOption;

        // Unlike the cache option, the value here is not optional: "-f" alone fails to parse,
        // while "-f true" sets forceRun in run.
        fullOption = new Option("f", "full", true, "Whether to do a force maintenance (false is default)");
        fullOption.setArgName("true | false");
        fullOption.setOptionalArg(false);
        fullOption.setValueSeparator(' ');
        fullOption.setRequired(false);
        fullOption.setArgs(1);

        synchronizableOption = TaskOptions._synchronizableOption;
        redeployOption = TaskOptions._redeployOption;

        // collection options
        options.addOption(collectionOption);

        // Options to determine which type of maintenance to perform
        options.addOption(collectionMaintenanceOption);
        // Registration order has no effect on which steps run or in what order; run fixes the
        // execution order itself.
        options.addOption(globalMaintenanceOption);
        options.addOption(sscOption);
        options.addOption(distOption);
        options.addOption(fullOption);
        options.addOption(synchronizableOption);
        options.addOption(redeployOption);
        options.addOption(stringMappingOption);
        options.addOption(openClassOption);
        options.addOption(metaIndexOption);
        options.addOption(finalizeCollectionOption);
        options.addOption(reveresIndexOption);

        return (options);
    }

    ////////////////////////////////////////////////////////
    //// CollectionMaintenance
    ////////////////////////////////////////////////////////
    public void collectionMaintenance(TaskStatus status, List collections, boolean forceRun) throws Exception
    {
    	// Runs the whole pipeline for each collection in dependency order: reverse index, open
    	// class, meta index, string mapping, then finalize. After each of the first four steps,
    	// isFailed can end the whole method, leaving later collections unprocessed, or throw
    	// TaskInterruptError if the task was interrupted.
    	for (int i = 0; i < collections.size(); i++)
        {
            // Stored in the field rather than in a local so that setFailed, called deep inside the
            // steps, can attribute a failure to this collection.
            this.collectionName = (String) collections.get(i);
            String baseDirectory = null;
            EventInstance collectionsEvent = CMLogEvents.startCollectionMaintenance(collectionName);
            ArchExecution context = ArchExecution.context();

            try {

                // For empty collections, just create an empty finalize revision.
                try
                {
                    // opening the forward index tells whether the collection has data
                    new ForwardPath(true, collectionName, baseDirectory);
                }
                catch(NoForwardDataException e)
                {
                    // With no forward data, an empty "finalize/index" revision is created and
                    // completed, and the loop goes on with the next collection in the list.
                    RevisionManager revisionManager = null;
                    CMLogEvents.recordCmNoForwardData(collectionName);
                    // Every revision change in this class is preceded by this guard: if either
                    // revision-manager modification or indexing is refused in the current mode,
                    // the context moves to INDEX_MAINTENANCE before revisionManager is fetched.
                    if (!context.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER) || !context.isOperationAllowed(ExecutionOperation.INDEXING)) {
                        context.setExecutionMode(ExecutionMode.INDEX_MAINTENANCE);
                    }
                    revisionManager = context.revisionManager();
                    String comment = "Finalize Reverse Index for empty collection " + collectionName;
                    // The empty revision uses the same finalize/index object path that
                    // finalizeCollection writes, so the collection gets a completed revision there
                    // even without data.
                    revisionManager.createRevision(comment);
                    revisionManager.create("unstructuredDataService",
                            ContentFileStorage.buildRevisionObjectPath("finalize", collectionName, "index"),
                            "Performing Finalize on " + collectionName, true);

                    comment = "Finalize Reverse Index for empty collection " + collectionName;
                    revisionManager.addComment(comment);
                    comment = "Finalize Reverse Index is complete.";
                    revisionManager.markComplete(comment);

                	continue;
                }

                // Only the reverse index receives forceRun; the later steps depend on their
                // dependency checks finding the revisions written before them.
                reverseIndex(status, collectionName, forceRun);
                if(isFailed(status))
                {
                    return;
                }
                openClass(status, collectionName, false);
                if(isFailed(status))
                {
                    return;
                }
                metaIndex(status, collectionName, false);
                if(isFailed(status))
                {
                    return;
                }
                // The string table is stored between steps, so the entries added so far are
                // persisted before string mapping and again before finalize.
                context.stringtable().store();
                stringMapping(status, collectionName, false);
                if(isFailed(status))
                {
                    return;
                }
                context.stringtable().store();
                finalizeCollection(status, collectionName, false);
            } finally {
                // The collection event ends on every path, including the continue for an empty
                // collection, an early return and an exception.
                CMLogEvents.endEvent(collectionsEvent);
            }
        }
    }

    /*
	 * adds STS to global STS based on configured Data
	 */
	private void addTrimList() throws ConfigException, StringTableException
	{
	    // Reads two optional Boolean switches and, for each enabled one, a language-specific list
	    // whose key is built from the current language name, such as
	    // indexMaintenance.LANG-token-trim-list with LANG being that name. A null switch or a
	    // blank list skips that part.
	    String lang = Execution.context().language().getName();
	    Boolean useTokenTrimList = (Boolean)Execution.context().config().get(new Key("indexMaintenance.use-token-trim-list"));
	    Boolean useStemTrimList = (Boolean)Execution.context().config().get(new Key("indexMaintenance.use-stem-trim-list"));
	    if(useTokenTrimList != null && useTokenTrimList)
	    {
	    	String trimList = (String) Execution.context().config().get(new Key("indexMaintenance."+lang+"-token-trim-list"));
	    	if(trimList != null && trimList.trim().length() > 0){
		    	// substring throws StringIndexOutOfBoundsException when the non-blank value is
		    	// shorter than ten characters, because eight leading and two trailing characters
		    	// are cut.
		    	trimList = trimList.substring(8, trimList.length()-2);//remove begining " \" and ending \"\""

		    	// StringTokenizer splits on whitespace only, so each space-separated word becomes
		    	// one entry.
		    	StringTokenizer tok = new StringTokenizer(trimList);
		    	StringTable.TableType type = StringTable.TableType.TRIM_TOKEN;
		    	while (tok.hasMoreTokens()){
		    		String tokenToTrim = tok.nextToken();
                    ArchExecution context = ArchExecution.context();
                    // Each word goes into the TRIM_TOKEN table and is also registered as an
                    // ordinary TOKEN, so it has an entry in both.
                    context.stringtable().put(tokenToTrim, type);
		    		//Borrowing a page from mapping
		    		context.stringtable().put(tokenToTrim, StringTable.TableType.TOKEN);

		    	}
	    	}
	    }
        if(useStemTrimList != null && useStemTrimList)
	    {
	    	String trimList = (String) Execution.context().config().get(new Key("indexMaintenance."+lang+"-stem-trim-list"));

	    	if(trimList != null && trimList.trim().length() > 0){
		    	trimList.substring(8, trimList.length()-2);

		    	StringTokenizer tok = new StringTokenizer(trimList);
		    	// Stem words are recorded under TRIM_STEM and, as with the token list, also as
		    	// TOKEN.
		    	StringTable.TableType type = StringTable.TableType.TRIM_STEM;
		    	while (tok.hasMoreTokens()){
		    		String stemToTrim = tok.nextToken();
                    ArchExecution context = ArchExecution.context();
                    context.stringtable().put(stemToTrim, type);
		    		//Borrowing a page from mapping
		    		context.stringtable().put(stemToTrim, StringTable.TableType.TOKEN);

		    	}
	    	}

	    }



	}

    private void addSkipIndex() throws DictionaryException, UserDataException, StringTableException{
        // Looks up the rule named "VAR SKIP_INDEX"; without that rule nothing is added to the
        // string table.
        ActionRule skipIndexRule = Execution.context().rules().getRuleByName("VAR SKIP_INDEX");
        if(skipIndexRule != null){
            String skipIndex = skipIndexRule.getSentenceCondition();

            // For a condition ("foo" OR 'bar') = #SKIP_INDEX, the first pass removes OR and the "=
            // #SKIP_INDEX" part, giving ("foo"  'bar') plus a trailing space. The greedy group
            // then strips from the first "(" to the last ")", and removing the quotes leaves foo
            // and bar as tokens.
            StringTokenizer tok = new StringTokenizer(skipIndex.replaceAll("= *#SKIP_INDEX|OR", "").replaceAll("\\((.+)\\)","$1").replaceAll("\"|\'", ""));

            while(tok.hasMoreTokens()){
                String token = tok.nextToken();
                ArchExecution context = ArchExecution.context();
                // Each word is added to the TOKEN, TRIM_TOKEN and TRIM_STEM tables of whichever
                // string table is current; reverseIndex calls this right after switching to the
                // collection's local table.
                context.stringtable().put(token, StringTable.TableType.TOKEN);
                //Borrowing a page from trimming ...
                context.stringtable().put(token, StringTable.TableType.TRIM_TOKEN);
                context.stringtable().put(token, StringTable.TableType.TRIM_STEM);
            }
        }
    }

    ////////////////////////////////////////////////////////
    //// ReverseIndex
    ////////////////////////////////////////////////////////
    public void reverseIndex(TaskStatus status, List collections, boolean forceRun) throws Exception
    {
    	// Unlike collectionMaintenance, this loop checks status.isFailed() rather than the
    	// instance flag, and it leaves the collectionName field alone.
    	Iterator it = collections.iterator();
    	String collectionName = null;
    	while(it.hasNext()){
    		collectionName = (String) it.next();
    		reverseIndex(status,collectionName, forceRun);
    		if(status.isFailed())
    		{
    			break;
    		}
    	}
    }

	/**
	 * Builds a collection's reverse index inside one revision: fresh local string tables, the
	 * full-text reverse index, excerpts, extra document data and, when the reference namespace is
	 * on, a reference index. It runs when forceRun is set or TaskDataDependency returns metadata,
	 * but never without forward data. Failures inside the revision are recorded and swallowed;
	 * failures outside it are rethrown.
	 */
	public void reverseIndex(TaskStatus status, String collectionName, boolean forceRun) throws Exception
	{
		String baseDirectory = null;
		File revisionedDirectory = null;
		RevisionManager revisionManager = null;
		ArchExecution context = ArchExecution.context();
        EventInstance eventInstance = CMLogEvents.startCreateReverseIndex(collectionName);

		try
		{
			// When indexMaintenance.unloadAsMuchAsPossible is true, the context unloads what it
			// can before the build starts; a missing key counts as false.
			Boolean unloadAsMuch = (Boolean)Execution.context().config().get(new Key("indexMaintenance.unloadAsMuchAsPossible"));
            if(unloadAsMuch != null && unloadAsMuch.booleanValue() == true)
            {
                context.unloadAsMuchAsPossible();
            }

            RevisionMetaData rmd = null;
            boolean doReverseIndex;
            try {
                try
                {
                    // A non-null result is what lets the step run without forceRun. forceRun
                    // bypasses this test but not the forward-data check below.
                    rmd = TaskDataDependency.checkForReverseIndexMaintenance(collectionName);
                    doReverseIndex = forceRun || (rmd != null);
                }
                catch(RevisionException ex)
                {
                    // A RevisionException fails the step without rethrowing, so run goes on with
                    // its later steps while the list loop stops on the failed status.
                    CMLogEvents.recordCreateReverseIndexFailed(collectionName, ex);
                    status.setMessage("Reverse Index maintenance for " + collectionName + " fail: indexing error, see email/logs.");
                    // MSGID_INDEX_MAINTENANCE_ERROR
                    context.log().event(0, "MSGID_INDEX_MAINTENANCE_ERROR", ex);
                    status.setFailed();
                    setFailed(ex);
                    return;
                }
            }
            catch(Exception ex)
            {
                // Other exceptions from the check are handled the same way. Both paths return
                // through the finally that ends the event and runs down the context.
                status.setMessage("Reverse Index maintenance for " + collectionName + " fail: indexing error, see email/logs.");
                status.setFailed();
                CMLogEvents.recordCreateReverseIndexFailed(collectionName, ex);
            	// MSGID_INDEX_MAINTENANCE_ERROR
            	context.log().event(0, "MSGID_INDEX_MAINTENANCE_ERROR", ex);
            	setFailed(ex);
                return;
            }

            // If no forward index is available, then don't try!
            try {
                // Constructing ForwardPath only probes for data; NoForwardDataException turns even
                // a forced run into a skip.
                new ForwardPath(true, collectionName, baseDirectory);
            }
            catch(NoForwardDataException e) {
                CMLogEvents.recordCmNoForwardData(collectionName);
                doReverseIndex = false;
            }


        	if(doReverseIndex)
        	{

                try {

                    if (!context.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER) || !context.isOperationAllowed(ExecutionOperation.INDEXING)) {
                        context.setExecutionMode(ExecutionMode.INDEX_MAINTENANCE);
                    }
	                revisionManager = context.revisionManager();

	                // The build needs an existing forward-index revision.
	                // RevisionNotAvailableException is swallowed, so a missing one leaves indexRMD
	                // null and the step only logs a debug message.
	                String rp =  ContentFileStorage.buildRevisionForwardIndexPath(collectionName);
	                RevisionMetaData indexRMD = null;
	                try{
	                	indexRMD = revisionManager.getMetaData(rp);
	                }
	                catch(RevisionNotAvailableException ex){
	                    // not available
	                }
	               	if (indexRMD != null)
	                {
		                // Two objects are created in the new revision: the maintenance index
		                // directory that receives the reverse index, and the maintenance "string"
		                // directory holding the local string tables that open class, meta index
		                // and string mapping later fetch.
		                revisionManager.createRevision("Reverse IndexMaintenance for " + collectionName);
		                // get a directory to put the data in
		                revisionedDirectory = revisionManager.create("unstructuredDataService",
                                    ContentFileStorage.buildRevisionIndexPath("maintenance", collectionName),
		                                                     "Performing Index Maintenance on " + collectionName , true);


		                File stringRevisionedDirectory = revisionManager.create("unstructuredDataService",
                                    ContentFileStorage.buildRevisionObjectPath("maintenance",
                                            collectionName,
                                            "string"),
		                                                            "Creating Collection based string tables for " + collectionName, true);
		                {
		                 	EventInstance stepInstance = CMLogEvents.startCreateLocalStringMapping(collectionName);

		                 	try {
                                // From here on, string-table writes go to the collection's local
                                // table in the new revision, so the skip-index words and the
                                // mappings land there instead of in the global table.
                                context.stringtable().switchToLocalSts(new File(FileUtils.normalizePath(stringRevisionedDirectory)));
                                // add skip_index items to local STS
                                this.addSkipIndex();
                                // deal with string tables
                                new CreateStringTableMappings(collectionName);
		                 	}
		                 	catch (Exception ex) {
		                 		CMLogEvents.recordCreateLocalStringMappingFailed(collectionName, ex);
		                 		throw ex;
		                 	}
		                 	finally
		                 	{
		                 		CMLogEvents.endEvent(stepInstance);
		                 	}
		                    // getDuration is read after endEvent in the finally, so the comment
		                    // records the whole step time; when the step throws, this line is
		                    // skipped because the exception was rethrown.
		                    revisionManager.addComment("Create String Table Mappings (FullText) time in Milliseconds: " +
                                stepInstance.getDuration());
		                }

		                {
		                	EventInstance stepInstance = CMLogEvents.startCreateReverseIndexData(collectionName);
                            CreateReverseIndex ori = null;
		                	try
		                	{
		                		// Every later builder in this revision works under this normalised
		                		// path.
		                		baseDirectory = FileUtils.normalizePath(revisionedDirectory);

                                // The last argument is true for full text and false for the
                                // reference build further down; createReverse reports failure
                                // through a negative return code rather than an exception.
                                ori = new CreateReverseIndex(baseDirectory, collectionName, "FullText", true);

		                		long sTime = System.currentTimeMillis();
		                		int crRC = ori.createReverse(status);
		                		// A negative code marks the revision failed and returns at once.
		                		// The return passes through the outer finally blocks, so the event
		                		// still ends and the context is run down, but the string-table
		                		// store further down is skipped.
		                		if (crRC < 0)
		                		{
		                			CMLogEvents.recordCreateReverseIndexFailed(collectionName,
		                					new IndexException("CreateReverseIndex return less than 0"));
		                			context.log().event(0, "INDEX_MAINTENANCE_REVERSE_FULL_TEXT_FAILED", collectionName, new Integer(crRC));
		                			status.setFailed();
		                			revisionManager.markFailed("Create full text reverse index failed for " + collectionName + " with rc = " + crRC);
		                			setFailed(new IndexException("Create full text reverse index failed for " + collectionName + " with rc = " + crRC));
	                                return;
		                		}
		                		long eTime = System.currentTimeMillis();
		                		// The elapsed milliseconds are printed to standard error, apart
		                		// from the revision comment written after the finally.
		                		System.err.println("CreateReverseIndex took " + (eTime - sTime));

		                	}
		                 	finally
		                 	{
		                 		CMLogEvents.endEvent(stepInstance);
		                 	}
		                    revisionManager.addComment("Create Reverse Index (FullText) time in Milliseconds: " +
                                stepInstance.getDuration());
		                }

                        {
                            EventInstance stepInstance = CMLogEvents.startCreateExcerptData(collectionName);
                            try {
                                // Excerpts are created over the same base directory, after the
                                // full-text reverse index has been written there.
                                CreateExcerpt ce = new CreateExcerpt(baseDirectory, collectionName, "FullText");
                                ce.createExcerpt();
                            }
                            catch (Exception ex) {
                                CMLogEvents.recordCreateExcerptDataFailed(collectionName, ex);
                                throw ex;
                            }
                            finally
                            {
                                CMLogEvents.endEvent(stepInstance);
                            }
                            revisionManager.addComment("Create Excerpt (FullText) time in Milliseconds: " +
                                stepInstance.getDuration());
                        }

                        {
                            // build extradocdata
                            EventInstance stepInstance = CMLogEvents.startCreateExtraDocData(collectionName);
                            try {
                                CreateExtraDocData edd = new CreateExtraDocData(baseDirectory, collectionName);
                                edd.processExtraDocData();
                            }
                            catch (Exception ex) {
                               CMLogEvents.recordCreateExtraDocDataFailed(collectionName, ex);
                               throw ex;
                            }
                            finally {
                                CMLogEvents.endEvent(stepInstance);
                            }
                            revisionManager.addComment("Create Extra Doc Data time in Milliseconds: " +
                                stepInstance.getDuration());
                        }


                        {
                            // A failing or missing nlp.referenceNamespace lookup counts as
                            // disabled, so only an explicit true builds the reference index.
                            Boolean referenceEnabled = null;
                            try {
                                referenceEnabled = (Boolean)Execution.context().config().get(new Key("nlp.referenceNamespace"));
                            }
                            catch (Exception ex) {
                                // ignore
                            }
                            if (referenceEnabled == null) {
                                referenceEnabled = Boolean.FALSE;
                            }

                            if (Boolean.TRUE.equals(referenceEnabled)) {
                                EventInstance stepInstance = CMLogEvents.startCreateReferenceIndex(collectionName);
                                try {
                                     /*build reference data*/
                                    String refBaseDirectory = baseDirectory + "/temp/reference";

                                     /*build collection based forward reference index*/
                                    EventInstance subStepInstance = CMLogEvents.startCreateReferenceForwardData(collectionName);
                                    try {
                                        // The reference forward index and its string mappings are
                                        // built under baseDirectory/temp/reference, whereas the
                                        // reference reverse index below is created with
                                        // baseDirectory itself.
                                        CreateReferenceIndex cri = new CreateReferenceIndex(refBaseDirectory, collectionName, "Reference");
                                        cri.createReferenceIndex();
                                    }
                                    catch (Exception ex) {
                                        CMLogEvents.recordCreateReferenceForwardDataFailed(collectionName, ex);
                                        throw ex;
                                    }
                                    finally {
                                        CMLogEvents.endEvent(subStepInstance);
                                    }
                                    revisionManager.addComment("Create Reference Forward Index time in Milliseconds: " +
                                        subStepInstance.getDuration());

                                    /*build string mappings*/
                                    subStepInstance = CMLogEvents.startCreateReferenceStringMapping(collectionName);
                                    try {
                                        new CreateStringTableMappings(collectionName, refBaseDirectory);
                                    }
                                    catch (Exception ex) {
                                        CMLogEvents.recordCreateReferenceStringMappingFailed(collectionName, ex);
                                        throw ex;
                                    }
                                    finally {
                                        CMLogEvents.endEvent(subStepInstance);
                                    }
                                    revisionManager.addComment("Create Reference StringTableMappings time in Milliseconds: " +
                                        subStepInstance.getDuration());

                                    /*build reference based reverse index*/
                                    subStepInstance = CMLogEvents.startCreateReferenceReverseData(collectionName);
                                    try
                                    {
                                        // Passing false selects the reference build; a negative
                                        // code here fails the revision and returns just as in the
                                        // full-text case.
                                        CreateReverseIndex ori = new CreateReverseIndex(baseDirectory, collectionName, "Reference", false);
                                        int crRC = ori.createReverse(status);

                                        if (crRC < 0) {
                                            CMLogEvents.recordCreateReferenceIndexFailed(collectionName,
                                                    new IndexException("createReverse return less that zero"));
                                            context.log().event(0, "Create reference reverse index failed with rc = " + crRC);
                                            // INDEX_MAINTENANCE_REVERSE_REFERENCE_FAILED
                                            context.log().event(0, "INDEX_MAINTENANCE_REVERSE_REFERENCE_FAILED", collectionName, new Integer(crRC));
                                            status.setFailed();
                                            revisionManager.markFailed("Create reference reverse index failed with rc = " + crRC);
                                            setFailed(new IndexException("Create reference reverse index failed with rc = " + crRC));
                                            return;
                                        }
                                    }
                                    finally {
                                        CMLogEvents.endEvent(subStepInstance);
                                    }
                                    revisionManager.addComment("Create Reference Reverse Index time in Milliseconds: " +
                                        subStepInstance.getDuration());
                                }
                                finally {
                                    CMLogEvents.endEvent(stepInstance);
                                }
                                revisionManager.addComment("Create Reverse Index (Reference) time in Milliseconds: " +
                                    stepInstance.getDuration());
                            }
                            else {
                                revisionManager.addComment("Reference Namespace is disabled");
                            }
                        }

                        String comment = "Reverse index creation complete.";
		                revisionManager.markComplete(comment);

                        // Rundown, delete temp, and switch revision manager back to data store
                        {
                            context.log().event(2, "DEBUG_MESSAGE", "Running down for maintenance");
                            // After rundown, the mode guard is repeated and the revision manager
                            // fetched again before the reference namespace's temporary directory
                            // under baseDirectory is deleted recursively.
                            context.rundown();
                            if (!context.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER) || !context.isOperationAllowed(ExecutionOperation.INDEXING)) {
                                context.setExecutionMode(ExecutionMode.INDEX_MAINTENANCE);
                            }
                            revisionManager = context.revisionManager();

                            File temp = new File(ContentFileStorage.namespaceTempDirectory(baseDirectory, collectionName, "Reference"));
                            FileUtils.deleteRecursively(temp);
                        }
                    }
                    else
                	{

                        context.log().event(2, "DEBUG_MESSAGE", "No forward index exists for collection " + collectionName);
                    }
                }
                catch(Exception ex) {
                    // Failures inside the revision are logged, marked on the status and the flag,
                    // and the revision is marked failed, but nothing is rethrown; the method goes
                    // on to store the string table.
                    context.log().event(0, "INDEX_MAINTENANCE_FAILURE", collectionName, ex);
                    status.setFailed();
                    setFailed(ex);
                    if(revisionManager != null) {
                        String comment = "Reverse Index maintenance for " + collectionName + " failed with exception.";
                        revisionManager.markFailed(comment, ex);
                    }

                }
            } else {
            	// A skip is not a failure: only the status message changes, so the list loop moves
            	// on to the next collection.
            	status.setMessage("Reverse Index maintenance for " + collectionName + " skipped: no new content available");
            }
	            // Runs for built, skipped and handled-failure cases alike; only an early return or
	            // an escaping exception bypasses it.
	            context.stringtable().store();

           }
        catch(Exception ex)
        {
        	// Reached only by exceptions that escaped the inner handler, such as from the config
        	// read, the ForwardPath probe or the store. The revision is marked failed only if its
        	// index directory was already created, and a RevisionException while doing so becomes
        	// a SchedulerException.
        	CMLogEvents.recordCreateReverseIndexFailed(collectionName, ex);
        	status.setFailed();
        	setFailed(ex);
            if(revisionManager != null && revisionedDirectory != null)
            {
                try
                {
                    Execution.context().log().logStackTrace(ex);
                    revisionManager.markFailed("Index maintenance for collection " + collectionName + " failed.", ex);
                }
                catch(RevisionException ex2)
                {
                    ex2.initCause(ex);
                    throw new SchedulerException(ex2);
                }
            }
            throw ex;
        }
        finally
        {
            CMLogEvents.endEvent(eventInstance);
            // rundown runs on every path, including the early returns above.
            context.rundown();
        }
	}


	/**
	 * Computes cross-collection data in a single revision: ranking data and, unless the status is
	 * already failed, the global document frequency model. Both calculations are on unless their
	 * config keys say false. The work needs active documents, and it runs when the data service
	 * reports new work or when forceRun is set.
	 */
	public void globalMaintenance(TaskStatus status, boolean forceRun) throws Exception
    {
        ArchExecution context = ArchExecution.context();
        RevisionManager revisionManager = null;
        // Stays -1 until a revision exists, so the catch below marks a revision failed only when
        // createRevision has returned a positive id.
        int newRevisionId = -1;

        try
        {
            if (!context.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER) || !context.isOperationAllowed(ExecutionOperation.INDEXING)) {
                context.setExecutionMode(ExecutionMode.INDEX_MAINTENANCE);
            }
            revisionManager = context.revisionManager();
            Boolean doRankingConfig = (Boolean) Execution.context().config().get(new Key("indexMaintenance.enable-ranking-calculation") );
            Boolean doDFConfig = (Boolean) Execution.context().config().get(new Key("indexMaintenance.enable-document-frequency-calculation") );

            boolean doRanking = true;
            boolean doDF = true;
            if (doRankingConfig != null) {
                doRanking = doRankingConfig.booleanValue();
            }
            if (doDFConfig != null) {
                doDF = doDFConfig.booleanValue();
            }
            boolean doGlobalMaintenanceIndex;
            boolean goodToGo;

            //Check if we have any documents to work with

            // the data service was loaded before this run finalized the collections: reload it
            goodToGo = context.reloadUDS().checkForActiveDocuments();

            // Having no active documents fails the status without calling setFailed, so the
            // instance flag stays clear and only the no-active-documents event is recorded.
            if(goodToGo)
            {
                // With both calculations disabled, no revision is created and only the message
                // changes.
                if (!doRanking && !doDF) {
                    status.setMessage("Ranking and Document Frequency calculations are turned off");
                }
                else {
                    // doGlobalMaintenance receives the status and answers whether new
                    // cross-collection work exists; a false answer without forceRun only sets a
                    // message.
                    doGlobalMaintenanceIndex = context.getUDS().doGlobalMaintenance(status);

                    if (doGlobalMaintenanceIndex || forceRun) {
                        EventInstance globalEvent = CMLogEvents.startGlobalMaintenance();
                    	try {
                            newRevisionId= revisionManager.createRevision("Global maintenance for cross collection work.");

                            // Rule condition strings are loaded into the string table before the
                            // calculations; any error there is only logged.
                            this.loadRuleStrings();

                            if(doRanking) {
                                EventInstance rankingEvent = CMLogEvents.startGlobalRanking();
                                try
                                {
                                    // A false return is a handled failure: the revision is marked
                                    // failed here, and the status check below then skips the
                                    // document frequency model.
                                    if(!context.getUDS().writeRankingData())
                                    {
                                        String comment = "Unable to write ranking data.";
                                        revisionManager.markFailed(comment);
                                        status.setMessage("Unable to write ranking data!");
                                        status.setFailed();
                                        setFailed(new IndexException("Unable to write ranking data!"));
                                    }
                                }
                                catch (Exception ex) {
                                    CMLogEvents.recordGlobalRankingFailed(ex);
                                    throw ex;
                                }
                                finally {
                                    CMLogEvents.endEvent(rankingEvent);
                                }
                            }
                            else {
                                status.setMessage("Ranking calculations is turned off");
                            }

                            // Outcomes: with ranking fine and DF on, the revision completes after
                            // the model; with DF off, it completes at once if the status is not
                            // failed; with ranking failed and DF on, it stays as marked failed. A
                            // status that was already failed before this method also skips the
                            // model and the completion.
                            if (doDF) {
                                if (!status.isFailed()) {
                                    EventInstance recencyEvent = CMLogEvents.startGlobalRecency();
                                    try
                                    {
                                        KwayDocFrequency.CreateGlobalModel();
                                    }
                                    catch (Exception ex) {
                                        CMLogEvents.recordGlobalRecencyFailed(ex);
                                        throw ex;
                                    }
                                    finally
                                    {
                                        CMLogEvents.endEvent(recencyEvent);
                                    }
                                }
                                else {
                                    status.setMessage("Skipping Document Frequency calculations since ranking failed.");
                                }
                            }
                            else {
                                status.setMessage("Document Frequency calculations is turned off");
                                if(!status.isFailed()) {
                                    String comment = "Maintaining collections successfully.";
                                	revisionManager.markComplete(comment);
                                }
                            }

                            if (doDF && !status.isFailed()) {
                                String comment = "Maintaining collections successfully.";
                                revisionManager.markComplete(comment);
                            }
                        }
                    	finally {
                    		CMLogEvents.endEvent(globalEvent);
                    	}
                    }
                    else
                    {
                    	status.setMessage("Nothing to do, no new full reindex");
                    }
                }
            }
            else
            {
                status.setMessage("Global maintenance aborted, since there are no active documents!");
                status.setFailed();
                CMLogEvents.recordNoActiveDocuments();

            }
        }
        catch(Exception ex)
        {
        	// Recorded as a global failure; the revision is marked failed if one was created, and
        	// the exception is rethrown to run.
        	CMLogEvents.recordGlobalMaintenanceFailed(ex);
        	context.log().event(0, "GLOBAL_MAINTENANCE_FAILURE", ex);
            status.setFailed();
            setFailed(ex);
            if(revisionManager != null && newRevisionId > 0)
            {
                try
                {
                    Execution.context().log().logStackTrace(ex);
                    revisionManager.markFailed("Index maintenance across collections failed.", ex);
                }
                catch(RevisionException ex2)
                {
                    ex2.initCause(ex);
                    throw new SchedulerException(ex2);
                }
            }
            throw ex;
        }

        finally
        {
            context.rundown();
        }
    }

    /**
     * Switches to STRING_DATA_STORE, parses the condition of every rule, stores the string table
     * and restores the previous mode. Errors are logged as GLOBAL_MAINTENANCE_FAILURE and never
     * thrown, so global maintenance continues without them.
     */
    private void loadRuleStrings()
    {
        ArchExecution context = ArchExecution.context();
        ExecutionMode priorMode = null;

        try
        {
            priorMode = context.setExecutionMode(ExecutionMode.STRING_DATA_STORE);
            List ruleList = DictionaryUtilities.getAllObjectsOfType(DisplayTypes.getTypeName(DisplayTypes.RULE), false);
            Iterator rules = ruleList.iterator();
            // Parse each rule condition so its strings get into the string table
            while (rules.hasNext()) {
                ActionRule rule = (ActionRule) rules.next();
                rule.getParsedSentenceCondition();
            }

            context.stringtable().store();
        }
        catch (Exception e)
        {
            context.log().event(0, "GLOBAL_MAINTENANCE_FAILURE", e);
        }
        finally
        {
            // A null priorMode, as after a failed switch, skips the restore; a failure while
            // restoring is logged as well.
            if (priorMode != null) {
                try
                {
                    context.setExecutionMode(priorMode);
                }
                catch (Exception ex2) {
                    context.log().event(0, "GLOBAL_MAINTENANCE_FAILURE", ex2);
                }
            }
        }

    }

    /**
     * Fills the search component cache by replaying each line of a question file as an
     * SCCacheCreation request through the request processor. A new LRUQueryCache is installed on
     * the data service and set to store results while this runs. The method returns early when the
     * index parameters disable the cache; past that check, status must be non-null. The caller
     * owns the revision that rm belongs to, and this method adds a comment per line to it.
     */
    public void createSCCache(RevisionManager rm, File baseDir, TaskStatus status, String fileName) throws Exception {

		IndexLog.traceEnterMethod(this,"createSCCache()");
		try {
			if (!Execution.context().index().getParams().isSCCacheEnabled()) {
				if (status != null) {
					status.setMessage("Search Component Cache is disabled, skipping.");
					IndexLog.logInfo("Search Component Cache is disabled, skipping.",null);
				}
				return;
			}

		    status.setMessage("Creating Search Component Cache...");

		    BufferedReader br = null;
		    try {

		    	// Without a file name from the command line, the default data file is used;
		    	// getDataFile resolves the relative name.
		    	if (fileName == null) {
		    		fileName = "data/sc-questions.txt";
		    	}
		    	File file = Execution.context().getDataFile(fileName);
		    	if (!file.exists()) {
		        	throw new IndexException("SCC_QUESTION_FILE_DOES_NOT_EXISTS",
		        			new Object[]{fileName});
		        }
		    	br = new BufferedReader(new InputStreamReader(new FileInputStream(file),
		    			"UTF-8"));
		    	String question = null;
		        // Any session bound to this thread is dropped, so assure below starts the requests
		        // on a new session.
		        SessionAccess.remove();

		        // Every request carries the JVM user name as its principal and the local host name
		        // and address, which are set on it below.
		        SimplePrincipal principal = new SimplePrincipal(System.getProperty("user.name"));
		        String hostName = InetAddress.getLocalHost().getHostName();
		        String hostAddress = InetAddress.getLocalHost().getHostAddress();

		        // Setup the instantiator
		       	NodeBuilder parser = new NodeBuilder(Request.instantiator);
		        StringBuffer sb = new StringBuffer();

		    	Session session = SessionAccess.assure();
		    	LRUQueryCache queryCache = null;

		    	boolean found = false;
				// A new cache, sized from the index parameters and given the preload setting,
				// replaces the data service's query cache; delete is called on it before the first
				// question is sent.
				queryCache = new LRUQueryCache(
						Execution.context().index().getParams().getQueryCacheSize(),  Execution.context().index().getParams().preloadSCCache());
				Execution.context().getUDS().setQueryCache(queryCache);

		    	// Store mode and the creation flag are switched on before the loop and switched
		    	// off after the last line is read.
		    	queryCache.setStoreEnabled(true);
		    	queryCache.setDoingSCCCreation(true);

		        queryCache.delete();

		        Processor  processor = new  Processor();

		        // Each line is trimmed and written to the revision with XML escaping before any
		        // filtering, so comment lines appear in the revision too.
		        while ((question = br.readLine()) != null){
		        	question = question.trim();

		        	rm.addComment("SCC Processing question "+XMLUtil.escapeXML(question));

		        	// lines starting with '#' are skipped, except a session reset
		        	if (question.startsWith("#")) {
		        		// Only the exact line #SESSION-RESET passes this test; it drops the
		        		// current session and obtains a new one.
		        		if (!question.equals("#SESSION-RESET")) {
		        			continue;
		        		}
                        SessionAccess.remove();
		        		session = SessionAccess.assure();
		        	}

		        	// StringBuffer.delete clamps the end index to the current length, so this
		        	// empties the buffer for reuse.
		        	sb.delete(0, Integer.MAX_VALUE);

		        	// Create start of request
		        	sb.append("<message type=\"request\">");
		        	sb.append("    <params>");
			    	sb.append("        <param name=\"type\">SCCacheCreation</param>");

			        // The question is XML-escaped so that characters such as < or & keep the
			        // request parseable; the transaction id comes from the current session.
			        sb.append("        <param name=\"Question\">"+XMLUtil.escapeXML(question)+"</param>");
			    	sb.append("        <param name=\"TransactionId\">"+session.getNextTransactionId()+"</param>");

			    	sb.append("    </params>");
			    	sb.append("</message>");
			        // NodeBuilder turns the XML text into a Request through Request.instantiator.
			        Request request = (Request)parser.process(new StringReader(sb.toString()));
			    	request.setPrincipal(principal);
			    	request.setUserHost(hostName);
			    	request.setUserAddress(hostAddress);
			    	// A RequestProcessorException is logged together with its question and the
			    	// loop continues; other exceptions end the method.
			    	try {
			    		processor.process(request, false, false);
			    	} catch (RequestProcessorException ex) {
			    		Execution.context().log().event(0,
			    				"GATEWAY_ERROR",question, ex);
			    	}
			    	found = true;
		        }

		        queryCache.setStoreEnabled(false);
		        queryCache.setDoingSCCCreation(false);
		    } finally {
		    	// The reader is closed on every path, and a failure to close it is ignored.
		    	if (br != null) {
		    		try {
		    			br.close();
		    		} catch (IOException ex) {
		    			//ignore
		    		}
		    	}
		    }
		} finally {
	        IndexLog.traceExitMethod(this,"createSCCache()");
		}
	}


    ////////////////////////////////////////////////////////
    //// OpenClass
    ////////////////////////////////////////////////////////
    public void openClass(TaskStatus status, List collections, boolean forceRun) throws Exception
    {

        // Stops at the first collection that leaves the status failed.
        for (int i = 0; i < collections.size(); i++)
        {
            String collectionName = (String) collections.get(i);
            openClass(status, collectionName, forceRun);
            if(status.isFailed())
            {
            	return;
            }
        }
    }

	/**
	 * Runs open class indexing for one collection in its own revision when TaskDataDependency
	 * reports new input or forceRun is set. It reads the local string tables from the maintenance
	 * "string" object, reloads the data service and calls OpenClass with the nlp.openclass-index
	 * setting. An interruption throws TaskInterruptError, which bypasses the Exception handlers
	 * here; failures inside the revision are recorded and swallowed.
	 */
	public void openClass(TaskStatus status, String collectionName, boolean forceRun) throws Exception
	{

		if(status.isInterrupted()){
			CMLogEvents.recordCmTaskInterrupted();
            throw new TaskInterruptError();
		}
		
    	File revisionedDirectory = null;
    	RevisionManager revisionManager = null;
        ArchExecution context = ArchExecution.context();
        EventInstance eventInstance = CMLogEvents.startCreateOpenClass(collectionName);
        try
        {

            RevisionMetaData rmd = null;
            boolean shouldRun;
            try
            {
            	// A RevisionException fails the step and returns; any other exception from the
            	// check reaches the outer catch and is rethrown.
            	rmd = TaskDataDependency.checkForOpenClass(collectionName);
                shouldRun = (rmd != null) || forceRun;
            }
            catch(RevisionException ex)
            {
                status.setMessage("Open Class for " + collectionName + " fail: indexing error, see email/logs.");
                // MSGID_INDEX_MAINTENANCE_ERROR
                context.log().event(0, "MSGID_INDEX_MAINTENANCE_ERROR", ex);
                status.setFailed();
                setFailed(ex);
                return;
            }

            boolean doOpenClass = shouldRun;

        	if(doOpenClass)
        	{
        		try {
	                if (!context.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER) || !context.isOperationAllowed(ExecutionOperation.INDEXING)) {
	                    context.setExecutionMode(ExecutionMode.INDEX_MAINTENANCE);
	                }
	                revisionManager = context.revisionManager();
	                revisionManager.createRevision("Open Class for " + collectionName);

	                //check for string table file of the collection to extract stemmed data
	                String stringPath =  ContentFileStorage.buildRevisionObjectPath(
	                                                                 "maintenance",
	                                                                 collectionName,
	                                                                 "string");

	                // The string tables read here are the ones reverseIndex put under this object
	                // path, so open class relies on that step having run.
	                File stringRevisionedDirectory = revisionManager.get(stringPath);
                    context.stringtable().switchToLocalSts(new File(FileUtils.normalizePath(stringRevisionedDirectory)));
                    // The data service is reloaded after the switch to the local string table and
                    // before any open class work.
                    context.reloadUDS();
	                if(status.isInterrupted()){
        				CMLogEvents.recordCmTaskInterrupted();
		                throw new TaskInterruptError();
        			}

	                long startTime = System.currentTimeMillis();
	                OpenClass oc = new OpenClass();
	                // The setting is passed on as it is read; unlike the other switches in this
	                // class, it is not defaulted here.
	                Boolean enabled = (Boolean) context.config().get(new Key("nlp.openclass-index"));
	                oc.indexIML(collectionName, enabled, status);
	                long endTime = System.currentTimeMillis();
	                String message = "Open Class time for collection " + collectionName + " in Milliseconds: " + (endTime-startTime);
	                revisionManager.addComment(message);
	                message = "Open Class Maintenance is complete.";
	                revisionManager.markComplete(message);

	                if (!context.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER) || !context.isOperationAllowed(ExecutionOperation.INDEXING)) {
	                    context.setExecutionMode(ExecutionMode.INDEX_MAINTENANCE);
	                }

	                {
	                	context.stringtable().store();
                	}
        		}
        		catch(Exception ex)
        		{
        			// Logged as OPEN_CLASS_FAILURE, with the revision marked failed and nothing
        			// rethrown, so callers notice only through the failed status or flag.
        			context.log().event(0, "OPEN_CLASS_FAILURE", collectionName, ex);
        			status.setFailed();
        			setFailed(ex);
        			if(revisionManager != null)
        			{
        					String comment = "Open Class for " + collectionName + " failed with exception.";
        					revisionManager.markFailed(comment, ex);
        			}

        		}
        	}
        	else
        	{
                status.setMessage("Open Class for " + collectionName + " skipped: no new reverse index available");
            }
    	}
        catch(Exception ex)
        {
            status.setFailed();
            setFailed(ex);
            CMLogEvents.recordCreateOpenClassFailed(collectionName, ex);
            if(revisionManager != null && revisionedDirectory != null)
            {
                try
                {
                    Execution.context().log().logStackTrace(ex);
                    revisionManager.markFailed("Open Class for collection " + collectionName + " failed.", ex);
                }
                catch(RevisionException ex2)
                {
                    ex2.initCause(ex);
                    throw new SchedulerException(ex2);
                }
            }
            throw ex;
        }
    	finally
        {
            CMLogEvents.endEvent(eventInstance);
            context.rundown();
       	}
	}
    ////////////////////////////////////////////////////////
    //// metaIndex
    ////////////////////////////////////////////////////////
    public void metaIndex(TaskStatus status, List collections, boolean forceRun) throws Exception
      {

          for (int i = 0; i < collections.size(); i++)
          {
              String collectionName = (String) collections.get(i);
              metaIndex(status, collectionName, forceRun);
              if(status.isFailed())
              {
              	return;
              }
          }
      }

    /**
     * Builds the meta index for one collection in its own revision when TaskDataDependency reports
     * new input or forceRun is set. It selects the collection's local string table from the
     * maintenance "string" object, runs CreateMetaIndex and then stores the table. Errors are
     * handled as in openClass: a RevisionException from the check returns after failing,
     * in-revision exceptions are logged as META_INDEX_FAILURE and swallowed, and others are
     * rethrown.
     */
    public void metaIndex(TaskStatus status, String collectionName, boolean forceRun) throws Exception
        {

            if(status.isInterrupted()){
        		CMLogEvents.recordCmTaskInterrupted();
                throw new TaskInterruptError();
        	}

            File revisionedDirectory = null;
            RevisionManager revisionManager = null;

            ArchExecution context = ArchExecution.context();

            EventInstance eventInstance = CMLogEvents.startCreateMetaData(collectionName);
            try {
                RevisionMetaData rmd = null;
                boolean shouldRun;
                try {
                    rmd = TaskDataDependency.checkForMetaIndex(collectionName);
                    shouldRun = ((rmd != null) || forceRun);
                }
                catch(RevisionException ex) {
                    status.setMessage("Meta Index for " + collectionName + " fail: indexing error, see email/logs.");
                    // MSGID_INDEX_MAINTENANCE_ERROR
                    context.log().event(0, "MSGID_INDEX_MAINTENANCE_ERROR", ex);
                    status.setFailed();
                    setFailed(ex);
                    return;
                }

                boolean doMetaIndex = shouldRun;

                if(doMetaIndex)
                {
                    try
                    {
                        if (!context.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER) || !context.isOperationAllowed(ExecutionOperation.INDEXING)) {
                            context.setExecutionMode(ExecutionMode.INDEX_MAINTENANCE);
                        }
                        revisionManager = context.revisionManager();
                        revisionManager.createRevision("Meta Index for " + collectionName);

                        //check for string table file of the collection to extract meta data
                        String stringPath =  ContentFileStorage.buildRevisionObjectPath(
                                                                 "maintenance",
                                                                 collectionName,
                                                                 "string");

                        File stringRevisionedDirectory = revisionManager.get(stringPath);
                        // Unlike openClass, the directory is passed to switchToLocalSts without
                        // normalising its path.
                        context.stringtable().switchToLocalSts(stringRevisionedDirectory);

                        if(status.isInterrupted()){
                            CMLogEvents.recordCmTaskInterrupted();
                            throw new TaskInterruptError();
                        }

                        if(status.isInterrupted()){
                            CMLogEvents.recordCmTaskInterrupted();
                            throw new TaskInterruptError();
                        }

                        long startTime = System.currentTimeMillis();
                        CreateMetaIndex cmi = new CreateMetaIndex(collectionName);
                        // processMetaInfo does the work; the elapsed milliseconds are added to the
                        // revision before it is completed.
                        cmi.processMetaInfo();
                        long endTime = System.currentTimeMillis();
                        String message = "Meta Index time for collection " + collectionName + " in Milliseconds: " + (endTime-startTime);
                        revisionManager.addComment(message);
                        message = "Meta Index Maintenance is complete.";
                        revisionManager.markComplete(message);

                        if (!context.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER) || !context.isOperationAllowed(ExecutionOperation.INDEXING)) {
                            context.setExecutionMode(ExecutionMode.INDEX_MAINTENANCE);
                        }


                        context.stringtable().store();

                        context.log().event(2, "DEBUG_MESSAGE", "Running down for maintenance");

                    }
                    catch(Exception ex)
                    {
                        context.log().event(0, "META_INDEX_FAILURE", collectionName, ex);
                        status.setFailed();
                        setFailed(ex);
                        if(revisionManager != null)
                        {
                            String comment = "Meta Index for " + collectionName + " failed with exception.";
                            revisionManager.markFailed(comment, ex);
                        }

                    }
                }
                else
                {
                    status.setMessage("Meta Index for " + collectionName + " skipped: no new reverse index available");
                }
            }
            catch(Exception ex)
            {
                status.setFailed();
                CMLogEvents.recordCreateMetaDataFailed(collectionName, ex);
                setFailed(ex);
                if(revisionManager != null && revisionedDirectory != null)
                {
                    try
                    {
                        Execution.context().log().logStackTrace(ex);
                        revisionManager.markFailed("Open Class for collection " + collectionName + " failed.", ex);
                    }
                    catch(RevisionException ex2)
                    {
                        ex2.initCause(ex);
                        throw new SchedulerException(ex2);
                    }
                }
                throw ex;
            }
            finally
            {
                CMLogEvents.endEvent(eventInstance);
                context.rundown();
            }
        }

    public void stringMapping(TaskStatus status, List collections, boolean forceRun) throws Exception
    {
    	// Stops at the first collection that leaves the status failed.
    	for (int i = 0; i < collections.size(); i++)
    	{
    		String collectionName = (String) collections.get(i);
    		stringMapping(status, collectionName, forceRun);
    		if(status.isFailed())
    		{
    			return;
    		}
    	}
    }
    ////////////////////////////////////////////////////////
    //// stringMapping
    ////////////////////////////////////////////////////////
    public void stringMapping(TaskStatus status, String collectionName, boolean forceRun) throws Exception
    {

	    // The interruption check comes before the event starts, so an interrupted task records no
	    // string mapping event.
	    if(status.isInterrupted()){
    		CMLogEvents.recordCmTaskInterrupted();
            throw new TaskInterruptError();
    	}

        String baseDirectory = null;
        File revisionedDirectory = null;
        RevisionManager revisionManager = null;
        ArchExecution context = ArchExecution.context();
        EventInstance eventInstance = CMLogEvents.startCreateStringMapping(collectionName);
        try
        {
            RevisionMetaData rmd = null;
            boolean shouldRun;
            try
            {
            	// A non-null result means there is new input for string mapping; forceRun runs the
            	// step regardless.
            	rmd = TaskDataDependency.checkForStringMapping(collectionName);
            	shouldRun = ((rmd != null) || forceRun);
            }
            catch(RevisionException ex)
            {
            	status.setMessage("String Mapping for " + collectionName + " fail: indexing error, see email/logs.");
            	// MSGID_INDEX_MAINTENANCE_ERROR
            	context.log().event(0, "MSGID_INDEX_MAINTENANCE_ERROR", ex);
            	status.setFailed();
            	setFailed(ex);
            	return;
            }

            boolean doStringMapping = shouldRun;

            if(doStringMapping)
            {
                try
                {
                    if (!context.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER) || !context.isOperationAllowed(ExecutionOperation.INDEXING)) {
                        context.setExecutionMode(ExecutionMode.INDEX_MAINTENANCE);
                    }
                    revisionManager = context.revisionManager();
                    revisionManager.createRevision("String Mapping for " + collectionName);


                    // The new "mapping" object receives the output, while the "string" object from
                    // reverseIndex is fetched as input; finalizeCollection later reads the temp
                    // directory under "mapping".
                    revisionedDirectory = revisionManager.create("unstructuredDataService",
                                ContentFileStorage.buildRevisionObjectPath("maintenance", collectionName, "mapping"),
                                                     "Performing String Mapping Maintenance on " + collectionName , true);

                    String stringPath =  ContentFileStorage.buildRevisionObjectPath("maintenance",
                                                collectionName,
                                                "string");

                    File stringRevisionedDirectory = revisionManager.get(stringPath);
                    long startTime = System.currentTimeMillis();


                    baseDirectory = FileUtils.normalizePath(revisionedDirectory);

                    // StringMapping gets the new mapping directory and the string directory;
                    // processMappings does the work that is timed below.
                    StringMapping sm = new StringMapping(new File(baseDirectory), stringRevisionedDirectory);
                    startTime = System.currentTimeMillis();
                    sm.processMappings();
                    long endTime = System.currentTimeMillis();
                    String message = "String Mapping time for collection " + collectionName + " in Milliseconds: " + (endTime-startTime);
                    revisionManager.addComment(message);
                    message = "String Mapping Maintenance is complete.";
                    revisionManager.markComplete(message);

                    if (!context.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER) || !context.isOperationAllowed(ExecutionOperation.INDEXING)) {
                        context.setExecutionMode(ExecutionMode.INDEX_MAINTENANCE);
                    }


                    context.log().event(2, "DEBUG_MESSAGE", "Running down for maintenance");

                    context.stringtable().store();
                }
                catch(Exception ex)
                {
                	// Failures are logged, recorded, marked on the status and the flag, and passed
                	// to markFailed, without rethrowing.
                	context.log().event(0, "STRING_MAPPING_FAILURE", collectionName, ex);
                	CMLogEvents.recordCreateStringMappingFailed(collectionName, ex);
                    status.setFailed();
                    setFailed(ex);
                    if(revisionManager != null)
                    {
                        String comment = "Meta Index for " + collectionName + " failed with exception.";
                        revisionManager.markFailed(comment, ex);
                    }

                }
            }
            else
            {
            	status.setMessage("String Mapping for " + collectionName + " skipped: no new reverse index available");
            }
        }
        catch(Exception ex)
        {
            status.setFailed();
            setFailed(ex);
            if(revisionManager != null && revisionedDirectory != null)
            {
                try
                {
                    Execution.context().log().logStackTrace(ex);
                    revisionManager.markFailed("Open Class for collection " + collectionName + " failed.", ex);
                }
                catch(RevisionException ex2)
                {
                    ex2.initCause(ex);
                    throw new SchedulerException(ex2);
                }
            }
            throw ex;
        }
        finally
        {
            CMLogEvents.endEvent(eventInstance);
            context.rundown();
        }
    }

    public void finalizeCollection(TaskStatus status, List collections, boolean forceRun) throws Exception
    {
        // Stops at the first collection that leaves the status failed.
        for (int i = 0; i < collections.size(); i++)
        {
            String collectionName = (String) collections.get(i);
            finalizeCollection(status, collectionName, forceRun);
            if(status.isFailed())
            {
                return;
            }
        }
    }
    ////////////////////////////////////////////////////////
    //// finalizeCollection
    ////////////////////////////////////////////////////////
    public void finalizeCollection(TaskStatus status, String collectionName, boolean forceRun)  throws Exception
        {

            // Finalizes up to three parts of a collection, namely the reverse index, open class
            // and meta index, each in its own revision. A part runs when its TaskDataDependency
            // check returns true or forceRun is set; a RevisionException from a check only logs a
            // warning and leaves that part off.
            String baseDirectory = null;
            File revisionedDirectory = null;
            RevisionManager revisionManager = null;
            ArchExecution context = ArchExecution.context();
            EventInstance eventInstance = CMLogEvents.startFinalizeIndex(collectionName);
        try {


                    // This check is inside the try, but TaskInterruptError is not an Exception, so
                    // it passes the catch and only the finally runs.
                    if(status.isInterrupted()){
                        CMLogEvents.recordCmTaskInterrupted();
                        throw new TaskInterruptError();
                }

                boolean finalizeReverseIndex = false;
                boolean finalizeOpenClass = false;
                boolean finalizeMetaIndex = false;

                try
                {
                    finalizeReverseIndex = TaskDataDependency.checkForFinalizeReverseIndex(collectionName);
                }
                catch(RevisionException ex)
                {
                    String comment = "Finalize for " + collectionName + " could not find revision for reverse index ";
                    context.log().event(4, "MSGID_INDEX_MAINTENANCE_WARNING", comment);
                }

                try
                {
                    finalizeOpenClass = TaskDataDependency.checkForFinalizeOpenClass(collectionName);
                }
                catch(RevisionException ex)
                {
                    String comment = "Finalize for " + collectionName + " could not find revision for open class ";
                    context.log().event(4, "MSGID_INDEX_MAINTENANCE_WARNING", comment);
                }

                try
                {
                    finalizeMetaIndex = TaskDataDependency.checkForFinalizeMetaIndex(collectionName);
                }
                catch(RevisionException ex)
                {
                    String comment = "Finalize for " + collectionName + " could not find revision for Meta Index";
                    context.log().event(4, "MSGID_INDEX_MAINTENANCE_WARNING", comment);
                }


                // For example, when only the open class check is true, the local string table and
                // FinalizeCollection are still set up, but only the openclass revision is created.
                if(finalizeReverseIndex || finalizeOpenClass || finalizeMetaIndex || forceRun )
                {
                    try {
                        if (!context.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER) || !context.isOperationAllowed(ExecutionOperation.INDEXING)) {
                            context.setExecutionMode(ExecutionMode.INDEX_MAINTENANCE);
                        }
            	        // The context is fetched again after the possible mode change, before the
            	        // revision manager is taken from it.
            	        context = ArchExecution.context();
                        revisionManager = context.revisionManager();

                        String stringPath =  ContentFileStorage.buildRevisionObjectPath("maintenance",
                                                                collectionName,
                                                                "mapping");
                        // The local string table used during finalize lives in the temp
                        // subdirectory of the "mapping" object that stringMapping created.
                        File stringRevisionedDirectory = new File(revisionManager.get(stringPath),"temp");
                        context.stringtable().switchToLocalSts(new File(FileUtils.normalizePath(stringRevisionedDirectory)));

                        // One FinalizeCollection instance serves all three parts below.
                        FinalizeCollection fc = new FinalizeCollection(collectionName);


                        revisionManager = context.revisionManager();

                        if(finalizeReverseIndex || forceRun)
                        {
                            long startTime = 0;
                            long endTime = 0;
                            String comment = null;
                            revisionManager.createRevision("Finalize Reverse Index for " + collectionName);

                            //create directories to store the data in
                            revisionedDirectory = revisionManager.create("unstructuredDataService",
                                        ContentFileStorage.buildRevisionObjectPath("finalize", collectionName, "index"),
                                                         "Performing Finalize on " + collectionName , true);

                            startTime = System.currentTimeMillis();
                            baseDirectory = FileUtils.normalizePath(revisionedDirectory);

                            // The FullText directory tree is created under the new revision before
                            // processReverseIndexFiles writes into it.
                            ContentFileStorage.createIndexCollectionDirectoryTree(baseDirectory, collectionName, "FullText");
                            startTime = System.currentTimeMillis();

                            if(status.isInterrupted()){
                                CMLogEvents.recordCmTaskInterrupted();
                                throw new TaskInterruptError();
                            }

                            fc.processReverseIndexFiles(revisionedDirectory);

                            if(status.isInterrupted()){
                                CMLogEvents.recordCmTaskInterrupted();
                                throw new TaskInterruptError();
                            }

                            endTime = System.currentTimeMillis();
                            comment = "Finalize Reverse Index time for collection " + collectionName + " in Milliseconds: " + (endTime-startTime);
                            revisionManager.addComment(comment);

                            // Switches to the global string table so that
                            // CreateStringTableMappings and the excerpt step run against it rather
                            // than the local temp table.
                            context.stringtable().switchToGlobalSts();

                            startTime = System.currentTimeMillis();

                            new CreateStringTableMappings(collectionName);
                            fc.createExcerpt(revisionedDirectory);


                            endTime = System.currentTimeMillis();
                            comment = "Create Excerpt (FullText) time in Milliseconds: " + (endTime-startTime);
                            revisionManager.addComment(comment);



                            comment = "Finalize Reverse Index is complete.";
                            revisionManager.markComplete(comment);

                            if (!context.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER) || !context.isOperationAllowed(ExecutionOperation.INDEXING)) {
                                context.setExecutionMode(ExecutionMode.INDEX_MAINTENANCE);
                            }
                        }
                        {
                            long startTime;
                            long endTime;
                            String comment;
                            if(finalizeOpenClass || forceRun)
                            {
                                // Open class output goes to finalize/openclass, in a revision
                                // separate from the reverse index part.
                                revisionManager.createRevision("Finalize OpenClass for " + collectionName);

                                //create directories to store the data in
                                revisionedDirectory = revisionManager.create("unstructuredDataService",
                                                    ContentFileStorage.buildRevisionObjectPath("finalize", collectionName, "openclass"),
                                                                 "Performing Finalize on " + collectionName , true);


                                startTime = System.currentTimeMillis();


                                baseDirectory = FileUtils.normalizePath(revisionedDirectory);

                                startTime = System.currentTimeMillis();
                                fc.processOpenClassIndexFiles(revisionedDirectory);
                                endTime = System.currentTimeMillis();
                                comment = "Finalize OpenClass time for collection " + collectionName + " in Milliseconds: " + (endTime-startTime);
                                revisionManager.addComment(comment);

                                comment = "Finalize OpenClass is complete.";
                                revisionManager.markComplete(comment);

                                if (!context.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER) || !context.isOperationAllowed(ExecutionOperation.INDEXING)) {
                                    context.setExecutionMode(ExecutionMode.INDEX_MAINTENANCE);
                                }



                            }

                            startTime = 0;
                            endTime = 0;
                            comment = null;
                            // Meta index output goes to finalize/meta_info, again in its own
                            // revision.
                            if(finalizeMetaIndex || forceRun)
                            {
                                revisionManager.createRevision("Finalize MetaIndex for " + collectionName);

                                //create directories to store the data in
                                revisionedDirectory = revisionManager.create("unstructuredDataService",
                                                    ContentFileStorage.buildRevisionObjectPath("finalize", collectionName, "meta_info"),
                                                                 "Performing Finalize on " + collectionName , true);


                                startTime = System.currentTimeMillis();
                                baseDirectory = FileUtils.normalizePath(revisionedDirectory);

                                startTime = System.currentTimeMillis();
                                fc.processMetaIndexFiles(revisionedDirectory);
                                endTime = System.currentTimeMillis();
                                comment = "Finalize MetaIndex time for collection " + collectionName + " in Milliseconds: " + (endTime-startTime);
                                revisionManager.addComment(comment);

                                comment = "Finalize MetaIndex is complete.";
                                revisionManager.markComplete(comment);

                                if (!context.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER) || !context.isOperationAllowed(ExecutionOperation.INDEXING)) {
                                    context.setExecutionMode(ExecutionMode.INDEX_MAINTENANCE);
                                }


                            }
                        }
                        context.log().event(2, "DEBUG_MESSAGE", "Running down for maintenance");


                    }
                    catch(Exception ex)
                    {
    	                // Any failure in the parts is logged as STRING_MAPPING_FAILURE, marked on
    	                // the status and the flag, and passed to markFailed without rethrowing;
    	                // parts that reached markComplete before it are not revisited.
    	                context.log().event(0, "STRING_MAPPING_FAILURE", collectionName, ex);
                        status.setFailed();
    	                setFailed(ex);
    	                if(revisionManager != null)
    	                {
        	                String comment = "Finalize for " + collectionName + " failed with exception.";
        	                revisionManager.markFailed(comment, ex);
    	                }

                    }
                    // The string table is stored whether the parts succeeded or failed.
                    context.stringtable().store();
                }
                else
                {
                    // Skipped when none of the three checks passed and forceRun is off.
                    status.setMessage("Finalize for " + collectionName + " skipped: no new string mapping is available");
                }
            }
                catch(Exception ex)
                {
                    // Only exceptions from outside the parts reach here; they are recorded as
                    // finalize failures and rethrown.
                    status.setFailed();
                    CMLogEvents.recordFinalizeIndexFailed(collectionName, ex);
                    setFailed(ex);
                    if(revisionManager != null && revisionedDirectory != null)
                    {
                        try
                        {
                            Execution.context().log().logStackTrace(ex);
                            revisionManager.markFailed("Finalize Index for collection " + collectionName + " failed.", ex);
                        }
                        catch(RevisionException ex2)
                        {
                            ex2.initCause(ex);
                            throw new SchedulerException(ex2);
                        }
                    }
                    throw ex;
                }
                finally
                {
                    CMLogEvents.endEvent(eventInstance);
                    context.rundown();
                }
        }


    }
