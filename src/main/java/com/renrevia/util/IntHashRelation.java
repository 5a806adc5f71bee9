package com.renrevia.util;

import com.renrevia.util.cache.ByteCacheable;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.Serializable;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * A two-way many-to-many relationship between integers.
 *
 * The pairs of the relation are kept in a LongHashSet. The distinct keys and
 * values are kept in IntHashLists whose indexes select, in two IntListBuffers,
 * the values of each key and the keys of each value.
 *
 * <ul>
 * <li>contains(key,value): membership of the pair in the pair set.
 * <li>put(key,value): adds the pair if it is new and updates the key and value
 * lists.
 * <li>remove(key,value): removes the pair and updates the key and value lists.
 * removeValues(key) and removeKeys(value) remove all pairs of a key or value one
 * at a time using remove(key,value).
 * <li>Keys and values can be flagged as empty, in which case getValues() or
 * getKeys() return an empty collection for them.
 * </ul>
 */
public class IntHashRelation implements IntRelation, Serializable, ByteCacheable
{
  /**
   * Distinct keys and values are kept in IntHashLists; their indexes select the per-id lists in
   * the IntListBuffers.
   */
  private static final long serialVersionUID = 8100L;
  private static final boolean DEBUG = false;

  /** The distinct keys in the relation. */
  private IntHashList keys;

  /** The distinct values in the relation. */
  private IntHashList values;

  /** The keys of each value, indexed by the value's position in values. */
  private IntListBuffer getKeys;

  /** The values of each key, indexed by the key's position in keys. */
  private IntListBuffer getValues;

  /** The pairs of keys and values associated in our relations. */
  private LongHashSet pairs;

  /** Keys flagged as empty (mapped to 1). */
  private IntHashMap emptyKeys = new IntHashMap();

  /** Values flagged as empty (mapped to 1). */
  private IntHashMap emptyValues = new IntHashMap();

  /**
   * Constructs an empty relation.
   */
  public IntHashRelation()
  {
    keys = new IntHashList();
    values = new IntHashList();
    getKeys = new IntListBuffer();
    getValues = new IntListBuffer();
    pairs = new LongHashSet();
  }

  /**
   * Constructs an empty relation with a specified initial capacity.
   */
  public IntHashRelation(int numRelations)
  {
    keys = new IntHashList(numRelations);
    values = new IntHashList(numRelations);
    getKeys = new IntListBuffer(numRelations);
    getValues = new IntListBuffer(numRelations);
    pairs = new LongHashSet(numRelations);
  }

  public long getByteCount()
  {
    return (keys.getByteCount() + values.getByteCount() + getKeys.getByteCount() + getValues.getByteCount()
        + emptyKeys.getByteCount() + emptyValues.getByteCount() + pairs.getByteCount());
  }

  //------------------------------------------------------------------------
  // Bi-directional Methods
  //------------------------------------------------------------------------

  @Override
  public void clear()
  {
    // Replace the keys, values, their lists and the pairs.
    keys = new IntHashList();
    // The empty-flag maps are not reset here, so flagged keys and values stay flagged after clear.
    values = new IntHashList();
    getKeys = new IntListBuffer();
    getValues = new IntListBuffer();
    pairs = new LongHashSet();
  }

  /**
   * Maps the provided key to the provided value. If either the key or the
   * value previously did not exist, they are created and appropriately
   * allocated memory.
   *
   * @param key
   *            The ID of the key.
   * @param value
   *            The ID of the value.
   */
  @Override
  public void put(int key, int value)
  {
    // if previously flagged as empty, remove empty flag
    emptyKeys.remove(key);
    // Any put clears the empty flag, even when the pair already exists.
    emptyValues.remove(value);

    // Fail to add the cooccurrence if it already exists.
    if ( contains(key, value) )
    {
      return;
    }

    // add key <-> value in pairs
    if ( !pairs.add(key, value) )
    {
      // pairs is checked twice; the second guard stops the lists being updated if the set rejects
      // the pair.
      return;
    }

    // If key is new to our relation
    int id = keys.put(key);

    // keys.put returns a new key's index equal to getValues.size(), so exactly one list is
    // appended per new key.
    if ( id == getValues.size() )
    {
      // start a value list for the new key
      getValues.addList();
    }
    getValues.add(id, value);

    // If value is new to our relation
    id = values.put(value);

    // Same rule as for keys: a new value's id equals the count of key lists.
    if ( id == getKeys.size() )
    {
      // start a key list for the new value
      getKeys.addList();
    }
    getKeys.add(id, key);
  }

