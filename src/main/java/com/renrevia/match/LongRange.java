/*
 * Comparable, settable span of longs exposing start, end, length and an array form.
 */
package com.renrevia.match;

public interface LongRange extends Comparable {
	public abstract void setRange(long start, long end);

	public abstract long start();

	public abstract long end();

	public abstract long length();

	public abstract long[] toLongArray();
}
