/*
 * A handler throws this exception to demand a login. It carries the request type to resume
 * afterwards and the login fields that the current execution's AAS returned when the exception was
 * built. getLoginSpec turns those fields into the XML node shown to the user.
 */
package com.renrevia.infra.security;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.RenreviaSecurityException;
import com.renrevia.request.HandlerException;
import com.renrevia.request.INameConstants;
import com.renrevia.util.xml.Node;

/**
 * <p>
 * Infra Component: Security
 * </p>
 *
 * <p>
 * This class is thrown by handlers that decide that the principal must login in order to continue.
 */
public class RenreviaAuthenticationRequiredHandlerException extends HandlerException implements INameConstants {
	private static final long serialVersionUID = 8100L;

	static {
		new String("$Id: RenreviaAuthenticationRequiredHandlerException.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
	}

	String nextRequest = null;
	protected Field[] loginFields = null;

	public RenreviaAuthenticationRequiredHandlerException(String nextRequest) throws RenreviaSecurityException {
		super("AUTHORIZATION_REQUIRED_HANDLER_EXCEPTION");
		this.nextRequest = nextRequest;
		loginFields = ArchExecution.context().aas().getLoginFields();
	}

	public RenreviaAuthenticationRequiredHandlerException(String nextRequest, String name, String value) throws RenreviaSecurityException {
		super("AUTHORIZATION_REQUIRED_HANDLER_EXCEPTION", new Object[] { name, value });
		this.nextRequest = nextRequest;
		// Passes name and value both as message arguments and to the AAS, so the fields it returns
		// can depend on them.
		loginFields = ArchExecution.context().aas().getLoginFields(name, value);
	}

	public String getNextRequest() {
		return nextRequest;
	}

	public Field[] getLoginFields() {
		return loginFields;
	}

	/**
	 * Returns null when the AAS supplied no fields.
	 */
	public Node getLoginSpec() {
		if (loginFields != null)
			return RenreviaAuthenticationException.getLoginSpec(loginFields);
		return null;
	}
}
