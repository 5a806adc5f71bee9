/*
 * Dumps a token reverse index to standard error. A directory stream supplies a token count and
 * then (token, offset) pairs, and each offset locates a length-prefixed postings list in a
 * random-access data file. Each posting is printed as document id and token count, followed by
 * that many token offsets. The loop stops at the first pair the directory stream cannot supply.
 */
package com.renrevia.retrieve.newIndex;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;

public class dbxOldReverseIndex {



	static 
	{
		new String("$Id: dbxOldReverseIndex.java 42649 2012-06-18 16:26:55Z developer@example.com $");
	}
			

	/*
	 * Dump the contents for the requested baseDirectory
	 */
	public static void dbxPrintOldTokenReverse(String baseDirectory, String collectionName, String namespace)  {
		DataInputStream disDirectoryMerge = null;
		RandomAccessFile disMerge = null;

		try {
			// Open the new Reverse Index Directory for Reading
			//
			String fileName = IndexConstants.oldReverseObjectDirectoryFileName(baseDirectory, collectionName, namespace, "Tokens");
			// Buffered stream for reading the directory file in sequence; the data file needs
			// random access for the seeks below.
			disDirectoryMerge = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName)), 8192));

			// Open the new Reverse Index Binary File for Reading
			//
			fileName = IndexConstants.oldReverseObjectDataFileName(baseDirectory, collectionName, namespace, "Tokens");
			disMerge = new RandomAccessFile(new File(fileName), "r");		

			// The leading int is the token count. It is only printed: the loop below ignores it
			// and stops when a read fails.
			int temp = disDirectoryMerge.readInt();

			System.err.println("Number of Tokens " + temp);	
		} catch (Exception ex) {

		}
		String token = null;
		boolean notDone = true;
		while (notDone) {
			long offset;
			try {
				token = disDirectoryMerge.readUTF();
				offset = disDirectoryMerge.readLong();					
				disMerge.seek(offset);		
			} catch (Exception ex) {
				// Any read or seek failure ends the dump. This includes end of stream, and a
				// NullPointerException when the opens above failed and left a stream null.
				notDone = false;
			}
			if (notDone) {
				try {
					System.err.print(token+"->");

					int length = disMerge.readInt();
					// The byte length becomes a count of 4-byte ints. For example, 24 bytes gives
					// 6 ints: docId, numTokens=4 and four offsets, printed as [docId:4][a, b, c,
					// d].
					length = length / 4;
					for(int i = 0;i< length;) {								
						int docId = disMerge.readInt();
						i++;
						int numTokens = disMerge.readInt();
						i++;
						System.err.print("\t["+docId+":"+numTokens+"][");
						for(int k = 0;k<numTokens;k++) {
							if (k != 0) {
								System.err.print(", ");
							}
							int tokenOffset = disMerge.readInt();
							System.err.print(tokenOffset);
							i++;
						}
						System.err.print("]");
					}
					System.err.println("");					
				} catch (Exception ex) {

				}	
			}
		}  
	}

	public static void main(String[] args) {
		long startTime = System.currentTimeMillis();
		// Runs the dump against a fixed base directory, collection and namespace.
		dbxPrintOldTokenReverse("/temp/newIndex", "collection_1", "FullText");
		long endTime = System.currentTimeMillis();
		System.err.println("Total time in Milliseconds: "+(endTime-startTime));
	}
}
