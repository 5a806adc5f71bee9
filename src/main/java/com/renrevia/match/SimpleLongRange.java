/*
 * Inclusive long range [start, end] that equals any LongRange with the same endpoints and orders
 * by start, then end; it is serializable with a fixed serialVersionUID.
 */
package com.renrevia.match;

import java.io.Serializable;

/**
 * Basic implementation of a LongRange.
 */

public class SimpleLongRange implements LongRange, Serializable {
    private static final long serialVersionUID = 8100L;

    static {
        String version = "$Id: SimpleLongRange.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $";
    }

    /**
     * Both endpoints are inclusive; the no-argument constructor leaves them at 0, a range of
     * length 1.
     */
    protected long start;

    protected long end;

    public SimpleLongRange() {
    }

    public SimpleLongRange(long s, long e) {
        setRange(s, e);
    }

    public void setRange(long s, long e) {
        start = s;
        end = e;
    }

    public final long start() {
        return start;
    }

    public final long end() {
        return end;
    }

    public final long length() {
        // Inclusive count: [3,5] has length 3.
        return end - start + 1l;
    }

    /**
     * Lists every value in order, so [3,5] gives {3,4,5}; the length is cast to int for the array
     * size.
     */
    public long[] toLongArray() {
        long[] tokens = new long[(int) length()];

        for (int i = 0; i < length(); i++) {
            tokens[i] = start() + i;
        }
        return tokens;
    }

    public int hashCode() {
        // Folds each long's high half into its low half, so ranges that are equal under equals
        // hash alike.
        return 31 * (int) (start ^ (start >>> 32)) + (int) (end ^ (end >>> 32));
    }

    public boolean equals(Object o) {
        if (o instanceof LongRange) {
            LongRange r = (LongRange) o;
            return (r.start() == start && r.end() == end);
        }
        return false;
    }

    public int compareTo(Object o) {
        LongRange r = (LongRange) o;
        long startDiff;
        long endDiff;
        // Reading the fields directly gives the same differences as the accessor branch.
        if (o instanceof SimpleLongRange) {
            SimpleLongRange sr = (SimpleLongRange) o;
            startDiff = start - sr.start;
            endDiff = end - sr.end;
        } else {
            startDiff = start - r.start();
            endDiff = end - r.end();
        }
        // Only the sign of the long difference is returned, so a gap above the int range keeps
        // the order.
        if (startDiff != 0)
            return startDiff < 0 ? -1 : 1;
        else if (endDiff != 0)
            return endDiff < 0 ? -1 : 1;
        else
            return 0;
    }

    public String toString() {
        return "[" + start + "," + end + "]";
    }
}
