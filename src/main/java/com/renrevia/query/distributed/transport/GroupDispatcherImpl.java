package com.renrevia.query.distributed.transport;

import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.infra.Execution;
import com.renrevia.log.Log;
import com.renrevia.query.QueryWorker;
import com.renrevia.retrieve.index.DirectInput;
import com.renrevia.retrieve.index.ScoringInput;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The default implementation of the GroupDispatcher.
 * <p/>
 * Requests are dispatched to query workers selected by a configurable
 * {@link Balancer}; each request is run on a {@link QueryWorkerThread}.
 * When the distribution count is greater than 1, the search components are
 * split by collection across several query workers.
 */
public class GroupDispatcherImpl implements GroupDispatcher, IQueryConstants {
    /** Registration dispatchment information. */
    static {
        new String("$Id: GroupDispatcherImpl.java 42649 2012-06-18 16:26:55Z builder@vendor.example $");
    }

    /**
     * Guards balancer access, worker selection with thread start, and the shutdown flag, so that
     * dispatching, adding or removing workers and shutting down never interleave.
     */
    protected Object lock = new Object();
    protected String groupName;
    protected ArrayList collections;
    protected boolean isShutdown = false;
    protected int maxDistribution = 1;
    protected int maxRetryCount = 0;
    protected Balancer balancer;
    protected ThreadGroup tg;

    /**
     * Constructs a new GroupDispatcherImpl using the given service config. This assures
     * that the configuration is sane since it must at least be able to create a new
     * Balancer. If any exceptions are encountered during the creation of the
     * <code>Balancer</code>, DistributedQueryException is thrown.
     *
     * @param groupName     Group for which this QueryDispatcher is created
     * @param collections   The collections that exist in this GroupDispatcher
     * @param serviceConfig a <code>Map</code> containing the various configuration
     *                      possibilities of this GroupDispatcher
     */
    public GroupDispatcherImpl(String groupName, ArrayList collections, Map serviceConfig) throws DistributedQueryException {
        // Passes log=true so the start event is logged here. Subclasses pass false and log their
        // own start event instead.
        this(groupName, collections, serviceConfig, true);
    }

