/*
 * Declares the scheduler's log messages and events as static definitions under one module name,
 * and wraps each definition in a pair of static helpers. Message helpers ask a LogWriter whether
 * the definition should be written and only then build the value array and call forceWrite. Event
 * helpers hand a definition and its values to an EventManager: every definition built with
 * EventHelper.createAtomic goes through record, while every one built with EventHelper.create is
 * opened through start and is closed later by passing the returned instance to endEvent. Each
 * shorter overload fetches the writer or manager from Execution.context() and delegates to the
 * overload that takes it explicitly. All state is held in static final fields.
 */
package com.renrevia.scheduler;

import com.renrevia.event.EventConstants;
import com.renrevia.event.EventDefinition;
import com.renrevia.event.EventHelper;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.Execution;
import com.renrevia.log.LogWriter;
import com.renrevia.log.MessageConstants;
import com.renrevia.log.MessageDefinition;

/**
 * Message and event definitions of the scheduler, with helpers to log and record them.
 */
public class SchedulerLogEvents implements MessageConstants, EventConstants
{
    private static final String ident = "$Revision: 6225 $";

    /**
     * The log module name for this package
     */
    private static final String SCHEDULER_MODULE = "com.renrevia.scheduler";

    // message definitions

    /**
     * There was an error starting the WorkClient.
     */
    public static final MessageDefinition WORKCLIENT_INTERRUPTED = MessageDefinition.create(
        SCHEDULER_MODULE, "WORKCLIENT_INTERRUPTED", 2, 1, 0);

    /**
     * There was an error running the WorkClient in scheduler task.
     */
    public static final MessageDefinition WORKCLIENT_TASK_INTERRUPTED = MessageDefinition.create(
        SCHEDULER_MODULE, "WORKCLIENT_TASK_INTERRUPTED", 2, 3, 0);

    /**
     * A WorkClient was configued but did not have a definition in the scheduler.
     */
    public static final MessageDefinition WORKCLIENT_MISSING_DEFINITION = MessageDefinition.create(
        SCHEDULER_MODULE, "WORKCLIENT_MISSING_DEFINITION", 1, 1, 0);

    /**
     * A WorkClient was configued but did not report a distributed task definition in the scheduler.
     */
    public static final MessageDefinition WORKCLIENT_NOT_DISTRIBUTED = MessageDefinition.create(
        SCHEDULER_MODULE, "WORKCLIENT_NOT_DISTRIBUTED", 1, 1, 0);

    /**
     * The Job: %1 Task: %2's workclient: %3 failed to connect to the repository. The job and task has been canceled.
     */
    public static final MessageDefinition WORKCLIENT_FORCE_FAILURE = MessageDefinition.create(
        SCHEDULER_MODULE, "WORKCLIENT_FORCE_FAILURE", 1, 3, 0);

    /**
     * The Job: %1 Task: %2 experienced and unexpected failure of WorkClient: %3 with exception %4
     */
    public static final MessageDefinition WORKCLIENT_TASK_EXCEPTION = MessageDefinition.create(
        SCHEDULER_MODULE, "WORKCLIENT_TASK_EXCEPTION", 1, 4, 0);

    /**
     * Log catalog requires update.  The scheduler will automatically trigger a rebuild of the log catalog.
     */
    public static final MessageDefinition SCHEDULER_TRIGGER_LOG_CATALOG_UPDATE = MessageDefinition.create(
        SCHEDULER_MODULE, "SCHEDULER_TRIGGER_LOG_CATALOG_UPDATE", 4, 0, 0);

    // event definitions

    /**
     * On start of the scheduler.
     */
    public static final EventDefinition SCHEDULER_START =
        EventHelper.createAtomic(SCHEDULER_MODULE, "SCHEDULER_START", 0, 0,
                                 new String[]{ },
                                 MessageDefinition.create(
                                     SCHEDULER_MODULE, "SCHEDULER_START", 3, 0, 8
                                 ));

