package com.renrevia.retrieve.index;

import com.renrevia.util.cache.ByteCacheReferenceCountedValue;

import gnu.trove.TIntArrayList;

import java.io.Serializable;
import java.util.Arrays;

public class ComputedRangesLite extends RangeSetLite
	implements Serializable, Cloneable, ByteCacheReferenceCountedValue{
	private static final long serialVersionUID = 8100L;
	static{
		new String("$Id: ComputedRangesLite.java 42649 2012-06-18 16:26:55Z developer@vendor.example $");
	}


    /**
     * The copy has its own list; a null list stays null in the copy.
     */
    public Object clone() {
        ComputedRangesLite result = new ComputedRangesLite();
    	result.values = values == null ? null : (ExtendedTIntArrayList)values.clone();
        return result;
    }

   /**
    * Create new RangeSet
    */
    public ComputedRangesLite(){
        super();
    }

    /** 
     * Create ComputedRangesLite from old-style data structure.
     * `is_token' should be true iff 'start==stop' for each element in 'base_values'.
     * 'base_values' will not be modified or stored.
     */
     public ComputedRangesLite(int[] base_values, int base_offset, int len, boolean is_token){
        super();
        // When the array is null or too short for base_offset+len, values stays null and the set
        // is empty.
        if (base_values != null && base_values.length >= base_offset + len) {
	  // If we have a token-based instantiator, create a "doubled" ranges=ComputedRanges() 
	  // list each range being a single token twice such range[i].start=range[i].stop=base_values[i]
	  // This is really the ComputedList case as a preprocessing step to get a doubled list.
	  // Otherwise just put the base_values directly in the range list values ( ComputedRanges case).

	  if (is_token){ 
	    // Token input stores each offset as both start and stop, so len tokens need 2*len ints;
	    // for tokens 5 and 9 the list is 5,5,9,9.
	    values = new ExtendedTIntArrayList(len << 1);
	    for (int i=0; i<len; ++i) { 
	       int offset = base_values[base_offset+i];
	       values.add(offset);
	       values.add(offset);
	    }
	  } else {
	    // Here the input is already flat start/stop pairs, so len counts ints and gives len/2
	    // ranges.
	    values = new ExtendedTIntArrayList(len); 
	    values.set(base_values, base_offset,len);
	  }
	    
        }
    }
     
	  /**
	   * Create ComputedRangesLite from old-style data structure.
	   * `is_token' should be true iff 'start==stop' for each element in 'data'.
	   * 'data' will not be modified or stored.
	   */
	   public ComputedRangesLite(TIntArrayList data, boolean is_token){
	      super();
	      // Null or empty data leaves values null; size() then returns 0.
	      if (data != null && data.size() > 0){
	    	  
	         int len = data == null ? 0 : data.size();
	         if (is_token){ 
	            values = new ExtendedTIntArrayList(len << 1);
	            for (int i=0; i<len; ++i) { 
	               int offset = data.get(i);
	               values.add(offset);
	               values.add(offset);
	            }
	         } else {
	            values = new ExtendedTIntArrayList(data.size()); 
	            values.append(data);
	         }
	      }
	   }



    public int getStart(int idx){
        // Pair idx starts at list index 2*idx and its stop sits at 2*idx+1.
        int pos = idx<<1;
        // Out-of-range or empty sets log and return -1 and never throw.
        if (values == null || pos>=values.size()) {
        	System.out.println("getStart(" + idx + ") called on Computed Rangeset with " + (values == null ? 0 : values.size()/2) + " [start+stop] pairs");
        	return -1;
        }
        return values.get(pos);
    }

    public int getStop(int idx){
        int pos = idx<<1|1;
        if (values == null || pos>=values.size()) {
        	System.out.println("getStop(" + idx + ") called on Computed Rangeset with " + (values == null ? 0 : values.size()/2) + " [start+stop] pairs");
        	return -1;
        }
        return values.get(pos);
    }

    public int size(){
        // Two ints per range, so the range count is half the list length.
        return values == null ? 0 : values.size() >>> 1;
    }

    public ComputedRangesLite insert(int start, int stop){
        if (values == null){ values = new ExtendedTIntArrayList(); }
        int pos=search(start,stop);
        if (pos<0) {
            // The list stores flat start/stop pairs, so pair slot ~pos becomes list index ~pos<<1;
            // a non-negative pos means the pair exists and nothing is added.
            values.insert2(~pos<<1,start,stop);
        }
        return this;
    }

    public RangeSetLite append(RangeSetLite other, int idx){
        return append(other.getStart(idx),other.getStop(idx));
    }

    public RangeSetLite append(int start, int stop){
        int size =  size(); 
        // A pair equal to the last one is skipped, so repeated appends add no back-to-back
        // duplicates; duplicates further back are kept.
        if (size<=0 || start != getStart(size-1) || stop != getStop(size-1)){
           if (values == null){ values = new ExtendedTIntArrayList(); }
           values.add(start);
           values.add(stop);
        }
        return this;
    }

    public void setSizeQuick(int size){
        if (values == null){ values = new ExtendedTIntArrayList(); }
        values.setSizeQuick(size);
    }

    public ComputedRangesLite appendAllFrom(RangeSetLite new_rs){
        int num_of_seq=new_rs.size();
        for(int r=0;r<num_of_seq;r++){ append((new_rs.getStart(r)),new_rs.getStop(r)); }
        return this;
    }

    public ComputedRangesLite insertAllFrom(RangeSetLite new_rs){
        int num_of_seq=new_rs.size();
        for(int r=0;r<num_of_seq;r++){ insert((new_rs.getStart(r)),new_rs.getStop(r)); }
        return this;
    }

    public ComputedRangesLite copyAllFrom(RangeSetLite new_rs){
        // Clear keeps the allocated capacity, then copies in the source pairs.
        clear();
        return appendAllFrom(new_rs);
    }

    public void clear() { if (values != null) values.resetQuick(); }
    /**
     * Sort values of a ComputedRangesLite object by "start", ties broken
     * by "stop".
     */
    public void sort(){
        if (values == null) { return; }

        // Pack each (start, stop) pair into one long so a single sort orders the pairs.
        int size = values.size();
        // Each pair packs into one long, start in the high 32 bits and stop in the low 32 bits, so
        // sorting the longs orders by start and then by stop.
        long[] pairs = new long[size >>> 1];
        for (int i=0, p=0; i < size; i += 2, ++p){
            int start = values.get(i);
            int stop = values.get(i + 1);
            long pair = (long)start;
            // Widening a negative stop sign-extends and fills the high bits, hiding start; the
            // ordering holds only for non-negative stop values.
            pair = (pair << 32) | (long)(stop);
            pairs[p] = pair;
        }
        Arrays.sort(pairs);
        for (int i=0, p=0; i < size; i += 2, ++p){
            long pair = pairs[p];
            // An unsigned shift recovers start and the int cast keeps the low half as stop; for
            // (3, 7) the long is 3<<32|7 and unpacks back to 3 and 7.
            int start = (int)(pair >>> 32);
            int stop = (int)(pair);
            values.setQuick(i,start);
            values.setQuick(i + 1,stop);
        }
    }

    protected ExtendedTIntArrayList values = null;

    public long getIndexByteCount(){ return 0; }

    public long getByteCount(){ 
        if (values==null){ return 0; }
        int capacity = values.getCapacity();
        // Estimate only: 40 bytes of overhead plus 4 bytes per allocated int slot, counting
        // capacity and not size.
        long bytes = 40 + 4*capacity;
        return bytes; 
    }

/** Reference count BEGIN **/
    public static final ComputedRangesLite EMPTY = new ComputedRangesLite(); 

    public boolean isReferenced(){
        return referenceCount>0;
    }

    public int getReferenceCount(){
        return referenceCount;
    }

    public synchronized long addReference(){
        ++referenceCount;
        // Only the first reference reports the byte count, so a cache counts the bytes once.
        return referenceCount == 1 ? getByteCount() : 0;
    }

    public synchronized void resetReferenceCount(){
        referenceCount = 0;
    }

    public synchronized long removeReference(){
        // Only the last reference reports the bytes; dropping below zero throws.
        long byteCount = referenceCount == 1 ? getByteCount() : 0;
        --referenceCount;
        if (referenceCount<0){ throw new IllegalStateException("Reference count dropped below 0."); }
        return byteCount;
    }
/** Reference count END **/

    public TIntArrayList decompile(){
        // Returns the live list and not a copy, which is null when empty.
        return values;
    }
}
