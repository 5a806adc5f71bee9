package com.renrevia.retrieve.newIndex;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.revision.RevisionManager;
import com.renrevia.util.io.FileUtils;

import gnu.trove.TIntIntHashMap;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

/**
 * Class to read the extra document data information
 */
public class ExtraDocData {

	static {
		new String(
				"$Id: ExtraDocData.java 42649 2012-06-18 16:26:55Z builder@build.example $");
	}

	TIntIntHashMap docs; // map of doc-ids to 1-based array positions

	int byteSizes[]; // array of byte sizes for each doc

	int tokenCounts[]; // array of token counts for each doc

	String fetchURLs[]; // array of fetch URLs for each doc

	String displayURLs[]; // array of display URLs for each doc

	int docCount = 0;

	int errorCount = 0;

	String collectionName = null;

	String fileName = null;

	DataInputStream disExtraDocData = null;

	/**
	 * This method is instantiated with collection name to locate the extra doc
	 * data file
	 * 
	 * @param in_collectionName
	 */
	public ExtraDocData(String in_collectionName) {
		collectionName = in_collectionName;
		RevisionManager rm = null;
		File f = null;
		try {
			rm = ArchExecution.context().revisionManager();
			f = ContentFileStorage.getRevisionedFile(rm,
					ContentFileStorage.buildRevisionIndexPath("maintenance",collectionName));
		} catch (Exception ex) {
			System.err.println("Extra Doc Data not available " + ex);
			// An empty map keeps lookups from throwing; every docId then reports as missing.
			docs = new TIntIntHashMap(1);
			return;
		}
		String path = null;

		if (f != null) {
			path = FileUtils.normalizePath(f);
		}

		// When f is null, path is null and this becomes "null/extra_doc_data.dat", so the load
		// below finds no file.
		fileName = path + "/" + "extra_doc_data" + ".dat";

		// Only the doc map and token counts load eagerly; the other arrays are read on first
		// request by their getters.
		loadData(TOKEN_COUNTS);
	}

	final int TOKEN_COUNTS = 1;

	final int BYTE_SIZES = 2;

	final int FETCH_URLS = 3;

	final int DISPLAY_URLS = 4;

