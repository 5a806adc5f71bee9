/*
 * Service interface, under the ServiceLifecycle contract, for getting language tools and new
 * sentences. Tokenizer, normalizer, stemmer, generator, sentence detector and annotators are
 * fetched per Language, and most accessors also take a domain. The newSentence overloads create
 * Sentence objects from text with optional annotator list, language and domain, and clearCache
 * works per domain.
 */
package com.renrevia.nlp;

import com.renrevia.infra.trnsp.ServiceLifecycle;
import com.renrevia.nlp.morph.Generator;
import com.renrevia.nlp.morph.Stemmer;
import com.renrevia.nlp.normalizer.Normalizer;
import com.renrevia.nlp.sentdetect.IQSentenceDetector;
import com.renrevia.nlp.tokenize.Tokenizer;
import com.renrevia.nlp.util.MultiWordExclusionList;
import com.renrevia.util.i18n.Language;

public interface LanguageAnalysis extends ServiceLifecycle
{
	public boolean indexStems (Language lang) throws SentenceConfigException;

	public boolean indexStems (Language lang, String domain) throws SentenceConfigException;

	public Tokenizer getTokenizer (Language lang) throws SentenceConfigException;

	public Tokenizer getTokenizer (Language lang, String domain) throws SentenceConfigException;
	
	public Normalizer getNormalizer (Language lang) throws SentenceConfigException;
	
	public Normalizer getNormalizer (Language lang, String domain) throws SentenceConfigException;

	/**
	 * Unlike the other accessors, this has no domain overload.
	 */
	public MultiWordExclusionList getStemExceptions (Language lang) throws SentenceConfigException;

	public Stemmer getStemmer (Language lang) throws SentenceConfigException;

	public Stemmer getStemmer (Language lang, String domain) throws SentenceConfigException;

	public Generator getGenerator (Language lang) throws SentenceConfigException;

	public Generator getGenerator (Language lang, String domain) throws SentenceConfigException;

	public IQSentenceDetector getSentenceDetector (Language lang) throws SentenceConfigException;

	public IQSentenceDetector getSentenceDetector (Language lang, String domain) throws SentenceConfigException;

	/**
	 * Annotators can be fetched by type or by name, each for a language with an optional domain.
	 */
	public Annotator getAnnotatorByType (String type, Language lang) throws SentenceConfigException;

	public Annotator getAnnotatorByType (String type, Language lang, String domain) throws SentenceConfigException;

	public Annotator getAnnotatorByName (String type, Language lang) throws SentenceConfigException;

	public Annotator getAnnotatorByName (String type, Language lang, String domain) throws SentenceConfigException;

	/**
	 * Sentence creation throws SentenceException, while the accessors above throw
	 * SentenceConfigException.
	 */
	public Sentence newSentence () throws SentenceException;
	
	public Sentence newSentence (String sentence, String[] annotator) throws SentenceException;

	public Sentence newSentence (String sentence) throws SentenceException;

	public Sentence newSentence (String sentence, Language lang) throws SentenceException;

	/**
	 * With two strings the second is a domain, not a language; a language given as a string needs
	 * the three-argument form below.
	 */
	public Sentence newSentence (String sentence, String domain) throws SentenceException;

	public Sentence newSentence (String sentence, String language, String domain) throws SentenceException;
    
	public Sentence newSentence (String sentence, Language lang, String domain) throws SentenceException;

    /**
     * Takes only a domain, with no language.
     */
    public void clearCache (String domain);
}
