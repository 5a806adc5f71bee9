package com.renrevia.infra.security;

import com.renrevia.infra.RenreviaSecurityException;

/**
 * A resource could not be encrypted, or a text is not one that OKResourceEncryption encrypted.
 */
public class OKEncryptionException extends RenreviaSecurityException
{
	private static final long serialVersionUID = 1L;

	public OKEncryptionException(String id)
	{
		super(id);
	}

	public OKEncryptionException(String id, Throwable cause)
	{
		// This exception has no message arguments; the cause is kept.
		super(id, new Object[0], cause);
	}
}
