package com.renrevia.content.file;

import com.renrevia.content.ContentSourceType;
import com.renrevia.content.CrawlerConfig;
import com.renrevia.content.DataComponent;
import com.renrevia.content.DocData;
import com.renrevia.content.Document;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.Checksum;

/**
 * <p>Document for the <code>FileCrawler</code>.
 *
 * <p>The external URL is determined by a "file document URL" formed from
 * the file's canonical path.</p>
 *
 * @see Crawler
 * @see CrawlerConfig
 *
 */
public class FileDocument extends Document
    implements ILogConstants
{
 
  private static final long serialVersionUID = 8100L;

   static
   {
    new String( "$Id: FileDocument.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
   }

   protected File file;
    protected File startingPoint;

   /**
    * Creates a document for the given file, found below the given starting point.
    */
    public FileDocument(CrawlerConfig cc, File file, File startingPoint )
      throws FileException
    {
      super( cc);
      
      this.csType = ContentSourceType.FILE;
      
        this.file = file;
        this.startingPoint = startingPoint;
      try 
      {
            String tmp = file.getCanonicalPath();
            // The result of replace is discarded and tmp is not used afterward; the URL comes from
            // toFileDocURL.
            tmp.replace(File.separatorChar, '/');
            
            if (!tmp.startsWith("/") ) {
                tmp = "/" +tmp;
            }
            externalURL = toFileDocURL(file);
            // If toFileDocURL returns null, both URLs are null.
            displayURL = externalURL;
        } catch (IOException ex) {
            throw new FileException("UNKNOWN_ERROR", file, ex);
      }  
    }

   
   /**
    * Computes the checksum over the whole file. The file is kept as RAW content only when it fits
    * in transferSizeLimit and useTempBuffer is false; otherwise it is only checksummed.
    */
   public void setContentAndChecksum(long transferSizeLimit, boolean useTempBuffer)
      throws FileException
   {
      
      Class c = getChecksumClass();
      Checksum cs = null;
      
      try
      {
	 cs = (Checksum)c.newInstance();
         }
      catch (Exception ex)
      {
            throw new FileConfigurationException("UNKNOWN_CHECKSUM_CLASS",
						 new Object[] {c}, ex);
      }
      
        long fileLength = file.length();
      BufferedInputStream bs = null;
      
      try 
      {
            // The (int) cast assumes the file is under 2 GB on this path; larger sizes overflow
            // the buffer length.
            if (fileLength <= transferSizeLimit && !useTempBuffer)
         {
	    
	    // read the whole file in chunks, updating the checksum
	    int len = (int)fileLength;
	    byte buffer[] = new byte[len];
	    bs = new BufferedInputStream(new FileInputStream(file));
            
	    int status= 0;
	    int offset = 0;
	    // Reads at most 8192 bytes at a time, shrinking the last read to the remainder. For
	    // example, 20000 bytes gives reads of 8192, 8192, then 3616.
	    int chunkSize = (len < 8192 ? len: 8192);
                
               // Stops at the known length or at end of stream; if the file shrinks while being
               // read, the tail of the buffer stays zero.
               while ((len > 0) && ( (status = bs.read(buffer, offset, chunkSize)) >=0 )) {
		  // Update the check sum
		  cs.update ( buffer, offset, status);
		  offset += status;
		  len -= status;
		  if (len <= chunkSize) {
		      chunkSize = len;
		  }
               }
                
		// copy over the byte array buffer	
                readContent(DataComponent.RAW, new DocData (buffer));
            } 
            else 
            {
                
		// The length is kept as a long so files of 2 GB or more are checksummed in full.
		long len = fileLength;
		// A fixed 8192-byte buffer reused for each chunk; only the checksum is kept, not the
		// content.
		byte buffer[] = new byte[8192];;
		
		bs = new BufferedInputStream(new FileInputStream(file));
		
		int status= 0;
		int offset = 0;
		int chunkSize = (int)(len < 8192 ? len: 8192);
                    
                while ((len > 0) && ((status = bs.read(buffer, 0, chunkSize)) >=0) ) {
		    cs.update ( buffer, 0, status);
		    offset += status;
		    len -= status;
		    if (len <= chunkSize) {
			chunkSize = (int)len;
		    }
                }
            }
         
         // set the checksum
         checksum = cs.getValue();
         
      }
      catch (FileNotFoundException ex)
      {
            throw new FileException("FILE_NOT_FOUND", file, ex);
      }
      catch(Exception ex)
      {
            throw new FileException("UNKNOWN_ERROR", file, ex);
      }
      finally
      {
         // Close errors are ignored so they cannot replace the checksum result or an earlier
         // exception.
         if (bs != null)
         {
            try { bs.close(); }
            catch(Exception ex) {}
         }
      }
   }
      
   
   /**
    * Returns the path below the starting point using forward slashes, e.g. start "/data" and file
    * "/data/a/b.txt" give "a/b.txt". When there is no starting point, or the file is the starting
    * point itself, it returns the full canonical path instead.
    */
   public String getRelativePath() 
    throws IOException, RelativePathException
    {  
        if ( ( startingPoint != null ) && ( !file.equals(startingPoint) ) ) {
        String tmp = startingPoint.getCanonicalPath();
        tmp = tmp.replace(File.separatorChar, '/');
        // The trailing slash makes sure "/data2/x" is not treated as inside "/data".
        if (!tmp.endsWith("/")) {
            tmp = tmp + "/";
        }
        String relURL = file.getCanonicalPath();
        relURL = relURL.replace(File.separatorChar, '/');
        if (relURL.startsWith(tmp) ) {
            relURL = relURL.substring(tmp.length());
            return relURL;
        }
        else {
            throw new RelativePathException("FILE_OUTSIDE_STARTING_POINT", toString(), relURL, tmp );
        }
    } else {
        String absolutePath = file.getCanonicalPath();
        absolutePath = absolutePath.replace(File.separatorChar, '/');
        return absolutePath;
    }

    } 
        
    public File getFile() { return file; }
    public File getStartingPoint() { return startingPoint; }
    
    public String toString() 
    {
        return super.toString() + "(" + file.toString() + ":" + shouldCrawl() + ")";
    }
   
    /**
     * Forms an URL for the external or display URL for a <code>FileDocument</code>.
     * <P>
     * The URL takes the following form:
     * "file://localhost" + CanonicalFileName. 
     * <br>
     * e.g.  file.getCanonicalName is "/opt/docs/", so 
     * the url is "file://localhost/opt/docs"
     *
     *@return the URL as a string, or <code>null</code> if it could not be formed
     */
    public static String toFileDocURL(File theFile) {
        try {
            String tmp = theFile.getCanonicalPath();
            tmp = tmp.replace(File.separatorChar, '/');
            
            if (!tmp.startsWith("/") ) {
                tmp = "/" + tmp;
            }
            URL u = new URL("file", "localhost", -1, tmp);  
            // Failures are logged and reported as null, not thrown.
            return( u.toExternalForm().replace( File.separatorChar, '/' ) );
            
        } catch (MalformedURLException ex) {
            
            FileLogEvents.logUnableToCreateUrlFromFile( theFile.getPath(),  ex );
            return(null);
            
        } catch (IOException ex) {
            
            FileLogEvents.logUnableToCreateUrlFromFileIo( theFile.getPath(),  ex );
            return(null);
        }
    }
}
