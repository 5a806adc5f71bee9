package com.renrevia.infra.security;

/**
 * <p>
 * Infra Component: Security
 * </p>
 *
 * <p>
 * This exception is thrown during login when additional response is needed from the user.
 */
public class RenreviaAuthenticationResponseException extends RenreviaAuthenticationException {
	/**
	 * Matches the serialVersionUID used by the other classes in this package.
	 */
	private static final long serialVersionUID = 8100L;
	static {
		new String("$Id: RenreviaAuthenticationResponseException.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
	}

	/**
	 * Thrown by the login step when more input is needed; LoginHandler catches it ahead of its
	 * parent type to show another login screen.
	 */
	public RenreviaAuthenticationResponseException() {
		super("AUTHENTICATION_RESPONSE_MESSAGE");
	}

}
