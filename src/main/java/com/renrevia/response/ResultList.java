package com.renrevia.response;

import com.renrevia.infra.RenreviaException;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;

import java.io.Serializable;
import java.util.List;

/**
 * A list of scored results that can be looked up by index. Ids and scores can be read without
 * building the Result itself.
 */
public interface ResultList extends Serializable {

  public int size();

  public void setMinScore(double minScore);

  public int getID(int index);

  public double getScore(int index);

  public Result getResult(int index) throws RenreviaException;

  public List getResults(TIntArrayList indices) throws RenreviaException;

  public Object getOriginalData(int index) throws RenreviaException;

  public void clearCachedData();

  /**
   * Filters out all the results but those that are isolated by the passed set of ids.
   * 
   * @param passedIDs the set of the ids to keep
   * @return a ResultList with just those ids in <code>passedIDs</code>
   */
  public ResultList filter(TIntHashSet passedIDs);

  /**
   * Returns the count of actual results for the given index position.
   */
  int getActualResultCount(int indexPos);

}
