package com.renrevia.util;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.util.cache.ByteCacheable;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;

/**
 * An {@link IntList} implementation backed by a dynamic int array. The array contents are stored contiguously in
 * subarrays of size 2<sup>LOBITS</sup>.
 * 
 */
public class IntArrayList extends AbstractIntList implements IntList, Serializable, ByteCacheable {
    private static final long serialVersionUID = 8100L;

    private static final boolean DEBUG = false;

    private static final int INITIAL_CAPACITY = 1 << 4; // 16

    /**
     * Blocks hold 2^14 = 16384 ints, and index i lives at buf[i >>> 14][i & 16383]. For example
     * index 20000 is block 1, offset 3616.
     */
    private static final int LOBITS = 14;
    private static final int HIBITS = 32 - LOBITS;
    private static final int BLOCK_SIZE = 1 << LOBITS;
    private static final int BLOCK_FILTER = BLOCK_SIZE - 1;

    /** The number of elements in this list */
    protected int size = 0;

    /** The blocks of the dynamic array, indexed by the high bits of an element index. */
    private int[][] buf;

    /** Total number of elements that fit in the allocated blocks. */
    private int capacity = 0;

    /**
     * Initialize with an empty buffer array of total size INITIAL_CAPACITY.
     */
    public IntArrayList() {
        ensureCapacity(INITIAL_CAPACITY);
    }

    /**
     * Initialize with an empty buffer array of total size <code>initialCapacity</code>. If
     * <code>initialCapacity</code> exceeds one BLOCK_SIZE, then multiple blocks will be allocated, possibly
     * more than requested.
     * 
     * @param initialCapacity 
     */
    public IntArrayList(int initialCapacity) {
        ensureCapacity(initialCapacity);
    }
    
    /**
     * Initialize with the contents of <code>c</code>.
     * 
     * @param c initialization collection.
     */
    public IntArrayList(IntCollection c) {
        this ( c.size() );
        IntIterator it = c.iterator();
        while (it.hasNext())
            add(it.next());
    }

    public long getByteCount() {
         // Counts allocated slots, not elements; the default 16 slots give 4 * 16 + 8 = 72.
         return (4 * capacity) + 8; // Add 8 extra bytes for long overhead.
    }

    /* (non-Javadoc)
     * @see com.renrevia.util.IntList#clear()
     */
    public void clear() {
        // Drops every block and starts again from a single 16-slot block.
        buf = null;
        size = 0;
        capacity = 0;
        ensureCapacity(INITIAL_CAPACITY);
    }

    /* (non-Javadoc)
     * @see com.renrevia.util.IntList#size()
     */
    public int size() {
        return size;
    }

    /* (non-Javadoc)
     * @see com.renrevia.util.IntList#get(int)
     */
    public int get(int index) {
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException("index = " + index + ", size = " + size);
        int hi = index >>> LOBITS;
        int lo = index & BLOCK_FILTER;
        return buf[hi][lo];
    }

    /* (non-Javadoc)
     * @see com.renrevia.util.IntList#set(int, int)
     */
    public int set(int index, int i) {
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException("index = " + index + ", size = " + size);
        int hi = index >>> LOBITS;
        int lo = index & BLOCK_FILTER;
        int ans = buf[hi][lo];
        buf[hi][lo] = i;
        return ans;
    }

    /* (non-Javadoc)
     * @see com.renrevia.util.IntList#add(int)
     */
    public boolean add(int i) {
        // Grows only when full, so the slot at size is always allocated before the write.
        if (size == capacity)
            ensureCapacity(size + 1);
        int hi = size >>> LOBITS;
        int lo = size & BLOCK_FILTER;
        buf[hi][lo] = i;
        size++;
        return true;
    }
    
    /* (non-Javadoc)
     * @see com.renrevia.util.IntList#addAll(com.renrevia.util.IntCollection)
     */
    public boolean addAll ( IntCollection c ) { 
        IntIterator it = c.iterator();
        while (it.hasNext())
            add(it.next());
        return true;
    }
    
