/*
 * Creates Sentence objects under a SentenceConfig, either from raw text or from text together with
 * caller-supplied tokens.
 */
package com.renrevia.nlp;

public interface SentenceFactory {
    public Sentence newSentence(SentenceConfig config, String text) throws SentenceConfigException, SentenceException;
    public Sentence newSentence(SentenceConfig config, String text, String []tokens) throws SentenceConfigException, SentenceException;
}
