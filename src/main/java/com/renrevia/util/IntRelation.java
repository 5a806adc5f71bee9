/*
 * Declares a relation between int keys and int values in which a key may hold many values and a
 * value many keys, queried from either side.
 */
package com.renrevia.util;

import java.util.Set;

public interface IntRelation
{
  public abstract int size();

  public abstract boolean isEmpty();

  public abstract boolean contains(int key, int value);

  public abstract boolean containsKey(int key);

  public abstract boolean containsValue(int value);

  public abstract IntCollection getValues(int key);

  /**
   * Reverse lookup: the keys paired with a given value.
   */
  public abstract IntCollection getKeys(int value);

  public abstract void put(int key, int value);

  /**
   * Takes a single key and value pair, unlike removeKey and removeValue below.
   */
  public abstract void remove(int key, int value);

  public abstract void removeKey(int key);

  public abstract void removeValue(int value);

  public abstract void putAll(IntRelation relation);

  public abstract void clear();

  public abstract IntSet keySet();

  public abstract IntSet values();

  public abstract Set entrySet();

  public abstract boolean equals(Object obj);

  public abstract int hashCode();

  public static abstract interface Entry
  {
    public abstract int getKey();

    public abstract int getValue();

    public abstract int setValue(int value);

    public abstract boolean equals(Object obj);

    public abstract int hashCode();
  }
}
