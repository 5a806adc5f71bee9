/*
 * Presents several result lists as one list ordered by descending score. The constructor creates
 * one Pointer per position in every source list and sorts them once, so the order reflects the
 * scores at that moment. Each positional accessor maps a merged position to its Pointer and
 * delegates to the owning source list. getResults groups the requested positions by source list,
 * fetches each list in one batch, then reassembles the results in the requested order.
 */
package com.renrevia.response;

import com.renrevia.infra.RenreviaException;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;
import gnu.trove.TIntIntHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MetaResultList implements ResultList {

	private static final long serialVersionUID = 8100L;

	/**
	 * Records which source list (resultListPos) and which position in it; id, score and result are
	 * read from that list on every call, not cached.
	 */
	private class Pointer implements Comparable {
		int resultListPos;
		int pos;
		
		public Pointer (int rlp, int p) {
			resultListPos = rlp;
			pos = p;
		}
		
		/**
		 * Comparison is reversed so the sort puts higher scores first: scores 0.9 and 0.4 place
		 * 0.9 at merged position 0. Ties keep construction order because the sort is stable.
		 */
		@Override
		public int compareTo (Object o) {
			Pointer p = (Pointer)o;
			double s1 = this.getScore();
			double s2 = p.getScore();
			if (s1<s2)
				return 1;
			if (s1>s2)
				return -1;
			return 0;
		}
		
		public ResultList getResultList() {
			return (ResultList)_resultLists.get(resultListPos);
		}
		
		public int getID() {
			return getResultList().getID(pos);
		}
		
		public double getScore() {
			return getResultList().getScore(pos);
		}
		
		public Result getResult() throws RenreviaException {
			return getResultList().getResult(pos);
		}
		
		public int getActualResultCount() {
			return getResultList().getActualResultCount(pos);
		}
		
		public Object getOriginalData() throws RenreviaException {
			return getResultList().getOriginalData(pos);
		}
		
	}
	
	List _resultLists;
	List _pointers;
	
	public MetaResultList (List resultLists) {
		_resultLists = resultLists;		
		_pointers = new ArrayList();
		for (int i=0;i<resultLists.size();i++) {
			ResultList resultList = (ResultList)resultLists.get(i);
			for (int j=0;j<resultList.size();j++) {
				_pointers.add(new Pointer(i,j));
			}
		}
		Collections.sort(_pointers);
	}

	/** not supported, so noop */
	@Override
	public void setMinScore(double score) {
		return;
	}


	@Override
	public int getID(int pos) {
		return ((Pointer)_pointers.get(pos)).getID();
	}

	@Override
	public int getActualResultCount(int pos) {
		return ((Pointer)_pointers.get(pos)).getActualResultCount();
	}

	@Override
	public int size() {
		return _pointers.size();
	}


	@Override
	public double getScore(int pos) {
		return ((Pointer)_pointers.get(pos)).getScore();
	}


	@Override
	public void clearCachedData() {
		// Pointers hold only indices, so clearing the source caches leaves the merged order
		// intact.
		for (int i=0;i<_resultLists.size();i++) {
			ResultList resultList = (ResultList)_resultLists.get(i);
			resultList.clearCachedData();			
		}
	}


	@Override
	public Object getOriginalData(int pos) throws RenreviaException {
		return ((Pointer)_pointers.get(pos)).getOriginalData();
	}


	@Override
	public Result getResult(int pos) throws RenreviaException {		
		return ((Pointer)_pointers.get(pos)).getResult();
	}

	@Override
	public List getResults(TIntArrayList posList) throws RenreviaException {
		// One position batch per source list, indexed by list number; a slot stays null when no
		// requested position falls in that list.
		TIntArrayList[] listPositions = new TIntArrayList[_resultLists.size()];
		for (int i = 0; i < posList.size(); i++) {
			Pointer p = (Pointer) _pointers.get(posList.get(i));
			TIntArrayList positions = listPositions[p.resultListPos];
			if (positions == null) {
				positions = new TIntArrayList();
				listPositions[p.resultListPos] = positions;
			}
			positions.add(p.pos);
		}
		List[] resultsArray = new List[listPositions.length];
		for (int i = 0; i < listPositions.length; i++) {
			ResultList resultList = (ResultList) _resultLists.get(i);
			if (listPositions[i] != null)
				resultsArray[i] = resultList.getResults(listPositions[i]);			
		}

		ArrayList finalResults = new ArrayList();

		// Walks posList in the same order as the first pass, so the k-th request for a list takes
		// the k-th result that list returned. Example: positions mapping to lists 1, 0, 1 take
		// list 1's result 0, list 0's result 0, then list 1's result 1.
		TIntIntHashMap currentPosition = new TIntIntHashMap();
		for (int i = 0; i < posList.size(); i++) {
			Pointer p = (Pointer) _pointers.get(posList.get(i));
			List resultList = resultsArray[p.resultListPos];

			int pos = currentPosition.containsKey(p.resultListPos) ? currentPosition
					.get(p.resultListPos) : 0;

					finalResults.add(resultList.get(pos));
					currentPosition.put(p.resultListPos, pos + 1);
		}
		
		return finalResults;
		
	}
	
	@Override
	public final ResultList filter(TIntHashSet ids) {
		return new FilteredResultList(ids, this);
	}

}
