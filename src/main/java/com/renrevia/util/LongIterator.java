/*
 * Declares a forward iterator over primitive long values.
 */
package com.renrevia.util;

public interface LongIterator
{
    boolean hasNext();

    long next();

    void remove();
}
