/*
 * Declares a collection of primitive longs with the same operations as java.util.Collection, using
 * long values in place of objects.
 */
package com.renrevia.util;

public interface LongCollection
{
    int size();

    boolean isEmpty();

    boolean contains(long l);

    LongIterator iterator();

    long[] toArray();

    boolean add(long l);

    boolean remove(long l);

    boolean containsAll(LongCollection l);

    boolean addAll(LongCollection l);

    boolean removeAll(LongCollection l);

    boolean retainAll(LongCollection l);

    void clear();

    boolean equals(Object obj);

    int hashCode();
}
