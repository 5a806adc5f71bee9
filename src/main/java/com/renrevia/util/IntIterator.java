/*
 * Iterates over primitive int values, so no boxing is needed.
 */
package com.renrevia.util;

public interface IntIterator
{
  public boolean hasNext();

  public int next();

  public void remove();
}
