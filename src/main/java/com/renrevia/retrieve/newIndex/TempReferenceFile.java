/*
 * Handles a temporary file of link references. In write mode it appends records of document id,
 * code, language and link text under the base directory. In read mode it walks the forward index
 * paths from ForwardPath, last path first, and reads each path's reference file into a TreeSet of
 * ReferenceEntry. The usual read order is construct, readAllReferences, then runDown. disReference
 * and currentPathIndex are shared between openNextForwardFiles and readAllReferences.
 */
package com.renrevia.retrieve.newIndex;

import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.util.i18n.Language;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.TreeSet;

public class TempReferenceFile implements ILogConstants {

	static {
		new String("$Id: TempReferenceFile.java 42649 2012-06-18 16:26:55Z author.two@mail.example $");
	}

	String baseDirectory;
	String collectionName;
	String namespace;
	ForwardPath fp = null;
	TreeSet data;
	DataOutputStream dosReference = null;
	DataInputStream disReference = null;
        int pathCount = 0;
	String [] paths = null;
	int currentPathIndex = 0;
	String currentPath = null;
	
	/**
	 * Takes paths[currentPathIndex] and then decrements the index, so paths are used from the end
	 * toward 0. With pathCount 3 it opens indexes 2, 1 and 0, and the fourth call returns -1. The
	 * previous input stream is closed before the next opens. It returns 1 after an open, and -1
	 * when the paths are exhausted or the open fails.
	 */
	private int openNextForwardFiles() {
		//open next files
		if (currentPathIndex >= 0) {
			currentPath = paths[currentPathIndex--];
			Execution.context().log().event(2,
                    "DEBUG_MESSAGE", "Opening next set of files in "+currentPath);

			String fileName = IndexConstants.referenceTemporaryFileName(currentPath, collectionName, namespace);
			try {
				if(disReference != null)
					disReference.close();
				disReference = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName)), 8 * 1024));
			} catch (Exception ex) {
				Execution.context().log().event(2,
	                    "DEBUG_MESSAGE", "Bad Forward Index data: "+currentPath);
				Execution.context().log().logStackTrace(ex);
				return -1;
			}
			return 1;
		}
		return -1;
	}

	/**
	 * writeMode opens the output file under baseDirectory. Otherwise the paths come from
	 * ForwardPath and the first reference file is opened. If ForwardPath throws, the failure is
	 * logged and data stays null.
	 */
	public TempReferenceFile(String in_baseDirectory, String in_collectionName, String in_namespace, boolean writeMode, boolean fullFlag) {

		baseDirectory = new String(in_baseDirectory);
		collectionName = new String(in_collectionName);
		namespace = new String(in_namespace);

		// tokenReference
		String fileName = IndexConstants
				.referenceTemporaryFileName(baseDirectory, collectionName, namespace);
		try {
			if (writeMode)
				dosReference = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(fileName)), 8 * 1024));
			else {
				try {
					fp = new ForwardPath(true, collectionName, baseDirectory);
					pathCount = fp.getPathCount();
					paths = fp.getPaths();
					currentPathIndex = pathCount - 1;
					// The result is not checked. If this open fails, or pathCount is 0,
					// disReference stays null and the first read in readAllReferences throws; that
					// moves on to the next path or ends the loop.
					openNextForwardFiles();
					data = new TreeSet();
				} catch (UnstructuredDataException ex) {
	                Execution.context().log().event(0,
	                        "OBTAINING_FORWARD_INDEXES_FAILED", collectionName,
	                        namespace, ex);
				}
			}
		} catch (Exception ex) {
			Execution.context().log().logStackTrace(ex);
		}

	}

	/**
	 * Field order must match readAllReferences: two ints, then two modified-UTF strings. A null
	 * language or failed write is logged, not thrown.
	 */
	public void writeReference(int docId, Language language, String linkText, int code) {
		try {
			dosReference.writeInt(docId);
			dosReference.writeInt(code);
			dosReference.writeUTF(language.toString());
			dosReference.writeUTF(linkText);
		} catch (Exception ex) {
			Execution.context().log().logStackTrace(ex);
		}
	}

	/**
	 * Reads records until any exception, normally end of file, then moves to the next path's file.
	 * The loop ends only when openNextForwardFiles returns -1. The TreeSet stores once any entries
	 * its ordering treats as equal.
	 */
	public void readAllReferences() {
		//initialize rcMoreTodo to non zero since openNextForwardFiles() returns -1 on exception
		int rcMoreTodo=1;
		while (rcMoreTodo != -1) {
			try {
				int myDocId = disReference.readInt();
				int myCode = disReference.readInt();
				String myLanguage = disReference.readUTF();
				String myPhrase = disReference.readUTF();

				data.add(new ReferenceEntry(myDocId, myCode, myLanguage, myPhrase));
			} catch (Exception ex) {
				rcMoreTodo = openNextForwardFiles(); 
			}
		}
	} 

	/**
	 * Closes whichever stream this mode opened; in read mode dosReference is null.
	 */
	public void runDown() {
                Execution.context().log().event(2,
                        "DEBUG_MESSAGE", "Running down TRF");
		try {
			if (dosReference != null)
				dosReference.close();
			if (disReference != null)
				disReference.close();
		} catch (Exception ex) {
			Execution.context().log().logStackTrace(ex);
		}
	}

}
