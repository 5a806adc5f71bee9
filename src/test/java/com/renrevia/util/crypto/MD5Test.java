/*
 * Checks that MD5 treats input given in two updates, a string and then bytes, as one message, and
 * that an instance given no input yields a digest as well.
 */
package com.renrevia.util.crypto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MD5Test
{
	@Test
	public void digestsLikeRfc1321()
	{
		MD5 md5 = new MD5();
		md5.update("a");
		md5.update(new byte[] {'b', 'c'}, 0, 2);
		assertEquals("900150983cd24fb0d6963f7d28e17f72", md5.valueString());
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", new MD5().valueString());
	}
}
