/*
 * Declares a per-group entry point that sends a scoring or direct query, tied to an index
 * generation, together with the caller's ids, scores, facets and candidates collections. It also
 * carries worker registration, removal, re-enabling and shutdown with the same signatures as
 * Balancer, plus a restart call for a QueryWorkerThread.
 */
package com.renrevia.query.distributed.transport;

import com.renrevia.query.QueryWorker;
import com.renrevia.retrieve.index.DirectInput;
import com.renrevia.retrieve.index.ScoringInput;

import java.util.ArrayList;
import java.util.HashMap;

public interface GroupDispatcher
{
    public String getGroupName();
    
    public int dispatchSearch(int asOfGeneration, ScoringInput query,
            ArrayList ids, ArrayList scores, ArrayList facets, HashMap candidates)
        throws DistributedQueryException;
    
    public int dispatchSearch(int asOfGeneration, DirectInput query,
            ArrayList ids, ArrayList scores, ArrayList facets, HashMap candidates)
        throws DistributedQueryException;
    
    public void restart(QueryWorkerThread thread);

    public void addQueryWorker(String remoteApplicationUUID, QueryWorker queryWorker, int id)
        throws DistributedQueryException;
    
    public void removeQueryWorker(String remoteApplicationUUID)
        throws DistributedQueryException;

    public void shutdown()
        throws DistributedQueryException;
    
    public void checkToEnableQueryWorkers(long threshold);
}