    /**
     * When the scheduler fails to restore, most likely corrupt event database.
     */
    public static final EventDefinition SCHEDULER_RESTORE_FAIL =
        EventHelper.createAtomic(SCHEDULER_MODULE, "SCHEDULER_RESTORE_FAIL", 4, 0,
                                 new String[]{"FileName" },
                                 MessageDefinition.create(
                                     SCHEDULER_MODULE, "SCHEDULER_RESTORE_FAIL", 3, 1, 8
                                 ));

    /**
     * Upon starting a job.
     */
    public static final EventDefinition SCHEDULER_RUN_JOB =
        EventHelper.create(SCHEDULER_MODULE, "SCHEDULER_RUN_JOB", 1,
                                 new String[]{"JobName" },
                                 MessageDefinition.create(
                                     SCHEDULER_MODULE, "SCHEDULER_RUN_JOB", 3, 1, 9
                                 ));

    /**
     * Upon ending job coverage.
     */
    public static final EventDefinition SCHEDULER_JOB_COVERAGE =
        EventHelper.createAtomic(SCHEDULER_MODULE, "SCHEDULER_JOB_COVERAGE", 4, 0,
                                 new String[]{"JobName", "TaskNameStr" },
                                 MessageDefinition.create(
                                     SCHEDULER_MODULE, "SCHEDULER_JOB_COVERAGE", 3, 2, 8
                                 ));

    /**
     * When a job is stalled because it is waiting for Job %1 to complete before it can continue.
     */
    public static final EventDefinition SCHEDULER_JOB_STALLED =
        EventHelper.createAtomic(SCHEDULER_MODULE, "SCHEDULER_JOB_STALLED", 4, 0,
                                 new String[]{"JobName" },
                                 MessageDefinition.create(
                                     SCHEDULER_MODULE, "SCHEDULER_JOB_STALLED", 3, 1, 8
                                 ));

    /**
     * Upon job force failure.
     */
    public static final EventDefinition SCHEDULER_JOB_FORCE_FAILURE =
        EventHelper.createAtomic(SCHEDULER_MODULE, "SCHEDULER_JOB_FORCE_FAILURE", 4, 0,
                                 new String[]{"JobName" },
                                 MessageDefinition.create(
                                     SCHEDULER_MODULE, "SCHEDULER_JOB_FORCE_FAILURE", 3, 1, 8
                                 ));

    /**
     * Upon running a task.
     */
    public static final EventDefinition SCHEDULER_RUN_TASK =
        EventHelper.create(SCHEDULER_MODULE, "SCHEDULER_RUN_TASK", 1,
                                 new String[]{"JobName", "TaskName", "WorkClient" },
                                 MessageDefinition.create(
                                     SCHEDULER_MODULE, "SCHEDULER_RUN_TASK", 3, 3, 9
                                 ));

    /**
     * Upon running a subcollection update task.
     */
    public static final EventDefinition SCHEDULER_RUN_SUBCOLLECTION_TASK =
        EventHelper.create(SCHEDULER_MODULE, "SCHEDULER_RUN_SUBCOLLECTION_TASK", 1,
                                 new String[]{"JobName", "TaskName", "CollectionName", "WorkClient", "NewDocuments", "BegId", "EndId", "DeletedDocuments", "DeletedCount" },
                                 MessageDefinition.create(
                                     SCHEDULER_MODULE, "SCHEDULER_RUN_SUBCOLLECTION_TASK", 3, 9, 9
                                 ));

    /**
     * Upon running a collection task.
     */
    public static final EventDefinition SCHEDULER_RUN_COLLECTION_TASK =
        EventHelper.create(SCHEDULER_MODULE, "SCHEDULER_RUN_COLLECTION_TASK", 1,
                                 new String[]{"JobName", "TaskName", "CollectionName", "WorkClient" },
                                 MessageDefinition.create(
                                     SCHEDULER_MODULE, "SCHEDULER_RUN_COLLECTION_TASK", 3, 4, 9
                                 ));

    /**
     * Upon having a task warning.
     */
    public static final EventDefinition SCHEDULER_TASK_WARNING =
        EventHelper.createAtomic(SCHEDULER_MODULE, "SCHEDULER_TASK_WARNING", 1, 0,
                                 new String[]{"JobName", "TaskName" },
                                 MessageDefinition.create(
                                     SCHEDULER_MODULE, "SCHEDULER_TASK_WARNING", 3, 2, 9
                                 ));

