/*
 * Declares abstract accessors over an int array of facets: position-based iteration, a facet id
 * and start and stop per position, a facet count and a lookup of facets matching a range.
 */
package com.renrevia.retrieve.newIndex;

/*
 * Abstract base for facet vectors.
 */
public abstract class AbstractFacetVector {
	int[] facetVector;

	protected AbstractFacetVector() {
	}

	public abstract int[] getFacetVector();

	public abstract int getFirstFacetPos();

	public abstract int getNextFacetPos(int facetPos);

	public abstract int getFacetId(int facetPos);

	public abstract int getStart(int facetPos);

	public abstract int getStop(int facetPos);

	public abstract int getFacetCount();

	public abstract int[] getMatchingFacets(int start, int stop);

}
