package com.renrevia.util;

/**
 * <tt>String</tt> iterator interface.
 */
public interface StringIterator {
	boolean hasNext();
	/**
	 * Same contract as java.util.Iterator, with String elements.
	 */
	String next();
	void remove();
}
