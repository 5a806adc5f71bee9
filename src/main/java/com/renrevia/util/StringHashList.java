package com.renrevia.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.Serializable;
import java.util.Arrays;

/**
 * A Pool of Strings that collects repeats of the same string into
 * an integer id.
 * 
 */
public class StringHashList extends StringArrayList implements StringList, StringSet, Serializable {
	/**
	 * Maps each distinct string to its insertion index in the inherited list. The hash slots hold
	 * index+1, so 0 can mean EMPTY.
	 */
	private static final long serialVersionUID = 8100L;
	private static final boolean DEBUG = false;

	private static final int INITIAL_CAPACITY = 16;
	private static final int LOAD_FACTOR = 75;
	private static final int EMPTY = 0;
	private static final int BITS = 32;

	public int ncoll, ncall;
	private int[] hash;
	private int capacity, lbits, hbits;

	/**
	 * Constructor for StringHashList
	 */
	public StringHashList() {
		lbits = Bits.bits(INITIAL_CAPACITY);
		hbits = BITS - lbits;
		capacity = 1 << lbits;
		hash = new int[capacity];
	}

	/**
	 * Constructor for StringHashList with initial size.
	 */
	public StringHashList(int initialCapacity) {
		super(initialCapacity);
		// Sizes the table so initialCapacity strings stay below 75% load. For 12 strings, the
		// calculation gives 12*100/75 = 16.
		lbits = Bits.bits((initialCapacity*100)/LOAD_FACTOR);
		hbits = BITS - lbits;
		capacity = 1 << lbits;
		hash = new int[capacity];
	}

	/**
	 * Constructor for StringHashList from StringCollection
	 */
	public StringHashList(StringCollection c) {
		this(c.size());
		StringIterator st = c.iterator();
		while(st.hasNext()) add(st.next());
	}
	
	// increase the capacity to the next power of two,
	// and re-allocate the hash array to the new size
	private void resize() {
		// The table doubles and every stored string is re-inserted. Indices are unchanged, so ids
		// handed out earlier stay valid.
		lbits += 1;
		hbits = BITS - lbits;
		capacity = 1 << lbits;
		hash = new int[capacity];
		for(int i=0; i<size; i++) {
			String str = get(i);
			int pos = search(str);
			hash[pos] = i+1;
		}
	}

	// a hashCode hash-function implementation
	private int search(String str) {
		int code = str.hashCode();
		// The high hbits bits of the multiplied hash select a slot in [0, capacity).
		int pos = (code * 0x4d0834d4) >>> hbits;
		// The step is forced odd. With a power-of-two capacity, probing then visits every slot.
		int step = 1 | ((code * 0x54638172) >>> hbits);
		// open addressing with an odd, hash-dependent step
		while(hash[pos] != EMPTY && !equals(hash[pos]-1, str)) {
			pos = (pos+step)%capacity;
		}
		return pos;
	}

	public final int put(String str) {
		// Resizing happens before insertion once size reaches 75% of capacity, so an empty slot
		// always exists and search terminates.
		if ((long)size*100 >= (long)capacity*LOAD_FACTOR) {
			resize();
		}
		
		int pos = search(str);
		// A new string is appended to the list, and its slot records size, which equals the new
		// index+1. A duplicate is not stored again.
		if(hash[pos] == EMPTY) { super.add(str); hash[pos] = size; }
		return hash[pos]-1;
	}
	
	public final boolean add(String str) {
		// add reports true only when the string was new, like a set.
		int s = size;
		put(str);
		return s != size;
	}

	/***
	 * Returns the index of the string in the list
	 * @return the index, or -1 if the string is absent or null
	 */
	public final int indexOf(String str) {
		int result = -1;
		if (str != null) {
			int pos = search(str);
			result = (hash[pos] != EMPTY? hash[pos]-1: -1);
		}
		return result;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		// Output follows hash-table order, not insertion order.
		for(int i=0; i<hash.length; i++) {
			if(hash[i] != EMPTY) {
				buffer.append(get(hash[i]-1));
				buffer.append("\n");
			}
		}
		return buffer.toString();
	}

	public final boolean contains(String str) {
		return indexOf(str) != -1;
	}

	public void clear() {
		super.clear();
		Arrays.fill(hash, EMPTY);
	}
	
	public static void main(String[] arg) throws Throwable {
		StringHashList ss = new StringHashList();
		if(arg.length == 0) { 
			System.out.println("Usage: StringHashList <filename> <verbose>");
			return;
		}
		if(arg.length > 1) System.out.println("Debug.size(ss)="+Debug.size(ss));
		BufferedReader br = new BufferedReader(new FileReader(arg[0]));
		String str;
		while((str = br.readLine()) != null) {
			ss.add(str);
		}
		if(arg.length > 1) {
			ss.stats();
			System.out.println("ss.get(10000)="+ss.get(10000));
			System.out.println("ss.get(0)="+ss.get(0));
			System.out.println("ss.indexOf(elephant)="+ss.indexOf("elephant"));
			System.out.println("ss.indexOf(zyrian)="+ss.indexOf("zyrian"));
			System.out.println("Debug.size(ss)="+Debug.size(ss));
		}
	}
	
	public void stats() {
		System.out.println("nkeys="+size+"/"+capacity+"="+(100.0*size)/capacity);
		// ncall and ncoll are never updated by the code here, so this ratio divides by zero unless
		// they are set from outside.
		System.out.println("ncall="+(ncall+ncoll)+"/"+ncall+"="+(1.0*(ncoll+ncall)/ncall));
	}
}
