/*
 * ObjectOutputStream that collects the FileTransferWrapper objects it serializes, numbering them
 * through addTransferFile in registration order. The same index later selects a wrapper for its
 * length, its content via getInputStream, or a direct FileInputStream on its file.
 */
package com.renrevia.util.io;

import com.renrevia.infra.trnsp.TransportException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class TransferObjectOutputStream
  extends ObjectOutputStream
{
  protected ArrayList transferFiles;

  static { new String("$Id: TransferObjectOutputStream.java 42649 2012-06-18 16:26:55Z dev@vendor.example $"); }

  protected TransferObjectOutputStream()
    throws IOException
  {
  }

  public TransferObjectOutputStream(OutputStream os)
    throws IOException
  {
    super(os);
    // Flushing the header right away lets a TransferObjectInputStream on the other end finish its
    // constructor, which reads that header.
    os.flush();

    this.transferFiles = new ArrayList();
  }

  public long getFileTransferLength(int idx)
    throws IOException
  {
    return getTransferWrapper(idx).length();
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
   * A TransportException from the wrapper is wrapped in an IOException with the cause attached.
   */
  public InputStream getFileTransferInputStream(int idx)
    throws IOException
  {
    if ((idx < 0) || (idx >= this.transferFiles.size())) {
      throw new IOException("Transfer index out of bounds, " + idx + " max " + this.transferFiles.size());
    }
    try
    {
      return getTransferWrapper(idx).getInputStream();
    }
    catch (TransportException ex) {
      IOException ioex = new IOException("Transport failure.");
      ioex.initCause(ex);
      throw ioex;
    }
  }

  /**
   * Opens the wrapper's file directly instead of going through its getInputStream.
   */
  public InputStream getUncompressedFileTransferInputStream(int idx)
    throws IOException
  {
    if ((idx < 0) || (idx >= this.transferFiles.size())) {
      throw new IOException("Transfer index out of bounds, " + idx + " max " + this.transferFiles.size());
    }

    return new FileInputStream(getTransferWrapper(idx).getAbsoluteFile());
  }

  /**
   * The index is the list size before adding, matching the numbering on the input side.
   */
  public int addTransferFile(FileTransferWrapper fw) {
    int idx = this.transferFiles.size();
    this.transferFiles.add(fw);
    fw.setTransferId(idx);

    return idx;
  }
}
