package com.renrevia.retrieve.index;

import com.renrevia.util.cache.ByteCacheReferenceCountedValue;

import gnu.trove.TIntArrayList;

import java.io.Serializable;
import java.util.Arrays;

public class RangesLite extends EntryRangeSetLite implements Serializable, Cloneable, ByteCacheReferenceCountedValue {
    private static final long serialVersionUID = 8100L;

    static {
        // The string is built and dropped at class load; nothing keeps or reads it.
        new String("$Id: RangesLite.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $");
    }
    
    /**
     * Deep copy of this instance; the copy never shares its data array.
     */
    public Object clone() {
    	RangesLite result = new RangesLite();
    	// deep clone data values of RangesLite
    	if (values == null) {
    		result.values = null;
    	} else {
	    	result.values = new int[values.length];
	    	// Copies only the live window into an array of the same size at the same position, so
	    	// the copied offset and length stay valid indexes into the new array.
	    	System.arraycopy(values, offset, result.values, offset, length);
    	}
    	result.offset = this.offset;
    	result.length = this.length;
    	// The copy owns its array, so it is never marked as shared, even when the source was.
    	result.isSharedData = false;
    	return result;
    }
    
    private RangesLite() {
    	super();
    }
	/**
	 * Construct RangesLite from list of integer data values
	 * 
	 * @param base_values integer array of range data, ordered by [start,stop] pairs
	 * @param base_offset initial offset into the int array
	 * @param len number of int values described by this instance
	 * @param is_shared whether the array is shared with other instances
	 */
	public RangesLite(int[] base_values, int base_offset, int len, boolean is_shared) {
		super();
		this.values = base_values;
		this.offset = base_offset;
		this.length = len;
		this.isSharedData = is_shared;
	}
	
	/**
	 * Reassign the state of this entry instance to point to a different set of
	 * underlying data.  The current values of this instance (offset, #values, shared)
	 * are updated with the new values in the function parameters
	 * 
	 * @param base_values integer array of range data, ordered by [start,stop] pairs
	 * @param base_offset initial offset into the int array
	 * @param len number of int values described by this instance
	 * @param is_shared whether the array is shared with other instances
	 */
	public void setValues(int[] base_values, int base_offset, int len, boolean is_shared) {
		this.values = base_values;
		this.offset = base_offset;
		this.length = len;
		this.isSharedData = is_shared;
	}
	/**
	 * Reassign the state of this entry instance to point to the same
	 * underlying data as another instance.  The current values of this instance
	 * (values, offset, #values, shared) are copied from the other instance
	 * 
	 * @param other instance whose data this instance will point to
	 */
	public void setValues(RangesLite other) {
		this.values = other.values;
		this.offset = other.offset;
		this.length = other.length;
		this.isSharedData = other.isSharedData;
	}

    /**
	 * get the start value of the <i>idx</i>th index pair 
     */
	public int getStart(int idx) {
		// Pairs are stored flat, two ints each, so pair idx starts at offset + 2*idx; for example
		// offset 4 and idx 3 give index 10.
		int i = offset + (idx << 1);
		// This guards against reading past the array, not past this instance's length; a pair
		// beyond length but inside the array is still returned.
		if (values == null || i >= values.length) {
			System.out.println("getStart(" + idx + ") called on ranges with " + (values == null ? 0 : values.length/2)  + " [start+stop] pairs");
			return -1;
		}
		return values[i];
	}
	/**
	 * get the stop value of the <i>idx</i>th index stored in this set
	 * @param idx pair of indices to return - eg, idx=2 means return third pair
	 * @return stop value - or -1 if there is no such data stored in this set
	 */
	public int getStop(int idx) {
		// Setting the low bit adds one to the even value 2*idx, giving the stop slot; for example
		// idx 3 gives offset + 7.
		int i = offset + (idx << 1 | 1);
		if (values == null || i >= values.length) {
			System.out.println("getStop(" + idx + ") called on ranges with " + (values == null ? 0 : values.length/2)  + " [start+stop] pairs");
			return -1;
		}
		return values[i];
	}	
	/**
	 * @return the number of [start,stop] pairs stored in this instance
	 */
    public int size() {
    	// An odd trailing int is ignored; a length of 7 gives 3 pairs.
    	return length >>> 1;
    }
    
