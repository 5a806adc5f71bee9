/*
 * Converts a configuration Map into a SpellCheckConfig, reading fixed keys and filling defaults
 * for missing ones: ontology on, MinSuggestDepth 50, Suggestions typographical, threshold 0 and 10
 * maximum suggestions. The two Properties entries are stored as strings, while the lexicon lists
 * and the language pass through.
 */
package com.renrevia.spellcheck;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.util.i18n.Language;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Convert a configuration map to a SpellCheckConfig.
 */
public class SpellCheckConfigController
		implements
		Controller,
		ISpellCheckConstants {

	static { new String("$Id: SpellCheckConfigController.java 42649 2012-06-18 16:26:55Z author.one@mail.example $"); }

	/**
	 * A null map gives a null config, and a value of the wrong type under any key fails its cast
	 * with ClassCastException.
	 */
	public Object get(Object object)
			throws ConfigControllerException {
		Map values = (Map) object;
		SpellCheckConfig rc = null;
		if (values != null) {
			Language language;
			List mainFiles;
			List userFiles;
			Properties properties;
			int threshold;
			int maxSuggestions;

			language = (Language) values.get("Language");
			// the configured language (built by the Language controller) stands for the registered one the requests carry
			if (language != null && Language.decode(language.getName()) != null)
				language = Language.decode(language.getName());
			// Absent lists stay null, and SpellCheckConfig.getLexiconCount treats them as empty.
			mainFiles = (List) values.get("MainLexicons");
			userFiles = (List) values.get("UserLexicons");


			boolean useOntology = true;
			Boolean useOntologyVal = (Boolean) values.get("UseOntology");
			if (useOntologyVal != null)
				useOntology = useOntologyVal.booleanValue();

			properties = new Properties();
			Integer minDepth = (Integer) values.get("MinSuggestDepth");
			if (minDepth == null)
				minDepth = Integer.valueOf(50);
			properties.put("MinSuggestDepth", minDepth.toString());

			String suggestion = (String) values.get("Suggestions");
			// A blank or whitespace-only value falls back to the default; otherwise the trimmed
			// text is kept, e.g. " x " is stored as "x".
			if (suggestion == null || (suggestion = suggestion.trim()).length() == 0) {
				suggestion = "typographical";
			}
			properties.put("Suggestions", suggestion);

			threshold = 0;
			Integer thresholdVal = (Integer) values.get("DefaultThreshold");
			if (thresholdVal != null) {
				threshold = (thresholdVal).intValue();
			}

			maxSuggestions = 10;
			Integer maxSuggestionsVal = (Integer) values.get("MaxSuggestions");
			if (maxSuggestionsVal != null) {
				maxSuggestions = (maxSuggestionsVal).intValue();
			}
			rc =
					new SpellCheckConfig(
							language,
							properties,
							mainFiles,
							userFiles,
							useOntology,
							threshold,
							maxSuggestions);
		}
		return rc;
	}
}
