/*
 * Keeps the shared worker bookkeeping for a balancer, leaving the choice of workers to concrete
 * subclasses, which must supply both select methods. A UUID map and two lists, available and
 * disabled, all guarded by one lock object, hold each worker's reference. Registering a new UUID
 * puts its reference into rotation, and registering a known UUID is logged as a heartbeat.
 * Repeated failures move a reference to the disabled list with a timestamp.
 * checkToEnableQueryWorkers later probes it and either returns it to rotation or drops it.
 * Shutdown sets a flag and nulls all three collections, so code that takes the lock afterwards
 * must check the flag first.
 */
package com.renrevia.query.distributed.transport;

import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.query.QueryWorker;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public abstract class BalancerBase
    implements Balancer, ILogConstants
{
    static
    {
        String revisionstr = "$Id: BalancerBase.java 42649 2012-06-18 16:26:55Z dev.user@company.example $";
    }

    /**
     * Guards isShutdown and the three collections. failQueryWorker takes it only through
     * disableQueryWorker, because the failure count lives on the reference itself.
     */
    protected Object lock = new Object();
    protected boolean isShutdown = false;

    protected String groupName;
    /**
     * References taken out of rotation; each one carries its disable time in milliseconds through
     * setState.
     */
    protected ArrayList disabledQueryWorkerRefs;
    protected ArrayList availableQueryWorkerRefs;
    /**
     * Maps application UUID to its reference. The entry stays while the worker is disabled, so
     * re-adding that UUID in the meantime counts as a heartbeat, not a new registration.
     */
    protected HashMap application2QueryWorkerRefs;
    
    /**
     * A worker is disabled only when the count from incrementFailureCount is greater than this.
     * With 3, a count of 3 is kept and a count of 4 disables.
     */
    protected int maxFailureCount = 3;
    
    protected BalancerBase(String groupName)
    {
        this.groupName = groupName;
        
        this.disabledQueryWorkerRefs = new ArrayList();
        this.availableQueryWorkerRefs = new ArrayList();
        this.application2QueryWorkerRefs = new HashMap();
    }
    
    @Override
    public void addQueryWorker(String remoteApplicationUUID, QueryWorker queryWorker, int id)
        throws DistributedQueryException
    {
        synchronized (lock)
        {
            // The UUID alone decides between new and known. For a known UUID the passed
            // queryWorker and id are not used and the stored reference is kept.
            QueryWorkerReference ref = (QueryWorkerReference)application2QueryWorkerRefs
                .get(remoteApplicationUUID);
            if (ref == null)
            {
                ref = new QueryWorkerReference(queryWorker, remoteApplicationUUID,
                    id);
                Execution.context()
                    .log()
                    .event(
                        2,
                        "QUERY_WORKER_REGISTER",
                        new Object[] {groupName, remoteApplicationUUID, ref,
                            new Date()});
                availableQueryWorkerRefs.add(ref);
                application2QueryWorkerRefs.put(remoteApplicationUUID, ref);
            }
            else
            {
                Execution.context()
                    .log()
                    .event(3, "QUERY_WORKER_HEARTBEAT", groupName,
                        remoteApplicationUUID, new Date());
            }
        }
    }

    @Override
    public void removeQueryWorker(String remoteApplicationUUID)
        throws DistributedQueryException
    {
        synchronized (lock)
        {
            // The map entry is removed here first; the reference overload removes it again, which
            // does nothing on a HashMap once the entry is gone.
            QueryWorkerReference ref = (QueryWorkerReference)application2QueryWorkerRefs
                .remove(remoteApplicationUUID);
            if (ref != null)
                removeQueryWorker(ref);
        }
    }

    @Override
    public void removeQueryWorker(QueryWorkerReference ref)
    {
        synchronized (lock)
        {
            // Matching is by identity, so only this exact reference object is taken out. Both
            // lists are searched because the reference may sit in either one, and each search
            // stops at its first match.
            Iterator it;
            it = disabledQueryWorkerRefs.iterator();
            while (it.hasNext())
            {
                if (ref == it.next())
                {
                    Execution.context().log().event(4, "QUERY_WORKER_REMOVED_DISABLED",
                        groupName, ref.getApplicationUUID(), ref);
                    it.remove();
                    break;
                }
            }
            it = availableQueryWorkerRefs.iterator();
            while (it.hasNext())
            {
                if (ref == it.next())
                {
                    Execution.context().log()
                        .event(4, "QUERY_WORKER_REMOVED", groupName, ref.getApplicationUUID(), ref);
                    it.remove();
                    break;
                }
            }
            Execution.context().log()
                .event(4, "QUERY_WORKER_REMOVED_REMOTE_APPLICATION",
                    groupName, ref.getApplicationUUID());
            // The map entry goes by the reference's UUID even when the reference was in neither
            // list.
            application2QueryWorkerRefs.remove(ref.getApplicationUUID());
        }
    }

    @Override
    public void disableQueryWorker(QueryWorkerReference ref)
    {
        synchronized (lock)
        {
            // Only a reference found among the available ones moves to the disabled list. One that
            // is already disabled or removed just gets a new timestamp.
            Iterator it = availableQueryWorkerRefs.iterator();
            while (it.hasNext())
            {
                if (ref == it.next())
                {
                    Execution.context().log().event(4, "QUERY_WORKER_DISABLED",
                        groupName, ref.getApplicationUUID(), ref);
                    it.remove();
                    disabledQueryWorkerRefs.add(ref);
                    break;
                }
            }
            // checkToEnableQueryWorkers compares this time against its cutoff, so each new disable
            // restarts the wait.
            ref.setState(System.currentTimeMillis());
            if (availableQueryWorkerRefs.size() == 0)
                Execution.context().log()
                    .event(2, "BALANCER_NO_QUERY_WORKERS_AVAILABLE", groupName);
        }
    }

    @Override
    public void failQueryWorker(QueryWorkerReference ref)
    {
        // The count is raised outside the lock; disableQueryWorker takes the lock itself.
        int failureCount = ref.incrementFailureCount();
        if (failureCount > maxFailureCount)
            disableQueryWorker(ref);
    }
    
    @Override
    public void shutdown()
        throws DistributedQueryException
    {
        synchronized (lock)
        {
            isShutdown = true;
            disabledQueryWorkerRefs = null;
            availableQueryWorkerRefs = null;
            application2QueryWorkerRefs = null;
        }
    }
    
    /**
     * Reading the flag under the lock means a subclass sees a shutdown that another thread has
     * just done.
     */
    protected boolean isShutdown()
    {
        boolean isShutdown;
        synchronized (lock)
        {
            isShutdown = this.isShutdown;
        }
        return isShutdown;
    }
    
    @Override
    public void checkToEnableQueryWorkers(long threshold)
    {
        // Example: with threshold 30000 at time 100000 the cutoff is 70000, so a worker disabled
        // at 65000 is probed and one disabled at 80000 keeps waiting.
        long cutoff = System.currentTimeMillis() - threshold;
        // Candidates are gathered under the lock but probed after it is released, so a slow remote
        // getLoadLevel call does not hold up other balancer calls.
        ArrayList candidates = new ArrayList();
        synchronized (lock)
        {
            // The dispatcher calls this outside its own lock, so shutdown may already have
            // dropped the lists.
            if (isShutdown)
                return;
            Iterator it = disabledQueryWorkerRefs.iterator();
            while (it.hasNext())
            {
                QueryWorkerReference ref = (QueryWorkerReference)it.next();
                if (ref.getState() < cutoff)
                {
                    // A worker is taken off the disabled list before probing; if the probe fails
                    // it is dropped from both lists and from the UUID map.
                    it.remove();
                    candidates.add(ref);
                }
            }
        }
        Iterator it = candidates.iterator();
        while (it.hasNext())
        {
            QueryWorkerReference ref = (QueryWorkerReference)it.next();
            try
            {
                // Probe the worker before putting it back into rotation
                ref.getQueryWorker().getLoadLevel();
                // After the probe, the reference goes back only if no shutdown came in between and
                // the UUID still maps to this same reference. A removed or re-registered worker
                // stays out.
                synchronized (lock)
                {
                    if (!isShutdown
                        && application2QueryWorkerRefs.get(ref.getApplicationUUID()) == ref)
                        availableQueryWorkerRefs.add(ref);
                }
                Execution.context().log().event(4, "QUERY_WORKER_REENABLED",
                    groupName, ref.getApplicationUUID(), ref);
            }
            catch (ThreadDeath td)
            {
                // ThreadDeath is rethrown so stopping the thread still works. Any other throwable
                // counts as a failed probe.
                throw td;
            }
            catch (Throwable t)
            {
                synchronized (lock)
                {
                    // The entry is removed only if it still points to this reference, so a newer
                    // registration under the same UUID survives. After this, the next
                    // addQueryWorker for the UUID registers it afresh.
                    if (!isShutdown
                        && application2QueryWorkerRefs.get(ref.getApplicationUUID()) == ref)
                        application2QueryWorkerRefs.remove(ref.getApplicationUUID());
                }
                Execution.context()
                    .log()
                    .event(4,
                        "QUERY_WORKER_REMOVED_REENABLE_FAILED",
                        new Object[] {groupName, ref.getApplicationUUID(),
                            ref, t});
            }
        }
    }
}
