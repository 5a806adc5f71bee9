/*
 * Package-private string constants. The NO_* values are passed as messages to
 * IncompleteConfigurationException when a configuration entry is missing; the others are result
 * keys, status markers and separators.
 */
package com.renrevia.request.cca;

interface ILogConstants 
extends com.renrevia.log.ILogConstants
{
	public static final String NO_CONNECTION_URL = "NO_CONNECTION_URL";
	public static final String NO_USER = "NO_USER";
	public static final String NO_PASSWORD = "NO_PASSWORD";
	public static final String NO_HANDLER = "NO_HANDLER";
	public static final String NO_CCA_REQUEST_HANDLER = "NO_CCA_REQUEST_HANDLER";
	public static final String NO_CCA_RESPONSE_HANDLER = "NO_CCA_RESPONSE_HANDLER";
	public static final String IMDOCUMENTID_SPERATOR = ";";
	public static final String LINK_UNLINK_RESULT = "linkUnlinkResult";
	public static final String EMAIL_SOLUTION_RESULT = "emailSolutionResult";
	public static final String SUCCESS = "[success]";
	public static final String FAILED = "[failed]";
	public static final String LINK = "link";
	public static final String UNLINK = "unlink";
	public static final String NULL_STRING = "null";
	public static final String CREATESR_RESULT = "createSRResult";
	public static final String DEBUG_MESSAGE = "DEBUG_MESSAGE";
}
