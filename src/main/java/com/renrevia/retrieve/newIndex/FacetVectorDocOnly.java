/*
 * Wraps a vector in which every element is a facet id with no range, so positions step by one and
 * start and stop are reported as -1.
 */
package com.renrevia.retrieve.newIndex;

public class FacetVectorDocOnly extends AbstractFacetVector {

	public FacetVectorDocOnly(int[] input) {
		facetVector = input;
	}

	public int[] getFacetVector() {
		return facetVector;
	}

	public int getFirstFacetPos() {
		return 0;
	}

	public int getNextFacetPos(int facetPos) {
		// For a vector of length 3, positions run 0, 1, 2; then 3 reaches the length and -1 ends
		// the walk.
		int nextPos = facetPos + 1;
		if (nextPos >= facetVector.length) {
			nextPos = -1;
		}
		return nextPos;
	}
	
	public int getFacetId(int facetPos) {
		return facetVector[facetPos];
	}

	public int getStart(int facetPos) {
		return -1;
	}

	public int getStop(int facetPos) {
		return -1;
	}
	
	public int getFacetCount()
	{
		return facetVector.length;
	}
	
	public int[] getMatchingFacets(int start,int stop)
	{
		// Start and stop are ignored, because these facets carry no ranges; every facet in the
		// vector is returned.
		return getFacetVector();
	}

}
