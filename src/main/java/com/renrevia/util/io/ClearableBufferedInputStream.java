package com.renrevia.util.io;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Object wrapper that provides buffering of an underlying stream and the ability to clear that buffer
 */
public class ClearableBufferedInputStream extends BufferedInputStream
{
	static
	{
		new String("$Id: ClearableBufferedInputStream.java 42649 2012-06-18 16:26:55Z builder@vendor.example $");
	}

	/**
	 * Constructor.
	 * @param is The underlying input stream
	 */
	public ClearableBufferedInputStream(InputStream is)
	{
		super(is);
	}

	/**
	 * Constructor.
	 * @param is The underlying input stream
	 * @param bufferSize The size of the internal buffer
	 */
	public ClearableBufferedInputStream(InputStream is, int bufferSize)
	{
		super(is, bufferSize);
	}
	
	/**
	 * Discard the buffered data without reading from the underlying stream
	 */
	public void clear()
	{
		// Setting count and pos to 0 drops the buffered bytes without touching the underlying
		// stream; the next read refills from it.
		count = 0;
		pos = 0;
	}
}
