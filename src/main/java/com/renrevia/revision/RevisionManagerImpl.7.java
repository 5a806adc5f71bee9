package com.renrevia.revision;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.Application;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.Instance;
import com.renrevia.infra.SynchBase;
import com.renrevia.infra.SynchGroup;
import com.renrevia.infra.SynchInstance;
import com.renrevia.infra.SynchInstanceStatus;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.MutableInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class RevisionManagerImpl extends RevisionBase implements RevisionManager,ILogConstants
{
    protected RevisionStore store;

    /**
     * the application for checkin/checkout/rollback operations
     */
    protected Application application;

    /**
     * Step that cleans up unneeded files on the local instance.
     */
    class CleanupLocallyStep implements SynchronizationStep
    {
        protected TaskStatus schedulerStatus;

        /**
         * Passed unchanged to cleanupLocally. How its value is read is decided there.
         */
        protected int keep;

        public CleanupLocallyStep(TaskStatus schedulerStatus, int keep)
        {
            this.schedulerStatus = schedulerStatus;
            this.keep = keep;

        }

        public void execute(SynchInstanceStatus synchStatus, MutableInteger availableCount)
        {
            cleanupLocally(synchStatus, keep);
        }

        public String getObjectName()
        {
            return Instance.getInstance().getName();
        }

        public String getOperation()
        {
            return "Cleaning up unneeded files";
        }

        public boolean requiresCount()
        {
            // Local cleanup always takes a slot from the shared availableCount.
            return true;
        }

        public String identity()
        {
            return "CleanupLocallyStep(" + keep + ")";
        }
    }

    interface SynchronizationStep
    {
        /**
         * Return the name of the object this step affects.
         *
         * @return Name of the object this step affects (such as an instance name)
         */
        public String getObjectName();

        /**
         * Execute the step.
         *
         * @param synchStatus The status for the step to populate.
         */
        public void execute(SynchInstanceStatus synchStatus, MutableInteger availableCount);

        /**
         * Return the operation that this synchronization step executes.
         */
        public String getOperation();

        /**
         *
         * Indicate whether this step takes up synchronization slots.
         */
        public boolean requiresCount();

        /**
         * Returns a unique identifier for this synchronization step, so that for
         * different instances this step will produce the same indentity only if 
         * the execution it signifies is the same.
         */
        public String identity();
    }

    /**
     * Check if an instance can rolledback to minimum runtime revision.
     *
     * @param synchInstance
     *        The synch instance of the instance
     * @param synchStatus
     *         The synch instance status that is updated by this method call
     * @param rollbackRevision
     *         The minimum runtime revision to roll back to
     */
    protected void canRollbackApplicationInstance(TaskStatus schedulerStatus, SynchInstance synchInstance,
                                      SynchInstanceStatus synchStatus, int rollbackRevision)
    {
        EventInstance eventInstance = RevisionLogEvents.startSynchCanRollbackApplicationInstance(synchInstance.getName(), rollbackRevision);

        // Create a child instance synch status
        try
        {
            SynchInstanceStatus status = new SynchInstanceStatus(synchInstance.getName(), Instance.getInstance().getRawName());
            synchStatus.setChild(status);

            // Get synchronization manager for remote instance
            RevisionManager remoteManager = null;
            Execution.context().log().event(4,"REVISION_ROLLBACK_APPLICATION_REMOTE_SYNCH_INSTANCE",synchInstance.getId());
            try
            {
                status.addStep("Rollingback application");

                // Get remote synch manager proxy
                remoteManager = synchInstance.revisionManager(Execution.context().getRawName());
                status.stepSucceeded();
            } catch(TransportException ex)
            {
                RevisionException rex = new RevisionException("CAN_ROLLBACK_APPLICATION_INSTANCE_LOCATE_FAILED", new Object[]
                {
                    synchInstance.getId() }, ex);
                RevisionLogEvents.recordSynchLocateRemoteInstanceFailed(synchInstance.getId(), rex);

                status.stepFailed(rex);
                // Without a proxy there is nothing more to ask. The child status already holds the
                // failed step, and the finally block still ends the event.
                return;
            }

            // check on the remote instance whether the application can be rolled back
            try
            {
                // Replaces the local child status with the one the remote side returns, so the
                // remote steps show up under this instance. If the call throws, the local status
                // is kept and marked failed instead.
                status = remoteManager.canRollbackApplicationRemote(synchInstance, status, rollbackRevision);
            } catch(Throwable t)
            {
                RevisionException rex = new RevisionException("CAN_ROLLBACK_APPLICATION_INSTANCE_FAILED", new Object[]
                {
                    synchInstance.getId() }, t);
                RevisionLogEvents.recordSynchCanRollbackApplicationInstanceFailed(synchInstance.getId(), rex);

                status.stepFailed(rex);
                // ThreadDeath is caught by the Throwable handler only so the failure can be
                // recorded. It is then rethrown so that thread termination is never swallowed.
                if(t instanceof ThreadDeath)
                    throw(ThreadDeath)t;
            }
            // Sets the child a second time because status may now be the object returned by the
            // remote manager rather than the one attached earlier.
            synchStatus.setChild(status);
        } finally
        {
            // Runs on every exit path, including the early return after a locate failure, so each
            // started event is ended and its message reaches the scheduler status.
            RevisionLogEvents.endEvent(eventInstance);
            schedulerStatus.setMessage(eventInstance);
        }

    }

    /**
     * Check if this instance can be checked out to rollback to a minimum runtime revision, given a synchronization group along with
     * their synchronization instances and their status.
     *
     * @param synchInstance
     *        The synch instance for the instance
     * @param synchStatus
     *         The SynchInstanceStatus to populate
     * @param rollbackRevision
     *         The minimum runtime revision to return
     * @return the populated synch instance status
     * @exception RevisionException
     *          Description of the Exception
     */
    public SynchInstanceStatus canRollbackApplicationRemote(SynchInstance synchInstance, SynchInstanceStatus synchStatus,
                                                 int rollbackRevision)
                                                 throws RevisionException
    {
        EventInstance eventInstance = RevisionLogEvents.startSynchCanRollbackApplicationRemote(rollbackRevision);
        try
        {
            // A throwaway scheduler status. Messages set on it during the remote run are not
            // passed back to the caller, and only synchStatus is returned.
            TaskStatus _status = new TaskStatus();
            // The slot budget for this subtree starts at the instance's own parallel limit, not
            // the caller's. Each remote call therefore gets a fresh counter.
            MutableInteger availableCount = new MutableInteger(synchInstance.getMaxParallelCount());
            canRollbackApplicationBase(_status, synchInstance, synchStatus, availableCount, rollbackRevision);
            // Marks the status complete only when the base call returns normally. If it throws,
            // the status goes back incomplete and the exception propagates.
            synchStatus.setComplete();
        } 

        finally
        {                                   
            RevisionLogEvents.endEvent(eventInstance);
        }

        return synchStatus;
    }

    /**
     * Can rollback the application in the current application instance, to a minimum runtime revision.
     *
     * @param synchStatus
     *        The SynchInstanceStatus to populate
     * @param rollbackRevision
     *         The minimum runtime revision to rollback to
     */
    protected void canRollbackApplicationLocally(SynchInstanceStatus synchStatus, int rollbackRevision)
    {
        EventInstance eventInstance = RevisionLogEvents.startSynchCanRollbackApplicationLocally(rollbackRevision);

        try
        {
            synchStatus.addStep("Rollingback application");

            // The boolean result is ignored. The step is recorded as succeeded whenever no
            // RevisionException is thrown, even if the revision is not a runtime revision.
            canRollbackApplicationImpl(rollbackRevision);
            synchStatus.stepSucceeded() ;
        } 
        catch(RevisionException ex)
        {
            RevisionLogEvents.recordSynchUndefinedError(ex);
            synchStatus.stepFailed(ex);
            // The early return has no effect on the result, but the finally block still ends the
            // event before the method exits.
            return;
        }

        finally
        {
            RevisionLogEvents.endEvent(eventInstance);
        }
    }

    /**
     * Rollback an application base in the context of a synchronization group with the given synchronization objects and their status.
     *
     * @param schedulerStatus
     *         The scheduler status to populate with the status of the overall rollingback process
     * @param synchObject
     *        The synch base
     * @param synchStatus
     *         The SynchInstanceStatus to populate for this object.
     * @param availableCount
     *         Count of instances available for running the synchronize op
     * @param rollbackRevision
     *         The minimum runtime revision to checkout to
     */
    protected void rollbackApplicationBase(TaskStatus schedulerStatus, SynchBase synchObject, SynchInstanceStatus synchStatus,
        MutableInteger availableCount, HashSet capableInstances, int rollbackRevision, String actor, long time, String comment)
    {
        Execution.context().log().event(4,"ENTERED_METHOD",new Object[]{"rollbackApplicationBase", synchObject.getId(), new Integer(rollbackRevision)});

        List objects = synchObject.getObjects();

        // ArrayList that holds all the synchronization step groups. Each step group has a name associated, 
        // followed by an ArrayList for the corresponding steps in the group
        ArrayList synchStepGroups = new ArrayList(2);
        // ArrayList that holds the step objects
        ArrayList steps = new ArrayList(objects != null ? (objects.size() + 1) : 1);
        // if synchObject is an instance and capable instances set is not null
        if(synchObject instanceof SynchInstance && capableInstances != null) 
        {
            // compute whether local instance is capable
            boolean isCapable = isCapableInstance(synchObject.getName(), capableInstances);
            if(isCapable) 
            {
                steps.add(new RollbackApplicationLocallyStep(schedulerStatus, rollbackRevision, actor, time, comment));
            }
        }

        // process objects
        if(objects != null && objects.size() > 0)
        {
            for(int i = 0; i < objects.size(); i++)
            {
                SynchBase sb = (SynchBase) objects.get(i);
                // Only the direct instances of each object are turned into steps, never the object
                // itself. Deeper levels are reached when each step's own execution recurses.
                List instances = sb.listDirectInstances();

                // process sub-instances
                if(instances != null)
                {
                    for(int j = 0; j < instances.size(); j++)
                    {
                        SynchBase sb2 = (SynchBase) instances.get(j);

                        // Null entries are skipped. Non-capable instances get no step at all, so
                        // they are left out of the rollback without any failure being recorded.
                        if(sb2 != null && capableInstances != null) 
                        {
                            // compute whether this instance is capable of handling the rollback process
                            boolean isCapable = isCapableInstance(sb2.getName(), capableInstances);

                            // if it's capable of processing the request then create a steap to process the synchronize op
                            if(isCapable)
                            {
                                steps.add(new RollbackApplicationStep(schedulerStatus, sb2, capableInstances, rollbackRevision, 
                                    actor, time, comment));
                            }
                        }
                    }
                }

            }
        }

        // process synch steps
        if(steps.size() > 0)
        {
            // add synch instance step to the synch step groups
            synchStepGroups.add("Rolling back instances");
            synchStepGroups.add(steps);

            for(int i = 0; i < steps.size(); i++)
            {
                // Each step's identity is logged so the planned steps can be matched to the
                // results later, for example RollbackApplicationStep(id,5).
                Execution.context().log().event(4,"ROLLBACK_APPLICATION_BASE_STEP", ((SynchronizationStep)steps.get(i)).identity());
            }
        }

        // Called even when no steps were added. In that case it receives an empty group list.
        processSteps(schedulerStatus, synchObject, synchStatus, synchStepGroups, availableCount);
        
        Execution.context().log().event(4,"LEFT_METHOD","rollbackApplicationBase");

    }

    /**
     * Checks out an instance to the minimim runtime revision provided. The minimum runtime revision specified must be valid.
     *
     * @param synchInstance
     *        The synch instance for the new instance
     * @param synchStatus
     *         The SynchInstanceStatus to populate
     * @param capableInstances  
     *         Hash set that holds instance names that are capable of processing the request
     * @param rollbackRevision
     *         The minimum runtime revision to rollback to
     */
    protected void rollbackApplicationInstance(TaskStatus schedulerStatus, SynchInstance synchInstance, SynchInstanceStatus synchStatus,
                                  HashSet capableInstances, int rollbackRevision, String actor, long time, String comment)
    {
        // This starts the same event type used by the can-rollback check, not a rollback-specific
        // one.
        EventInstance eventInstance = RevisionLogEvents.startSynchCanRollbackApplicationInstance(synchInstance.getName(), rollbackRevision);

        // Create a child instance synch status
        try
        {
            SynchInstanceStatus status = new SynchInstanceStatus(synchInstance.getName(), Instance.getInstance().getRawName());
            synchStatus.setChild(status);

            // Get synchronization manager for remote instance
            RevisionManager remoteManager = null;
            Execution.context().log().event(4,"REVISION_ROLLBACK_APPLICATION_REMOTE_SYNCH_INSTANCE",synchInstance.getId());
            try
            {
                status.addStep("Rollingback application");

                // Get remote synch manager proxy
                remoteManager = synchInstance.revisionManager(Execution.context().getRawName());
                status.stepSucceeded();
            } catch(TransportException ex)
            {
                RevisionException rex = new RevisionException("ROLLBACK_APPLICATION_INSTANCE_LOCATE_FAILED", new Object[]
                {
                    synchInstance.getId() }, ex);
                RevisionLogEvents.recordSynchLocateRemoteInstanceFailed(synchInstance.getId(), rex);

                status.stepFailed(rex);
                return;
            }

            // rollback Application on the remote instance
            try
            {
                // Passes the same capable-instance set on, so every level filters against the same
                // names the caller chose.
                status = remoteManager.rollbackApplicationRemote(synchInstance, status, capableInstances, rollbackRevision, actor, time, comment);
            } catch(Throwable t)
            {
                // Reuses the locate-failure message key for a failure of the remote rollback
                // itself. Only the recorded event differs from the locate branch above.
                RevisionException rex = new RevisionException("ROLLBACK_APPLICATION_INSTANCE_LOCATE_FAILED", new Object[]
                {
                    synchInstance.getId() }, t);
                RevisionLogEvents.recordSynchRollbackApplicationInstanceFailed(synchInstance.getId(), rex);

                status.stepFailed(rex);
                if(t instanceof ThreadDeath)
                    throw(ThreadDeath)t;
            }
            synchStatus.setChild(status);
        } 
        finally
        {
            RevisionLogEvents.endEvent(eventInstance);
            schedulerStatus.setMessage(eventInstance);
        }

    }

    /**
     * Checks out an instance to the minimum runtime revision provided. The minimum runtime revision specified must be valid.
     *
     * @param synchInstance
     *        The synch instance for the new instance
     * @param synchStatus
     *         The SynchInstanceStatus to populate
     * @param rollbackRevision
     *         The minimum runtime revision to rollback to
     * @exception RevisionException
     *          Description of the Exception
     */
    public SynchInstanceStatus rollbackApplicationRemote(SynchInstance synchInstance, SynchInstanceStatus synchStatus,
                                                 HashSet capableInstances, int rollbackRevision, String actor,
                                                 long time, String comment)
                                                 throws RevisionException
    {
        EventInstance eventInstance = RevisionLogEvents.startSynchRollbackApplicationRemote(rollbackRevision);
        try
        {
            TaskStatus _status = new TaskStatus();
            MutableInteger availableCount = new MutableInteger(synchInstance.getMaxParallelCount());
            // Runs the rollback with a fresh slot counter sized to this instance's parallel limit
            // and a scratch scheduler status, so only synchStatus carries results back.
            rollbackApplicationBase(_status, synchInstance, synchStatus, availableCount,
                capableInstances, rollbackRevision, actor, time, comment);
            synchStatus.setComplete();
        } 
        finally
        {
            RevisionLogEvents.endEvent(eventInstance);
        }

        return synchStatus;
    }

    /**
     * Checks out the current runtime revision to the minimum runtime revision specified, for the current instance.
     * The minimum runtime revision specified must be valid.
     *
     * @param synchStatus
     *        The SynchInstanceStatus to populate
     * @param actor 
     *         The actor performing the rollback
     * @param time 
     *         The time of the rollback
     * @param comment 
     *         The comment for the rollback
     * @param rollbackRevision
     *         The minimum runtime revision to rollback to
     */
    protected void rollbackApplicationLocally(SynchInstanceStatus synchStatus, int rollbackRevision, String actor, long time, String comment)
    {
        EventInstance eventInstance = RevisionLogEvents.startSynchRollbackApplicationLocally(rollbackRevision);
        try
        {
            synchStatus.addStep("Rollingback application");
            rollbackApplicationImpl(rollbackRevision, actor, time, comment);
            synchStatus.stepSucceeded() ;
        } catch(RevisionException ex)
        {
            RevisionLogEvents.recordSynchUndefinedError(ex);
            synchStatus.stepFailed(ex);
            return;
        }
        
        finally
        {
            RevisionLogEvents.endEvent(eventInstance);
        }
    }

    /**
     * Indicates whether a runtime revision is valid (exists on the source revision control).
     *
     * @param runtimeRevision
     *        The runtime revision to check 
     * @return true if revision if valid, false otherwise
     */
    public boolean isRuntimeRevision(int runtimeRevision)
        throws RevisionException
    {
        // Validity is checked against the store under the application's raw name. The revision
        // number is passed through as given.
        return store.isRuntimeRevision(this.application.getRawName(), runtimeRevision);
    }

    /**
     * Checks if the current application can be checked out to the minimum runtime revision specified
     * the minumum runtime revision specified must be valid.
     *
     * @param runtimeRevision
     *         The minimum runtime revision to rollback to
     * @exception RevisionException
     *          Description of the Exception
     */
    protected boolean canRollbackApplicationImpl(int runtimeRevision)
                                                  throws RevisionException
    {
        return store.isRuntimeRevision(this.application.getRawName(), runtimeRevision);
    }

    /**
     * Rollsback the current application to a minimum runtime revision, then redeploys
     * the application on the current instance.
     *
     * @param runtimeRevision
     *        The minimum runtime revision to rollback to.
     * @exception RevisionException
     *          Description of the Exception
     */
    protected void rollbackApplicationImpl(int runtimeRevision, String actorName, long time, String comment)
                                                  throws RevisionException
    {
        // The store state is restored before redeploying. If the redeploy then fails, the store
        // already holds the restored revision, because nothing here undoes it.
        this.store.restoreRevisionState(this.application.getRawName(), runtimeRevision, actorName, time, comment);

        // TODO: should this be done automatically in the redeploy operation?
        try
        {
            ArchExecution.context().getInstance().redeployApplication(runtimeRevision, true);
        } catch(Throwable t)
        {
            // OutOfMemoryError is turned into whatever the logging helper returns and thrown as
            // that. All other throwables are recorded first, then ThreadDeath is rethrown as
            // itself and everything else is thrown as the recorded RevisionException.
            if(t instanceof OutOfMemoryError)
            {
                throw RevisionLogEvents.recordSynchOutOfMemoryError((OutOfMemoryError)t);
            } else
            {
                RevisionException rex = RevisionLogEvents.recordSynchUndefinedError(t);
                if(t instanceof ThreadDeath)
                {
                    throw(ThreadDeath)t;
                } else
                {
                    throw rex;
                }
            }

        }

    }

    /**
     * Step that rolls back the application on a synch object.
     */
    class RollbackApplicationStep implements SynchronizationStep
    {
        protected TaskStatus schedulerStatus;

        protected SynchBase synchObject;

        protected HashSet capableInstances;

        protected int rollbackRevision;

        protected String actor;

        protected long time;

        protected String comment;

        public RollbackApplicationStep(TaskStatus schedulerStatus, SynchBase synchObject, HashSet capableInstances, 
            int rollbackRevision, String actor, long time, String comment)
        {
            this.schedulerStatus = schedulerStatus;
            this.synchObject = synchObject;
            this.capableInstances = capableInstances;
            this.rollbackRevision = rollbackRevision;
            this.actor = actor;
            this.time = time;
            this.comment = comment;
        }

        public void execute(SynchInstanceStatus synchStatus, MutableInteger availableCount)
        {
            if(synchObject instanceof SynchInstance)
            {
                // For an instance, the rollback is delegated remotely. Any other synch object is
                // expanded recursively on this side through rollbackApplicationBase, using the
                // same slot counter.
                rollbackApplicationInstance(schedulerStatus, (SynchInstance) synchObject, synchStatus, capableInstances,  rollbackRevision, actor, time, comment);
            }
            else
            {
                rollbackApplicationBase(schedulerStatus, synchObject, synchStatus, availableCount, capableInstances, rollbackRevision, actor, time, comment);                
            }
        }

        public String getObjectName()
        {
            return this.synchObject.getId();
        }

        public String getOperation()
        {
            return "Rollingback application";
        }

        public boolean requiresCount()
        {
            // Only non-instance objects use a parallel slot. A rollback aimed at a single instance
            // is one remote call and does not consume the count.
            return !(synchObject instanceof SynchInstance);
        }

        public String identity()
        {
            return "RollbackApplicationStep(" + synchObject.getId() + "," + rollbackRevision + ")";
        }
    }

    /**
     * Step that rolls back the application on the local instance.
     */
    class RollbackApplicationLocallyStep implements SynchronizationStep
    {
        protected TaskStatus schedulerStatus;

        protected int rollbackRevision;

        protected String actor;

        protected long time;

        protected String comment;

        public RollbackApplicationLocallyStep(TaskStatus schedulerStatus, int rollbackRevision, String actor, 
            long time, String comment)
        {
            this.schedulerStatus = schedulerStatus;
            this.rollbackRevision = rollbackRevision;
            this.actor = actor;
            this.time = time;
            this.comment = comment;
        }

        public void execute(SynchInstanceStatus synchStatus, MutableInteger availableCount)
        {
            rollbackApplicationLocally(synchStatus, rollbackRevision, actor, time, comment);
        }

        public String getObjectName()
        {
            return Instance.getInstance().getName();
        }

        public String getOperation()
        {
            return "Rollingback application";
        }

        public boolean requiresCount()
        {
            // The local rollback always takes a slot, even though the remote instance steps do
            // not.
            return true;
        }

        public String identity()
        {
            return "RollbackApplicationLocallyStep(" + rollbackRevision + ")";
        }
    }

    /**
     * Step that checks whether the application on a synch object can be rolled back.
     */
    class CanRollbackApplicationStep implements SynchronizationStep
    {
        protected TaskStatus schedulerStatus;

        protected SynchBase synchObject;

        protected int rollbackRevision;

        public CanRollbackApplicationStep(TaskStatus schedulerStatus, SynchBase synchObject, int rollbackRevision)
        {
            this.schedulerStatus = schedulerStatus;
            this.synchObject = synchObject;
            this.rollbackRevision = rollbackRevision;
        }

        public void execute(SynchInstanceStatus synchStatus, MutableInteger availableCount)
        {
            if(synchObject instanceof SynchInstance)
            {
                canRollbackApplicationInstance(schedulerStatus, (SynchInstance) synchObject, synchStatus, rollbackRevision);
            }
            else
            {
                // A non-instance object is expanded recursively with the shared counter, just as
                // in the rollback path.
                canRollbackApplicationBase(schedulerStatus, synchObject, synchStatus, availableCount, rollbackRevision);                
            }
        }

        public String getObjectName()
        {
            return this.synchObject.getId();
        }

        public String getOperation()
        {
            return "Checking if rollback possible";
        }

        public boolean requiresCount()
        {
            // Check steps never use a slot, so they are not limited by the parallel count.
            return false;
        }

        public String identity()
        {
            return "CanRollbackApplicationStep(" + synchObject.getId() + "," + rollbackRevision + ")";
        }
    }

    /**
     * Step that checks whether the application on the local instance can be rolled back.
     */
    class CanRollbackApplicationLocallyStep implements SynchronizationStep
    {
        protected TaskStatus schedulerStatus;

        protected int rollbackRevision;

        public CanRollbackApplicationLocallyStep(TaskStatus schedulerStatus, int rollbackRevision)
        {
            this.schedulerStatus = schedulerStatus;
            this.rollbackRevision = rollbackRevision;
        }

        public void execute(SynchInstanceStatus synchStatus,MutableInteger availableCount)
        {
            canRollbackApplicationLocally(synchStatus, rollbackRevision);
        }

        public String getObjectName()
        {
            return Instance.getInstance().getName();
        }

        public String getOperation()
        {
            return "Checking if rollback possible";
        }

        public boolean requiresCount()
        {
            return false;
        }

        public String identity()
        {
            return "CanRollbackApplicationLocallyStep(" + rollbackRevision + ")";
        }
    }

    /**
     * Cleanup an application in the context of a SynchGroup object, along with
     * their synchronization objects and their status.
     *
     * @param schedulerStatus
     *            The scheduler status to populate
     * @param synchGroup
     *            The synchronization group to cleanup
     * @param keep
     *            How to treat non-current files
     */
    public void cleanup(TaskStatus schedulerStatus, SynchGroup synchGroup, int keep) throws RevisionException
    {
        String appName = this.application.getRawName();

        EventInstance eventInstance = RevisionLogEvents.startSynchCleanup(synchGroup.getId(), keep);

        SynchInstanceStatus synchStatus = new SynchInstanceStatus(synchGroup.getId(), Instance.getInstance().getRawName());

        try
        {
            // The slot count is bounded by the group's maximum parallel count. The same
            // MutableInteger is shared by the whole tree of nested cleanupBase calls.
            MutableInteger availableCount = new MutableInteger(synchGroup.getMaxParallelCount());
            cleanupBase(schedulerStatus, synchGroup, synchStatus, availableCount, keep);

            // Success needs two things: no failed child status, and a scheduler status that no
            // step has already marked as failed. Either kind of failure sets the task to failed.
            if(!synchStatus.failed())
            {
                if (!schedulerStatus.isFailed()) {
                    schedulerStatus.setSuccess();

                }
                else
                {
                    RevisionLogEvents.recordSynchCleanupFailure(synchGroup.getId());

                    schedulerStatus.setFailed();
                }
            } else
            {
                StringBuffer sb = new StringBuffer();
                // The status tree is dumped at depth 1 so the failure record contains each
                // sub-instance's steps.
                synchStatus.dump(sb, 1);
                RevisionLogEvents.recordSynchCleanupFailureWithStatus(synchGroup.getId(), sb.toString());

                schedulerStatus.setFailed();
            }
            String comments = synchStatus.getComments();
            if (comments != null && comments.length() > 0)
            {
                System.out.println("Cleanup comments:"+comments) ;
            }
            else
                System.out.println("Cleanup comments are empty");

            // Reached only when nothing threw. On an exception the status is left incomplete.
            synchStatus.setComplete();
        } catch(Throwable t)
        {
            // ThreadDeath is rethrown before any status is changed, so thread termination skips
            // the success and failure bookkeeping.
            if(t instanceof ThreadDeath)
                throw(ThreadDeath)t;

            // Even after an unexpected throwable, the scheduler status may be set to success if
            // nothing had failed before it. handleException is then responsible for reporting the
            // throwable.
            if(synchStatus != null && synchStatus.failed()) {
                StringBuffer sb = new StringBuffer();
                synchStatus.dump(sb, 1);
                RevisionLogEvents.recordSynchCleanupFailureWithStatus(synchGroup.getId(), sb.toString());

                schedulerStatus.setFailed();
            } else if (!schedulerStatus.isFailed()) {
                schedulerStatus.setSuccess();

            } else {
                RevisionLogEvents.recordSynchCleanupFailure(synchGroup.getId());

                schedulerStatus.setFailed();
            }

            this.handleException(schedulerStatus,
                "Cleanup of " + appName + " with synch group " + synchGroup.getName() + " failed unexpectedly.", t);
        } finally
        {
            RevisionLogEvents.endEvent(eventInstance);
            // Runs whether or not cleanup threw, so the scheduler status always ends up carrying
            // the event message.
            schedulerStatus.setMessage(eventInstance);
        }
    }

    /**
     * Cleanup a synchronization object and all of its sub-objects. Creates
     * necessary synchronization steps and invokes the objects in a standard way.
     * In addition, when synchOject is of SynchInstance, adds a local synchronization
     * step.
     *
     * @param synchObject
     *        The synch base
     * @param synchStatus
     *        The synch instance status to populate with the status of this synch
     *        operation.
     * @param availableCount
     *        Count of instances available for running the synchronize op
     * @param keep
     *        How to treat non-current files
     */
    protected void cleanupBase(TaskStatus schedulerStatus, SynchBase synchObject, SynchInstanceStatus synchStatus,
        MutableInteger availableCount, int keep)
    {
        Execution.context().log().event(4,"ENTERED_METHOD",new Object[]{"cleanupBase", synchObject.getId(), new Integer(keep)});

        List objects = synchObject.getObjects();

        // ArrayList that holds all the synchronization step groups. Each step group has a name associated, 
        // followed by an ArrayList for the corresponding steps in the group
        ArrayList synchStepGroups = new ArrayList(2);
        // ArrayList that holds the step objects
        ArrayList steps = new ArrayList(objects != null ? (objects.size() + 1) : 1);

        // if synchObject is an instance, clean up locally as well
        if(synchObject instanceof SynchInstance) 
        {
            // An instance always cleans up its own files first, as the first step in the list.
            // Unlike rollback, there is no capability filter here.
            steps.add(new CleanupLocallyStep(schedulerStatus, keep));
        }

        // process objects
        if(objects != null && objects.size() > 0)
        {
            for(int i = 0; i < objects.size(); i++)
            {
                SynchBase sb = (SynchBase) objects.get(i);

                // add a cleanup step for each object whose data loads
                if(sb.loadData())
                {
                    steps.add(new CleanupStep(schedulerStatus, sb, keep));
                }
            }
        }

        // process synch steps
        if(steps.size() > 0)
        {
            // add synch instance step to the synch step groups
            synchStepGroups.add("Cleaning up runtime");
            synchStepGroups.add(steps);

            for(int i = 0; i < steps.size(); i++)
            {
                Execution.context().log().event(4,"CLEANUP_BASE_STEP", ((SynchronizationStep)steps.get(i)).identity());
            }

        }


        processSteps(schedulerStatus, synchObject, synchStatus, synchStepGroups, availableCount);
        Execution.context().log().event(4,"LEFT_METHOD","cleanupBase");
    }
}
