package com.renrevia.query;

import com.renrevia.retrieve.index.DirectInput;
import com.renrevia.retrieve.index.ScoringInput;

import java.util.HashMap;
import java.util.List;

/**
 * The QueryWorker is the low-level interface for the performance of
 * query operations.  These can be loaded into a QueryService in order
 * to make their operations available to a client.
 *
 */
public abstract interface QueryWorker {

    /**
     * Returns the name of the QueryWorker.
     */
    public abstract String name();

    /**
     * Returns the group name of the QueryWorker.
     */
    public abstract String groupName();

    /**
     * Performs a scoring query returning scored ids of results
     * based on the scoring input, as restricted by facets.
     *
     * @param queryId the numeric id of the query
     * @param maxResults the desired number of results
     * @param si the scoring query input
     * @param collectionNames a list of collection names
     * @param sharedFacetMap the relevant facets for the query
     * @return QueryWorkerResult
     * @throws QueryWorkerException
     */
    public abstract QueryWorkerResult process(int queryId, int maxResults, ScoringInput si, List collectionNames, HashMap sharedFacetMap) throws QueryWorkerException;

    /**
     * Performs a direct query based on the direct input and the
     * collection name list.
     *
     * @param queryId the numeric id of the query
     * @param maxResults the desired number of results
     * @param di the direct query input
     * @param collectionNames a list of collection names
     * @param docVersions a list of upper limit doc version strings to be used for queries; can be null
     * @param sharedFacetMap the facets in effect for this query
     */
    public abstract QueryWorkerDirectResult process(int queryId, int maxResults, 
                                                    DirectInput di, List collectionNames, 
                                                    List docVersions, HashMap sharedFacetMap) 
            throws QueryWorkerException;

    /**
     * Returns the current load level of this query worker.
     */
    public abstract int getLoadLevel();

    /**
     * Returns a list of the collections which make up this query worker.
     */
    public abstract List getCollectionNames();
}
