/*
 * Exercises PasswordController against OKResourceEncryption with a site key set by property. An
 * encrypted password reads back and clear text is refused. The class-name key cannot open a stored
 * password. reencrypt moves older forms to the current AES-GCM form and leaves current and clear
 * values as they are.
 */
package com.renrevia.config.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.RenreviaSecurityException;
import com.renrevia.infra.security.IQEncryptionSHA256;
import com.renrevia.infra.security.OKResourceEncryption;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

public class PasswordControllerTest
{
	/** a refused decryption creates an exception, and exceptions boot the instance */
	@BeforeClass
	public static void useExampleInstallation() throws Exception
	{
		// key() derives the key once and caches it, so the property must be set before anything in
		// this JVM encrypts; set later, it would not take effect.
		System.setProperty("com.renrevia.infra.security.resourceKey", "this site's own key");
		ExampleInstallation.use();
	}

	@Test
	public void getGivesClearTextOfEncryptedPassword() throws Exception
	{
		String encrypted = PasswordController.encrypt("s3cret");
		assertFalse(encrypted.contains("s3cret"));
		assertEquals("s3cret", new PasswordController().get(encrypted));
	}

	@Test
	public void clearTextIsNotADecryptablePassword()
	{
		try
		{
			PasswordController.decrypt("s3cret");
			fail("clear text decrypted");
		}
		catch (RenreviaSecurityException ex)
		{
			// expected: the admin screens encrypt such values
		}
	}

	@Test
	public void aPasswordIsNotReadableWithTheKeyBuiltIntoTheCode() throws Exception
	{
		// The stored form is Base64 of a 12-byte nonce followed by the cipher text and its 128-bit
		// tag, the layout encryptResource writes.
		byte[] all = Base64.getDecoder().decode(PasswordController.encrypt("s3cret"));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// This is the key that key() derives when the property is absent: the SHA-256 of the class
		// name.
		byte[] builtIn = MessageDigest.getInstance("SHA-256").digest(
			OKResourceEncryption.class.getName().getBytes(StandardCharsets.UTF_8));
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(builtIn, "AES"), new GCMParameterSpec(128, all, 0, 12));
		try
		{
			// GCM checks the tag, so a wrong key is refused with AEADBadTagException instead of
			// returning bytes.
			cipher.doFinal(all, 12, all.length - 12);
			fail("decrypted with the built-in key");
		}
		catch (AEADBadTagException ex)
		{
			// expected: the key comes from the site's setting
		}
	}

	@Test
	public void reencryptMovesOldFormsToTheCurrentOne() throws Exception
	{
		String from128 = PasswordController.reencrypt(PasswordController.encrypt128("pw128"));
		assertEquals("pw128", OKResourceEncryption.decryptResource(from128));
		String from256 = PasswordController.reencrypt(IQEncryptionSHA256.encrypt("pw256"));
		assertEquals("pw256", PasswordController.decrypt(from256));
		String current = PasswordController.encrypt("pw");
		// encrypt draws a fresh nonce on each call, so the strings only match if reencrypt returns
		// a current value unchanged.
		assertEquals(current, PasswordController.reencrypt(current));
		assertEquals("plain", PasswordController.reencrypt("plain"));
	}
}
