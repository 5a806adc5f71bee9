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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Runs revision operations (redeploy, rollback, bundle install, data switch) across a tree of
 * synch groups and instances, building lists of steps for each node and handing them to
 * processSteps.
 */
public class RevisionManagerImpl extends RevisionBase implements RevisionManager, ILogConstants
{
    // the revision service manager
    protected RevisionServiceManager manager;
    // the application
    protected Application application;    
    // application revision
    protected int revision;

    // a single step of a synchronization operation
    interface SynchronizationStep
    {
        String getObjectName();

        void execute(SynchInstanceStatus synchStatus, MutableInteger availableCount);

        String getOperation();

        boolean requiresCount();

        String identity();
    }

    // step to install the bundles on a synch object
    class InstallBundleStep implements SynchronizationStep
    {
        protected TaskStatus schedulerStatus;

        // the object to process
        protected SynchBase synchObject;

        protected HashMap service2BundleMap;

        protected int revision;

        protected boolean redeployAllAtOnce;

        protected HashMap service2md5Map;

        public InstallBundleStep(TaskStatus schedulerStatus, SynchBase synchObject, HashMap service2BundleMap,
                HashMap service2md5Map, int revision, boolean redeployAllAtOnce)
        {
            this.schedulerStatus = schedulerStatus;
            this.synchObject = synchObject;
            this.service2BundleMap = service2BundleMap;
            this.revision = revision;
            this.redeployAllAtOnce = redeployAllAtOnce;
            this.service2md5Map = service2md5Map;
        }

        public void execute(SynchInstanceStatus synchStatus, MutableInteger availableCount)
        {
            // A SynchInstance is a leaf and is handled over the transport; any other SynchBase is
            // a group whose children get their own steps.
            if (synchObject instanceof SynchInstance)
            {
                // SynchInstance: install on the remote instance
                installBundlesInstance(schedulerStatus, (SynchInstance) synchObject, synchStatus, service2BundleMap, service2md5Map, revision, redeployAllAtOnce);
            }
            else
            {
                // Recurse
                installBundlesBase(schedulerStatus, synchObject, synchStatus, availableCount, service2BundleMap, service2md5Map, revision, redeployAllAtOnce);
            }
        }

        public String getObjectName()
        {
            return synchObject.getId();
        }

        public String getOperation()
        {
            return "Installing bundles";
        }

        public boolean requiresCount()
        {
            // Only a leaf instance consumes a slot of the parallel count; a group step just
            // recurses and lets its own children take the slots.
            return synchObject instanceof SynchInstance;
        }

        public String identity()
        {
            // The identity includes the object id and the redeploy flag so that log lines can tell
            // apart steps for the same object with different modes.
            return "InstallBundleStep(" + synchObject.getId() + "," + redeployAllAtOnce + ")";
        }
    }

    // step to install the bundles locally
    class InstallBundleLocallyStep implements SynchronizationStep
    {
        protected TaskStatus schedulerStatus;

        protected HashMap service2BundleMap;

        protected int revision;

        protected boolean redeployAllAtOnce;

        protected HashMap service2md5Map;

        public InstallBundleLocallyStep(TaskStatus schedulerStatus, HashMap service2BundleMap, HashMap service2md5Map,
                int revision, boolean redeployAllAtOnce)
        {
            this.schedulerStatus = schedulerStatus;
            this.service2BundleMap = service2BundleMap;
            this.revision = revision;
            this.redeployAllAtOnce = redeployAllAtOnce;
            this.service2md5Map = service2md5Map;
        }

        public void execute(SynchInstanceStatus synchStatus, MutableInteger availableCount)
        {
            installBundlesLocally(synchStatus, revision, service2BundleMap, service2md5Map, redeployAllAtOnce);
        }

        public String getObjectName()
        {
            return Instance.getInstance().getName();
        }

        public String getOperation()
        {
            return "Installing bundles";
        }

        public boolean requiresCount()
        {
            // The local install always takes a slot of the parallel count.
            return true;
        }

