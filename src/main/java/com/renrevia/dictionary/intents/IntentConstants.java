/*
 * String constants naming three alias kinds: root concept, context property and UEM.
 */
package com.renrevia.dictionary.intents;

public class IntentConstants {
	
	public static final String ALIAS_ROOT_CONCEPT = "ROOT_CONCEPT";
	public static final String ALIAS_CONTEXT_PROPERTY = "CONTEXT_PROPERTY";
	public static final String ALIAS_UEM = "UEM";
}
