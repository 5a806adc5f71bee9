/*
 * A Sentence built from a SentenceConfig. The main constructor copies types, annotators, language,
 * tokenizer and normalizer, tokenizes the text, normalizes it if a normalizer is set and resets
 * the cache. It does not run any annotators. A second constructor overwrites the resulting tokens
 * with a given array and single-space separators. The protected constructors pass their arguments
 * to the parent for subclasses.
 */
package com.renrevia.nlp.sentence;

import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.nlp.ISentenceConstants;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceConfig;
import com.renrevia.nlp.SentenceException;
import com.renrevia.nlp.normalizer.NormalizerException;
import com.renrevia.nlp.tokenize.TokenizerException;
import com.renrevia.util.i18n.Language;

import java.util.Arrays;

public class RenreviaSentence
  extends Sentence
  implements ISentenceConstants, ILogConstants
{
	private static final long serialVersionUID = 8100;
	
	static {
		new String("$Id: RenreviaSentence.java 42649 2012-06-18 16:26:55Z author.one@example.com $");
	}

	public RenreviaSentence(SentenceConfig sc, String sentence)
	throws SentenceException
	{		
		// A null text becomes an empty sentence and an event is logged, instead of the constructor
		// failing.
		if(sentence == null) {
            sentence = "";
            Execution.context().log().event(0,"NLP_NULL_SENTENCE",new SentenceException("NLP_NULL_SENTENCE"));
		}
		this.sentence = sentence;
		this.types = sc.types;
		this.annotators = sc.annotators;
		this.language = sc.language;

		status = new boolean[types.length];
		tokenizer = sc.tokenizer;
		normalizer = sc.normalizer;
		try {
			tokenizer.tokenize(this);
			if( normalizer != null )
				normalizer.normalize(this);
		} catch( TokenizerException te ) {
			throw new SentenceException("SENTENCE_INIT_ERROR", te);
		} catch( NormalizerException ne ) {
			throw new SentenceException("SENTENCE_INIT_ERROR", ne);
		}
		resetCache();
	}

	/**
	 * The full constructor runs first, so the text is still tokenized before its tokens are
	 * replaced. tokens must not be null. For {"a", "b"}, separators becomes {" ", " "}, and the
	 * cache is reset again because the tokens changed.
	 */
	public RenreviaSentence(SentenceConfig sc, String sentence, String[] tokens)
	throws SentenceException
	{
		this( sc, sentence );
		this.tokens = tokens;
		separators = new String[tokens.length];
		Arrays.fill( separators, " " );
		resetCache();
	}
	
	protected RenreviaSentence() throws SentenceException {
		super();
	}

	protected RenreviaSentence(final Language language) throws SentenceException {
	    super(language);
	}

	protected RenreviaSentence(final Language language, final String mode) throws SentenceException {
	    super(language, mode);
	}

}
