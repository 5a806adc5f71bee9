package com.renrevia.util;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.util.cache.ByteCacheable;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Arrays;

/**
 * A hashed list of ints that does not allow duplicates. The list index of an
 * element is its id and the list value is the int itself.
 * 
 * A hash table maps each element to its list index plus one, so indexOf() and
 * contains() need a hash lookup followed by a get() on the list.
 */
public class IntHashList extends IntArrayList implements IntList, IntSet, Serializable, ByteCacheable
{
  private static final long serialVersionUID = 8100L;
  private static final boolean DEBUG = false;

  /** Default initial capacity. */
  private static final int INITIAL_CAPACITY = 16;

  /** Default load factor. */
  private static final int LOAD_FACTOR = 75;

  /** Size of an int in bits. */
  private static final int BITS = Integer.SIZE;

  /** Number of collisions. */
  public int ncoll;

  /** Number of calls. */
  public int ncall;

  /** Hash codes. */
  private int[] hash;

  /** Table capacity. */
  private int capacity;

  /** Number of least significant bits. */
  private int lbits;

  /** Number of high significant bits. */
  private int hbits;

  /**
   * Constructs default object.
   */
  public IntHashList()
  {
    // Bits.bits is not shown; capacity is always 1 << lbits, a power of two, so search() can take
    // the top lbits of a product as a slot.
    lbits = Bits.bits(INITIAL_CAPACITY);
    hbits = BITS - lbits;
    capacity = (1 << lbits);
    hash = new int[capacity];
  }

  /**
   * Constructs default object with initial capacity.
   *
   * @param initialCapacity
   *            Initial capacity to reserve.
   */
  public IntHashList(int initialCapacity)
  {
    super(initialCapacity);
    // Sizes the table so the requested count stays under the 75 percent load, e.g. 12 elements ask
    // for bits of 16 slots.
    lbits = Bits.bits(initialCapacity * 100 / LOAD_FACTOR);
    hbits = BITS - lbits;
    capacity = (1 << lbits);
    hash = new int[capacity];
  }

  /**
   * Constructs object with elements of specified collection.
   *
   * @param c
   *            Collection to hash.
   */
  public IntHashList(IntCollection c)
  {
    this(c.size());

    IntIterator it = c.iterator();
    while ( it.hasNext() )
    {
      //hash an integer to an ID
      add(it.next());
    }
  }

  public long getByteCount()
  {
    // Adds four bytes per hash slot plus a fixed five ints for this class's own fields.
    return super.getByteCount() + (4 * hash.length) + 5 * 4;
  }

  /**
   * Resize and reorganize hash code.
   */
  private void resize()
  {
    // Growing by one bit doubles the table, and hbits must follow so search() yields slots in the
    // new range.
    lbits += 1;
    hbits = BITS - lbits;
    capacity = (1 << lbits);
    hash = new int[capacity];

    // place into new hash
    for ( int i = 0; i < size(); i++ )
    {
      int elt = get(i);

      // Rehashing goes in list order, so each slot stores the same index plus one as before.
      int pos = search(elt);
      hash[pos] = i + 1;
    }
  }

  /**
   * Find and return the position in the contents.
   *
   * @param elt
   *            Element to search for.
   * @return Position of the element.
   */
  private int search(int elt)
  {
    // hash in h1 range and h2 double hash increment should be
    // relative prime to capacity and the capacity is a power 2
    int pos = (((elt * 0x4D0834D4) >>> hbits));
    // Or-ing in 1 makes the step odd, so it is coprime to a power-of-two capacity and the probe
    // visits every slot.
    int step = ((((elt * 0x54638172) >>> hbits)) | 1);

    while ( hash[pos] > 0 )
    {
      // A stored index beyond the list size is treated as a free slot, so entries pointing past
      // the end of the list are ignored.
      if ( hash[pos] > size() )
      {
        break;
      }

      // Slots hold list index plus one, so zero always means empty and the element is read back
      // from the list.
      if ( elt == get(hash[pos] - 1) )
      {
        break;
      }

      pos = (pos + step) % capacity;
    }

    return pos;
  }

  /**
   * Hash the element and return the position in the contents.
   *
   * @param elt
   *            Element to put.
   * @return Position of the element.
   */
  public final int put(int elt)
  {
    // check that table needs to be resized
    if ( ((long) size() * 100) >= ((long) LOAD_FACTOR * capacity) )
    {
      // Resizing before search keeps at least a quarter of slots empty, so the probe loop always
      // ends.
      resize();
    }

    // search for position in the hash
    int pos = search(elt);

    // A zero slot means a new element; otherwise put returns the existing index and adds nothing.
    if ( hash[pos] == 0 )
    {
      // add element to list
      super.add(elt);

      // store list index plus one
      hash[pos] = size();
    }

    // return elements position
    return hash[pos] - 1;
  }

  //------------------------------------------------------------------------
  // Collection Interface
  //------------------------------------------------------------------------

  @Override
  public final boolean add(int elt)
  {
    // add reports a change only when put grew the list, so a duplicate returns false.
    int s = size();

    put(elt);

    return (s != size());
  }

  //------------------------------------------------------------------------
  // List Interface
  //------------------------------------------------------------------------

  @Override
  public final int indexOf(int elt)
  {
    // A missing element lands on an empty slot, giving 0 - 1 = -1 as List.indexOf expects.
    int pos = search(elt);

    // return table index

    return (hash[pos] - 1);
  }

  @Override
  public int set(int index, int elt)
  {
    // The hash table maps each element to its index, so an element is not replaced in place.
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean contains(int elt)
  {
    int pos = search(elt);

    return (hash[pos] != 0);
  }

  @Override
  public void clear()
  {
    super.clear();
    Arrays.fill(hash, 0);
  }

  
  /**
   * Reads lines from standard input and hashes each into the list as a manual size and speed
   * check.
   */
  public static void main(String[] args) throws Throwable
  {
    IntHashList sv = new IntHashList();

    BufferedReader br = new BufferedReader(new InputStreamReader(System.in, CharacterEncoding.UTF_8().getName()));
    String str;

    System.out.println("init size: " + Debug.size(sv));

    // add each line of the file to the hash
    while ( (str = br.readLine()) != null )
    {
      sv.add(str.hashCode());
    }

    System.out.println("term size: " + Debug.size(sv) + "\n" + "hash size: " + sv.size() + "\n" + "ncall: " + sv.ncall
        + "\n" + "ncoll: " + sv.ncoll + "\n" + "get(10000): " + sv.get(10000) + "\n" + "contribute.hashCode: "
        + "contribute".hashCode() + "\n" + "indexOf(elephant): " + sv.indexOf("elephant".hashCode()));
  }
}
