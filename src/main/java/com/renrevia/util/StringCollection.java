/*
 * Declares a Collection-style contract over String elements, using StringIterator for traversal
 * and StringCollection arguments for the bulk contains, add, remove and retain operations.
 */
package com.renrevia.util;

/**
 * <tt>String</tt> collection interface. Methods the same as <tt>Collection</tt>.
 */
public interface StringCollection {

	int size();
	boolean isEmpty();
	boolean contains(String str);
	StringIterator iterator();
	String[] toArray();
	boolean add(String str);
	boolean remove(String str);
	boolean containsAll(StringCollection c);
	boolean addAll(StringCollection c);
	boolean removeAll(StringCollection c);
	boolean retainAll(StringCollection c);
	void clear();
	boolean equals(Object o);
	int hashCode();
}
