package com.renrevia.log;

import com.renrevia.infra.Execution;
import com.renrevia.util.Version;

import gnu.trove.TObjectIntHashMap;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LogManager implements ILogConstants {

	private boolean           initialized  = false;
	private String            logDirName   = null;
	private File              indexFile    = null;
	private FileManager       fileManager  = new FileManager();

	public LogManager(String logDirName) {
        if (logDirName == null) {
            throw new NullPointerException(".directory");
        }

        this.logDirName = logDirName;
	}

	public String getLogDirectoryName() {
		return logDirName;
	}

    /**
     * Only the first call has effect. After initialization the directory is fixed.
     */
    public synchronized void setDatadirectory(File dataDirectory) {
    	if (!initialized) {
    		// This should be resilient to errors in the getCanonicalPath call.
    		// Priority is given to finding the log files.  It does not matter
    		// if the filenames are mapped to canonical paths.
    		try {
    			// On failure logDirName stays as given, relative to the working directory rather
    			// than to dataDirectory.
    			logDirName = new File(dataDirectory, logDirName).getCanonicalPath();
    		} catch (Exception ex) {
    		}

    		initialize();
            initialized = true;
    	}
    }

	private void initialize() {
		// Ensure that the log directory exists.
		File directory = new File(logDirName);

		if (!directory.exists()) {
			directory.mkdirs();
		}

		if (!directory.isDirectory()) {
			System.err.println(directory + " exists, but is not a directory.  Please remove this file.");

            throw new Error("Unable to create log directory " + directory.getAbsolutePath());
		}

		// On initialization, we erase the index file and recreate it.  This ensures that the index file will
		//  never be inconsistent with the physical log file directories.  Older log files are kept.  Also, robust
		//  error checking and the erasing and recreation of the index file at startup ensures that a log file is not
		//  falsely identified as downloaded
		boolean loaded = false;
		// Every index record is UTF path (relative: subdir/name), long timestamp, boolean
		// downloaded. All readers consume exactly these three fields per record.
		indexFile = new File(directory,"index.dat");
		// we should not read in the index file.  It should always be recreated
		indexFile.delete();
		try {
			// createNewFile returns false if the file is still present after the delete. Then no
			// index is generated and only the non-fatal message is printed.
			if (indexFile.createNewFile()) {
				generateIndexFile(directory, indexFile);
				loaded = true;
			}
		}
        catch (Throwable ex) {
            throw new Error("Unable to create index file " + indexFile.getAbsolutePath());
        }
        finally {
            if (! loaded) {
                System.err.println("Non-Fatal Error, unable to recreate log service index file."); //$NON-NLS-1$
            }
        }
	}


	public void log(LogEntry le) throws LogException {
		ArrayList al = new ArrayList(1);
		al.add(le);
		log(al, null); //$NON-NLS-1$
	}


	public void log(ArrayList logEntryQueue) throws LogException {
		log(logEntryQueue, null);
	}


	public void log(LogEntry le, MessageTranslator translator) throws LogException {
		ArrayList al = new ArrayList(1);
		al.add(le);
		log(al, translator);
	}


	/**
	 * NOTE: While an entry is written, its throwable argument is temporarily replaced
	 * by its String form and restored afterwards.
	 */
	public void log(ArrayList logEntryQueue, MessageTranslator translator) throws LogException {
		LogEntry le = null;

		String prevThread = ""; //$NON-NLS-1$

		FileManager.FileWriter fw = null;
        Throwable[] throwables = null;
		String message = null;

		if (!initialized) {
			initialize();
            initialized = true;
		}

		for (int i=0; i<logEntryQueue.size(); i++) {
			le = (LogEntry)logEntryQueue.get(i);

			String thread = le.getThreads();
			// A writer is looked up only when the thread changes between consecutive entries.
			// Grouping entries of one thread together saves lookups.
			if (!prevThread.equals(thread)) {
				try {
					// The writer stays bound to this thread until rundown, even after the file
					// passes the rotation size.
					fw = fileManager.getOutputStream(indexFile, logDirName, thread, translator);
					prevThread = thread;
				}
				catch (Exception ex) {
	                throw new LogException(ex);
				}
			}

			if (translator == null) {
				String id = le.getMessageID();
				Object[] args = le.getArgs();
				UUID jvmID = le.getJvmID();
				UUID transactionID = le.getTransactionID();
				long sequenceID = le.getSequenceID();
				int severity = le.getSeverity();
                throwables = null;

				//PROCESS LOG ENTRIES WITH EXCEPTION ARGUMENTS:
				short throwableIndex = le.getThrowableIndex();
                // The argument at throwableIndex must be a Throwable[]. Its first element is
                // written inline as a string. Elements 1..n-1 each become a separate
                // EXCEPTION_CONSEQUENCE record, and the array is put back into args afterwards.
                if (throwableIndex >= 0) {
                    throwables = (Throwable[]) args[throwableIndex];
					args[throwableIndex] = LogEntry.convertThrowable(throwables[0]);
                }

                // Record layout read by log consumers: id, thread, jvm id, transaction id (UTF),
                // sequence (long), severity (int), arg count (int), then one UTF per arg. The
                // order must not change. With a translator, only the translated text is written
                // instead.
                fw.writeUTF(id);
				fw.writeUTF(thread);
				fw.writeUTF(jvmID.toString());
				fw.writeUTF(transactionID.toString());
				fw.writeLong(sequenceID);
				fw.writeInt(severity);

				//write the paramters out
				if (args == null) {
					fw.writeInt(0);
				} else {
					fw.writeInt(args.length);
					for (int j=0; j<args.length; j++) {
						Object o = args[j];
						fw.writeUTF((o != null) ? o.toString() : "null"); //$NON-NLS-1$
					}
				}

				//PROCESS LOG ENTRIES WITH EXCEPTION ARGUMENTS:
				if (throwableIndex >= 0) {
					//write the stack traces
	                for (int j=1; j<throwables.length; j++) {
	                    fw.writeUTF("EXCEPTION_CONSEQUENCE");
						fw.writeUTF(thread);
						fw.writeUTF(jvmID.toString());
						fw.writeUTF(transactionID.toString());
						fw.writeLong(sequenceID);
						fw.writeInt(severity);

						//write the paramters out
						fw.writeInt(1);
						String tmp = "Unhandled Throwable";
	                    try {
	                        tmp = LogEntry.convertThrowable(throwables[j]);
	                    }
	                    catch (Throwable t) {
	                    	//this can cause problems if one tries to log to the same log throwing this
	                    	//  exception talking about this exception
	                    	t.printStackTrace();
	                    }
	                    fw.writeUTF(tmp);
					}

	                if (args != null) {
	                    args[throwableIndex] = throwables;
	                }
				}
			} else {
				message = translator.translate(le);

				if (message == null) {
				    message = "null";
				}

				fw.writeString(message);
			}
		}

		//Trying to ensure that every entry in the queue is saved if any of them are saved, this is to
		//  avoid incomplete logs by catastrophic failures

		try {
			// Flushes every open writer, not only those used here, so all entries of this batch
			// reach the files together.
			fileManager.flush(); //Must flush all logs in this list so underlying streams are consistent
		}
		catch (Exception ex) {
			throw new LogException(ex);
		}
	}


	protected void finalize() {
		fileManager.closeAll();
	}


	private final void makeIndexEntry(File indexFile, File logParentDir, File log) throws Exception {
		//Assumption: index file exists
		makeIndexEntry(indexFile, logParentDir, log, System.currentTimeMillis());
	}



	//appends an entry for the given log to the index file; errors are printed, not thrown
	private final void makeIndexEntry(File indexFile, File logParentDir, File log, long timestamp) throws IOException, Exception {
        FileManager.FileWriter fw = null;
        try {
            // Appends one record to the index and closes it immediately, so the index never stays
            // open between log files.
            fw = fileManager.newWriter(indexFile.getAbsolutePath(), indexFile, null, false, true);
            fw.writeUTF(logParentDir.getName()+'/'+log.getName());
            fw.writeLong(timestamp);
            fw.writeBoolean(false);
        }
        catch (Exception ex) {
        	ex.printStackTrace();
        }
        finally {
            if (fw != null) {
                fw.flush();
                fw.close();
            }
        }
    }


	/**
	 * Delete the given log files and remove their entries from the index.
	 *
	 * @param files - a list of File instances representing the successfully downloaded data files.
	 */
	public synchronized void cleanup(List files) throws Exception {
		FileManager.FileReader fr = null;
		ArrayList     names       = new ArrayList();
		ArrayList     fullNames   = new ArrayList();
		ArrayList     times       = new ArrayList();
		ArrayList     downloads   = new ArrayList();
		File          temp        = null;
		String        currFileName= null;
		boolean       downloaded  = false;
		long          time        = 0;
		HashSet       successful  = new HashSet();

		if (!initialized) {
			initialize();
            initialized = true;
		}

		// delete all of the successful logs
		for (int i=0; i<files.size(); i++) {
			temp = (File) files.get(i);

			if (!temp.isAbsolute()) {
				temp = new File(logDirName, temp.getPath());
			}

			// Deleted paths are remembered in resolved form, so index names (made absolute the
			// same way below) can be matched against them.
			successful.add(temp.getPath());

			temp.delete();

			//NEED TO CHECK IF THE PARENT DIRECTORY IF EMPTY
			final File parentDir = temp.getParentFile();

			if (parentDir != null) {
				final File[] children = parentDir.listFiles();

				// The subdirectory is removed once its last file is gone, unless the file manager
				// still creates new logs in it. listFiles returns null on I/O error, and then the
				// directory is left in place.
				if (children != null && children.length == 0 && !parentDir.equals(fileManager.currSubDir))
					parentDir.delete();
			}
		}

		try {
			fr = fileManager.newReader(indexFile);
			downloaded = false;

			// Reads all records into parallel lists first, then rewrites the index without the
			// deleted ones. A read error leaves the index untouched.
			while (fr.available() > 0) {
				currFileName = fr.readUTF();
				time = fr.readLong();
				downloaded = fr.readBoolean();

				temp = new File(currFileName);

				if (!temp.isAbsolute()) {
				    temp = new File(logDirName, currFileName);
				}

				fullNames.add(temp.getPath());
				names.add(currFileName);
				times.add(new Long(time));
				downloads.add(Boolean.valueOf(downloaded));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		finally {
			if (fr != null) {
				fr.close();
			}
		}

		//creates a new index file
		indexFile.delete();

		FileManager.FileWriter fw = null;
		try {
			fw = fileManager.newWriter(indexFile.getAbsolutePath(), indexFile, null, false, false);
			for (int i=0; i<names.size(); i++) {

				// Entries keep their original relative name, time and flag. Only membership is
				// tested on the resolved path.
				if (!successful.contains((String) fullNames.get(i))) {
					fw.writeUTF((String)names.get(i));
					fw.writeLong(((Long)times.get(i)).longValue());
					fw.writeBoolean(((Boolean)downloads.get(i)).booleanValue());
				}
			}
		}

		finally {
			if (fw != null) {
				fw.close();
			}
		}
	}

	public synchronized void markFailed(List files) throws Exception {
	}


    public synchronized File getLog(long timestamp) {
		if (!initialized) {
			initialize();
            initialized = true;
		}

        FileManager.FileReader fr  = null;
        String        currFilename = null;
        String        prevFilename = null;
        long          time         = 0;
        File          log          = null;

        try {
            fr = fileManager.newReader(indexFile);

            while (fr.available() > 0) {
                currFilename = fr.readUTF();
                time = fr.readLong();
                fr.readBoolean();

                // Returns the file just before the first record with a time later than
                // timestamp. Returns null if that is the first record. If no record qualifies, it
                // returns null too, since log is never set in the loop.
                if (time > timestamp) {
                    if (prevFilename != null) {
                        log = new File(logDirName, prevFilename);
                    }

                    return log;
                }

                prevFilename = currFilename;
            }

            return log;
        }
        catch (Exception e) {
            e.printStackTrace();
            return log;
        }
        finally {
            if (fr != null) {
                fr.close();
            }
        }
    }


	private final void generateIndexFile(File logDir, File indexFile) throws Exception {
		// only the log subdirectories
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir,String name) {
				if(name.startsWith("logDir")) return true;
				else return false;
			}
		};
		File[] logDirs = logDir.listFiles(filter);

		File log = null;

		ArrayList logs = new ArrayList();
		File[] logFiles;

		// listFiles returns null when logDir cannot be read.
		for(int i=0; i<logDirs.length; i++){
			log = logDirs[i];  // guaranteed to have this dir since it's controlled internally
			if(!log.isDirectory()) continue;
			logFiles = log.listFiles();  // warning: this log will be reused here
			for(int j=0; j<logFiles.length; j++){
				logs.add(logFiles[j]);
			}
		}
		Iterator it = logs.iterator();

		long timestamp;
		while(it.hasNext()){
			log = (File) it.next();
			timestamp = log.lastModified();
			makeIndexEntry(indexFile, log.getParentFile(), log, timestamp);
		}
	}

	public synchronized File[] getLogs(long startTime, long endTime) {
		FileManager.FileReader fr  = null;
        String        filename     = null;
        long          time         = 0;
        ArrayList     logs         = null;

        if (startTime > endTime) {
            throw new IllegalArgumentException("start time {"+startTime+"} is greater than the end time {"+endTime+"}");
        }

    	if (!initialized) {
			initialize();
            initialized = true;
		}
        logs = new ArrayList();
        try {
        	fr = fileManager.newReader(indexFile);

            while (fr.available() > 0) {
            	filename = fr.readUTF();
            	time = fr.readLong();
            	fr.readBoolean();

            	// Bounds are inclusive on both ends. startTime equal to endTime selects records
            	// with exactly that time.
            	if (time >= startTime && time <= endTime) {
            		logs.add(new File(logDirName, filename));
            	}
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
        	if (fr != null) {
        		fr.close();
        	}
        }

        return (File[]) logs.toArray(new File[logs.size()]);
	}

	//if something goes wrong, return the logs read so far
	public synchronized List getFileLogs() {
		FileManager.FileReader fr  = null;
        File          downloadLog  = null;
        String        fileName     = null;
        long          time         = 0;
        ArrayList     logs         = null;
        boolean    downloaded  = false;

    	if (!initialized) {
			initialize();
            initialized = true;
		}

        logs = new ArrayList();
        try {
			System.err.println("LogManager.getFileLogs: indexFile = " + indexFile);
        	fr = fileManager.newReader(indexFile);

            while (fr.available() > 0) {
            	fileName = fr.readUTF();
            	time = fr.readLong();
            	downloaded = fr.readBoolean();

				System.err.println("LogManager.getFileLogs: candidate log file = "+fileName+" "+ time + " " + downloaded);
            	downloadLog = new File(fileName);

            	if (!downloadLog.isAbsolute()) {
            		downloadLog = new File(logDirName, fileName);
            	}

				logs.add(downloadLog);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
			if (fr != null) {
        		fr.close();
			}
        }

        return logs;
	}



	/**
	 * Return a LogFile instance that can be used to resolve the return stream.  This method
	 * will return <code>null</code> if the file corresponding to <code>downloadLog</code> does
	 * not exist or the current locks on the file by the server do not allow the client to
	 * open a connection for reading.
	 *
	 * The <code>downloadLog</code> identifies the relative path name of the log file which on
	 * the return stream is part of is to be resolved.
	 */
    public synchronized LogFile downloadLog(File downloadLog) {
    	try {
    		// Open writers are keyed by canonical path (log files) or by absolute path (index).
    		// Both forms are checked so that a file still being written is never handed out.
    		if (fileManager.isOpen(downloadLog.getCanonicalPath())) {
    			return null;
            }

    		if (fileManager.isOpen(downloadLog.getName())) {
    			return null;
            }

    		// A missing or unreadable file yields null, the same as an open one.
    		if (!(downloadLog.exists() && downloadLog.canRead())) {
    		    return null;
    		}

    		return new LogFile(downloadLog);
        }
    	catch (Exception ex) {
    		ex.printStackTrace();
        }

    	return null;
    }


	public void printIndexFile() {
		printIndexFile(System.out); //$NON-NLS-1$
	}

	public synchronized void printIndexFile(OutputStream os) {
		FileManager.FileReader fr  = null;
        String        filename     = null;
        boolean       downloaded   = true;
        long          time         = 0;

    	if (!initialized) {
			initialize();
            initialized = true;
		}

        try {
        	fr = fileManager.newReader(indexFile);

            while (fr.available() > 0) {
            	filename = fr.readUTF();
            	time = fr.readLong();
            	downloaded = fr.readBoolean();
            	os.write((filename+"( "+time+" "+downloaded+" )").getBytes()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            	os.write(System.getProperty("line.separator").getBytes()); //$NON-NLS-1$
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
        	if (fr != null) {
        		fr.close();
        	}
        }
	}

	/**
	 * Managers are equal when they share the log directory string, matching hashCode below.
	 */
	public boolean equals(Object obj) {
	    if (this == obj) {
	        return true;
	    }

	    if (obj instanceof LogManager) {
	        return logDirName.equals(((LogManager)obj).logDirName);
	    }

	    return false;
	}


	public synchronized void rundown(String threadName, MessageTranslator translator) {
		fileManager.rundown(threadName, translator);
	}


	public int hashCode() {
	    return logDirName.hashCode();
	}


	/***********************************************************************************************************************
	*
	*    INNER CLASSES
	*/
	private class FileManager {

		TObjectIntHashMap threadRotateCount = new TObjectIntHashMap();
		// this should eventually be an object that uses soft or weak references so that files will not hang around for too long
		HashMap           threadToFileMap              = new HashMap();
		HashMap           fileToFileWriterMap          = new HashMap();
		String            currFileName                 = null;
		File              currSubDir                   = null;


		public FileWriter newWriter(String fileName, File fileHandle, MessageTranslator translator, boolean forLogging, boolean append) throws Exception { //$NON-NLS-1$
		    return new FileWriter(fileName, fileHandle, translator, forLogging, append);
		}


        public FileReader newReader(File fileHandle) throws Exception {
            return new FileReader(fileHandle);
        }


            public boolean isOpen(String fileName) {
            	Object check = null;

		synchronized (fileToFileWriterMap) {
            		check = fileToFileWriterMap.get(fileName);
		}

            	if (check != null) {
            		return true;
                }

                return false;
            }

		public void logInternal(String messageId, String message)
		{
		}


            public synchronized FileWriter getOutputStream(File indexFile, String logDirName, String threadName, MessageTranslator translator) throws IOException, Exception {
			String logFilePath = null; //$NON-NLS-1$
			boolean createNewFile = false;
			FileWriter fw = null;
    		File newLogFile = null; //$NON-NLS-1$

    		// A thread already bound to a writer keeps it, whatever the file's size.
    		fw = (FileWriter)threadToFileMap.get(threadName);

            if (fw != null) {
            	return fw;
            }

            // currFileName is null before the first file and after a rundown that closed the
            // current file. Both cases start a new file.
            if ((currFileName == null) || (currFileName.length() == 0)) {  // this is the first file creation
            	createNewFile = true;
            	if(currSubDir == null){  					// first subDir creation
            		currSubDir = createSubDirectory(new File(logDirName));
				}
            } else {										// normal file creation
            	synchronized (fileToFileWriterMap) {
            		fw = (FileWriter)fileToFileWriterMap.get(currFileName);
            	}

            	if (fw == null) {
            		throw new Exception("Invalid file handle state, no handle exists."); //$NON-NLS-1$
            	}

		// Rotation threshold. The current file is shared with another thread only while it is
		// under 20*1024*1024 = 20971520 bytes. size() reads the length on disk, so bytes still
		// buffered in the writer are not counted.
		if (fw.size() < 20*1024*1024) { /* 20 megabytes */
            		threadRotateCount.put(threadName, 0);
                    threadToFileMap.put(threadName, fw);
                    fw.refCount++;

                    return fw;
                }

            	// An oversized file is closed here only when no thread refers to it. Otherwise the
            	// last rundown closes it.
            	if (fw.refCount == 0) {
                	//only close the file if it has no references
                	fileToFileWriterMap.remove(fw.fileName);
                	fw.close();
                }
            	createNewFile = true;

				if(currSubDir == null){ 				// first subDir creation, should never be running into this
					currSubDir = createSubDirectory(new File(logDirName));
				}
            }

            if (createNewFile) {
            	// if we have enough files under current logDir, create a new subDir
				String[] files = currSubDir.list();
				// A subdirectory holds at most 10 files. Once currSubDir lists 10 or more entries,
				// a fresh logDir* directory is started before the new log file is made.
				if(files!=null && files.length>=10){
					currSubDir = createSubDirectory(new File(logDirName));
				}

    			// The temp-file name gives each log a unique iqrt*.log name in the subdirectory.
    			newLogFile = File.createTempFile("iqrt", ".log", currSubDir);
				// The index entry is appended before the writer opens, so the new file is listed
				// even if it stays empty.
				makeIndexEntry(indexFile, currSubDir, newLogFile);

    			logFilePath = newLogFile.getCanonicalPath();

				fw = new FileWriter(logFilePath, newLogFile, translator, true, false);
        	    threadToFileMap.put(threadName, fw);
        	    fw.refCount++;
        	    synchronized (fileToFileWriterMap) {
        	    	fileToFileWriterMap.put(fw.fileName, fw);
        	    }
        	    currFileName = logFilePath;

    			// check the rotation count of all threads and rundown accordingly
				threadRotateCount.put(threadName, 0);
				// Each rotation started by one thread ages every other thread's counter. A thread
				// that has held its writer through more than two rotations (count reaches 3) is
				// run down without resetting currFileName. Its next log call then rebinds it to
				// the newest file.
				Object[] keys = threadRotateCount.keys();
				for(int i=0; i<keys.length; i++){
					if(!((String)keys[i]).equals(threadName)){
						int count = threadRotateCount.get(keys[i]);
						count++;
						if(count>2){
							rundown((String) keys[i], translator, false);
							threadRotateCount.put(keys[i], 0);
						}else{
							threadRotateCount.put(keys[i], count);
						}
					}
				}
            }

			return fw;
		}


        public synchronized void rundown(String threadName, MessageTranslator translator) {
        	rundown(threadName, translator, true);
        }


        public synchronized void rundown(String threadName, MessageTranslator translator, boolean reset) {
        	threadRotateCount.put(threadName, 0);
			FileWriter fw = (FileWriter) threadToFileMap.remove(threadName);

            if (fw != null) {
            	if (fw.refCount > 0) {
            	    fw.refCount--;
                }

            	// Closes only when no thread still refers to the file and it has reached the
            	// rotation size. Smaller shared files stay open for reuse.
            	if (fw.refCount == 0 && fw.size() >= 20*1024*1024) {
            		synchronized (fileToFileWriterMap) {
            			fileToFileWriterMap.remove(fw.fileName);
            		}

	                fw.close(translator);
	                // reset is false for rundowns triggered by rotation aging, which happen right
	                // after currFileName was set to a new file.
	                if (reset && fw.fileName.equals(currFileName)) {
                    	currFileName = null;  //this will force a rotation of the logs if this thread runs down
                    }
                }
            }
        }


        public void flush() throws Exception {
            //Better be threadsafe
            synchronized (fileToFileWriterMap) {
	            Iterator it = fileToFileWriterMap.values().iterator();

	            while (it.hasNext()) {
	                FileWriter fw = (FileWriter)it.next();
	                fw.flush();
	            }
            }
        }


        public void closeAll() {
            //Better be threadsafe
            synchronized (fileToFileWriterMap) {
            	Iterator it = fileToFileWriterMap.values().iterator();
	            while (it.hasNext()) {
	                FileWriter fw = (FileWriter)it.next();
	                fw.close(null);
	            }

	            fileToFileWriterMap.clear();
            }
        }


		// reserves a unique name with a temp file, then replaces that file with a directory
		private File createSubDirectory(File parentDir) throws IOException{
			// createTempFile reserves a unique logDir* name. The placeholder file is then replaced
			// by a directory of the same name.
			File subDir = File.createTempFile("logDir","",parentDir);
			String dirName = subDir.getName();
			subDir.delete();

			subDir = new File(parentDir, dirName);
			subDir.mkdir();

			return subDir;
		}


		public class FileWriter {
			public int refCount = 0;
			public File fileHandle = null;
			public String fileName = null;
            private boolean forLogging = true;
			private DataOutputStream dos = null;
	        private BufferedOutputStream bos = null;
	        private FileOutputStream fos = null;
            private MessageTranslator translator = null;

            public FileWriter(String fileName, File fileHandle, MessageTranslator translator, boolean forLogging, boolean append) throws Exception {
            	this.fileName = fileName;
            	this.fileHandle = fileHandle;
                this.forLogging = forLogging;
                this.translator = translator;

        		// Log writers open their stream and write the LOGFILE_CREATETIME and
        		// LOGFILE_VERSION_INFO header records. Index writers only open a plain stream,
        		// appending or not as requested.
        		if (forLogging) {
        			createDOS(translator);
        		}
        		else {
        			this.fileName = fileName;
        			this.fileHandle = fileHandle;
        			fos = new FileOutputStream(fileName, append); //true for appending;
        		    bos = new BufferedOutputStream(fos);
        		    dos = new DataOutputStream(bos);
        		}
            }

    		public synchronized void logInternal(String messageId, String message) {
    		}

    		public synchronized String toString() {
    			return "File: ["+fileName+"]  size: "+size()+"  refcount: "+refCount;
    		}

    		public synchronized long size() {
    		    return fileHandle.length();
    		}

            public synchronized void flush() throws Exception {
    		    dos.flush();
    		}

    		//writes only the log header stuff.
    		private void createDOS(MessageTranslator translator) {
    		    try {
						 Version versionInfo = Version.version();
						 UUID jvmUUID     = Execution.context().uuids().getJVMWideUUID();

						 fos = new FileOutputStream(fileName);
            bos = new BufferedOutputStream(fos);
            dos = new DataOutputStream(bos);

            if (translator == null) {
                writeUTF("LOGFILE_CREATETIME");
								writeUTF(Thread.currentThread().getName());
                writeUTF(jvmUUID.toString());//jvm id
                writeUTF(jvmUUID.toString());//transaction id
                // Header records use sequence -1 and 0, and the close record uses
                // Integer.MAX_VALUE, so they sort before and after the thread's own entries.
                writeLong(-1);//thread's internal sequence ID
                writeInt(2);//severity
                writeInt(2);//number of items in message
	            // Two items: creation time in milliseconds as text, then a fresh message UUID.
	            writeUTF(String.valueOf(System.currentTimeMillis()));//creation time
	            writeUTF((Execution.context().uuids().getUUID()).toString());//uuid of this message

                writeUTF("LOGFILE_VERSION_INFO");
								writeUTF(Thread.currentThread().getName());
                writeUTF(jvmUUID.toString());//jvm id
                writeUTF(jvmUUID.toString());//transaction id
                writeLong(0);//thread's internal sequence ID
                writeInt(2);//severity
                writeInt(1);//number of items in message
                writeUTF(versionInfo.toString());//version
            } else {
                UUID temp = Execution.context().uuids().getUUID();
                Object[] args = new Object[] {
                                             new Date(System.currentTimeMillis()),
                                             (Execution.context().uuids().getUUID()).toString()
                                             };
                LogEntry logEntry = new LogEntry("LOGFILE_CREATETIME", Thread.currentThread().getName(), args, jvmUUID,
                        -1, temp, 2);
                String message = translator.translate(logEntry);

                if (message == null) {
                    message = "null"; //$NON-NLS-1$
                }

                writeString(message);

                args = new Object[] {
                        versionInfo.toString()
                        };
                logEntry = new LogEntry("LOGFILE_VERSION_INFO", Thread.currentThread().getName(), args, jvmUUID,
                        0, temp, 2);
                message = translator.translate(logEntry);

                if (message == null) {
                    message = "null"; //$NON-NLS-1$
                }

                writeString(message);
            }

    		        dos.flush();
    		    }
                catch (IOException e) {
    	            throw new Error("LOG FAILURE:"+ e);
    	        }
    		}


    		public synchronized void close() {
                close((MessageTranslator) null);
    		}

    		public synchronized void close(MessageTranslator translator) {
                if (forLogging) {
        			closeDOS(translator);
        		}

                else {
                    if (dos != null) {
        			    try {
        			        dos.flush();
        			        dos.close();
        			        dos = null;
        			    }
        			    catch (Exception e){}
        			}

        		    if (bos != null) {
        		        try {
        			        bos.flush();
        			        bos.close();
        			        bos = null;
        		        }
        		        catch (Exception e){}
        		    }

        		    if (fos != null) {
        		        try {
        			        fos.flush();
        			        fos.close();
        				    fos = null;
        			    }
    				    catch (Exception e){}
        			}
                }
    		}

    		/**
    		 * Writes the LOGFILE_CLOSETIME record before closing. A write failure becomes an
    		 * Error.
    		 */
    		private void closeDOS(MessageTranslator translator) {
    			if (dos != null) {
    		        try {
								UUID jvmUUID = Execution.context().uuids().getJVMWideUUID();

    		            if (translator == null) {
    		                writeUTF("LOGFILE_CLOSETIME");
												writeUTF(Thread.currentThread().getName());
    		                writeUTF(jvmUUID.toString());//jvm id
    		                writeUTF(""); //$NON-NLS-1$//transaction id
    		                writeLong(Integer.MAX_VALUE);//thread's internal sequence ID
    		                writeInt(2);//severity
    		                writeInt(1);//number of items in message
    			            writeUTF(String.valueOf(System.currentTimeMillis()));//close time
    		            } else {
    		                UUID temp = Execution.context().uuids().getUUID();
    		                Object[] args = new Object[] {
    		                                             new Date(System.currentTimeMillis())
    		                                             };
    		                LogEntry logEntry = new LogEntry("LOGFILE_CLOSETIME", Thread.currentThread().getName(), args, jvmUUID,
    		                        0, temp, 2);
    		                String message = translator.translate(logEntry);

                            if (message == null) {
                                message = "null"; //$NON-NLS-1$
                            }

    		                writeString(message);
    		            }

    	            dos.flush();
    	            dos.close();
    	        }
    		    catch (IOException e) {
    	            throw new Error("LOG FAILURE:"+ e);
    	        }
    		    }
          		if (bos != null) {
    				try {
    		            bos.close();
          		    } catch (Exception e) {}
				}
				if (fos != null) {
					try {
    	            	fos.close();
				    } catch (Exception e) {}
			}
    		}

            public synchronized void writeString(String sValue) {
    		    try {
                    // writeBytes keeps only the low byte of each char, so translated text is
                    // written as one byte per character.
                    dos.writeBytes(sValue);
    		    }
    		    catch (Throwable ex) {
                    // this is a try that will likely fail as well, since it uses writeUTF
    			writeUTF("ERROR_PARAMTER_CAUSED_EXCEPTION");
    		    }
    		}

    		/**
    		 * Strings longer than 3072 chars are cut and marked before writing.
    		 * DataOutputStream.writeUTF fails above 65535 encoded bytes, and 3072 chars take at
    		 * most 3 bytes each (9216 bytes), so the truncated text plus its marker always fits.
    		 * Any write error is printed and swallowed, so a record can be left short on disk.
    		 */
    		public synchronized void writeUTF(String sValue) {
    			try {
                    if (sValue.length() > 3072) {
                        sValue = sValue.substring(0, 3072) + ".... [truncated]";
                    }

                    dos.writeUTF(sValue);
    		    }
    		    catch (Throwable ex) {
                    ex.printStackTrace();
    		    }
    		}

    		public synchronized void writeBoolean(boolean bValue) {
    		    try {
    	            dos.writeBoolean(bValue);
    		    }
    		    catch (Throwable ex) {
                    ex.printStackTrace();
    			writeUTF("ERROR_PARAMTER_CAUSED_EXCEPTION");
    		    }
    		}

    		public synchronized void writeLong(long lValue) {
    		    try {
    	            dos.writeLong(lValue);
    		    }
    		    catch (Throwable ex) {
                    ex.printStackTrace();
    			writeUTF("ERROR_PARAMTER_CAUSED_EXCEPTION");
    		    }
    		}

    		public synchronized void writeInt(int nValue) {
    		    try {
    	            dos.writeInt(nValue);
    		    }
    		    catch (Throwable ex) {
                    ex.printStackTrace();
    			writeUTF("ERROR_PARAMTER_CAUSED_EXCEPTION");
    		    }
    		}
    	}


    	public class FileReader {
    		public String fileName = null;
    		public DataInputStream dis = null;
    		public FileInputStream fis = null;
    		public File fileHandle = null;

    		public FileReader(File fileHandle) throws Exception, IOException {
                this.fileName = fileHandle.getPath();
    			this.fileHandle = fileHandle;

    			fis = new FileInputStream(fileHandle);
    			dis = new DataInputStream(fis);
    		}

    		/**
    		 * available() drives every read loop. A record cut short at the end of the file makes
    		 * the next read throw EOFException.
    		 */
    		public int available() throws IOException {
    		    return fis.available();
    		}


            //don't catch any exceptions, a formatting error is passed on to the caller
            public String readUTF() throws IOException {
                return dis.readUTF();
    		}

    		public boolean readBoolean() throws IOException {
    			return dis.readBoolean();
    		}

    		public int readInt() throws IOException {
    		    return dis.readInt();
    		}

    		public long readLong() throws IOException {
    			return dis.readLong();
    		}

    		public void close() {
    			if (dis != null) {
        		    try {
        		        dis.close();
        		    }
        		    catch (Exception e) {}
        		}

    		    if (fis != null) {
        		    try {
        		        fis.close();
        		    }
        		    catch (Exception e) {}
    		    }
    		}
    	}
    }


    /***********************************************************************************************************************
	*
	*    COMMAND LINE PROCESSING
	*/
	private static final Map processArgs(String[] args) {
		// Every argument other than -d and its value becomes a key with a null value.
		HashMap map = new HashMap();
		String arg = null;

		for (int i=0; i<args.length; i++) {
			arg = args[i];

			if (arg.equals("-d")) { //$NON-NLS-1$
				i++;

				if (i >= args.length) {
					usage("You must specify a log directory"); //$NON-NLS-1$
				}

				map.put("-d", args[i]); //$NON-NLS-1$
			}

			else {
				map.put(arg, null);
			}
		}

		if (!map.containsKey("-d")) { //$NON-NLS-1$
			usage("You must specify a log directory"); //$NON-NLS-1$
		}

		return map;
	}


	private static final void usage(String msg) {
		if (msg != null) {
			System.err.println();
			System.err.println(msg);
		}

		System.err.println();
		System.err.println("java "+LogManager.class.getName()+" -d <log-directory> [i] [l] [g]"); //$NON-NLS-1$ //$NON-NLS-2$
		System.err.println();
		System.exit(1);
	}

	public static void main(String[] args) throws Exception {
		Map       map = processArgs(args);
		LogManager manager = new LogManager((String) map.remove("-d")); //$NON-NLS-1$

		Iterator it = map.keySet().iterator();
		String  key = null;
		int       i = 0;

		//traverse the options in the map
		while (it.hasNext()) {
			key = ((String) it.next());

			// Options are chosen by first character. i prints the index, g regenerates it from the
			// subdirectories, and l and anything else do nothing.
			switch (key.charAt(0)) {
				case 'i':
					manager.printIndexFile();
					break;

				case 'g':
					File logDir = new File(manager.getLogDirectoryName());

					if (!logDir.isDirectory()) {
						usage("Directory does not exist "+logDir); //$NON-NLS-1$
					}

					// initialize already rebuilds the index. The explicit generateIndexFile then
					// appends each file's record a second time.
					manager.initialize();
	    		    manager.generateIndexFile(logDir, manager.indexFile);
	    		    break;

	    		case 'l':
	    			break;

	    		default:
	    			for (i=0; i<1000; i++) {}
	    			break;
	    		}
	    	}
	}

} /* End of class LogManager */
