/*
 * Base for both ends of the socket protocol, sharing the object streams, a copy buffer and the
 * target service that subclasses set up. Each message starts with an int operation code. A
 * requester calls getFileTransferInputStream to send a file request and wait for a start code,
 * while the other end's handleFileRequest or handleFileRestartRequest streams the file and closes
 * it with the matching end code. A restart resumes a partial transfer after checking the CRC32 of
 * the bytes the receiver already holds. Operation logging is on only when the debugSocketTransport
 * system property is true.
 */
package com.renrevia.infra.trnsp.socket2;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.infra.trnsp.DirectoryAwareService;
import com.renrevia.infra.trnsp.FileStreamingHandler;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.Log;
import com.renrevia.util.io.FileTransferWrapper;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.io.PositionedInputStream;
import com.renrevia.util.io.TransferObjectInputStream;
import com.renrevia.util.io.TransferObjectOutputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.zip.CRC32;

abstract class SocketHandler implements ISocketLogConstants, FileStreamingHandler
{
  static final private String RCSID = "$Id: SocketHandler.java 42649 2012-06-18 16:26:55Z dev.user@company.example $";
  /**
   * The US-ASCII byte forms of these strings are built in the static block below.
   */
  protected static final String HANDSHAKE_REQUEST_STRING = "__IQ_SOCKET_REQUEST__";
  protected static final byte[] HANDSHAKE_REQUEST;
  protected static final String HANDSHAKE_RESPONSE_STRING = "__IQ_SOCKET_RESPONSE__";
  protected static final byte[] HANDSHAKE_RESPONSE;

  /**
   * Operation codes written as one int ahead of each message; the receiver compares the int it
   * reads against these, so both ends must use the same values.
   */
  protected static final int OP_REQUEST = -794703717;

  protected static final int OP_RESPONSE = -1464533503;

  protected static final int OP_FILE_REQUEST = 534266494;

  protected static final int OP_FILE_START = -212423111;

  protected static final int OP_FILE_END = -1690686412;

  protected static final int OP_FILE_RESTART_REQUEST = 257578733;

  protected static final int OP_FILE_RESTART_START = -921782388;

  protected static final int OP_FILE_RESTART_END = 867822320;

  protected static final int OP_SHUTDOWN = 2017455119;

  protected static final int OP_CLOSE = 1224606643;
  /**
   * ops and opNames are parallel arrays read by formatOperation, so a new code needs an entry at
   * the same position in both.
   */
  protected static final int[] ops = { OP_REQUEST, OP_RESPONSE, OP_FILE_REQUEST, OP_FILE_START, OP_FILE_END, OP_FILE_RESTART_REQUEST, OP_FILE_RESTART_START, OP_FILE_RESTART_END, OP_SHUTDOWN, OP_CLOSE };

  protected static final String[] opNames = { "OP_REQUEST", "OP_RESPONSE", "OP_FILE_REQUEST", "OP_FILE_START", "OP_FILE_END", "OP_FILE_RESTART_REQUEST", "OP_FILE_RESTART_START", "OP_FILE_RESTART_END", "OP_SHUTDOWN", "OP_CLOSE" };

  protected TransferObjectOutputStream oos = null;

  protected TransferObjectInputStream ois = null;

  /**
   * Copy buffer for file streaming; handleFileRestartRequest sizes its reads by buf.length, so it
   * must be set before a request is handled.
   */
  protected byte[] buf = null;

  /**
   * getServiceDataFile treats this as a DirectoryAwareService when it is one.
   */
  protected Object service = null;

  protected Log log = null;