    /**
     * Constructor to be used by derived classes to make sure arguments are validated and
     * parsed properly.  This assures that the configuration is sane since it must at
     * least be able to create a new Balancer.  If any exceptions are encountered during
     * the creation of the Balancer, DistributedQueryException is thrown.
     *
     * @param groupName     Group for which this QueryDispatcher is created
     * @param collections   The collections that exist in this GroupDispatcher
     * @param serviceConfig a <code>Map</code> containing the various configuration
     *                      possibilities of this GroupDispatcher
     * @param log           whether the start of this GroupDispatcherImpl is logged
     */
    public GroupDispatcherImpl(String groupName, ArrayList collections, Map serviceConfig, boolean log) throws DistributedQueryException {
        this.groupName = groupName;
        Log logService = Execution.context().log();

        // Properties may be absent. All settings then keep their defaults: the default balancer,
        // maxDistribution 1 and maxRetryCount 0.
        Properties props = ((Properties) (serviceConfig.get(PROPERTIES_KEY)));

        String balancerClassName = null;
        if (null != props) {
            balancerClassName = props.getProperty(BALANCER_CLASS_KEY);
        }
        // A missing or blank balancer name falls back to the default. The trimmed value is stored
        // back, so surrounding spaces never reach Class.forName.
        if (null == balancerClassName || 0 == (balancerClassName = balancerClassName.trim()).length()) {
            balancerClassName = DEFAULT_BALANCER_CLASS;
        }
        // A name without a dot is taken as a short name in this package. For example,
        // "RoundRobinBalancer" becomes DEFAULT_BALANCER_CLASS_PREFIX + "RoundRobinBalancer".
        if (0 > balancerClassName.indexOf(".")) {
            balancerClassName = DEFAULT_BALANCER_CLASS_PREFIX + balancerClassName;
        }
        logService.event(4, "QUERY_WORKER_BALANCER_CLASS", balancerClassName);
        //Get and initialize the Balancer
        Class balancerClass = null;
        try {
            balancerClass = Class.forName(balancerClassName);
            try {
                // The (String, Map) constructor is tried first so the balancer can read the
                // service config. Any failure here is swallowed and the (String) constructor is
                // tried next.
                Constructor balancerConstructor = balancerClass.getConstructor(new Class[]{String.class, Map.class});
                balancer = (Balancer) balancerConstructor.newInstance(new Object[]{groupName, serviceConfig});
            } catch (NoSuchMethodException nsme) {
                //carry on
            } catch (IllegalAccessException iae) {
                //carry on
            } catch (InvocationTargetException ite) {
                //carry on
            }
            // Only the fallback constructor reports failures. A balancer that has neither usable
            // constructor ends construction with NO_USABLE_BALANCER_CONSTUCTOR.
            if (null == balancer) {
                try {
                    Constructor balancerConstructor = balancerClass.getConstructor(new Class[]{String.class});
                    balancer = (Balancer) balancerConstructor.newInstance(new Object[]{groupName});
                } catch (InvocationTargetException ite) {
                    throw new DistributedQueryException("NO_USABLE_BALANCER_CONSTUCTOR", new Object[]{balancerClassName}, ite);
                } catch (IllegalAccessException iae) {
                    throw new DistributedQueryException("NO_USABLE_BALANCER_CONSTUCTOR", new Object[]{balancerClassName}, iae);
                } catch (NoSuchMethodException nsme2) {
                    throw new DistributedQueryException("NO_USABLE_BALANCER_CONSTUCTOR", new Object[]{balancerClassName}, nsme2);
                }
            }
        } catch (ClassNotFoundException cnfe) {
            // Both constructor attempts share this outer handler. An InstantiationException from
            // either attempt, for example when the class is abstract, becomes
            // UNABLE_TO_CREATE_BALANCER.
            throw new DistributedQueryException("NO_SUCH_BALANCER", new Object[]{balancerClassName}, cnfe);
        } catch (InstantiationException ie) {
            throw new DistributedQueryException("UNABLE_TO_CREATE_BALANCER", new Object[]{balancerClassName}, ie);
        }
        if (null != props) {
            String tmp = props.getProperty(MAX_DISTRIBUTION_COUNT);
            // A value that does not parse leaves the previous value in place.
            if (null != tmp && 0 < (tmp = tmp.trim()).length()) {
                try {
                    maxDistribution = Integer.parseInt(tmp);
                } catch (NumberFormatException nfe) {
                    //ignore it and carry on
                }
            }
            // Values below 1 are clamped to 1, so 0 or a negative count means no distribution.
            if (1 > maxDistribution) maxDistribution = 1;
            tmp = props.getProperty(MAX_RETRY_COUNT);
            if (null != tmp && 0 < (tmp = tmp.trim()).length()) {
                try {
                    maxRetryCount = Integer.parseInt(tmp);
                } catch (NumberFormatException nfe) {
                    //carry on
                }
            }
            // A negative retry count is clamped to 0.
            if (0 > maxRetryCount) maxRetryCount = 0;
        }


        if (log) {
            Execution.context().log().event(3, "GROUP_DISPATCHER_STARTED",
                    new Object[]{groupName, collections, new Integer(maxDistribution), new Integer(maxRetryCount), balancer.getClass().getName()});
        }
    }

    /**
     * Creates the thread group used for the worker threads of this GroupDispatcherImpl.
     */
    protected void init() {
        // Threads started through the base startWorkerThread use tg. Until this has run, tg is
        // null, and Java then places the new thread in the creating thread's group.
        tg = new ThreadGroup("GD-" + groupName);
    }

    /**
     * Returns the group name in which this dispatcher exists.
     *
     * @return String representing the Group name
     */
    @Override
    public String getGroupName() {
        return groupName;
    }

