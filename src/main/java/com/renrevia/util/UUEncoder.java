/*
 * Uuencodes bytes: encode turns one chunk into a line made of a count character, four characters
 * per three bytes and a newline, and main writes a file between a begin header and an end line on
 * standard output.
 */
package com.renrevia.util;

import java.io.FileInputStream;

public class UUEncoder {
	private static byte xlate(int b) {
		// Zero maps to '`' instead of a space; the decoder's xlate maps '`' back to zero.
		if (b == 0)
			return '`';
		else
			return (byte) (b + ' ');
	}

	public static byte[] encode(byte[] bytes, int length) {
		// Four characters for each started group of three bytes, plus the count and the newline:
		// 45 bytes take 15*4+2 = 62, and length 0 gives just "`" and a newline.
		byte[] retval = new byte[(((length + 2) / 3) * 4) + 2];
		int write = 0;
		int read = 0;

		retval[write++] = xlate(length);

		while (read < length) {
			int accum = (bytes[read++] & 0xff) << 16;

			if (read < length)
				accum |= (bytes[read++] & 0xff) << 8;
			if (read < length)
				accum |= bytes[read++] & 0xff;

			retval[write++] = xlate((accum >> 18) & 0x3f);
			retval[write++] = xlate((accum >> 12) & 0x3f);
			retval[write++] = xlate((accum >> 6) & 0x3f);
			retval[write++] = xlate(accum & 0x3f);
		}

		retval[write++] = '\n';

		return retval;
	}

	public static void main(String[] args) throws Exception {
		byte[] buffer = new byte[45];

		System.out.write(("begin 666 " + args[0] + "\n").getBytes("ASCII"));

		FileInputStream fis = new FileInputStream(args[1]);
		while (true) {
			int n = fis.read(buffer, 0, buffer.length);
			if (n == -1)
				break;
			System.out.write(encode(buffer, n));
		}
		// This zero-length line closes the data before "end".
		System.out.write(encode(null, 0));
		System.out.write("end\n".getBytes("ASCII"));
	}
}
