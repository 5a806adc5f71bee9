/*
 * Turns text into tokens through an OLT language looked up from the configured language; the
 * inherited prep step first pads each configured always-tokenize character with spaces. When a
 * Sentence object is given, its stored OLT results are reused, or are built once and stored on it,
 * so later calls on that Sentence skip reprocessing. Without one, tokens come straight from the
 * string. Both OLT failure kinds are rethrown as TokenizerException carrying the prepped sentence.
 */
package com.renrevia.nlp.tokenize;

import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.nlp.ISentenceConstants;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.util.OLTEnvironmentException;
import com.renrevia.nlp.util.OLTEnvironmentManager;
import com.renrevia.nlp.util.OLTResultBuilder;
import com.renrevia.nlp.util.OLTResults;
import com.renrevia.util.i18n.Language;
import com.oracle.OLT.OLTException;
import com.oracle.OLT.OLTLanguage;

import java.util.Map;

public class OLTTokenizer extends NonEnglishTokenizer implements
		ThirdPartyTokenizer, ISentenceConstants, ILogConstants {

	static {
		String version = "$Id: OLTTokenizer.java 2012.07.02 dev@mail.example $";
	}

	protected Language language = null;
	protected OLTLanguage oltLanguage = null;

	public OLTTokenizer(Map config) throws TokenizerException,
			OLTEnvironmentException, OLTException {
		super(config);
		// The config map must be non-null here: the superclass accepts null, but this lookup
		// dereferences it directly.
		language = (Language) config.get("language");
		oltLanguage = OLTEnvironmentManager.getOLTLanguage(language);
	}

	/**
	 * Tokenize the string sent.. Used if there isn't an actual Sentence to
	 * generate tokens for (i.e Disambiguation)
	 */
	public String[] tokenize(String sentence) throws TokenizerException {
		// Null input yields an empty array without calling OLT.
		if (sentence == null) {
			return new String[0];
		}
		return tokenize(sentence, null);
	}

	/**
	 * Only widens access to the inherited prep.
	 */
	public String prep(String sent) {
		return super.prep(sent);
	}

	/**
	 * Tokenizes the sentence; when a Sentence is given, its OLT results are
	 * reused or computed and stored on it.
	 */
	public String[] tokenize(String sentence, Sentence sentenceObj)
			throws TokenizerException {
		sentence = prep(sentence);

		String[] tokens = null;
		try {
			OLTResults res = null;

			if (sentenceObj == null) {
				OLTResultBuilder rb = new OLTResultBuilder(oltLanguage);
				tokens = rb.getTokensFromString(sentence);
				return tokens;
			}
			// Once a Sentence holds OLT results, their tokens are returned as they are, and the
			// string passed in does not affect them.
			res = sentenceObj.getOLTResults();

			if (res == null) {
				OLTResultBuilder rb = new OLTResultBuilder(oltLanguage);
				res = rb.processSentence(sentence);
				sentenceObj.setOLTResults(res);
			}

			tokens = res.getTokens();

		} catch (OLTEnvironmentException oee) {
			oee.printStackTrace();
			throw new TokenizerException("OLT_TOKENIZER_UNABLE_TO_PROCESS_SENTENCE",
					new Object[] { sentence }, oee);

		} catch (OLTException e) {
			Execution.context().log()
					.event(0, "Failed to tokenize sentence");
			throw new TokenizerException("OLT_TOKENIZER_UNABLE_TO_PROCESS_SENTENCE",
					new Object[] { sentence }, e);
		}
		return tokens;
	}

}