    /**
     * Dispatches a request using the given Balancer
     *
     * @param transactionId     an <code>int</code> containing the ID of the transaction
     * @param query             the current search query
     * @param searchComponents  a <code>ArrayList</code> containing the
     *                          Search Components to be submitted with the query
     * @param navigationState   a <code>ArrayList</code> containing the
     *                          Navigation State to be submitted with the query
     * @param updateOnCompletion an <code>ArrayList</code> handed to each worker thread
     *                          as its list of completed query worker threads.
     * @param additionalRequestParams a <code>HashMap</code> containing additional request
     *                          parameters for the worker threads; may be null.
     * @return the number of worker threads dispatched.
     */
    @Override
    public int dispatchSearch(int transactionId, ScoringInput query,
                              ArrayList searchComponents,
                              ArrayList navigationState,
                              ArrayList updateOnCompletion,
                              HashMap additionalRequestParams) throws DistributedQueryException {
        // do distributed cartridge dispatching
        int rc = 0;

        // A shut-down dispatcher rejects new requests before any worker is selected.
        if (isShutdown()) {
            throw new DistributedQueryException("GROUP_DISPATCHER_SHUTDOWN", new Object[]{groupName, this.toString()});
        }
        Log log = Execution.context().log();
        // Single-worker path. An empty component list dispatches nothing and returns 0.
        if (maxDistribution <= 1) {
            if (searchComponents.size() > 0) {
                // Each worker gets its own clone carrying its component list, so the caller's
                // query is not modified.
                ScoringInput workerQuery = ((ScoringInput) query.clone());
                workerQuery.setSearchComponents(searchComponents);
                // Holding the lock makes worker selection and thread start atomic with respect to
                // addQueryWorker, removeQueryWorker and shutdown.
                synchronized (lock) {
                    QueryWorkerReference queryWorkerReference = balancer.selectNextWorker();
                    Thread t = startWorkerThread(transactionId, "requestID", queryWorkerReference, workerQuery, navigationState, updateOnCompletion, additionalRequestParams);
                    log.event(3, "QUERY_WORKER_DISPATCHED", groupName, t);
                    rc = 1;
                }
            } else {
                log.event(1, "QUERY_WORKER_DISPATCH_NO_SCS", groupName);
            }
        } else {
            // Groups the components by collection. A collection is never split across workers.
            HashMap collection2SCMap = new HashMap();
            ArrayList collectionNames = new ArrayList();
            for (int i = 0; i < searchComponents.size(); i++) {
                SearchComponent sc = (SearchComponent) searchComponents.get(i);
                String collectionName = sc.getCollectionName();
                ArrayList collectionSCs = (ArrayList) collection2SCMap.get(collectionName);
                if (null == collectionSCs) {
                    collectionSCs = new ArrayList();
                    collection2SCMap.put(collectionName, collectionSCs);
                    collectionNames.add(collectionName);
                }
                collectionSCs.add(sc);
            }
            // Sorting makes the same set of collections always split the same way across workers.
            Collections.sort(collectionNames);
            synchronized (lock) {
                int collections = collection2SCMap.size();
                // Never asks for more workers than there are collections.
                int distribution = Math.min(collections, maxDistribution);
                QueryWorkerReference[] queryWorkerReferences = balancer.selectNextWorkers(distribution);
                // The balancer may return fewer workers than requested, so the split uses the
                // actual count. If it returns none, nothing is dispatched and 0 is returned.
                distribution = queryWorkerReferences.length;
                int firstCollection = 0;
                // split the sorted collections evenly across the selected workers
                for (int i = 0; i < distribution; i++) {
                    // Integer division gives each worker a contiguous range and makes the last
                    // range end at the last collection. For example, 5 collections over 2 workers
                    // give ranges [0,2) and [2,5).
                    int lastCollection = ((i + 1) * collections) / distribution;
                    ArrayList distSearchComponents = new ArrayList();
                    for (int k = firstCollection; k < lastCollection; k++) {
                        distSearchComponents.addAll((ArrayList) collection2SCMap.get(collectionNames.get(k)));
                    }
                    ScoringInput workerQuery = ((ScoringInput) query.clone());
                    workerQuery.setSearchComponents(distSearchComponents);
                    // The collection range is added to the request id, so each worker thread can
                    // be identified in logs and thread names.
                    Thread t = startWorkerThread(transactionId, "requestID(" + firstCollection + "-" + lastCollection + ")", queryWorkerReferences[i], workerQuery, navigationState, updateOnCompletion, additionalRequestParams);
                    log.event(3, "QUERY_WORKER_DISPATCHED", groupName, t);
                    firstCollection = lastCollection;
                }
                rc = distribution;
            }

        }
        log.event(3, "QUERY_WORKER_DISPATCH_RETURNS", groupName, new Integer(rc));
        return rc;
    }

