package com.renrevia.nlp;

import com.renrevia.infra.Execution;
import com.renrevia.nlp.sentdetect.IQSentenceDetector;
import com.renrevia.nlp.sentdetect.SentenceDetectorException;
import com.renrevia.util.i18n.Language;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Some static methods for the management of Sentences.
 */
public abstract class SentenceUtils {
	/**
	 * Detects sentences with the appropriate detector, and
	 * then wraps the resulting detections in a convenient
	 * wrapper class.
	 *
	 * @param text
	 * @param lang
	 * @return the detected and tokenized sentences.
	 * @throws SentenceConfigException 
	 * @throws LanguageAnalysisException 
	 * @throws SentenceDetectorException 
	 */
	public static Sentence[] detectAndParse (final String text, final Language lang, String mode) throws SentenceConfigException, SentenceDetectorException, LanguageAnalysisException, SentenceException {
	    // The detector is chosen by language alone. The mode affects only how each detected
	    // sentence is parsed.
	    IQSentenceDetector detector = Execution.context().languageanalysis().getSentenceDetector(lang);
		final String[] strings = detector.detectSentences(text);
		final Sentence[] sents = new Sentence[strings.length];
		// Every detected string is parsed separately, so the result has exactly one Sentence per
		// detection, in the same order.
		for (int i=0; i<strings.length; i++) {
			sents[i] = Execution.context().languageanalysis().newSentence(strings[i], lang, mode);
		}
		return sents;
	}

    /**
     * This is like detectAndParse, but doesn't call the sentence detector.  Instead it
     * generates a list sentences directly by tokenizing the input text using the supplied sentence
     * delimiters.
     *
     * @param text
     * @param lang
     * @return the detected and tokenized sentences.
     * @throws LanguageAnalysisException
     * @throws SentenceConfigException
     */
    public static Sentence[] detectAndParse (final String text, final String delimiters, final Language lang, String mode) throws SentenceConfigException, SentenceDetectorException, LanguageAnalysisException, SentenceException {

    	final List	strings=new ArrayList();
        // Each delimiter character ends a sentence and is dropped. Runs of delimiters produce no
        // empty sentences, so "a..b" gives two sentences.
        final StringTokenizer st = new StringTokenizer(text, delimiters);

        while(st.hasMoreTokens())
            strings.add(st.nextToken());
        final Sentence[] sents = new Sentence[strings.size()];

        for (int i=0; i< strings.size(); i++)
            sents[i] = Execution.context().languageanalysis().newSentence((String)strings.get(i), lang, mode);

        return sents;
   }

	/**
	 * Retrieves a String array of the "original" (as opposed to "normalized" or "stemmed")
	 *  tokens in all the sentences.
	 */
	public static String[] toStringArray (final Sentence[] sentences) {
		// A null or empty input returns an empty array instead of null.
		if (sentences == null || sentences.length == 0) {
			return new String[0];
		}
		// A first pass counts the tokens so the result array can be sized exactly before it is
		// filled.
		int tokenCount = 0;
		for (int i=0; i<sentences.length; i++) {
			tokenCount+=sentences[i].size();
		}
		final String[] strings = new String[tokenCount];
		int tok = 0;
		for (int i=0; i<sentences.length; i++) {
			final Sentence s = sentences[i];
			for (int n=0; n<s.size(); n++) {
				strings[tok++] = s.original(n);
			}
		}
		return strings;
	}

	/**
	 * Retrieves a String of all the "original" (as opposed to "normalized" or "stemmed") tokens in all
	 * the sentences.  The tokens are separated by a delimiter - in this case the string " ".
	 */
	public static String toString (final Sentence[] sentences) {
		return toString (sentences, " ");
	}

	/**
	 * Retrieves a String of all the "original" (as opposed to "normalized" or "stemmed") tokens in all
	 * the sentences.  The tokens are separated by a delimiter
	 */
	public static String toString (final Sentence[] sentences, String separator) {
		// Unlike toStringArray, a null array is not accepted here and causes a
		// NullPointerException.
		if (sentences.length == 0) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<sentences.length; i++) {
			final Sentence s = sentences[i];
			for (int n=0; n<s.size(); n++) {
				// The separator follows every token, including the last one. For example, tokens
				// "a" and "b" give "a b ".
				sb.append(s.original(n)).append(separator);
			}
		}
		return sb.toString();
	}

	/**
	 * Concatenate the sentences of a detected paragraph into a single
	 * sentence with the specified language and parsing mode.
	 * The pattern detectAndParse() followed by concatenate will reparse
	 * the sentences correctly using an end of sentence detector and
	 * parse the individual sentences.
	 * @throws SentenceException
	 * @throws LanguageAnalysisException
	 * @throws SentenceConfigException
	 */
	public static Sentence concatenate (final Sentence[] sentences, Language lang, String mode) throws SentenceConfigException, LanguageAnalysisException, SentenceException {
		// The tokens are joined with spaces and parsed again as one sentence, so the new
		// sentence's tokens come from re-tokenizing that text.
		return Execution.context().languageanalysis().newSentence(SentenceUtils.toString(sentences), lang, mode);
	}

	/**
	 * Concatenate the sentences of a detected paragraph into a single
	 * sentence with the specified language.
	 * The pattern detectAndParse() followed by concatenate will reparse
	 * the sentences correctly using an end of sentence detector and
	 * parse the individual sentences.
	 * @throws SentenceException
	 * @throws LanguageAnalysisException
	 * @throws SentenceConfigException
	 */
	public static Sentence concatenate (final Sentence[] sentences, Language lang) throws SentenceConfigException, LanguageAnalysisException, SentenceException {
		return Execution.context().languageanalysis().newSentence(SentenceUtils.toString(sentences), lang);
	}

	/**
	 * Concatenate the sentences of a detected paragraph into a single
	 * sentence with the language of the first sentence.
	 * The pattern detectAndParse() followed by concatenate will reparse
	 * the sentences correctly using an end of sentence detector and
	 * parse the individual sentences.
	 * @throws SentenceException
	 * @throws LanguageAnalysisException
	 * @throws SentenceConfigException
	 */
	public static Sentence concatenate (final Sentence[] sentences) throws SentenceConfigException, LanguageAnalysisException, SentenceException {
		// Returns null, not an empty sentence, when there is nothing to join, because no language
		// can be taken from a first sentence.
		if (sentences == null || sentences.length == 0) {
			return null;
		}
		return Execution.context().languageanalysis().newSentence(SentenceUtils.toString(sentences), sentences[0].language());
	}
}
