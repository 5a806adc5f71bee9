package com.renrevia.util.io;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Generalized utilities for ease in I/O.
 */

public class IOUtils
{

  static {
    // Holds only a revision string; it has no effect on the I/O.
    String __rcs_id = "$Id: IOUtils.java 42649 2012-06-18 16:26:55Z dev@scm.example $";
  }

  /**
   * Write out a string as an array of char elements prefaced by substring
   * length as an int.  The int value is the number of characters,
   * and -1 is written if the string is null.
   *
   * @see #readStringFromChars(ObjectInput)
   */
  public static final void writeStringAsChars(ObjectOutput out, String s)
                   throws IOException
  {
    // writeChars writes two bytes per char, high byte first, so the readers below decode the bytes
    // as UTF-16BE.
    if (s != null) {
      out.writeInt(s.length());
      out.writeChars(s);
    }
    else {
      // -1 marks null, so readers tell it apart from the empty string, which is written as 0.
      out.writeInt(-1);
    }
  }

  /**
   * Read a string as written by <code>writeStringAsChars()</code>.
   *
   * @see #writeStringAsChars(ObjectOutput, String)
   */
  public static final String readStringFromChars(ObjectInput in)
                             throws IOException
  {
    int stringLength = in.readInt();
    String s = null;

    // Any negative length returns null.
    if (stringLength >= 0) {
      byte[] sBytes = new byte[4096];
      StringBuffer sb = new StringBuffer(stringLength);

      // Two bytes per char. For example, 3 chars means 6 bytes to read.
      int expectedStringBufferSize = stringLength * 2;
      int start = 0;

      while (expectedStringBufferSize > 0) {
        int readCount;
        if (expectedStringBufferSize > sBytes.length) {
          // The buffer length of 4096 is even, so a full buffer never splits a char.
          readCount = in.read(sBytes, start, sBytes.length - start);
        }
        else {
          readCount = in.read(sBytes, start, expectedStringBufferSize - start);
        }

        // adjust to account for non-aligned reads
        int startModulus = (start + readCount) % 2;
        int finishPoint = (readCount - startModulus) + start;

        if (finishPoint > 0) {
          for (int i = 0; i < finishPoint; i += 2) {
            sb.append((char) (((sBytes[i] & 0xff) << 8) | (sBytes[i + 1] & 0xff)));
          }

          // If the read ended on a non-aligned byte, carry that byte over
          // to the beginning of the buffer.
          if (startModulus != 0) {
            // The leftover odd byte is the high half of the next char; the next read fills index 1
            // with its low half.
            sBytes[0] = sBytes[finishPoint];
          }

          expectedStringBufferSize -= finishPoint;
        }
        // A carried byte makes the next read start at index 1, so the pair is decoded whole.
        start = startModulus;
      }
      s = sb.toString();
      sb = null;
      sBytes = null;
    }
    return s;
  }

  /**
   * Write out a string as an array of char elements prefaced by substring
   * length as an int.  The int value is the number of characters,
   * and -1 is written if the string is null.
   *
   * @see #_read(ObjectInput, byte[], StringBuffer)
   */
  public static final void _write(ObjectOutput out, String s)
                   throws IOException
  {
    // This is the same wire format as writeStringAsChars, so either reader accepts its output.
    if (s != null) {
      out.writeInt(s.length());
      out.writeChars(s);
    }
    else {
      out.writeInt(-1);
    }
  }

  /**
   * Method which builds the string which the given stream positioned
   * at the start of the string to read.
   *
   * @return   the string read or null if no string was written out
   * @see #_write(ObjectOutput, String)
   */
  public static final String _read(ObjectInput in, byte[] buffer, StringBuffer sb)
                             throws IOException
  {
    // Unlike readStringFromChars, the caller supplies the byte buffer and StringBuffer, so they
    // can be reused across calls; sb is cleared first.
    int originalStringLength = in.readInt();
    String s = null;

    if (originalStringLength >= 0) {
      sb.delete(0, Integer.MAX_VALUE);
      sb.ensureCapacity(originalStringLength);

      // The byte count and the odd-byte carry work as in readStringFromChars, for example 3 chars
      // means 6 bytes.
      int expectedStringBufferSize = originalStringLength * 2;
      int readCount = 0;
      int start = 0;

      while (expectedStringBufferSize > 0) {
        if (expectedStringBufferSize > buffer.length) {
          readCount = in.read(buffer, start, buffer.length - start);
        }
        else {
          readCount = in.read(buffer, start, expectedStringBufferSize - start);
        }

        // adjust to account for non-aligned reads
        int startModulus = (start + readCount) % 2;
        int finishPoint = (readCount - startModulus) + start;

        if (finishPoint > 0) {
          // Each two bytes form one char, appended as is; s is set to the full result after the loop.
          for (int i = 0; i < finishPoint; i += 2) {
            sb.append((char) (((buffer[i] & 0xff) << 8) | (buffer[i + 1] & 0xff)));
          }

          // If the read ended on a non-aligned byte, carry that byte over
          // to the beginning of the buffer.
          if (startModulus != 0) {
            buffer[0] = buffer[finishPoint];
          }

          expectedStringBufferSize -= finishPoint;
        }
        start = startModulus;
      }
      // A negative length skips this block, so null is returned.
      s = sb.toString();
    }

    return s;
  }
}
