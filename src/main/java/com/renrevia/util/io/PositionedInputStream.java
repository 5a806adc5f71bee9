package com.renrevia.util.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Helper-Class that will keep track of the start position within the
 * input stream.
 */
public class PositionedInputStream extends FilterInputStream {
	static {
		String rcsid = new String( "$Id: PositionedInputStream.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $" );
	}
	/**
	 * Offset of this stream's first byte within the enclosing data; only recorded, never used to
	 * seek.
	 */
	protected long start;


	/**
	 * The stream is not moved to start; the caller must pass a stream already positioned there.
	 */
	public PositionedInputStream( InputStream is, long start ) {
		super( is );

		this.start = start;
	}


	public long getStart() {
		return start;
	}
}
