package com.renrevia.util;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.util.cache.ByteCacheable;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.NoSuchElementException;

/**
 * This class implements a hashing set of ints.
 */
public class IntHashSet extends AbstractIntSet implements IntSet, Serializable, ByteCacheable
{
  private static final long serialVersionUID = 8100L;

  /** Default initial capacity. */
  private static final int INITIAL_CAPACITY = 16;

  /** Default load factor. */
  private static final int LOAD_FACTOR = 75;

  /** Size of an int in bits. */
  private static final int BITS = Integer.SIZE;

  /**
   * Not final so main can switch on the debug counters.
   */
  private static boolean DEBUG = false;

  /** Marker for an empty hash code. */
  private static final int EMPTY = 0;

  /** Internal encoding for an element having a hash of zero. */
  private static final int ZERO = 0x80000000;

  /** Marker for a deleted hash code. */
  private static final int DELETED = 0x7fffffff;

  /** Number of collisions. */
  public int ncoll;

  /** Number of searches. */
  public int ncall;

  /** Hash codes. */
  private int[] hash;

  /** Table capacity. */
  private int capacity;

  /** Number of least significant bits. */
  private int lbits;

  /** Number of high significant bits. */
  private int hbits;

  /** Number of elements in the table. */
  private int size;

  /** Number of deleted elements in the table. */
  private int ndel;

  /**
   * Constructs object.
   */
  public IntHashSet()
  {
    lbits = Bits.bits(INITIAL_CAPACITY);
    hbits = BITS - lbits;
    capacity = (1 << lbits);
    hash = new int[capacity];

    //size and ndel are automatically set to zero on construction

    if ( DEBUG )
    {
      System.out.println("IntHashSet()");
    }
  }

  /**
   * Constructs object with initial capacity.
   *
   * @param initialCapacity
   *            Initial capacity to reserve.
   */
  public IntHashSet(int initialCapacity)
  {
    lbits = Bits.bits(initialCapacity * 100 / LOAD_FACTOR);
    hbits = BITS - lbits;
    capacity = (1 << lbits);
    hash = new int[capacity];

    //size and ndel are automatically set to zero on construction

    if ( DEBUG )
    {
      System.out.println("IntHashSet(" + initialCapacity + ")");
    }
  }

  public long getByteCount()
  {
    // Four bytes per slot plus seven ints of fields.
    return (4 * hash.length) + 7 * 4;
  }

  //------------------------------------------------------------------------
  // Collection Interface
  //------------------------------------------------------------------------

  @Override
  public void clear()
  {
    // reset counts
    size = 0;
    // clear also shrinks the table back to the initial capacity.
    ndel = 0;

    // allocates the original chunk
    lbits = Bits.bits(INITIAL_CAPACITY);
    hbits = BITS - lbits;
    capacity = (1 << lbits);
    hash = new int[capacity];
  }

  /**
   * Resize and reorganize hash code.
   */
  private void resize()
  {
    int old[] = hash;
    int n = capacity;

    // calculate the larger chunk
    lbits += 1;
    hbits = BITS - lbits;
    capacity = (1 << lbits);
    hash = new int[capacity];

    ndel = 0;

    // place into new hash
    for ( int i = 0; i < n; i++ )
    {
      // Resizing drops DELETED markers, so the new table holds only live elements.
      if ( (old[i] != EMPTY) && (old[i] != DELETED) )
      {
        int pos = search(old[i]);

        hash[pos] = old[i];
      }
    }

    if ( DEBUG )
    {
      System.out.println("IntHashSet.resize => " + capacity);
    }
  }

  /**
   * Find and return the position of the element in the contents.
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
    // The odd step is coprime to the power-of-two capacity, so every slot gets probed.
    int step = (((elt * 0x54638172) >>> hbits) | 1);
    int free = -1;

    // Search goes past DELETED slots to find an existing element, then returns the last DELETED
    // slot seen for reuse when the element is missing.
    while ( (hash[pos] != EMPTY) && (hash[pos] != elt) )
    {
      if ( hash[pos] == DELETED )
      {
        free = pos;
      }

      pos = (pos + step) % capacity;

      if ( DEBUG )
      {
        ncoll += 1;
      }
    }

    if ( DEBUG )
    {
      ncall += 1;
    }

    return ((hash[pos] != elt) && (free != -1)) ? free : pos;
  }

  /**
   * Encode the integer hash value.
   *
   * @param elt
   *            The element to encode.
   * @return The encoded element.
   */
  private static int encode(int elt)
  {
    // These two values cannot be stored, since their encodings clash with the markers, so adding,
    // checking or removing them throws.
    if ( (elt == ZERO) || (elt == DELETED) )
    {
      throw new IllegalArgumentException();
    }

    if ( elt == EMPTY )
    {
      elt = ZERO;
    }

    return elt;
  }