    /**
     * Upon having a task failure.
     */
    public static final EventDefinition SCHEDULER_TASK_FAILURE =
        EventHelper.createAtomic(SCHEDULER_MODULE, "SCHEDULER_TASK_FAILURE", 4, 0,
                                 new String[]{"JobName", "TaskName" },
                                 MessageDefinition.create(
                                     SCHEDULER_MODULE, "SCHEDULER_TASK_FAILURE", 3, 2, 9
                                 ));

    /**
     * Upon starting a workclient task.
     */
    public static final EventDefinition SCHEDULER_WORKCLIENT_TASK =
        EventHelper.create(SCHEDULER_MODULE, "SCHEDULER_WORKCLIENT_TASK", 1,
                                 new String[]{"JobName", "TaskName", "WorkClient" },
                                 MessageDefinition.create(
                                     SCHEDULER_MODULE, "SCHEDULER_WORKCLIENT_TASK", 3, 3, 9
                                 ));

    /**
     * Upon starting a workclient task.
     */
    public static final EventDefinition SCHEDULER_WORKCLIENT_COLLECTION_TASK =
        EventHelper.create(SCHEDULER_MODULE, "SCHEDULER_WORKCLIENT_COLLECTION_TASK", 1,
                                 new String[]{"JobName", "TaskName", "CollectionName", "WorkClient" },
                                 MessageDefinition.create(
                                     SCHEDULER_MODULE, "SCHEDULER_WORKCLIENT_COLLECTION_TASK", 3, 4, 9
                                 ));

    /**
     * When workclient task is interrupted.
     */
    public static final EventDefinition SCHEDULER_TASK_INTERRUPTED =
        EventHelper.createAtomic(SCHEDULER_MODULE, "SCHEDULER_TASK_INTERRUPTED", 0, 0,
                                 new String[]{"JobName", "TaskName" },
                                 MessageDefinition.create(
                                     SCHEDULER_MODULE, "SCHEDULER_TASK_INTERRUPTED", 3, 2, 8
                                 ));

    /**
     * When workclient task is interrupted on collection.
     */
    public static final EventDefinition SCHEDULER_TASK_INTERRUPTED_COLLECTION =
        EventHelper.createAtomic(SCHEDULER_MODULE, "SCHEDULER_TASK_INTERRUPTED_COLLECTION", 0, 0,
                                 new String[]{"JobName", "TaskName", "CollectionName" },
                                 MessageDefinition.create(
                                     SCHEDULER_MODULE, "SCHEDULER_TASK_INTERRUPTED_COLLECTION", 3, 3, 8
                                 ));

    /**
     * WorkClient started.
     */
    public static final EventDefinition WORKCLIENT_START =
        EventHelper.createAtomic(SCHEDULER_MODULE, "WORKCLIENT_START", 0, 0,
                                 new String[]{"WorkClient" },
                                 MessageDefinition.create(
                                     SCHEDULER_MODULE, "WORKCLIENT_START", 3, 1, 8
                                 ));

    /**
     * WorkClient configuration error.
     */
    public static final EventDefinition WORKCLIENT_CONFIGURATION_ERROR =
        EventHelper.createAtomic(SCHEDULER_MODULE, "WORKCLIENT_CONFIGURATION_ERROR", 4, 0,
                                 new String[]{"Cause" },
                                 MessageDefinition.create(
                                     SCHEDULER_MODULE, "WORKCLIENT_CONFIGURATION_ERROR", 3, 1, 8
                                 ));

    /**
     * WorkClient failure.
     */
    public static final EventDefinition WORKCLIENT_FAILURE =
        EventHelper.createAtomic(SCHEDULER_MODULE, "WORKCLIENT_FAILURE", 4, 0,
                                 new String[]{"WorkClient", "Cause" },
                                 MessageDefinition.create(
                                     SCHEDULER_MODULE, "WORKCLIENT_FAILURE", 3, 2, 8
                                 ));