  /**
   * US-ASCII is a charset every Java platform must support, so these handlers are not expected to
   * run; getBytes(String) still declares the checked exception.
   */
  static
  {
    try
    {
      HANDSHAKE_REQUEST = "__IQ_SOCKET_REQUEST__".getBytes("US-ASCII");
    }
    catch (UnsupportedEncodingException ex)
    {
      throw new RenreviaRuntimeException(ex);
    }
    try
    {
      HANDSHAKE_RESPONSE = "__IQ_SOCKET_RESPONSE__".getBytes("US-ASCII");
    }
    catch (UnsupportedEncodingException ex)
    {
      throw new RenreviaRuntimeException(ex);
    }
  }

  protected SocketHandler()
  {
    try
    {
      // Boolean.getBoolean reads a system property; if a security manager blocks that read, log
      // stays null and operation logging stays off.
      if (Boolean.getBoolean("debugSocketTransport"))
      {
        this.log = Execution.context().log();
      }
    }
    catch (SecurityException ex)
    {
    }
  }

  /**
   * Builds a lookup key from a method name and its parameter class names, e.g.
   * "send:java.lang.String:int" for send(String, int); methods that differ only in return type get
   * the same key.
   */
  public static final String getSignature(Method m)
  {
    StringBuffer sb = new StringBuffer();
    sb.append(m.getName());
    Class[] params = m.getParameterTypes();

    for (int i = 0; i < params.length; i++)
    {
      sb.append(":");
      sb.append(params[i].getName());
    }

    return sb.toString();
  }

  /**
   * Requester side of a plain transfer: sends OP_FILE_REQUEST and the index, then flushes so the
   * peer sees the request. It requires OP_FILE_START before returning a stream built to read file
   * data from ois up to OP_FILE_END.
   */
  public InputStream getFileTransferInputStream(int idx) throws TransportException
  {
    if (this.oos == null)
    {
      throw new SocketException("No ObjectOutputStream available.");
    }
    if (this.ois == null)
    {
      throw new SocketException("No ObjectInputStream available.");
    }
    try
    {
      FileTransferWrapper ftw = this.ois.getTransferWrapper(idx);
      writeOperation(OP_FILE_REQUEST, ftw);
      this.oos.writeInt(idx);
      this.oos.flush();
      int op = readOperation();
      // Any other reply code means the two ends are out of step; its hex form goes into the
      // exception arguments.
      if (op != OP_FILE_START)
        throw new SocketException("BAD_OPERATION", new Object[] { Integer.toHexString(op) });
      return ftw.buildTransferInputStream(this.ois, OP_FILE_END); } 
    catch (IOException ex) { throw new SocketException(ex); }
  }

  /**
   * Serving side of a plain transfer, called once OP_FILE_REQUEST has been read: it reads the
   * index, opens the local file through oos, announces OP_FILE_START, writes the data with
   * OP_FILE_END as terminator, and logs the byte count and elapsed milliseconds.
   */
  protected void handleFileRequest()
    throws SocketException
  {
    BufferedInputStream fis = null;
    FileTransferWrapper ftw = null;
    try
    {
      int idx = this.ois.readInt();
      ftw = this.oos.getTransferWrapper(idx);
      Execution.context().log().event(4, "SOCKET_HANDLE_FILE_REQUEST", FileUtils.normalizePath(ftw.getRelativePath()));
      long currentTime = System.currentTimeMillis();
      long size = 0L;

      fis = new BufferedInputStream(this.oos.getFileTransferInputStream(idx), 8192);
      writeOperation(OP_FILE_START, ftw);
      // Flushing after the start code lets the requester, waiting in readOperation, see it before
      // the file data begins.
      this.oos.flush();

      size = ftw.writeTransferData(fis, this.oos, this.buf, OP_FILE_END);

      this.oos.flush();

      Execution.context()
        .log().event(4, "FILE_TRANSFER_THROUGH_PUT", new Object[] { FileUtils.normalizePath(ftw.getRelativePath()), 
        new Long(size), new Long(System.currentTimeMillis() - currentTime) });
    }
    catch (IOException ex) {
      // ftw is still null if reading the index or looking up the wrapper failed, so the message
      // argument can be null.
      throw new SocketException("STREAMING_TRANSFER_ERROR", new Object[] { ftw }, ex); } finally {
      if (fis != null)
        try
        {
          fis.close();
        }
        catch (IOException ex)
        {
        }
    }
  }

