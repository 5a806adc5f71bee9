package com.renrevia.util.security;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Password encoding of SecurityHelper: a SHA-256 digest (hex) of the user name, the password
 * and the transaction id of the connection, so the password never travels or shows as plain
 * text and an encoding is tied to one transaction.
 */
public class SecurityHelper13
{

	private SecurityHelper13()
	{
	}

	public static String encodePassword(String userName, String password, int transactionID)
		throws UnsupportedEncodingException
	{
		MessageDigest md;
		try
		{
			md = MessageDigest.getInstance("SHA-256");
		}
		catch (NoSuchAlgorithmException ex)
		{
			// Every Java platform must offer SHA-256, so this is not expected to happen.
			throw new IllegalStateException(ex);
		}
		// String.valueOf turns a null name or password into "null", so null input still gives a
		// digest.
		md.update(String.valueOf(userName).getBytes("UTF-8"));
		// Zero bytes separate the fields, so "ab" with "c" and "a" with "bc" give different
		// digests.
		md.update((byte)0);
		md.update(String.valueOf(password).getBytes("UTF-8"));
		md.update((byte)0);
		md.update(Integer.toString(transactionID).getBytes("UTF-8"));
		byte[] d = md.digest();
		StringBuffer sb = new StringBuffer(d.length * 2);
		for (int i = 0; i < d.length; i++)
		{
			// Two lowercase hex digits per byte, high half first; 32 digest bytes give 64
			// characters.
			sb.append(Character.forDigit((d[i] >> 4) & 0xf, 16));
			sb.append(Character.forDigit(d[i] & 0xf, 16));
		}
		return sb.toString();
	}
}