  /**
   * Gets keys associated with the provided value.
   */
  @Override
  public IntCollection getKeys(int value)
  {
    // return an empty collection if mapped to empty
    if ( emptyValues.get(value) == 1 )
    {
      // A flagged value answers an empty collection rather than null, even though it is not in
      // values.
      return empty();
    }

    int id = values.indexOf(value);
    // Null means the value was never put; a value whose pairs were all removed still has an id and
    // gives an empty list.
    if ( id == -1 )
      return null;

    return getKeys.collection(id);
  }

  /**
   * Gets values associated with the provided key.
   */
  @Override
  public IntCollection getValues(int key)
  {
    // return an empty collection if mapped to empty
    if ( emptyKeys.get(key) == 1 )
    {
      return empty();
    }

    int id = keys.indexOf(key);
    if ( id == -1 )
      return null;

    return getValues.collection(id);
  }

  /**
   * Puts a value and all of the provided keys into our relation.
   * 
   * @param value
   *            The value for which all provided keys will be associated.
   * @param keys
   *            The set of keys which map to the provided value.
   */
  public void putKeys(int value, IntCollection keys)
  {
    // Add a relation for each key with the provided value.
    IntIterator it = keys.iterator();
    while ( it.hasNext() )
    {
      put(it.next(), value);
    }
  }

  /**
   * Put a key and all provided values into our relation.
   * 
   * @param key
   *            The key for which all provided values will be associated.
   * @param values
   *            The set of values which map to the provided key.
   */
  public void putValues(int key, IntCollection values)
  {
    // Add a relation for each value with the provided key.
    IntIterator it = values.iterator();
    while ( it.hasNext() )
    {
      put(key, it.next());
    }
  }

  /**
   * Returns an empty collection to use for empty values and keys.
   * 
   * @return Empty collection.
   */
  public IntCollection empty()
  {
    // A fresh list each call, so a caller's changes do not leak into other results.
    return new IntArrayList();
  }

  /**
   * Remove all keys associated with the value and add to empty values.
   * 
   * @param val
   *            The value to empty
   */
  public void emptyValue(int val)
  {
    // Pairs are removed before flagging, so getKeys now answers empty() for this value.
    removeKeys(val);

    // flag as empty
    emptyValues.put(val, 1);
  }

  /**
   * Remove all values associated with the key and add to empty keys set.
   * 
   * @param key
   *            The key to empty
   */
  public void emptyKey(int key)
  {
    removeValues(key);

    emptyKeys.put(key, 1);
  }

  /**
   * Method to return an iterator which iterates over the empty keys.
   *
   * @return the empty iterator
   */
  public IntIterator emptyKeyIterator()
  {
    // Keys whose flag was cleared by put map to 0 and are skipped by the iterator.
    return new NonZeroIntIterator(emptyKeys);
  }

  /**
   * Method to return an iterator which iterates over the empty values.
   *
   * @return the empty iterator
   */
  public IntIterator emptyValueIterator()
  {
    return new NonZeroIntIterator(emptyValues);
  }

  /**
   * This class iterates over the keys of a map that are mapped to 1. It is
   * used in the above 2 methods to iterate over the empty
   * keys and values.
   */
  private class NonZeroIntIterator implements IntIterator
  {
    /**
     * Walks the map's keys, keeping one look-ahead key mapped to 1.
     */
    private IntIterator it = null;

    private IntHashMap map = null;

    private int next = 0;

    private boolean more = false;

    /**
     * Constructor. Given the table this will iterate over, sets up the
     * iterator.
     * 
     * @param map
     */
    public NonZeroIntIterator(IntHashMap map)
    {
      it = map.keySet().iterator();
      this.map = map;

      // Primes the look-ahead so hasNext is right before the first next().
      this.next = findNext();
    }

