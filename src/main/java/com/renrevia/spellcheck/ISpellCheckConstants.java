package com.renrevia.spellcheck;

import com.renrevia.content.CharacterEncoding;

/**
 * Constants for the spellcheck mechanism.  These are not part of of 
 * the ISpellCheck interface because language platforms may want to
 * implement the ISpellCheck interface while not necessarily depending
 * on these constants.
 *
 */
interface ISpellCheckConstants extends ISpellCheckLogConstants {

	/** The language for which the spellchecker is instantiated. */
	static final String LANGUAGE = "Language";

	/** The global properties data used to configure the spell checker */
	static final String PROPERTIES = "SpellCheckProperties";

	/** The minimum suggest depth, below which the indexer will not update */
	static final String MIN_SUGGEST_DEPTH = "MinSuggestDepth";

	/** The default minimum suggest depth, below which the indexer will not update */
	static final int DEFAULT_MIN_SUGGEST_DEPTH = 50;

	/** The default max suggestions spellcheck would make. */
	static final int MAX_SUGGESTIONS = 10;

	/**  A threshold lower than anything might happen. */
	static final int IGNORE_THRESHOLD = Integer.MIN_VALUE;

	/** The user lexicons. */
	static final String USER_LEXICONS = "UserLexicons";

	/** The a lexicon for the words that we search against. */
	static final String MAIN_LEXICONS = "MainLexicons";

	/** Whether spellchecking is supported. */
	static final String ENABLED = "Enabled";

	/* 
	 * Configuration settings used from within <spellcheck> configuration.
	 */

	/** The spelling suggestions. */
	static final String SUGGESTION = "Suggestions";

	/** The default type of spelling suggestion */
	static final String DEFAULT_SUGGESTION = "typographical";

	/** The name of the data directory */
	static final String DATA_DIRECTORY_NAME = "DataDir";

	/** The default level at which to consider words to be correct */
	static final String DEFAULT_THRESHOLD_STR = "DefaultThreshold";

	/** The maximum number of suggested words to generate for a given query */
	static final String MAX_SUGGESTIONS_STR = "MaxSuggestions";

	/** Whether the thesaurus is to be used as a user lexicon. */
	static final String USE_ONTOLOGY = "UseOntology";

	/** Default level at which to consider word to be correct */
	static final int DEFAULT_THRESHOLD = 0;

	/** Prefix of the spell check archive */
	final String ARCHIVE_PREFIX = "spellcheck";

	/** Extention of the spell check archive */
	final String ARCHIVE_EXT = "zip";

	/** Lexicon extension of the converted thesaurus. */
	final String ONTOLOGY_LEXICON_EXT = ".tlx";

	/** Prefix of custom lexicon files. */
	final String DEFAULT_CUSTOM_LEXICON_PREFIX = "userCustom_";

	/** Extension of custom lexicon files. */
	final String DEFAULT_CUSTOM_LEXICON_EXT = ".tlx";

	/** The name of the correct.tlx lexicon. */
	final String CORRECT_LEXICON_TLX = "correct.tlx";

	/* 
	 * Speller lexicon file header.
	 */

	/** Key used in the header of lexicon files to indicate language & character encoding.*/
	final String LEXFILE_LANG_KEY = "#LID";

	/** The default language / character encoding. */
	final int DEFAULT_LEXFILE_LANG = 0x7878;

	/** Max lexicon files per directory */
	final int MAX_LEXICONS_PER_DIRECTORY = 10;

	/** The default character set */
	final String DEFAULT_CHARSET = CharacterEncoding.UTF_8().getName();

	/**
	 * Directory for custom spellcheck information
	 */
	final String DIRECTORY_NAME = "spellchecker";
}
