/*
 * Names the keys that CCASolutionHandlerController reads from a handler configuration map, plus
 * the two type names that CCASolutionHandlerConfig.getHandler accepts for choosing between the
 * request and response handler prototypes.
 */
package com.renrevia.request.cca;

public interface IConfigConstants 
{
	public static final String CONNECTION_URL = "url";
	public static final String CONNECTION_PROPERTIES = "properties";
	public static final String CLASS = "class";
	public static final String USER = "username";
	public static final String PASSWORD = "password";
	public static final String HANDLER_IMPL = "handlerImpl";
	public static final String RESPONSE_HANDLER_IMPL = "responseHandlerImplMap";
	public static final String DEFINED_HANDLER = "definedHandler";
	public static final String DEFAULT_HANDLER = "defaultHandler";
	public static final String HANDLER = "handler";
	public static final String CCA_URL = "cca-url";
	public static final String REQUEST_HANDLER = "requestHandler";
	public static final String RESPONSE_HANDLER = "responseHandler";
	/**
	 * getHandler compares its argument against these two values with equals, so the match is exact
	 * and case-sensitive.
	 */
	public static final String CCA_REQUEST = "ccaRequest";
	public static final String CCA_RESPONSE = "ccaResponse";
	
	public static final String CRMOD_STATEFULL = "crmodStatefullSessions";
	public static final String CRMOD_URN = "crmodUrn";
	public static final String CRMOD_CLIENTNAME = "crmodClientName";

}
