package com.renrevia.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class sets the length which may be read from the given stream.
 * When the length is reached, the end marker is checked to insure that
 * framing is still appropriate.  Any overflow will be eaten quietly.
 * Most likely this will be used for reading files from streams.
 */

public class LengthBoundFilterInputStream
  extends FilterInputStream
{
  static {
    String __rcs_id = "$Id: LengthBoundFilterInputStream.java 42649 2012-06-18 16:26:55Z dev@scm.example $";
  }

  /**
   * The number of bytes remaining for this filter stream to return.
   */
  protected long remaining;

  /**
   * Check for end marker; 1 is int, 2 is byte
   */
  protected int checkForEndMarker = 0;

  /**
   * endMarkerInt
   */
  protected int endMarkerInt;

  /**
   * endMarkerByte
   */
  protected int endMarkerByte;

  /**
   * closeStream, True if close() should also close the underlying
   *              stream, else false.
   */
  protected boolean closeStream;

  /**
   * Convenience constructor which sets the length of the stream to bind and
   * adds allowance for reading file marker.
   * <p>
   * NOTE: The specified end marker will be validated at the end
   * of the file, any discrepancy us thrown as an IOException.
   * </p>
   *
   * @param   is  The InputStream to use.
   * @param   length  The number of bytes this filter instance may return.
   * @param   endMarker  A marker to check for the end of a block of bytes.
   */
  public LengthBoundFilterInputStream(InputStream is, long length, int endMarker)
    throws IOException
  {
    // An int marker is checked as four bytes read high byte first, after length bytes.
    this(is, length, endMarker, false);
  }
  /**
   * Convenience constructor which sets the length of the stream to bind and
   * adds allowance for reading file marker.
   * <p>
   * NOTE: The specified end marker will be validated at the end
   * of the file, any discrepancy us thrown as an IOException.
   * </p>
   *
   * @param   is  The InputStream to use.
   * @param   length  The number of bytes this filter instance may return.
   * @param   endMarker  A marker to check for the end of a block of bytes.
   * @param   closeStream  True if close() should also close the underlying
   *                       stream, else false.
   */
  public LengthBoundFilterInputStream(InputStream is, long length, int endMarker, boolean closeStream)
    throws IOException
  {
    // A marker mode of 1 means an int marker.
    this(is, length);
    this.checkForEndMarker = 1;
    this.endMarkerInt = endMarker;
    this.closeStream = closeStream;
  }

  /**
   * Convenience constructor which sets the length of the stream to bind and
   * adds allowance for reading file marker.
   * <p>
   * NOTE: The specified end marker will be validated at the end
   * of the file, any discrepancy us thrown as an IOException.
   * </p>
   *
   * @param   is  The InputStream to use.
   * @param   length  The number of bytes this filter instance may return.
   * @param   endMarker  A marker to check for the end of a block of bytes.
   */
  public LengthBoundFilterInputStream(InputStream is, long length,
			  			byte endMarker)
    throws IOException
  {
  	// The byte overload is kept separate, so a byte marker reads only one byte.
  	this(is, length, endMarker, false);
  }

  /**
   * Convenience constructor which sets the length of the stream to bind and
   * adds allowance for reading file marker.
   * <p>
   * NOTE: The specified end marker will be validated at the end
   * of the file, any discrepancy us thrown as an IOException.
   * </p>
   *
   * @param   is  The InputStream to use.
   * @param   length  The number of bytes this filter instance may return.
   * @param   endMarker  A marker to check for the end of a block of bytes.
   * @param   closeStream  True if close() should also close the underlying
   *                       stream, else false.
   */
  public LengthBoundFilterInputStream(InputStream is, long length,
			  			byte endMarker, boolean closeStream)
    throws IOException
  {
    this(is, length);
    // A marker mode of 2 means a single-byte marker.
    this.checkForEndMarker = 2;
    // compare as unsigned, the way read() returns the byte
    this.endMarkerByte = endMarker & 0xFF;
    this.closeStream = closeStream;
  }

  /**
   * Constructor without an end marker which does not close the
   * underlying stream.
   */
  public LengthBoundFilterInputStream(InputStream is, long length)
    throws IOException
  {
    this(is, length, false);
  }

  /**
   * Constructor without an end marker.
   * @param   length  The number of bytes this filter instance may return.
   * @param   closeStream  True if close() should also close the underlying
   *                       stream, else false.
   */
  public LengthBoundFilterInputStream(InputStream is, long length,
                                      boolean closeStream)
    throws IOException
  {
    // Without a marker, checkForEndMarker stays 0 and reads just stop after length bytes.
    super(is);
    this.remaining = length;
    this.closeStream = closeStream;
  }

  /**
   * @return the next byte available, value translated to between 0 and 255,
   *         and -1 is returned at end of stream condition
   * @throws IOException on stream read error or if the end marker wrong byte
   */
  public int read() throws IOException
  {
    int rc;
    // remaining is decremented even when the underlying read returns -1.
    if (remaining > 0) {
      rc = super.read();
      remaining--;
      // The marker is read from the underlying stream as soon as the bound is hit, so the check
      // happens before the caller sees -1.
      if (remaining <= 0 && checkForEndMarker > 0) {
        checkForEndMarker();
      }
    }
    else {
      // Reaching the bound by another path still checks the marker once; after that the mode is 0.
      if (checkForEndMarker > 0) {
        checkForEndMarker();
      }
      rc = -1;
    }
    return rc;
  }

  /**
   * Reads at most the remaining number of bytes.
   *
   * @return  the number of bytes read, or -1 once the length bound
   *          is reached
   * @throws  IOException  if there is an error reading the stream or the
   *          end marker is wrong
   */
  public int read(byte[] buf, int start, int length)
           throws IOException
  {
    int rc;
    if (remaining > 0) {
      // The length is limited to remaining, so this stream never reads bytes beyond the bound,
      // apart from the marker.
      rc = super.read(buf, start, (int) Math.min(length, remaining));
      if (rc > 0) {
        remaining -= rc;
        if (remaining <= 0 && checkForEndMarker > 0) {
          checkForEndMarker();
        }
      }
    }
    else {
      if (checkForEndMarker > 0) {
        checkForEndMarker();
      }
      rc = -1;
    }
    return rc;
  }
  
  /**
   * Read and check end of file marker.
   */
  protected void checkForEndMarker()
    throws IOException
  {
    int marker = super.read();  //read the first byte
    int endMarker = endMarkerByte;
    // For an int marker the byte already read is the high byte, and the next three follow in
    // order, matching DataOutput.writeInt.
    if (checkForEndMarker == 1) { //if it really is an int
      endMarker = endMarkerInt;
      for (int i=1; i<4; i++)   //read the rest of the bytes
      {
        marker = marker << 8;
        marker |= super.read();
      }
    }
    // The mode is cleared before comparing, so a mismatch is thrown only once and later reads just
    // return -1.
    checkForEndMarker = 0;         //we checked for the marker, don't check for it again!
    //check for data integrity error...
    if (marker != endMarker)
    {
      throw new IOException("End of streamed file marker not found, " +
      		"found " + Integer.toHexString(marker) +
      		" expected "+Integer.toHexString(endMarker));
    }
  }
  
  /**
   * Close this stream, reading any remaining bytes before close. Only 
   * close the superclass stream if closeStream is true.
   *
   * @throws  IOException  If the superclass close method throws an exception
   */
  public void close() throws IOException
  {
    // Drains the bounded bytes, which also reads and checks the marker, leaving the underlying
    // stream positioned after this block.
    if (remaining > 0) {
      byte[] buf = new byte[8192];
      while (read(buf, 0, buf.length) >= 0) {}
    }
    // With closeStream false, the underlying stream stays open for whoever reads what follows.
    if (this.closeStream) {
      super.close();
    }
  }
}
