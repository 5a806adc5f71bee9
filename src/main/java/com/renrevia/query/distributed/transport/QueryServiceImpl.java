package com.renrevia.query.distributed.transport;

import com.renrevia.config.Config;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.content.CrawlerConfig;
import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Context;
import com.renrevia.infra.Execution;
import com.renrevia.infra.gateway.text.Gateway;
import com.renrevia.infra.trnsp.ServiceLifecycle;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.infra.trnsp.TransportServiceNotAvailableException;
import com.renrevia.log.ILogConstants;
import com.renrevia.log.Log;
import com.renrevia.navigate.Facet;
import com.renrevia.navigate.FacetContainer;
import com.renrevia.navigate.NavigationException;
import com.renrevia.query.QueryService;
import com.renrevia.query.QueryWorker;
import com.renrevia.query.QueryWorkerDirectResult;
import com.renrevia.query.QueryWorkerResult;
import com.renrevia.query.distributed.DistributedScoringQuery;
import com.renrevia.request.RequestContext;
import com.renrevia.retrieve.index.DirectInput;
import com.renrevia.retrieve.index.ScoringInput;
import com.renrevia.retrieve.index.ScoringQuery;
import com.renrevia.retrieve.index.ScoringResult;
import com.renrevia.retrieve.index.UnstructuredResultList;
import com.renrevia.retrieve.index.impl.scoring.ScoringResultList;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

@SuppressWarnings("rawtypes")
public class QueryServiceImpl implements QueryService, ServiceLifecycle, ILogConstants, IQueryConstants {
    static {
        // Version identification string
        String cvsid = "$Id: QueryServiceImpl.java 42649 2012-06-18 16:26:55Z builder@build.example $";
    }

    /**
     * The key in the system config for the collection groups
     */
    public static final String SYS_COLL_GRPS_KEY = "content.collectionGroup";

    /**
     * The key in the collection group map to the list of collections in that group
     */
    public static final String COLL_LIST_KEY = "collection";

    /**
     * The map of groups to the collection names in the respective group
     */
    protected Map group2CollectionsMap = null;

    /**
     * The reverse map for getting the group name for a given collection from a search component
     */
    protected Map collection2GroupMap = null;

    /**
     * If false the groups will be registered on demand.
     */
    protected boolean preloadGroups = false;

    /**
     * The service configuration passed to the constructor
     */
    protected Map serviceConfig = null;

    /**
     * A fetched reference to the system config entry for the collection groups
     */
    protected Map groupDefinitionMap = null;

    /**
     * The constructor for the dispatcher for the query service
     */
    protected Constructor dispatcherConstructor = null;

    /**
     * Map of the group names to their respective dispatchers
     */
    protected HashMap group2DispatcherMap = null;

    /**
     * The flag indicating that the service has been shutdown
     */
    protected boolean isShutdown = false;

    protected Heartbeat heartbeat = null;

    /**
     * Constructor for the QueryService controller, initializes the query service
     * 
     * @param inServiceConfig
     *            the RAW properties from the configuration file for the stanza referencing the service
     */
    public QueryServiceImpl(Map inServiceConfig) throws ConfigException {
        try {
            init(inServiceConfig);
        } catch (Exception e) {
            throw new ConfigControllerException(e);
        }
    } // QueryServiceImpl()

