/*
 * Holds one language's spell-check settings in final fields, as produced by
 * SpellCheckConfigController; getLexiconCount sums the sizes of its two file lists.
 */
package com.renrevia.spellcheck;

import com.renrevia.util.i18n.Language;

import java.util.List;
import java.util.Properties;

/**
 * Configuration data for SpellCheck.
 */
class SpellCheckConfig {
	final Language language;
	final Properties properties;
	final List staticLexiconFiles;
	final List reloadLexiconFiles;
	final boolean useOntology;
	/**
	 * The threshold is stored as given, with no range check applied here.
	 */
	final int threshold;
	final int maxSuggestions;

	SpellCheckConfig (
			Language language,
			Properties properties,
			List staticLexiconFiles,
			List reloadLexiconFiles,
			boolean useOntology,
			int threshold,
			int maxSuggestions) {
		this.language = language;
		this.properties = properties;
		this.staticLexiconFiles = staticLexiconFiles;
		this.reloadLexiconFiles = reloadLexiconFiles;
		this.useOntology = useOntology;
		this.threshold = threshold;
		this.maxSuggestions = maxSuggestions;
	}

	/**
	 * A null list counts as zero, so two static files and a null reload list give 2.
	 */
	public int getLexiconCount () {
		int rc = 0;
		if (this.staticLexiconFiles != null)
			rc += this.staticLexiconFiles.size();
		if (this.reloadLexiconFiles != null)
			rc += this.reloadLexiconFiles.size();
		return rc;
	}
}