    /**
     * Method dispatches a DirectInput request using the given balancer.
     *
     * @param transactionId     an <code>int</code> containing the ID of the transaction
     * @param direct            the current direct input query
     * @param collectionNames   a <code>ArrayList</code> containing the names of the
     *                          collections to be searched
     * @param navigationState   a <code>ArrayList</code> containing the
     *                          Navigation State to be submitted with the query
     * @return the number of worker threads dispatched.
     * @param updateOnCompletion an <code>ArrayList</code> handed to each worker thread
     *                          as its list of completed query worker threads.
     * @param additionalRequestParams a <code>HashMap</code> containing additional request
     *                          parameters for the worker threads; may be null.
     */
    @Override
    public int dispatchSearch(int transactionId, DirectInput direct,
                              ArrayList collectionNames,
                              ArrayList navigationState, ArrayList updateOnCompletion,
                              HashMap additionalRequestParams) throws DistributedQueryException {

        int rc = 0;

        if (isShutdown()) {
            throw new DistributedQueryException("GROUP_DISPATCHER_SHUTDOWN", new Object[]{groupName, this.toString()});
        }

        Log log = Execution.context().log();

        // Distribution happens only when it is enabled and there is more than one collection.
        // Otherwise a single worker handles the request.
        if ((maxDistribution > 1) && (collectionNames.size() > 1)) {
            synchronized (lock) {
                // one request per selected worker
                int collections = collectionNames.size();
                int distribution = Math.min(collections, maxDistribution);
                QueryWorkerReference[] queryWorkerReferences = balancer.selectNextWorkers(distribution);
                distribution = queryWorkerReferences.length;
                int firstCollection = 0;
                for (int i = 0; i < distribution; i++) {
                    // Same range formula as the scoring path. Here the range is recorded only in
                    // the request id, and each worker is handed the full collectionNames list.
                    int lastCollection = ((i + 1) * collections) / distribution;

                    Thread t = startWorkerThread(transactionId, "requestID(" + firstCollection + "-" + lastCollection + ")" + direct.getIML(),
                            queryWorkerReferences[i], direct, collectionNames, navigationState, updateOnCompletion, additionalRequestParams);
                    log.event(3, "QUERY_WORKER_DIRECT_DISPATCHED", groupName, t);
                    firstCollection = lastCollection + 1;
                }
                rc = distribution;
            }
        } else {
            synchronized (lock) {
                QueryWorkerReference queryWorkerReference = balancer.selectNextWorker();
                Thread t = startWorkerThread(transactionId, "requestID", queryWorkerReference, direct, collectionNames, navigationState,
                        updateOnCompletion, additionalRequestParams);
                log.event(3, "QUERY_WORKER_DIRECT_DISPATCHED", groupName, t);
                rc = 1;
            }
        }

        log.event(4, "QUERY_WORKER_DIRECT_DISPATCH_RETURNS", groupName, new Integer(rc));
        return rc;
    }

    /**
     * Method sets up and starts a new thread to handle the current request for this QueryWorker.
     *
     * @param transactionId      ID of the transaction.
     * @param requestId          Request ID for the thread.
     * @param queryWorkerReference The query worker the query is sent to.
     * @param query              Query that is started.
     * @param navigationState    Navigation state used by the thread.
     * @param completedQueryWorkerThreads List of completed query worker threads handed to the worker thread.
     * @param additionalRequestParams a <code>HashMap</code> containing additional request
     *                          parameters for the worker thread; may be null.
     * @return the started thread.
     */
    protected Thread startWorkerThread(int transactionId, String requestId,
                                       QueryWorkerReference queryWorkerReference,
                                       ScoringInput query,
                                       ArrayList navigationState, ArrayList completedQueryWorkerThreads,
                                       HashMap additionalRequestParams) throws DistributedQueryException {

        return startWorkerThread(new QueryWorkerThreadImpl(this, transactionId, requestId, queryWorkerReference, query,
                                        navigationState, completedQueryWorkerThreads),
                queryWorkerReference, additionalRequestParams);
    }