	/**
	 * Each record is docId, byte size, token count, fetch URL and display URL, read in that order.
	 * Every field is read on each pass so the stream stays aligned, but only the one selected by
	 * dataType is kept. The loop ends at the first read failure, normally end of file.
	 */
	private void loadData(int dataType) {
		int count = 0;

		try {
			// If the file cannot be opened, count stays 0 and the arrays are empty; the record
			// loop then stops on its first read.
			disExtraDocData = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName)), 8 * 1024));
			count = disExtraDocData.readInt();
		} catch (Exception ex) {
			System.err.println("ERROR OPENING EXTRA DOC INFO FILE");
			Execution.context().log().logStackTrace(ex);
		}

		switch(dataType) {
		case TOKEN_COUNTS:
			// Must run first: the doc map filled here is the only map used by every other lookup.
			// Capacity is count + 1 so an empty file still gets a non-zero size.
			docs = new TIntIntHashMap(count + 1);
			tokenCounts = new int[count];
			break;
		case BYTE_SIZES:
			byteSizes = new int[count];
			break;
		case FETCH_URLS:
			fetchURLs = new String[count];
			break;
		case DISPLAY_URLS:
			displayURLs = new String[count];
			break;
		default:
			break;
		}

		boolean notDone = true;

		int index = 0;

		try {
			while (notDone) {
				try {
					int docId = disExtraDocData.readInt();

					if (dataType == TOKEN_COUNTS) {
						// Positions are stored 1-based because TIntIntHashMap returns 0 for a
						// missing key, so 0 means "unknown document".
						docs.put(docId, index + 1);
						docCount++;
					}

					int byteSize = disExtraDocData.readInt();
					if (dataType == BYTE_SIZES) {
						byteSizes[index] = byteSize;
					}

					int tokenCount = disExtraDocData.readInt();
					if (dataType == TOKEN_COUNTS) {
						tokenCounts[index] = tokenCount;
					}

					String fetchUrl = disExtraDocData.readUTF();
					if (dataType == FETCH_URLS) {
						fetchURLs[index] = fetchUrl;
					}

					String displayUrl = disExtraDocData.readUTF();
					if (dataType == DISPLAY_URLS) {
						displayURLs[index] = displayUrl;
					}

					index++;
				} catch (Exception ex) {
					notDone = false;
				}
			}
		} finally {
			try {
				if (disExtraDocData != null) {
					disExtraDocData.close();
					disExtraDocData = null;
				}
			} catch (Exception fex) {
				;
			}
		}
	}
	
	/**
	 * Released arrays are reread from disk by the next getter that needs them.
	 */
	public void releaseDisplayURLs() {
		displayURLs = null;
	}

	public void releaseFetchURLs() {
		fetchURLs = null;
	}
	
	public void releaseByteSizes() {
		byteSizes = null;
	}

	public String getDisplayURL(int docId) {
		if (displayURLs == null) loadData(DISPLAY_URLS);

		int index = docs.get(docId);

		if ((index > 0) && (displayURLs != null)) {
			return displayURLs[index - 1];
		}

		System.err.println("Missing Extra Doc Data for " + docId);

		return "";
	}

	public String getFetchURL(int docId) {
		if (fetchURLs == null) loadData(FETCH_URLS);

		int index = docs.get(docId);

		if ((index > 0) && (fetchURLs != null)) {
			return fetchURLs[index - 1];
		}

		System.err.println("Missing Extra Doc Data for " + docId);

		return "";
	}

	/**
	 * Method to return the token count of a given docId
	 * 
	 * @param docId
	 *            (integer)
	 * @return int (token count)
	 */
	public int getTokenCount(int docId) {
		int index = docs.get(docId);

		if (index > 0)
			return tokenCounts[index - 1];

		System.err.println("Missing Extra Doc Data for " + docId);

		errorCount++;

		// Limits stack-trace logging to the first 39 missing documents so a bad collection does
		// not flood the log.
		if (errorCount < 40) {
			Exception ex = new Exception();
			Execution.context().log().logStackTrace(ex);
		}

		return 0;
	}

	/**
	 * Method to return the document count
	 * 
	 * @return int (doc count)
	 */
	public int getDocCount() {
		return docCount;
	}
	
	/**
	 * Method to return the byte size of a given docId
	 * 
	 * @param docId
	 *            (integer)
	 * @return int (byte size)
	 */
	public int getByteSize(int docId) {
		if (byteSizes == null) loadData(BYTE_SIZES);

		int index = docs.get(docId);

		if (index > 0) {
			return byteSizes[index - 1];
		}

		System.err.println("Missing Extra Doc Data for " + docId);

		return 0;
	}

	/**
	 * returns the set of documents in the collection
	 * 
	 * @return sorted array of document ids
	 */
	public int[] getDocumentIds() {
		int rc[] = null;
		
		if (docs != null) {
			// keys() comes back in hash order, so it is sorted before returning.
			rc = docs.keys();
			Arrays.sort(rc);
		}
		else {
			rc = new int[0];
		}

		return rc;
	}

	public static void main(String args[]) {
		if (args.length != 1) {
			System.err.println("Usage ExtraDocData collection");
			System.exit(0);
		}

		ExtraDocData edd = new ExtraDocData(args[0]);

		int[] docIds = edd.getDocumentIds();

		for (int i = 0; i < docIds.length; i++) {
			System.err.println("Document = " + docIds[i]);
			System.err.println("\tByte Size = " + edd.getByteSize(docIds[i]));
			System.err.println("\tToken Count = " + edd.getTokenCount(docIds[i]));
			System.err.println("\tFetch URL = " + edd.getFetchURL(docIds[i]));
			System.err.println("\tDisplay URL = " + edd.getDisplayURL(docIds[i]));
		}}
}
