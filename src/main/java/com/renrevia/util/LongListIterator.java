/*
 * Declares a two-way iterator over long elements that can also add and set elements and report
 * neighboring positions, extending LongIterator.
 */
package com.renrevia.util;

public interface LongListIterator
  extends LongIterator
{
  public abstract void add(long element);

  public abstract long next();

  public abstract boolean hasNext();

  public abstract void remove();

  public abstract void set(long element);

  public abstract int previousIndex();

  public abstract long previous();

  public abstract int nextIndex();

  public abstract boolean hasPrevious();
}
