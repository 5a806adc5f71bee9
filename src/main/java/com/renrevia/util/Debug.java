package com.renrevia.util;

import com.renrevia.util.cache.ByteCacheable;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Debugging helpers for the collection classes' test mains.
 */
public class Debug
{

	private Debug()
	{
	}

	/**
	 * @return the size of the object in bytes: what a ByteCacheable reports of itself, else the
	 *         length of its serialized form, or -1 if it cannot be serialized.
	 */
	public static long size(Object o)
	{
		if (o instanceof ByteCacheable)
		{
			return ((ByteCacheable)o).getByteCount();
		}
		if (!(o instanceof Serializable))
		{
			return -1;
		}
		// A one-element array, because the anonymous stream can only capture final locals.
		final long[] count = new long[1];
		OutputStream counter = new OutputStream()
		{
			@Override
			public void write(int b)
			{
				count[0]++;
			}

			// Overriding the bulk write counts a block in one call instead of one call per byte.
			@Override
			public void write(byte[] b, int off, int len)
			{
				count[0] += len;
			}
		};
		try
		{
			ObjectOutputStream out = new ObjectOutputStream(counter);
			out.writeObject(o);
			// Closing flushes the stream's buffered data, so the count is complete. The count also
			// includes the stream header.
			out.close();
			return count[0];
		}
		catch (IOException ex)
		{
			return -1;
		}
	}
}