    /**
     * Sort this set of ranges, arranging the ranges into ascending order.
     * Two [start,stop] ranges are compared by start first, then by stop.
     */
    public void sort() {
    	// Deal with "empty" instance of object
    	if (values == null) return;
    	// put the [start,stop] pairs into a long array
    	long[] pairs = new long[ length >>> 1 ];
    	// Each pair is packed as start in the high 32 bits and stop in the low 32 bits, so one
    	// long sort orders by start and then by stop; for example [2,5] packs to
    	// 0x0000000200000005.
    	for (int i = 0, p = 0; i < length; i+=2, p++) {
    		int start = this.values[ offset + i ];
    		int stop  = this.values[ offset + i + 1 ];
    		long pair = (long) start;
    		pair = (pair << 32) | stop;
    		pairs[p] = pair;
    	}
    	Arrays.sort(pairs);
    	// This unpacks in the same pair order and writes back in place, so a shared array is
    	// reordered for every instance that views it.
    	for (int i = 0, p = 0; i < length; i+=2, p++) {
    		long pair = pairs[p];
    		int start = (int) (pair >>> 32);
    		// The mask keeps the low 32 bits, which is the stop half.
    		int stop = (int) (pair & 0xFFFFFFFF); 
    		this.values[ offset + i ] = start;
    		this.values[ offset + i + 1 ] = stop;
    	}
    }

    @Override
    /**
     * Decompile this instance, returning contents as a Trove TIntArrayList
     * object.  The integers are stored in the list in [pairs] just like this object:
     * <li>
     * <ul>start = list.get(0), stop = list.get(1) == pair 0 from this set</ul>
     * <ul>start = list.get(2), stop = list.get(3) == pair 1 from this set</ul>
     * </li>
     */
    public TIntArrayList decompile() {
    	// The list is sized for length ints even when nothing is copied; it is left empty if there
    	// is no array or the window runs past the array's end.
    	ExtendedTIntArrayList data = new ExtendedTIntArrayList(length);
    	if (	values != null
    		&&  values.length >= offset + length) data.set(values, offset, length);
    	return data;
    }
    
    /**
     * Compare the two ranges [start,stop] according to sort order of [0,0] < [1,0] < [1,1] ...
     * @return 0 if the ranges are identical
     * @return a negative value if the first range comes before the second
     * @return a positive value if the first range comes after the second
     */
    public static int compare(int start1, int end1, int start2, int end2) {
    	// Orders by start first and then by end; for example [1,0] gives a negative result against
    	// [1,1].
    	if (start1 == start2 && end1 == end2) return 0;
    	else if (start1 != start2) return start1 - start2;
    	else return end1 - end2;
    }
	/**
	 * tests if a given offset value is included in the range
	 * @return true if the range passed in contains the offset.
	 */
	public static final boolean includes(int start, int end, int offset) {
		// Both ends are inclusive, so a range [3,3] includes offset 3.
		return start <= offset && offset <= end;
	}
	
	/**
	 * tests if the second range lies within the first range
	 * @return true if the first range contains the second range.
	 */
	public static final boolean includes(int start1, int end1, int start2, int end2) {
		// Ends are inclusive, so a range contains itself.
		return start1 <= start2 && end2 <= end1;
	}

	/**
	 * Unlike the four-argument includes, both ends must be strictly inside, so a range never
	 * subsumes itself or a range that shares an end with it.
	 */
	public static final boolean subsumes(int start1, int end1, int start2, int end2) {
		return start2 > start1 && end2 < end1;
	}
    
	/**
	 * test two ranges for overlap
	 * @return true if the ranges overlap at least by one token
	 * and false otherwise.
	 */
	public static final boolean overlaps(int start1, int end1, int start2, int end2) {
		// With inclusive ends, ranges that share a single endpoint, such as [1,3] and [3,5], count
		// as overlapping.
		return (start2 <= end1) && (start1 <= end2);
	}

    public static final boolean equals(int start1, int end1, int start2, int end2) {
    	return start1 == start2 && end1 == end2;
    }
}