    /**
     * Upon running a task to build the log catalog.
     */
    public static final EventDefinition SCHEDULER_LOG_CATALOG_BUILDER =
        EventHelper.create(SCHEDULER_MODULE, "SCHEDULER_LOG_CATALOG_BUILDER", 0,
                                 new String[]{ },
                                 MessageDefinition.create(
                                     SCHEDULER_MODULE, "SCHEDULER_LOG_CATALOG_BUILDER", 3, 0, 8
                                 ));


    /**
     * Looks up the LogWriter from Execution.context() and delegates, so a caller without a writer
     * at hand gets the same filtering and output as the explicit overload below.
     */
    public static final void logWorkclientInterrupted(final String workClient)
    {
        LogWriter logWriter = Execution.context().log();
        logWorkclientInterrupted(logWriter, workClient);
    }

    /**
     * Writes WORKCLIENT_INTERRUPTED for the given work client when the writer accepts that
     * definition, and otherwise returns without writing.
     */
    public static final void logWorkclientInterrupted(final LogWriter logWriter, final String workClient)
    {
        // Checking shouldWrite first means a filtered-out message costs one call and builds no
        // value array.
        if (logWriter.shouldWrite(WORKCLIENT_INTERRUPTED))
        {
            // One value is passed. In every message definition in this class, the fourth create
            // argument equals the number of values its helper passes: 1 here, 3 for
            // WORKCLIENT_FORCE_FAILURE and 4 for WORKCLIENT_TASK_EXCEPTION. Keep the two in step
            // when adding a value.
            logWriter.forceWrite(WORKCLIENT_INTERRUPTED, new Object[]{
                workClient });
        }
    }

    /**
     * Context-backed overload for the interrupted-task message; job, task and work client are
     * forwarded unchanged and in the same order.
     */
    public static final void logWorkclientTaskInterrupted(final String jobName, final String taskName, final String workClient)
    {
        LogWriter logWriter = Execution.context().log();
        logWorkclientTaskInterrupted(logWriter, jobName, taskName, workClient);
    }

    /**
     * Emits WORKCLIENT_TASK_INTERRUPTED with three values in the order job, task, work client,
     * which is the order forceWrite receives them in.
     */
    public static final void logWorkclientTaskInterrupted(final LogWriter logWriter, final String jobName, final String taskName, final String workClient)
    {
        if (logWriter.shouldWrite(WORKCLIENT_TASK_INTERRUPTED))
        {
            logWriter.forceWrite(WORKCLIENT_TASK_INTERRUPTED, new Object[]{
                jobName, taskName, workClient });
        }
    }

    /**
     * Uses the execution context's writer for the missing-definition message.
     */
    public static final void logWorkclientMissingDefinition(final String workClient)
    {
        LogWriter logWriter = Execution.context().log();
        logWorkclientMissingDefinition(logWriter, workClient);
    }

    /**
     * Guards WORKCLIENT_MISSING_DEFINITION with shouldWrite, then writes the work client name as
     * its only value.
     */
    public static final void logWorkclientMissingDefinition(final LogWriter logWriter, final String workClient)
    {
        if (logWriter.shouldWrite(WORKCLIENT_MISSING_DEFINITION))
        {
            logWriter.forceWrite(WORKCLIENT_MISSING_DEFINITION, new Object[]{
                workClient });
        }
    }

    /**
     * Context-backed form of the not-distributed message; the work client name is forwarded as
     * given.
     */
    public static final void logWorkclientNotDistributed(final String workClient)
    {
        LogWriter logWriter = Execution.context().log();
        logWorkclientNotDistributed(logWriter, workClient);
    }

    /**
     * Same shape as the missing-definition helper: a single work client value, written only when
     * shouldWrite allows WORKCLIENT_NOT_DISTRIBUTED.
     */
    public static final void logWorkclientNotDistributed(final LogWriter logWriter, final String workClient)
    {
        if (logWriter.shouldWrite(WORKCLIENT_NOT_DISTRIBUTED))
        {
            logWriter.forceWrite(WORKCLIENT_NOT_DISTRIBUTED, new Object[]{
                workClient });
        }
    }

    /**
     * Context-backed overload; all three names pass through untouched to the explicit form.
     */
    public static final void logWorkclientForceFailure(final String jobName, final String taskName, final String workClient)
    {
        LogWriter logWriter = Execution.context().log();
        logWorkclientForceFailure(logWriter, jobName, taskName, workClient);
    }

