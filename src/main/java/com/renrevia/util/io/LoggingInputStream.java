/*
 * Copies every byte a caller reads from the wrapped stream into a log file. Each read forwards to
 * the source and then appends what came back to a buffered file stream opened at construction, and
 * close shuts the source before the log.
 */
package com.renrevia.util.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper-Class that will copy/log all data read from the stream into the given
 * file.
 */
public class LoggingInputStream extends FilterInputStream {
	static {
		String rcsid = new String( "$Id: LoggingInputStream.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $" );
	}
	protected OutputStream out;

	public LoggingInputStream( InputStream in, File logFile ) throws IOException {
		super( in );

		out = new BufferedOutputStream( new FileOutputStream( logFile ) );
	}

	public void close() throws IOException {
		try {
			super.close();
		} finally {
			try {
				if ( out != null )
					out.close();
			} catch ( IOException ex ) {}
		}
	}

	public int read() throws IOException {
		int rc = super.read();

		// A return of -1 marks end of stream and is not a byte, so nothing is logged for it.
		if ( rc != -1 )
			out.write( rc );

		return rc;
	}

	public int read( byte b[], int off, int len ) throws IOException {
		int rc = super.read( b, off, len );

		if ( rc > 0 )
			out.write( b, off, rc );

		return rc;
	}

	/**
	 * Because mark is reported as unsupported, callers have no way to rewind, which would
	 * otherwise append the replayed bytes to the log a second time.
	 */
	public boolean markSupported() {
		return false;
	}

	public void reset() throws IOException {
		throw new IOException( "Operation not supported" );
	}
}
