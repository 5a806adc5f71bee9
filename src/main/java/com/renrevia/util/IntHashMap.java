/*
 * Maps int keys to int values with two parallel lists: the IntHashList gives each distinct key a
 * list index when it is first inserted, and the IntArrayList holds that key's value at the same
 * index. The constructors, putAll, remove and read all store entries through put, which keeps the
 * two lists growing in step. A missing key reads as 0. write and read use a count followed by
 * key-value int pairs.
 */
package com.renrevia.util;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.util.cache.ByteCacheable;

import java.io.BufferedReader;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Set;

public class IntHashMap implements IntMap, Serializable, ByteCacheable
{
  private static final long serialVersionUID = 8100L;
  private static final boolean DEBUG = false;

  private IntHashList keys;
  private IntArrayList values;

  public IntHashMap()
  {
    keys = new IntHashList();
    values = new IntArrayList();
  }

  public IntHashMap(int initialCapacity)
  {
    keys = new IntHashList(initialCapacity);
    values = new IntArrayList(initialCapacity);
  }

  public IntHashMap(IntMap m)
  {
    this(m.size());

    IntIterator it = m.keySet().iterator();
    while ( it.hasNext() )
    {
      // add each value
      int key = it.next();
      int val = m.get(key);
      this.put(key, val);
    }
  }

  public long getByteCount()
  {
    return (keys.getByteCount() + values.getByteCount());
  }

  @Override
  public int size()
  {
    return keys.size();
  }

  @Override
  public boolean isEmpty()
  {
    return (size() == 0);
  }

  @Override
  public boolean containsKey(int key)
  {
    return keys.contains(key);
  }

  @Override
  public boolean containsValue(int value)
  {
    return values.contains(value);
  }

  @Override
  public final int get(int key)
  {
    // indexOf yields -1 for an absent key, so missing keys read as 0, the same as a key stored
    // with the value 0.
    int index = keys.indexOf(key);
    if ( index == -1 )
    {
      return 0;
    }

    return values.get(index);
  }

  @Override
  public final int put(int key, int value)
  {
    // Stays 0 for a new key and becomes the replaced value for an existing one.
    int ans = 0;
    // For a known key this returns its existing index; a new key is appended and gets the next
    // index, which equals values.size() before its value is added.
    int index = keys.put(key);

    if ( index < values.size() )
    {
      // existing key
      ans = values.get(index);
      values.set(index, value);
    }
    else
    {
      values.add(value);
    }

    return ans;
  }

  @Override
  public int remove(int key)
  {
    if ( !keys.contains(key) )
    {
      // key not present
      return 0;
    }

    // The key stays in keys and keySet; only its value becomes 0, so size() and containsKey are
    // unchanged.
    return put(key, 0);
  }

  @Override
  public void putAll(IntMap t)
  {
    IntIterator it = t.keySet().iterator();
    while ( it.hasNext() )
    {
      // add key with it's values
      int i = it.next();
      this.put(i, t.get(i));
    }
  }

  @Override
  public void clear()
  {
    // New lists are built, so any set returned earlier by keySet or values keeps the old contents.
    keys = new IntHashList();
    values = new IntArrayList();
  }

  @Override
  public IntSet keySet()
  {
    // Returns the key list itself, whose positions line up with the values list.
    return keys;
  }

  @Override
  public IntCollection values()
  {
    return values;
  }

  @Override
  public Set entrySet()
  {
    throw new UnsupportedOperationException();
  }

  public void write(DataOutput out) throws IOException
  {
    // write map size
    out.writeInt(size());

    // write map key values
    IntIterator i = keys.iterator();
    // Pairs are written in the order of the key list, and each value is found again through get.
    while ( i.hasNext() )
    {
      int key = i.next();
      int value = get(key);
      out.writeInt(key);
      out.writeInt(value);
    }
  }

  public void read(DataInput in) throws IOException
  {
    // read map size
    int count = in.readInt();

    // read map key values
    for ( int i = 0; i < count; i++ )
    {
      int key = in.readInt();
      int value = in.readInt();
      // Read entries merge into any existing ones; for a repeated key the last value read is kept.
      this.put(key, value);
    }
  }

  
  public static void main(String[] args) throws Throwable
  {
    IntHashMap sv = new IntHashMap();

    BufferedReader br = new BufferedReader(new InputStreamReader(System.in, CharacterEncoding.UTF_8().getName()));
    String str = null;
    String key = "START";

    System.out.println("init object size: " + Debug.size(sv));

    // add each entry to the map
    while ( (str = br.readLine()) != null )
    {
      // Each line's hash is mapped from the previous line's hash, the first line from "START", so
      // a line seen twice keeps only its latest successor.
      sv.put(key.hashCode(), str.hashCode());
      key = str;
    }

    System.out.println("term object size: " + Debug.size(sv) + "\n" + "map size: " + sv.size() + "\n"
        + "elegant.hashCode: " + "elegant".hashCode() + "\n" + "elegantly.hashCode: " + "elegantly".hashCode() + "\n"
        + "get(elegant.hashCode): " + sv.get("elegant".hashCode()));
  }
}
