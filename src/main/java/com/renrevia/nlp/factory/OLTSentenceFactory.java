/*
 * Builds OLTIQSentence objects for callers that go through the SentenceFactory interface. Both
 * newSentence overloads pass the config and raw text straight to the OLTIQSentence constructor,
 * and the overload that receives tokens logs two events before doing the same.
 */
package com.renrevia.nlp.factory;

import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceConfig;
import com.renrevia.nlp.SentenceConfigException;
import com.renrevia.nlp.SentenceException;
import com.renrevia.nlp.SentenceFactory;
import com.renrevia.nlp.sentence.OLTIQSentence;

import java.util.Map;

/**
 * This factory will create an OLT sentence.
 * 
 * @see Sentence
 */

public class OLTSentenceFactory implements SentenceFactory, ILogConstants {

	public static final String version = ("$Revision: 1.0 $");

	/**
	 * The configuration map is not read and no fields are set, so every instance behaves the same.
	 */
	public OLTSentenceFactory(Map value) throws SentenceFactoryException {

	}

	public Sentence newSentence(SentenceConfig sc, String sentence) throws SentenceConfigException, SentenceException {
		return new OLTIQSentence(sc, sentence);
	}

	/**
	 * The given tokens are ignored; the sentence is always tokenized by the OLT sentence.
	 */
	public Sentence newSentence(SentenceConfig sc, String sentence, String[] tokens) throws SentenceConfigException, SentenceException {
		// Logged at level 1 before the sentence is built, so a caller that passed its own tokens
		// can see they were not used.
		Execution.context().log().event(1, "OLT_SENTENCE_FACTORY_CANNOT_CHANGE_TOKENS");
		Execution.context().log().event(LOG_EVENT, "Using OLT_SENTENCE_FACTORY to create an OLTIQSentence :" + sentence);
		return new OLTIQSentence(sc, sentence);
	}

}
