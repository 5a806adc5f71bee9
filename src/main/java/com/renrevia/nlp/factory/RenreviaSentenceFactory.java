/*
 * Builds RenreviaSentence objects behind the SentenceFactory interface, passing the configuration,
 * the text and, in the second overload, the caller's tokens directly to the RenreviaSentence
 * constructors.
 */
package com.renrevia.nlp.factory;

import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceConfig;
import com.renrevia.nlp.SentenceConfigException;
import com.renrevia.nlp.SentenceException;
import com.renrevia.nlp.SentenceFactory;
import com.renrevia.nlp.sentence.RenreviaSentence;

import java.util.Map;

/**
 * Stateless factory; the constructor arguments are ignored, so every call builds an independent
 * RenreviaSentence.
 */
public class RenreviaSentenceFactory implements SentenceFactory {
    static {
        // The string is created and discarded; the block runs once, when the class is loaded.
        new String("$Id: RenreviaSentenceFactory.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $");
    }
	
    public RenreviaSentenceFactory(Map value) {
    }

    /**
     * Lets the factory be created without any configuration map.
     */
    public RenreviaSentenceFactory() {
    }

    public Sentence newSentence(SentenceConfig sc, String sentence) throws SentenceConfigException, SentenceException {
	return new RenreviaSentence(sc, sentence);
    }

    public Sentence newSentence(SentenceConfig sc, String sentence, String[] tokens) throws SentenceConfigException, SentenceException {
	// The tokens are forwarded to the constructor rather than dropped, unlike the OLT factory.
	return new RenreviaSentence(sc, sentence, tokens);
    }
}