    /**
     * Method sets up and starts a new thread to handle the current direct input request for this QueryWorker.
     *
     * @param transactionId     ID of the transaction.
     * @param requestId         Request ID for the thread.
     * @param queryWorkerReference     Query worker the query is sent to.
     * @param direct            DirectInput query.
     * @param collectionNames   List of collections associated with the direct input query.
     * @param navigationState   ArrayList containing the Navigation State to be submitted with the query.
     * @param completedQueryWorkerThreads List of completed query worker threads handed to the worker thread.
     * @param additionalRequestParams a <code>HashMap</code> containing additional request
     *                          parameters for the worker thread; may be null.
     * @return the started thread.
     */
    protected Thread startWorkerThread(int transactionId, String requestId,
                                       QueryWorkerReference queryWorkerReference,
                                       DirectInput direct,
                                       ArrayList collectionNames, ArrayList navigationState,
                                       ArrayList completedQueryWorkerThreads,
                                       HashMap additionalRequestParams) throws DistributedQueryException {

        return startWorkerThread(new QueryWorkerThreadDirectImpl(this, transactionId, requestId, queryWorkerReference, direct,
                                        collectionNames, navigationState, completedQueryWorkerThreads),
                queryWorkerReference, additionalRequestParams);
    }

    /**
     * Starts a new non-daemon thread in this dispatcher's thread group that runs the
     * given QueryWorkerThread. The thread name includes the restart count when the
     * QueryWorkerThread has been restarted.
     *
     * @param workerThreadImpl thread to be started.
     * @param queryWorkerReference the query worker the request is sent to.
     * @param additionalRequestParams additional request parameters; set on the worker only if not empty.
     * @return the started thread.
     */
    protected Thread startWorkerThread(QueryWorkerThread workerThreadImpl, QueryWorkerReference queryWorkerReference,
                                       HashMap additionalRequestParams) throws DistributedQueryException {

        Thread rc = null;
        workerThreadImpl.setQueryWorkerReference(queryWorkerReference);
        // An empty map is treated the same as null, so the worker's parameters are not replaced.
        if (null != additionalRequestParams && 0 < additionalRequestParams.size()) {
            workerThreadImpl.setAdditionalRequestParams(additionalRequestParams);
        }
        // A restarted request gets a "-take-N" suffix. For example, the second restart of
        // requestID in group g is named "QueryWorkerImpl (g:requestID-take-2)".
        if (0 == workerThreadImpl.getRestartCount()) {
            rc = new Thread(tg, workerThreadImpl, "QueryWorkerImpl (" + getGroupName() + ":" + workerThreadImpl.getRequestId() + ")");
        } else {
            rc = new Thread(tg, workerThreadImpl, "QueryWorkerImpl (" + getGroupName() + ":" + workerThreadImpl.getRequestId() + "-take-" + workerThreadImpl.getRestartCount() + ")");
        }
        // Non-daemon, so the JVM does not exit while a request is still running on this thread.
        rc.setDaemon(false);
        rc.start();
        return rc;
    }

    /**
     * Called by a QueryWorkerThread that has terminated abnormally to resubmit the
     * request or fail the query.
     * <p/>
     * On a connect error or a fatal error the query worker is removed from the balancer;
     * on any other error it is marked as failed in the balancer.
     * <p/>
     * While the restart count does not exceed maxRetryCount, the thread is restarted on
     * the next worker selected by the balancer; otherwise the request is finished.
     *
     * @param qwt thread that suffered error condition.
     */
    @Override
    public void restart(QueryWorkerThread qwt) {
        // finish() takes the request's completion list, which the dispatching thread holds while
        // it waits for this lock, so the request is finished only after the lock is released.
        boolean finish = false;
        synchronized (lock) {
            // see what kind of error caused finish, if fatal or connect error, remove client from balancer
            QueryWorkerReference queryWorkerReference = qwt.getQueryWorkerReference();
            // After shutdown there is no balancer, so the request is finished.
            if (isShutdown || null == balancer) {
                Execution.context().log().event(2, "GROUP_DISPATCH_FAILED", queryWorkerReference.getName(), qwt.getRequestId());
                finish = true;
            } else {
                // Connect and fatal errors remove the worker from the balancer. Any other error only marks
                // it as failed, and checkToEnableQueryWorkers can enable it again later.
                if (qwt.error()) {
                    if (qwt.connectError()) {
                        Execution.context().log().event(0, "GROUP_DISPATCH_CONNECT_ERROR", queryWorkerReference.getName(), qwt.getRequestId());
                        balancer.removeQueryWorker(queryWorkerReference);
                    } else if (qwt.fatalError()) {
                        Execution.context().log().event(0, "GROUP_DISPATCH_FATAL_ERROR", queryWorkerReference.getName(), qwt.getRequestId());
                        balancer.removeQueryWorker(queryWorkerReference);
                    } else {
                        Execution.context().log().event(0, "GROUP_DISPATCH_ERROR", queryWorkerReference.getName(), qwt.getRequestId());
                        balancer.failQueryWorker(queryWorkerReference);
                    }
                }
                // The same QueryWorkerThread object is resubmitted, so its own restart count decides
                // whether another retry is allowed.
                if (qwt.getRestartCount() <= maxRetryCount) {
                    // attempt to re-submit the engine request
                    Execution.context().log().event(2, "GROUP_DISPATCH_RESTART", new Integer(qwt.getRestartCount()), qwt.getRequestId());
                    QueryWorkerReference restartQueryWorkerReference = null;
                    try {
                        // if the request cannot be re-issued, the catch block fails the query
                        restartQueryWorkerReference = balancer.selectNextWorker();
                        // Passing null keeps the additional request parameters that were set when the
                        // thread was first started.
                        startWorkerThread(qwt, restartQueryWorkerReference, null);
                    } catch (DistributedQueryException ex) {
                        // A null reference means selectNextWorker itself threw, so there is no worker name
                        // to log.
                        if (null == restartQueryWorkerReference) {
                            Execution.context().log().event(2, "GROUP_DISPATCH_FAILED_NO_QUERY_WORKER", qwt.getRequestId());
                        } else {
                            Execution.context().log().event(2, "GROUP_DISPATCH_FAILED", restartQueryWorkerReference.getName(), qwt.getRequestId());
                        }
                        ex.printStackTrace();
                        // finish() sends the notification that the request is over, so nothing keeps
                        // waiting for a dead worker thread.
                        finish = true;
                    }
                } else {
                    // fail the query
                    Execution.context().log().event(2, "GROUP_DISPATCH_FAILED", queryWorkerReference.getName(), qwt.getRequestId());
                    finish = true;
                }
            }
        }
        if (finish) {
            qwt.finish(); // send our notification that the qwt is dead.
        }
    }

