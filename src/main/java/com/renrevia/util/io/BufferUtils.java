package com.renrevia.util.io;

import gnu.trove.TIntArrayList;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Moves data between channels and arrays through a ByteBuffer. Ints are stored big-endian
 * (the order of DataOutputStream.writeInt), which is the layout of the index files.
 */
public class BufferUtils
{

	private static final ThreadLocal threadBuffers = new ThreadLocal();

	private BufferUtils()
	{
	}

	/**
	 * Returns a buffer of this thread holding at least size bytes, cleared, big-endian, with its
	 * limit set to size. The next call on the same thread returns the same buffer.
	 */
	public static ByteBuffer getThreadLocalByteBuffer(int size)
	{
		ByteBuffer rc = (ByteBuffer)threadBuffers.get();
		if (rc == null || rc.capacity() < size)
		{
			// Grows only, to at least 1024 bytes: a first request for 10 gets a 1024-byte direct
			// buffer; smaller ones reuse it.
			rc = ByteBuffer.allocateDirect(Math.max(size, 1024));
			threadBuffers.set(rc);
		}
		rc.clear();
		// Set again, as a caller may have changed the order.
		rc.order(ByteOrder.BIG_ENDIAN);
		rc.limit(size);
		return rc;
	}

	/**
	 * Fills buffer (up to bufSize bytes or its capacity) with the next bytes of the channel.
	 */
	private static void fill(ReadableByteChannel channel, ByteBuffer buffer, int count)
		throws IOException
	{
		buffer.clear();
		// count must not exceed the capacity, or limit() throws IllegalArgumentException.
		buffer.limit(count);
		while (buffer.hasRemaining())
		{
			if (channel.read(buffer) < 0)
			{
				throw new EOFException("end of channel with " + buffer.remaining() + " bytes to read");
			}
		}
		buffer.flip();
	}

	private static int chunk(ByteBuffer buffer, int bufSize, int left, int unit)
	{
		// Least of bufSize, capacity and left, cut to whole units once one fits: 1022, 1024, 5000
		// and unit 4 give 1020.
		int n = Math.min(Math.min(bufSize, buffer.capacity()), left);
		if (n >= unit)
		{
			n -= n % unit;
		}
		return n;
	}

	/**
	 * Reads byteCount bytes from the current position of the channel into the ints of
	 * array (from index 0), using buffer in chunks of at most bufSize bytes.
	 */
	public static void readIntoArray(int[] array, ReadableByteChannel channel, ByteBuffer buffer,
		int bufSize, int byteCount) throws IOException
	{
		// Set before asIntBuffer(), which keeps the order the buffer has when it is made.
		buffer.order(ByteOrder.BIG_ENDIAN);
		int left = byteCount;
		int pos = 0;
		// Chunks are whole ints when bufSize and capacity are at least 4; 10 bytes give 2 ints and
		// 2 bytes dropped.
		while (left >= 4)
		{
			int n = chunk(buffer, bufSize, left, 4);
			fill(channel, buffer, n);
			IntBuffer ib = buffer.asIntBuffer();
			int ints = n / 4;
			ib.get(array, pos, ints);
			pos += ints;
			left -= n;
		}
		if (left > 0)
		{
			// bytes that do not make a whole int are read and dropped
			fill(channel, buffer, left);
		}
	}

	/**
	 * Reads byteCount bytes from the current position of the channel into array (from index
	 * 0), using buffer in chunks of at most bufSize bytes.
	 */
	public static void readIntoArray(byte[] array, ReadableByteChannel channel, ByteBuffer buffer,
		int bufSize, int byteCount) throws IOException
	{
		int left = byteCount;
		int pos = 0;
		while (left > 0)
		{
			int n = chunk(buffer, bufSize, left, 1);
			fill(channel, buffer, n);
			buffer.get(array, pos, n);
			pos += n;
			left -= n;
		}
	}

	/**
	 * Writes the ints to the channel through buffer.
	 * 
	 * @return the number of bytes written.
	 */
	public static long writeFromArray(int[] array, int length, WritableByteChannel channel,
		ByteBuffer buffer) throws IOException
	{
		buffer.order(ByteOrder.BIG_ENDIAN);
		int perChunk = Math.max(buffer.capacity() / 4, 1);
		long written = 0;
		int pos = 0;
		while (pos < length)
		{
			int ints = Math.min(perChunk, length - pos);
			// clear() drops any limit set before, so the whole capacity is used.
			buffer.clear();
			for (int i = 0; i < ints; i++)
			{
				buffer.putInt(array[pos + i]);
			}
			buffer.flip();
			while (buffer.hasRemaining())
			{
				written += channel.write(buffer);
			}
			pos += ints;
		}
		return written;
	}

	public static long writeFromArray(int[] array, WritableByteChannel channel, ByteBuffer buffer)
		throws IOException
	{
		return writeFromArray(array, array.length, channel, buffer);
	}

	public static long writeFromArray(TIntArrayList list, WritableByteChannel channel,
		ByteBuffer buffer) throws IOException
	{
		return writeFromArray(list.toNativeArray(), list.size(), channel, buffer);
	}

	/**
	 * Copies length bytes from the current position of from to position newPosition of to;
	 * both positions end after the data.
	 */
	public static void transferData(FileChannel from, FileChannel to, long newPosition, long length)
		throws IOException
	{
		long start = from.position();
		to.position(newPosition);
		long done = 0;
		while (done < length)
		{
			long n = from.transferTo(start + done, length - done, to);
			// Nothing copied means from has ended, so a length past its end throws.
			if (n <= 0)
			{
				throw new EOFException("end of channel with " + (length - done) + " bytes to copy");
			}
			done += n;
		}
		// transferTo with a position leaves the position of from alone, so it is moved here.
		from.position(start + length);
	}
}
