/*
 * Forwards each extraction call to the log store held by the current execution context's log,
 * which getLogStore looks up again on every call. The main method locates the extraction service,
 * can list and download local entries, and, with its fixed flags, has the local service pull
 * entries from a remote instance's service before waiting for ENTER.
 */
package com.renrevia.log;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.Instance;
import com.renrevia.infra.RemoteApplication;
import com.renrevia.infra.RemoteInstance;
import com.renrevia.log.store.LogStoreIndexEntry;
import com.renrevia.util.io.FileTransferWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 *
 *This is a wrapper object to the Log Store of the current execution context.
 */
public class LogExtractionImpl implements LogExtractionService {
	static {
		new String("$Id: LogExtractionImpl.java 42649 2012-06-18 16:26:55Z build.user@corp.example $");
	}

	public List getExtractableEntries() throws IOException {
		return getLogStore().getExtractableEntries();
	}
	
	public void rotate() {
		getLogStore().rotate();
	}
	
	public FileTransferWrapper downloadEntry(LogStoreIndexEntry downloadEntry, LogStoreIndexEntry statusEntry) throws IOException {
		return getLogStore().downloadEntry(downloadEntry, statusEntry);
	}
	
	public void extractEntries(LogExtractionService remoteLogExtractionService) throws IOException {
		getLogStore().extractEntries(remoteLogExtractionService);
	}	
	
	/**
	 * The store is not cached, so each delegate uses whichever store the context holds when it is
	 * called, and subclasses can override this to supply another store.
	 */
	protected LogStore getLogStore() {
		return Execution.context().log().getLogStore();
	}
	
	/**
	 * <code>main</code> method for testing this log extraction facility.
	 *
	 * @param args a <code>String[]</code> value
	 */
	public static void main(String[] args) throws Exception {
		// With these values only the remote branch below runs.
		boolean localTest = false;
		boolean remoteTest = true;
		
		LogExtractionService les = (LogExtractionService) ArchExecution.context().locate("logExtractionService");
		if(localTest){
			List availableEntries = les.getExtractableEntries();
			System.out.println("available entries: " + availableEntries);
			for(int i = 0; i < availableEntries.size(); i++) {
				LogStoreIndexEntry lsie = (LogStoreIndexEntry) availableEntries.get(i);
				// A null status entry is passed, and the printout shows whether the returned file
				// exists locally.
				FileTransferWrapper ftw = les.downloadEntry(lsie, null);
				System.out.println("ftw: " + ftw);
				System.out.println("file: " + ftw.getAbsoluteFile() + " exists: " + ftw.getAbsoluteFile().exists());
			}			
		}
		
		if(remoteTest){
			// The remote instance and its application are both looked up by the name "default".
			RemoteInstance germany = Instance.getInstance().getRemoteInstance(null, null, "default");
			RemoteApplication ra = germany.getRemoteApplication("default");
			LogExtractionService rles = (LogExtractionService) ra.locate("logExtractionService");
			// The local service drives the extraction and takes the remote service as its source.
			les.extractEntries(rles);
		}

		// Blocks until ENTER is pressed before main returns.
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		System.out.println("Press ENTER to continue: ");
		br.readLine();
	}
	
}