    /**
     * Serialized initializer for the service.
     * 
     * @throws Exception
     */
    protected synchronized void init(Map inServiceConfig) throws Exception {
        serviceConfig = inServiceConfig;

        // Get references to existing objects in the execution context
        Execution context = Execution.context();
        Config sys_conf = context.config();
        Log log = context.log();

        // Get the system config entries for the collection groups
        groupDefinitionMap = (Map) sys_conf.get(new Key(SYS_COLL_GRPS_KEY));

        // Must have at least one non-empty collection group defined
        if ((groupDefinitionMap == null) || (groupDefinitionMap.size() == 0)) {
            throw new TransportServiceNotAvailableException("QUERY_SERVICE_NO_COLLECTION_GROUP", "queryService");
        }

        Set groupNames = groupDefinitionMap.keySet(); // these are the collection group names from the system config

        // Define the class to use for the group dispatcher
        Properties props = (Properties) serviceConfig.get("properties");
        String dispatcherClassName = null;
        if (props != null) {
            dispatcherClassName = props.getProperty("dispatcher");
        }

        // The trimmed value is assigned back, so surrounding whitespace is dropped before the
        // package check and class lookup.
        if ((dispatcherClassName == null) || ((dispatcherClassName = dispatcherClassName.trim()).length() == 0)) {
            // no dispatcher specified - use the pooled dispatcher implementation
            dispatcherClassName = "PooledGroupDispatcherImpl";
        }

        // Expand the dispatcher relative name to a full package.class path
        if (dispatcherClassName.indexOf(".") < 0) {
            dispatcherClassName = "com.renrevia.query.distributed.transport." + dispatcherClassName;
        }
        log.event(4, "QUERY_SERVICE_DISPATCHER_CLASS", dispatcherClassName);

        Class dispatcherClass = null;
        try {
            // Extract the class object for the dispatcher
            dispatcherClass = (Class) Class.forName(dispatcherClassName);

            try {
                // Get the the constructor for the dispatcher
                dispatcherConstructor = dispatcherClass.getConstructor(new Class[] { String.class, ArrayList.class,
                        Map.class });
            } catch (NoSuchMethodException nsme) {
                // can't find a constructor with a matching signature
                throw new DistributedQueryException("NO_USABLE_DISPATCHER_CONSTRUCTOR",
                        new Object[] { dispatcherClassName }, nsme);
            }
        } catch (ClassNotFoundException cnfe) {
            // the dispatcher class could not be found
            throw new DistributedQueryException("NO_SUCH_DISPATCHER", new Object[] { dispatcherClassName }, cnfe);
        }

        // The map of group names to the active collections in those groups
        group2CollectionsMap = new HashMap();

        // The flipped map for extracting the collection name from a search component
        // takes a collection name as the key and returns the group name for that collection
        collection2GroupMap = new HashMap();

        // the map of group names to the dispatchers to call them in the group
        group2DispatcherMap = new HashMap();

        // preloadGroups is false at this point unless a subclass sets it before init runs, so
        // groups are normally registered as their workers arrive.
        if (preloadGroups) {
            // Iterate through the groups from the system config
            Iterator cgi = groupNames.iterator();
            while (cgi.hasNext()) {
                String groupName = (String) cgi.next(); // the name of the group
                // Find the collection names in that group
                addGroup(groupName);
            }
        }

        // The heartbeat interval and timeout threshold are in milliseconds
        long interval = 10000L; // how often to start a new heartbeat
        long threshold = 300000L; // threshold passed to the dispatchers' query worker checks
        // The heartbeat thread starts inside its constructor, so it must be created after the
        // dispatcher map exists.
        heartbeat = new Heartbeat(context, interval, threshold);
    } // init()

    /**
     * The concrete query service search contract. Distributes the search contract data to the query agents that can
     * satisfy it. Has no knowledge of the distribution mechanism.
     * 
     * @param query
     *            the search context
     * @return {@link com.renrevia.retrieve.index.ScoringQuery ScoringQuery} the query results
     * @see com.renrevia.query.QueryService#performSearchComponents(ScoringInput)
     */
    @Override
    public ScoringQuery performSearchComponents(ScoringInput query) throws Exception {
        ScoringQuery rc = null;

        if (isShutdown()) {
            throw new TransportException("SERVICE_SHUTDOWN", new Object[] { this.toString() });
        }

        // group the search components by their respective collection group
        HashMap group2SCsMap = new HashMap(); // group name to the partial collection context for the
        // group

        // Extract the search components from the search context
        List searchComponents = query.getSearchComponents();

        for (int i = 0; i < searchComponents.size(); i++) {
            SearchComponent sc = (SearchComponent) searchComponents.get(i); // unpack it
            // Get the collection name specified in the search component
            String collectionName = sc.getCollectionName();

            // Get the name of the group this collection has been assigned to and insert it to the group map
            String groupName = (String) collection2GroupMap.get(collectionName);
            // Every requested collection must belong to a registered group; with on-demand
            // registration a collection is unknown until a query worker of its group has been
            // added.
            if (groupName == null) {
                throw new DistributedQueryException("COLLECTION_NOT_IN_GROUP", new Object[] { collectionName });
            }
            ArrayList scs = (ArrayList) group2SCsMap.get(groupName);
            if (scs == null) {
                scs = new ArrayList();
                group2SCsMap.put(groupName, scs);
            }
            scs.add(sc);
        }

        rc = distributeSearch(query.getMaxResults(), query, group2SCsMap, getNavigationState());

        return (rc);
    } // performSearchComponents()

