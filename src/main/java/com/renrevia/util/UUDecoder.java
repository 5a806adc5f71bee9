/*
 * Decodes uuencoded text one line at a time: decode turns an encoded line into bytes, and main
 * writes a file's decoded body to standard output, skipping the header line and stopping at EOF or
 * a line starting with "end".
 */
package com.renrevia.util;

import java.io.BufferedReader;
import java.io.FileReader;

public class UUDecoder {
	private static int xlate(char c) {
		if (c == '`')
			return 0;
		else
			return c - ' ';
	}

	public static byte[] decode(String line) {
		char[] chars = line.toCharArray();
		// The first character gives the byte count: '#' is 3, and "#0V%T" decodes to the bytes of
		// "Cat". The line must not be empty.
		int length = xlate(chars[0]);
		byte[] retval = new byte[length];
		int read = 1;
		int write = 0;

		while (write < length) {
			int accum = 0;

			// Missing characters count as zero, so a short line still yields length bytes.
			if (read < chars.length)
				accum = xlate(chars[read++]) << 18;
			if (read < chars.length)
				accum |= xlate(chars[read++]) << 12;
			if (read < chars.length)
				accum |= xlate(chars[read++]) << 6;
			if (read < chars.length)
				accum |= xlate(chars[read++]);

			retval[write++] = (byte) (accum >> 16);
			if (write < length)
				retval[write++] = (byte) ((accum >> 8) & 0xff);
			if (write < length)
				retval[write++] = (byte) (accum & 0xff);
		}

		return retval;
	}

	public static void main(String[] args) throws Exception {

		BufferedReader br = new BufferedReader(new FileReader(args[0]));

		String line = br.readLine();
		if (line == null)
			System.exit(1);

		while (true) {
			line = br.readLine();
			if (line == null || line.startsWith("end"))
				break;
			System.out.write(decode(line));
		}
	}
}
