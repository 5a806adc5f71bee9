package com.renrevia.util.crypto;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of the data given with update(), read as 32 lower-case hex digits by
 * valueString() (or as bytes by value()). Strings are digested as their UTF-8 bytes.
 */
public class MD5
{

	private final MessageDigest digest;

	private byte[] value;

	public MD5()
	{
		try
		{
			digest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException ex)
		{
			// every Java runtime has MD5
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Starts a new digest: the data given so far is forgotten.
	 */
	public void reset()
	{
		value = null;
		digest.reset();
	}

	public void update(byte[] bytes, int offset, int length)
	{
		// New data makes the cached value stale.
		value = null;
		digest.update(bytes, offset, length);
	}

	public void update(byte[] bytes)
	{
		update(bytes, 0, bytes.length);
	}

	public void update(String s)
	{
		try
		{
			update(s.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * @return the digest of everything given so far (the data given later adds to it).
	 */
	public byte[] value()
	{
		if (value == null)
		{
			try
			{
				// digest() resets the digest it is called on, so it runs on a copy and later
				// update() calls add to the same data.
				value = ((MessageDigest)digest.clone()).digest();
			}
			catch (CloneNotSupportedException ex)
			{
				throw new IllegalStateException(ex);
			}
		}
		// A copy, so a caller cannot change the cached value.
		return value.clone();
	}

	public String valueString()
	{
		byte[] v = value();
		StringBuffer sb = new StringBuffer(32);
		for (int i = 0; i < v.length; i++)
		{
			// High half first, masked to drop sign extension: byte 0xA5 gives "a5".
			sb.append(Character.forDigit((v[i] >> 4) & 0xf, 16));
			sb.append(Character.forDigit(v[i] & 0xf, 16));
		}
		return sb.toString();
	}

	@Override
	public String toString()
	{
		return valueString();
	}
}
