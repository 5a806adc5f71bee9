package com.renrevia.util.io;

import com.renrevia.infra.Execution;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * CompressedTransferFile is a special TransferFile which compresses the 
 * data during its transfer. CompressedTransferFiles will inherit from
 * TransferFiles, overriding the reading and writing of the data.
 */
public class CompressedTransferFile extends TransferFile
{
   private static final long serialVersionUID = 8100L; 
   
	// The max chunk size
	protected static final int MAX_CHUNK_SIZE = 16384;
	
	/**
	 * This field is transient, so after deserialization it falls back to BEST_SPEED rather than
	 * the level given to the constructor.
	 */
	protected transient int compressionLevel = Deflater.BEST_SPEED;

	static
	{
		new String("$Id: CompressedTransferFile.java 42649 2012-06-18 16:26:55Z builder@vendor.example $");
	}
	
	/**
	 * Create a CompressedTransferFile
	 * @param file The file
	 * @param relativePath The relative path
	 */
	public CompressedTransferFile(File file, String relativePath)
	{
		super(file, relativePath);
	}

	/**
	 * Create a CompressedTransferFile
	 * @param file The file
	 * @param relativePath The relative path
	 * @param compressionLevel The deflater compression level
	 */
	public CompressedTransferFile(File file, String relativePath, int compressionLevel)
	{
		super(file, relativePath);
		this.compressionLevel = compressionLevel;
	}

	/**
	 * Build the InputStream for this file. Use a ChunkedInputStream
	 * @param ois The ObjectInputStream
	 * @param endMarker The object to look for in the stream which identifies the end of
	 * the stream
	 * @return The stream for reading the data in this TransferFile
	 * @exception IOException Underlying stream problems
	 */
	@Override
	public InputStream buildTransferInputStream(ObjectInputStream ois, int endMarker) throws IOException
	{
		// The reader has to match the chunk framing written by ChunkedOutputStream in
		// writeTransferData.
		return new ChunkedInputStream(ois, endMarker);
	}

	/**
	 * Build a special InputStream for reading data from another client. The stream returned
	 * contains helper methods for restarting a file transfer.
	 * @param ois The stream used to read from the other client
	 * @param endMarker The object used to identify the end of the stream
	 * @return The Restart InputStream which allows clients to restart reading
	 * @exception IOException Underlying IO issues
	 */
	@Override
	public PositionedInputStream buildRestartTransferInputStream(ObjectInputStream ois, int endMarker) throws IOException
	{
		// The restart offset is read first because writeRestartTransferData writes it before any
		// chunks; both sides must keep this order.
		long restartPos = ois.readLong();
		return new PositionedChunkedInputStream(ois, restartPos, endMarker);
	}

	/**
	 * Write the contents of this file into the ObjectOutputStream
	 * @param is The locally opened inputstream for the file data
	 * @param oos The output stream to write into
	 * @param buf The buffer to use
	 * @param endMarker The object used to identify the end of the stream
	 * @return How much data was read from the file
	 * @exception IOException Underlying IO issues
	 */
	@Override
	public long writeTransferData(InputStream is, ObjectOutputStream oos, byte[] buf, int endMarker) throws IOException
	{
		// Each transfer gets a new chunked stream; writeData closes it, which writes the end mark
		// but leaves oos open.
		return writeData(is, new ChunkedOutputStream(oos, MAX_CHUNK_SIZE, endMarker), buf);
	}

	/**
	 * Write data out to the other server side with the ability to restart a
	 * file in the middle. Receiving side can request the file not start at 0
	 * but some arbitrary place, specified by the other side then the request
	 * was made to get the file's data.
	 * @param is The locally opened inputstream for the file data
	 * @param oos The connection made to the other side
	 * @param buf The buffer
	 * @param endMarker The marker for where this stream ends
	 * @param restartPos The position to restart sending the data
	 * @param length The length of the data to send
	 * @return How much data was sent
	 * @exception IOException Underlying IO issues
	 */
	@Override
	public long writeRestartTransferData(InputStream is, ObjectOutputStream oos, byte[] buf, int endMarker, long restartPos, long length) throws IOException
	{
		// Write the number of bytes we are going to skip
		oos.writeLong(restartPos);

		// The restart offset is sent, but the input is not skipped here; the caller has to
		// position "is" itself.
		return writeData(is, new ChunkedOutputStream(oos, MAX_CHUNK_SIZE, endMarker), buf);
	}