        public String identity()
        {
            return "InstallBundleLocallyStep(" + redeployAllAtOnce + ")";
        }
    }

    // step to switch a synch instance to the new data
    class SwitchDataStep implements SynchronizationStep
    {
        protected TaskStatus schedulerStatus;

        protected SynchInstance synchInstance;

        protected int revision;

        protected boolean redeployAllAtOnce;

        public SwitchDataStep(TaskStatus schedulerStatus, SynchInstance synchInstance, int revision,
                boolean redeployAllAtOnce)
        {
            this.schedulerStatus = schedulerStatus;
            this.synchInstance = synchInstance;
            this.revision = revision;
            this.redeployAllAtOnce = redeployAllAtOnce;
        }

        public void execute(SynchInstanceStatus synchStatus, MutableInteger availableCount)
        {
            switchDataInstance(schedulerStatus, synchInstance, synchStatus, revision, redeployAllAtOnce);
        }

        public String getObjectName()
        {
            return synchInstance.getId();
        }

        public String getOperation()
        {
            return "Switching to new data";
        }

        public boolean requiresCount()
        {
            return true;
        }

        public String identity()
        {
            return "SwitchDataStep(" + synchInstance.getId() + "," + redeployAllAtOnce + ")";
        }
    }

    // step to switch to the new data locally
    class SwitchDataLocallyStep implements SynchronizationStep
    {
        protected TaskStatus schedulerStatus;

        protected int revision;

        public SwitchDataLocallyStep(TaskStatus schedulerStatus, int revision)
        {
            this.schedulerStatus = schedulerStatus;
            this.revision = revision;
        }

        public void execute(SynchInstanceStatus synchStatus, MutableInteger availableCount)
        {
            switchDataLocally(synchStatus, revision);
        }

        public String getObjectName()
        {
            return Instance.getInstance().getName();
        }

        public String getOperation()
        {
            return "Switching to new data";
        }

        public boolean requiresCount()
        {
            // Switching data locally never takes a slot, so it can run even when the count is
            // exhausted.
            return false;
        }

        public String identity()
        {
            return "SwitchDataLocallyStep()";
        }
    }
 
    // step to re-deploy the application in a synch instance
    class RedeployApplicationStep implements SynchronizationStep
    {
        protected TaskStatus schedulerStatus;

        // the object to process
        protected SynchBase synchObject;

        protected int redeployRevision;

        public RedeployApplicationStep(TaskStatus schedulerStatus, SynchBase synchObject, int redeployRevision)
        {
            this.schedulerStatus = schedulerStatus;
            this.synchObject = synchObject;
            this.redeployRevision = redeployRevision;
        }

        public void execute(SynchInstanceStatus synchStatus, MutableInteger availableCount)
        {
            if (synchObject instanceof SynchInstance)
            {
                // SynchInstance: redeploy on the remote instance
                redeployApplicationInstance(schedulerStatus, (SynchInstance) synchObject, synchStatus, redeployRevision);
            }
            else
            {
                // Recurse
                redeployApplicationBase(schedulerStatus, synchObject, synchStatus, availableCount, redeployRevision);
            }
        }

        public String getObjectName()
        {
            return synchObject.getId();
        }

        public String getOperation()
        {
            return "Redeploying application";
        }

        public boolean requiresCount()
        {
            // The opposite rule to InstallBundleStep: a remote instance redeploy takes no slot
            // here, because the remote side counts its own local step, while a group step does
            // take one.
            return !(synchObject instanceof SynchInstance);
        }

        public String identity()
        {
            return "RedeployApplicationStep(" + synchObject.getId() + "," + redeployRevision + ")";
        }
    }
    
    // step to redeploy the application contents locally
    class RedeployApplicationLocallyStep implements SynchronizationStep
    {
        protected TaskStatus schedulerStatus;
        
        protected int redeployRevision;
        
        public RedeployApplicationLocallyStep(TaskStatus schedulerStatus, int redeployRevision)
        {
            this.schedulerStatus = schedulerStatus;
            this.redeployRevision = redeployRevision;
        }

