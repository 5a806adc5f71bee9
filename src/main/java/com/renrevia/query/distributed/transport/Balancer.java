/*
 * Declares the operations of a pool of remote query workers for one group: registering and
 * removing workers by application UUID or reference, disabling or failing them, choosing one or
 * several workers for a call, re-enabling workers after a wait, and shutdown.
 */
package com.renrevia.query.distributed.transport;

import com.renrevia.query.QueryWorker;

public interface Balancer
{
    public void addQueryWorker(String remoteApplicationUUID, QueryWorker queryWorker, int id)
        throws DistributedQueryException;
    
    public void removeQueryWorker(String remoteApplicationUUID)
        throws DistributedQueryException;

    public void removeQueryWorker(QueryWorkerReference ref);
    
    public void disableQueryWorker(QueryWorkerReference ref);
    
    public void failQueryWorker(QueryWorkerReference ref);
    
    public void shutdown()
        throws DistributedQueryException;
    
    public QueryWorkerReference selectNextWorker()
        throws DistributedQueryException;

    public QueryWorkerReference[] selectNextWorkers(int maxNumWorkers)
        throws DistributedQueryException;
    
    /**
     * BalancerBase treats threshold as milliseconds and probes only workers disabled longer ago
     * than that.
     */
    public void checkToEnableQueryWorkers(long threshold);
}