    @Override
    public ArrayList performQuery(DirectInput input, Collection colls) throws Exception {
        return (performQuery(input, colls, input.getMaxResultsPerDoc()));
    }

    /**
     * Runs a direct query by distributing it to the query agents of the groups holding the given collections. The
     * results are merged from all worker agents.
     * 
     * @param input
     *            the direct query to execute.
     * @param colls
     *            the names of the collections to search
     * @param maxResultsPerDoc
     *            the maximum number of results per document
     * @return {@link java.util.List List} the results
     */
    public ArrayList performQuery(DirectInput input, Collection colls, int maxResultsPerDoc) throws Exception {
        ArrayList rc = null;

        if (isShutdown()) {
            throw new TransportException("SERVICE_SHUTDOWN", new Object[] { this.toString() });
        } else {
            // group the collections by their respective collection group
            HashMap group2CollectionsMap = new HashMap(); // group name to the partial collection context for the group

            Iterator it = colls.iterator();

            while (it.hasNext()) {
                String collectionName = (String) it.next();

                // Get the name of the group this collection has been assigned to and insert it to the group map
                String groupName = (String) collection2GroupMap.get(collectionName);
                // Every requested collection must belong to a registered group; with on-demand
                // registration a collection is unknown until a query worker of its group has been
                // added.
                if (groupName == null) {
                    throw new DistributedQueryException("COLLECTION_NOT_IN_GROUP", new Object[] { collectionName });
                }

                ArrayList activeCollections = (ArrayList) group2CollectionsMap.get(groupName);
                if (activeCollections == null) {
                    activeCollections = new ArrayList();
                    group2CollectionsMap.put(groupName, activeCollections);
                }
                activeCollections.add(collectionName);
            }

            rc = distributeSearch(input.getMaxResults(), input, group2CollectionsMap);
        }

        return (rc);
    }// performQuery()

    /**
     * Dispatches the search to the groups' dispatchers and merges the results.
     */
    protected ScoringQuery distributeSearch(int maxResults, ScoringInput query, Map group2SCsMap,
            ArrayList navigationState) throws DistributedQueryException {
        ScoringQuery rc = null;
        long t0 = System.currentTimeMillis();
        HashMap additionRequestParams = new HashMap();

        RequestContext requestContext = Execution.context().getRequestContext();

        // Pass the actual priorTransactionId to the agents if there is one.
        int transactionId = requestContext.getPriorTransactionId();
        // Integer.MIN_VALUE marks that there is no prior transaction, so the current transaction
        // id is sent instead.
        if (transactionId == Integer.MIN_VALUE) {
            transactionId = requestContext.getTransactionId();
        }

        // SearchWithin from the request context
        // has to be propagated to the partial queries for execution by the backend
        if (requestContext.isSearchWithin()) {
            additionRequestParams.put("SearchWithin", requestContext.getSearchWithinDocument() + "");
        }

        ArrayList completedQueryWorkerThreads = new ArrayList();
        int distributionCount = 0;
        // Holding this list's monitor while dispatching means a worker cannot notify completion
        // until waitForWorkers releases the lock in wait(), so no completion signal is missed
        // between dispatching and waiting.
        synchronized (completedQueryWorkerThreads) {
            // Distribute to the query agents by group
            Set groups = group2SCsMap.keySet();
            Iterator it = groups.iterator();

            while (it.hasNext()) {
                String groupName = (String) it.next();
                // The group is known from collection2GroupMap, and addGroup fills that map after
                // creating the group's dispatcher.
                GroupDispatcher dispatcher = (GroupDispatcher) group2DispatcherMap.get(groupName);

                // Each dispatcher returns how many workers it started; the sum is the number of
                // completions waitForWorkers must see before merging.
                distributionCount += dispatcher.dispatchSearch(transactionId, query, (ArrayList) group2SCsMap
                        .get(groupName), navigationState, completedQueryWorkerThreads, additionRequestParams);
            }

            long t1 = System.currentTimeMillis();
            // Merge the results from all the dispatches into a single result set
            rc = getQueryWorkerResults(maxResults, completedQueryWorkerThreads, distributionCount);
            long t2 = System.currentTimeMillis();
            Execution.context().log().event(4, "QUERY_SERVICE_DISTRIBUTE_SEARCH_TIMING",
                    new Long(t1 - t0), new Long(t2 - t1));
        }

        return rc;
    }

