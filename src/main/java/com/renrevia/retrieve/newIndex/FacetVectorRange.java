package com.renrevia.retrieve.newIndex;

import com.renrevia.retrieve.index.RangesLite;

import gnu.trove.TIntArrayList;

public class FacetVectorRange extends AbstractFacetVector {

	public FacetVectorRange(int[] input) {
		facetVector = input; 
	}

	public int[] getFacetVector() {
		return facetVector;
	}

	public int getFirstFacetPos() {
		// The vector holds (start, stop, facetId) triplets,
		// so the first facet id follows its start and stop
		return 2;
	}

	/**
	 * Steps from one facet id to the next triplet's id. For example, with 9 ints the positions
	 * visited are 2, 5 and 8, then -1.
	 */
	public int getNextFacetPos(int facetPos) {
		int nextPos = facetPos + 3;
		if (nextPos >= facetVector.length) {
			nextPos = -1;
		}
		return nextPos;
	}

	public int getFacetId(int facetPos) {
		return facetVector[facetPos];
	}

	public int getStart(int facetPos) {
		return facetVector[facetPos - 2];
	}

	public int getStop(int facetPos) {
		return facetVector[facetPos - 1];
	}

	@Override
	public int getFacetCount() {
		// This assumes the vector length is a multiple of 3; any leftover ints are ignored.
		return facetVector.length / 3;
	}
	
	/**
	 * This method will return the facet ids whose
	 * ranges in the facet vector overlap start and stop
	 */
	public int[] getMatchingFacets(int start,int stop)
	{
		TIntArrayList facets = new TIntArrayList();
		
		// The range at each position is found at facetPos - 2 and facetPos - 1, so positions must
		// come from getFirstFacetPos and getNextFacetPos.
		for(int i=(facetVector.length >= 3 ? getFirstFacetPos() : -1);i!=-1;i=getNextFacetPos(i))
		{
		    if(RangesLite.overlaps(start, stop, getStart(i), getStop(i)))
		    {
		    	facets.add(getFacetId(i));
		    	
		    }
		}
		return facets.toNativeArray();
	}

}