  /**
   * Restart variant: besides the index it sends how many bytes the receiver already holds and
   * their CRC32, expects OP_FILE_RESTART_START, and returns a stream that ends at
   * OP_FILE_RESTART_END.
   */
  public PositionedInputStream getFileTransferInputStream(int idx, long restartLength, long crc)
    throws TransportException
  {
    if (this.oos == null)
    {
      throw new SocketException("No ObjectOutputStream available.");
    }
    if (this.ois == null)
    {
      throw new SocketException("No ObjectInputStream available.");
    }
    try
    {
      FileTransferWrapper ftw = this.ois.getTransferWrapper(idx);
      writeOperation(OP_FILE_RESTART_REQUEST, ftw);
      this.oos.writeInt(idx);
      this.oos.writeLong(restartLength);
      this.oos.writeLong(crc);
      this.oos.flush();
      int op = readOperation();
      if (op != OP_FILE_RESTART_START)
        throw new SocketException("BAD_OPERATION", new Object[] { Integer.toHexString(op) });
      return ftw.buildRestartTransferInputStream(this.ois, OP_FILE_RESTART_END); } 
    catch (IOException ex) { throw new SocketException(ex); }
  }

  /**
   * Reads index, restart length and CRC in the order the restart getFileTransferInputStream writes
   * them; reordering either side puts the stream out of step.
   */
  protected void handleFileRestartRequest()
    throws SocketException
  {
    BufferedInputStream bis = null;
    FileTransferWrapper ftw = null;
    try
    {
      int idx = this.ois.readInt();
      long restartLength = this.ois.readLong();
      long restartCrc = this.ois.readLong();

      ftw = this.oos.getTransferWrapper(idx);

      int count = -1;
      long length = this.oos.getFileTransferLength(idx);
      long currentTime = System.currentTimeMillis();
      Execution.context().log().event(4, "SOCKET_HANDLE_FILE_RESTART_REQUEST", ftw.getRelativePath(), new Long(length));

      bis = new BufferedInputStream(this.oos.getFileTransferInputStream(idx), 8192);

      // A restart is honoured only when the local file is at least as long as the receiver's part
      // and the CRC32 of its first restartLength bytes matches; otherwise restartLength becomes 0
      // and the whole file is sent.
      if (length >= restartLength)
      {
        // checksum the part the receiver already has, to verify it before resuming
        CRC32 crc32 = new CRC32();
        // Each pass reads at most the remaining count, so the checksum covers exactly
        // restartLength bytes; e.g. 20000 with an 8192-byte buffer reads 8192, 8192, then 3616. A
        // read of -1 ends the loop early.
        for (long remaining = restartLength; (remaining > 0L) && ((count = bis.read(this.buf, 0, (int)(remaining > this.buf.length ? this.buf.length : remaining))) >= 0); remaining -= count)
        {
          crc32.update(this.buf, 0, count);
        }

        long crc = crc32.getValue();
        if (crc != restartCrc)
        {
          bis.close();
          // The checksum pass has consumed bytes, so the file is reopened from the start for the
          // full resend.
          bis = new BufferedInputStream(this.oos.getFileTransferInputStream(idx), 8192);

          restartLength = 0L;
          Execution.context().log().event(LOG_EVENT, "FILE_TRANSFER_RESTART_CHECKSUM_ERROR", new Object[] { this.oos.getTransferWrapper(idx).getRelativePath(), 
            new Long(crc), new Long(restartCrc) });

          Execution.context().log().rundown();
        }
        else
        {
          // length now counts only the bytes still to send; e.g. a 50000-byte file with 20000
          // already held sends 30000, continuing where the checksum loop stopped.
          length -= restartLength;
          Execution.context().log().event(LOG_INFORMATION, "FILE_TRANSFER_RESTART", new Object[] { this.oos.getTransferWrapper(idx).getRelativePath(), 
            new Long(restartLength), new Long(length) });

          Execution.context().log().rundown();
        }
      }
      else
      {
        restartLength = 0L;
        Execution.context().log().event(LOG_EVENT, "FILE_TRANSFER_RESTART_SIZE_ERROR", new Object[] { this.oos.getTransferWrapper(idx).getRelativePath(), 
          new Long(length), new Long(restartLength) });

        Execution.context().log().rundown();
      }

      writeOperation(OP_FILE_RESTART_START, ftw);
      this.oos.flush();
      
      ftw.writeRestartTransferData(bis, this.oos, this.buf, OP_FILE_RESTART_END, restartLength, length);

      this.oos.flush();

      Execution.context()
        .log().event(4, "FILE_TRANSFER_THROUGH_PUT", new Object[] { FileUtils.normalizePath(ftw.getRelativePath()), 
        new Long(length), new Long(System.currentTimeMillis() - currentTime) });
    }
    catch (IOException ex) {
      throw new SocketException("STREAMING_TRANSFER_ERROR", new Object[] { ftw }, ex); } finally {
      if (bis != null)
        try
        {
          bis.close();
        }
        catch (IOException ex)
        {
        }
    }
  }
  /**
   * Picks where an incoming file is stored: the service's own data file when it is a
   * DirectoryAwareService, otherwise a temp file. If that lookup throws IOException, a temp file
   * is tried instead, and only when that also fails is a runtime exception raised that names the
   * path.
   */
  public File getServiceDataFile(String relativePath) {
    File rc = null;
    try
    {
      if ((this.service != null) && ((this.service instanceof DirectoryAwareService)))
      {
        rc = ((DirectoryAwareService)this.service).getDataFile(relativePath);

      }
      else
      {
        rc = Execution.context().createTempFile();
      }

    }
    catch (IOException ex)
    {
      ex.printStackTrace();
      try
      {
        rc = Execution.context().createTempFile();
      }
      catch (IOException ex2)
      {
        ex2.initCause(ex);
        throw new RenreviaRuntimeException("UNABLE_TO_CREATE_TRANSFER_FILE", new Object[] { relativePath }, ex2);
      }
    }

    return rc;
  }