    /* (non-Javadoc)
     * @see com.renrevia.util.IntList#addAll(int[])
     */
    public boolean addAll ( int[] data ) {
        for ( int i = 0; i < data.length; i ++ ) {
            add ( data [ i ] );
        }
        
        return true;
    }
    
    /**
     * <p>Reallocates array with given <code>newSize</code> and fills
     * buffer when <em>newSize</em> > <em>currentSize</em>.</p>
     *
     * @param newSize New size of list
     * @throws IllegalArgumentException if <em>newSize</em> < <em>currentSize</em>
     */
    public void setSize(int newSize) {
    	// Shrinking is refused. Slots exposed by growing read as 0, since no slot at or past size
    	// has been written.
    	if (newSize < size) {
    		throw new IllegalArgumentException();
    	} else if (newSize > size) {
    		ensureCapacity(newSize);
    		size = newSize;
    	}
    }
    
    /**
     * Grows the buffer so that it can hold at least <code>minCapacity</code> elements.
     *
     * @param minCapacity required capacity
     */
    public void ensureCapacity(int minCapacity) {
        // Zero or negative requests return here without allocating.
        if (minCapacity <= capacity)
            return;
        // Up to one block, only buf[0] is used, sized to the next power of two. For example a
        // request for 100 gives 128.
        if (minCapacity <= BLOCK_SIZE) {
            if (capacity == 0) {
                buf = new int[16][];
                for (capacity = 1; capacity < minCapacity; capacity <<= 1);
                buf[0] = new int[capacity];
            } else {
                // Double the size of buf[0] until minCapacity is met.
                // Only the first block is manipulated here.
                capacity <<= 1;
                for (; capacity < minCapacity; capacity <<= 1);
                int[] old0 = buf[0];
                buf[0] = new int[capacity];
                // Copies only the first size elements; the rest of the new block is zero.
                System.arraycopy(old0, 0, buf[0], 0, size);
            }
        } else {
            // Past one block, buf[0] is first raised to a full block, then whole blocks are added.
            // For example a request for 40000 gives minHi 2, three blocks and capacity 49152.
            if (capacity == 0) {
                buf = new int[16][];
                buf[0] = new int[BLOCK_SIZE];
                capacity = BLOCK_SIZE;
            } else if (capacity < BLOCK_SIZE) {
                int[] old0 = buf[0];
                buf[0] = new int[BLOCK_SIZE];
                System.arraycopy(old0, 0, buf[0], 0, size);
                capacity = BLOCK_SIZE;
            }
            // Index of the last block already allocated, so only blocks after it are created.
            int hi = (capacity - 1) >>> LOBITS;
            int minHi = (minCapacity - 1) >>> LOBITS;
            // The block table starts at 16 slots and doubles until minHi fits. For example minHi
            // 20 gives 32 slots.
            if (buf.length <= minHi) {
                int n = buf.length << 1;
                for (; n <= minHi; n <<= 1);
                int[][] old = buf;
                buf = new int[n][];
                System.arraycopy(old, 0, buf, 0, old.length);
            }
            for (int i = hi + 1; i <= minHi; i++)
                buf[i] = new int[BLOCK_SIZE];
            capacity = (minHi + 1) << LOBITS;
        }
    }

    /**
     * get(10000) throws IndexOutOfBoundsException unless at least 10001 lines were read.
     */
    public static void main (String[] args) throws Throwable {
        IntArrayList sv = new IntArrayList();
        // read a list of strings from stdin
        // and store hashCodes in an IntArrayList sv
        BufferedReader br =
            new BufferedReader(new InputStreamReader(System.in, CharacterEncoding.UTF_8().getName()));
        System.out.println("init object size: " + Debug.size(sv));
        String str;
        while ( (str = br.readLine()) != null) {
            sv.add (str.hashCode());
        }
        System.out.println ("term object size: " + Debug.size(sv)
                            + "\n" + "array size: " + sv.size()
                            + "\n" + "get(10000): " + sv.get(10000)
                            + "\n" + "contribute.hashCode: " + "contribute".hashCode()
                            + "\n" + "indexOf(elephant): " + sv.indexOf("elephant".hashCode())
               );
    }
}
