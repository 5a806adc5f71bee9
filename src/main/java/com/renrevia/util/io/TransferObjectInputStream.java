/*
 * ObjectInputStream that collects the FileTransferWrapper objects it deserializes and serves their
 * content through a FileStreamingHandler. Each wrapper's readObject calls addTransferFile, which
 * assigns its list index. The stream accessors check that index and ask the handler by index,
 * turning TransportException into an IOException with the cause attached. The writeAll methods
 * then write every registered wrapper to disk in index order.
 */
package com.renrevia.util.io;

import com.renrevia.infra.trnsp.FileStreamingHandler;
import com.renrevia.infra.trnsp.TransportException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class TransferObjectInputStream
  extends ObjectInputStream
{
  protected FileStreamingHandler handler;
  protected ArrayList transferFiles;

  static { new String("$Id: TransferObjectInputStream.java 42649 2012-06-18 16:26:55Z dev@vendor.example $"); }

  /**
   * Leaves handler and transferFiles null; the methods here need both set.
   */
  protected TransferObjectInputStream()
    throws IOException
  {
  }

  /**
   * ObjectInputStream's constructor reads the stream header, so this waits until the sender has
   * flushed one.
   */
  public TransferObjectInputStream(FileStreamingHandler handler, InputStream os)
    throws IOException
  {
    super(os);
    this.handler = handler;

    this.transferFiles = new ArrayList();
  }

  public FileTransferWrapper getTransferWrapper(int idx)
    throws IOException
  {
    if ((idx < 0) || (idx >= this.transferFiles.size())) {
      throw new IOException("Transfer index out of bounds, " + idx + " max " + this.transferFiles.size());
    }

    return (FileTransferWrapper)this.transferFiles.get(idx);
  }

  /**
   * Only the index is passed on; the handler supplies the stream for that position.
   */
  public InputStream getFileTransferInputStream(FileTransferWrapper ftw)
    throws IOException
  {
    int idx = ftw.getTransferId();
    if ((idx < 0) || (idx >= this.transferFiles.size())) {
      throw new IOException("Transfer index out of bounds, " + idx + " max " + this.transferFiles.size());
    }
    try
    {
      return this.handler.getFileTransferInputStream(idx);
    }
    catch (TransportException ex) {
      IOException ioex = new IOException("Transport failure.");
      ioex.initCause(ex);
      throw ioex;
    }
  }

  /**
   * length and crc describe the prefix already on disk and are forwarded with the index.
   */
  public PositionedInputStream getFileTransferInputStream(FileTransferWrapper ftw, long length, long crc)
    throws IOException
  {
    int idx = ftw.getTransferId();
    if ((idx < 0) || (idx >= this.transferFiles.size())) {
      throw new IOException("Transfer index out of bounds, " + idx + " max " + this.transferFiles.size());
    }
    try
    {
      return this.handler.getFileTransferInputStream(idx, length, crc);
    } catch (TransportException ex) {
      IOException ioex = new IOException("Transport failure.");
      ioex.initCause(ex);
      throw ioex;
    }
  }

  /**
   * The index is the list size before adding, so ids run 0, 1, 2 in registration order; adding the
   * same wrapper twice gives it a second entry and the later id.
   */
  public int addTransferFile(FileTransferWrapper fw) {
    int idx = this.transferFiles.size();
    this.transferFiles.add(fw);
    fw.setTransferId(idx);

    return idx;
  }

  /**
   * The index advances only after a successful write, so the first failure stops the loop with its
   * cause wrapped and later files stay unwritten; returns the number of registered files.
   */
  public int writeAllFilesToDisk()
    throws IOException
  {
    for (int i = 0; i < this.transferFiles.size(); ) {
      FileTransferWrapper ftw = (FileTransferWrapper)this.transferFiles.get(i);
      try
      {
        ftw.writeToDisk();
        i++;
      } catch (Exception ex) {
        IOException ioex = new IOException("File transfer write error.");
        ioex.initCause(ex);
        throw ioex;
      }
    }

    return this.transferFiles.size();
  }

  /**
   * Same loop using the restartable write.
   */
  public int writeAllFilesWithRestartToDisk()
    throws IOException
  {
    for (int i = 0; i < this.transferFiles.size(); ) {
      FileTransferWrapper ftw = (FileTransferWrapper)this.transferFiles.get(i);
      try
      {
        ftw.writeToDiskWithRestart();
        i++;
      } catch (Exception ex) {
        IOException ioex = new IOException("File transfer write error.");
        ioex.initCause(ex);
        throw ioex;
      }
    }

    return this.transferFiles.size();
  }

  public File getServiceDataFile(String path) {
    return this.handler.getServiceDataFile(path);
  }
}
