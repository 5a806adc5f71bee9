/*
 * Implements a set of longs by open addressing in one power-of-two array, probing by double
 * hashing. Values are encoded so that 0 can mark an empty slot and Long.MAX_VALUE a deleted one,
 * with Long.MIN_VALUE standing for a stored 0. add, contains and remove all go through search, and
 * add doubles the table through resize once live plus deleted slots reach 75 percent.
 */
package com.renrevia.util;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.util.cache.ByteCacheable;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.NoSuchElementException;

public class LongHashSet
    extends AbstractLongSet
    implements LongSet, Serializable, ByteCacheable
{
    private static final long serialVersionUID = 8100L;
    private static final boolean DEBUG = false;
    private static final int INITIAL_CAPACITY = 16;
    private static final int LOAD_FACTOR = 75;
    private static final int BITS = 64;
    private static final long EMPTY = 0;
    private static final long ZERO = Long.MIN_VALUE;
    /**
     * Tombstone that keeps probe chains through removed slots unbroken.
     */
    private static final long DELETED = Long.MAX_VALUE;
    public int ncoll;
    public int ncall;
    private long[] hash;
    private int capacity;
    private int lbits;
    private int hbits;
    private int size;
    /**
     * Count of DELETED slots; add counts them toward the load so that empty slots remain for
     * search to stop on.
     */
    private int ndel;

    public LongHashSet()
    {
        lbits = Bits.bits(INITIAL_CAPACITY);
        hbits = BITS - lbits;
        capacity = 1 << lbits;
        hash = new long[capacity];
    }

    public LongHashSet(int initialCapacity)
    {
        // The requested count is divided by the load factor first; for 12 this gives 16 before
        // Bits.bits is applied, and capacity is then 1 << lbits.
        lbits = Bits.bits((initialCapacity * 100) / LOAD_FACTOR);
        hbits = BITS - lbits;
        capacity = 1 << lbits;
        hash = new long[capacity];
    }

    @Override
    public long getByteCount()
    {
        return 8 * hash.length + 28;
    }

    public void clear()
    {
        size = 0;
        ndel = 0;
        lbits = Bits.bits(INITIAL_CAPACITY);
        hbits = BITS - lbits;
        capacity = 1 << lbits;
        hash = new long[capacity];
    }

    private void resize()
    {
        long[] old = hash;
        int n = capacity;
        lbits++;
        hbits = BITS - lbits;
        capacity = 1 << lbits;
        hash = new long[capacity];
        // Rehashing into the new array drops every DELETED slot, which is why ndel resets to zero.
        for (int i = 0; i < n; i++)
        {
            if (old[i] != EMPTY && old[i] != DELETED)
            {
                int pos = search(old[i]);
                hash[pos] = old[i];
            }
        }
        ndel = 0;
    }

    private int search(long i)
    {
        // multiplicative hashing with double hashing for the probe step
        int pos = (int)((-4962768465676381896L * i) >>> hbits);
        // Shifting the 64-bit product right by hbits keeps its top lbits bits, a value from 0 to
        // capacity - 1; forcing the step odd makes it coprime to the power-of-two capacity, so
        // probing visits every slot before repeating.
        int step = 1 | (int)((4437113781045784766L * i) >>> hbits);
        // Holds the last DELETED slot passed on the way.
        int free = -1;
        while (hash[pos] != EMPTY)
        {
            if (hash[pos] == i)
            {
                return pos;
            }
            else if (hash[pos] == DELETED)
            {
                free = pos;
            }
            pos = (pos + step) % capacity;
        }
        // Probing stops at an EMPTY slot and encoded values are never 0, so a miss returns the
        // remembered DELETED slot if any, else that empty slot, giving add a slot to fill.
        return (hash[pos] == i || free == -1) ? pos : free;
    }

    private static long encode(long i)
    {
        // MIN_VALUE and MAX_VALUE are reserved as markers, so they cannot be stored.
        if (i == ZERO || i == DELETED)
        {
            throw new IllegalArgumentException();
        }
        return (i == EMPTY) ? ZERO : i;
    }

    private static long decode(long i)
    {
        if (i == EMPTY || i == DELETED)
        {
            throw new IllegalArgumentException();
        }
        return (i == ZERO) ? EMPTY : i;
    }

    public int size()
    {
        return size;
    }

    public final boolean contains(long i)
    {
        i = encode(i);
        int pos = search(i);
        return hash[pos] == i;
    }

    public final boolean add(long i)
    {
        // Checked before inserting and counting deleted slots: with capacity 16, the table doubles
        // once size plus ndel reaches 12, since 1200 >= 1200.
        if ((long)(size + ndel) * 100 >= (long)capacity * LOAD_FACTOR)
        {
            resize();
        }
        i = encode(i);
        int pos = search(i);
        if (hash[pos] == i)
        {
            return false;
        }
        else
        {
            if (hash[pos] == DELETED)
                ndel--;
            size++;
            hash[pos] = i;
            return true;
        }
    }

    public boolean remove(long i)
    {
        i = encode(i);
        int pos = search(i);
        if (hash[pos] == i)
        {
            hash[pos] = DELETED;
            size--;
            ndel++;
            return true;
        }
        else
        {
            return false;
        }
    }

    public LongIterator iterator()
    {
        return new Iterator();
    }

    private class Iterator
        implements LongIterator
    {
        private int index = -1;
        private int last;

        private Iterator()
        {
            findNext();
        }

        private void findNext()
        {
            // last keeps the slot of the element next just returned, which is what remove clears;
            // the constructor's call sets it to -1.
            last = index;
            int i = index + 1;
            while (i < capacity && (hash[i] == EMPTY || hash[i] == DELETED))
            {
                i++;
            }
            if (i < capacity)
            {
                index = i;
            }
            else
            {
                index = -1;
            }
        }

        public boolean hasNext()
        {
            return index != -1;
        }

        public long next()
        {
            if (index == -1)
            {
                throw new NoSuchElementException();
            }
            long i = decode(hash[index]);
            findNext();
            return i;
        }

        public void remove()
        {
            if (last == -1)
            {
                throw new IllegalStateException();
            }
            // The scan has already moved past this slot, so marking it DELETED does not change
            // what next returns.
            hash[last] = DELETED;
            size--;
            ndel++;
            last = -1;
        }
    }

    /**
     * Stores the two ints as the single long returned by Bits.pair, so they follow the encoding
     * rules above.
     */
    public final boolean add(int i, int j)
    {
        return add(Bits.pair(i, j));
    }

    public final boolean contains(int i, int j)
    {
        return contains(Bits.pair(i, j));
    }

    public final boolean remove(int i, int j)
    {
        return remove(Bits.pair(i, j));
    }

    /**
     * Adds the hashCode of each UTF-8 line from standard input to an IntHashSet and prints the
     * results.
     */
    public static void main(String[] args)
        throws Throwable
    {
        IntHashSet sv = new IntHashSet();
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
                           "num elements: " + sv.size() + "\n" + "ncall: " +
                           sv.ncall + "\n" + "ncoll: " + sv.ncoll + "\n" +
                           "contribute.hashCode: " + "contribute".hashCode() +
                           "\n" + "contains(631598701): " +
                           sv.contains(631598701) + "\n" +
                           "contains(631598700): " + sv.contains(631598700));
    }
}
