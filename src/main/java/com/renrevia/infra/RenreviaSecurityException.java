/*
 * Checked exception for security failures, built on RenreviaException's id-and-argument messages.
 * Only the (String, Throwable) constructor sets a disposition, marking the failure
 * TRANSACTION_PERMANENT, and the (Object[], Throwable) form always uses the SECURITY_EXCEPTION id;
 * every other constructor leaves the disposition at 0.
 */
package com.renrevia.infra;

import com.renrevia.request.INameConstants;

/**
 * A wrapper class to explain security exceptions.
 */

public class RenreviaSecurityException extends RenreviaException implements
		INameConstants {
	static {
		new String(
				"$Id: RenreviaSecurityException.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $");
	}

	private static final long serialVersionUID = 8100L;

	public RenreviaSecurityException(String id, Object[] args) {
		super(id, args);
	}

	public RenreviaSecurityException(String id) {
		super(id);
	}

	public RenreviaSecurityException(Throwable t) {
		super(t);
	}

	public RenreviaSecurityException(String msg, Throwable t) {
		super(msg, t);
		setDisposition(TRANSACTION_PERMANENT);
	}

	public RenreviaSecurityException(Object[] args, Throwable t) {
		super("SECURITY_EXCEPTION", args, t);
	}

	public RenreviaSecurityException(String id, Object[] args, Throwable t) {
		super(id, args, t);
	}
}
