package com.renrevia.util;

/**
 * Interface Queue defines a simple Queue.
 */
public interface Queue
{
  /**
   * Adds the object to the queue.
   * @param o Object to add to the queue.
   */
  void enqueue( Object o );

  /**
   * Returns the size of the queue.
   * @return Size of a queue.
   */
  int size();

  /**
   * Returns a iterator for the queue.
   * @return the iterator.
   */
  PollingIterator iterator();
};