    /**
     * The three values follow the definition's comment text: the job fills %1, the task %2 and the
     * work client %3, so the argument order here must not be swapped.
     */
    public static final void logWorkclientForceFailure(final LogWriter logWriter, final String jobName, final String taskName, final String workClient)
    {
        if (logWriter.shouldWrite(WORKCLIENT_FORCE_FAILURE))
        {
            logWriter.forceWrite(WORKCLIENT_FORCE_FAILURE, new Object[]{
                jobName, taskName, workClient });
        }
    }

    /**
     * Context-backed overload for the task-exception message; the Throwable is forwarded as the
     * object itself.
     */
    public static final void logWorkclientTaskException(final String jobName, final String taskName, final String workClient, final Throwable cause)
    {
        LogWriter logWriter = Execution.context().log();
        logWorkclientTaskException(logWriter, jobName, taskName, workClient, cause);
    }

    /**
     * Unlike the other message helpers, this one carries a Throwable. It goes into the array as
     * the fourth value, matching %4 in the definition's comment, and is not turned into text here.
     */
    public static final void logWorkclientTaskException(final LogWriter logWriter, final String jobName, final String taskName, final String workClient, final Throwable cause)
    {
        if (logWriter.shouldWrite(WORKCLIENT_TASK_EXCEPTION))
        {
            logWriter.forceWrite(WORKCLIENT_TASK_EXCEPTION, new Object[]{
                jobName, taskName, workClient, cause });
        }
    }

    /**
     * Takes no values; it only resolves the context's writer and delegates.
     */
    public static final void logSchedulerTriggerLogCatalogUpdate()
    {
        LogWriter logWriter = Execution.context().log();
        logSchedulerTriggerLogCatalogUpdate(logWriter);
    }

    public static final void logSchedulerTriggerLogCatalogUpdate(final LogWriter logWriter)
    {
        // The definition's fourth create argument is 0, so nothing besides the shouldWrite
        // decision affects the output.
        if (logWriter.shouldWrite(SCHEDULER_TRIGGER_LOG_CATALOG_UPDATE))
        {
            // An empty array is passed rather than null, consistent with every other write in this
            // class.
            logWriter.forceWrite(SCHEDULER_TRIGGER_LOG_CATALOG_UPDATE, new Object[]{
                 });
        }
    }
    /**
     * Records SCHEDULER_START through the context's EventManager and returns the instance that the
     * manager produced.
     */
    public static final EventInstance recordSchedulerStart()
    {
        EventManager eventManager = Execution.context().eventManager();
        return recordSchedulerStart(eventManager);
    }

    /**
     * SCHEDULER_START is built with createAtomic and has no parameter names, so it goes through
     * record in one call with an empty value array instead of being opened with start.
     */
    public static final EventInstance recordSchedulerStart(final EventManager eventManager)
    {
        return eventManager.record(SCHEDULER_START, new Object[]{
                 });
    }

    /**
     * Context-backed overload; the file name is the only value.
     */
    public static final EventInstance recordSchedulerRestoreFail(final String fileName)
    {
        EventManager eventManager = Execution.context().eventManager();
        return recordSchedulerRestoreFail(eventManager, fileName);
    }

    /**
     * The file name fills the definition's single FileName parameter; the event is atomic, so
     * record is used.
     */
    public static final EventInstance recordSchedulerRestoreFail(final EventManager eventManager, final String fileName)
    {
        return eventManager.record(SCHEDULER_RESTORE_FAIL, new Object[]{
                fileName });
    }

    /**
     * Opens a run-job event on the context's manager. Keep the returned instance, because endEvent
     * needs it to close the event.
     */
    public static final EventInstance startSchedulerRunJob(final String jobName)
    {
        EventManager eventManager = Execution.context().eventManager();
        return startSchedulerRunJob(eventManager, jobName);
    }

    /**
     * SCHEDULER_RUN_JOB is created with EventHelper.create, not createAtomic, so it is opened with
     * start, and its end is a separate call through endEvent.
     */
    public static final EventInstance startSchedulerRunJob(final EventManager eventManager, final String jobName)
    {
        return eventManager.start(SCHEDULER_RUN_JOB, new Object[]{
                jobName });
    }

