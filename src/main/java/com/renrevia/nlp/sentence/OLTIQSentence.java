/*
 * A Sentence that tokenizes, normalizes and pre-annotates its text at construction, keeps a
 * separate original text, and computes OLT analysis results lazily. Both constructors set
 * originalSentence first and then call init. init copies language, types and annotators from the
 * config, tokenizes, optionally normalizes, resets the cache and runs checkStatus for each
 * configured type. It also clears the cached results. getOLTResults builds them once and returns
 * the same object on every later call.
 */
package com.renrevia.nlp.sentence;

import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.nlp.AnnotatorException;
import com.renrevia.nlp.ISentenceConstants;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceConfig;
import com.renrevia.nlp.SentenceException;
import com.renrevia.nlp.normalizer.NormalizerException;
import com.renrevia.nlp.tokenize.TokenizerException;
import com.renrevia.nlp.util.OLTEnvironmentException;
import com.renrevia.nlp.util.OLTResultBuilder;
import com.renrevia.nlp.util.OLTResults;
import com.oracle.OLT.OLTException;
import com.oracle.OLT.OLTLanguage;

public class OLTIQSentence extends Sentence
  implements ISentenceConstants, ILogConstants
{
	private static final long serialVersionUID = 8100;
	
	static {
		// The string is created and dropped when the class loads, and nothing reads it.
		new String("$Id: OLTIQSentence.java 2012.07.02 author.two@example.com $");
	}

	public OLTIQSentence(SentenceConfig sc, String sentence) throws SentenceException 
	{
		// This gets "sentence" and breaks it into a correct Sentence
		this.originalSentence = sentence;

		// Original and processed text are the same string here. If the text is null,
		// originalSentence stays null and init replaces only the processed text with "".
		init(sc, sentence);
	}

	/*
	 * Processes "sentence" while keeping "originalSentence" as the original text.
	 */
	public OLTIQSentence(SentenceConfig sc, String sentence, String originalSentence) throws SentenceException 
	{
		// init does not touch originalSentence, so it keeps the caller's text while the processed
		// text is tokenized and normalized.
		this.originalSentence = originalSentence;

		// This gets "sentence" and breaks it into a correct Sentence
		init(sc, sentence);
	}
	
	/**
	 * Returns the cached result whenever one exists. The language argument therefore only matters
	 * on the first call, and a later call with another language returns the earlier result. An
	 * OLTException becomes a SentenceException that names the sentence.
	 */
	public OLTResults getOLTResults(final OLTLanguage language) throws OLTEnvironmentException, TokenizerException, SentenceException {
        try {
            if (oltResults != null) {
                return this.oltResults;
            }

            final OLTResultBuilder rb = new OLTResultBuilder(language);
            this.oltResults = rb.processSentence(this.sentence);

            return this.oltResults;
        } catch (final OLTException oe) {
            throw new SentenceException("COULD_NOT_PROCESS_SENTENCE " + this.sentence, oe);
        }
	}
	
	/**
	 * Prepares this sentence: tokenizes, normalizes and runs the annotators.
	 * 
	 * @param sc The SentenceConfig
	 * @param sentence The sentence to process.
	 * @throws SentenceException
	 */
	private void init(SentenceConfig sc, String sentence) throws SentenceException
	{
		Execution.context().log().event(LOG_EVENT, "Initializing OLTIQSentence :" + sentence);
		
		// A null text is turned into an empty sentence and only logged; the log line above still
		// shows "null".
		if(sentence == null) {
            sentence = "";
            Execution.context().log().event(0,"NLP_NULL_SENTENCE",new SentenceException("NLP_NULL_SENTENCE"));
		}
		
		language = sc.language;
		
		this.sentence = sentence;
		
		this.types = sc.types;
		this.annotators = sc.annotators;
		
		// One flag is kept per configured type, sized before checkStatus runs for each type index
		// below.
		status = new boolean[types.length];

		// Tokenise the stuff!!!
		try {
			sc.tokenizer.tokenize(this);
			if( sc.normalizer != null )
				sc.normalizer.normalize(this);
		} catch( TokenizerException te ) {
			throw new SentenceException("OLTSENTENCE_INIT_ERROR", te);
		} catch( NormalizerException ne ) {
			throw new SentenceException("OLTSENTENCE_INIT_ERROR", ne);
		}

		// The cache is reset once tokens and normalization are in place and before the annotators
		// run.
		resetCache();

		try {
			// Null entries in types are skipped. Any annotator failure aborts construction as a
			// SentenceException.
			for (int i = 0; i < types.length; i++) {
				if (types[i] != null) {
					super.checkStatus(i);
				}
			}
		} catch (AnnotatorException ae) {
			throw new SentenceException("OLTSENTENCE_INIT_ERROR", ae);
		}						

		// Both result holders are cleared so that getOLTResults computes results afresh for this
		// text.
		externalResults = null;
		oltResults = null;
	}

}
