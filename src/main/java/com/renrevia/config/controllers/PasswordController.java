package com.renrevia.config.controllers;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.infra.RenreviaSecurityException;
import com.renrevia.infra.security.IQEncryptionSHA256;
import com.renrevia.infra.security.OKResourceEncryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Controller of config entries of type "password": config keeps passwords encrypted, get()
 * gives the clear text. Passwords are encrypted with OKResourceEncryption; decrypt128 reads the
 * oldest form (AES-128), and reencrypt moves a value in that form, or in the IQEncryptionSHA256
 * form, to the current one.
 */
public class PasswordController implements Controller
{
	/**
	 * @return the clear text of an encrypted password
	 */
	public Object get(Object value) throws ConfigControllerException
	{
		if (value == null)
			return null;
		try
		{
			// Surrounding blanks are dropped before decrypting.
			return decrypt(value.toString().trim());
		}
		catch (RenreviaSecurityException ex)
		{
			throw new ConfigControllerException("BAD_ENCRYPTED_PASSWORD", new Object[0], ex);
		}
	}

	public static String encrypt(String clearText) throws RenreviaSecurityException
	{
		return OKResourceEncryption.encryptResource(clearText);
	}

	/**
	 * @throws RenreviaSecurityException when the text is not an encrypted password (for example
	 *             clear text)
	 */
	public static String decrypt(String encrypted) throws RenreviaSecurityException
	{
		return OKResourceEncryption.decryptResource(encrypted);
	}

	/**
	 * Reads a password in the oldest form: AES-128 (ECB) as Base64.
	 */
	public static String decrypt128(String encrypted) throws RenreviaSecurityException
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key128());
			return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.trim())), StandardCharsets.UTF_8);
		}
		catch (GeneralSecurityException ex)
		{
			throw new RenreviaSecurityException("DECRYPTION_FAILED", new Object[0], ex);
		}
		catch (IllegalArgumentException ex)
		{
			// Text that is not Base64 makes the decoder throw IllegalArgumentException, which is
			// reported like a failed decryption.
			throw new RenreviaSecurityException("DECRYPTION_FAILED", new Object[0], ex);
		}
	}

	/**
	 * Encrypts in the oldest form (the counterpart of decrypt128, for converting old values).
	 */
	static String encrypt128(String clearText) throws RenreviaSecurityException
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key128());
			return Base64.getEncoder().encodeToString(cipher.doFinal(clearText.getBytes(StandardCharsets.UTF_8)));
		}
		catch (GeneralSecurityException ex)
		{
			throw new RenreviaSecurityException("ENCRYPTION_FAILED", new Object[0], ex);
		}
	}

	/**
	 * Re-encrypts a password in an old form (128 or SHA256) with the current encryption. A value
	 * already in the current form, or in no known form, is returned unchanged.
	 */
	public static String reencrypt(String value) throws RenreviaSecurityException
	{
		try
		{
			// The current form is tried first, so a value that is already current is returned as
			// it is and never encrypted twice.
			decrypt(value);
			return value;
		}
		catch (RenreviaSecurityException ex)
		{
			// not the current form
		}
		try
		{
			// The value is re-encrypted only when the 128 form decrypts; a failure falls through
			// to the SHA256 form.
			return encrypt(decrypt128(value));
		}
		catch (RenreviaSecurityException ex)
		{
			// not the 128 form
		}
		String clear = IQEncryptionSHA256.decrypt(value);
		// The value counts as the SHA256 form only if re-encrypting its decrypted text gives the
		// trimmed value back; otherwise it is returned unchanged.
		if (IQEncryptionSHA256.encrypt(clear).equals(value.trim()))
			return encrypt(clear);
		return value;
	}

	private static SecretKeySpec key128() throws GeneralSecurityException
	{
		// The key is the 16-byte MD5 digest of this class's fully qualified name, which makes it
		// an AES-128 key. Renaming or moving the class changes the key, and old values then no
		// longer decrypt.
		byte[] digest = MessageDigest.getInstance("MD5").digest(
			PasswordController.class.getName().getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(digest, "AES");
	}

	/**
	 * Prints the encrypted form of each argument (for writing passwords into config files).
	 */
	public static void main(String[] args) throws Exception
	{
		// Prints one line for each argument, in order.
		for (int i = 0; i < args.length; i++)
			System.out.println(encrypt(args[i]));
	}
}
