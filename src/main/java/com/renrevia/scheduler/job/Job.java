/*
 * Tracks one scheduled crawler job across its runs: it holds the job definition, an ordered list
 * of per-task TaskSummary objects, rolled-up counters and dates, and a short history of earlier
 * runs. A run begins with start(), which snapshots the finished run into history, resets counters
 * according to the start mode, and builds or reinitializes the task summaries. Work clients then
 * pull work through getNextTask(), which respects task order and dependencies, and report back
 * through updateStatus(), which hands the report to the matching TaskSummary and folds the
 * returned deltas into the job's totals and progress. calculateNextStartDate() derives
 * scheduledStartDate from the definition's recurrence, and updateFromConfiguration() swaps in a
 * newer definition. Most public methods synchronize on the Job instance, and every private helper
 * is reached only from one of them, so one monitor guards the lists and counters.
 */
package com.renrevia.scheduler.job;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.content.CollectionConfig;
import com.renrevia.content.CollectionUtils;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.scheduler.DayOfMonth;
import com.renrevia.scheduler.DayOfWeek;
import com.renrevia.scheduler.Month;
import com.renrevia.scheduler.RecurringType;
import com.renrevia.scheduler.workclient.WorkClientDefinition;
import com.renrevia.util.mail.EmailGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Directs the crawler agent. Contains the tasks (sources and collections) that
 * are to be processed.
 */
public class Job implements Serializable, ILogConstants {
    /**
     * Stream serial ID
     */
    private static final long serialVersionUID = 8100L;
    /**
     * Config key under which updateFromConfiguration looks up the current JobDefinition, using the
     * job name as the second lookup argument.
     */
    private static final Key JOB_KEY = new Key("job-definition[]");
    // TODO Make this configurable
    private static final int MAX_HISTORY_SIZE = 3;
    /**
     * Shared ordering for task definitions; initialize sorts with it, and that order becomes the
     * order in which getNextTask and satisfiesDependencies walk the task summaries.
     */
    private static final transient TaskDefinitionComparator comparator = new TaskDefinitionComparator();
    // Job start modes
    public static final int START_FULL = 1;
    /**
     * START_FAIL reruns only the task summaries that are not complete, and keeps the totals of the
     * previous run, but only when that run failed or was interrupted.
     */
    public static final int START_FAIL = 2;
    /**
     * START_CONTINUE leaves the task summaries and collection count exactly as they are;
     * initialize returns as soon as it has marked the job pending.
     */
    public static final int START_CONTINUE = 3;
    
    static {new String("$Id: Job.java 42649 2012-06-18 16:26:55Z builder@host.example $");}
    // Configuration object. Set when the job is loaded or updated from config.
    private transient JobDefinition jobDefinition;
    /**
     * Copied once from the definition and not refreshed by updateFromConfiguration, so it stays
     * the key used for config lookups and log events.
     */
    private String jobName;
    /**
     * Drawn from the execution context when the Job object is built, so it stays the same across
     * every run of this instance.
     */
    private UUID jobId;
    /**
     * History entries, newest at index 0, held to at most MAX_HISTORY_SIZE by adjustHistory.
     */
    private List historyList;
    /**
     * Event whose status instances are counted by updateInternalStatusCounts; reset clears it for
     * each new run.
     */
    private EventInstance jobEvent;
    // Transient elements that may change during scheduler lifecycle.
    private List archivedTaskSummaryList; // archived TaskSummary list
    /**
     * Task summaries keyed by task definition name, so a task keeps one TaskSummary object across
     * runs; the archived list holds every summary ever created, including tasks no longer in the
     * job, and is what reset walks.
     */
    private HashMap archivedTaskSummaryMap; // TaskSummary map, keyed by task name
    /**
     * Summaries of the current run only, in comparator order; this order drives task assignment,
     * dependency checks and progress slices.
     */
    private List taskSummaryList; // TaskSummary list
    /**
     * Lookup by TaskSummary id for the current run; updateStatus and the task event accessors fail
     * with InvalidTaskIdException when an id is not here.
     */
    private HashMap taskSummaryMap; // maps task summary ids to TaskSummaries
    /**
     * The modified collection and task lists are overrides that initialize uses in place of the
     * configuration; outside test mode they are dropped after one fresh run.
     */
    private boolean hasModifiedCollections; // set to true when specific collecions are defined
    private List modifiedCollectionList; // for test mode
    private boolean hasModifiedTasks; // set to true when specific tasks are assigned
    private List modifiedTaskList; // for test mode
    private boolean isTestMode; // normal mode is false
    /**
     * Created only by the test-mode constructor; updateStatus and checkComplete guard against it
     * being null, while testResultsIterator uses it directly.
     */
    private TestModeResults testModeResults; // value that tracks test results details
    private boolean isHiddenJob; // info from configuration
    // Transient job run information. Not rolled over.
    private JobDisposition currentDisposition; // current job disposition
    /**
     * Combined by JobStatus.updateStatus from each task's reported status.
     */
    private JobStatus overallStatus; // The rolled up status of all tasks
    private boolean handled;
    /**
     * Set once every current task summary is complete, or by interrupt when nothing is assigned;
     * once set, updateStatus ignores further reports.
     */
    private boolean isComplete; // Whether all tasks are complete
    private boolean shouldInterrupt; // If job should be interuppted
    private boolean forceFail; // If job should be failed
    /**
     * The internal counts come from the status instances of jobEvent, not from tasks; they are
     * rebuilt in updateInternalStatusCounts.
     */
    private int internalInfoCount; // info and warning counts
    private int internalWarningCount;
    private int internalReviewCount;
    private int internalErrorCount;
    /**
     * The task totals grow by the deltas that the task summaries report through UpdateInfo in
     * updateStatus, and reset rebuilds them for a fail restart.
     */
    private int taskWarningCount; // warning count from tasks
    private int taskErrorCount; // error count across all tasks
    /**
     * Next planned start, written only through calculateNextStartDate or setScheduledStartDate;
     * null means no start is planned.
     */
    private Date scheduledStartDate;
    /**
     * Written only while null (see setStartDate), so the first start of a run sticks until reset
     * clears it.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Milliseconds; recomputed on each changed status update and copied into history.
     */
    private long elapsedTime;
    // Last updated values.
    private UUID taskSummaryIdMarker; // used for tracking sudden change task list 
    /**
     * Stays -1 while unknown, and also when a run has no collections.
     */
    private int collectionCount;
    private int overallProgress;
    /**
     * Like the size fields below, -1 means nothing reported yet; updateStatus turns -1 into 0
     * before adding the first delta.
     */
    private int docCount; // TODO: Think about changing name to prepDocCount
    /**
     * The size totals are all in kilobyte units, as the K suffix in the field names and in
     * TaskSummary getters shows.
     */
    private int crawlDocSizeK;
    private int prepDocSizeK;
    private int prepIqxmlSizeK;
    private int indexIqxmlSizeK;
    /**
     * A flag that only isEdited and setEdited touch in this class.
     */
    private boolean edited;

    public synchronized boolean isEdited() {
        return edited;
    }
    
    public synchronized void setEdited(boolean edited) {
        this.edited = edited;
    }

