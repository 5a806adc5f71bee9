package com.renrevia.query.distributed;

import com.renrevia.query.QueryWorkerResult;
import com.renrevia.retrieve.index.UnstructuredResultList;

/**
 * The scoring query result object which is returned by the QueryWorker
 *
 *
 */
public class DistributedQueryWorkerResult
    implements QueryWorkerResult
{

  private static final long serialVersionUID = 8100L;

  private Object[] navigationCounts;
  private UnstructuredResultList resultList;
  /**
   * Stays 0 unless setLoadLevel is called; the constructor never sets it.
   */
  private int loadLevel;

  /**
   * The constructor for the collection query result.
   */
  public DistributedQueryWorkerResult( UnstructuredResultList resultList, Object[] docCounts )
  {
    this.resultList = resultList;
    // Holds the doc, parent-child and property count arrays in that order; stored as given, not
    // copied.
    this.navigationCounts = docCounts;
  }


  /**
   * Returns the result list for this query result.
   */
  public UnstructuredResultList getResultList()
  {
    return ( resultList );
  }

  /**
   * Returns the navigation counts for this query result.
   */
  public Object[] getNavigationCounts()
  {
    return ( navigationCounts );
  }

  /**
   * Sets the load level.
   */
  public void setLoadLevel( int level )
  {
    loadLevel = level;
  }

  /**
   * Returns the load level.
   */
  public int getLoadLevel()
  {
    return ( loadLevel );
  }
}
