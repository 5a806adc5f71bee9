package com.renrevia.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * An input stream that skips a Unicode byte order mark (UTF-8, UTF-16 or UTF-32) at the
 * start of the stream it reads.
 */
public class BOMIgnoringInputStream extends PushbackInputStream
{

	private boolean checked = false;

	private int bomLength = 0;

	public BOMIgnoringInputStream(InputStream in)
	{
		// Room to push back the four bytes read ahead, the length of the longest mark.
		super(in, 4);
	}

	private void check() throws IOException
	{
		if (checked)
		{
			return;
		}
		// Set first, so if reading here throws, later calls read on without checking.
		checked = true;
		byte[] head = new byte[4];
		int n = 0;
		int c;
		while (n < 4 && (c = in.read()) != -1)
		{
			head[n++] = (byte)c;
		}
		bomLength = bomLength(head, n);
		if (n > bomLength)
		{
			// Only the bytes after the mark go back: EF BB BF 41 pushes back 41.
			unread(head, bomLength, n - bomLength);
		}
	}

	/**
	 * @return the length of the byte order mark at the start of the n bytes of head, or 0.
	 */
	private static int bomLength(byte[] head, int n)
	{
		// -1 marks a byte not read, so no test matches beyond n.
		int b0 = (n > 0) ? head[0] & 0xff : -1;
		int b1 = (n > 1) ? head[1] & 0xff : -1;
		int b2 = (n > 2) ? head[2] & 0xff : -1;
		int b3 = (n > 3) ? head[3] & 0xff : -1;
		if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF)
		{
			return 3;
		}
		if (b0 == 0x00 && b1 == 0x00 && b2 == 0xFE && b3 == 0xFF)
		{
			return 4;
		}
		if (b0 == 0xFF && b1 == 0xFE && b2 == 0x00 && b3 == 0x00)
		{
			return 4;
		}
		// Tested after the four-byte marks, since FF FE 00 00 also starts with FF FE.
		if ((b0 == 0xFE && b1 == 0xFF) || (b0 == 0xFF && b1 == 0xFE))
		{
			return 2;
		}
		return 0;
	}

	/**
	 * @return the length of the byte order mark skipped (0 if none).
	 */
	public int getBOMLength() throws IOException
	{
		check();
		return bomLength;
	}

	/**
	 * Reads the start of the stream and tells the length of its byte order mark. When there is
	 * one, the stream is left just after it; when there is none, the bytes read are gone
	 * (reopen the stream).
	 */
	public static int getBOMLength(InputStream in) throws IOException
	{
		int b0 = in.read();
		if (b0 == 0xEF)
		{
			return (in.read() == 0xBB && in.read() == 0xBF) ? 3 : 0;
		}
		if (b0 == 0xFE)
		{
			return (in.read() == 0xFF) ? 2 : 0;
		}
		// FF FE gives 2 here even when 00 00 follows.
		if (b0 == 0xFF)
		{
			return (in.read() == 0xFE) ? 2 : 0;
		}
		if (b0 == 0x00)
		{
			return (in.read() == 0x00 && in.read() == 0xFE && in.read() == 0xFF) ? 4 : 0;
		}
		return 0;
	}

	@Override
	public int read() throws IOException
	{
		check();
		return super.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		check();
		return super.read(b, off, len);
	}

	@Override
	public long skip(long n) throws IOException
	{
		check();
		return super.skip(n);
	}

	@Override
	public int available() throws IOException
	{
		check();
		return super.available();
	}
}