    /**
     * Constructor used for test mode functionality.
     * 
     * @param jobDefinition the configured job
     * @param collectionName the collection being tested
     */
    public Job(JobDefinition jobDefinition, boolean test, String collectionName) {
        // Runs the full constructor first, including the first schedule calculation, while
        // isTestMode is still false.
        this(jobDefinition);

        this.isTestMode = test;
        // Only this constructor creates test results, so only test jobs collect test details.
        this.testModeResults = new TestModeResults();
        
        // Modify the the job to contain only the collection being tested.
        this.hasModifiedCollections = true;
        // A one-element list; getTestCollection reads index 0 of it.
        List collections = new ArrayList();
        collections.add(collectionName);
        
        // With isTestMode set, initialize never clears this override, so every run of a test job
        // covers just this collection.
        setModifiedCollections(collections);
    }

    /**
     * The definition must be non-null, since its name and settings are read at once.
     */
    public Job(JobDefinition jobDefinition) {
        this.jobDefinition = jobDefinition;
        this.jobName = jobDefinition.getName();

        // A fresh id per Job object keeps two instances of the same named job apart in logs and
        // lookups.
        this.jobId = Execution.context().uuids().getUUID(); // use the uuid to distinguish between jobs
        
        this.historyList = new ArrayList();
        this.jobEvent = null;

        this.archivedTaskSummaryList = new ArrayList();
        this.archivedTaskSummaryMap = new HashMap();
        
        this.taskSummaryList = new ArrayList();
        this.taskSummaryMap = new HashMap();
        
        this.hasModifiedCollections = false;
        // The shared immutable empty list marks "no override"; setModifiedCollections and
        // setModifiedTasks replace it instead of adding to it.
        this.modifiedCollectionList = Collections.EMPTY_LIST;
        this.hasModifiedTasks = false;
        this.modifiedTaskList = Collections.EMPTY_LIST;
        this.isTestMode = false;
        this.testModeResults = null;
        this.isHiddenJob = jobDefinition.isHiddenJob();

        // Must be set before the schedule calculation at the end, which returns early for some
        // dispositions and for a null one.
        this.currentDisposition = getConfiguredJobDisposition();
        
        this.overallStatus = JobStatus.NONE;
        this.handled = false;
        this.isComplete = false;
        this.shouldInterrupt = false;
        this.forceFail = false;
        
        this.internalWarningCount = 0;
        this.internalReviewCount = 0;
        this.internalErrorCount = 0;
        this.taskWarningCount = 0;
        this.taskErrorCount = 0;
        
        this.scheduledStartDate = null;
        this.startDate = null;
        this.endDate = null;
        this.elapsedTime = 0;
        this.taskSummaryIdMarker = null;
        // -1 sentinels distinguish "never reported" from a real zero for display and history.
        this.collectionCount = -1;
        this.overallProgress = 0;
        this.docCount = -1;
        this.crawlDocSizeK = -1;
        this.prepDocSizeK = -1;
        this.prepIqxmlSizeK = -1;
        this.indexIqxmlSizeK = -1;

        // Schedule for first execution.
        calculateNextStartDate(new Date(), jobDefinition.getConfiguredStartDate(), null);
    }

    // TODO: Review this so that only one task summary object is created for a task of a job
    public synchronized void reset(final int startMode) {
        // Resets every archived summary, including tasks dropped from the job, not just those in
        // the current run list.
        Iterator itTaskSummaries = this.archivedTaskSummaryList.iterator();
        while (itTaskSummaries.hasNext()) {
            TaskSummary taskSummary = (TaskSummary) itTaskSummaries.next();
            taskSummary.reset(startMode);
        }

        // A full start wipes all totals back to the never-reported sentinels.
        if (startMode == START_FULL) {
            this.collectionCount = -1;
            this.overallProgress = 0;
            this.internalWarningCount = 0;
            this.internalReviewCount = 0;
            this.internalErrorCount = 0;
            this.taskWarningCount = 0;
            this.taskErrorCount = 0;
            this.docCount = -1;
            this.crawlDocSizeK = -1;
            this.prepDocSizeK = -1;
            this.prepIqxmlSizeK = -1;
            this.indexIqxmlSizeK = -1;
        } else if (startMode == START_FAIL) {
            // A fail restart of a run that neither failed nor was interrupted returns before the
            // shared reset below, so flags, dates and the event stay as they were; start() still
            // goes on to initialize and mark the job running.
            if (!this.overallStatus.isFailed() && !this.overallStatus.isInterrupted()) {
                // Do not reset if the overall status is not a failure.
                return;
            }
            
            // Zeroed rather than set to -1 because the loop further down adds the previous task
            // summary totals onto these fields.
            this.internalWarningCount = 0;
            this.internalReviewCount = 0;
            this.internalErrorCount = 0;
            this.taskWarningCount = 0;
            this.taskErrorCount = 0;
            this.docCount = 0;
            this.crawlDocSizeK = 0;
            this.prepDocSizeK = 0;
            this.prepIqxmlSizeK = 0;
            this.indexIqxmlSizeK = 0;
            this.overallProgress = 0;
            
        } 

        // Reached by full starts, continue starts, and fail restarts of a failed or interrupted
        // run.
        this.overallStatus = JobStatus.PENDING;
        this.handled = false;
        this.isComplete = false;
        this.shouldInterrupt = false;
        this.forceFail = false;
        
        this.startDate = null;
        this.endDate = null;
        this.elapsedTime = 0;
        this.taskSummaryIdMarker = null;
        // With no job event, updateInternalStatusCounts leaves the internal counts as they are
        // until a new event is set.
        setJobEvent(null);

        // Roll up task warning and task error counts from previous values.
        if (startMode == START_FAIL) {
            // For a fail restart, the totals are rebuilt from the summaries so work done by tasks
            // that already completed stays counted; progress becomes the mean, e.g. summaries at
            // 100, 100 and 40 give 240 / 3 = 80.
            itTaskSummaries = this.taskSummaryList.iterator();
            while (itTaskSummaries.hasNext()) {
                TaskSummary taskSummary = (TaskSummary) itTaskSummaries.next();

                this.taskWarningCount += taskSummary.getWarningCount();
                this.taskErrorCount += taskSummary.getErrorCount();
                this.docCount += taskSummary.getDocCount();
                this.crawlDocSizeK += taskSummary.getCrawlDocSizeK();;
                this.prepDocSizeK += taskSummary.getPrepDocSizeK();
                this.prepIqxmlSizeK += taskSummary.getPrepIqxmlSizeK();
                this.indexIqxmlSizeK += taskSummary.getIndexIqxmlSizeK();
                this.overallProgress += taskSummary.getProgress();
            }
            
            if (this.taskSummaryList.size() > 0) {
                this.overallProgress /= this.taskSummaryList.size();
            }
        }
    }

