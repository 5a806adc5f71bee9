package com.renrevia.util.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * A ChunkedInputStream for a transfer restarted at a position: it remembers that position
 * (the offset in the file of its first byte) for the reader.
 */
public class PositionedChunkedInputStream extends PositionedInputStream
{

	protected ChunkedInputStream cis;

	public PositionedChunkedInputStream(InputStream is, long start, int endMarker) throws IOException
	{
		this(is, start, endMarker, false);
	}

	/**
	 * The superclass gets null as its input, so every InputStream method is overridden to use
	 * the chunked stream.
	 */
	public PositionedChunkedInputStream(InputStream is, long start, int endMarker, boolean closeStream)
		throws IOException
	{
		// The start position is kept by the superclass; no byte is ever read through the
		// superclass's input.
		super(null, start);
		// All reads, skips, available and close go to this chunked stream, which gets endMarker
		// and closeStream unchanged.
		cis = new ChunkedInputStream(is, endMarker, closeStream);
	}

	@Override
	public int read() throws IOException
	{
		return cis.read();
	}

	@Override
	public int read(byte[] buf) throws IOException
	{
		return cis.read(buf, 0, buf.length);
	}

	@Override
	public int read(byte[] buf, int off, int len) throws IOException
	{
		return cis.read(buf, off, len);
	}

	@Override
	public long skip(long n) throws IOException
	{
		return cis.skip(n);
	}

	@Override
	public int available() throws IOException
	{
		return cis.available();
	}

	@Override
	public boolean markSupported()
	{
		// mark and reset are not forwarded to the chunked stream, so marking is never offered.
		return false;
	}

	@Override
	public void close() throws IOException
	{
		cis.close();
	}
}