  /**
   * Decode the integer hash value.
   *
   * @param elt
   *            The element to decode.
   * @return The decoded element.
   */
  private static int decode(int elt)
  {
    if ( (elt == EMPTY) || (elt == DELETED) )
    {
      throw new IllegalArgumentException();
    }

    if ( elt == ZERO )
    {
      elt = EMPTY;
    }

    return elt;
  }

  @Override
  public int size()
  {
    return size;
  }

  @Override
  public final boolean contains(int elt)
  {
    // contains(elt) => hash[pos] == encode(elt)
    elt = encode(elt);
    int pos = search(elt);

    return (hash[pos] == elt);
  }

  @Override
  public final boolean add(int elt)
  {
    if ( contains(elt) )
    {
      return false;
    }

    // Deleted slots count towards the load, since they also lengthen probes; resizing clears them.
    if ( ((long) (size + ndel) * 100) >= ((long) LOAD_FACTOR * capacity) )
    {
      // check that table needs to be resized
      resize();
    }

    elt = encode(elt);
    int pos = search(elt);

    // contains() was checked already, so this only guards a repeat search after the resize.
    if ( hash[pos] == elt )
    {
      return false;
    }

    // Reusing a deleted slot takes it back out of the deleted count.
    if ( hash[pos] == DELETED )
    {
      ndel--;
    }

    // add the new element and increment size
    size++;
    hash[pos] = elt;

    return true;
  }

  @Override
  public boolean remove(int elt)
  {
    elt = encode(elt);

    int pos = search(elt);

    if ( hash[pos] == elt )
    {
      // mark as deleted and reduce size
      hash[pos] = DELETED;
      size--;
      ndel++;

      return true;
    }

    return false;
  }

  @Override
  public IntIterator iterator()
  {
    return new Iterator();
  }

  private class Iterator implements IntIterator
  {
    private int index;

    private int last;

    private Iterator()
    {
      // initial settings for index and size
      index = -1;
      findNext();
    }

    private void findNext()
    {
      // last keeps the slot just returned, so remove() marks that slot.
      last = index;

      int i;

      // Skips empty and deleted slots; -1 in index means no more elements.
      for ( i = index + 1; (i < capacity) && ((hash[i] == EMPTY) || (hash[i] == DELETED)); i++ )
      {
      }

      if ( i < capacity )
      {
        index = i;
      }
      else
      {
        index = -1;
      }
    }

    @Override
    public boolean hasNext()
    {
      return (index != -1);
    }

    @Override
    public int next()
    {
      if ( index == -1 )
      {
        throw new NoSuchElementException();
      }

      int i = decode(hash[index]);

      findNext();

      return i;
    }

    @Override
    public void remove()
    {
      if ( last == -1 )
      {
        throw new IllegalStateException();
      }

      // mark as deleted and reduce size
      hash[last] = DELETED;
      size--;
      ndel++;

      // Resetting last allows only one remove per next().
      last = -1;
    }

  } //ends 'Iterator'

  
  public static void main(String[] args) throws Throwable
  {
    // Turns on the ncall and ncoll counters printed below.
    DEBUG = true;

    IntHashSet sv = new IntHashSet();

    //test EMPTY correctly never in hash by default
    boolean test = sv.contains(EMPTY);
    System.out.println("Testing EMPTY not in hash by default: " + test);
    if ( test )
    {
      System.out.println("Error found with EMPTY contains()");
    }

    BufferedReader br;

    // use incoming file given on command line, else read stdio
    if ( args.length > 0 )
    {
      br = new BufferedReader(new FileReader(args[0]));
    }
    else
    {
      br = new BufferedReader(new InputStreamReader(System.in, CharacterEncoding.UTF_8().getName()));
    }

    System.out.println("init object size: " + Debug.size(sv));

    // add entry to the set
    String str;
    while ( (str = br.readLine()) != null )
    {
      sv.add(str.hashCode());
    }

    System.out.println("term object size: " + Debug.size(sv) + "\n" + "num elements: " + sv.size() + "\n" + "ncall: "
        + sv.ncall + "\n" + "ncoll: " + sv.ncoll + "\n" + "contribute.hashCode: " + "contribute".hashCode() + "\n"
        + "contains(631598701): " + sv.contains(631598701) + "\n" + "contains(631598700): " + sv.contains(631598700));
  }
}