    /**
     * Sets the job pending; start() replaces that with running right after this returns.
     */
    private void initialize(int startMode, int subcollCount, int subcollSize) throws Exception {
        this.overallStatus = JobStatus.PENDING;

        if (startMode == START_CONTINUE) {
            // Nothing to do.
            return;
        }

        // Get collection names.
        final List collectionNames;
        // An override from setModifiedCollections or the test constructor wins over the configured
        // collections.
        if (this.hasModifiedCollections) {
            collectionNames = this.modifiedCollectionList;
        } else {
            collectionNames = getConfiguredCollections();
        }
        
        // Only incomplete summaries are reinitialized with the current collection names; complete
        // ones keep their results, and the id map stays as it was, so reports for the old ids
        // still resolve.
        if (startMode == START_FAIL) {
            Iterator itTaskSumamries = this.taskSummaryList.iterator();
            while (itTaskSumamries.hasNext()) {
                TaskSummary taskSummary = (TaskSummary) itTaskSumamries.next();
                if (!taskSummary.isComplete()) {
                    taskSummary.initialize(collectionNames, subcollCount, subcollSize, startMode);
                }
            }
            
        } else {
            // Running a new job.
            this.taskSummaryList.clear();
            this.taskSummaryMap.clear();
    
            // Determine task names.
            List taskDefinitions; 
            // A modified task list is sorted in place below, so the caller's list is reordered;
            // the configured list is copied first to leave the definition's order untouched.
            if (this.hasModifiedTasks) {
                taskDefinitions = this.modifiedTaskList;
            } else {
                // Create a local list so that the configured list is not changed.
                taskDefinitions = new ArrayList(jobDefinition.getTaskList());
            }
    
            // TODO: Try to move this to loading config elements.
            // TODO: See TaskListDialog and somehow override function for the
            //       base comparator class.
            Collections.sort(taskDefinitions, comparator);
    
            // An empty collection list is stored as -1, the same value as "not yet initialized".
            this.collectionCount = collectionNames.size();
            if (this.collectionCount == 0) {
                // TODO: just set to this.collectionCount = collectionNames.size()
                //       when progress is calculated properly
                this.collectionCount = -1;
            }

            // Create TaskSummary objects for each configured task.
            Iterator itTaskDefinitions = taskDefinitions.iterator();
            while (itTaskDefinitions.hasNext()) {
                TaskDefinition taskDefinition = (TaskDefinition) itTaskDefinitions.next();

                // Reuses the summary created for this task name in an earlier run, so its own
                // history survives; new names get a summary that is archived for later runs.
                TaskSummary taskSummary = (TaskSummary) this.archivedTaskSummaryMap.get(taskDefinition.getName());
                if (taskSummary == null) {
                    taskSummary = new TaskSummary(taskDefinition);
                    this.archivedTaskSummaryMap.put(taskDefinition.getName(), taskSummary);
                    this.archivedTaskSummaryList.add(taskSummary);
                }

                // The summary is registered under its id only after initialize, and that id is the
                // key updateStatus looks up.
                taskSummary.initialize(collectionNames, subcollCount, subcollSize, startMode);
                this.taskSummaryList.add(taskSummary);
                this.taskSummaryMap.put(taskSummary.getTaskSummaryId(), taskSummary);
            }
            
            // Reset to default values.
            // TODO: If they are modified and have not been run, then the next run
            // will not be modified, and it doesn't reflect the configured values.
            if (!this.isTestMode) {
                // Outside test mode the overrides apply to one fresh run only; the next run goes
                // back to the configuration.
                this.hasModifiedCollections = false;
                this.modifiedCollectionList = Collections.EMPTY_LIST;
                this.hasModifiedTasks = false;
                this.modifiedTaskList = Collections.EMPTY_LIST;
            }
        }
    }


    /**
     * -1 signals that the definition has no maximum delay enabled.
     */
    public synchronized int getMaxDelayMinutes() {
        final int minutes;
        if (jobDefinition.isMaxDelayEnabled()) {
            minutes = jobDefinition.getMaxDelayMinutes();
        } else {
            minutes = -1; 
        }
        
        return minutes;
    }
    
    public synchronized JobTypeEnum getJobType() {
        return this.jobDefinition.getJobType();
    }
    
    public synchronized String getName() {
        return this.jobName;
    }
    
    public synchronized List getConfiguredTasks() {
        return this.jobDefinition.getTaskList();
    }

    public synchronized JobDisposition getConfiguredJobDisposition() {
        return this.jobDefinition.getConfiguredDisposition();
    }
    
    /**
     * With all-collections set, the list comes from CollectionUtils; otherwise it is a new list of
     * the names of the definition's collection configs.
     */
    public synchronized List getConfiguredCollections() {
        List collections = new ArrayList();
        
        if (jobDefinition.isAllCollections()) {
            collections = CollectionUtils.getConfiguredCollections();
        } else {
            Iterator itCollections = jobDefinition.getCollections().iterator();
            while (itCollections.hasNext()) {
                CollectionConfig conf = (CollectionConfig) itCollections.next();
                collections.add(conf.getCollectionName());
            }
        }
        
        return collections;
    }
    
    public synchronized String getTestCollection() {
        String collectionName = "";
        // Empty string outside test mode; in test mode the single collection set by the test
        // constructor.
        if (this.isTestMode) {
            collectionName = (String) this.modifiedCollectionList.get(0);
        }
        return collectionName;
    }
    
    public synchronized boolean isForDevelopmentEnv() {
        return this.jobDefinition.isForDevelopmentEnv();
    }

    public synchronized boolean isForStagingEnv() {
        return this.jobDefinition.isForStagingEnv();
    }

    public synchronized boolean isForProductionEnv() {
        return this.jobDefinition.isForProductionEnv();
    }
    
    public synchronized Date getConfiguredStartDate() {
        return this.jobDefinition.getConfiguredStartDate();
    }

    public synchronized boolean shouldNotifyStart() {
        return this.jobDefinition.shouldNotifyStart();
    }
    
    public synchronized boolean shouldNotifySucess() {
        return this.jobDefinition.shouldNotifySuccess();
    }

    public synchronized boolean shouldNotifyFailure() {
        return this.jobDefinition.shouldNotifyFailure();
    }
    
    public synchronized EmailGroup getEmailGroup() {
        return this.jobDefinition.getNotifyEmailGroup();
    }
    
    public synchronized UUID getJobId() {
        return this.jobId;
    }

    /**
     * Returns a copy so later history changes do not reach the caller, or the immutable empty list
     * when there is no history.
     */
    public synchronized List getHistoryItems() {
        final List list;
        if (this.historyList.size() > 0) {
            list = new ArrayList(this.historyList);
        } else {
            list = Collections.EMPTY_LIST;
        }
        
        return list; 
    }

    /**
     * Snapshots the run that just ended; start() calls it before reset because reset clears the
     * dates and event it reads.
     */
    private void adjustHistory() {
        History history = new History();
        history.startDate = getStartDate();
        history.endDate = getEndDate();
        
        // Skips runs that never started or never got an end date, such as the first run of a new
        // Job.
        if (history.startDate == null || history.endDate == null) {
            // Nothing to do since no values have been initialized.
            return;
        }
        
        history.jobEvent = getJobEvent();
        history.collectionCount = getCollectionCount();
        history.docCount = getDocCount();
        // These getters are synchronized, but the lock is re-entrant so calling them here does not
        // block; getWarningCount also refreshes the internal counts first.
        history.warningCount = getWarningCount();
        history.errorCount = getErrorCount();
        history.crawlDocSizeK = getCrawlDocSizeK();
        history.prepDocSizeK = getPrepDocSizeK();
        history.prepIqxmlSizeK = getPrepIqxmlSizeK();
        history.indexIqxmlSizeK = getIndexIqxmlSizeK();
        history.elapsedTime = getElapsedTime();

       // The list never exceeds MAX_HISTORY_SIZE, so index MAX_HISTORY_SIZE - 1 is the oldest
       // entry; with [c, b, a] full, a is removed and the new entry d gives [d, c, b].
       if (this.historyList.size() >= MAX_HISTORY_SIZE) {
            this.historyList.remove(MAX_HISTORY_SIZE - 1);
        }
            
        this.historyList.add(0, history);
        
        // TODO: Make sure task summary start times are adjusted.
        Iterator itTaskSummaries = this.taskSummaryList.iterator();
        // Each current task summary records its own history as well.
        while (itTaskSummaries.hasNext()) {
            TaskSummary taskSummary = (TaskSummary) itTaskSummaries.next();
             taskSummary.adjustHistory();
        }
        
    }
    
