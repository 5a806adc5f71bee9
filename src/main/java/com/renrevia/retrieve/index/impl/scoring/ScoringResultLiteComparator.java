package com.renrevia.retrieve.index.impl.scoring;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Sorts highest score first; equal scores fall back to the range order from SimpleRange.
 */
class ScoringResultLiteComparator implements Comparator, Serializable {

    static {
        new String("$Id: ScoringResultLiteComparator.java 42649 2012-06-18 16:26:55Z developer@vendor.example $");
    }

    private static final long serialVersionUID = 8100L;

    public ScoringResultLiteComparator() {
    }

    /*
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        return obj instanceof ScoringResultLiteComparator;
    }

    /**
     * Compares two results by descending score, falling back to the range
     * ordering when the scores are equal.
     * 
     * @param o1 Object
     * @param o2 Object
     * @return int -1 if o1 has the higher score, 1 if o1 has the lower score,
     * otherwise the range comparison
     */
    public int compare(Object o1, Object o2) {
        ScoringResultLite r1 = (ScoringResultLite)o1;
        ScoringResultLite r2 = (ScoringResultLite)o2;
        // NaN scores match neither test and fall through to the range comparison.
        if (r1.score > r2.score)
            return -1;
        else if (r1.score < r2.score)
            return 1;
        else
            return r1.compareTo(r2);
    }
}
