/*
 * Contract for an integer range: start, end and length, containment, overlap and equality tests
 * against another range or a start and end pair, and conversion to an int array.
 */
package com.renrevia.match;

/**
 * Interface definition for an integer range.
 */
public interface Range extends Comparable {
    public void setRange(int start, int end);

    public int start();

    public int end();

    public int length();

    boolean includes(int value);

    boolean includes(Range r);

    boolean includes(int start, int end);

    boolean overlaps(Range r);

    boolean overlaps(int start, int end);

    boolean rangeEqual(Range r);

    boolean rangeEqual(int start, int end);

    public int[] toIntArray();
}
