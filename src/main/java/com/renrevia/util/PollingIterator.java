/*
 * Declares an iterator with a timed next and an element-taking remove.
 */
package com.renrevia.util;

public interface PollingIterator
{
  boolean hasNext() throws ProcessingException;

  Object next() throws ProcessingException;

  Object next(long timeout) throws ProcessingException;

  void remove(Object next) throws ProcessingException;
}
