/*
 * Adds bidirectional movement, index queries and in-place add and set to the String iterator
 * contract.
 */
package com.renrevia.util;

/**
 * <tt>String</tt> list iterator interface.
 */
public interface StringListIterator extends StringIterator {
	void add(String str);
	String next();
	boolean hasNext();
	void remove();
	void set(String str);
	int previousIndex();
	String previous();
	int nextIndex();
	boolean hasPrevious();
}