    public synchronized EventInstance getJobEvent() {
        return this.jobEvent;
    }

    public synchronized void setJobEvent(EventInstance event) {
        this.jobEvent = event;
    }

    /**
     * Returns a copy for the caller to iterate without the lock, or the immutable empty list.
     */
    public synchronized List getTaskSummaries() {
        final List taskSummaries;

        if (this.taskSummaryList.size() > 0) {
            taskSummaries = new ArrayList(this.taskSummaryList);
        } else {
            taskSummaries = Collections.EMPTY_LIST;
        }
        
        return taskSummaries;
    }
    
    /**
     * Only summaries of the current run are found; archived ones from earlier runs are not in this
     * map.
     */
    public synchronized TaskSummary getTaskSummary(UUID taskSummaryId) throws Exception {
        TaskSummary taskSummary = (TaskSummary) this.taskSummaryMap.get(taskSummaryId);
        if (taskSummary == null) {
            throw new InvalidTaskIdException(taskSummaryId.toString());
        }

        return taskSummary;
    }
    
    public synchronized boolean isModified() {
        return this.hasModifiedCollections || this.hasModifiedTasks;
    }
    
    /**
     * Stores the caller's list as given; initialize reads it at the next start.
     */
    public synchronized void setModifiedCollections(List collections) {
        this.hasModifiedCollections = true;
        this.modifiedCollectionList = collections;
    }
    
    /**
     * The list is kept as passed and initialize later sorts it in place with the task comparator.
     */
    public synchronized void setModifiedTasks(List tasks) {
        this.hasModifiedTasks = true;
        this.modifiedTaskList = tasks;
    }
    
    public synchronized boolean isTestMode() {
        return this.isTestMode;
    }

    public synchronized boolean isHiddenJob() {
        return this.isHiddenJob;
    }

    public synchronized TestModeResults.TestResultsIterator testResultsIterator() {
        return this.testModeResults.iterator();
    }
    
    /**
     * Null or empty detail lists are ignored, so non-test reports leave the test results alone.
     */
    private void updateTestModeResults(final List testResultsDetails) {
        if (testResultsDetails != null && testResultsDetails.size() > 0) {
            this.testModeResults.updateDetails(testResultsDetails);
        }
    }

    public synchronized JobDisposition getJobDisposition() {
        return this.currentDisposition;
    }

    public synchronized void setJobDisposition(JobDisposition disposition) {
        this.currentDisposition = disposition;
    }
    
    public synchronized JobStatus getOverallStatus() {
        return this.overallStatus;
    }
    
    public synchronized boolean isHandled() {
        return this.handled;
    }
    
    public synchronized void setHandled() {
        this.handled = true;
    }
    
    public synchronized boolean isComplete() {
        // A stopped disposition also counts as complete, even if some task summaries never
        // finished.
        return this.isComplete || this.currentDisposition.isStopped();
    }

    public synchronized boolean isStopped() {
        return this.currentDisposition.isStopped();
    }

    public synchronized boolean isStopping() {
        return this.currentDisposition.isStopping();
    }

    public synchronized boolean isSuccess() {
        return this.currentDisposition.isSuccess();
    }
    
    public synchronized boolean isFailed() {
        return this.currentDisposition.isFailed();
    }
    
    /**
     * Already-complete jobs only mark their test results complete again, which keeps the end date
     * fixed at the first completion.
     */
    private void checkComplete(Date currentTime) throws Exception {
        if (this.isComplete) {
            if (this.testModeResults != null) { this.testModeResults.setComplete(); }
            return;
        }

        boolean checkComplete = true;
        
        // Complete only when every current summary is complete; an empty summary list therefore
        // counts as complete at once.
        Iterator itTaskSummaries = this.taskSummaryList.iterator();
        while (itTaskSummaries.hasNext()) {
            TaskSummary taskSummary = (TaskSummary) itTaskSummaries.next();
            if (!taskSummary.isComplete()) {
                checkComplete = false;
                break;
            }
        }
        
        if (checkComplete) {
            this.isComplete = true;
            // The end date is the time passed in from the report that finished the last task.
            setEndDate(currentTime);
            
            if (this.testModeResults != null) { this.testModeResults.setComplete(); }
        }
    }
    
    public synchronized boolean isForceFailed() {
        return this.forceFail;
    }
    
    public void setForceFailed() {
        this.forceFail = true;
    }
    
    public synchronized boolean shouldInterrupt() {
        return this.shouldInterrupt;
    }
    
    // TODO: Are we even using this? Should we change isComplete based on job disposition
    //       rather than overall status?
    public synchronized void interrupt() {
        // Moves to STOPPING; if no summary has work assigned there is nothing to wait for, so the
        // job becomes STOPPED and complete at once, otherwise completion waits for task reports.
        this.shouldInterrupt = true;
        
        setJobDisposition(JobDisposition.STOPPING);
        
        if (!hasAssigned()) {
            // Then immediately set the status to interrupted.
            setJobDisposition(JobDisposition.STOPPED);
            this.isComplete = true;
        }
    }
    
    public synchronized boolean hadWarnings() {
        return getWarningCount() > 0;
    }
    
    /**
     * Reviews count as warnings; e.g. 2 task warnings, 1 internal warning and 1 review give 4.
     */
    public synchronized int getWarningCount() {
        updateInternalStatusCounts();
        return this.taskWarningCount + this.internalWarningCount + this.internalReviewCount;
    }

    public synchronized int getInternalWarningCount() {
        updateInternalStatusCounts();
        return this.internalWarningCount + this.internalReviewCount;
    }

    public synchronized boolean hadErrors() {
        return getErrorCount() > 0;
    }
    
    public synchronized int getErrorCount() {
        updateInternalStatusCounts();
        return this.taskErrorCount + this.internalErrorCount;
    }

    public synchronized int getInternalErrorCount() {
        updateInternalStatusCounts();
        return this.internalErrorCount;
    }

