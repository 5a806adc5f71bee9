package com.renrevia.nlp.normalizer;

import com.renrevia.nlp.Sentence;

/***
 * Normalizes input words - mainly used for converting accents and punctuation.
 */
public interface Normalizer {
	/***
	 * Normalize all the words in the sentence, flagged as tokens.
	 * The result's annotated as normalized tokens.
	 * @param sentence the sentence to normalize.
	 * @exception NormalizerException if normalizing the sentence failed.
	 */
	public void normalize(Sentence sentence) throws NormalizerException;
	/**
	 * Normalize each token; the result may be the same array when nothing changed.
	 */
	public String[] normalize(String[] toks) throws NormalizerException;
	/**
	 * Normalize one token; the result may be null when nothing changed.
	 */
	public String normalize(String tok) throws NormalizerException;
	
	/***
	 * Check if the iml expression has incorrectly normalized characters.
	 * Returns list of normalized chars or null if all is ok.
	 */
	public String checkNormalizeIMLExpr(String imlExpr) throws NormalizerException;
}