	/**
	 * Write paired reads and writes to the given streams - buf is used
	 * as the temporary store for the contents. If the InputStream is a
	 * PositionedInputStream, the caller should correctly, prior to calling
	 * this method, place the InputStream into the correct position. This
	 * method does NOT check the position of the InputStream - only
	 * reads from the InputStream as it is currently positioned.
	 * The data is deflated before it is written and the OutputStream is closed.
	 */
	@Override
	protected long writeData(InputStream is, OutputStream os, byte[] buf) throws IOException
	{
		// Now write the file itself out
		long rc = 0;
		int len = -1;
		// Make the assumption that the deflated file needs no bigger buffers than the original data
		byte[] outBuffer = new byte[buf.length];
		int outLength = -1;
		long outTotal = 0;
		// A new Deflater per call; end() in the finally frees its native memory even when a write
		// fails.
		Deflater deflater = new Deflater(compressionLevel);
		try
		{
			// A 0-byte read ends the loop just like end of stream.
			while ((len = is.read(buf, 0, buf.length)) > 0)
			{
				deflater.setInput(buf, 0, len);
				// Output is drained until deflate returns 0, so the deflater has taken all of this
				// input before the next setInput replaces it.
				if (deflater.needsInput() == false) // the deflater has input to process
				{
				   while ((outLength = deflater.deflate(outBuffer, 0, outBuffer.length)) > 0)
				   {
					   os.write(outBuffer, 0, outLength);
					   outTotal += outLength;
				   }
				}
				// rc counts the uncompressed bytes read from the file, not the bytes sent.
				rc += len;
			}
			// Everything from the input steam has been read and deflated. IMPORTANT! This does not
			// mean it has all been written into the OutputStream yet. Continue deflating and writing
			// until done.
			deflater.finish();
			// After finish(), deflate keeps returning data until all of it is written; stopping
			// early would cut off the compressed stream.
			while ((outLength = deflater.deflate(outBuffer, 0, outBuffer.length)) > 0)
			{
			   os.write(outBuffer, 0, outLength);
			   outTotal += outLength;
			}
			// Closing the chunked stream writes the last chunk and the end mark.
			os.close();
		 	// The ratio uses integer division, so 10000 bytes compressed to 3000 logs 3; an empty
		 	// output logs 0 instead of dividing by zero.
		 	Execution.context().log().event(4, "FILE_TRANSFER_COMPRESSION_RATIO", new Object[] {FileUtils.normalizePath(file.getPath()), new Long(rc), new Long(outTotal), (outTotal != 0) ? new Long(rc / outTotal) : new Long(0)});
		}
		finally
		{
			deflater.end();
		}
		return rc;
	}
	
	/**
	 * Read compressed data from the InputStream, inflate it and write it
	 * to the OutputStream - buf is used as the temporary store for the
	 * compressed contents.
	 * @return The number of inflated bytes written
	 */
	@Override
	protected long readData(InputStream is, OutputStream os, byte[] buf) throws IOException
	{
		long rc = 0;
		int len = -1;
		// Make the assumption that the inflated data fits in buffers the size of the compressed data
		byte[] outBuffer = new byte[buf.length];
		int outLength = -1;
		long inTotal = 0;
		// end() in the finally frees the Inflater's native memory on every path, including
		// DataFormatException.
		Inflater inflater = new Inflater();
		try
		{
			// Reading goes on until -1; a 0-byte read is passed to setInput and adds nothing.
			while ((len = is.read(buf, 0, buf.length)) >= 0)
			{
				inflater.setInput(buf, 0, len);
				if (inflater.needsInput() == false) // the inflater has input to process
				{ 
				  // Inflating until it returns 0 uses up this input before the next setInput
				  // replaces it.
				  while ((outLength = inflater.inflate(outBuffer, 0, outBuffer.length)) > 0)
				  {
					  os.write(outBuffer, 0, outLength);
					  rc += outLength;
				  }
				}
				// inTotal counts compressed bytes and rc counts inflated bytes; the logged ratio
				// is rc / inTotal in integer division.
				inTotal += len;
			}
			// Everything from the input steam has been read and inflated. IMPORTANT! This does not
			// mean it has all been written into the OutputStream yet. Continue inflating and writing
			// until done.
			while ((outLength = inflater.inflate(outBuffer, 0, outBuffer.length)) > 0)
			{
			   os.write(outBuffer, 0, outLength);
				rc += outLength;
			}
		 	Execution.context().log().event(4, "FILE_TRANSFER_COMPRESSION_RATIO", new Object[] {FileUtils.normalizePath(file.getPath()), new Long(rc), new Long(inTotal), (inTotal != 0) ? new Long(rc / inTotal) : new Long(0)});
		}
		catch (DataFormatException ex)
		{
			IOException ioex = new IOException("Compresssed read errror:");
			// The DataFormatException is kept as the cause so callers that only handle IOException
			// still see what failed.
			ioex.initCause(ex);
			throw ioex;
		}
		finally
		{
			inflater.end();
		}
		return rc;
	}
}