    /**
     * The counts are rebuilt from scratch whenever the event list holds more entries than the
     * stored warning plus error totals, so each recount reflects the whole list and never adds
     * onto old totals.
     */
    protected synchronized void updateInternalStatusCounts() {
        if (this.jobEvent != null) {
            int totalCount = this.internalWarningCount + this.internalErrorCount;
            List statusEvents = this.jobEvent.getStatusInstances(); 
            if (statusEvents != null && statusEvents.size() > totalCount) {
                // Something changed. Recalculate to avoid jumping over current position in list.
                this.internalInfoCount = 0;
                this.internalWarningCount = 0;
                this.internalReviewCount = 0;
                this.internalErrorCount = 0;
                    
                for (int i = 0; i < statusEvents.size(); i++) {
                    EventInstance eventInstance = (EventInstance) statusEvents.get(i);
                    
                    // Status values: 0 info, 1 warning, 2 review, 4 error
                    int eventStatus = eventInstance.getStatus();
                    // Statuses other than 0, 1, 2 and 4 are not counted anywhere.
                    if (eventStatus == 0) {
                        this.internalInfoCount++;
                    } else if (eventStatus == 1) {
                        this.internalWarningCount++;
                    } else if (eventStatus == 2) {
                        this.internalReviewCount++;
                    } else if (eventStatus == 4) {
                        this.internalErrorCount++;
                    }
                }
            }
        }
    }
    
    /**
     * Null when no job event is set, otherwise the event's status instance list.
     */
    public synchronized List getInternalEvents() {
        List rc = null;
        if (this.jobEvent != null) {
            rc = this.jobEvent.getStatusInstances(); 
        }
        
        return rc;
    }
    
    public synchronized Date getScheduledStartDate() {
        return this.scheduledStartDate;
    }
    
    public synchronized void setScheduledStartDate(Date scheduledStartDate) {
        this.scheduledStartDate = scheduledStartDate;
    }
    
    public synchronized Date getStartDate() {
        return this.startDate;
    }
    
    /**
     * Only the first call of a run takes effect; reset clears the field so the next start can set
     * it.
     */
    public synchronized void setStartDate(Date startDate) {
        if (this.startDate == null) {
            this.startDate = startDate;
        }
    }
    
    public synchronized Date getEndDate() {
        return this.endDate;
    }
    
    /**
     * A null end date is ignored; reset clears the field directly instead.
     */
    public synchronized void setEndDate(Date endDate) {
        if (endDate != null) {
            this.endDate = endDate;
        }
    }
    
    // TODO: Clean up calls to this function and function's below.
    public synchronized long getTimeRemaining() {
        // TODO- do we want to save the total elapsed time for 
        // both of the last two jobs?
        
        long remaining =  -1;
        
        // Estimates time left from the newest history entry, e.g. a previous run of 600000 ms with
        // 250000 ms elapsed leaves 350000; no history, or running past the previous time, gives
        // -1.
        if (this.historyList.size() > 0) {
            History history = (History) this.historyList.get(0);
            long prevElapsedTime = history.elapsedTime;
            
            remaining = prevElapsedTime - getElapsedTime();
            
            if (remaining < 0) {
                remaining = -1;
            }
        }
        
        return remaining;
    }

    public synchronized long getElapsedTime() {
        return this.elapsedTime;
    }
    
    /**
     * Needs startDate set by start(); a complete job uses end minus start, a running one uses the
     * report time minus start.
     */
    private void updateElapsedTime(Date currentTime) {
        if (this.isComplete) {
            this.elapsedTime = this.endDate.getTime() - this.startDate.getTime();  
        } else {
            this.elapsedTime = currentTime.getTime() - this.startDate.getTime();
        }
    }
    
    public synchronized int getCollectionCount() {
        return this.collectionCount;
    }
    
    public synchronized int getProgress() {
        return this.overallProgress;
    }

    public synchronized int getDocCount() {
        return this.docCount;
    }

    public synchronized int getCrawlDocSizeK() {
        return this.crawlDocSizeK;
    }
    
    public synchronized int getPrepDocSizeK() {
        return this.prepDocSizeK;
    }
    
    public synchronized int getPrepIqxmlSizeK() {
        return this.prepIqxmlSizeK;
    }
    
    public synchronized int getIndexIqxmlSizeK() {
        return this.indexIqxmlSizeK;
    }
    
    public synchronized void updateStatus(Date currentTime, 
                                          UUID taskSummaryId, 
                                          UUID taskId, 
                                          UUID workUnitId, 
                                          JobStatus newStatus, 
                                          boolean setComplete, 
                                          int newWarningCount, 
                                          int newErrorCount, 
                                          int newProgress, 
                                          int newDocCount, 
                                          int newCrawlDocSizeK, 
                                          int newPrepDocSizeK, 
                                          int newPrepIqxmlSizeK, 
                                          int newIndexIqxmlSizeK, 
                                          List testModeDetails, 
                                          int newUpdated, 
                                          int newAdded, 
                                          int newModified, 
                                          int newDeleted) throws Exception {
        // Reports that arrive after completion are dropped, so totals freeze at the completing
        // report.
        if (this.isComplete) {
            return;
        }
        
        // The task summary fills this with the amounts its totals changed by, which are added to
        // the job totals below.
        UpdateInfo info = new UpdateInfo();
        TaskSummary taskSummary = null;
        
        // Test details are applied even when the summary reports no change.
        updateTestModeResults(testModeDetails);
        
        // TODO: Figure out if we have to invalidate anything by doing a deep
        //       copy while the task summary is locked.
        taskSummary = getTaskSummary(taskSummaryId);
        // Unknown summary ids throw before anything else changes; a false result skips the whole
        // roll-up.
        boolean changed = taskSummary.updateStatus(info, currentTime, taskId, workUnitId, newStatus, setComplete, newWarningCount, newErrorCount, newProgress, newDocCount, newCrawlDocSizeK, newPrepDocSizeK, newPrepIqxmlSizeK, newIndexIqxmlSizeK, newUpdated, newAdded, newModified, newDeleted);
        
        if (changed) {
            // Completion is checked first so the status roll-up sees it and elapsed time uses the
            // end date.
            checkComplete(currentTime);
            this.overallStatus = JobStatus.updateStatus(isComplete(), this.overallStatus, newStatus);
            updateElapsedTime(currentTime);

            // isComplete() also holds for a stopped disposition, so the completion event can be
            // logged from any changed report while stopped.
            if (isComplete()) {
                // TODO: Add type of job disposition to log message s that we can specify
                //       a specific disposition in queries such as "Completed Successfully"
                Execution.context().log().event(4, "SCHEDULER_JOB_COMPLETE", new Object[] {getName(), getJobId(), ""+this.taskSummaryList.size(), getStartDate(), getEndDate(), getJobEvent()});
            }
            
    
            if (info != null) {
                // Only positive deltas are added; with the marker, if summary A reported 50
                // documents and summary B then reports 20, the count becomes 20, not 70.
                if (info.changedDocCount > 0) {
                    // TODO: If we mark end time in ms, then we will know which task updated with max time
                    if (this.taskSummaryIdMarker == null) {
                        this.taskSummaryIdMarker = taskSummaryId;
                    } else if (!this.taskSummaryIdMarker.equals(taskSummaryId)) {
                        // If the task moves to another task to report changes,
                        // then reset the doc count to prevent a sudden incorrect
                        // jump in count.
                        this.taskSummaryIdMarker = taskSummaryId;
                        this.docCount = 0;
                    }
                    
                    // The -1 sentinel becomes 0 before the first addition, so a first delta of 30
                    // yields 30.
                    if (this.docCount == -1) { this.docCount = 0; }
                    this.docCount += info.changedDocCount;
                }

                if (info.changedCrawlDocSizeK > 0) {
                    if (this.crawlDocSizeK == -1) { this.crawlDocSizeK = 0; }
                    this.crawlDocSizeK += info.changedCrawlDocSizeK;;
                }

                if (info.changedPrepDocSizeK > 0) {
                    if (this.prepDocSizeK == -1) { this.prepDocSizeK = 0; }
                    this.prepDocSizeK += info.changedPrepDocSizeK;
                }

                if (info.changedPrepIqxmlSizeK > 0) {
                    if (this.prepIqxmlSizeK == -1) { this.prepIqxmlSizeK = 0; }
                    this.prepIqxmlSizeK += info.changedPrepIqxmlSizeK;
                }

                if (info.changedIndexIqxmlSizeK > 0) {
                    if (this.indexIqxmlSizeK == -1) { this.indexIqxmlSizeK = 0; }
                    this.indexIqxmlSizeK += info.changedIndexIqxmlSizeK;
                }
                
                // The job total grows by the delta the summary reported, then the UpdateInfo field
                // is overwritten with the new count minus the old total; e.g. total 5, delta 2,
                // new count 3 gives a total of 7 and a field value of -2.
                if (newWarningCount > 0) {
                    int tempChangedWarningCount = info.changedWarningCount;
                    info.changedWarningCount = newWarningCount - this.taskWarningCount;
                    this.taskWarningCount = this.taskWarningCount + tempChangedWarningCount;
                }

                if (newErrorCount > 0) {
                    // The job error total grows by the delta the task summary reported, as with
                    // warnings; the saved copy keeps the overwrite below out of the total.
                    int tempChangedErrorCount = info.changedErrorCount;
                    info.changedErrorCount = newErrorCount - this.taskErrorCount;
                    this.taskErrorCount = this.taskErrorCount + tempChangedErrorCount;
                }

                // Each current summary owns an equal slice of 100 percent; with 4 summaries a
                // 40-point gain adds 10, and a 3-point gain adds 0 because the product is
                // truncated.
                if (info.changedProgress > 0) {
                    float slice = (float) 100 / this.taskSummaryList.size();
                    this.overallProgress = this.overallProgress + (int) ((info.changedProgress * slice) / 100.0);
                }

                // Completion forces 100 so truncated slices never leave a finished job below full
                // progress.
                if (isComplete()) {
                    this.overallProgress = 100;
                }
            }
        }
    }

