/*
 * Provides helpers for 4-byte big-endian integers and for whole-array transfers between streams.
 * readInt builds on readFully, and writeInt emits one 4-byte array. The byte-array helpers read a
 * stream until it ends or write an array in bounded chunks.
 */
package com.renrevia.util.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
	/**
	 * Loops because a single read may return fewer bytes than requested. An early -1 throws
	 * instead of leaving the buffer partly filled.
	 */
	public static void readFully( InputStream is, byte[] buf ) throws IOException {
		int pos = 0;

		do {
			int temp = is.read( buf, pos, buf.length - pos );

			if ( temp == -1 )
				throw new IOException( "Unexpected end-of-stream encounteredd!" );

			pos += temp;
		} while ( pos != buf.length );
	}

	public static int readInt( InputStream is ) throws IOException {
		byte[] buf = new byte[ 4 ];
		readFully( is, buf );

		// Assembles the bytes big-endian, with masking by 0xFF undoing sign extension. Example:
		// bytes 00 00 01 02 give (1<<8)|2 = 258.
		int rc = (((buf[ 0 ] & 0x000000FF) << 8 | (buf[ 1 ] & 0x000000FF)) << 8 | (buf[ 2 ] & 0x000000FF)) << 8  | (buf[3] & 0x000000FF);

		return rc;
	}
	private static int readIntOrig( InputStream is ) throws IOException {
		int rc = is.read();
		if ( rc == -1 )
			throw new IOException( "Unexpected end-of-stream encounteredd!" );

		int temp = is.read();
		if ( temp == -1 )
			throw new IOException( "Unexpected end-of-stream encounteredd!" );
		rc = rc << 8 | temp;

		temp = is.read();
		if ( temp == -1 )
			throw new IOException( "Unexpected end-of-stream encounteredd!" );
		rc = rc << 8 | temp;

		temp = is.read();
		if ( temp == -1 )
			throw new IOException( "Unexpected end-of-stream encounteredd!" );
		rc = rc << 8 | temp;

		return rc;
	}

	public static void writeInt( OutputStream os, int value ) throws IOException {
		byte[] buf = new byte[ 4 ];

		// Fills the array from the low byte upward so the high byte is written first. Example: 258
		// gives buf 00 00 01 02.
		buf[ 3 ] = (byte) (value & 0x000000FF);
		value = ((value >> 8) & 0x00FFFFFF);

		buf[ 2 ] = (byte) (value & 0x000000FF);
		buf[ 1 ] = (byte) (value >> 8);
		buf[ 0 ] = (byte) (value >> 16);
		
		os.write( buf );
	}
	private static void writeIntOrig( OutputStream os, int value ) throws IOException {
		int byte3 = (value & 0x000000FF);
		value = ((value >> 8) & 0x00FFFFFF);
		int byte2 = (value & 0x000000FF);
		int byte1 = (value >> 8);
		int byte0 = (value >> 16);

		os.write( byte0 );

		os.write( byte1 );

		os.write( byte2 );

		os.write( byte3 );
	}

	public static byte[] readIntoByteArray( InputStream is ) throws IOException {
		return readIntoByteArray( is, 8192 );
	}

	public static byte[] readIntoByteArray( InputStream is, int bufferSize ) throws IOException {
		byte[] rc = null;

		// read from inputstream.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		BufferedInputStream bis = new BufferedInputStream( is, bufferSize );
		try {
			byte[] buffer = new byte[ bufferSize ];
			int count = 0;

			// Keeps reading until read returns 0 or -1. The result holds every byte seen up to
			// that point.
			while ( (count = bis.read( buffer, 0, buffer.length )) > 0 ) {
				baos.write( buffer, 0, count );
			}
			baos.flush();
		} finally {
			if ( baos != null ) {
				try {
					baos.close();
				} catch ( IOException ex ) {}
			}
		}

		rc = baos.toByteArray();

		return rc;
	}


	public static void writeFromByteArray( byte[] data, OutputStream os ) throws IOException {
		writeFromByteArray( data, os, 8192 );
	}


	public static void writeFromByteArray( byte[] data, OutputStream os, int chunkSize ) throws IOException {
		int start = 0;
		int remaining = data.length;

		// Example: 20000 bytes with the default 8192 chunk size are written as 8192, 8192 and
		// 3616. An empty array writes nothing.
		while ( remaining > 0 ) {
			int chunk = remaining;

			if ( chunk > chunkSize )
				chunk = chunkSize;

			os.write( data, start, chunk );

			remaining -= chunk;
			start += chunk;
		}
	}
}
