package com.renrevia.log;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.util.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The <code>LogFile</code> class is the representation of a log-file
 * on a Renrevia ArchitectureServer log directory.  This file is used to wrap the
 * actual file on the ArchitectureServer when this object is exported to a remote application.
 * When serialized, the file contents are transferred and written to a temp file on the reading side.
 * 
 */

public class LogFile implements Serializable, ILogConstants {
	static {
		new String("$Id: LogFile.java 42649 2012-06-18 16:26:55Z build.user@corp.example $");
	}

	private static final long serialVersionUID = 8100L;
    private File file;
    private File localFile;
    // transient fields are not serialized w/ an ObjectOutputStream
    private transient File temp;
    
    /**
     * Null constructor; for Serialization (Should Never Be Called by Java Code)
     */
    public LogFile() {
    }
	
    /**
     * Common constructor; creates a LogFile for a file path
     *
     * @param filepath a <code>String</code> file path
     */
    public LogFile(String filepath) {
		this(new File(filepath));
    }
	
    /**
     * Common constructor; creates a LogFile for a File
     *
     * @param file a <code>File</code> value
     */
    public LogFile(File file) {
		this.file = file;
    }
    
    /**
     * Deletes the contained file and the temp file, if any.
     */
    public void delete() {
		if (file != null) {
	    	file.delete();
	    	file = null;
		}
		if (temp != null) {
	    	temp.delete();
	    	temp = null;
		}
    }
    
    /**
     * Provides an InputStream to the contained data (the temp file if there is one)
     *
     * @return an <code>InputStream</code> value
     * @exception IOException if an error occurs with the File
     */
    public InputStream getInputStream() throws IOException {
    	File f = getDataFile();
		return new FileInputStream(f);
    }
    
    /**
     *  Provides access to the contained file.
     *
     * @return a <code>File</code> value
     */
    public File getFile() {
    	return file;
    }
    
    // the temp file holds the data once this object has been read in
    private File getDataFile() {
    	return temp != null ? temp : file;
    }
    
    private synchronized void  writeObject(ObjectOutputStream oos) throws IOException {   	
    	// Refuses to send a missing or empty file; the reading side also rejects a length of zero.
    	if (file == null) throw new FileNotFoundException();
    	File f = getDataFile();
    	long length = f.length();
    	if (length == 0) throw new FileNotFoundException(f.getPath());
    	oos.writeObject(file);
    	oos.writeLong(length);
    	oos.flush();
    	
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			
			byte[] bytes = new byte[8192];
			int read = 0;
			int total = 0;
			// The loop can send past length if the file grows while being copied, since the check
			// happens before each read of up to 8192 bytes.
			while ((read = fis.read(bytes)) != -1 && total <= length) {
				total += read;
				oos.write(bytes, 0, read);
				oos.flush();
			}
		}
		finally {
			if (fis != null) {
				try {
					fis.close();
				}
				// don't mask original exception
				catch (IOException ex) {
					// ignore
				}
			}
		}
    }
    
    private synchronized void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException, ConfigException { 	
		file = (File) ois.readObject();
		long length = ois.readLong();
		if (length == 0) {
			throw new FileNotFoundException(file.getPath());
		}
		
		// Received data goes into a new temp file in the analytics load directory, not into the
		// original path, which stays as sent.
		temp = createTempFile(file);
		localFile = temp;
		if (temp.isDirectory() || (temp.exists() && ! temp.delete()) ) {
			throw new IOException("Cannot overwrite file : " + temp);
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(temp);
			
			long left = length;
			int read = 0;
			byte[] bytes = new byte[8192];
			// A read returning -1 at stream end would make the write fail, so the stream must hold
			// at least length bytes.
			while (left > 0) {
				read = ois.read(bytes);
				left -= read;
				fos.write(bytes, 0, read);
			}
		}
		finally {
			if (fos != null) {
				try {
					fos.close();					
				}
				// don't mask any previous exception
				catch (IOException ex) {
					// ignore
				}
			}
		}
    }
    
    public File getLocalFile() {
    	return localFile;
    }
    
    /**
     * Creates a temp file in the analytics load directory, named
     * prod_&lt;app&gt;_&lt;file name&gt;&lt;temp file stuff&gt;.log
     */
    private final File createTempFile(File childFile) throws IOException, ConfigException {
    	String targetApp = null;
    	targetApp = Execution.context().getRawName();

    	Key loadKey = new Key("analytics.loaddirectory");
    	String loadName = FileUtils.ensureFullPath((String)Execution.context().config().get(loadKey));
    	File   loadDir  = new File(loadName);
    	String prefix = "prod_" + targetApp + "_" + childFile.getName();
    	String ext = ".log";
    	
    	return File.createTempFile(prefix, ext, loadDir);
    }
    
    /**
     * @return the hash code of the contained file
     */
    public int hashCode() {
    	// Matches equals, which compares the contained files.
    	if (file == null) {
    		return super.hashCode();
    	}
		return file.hashCode();
    }
    
    /**
     * Compares this LogFile to another.
     * If comparing against a String, it matches if it equals the file name,
     * path, or absolute path.  Or two file objects must match.
     * 
     * @param o the object to be compared against
     * @return true if filepath or filename equal; false otherwise
     */
    public boolean equals(Object o) {
		if (o == this) return true;
		// A String matches by file name, path or absolute path; these cases throw
		// NullPointerException when file is null.
		if (o instanceof String) {
		    String s = (String) o;
		    if (s.equals(file.getName()) ||
		    	s.equals(file.getPath()) ||
		    	s.equals(file.getAbsolutePath())) return true;
		}
		else if (o instanceof LogFile) {
		    LogFile lf = (LogFile) o;
		    if (lf.file != null && file != null) {
		    	return lf.file.equals(file);
		    }
		    // Two LogFiles without a file count as equal.
		    return (lf.file == file);
		}
		return false;
    }
    
    /**
     * Returns this objects file and temp files.
     * Used for debugging mostly.
     * 
     * @return a <code>String</code> for toString()
     */
    public String toString() {
    	return LogFile.class.getName() + "{ file = " + file + ", temp = " + temp + " }";
    }
}
