package com.renrevia.spellcheck;

import com.renrevia.analysis.RestartAction;
import com.renrevia.nlp.Sentence;
import com.renrevia.request.RequestContext;
import com.renrevia.revision.RevisionedService;
import com.renrevia.util.i18n.Language;
import com.wintertree.ssce.Lexicon;

import java.util.List;
import java.util.Map;

/**
 * <p>Public interface for the spell checking service. This interface can be
 * used to dynamically generate and augment a spell-checker lexicon and
 * spell-check words.</p>
 */
public interface SpellCheck
extends RevisionedService
{


	/**
	 * Spell-checks a parsed query sentence within its request and returns the restart action for
	 * analysis.
	 */
	public RestartAction doQuerySpellCheck(RequestContext context, Sentence sentence);

	/**
	 * Words present in the index, keyed as the implementation stores them. refreshWordsInIndex
	 * reloads this map.
	 */
	Map getWordsInIndex();

	/**
	 * Dictionary spell-check lexicons held one per Language. The single-language getter returns
	 * that language's entry.
	 */
	Map<Language, Lexicon> getDictSpellCheckListLexicons();

	Lexicon getDictSpellCheckListLexicon(Language language);

	/**
	 * Returns the {@link SpellCheckServiceManager} associated with this object
	 */
	SpellCheckServiceManager getManager();

	/**
	 * Reloads the map that getWordsInIndex returns. Calls made before the reload may still see the
	 * old contents.
	 */
	void refreshWordsInIndex();
	/**
	 * Convenience variant of spellWord without a language.
	 * @see #spellWord(Language, java.lang.String)
	 */
	String spellWord(String word)
	throws SpellCheckException;

	/**
	 * Return the corrected word.
	 *
	 * @param language
	 * the {@link Language} of the word
	 * @param word
	 * the word to check
	 *
	 * @return
	 * the corrected word
	 *
	 * @throws SpellCheckException
	 * if a serious problem occurs, particularly with SpellCheck
	 */
	String spellWord (Language language, String word)
	throws SpellCheckException;

	/**
	 * Convenience variant of spellString without a language.
	 * @see #spellString(Language, java.lang.String)
	 */
	String spellString (String str)
	throws SpellCheckException;

	/**
	 * Return the corrected string.
	 *
	 * @param language
	 * the language of the String
	 * @param str
	 * the String to check
	 *
	 * @return the corrected String
	 *
	 * @throws SpellCheckException
	 * if a serious problem occurs
	 */
	String spellString (Language language, String str)
	throws SpellCheckException;

	/**
	 * Convenience variant of getCorrection without a language.
	 * @see #getCorrection(Language, java.lang.String)
	 */
	Correction getCorrection(String word)
	throws SpellCheckException;

	/**
	 * Return a Correction object for a single word, or throw an exception.
	 * The resulting object can be interrogated for suggestions.
	 *
	 * @param language
	 * the language of the input word for searching the suggestions
	 * @param word
	 * the word to check
	 *
	 * @throws SpellCheckException
	 * if a serious problem occurs
	 *
	 * @return the correction for the word
	 */
	Correction getCorrection (Language language, String word)
	throws SpellCheckException;

	/**
	 * Convenience variant of getCorrection without a language.
	 * @see #getCorrection(Language, java.lang.String, int)
	 */
	Correction getCorrection(String word, int thresholdScore)
	throws SpellCheckException;

	/**
	 * Return a Correction for a single word, or throw an exception.
	 * The resulting object can be interrogated for suggestions.
	 *
	 * @param lan
	 * the language of the input word for searching the suggestions
	 * @param word
	 * the word to check
	 * @param thresholdScore
	 * only return suggestions that meet this threshold
	 *
	 * @throws SpellCheckException
	 * if a serious problem occurs, particularly with SpellCheck
	 *
	 * @return the correction for the word
	 */
	Correction getCorrection (Language lan, String word, int thresholdScore)
	throws SpellCheckException;

	/**
	 * Convenience variant of getCandidates without a language.
	 * @see #getCandidates(Language, java.lang.String)
	 */
	List getCandidates(String word)
	throws SpellCheckException;

	/**
	 * Return a list of candidate corrections.
	 *
	 * @param language
	 * the language of the input word, for searching the suggestions
	 * @param word the word to check
	 *
	 * @throws SpellCheckException
	 * if a serious problem occurs, particularly with SpellCheck
	 *
	 * @return a list of suggestions for the word
	 */
	List getCandidates (Language language, String word)
	throws SpellCheckException;

	/**
	 * Convenience variant of getCandidates without a language.
	 * @see #getCandidates(Language, java.lang.String, int)
	 */
	List
	getCandidates (String word, int maxCandidates)
	throws SpellCheckException;

	/**
	 * Return a list of candidate corrections.
	 *
	 * @param language
	 * the language of the input word, for searching the suggestions
	 * @param word
	 * the word to check
	 * @param maxCandidates
	 * the maximum number of candidates to return
	 *
	 * @throws SpellCheckException
	 * if a serious problem occurs, particularly with SpellCheck
	 *
	 * @return
	 * a list of candidate corrections
	 */
	List
	getCandidates (
			Language language,
			String word,
			int maxCandidates)
	throws SpellCheckException;

	/**
	 * Return a ScoredCorrection for a single word, or throw an exception.
	 * The resulting object can be interrogated for suggestions and scores.
	 *
	 * @param language
	 * the language of the input word, for searching the suggestions
	 * @param word
	 * the word to check
	 * @param thresholdScore
	 * only return suggestions that meet this threshold
	 *
	 * @throws SpellCheckException
	 * if a serious problem occurs, particularly with SpellCheck
	 *
	 * @return the ScoredCorrection for the word
	 *
	 */
	ScoredCorrection getScoredCorrection
	(Language language, String word, int thresholdScore)
	throws SpellCheckException;

	/**
	 * Convenience variant of getScoredCorrection without a language.
	 * @see #getScoredCorrection(Language, java.lang.String, int)
	 */
	ScoredCorrection getScoredCorrection(String word, int thresholdScore)
	throws SpellCheckException;

	/**
	 * Log the spell checking versions in use.
	 */
	void logVersion();

	/**
	 * Overrides the current spelling variations of a word with new ones.
	 *
	 * @param  word      the word whose variations are set
	 * @param  variations a list of {@link java.lang.String} objects
	 * containing the new spelling variations
	 * @throws SpellCheckException if a lexicon error occurs
	 */
	void setSpellingVariations(String word, List variations) throws
	SpellCheckException;


	/**
	 * Adds spelling variations to the existing ones of a word.
	 *
	 * @param  word      the word whose variations are extended
	 * @param  variations a list of {@link java.lang.String} objects
	 * containing the spelling variations
	 * @throws SpellCheckException if a lexicon error occurs
	 */
	void addSpellingVariations(String word, List variations) throws
	SpellCheckException;


	/**
	 * Removes <b>all</b> spelling variations of a word.
	 *
	 * @param  word      the word whose variations are removed
	 * @throws SpellCheckException if a lexicon error occurs
	 */
	void removeSpellingVariations(String word) throws SpellCheckException;

	/**
	 * Removes the specified spelling variations of a word.
	 *
	 * @param  word      the word whose variations are removed
	 * @param  variations A list of spelling variations that should be deleted
	 * @throws SpellCheckException if a lexicon error occurs
	 */
	void removeSpellingVariations(String word, List variations) throws
	SpellCheckException;

	/**
	 * Returns possible spelling variations of the word.
	 *
	 * @param word
	 * the word to get the variations for
	 *
	 * @throws SpellCheckException
	 * if a lexicon error occurs
	 *
	 * @return a list that contains the spelling variations
	 */
	List getSpellingVariations(String word) throws
	SpellCheckException;

	/**
	 * Returns the words of the lexicon.
	 *
	 * @throws SpellCheckException
	 * If anything goes wrong when retrieving the words from lexicon
	 */
	List getWords() throws SpellCheckException;


	/**
	 * Clears the changes done to the customer lexicon.
	 * @throws SpellCheckException
	 */
	void clearCustomerLexicon() throws SpellCheckException;


	/**
	 * Commits the changes done to the customer lexicon.
	 * @throws SpellCheckException
	 */
	void commitCustomerLexicon() throws SpellCheckException;


	/**
	 * Cancels the changes done to the customer lexicon.
	 * @throws SpellCheckException
	 */
	void cancelChangesToCustomerLexicon() throws SpellCheckException;

	/**
	 * Reinitializes the user lexicon map.
	 * @throws SpellCheckException
	 */
	void resetUserMap() throws SpellCheckException;

	/**
	 * Initializes the service.
	 *
	 * @throws SpellCheckException
	 */
	void init() throws SpellCheckException;

	/**
	 * Notifies the service, that the configuration has changed.
	 */
	void commit() throws SpellCheckException;


	/**
	 * Reloads the spell checkers lexicons.
	 * @param language only lexicons attached to the specified language will be reloaded.
	 * @throws SpellCheckException
	 */
	void reload(Language language) throws SpellCheckException;
}