  /**
   * Drops the stream, buffer and service references without closing the streams.
   */
  protected void clear()
  {
    this.oos = null;
    this.ois = null;
    this.buf = null;
    this.service = null;
  }

  /**
   * Both writeOperation forms write only the code; the caller flushes when the peer must see it.
   */
  protected void writeOperation(int op, FileTransferWrapper ftw)
    throws IOException
  {
    this.oos.writeInt(op);

    if (this.log != null)
    {
      this.log.event(4, "SOCKET_TRANSPORT_WRITE_OPERATION_FTW", formatOperation(op), ftw.getAbsolutePath());
    }
  }

  protected void writeOperation(int op) throws IOException
  {
    this.oos.writeInt(op);

    if (this.log != null)
    {
      this.log.event(4, "SOCKET_TRANSPORT_WRITE_OPERATION", formatOperation(op));
    }
  }

  protected int readOperation() throws IOException
  {
    int rc = this.ois.readInt();

    if (this.log != null)
    {
      this.log.event(4, "SOCKET_TRANSPORT_READ_OPERATION", formatOperation(rc));
    }

    return rc;
  }

  /**
   * Unknown codes still show their hex value, e.g. 255 gives "UNKNOWN (ff)".
   */
  protected String formatOperation(int op)
  {
    for (int i = 0; i < ops.length; i++)
    {
      if (ops[i] == op)
      {
        return opNames[i] + " (" + Integer.toHexString(op) + ")";
      }
    }

    return "UNKNOWN (" + Integer.toHexString(op) + ")";
  }
}
