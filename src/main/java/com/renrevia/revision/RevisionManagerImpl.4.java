package com.renrevia.revision;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.Application;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.Instance;
import com.renrevia.infra.SynchBase;
import com.renrevia.infra.SynchGroup;
import com.renrevia.infra.SynchInstance;
import com.renrevia.infra.SynchInstanceStatus;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.MutableInteger;
import com.renrevia.util.xml.Node;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class RevisionManagerImpl extends RevisionBase implements RevisionManager, ILogConstants
    {
    protected boolean isLocalStore;

    protected RevisionStore store;

    protected Application application;

    protected HashMap revision2NewRevisionNodeMap;

    interface SynchronizationStep
        {
        public String getObjectName();

        public void execute(SynchInstanceStatus synchStatus, MutableInteger availableCount);

        public String getOperation();

        public boolean requiresCount();

        //return the full distinguished name of the object
        public String identity();
        }

    public void installBundles(TaskStatus schedulerStatus, SynchGroup synchGroup, int _rev, HashSet services)
            throws RevisionException
        {

        EventInstance eventInstance = RevisionLogEvents.startSynchInstallBundles(synchGroup.getId(), _rev);
        schedulerStatus.setMessage(eventInstance);
        try
            {
            ExecutionMode currentMode = null;
            ArchExecution context = ArchExecution.context();
            String appName = application.getRawName();
            // A revision the store does not mark as synchronizable fails the task at once, without
            // changing execution mode or writing a synchronization record.
            if (!store.isSynchronizable(appName, _rev))
                {
                schedulerStatus.setMessage(RevisionLogEvents.recordSynchRevisionNotSynchronizable(_rev));
                schedulerStatus.setFailed();
                } else
                {
                SynchInstanceStatus synchStatus = new SynchInstanceStatus(synchGroup.getId(),
                        Instance.getInstance().getRawName());
                try
                    {
                    try
                        {
                        currentMode = context.setExecutionMode(ExecutionMode.SYNCHRONIZATION);
                        if (services != null)
                            {
                            // The revision manager's own bundle is always added to the requested
                            // set, so remote instances receive it even when the caller names only
                            // other services; a null set is passed through untouched to
                            // getBundles.
                            services.add("revisionManager");
                            }

                        HashMap service2BundleMap = null;
                        HashMap service2md5Map = null;
                        try
                            {
                            service2BundleMap = getBundles(_rev, services);
                            service2md5Map = store.fetchMD5Files(service2BundleMap);
                            } catch (RevisionException ex)
                            {
                            // Any failure while gathering bundles or their MD5 files is reported
                            // as the revision data being unavailable for this context and
                            // revision.
                            throw new RevisionException("REVISION_DATA_NOT_AVAILABLE", new Object[]
                                { context.getRawName(), new Integer(_rev) }, ex);
                            }
                        // The shared counter starts at the group's maximum parallel count and is
                        // handed to every step, which bounds how many count-requiring steps run at
                        // once.
                        MutableInteger availableCount = new MutableInteger(synchGroup.getMaxParallelCount());
                        installBundlesBase(schedulerStatus, synchGroup, synchStatus, availableCount, service2BundleMap,
                                service2md5Map, _rev, synchGroup.redeployAllAtOnce());

                        // A failure recorded in the step tree takes precedence; only when every
                        // step passed does the scheduler's own failed flag decide between success
                        // and a plain failure record.
                        if (!synchStatus.failed())
                            {
                            if (!schedulerStatus.isFailed())
                                {
                                schedulerStatus.setSuccess();
                                } else
                                {
                                RevisionLogEvents.recordSynchFailure(synchGroup.getId());
                                schedulerStatus.setFailed();
                                }
                            } else
                            {
                            StringBuffer sb = new StringBuffer();
                            synchStatus.dump(sb, 1);
                            RevisionLogEvents.recordSynchFailureWithStatus(synchGroup.getId(), sb.toString());
                            schedulerStatus.setFailed();
                            }
                        synchStatus.setComplete();
                        } catch (TransportException ex)
                        {
                        // A TransportException still settles the scheduler status from the step
                        // results before it is rethrown, so the outer handler sees the same passed
                        // or failed outcome as a normal run.
                        if (!synchStatus.failed())
                            {
                            if (!schedulerStatus.isFailed())
                                {
                                schedulerStatus.setSuccess();
                                } else
                                {
                                RevisionLogEvents.recordSynchFailure(synchGroup.getId());
                                schedulerStatus.setFailed();
                                }
                            } else
                            {
                            StringBuffer sb = new StringBuffer();
                            synchStatus.dump(sb, 1);
                            RevisionLogEvents.recordSynchFailureWithStatus(synchGroup.getId(), sb.toString());
                            schedulerStatus.setFailed();
                            }
                        throw new RevisionException(ex);
                        } finally
                        {
                        // The status is dumped and persisted on every exit path, including
                        // TransportException and unexpected errors, so a failed run still leaves a
                        // synchronization record for this revision.
                        synchStatus.dump();
                        try
                            {
                            storeSynchStatus(synchGroup, _rev, synchStatus, eventInstance);
                            } finally
                            {
                            // The mode is only restored when it differed from SYNCHRONIZATION, so
                            // a caller already in synchronization mode is left in it; this sits in
                            // a nested finally so the mode is restored even when storing the
                            // status throws.
                            if ((currentMode != null) && !currentMode.equals(ExecutionMode.SYNCHRONIZATION))
                                {
                                try
                                    {
                                    context.setExecutionMode(currentMode);
                                    } catch (TransportException ex)
                                    {
                                    throw new RevisionException(ex);
                                    }
                                }
                            }
                        }
                    } catch (RevisionException ex)
                    {
                    handleException(schedulerStatus, "Installation of bundles failed for " + appName + " with revision "
                            + _rev + " failed.", ex);
                    } catch (Throwable t)
                    {
                    // ThreadDeath is rethrown rather than reported, so a thread being stopped is
                    // not turned into an ordinary installation failure.
                    if (t instanceof ThreadDeath)
                        {
                        throw (ThreadDeath) t;
                        }
                    handleException(schedulerStatus, "Installation of bundles failed for " + appName + " with revision "
                            + _rev + " failed unexpectedly.", t);
                    }
                }
            } finally
            {
            // The event is always closed and republished to the scheduler, whatever path the
            // method takes.
            RevisionLogEvents.endEvent(eventInstance);
            schedulerStatus.setMessage(eventInstance);
            }
        }

    /**
     * Builds a "synchronization" node describing the outcome and attaches it either to a revision
     * node still being built for this revision or directly to the store.
     */
    protected void storeSynchStatus(SynchGroup synchGroup, int _rev, SynchInstanceStatus synchStatus,
            EventInstance eventInstance) throws RevisionException
        {

        String actor = Execution.context().getActor();
        Node synchNode = new Node("synchronization");
        synchNode.putAttribute("synchGroup", synchGroup.getId());
        synchNode.putAttribute("status", synchStatus.success() ? "passed" : "failed");
        synchNode.putAttribute("date", new Date().toString());
        synchNode.putAttribute("actor", actor);
        synchNode.putAttribute("eventId", eventInstance.getExternalId());
        StringBuffer sb = new StringBuffer();
        synchStatus.dump(sb, 0);
        synchNode.setText(sb.toString());

        //see if a new revision node is being constructed for this revision
        Node revisionNode = null;
        if (revision2NewRevisionNodeMap != null)
            {
            revisionNode = (Node) revision2NewRevisionNodeMap.get(new Integer(_rev));
            }
        // A revision node still under construction only accepts synchronization results when its
        // mode is "runtime"; any other or missing mode raises REVISION_NOT_RUNTIME instead of
        // writing to the store.
        if (revisionNode != null)
            {
            String tmp = revisionNode.getAttribute("mode");
            if ((tmp == null) || !tmp.equals("runtime"))
                {
                throw new RevisionException("REVISION_NOT_RUNTIME", new Object[]
                    { application.getRawName(), new Integer(_rev) });
                }
            revisionNode.addChild(synchNode);
            } else
            {
            store.addSynchStatus(application.getRawName(), _rev, synchNode);
            }

        }

    /**Installs bundles for the synch object.  synchStatus should aggregate information from steps added to the synch plan.*/
    protected void installBundlesBase(TaskStatus schedulerStatus, SynchBase synchObject,
            SynchInstanceStatus synchStatus, MutableInteger availableCount, HashMap service2BundleMap,
            HashMap service2md5Map, int _rev, boolean redeployAllAtOnce)
        {

        installBundlesBase(schedulerStatus, synchObject, synchStatus, availableCount, service2BundleMap, service2md5Map,
                _rev, redeployAllAtOnce, false);
        }

    /**
     * Builds up to two ordered step groups, each stored as a label followed by its step list, and
     * hands them to processSteps: "Install bundles" for the local instance and data-loading child
     * objects, then "Switch data" for direct instances of a group or instance.
     */
    protected void installBundlesBase(TaskStatus schedulerStatus, SynchBase synchObject,
            SynchInstanceStatus synchStatus, MutableInteger availableCount, HashMap service2BundleMap,
            HashMap service2md5Map, int _rev, boolean redeployAllAtOnce, boolean processLocalInstance)
        {
        Execution.context().log().event(4, "ENTERED_METHOD", new Object[]
            { "installBundlesBase", synchObject.getId(), redeployAllAtOnce ? "allAtOnce" : "sequential",
                processLocalInstance ? "processLocal" : "" });

        List objects = synchObject.getObjects();

        ArrayList synchStepGroups = new ArrayList(2);
        // Sized for every child object plus the optional local step.
        ArrayList steps = new ArrayList((objects != null ? objects.size() : 0) + 1);

        if (processLocalInstance)
            {
            steps.add(new InstallBundleLocallyStep(schedulerStatus, service2BundleMap, service2md5Map, _rev,
                    redeployAllAtOnce));
            }

        if (objects != null)
            {
            if (objects.size() > 0)
                {
                for (int i = 0; i < objects.size(); i++)
                    {
                    SynchBase sb = (SynchBase) objects.get(i);
                    // Objects that do not load data get no install step.
                    if (sb.loadData()) //don't want to install bundles for objects that do not have data loaded
                        {
                        steps.add(new InstallBundleStep(schedulerStatus, sb, service2BundleMap, service2md5Map, _rev,
                                redeployAllAtOnce));
                        }
                    }
                }
            }

        if (steps.size() > 0)
            {
            synchStepGroups.add("Install bundles");
            synchStepGroups.add(steps);
            for (int i = 0; i < steps.size(); i++)
                {
                Execution.context().log().event(4, "INSTALL_BUNDLES_BASE_STEP", ((SynchronizationStep)steps.get(i)).identity());
                }
            }

        // Only groups and instances have direct instances to switch; other synch objects end after
        // the install group.
        if (((synchObject instanceof SynchGroup) || (synchObject instanceof SynchInstance)))
            {
            List dependentInstances = synchObject.listDirectInstances();
            // listDirectInstances is dereferenced here before the null check below, so it must not
            // return null for these types.
            steps = new ArrayList(dependentInstances.size());
            // In sequential mode only the local instance switches data here, and only when it is
            // itself being processed; remote direct instances are left out of this group.
            if (!redeployAllAtOnce)
                {
                if (processLocalInstance)
                    {
                    steps.add(new SwitchDataLocallyStep(schedulerStatus, _rev));
                    }
                } else
                {
                if ((dependentInstances != null) && (dependentInstances.size() > 0))
                    {
                    for (int i = 0; i < dependentInstances.size(); i++)
                        {
                        SynchInstance si = (SynchInstance) dependentInstances.get(i);
                        // Inside the all-at-once branch the first condition is always true, so
                        // every direct instance receives a switch step.
                        if (redeployAllAtOnce || !si.loadData())
                            {
                            steps.add(new SwitchDataStep(schedulerStatus, si, _rev, redeployAllAtOnce));
                            }
                        }
                    }

                }

            if (steps.size() > 0)
                {
                synchStepGroups.add("Switch data");
                synchStepGroups.add(steps);
                for (int i = 0; i < steps.size(); i++)
                    {
                    Execution.context().log().event(4, "INSTALL_BUNDLES_BASE_STEP", ((SynchronizationStep)steps.get(i)).identity());
                    }
                }

            }

        processSteps(schedulerStatus, synchObject, synchStatus, synchStepGroups, availableCount);

        Execution.context().log().event(4, "LEFT_METHOD", "installBundlesBase");
        }

    /**
     * Step that switches this process's own instance to the new revision's data; it never needs a
     * slot from the parallel counter.
     */
    class SwitchDataLocallyStep implements SynchronizationStep {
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
        return false;
        }

      public String identity()
        {
        return "SwitchDataLocallyStep()";
        }
      }

    /**
     * Installs bundles on one remote instance and records the result as a child of synchStatus;
     * locating failures and any throwable from the remote call become failed steps instead of
     * exceptions, except ThreadDeath.
     */
    protected void installBundlesInstance(TaskStatus schedulerStatus, SynchInstance synchInstance,
            SynchInstanceStatus synchStatus, HashMap service2BundleMap, HashMap service2md5Map, int _rtRev,
            boolean redeployAllAtOnce)
        {
        EventInstance eventInstance = RevisionLogEvents.startSynchInstallBundlesInstance(synchInstance.getName());
        try
            {
            SynchInstanceStatus status = new SynchInstanceStatus(synchInstance.getName(), Instance.getInstance()
                    .getRawName());
            // The child is registered before any remote work so a failure while locating still
            // shows in the parent status.
            synchStatus.setChild(status);

            RevisionManager remoteManager = null;
            try
                {
                Execution.context().log().event(4, "REVISION_INSTALL_BUNDLES_REMOTE_SYNCH_INSTANCE", synchInstance.getId());
                try
                    {
                    status.addStep("Locating remote instance");
                    remoteManager = synchInstance.revisionManager(Execution.context().getRawName());
                    status.stepSucceeded();
                    } catch (TransportException ex)
                    {
                    RevisionException rex = new RevisionException("INSTALL_BUNDLES_SYNCH_INSTANCE_LOCATE_FAILED",
                            new Object[]
                                { synchInstance.getId() }, ex);
                    RevisionLogEvents.recordSynchLocateRemoteInstanceFailed(synchInstance.getId(), rex);
                    status.stepFailed(rex);
                    //tried to locate the instance and could not... quit with a failure
                    return;
                    }
                try
                    {
                    // The remote call returns its own status object, which replaces the local one;
                    // the finally block re-registers whichever status is current. Passing whether
                    // the manager is a proxy tells the callee whether it runs in another process.
                    status = remoteManager.installBundlesRemote(synchInstance, status,
                            _rtRev, service2BundleMap, service2md5Map, redeployAllAtOnce,
                            Proxy.isProxyClass(remoteManager.getClass()));
                    } catch (Throwable t)
                    {
                    RevisionException rex = new RevisionException("INSTALL_BUNDLES_SYNCH_INSTANCE_FAILED",
                            new Object[]
                                { synchInstance.getId() }, t);
                    RevisionLogEvents.recordSynchInstallBundlesRemoteInstanceFailed(synchInstance.getId(), rex);
                    // The install step is added only on failure, since a successful call returns a
                    // status that already holds the remote steps.
                    status.addStep("Installing bundles");
                    status.stepFailed(rex);
                    if (t instanceof ThreadDeath)
                        {
                        throw (ThreadDeath) t;
                        }
                    }

                } finally
                {
                synchStatus.setChild(status);
                }
            } finally
            {
            RevisionLogEvents.endEvent(eventInstance);
            schedulerStatus.setMessage(eventInstance);
            }
        }

    /**
     * Same pattern as installBundlesInstance, but asks the remote instance to switch to the new
     * data.
     */
    protected void switchDataInstance(TaskStatus schedulerStatus, SynchInstance synchInstance,
            SynchInstanceStatus synchStatus, int _rtRev, boolean redeployAllAtOnce)
        {
        EventInstance eventInstance = RevisionLogEvents.startSynchSwitchDataInstance(synchInstance.getName());
        try
            {
            SynchInstanceStatus status = new SynchInstanceStatus(synchInstance.getName(), Instance.getInstance()
                    .getRawName());
            synchStatus.setChild(status);

            RevisionManager remoteManager = null;
            try
                {
                Execution.context().log().event(4, "REVISION_SWITCH_DATA_SYNCH_INSTANCE", synchInstance.getId());
                try
                    {
                    status.addStep("Locating remote instance");
                    remoteManager = synchInstance.revisionManager(Execution.context().getRawName());
                    status.stepSucceeded();
                    } catch (TransportException ex)
                    {
                    RevisionException rex = new RevisionException("SYNCH_SWITCH_DATA_INSTANCE_LOCATE_FAILED",
                            new Object[]
                                { synchInstance.getId() }, ex);
                    RevisionLogEvents.recordSynchLocateRemoteInstanceFailed(synchInstance.getId(), rex);
                    status.stepFailed(rex);
                    //tried to locate the instance and could not... quit with a failure
                    return;
                    }
                try
                    {
                    status = remoteManager.switchDataRemote(synchInstance, status, _rtRev,
                            redeployAllAtOnce, Proxy.isProxyClass(remoteManager.getClass()));
                    } catch (Throwable t)
                    {
                    RevisionException rex = new RevisionException("SWITCH_DATA_SYNCH_INSTANCE_FAILED", new Object[]
                        { synchInstance.getId() }, t);
                    RevisionLogEvents.recordSynchSwitchDataRemoteInstanceFailed(synchInstance.getId(), rex);
                    status.addStep("Switching to new data");
                    status.stepFailed(rex);
                    if (t instanceof ThreadDeath)
                        {
                        throw (ThreadDeath) t;
                        }
                    }

                } finally
                {
                synchStatus.setChild(status);
                }
            } finally
            {
            RevisionLogEvents.endEvent(eventInstance);
            schedulerStatus.setMessage(eventInstance);
            }
        }

    /**
     * Entry point on the receiving instance: optionally copies the bundles into the local store,
     * then runs the install plan with a fresh task status and the instance's own parallel limit.
     */
    public SynchInstanceStatus installBundlesRemote(SynchInstance synchInstance, SynchInstanceStatus synchStatus,
            int _rtRev, HashMap service2BundleMap, HashMap service2md5Map, boolean redeployAllAtOnce, boolean isRemote)
        {
        EventInstance eventInstance = RevisionLogEvents.startSynchInstallBundlesRemote(_rtRev);
        try {
          Execution.context().log().event(4, "REVISION_INSTALL_BUNDLE_SYNCH_INSTANCE", new Object[]
              { "installBundlesRemote", synchInstance.getId(), redeployAllAtOnce ? "allAtOnce" : "sequential" });
          TaskStatus _status = new TaskStatus();
          MutableInteger availableCount = new MutableInteger(synchInstance.getMaxParallelCount());

          // Bundles are downloaded only when called through a proxy, the store is local, and
          // either the instance must keep bundles or this instance allows storing synchronization
          // bundles.
          boolean downloadBundles = isRemote && isLocalStore
              && (synchInstance.mustStoreBundles() ||
              Instance.getInstance().isOperationAllowed(Instance.STORE_SYNCH_BUNDLES));
          if (downloadBundles) {
            downloadBundlesStep(synchStatus, _rtRev, service2BundleMap, service2md5Map);
          }

          // A failed download skips installation, but the status is still marked complete and
          // returned.
          if (!synchStatus.failed()) {
            // isRemote doubles as processLocalInstance, so a proxied call also installs on and
            // switches this instance itself.
            installBundlesBase(_status, synchInstance, synchStatus, availableCount, service2BundleMap, service2md5Map,
                               _rtRev, redeployAllAtOnce, isRemote);

          }

          synchStatus.setComplete();
          Execution.context().log().event(4, "LEFT_METHOD", "installBundlesRemote");
        } finally {
          RevisionLogEvents.endEvent(eventInstance);
        }
        return synchStatus;
        }

    public SynchInstanceStatus switchDataRemote(SynchInstance synchInstance, SynchInstanceStatus synchStatus,
            int _rtRev, boolean redeployAllAtOnce, boolean isRemote)
        {
        EventInstance eventInstance = RevisionLogEvents.startSynchSwitchDataRemote(_rtRev);
        try
            {
            TaskStatus _status = new TaskStatus();
            MutableInteger availableCount = new MutableInteger(synchInstance.getMaxParallelCount());

            switchDataBase(_status, synchInstance, synchStatus, availableCount, _rtRev, redeployAllAtOnce, isRemote);

            synchStatus.setComplete();
            } finally
            {
            RevisionLogEvents.endEvent(eventInstance);
            }
        return synchStatus;
        }

    /**
     * Always places a local switch step first, then one switch step per direct instance, all in a
     * single "Switch data" group.
     */
    protected void switchDataBase(TaskStatus schedulerStatus, SynchBase synchObject, SynchInstanceStatus synchStatus,
            MutableInteger availableCount, int _rev, boolean redeployAllAtOnce, boolean isRemote)
        {
        Execution.context().log().event(4, "ENTERED_METHOD", "switchDataBase", synchObject.getId());

        ArrayList synchStepGroups = new ArrayList(1);

        List dependentInstances = synchObject.listDirectInstances();
        // listDirectInstances is dereferenced before the later null check, so a null list would
        // fail here.
        ArrayList steps = new ArrayList(dependentInstances.size());
        steps.add(new SwitchDataLocallyStep(schedulerStatus, _rev));

        if ((dependentInstances != null) && (dependentInstances.size() > 0))
            {
            for (int i = 0; i < dependentInstances.size(); i++)
                {
                SynchInstance si = (SynchInstance) dependentInstances.get(i);
                steps.add(new SwitchDataStep(schedulerStatus, si, _rev, redeployAllAtOnce));
                }
            }

        // Always true because the local step is added unconditionally.
        if (steps.size() > 0)
            {
            synchStepGroups.add("Switch data");
            synchStepGroups.add(steps);
            for (int i = 0; i < steps.size(); i++)
                {
                Execution.context().log().event(4, "INSTALL_BUNDLES_BASE_STEP", ((SynchronizationStep)steps.get(i)).identity());
                }
            }

        processSteps(schedulerStatus, synchObject, synchStatus, synchStepGroups, availableCount);

        Execution.context().log().event(4, "LEFT_METHOD", "switchDataBase");
        }

    /**
     * Flattens every service's bundle list into one list and asks the store to take them; a
     * RevisionException marks the step failed rather than propagating.
     */
    protected void downloadBundlesStep(SynchInstanceStatus synchStatus, int _rtRev, HashMap service2BundleMap)
        {
        Execution.context().log().event(4, "ENTERED_METHOD", "downloadBundlesStep");
        long startTime = System.currentTimeMillis();

        synchStatus.addStep("Downloading bundles");
        try
            {
            ArrayList l = new ArrayList();
            Iterator it = service2BundleMap.values().iterator();
            while (it.hasNext())
                l.addAll((List) it.next());

            List tmp = store.uploadBundles(l);
            if ((tmp != null) && tmp.size() > 0)
                {
                for (int i = 0; i < tmp.size(); i++)
                    {
                    Execution.context().log().event(3, "REVSION_BUNDLE_ADDED_TO_STORE", tmp.get(i));
                    }
                }
            Execution.context().log().event(2, "REVISION_DOWNLOADING_BUNDLES_SUCCEEDED", Execution.context().getRawName(), new Integer(_rtRev),
                    new Long(System.currentTimeMillis() - startTime));

            synchStatus.stepSucceeded();
            } catch (RevisionException ex)
            {
            synchStatus.stepFailed(ex);
            }
        Execution.context().log().event(4, "LEFT_METHOD", "downloadBundlesStep");
        }

    /**
     * Same as the three-argument form but also gives the store the MD5 map for the bundles.
     */
    protected void downloadBundlesStep(SynchInstanceStatus synchStatus, int _rtRev, HashMap service2BundleMap,
            HashMap service2md5Map)
        {
        Execution.context().log().event(4, "ENTERED_METHOD", "downloadBundlesStep");
        long startTime = System.currentTimeMillis();

        synchStatus.addStep("Downloading bundles");
        try
            {
            ArrayList l = new ArrayList();
            Iterator it = service2BundleMap.values().iterator();
            while (it.hasNext())
                l.addAll((List) it.next());

            List tmp = store.uploadBundles(l, service2md5Map);
            if ((tmp != null) && tmp.size() > 0)
                {
                for (int i = 0; i < tmp.size(); i++)
                    {
                    Execution.context().log().event(3, "REVSION_BUNDLE_ADDED_TO_STORE", tmp.get(i));
                    }
                }
            Execution.context().log().event(2, "REVISION_DOWNLOADING_BUNDLES_SUCCEEDED", Execution.context().getRawName(), new Integer(_rtRev),
                    new Long(System.currentTimeMillis() - startTime));

            synchStatus.stepSucceeded();
            } catch (RevisionException ex)
            {
            synchStatus.stepFailed(ex);
            }
        Execution.context().log().event(4, "LEFT_METHOD", "downloadBundlesStep");
        }
    }
