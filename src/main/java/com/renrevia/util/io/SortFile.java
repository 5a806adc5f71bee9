/*
 * Sorts a file of records with an external merge sort. The constructor opens the input and output
 * files. sort() reads records in batches of at most the threshold count, sorts each batch in
 * memory and writes it to a numbered temporary file. It then merges all temporary files by
 * repeatedly writing the smallest head record. The prototype record supplied by the caller does
 * all reading, writing and comparing, and its createMaxRecord gives the merge sentinel. sort()
 * closes both streams, so an instance supports only one sort.
 */
package com.renrevia.util.io;

import com.renrevia.retrieve.newIndex.TempDirectoryObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class SortFile {
	static {
		String rcsid = new String( "$Id: SortFile.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $" );
	}
	String inFileName;
	String outFileName;
	DataInputStream dis = null;
	DataOutputStream dos = null;
	int thresholdCount = 0;
	SortRecord rec;
	int tempCount = 0;

	/**
	 * If opening either file throws, the exception is only printed and construction still
	 * completes, with that stream left null.
	 */
	public SortFile( String inName,String outName,SortRecord sortRecord,int count ) {
		inFileName = inName;
		outFileName = outName;
		thresholdCount = count;
		rec = sortRecord;

		try {
			dis =
					new DataInputStream( new BufferedInputStream(
												new FileInputStream( new File( inFileName ) ),8192 ) );
			dos =
					new DataOutputStream( new BufferedOutputStream(
												new FileOutputStream( new File( outFileName ) ),8192 ) );
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}

	public void sort( boolean removeTempFiles ) {
		int count = 0;

		// create ascending sort files (breaking into chunks)

		boolean notDoneWithInput = true;

		while ( notDoneWithInput ) {
			// lastObject starts non-null so that the inner loop runs. It becomes null once
			// readRecord signals the end of input, which also ends the outer loop after this
			// batch.
			SortRecord lastObject = rec.createMaxRecord();
			count = 0;

			ArrayList objs = new ArrayList();

			// Example: with threshold 3 and 7 records, batches hold 3, 3 and 1 records and produce
			// temp files _0, _1 and _2. With exactly 6 records, a third pass reads nothing and no
			// file is written.
			while ( count < thresholdCount && lastObject != null ) {
				lastObject = rec.readRecord( dis );

				if ( lastObject != null ) {
					objs.add( lastObject );
					count++;
				}
			}

			Object[] data;

			data = objs.toArray();
			// sort data using sort algo
			Arrays.sort( data );

			// if hit the end of input data stream exit loop after this temp file
			// written
			if ( lastObject == null )
				notDoneWithInput = false;

			// write data, if any to a temp file
			if ( count > 0 ) {
				// Temp files are named after the output file with a running suffix. The merge
				// phase reopens them using the same pattern for indexes 0 to tempCount-1.
				String tempName = outFileName + "_" + tempCount;

				try {
					DataOutputStream tempDos =
							new DataOutputStream( new BufferedOutputStream(
														new FileOutputStream( new File( tempName ) ),8192 ) );

					for ( int i = 0;i < data.length;i++ )
						rec.writeRecord( tempDos,(SortRecord) data[ i ] );

					tempDos.close();
				} catch ( Exception ex ) {
					ex.printStackTrace();
					throw new RuntimeException( "Could not write temporary sort file " + tempName,ex );
				}

				tempCount++;
			}
		}

		// create merged file
		DataInputStream[] tempIns = new DataInputStream[ tempCount ];
		SortRecord[] currentObjs = new SortRecord[ tempCount ];
		boolean[] tempFileExhausted = new boolean[ tempCount ];
		boolean[] needToRead = new boolean[ tempCount ];

		for ( int i = 0;i < tempCount;i++ ) {
			try {
				String tempName = outFileName + "_" + i;
				tempIns[ i ] =
						new DataInputStream( new BufferedInputStream(
													new FileInputStream( new File( tempName ) ),8192 ) );
			} catch ( Exception ex ) {
				ex.printStackTrace();
			}
		}

		boolean notDoneWithSort = true;
		SortRecord maxObject = rec.createMaxRecord();

		// init need to read to true
		for ( int i = 0;i < tempCount;i++ )
			needToRead[ i ] = true;

		int tempIndex = -1;

		while ( notDoneWithSort ) {
			// read in new data if need to
			for ( int i = 0;i < tempCount;i++ )
				if ( !tempFileExhausted[ i ] && needToRead[ i ] ) {
					currentObjs[ i ] = rec.readRecord( tempIns[ i ] );

					if ( currentObjs[ i ] == null )
						tempFileExhausted[ i ] = true;
				}

			boolean haveSomeData = false;

			for ( int i = 0;i < tempCount;i++ )
				if ( currentObjs[ i ] != null ) {
					haveSomeData = true;

					break;
				}

			// The merge ends once every temp file has returned null.
			if ( haveSomeData ) {
				// reset need to read
				for ( int i = 0;i < tempCount;i++ )
					needToRead[ i ] = false;

				// The max record is the starting minimum, so any real head that compares smaller
				// replaces it. tempIndex ends up naming the file whose head is written next.
				SortRecord minObject = maxObject;

				// pick least object and write to file
				tempIndex = -1;

				for ( int i = 0;i < tempCount;i++ )
					if ( currentObjs[ i ] != null && minObject.compareTo( currentObjs[ i ] ) > 0 ) {
						minObject = currentObjs[ i ];
						tempIndex = i;
					}

				// set need to read
				needToRead[ tempIndex ] = true;

				rec.writeRecord( dos,minObject );
			} else {
				notDoneWithSort = false;
			}
		}

		int tempI = 0;

		// close files
		try {
			dos.flush();
			dos.close();
			dis.close();

			for ( tempI = 0;tempI < tempCount;tempI++ )
				tempIns[ tempI ].close();
		} catch ( Exception ex ) {
			System.err.println( "Problems closing " + tempI );
			ex.printStackTrace();
		}
	}


	public static void main( String[] args ) {
		if ( args.length != 3 ) {
			System.err.println( "Usage SortFile InFile  OutFile thresholdCount" );
			System.exit( 0 );
		}

		// The record prototype is a TempDirectoryObject, which decides the record format and the
		// sort order.
		TempDirectoryObject tdo = new TempDirectoryObject( 0,0,0,0 );

		int thresholdCount = Integer.parseInt( args[ 2 ] );

		SortFile sf = new SortFile( args[ 0 ],args[ 1 ],tdo,thresholdCount );

		sf.sort( true );
	}
}
