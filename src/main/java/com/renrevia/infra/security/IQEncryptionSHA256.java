package com.renrevia.infra.security;

import com.renrevia.infra.RenreviaSecurityException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The earlier password encryption: AES-256 (key from SHA-256) in CBC mode with a fixed IV, as
 * Base64. It is deterministic, so encrypting a decrypted value gives the same text back; that is
 * how util.ConfigTo256 recognizes values in this form before moving them to
 * OKResourceEncryption.
 */
public class IQEncryptionSHA256
{
	private static final String ALGORITHM = "AES/CBC/PKCS5Padding";
	private static SecretKeySpec key;
	private static IvParameterSpec iv;

	private IQEncryptionSHA256()
	{
	}

	private static synchronized void init() throws GeneralSecurityException
	{
		// Key and IV are built once and shared by all calls. The synchronized init keeps
		// concurrent first calls from building them twice.
		if (key == null)
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// The key is the 32-byte SHA-256 digest of the class name, hence AES-256. Renaming or
			// moving the class changes the key, and values written before can no longer be read.
			byte[] digest = md.digest(IQEncryptionSHA256.class.getName().getBytes(StandardCharsets.UTF_8));
			key = new SecretKeySpec(digest, "AES");
			byte[] ivBytes = new byte[16];
			// The IV is the first 16 of the 32 bytes of the digest of the key. It is the same for
			// every value, which is what makes encrypt deterministic.
			System.arraycopy(md.digest(digest), 0, ivBytes, 0, 16);
			iv = new IvParameterSpec(ivBytes);
		}
	}

	public static String encrypt(String text) throws RenreviaSecurityException
	{
		try
		{
			init();
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		}
		catch (GeneralSecurityException ex)
		{
			throw new RenreviaSecurityException("ENCRYPTION_FAILED", new Object[0], ex);
		}
	}

	/**
	 * Decrypts a value in this form. A value that is not in this form is returned unchanged, so
	 * callers tell the form by checking that encrypt(decrypt(value)) gives value back.
	 */
	public static String decrypt(String encrypted) throws RenreviaSecurityException
	{
		Cipher cipher;
		try
		{
			init();
			cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, key, iv);
		}
		catch (GeneralSecurityException ex)
		{
			throw new RenreviaSecurityException("DECRYPTION_FAILED", new Object[0], ex);
		}
		try
		{
			// Whitespace around the value is trimmed before Base64 decoding.
			return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.trim())), StandardCharsets.UTF_8);
		}
		catch (GeneralSecurityException ex)
		{
			// A padding or Base64 failure means the value is not in this form, so it is returned
			// unchanged instead of throwing.
			return encrypted;
		}
		catch (IllegalArgumentException ex)
		{
			return encrypted;
		}
	}
}
