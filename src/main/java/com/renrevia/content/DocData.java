package com.renrevia.content;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 This is an internal class used to represent the actual document
 content. It is designed to store and retrieve content from various
 IO streams and buffers. It stores the data in compressed format
 to save memory and is optimized to stream data to minimize memory
 use.

 @internal
 */
public class DocData
   implements
      IContentLogConstants {
   static {
      String s = "$Id: DocData.java 42649 2012-06-18 16:26:55Z svn.user@vendor.example $";
   }

   /**
    * origSize is the length before compression and gzipSize the length of gzipData; init() sets
    * both together with gzipData.
    */
   protected int origSize;
   protected int gzipSize;
   protected byte[] gzipData;

   protected DocData() {
   }

   /**
    * Only the array is replaced here; origSize and gzipSize keep the values from the last init().
    */
   public void setGzipData(byte[] data) {
      this.gzipData = data;
   }

   public byte[] getGzipData() {
      return this.gzipData;
   }

   /**
    * Construct a new instance of this object from the supplied <code>String</code>.
    * The <code>String</code> will be encoded as a UTF-8 byte array before
    * gzipping.
    *
    * @param origData the doc data represented as a String.
    * @throws <code>ContentStoreException</code> if there is a problem encoding
    *   the String as UTF-8 (extremely unlikely), or a problem gzipping the data.
    */
   public DocData(String origData) throws ContentStoreException {
      // Every JVM supports UTF-8, so in practice this catch is never taken.
      try {
         init(origData.getBytes("UTF-8"));
      }
      catch (UnsupportedEncodingException ex) {
         // This should _NEVER_ happen!!!
         throw new ContentStoreException(ex);
      }
   }

   /**
    * Construct a new instance of this object from the supplied <code>String</code>.
    * The <code>String</code> will be encoded as a byte array using the supplied
    * encoding scheme (e.g. "UTF-8", "euc_JP", "shift_JIS", etc) before
    * gzipping.
    *
    * @param origData the doc data represented as a String.
    * @param encoding the name of the encoding scheme.
    * @throws <code>ContentStoreException</code> if the supplied encoding isn't
    *    supported or if there is a problem gzipping the data.
    */
   public DocData(String origData, String encoding)
                                             throws ContentStoreException {
      // getBytes(String) throws UnsupportedEncodingException, an IOException, for an unknown
      // encoding name; it is reported as ENCODING_ERROR.
      try {
         init(origData.getBytes(encoding));
      }
      catch (IOException ex) {
         throw new ContentStoreException("ENCODING_ERROR", null, ex);
      }
   }

   /**
    * Construct a new instance of this object from the supplied byte array.
    * The data will be gzipped before being stored locally.
    *
    * @param origData the doc data represented as a bye array;
    * @throws <code>ContentStoreException</code> if there is a problem gzipping
    *    the data.
    */
   public DocData(byte[] origData) throws ContentStoreException {
      init(origData);
   }

   /**
    * Construct a new instance of this object by reading the contents of
    * of supplied <code>InputStream</code>.  The contents of the stream will be read
    * into a temporary buffer and then gzipped before being stored locally.
    *
    * @param is the <code>InputStream</code> from which to read the doc data.
    * @throws <code>ContentStoreException</code> if there is a problem gzipping
    *    or reading the data.
    */
   public DocData(InputStream is) throws ContentStoreException {
      // Reads the stream to its end in 4 KB pieces. The stream is not closed here, so the caller
      // still owns it.
      byte[] buffer = new byte[4096];
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      int rc = 0;

      try {
         while ((rc = is.read(buffer, 0, buffer.length)) >= 0) {
            baos.write(buffer, 0, rc);
         }
      } catch (IOException ex) {
         throw new ContentStoreException("READ_ERROR", null, ex);
      }

      init(baos.toByteArray());
   }

   private static final int MAX_STREAM_BUFF = 1024 * 1024; // maximum size of any data pulled
                                                           // from the input stream.

   /**
    * Construct a new instance of this object by reading the contents of the
    * supplied <code>InputStream</code>.  You must supply the entire length of
    * of the slice contained in the input stream so that the correct amount of
    * data can be read.  The supplied stream is closed by this constructor.
    * This is used to reconstruct a DocData object that was stored previously
    * using the <code>getCompressedInputStream</code> call.
    *
    * @param isLength the length of the input stream to read.
    * @param is the <code>InputStream</code> from which to read the doc data.
    * @throws <code>ContentStoreException</code> if there is a problem gzipping
    *    or reading the data.
    */
   public DocData(int isLength, InputStream is) throws ContentStoreException {
      // The buffer receives the gunzipped bytes, so isLength has to be the uncompressed length (as
      // from getInputStreamLength()), not the compressed one. Example: 10000 original bytes that
      // gzip to 3000 need isLength = 10000.
      byte[] buffer = new byte[isLength];
      int rc = 0, offset = 0;
      GZIPInputStream gzis = null;

      try {
         try {
            gzis = new GZIPInputStream(new BufferedInputStream(is));
         } catch (IOException ex) {
            throw new ContentStoreException("GZIP_ERROR", null, ex);
         }

         // Each read asks for at most 1 MB or the remaining space. Once offset reaches isLength,
         // the request is for 0 bytes, read returns 0 and the loop stops with rc = 0.
         try {
            while ((rc =
                       gzis.read(buffer,
                                 offset,
                                 ((isLength - offset) > MAX_STREAM_BUFF) ? MAX_STREAM_BUFF : isLength - offset)) >
                   0 && offset <= isLength) {
               offset += rc;
            }
         } catch (IOException ex) {
            throw new ContentStoreException("READ_ERROR", null, ex);
         }

         // rc of -1 means the gzip data ended before isLength bytes arrived, so the buffer is only
         // partly filled.
         if (rc == -1) {
            throw new ContentStoreException("EOD_ERROR", new Object[] {
                                            new Integer(isLength), new Integer(offset)
                                            }, null);
         }

         try {
            // The buffer is full. Any further byte means the stream holds more than isLength
            // bytes, and the slice is rejected rather than silently cut short.
            if ((rc = gzis.read()) != -1) {
               System.out.println("reading rc = " + rc);
               throw new ContentStoreException("DATA_TRUNCATION_ERROR", new Object[] {
                                               new Integer(isLength), new Integer(offset)
                                               }, null);
            }
         } catch (IOException ex) {
            throw new ContentStoreException("READ_ERROR", null, ex);
         }
      }
      finally {
         // Closing gzis also closes the caller's stream, as the constructor's contract says. Close
         // failures are ignored so they cannot hide the real error.
         if (gzis != null) {
            try {
               gzis.close();
               gzis = null;
            }
            catch (Exception ex) {
               ;
            }
         }
      }

      // At this point, we are sure that we read all the contents of the slice
      // in the input stream, so call 'init()' to store the data.

      init(buffer);
   }

   /**
    * Called from the ctor.  The byte array representing the document data is
    * compressed using gzip
    * and stored locally.
    *
    * @param origData the original doc data represented as a byte array.
    * @throws <code>ContentStoreException</code> if there is a problem gzipping
    *    the data.
    */
   protected void init(byte[] origData) throws ContentStoreException {
      ByteArrayOutputStream baos = null;
      GZIPOutputStream gzos = null;

      try {
         baos = new ByteArrayOutputStream();
         gzos = new GZIPOutputStream(baos);

         // Write the data in chunks of at most 8192 bytes.
         int bytesToWrite = origData.length, start = 0;
         // Example: 20000 bytes are written as 8192, 8192 and 3616.
         while (bytesToWrite > 0) {
            if (bytesToWrite > 8192)
               bytesToWrite = 8192;
            gzos.write(origData, start, bytesToWrite);
            start += bytesToWrite;
            bytesToWrite = origData.length - start;
         }

         // finish() writes the gzip trailer. It must come before toByteArray(), or the stored data
         // could not be decompressed.
         gzos.finish();
         gzos.flush();

         // Fields are assigned only after compression succeeds, so a failed init leaves them as
         // they were.
         this.gzipData = baos.toByteArray();
         this.gzipSize = gzipData.length;
         this.origSize = origData.length;
         gzos.close();
      }
      catch (IOException ex) {
         throw new ContentStoreException("GZIP_ERROR", null, ex);
      }
      finally {
         if (baos != null) {
            try {
               baos.close();
               baos = null;
            }
            catch (Exception bex) {
               ;
            }
         }
         if (gzos != null) {
            try {
               gzos.close();
               gzos = null;
            }
            catch (Exception bex) {
               ;
            }
         }
      }
   }

   /**
    * Return an <code>IntputStream</code> from which the compressed data
    * associated with this object can be read.  The data read from it, together
    * with <code>getCompressedInputStreamLength()</code>, can later be used to
    * recreate the DocData object.
    * @return the compressed doc data represented as an input stream, or null
    *    if no content is available.
    */
   public InputStream getCompressedInputStream() throws ContentStoreException {
      // Null after releaseContent(), or if no data was ever set.
      if (gzipData == null)
         return null;
      return new ByteArrayInputStream(gzipData);
   }

   /**
    * Return length of the compressed data stored locally.
    * @return the length of the compressed data.
    */
   public int getCompressedInputStreamLength() {
      return gzipSize;
   }

   /**
    * Return an uncompressed <code>IntputStream</code> from which the uncompressed
    * data associated with this object can be read.
    * @return the uncompressed doc data represented as an input stream.
    */
   public InputStream getInputStream() throws ContentStoreException {
      InputStream rc = null;
      try {
         InputStream is = getCompressedInputStream();
         if (is == null)
            return null;
         // Each call returns a new stream over the same bytes, so callers can read the content any
         // number of times in parallel.
         rc = new GZIPInputStream(is);
      } catch (IOException ex) {
         throw new ContentStoreException("GZIP_ERROR", null, ex);
      }

      return rc;
   }

   /**
    * Return length of the uncompressed data stored locally.
    * @return the length of the uncompressed data.
    */
   public int getInputStreamLength() {
      return origSize;
   }

   /**
    * Return a <code>BufferedReader</code> instace which is connected to a stream
    * representing the uncompressed data.
    * The parameter 'encoding' is used to generate the <code>InputStreamReader</code>
    * for the reader.
    *
    * @param encoding the character encoding to use while decoding characters.
    * @return a <code>BufferedReader</code> which can be used to read characters.
    * @throws <code>ContentStoreException</code> if there is a problem uncompressing
    *    the data.
    * @see java.io.InputStreamReader#InputStreamReader
    */
  public BufferedReader getReader(Charset encoding) throws
                                                   ContentStoreException {
     BufferedReader rc = null;

     // Throwable is caught so that any failure, including a missing stream, comes back as
     // GZIP_ERROR.
     try {
       rc = new BufferedReader(new InputStreamReader(new GZIPInputStream(
           getCompressedInputStream()), encoding));
     }
     catch (ThreadDeath td) {
       throw td;
     }
     catch (Throwable th) {
       if(rc != null) {
         try {
           rc.close();
           rc = null;
         }
         catch (Exception ex) {
           ;
         }
       }

       throw new ContentStoreException("GZIP_ERROR", null, th);
     }

     return rc;
  }

   /**
    * Release all internal data structures used to store document content.
    */
   public void releaseContent() {
      // Afterwards isContentAvailable() is false and both stream getters return null; the size
      // fields keep their last values.
      if (gzipData != null)
         gzipData = null;
   }

   /**
    * Releases the document content held by this object.
    */
   public void finalize() {
      releaseContent();
   }

   /**
    * Returns 'true' if a local copy of the document data is available.
    * @return 'true' if a local copy of the document data is available.
    */
   public boolean isContentAvailable() {
      return gzipData != null;
   }

}
