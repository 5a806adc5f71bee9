/*
 * Configuration attribute names for handlers, required authentication and the request type used on
 * session expiration.
 */
package com.renrevia.infra.requestprocessor;

/**
 * RequestProcessor Configuration Constants.
 */
public interface IProcessorConfigConstants
{

	final static String HANDLERS = "handlers";
	final static String REQUIRES_AUTHENTICATION = "requiresAuthentication";
	final static String REQUEST_TYPE_ON_SESSION_EXPIRATION = "requestTypeOnSessionExpiration";
}