    /**
     * Method to find the next key mapped to 1.
     * 
     * @return the next key, or 0 when the end is reached.
     */
    private int findNext()
    {
      while ( it.hasNext() )
      {
        int i = it.next();
        int j = map.get(i);

        if ( j == 1 )
        {
          more = true;
          return i;
        }
      }
      // The end is reached; more reports that no key is left.
      more = false;
      return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrevia.util.IntIterator#next()
     */
    @Override
    public int next()
    {
      // grab the next key up
      int i = next;

      // look ahead for the following key
      next = findNext();

      return i;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrevia.util.IntIterator#hasNext()
     */
    @Override
    public boolean hasNext()
    {
      // Iteration stops when the look-ahead finds no further key.
      return more;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrevia.util.IntIterator#remove()
     */
    @Override
    public void remove()
    {
      throw new UnsupportedOperationException();
    }
  }// end of class NonZeroIntIterator

  /**
   * This method removes the association between the key and the value.
   * 
   * @param key
   *            The ID of the key to remove from our relation.
   * @param value
   *            The ID of the value to remove from our relation.
   */
  @Override
  public void remove(int key, int value)
  {
    // remove key/value if exists
    if ( pairs.remove(key, value) )
    {
      // remove value from key's list of values
      getValues.remove(keys.indexOf(key), value);

      // remove key from value's list of keys
      getKeys.remove(values.indexOf(value), key);
    }
  }

  /**
   * This method removes all associations from the provided key within our
   * relationship.
   * 
   * @param key
   *            The ID of the key for which all values will be disassociated.
   */
  public void removeValues(int key)
  {
    // The collection comes from getValues(key) while remove edits that key's list; what that does
    // to the iterator depends on IntListBuffer.
    IntCollection values = getValues(key);
    if ( values != null )
    {
      IntIterator it = values.iterator();
      while ( it.hasNext() )
      {
        // disassociate value with key
        remove(key, it.next());
      }
    }
  }

  /**
   * This method removes all associations from the provided value within our
   * relationship.
   * 
   * @param val
   *            The ID of the value for which all keys will be disassociated.
   */
  public void removeKeys(int val)
  {
    IntCollection keys = getKeys(val);
    if ( keys != null )
    {
      IntIterator it = keys.iterator();
      while ( it.hasNext() )
      {
        // disassociate the key with this value
        remove(it.next(), val);
      }
    }
  }

  /**
   * This method removes all relations pertaining to the key/value specified as
   * above.
   * 
   * @param keyOrVal
   *            The key/value to have all associations from our relationship
   *            removed for keys and values.
   */
  public void remove(int keyOrVal)
  {
    // The same int is cleared both as a key and as a value.
    removeValues(keyOrVal);
    removeKeys(keyOrVal);
  }

  /**
   * Not supported by this relation.
   * 
   * @param key
   *            The intended key to remove from our data structure.
   * @throws UnsupportedOperationException
   *             Operation not supported by this data structure.
   */
  public void removeKey(int key)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Not supported by this relation.
   * 
   * @param key
   *            The intended value to remove from our data structure.
   * @throws UnsupportedOperationException
   *             Operation not supported by this data structure.
   */
  public void removeValue(int key)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * @return The number of associations within our relation.
   */
  @Override
  public int size()
  {
    // Counts pairs, not distinct keys or values.
    return pairs.size();
  }

  /**
   * @return True if our relation holds no keys or values, false otherwise.
   */
  @Override
  public boolean isEmpty()
  {
    return pairs.isEmpty();
  }

  /**
   * @return A set of distinct keys within our relation.
   */
  @Override
  public IntSet keySet()
  {
    return keys;
  }

  /**
   * @return A set of distinct values within our relation.
   */
  @Override
  public IntSet values()
  {
    return values;
  }

  /**
   * @return True if a key, value pairing is in our relation; false otherwise.
   */
  @Override
  public boolean contains(int key, int value)
  {
    return pairs.contains(key, value);
  }

  /**
   * @return True if a key is in our relation, false otherwise.
   */
  @Override
  public boolean containsKey(int key)
  {
    return keys.contains(key);
  }

  /**
   * @return True if a value is in our relation, false otherwise.
   */
  @Override
  public boolean containsValue(int value)
  {
    return values.contains(value);
  }

  /**
   * Not supported by this relation.
   *
   * @return nothing (unsupported)
   * @throws UnsupportedOperationException
   */
  @Override
  public Set entrySet()
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Bulk load of all the key->values in the input parameter.
   */
  @Override
  public void putAll(IntRelation t)
  {
    // A null relation adds nothing.
    if ( t == null )
    {
      return;
    }

    // enumerate all keys in the input parameter
    IntIterator k = t.keySet().iterator();
    while ( k.hasNext() )
    {
      // get the key and a collection of all the values assigned to the key
      int key = k.next();
      // A key with a null value collection ends the whole load, not just this key.
      IntCollection c = t.getValues(key);

      // get an iterator for the values and put key-value for each value
      if ( c == null )
      {
        // this refeence will be null if there are no values
        return;
      }
      IntIterator v = c.iterator();

      while ( v.hasNext() )
      {
        this.put(key, v.next());
      }
    }
  }

  /**
   * Makes a nicely formated string representation of the relation.
   */
  @Override
  public String toString()
  {
    return toString(null);
  }

  /**
   * Makes a nicely formated string representation of the relation containing
   * keys and values that look up in an associated StringHashList if it is
   * not null.
   */
  public String toString(StringHashList stringTable)
  {
    StringBuffer buffer = new StringBuffer();

    IntIterator it = keySet().iterator();
    while ( it.hasNext() )
    {
      int key = it.next();

      // lookup key in stringTable
      if ( stringTable != null && key < stringTable.size() )
      {
        buffer.append(stringTable.get(key));
      }
      else
      {
        buffer.append(key);
      }

      buffer.append(" -> [");

      // list all the values in this bucket
      boolean first = true;
      // Every key in keySet has an id, so getValues gives a collection unless the key is flagged
      // empty, which gives empty().
      IntIterator it2 = getValues(key).iterator();
      while ( it2.hasNext() )
      {
        // put separator
        if ( first )
        {
          first = false;
        }
        else
        {
          buffer.append(",");
        }

        int val = it2.next();

        // lookup val in stringTable
        if ( stringTable != null && val < stringTable.size() )
        {
          buffer.append(stringTable.get(val));
        }
        else
        {
          buffer.append(val);
        }
      }

      buffer.append("]\n");
    }

    boolean first = true;
    buffer.append("EmptyKeys = [");
    IntIterator emptyIt = emptyKeyIterator();
    while ( emptyIt.hasNext() )
    {
      // put separator
      if ( first )
      {
        first = false;
      }
      else
      {
        buffer.append(",");
      }

      int key = emptyIt.next();

      // lookup key in stringTable
      if ( stringTable != null && key < stringTable.size() )
      {
        buffer.append(stringTable.get(key));
      }
      else
      {
        buffer.append(key);
      }
    }
    buffer.append("]\n");

    // list all the empty values
    first = true;
    buffer.append("EmptyValues = [");
    IntIterator emptyIt1 = emptyValueIterator();
    while ( emptyIt1.hasNext() )
    {
      // put separator
      if ( first )
      {
        first = false;
      }
      else
      {
        buffer.append(",");
      }

      int val = emptyIt1.next();

      // lookup val in stringTable
      if ( stringTable != null && val < stringTable.size() )
      {
        buffer.append(stringTable.get(val));
      }
      else
      {
        buffer.append(val);
      }
    }
    buffer.append("]\n");

    return buffer.toString();
  }

  
  public static void main(String[] args) throws Throwable
  {
    // StringHashList assigns each distinct string an int id used as key and value.
    StringHashList st = new StringHashList(229877);

    IntHashRelation br = new IntHashRelation(174002);

    if ( args.length == 0 )
    {
      System.out.println("Usage: IntHashRelation <filename> <verbose>");
      return;
    }

    if ( args.length > 1 )
    {
      System.out.println("Debug.size(br)=" + Debug.size(br));
      System.out.println("Debug.size(st)=" + Debug.size(st));
    }

    // read in the tab separated relation
    BufferedReader fp = new BufferedReader(new FileReader(args[0]));
    String str;

    while ( (str = fp.readLine()) != null )
    {
      // split each line into key and value
      StringTokenizer tok = new StringTokenizer(str, "\t");

      // Each line needs two tab-separated fields; fewer makes nextToken throw.
      String s1 = tok.nextToken();
      String s2 = tok.nextToken();

      int i1 = st.put(s1);
      int i2 = st.put(s2);

      br.put(i1, i2);
    }

    // print sizes and list of values and keys for key and value
    if ( args.length > 1 )
    {
      System.out.println("Debug.size(br)=" + Debug.size(br));
      System.out.println("Debug.size(st)=" + Debug.size(st));

      // find index of elements
      int i1 = st.indexOf("noun.feeling:pride");
      int i2 = st.indexOf("pride(n)");

      System.out.println("contains(noun.feeling:pride,pride(n))=" + br.contains(i1, i2));

      // enumerate values
      System.out.println("getValues(noun.feeling:pride)=");
      IntIterator it = br.getValues(i1).iterator();
      while ( it.hasNext() )
      {
        System.out.println(st.get(it.next()));
      }

      // enumerate keys
      System.out.println("getKeys(pride(n))=");
      IntIterator it1 = br.getKeys(i2).iterator();
      while ( it1.hasNext() )
      {
        System.out.println(st.get(it1.next()));
      }
    }
  }

} // end of IntHashRelation