    /**
     * Context-backed overload for job coverage; both strings pass through in order.
     */
    public static final EventInstance recordSchedulerJobCoverage(final String jobName, final String taskNameStr)
    {
        EventManager eventManager = Execution.context().eventManager();
        return recordSchedulerJobCoverage(eventManager, jobName, taskNameStr);
    }

    /**
     * JobName and TaskNameStr are filled from jobName and taskNameStr, in that order; the values
     * are positional, so the array order must match the name array in the definition.
     */
    public static final EventInstance recordSchedulerJobCoverage(final EventManager eventManager, final String jobName, final String taskNameStr)
    {
        return eventManager.record(SCHEDULER_JOB_COVERAGE, new Object[]{
                jobName, taskNameStr });
    }

    /**
     * Resolves the manager from the context for the stalled-job event.
     */
    public static final EventInstance recordSchedulerJobStalled(final String jobName)
    {
        EventManager eventManager = Execution.context().eventManager();
        return recordSchedulerJobStalled(eventManager, jobName);
    }

    /**
     * One value fills the JobName slot of the atomic SCHEDULER_JOB_STALLED definition.
     */
    public static final EventInstance recordSchedulerJobStalled(final EventManager eventManager, final String jobName)
    {
        return eventManager.record(SCHEDULER_JOB_STALLED, new Object[]{
                jobName });
    }

    /**
     * Context-backed overload for the job force-failure event.
     */
    public static final EventInstance recordSchedulerJobForceFailure(final String jobName)
    {
        EventManager eventManager = Execution.context().eventManager();
        return recordSchedulerJobForceFailure(eventManager, jobName);
    }

    /**
     * Atomic event with a single JobName value, so it is recorded rather than started.
     */
    public static final EventInstance recordSchedulerJobForceFailure(final EventManager eventManager, final String jobName)
    {
        return eventManager.record(SCHEDULER_JOB_FORCE_FAILURE, new Object[]{
                jobName });
    }

    /**
     * Opens a run-task event through the context's manager; the returned instance must reach
     * endEvent later.
     */
    public static final EventInstance startSchedulerRunTask(final String jobName, final String taskName, final String workClient)
    {
        EventManager eventManager = Execution.context().eventManager();
        return startSchedulerRunTask(eventManager, jobName, taskName, workClient);
    }

    /**
     * Values map positionally onto JobName, TaskName and WorkClient; all three are Strings, so a
     * swapped pair would still compile but would label the values wrongly.
     */
    public static final EventInstance startSchedulerRunTask(final EventManager eventManager, final String jobName, final String taskName, final String workClient)
    {
        return eventManager.start(SCHEDULER_RUN_TASK, new Object[]{
                jobName, taskName, workClient });
    }

    /**
     * Context-backed overload carrying all nine subcollection values unchanged.
     */
    public static final EventInstance startSchedulerRunSubcollectionTask(final String jobName, final String taskName, final String collectionName, final String workClient, final String newDocuments, final String begId, final String endId, final String deletedDocuments, final String deletedCount)
    {
        EventManager eventManager = Execution.context().eventManager();
        return startSchedulerRunSubcollectionTask(eventManager, jobName, taskName, collectionName, workClient, newDocuments, begId, endId, deletedDocuments, deletedCount);
    }

    /**
     * The nine values must stay in the order of the definition's names: JobName, TaskName,
     * CollectionName, WorkClient, NewDocuments, BegId, EndId, DeletedDocuments, DeletedCount.
     * Every one is a String, even the ids and counts, so any number formatting happens in the
     * caller.
     */
    public static final EventInstance startSchedulerRunSubcollectionTask(final EventManager eventManager, final String jobName, final String taskName, final String collectionName, final String workClient, final String newDocuments, final String begId, final String endId, final String deletedDocuments, final String deletedCount)
    {
        return eventManager.start(SCHEDULER_RUN_SUBCOLLECTION_TASK, new Object[]{
                jobName, taskName, collectionName, workClient, newDocuments, begId, endId, deletedDocuments, deletedCount });
    }

