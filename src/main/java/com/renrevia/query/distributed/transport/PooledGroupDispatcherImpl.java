package com.renrevia.query.distributed.transport;

import com.renrevia.infra.Execution;
import com.renrevia.retrieve.index.DirectInput;
import com.renrevia.retrieve.index.ScoringInput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * An implementation of the GroupDispatcher for a limited number of threads reserved
 * for running <code>QueryWorkerThread</code> objects.
 * <p/>
 * After the maximum number of threads are reserved, new threads are started until
 * a thread of a completed <code>QueryWorkerThread</code> becomes available.
 */
public class PooledGroupDispatcherImpl extends GroupDispatcherImpl {
    /** Registration data. */
    static {
        new String("$Id: PooledGroupDispatcherImpl.java 42649 2012-06-18 16:26:55Z builder@vendor.example $");
    }

    /**
     * Idle pooled threads. This list and runningThreads are guarded by the list's own monitor, not
     * by lock.
     */
    protected LinkedList availableThreads;
    protected int runningThreads;
    protected int maxPooledThreads;
    protected int id = 0;

    /**
     * Constructs a new PooledGroupDispatcherImpl for a given group name using the given
     * service config.
     *
     * @param groupName Group for which this GroupDispatcher is created
     * @param collectionNames the collections that exist in this GroupDispatcher
     * @param serviceConfig is a <code>Map</code> containing the various configuration
     *                      possibilities of this GroupDispatcher
     */
    public PooledGroupDispatcherImpl(String groupName, ArrayList collectionNames, Map serviceConfig) throws DistributedQueryException {
        // Passes log=false so that only the pooled start event below is logged.
        super(groupName, collectionNames, serviceConfig, false);
        availableThreads = new LinkedList();
        // A fixed cap on pooled threads. Requests beyond it run on temporary threads.
        maxPooledThreads = 10;
        Execution.context().log().event(3, "POOLED_GROUP_DISPATCHER_STARTED",
                new Object[]{groupName, collections, new Integer(maxDistribution), new Integer(maxRetryCount), balancer.getClass().getName(),
                        new Integer(maxPooledThreads)});

    }

    /**
     * Creates the thread group used for the pooled worker threads.
     */
    @Override
    protected void init() {
        tg = new ThreadGroup("PGD-" + groupName);
    }

    /**
     * Runs a new QueryWorkerThread for the given query on a pooled thread.
     *
     * @param transactionId     ID of the transaction
     * @param requestId         Request ID for the thread
     * @param queryWorkerReference the query worker the query is sent to
     * @param query             the query to run
     * @param navigationState   a <code>ArrayList</code> containing the Navigation State to be submitted with the query
     * @param completedQueryWorkerThreads List of completed query worker threads handed to the worker thread
     * @param additionalRequestParams additional request parameters; may be null
     * @return the thread running the request
     */
    @Override
    protected Thread startWorkerThread(int transactionId, String requestId, QueryWorkerReference queryWorkerReference,
                                       ScoringInput query, ArrayList navigationState, ArrayList completedQueryWorkerThreads,
                                       HashMap additionalRequestParams) throws DistributedQueryException {
        Thread rc = null;
        QueryWorkerThread qwt = new QueryWorkerThreadImpl(this, transactionId, requestId, queryWorkerReference,
                query, navigationState, completedQueryWorkerThreads);
        rc = startPooledThread(qwt, additionalRequestParams);
        return rc;
    }

    /**
     * Runs a new QueryWorkerThread for the given direct input query on a pooled thread.
     *
     * @param transactionId ID of the transaction.
     * @param requestId     Request ID for the thread.
     * @param queryWorkerReference The query worker the query is sent to.
     * @param direct        Direct input query that is started.
     * @param collectionNames List of collections associated with the direct input query.
     * @param navigationState Navigation state used by the thread.
     * @param completedQueryWorkerThreads List of completed query worker threads handed to the worker thread.
     * @param additionalRequestParams additional request parameters; may be null.
     * @return the thread running the request.
     */
    @Override
    protected Thread startWorkerThread(int transactionId, String requestId,
                                       QueryWorkerReference queryWorkerReference,
                                       DirectInput direct,
                                       ArrayList collectionNames, ArrayList navigationState, ArrayList completedQueryWorkerThreads,
                                       HashMap additionalRequestParams) throws DistributedQueryException {
        Thread rc = null;
        QueryWorkerThread qwt = new QueryWorkerThreadDirectImpl(this, transactionId, requestId, queryWorkerReference,
                direct, collectionNames, navigationState, completedQueryWorkerThreads);
        rc = startPooledThread(qwt, additionalRequestParams);
        return rc;
    }

