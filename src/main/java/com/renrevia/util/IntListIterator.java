/*
 * Declares a two-way iterator over int elements that can also add and set elements and report
 * neighboring positions, extending IntIterator.
 */
package com.renrevia.util;

public interface IntListIterator
  extends IntIterator
{
  public abstract void add(int element);

  public abstract int next();

  public abstract boolean hasNext();

  public abstract void remove();

  public abstract void set(int element);

  public abstract int previousIndex();

  public abstract int previous();

  public abstract int nextIndex();

  public abstract boolean hasPrevious();
}
