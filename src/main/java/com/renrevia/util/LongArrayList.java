package com.renrevia.util;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.util.cache.ByteCacheable;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;

/**
 * Growable list of longs kept in blocks of 2^14 = 16384 elements, so growth past one block adds
 * new blocks instead of copying all data.
 */
public class LongArrayList
    extends AbstractLongList
    implements LongList, Serializable, ByteCacheable
{
    private static final long serialVersionUID = 8100L;
    private static final boolean DEBUG = false;
    private static final int INITIAL_CAPACITY = 16;
    private static final int LOBITS = 14;
    private static final int HIBITS = 32 - LOBITS;
    /**
     * An index splits into block number index >>> 14 and offset index & 16383; index 20000 is
     * block 1, offset 3616.
     */
    private final static int BLOCK_SIZE = 1 << LOBITS;
    private final static int BLOCK_FILTER = BLOCK_SIZE - 1;
    protected int size = 0;
    private long[][] buf;
    private int capacity = 0;

    // ===================================================================
    // Constructors
    // ===================================================================
    public LongArrayList()
    {
        ensureCapacity(INITIAL_CAPACITY);
    }

    public LongArrayList(int initialCapacity)
    {
        ensureCapacity(initialCapacity);
    }

    public LongArrayList(LongCollection c)
    {
        this(c.size());
        LongIterator it = c.iterator();
        while (it.hasNext())
        {
            add(it.next());
        }
    }

    @Override
    public long getByteCount()
    {
        // Counts allocated capacity, not size, at 8 bytes per long plus a fixed overhead.
        return 8 * capacity + 8;
    }

    /**
     * Drops all blocks and starts again at the initial capacity rather than keeping the old
     * storage.
     */
    public void clear()
    {
        buf = null;
        size = 0;
        capacity = 0;
        ensureCapacity(INITIAL_CAPACITY);
    }

    public int size()
    {
        return size;
    }

    /**
     * Returns the element at the specified position in this vector.
     * 
     * @param index the index of the element.
     * @return the element at the index.
     * @throws IndexOutOfBoundsException Illegal index.
     */
    public long get(int index)
    {
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException();

        int hi = index >>> LOBITS;
        int lo = index & BLOCK_FILTER;
        return buf[hi][lo];
    }


    /**
     * Replaces the element at the specified position in this vector with the
     * specified element.
     * 
     * @param index the position of the element.
     * @param i the element to be inserted at the index.
     * @return the element that was in at the index.
     * @exception IndexOutOfBoundsException Illegal index.
     */
    public long set(int index, long i)
    {
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException();
        int hi = index >>> LOBITS;
        int lo = index & BLOCK_FILTER;
        long ans = buf[hi][lo];
        buf[hi][lo] = i;
        return ans;
    }


    /**
     * Appends the specified element to the end of this vector.
     * 
     * @param i the element to be inserted.
     * @return true (always)
     */
    public boolean add(long i)
    {
        // Grows by at least one; ensureCapacity doubles within the first block so appends stay
        // amortised constant.
        if (size == capacity)
        {
            ensureCapacity(size + 1);
        }
        int hi = size >>> LOBITS;
        int lo = size & BLOCK_FILTER;
        buf[hi][lo] = i;
        size++;
        return true;
    }

    /**
     * Appends the elements from the specified collection to the end of this
     * vector.
     * 
     * @param c the collection of elements to be inserted.
     * @return true (always)
     */
    public boolean addAll(LongCollection c)
    {
        LongIterator it = c.iterator();
        while (it.hasNext())
        {
            add(it.next());
        }
        return true;
    }

    /**
     * Sets the size of this vector.
     * 
     * If the new size is less than the current size, an
     * IllegalArgumentException is thrown.
     * 
     * If the new size is greater than the current size, new components added
     * to the end of this vector are initialized to 0.
     * 
     * @param newSize the new size of this vector.
     */
    public void setSize(int newSize)
    {
        // This never shrinks the list; a smaller size throws.
        if (newSize < size)
        {
            throw new IllegalArgumentException();
        }
        if (newSize > size)
        {
            // New slots read as 0 because Java zero-fills new arrays.
            ensureCapacity(newSize);
            size = newSize;
        }
    }

    /**
     * Increases the capacity of this vector, if necessary, to ensure that it
     * can hold at least the number of components specified by the minimum
     * capacity argument.
     * 
     * @param minCapacity the desired minimum capacity.
     */
    public void ensureCapacity(int minCapacity)
    {
        // Below one block only block 0 exists and is resized by doubling; above it, capacity is
        // always a whole number of blocks.
        if (minCapacity <= capacity)
        {
            return;
        }
        else if (minCapacity <= BLOCK_SIZE)
        {
            // there's no blocks allocated yet
            if (capacity == 0)
            {
                buf = new long[16][];
                capacity = 1;
                // Rounds up to a power of two; a request of 10 gives capacity 16.
                while (capacity < minCapacity)
                    capacity = capacity << 1;
                buf[0] = new long[capacity];
            }
            else
            {
                capacity = capacity << 1;
                while (capacity < minCapacity)
                    capacity = capacity << 1;
                long[] old0 = buf[0];
                buf[0] = new long[capacity];
                // Only the first size elements are live, so only those are copied.
                System.arraycopy(old0, 0, buf[0], 0, size);
            }
        }
        else
        {
            // there's no blocks allocated yet
            if (capacity == 0)
            {
                // Starting from nothing with a large request, block 0 is allocated full size first
                // so the block loop below can assume full blocks.
                buf = new long[16][];
                buf[0] = new long[BLOCK_SIZE];
                capacity = BLOCK_SIZE;
            }
            else if (capacity < BLOCK_SIZE)
            {
                long[] old0 = buf[0];
                buf[0] = new long[BLOCK_SIZE];
                System.arraycopy(old0, 0, buf[0], 0, size);
                capacity = BLOCK_SIZE;
            }
            // A first block still smaller than BLOCK_SIZE is widened to full size above before
            // more blocks are added.
            int hi = (capacity - 1) >>> LOBITS;
            int minHi = (minCapacity - 1) >>> LOBITS;
            if (buf.length <= minHi)
            {
                // The block table doubles until it can hold index minHi; existing blocks are
                // moved, not copied element by element.
                int n = buf.length << 1;
                while (n <= minHi)
                    n = n << 1;
                long[][] old = buf;
                buf = new long[n][];
                System.arraycopy(old, 0, buf, 0, old.length);
            }
            for (int i = hi + 1; i <= minHi; i++)
            {
                buf[i] = new long[BLOCK_SIZE];
            }
            // Capacity rounds up to whole blocks; a request of 20000 gives (1 + 1) << 14 = 32768.
            capacity = (minHi + 1) << LOBITS;
        }
    }

    /**
     * Reads lines from standard input, stores their hash codes and prints size figures.
     */
    public static void main(String[] args)
        throws Throwable
    {
        LongArrayList sv = new LongArrayList();
        BufferedReader br = new BufferedReader(new InputStreamReader(
            System.in, CharacterEncoding.UTF_8().getName())
        );
        System.out.println("init object size: " + Debug.size(sv));
        String str;
        while ((str = br.readLine()) != null)
        {
            sv.add(str.hashCode());
        }
        System.out.println("term object size: " + Debug.size(sv) + "\n" +
                           "array size: " + sv.size() + "\n" +
                           "get(10000): " + sv.get(10000) + "\n" +
                           "contribute.hashCode: " + "contribute".hashCode() +
                           "\n" + "indexOf(elephant): " +
                           sv.indexOf("elephant".hashCode()));
    }
}
