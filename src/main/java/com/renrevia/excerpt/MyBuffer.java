/*
 * Holds five public parallel arrays, all allocated to the same capacity so one index is valid in
 * each; callers read and write them directly.
 */
package com.renrevia.excerpt;

class MyBuffer {
	public int[] starts;
	public int[] ends;
	public long[] offsets;
	public short[] lengths;
    	public byte[] bytes;
    
    	public MyBuffer(int capacity) {
		
    	    this.starts = new int[capacity];
    	    this.ends = new int[capacity];
    	    this.offsets = new long[capacity];
    	    this.lengths = new short[capacity];
    	    this.bytes = new byte[capacity];
    	}
}
