/*
 * Models one scheduled task run: its definition, effective parameters, work units, running totals
 * and a short history of past runs. A scheduler calls initialize to build the work units: one unit
 * for a plain task, and document-range units for a subcollection task. getNextWorkUnit then wraps
 * a free unit in a pseudo task that carries extra command-line options, and setWorkClient records
 * which client took it. Clients report through updateStatus, which forwards each report to the
 * unit. It then folds the reported deltas into the task totals and overall progress, and marks the
 * task complete once no unit is left incomplete. reset and forceFailure move the task back to a
 * fresh state or to a failed state, and most public methods are synchronized on the task.
 */
package com.renrevia.scheduler.job;

import com.renrevia.content.CollectionUtils;
import com.renrevia.content.ContentProcessor;
import com.renrevia.content.CrawlerConfig;
import com.renrevia.content.Document;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.ILogConstants;
import com.renrevia.scheduler.workclient.WorkClientDefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/*
 * Class which represents an executable Job
 */
public class Task implements Serializable, ILogConstants
{
    private static final long serialVersionUID = 8100L;
    static {
        new String("$Id: Task.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
    }

    /* Task definition */
    public TaskDefinition taskDefinition;
    /**
     * Comes from the execution context's UUID source; pseudo tasks reuse it, so equals treats them
     * as equal to the task they came from.
     */
    private UUID           taskId;
    /**
     * Past-run summaries, newest first, capped at MAX_HISTORY_SIZE by adjustHistory; pseudo tasks
     * set this to null, so history methods apply only to original tasks.
     */
    private List           historyList;
    /**
     * Work units keyed by their UUID; the LinkedHashMap keeps insertion order, so scans such as
     * getNextWorkUnit visit units in the order initialize created them.
     */
    private Map            workUnits;
    /**
     * Set once initialize has finished building units (or resumed), so later calls return at once
     * instead of building units twice.
     */
    private boolean        initialized;

    /* Dynamic data */
    private String    collectionName;
    /**
     * False while the task uses the definition's parameters as they are; addParam sets it, and
     * from then on paramList holds the full effective list.
     */
    private boolean   modifiedParams;
    private List      paramList;
    /**
     * Combined status of all units, folded through JobStatus.updateStatus on each accepted update
     * and by forceFailure.
     */
    private JobStatus overallStatus;

    /**
     * Set by checkComplete once no unit is incomplete; after that updateStatus returns false and
     * forceFailure does nothing.
     */
    private boolean        isComplete;
    /**
     * Raised by interrupt and forceFailure and cleared only by reset; nothing in this class stops
     * running units when it is set.
     */
    private boolean        shouldInterrupt;
    /**
     * Holds the latest total reported by a client, not a sum of reports; updateStatus derives the
     * change from it.
     */
    private int            warningCount;
    private int            errorCount;
    private EventInstance  taskEvent;

    /**
     * Start of the first unit to start, set once through setStartDate.
     */
    private Date startDate;
    /**
     * Completion time, set once when checkComplete finds every unit done.
     */
    private Date endDate;
    /**
     * Milliseconds since startDate; -1 until the first accepted status update.
     */
    private long   elapsedTime;

    /**
     * Percentage from 0 to 100, built from equal per-unit slices in updateStatus.
     */
    private int overallProgress;
    /**
     * -1 means nothing has been reported yet. The first positive delta turns it into 0 before
     * adding, and the size and document counters below follow the same rule.
     */
    private int docCount;
    private int crawlDocSizeK;
    private int prepDocSizeK;
    private int prepIqxmlSizeK;
    private int indexIqxmlSizeK;

    private int updatedDoc;
    private int addedDoc;
    private int modifiedDoc;
    private int deletedDoc;

    /**
     * Per-unit limits for subcollection expansion: the maximum document count and the size in
     * kilobytes. They are stored when initialize runs without expansion and read back by
     * getNextWorkUnit.
     */
    private int subcollCount;
    private int subcollSize;

    /**
     * Subcollection flags and id ranges; they are only read and written through their accessors,
     * are copied into pseudo tasks, and are set back to false or -1 by reset.
     */
    private boolean processNewDocuments;
    private boolean processDeletedDocuments;
    private int     overallBeginNewDocId;
    private int     overallEndNewDocId;
    private int     deletedDocCount;

    /**
     * Number of past runs kept in historyList.
     */
    private static final int MAX_HISTORY_SIZE = 3;


    /**
     * Creates a fresh task with a new id, no units, the definition's parameters and every counter
     * at its unset value.
     */
    public Task(TaskDefinition taskDef)
    {
        taskDefinition   = taskDef;
        taskId           = Execution.context().uuids().getUUID();
        historyList      = new ArrayList();
        initialized      = false;
        workUnits        = new LinkedHashMap();
        collectionName   = "";
        modifiedParams   = false;
        // Ignored until addParam runs; getParamList returns the definition's list while
        // modifiedParams is false.
        paramList        = Collections.EMPTY_LIST;
        overallStatus    = JobStatus.NONE;
        isComplete       = false;
        shouldInterrupt  = false;
        warningCount     = 0;
        errorCount       = 0;
        taskEvent        = null;
        startDate        = null;
        endDate          = null;
        elapsedTime      = -1;
        overallProgress  = 0;
        docCount         = -1;
        crawlDocSizeK    = -1;
        prepDocSizeK     = -1;
        prepIqxmlSizeK   = -1;
        indexIqxmlSizeK  = -1;
        updatedDoc       = -1;
        addedDoc         = -1;
        modifiedDoc      = -1;
        deletedDoc       = -1;
        subcollCount     = 0;
        subcollSize      = 0;
        processNewDocuments           = false;
        processDeletedDocuments       = false;
        overallBeginNewDocId          = -1;
        overallEndNewDocId            = -1;
        deletedDocCount               = -1;
    }


    /**
     * Binds the task to a collection, and the name is also appended as a parameter. For a
     * definition with parameters [a] and collection docs, the effective list becomes [a, docs].
     */
    public Task(TaskDefinition taskDef, String collection)
    {
        this(taskDef);

        collectionName = collection;
        addParam(collection);
    }


    /* Creates a pseudo task that carries a single work unit */
    private Task(Task original, WorkUnit detail,
                 WorkClientDefinition workClientDefinition)
        throws Exception
    {
        // Builds the pseudo task handed to one work client. It shares the original's definition,
        // id, collection, flags and dates, but starts status and counters afresh so it reports
        // only on its own unit. It keeps no history.
        taskDefinition    = original.taskDefinition;
        taskId            = original.taskId;
        historyList       = null;
        workUnits         = Collections.EMPTY_MAP;
        initialized       = original.initialized;

        collectionName    = original.collectionName;
        modifiedParams    = original.modifiedParams;
        // Copies the original's effective parameters; the options added below go only to this
        // pseudo task, never to the original.
        paramList         = new ArrayList(original.getParamList());
        isComplete        = false;
        shouldInterrupt   = false;
        overallStatus     = JobStatus.NONE;
        warningCount      = 0;
        errorCount        = 0;
        taskEvent         = null;
        startDate         = original.startDate;
        endDate           = original.endDate;
        elapsedTime       = original.elapsedTime;
        overallProgress   = 0;
        docCount          = -1;
        crawlDocSizeK     = -1;
        prepDocSizeK      = -1;
        prepIqxmlSizeK    = -1;
        indexIqxmlSizeK   = -1;
        updatedDoc        = -1;
        addedDoc          = -1;
        modifiedDoc       = -1;
        deletedDoc        = -1;
        subcollCount      = original.subcollCount;
        subcollSize       = original.subcollSize;
        processNewDocuments           = original.processNewDocuments;
        processDeletedDocuments       = original.processDeletedDocuments;
        overallBeginNewDocId          = original.overallBeginNewDocId;
        overallEndNewDocId            = original.overallEndNewDocId;
        deletedDocCount               = original.deletedDocCount;

        // For subcollection tasks the unit's document range is passed to the runner as options.
        // Example: a unit for ids 12 to 13 with new documents only and no full run appends -N true
        // -R 12 13 -f false.
        if ( isSubcollection() )
        {
            if (detail.shouldProcessNewDocuments())
            {
                addParam("-N");
                addParam(detail.shouldProcessNewDocuments() + "");
                addParam("-R");
                addParam(detail.getBeginDocId() + "");
                addParam(detail.getEndDocId() + "");
            }

            // Only a unit that carries deleted-document work adds -D true -T count; initialize
            // puts that work on the first unit alone.
            if (detail.shouldProcessDeletedDocuments())
            {
                addParam("-D");
                addParam(detail.shouldProcessDeletedDocuments() + "");
                addParam("-T");
                addParam(detail.getDeletedDocumentCount() + "");
            }

            addParam("-f");
            addParam(detail.isFullTask() + "");
        }

        // Units handed to a work client marked distributed also get -i true.
        if (workClientDefinition.isDistributed())
        {
            addParam("-i");
            addParam("true");
        }

        // Replaces the empty map so that the pseudo task holds exactly this one unit under its own
        // id.
        if (detail != null)
        {
            workUnits = new LinkedHashMap();
            workUnits.put(detail.getWorkUnitId(), detail);
        }
    }


    /**
     * Returns the task to its pre-initialize state while keeping its id, parameters, collection
     * and history. With startMode 2 or 3 it first sets back the collection's content, and only for
     * a failed or interrupted task. For any other status in those modes it returns at once and
     * leaves everything, counters included, untouched.
     */
    public synchronized void reset(int startMode)
    {

        /* More than rerun, need to set back the collection content too */
        if (startMode == 2 ||
            startMode == 3)
        {
            /* No support yet for rerunning a successful task */
            if (!overallStatus.isFailed() && !overallStatus.isInterrupted())
                return;

            /* Reset the collection status */
            if (needsCollection())
            {
                // A missing collection entry and a failed lookup both leave crawlerDef null, which
                // skips the content reset below.
                CrawlerConfig crawlerDef = null;

                try
                {
                    Map crawlerDefs = CollectionUtils.getConfiguredCollectionsMap();
                    crawlerDef = (CrawlerConfig)crawlerDefs.get(collectionName);
                }

                catch (Exception ex)
                {
                    Execution.context().log().event(LOG_FATAL,
                            "ERROR_OBTAINING_CRAWLER_DEF", collectionName, ex);
                    crawlerDef = null;
                }


                if (crawlerDef != null)
                {
                    try
                    {
                        // Content is overridden first, and resetOnFail tasks also have their
                        // content reset. Any failure is only logged, and the rest of the reset
                        // still runs.
                        ContentProcessor cp = new ContentProcessor();

                        /* Set the override flag */
                        cp.overrideContent(new TaskStatus(), crawlerDef);

                        /* Tasks that reset on failure need to clear the collection status. */
                        if (resetOnFail())
                            cp.resetContent(new TaskStatus(), crawlerDef);
                    }

                    catch (Exception ex)
                    {
                        Execution.context().log().event(LOG_FATAL,
                                "ERROR_OBTAINING_CRAWLER_DEF", collectionName, ex);
                        Execution.context().log().event(LOG_FATAL,
                                "DEBUG_MESSAGE", "Unable to reset collection status, " +
                                "retry may fail.");
                        /* Continue on */
                    }
                }
            }
        }

        // Clears the run state; startMode values other than 2 and 3 reach this point directly.
        warningCount     = 0;
        errorCount       = 0;
        docCount         = -1;
        crawlDocSizeK    = -1;
        prepDocSizeK     = -1;
        prepIqxmlSizeK   = -1;
        indexIqxmlSizeK  = -1;
        updatedDoc       = -1;
        addedDoc         = -1;
        modifiedDoc      = -1;
        deletedDoc       = -1;
        subcollCount        = 0;
        subcollSize         = 0;
        processNewDocuments           = false;
        processDeletedDocuments       = false;
        overallBeginNewDocId          = -1;
        overallEndNewDocId            = -1;
        deletedDocCount               = -1;
        overallStatus       = JobStatus.NONE;
        // A plain HashMap replaces the ordered map, so units built after a reset are scanned in
        // hash order rather than in creation order.
        workUnits           = new HashMap();
        // Clearing this lets the next initialize build the units again.
        initialized         = false;
        isComplete          = false;
        shouldInterrupt     = false;
        startDate           = null;
        endDate             = null;
        elapsedTime         = -1;
        overallProgress     = 0;
        setTaskEvent(null);
    }


    /**
     * Builds the work units once. A resume (startMode 3) only marks the task initialized and keeps
     * whatever units it already has. Otherwise the status goes to PENDING, a task class
     * implementing IInitTaskRunner gets setup called on a fresh instance, and the revision manager
     * is reloaded before any units are built.
     */
    public synchronized void initialize(int subCollCount,
                                        int subCollSize,
                                        boolean shouldExpand,
                                        int startMode) throws Exception
    {
        if (initialized)
            return;

        /* If we're simply resuming... */
        if (startMode == 3)
        {
            initialized = true;
            return;
        }

        overallStatus = JobStatus.PENDING;/* Initialize phase */
        // newInstance needs an accessible no-argument constructor on the task class; its
        // exceptions reach the caller of initialize.
        Class taskClass = taskDefinition.getTaskClass();

        /* Setup task if required */
        if (IInitTaskRunner.class.isAssignableFrom(taskClass))
        {
            IInitTaskRunner initTask = (IInitTaskRunner)taskClass.newInstance();

            initTask.setup();
        }

        /* In case the task changed the revisions */
        Execution.context().reloadRevisionManager();


        /* Is the task a subcollection task? */
        if (taskDefinition.isSubcollection())
        {
            /* Fully defined subcollection information? */
            if (!shouldExpand)
            {
                // Without expansion only the limits are stored. No units are built and initialized
                // stays false, so a later call with shouldExpand true, as getNextWorkUnit makes,
                // builds the units from these stored limits.
                subcollCount    = subCollCount;
                subcollSize     = subCollSize;
            }

            /* Need to defer the expansion of subcollection info */
            else
            {
                SubCollectionInfo          info;
                Document                   doc = null;
                int                        totalKBytes = 0;
                int                        begid = -1,
                                           endid = -1,
                                           totalDocCount = 0,
                                           subColldocCount = 0;
                WorkUnit                   workUnit;
                Iterator                   allDocsIterator;
                boolean                    hasPendingInfo = false;
                ISubCollectionTaskRunner   subTask;

                /* Obtain all new/updated documents since last successful
                 * prepare task run for this collection. If the collection
                 * had never been run, this will be all the documents in the
                 * collection.
                 */
                info = new SubCollectionInfo();

                // The runner fills info with the documents to process, the overall id range, the
                // deleted-document count and the flags; the full-run choice passed in comes from
                // the -f or --full parameter.
                subTask = (ISubCollectionTaskRunner)getTaskClass().newInstance();

                boolean isFullTask = isFullTask();

                subTask.populateSubCollectionInfo(collectionName,
                                                  isFullTask,
                                                  info);
                begid = info.beginDocId;
                endid = info.endDocId;
                totalDocCount = info.allDocs.size();

                /* Expand task instances from documents */
                if (totalDocCount > 0)
                {
                    /* Loop over all documents */
                    allDocsIterator = info.allDocs.iterator();

                    // A split happens only when another document follows, so the last document
                    // always joins the open range. Example with a limit of 2 documents and ids 10
                    // to 13: ids 10 and 11 fill the range, and 12 triggers a unit for 10 to 11 and
                    // opens a new range. Id 13 then joins that range, and the final unit covers 12
                    // to 13.
                    while (allDocsIterator.hasNext())
                    {
                        doc = (Document)allDocsIterator.next();

                        /* If the subcollection size is exceeded OR
                         * subcollection document-count exceeded AND
                         * there are more documents in the subcollection...
                         */
                        if ((allDocsIterator.hasNext()) &&
                            (subColldocCount >= subCollCount ||
                             totalKBytes + doc.getDocSizeK() >= subCollSize))
                        {
                            /* ...create a new work unit from the
                             * previous document range
                             */

                            /* Does the info need to go on this work unit? */
                            if (workUnits.size() == 0 &&
                                info.processDeletedDocuments)
                            {
                                workUnit = new WorkUnit(info.processNewDocuments,
                                                        begid,
                                                        endid,
                                                        info.processDeletedDocuments,
                                                        info.deletedDocCount,
                                                        info.isFullTask);
                            }
                            else
                            {
                                workUnit = new WorkUnit(info.processNewDocuments,
                                                        begid,
                                                        endid,
                                                        false,
                                                        0,
                                                        info.isFullTask);
                            }


                            workUnits.put(workUnit.getWorkUnitId(), workUnit);

                            // The new range starts one past the previous end, and the document
                            // that caused the split is counted as its first member, with its size.
                            begid = endid + 1;
                            endid = begid;

                            totalKBytes         = doc.getDocSizeK();
                            subColldocCount     = 1;
                        }

                        /* No, add this document to subcollection.
                         * indicates that we need to make the final work unit.
                         */
                        else
                        {
                            // Marks an open range so that the code after the loop still emits it
                            // as a unit.
                            hasPendingInfo = true;
                            totalKBytes += doc.getDocSizeK();
                            subColldocCount++;

                            /* If this is last document, use the upper end of
                             * the document range; else, use this doc's id
                             */
                            if (!allDocsIterator.hasNext())
                            {
                                // The last range stretches to the overall end id from info rather
                                // than to this document's own id.
                                endid = info.endDocId;
                            }

                            else
                            {
                                endid = doc.getDocId();
                            }
                        }
                    }

                    /* There is a pending number of documents to be added to
                     * a work unit. Construct a work unit.
                     */
                    if (hasPendingInfo)
                    {
                        /* Does the info need to go on this work unit? */
                        if (workUnits.size() == 0 &&
                            info.processDeletedDocuments)
                        {
                            workUnit = new WorkUnit(info.processNewDocuments,
                                                    begid,
                                                    endid,
                                                    info.processDeletedDocuments,
                                                    info.deletedDocCount,
                                                    info.isFullTask);
                        }
                        else
                        {
                            workUnit = new WorkUnit(info.processNewDocuments,
                                                    begid,
                                                    endid,
                                                    false,
                                                    0,
                                                    info.isFullTask);
                        }

                        workUnits.put(workUnit.getWorkUnitId(), workUnit);
                    }
                }

                /* There's been no new documents */
                else
                {
                    /* But there have been deleted documents */
                    if (info.processDeletedDocuments)
                    {
                        // Deletions only: one unit with no new-document range (-1 to -1) carries
                        // the deleted count.
                        Execution.context().log().event(4,
                               "SUBTASK_MANAGER_ONLY_DELETED_DOCS_CASE",
                               collectionName);
                        workUnit = new WorkUnit(false,
                                                -1,
                                                -1,
                                                info.processDeletedDocuments,
                                                info.deletedDocCount,
                                                false);
                        workUnits.put(workUnit.getWorkUnitId(), workUnit);
                    }

                    /* Otherwise, can just assign entire range of document ids */
                    else
                    {
                        /* Does the info need to go on this work unit? */
                        if (workUnits.size() == 0 &&
                            info.processDeletedDocuments)
                        {
                            workUnit = new WorkUnit(info.processNewDocuments,
                                                    begid,
                                                    endid,
                                                    info.processDeletedDocuments,
                                                    info.deletedDocCount,
                                                    false);
                        }
                        else
                        {
                            // When the runner reports neither documents nor deletions, a single
                            // unit covers the runner's whole begin-to-end range with no split.
                            workUnit = new WorkUnit(info.processNewDocuments,
                                                    begid,
                                                    endid,
                                                    false,
                                                    0,
                                                    false);
                        }

                        workUnits.put(workUnit.getWorkUnitId(), workUnit);
                    }
                }

                // Every expansion path above has added at least one unit by this point, since the
                // last document always leaves a pending range.
                initialized = true;
            }
        }

        /* Non-subcollection tasks ALWAYS have a single work unit */
        else
        {
            // Plain tasks get one default unit for the whole run.
            initialized = true;
            WorkUnit workUnit = new WorkUnit();

            workUnits.put(workUnit.getWorkUnitId(), workUnit);
        }
    }


    public synchronized Class getTaskClass()
    {
        return(taskDefinition.getTaskClass());
    }


    public synchronized boolean needsCollection()
    {
        return(taskDefinition.needsCollection());
    }


    public synchronized String getName()
    {
        return(taskDefinition.getName());
    }

    public synchronized boolean resetOnFail()
    {
        return(taskDefinition.resetOnFail());
    }


    /* For debugging purpose, so looks nicer */
    public synchronized String getFullName()
    {
        // Example: a task named X that needs collection docs gives X[docs]; a task without a
        // collection shows the name alone.
        if (needsCollection())
        {
            return(getName() + "[" + collectionName + "]");
        }

        else
        {
            return(getName());
        }
    }


    public synchronized String getShortName()
    {
        return(taskDefinition.getShortName());
    }

    public synchronized String getDescription()
    {
        return(taskDefinition.getDescription());
    }


    public synchronized boolean isSubcollection()
    {
        return(taskDefinition.isSubcollection());
    }


    public synchronized UUID getTaskId()
    {
        return(taskId);
    }


    /**
     * Returns a copy so callers cannot alter the kept history; an empty history gives the shared
     * immutable empty list.
     */
    public synchronized List getHistoryItems()
    {
        if (historyList.size() > 0)
            return(new ArrayList(historyList));

        else
            return(Collections.EMPTY_LIST);
    }


    /**
     * Records the run just finished at the front of the history, and a run missing either date is
     * skipped. With three entries already kept, the oldest one at index 2 is dropped before the
     * new one goes in at index 0. The list therefore never exceeds MAX_HISTORY_SIZE.
     */
    public synchronized void adjustHistory()
    {
        History history = new History();

        /* Protect against NULL startDate and/or endDate error */
        history.startDate = getStartDate();
        history.endDate = getEndDate();
        if (history.startDate == null ||
            history.endDate  == null)
        {
            return;
        }

        // Counts 1 for tasks bound to a collection and 0 otherwise.
        history.collectionCount = (needsCollection() ? 1 : 0);
        history.docCount        = getDocCount();
        history.warningCount    = getWarningCount();
        history.errorCount      = getErrorCount();
        history.crawlDocSizeK   = getCrawlDocSizeK();
        history.prepDocSizeK    = getPrepDocSizeK();
        history.prepIqxmlSizeK  = getPrepIqxmlSizeK();
        history.indexIqxmlSizeK = getIndexIqxmlSizeK();
        history.elapsedTime     = getElapsedTime();

        if (historyList.size() >= MAX_HISTORY_SIZE)
            historyList.remove(MAX_HISTORY_SIZE - 1);

        historyList.add(0, history);
    }


    /**
     * Returns a new list in map order that holds the same unit objects, so changes to a unit show
     * in the task.
     */
    public synchronized List getWorkUnits()
    {
        List tasks;

        if (workUnits.size() > 0)
        {
            tasks = new ArrayList(workUnits.values());
        }

        else
        {
            tasks = Collections.EMPTY_LIST;
        }

        return(tasks);
    }


    /**
     * An unknown id raises InvalidWorkUnitIdException instead of returning null, so callers such
     * as updateStatus and setWorkClient stop there.
     */
    public synchronized WorkUnit getWorkUnit(UUID workUnitId) throws Exception
    {
        WorkUnit workUnit;

        workUnit = (WorkUnit)(workUnits.get(workUnitId));

        if (workUnit == null)
            throw new InvalidWorkUnitIdException(taskDefinition.getName(),
                                                 workUnitId.toString());

        return(workUnit);
    }


    public synchronized String getCollectionName()
    {
        return(collectionName);
    }

    /* Dynamic data interface */

    public synchronized List getParamList()
    {
        /* Has the parameter list been modified? */
        if (modifiedParams)
            return(paramList);

        /* No, simply return the definition data */
        else
            return(taskDefinition.getParamList());
    }


    /**
     * The first call copies the definition's parameters into a list owned by this task, leaving
     * the definition's list untouched, and every later call appends. getParamList returns that
     * same list rather than a copy, so changes made through it show up here too.
     */
    public synchronized void addParam(String param)
    {
        List taskParamList;

        /* Create dynamic parameter list */
        if (!modifiedParams)
        {
            modifiedParams = true;
            paramList = new ArrayList();
            taskParamList = taskDefinition.getParamList();

            /* Copy over definition parameters */
            if (taskParamList != null && taskParamList.size() > 0)
            {
                paramList.addAll(taskParamList);
            }
        }

        /* Add new parameter */
        paramList.add(param);
    }


    public synchronized JobStatus getOverallStatus()
    {
        return(overallStatus);
    }


    public synchronized boolean isComplete()
    {
        return(isComplete);
    }


    /**
     * Marks the task complete once no non-null unit is incomplete, and stamps completeTime as the
     * end date. A task with no units counts as complete. It is private and unsynchronized, and is
     * called only from synchronized methods.
     */
    private void checkComplete(Date completeTime) throws Exception
    {
        WorkUnit  workUnit;
        boolean   checkComplete;
        Iterator  itWorkUnits;

        // Init function
        workUnit = null;
        checkComplete = true;

        if (isComplete)
            return;

        itWorkUnits = workUnits.values().iterator();

        while (itWorkUnits.hasNext())
        {
            workUnit = (WorkUnit)(itWorkUnits.next());

            if (workUnit == null)
                continue;

            if (!workUnit.isComplete())
            {
                checkComplete = false;
                break;
            }
        }

        if (checkComplete)
        {
            isComplete = true;
            setEndDate(completeTime);
        }
    }


    public synchronized boolean shouldInterrupt()
    {
        return(shouldInterrupt);
    }


    /**
     * Only raises the flag read by shouldInterrupt; nothing here stops running units.
     */
    public synchronized void interrupt()
    {
        shouldInterrupt = true;
    }


    public synchronized boolean hadWarnings()
    {
        return(warningCount > 0);
    }


    public synchronized int getWarningCount()
    {
        return(warningCount);
    }


    public synchronized boolean hadErrors()
    {
        return(errorCount > 0);
    }


    public synchronized int getErrorCount()
    {
        return(errorCount);
    }


    public synchronized Date getStartDate()
    {
        return(startDate);
    }


    /**
     * The first unit to start fixes the task's start date; later starts only update their own
     * unit. The task date is set before the id is checked, so an unknown id still sets it and then
     * throws.
     */
    public synchronized void setStartDate(Date workUnitStartDate,
                                          UUID workUnitId) throws Exception
    {
        WorkUnit workUnit;

        if(startDate == null)
        {
            startDate = workUnitStartDate;
        }

        workUnit = getWorkUnit(workUnitId);

        workUnit.setStartDate(workUnitStartDate);
    }


    public synchronized Date getEndDate()
    {
        return(endDate);
    }


    /**
     * Keeps the first completion time; later calls do nothing.
     */
    private void setEndDate(Date newCompleteDate)
    {
        if(endDate == null)
            endDate = newCompleteDate;
    }


    /**
     * Estimates the time left from the last run's length. Example: a last run of 600000 ms and
     * 200000 ms elapsed now gives 400000. Running past the last length, or having no history,
     * gives -1.
     */
    public synchronized long getTimeRemaining()
    {
        long remaining = -1;
        History history;
        long prevElapsedTime;

        if (historyList.size() > 0)
        {
            history = (History)historyList.get(0);
            prevElapsedTime = history.elapsedTime;

            remaining = prevElapsedTime - getElapsedTime();

            if (remaining < 0)
                remaining = -1;
        }

        return(remaining);
    }


    public synchronized long getElapsedTime()
    {
        return(elapsedTime);
    }


    /**
     * Uses the end date once the task is complete and the given time otherwise. startDate must
     * already have been set through setStartDate, because it is read here.
     */
    private void updateElapsedTime(Date currentTime)
    {
        if (isComplete)
            elapsedTime = (endDate.getTime() - startDate.getTime());
        else
            elapsedTime = (currentTime.getTime() - startDate.getTime());
    }


    public synchronized int getProgress()
    {
        return(overallProgress);
    }


    public synchronized int getDocCount()
    {
        return(docCount);
    }


    public synchronized int getCrawlDocSizeK()
    {
        return(crawlDocSizeK);
    }


    public synchronized int getPrepDocSizeK()
    {
        return(prepDocSizeK);
    }


    public synchronized int getPrepIqxmlSizeK()
    {
        return(prepIqxmlSizeK);
    }


    public synchronized int getIndexIqxmlSizeK()
    {
        return(indexIqxmlSizeK);
    }

    /* subcollection data */

    public synchronized boolean processNewDocuments()
    {
        return(processNewDocuments);
    }

    public synchronized void setProcessNewDocuments(boolean flag)
    {
        processNewDocuments = flag;
    }

    public synchronized boolean processDeletedDocuments()
    {
        return(processDeletedDocuments);
    }

    public synchronized void setProcessDeletedDocuments(boolean flag)
    {
        processDeletedDocuments = flag;
    }

    public synchronized int getOverallBeginDocId()
    {
        return(overallBeginNewDocId);
    }

    public synchronized void setOverallBeginDocId(int begId)
    {
        overallBeginNewDocId = begId;
    }

    public synchronized int getOverallEndDocId()
    {
        return(overallEndNewDocId);
    }

    public synchronized void setOverallEndDocId(int endId)
    {
        overallEndNewDocId = endId;
    }

    public synchronized int getDeletedDocCount()
    {
        return(deletedDocCount);
    }

    public synchronized void setDeletedDocCount(int docCount)
    {
        deletedDocCount = docCount;
    }


    /**
     * Applies one status report for a unit, and throws for an unknown unit id. It returns false
     * when the task is already complete or when the unit rejects the update. On acceptance it
     * rechecks completion, combines the status, updates the elapsed time, logs a completion and
     * folds info's deltas into the task totals.
     */
    public synchronized boolean updateStatus(Job.UpdateInfo info,
                                             Date currentTime,
                                             UUID workUnitId,
                                             JobStatus status,
                                             boolean setPhase,
                                             int incomingWarningCount,
                                             int incomingErrorCount,
                                             int incomingProgressinc,
                                             int incomingDocCount,
                                             int incomingCrawlDocSizeK,
                                             int incomingPrepDocSizeK,
                                             int incomingPrepIqxmlSizeK,
                                             int incomingIndexIqxmlSizeK,
                                             int incomingUpdated,
                                             int incomingAdded,
                                             int incomingModified,
                                             int incomingDeleted) throws Exception
    {
        WorkUnit           workUnit;
        boolean            isTaskSuccess;
        int                originalProgress;
        float              slice;

        /* Init */
        isTaskSuccess = true;

        if (isComplete)
            return(false);

        workUnit = getWorkUnit(workUnitId);

        if (workUnit.updateStatus(info,
                                  currentTime,
                                  status,
                                  setPhase,
                                  incomingProgressinc,
                                  incomingDocCount,
                                  incomingCrawlDocSizeK,
                                  incomingPrepDocSizeK,
                                  incomingPrepIqxmlSizeK,
                                  incomingIndexIqxmlSizeK,
                                  incomingUpdated,
                                  incomingAdded,
                                  incomingModified,
                                  incomingDeleted))
        {
            // Completion is checked first, because the combined status and the elapsed time both
            // read isComplete and the end date that this sets.
            checkComplete(currentTime);
            overallStatus = JobStatus.updateStatus(isComplete(),
                                                   overallStatus,
                                                   status);

            updateElapsedTime(currentTime);

            /* Dump to EventLog the task that finished */
            if (isComplete())
            {
               Execution.context().log().event(4,
                      "SCHEDULER_TASK_COMPLETE",
                      new Object[] {getName(),
                                    getTaskId(),
                                    workUnits.size() + "",
                                    getStartDate(),
                                    getEndDate(),
                                    getTaskEvent()});
            }

            // Totals change only when info is given; with null info only the status, completion
            // and elapsed time move.
            if (info != null)
            {
                if (info.changedDocCount > 0)
                {
                    // Example: docCount at -1 and a delta of 40 gives 40, not 39. Zero or negative
                    // deltas leave the value as it is, so a counter stays -1 until something
                    // positive arrives.
                    if (docCount == -1)
                        docCount = 0;

                    docCount += info.changedDocCount;
                }
                if (info.changedUpdatedDoc > 0)
                {
                    if (updatedDoc == -1)
                        updatedDoc = 0;

                    updatedDoc += info.changedUpdatedDoc;
                }
                if (info.changedAddedDoc > 0)
                {
                    if (addedDoc == -1)
                        addedDoc = 0;

                    addedDoc += info.changedAddedDoc;
                }
                if (info.changedModifiedDoc > 0)
                {
                    if (modifiedDoc == -1)
                        modifiedDoc = 0;

                    modifiedDoc += info.changedModifiedDoc;
                }
                if (info.changedDeletedDoc > 0)
                {
                    if (deletedDoc == -1)
                        deletedDoc = 0;

                    deletedDoc += info.changedDeletedDoc;
                }
                if (info.changedCrawlDocSizeK > 0)
                {
                    if (crawlDocSizeK == -1)
                        crawlDocSizeK = 0;

                    crawlDocSizeK += info.changedCrawlDocSizeK;
                }
                if (info.changedPrepDocSizeK > 0)
                {
                    if (prepDocSizeK == -1)
                        prepDocSizeK = 0;

                    prepDocSizeK += info.changedPrepDocSizeK;
                }
                if (info.changedPrepIqxmlSizeK > 0)
                {
                    if (prepIqxmlSizeK == -1)
                        prepIqxmlSizeK = 0;

                    prepIqxmlSizeK += info.changedPrepIqxmlSizeK;
                }
                if (info.changedIndexIqxmlSizeK > 0)
                {
                    if (indexIqxmlSizeK == -1)
                        indexIqxmlSizeK = 0;

                    indexIqxmlSizeK += info.changedIndexIqxmlSizeK;
                }
                // Warnings and errors arrive as running totals. Example: with 2 kept and 5
                // reported, changedWarningCount becomes 3 and the total becomes 5; a report of 0
                // changes nothing.
                if (incomingWarningCount > 0)
                {
                    info.changedWarningCount = incomingWarningCount -
                                               warningCount;

                    warningCount = incomingWarningCount;
                }
                if (incomingErrorCount > 0)
                {
                    info.changedErrorCount = incomingErrorCount - errorCount;
                    errorCount += info.changedErrorCount;
                }

                /* Update the overall progress (Job progress). It is the
                 * original progress (before update) plus the slice
                 * contribution of the work unit change
                 */
                if (info.changedProgress > 0)
                {
                    // Each unit owns an equal share of 100. Example: 4 units give a slice of 25,
                    // so a unit advancing by 50 adds 12 (12.5 truncated), and info.changedProgress
                    // is rewritten to that 12.
                    originalProgress = overallProgress;
                    slice = 100.0F / (float)workUnits.size();

                    overallProgress += (int)(info.changedProgress * slice / 100.0);
                    info.changedProgress = overallProgress - originalProgress;
                }

                // Completion sets 100 whatever truncation lost; for example, three units each
                // adding 100 would otherwise reach only 99.
                if (isComplete())
                    overallProgress = 100;
            }
        }

        else
        {
            isTaskSuccess = false;
        }

        return(isTaskSuccess);
    }


    /**
     * Finds an unfinished, unassigned unit for a work client. If one exists, it fills taskInfo
     * with a pseudo task for that unit plus the task and unit ids; otherwise taskInfo is left
     * untouched. It does not assign the unit, which setWorkClient does.
     */
    public synchronized void getNextWorkUnit(TaskInfo taskInfo,
                            WorkClientDefinition workClientDefinition) throws Exception
    {
        Iterator  itWorkUnits;
        WorkUnit  workUnit;
        UUID      nextId;

        /* Initialize */
        workUnit = null;
        nextId = null;

        // A finished, failed or succeeded task offers no work.
        if (isComplete() || getOverallStatus().isFailed() || getOverallStatus().isSuccess())
        {
            return;
        }

        /* Initialize task on the fly */
        initialize(subcollCount, subcollSize, true, 1);

        // The call above builds the units on first demand from the stored subcollection limits;
        // startMode 1 avoids the resume shortcut used for 3.
        itWorkUnits = workUnits.values().iterator();

        while (itWorkUnits.hasNext())
        {
            workUnit = (WorkUnit)(itWorkUnits.next());

            /* If this work unit object is null... */
            if (workUnit == null)
            {
                continue;
            }

            /* A work unit that is NOT complete and still assigned to this
             * work client means the work client is busy.
             */
            if (!workUnit.isComplete() &&
                 workUnit.isAssigned())
            {
                // A client still holding an unfinished unit of this task is refused with an
                // exception. This happens only if that unit is met before a free one, since the
                // scan stops at the first free unit.
                if (workUnit.getWorkClientName().equals(workClientDefinition.getName()))
                {
                    Execution.context().log().event(LOG_FATAL, "SCHEDULER_WORKUNIT_DETAILS",
                            workUnit);
                    Execution.context().log().event(LOG_FATAL,
                            "SCHEDULER_MARKED_WC_BUSY",
                            workClientDefinition.getName(),
                            getName());
                    throw new Exception("WORKCLIENT_MARKED_AS_BUSY");
                }
            }

            else if (!workUnit.isComplete() &&
                     !workUnit.isAssigned())
            {
             /* We found an available work unit! */
                nextId = workUnit.getWorkUnitId();
                break;
            }
        }

        if (nextId != null)
        {
            /* Create 'pseudo' task */
            taskInfo.pseudoTask = new Task(this, workUnit, workClientDefinition);
            // The pseudo task is built from the chosen unit while this task's lock is held.
            taskInfo.taskId     = getTaskId();
            taskInfo.workUnitId = nextId;
        }
    }


    /**
     * Lists the client name of each unit whose name is non-empty, in map order, with one entry per
     * unit, so a client can appear more than once. A complete task gives an empty list.
     */
    public synchronized List getWorkClients()
    {
        List   allClients;
        String workClientName;

        WorkUnit  workUnit;
        Iterator  itWorkUnits;

        /* Initialize */
        workUnit = null;

        if(isComplete)
        {
            return(Collections.EMPTY_LIST);
        }

        allClients = new ArrayList();

        itWorkUnits = workUnits.values().iterator();

        while (itWorkUnits.hasNext())
        {
            workUnit = (WorkUnit)(itWorkUnits.next());

            if (workUnit == null)
                continue;

            workClientName = workUnit.getWorkClientName();

            if (workClientName != null && workClientName.length() > 0 )
            {
                allClients.add(workClientName);
            }
        }

        return(allClients);
    }


    public synchronized void setWorkClient(UUID workUnitId,
                                           WorkClientDefinition workClientDefinition) throws Exception
    {
        WorkUnit  workUnit;

        /* Initialize */
        workUnit = getWorkUnit(workUnitId);

        // Records the client on the unit; an unknown id throws before anything changes.
        workUnit.assign(workClientDefinition);
    }


    public synchronized EventInstance getTaskEvent()
    {
        return(taskEvent);
    }


    public synchronized void setTaskEvent(EventInstance event)
    {
        taskEvent = event;
    }


    /**
     * Fails a running task, and leaves a complete task alone. Otherwise the interrupt flag is
     * raised first, so even a NONE or PENDING task, which returns just after, is flagged to stop.
     */
    public synchronized void forceFailure() throws Exception
    {
        WorkUnit  workUnit;
        Iterator  itWorkUnits;
        Date      currentTime;

        currentTime = new Date();

        if (isComplete)
        {
            return;
        }

        interrupt();

        /* No op if task is still in NONE status (not passed initialize
         * stage). Note: if any of the work unit is in PENDING state,
         * the task is in PENDING state.
         */
        if (overallStatus.isNone() || overallStatus.isPending())
        {
            return;
        }

        // Each unfinished unit is forced to FAIL and unassigned. Passing null info and calling the
        // unit directly leaves this task's totals and progress untouched.
        itWorkUnits = workUnits.values().iterator();

        while (itWorkUnits.hasNext())
        {
            workUnit = (WorkUnit)(itWorkUnits.next());

            if (!workUnit.isComplete())
            {
                workUnit.updateStatus(null,
                                      currentTime,
                                      JobStatus.FAIL,
                                      true,
                                      0,
                                      100,
                                      0, 0, 0, 0, 0, 0, 0, 0);

                /* Unassign the work unit. The work unit won't submit any
                 * status update anyway to have a workclient assigned
                 */
                workUnit.assign(null);
            }
        }

        // checkComplete then marks the task done if the units now report complete; the combined
        // status takes FAIL either way.
        checkComplete(currentTime);
        overallStatus = JobStatus.updateStatus(true,
                                               overallStatus,
                                               JobStatus.FAIL);
    }


    /**
     * A subcollection task with no units yet counts as having work, since its units are built only
     * when getNextWorkUnit runs initialize.
     */
    public synchronized boolean hasAvailableWork()
    {
        WorkUnit  workUnit;
        Iterator  itWorkUnits;

        //Special case: subcollection task with no documents since
        //last fully successful run
        if (isSubcollection() &&
            (workUnits == null ||
             workUnits.size() == 0))
        {
            return true;
        }

        // Otherwise any unfinished, unassigned unit counts, including one left from an interrupted
        // run.
        itWorkUnits = workUnits.values().iterator();

        while (itWorkUnits.hasNext())
        {
            workUnit = (WorkUnit)(itWorkUnits.next());

            /* Case of available task who is not assigned - or resume case
               where a task has been interrupted */
            if (!workUnit.isComplete() &&
                !workUnit.isAssigned())
            {
                return(true);
            }
        }

        return(false);
    }

    /**
     * True if any unit is assigned, whether it is finished or not.
     */
    public synchronized boolean hasAssigned()
    {
        WorkUnit  workUnit;
        Iterator  itWorkUnits;

        itWorkUnits = workUnits.values().iterator();

        while (itWorkUnits.hasNext())
        {
            workUnit = (WorkUnit)(itWorkUnits.next());

            if (workUnit.isAssigned())
            {
                return(true);
            }
        }

        return(false);
    }


    public synchronized void populateDefinition(HashSet defs)
    {
        // Duplicate definitions collapse according to the set's use of the definition's equals and
        // hashCode.
        defs.add(taskDefinition);
    }


    /**
     * Runs a fresh runner instance of the task class in the calling thread, and always runs down
     * the execution context afterwards, even when the runner throws. The task's lock is held for
     * the whole run, so other synchronized calls on this task wait until it ends.
     */
    public synchronized void run(TaskStatus status, String[] args) throws Exception
    {
        ITaskRunner runner;

        try
        {
            runner = (ITaskRunner)getTaskClass().newInstance();

            runner.run(status, args);
        }

        finally
        {
            /* Rundown task */
            Execution.context().rundown();
        }
    }

    /**
     * List form: the arguments become a String array, and the context is run down only for
     * distributed tasks. A TransportException from that rundown is printed to standard error and
     * not rethrown.
     */
    public synchronized void run(TaskStatus status, List argList, boolean distributedTask) throws Exception
    {
        ITaskRunner runner;

        String[] args = (String[])(argList.toArray(new String[0]));

        try
        {
            runner = (ITaskRunner)getTaskClass().newInstance();

            runner.run(status, args);
        }

        finally
        {
            if(distributedTask)
            {
                try
                {
                    /* Rundown task */
                    Execution.context().rundown();
                }

                catch (TransportException ex)
                {
                    System.err.println("Excecution.rundown failed. Cause: " +
                                        RenreviaException.printLogString(ex));
                }
            }
        }
    }


    /**
     * Scans the parameters for -f or --full and takes the first later true or false as the answer,
     * skipping any other value in between. Example: [docs, -f, true] gives true, while -f with
     * neither value after it, or no option at all, gives false.
     */
    private boolean isFullTask()
    {
        List params;
        boolean isFull = false;
        boolean fullOption = false;

        params = getParamList();
        Iterator itParams = params.iterator();

        while (itParams.hasNext()) {
        	String param = (String)itParams.next();
            if (param.equals("-f") ||
                param.equals("--full")) {
                fullOption = true;
                continue;
            }

            if (fullOption && param.equals("true")) {
                isFull = true;
                break;
            }
            else if (fullOption && param.equals("false")) {
                isFull = false;
                break;
            }
        }

        return(isFull);
    }


    /**
     * Creates a TaskInfo Object.
     *
     * @return a new TaskInfo
     */
    public synchronized TaskInfo newInfo() {
        return(new TaskInfo());
    }


    /**
     * Holder that getNextWorkUnit fills with the chosen unit; as an inner class, each instance is
     * tied to the task that created it.
     */
    public class TaskInfo
    {
        public UUID taskSummaryId;
        public UUID jobId;
        public UUID taskId;
        public UUID workUnitId;
        public Task originalTask;
        public Task pseudoTask;


        /**
         * Shows the default object text followed by the pseudo task and the original task.
         */
        public String toString()
        {
            StringBuffer buf;

            buf = new StringBuffer(super.toString());
            buf.append("(");
            buf.append(pseudoTask);
            buf.append(" -> ");
            buf.append(originalTask);
            buf.append(")");

            return(buf.toString());
        }
    }


    /**
     * Filled by the subcollection runner during initialize; the elements of allDocs are read as
     * Document objects and split into unit ranges.
     */
    public class SubCollectionInfo
    {
        public Collection                 allDocs;
        public boolean                    processNewDocuments;
        public int                        beginDocId;
        public int                        endDocId;
        public boolean                    processDeletedDocuments;
        public int                        deletedDocCount;
        public boolean                    isFullTask;
    }

    public synchronized int getAddedDoc()
    {
        return(addedDoc);
    }

    public synchronized int getDeletedDoc()
    {
        return(deletedDoc);
    }

    public synchronized int getModifiedDoc()
    {
        return(modifiedDoc);
    }

    public synchronized int getUpdatedDoc()
    {
        return(updatedDoc);
    }


    /**
     * Compares task ids only, so a pseudo task equals the task it came from.
     */
    public synchronized boolean equals(Object other)
    {
        Task otherTask;

        otherTask = (Task)other;
        return(getTaskId().equals(otherTask.getTaskId()));
    }


    /**
     * Example: a task named X on collection docs shows the default object text followed by
     * (X/docs). It is not synchronized.
     */
    public String toString()
    {
        StringBuffer buf;

        buf = new StringBuffer(super.toString());
        buf.append("(");
        buf.append(taskDefinition.getName());
        buf.append("/");
        buf.append(collectionName);
        buf.append(")");

        return(buf.toString());
    }
}
