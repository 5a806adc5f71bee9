package com.renrevia.util.io;

import com.renrevia.infra.trnsp.TransportException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * This public interface defines methods needed by FileTransferOp
 * for performing its file transmission in a manner which allows for
 * recording of file names, file handles, and data on data files used
 * during transmission.
 * <p>
 * It is the responsibility of each FileTransferOp method to synchronize
 * use of the methods of this wrapper.  A wrapper should not do any
 * internal synchronization since this interface is such a base interface
 * and a given use of a instance may assume a serial, single-threaded,
 * mode of operation.
 * </p>
 * Another note, though we provide a method buildTransferInputStream() to
 * allow for applications to wrap the InputStream returned when sending
 * files, the downstream reader of this stream should take care with
 * the returned stream.  The sequence of action on the returned stream
 * should mimic that of the original stream as far as the server end of
 * events is concerned.
 */
public
interface FileTransferWrapper
  extends Serializable
{
  /**
   * @return the relative path in the RenreviaServer to which this
   *         FileTransferWrapper refers.
   */
  public String getRelativePath();

  /**
   * Set the base dir in the RenreviaServer which will act as the root
   * for locating where this FileTransferWrapper's
   * file will reside.  This method will call the server if appropriate
   * to effect the change.
   */
  public void setBaseDir(File baseDir)
    throws IOException;

  /**
   * @return the absolute file pointer referred to by this FileTransferWrapper.
   */
  public File getAbsoluteFile();

  /**
   * @return the absolute path as determined for the offloaded file.
   */
  public String getAbsolutePath();

  /**
   * Canonical path includes any path dereferencing.
   *
   * @return the canonical path as determined for the offloaded file.
   */
  public String getCanonicalPath()
    throws IOException;

  /**
   * @return an InputStream as appropriate from RenreviaServer.
   */
  public InputStream getInputStream()
    throws IOException, TransportException;

  /**
   * @return an OutputStream as appropriate from RenreviaServer.
   */
  public OutputStream getOutputStream()
    throws IOException;

  /**
   * Write to a disk location local to the RenreviaServer JVM with
   * a local name which satisfies certain security and unique name
   * constraints.
   *
   * @return the number of bytes written
   */
  public long writeToDisk()
    throws IOException, TransportException;

  /**
   * Write to a disk location local to the RenreviaServer JVM with
   * the specified local name.
   *
   * @return the number of bytes written
   */
  public long writeToDisk(File localFile)
    throws IOException, TransportException;

  /**
   * Method to write the file up to the server, through possible
   * wrapping of the output stream.  Stream is to a stream which feeds
   * into the input stream interface of the file decorator at the
   * server end.  This method should close the stream when done writing.
   */
  public long writeToStream(OutputStream outputStream)
    throws IOException, TransportException;

  /**
   * Write to a disk location local to the RenreviaServer JVM with
   * a local name which satisfies certain possible security and unique name
   * constraints.
   *
   * @return the number of bytes written
   */
  public long writeToDiskWithRestart()
    throws IOException, TransportException;

  /**
   * Write to a disk location local to the RenreviaServer JVM with
   * the specified local name.
   *
   * @return the number of bytes written
   */
  public long writeToDiskWithRestart(File localFile)
    throws IOException, TransportException;

  /**
   * @return the length of the offloaded file.
   */
  public long length();

  /**
   * Set the transfer id which is globally unique for this transfer
   * in the JVM.
   */
  public void setTransferId(int transferId);

  /**
   * @return the transfer id which is globally unique for this transfer
   *         in the JVM.
   */
  public int getTransferId();

  /**
   * Build possible wrappers for the input stream which will be returned
   * to the transfer operation call for a given FileTransferWrapper instance.
   *
   * @param  in  the object input stream from which the transferred data
   *         is read
   * @param  transferId  the numeric id of the file transfer for this
   *         operation invocation.
   * @return stream for the file transfer of this request
   */
  public
  InputStream
  buildTransferInputStream(ObjectInputStream in, int transferId)
    throws IOException;

  /**
   * Build the return value positioned InputStream which will be returned
   * to the transfer operation call for a given FileTransferWrapper instance.
   *
   * @param  in  the object input stream from which the transferred data
   *         is read
   * @param  transferId  the numeric id of the file transfer for this
   *         operation invocation, passed down by the code layer above.
   *         All event generation and logging should be annotated with this
   *         id.
   */
  public
  PositionedInputStream
  buildRestartTransferInputStream(ObjectInputStream in, int transferId)
    throws IOException;

  /**
   * Writes the transferring data for this target through the specified
   * output stream, possibly wrapping it in ways that is meaningful to
   * this target.
   *<p>
   * It is assumed that upon entry, the file pointer is set where necessary
   * and that we are ready to read and write data to the stream
   * based on the logic of this object (data and ancillary needed to
   * affect the I/O is contained within this object).  The data to be
   * transferred should be wrapped prior to reaching the given output
   * stream and should be unwrapped by the sibling called
   * buildTransferInputStream() when the stream is received.
   *</p>
   *<p>
   * This method should not wrap the passed outputstream in
   * a FilterOutputStream.  Too much damage may be done by blocked writes
   * by the wrapper.  Instead use this method as a trigger to allow
   * keep-alive or like events to be sent out where necessary to keep
   * a delicately written path to/from the values contained herein alive.
   *</p>
   *
   * @param   in  The stream of the source of the file data transfer.
   * @param   out  The object output stream to which to write
   *          the file's base data.
   * @param   buf  A buffer to use for remote streaming of bytes out of
   *          <code>in</code> and into <code>out</code>.
   * @param   transferId  the numeric id of the file transfer for this
   *          operation invocation, passed down by the code layer above.
   *          All event generation and logging should be annotated with this
   *          id.
   * @return  the number of bytes written out
   */
  public long writeTransferData(InputStream in, ObjectOutputStream out,
                                byte[] buf, int transferId)
          throws IOException;

  /**
   * Writes the transferring data for this target through the specified
   * output stream, possibly wrapping it in ways that is meaningful to
   * this target.
   *<p>
   * It is assumed that upon entry, the file pointer is set where necessary
   * and that we are ready to read and write data to the stream
   * based on the logic of this object (data and ancillary needed to
   * affect the I/O is contained within this object).  The data to be
   * transferred should be wrapped prior to reaching the given output
   * stream and should be unwrapped by the sibling called
   * buildTransferInputStream() when the stream is received.
   *</p>
   *<p>
   * This method should not wrap the passed outputstream in
   * a FilterOutputStream.  Too much damage may be done by blocked writes
   * by the wrapper.  Instead use this method as a trigger to allow
   * keep-alive or like events to be sent out where necessary to keep
   * a delicately written path to/from the values contained herein alive.
   *</p>
   *
   * @param  in  The stream of the source of the file data transfer.
   * @param  out  The object output stream to which to write
   *         the file's base data.
   * @param  buf  A buffer to use for remote streaming of bytes out of
   *         <code>in</code> and into <code>out</code>.
   * @param  transferId  the numeric id of the file transfer for this
   *         operation invocation, passed down by the code layer above.
   *         All event generation and logging should be annotated with this
   *         id.
   * @param  streamLength  if non-negative, then the length of the stream
   *         that is associated with this file's data transfer; -1 indicates
   *         to read until InputStream returns
   * @param  restartPosition  the file restart position in the
   *         <code>in</code> stream.
   * @return  the number of bytes written out
   */
  public long writeRestartTransferData(InputStream in,
                                       ObjectOutputStream out, byte[] buf, int transferId,
                                       long streamLength, long restartPosition)
          throws IOException;
}
