/*
 * Presents a view of another result list limited to entries whose IDs are in an allowed set.
 * _allowedIndices maps each filtered position to its index in the wrapped list, so every accessor
 * translates n before delegating. setMinScore rebuilds the mapping after forwarding.
 */
package com.renrevia.response;

import com.renrevia.infra.RenreviaException;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;

import java.util.List;

public class FilteredResultList implements ResultList
{
/**
   * Serialization ID
   */
  private static final long serialVersionUID = 8100L;
  
  ResultList _resultList;
  TIntHashSet _allowedIDs;
  TIntArrayList _allowedIndices = new TIntArrayList();

  
  public FilteredResultList( TIntHashSet ids, ResultList resultList )
  {
    _resultList = resultList;
    _allowedIDs = ids;
    filter();
  }
  
  /**
   * Rebuilt after any change that may move entries: with wrapped IDs [7, 3, 9] and allowed {3, 9},
   * the indices become [1, 2] and getID(0) returns 3.
   */
  private void filter()
  {
    _allowedIndices.clear();
    for (int i = 0; i < _resultList.size(); i++)
      if (_allowedIDs.contains( _resultList.getID(i) ))
        _allowedIndices.add( i );
  }
  
  final public int size() {
    return _allowedIndices.size();
  }

  final public int getID( int n ){
    return _resultList.getID( _allowedIndices.get( n ));
  }

  final public int getActualResultCount( int n ){
    return _resultList.getActualResultCount( _allowedIndices.get( n ));
  }

  final public void setMinScore( double d ){
    _resultList.setMinScore( d );
    filter();
  }

  final public double getScore( int n ){
    return _resultList.getScore( _allowedIndices.get( n ));
  }

  final public Result getResult( int n ) throws RenreviaException {
    return _resultList.getResult( _allowedIndices.get( n ));
  }

  final public Object getOriginalData( int n ) throws RenreviaException {
    return _resultList.getOriginalData( _allowedIndices.get( n ));
  }

  final public List getResults(TIntArrayList ids) throws RenreviaException {
    TIntArrayList newList = new TIntArrayList();
    // Entries of ids are filtered positions and are mapped to wrapped indices before delegating.
    for (int i=0; i<ids.size(); i++) newList.add(_allowedIndices.get(ids.get(i)));
    return _resultList.getResults(newList);
  }

  final public void clearCachedData() {
    _resultList.clearCachedData();
  }
  
  final public ResultList filter(TIntHashSet ids) {
    // Narrows the ID set given to the constructor in place, so the caller's set shrinks too, then
    // rebuilds the indices.
    _allowedIDs.retainAll( ids.toArray() );
    filter();
    return this;
  }  
  
}
