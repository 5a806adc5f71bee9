/*
 * Declares a map from int keys to int values, shaped like java.util.Map but with primitive keys
 * and values; keySet and values return int collections while entrySet returns a raw Set.
 */
package com.renrevia.util;

import java.util.Set;

public interface IntMap
{
  public abstract int size();

  public abstract boolean isEmpty();

  public abstract boolean containsKey(int key);

  public abstract boolean containsValue(int value);

  public abstract int get(int key);

  public abstract int put(int key, int value);

  public abstract int remove(int key);

  public abstract void putAll(IntMap map);

  public abstract void clear();

  public abstract IntSet keySet();

  public abstract IntCollection values();

  public abstract Set entrySet();

  public abstract boolean equals(Object obj);

  public abstract int hashCode();

  /**
   * A single key and value pair with primitive accessors.
   */
  public static abstract interface Entry
  {
    public abstract int getKey();

    public abstract int getValue();

    public abstract int setValue(int value);

    public abstract boolean equals(Object obj);

    public abstract int hashCode();
  }
}
