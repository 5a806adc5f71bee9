package com.renrevia.query;

import java.io.Serializable;
import java.util.List;

/**
 * The QueryWorkerDirectResult interface describes the direct query result
 * object which is returned by the QueryWorker
 *
 *
 */
public interface QueryWorkerDirectResult extends Serializable {

    /**
     * Returns a list of result queries.
     */
    public List getQueries();

    /**
     * Returns an array of navigation element counts:
     * 
     * [0] docCounts[] calls elements NodeId (int), Cardinality (long)
     * [1] pcCounts[] calls elements NodeId (int), ParentId (int), Cardinality (long)
     * [2] propertyCounts[] calls elements NodeId (int), Cardinality (long)
     */
    public Object [] getNavigationCounts();

    /**
     * Returns the load level of the QueryWorker.
     */
    public int getLoadLevel();
    
}
