/*
 * Configuration key names for the request list, the request modifier and the result-language
 * preference variable.
 */
package com.renrevia.infra.requestprocessor;

interface IConfigConstants 
{
	public static final String REQUEST_CONFIGURATION = "requestprocessor.requests[]";
	public static final String REQUEST_MODIFIER = "requestprocessor.requestModifier";
	public static final String PREFERENCE_VAR_RESULT_LAN = "result_language";
}
