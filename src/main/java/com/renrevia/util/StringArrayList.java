/*
 * Stores a growing list of strings as one shared character buffer plus a list of end offsets,
 * rather than as separate String objects. add appends text to sbuf and records the new buffer
 * length in ibuf. get and equals rebuild an element's bounds from its offset and the one before
 * it. Elements are only appended, or dropped all at once by clear, which keeps the offsets in
 * ascending order.
 */
package com.renrevia.util;

import com.renrevia.content.CharacterEncoding;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Serializable;

/**
 * An array list implementation of a list
 */

public class StringArrayList extends AbstractStringList implements StringList, Serializable {
	private static final long serialVersionUID = 8100L;
	private static final boolean DEBUG = false;
	private static final int INITIAL_CAPACITY = 16;
	private static final int AVG_STR_LENGTH = 16;
	/**
	 * Number of stored strings; add and clear keep it equal to the number of offsets held in ibuf.
	 */
	protected int size = 0;
	private StringBuffer sbuf;
	/**
	 * End offset in sbuf of each string: after adding "ab" then "cde", sbuf is "abcde" and ibuf
	 * holds 2, 5.
	 */
	private IntArrayList ibuf;
	/**
	 * Constructor for StringArrayList
	 */
	public StringArrayList() {
		ibuf = new IntArrayList();
		sbuf = new StringBuffer();
	}


	/**
	 * Constructor for StringArrayList with initial size.
	 */
	public StringArrayList(int initialCapacity) {
		ibuf = new IntArrayList(initialCapacity);
		sbuf = new StringBuffer(initialCapacity * INITIAL_CAPACITY);
	}

	/**
	 * Constructor for StringArrayList with initial size.
	 */
	public StringArrayList(int initialCapacity, int avgStrLength) {
		ibuf = new IntArrayList(initialCapacity);
		sbuf = new StringBuffer(initialCapacity * avgStrLength);
	}

	/**
	 * Constructor for StringArrayList from StringCollection
	 */
	public StringArrayList(StringCollection c) {
		this(c.size());
		StringIterator st = c.iterator();
		while(st.hasNext()) add(st.next());
	}

	public void clear() {
		size = 0;
		ibuf = new IntArrayList();
		sbuf = new StringBuffer();
	}

	/***
	 * Returns the current size of the String Array
	 * @return the size of the String Array
	 */
	public final int size() {
		return size;
	}

	public final int bufferSize() {
		return sbuf.length();
	}

	/**
	 * Reterives String from the String Array at the Index index.
	 * @param index
	 * @return String reterived from the StringArray
	 */
	public final String get(int index) {
		if (index >= 0 && index < size) {
			int end = ibuf.get(index);
			// Element 0 starts at offset 0 and any other starts where the previous one ended, so
			// get(1) in the example above reads substring(2, 5) = "cde".
			int start = (index == 0 ? 0: ibuf.get(index-1));
			return sbuf.substring(start, end);
		} else {
			throw new IndexOutOfBoundsException("String Out of bounds. Index = " + String.valueOf(index) + " on size list = " + String.valueOf(size));
		}
	}

	public boolean add(String str) {
		sbuf.append(str);
		// The offset is recorded after appending, so an empty string gets the same offset as the
		// previous entry and reads back as "".
		ibuf.add(sbuf.length());
		size += 1;
		return true;
	}

	protected final boolean equals(int index, String str) {
		if (index >= 0 && index < size) {
			int end = ibuf.get(index);
			int start = (index == 0 ? 0: ibuf.get(index-1));
			// Compares against the buffer in place, without building a substring; a length
			// mismatch returns false at once.
			if(str.length() != end-start) return false;
			for(int i=start; i<end; i++) {
				if(sbuf.charAt(i) != str.charAt(i-start)) return false;
			}
			return true;
		} else {
			throw new IndexOutOfBoundsException();
		}
	}

	public static void main(String[] arg) throws Throwable {
		StringArrayList sv = null;
		BufferedReader br = null;
		int opt = 0;
		if(arg.length == 0) {
			System.err.println("Reading from stdin");
			br = new BufferedReader(new InputStreamReader(System.in, CharacterEncoding.UTF_8().getName()));
			opt = 0;
		} else if(arg.length == 1) {
			br = new BufferedReader(new FileReader(arg[0]));
			opt = 0;
		} else {
			br = new BufferedReader(new FileReader(arg[0]));
			opt = Integer.parseInt(arg[1]);
		}
		// Bit 2 of the option presizes the list and bit 1 builds a default one, but only bit 1
		// makes the loop below add lines; bit 4 prints Debug.size and the element at index 10000.
		if((opt & 2) != 0) {
			sv = new StringArrayList(45425);
		} else if((opt & 1) != 0) {
			sv = new StringArrayList();
		}

		if((opt & 4) != 0) System.out.println(Debug.size(sv));
		String str;
		while((str = br.readLine()) != null)
			if((opt & 1) != 0) sv.add(str);
		if((opt & 4) != 0) System.out.println(sv.get(10000));
		if((opt & 4) != 0) System.out.println(Debug.size(sv));
		
	}
}
