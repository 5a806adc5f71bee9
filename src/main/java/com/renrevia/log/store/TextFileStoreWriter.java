/*
 * Writes console-formatted lines to numbered text files in a log directory, moving to the next
 * sequence number once the current file passes 50 MB. The writer is opened either by the
 * constructor that takes a file or by the first rotate call, and writeString expects one of these
 * to have run. Writes are flushed every tenth line, and every hundredth line checks the file size.
 * Outside conversion mode, a size rotation deletes the lowest-numbered file when the directory
 * scan finds more than 21 numbered files.
 */
package com.renrevia.log.store;

import com.renrevia.infra.Execution;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class TextFileStoreWriter extends ConsoleStoreWriter {

	static {
		new String(
				"$Id: TextFileStoreWriter.java 42649 2012-06-18 16:26:55Z dev.author@vcs.example $");
	}

	private File logFile;

	private File logDir;

	private BufferedWriter writer;

	private String instance_name;

	/**
	 * Counts writeString calls, including those suppressed by noTailOutput, and drives the flush
	 * and size checks.
	 */
	private int x;

	/**
	 * Lowest and highest sequence numbers from the last directory scan. Scans reset minFileSeq but
	 * never lower currentFileSeq.
	 */
	private int minFileSeq = Integer.MAX_VALUE;
	private int currentFileSeq = -1;

	/**
	 * When true, getFileSequences skips deleting old files.
	 */
	boolean conversion = false;

	public TextFileStoreWriter(File logDir, String eventDbVersion,
			StoreUtils storeUtils, String instance_name) {

		super(eventDbVersion, storeUtils);
		this.logDir = logDir;
		this.instance_name = instance_name;

	}

	public TextFileStoreWriter(String eventDbVersion, StoreUtils storeUtils) {

		super(eventDbVersion, storeUtils);

	}

	public void setIsConversion() {
		conversion = true;
	}

	public TextFileStoreWriter(File logDir, String eventDbVersion,
			File logFile, StoreUtils storeUtils, String instance_name) {

		super(eventDbVersion, storeUtils);
		this.logFile = logFile;
		this.instance_name = instance_name;

		this.logDir = logDir;
		try {
			// Opens in append mode, so existing content in the given file is kept.
			writer = new BufferedWriter(new FileWriter(logFile, true), 1000);
		} catch (IOException e) {
			writer = null;
			throw new LogStoreException(e);
		}

	}

	synchronized public void flushLog() {
		try {
			writer.flush();
		} catch (IOException e) {

			throw new LogStoreException(e);
		}

	}

	synchronized public void writeString(String st) {
		try {
			x++;
			// noTailOutput is inherited from the superclass; when it is set, lines are counted but
			// not written.
			if (noTailOutput)
				return;
			writer.write(st);
			writer.write(System.getProperty("line.separator"));

			if (x % 10 == 0)
				writer.flush();
			// Example: on calls 100, 200 and so on, a file longer than 52428800 bytes is rotated.
			if (x % 100 == 0) {
				if (logFile != null && logFile.exists()
						&& logFile.length() > 50 * 1024 * 1024) {
					rotate(logFile);
				}
			}

		} catch (Exception e) {
			throw new LogStoreException(e);
		}
	}

	/**
	 * Scans every directory entry. Names that getTextFileSeq rejects with a RuntimeException are
	 * skipped and not counted. With no numbered files, currentFileSeq becomes 0.
	 */
	private void getFileSequences() {
		minFileSeq = Integer.MAX_VALUE;
		File[] files = logDir.listFiles();
		int numberOfFiles = 0;
		for (int i = 0; i < files.length; i++) {
			try {
				int seq = utils.getTextFileSeq(files[i].getName());
				if (seq < minFileSeq)
					minFileSeq = seq;
				if (seq > currentFileSeq)
					currentFileSeq = seq;
				numberOfFiles++;
			} catch (RuntimeException rte) {
				// iterate through names no cardinal discovered
			}

		}
		if (currentFileSeq < 0)
			currentFileSeq = 0;
		if (conversion) {
			return;
		}
		// Example: 22 numbered files gives 21 > 20, so the file with the lowest sequence is
		// deleted; at most one file goes per scan.
		if (numberOfFiles - 1 > 20) {
			String logFileName = utils.getTextFileName("renrevia_"
					+ instance_name, minFileSeq);
			File logFileToDel = new File(logDir, logFileName);
			System.out.println("Deleteing File " + logFileName);
			logFileToDel.delete();
		}

	}

	/**
	 * A null argument does nothing. If the current file is over 50 MB, it moves to sequence
	 * currentFileSeq+1 with a truncating writer. A current file within the limit is only flushed.
	 * With no current file yet, the scan picks the highest existing sequence and appends to that
	 * file.
	 */
	synchronized public void rotate(File basedFile) {
		if (basedFile == null)
			return;
		if (logFile != null && logFile.exists()
				&& logFile.length() > 50 * 1024 * 1024) {
			getFileSequences();
			// Example: files numbered 3 to 7 leave currentFileSeq at 7 after the scan, so the new
			// file uses 8.
			currentFileSeq++;
			String logFileName = utils.getTextFileName("renrevia_"
					+ instance_name, currentFileSeq);
			logFile = new File(logDir, logFileName);
			if (writer != null) {
				try {
					writer.flush();
					writer.close();
				} catch (IOException e1) {
					writer = null;
					Execution.context().log().logStackTrace(e1);
				}
			}
			try {
				writer = new BufferedWriter(new FileWriter(logFile), 1000);
			} catch (IOException e) {
				writer = null;
				throw new LogStoreException(e);
			}
			return;
		}
		if (logFile != null) {
			try {
				writer.flush();
			} catch (IOException e) {

				throw new LogStoreException(e);
			}
			return;
		}
		getFileSequences();
		String logFileName = utils.getTextFileName("renrevia_" + instance_name,
				currentFileSeq);
		logFile = new File(logDir, logFileName);

		try {
			writer = new BufferedWriter(new BufferedWriter(new FileWriter(
					logFile, true), 1000));
		} catch (IOException e) {
			writer = null;
			throw new LogStoreException(e);
		}

	}

	public File getCurrentLogFile() {
		return logFile;
	}

	/**
	 * True while a writer is open, meaning rotate or the file constructor has run and close has
	 * not.
	 */
	synchronized public boolean isRotatedAtLeastOnce() {
		return writer != null;

	}

	/**
	 * Empties the current file by reopening it in truncate mode. If the open fails, writer stays
	 * null and only a stack trace is printed.
	 */
	protected synchronized void reset() {
		close();
		try {
			writer = new BufferedWriter(new FileWriter(logFile, false), 1000);
		} catch (IOException e) {
			writer = null;
			e.printStackTrace();
		}

	}

	synchronized public void close() {
		try {
			writer.flush();
			writer.close();
		} catch (IOException e) {

			Execution.context().log().logStackTrace(e);

		}
		writer = null;
	}

}