    /**
     * Adds a QueryWorker with the associated remote application ID and id to
     * the Balancer configured within this GroupDispatcher.
     *
     * @param remoteApplicationUUID  a <code>String</code> containing the UUID
     *                               of the remote application in which the
     *                               QueryWorker is running.
     * @param queryWorker            a <code>QueryWorker</code> instance
     *                               that can process a given request.
     * @param id                     an <code>int</code> containing the numeric identifier of the service
     *                               instance that this QueryWorker represents.
     */
    @Override
    public void addQueryWorker(String remoteApplicationUUID, QueryWorker queryWorker, int id) throws DistributedQueryException {
        synchronized (lock) {
            balancer.addQueryWorker(remoteApplicationUUID, queryWorker, id);
        }
    }

    /**
     * Removes the QueryWorker associated with this remote application UUID from
     * the Balancer configured within this GroupDispatcher.
     *
     * @param remoteApplicationUUID a <code>String</code> containing the UUID of
     *                              the remote application hosting the QueryWorker to remove.
     */
    @Override
    public void removeQueryWorker(String remoteApplicationUUID) throws DistributedQueryException {
        synchronized (lock) {
            balancer.removeQueryWorker(remoteApplicationUUID);
        }
    }

    /**
     * Method to shutdown the GroupDispatcher. Derived classes should call
     * super.shutdown() in the event that they need to override the default implementation.
     */
    @Override
    public void shutdown() throws DistributedQueryException {
        synchronized (lock) {
            // The flag is set first, so concurrent dispatches see the shutdown once they can take
            // the lock.
            isShutdown = true;
            try {
                balancer.shutdown();
            } finally {
                // These run in finally, so the balancer reference is dropped even when
                // balancer.shutdown() throws.
                collections = null;
                balancer = null;
            }
        }
    }

    /**
     * Method to determine whether this GroupDispatcher has been shut down.
     *
     * @return boolean isShutdown
     */
    public boolean isShutdown() {
        synchronized (lock) {
            return isShutdown;
        }
    }

    /**
     * Asks the balancer, if it is still present, to re-enable query workers
     * using the given threshold.
     */
    @Override
    public void checkToEnableQueryWorkers(long threshold) {
        Balancer b;
        synchronized (lock) {
            b = balancer;
        }
        // The balancer is null after shutdown, so this becomes a no-op. The check probes the
        // disabled workers remotely, so it runs outside the lock and dispatching goes on meanwhile.
        if (null != b) {
            b.checkToEnableQueryWorkers(threshold);
        }
    }

}
