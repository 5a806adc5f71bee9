/*
 * Counts, for each unordered pair of document ids, how many shingles they share, keyed by the
 * smaller id and then the larger.
 */
package com.renrevia.nlp.docsim;

import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntObjectHashMap;

class DocPairCount extends TIntObjectHashMap
{
	private static final long serialVersionUID = 8100L;
	void increment(int id1, int id2)
	{
		// The swap makes increment(5, 2) and increment(2, 5) update the same counter.
		if(id2<id1)
		{
			increment(id2, id1);
			return;
		}
		TIntIntHashMap countMap = (TIntIntHashMap)get(id1);
		if(countMap == null)
		{
			countMap = new TIntIntHashMap();
			countMap.put(id2, 1);
			put(id1, countMap);
		}
		else
		{
			countMap.put(id2, countMap.get(id2) + 1);
		}
	}
	
	int getCount(int id1, int id2)
	{
		TIntIntHashMap countMap = (TIntIntHashMap)get(id1);
		return countMap.get(id2);
	}
}
