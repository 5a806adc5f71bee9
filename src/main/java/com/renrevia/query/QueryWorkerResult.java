package com.renrevia.query;

import com.renrevia.retrieve.index.UnstructuredResultList;

import java.io.Serializable;

/**
 * The QueryWorkerResult interface describes the result object which
 * is returned by the QueryWorker
 *
 *
 */
public interface QueryWorkerResult extends Serializable {

    /**
     * Returns the result list.
     */
    public UnstructuredResultList getResultList();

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
