package com.renrevia.query.distributed;

import com.renrevia.query.QueryWorkerDirectResult;

import java.util.List;

/**
 * The direct query result object which is returned by the QueryWorker
 *
 *
 */
public class DistributedQueryWorkerDirectResult
    implements QueryWorkerDirectResult
{

  private static final long serialVersionUID = 8100L;

  private List queries;
  private Object[] navigationCounts;
  /**
   * Stays 0 unless setLoadLevel is called; the constructor never sets it.
   */
  private int loadLevel;

  /**
   * The constructor for the direct query result.
   */
  public DistributedQueryWorkerDirectResult( List queries, Object[] docCounts )
  {
    this.queries = queries;
    // Holds the three count arrays in the order described by QueryWorkerDirectResult; stored as
    // given, not copied.
    this.navigationCounts = docCounts;
  }

  /**
   * Returns the queries of this result.
   */
  public List getQueries()
  {
    return ( queries );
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
