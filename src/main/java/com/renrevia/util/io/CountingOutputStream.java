package com.renrevia.util.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A simple OutputStream wrapper which counts the bytes written to the underlying
 * stream.
 */
public class CountingOutputStream extends FilterOutputStream
{
	static
	{
		new String("$Id: CountingOutputStream.java 42649 2012-06-18 16:26:55Z builder@vendor.example $");
	}

	/**
	 * Number of bytes sent through the chain
	 */
	protected long counter = 0;

	/**
	 * Create a CountingOutputStream around an existing OutputStream
	 * @param os The OutputStream
	 */
	public CountingOutputStream(OutputStream os)
	{
		super(os);
	}

	/**
	 * Overriding FilterOutputStream to increment the counter while
	 * doing the write. Exceptions from the underlying stream are
	 * passed on to the caller.
	 * @param data The byte to write
	 * @exception IOException Underlying IO exceptions
	 */
	@Override
	public void write(int data) throws IOException
	{
		// The count goes up before the write, so a failed single-byte write is still counted and
		// its exception reaches the caller.
		if (counter >= 0)
		{
			counter++;
		}
		out.write(data);
	}

	/**
	 * Overriding FilterOutputStream to increment the counter while
	 * doing the write. If the underlying stream throws an exception,
	 * the counter is put in an error state. Any additional calls to
	 * getBytesWritten() on that object will result in the object
	 * throwing an IOException
	 * @param buf The data to add
	 * @exception IOException Underlying IO exceptions
	 */
	@Override
	public void write(byte[] buf) throws IOException
	{
		try
		{
			// counter is updated only after a successful write, so it counts bytes actually passed
			// to the underlying stream.
			out.write(buf);
			if (counter >= 0)
			{
				counter += buf.length;
			}
		}
		catch (Throwable t)
		{
			// Put the counter in an error state
			counter = -1;
			throw t;
		}
	}

	/**
	 * Overriding FilterOutputStream to increment the counter while
	 * doing the write. If the underlying stream throws an exception,
	 * the counter is put in an error state. Any additional calls to
	 * getBytesWritten() on that object will result in the object
	 * throwing an IOException
	 * @param buf The data to add
	 * @exception IOException Underlying IO exceptions
	 */
	@Override
	public void write(byte[] buf, int off, int len) throws IOException
	{
		try
		{
			out.write(buf, off, len);
			// Only len is added; the offset does not count as bytes written.
			if (counter >= 0)
			{
				counter += len;
			}
		}
		catch (Throwable t)
		{
			// Put the counter in an error state
			counter = -1;
			throw t;
		}
	}

	/**
	 * Get the number of bytes currently written to this stream
	 * @return The number of bytes written
	 */
	public long getBytesWritten() throws IOException
	{
		// A negative counter is the error state set by a failed array write; from then on every
		// call throws.
		if (counter < 0)
		{
			throw new IOException("Underlying stream encountered exception, counter no longer available");
		}
		return counter;
	}
}
