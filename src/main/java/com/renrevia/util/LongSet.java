/*
 * Marks a LongCollection as a set of longs; it adds no methods.
 */
package com.renrevia.util;

public interface LongSet
  extends LongCollection
{
}