        public void execute(SynchInstanceStatus synchStatus, MutableInteger availableCount)
        {
            redeployApplicationLocally(synchStatus, redeployRevision);
        }

        public String getObjectName()
        {
            return Instance.getInstance().getName();
        }
        
        public String getOperation()
        {
            return "Redeploying application";
        }

        public boolean requiresCount()
        {
            return true;
        }

        public String identity()
        {
            return "RedeployApplicationLocallyStep(" + redeployRevision + ")";
        }
    }

    // step to check locally whether the application can be rolled back
    class CanRollbackApplicationLocallyStep implements SynchronizationStep
    {
        protected TaskStatus schedulerStatus;
        
        protected int rollbackRevision;
        
        public CanRollbackApplicationLocallyStep(TaskStatus schedulerStatus, int rollbackRevision)
        {
            this.schedulerStatus = schedulerStatus;
            this.rollbackRevision = rollbackRevision;
        }

        public void execute(SynchInstanceStatus synchStatus, MutableInteger availableCount)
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
            // The rollback check is read-only and takes no slot of the parallel count.
            return false;
        }

        public String identity()
        {
            return "CanRollbackApplicationLocallyStep(" + rollbackRevision + ")";
        }
    }

    
    //
    // Application
    //
    
    // re-deploy the application back to this instance at the specified revision
    public void redeployApplication(TaskStatus schedulerStatus, SynchGroup synchGroup, int redeployRevision) throws RevisionException
    {
        EventInstance eventInstance = RevisionLogEvents.startSynchRedeployApplication(synchGroup.getId(), redeployRevision);
        try
        {
            // status of this synch operation
            SynchInstanceStatus synchStatus = new SynchInstanceStatus(synchGroup.getId(), Instance.getInstance().getRawName());
            // initialised with the maximum parallel count of the synch group
            MutableInteger availableCount = new MutableInteger(synchGroup.getMaxParallelCount());
            // redeploy across the synch group
            redeployApplicationBase(schedulerStatus, synchGroup, synchStatus, availableCount, redeployRevision);
            // check if the redeploy was successful
            if (synchStatus.failed()||schedulerStatus.isFailed()) schedulerStatus.setFailed();
            else schedulerStatus.setSuccess();
            // write comments to log
            String comments = synchStatus.getComments();
            if ((comments!=null)&&(comments.length()>0))
            {
                System.out.println("RedeployApplication comments:" + comments);                
            }
            else
            {
                System.out.println("RedeployApplication comments are empty");
            }
            // set success
            synchStatus.setComplete();
            return;
        }
        catch (Throwable t)
        {
            // ThreadDeath is passed through untouched so that stopping a thread is never turned
            // into a scheduler failure; every other Throwable is reported through handleException
            // and the method returns normally.
            if (t instanceof ThreadDeath) throw (ThreadDeath) t;
            // treat as scheduled error
            handleException(schedulerStatus, "Redeploying of " + application.getRawName() + " with synch group " +
                                     synchGroup.getName() + " to revision " + redeployRevision + " failed unexpectedly.", t);
            // Returning here still runs the finally block, so the log event is always ended and
            // attached to the scheduler status, even on an unexpected error.
            return;
        }
        finally
        {
            RevisionLogEvents.endEvent(eventInstance);
            schedulerStatus.setMessage(eventInstance);
        }
    }
        
    // re-deploy the application on a synch object and its children
    protected void redeployApplicationBase(TaskStatus schedulerStatus, SynchBase synchObject, SynchInstanceStatus synchStatus, MutableInteger availableCount, int redeployRevision)
    {
        Execution.context().log().event(4, "ENTERED_METHOD", new Object[] { "redeployApplicationBase", synchObject.getId(), new Integer(redeployRevision)});
        // the objects to process (null for instances)
        List objects = synchObject.getObjects();
        // the list of steps to execute
        ArrayList synchStepGroups = new ArrayList(2);
        // Capacity is one slot per child plus one for a possible local step; a SynchInstance has
        // no children (getObjects is null), so it sizes to 1.
        ArrayList steps = new ArrayList(objects != null ? objects.size() + 1 : 1);
        // if this is a SynchInstance, redeploy locally as well
        if (synchObject instanceof SynchInstance) steps.add(new RedeployApplicationLocallyStep(schedulerStatus, redeployRevision));
        // add a step for each child object
        if ((objects != null) && (objects.size() > 0))
        {
            for (int i = 0; i < objects.size(); i++)
            {
                SynchBase sb = (SynchBase) objects.get(i);
                steps.add(new RedeployApplicationStep(schedulerStatus, sb, redeployRevision));
            }
        }
        // encode the groups
        if (steps.size() > 0)
        {
            // Groups are stored as alternating entries: a label string, then the list of steps for
            // that label.
            synchStepGroups.add("Redeploying application");
            synchStepGroups.add(steps);
            for (int i = 0; i < steps.size(); i++)
                Execution.context().log().event(4, "REDEPLOY_APPLICATION_BASE_STEP", ((SynchronizationStep) steps.get(i)).identity()); 
        }
        // process the steps for a base
        processSteps(schedulerStatus, synchObject, synchStatus, synchStepGroups, availableCount);
        // done
        Execution.context().log().event(4, "LEFT_METHOD", "redeployApplicationBase");
    }

    // re-deploy a particular synch instance contents to the specified revision
    protected void redeployApplicationInstance(TaskStatus schedulerStatus, SynchInstance synchInstance, SynchInstanceStatus synchStatus, int redeployRevision)
    {
        EventInstance eventInstance = RevisionLogEvents.startSynchRedeployApplicationInstance(synchInstance.getName(), redeployRevision);
        try
        {
            // allocate the child status
            SynchInstanceStatus status = new SynchInstanceStatus(synchInstance.getName(), Instance.getInstance().getRawName());
            // add the child status
            synchStatus.setChild(status);

            // the revision manager of the remote instance
            RevisionManager remoteManager = null;
            // log the start of this method
            Execution.context().log().event(4, "REVISION_REDEPLOYING_APPLICATION_REMOTE_SYNCH_INSTANCE", synchInstance.getId());
            // locate the remote revision manager
            try
            {
                status.addStep("Redeploying application");
                remoteManager = synchInstance.revisionManager(Execution.context().getRawName());
                status.stepSucceeded();
            }
            catch (TransportException ex)
            {
                RevisionException rex = new RevisionException("REDEPLOY_APPLICATION_INSTANCE_LOCATE_FAILED", new Object[]{synchInstance.getId(), ex});
                RevisionLogEvents.recordSynchLocateRemoteInstanceFailed(synchInstance.getId(), rex);
                status.stepFailed(rex);
                // do not recurse futher
                return;
            }
            // redeploy the application on the instance
            try
            {
                // redeploy the application
                status = remoteManager.redeployApplicationRemote(synchInstance, status, redeployRevision);
            }
            catch (Throwable t)
            {
                RevisionException rex = new RevisionException("REDEPLOY_APPLICATION_INSTANCE_FAILED", new Object[] { synchInstance.getId(), t});
                RevisionLogEvents.recordSynchRedeployApplicationInstanceFailed(synchInstance.getId(), rex);
                status.stepFailed(rex);
                // re-throw if thread death
                if (t instanceof ThreadDeath) throw (ThreadDeath) t;
            }
            // set the child status
            synchStatus.setChild(status);
        }
        finally
        {
            RevisionLogEvents.endEvent(eventInstance);
            schedulerStatus.setMessage(eventInstance);
        }
    }
    
    // redeploy an application within this instance - remote method called from another instance
    public SynchInstanceStatus redeployApplicationRemote(SynchInstance synchInstance, SynchInstanceStatus synchStatus, int redeployRevision) throws RevisionException
    {
        EventInstance eventInstance = RevisionLogEvents.startSynchRedeployApplicationRemote(redeployRevision);
        try
        {
            // a new scheduler status
            TaskStatus _status = new TaskStatus();
            // initialised with the maximum parallel count of the synch instance
            MutableInteger availableCount = new MutableInteger(synchInstance.getMaxParallelCount());
            // redeploy on this instance and its children
            redeployApplicationBase(_status, synchInstance, synchStatus, availableCount, redeployRevision);
            // set success
            synchStatus.setComplete();
        }
        finally
        {
            RevisionLogEvents.endEvent(eventInstance);
        }
        // done
        return synchStatus;
    }

    // redeploy the application contents locally - see redeployApplicationImpl
    protected void redeployApplicationLocally(SynchInstanceStatus synchStatus, int redeployRevision)
    {
        // get the execution context
        Execution context=Execution.context();
        // log the start of this method
        context.log().event(4, "ENTERED_METHOD", "redeployApplicationLocally");
        synchStatus.addStep("Redeploying application");
        // Only RevisionException is mapped to a failed step; other Throwables pass to the step
        // runner.
        try
        {
            // redeploy the application to the specified revision
            redeployApplicationImpl(redeployRevision);
            // successful
            synchStatus.stepSucceeded();
            // all done
        }
        catch (RevisionException ex)
        {
            // add to the status
            synchStatus.stepFailed(ex);
        }
        finally
        {
            // log the end of this method
            context.log().event(4, "LEFT_METHOD", "redeployApplicationLocally");
        }
    }

    // support method - redeploys the application to the specified revision and returns the new application revision number
    protected int redeployApplicationImpl(int _rev) throws RevisionException
    {
        // Stays -1 only if no revision was produced, though every failure path throws before the
        // return.
        int rc = -1;
        // get the execution context
        ArchExecution context=ArchExecution.context();
        EventInstance eventInstance = RevisionLogEvents.startSynchRedeployApplicationLocally(_rev);
        // run in exclusive mode
        try
        {
            try
            {
                // record the locked object
                manager.enterExclusiveMode(context.getRawName(), new Object[]{"redeployApplication", context.getRawName(), new Integer(_rev)});
            }
            // on failure to enter exclusive mode, report a concurrent operation
            catch (TransportException ex)
            {
                throw RevisionLogEvents.recordSynchConcurrentOperation(ex);
            }
            // The lock is released in the inner finally, so it is only released once it was
            // actually taken.
            try
            {
                 // log the start of the redeploy
                 context.log().event(2, "REVISION_REDEPLOYING_SYNCH_APPLICATION", new Object[]{context.getApplication().getRawName()});
                // get the new context for the application
                ArchExecution newContext = context.getInstance().redeployApplication(_rev, true);
                // record the new revision and log completion
                rc = newContext.getRevision();
                context.log().event(2, "REVISION_REDEPLOYED_SYNCH_APPLICATION", new Object[]{newContext.getRawName(), new Integer(rc)});
             }
            catch (Throwable t)
            {
                // report OutOfMemoryError separately
                if (t instanceof OutOfMemoryError) throw RevisionLogEvents.recordSynchOutOfMemoryError((OutOfMemoryError) t);
                // record the error
                RevisionException rex = RevisionLogEvents.recordSynchUndefinedError(t);
                // rethrow if thread death
                if (t instanceof ThreadDeath) throw (ThreadDeath) t;
                // re-throw the exception
                throw rex;
            }
            finally
            {
                // regardless, leave exclusive mode
                manager.leaveExclusiveMode(context.getRawName());
            }
        }
        finally
        {
            RevisionLogEvents.endEvent(eventInstance);
        }
        // return the new revision
        return rc;
    }

    
    
    // roll back the application to the specified revision across the synch group
    public void rollbackApplication(TaskStatus schedulerStatus, SynchGroup synchGroup, int rollbackRevision, boolean force) throws RevisionException
    {
        // the name of the application
        String appName = application.getRawName();
        EventInstance eventInstance = RevisionLogEvents.startSynchRollbackApplication(synchGroup.getId(), rollbackRevision, force);
        try
        {
            // status of this synch operation
            SynchInstanceStatus synchStatus = new SynchInstanceStatus(synchGroup.getId(), Instance.getInstance().getRawName());
            // initialised with the maximum parallel count of the synch group
            MutableInteger availableCount = new MutableInteger(synchGroup.getMaxParallelCount());
            // the actor and time of this synch operation
            String actor = Instance.getInstance().getActor();
            // One actor and one timestamp are taken up front so every instance records the same
            // values for this rollback.
            long time = System.currentTimeMillis();
            String comment = "Rolling back application to revision " + rollbackRevision;
            // list of instances with rollback capability (successfully checked)
            HashSet capableInstances = new HashSet();
            // check if the instances can all rollback - update the status to indicate the set
            canRollbackApplicationBase(schedulerStatus, synchGroup, synchStatus, availableCount, rollbackRevision);
            // the successful instances are the capable ones
            capableInstances.addAll(synchStatus.getSuccessfulInstances());
            // if the status has not failed - or we are forcing the rollback - then rollback those that succeeded
            if ((!synchStatus.failed())||force)
            {
                // rollback the capable instances
                rollbackApplicationBase(schedulerStatus, synchGroup, synchStatus, availableCount, capableInstances, rollbackRevision, actor, time, comment);
            }
            // check if the rollback was successful
            if (synchStatus.failed()||schedulerStatus.isFailed()) schedulerStatus.setFailed();
            else schedulerStatus.setSuccess();
            String comments = synchStatus.getComments();
            // The comments are read but nothing is written for a rollback, unlike redeploy.
            if ((comments!=null)&&(comments.length()>0))
            {
            }
            // set success
            synchStatus.setComplete();
            return;
        }
        catch (Throwable t)
        {
            if (t instanceof ThreadDeath) throw (ThreadDeath) t;
            // treat as scheduled error
            handleException(schedulerStatus,  "Rollback of " + appName + " to revision " + rollbackRevision + " with synch group " + synchGroup.getName() + " failed unexpectedly.", t);
            return;
        }
        finally
        {
            RevisionLogEvents.endEvent(eventInstance);
            schedulerStatus.setMessage(eventInstance);
        }
    }

    // check if the application can be rolled back to the specified revision on a synch object and its children
    protected void canRollbackApplicationBase(TaskStatus schedulerStatus, SynchBase synchObject, SynchInstanceStatus synchStatus, MutableInteger availableCount, int rollbackRevision)
    {
        // log the start of this method
        Execution.context().log().event(4, "ENTERED_METHOD", new Object[] { "canRollbackApplicationBase", synchObject.getId(), new Integer(rollbackRevision)});
        // get the child objects from the specified object (null if synch instance)
        List objects = synchObject.getObjects();
        // define the groups of steps on this base
        ArrayList synchStepGroups = new ArrayList(2);
        // the first step is to check this instance (if it is a synch instance)
        ArrayList steps = new ArrayList(objects!=null?objects.size()+1:1);
        // if this is a clustered instance (SynchInstance), can we rollback the application locally?
        if (synchObject instanceof SynchInstance) steps.add(new CanRollbackApplicationLocallyStep(schedulerStatus, rollbackRevision));
        // can we rollback the children
        if ((objects!=null)&&(objects.size()>0))
        {
            for(int i=0;i<objects.size();i++)
            {
                SynchBase sb = (SynchBase)objects.get(i);
                steps.add(new CanRollbackApplicationStep(schedulerStatus, sb, rollbackRevision));
            }
        }
        // descibe the steps
        if (steps.size() > 0)
        {
            // The label is stored as written, since it is part of the recorded status text.
            synchStepGroups.add("Checking for instances than can rollback");
            synchStepGroups.add(steps);
            for (int i = 0; i < steps.size(); i++)
                Execution.context().log().event(4, "CAN_ROLLBACK_APPLICATION_BASE_STEP", ((SynchronizationStep) steps.get(i)).identity()); 
        }
        // process the steps
        processSteps(schedulerStatus, synchObject, synchStatus, synchStepGroups, availableCount);
        Execution.context().log().event(4, "LEFT_METHOD", "canRollbackApplicationBase");
    }

}
