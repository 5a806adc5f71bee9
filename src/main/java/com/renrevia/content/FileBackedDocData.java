/*
 * Holds document data read from a stream of known length and hands out streams over the compressed
 * content. The content comes from gzipData in memory or, when bigContentFile is set, from that
 * file. Every stream handed out is recorded so releaseContent can close them all and delete the
 * file.
 */
package com.renrevia.content;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FileBackedDocData extends DocData implements IContentLogConstants {
    static {
        String tmp = "$Id: FileBackedDocData.java 42649 2012-06-18 16:26:55Z dev@vcs.example $";
    }
    
    protected File bigContentFile;
    protected List inputStreams;
    
    public FileBackedDocData(int isLength, InputStream is)
	throws ContentStoreException
    {
	byte[]			buffer		= null;
	int			offset		= 0;
	int			rc		= 0;
	BufferedInputStream	bis		= null;
	
	buffer	= new byte[isLength];

	bis	= new BufferedInputStream(is);
	try {
	    // Ends on -1 at end of stream, or on 0 once the buffer is full, since a read of zero bytes
	    // returns 0. For isLength 100 and reads of 60 and 40, offset reaches 100 and the third
	    // read returns 0.
	    while((rc = bis.read(buffer, offset, isLength - offset)) > 0){
		if(offset > isLength){
		    break;
		}
		offset	+= rc;
	    }
	} catch (IOException e){
	    try {
		bis.close();
	    } catch (IOException dummy){
		/*
		 * ignore errors on close
		 */
	    }
	    throw new ContentStoreException(READ_ERROR, null, e);
	}

	try{
	    // An rc of -1 means the stream ended before isLength bytes arrived; offset is the count
	    // actually read.
	    if(rc == -1){
		throw new ContentStoreException(EOD_ERROR,
						new Object[] { new Integer(isLength),
								   new Integer(offset) },
						null);
	    }
	    /*
	     * any further byte means the stream is longer than announced
	     */
	    if((rc = bis.read()) != -1){
		System.out.println("reading rc = " + rc);
		throw new ContentStoreException(DATA_TRUNCATION_ERROR,
						new Object[] { new Integer(isLength),
								   new Integer(offset) },
					    null);
	    }
	} catch (IOException e){
	    throw new ContentStoreException(READ_ERROR, null, e);
	} finally {
	    try {
		bis.close();
	    } catch (IOException dummy){
		/*
		 * ignore errors on close
		 */
	    }
	}
	// Reached only after exactly isLength bytes were read.
	init(buffer);
    }
    
    public InputStream getCompressedInputStream()
	throws ContentStoreException
    {
	InputStream is	= null;
	
	if(bigContentFile == null){
	    is	= new ByteArrayInputStream(gzipData);
	} else {
	    try {
		is	= new BufferedInputStream(new FileInputStream(bigContentFile));
	    } catch (IOException e){
		throw new ContentStoreException(IO_ERROR, null, e);
	    }
	}
	
	if(inputStreams == null){
	    inputStreams	= new ArrayList();
	}
	inputStreams.add(is);
	return is;
    }
    
    public void releaseContent()
    {
	Iterator it;
	InputStream is;
	
	/*
	 * remove all of the input streams
	 * used to fetch the input data
	 */
	if(inputStreams != null){
	    it	= inputStreams.iterator();
	    while(it.hasNext()){
		is	= (InputStream) it.next();
		try {
		    System.out.println("closing output stream");
		    is.close();
		    // Only streams that closed are removed, so a failed one stays listed for the next
		    // call.
		    it.remove();
		} catch (IOException e){
		    e.printStackTrace();
		}
	    }
	}
	/*
	 * remove the temp file that was used to hold the
	 * content
	 */
	if(bigContentFile != null){
	    System.out.println("removing file " + bigContentFile.getAbsolutePath());
	    bigContentFile.delete();
	    // Clearing the field makes later getCompressedInputStream calls fall back to gzipData.
	    bigContentFile	= null;
	}
    }
}
