/*
 * Holds one start/stop range with its facet id, and orders triplets by start and then stop; the
 * facet id takes no part in the order.
 */
package com.renrevia.retrieve.newIndex;

/**
 * This class describes the range information for
 * the facet vectors
 * 
 */
public class FacetTriplet implements Comparable {

    int start;

    int stop;

    int facetId;

    public FacetTriplet(int start, int stop, int facetId) {
        this.start = start;
        this.stop = stop;
        this.facetId = facetId;
    }

    @Override
    public int compareTo(Object o) {
        FacetTriplet left = this;
        FacetTriplet right = (FacetTriplet) o;

        // Example: (3, 9, 7) against (3, 5, 8) gives startDiff 0 and endDiff 4, so the first sorts
        // after; equal ranges with different facet ids compare as 0.
        int startDiff = left.start - right.start;
        int endDiff = left.stop - right.stop;

        if (startDiff != 0) {
            return startDiff;
        }
        if (endDiff != 0) {
            return endDiff;
        }
        return 0;
    }

}