    // Assigns the next task to the work client.
    public synchronized Task.TaskInfo getNextTask(WorkClientDefinition workClientDefinition) throws Exception {
        // Returns null when nothing can be assigned to this work client now.
        Task.TaskInfo taskInfo = null;
        
        List candidates = null;
        
        Task candidateTask = null;
        Task officialTask = null;
        UUID workUnitId = null;
        
        boolean continueSearch = true;
         
        // Summaries are scanned in comparator order; complete ones are skipped, and the first
        // incomplete failed one stops the scan so later tasks do not start after a failure.
        Iterator itTaskSummaries = this.taskSummaryList.iterator();
        while (itTaskSummaries.hasNext() && continueSearch) {
            TaskSummary taskSummary = (TaskSummary) itTaskSummaries.next();

            if (taskSummary.isComplete()) {
                continue;
            } else if (taskSummary.getOverallStatus().isFailed()) {
                break;
            } 
            
            // TODO: Consider synchronizing on the task summary somehow so that you can trust
            //       that the candidate task found actually will get assigned.
            candidates = taskSummary.getNextTask(workClientDefinition); // Tasks are for the same task definition type and in the same TaskSummary
            
            // A summary with no candidates for this client passes the search on to the next
            // summary.
            if (candidates == null || candidates.size() == 0) {
                continue;
            }
            
            Iterator itCandidates = candidates.iterator();
            while (itCandidates.hasNext()) {
                officialTask = (Task) itCandidates.next();

                // Only a task whose earlier summaries' dependant tasks succeeded can be handed
                // out.
                if (satisfiesDependencies(officialTask)) {
                    taskInfo = officialTask.newInfo();
                    taskInfo.originalTask = officialTask; // TODO: Could we merge originalTask and pseudoTask
                    taskInfo.taskSummaryId = taskSummary.getTaskSummaryId();

                    // getNextWorkUnit fills in the work unit id and pseudoTask; a null pseudoTask
                    // means this candidate had no work unit to give.
                    taskSummary.getNextWorkUnit(taskInfo, officialTask.getTaskId(), workClientDefinition); // Sets the work unit and pseudoTask in task info
                    
                    candidateTask = taskInfo.pseudoTask;
                    if (candidateTask != null) {
                        Date currentTime = new Date();

                        // Set work unit for the current task summary.
                        workUnitId = taskInfo.workUnitId;
                        // The summary, pseudo task and official task all share one start time for
                        // this assignment.
                        taskSummary.setStartDate(currentTime, taskInfo.taskId, taskInfo.workUnitId);
                        
                        // Set work unit, start date and running status for candidate and official tasks. 
                        candidateTask.setWorkClient(workUnitId, workClientDefinition);
                        candidateTask.setStartDate(currentTime, workUnitId);
                        // Both tasks are marked running with zero counts and no UpdateInfo, so
                        // nothing is added to job totals.
                        candidateTask.updateStatus(null, currentTime, workUnitId, JobStatus.RUNNING, false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                        officialTask.updateStatus(null, currentTime, workUnitId, JobStatus.RUNNING, false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                        taskInfo.jobId = getJobId();

                        continueSearch = false;
                        break;
                    }
                    // No work unit for this candidate; try the next one.
                    taskInfo = null;
                } else {
                    // A blocked candidate stops the search from moving to later summaries, but the
                    // inner loop still tries the remaining candidates of this summary.
                    continueSearch = false; // Stop searching further task summaries
                    taskInfo = null;
                }
            }
        }

        return taskInfo;
    }
    
    public synchronized EventInstance getTaskEvent(UUID taskSummaryId, UUID taskId)
        throws Exception {
        TaskSummary taskSummary = getTaskSummary(taskSummaryId);
        return taskSummary.getTaskEvent(taskId);
    }

    public synchronized void setTaskEvent(UUID taskSummaryId, UUID taskId, EventInstance taskEvent)
        throws Exception {
        TaskSummary taskSummary = getTaskSummary(taskSummaryId);
        taskSummary.setTaskEvent(taskId, taskEvent);
    }

    /**
     * True when any current summary has work out with a client; interrupt and isStalled both rely
     * on this.
     */
    public synchronized boolean hasAssigned() {
        Iterator itTaskSummaries = this.taskSummaryList.iterator();
        while (itTaskSummaries.hasNext()) {
            TaskSummary taskSummary = (TaskSummary) itTaskSummaries.next();

            if (taskSummary.hasAssigned()) {
                // We have an assigned item.
                return true; 
            }
        }

        return false;
    }

    public synchronized boolean isStalled() {
        boolean isStalled = false;

        // A complete job whose disposition id is not 0 is never stalled.
        if (this.isComplete && this.currentDisposition.getId() != 0) {
            return false; // It is by definition not stalled. It is complete.
        }
        
        Iterator itTaskSummaries = this.taskSummaryList.iterator();
        while (itTaskSummaries.hasNext()) {
            TaskSummary taskSummary = (TaskSummary) itTaskSummaries.next();

            // Any assigned work means someone is still running, so the job is not stalled.
            if (taskSummary.hasAssigned()) {
                // We have an assigned item.
                return false; 
            }
        }
        
        // An interrupt with nothing assigned cannot progress any further, so it is reported as
        // stalled and logged fatal.
        if (shouldInterrupt()) {
            // If we have been asked to interrupt, then the state is by definition stalled
            Execution.context().log().event(LOG_FATAL, "SCHEDULER_STALLED_DUE_TO_INTERRUPT");
            return true;
        }
        
        itTaskSummaries = this.taskSummaryList.iterator();
        while (itTaskSummaries.hasNext()) {
            TaskSummary taskSummary = (TaskSummary) itTaskSummaries.next();

            // Otherwise the job is stalled only when some summary has failed; with none failed and
            // nothing assigned, false is returned.
            if (taskSummary.getOverallStatus().isFailed()) {
                Execution.context().log().event(LOG_FATAL, "SCHEDULER_STALLED_DUE_TO_FAILURE", taskSummary.toString());
                isStalled = true;
                break;
            }
        }
        
        // Nobody is executing, but there is something to execute.
        return isStalled;
    }

    // TODO: Change to List verifyDenpendencies(List tasks) and have it return
    //       the list of dependancies that are satisfied. Sound complicated to implement :)
    private boolean satisfiesDependencies(Task candidateTask) {
        // Make sure all tasks specified in dependancies have been completed for this job.
        boolean satisfied = true;
        
        // Walks summaries in order up to the one holding the candidate, checking only the
        // dependant tasks of earlier summaries; e.g. with crawl, prep and index summaries, a prep
        // candidate checks crawl only.
        Iterator itTaskSummaries = this.taskSummaryList.iterator();
        while (itTaskSummaries.hasNext() && satisfied) {
            TaskSummary taskSummary = (TaskSummary) itTaskSummaries.next();
            if (taskSummary.containsTask(candidateTask)) {
                // Optimization. If the task sumamry contains the task, then no need
                // to check other summaries.
                satisfied = true;
                break;
            }

            // The returned list is iterated directly, so it must be non-null.
            List tasks = taskSummary.getDependantTasks(candidateTask);
            Iterator itTasks = tasks.iterator();
            while (itTasks.hasNext()) {
                Task task = (Task) itTasks.next();

                // A failed dependant, or one still none, pending or running, blocks the candidate;
                // other completed states let the check move on.
                if (task.isComplete() && task.getOverallStatus().isFailed()) {
                    // The dependant task has completed, but it was not successful.
                    satisfied = false;
                    break;
                } else if (task.getOverallStatus().isNone() || task.getOverallStatus().isPending() || task.getOverallStatus().isRunning()) {
                    // The dependant task has not executed.
                    satisfied = false;
                    break;
                } else if (task.isComplete() && task.getOverallStatus().isSuccess()) {
                    // Since complete, check dependencies for the next task.
                }
            }
        }

        return satisfied;
    }
    
    public synchronized boolean updateFromConfiguration() throws ConfigException {
        // If the configuration has been modified, then then load the 
        // modified definition and set the current object to it.
        boolean hadUpdates = false;
        
        // Fetches the current configured definition by job name.
        JobDefinition configJobDefinition = (JobDefinition) Execution.context().config().get(JOB_KEY, getName());
        if (configJobDefinition != null && this.jobDefinition != null) {
            // Only a strictly newer last-modified time counts as an update.
            if (configJobDefinition.getLastModifiedTime() > this.jobDefinition.getLastModifiedTime()) {
                hadUpdates = true;
            } 
        } else if (configJobDefinition != null && !this.isTestMode()) {
            // Then a new definition has been created.
            hadUpdates = true;
        }

        if (hadUpdates) {
            // Update schedule information.
            this.jobDefinition = new JobDefinition(configJobDefinition);
            this.jobDefinition.initializeDisposition();
            // Clearing it makes the calculation below step from the configured start date, not the
            // old schedule.
            setScheduledStartDate(null); // remove scheduled start date
            
            JobDisposition disposition = getJobDisposition();
            // Finished dispositions are kept so a completed run still shows its outcome.
            if (!disposition.isFailed() && !disposition.isSuccess() && !disposition.isStopped()) {
                // If the scheduled job was removed, then a condition will occur where
                // the job disappears from the list, and the job disposition can't be
                // set to disabled, since the information is never checked again. Only
                // set to new disposition if we are not complete.
                setJobDisposition(getConfiguredJobDisposition());
            }

            // TODO: Consider changing the following to whether the configuration
            // list of collections is greater than zero, since this is valid.
            if (!this.jobDefinition.isAllCollections() &&
                this.jobDefinition.getCollections().size() == 0) {
                
                // A job limited to named collections but naming none is disabled.
                setJobDisposition(JobDisposition.DISABLED);
            }

            // TODO: Add checks to prevent unnecesary calls.
            // TODO: Handle job disposition "SCHEDULED_ONCE".
            calculateNextStartDate(new Date(), jobDefinition.getConfiguredStartDate(), getScheduledStartDate());
        }
        
        // True when a newer or new definition was applied.
        return hadUpdates;
    }
    
    /**
     * A job that is already complete is left as it is.
     */
    public synchronized void forceFailure() throws Exception {
        if (this.isComplete) {
            return;
        }
        
        // interrupt may already mark the job stopped and complete if nothing is assigned.
        setForceFailed();
        interrupt();

        Iterator itTaskSummaries = this.taskSummaryList.iterator();
        while (itTaskSummaries.hasNext()) {
            TaskSummary taskSummary = (TaskSummary) itTaskSummaries.next();
            // Each current summary is failed too, so checkComplete below can see all of them
            // complete.
            taskSummary.forceFailure();
        }
        
        checkComplete(new Date());
    }

    /**
     * Each current summary adds its definition to the set, so duplicate definitions appear once.
     */
    public synchronized void populateDefinitions(HashSet definitions) {
        Iterator itTaskSummaries = this.taskSummaryList.iterator();
        while (itTaskSummaries.hasNext()) {
            TaskSummary taskSummary = (TaskSummary) itTaskSummaries.next();
            taskSummary.populateDefinition(definitions);
        }
    }
    
    /**
     * Exact, case-sensitive match against the configured collection names; a null name matches
     * nothing.
     */
    public synchronized boolean definesCollection(String collectionName) {
        boolean defined = false;
        
        List collections = getConfiguredCollections();

        Iterator itCollections = collections.iterator();
        while (itCollections.hasNext()) {
            String configuredName = (String) itCollections.next();
            if (configuredName.equals(collectionName)) {
                defined = true;
                break;
            }
        }

        return defined;
    }
    
    /**
     * The order matters: history is taken before reset clears dates, reset runs before initialize
     * rebuilds summaries, and the start date is set last, after reset may have cleared it.
     */
    public synchronized void start(int startMode, int subcollCount, int subcollSize) throws Exception {
        adjustHistory();
        reset(startMode);
        initialize(startMode, subcollCount, subcollSize); // sets the working objects based on the configuration and modified list stored within object.
        // Overrides the pending status initialize set, so the job shows as running at once.
        this.currentDisposition = JobDisposition.RUNNING;
        this.overallStatus = JobStatus.updateStatus(false, JobStatus.NONE, JobStatus.RUNNING);
        // Has no effect when reset kept an old start date, as for a fail restart of a run that did
        // not fail.
        setStartDate(new Date());
    }

    /**
     * Finished, missed, on-demand, once, scheduled and stopped jobs can be started; running or
     * stopping ones cannot.
     */
    public synchronized boolean isStartable() {
        if ( currentDisposition.isComplete() ||
             currentDisposition.isMissed() ||
             currentDisposition.isOnDemand() ||
             currentDisposition.isOnce() ||
             currentDisposition.isScheduled() ||
             currentDisposition.isStopped()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only a running job with no interrupt already requested can be stopped.
     */
    public synchronized boolean isStoppable() {
        if (shouldInterrupt()) {
            return false;
        }
        
        if (currentDisposition.isRunning()) {
            return true;
        } else {
            return false;
        }
    }

    public synchronized boolean isRunning() {
        if (currentDisposition.isRunning()) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Definitions may be edited whenever the job is neither running nor stopping.
     */
    public synchronized boolean isEditable() {
        if ( currentDisposition.isRunning() ||
             currentDisposition.isStopping()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Also viewable once any run has started, whatever the disposition.
     */
    public synchronized boolean isViewable() {
        if ( currentDisposition.isComplete() ||
             currentDisposition.isRunning() ||
             currentDisposition.isStopping() ||
             currentDisposition.isStopped() ||
             getStartDate() != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true when a scheduled start is set or kept; the early false returns leave
     * scheduledStartDate unchanged.
     */
    public synchronized boolean calculateNextStartDate(Date currentTime,
                                                       Date configuredStartDate,
                                                       Date lastScheduledStartDate)
    {
        GregorianCalendar calendar = new GregorianCalendar();
        Date nextScheduledStartDate = null;

        if (currentDisposition == null ||
            currentDisposition.isExpired() ||
            currentDisposition.isOnDemand() ||
            currentDisposition.isExternal() ||
            currentDisposition.isDisabled() ||
            jobDefinition.getRecurringType().equals(RecurringType.ON_DEMAND)) {
            
            return false;
        }
        
        // A configured start still in the future is used as-is.
        if (configuredStartDate.after(currentTime)) {
            scheduledStartDate = configuredStartDate;
            return true;
        }
        
        Date endDate = getEndDate();
        // If the last run ended before the last scheduled start, that scheduled start has not run
        // yet, so it is kept as it stands.
        if ( endDate != null &&
             lastScheduledStartDate != null &&
             endDate.before(lastScheduledStartDate)) {
            // The last run ended before the current schedule; keep it.
            return true;
        }

        // Handle looping until a date after start time is met, if shiver goes down
        if (lastScheduledStartDate!= null && lastScheduledStartDate.after(currentTime))
        {
            // A last scheduled start that is still ahead of now is kept.
            scheduledStartDate = lastScheduledStartDate;
            return true;
        }
        
        // Stepping from the last schedule, or else from the configured start, keeps runs aligned;
        // e.g. every 2 hours from 08:00 with now 13:10 gives 10:00, 12:00, then 14:00.
        Date comparisonDate = configuredStartDate;
        if (lastScheduledStartDate != null) {
            comparisonDate = lastScheduledStartDate;
        }
        calendar.setTime(comparisonDate);

        RecurringType recurringType = jobDefinition.getRecurringType();
        
        if (recurringType.isHourly()) {
            int hours = jobDefinition.getRecurringValue();
            nextScheduledStartDate = calculateNextRecurrence(currentTime, calendar, Calendar.HOUR_OF_DAY, hours);
        } else if (recurringType.isDaily()) {
            int days = jobDefinition.getRecurringValue();
            nextScheduledStartDate = calculateNextRecurrence(currentTime, calendar, Calendar.DAY_OF_YEAR, days);
        } else if (recurringType.isWeekly()) {
            DayOfWeek dayOfWeek = jobDefinition.getDayOfWeek();
            nextScheduledStartDate = dayOfWeek.calculateNextRecurrence(currentTime, calendar);
        } else if (recurringType.isMonthlyByWeekday()) {
            Month month = jobDefinition.getMonth();
            nextScheduledStartDate = month.calculateNextRecurrence(currentTime, calendar);
        } else if (recurringType.isMonthlyByDay()) {
           DayOfMonth dayOfMonth = jobDefinition.getDayOfMonth();
           nextScheduledStartDate = dayOfMonth.calculateNextRecurrence(currentTime, calendar);
        } else if (recurringType.isOnce()) {
            // A once job uses its configured start, which by this point is not after now.
            nextScheduledStartDate = configuredStartDate;
        }
        
        Date expireDate = jobDefinition.getExpireDate();
        if (expireDate != null) {
            // A definition that has expired, or whose next start falls after expiry, gets no start
            // and moves to EXPIRED.
            if (expireDate.getTime() < currentTime.getTime() ||
                (nextScheduledStartDate != null && expireDate.getTime() < nextScheduledStartDate.getTime())) {
                nextScheduledStartDate = null;
                this.scheduledStartDate = nextScheduledStartDate;
                
                this.currentDisposition = JobDisposition.EXPIRED;
            }
        }

        if (nextScheduledStartDate == null) {
            // no next scheduled start date.
            return false;
        } else {
            this.scheduledStartDate = nextScheduledStartDate;
            return nextScheduledStartDate != null;
        }
    }

    /**
     * Steps the calendar passed in forward by whole recurrences until it reaches now or later; a
     * value of 0 is treated as 1, and at least one step is always taken.
     */
    private Date calculateNextRecurrence(Date now, Calendar calendar, int calendarField, int recurrence) {
        Date nextScheduledStartDate = null;
        
        if (recurrence == 0) {
            recurrence = 1;
        }
         
        calendar.add(calendarField, recurrence);
        nextScheduledStartDate = calendar.getTime();
        // e.g. daily from Monday 06:00 with now Wednesday 09:00 gives Tuesday 06:00, Wednesday
        // 06:00, then Thursday 06:00.
        while (nextScheduledStartDate.getTime() < now.getTime()) {
            calendar.add(calendarField, recurrence);
            nextScheduledStartDate = calendar.getTime();
        }
        
        return nextScheduledStartDate;
    }
    
    public synchronized void logWorkUnits() {
   }
 
    /**
     * A non-static inner class; TaskSummary.updateStatus fills it, and Job adds the doc, size,
     * progress, warning and error fields to its totals, while the updated, added, modified and
     * deleted fields are not read in this class.
     */
    public class UpdateInfo {
        public int changedDocCount;
        public int changedProgress;
        public int changedWarningCount;
        public int changedErrorCount;
        public int changedCrawlDocSizeK;
        public int changedPrepDocSizeK;
        public int changedPrepIqxmlSizeK;
        public int changedIndexIqxmlSizeK;
        public int changedUpdatedDoc;
        public int changedAddedDoc;
        public int changedModifiedDoc;
        public int changedDeletedDoc;
    }
    
    public synchronized RecurringType getRecurringType() {
        return this.jobDefinition.getRecurringType();
    }
}
