/*
 * Marks an IntCollection as a set of ints; it adds no methods.
 */
package com.renrevia.util;

public interface IntSet
  extends IntCollection
{
}
