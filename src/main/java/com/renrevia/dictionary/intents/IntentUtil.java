package com.renrevia.dictionary.intents;

import com.renrevia.dictionary.DictionaryException;
import com.renrevia.infra.Execution;

/**
 * Converts between intent names and their match variables.
 */
public class IntentUtil {

	private static final String VAR_PREFIX = "INTENT_";
	private static final String GLOBAL_VAR_PREFIX = "#INTENT_";
	
	public static String getVariable(String name) {
		
		// For example, "Reset password" becomes "#INTENT_RESET_PASSWORD".
		return (GLOBAL_VAR_PREFIX + name.replaceAll(" ", "_")).toUpperCase();
	}
	
	public static Intent getIntentFromVariable(String variable) throws DictionaryException {
		
		// Only the prefix without '#' is matched here, so the output of getVariable is rejected.
		if (!variable.startsWith(VAR_PREFIX)) return null;
		// Underscores turn back into spaces but the case is kept, e.g. "INTENT_RESET_PASSWORD"
		// becomes "RESET PASSWORD".
		String name = variable.substring(VAR_PREFIX.length()).replaceAll("_", " ");
		return Execution.context().intents().getIntentByName(name);
	}
}
