package com.renrevia.util.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * Byte array output stream.
 */

public class IQByteArrayOutputStream
  extends ByteArrayOutputStream
{
  static {
    // Holds only a revision string; it has no effect on the stream.
    String __rcs_id = "$Id: IQByteArrayOutputStream.java 42649 2012-06-18 16:26:55Z dev@scm.example $";
  }

  /**
   * @see java.io.ByteArrayOutputStream#ByteArrayOutputStream()
   */
  public IQByteArrayOutputStream()
  {
    // 32 bytes is also the starting capacity of the plain ByteArrayOutputStream.
    this(32);
  }

  /**
   * @see java.io.ByteArrayOutputStream#ByteArrayOutputStream(int)
   */
  public IQByteArrayOutputStream(int size)
  {
    super(size);
  }

  /**
   * @see java.io.ByteArrayOutputStream#write(int)
   */
  public synchronized void write(int i)
  {
    // Each write is synchronized on this stream, the same monitor the range writers below use.
    super.write(i);
  }

  /**
   * @see java.io.ByteArrayOutputStream#write(byte[], int, int)
   */
  public synchronized void write(byte[] b, int off, int len)
  {
    super.write(b,off,len);
  }

  /**
   * Return a pointer to the backing stream array.
   */
  public synchronized byte[] array()
  {
    // This is the live backing array, not a copy. Its length can exceed size(), and growth
    // replaces it, so an earlier reference goes stale.
    return buf;
  }

  /**
   * Write the given range of the backing array using the given output stream.
   */
  public synchronized void writeTo(OutputStream out,
                                   int start, int length)
                  throws IOException
  {
    // The range refers to the backing array, so callers keep start + length within size() to avoid
    // writing unused capacity.
    out.write(buf, start, length);
  }

  /**
   * Write the given range of the backing array using the given writable
   * byte channel.
   */
  public synchronized void writeTo(WritableByteChannel channel,
                                   int offset, int length)
                  throws IOException
  {
    // Wraps the array without copying. A single write call is made, and its return value is
    // ignored.
    ByteBuffer bb = ByteBuffer.wrap(buf, offset, length);
    channel.write(bb);
  }
}
