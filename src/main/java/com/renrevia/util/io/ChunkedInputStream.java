package com.renrevia.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads back what a ChunkedOutputStream wrote: the chunk size, then chunks each preceded by
 * its length, then -1 and, unless the end marker is -1, the end marker (all ints big-endian).
 * The end marker is checked when the last chunk has been read; a wrong one is an IOException.
 * Closing reads to the end of the chunks, so the underlying stream is left after them; it is
 * closed only if this stream was made to close it.
 *
 * @see ChunkedOutputStream
 */
public class ChunkedInputStream extends FilterInputStream
{

	/** Bytes left in the current chunk. */
	protected int remaining;

	/** True once the -1 after the last chunk has been read. */
	protected boolean finished;

	protected final int chunkSize;

	protected final int endMarker;

	protected final boolean closeStream;

	public ChunkedInputStream(InputStream is, int endMarker) throws IOException
	{
		this(is, endMarker, false);
	}

	public ChunkedInputStream(InputStream is, int endMarker, boolean closeStream) throws IOException
	{
		super(is);
		this.endMarker = endMarker;
		this.closeStream = closeStream;
		// The header is read here, so construction reads from the stream and can throw.
		this.chunkSize = StreamUtils.readInt(in);
		if (chunkSize <= 0)
		{
			throw new IOException("Bad chunk size " + chunkSize);
		}
	}

	/**
	 * @return false at the end of the chunks (after checking the end marker).
	 */
	protected boolean nextChunk() throws IOException
	{
		// Loops past chunks of length 0.
		while (!finished && remaining == 0)
		{
			int len = StreamUtils.readInt(in);
			if (len == -1)
			{
				finished = true;
				if (endMarker != -1)
				{
					int marker = StreamUtils.readInt(in);
					if (marker != endMarker)
					{
						throw new IOException("End of streamed file marker not found, found "
							+ Integer.toHexString(marker) + " expected " + Integer.toHexString(endMarker));
					}
				}
			}
			else if (len < 0 || len > chunkSize)
			{
				throw new IOException("Bad chunk length " + len + " (chunk size " + chunkSize + ")");
			}
			else
			{
				remaining = len;
			}
		}
		// False only once the end is reached with no bytes left.
		return !finished || remaining > 0;
	}

	@Override
	public int read() throws IOException
	{
		if (!nextChunk())
		{
			return -1;
		}
		int c = in.read();
		if (c < 0)
		{
			throw new IOException("Unexpected end of stream inside a chunk");
		}
		remaining--;
		return c;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		if (len == 0)
		{
			return 0;
		}
		if (!nextChunk())
		{
			return -1;
		}
		// Capped at the rest of the chunk so the next length is never read as data; one call
		// returns bytes of one chunk only.
		int n = in.read(b, off, Math.min(len, remaining));
		if (n < 0)
		{
			throw new IOException("Unexpected end of stream inside a chunk");
		}
		remaining -= n;
		return n;
	}

	@Override
	public long skip(long n) throws IOException
	{
		long done = 0;
		// Read rather than skipped on the stream below, since skipping there would pass over chunk
		// lengths; n of 0 or less returns 0.
		byte[] buf = new byte[(int)Math.min(Math.max(n, 1), 8192)];
		while (done < n)
		{
			int r = read(buf, 0, (int)Math.min(buf.length, n - done));
			if (r < 0)
			{
				break;
			}
			done += r;
		}
		return done;
	}

	@Override
	public int available() throws IOException
	{
		return finished ? 0 : Math.min(remaining, in.available());
	}

	@Override
	public boolean markSupported()
	{
		// Resetting the stream below would not restore remaining and finished.
		return false;
	}

	@Override
	public void close() throws IOException
	{
		byte[] buf = new byte[8192];
		// Reading to the end also checks the end marker, so close() can throw; a second close
		// reads nothing more.
		while (read(buf, 0, buf.length) >= 0)
		{
			// drain to the end of the chunks
		}
		if (closeStream)
		{
			super.close();
		}
	}
}
