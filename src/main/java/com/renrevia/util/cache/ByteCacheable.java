package com.renrevia.util.cache;

/** A <tt>ByteCacheable</tt> is an object that can provide the number of bytes
 *  taken to store it in the system.
 */
public interface ByteCacheable {

	/**
	 * Size charged against the cache limit in bytes.
	 */
	long getByteCount();

}