    protected void waitForWorkers(int distributionCount, ArrayList completedQueryWorkerThreads) {
        synchronized (completedQueryWorkerThreads) {
            // Loops until every dispatched worker has added itself to the list; a spurious wakeup
            // or an interrupt just re-checks the count. With a distribution count of zero the loop
            // never waits.
            while (completedQueryWorkerThreads.size() < distributionCount) {
                try {
                    // wait() releases the list's monitor, letting workers append their thread and
                    // notify; the caller's outer synchronized block on the same list is re-entered
                    // here, not deadlocked.
                    completedQueryWorkerThreads.wait();
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * Pulls the results of the search out of the completed query worker threads, merging the returned result lists,
     * adding the navigation counts, and returning the best results sorted by score.
     */
    protected ScoringQuery getQueryWorkerResults(int maxResults, ArrayList completedQueryWorkerThreads,
            int distributionCount) throws DistributedQueryException {
        ScoringQuery rc = null;
        FacetContainer fc = null;

        try {
            // t1 - t0 is the time spent waiting for the workers to complete
            long t0 = System.currentTimeMillis();
            waitForWorkers(distributionCount, completedQueryWorkerThreads);
            long t1 = System.currentTimeMillis();
            // Capacity is a sizing hint only: with 10 max results and 3 dispatches the list starts
            // at 30 slots. A very large product can overflow int and make the constructor throw.
            ArrayList tmp = new ArrayList(maxResults * distributionCount); // the initial merged list

            try {
                fc = Execution.context().navigation().getFacetContainer();

                // Step through the completion list to execute the merge
                for (int i = 0; i < completedQueryWorkerThreads.size(); i++) {
                    // unpack it
                    QueryWorkerThread qwt = (QueryWorkerThread) completedQueryWorkerThreads.get(i);
                    // A single failed worker fails the whole scoring search, unlike the direct
                    // search, which skips failed workers.
                    if (qwt.error()) {
                        throw new DistributedQueryException("DISPATCH_ERROR", new Object[] { qwt.getGroupName() });
                    }

                    QueryWorkerResult cr = (QueryWorkerResult) qwt.getResult(); // get this groups results
                    UnstructuredResultList url = cr.getResultList(); // unpack the result list
                    for (int k = 0; k < url.size(); k++) {
                        Object o = url.getScoringResult(k);
                        tmp.add(o); // add to the master list here...
                    }

                    // Add the group's navigation counts
                    fc.addCounts(cr.getNavigationCounts());

                    // release the reference to the worker thread
                    completedQueryWorkerThreads.set(i, null);
                }
            } catch (NavigationException ex) {
                throw new DistributedQueryException(ex);
            } finally {
                completedQueryWorkerThreads = null;
            }

            // Have to sort the merged list, highest score first
            Comparator sorter = new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    // same object
                    if (o1 == o2) {
                        return (0);
                    }

                    // A null or non-ScoringResult first argument sorts after everything else;
                    // returning MAX_VALUE or MIN_VALUE is fine because only the sign is used.
                    if ((o1 == null) || (!(o1 instanceof ScoringResult))) {
                        return (Integer.MAX_VALUE);
                    }

                    if ((o2 == null) || (!(o2 instanceof ScoringResult))) {
                        return (Integer.MIN_VALUE);
                    }

                    ScoringResult r1 = (ScoringResult) o1;
                    ScoringResult r2 = (ScoringResult) o2;

                    // Scores are compared through their difference so that the higher score sorts
                    // first: scores 0.9 and 0.4 give a diff of 0.5 and return -1, placing 0.9
                    // ahead.
                    double diff = r1.getScore() - r2.getScore();

                    if (diff < 0.0) {
                        return (1);
                    }
                    if (diff > 0.0) {
                        return (-1);
                    }
                    return (0);
                }
            };

            // sort the full list of results
            Collections.sort(tmp, sorter);
            // Convert the merged list to a new scoring query and return it.
            rc = new DistributedScoringQuery(new ScoringResultList(new ArrayList(tmp.subList(0,
                    (tmp.size() < maxResults ? tmp.size() : maxResults)))));
            long t2 = System.currentTimeMillis();
            Execution.context().log().event(4, "QUERY_SERVICE_GET_RESULTS_TIMING", new Long(t1 - t0),
                    new Long(t2 - t1));
        } catch (Exception ex) {
            throw new DistributedQueryException(ex);
        }

        return (rc);
    }

    protected ArrayList getQueryWorkerDirectResults(int maxResults, ArrayList completedQueryWorkerThreads,
            int distributionCount) throws DistributedQueryException {
        ArrayList rc = new ArrayList();
        FacetContainer fc = null;

        try {
            // t1 - t0 is the time spent waiting for the workers to complete
            long t0 = System.currentTimeMillis();
            waitForWorkers(distributionCount, completedQueryWorkerThreads);
            long t1 = System.currentTimeMillis();

            try {
                fc = Execution.context().navigation().getFacetContainer();

                // Step through the completion list to execute the merge; failed workers are skipped
                for (int i = 0; i < completedQueryWorkerThreads.size(); i++) {
                    // unpack it
                    QueryWorkerThread qwt = (QueryWorkerThread) completedQueryWorkerThreads.get(i);

                    // Failed workers are skipped so the direct search returns whatever the healthy
                    // groups produced.
                    if (!qwt.error()) {
                        QueryWorkerDirectResult cdr = (QueryWorkerDirectResult) qwt.getResult(); // get this groups
                        // results
                        rc.addAll(cdr.getQueries()); // add the whole thing.

                        // Add the group's navigation counts
                        fc.addCounts(cdr.getNavigationCounts());
                    }
                    // release the reference to the worker thread
                    completedQueryWorkerThreads.set(i, null);
                }
            } catch (NavigationException ex) {
                throw new DistributedQueryException(ex);
            } finally {
                completedQueryWorkerThreads = null;
            }

            long t2 = System.currentTimeMillis();
            Execution.context().log().event(4, "QUERY_SERVICE_GET_DIRECT_RESULTS_TIMING", new Long(t1 - t0),
                    new Long(t2 - t1));
        } catch (Exception ex) {
            throw new DistributedQueryException(ex);
        }

        return (rc);
    }

    /**
     * Hook for checking the available query workers; does nothing in this implementation.
     */
    protected synchronized void detectQueryWorkers() throws DistributedQueryException {
    }

    protected ArrayList getNavigationState() throws Exception {
        FacetContainer fc = Execution.context().navigation().getFacetContainer();
        Collection c = fc.getInEffect();
        ArrayList list = new ArrayList();
        Iterator i = c.iterator();

        while (i.hasNext()) {
            list.add(((Facet) i.next()).getFullName());
        }

        return (list);
    }

    protected ArrayList distributeSearch(int maxResults, DirectInput direct, HashMap group2CollectionsMap)
            throws Exception {
        ArrayList rc = null;
        ArrayList navigationState = getNavigationState();
        HashMap additionalRequestParams = new HashMap();

        long t0 = System.currentTimeMillis();
        RequestContext requestContext = Execution.context().getRequestContext();

        // Pass the actual priorTransactionId to the agents if there is one.
        int transactionId = requestContext.getPriorTransactionId();
        // Integer.MIN_VALUE marks that there is no prior transaction, so the current transaction
        // id is sent instead.
        if (transactionId == Integer.MIN_VALUE) {
            transactionId = requestContext.getTransactionId();
        }

        // SearchWithin from the request context
        // has to be propagated to the partial queries for execution by the backend
        if (requestContext.isSearchWithin()) {
            additionalRequestParams.put("SearchWithin", requestContext.getSearchWithinDocument() + "");
        }

        ArrayList completedQueryWorkerThreads = new ArrayList();
        int distributionCount = 0;
        synchronized (completedQueryWorkerThreads) {
            // Distribute to the query agents by group
            Set groups = group2CollectionsMap.keySet();
            Iterator it = groups.iterator();

            while (it.hasNext()) {
                String groupName = (String) it.next();
                // The group is known from collection2GroupMap, and addGroup fills that map after
                // creating the group's dispatcher.
                GroupDispatcher dispatcher = (GroupDispatcher) group2DispatcherMap.get(groupName);

                // Each dispatcher returns how many workers it started; the sum is the number of
                // completions waitForWorkers must see before merging.
                distributionCount += dispatcher.dispatchSearch(transactionId, direct, (ArrayList) group2CollectionsMap
                        .get(groupName), navigationState, completedQueryWorkerThreads, additionalRequestParams);
            }

            long t1 = System.currentTimeMillis();
            // Merge the results from all the dispatches into a single result set
            rc = getQueryWorkerDirectResults(maxResults, completedQueryWorkerThreads, distributionCount);
            long t2 = System.currentTimeMillis();
            Execution.context().log().event(4, "QUERY_SERVICE_DISTRIBUTE_DIRECT_SEARCH_TIMING",
                    new Long(t1 - t0), new Long(t2 - t1));
        }

        return rc;
    }

    /**
     * Registers a query agent with the dispatcher of its group, creating the group's dispatcher on demand unless the
     * groups are preloaded.
     */
    @Override
	public synchronized void addQueryWorker(String uuid, String groupName, QueryWorker queryWorker, int id) throws Exception {
        // Synchronized with removeQueryWorker and shutdown so registration and deregistration do
        // not interleave on the dispatcher map.
        GroupDispatcher dispatcher = (GroupDispatcher) group2DispatcherMap.get(groupName);

        if (dispatcher == null) {
            // With preloaded groups, a group missing from the map is not in the system config, so
            // it is rejected rather than created.
            if (preloadGroups) {
                throw new DistributedQueryException("UNKNOWN_COLLECTION_GROUP", new Object[] { groupName });
            }

            dispatcher = addGroup(groupName);
        }

        dispatcher.addQueryWorker(uuid, queryWorker, id);
    }

    /**
     * Deregisters the query agent from all dispatchers.
     * 
     * @param uuid
     *            the id of the query agent to deregister.
     */
    @Override
	public synchronized void removeQueryWorker(String uuid) throws Exception {
        Collection dispatchers = group2DispatcherMap.values();
        Iterator it = dispatchers.iterator();

        while (it.hasNext()) {
            GroupDispatcher dispatcher = (GroupDispatcher) it.next();
            dispatcher.removeQueryWorker(uuid);
        }
    }

    /**
     * Terminates the service and releases the resources for the object. Shuts down each group dispatcher; if one of
     * them fails, the first failure is thrown after all have been processed.
     * 
     * @param context
     *            the execution context used for logging during the shutdown.
     */
    @Override
	public synchronized void shutdown(Context context) throws TransportException {
        // Only the first dispatcher failure is kept and thrown, after every dispatcher has been
        // told to shut down.
        TransportException te = null;

        // A second shutdown call does nothing, because the fields are nulled below.
        if (!isShutdown) {
            isShutdown = true;

            try {
                context.log().event(2, "QUERY_SERVICE_SHUTDOWN", context.getName());
                Collection dispatchers = group2DispatcherMap.values();
                Iterator it = dispatchers.iterator();

                while (it.hasNext()) {
                    try {
                        ((GroupDispatcher) it.next()).shutdown();
                    } catch (DistributedQueryException ex) {
                        context.log().event(0, "DISPATCHER_SHUTDOWN_FAILED", ex);

                        if (te == null) {
                            te = new TransportException(ex);
                        }
                    }
                }

                // Interrupting the heartbeat stops its checks; the thread also tests the map for
                // null since it may still be running when the fields are cleared.
                heartbeat.end();

                if (te != null) {
                    throw te;
                }
            } finally {
                // The cleanup runs even when a dispatcher failed, so the service cannot be used
                // again after shutdown.
                context.log().rundown();
                group2DispatcherMap = null;
                dispatcherConstructor = null;
                groupDefinitionMap = null;
                serviceConfig = null;
                collection2GroupMap = null;
                group2CollectionsMap = null;
                heartbeat = null;
                context = null;
            }
        }
    }

    /**
     * Returns the state of the query service
     * 
     * @return the service state flag, true if service has been shutdown false otherwise
     */
    @Override
	public synchronized boolean isShutdown() {
        return (isShutdown);
    }

    /**
     * Returns a string representing the state of the service
     * 
     * @return the string
     */
    @Override
	public String toString() {
        return (super.toString() + "(" + isShutdown() + ")");
    }

    /**
     * Registers a collection group from the system config: maps its collections to the group and creates the group's
     * dispatcher.
     * 
     * @param groupName
     *            any known collection group
     */
    protected GroupDispatcher addGroup(String groupName) throws Exception {
        GroupDispatcher rc = null;
        Execution.context().log().event(3, "QUERY_GROUP_REGISTERTING", groupName);
        ArrayList collectionNames = new ArrayList();

        // Lock for as little time as possible
        synchronized (group2CollectionsMap) {
            // The collection list is placed in the map before it is filled; it is the same list
            // object handed to the dispatcher constructor.
            group2CollectionsMap.put(groupName, collectionNames);

            // Fetch the collection group definition for 'this' one from the system config
            // the value in the group map is a list of CrawlerConfig objects
            // those have a property for the collection name, so lets use 'em
            List crawlers = (List) ((Map) groupDefinitionMap.get(groupName)).get(COLL_LIST_KEY);

            // Iterate through the crawler objects and extract their names
            Iterator ci = crawlers.iterator();

            while (ci.hasNext()) {
                // Unpack the nthCrawlerConfig object
                CrawlerConfig crawlerConfig = (CrawlerConfig) ci.next();
                // Get the name of the nth crawler
                String collectionName = crawlerConfig.getCollectionName();

                // add the collection to the list and put the list into the map
                collectionNames.add(collectionName);
            }
        }

        try {
            rc = (GroupDispatcher) dispatcherConstructor.newInstance(new Object[] { groupName, collectionNames,
                    serviceConfig });

            // Locked on the map because the heartbeat thread iterates it under the same monitor.
            synchronized (group2DispatcherMap) {
                group2DispatcherMap.put(groupName, rc);
                // reversal array used for resolving the group a search component is in, given its collection name
                for (int i = 0; i < collectionNames.size(); i++) {
                    collection2GroupMap.put(collectionNames.get(i), groupName);
                }
            }
        } catch (IllegalAccessException iae) {
            throw new DistributedQueryException("UNABLE_TO_CREATE_DISPATCHER", new Object[] { groupName,
                    dispatcherConstructor.getDeclaringClass().getName() }, iae);
        } catch (InvocationTargetException ite) {
            throw new DistributedQueryException("UNABLE_TO_CREATE_DISPATCHER", new Object[] { groupName,
                    dispatcherConstructor.getDeclaringClass().getName() }, ite);
        }

        Execution.context().log().event(4, "QUERY_SERVICE_COLLECTION_TO_GROUP_MAPPING",
                collection2GroupMap);

        return (rc);
    }

    class Heartbeat extends Thread {
        protected long interval = 0;

        protected long threshold = 0;
        Log log = null;

        public Heartbeat(Execution context, long interval, long threshold) {
            super("QueryServiceHeartbeat - " + context.getRawName() + "(" + context.getRevision() + ")");
            // A daemon thread so the heartbeat never keeps the JVM alive on its own.
            setDaemon(true);
            this.interval = interval;
            this.threshold = threshold;
            this.log = context.log();
            start();
        }

        /**
         * Periodically lets each dispatcher check whether its query workers can be enabled, until interrupted.
         */
        @Override
		public void run() {
            log.event(4, "QUERY_SERVICE_HEARTBEAT_START", new Long(interval), new Long(threshold));
            log.rundown();

            // The interrupt flag is tested around each sleep and each dispatcher check so that
            // end() stops the loop quickly.
            while (!isInterrupted()) {
                try {
                    if (!isInterrupted()) {
                        sleep(interval);
                    }
                } catch (InterruptedException ex) {
                    // An interrupt during sleep clears the flag, so the loop is left explicitly
                    // here.
                    break;
                }

                // The map is nulled on shutdown; this check lets the thread finish without a
                // NullPointerException. The dispatchers are copied under the map's lock and
                // checked outside it, since a check probes workers remotely.
                if (group2DispatcherMap != null) {
                    Collection dispatchers;
                    synchronized (group2DispatcherMap) {
                        dispatchers = new ArrayList(group2DispatcherMap.values());
                    }
                    Iterator it = dispatchers.iterator();

                    while (it.hasNext() && !isInterrupted()) {
                        GroupDispatcher dispatcher = (GroupDispatcher) it.next();
                        dispatcher.checkToEnableQueryWorkers(threshold);
                    }
                }
            }

            log.event(4, "QUERY_SERVICE_HEARTBEAT_EXIT");
            log.rundown();
            log = null;
            // Resets this thread's execution context before it exits.
            ArchExecution.resetContext();
        }

        public void end() {
            interrupt();
        }
    }

    public static void main(String[] args) throws Exception {
        Execution.context();
        System.out.println("sleeping 15 seconds");
        // Waits 15 seconds before handing control to the gateway.
        Thread.sleep(15000);
        System.out.println("finished sleeping");
        Gateway.main(args);
    }

} // QueryServiceImpl
