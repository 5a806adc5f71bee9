/*
 * Carries a local file alongside a serialized object graph so that its bytes can be streamed
 * separately from the object's fields. On the sending side writeObject registers the instance with
 * a TransferObjectOutputStream, and on the receiving side readObject registers it with a
 * TransferObjectInputStream; each registration sets transferId to that stream's list index. The
 * receiver pulls the content through tois via getInputStream. It copies it with writeToDisk, or
 * with writeToDiskWithRestart, which checksums a prefix already on disk and resumes after it. The
 * local target is resolved lazily by getFile or buildFileOutputStream from baseDir, relativePath
 * or a temp file.
 */
package com.renrevia.util.io;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.ILogConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.zip.CRC32;

public class TransferFile
  implements FileTransferWrapper, ILogConstants
{
  private static final long serialVersionUID = 8100L;

  /**
   * Transient, so it is null after deserialization until getFile or buildFileOutputStream resolves
   * a target.
   */
  protected transient File file = null;
  
  /**
   * Directory on the receiving side that relativePath is resolved under; setBaseDir accepts it
   * only while file is still null.
   */
  protected transient File baseDir = null;
  
  /**
   * Stream this instance was read from; kept so getInputStream can re-arm tois when no local file
   * has been resolved yet.
   */
  protected transient TransferObjectInputStream origTois = null;
  
  /**
   * Non-null while the remote content has not been requested; getInputStream clears it when it
   * hands out the transfer stream, and the write methods refuse to run without it.
   */
  protected transient TransferObjectInputStream tois = null;
  
  protected transient TransferObjectOutputStream toos = null;
  
  /**
   * Index in the owning stream's transfer list; -1 means unregistered, which makes the
   * transfer-stream methods throw.
   */
  protected int transferId = -1;
  
  /**
   * Serialized path used to place the file under baseDir or among the execution context's data
   * files; checkRelativePath screens it before use.
   */
  protected String relativePath = null;
  
  static { new String("$Id: TransferFile.java 42649 2012-06-18 16:26:55Z dev@vendor.example $"); }
  
  /**
   * The file is stored in absolute form, so a null file raises NullPointerException here.
   */
  public TransferFile(File file, String relativePath)
  {
    this.file = file.getAbsoluteFile();
    this.relativePath = relativePath;
  }
  
  /**
   * Throws once file is known, because getFile returns an established file without consulting
   * baseDir.
   */
  public synchronized void setBaseDir(File baseDir)
	      throws IOException
	  {
	    if (this.file == null)
	    {
	      this.baseDir = baseDir;
	    }
	    else {
	      throw new IOException("Output file already established to " + this.file.getAbsolutePath());
	    }
	  }
  protected synchronized File getFile() {
    return getFile(true);
  }
  
  /**
   * Returns file if already set, otherwise picks a target once and caches it. With tois pending
   * and baseDir set, a non-empty relativePath gives baseDir joined with it, for example /data plus
   * a/b.txt gives /data/a/b.txt. With tois pending and no baseDir, the execution context supplies
   * the data file for that path. A null or empty relativePath falls back to a temp file. When
   * createTempFile is false those fallbacks are skipped and null can be returned; each failure
   * becomes a RenreviaRuntimeException carrying relativePath.
   */
  protected synchronized File getFile(boolean createTempFile)
  {
    if (this.file == null) {
      if (this.tois != null) {
        if (this.baseDir != null) {
          if ((this.relativePath != null) && (this.relativePath.length() > 0)) {
            try {
              this.file = new File(this.baseDir, checkRelativePath(this.relativePath));
            } catch (IOException ex) {
              throw new RenreviaRuntimeException("UNABLE_TO_CREATE_TRANSFER_FILE", new Object[] { this.relativePath }, ex);
            }
          } else if (createTempFile) {
            try {
              this.file = Execution.context().createTempFile();
            } catch (IOException ex) {
              throw new RenreviaRuntimeException("UNABLE_TO_CREATE_TRANSFER_FILE", new Object[] { this.relativePath }, ex);
            }
          }
        } else if ((this.relativePath != null) && (this.relativePath.length() > 0)) {
          try {
            this.file = Execution.context().getDataFile(checkRelativePath(this.relativePath));
          } catch (IOException ex) {
            throw new RenreviaRuntimeException("UNABLE_TO_CREATE_TRANSFER_FILE", new Object[] { this.relativePath }, ex);
          }
        } else if (createTempFile) {
          try {
            this.file = Execution.context().createTempFile();
          } catch (IOException ex) {
            throw new RenreviaRuntimeException("UNABLE_TO_CREATE_TRANSFER_FILE", new Object[] { this.relativePath }, ex);
          }
        }
      } else if (createTempFile) {
        try {
          this.file = Execution.context().createTempFile();
        } catch (IOException ex) {
          throw new RenreviaRuntimeException("UNABLE_TO_CREATE_TRANSFER_FILE", new Object[] { this.relativePath }, ex);
        }
      }
    }
    
    return this.file;
  }
  
  /**
   * Rejects absolute paths, a leading slash or backslash, and any segment exactly equal to ..
   * after splitting on either separator; null passes through unchanged. For example a/../b splits
   * into a, .., b and throws, while a/..b passes.
   */
  private static String checkRelativePath(String rel)
    throws IOException
  {
    if (rel == null) {
      return rel;
    }
    if (new File(rel).isAbsolute() || rel.startsWith("/") || rel.startsWith("\\")) {
      throw new IOException("Invalid relative path (" + rel + ")");
    }
    String[] parts = rel.split("[/\\\\]");
    for (int i = 0; i < parts.length; i++) {
      if ("..".equals(parts[i])) {
        throw new IOException("Invalid relative path (" + rel + ")");
      }
    }
    return rel;
  }
  
  /**
   * Goes through getFile(), so with no resolved file it creates a temp file and reports that
   * file's length.
   */
  public long length()
  {
    return getFile().length();
  }
  
  public void setTransferId(int id)
  {
    this.transferId = id;
  }
  
  public int getTransferId() {
    return this.transferId;
  }
  
  public String getRelativePath()
  {
    return this.relativePath;
  }
  
  public File getAbsoluteFile()
  {
    return getFile();
  }
  
  public String getAbsolutePath()
  {
    return getFile().getAbsolutePath();
  }
  
  public String getCanonicalPath()
    throws IOException
  {
    return getFile().getCanonicalPath();
  }
  
  /**
   * While tois is pending the content comes from the transfer handler and tois is cleared, so the
   * next call reads the local file instead. Without tois, the method checks whether a local file
   * has been resolved. If none has, and the instance came from a transfer stream with a valid id,
   * tois is restored from origTois and the method recurses once into the remote branch. Otherwise
   * the local file is opened with an 8192-byte buffer.
   */
  public InputStream getInputStream()
    throws IOException, TransportException
  {
    InputStream rc = null;
    
    if (this.tois != null) {
      if (this.transferId < 0) {
        throw new IOException("File not registered (" + this.relativePath + ")");
      }
      
      rc = this.tois.getFileTransferInputStream(this);
      
      this.tois = null;
    }
    else {
      File f = getFile(false);
      if ((f == null) && (this.origTois != null) && (this.transferId >= 0)) {
        this.tois = this.origTois;
        return getInputStream();
      }
      
      rc = new BufferedInputStream(new FileInputStream(getFile()), 8192);
    }
    
    return rc;
  }
  
  /**
   * Resume variant: length and crc describe the prefix already held locally and are forwarded to
   * the handler, and the returned stream's getStart reports where writing resumes. Unlike
   * getInputStream it has no local fallback, so it throws once tois has been consumed.
   */
  protected PositionedInputStream getInputStream(long length, long crc)
    throws IOException, TransportException
  {
    PositionedInputStream rc = null;
    
    if (this.tois != null) {
      if (this.transferId >= 0)
      {
        rc = this.tois.getFileTransferInputStream(this, length, crc);
        
        this.tois = null;
      } else {
        throw new IOException("File not registered (" + this.relativePath + ")");
      }
    } else
      throw new IOException("No TransferInputStream used to send (" + this.relativePath + ")");
    return rc;
  }
  
  public OutputStream getOutputStream()
    throws IOException
  {
    return getOutputStream(false);
  }
  
  /**
   * Resolves the target through getFile(true) and creates missing parent directories before
   * opening; append false truncates the file.
   */
  public OutputStream getOutputStream(boolean append)
    throws IOException
  {
    File tmp = getFile();
    FileUtils.ensureDirectory(tmp.getParentFile());
    return new FileOutputStream(tmp, append);
  }
  
  /**
   * After the default fields are written, registration with a TransferObjectOutputStream sets
   * transferId to this instance's index there; a plain ObjectOutputStream writes the fields only.
   */
  private void writeObject(ObjectOutputStream oos)
    throws IOException
  {
    oos.defaultWriteObject();
    
    if ((oos instanceof TransferObjectOutputStream)) {
      this.toos = ((TransferObjectOutputStream)oos);
      this.toos.addTransferFile(this);
    }
  }
  
  /**
   * Registration assigns transferId in deserialization order and marks the content as pending
   * through tois, while origTois keeps the stream for a later re-read. A plain ObjectInputStream
   * leaves tois null, so the write methods then throw.
   */
  private void readObject(ObjectInputStream ois)
    throws IOException, ClassNotFoundException
  {
    ois.defaultReadObject();
    
    if ((ois instanceof TransferObjectInputStream)) {
      this.tois = ((TransferObjectInputStream)ois);
      this.origTois = this.tois;
      this.tois.addTransferFile(this);
    }
  }
  
  /**
   * Target comes from buildFileOutputStream, which truncates any existing file.
   */
  public long writeToDisk(File baseDir)
    throws IOException, TransportException
  {
    return writeToStream(buildFileOutputStream(baseDir));
  }
  
  public long writeToDisk()
    throws IOException, TransportException
  {
    return writeToStream(getOutputStream(false));
  }
  
  /**
   * Copies the pending remote content into os through an 8192-byte buffer and returns the byte
   * count. The tois check sits inside the outer try, so os is closed even when it fails. Close
   * errors on either stream are ignored, and the event is logged only after a successful copy.
   */
  public long writeToStream(OutputStream os)
    throws IOException, TransportException
  {
    long rc = 0L;
    long currentTime = System.currentTimeMillis();
    
    try
    {
      if (this.tois == null) {
        throw new IOException("No ObjectInputStream found.");
      }
      
      byte[] buf = new byte[8192];
      
      InputStream is = null;
      try
      {
        is = getInputStream();
        
        BufferedOutputStream bos = new BufferedOutputStream(os, 8192);
        rc = readData(is, bos, buf);
        bos.flush();
      }
      finally {
        try {
          if (is != null)
            is.close();
        }
        catch (IOException ex)
        {
        }
      }
    }
    finally {
      try {
        if (os != null)
          os.close();
      }
      catch (IOException ex)
      {
      }
    }
    
    // Logs the normalized path, or relativePath when no file was resolved because the caller
    // supplied the stream, with bytes copied and elapsed milliseconds.
    Execution.context().log().event(4, "FILE_TRANSFER_THROUGH_PUT",
      new Object[] { this.file != null ? FileUtils.normalizePath(this.file.getPath()) : this.relativePath, new Long(rc), new Long(System.currentTimeMillis() - currentTime) });
    
    return rc;
  }
  
  protected FileOutputStream buildFileOutputStream(File baseDir)
    throws IOException
  {
    return buildFileOutputStream(baseDir, false);
  }
  
  /**
   * Target precedence is the baseDir argument, then the field, each joined with the checked
   * relativePath, else a fresh temp file. The first target chosen is cached in file so getFile and
   * the log refer to it later; parent directories are created before opening.
   */
  private FileOutputStream buildFileOutputStream(File baseDir, boolean append)
    throws IOException
  {
    File out = null;
    if (baseDir != null) {
      out = new File(baseDir, checkRelativePath(getRelativePath()));
    } else if (this.baseDir != null) {
      out = new File(this.baseDir, checkRelativePath(getRelativePath()));
    } else {
      out = Execution.context().createTempFile();
      System.out.println("using temporary file " + out.getAbsolutePath());
    }
    
    if (this.file == null) {
      this.file = out;
    }
    
    FileUtils.ensureDirectory(out.getParentFile());
    
    return new FileOutputStream(out, append);
  }
  
  /**
   * Opens in append mode so existing bytes survive until the resume position is known.
   */
  public long writeToDiskWithRestart(File baseDir)
    throws IOException, TransportException
  {
    return writeToDiskWithRestart(buildFileOutputStream(baseDir, true));
  }
  
  public long writeToDiskWithRestart()
    throws IOException, TransportException
  {
    return writeToDiskWithRestart((FileOutputStream)getOutputStream(true));
  }
  
  /**
   * Resumes a partial download. With buf at 8192 bytes, end is the local length minus 16384; a
   * missing file or a length of at most 16384 falls back to a full writeToDisk, and the passed
   * stream is still closed by the outer finally. For a 100000-byte file end is 83616. The CRC32 of
   * those first 83616 bytes and that length go to getInputStream(end, crc), the file is truncated
   * to the returned start position, and the rest is appended. The count covers only newly written
   * bytes.
   */
  protected long writeToDiskWithRestart(FileOutputStream fos)
    throws IOException, TransportException
  {
    long rc = 0L;
    long currentTime = System.currentTimeMillis();
    
    try
    {
      if (this.tois == null) {
        throw new IOException("No ObjectInputStream found.");
      }
      
      File f = getFile();
      if (!getFile().exists()) {
        return writeToDisk();
      }
      
      byte[] buf = new byte[8192];
      int count;
      long len = f.length();
      long end = len - 2 * buf.length;
      if (end <= 0L) {
        return writeToDisk();
      }
      
      BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f), 8192);
      CRC32 crc32 = new CRC32();
      // Reads at most end bytes and stops early at end of file.
      for (long remaining = end; 
        remaining > 0L;
        remaining -= count)
      {
        count = bis.read(buf, 0, (int)(remaining > buf.length ? buf.length : remaining));
        if (count < 0)
          break;
        crc32.update(buf, 0, count);
      }
      bis.close();
      bis = null;
      
      long crc = crc32.getValue();
      
      PositionedInputStream is = null;
      OutputStream os = null;
      try
      {
        is = getInputStream(end, crc);
        
        long startPosition = is.getStart();
        
        // Because fos was opened in append mode, truncating and repositioning its channel discards
        // everything after the resume point and makes writes start there.
        FileChannel fc = fos.getChannel();
        fc.truncate(startPosition);
        fc.position(startPosition);
        
        os = new BufferedOutputStream(fos);
        
        rc = readData(is, os, buf);
        os.flush();
      }
      finally {
        try {
          if (bis != null)
            bis.close();
          if (is != null)
            is.close();
        }
        catch (IOException ex)
        {
        }
      }
    }
    finally {
      try {
        if (fos != null)
          fos.close();
      }
      catch (IOException ex)
      {
      }
    }
    
    Execution.context().log().event(4, "FILE_TRANSFER_THROUGH_PUT",
      new Object[] { FileUtils.normalizePath(this.file.getPath()), new Long(rc), new Long(System.currentTimeMillis() - currentTime) });
    
    return rc;
  }
  
  /**
   * Reads the long length header written by writeTransferData and wraps ois in a
   * LengthBoundFilterInputStream given that length and endMarker.
   */
  public InputStream buildTransferInputStream(ObjectInputStream ois, int endMarker)
    throws IOException
  {
    long length = ois.readLong();
    return new LengthBoundFilterInputStream(ois, length, endMarker);
  }
  
  /**
   * Header order is restart position then length, matching writeRestartTransferData.
   */
  public PositionedInputStream buildRestartTransferInputStream(ObjectInputStream ois, int endMarker)
    throws IOException
  {
    long restartPos = ois.readLong();
    long length = ois.readLong();
    return new PositionedLengthBoundFilterInputStream(ois, length, restartPos, endMarker);
  }
  
  /**
   * Frame: local file length as a long, the raw bytes, a flush, then endMarker as an int; returns
   * the bytes actually copied.
   */
  public long writeTransferData(InputStream is, ObjectOutputStream oos, byte[] buf, int endMarker)
    throws IOException
  {
    oos.writeLong(length());
    long rc = writeData(is, oos, buf);
    oos.flush();
    oos.writeInt(endMarker);
    return rc;
  }

  /**
   * Same frame with restartLength and length in place of the single length header.
   */
  public long writeRestartTransferData(InputStream is, ObjectOutputStream oos, byte[] buf, int endMarker, long restartLength, long length)
    throws IOException
  {
    oos.writeLong(restartLength);
    oos.writeLong(length);
    long rc = writeData(is, oos, buf);
    oos.flush();
    oos.writeInt(endMarker);
    return rc;
  }
  
  /**
   * Copies until read returns -1, so a zero-length read just loops again; returns the total bytes
   * written.
   */
  protected long writeData(InputStream is, OutputStream os, byte[] buf)
    throws IOException
  {
    long rc = 0L;
    int len = -1;
    while ((len = is.read(buf, 0, buf.length)) >= 0) {
      os.write(buf, 0, len);
      rc += len;
    }
    
    return rc;
  }
  
  /**
   * Same copy loop as writeData, used when writing received content to its target.
   */
  protected long readData(InputStream is, OutputStream os, byte[] buf)
    throws IOException
  {
    long rc = 0L;
    int count;
    while ((count = is.read(buf, 0, buf.length)) >= 0) {
      os.write(buf, 0, count);
      rc += count;
    }
    return rc;
  }
  
  /**
   * Reads file directly rather than through getFile, so printing never creates a temp file.
   */
  public String toString() {
    return super.toString() + "(" + this.relativePath + "," + (this.file != null ? this.file.getPath() : "null") + ")";
  }
}
