/*
 * Extends the String collection contract with positional access: get, set, insert and remove by
 * index, index lookup from either end, list iterators and sub-lists.
 */
package com.renrevia.util;

/**
 * <tt>String</tt> list interface. Methods the same as <tt>List</tt>.
 */
public interface StringList extends StringCollection {

	int size();
	boolean isEmpty();
	boolean contains(String str);
	StringIterator iterator();
	String[] toArray();
	boolean add(String str);
	boolean remove(String str);
	boolean containsAll(StringCollection c);
	boolean addAll(StringCollection c);
	boolean addAll(int index, StringCollection c);
	boolean removeAll(StringCollection c);
	boolean retainAll(StringCollection c);
	void clear();
	boolean equals(Object o);
	int hashCode();
	/**
	 * StringArrayList, one implementation in this package, throws IndexOutOfBoundsException for
	 * any index outside 0 to size-1.
	 */
	String get(int index);
	String set(int index, String str);
	void add(int index, String str);
	String remove(int index);
	int indexOf(String str);
	int lastIndexOf(String str);
	StringListIterator listIterator();
	StringListIterator listIterator(int index);
	StringList subList(int fromIndex, int toIndex);
}
