package com.renrevia.util.io;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Object wrapper that provides buffering of an underlying stream and the ability to clear that buffer
 */
public class ControlledBufferedInputStream extends BufferedInputStream
{
	static
	{
		new String("$Id: ControlledBufferedInputStream.java 42649 2012-06-18 16:26:55Z builder@vendor.example $");
	}

	/**
	 * Constructor.
	 * @param is The underlying input stream
	 */
	public ControlledBufferedInputStream(InputStream is)
	{
		super(is);
	}

	/**
	 * Constructor.
	 * @param is The underlying input stream
	 * @param bufferSize The size of the internal buffer
	 */
	public ControlledBufferedInputStream(InputStream is, int bufferSize)
	{
		super(is, bufferSize);
	}
	
	/**
	 * Discard the buffered data without reading from the underlying stream
	 */
	public void clear()
	{
		// Setting count and pos to 0 drops the buffered bytes without reading from the underlying
		// stream.
		count = 0;
		pos = 0;
	}
}