    /**
     * Opens a collection-task event on the context's manager and returns the instance that
     * endEvent needs.
     */
    public static final EventInstance startSchedulerRunCollectionTask(final String jobName, final String taskName, final String collectionName, final String workClient)
    {
        EventManager eventManager = Execution.context().eventManager();
        return startSchedulerRunCollectionTask(eventManager, jobName, taskName, collectionName, workClient);
    }

    /**
     * Four values fill JobName, TaskName, CollectionName and WorkClient in that order; the event
     * comes from EventHelper.create, hence start.
     */
    public static final EventInstance startSchedulerRunCollectionTask(final EventManager eventManager, final String jobName, final String taskName, final String collectionName, final String workClient)
    {
        return eventManager.start(SCHEDULER_RUN_COLLECTION_TASK, new Object[]{
                jobName, taskName, collectionName, workClient });
    }

    /**
     * Context-backed overload for the task-warning event.
     */
    public static final EventInstance recordSchedulerTaskWarning(final String jobName, final String taskName)
    {
        EventManager eventManager = Execution.context().eventManager();
        return recordSchedulerTaskWarning(eventManager, jobName, taskName);
    }

    /**
     * SCHEDULER_TASK_WARNING is atomic, so job and task are sent through record in one call.
     */
    public static final EventInstance recordSchedulerTaskWarning(final EventManager eventManager, final String jobName, final String taskName)
    {
        return eventManager.record(SCHEDULER_TASK_WARNING, new Object[]{
                jobName, taskName });
    }

    /**
     * Context-backed overload for the task-failure event.
     */
    public static final EventInstance recordSchedulerTaskFailure(final String jobName, final String taskName)
    {
        EventManager eventManager = Execution.context().eventManager();
        return recordSchedulerTaskFailure(eventManager, jobName, taskName);
    }

    /**
     * Same values as the warning helper, job then task, but recorded under SCHEDULER_TASK_FAILURE.
     */
    public static final EventInstance recordSchedulerTaskFailure(final EventManager eventManager, final String jobName, final String taskName)
    {
        return eventManager.record(SCHEDULER_TASK_FAILURE, new Object[]{
                jobName, taskName });
    }

    /**
     * Opens a work-client task event through the context's manager; close the returned instance
     * with endEvent.
     */
    public static final EventInstance startSchedulerWorkclientTask(final String jobName, final String taskName, final String workClient)
    {
        EventManager eventManager = Execution.context().eventManager();
        return startSchedulerWorkclientTask(eventManager, jobName, taskName, workClient);
    }

    /**
     * Three values, job, task and work client, match the definition's name order; start is used
     * because the definition is non-atomic.
     */
    public static final EventInstance startSchedulerWorkclientTask(final EventManager eventManager, final String jobName, final String taskName, final String workClient)
    {
        return eventManager.start(SCHEDULER_WORKCLIENT_TASK, new Object[]{
                jobName, taskName, workClient });
    }

    /**
     * Context-backed overload for the work-client collection task.
     */
    public static final EventInstance startSchedulerWorkclientCollectionTask(final String jobName, final String taskName, final String collectionName, final String workClient)
    {
        EventManager eventManager = Execution.context().eventManager();
        return startSchedulerWorkclientCollectionTask(eventManager, jobName, taskName, collectionName, workClient);
    }

    /**
     * The value order is job, task, collection, work client, which matches
     * SCHEDULER_WORKCLIENT_COLLECTION_TASK's names; note that it differs from the parameter order
     * of startSchedulerRunSubcollectionTask only in length, not in the leading four.
     */
    public static final EventInstance startSchedulerWorkclientCollectionTask(final EventManager eventManager, final String jobName, final String taskName, final String collectionName, final String workClient)
    {
        return eventManager.start(SCHEDULER_WORKCLIENT_COLLECTION_TASK, new Object[]{
                jobName, taskName, collectionName, workClient });
    }

    /**
     * Context-backed overload for the interrupted-task event.
     */
    public static final EventInstance recordSchedulerTaskInterrupted(final String jobName, final String taskName)
    {
        EventManager eventManager = Execution.context().eventManager();
        return recordSchedulerTaskInterrupted(eventManager, jobName, taskName);
    }

