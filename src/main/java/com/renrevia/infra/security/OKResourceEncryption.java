package com.renrevia.infra.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of resources (config passwords, authentication tokens, URLs): AES-256 in GCM mode
 * with a fresh random nonce, written as Base64 of nonce + cipher text. GCM authenticates the
 * text, so decrypting anything this class did not encrypt (clear text, older encodings) fails
 * with OKEncryptionException instead of returning garbage. The key is the SHA-256 of the system
 * property com.renrevia.infra.security.resourceKey; without it, of the built-in text that the
 * example installation's passwords are encrypted with.
 */
public class OKResourceEncryption
{
	private static final String ALGORITHM = "AES/GCM/NoPadding";
	private static final int NONCE_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final String KEY_PROPERTY = "com.renrevia.infra.security.resourceKey";
	private static final SecureRandom random = new SecureRandom();
	private static SecretKeySpec key;

	private OKResourceEncryption()
	{
	}

	protected static synchronized SecretKeySpec key() throws GeneralSecurityException
	{
		if (key == null)
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest(System.getProperty(KEY_PROPERTY, OKResourceEncryption.class.getName()).getBytes(StandardCharsets.UTF_8));
			key = new SecretKeySpec(digest, "AES");
		}
		return key;
	}

	public static String encryptResource(String resource) throws OKEncryptionException
	{
		if (resource == null)
			throw new OKEncryptionException("ENCRYPTION_NULL_RESOURCE");
		try
		{
			byte[] nonce = new byte[NONCE_LENGTH];
			random.nextBytes(nonce);
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, nonce));
			byte[] encrypted = cipher.doFinal(resource.getBytes(StandardCharsets.UTF_8));
			byte[] all = new byte[nonce.length + encrypted.length];
			System.arraycopy(nonce, 0, all, 0, nonce.length);
			System.arraycopy(encrypted, 0, all, nonce.length, encrypted.length);
			return Base64.getEncoder().encodeToString(all);
		}
		catch (GeneralSecurityException ex)
		{
			throw new OKEncryptionException("ENCRYPTION_FAILED", ex);
		}
	}

	public static String decryptResource(String encrypted) throws OKEncryptionException
	{
		if (encrypted == null)
			throw new OKEncryptionException("ENCRYPTION_NULL_RESOURCE");
		byte[] all;
		try
		{
			all = Base64.getDecoder().decode(encrypted.trim());
		}
		catch (IllegalArgumentException ex)
		{
			throw new OKEncryptionException("DECRYPTION_FAILED", ex);
		}
		if (all.length < NONCE_LENGTH + TAG_BITS / 8)
			throw new OKEncryptionException("DECRYPTION_FAILED");
		try
		{
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, all, 0, NONCE_LENGTH));
			byte[] plain = cipher.doFinal(all, NONCE_LENGTH, all.length - NONCE_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		}
		catch (GeneralSecurityException ex)
		{
			throw new OKEncryptionException("DECRYPTION_FAILED", ex);
		}
	}
}
