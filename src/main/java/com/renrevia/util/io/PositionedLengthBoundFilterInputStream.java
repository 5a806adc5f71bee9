/*
 * Presents a LengthBoundFilterInputStream as a PositionedInputStream. The superclass only holds
 * the start offset. Every read, skip, available, mark, reset and close call is delegated to an
 * inner length-bounded stream built from the caller's source, length, end marker and close flag.
 */
package com.renrevia.util.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Helper-Class that will keep track of the start position within the
 * input stream, as well as the maximum length.
 */
public class PositionedLengthBoundFilterInputStream extends PositionedInputStream {
	static {
		String rcsid = new String( "$Id: PositionedLengthBoundFilterInputStream.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $" );
	}
	protected LengthBoundFilterInputStream lbis;

	public PositionedLengthBoundFilterInputStream( InputStream is, long length, long start, int endMarker ) throws IOException {
		// Uses false for closeStream when the caller does not choose.
		this( is, length, start, endMarker, false );
	}


	public PositionedLengthBoundFilterInputStream( InputStream is, long length, long start, int endMarker, boolean closeStream ) throws IOException {
		// The superclass receives null as its stream and keeps only start. Every data path
		// therefore has to be overridden below to reach lbis instead.
		super( null, start );

		lbis = new LengthBoundFilterInputStream( is, length, endMarker, closeStream );
	}


	public int read() throws IOException {
		return lbis.read();
	}

	public int read( byte[] buf ) throws IOException {
		return lbis.read( buf );
	}

	public int read( byte[] buf, int start, int len ) throws IOException {
		return lbis.read( buf, start, len );
	}

	public void close() throws IOException {
		lbis.close();
	}

	public long skip( long n ) throws IOException {
		return lbis.skip( n );
	}

	public int available() throws IOException {
		return lbis.available();
	}

	public void mark( int readlimit ) {
		lbis.mark( readlimit );
	}

	public void reset() throws IOException {
		lbis.reset();
	}

	public boolean markSupported() {
		return lbis.markSupported();
	}
}