    /** Returns a finished pooled thread to the available threads, unless this dispatcher is shut down. */
    public void returnThread(PooledQueryWorkerThreadImpl pqwt) {
        // After shutdown a finishing thread is not put back into the pool, and runningThreads is
        // left unchanged.
        if (!isShutdown()) {
            synchronized (availableThreads) {
                // addFirst paired with removeFirst reuses the most recently idle thread first.
                availableThreads.addFirst(pqwt);
                runningThreads--;
            }
        }
    }

    /**
     * Return a thread for the currently specified QueryWorkerThread: an available pooled
     * thread, a new pooled thread while fewer than maxPooledThreads are running, or
     * otherwise a temporary thread.
     *
     * @param qwt the QueryWorkerThread to run
     * @param additionalRequestParams additional request parameters; set on the worker only if not empty
     * @return the thread running the QueryWorkerThread
     */
    protected Thread startPooledThread(QueryWorkerThread qwt,
                                       HashMap additionalRequestParams) throws DistributedQueryException {
        Thread rc = null;
        // As in the base class, an empty map is treated as no parameters.
        if (null != additionalRequestParams && 0 < additionalRequestParams.size()) {
            qwt.setAdditionalRequestParams(additionalRequestParams);
        }
        if (!isShutdown()) {

            synchronized (availableThreads) {
                PooledQueryWorkerThreadImpl pqwt = null;
                if (availableThreads.size() > 0) {
                    pqwt = (PooledQueryWorkerThreadImpl) availableThreads.removeFirst();
                    ++runningThreads;
                    // Hands the request to the idle thread, which is waiting inside its own run
                    // loop.
                    pqwt.execute(qwt);
                    Execution.context().log().event(3, "POOLED_GROUP_DISPATCHER_REUSE", pqwt.getName(), qwt.getRequestId());
                    rc = pqwt;
                } else if (runningThreads < maxPooledThreads) {
                    // The constructor starts the thread with qwt already assigned. id only grows,
                    // so names run PQWT-g-0, PQWT-g-1 and so on.
                    pqwt = new PooledQueryWorkerThreadImpl(tg, "PQWT-" + groupName + "-" + id++, this, qwt);
                    ++runningThreads;
                    Execution.context().log().event(3, "POOLED_GROUP_DISPATCHER_START", pqwt.getName(), qwt.getRequestId());
                    rc = pqwt;
                } else {
                    // use a temp thread
                    rc = super.startWorkerThread(qwt, qwt.getQueryWorkerReference(), null);
                    Execution.context().log().event(3, "POOLED_GROUP_DISPATCHER_TEMP", rc.getName(), qwt.getRequestId());
                }
            }
            return rc;
        } else {
            throw new DistributedQueryException("GROUP_DISPATCHER_SHUTDOWN", new Object[]{this});
        }
    }

    /** {@inheritDoc}
     * Also interrupts the available pooled threads.
     * @throws DistributedQueryException if this dispatcher is already shut down */
    @Override
    public void shutdown() throws DistributedQueryException {
        // A second call to shutdown throws instead of repeating the cleanup.
        if (!isShutdown()) {
            super.shutdown();
            synchronized (availableThreads) {
                Iterator it = availableThreads.iterator();
                // Only idle threads are in this list. Interrupting them wakes them from wait so
                // they exit. Threads that are busy check their interrupt flag after their current
                // run.
                while (it.hasNext()) {
                    ((Thread) it.next()).interrupt();
                }
            }
            // The list is dropped after the loop. Later calls to returnThread and
            // startPooledThread stop at their isShutdown checks before touching it.
            availableThreads = null;
            tg = null;
        } else {
            throw new DistributedQueryException("GROUP_DISPATCHER_SHUTDOWN", new Object[]{this});
        }
    }
}
