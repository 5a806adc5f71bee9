package com.renrevia.response;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A result that also acts as a list holding only itself.
 */
public abstract class SingletonResultList extends Result
														implements ResultList
{
	boolean tooLowScoring;

	/** 
	 * Create and instance with a single result in it.
	 */
	public SingletonResultList()
	{
		tooLowScoring = false;
	}

	public void setMinScore(double dMinScore)
	{
		// The check runs only at the time of the call, so later score changes do not reset the
		// flag, and once set it stays set.
		if (getScore(0)<dMinScore)
			tooLowScoring = true;
	}

  /**
	 Returns the score of this result, whatever the position.
   */
	public double getScore( int position ) { return getScore(); }

  /**
	 * Returns -1 since no index is available.
   */
	public int getID( int position ) { return -1; }

  /**
	 * Returns 1 or 0 (depending on whether tooLowScoring or not)
   */
	public final int size() { 
		// A result below the minimum score makes the list look empty, but getResult(0) still
		// returns this.
		if (tooLowScoring) 
			return (0);
		else
			return (1);
	}

	/**
	 * No cached data used in the base class, so this does nothing.
	 */
	public void clearCachedData() {}

  /**
	 Returns this result for position zero, null for any other position.
   */
	public Result getResult( int position )
	{
		if( position == 0 )
		{
			return this;
		}
		return null;
	}

  /**
	 Returns an original data object to account for the unusual situation where the
	 instance is both a Result and a ResultList.

	 @param position Ignored
	 @result The result itself (ie return this).
   */
	public Object getOriginalData( int position )
	{
		return this;
	}



  /**
	 Returns this (ie: returns a collection of one, which is reasonable if position is
	 0).

	 @result null unless positions holds exactly 0, in which case a list holding "this" is returned.
   */
	public List getResults(TIntArrayList positions)
	{
		List collection;

		// Only the exact list [0] gives a result; an empty list, any other position, or a repeated
		// 0 gives null.
		if(positions.size() == 1 && positions.get(0) == 0){
			collection = new ArrayList(1);
			collection.add(this);
			return collection;
		}
		else
		{
			return null;
		}
		
	}

	public ResultList filter(TIntHashSet ids) {
		// The ids are ignored and the list is returned unchanged.
		return this;
	}
	
	@Override
	public int getActualResultCount(int pos)
	{
		// This is always 1, even when size() reports 0.
		return 1;
	}

}
