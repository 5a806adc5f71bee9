/*
 * Declares the string keys that the spell-check package uses for its log entries, as constants in
 * a package-private interface that also inherits every constant of ILogConstants. Each value is a
 * literal identical to its field name, so code that implements or references this interface can
 * log with a symbolic name and still emit a readable key.
 */
package com.renrevia.spellcheck;

import com.renrevia.log.ILogConstants;

/**
 * Because the interface is package-private, only types in com.renrevia.spellcheck can implement or
 * refer to it. Implementing it brings both these keys and the inherited ILogConstants keys into
 * scope unqualified.
 */
interface ISpellCheckLogConstants extends ILogConstants
{
	/**
	 * In an interface every field is already public, static and final, so the written modifiers
	 * change nothing. Each field is a compile-time constant that javac inlines into the classes
	 * using it, so changing a value means recompiling those classes as well.
	 */
	public final static String SPELLCHECK_DEBUG = "SPELLCHECK_DEBUG";
	public final static String SPELLCHECK_TIMING = "SPELLCHECK_TIMING";
	public final static String SPELLCHECK_EXCEPTION = "SPELLCHECK_EXCEPTION";
	public final static String SPELLCHECK_BAD_LEXICON = "SPELLCHECK_BAD_LEXICON";
	public final static String SPELLCHECK_NULL_LEXICON = "SPELLCHECK_NULL_LEXICON";
	public final static String SPELLCHECK_NO_LEXICONS = "SPELLCHECK_NO_LEXICONS";
	public final static String SPELLCHECK_NO_PROPERTIES = "SPELLCHECK_NO_PROPERTIES";
	public final static String SPELLCHECK_ENABLE_ERROR = "SPELLCHECK_ENABLE_ERROR";
	public final static String SPELLCHECK_INTERACTIVE_INITIALIZED = "SPELLCHECK_INTERACTIVE_INITIALIZED";
	public final static String SPELLCHECK_AUTO_INITIALIZED = "SPELLCHECK_AUTO_INITIALIZED";
	/**
	 * The field name and its string are separate literals. Renaming one without the other makes
	 * them differ, and any code comparing keys sees only the string.
	 */
	public final static String SPELLCHECK_WORD_CORRECTED = 				"SPELLCHECK_WORD_CORRECTED";
	public final static String SPELLCHECK_WORD_NO_CORRECTION = 		"SPELLCHECK_WORD_NO_CORRECTION";
	public final static String SPELLCHECK_STRING_CORRECTED = 			"SPELLCHECK_STRING_CORRECTED";
	public final static String SPELLCHECK_STRING_NO_CORRECTION = 	"SPELLCHECK_STRING_NO_CORRECTION";
	public final static String SPELLCHECK_SUGGEST = 							"SPELLCHECK_SUGGEST";
	public final static String SPELLCHECK_DISABLED = 							"SPELLCHECK_DISABLED";
	public final static String SPELLCHECK_ENABLED = 							"SPELLCHECK_ENABLED";
	public final static String SPELLCHECK_VERSION = 					    "SPELLCHECK_VERSION";
	public final static String SPELLCHECK_LEXICON_FILE = 			    "SPELLCHECK_LEXICON_FILE";
	public final static String SPELLCHECK_NO_DATA_DIRECTORY = "SPELLCHECK_NO_DATA_DIRECTORY";
	public final static String SPELLCHECK_ONTOLOGY_UNAVAILABLE = "SPELLCHECK_ONTOLOGY_UNAVAILABLE";
	public final static String SPELLCHECK_ONTOLOGY_SHUTDOWN = 		"SPELLCHECK_ONTOLOGY_SHUTDOWN";
	public final static String SPELLCHECK_SYNCHRONIZATION_FAILURE = 	"SPELLCHECK_SYNCHRONIZATION_FAILURE";
	public final static String SPELLCHECK_TEXT_LEXICON = 							"SPELLCHECK_TEXT_LEXICON";
	public final static String SPELLCHECK_COMPRESSED_LEXICON = 				"SPELLCHECK_COMPRESSED_LEXICON";
	public final static String SPELLCHECK_ADD_WORD =  								"SPELLCHECK_ADD_WORD";
	public final static String SPELLCHECK_DELETE_WORD =  							"SPELLCHECK_DELETE_WORD";
	public final static String SPELLCHECK_VARIATION_FOR_WORD =  			"SPELLCHECK_VARIATION_FOR_WORD";
	public final static String SPELLCHECK_CUSTOM_WORD =  							"SPELLCHECK_CUSTOM_WORD";
	public final static String SPELLCHECK_ONTOLOGY_LEXICON =  				"SPELLCHECK_ONTOLOGY_LEXICON";
	public final static String SPELLCHECK_CREATE_LEXICON = 						"SPELLCHECK_CREATE_LEXICON";
	public final static String SPELLCHECK_UPDATE_ONTOLOGY_LEXICON =  	"SPELLCHECK_UPDATE_ONTOLOGY_LEXICON";
	public final static String SPELLCHECK_ONTOLOGY_LEXICON_EXISTS =  	"SPELLCHECK_ONTOLOGY_LEXICON_EXISTS";
	public final static String SPELLCHECK_USE_ONTOLOGY =  						"SPELLCHECK_USE_ONTOLOGY";
	public final static String SPELLCHECK_SWITCHING_CUSTOM_LEXICON =  "SPELLCHECK_SWITCHING_CUSTOM_LEXICON";
	public final static String SPELLCHECK_CREATE_CUSTOM_LEXICON_FAILED =  		"SPELLCHECK_CREATE_CUSTOM_LEXICON_FAILED";
	public final static String SPELLCHECK_CUSTOM_LEXICON_DNE =  							"SPELLCHECK_CUSTOM_LEXICON_DNE";
	public final static String SPELLCHECK_LANGUAGE_ERROR =  												"SPELLCHECK_LANGUAGE_ERROR";
	public final static String SPELLCHECK_NOTHING_CONFIGURED_FOR_LANGUAGE =  								"SPELLCHECK_NOTHING_CONFIGURED_FOR_LANGUAGE";
	/**
	 * Unlike every other key here, this one does not begin with SPELLCHECK_, so a search or filter
	 * on that prefix misses it.
	 */
	public final static String CREATE_SPELLCHECK_PROPERTIES =  													"CREATE_SPELLCHECK_PROPERTIES";
	public final static String SPELLCHECK_PROPERTIES =  																"SPELLCHECK_PROPERTIES";
}
