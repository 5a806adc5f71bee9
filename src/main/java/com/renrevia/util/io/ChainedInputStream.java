package com.renrevia.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads the streams given by an iterator one after the other, as one stream.
 * Each stream is closed when it is used up (or when this stream is closed), unless
 * the chain was made not to close them.
 */
public class ChainedInputStream extends InputStream
{

	private final Iterator streams;

	private final boolean closeStreams;

	private InputStream current;

	public ChainedInputStream(Iterator streams)
	{
		this(streams, true);
	}

	/**
	 * @param closeStreams if true, each stream is closed once read to its end.
	 */
	public ChainedInputStream(Iterator streams, boolean closeStreams)
	{
		this.streams = streams;
		this.closeStreams = closeStreams;
	}

	/**
	 * @return the stream being read, moving on to the next when needed; null at the end.
	 */
	private InputStream current()
	{
		// Null entries of the iterator are skipped.
		while (current == null && streams.hasNext())
		{
			current = (InputStream)streams.next();
		}
		return current;
	}

	private void next() throws IOException
	{
		if (current != null && closeStreams)
		{
			current.close();
		}
		// Cleared even when not closed, so the next read moves on.
		current = null;
	}

	@Override
	public int read() throws IOException
	{
		InputStream in;
		while ((in = current()) != null)
		{
			int c = in.read();
			if (c != -1)
			{
				return c;
			}
			next();
		}
		return -1;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		if (len == 0)
		{
			return 0;
		}
		InputStream in;
		while ((in = current()) != null)
		{
			int n = in.read(b, off, len);
			// A read never spans two streams; 0 bytes read tries the same stream again, only -1
			// moves on.
			if (n > 0)
			{
				return n;
			}
			if (n < 0)
			{
				next();
			}
		}
		return -1;
	}

	@Override
	public int available() throws IOException
	{
		InputStream in = current();
		// Counts only the current stream, so 0 does not mean the end.
		return (in == null) ? 0 : in.available();
	}

	@Override
	public void close() throws IOException
	{
		next();
		if (closeStreams)
		{
			// Streams not yet reached are closed too.
			while (streams.hasNext())
			{
				Object o = streams.next();
				if (o != null)
				{
					((InputStream)o).close();
				}
			}
		}
	}
}
