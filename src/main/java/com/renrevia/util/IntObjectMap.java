/*
 * Declares a map from int keys to Object values, whose keys method returns all keys as an int
 * array.
 */
package com.renrevia.util;

public interface IntObjectMap
{
  public abstract Object get(int key);

  public abstract Object put(int key, Object value);

  public abstract Object remove(int key);

  public abstract boolean containsKey(int key);

  public abstract boolean containsValue(Object value);

  public abstract int size();

  public abstract void clear();

  public abstract int[] keys();
}