    /**
     * Atomic record with job and task; the collection variant below adds a third value.
     */
    public static final EventInstance recordSchedulerTaskInterrupted(final EventManager eventManager, final String jobName, final String taskName)
    {
        return eventManager.record(SCHEDULER_TASK_INTERRUPTED, new Object[]{
                jobName, taskName });
    }

    /**
     * Context-backed overload that forwards the collection name as well.
     */
    public static final EventInstance recordSchedulerTaskInterruptedCollection(final String jobName, final String taskName, final String collectionName)
    {
        EventManager eventManager = Execution.context().eventManager();
        return recordSchedulerTaskInterruptedCollection(eventManager, jobName, taskName, collectionName);
    }

    /**
     * Three values fill JobName, TaskName and CollectionName of
     * SCHEDULER_TASK_INTERRUPTED_COLLECTION.
     */
    public static final EventInstance recordSchedulerTaskInterruptedCollection(final EventManager eventManager, final String jobName, final String taskName, final String collectionName)
    {
        return eventManager.record(SCHEDULER_TASK_INTERRUPTED_COLLECTION, new Object[]{
                jobName, taskName, collectionName });
    }

    /**
     * Context-backed overload for the work-client start event.
     */
    public static final EventInstance recordWorkclientStart(final String workClient)
    {
        EventManager eventManager = Execution.context().eventManager();
        return recordWorkclientStart(eventManager, workClient);
    }

    /**
     * The work client name is the only value of this atomic event.
     */
    public static final EventInstance recordWorkclientStart(final EventManager eventManager, final String workClient)
    {
        return eventManager.record(WORKCLIENT_START, new Object[]{
                workClient });
    }

    /**
     * Context-backed overload; the Throwable is passed on as an object.
     */
    public static final EventInstance recordWorkclientConfigurationError(final Throwable cause)
    {
        EventManager eventManager = Execution.context().eventManager();
        return recordWorkclientConfigurationError(eventManager, cause);
    }

    /**
     * The cause is the only value and fills the Cause name; unlike the message helpers, no
     * shouldWrite-style check happens here, so record is always called.
     */
    public static final EventInstance recordWorkclientConfigurationError(final EventManager eventManager, final Throwable cause)
    {
        return eventManager.record(WORKCLIENT_CONFIGURATION_ERROR, new Object[]{
                cause });
    }

    /**
     * Context-backed overload for the work-client failure event.
     */
    public static final EventInstance recordWorkclientFailure(final String workClient, final Throwable cause)
    {
        EventManager eventManager = Execution.context().eventManager();
        return recordWorkclientFailure(eventManager, workClient, cause);
    }

    /**
     * The work client comes first and the Throwable second, following the definition's WorkClient
     * and Cause names.
     */
    public static final EventInstance recordWorkclientFailure(final EventManager eventManager, final String workClient, final Throwable cause)
    {
        return eventManager.record(WORKCLIENT_FAILURE, new Object[]{
                workClient, cause });
    }

    /**
     * Opens the log-catalog-builder event on the context's manager; the returned instance is what
     * endEvent closes.
     */
    public static final EventInstance startSchedulerLogCatalogBuilder()
    {
        EventManager eventManager = Execution.context().eventManager();
        return startSchedulerLogCatalogBuilder(eventManager);
    }

    /**
     * Non-atomic with no names, so it is started with an empty array and has to be ended
     * explicitly.
     */
    public static final EventInstance startSchedulerLogCatalogBuilder(final EventManager eventManager)
    {
        return eventManager.start(SCHEDULER_LOG_CATALOG_BUILDER, new Object[]{
                 });
    }


    /**
     * Records the end of an event.
     */
    public static void endEvent(EventInstance eventInstance)
    {
        // Closes an event opened by one of the start helpers, using the context's manager; pass
        // the instance that the start helper returned.
        endEvent(Execution.context().eventManager(), eventInstance);
    }

    /**
     * Records the end of an event.
     */
    public static void endEvent(final EventManager eventManager, final EventInstance eventInstance)
    {
        // Delegates straight to EventManager.end; this class itself does not check whether the
        // instance came from a start helper.
        eventManager.end(eventInstance);
    }
}
