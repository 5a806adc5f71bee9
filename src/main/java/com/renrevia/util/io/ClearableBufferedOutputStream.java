package com.renrevia.util.io;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

/**
 * Object wrapper that provides buffering of an underlying stream
 */
public class ClearableBufferedOutputStream extends BufferedOutputStream
{
	static
	{
		new String("$Id: ClearableBufferedOutputStream.java 42649 2012-06-18 16:26:55Z builder@vendor.example $");
	}

	/**
	 * Constructor.
	 * @param os The underlying output stream
	 */
	public ClearableBufferedOutputStream(OutputStream os)
	{
		super(os);
	}

	/**
	 * Constructor.
	 * @param os The underlying output stream
	 * @param buffer_size The size of the internal buffer
	 */
	public ClearableBufferedOutputStream(OutputStream os, int buffer_size)
	{
		// Only the buffer size is passed on; all behavior comes from BufferedOutputStream.
		super(os, buffer_size);
	}

}
