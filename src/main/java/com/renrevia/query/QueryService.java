package com.renrevia.query;

import com.renrevia.retrieve.index.DirectInput;
import com.renrevia.retrieve.index.ScoringInput;
import com.renrevia.retrieve.index.ScoringQuery;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The QueryService provides the high-level functionality of the IQ Query system.
 * It is a component-based (not iml string based) interface which can be
 * implemented to function as a real query processor, or as a drop-in stub,
 * such as the SimpleQueryServiceImpl.
 *
 */
public abstract interface QueryService {

    /**
     * Takes a ScoringInput object containing parameters for this scoring query
     * and returns a ScoringQuery object which allows retrieval of
     * scores and docids up to the specified threshold.
     *
     * @param in the scoring input
     * @return ScoringQuery object
     * @throws java.lang.Exception
     */
    public abstract ScoringQuery performSearchComponents(ScoringInput in) throws Exception;

    /**
     * Performs a direct IML query described by the direct input against
     * the given collections.
     *
     * @param di the direct query input
     * @param collectionName collections to be queried
     * @return list of queries
     * @throws java.lang.Exception
     */
    public abstract ArrayList performQuery(DirectInput di, Collection collectionName) throws Exception;

    /**
     * Adds a QueryWorker to this QueryService with the given arguments.
     *
     * @param id UUID
     * @param group group name
     * @param qw the worker
     * @param threads worker id
     * @throws java.lang.Exception
     */
    public abstract void addQueryWorker(String id, String group, QueryWorker qw, int threads) throws Exception;

    /**
     * Removes the QueryWorker with the given UUID.
     *
     * @param uuid QueryWorker UUID
     * @throws java.lang.Exception
     */
    public abstract void removeQueryWorker(String uuid) throws Exception;
}
