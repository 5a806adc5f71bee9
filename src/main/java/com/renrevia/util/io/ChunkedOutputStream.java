package com.renrevia.util.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * ChunkedOutputStream writes data to the underlying stream in chunks, to be
 * read back by a ChunkedInputStream. The stream starts with the chunk size.
 * Bytes are buffered until the chunk size is reached, then the chunk is
 * written to the stream preceded by its length. On close, any leftover bytes
 * are written as a final chunk, followed by -1 and, unless the end marker
 * is -1, the end marker.
 * @see ChunkedInputStream
 * @see PositionedChunkedInputStream
 */
public class ChunkedOutputStream extends FilterOutputStream
{
	/**
	 * The buffer holding the current chunk.
	 */
	protected byte[] buffer;
	/**
	 * The current position to write to with our buffer.
	 */
	protected int pos;
	/**
	 * The size of the chunks
	 */
	protected int chunkSize;
	/**
	 * A flag set if we are expected to close the underlying stream
	 */
	protected boolean closeStream;

	/**
	 * The ending marker type. Set to -1 for NONE.
	 */
	protected int endMarker;

	static
	{
		new String("$Id: ChunkedOutputStream.java 42649 2012-06-18 16:26:55Z builder@vendor.example $");
	}

	/**
	 * Create a new ChunkedOutputStream. This produces a ChunkedOutputStream
	 * which we DO NOT expect to close the underlying stream
	 * @param os  The underlying outputstream
	 * @param chunkSize The size of the chunks
	 * @param endMarker The marker in the stream that indicates we have reached the end of the chunks in the stream
	 * @exception IOException Underlying stream exceptions
	 */
	public ChunkedOutputStream(OutputStream os, int chunkSize, int endMarker) throws IOException
	{
		this(os, chunkSize, endMarker, false);
	}

	/**
	 * Create a new ChunkedOutputStream. This ChunkedOutputStream will
	 * build buffered requests of their chunk size, and encapsulate each
	 * of these buffers with the length of the chunk. 
	 * 
	 * This constructor allows the caller to specify the underlying stream as responsible
	 * for closing. If the closeStream parameter is passed as true, then the close()
	 * method of this ChunkedOutputStream will result in the close of the stream passed
	 * into the constructor.
	 * @param os  The underlying outputstream
	 * @param chunkSize The size of the chunks
	 * @param endMarker The marker in the stream that indicates we have reached the end of the chunks in the stream
	 * @param closeStream The flag to indicate we should close the underlying stream passed into the constructor
	 * @exception IOException Underlying stream exceptions
	 */
	public ChunkedOutputStream(OutputStream os, int chunkSize, int endMarker, boolean closeStream) throws IOException
	{
		// The chunk size goes to the stream before any chunk, so the reader can size its buffer
		// before the first length-prefixed chunk arrives.
		super(os);
		this.chunkSize = chunkSize;
		this.closeStream = closeStream;
		this.endMarker = endMarker;
		StreamUtils.writeInt(out, chunkSize);
		// The buffer holds exactly one chunk, so pos stays in 0..chunkSize and a chunk is written
		// out as soon as pos reaches chunkSize.
		buffer = new byte[chunkSize];
	}

	/**
	 * Writes the specified byte into the current chunk. The byte to be
	 * written is the eight low-order bits of the argument b. When the
	 * chunk is full it is written to the underlying stream.
	 *
	 * @param      b   the <code>byte</code>.
	 * @exception  IOException  if an I/O error occurs.
	 * @see        java.io.FilterOutputStream#out
	 */
	@Override
	public void write(int b) throws IOException
	{
		// Flushing as soon as the buffer fills means pos never equals chunkSize on entry, so this
		// index is always in range.
		buffer[pos++] = (byte) b;
		if (pos == chunkSize)
		{
			// We have reached the chunk size, write out the chunk and reset the pos to 0
			_write();
		}
	}

	/**
	 * Required for writing out the buffers
	 * @exception IOException
	 */
	protected void _write() throws IOException
	{
		// An empty buffer writes nothing, so the length prefix of a chunk is never 0 and close()
		// adds no empty chunk.
		if (pos != 0)
		{
			StreamUtils.writeInt(out, pos);
			out.write(buffer, 0, pos);
			pos = 0; // we have written the buffer out, reset the position
		}
	}

	/**
	 * Writes <code>length</code> bytes from the specified byte array 
	 * starting at offset <code>start</code> to this output stream,
	 * writing out every chunk that is completed and keeping any
	 * leftover bytes in the buffer.
	 *
	 * @param      input   the data.
	 * @param      start   the start offset in the data.
	 * @param      length  the number of bytes to write.
	 * @exception  IOException  if an I/O error occurs.
	 * @see        java.io.FilterOutputStream#write(int)
	 */
	@Override
	public void write(byte[] input, int start, int length) throws IOException
	{
		// Free room left in the current chunk; for example, chunkSize 16384 with pos 16000 leaves
		// 384.
		int available = chunkSize - pos;
		if (length >= available)
		{
			// This buffer is more than we can handle, finish out this chunk and write it
			StreamUtils.writeInt(out, chunkSize);
			// The buffered bytes plus the first "available" input bytes make exactly chunkSize
			// bytes, which matches the prefix written just above.
			out.write(buffer, 0, pos);
			pos = 0;

			// Complete the current chunk with the start of the input
			out.write(input, start, available);

			// Continuing the example, 40000 input bytes become 384 for the first chunk, then 39616
			// remain: two whole chunks of 16384 and 6848 kept in the buffer.
			length -= available;
			start += available;

			// Write out all whole chunks of the remaining input, keep any leftover in our buffer
			while (length >= chunkSize)
			{
				// Whole chunks go straight from the caller's array, with no copy through the
				// buffer.
				StreamUtils.writeInt(out, chunkSize);
				out.write(input, start, chunkSize);
				length -= chunkSize;
				start += chunkSize;
			}
			if (length > 0)
			{
				// The length is less than the chunk size. Copy the leftover data into our
				// buffer and reset the position for it to be written out on the next write.
				System.arraycopy(input, start, buffer, 0, length);
				// The leftover is always below chunkSize, so the buffer is never left full.
				pos = length;
			}
		}
		else
		{
			// The input is smaller than the space left in the chunk. Copy it into the buffer
			// and write the chunk out if it is now full.
			System.arraycopy(input, start, buffer, pos, length);
			// Here length is below the free room, so pos can reach chunkSize at most.
			pos += length;
			if (pos == chunkSize)
			{
				// We have exactly filled up the buffer, lets write it to the stream
				_write();
			}
		}
	}

	/**
	 * Writes out any buffered bytes, the end of stream mark and, if set,
	 * the end marker. The underlying stream is closed only if this stream
	 * was created with closeStream set.
	 *
	 * @exception  IOException  if an I/O error occurs.
	 * @see        java.io.FilterOutputStream#out
	 */
	@Override
	public void close() throws IOException
	{
		// Bytes still buffered must be written as the last chunk before the -1 mark, or the reader
		// would lose them.
		_write();
		// Write -1 to the stream to mark the end of the stream
		StreamUtils.writeInt(out, -1);
		// An end marker of -1 means none, so it is not written a second time.
		if (endMarker != -1)
		{
			StreamUtils.writeInt(out, endMarker);
		}
		// The underlying stream stays open unless closeStream was set, so the caller can keep
		// writing to it.
		if (closeStream)
		{
			super.close();
		}
	}

	/**
	 * Get the underlying stream
	 */
	public OutputStream getStream()
	{
		// Writing here directly bypasses the chunk framing.
		return out;
	}
}
