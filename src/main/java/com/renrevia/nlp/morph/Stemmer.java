package com.renrevia.nlp.morph;

import com.renrevia.nlp.util.MultiWordExclusionList;
import com.renrevia.util.i18n.Language;

/**
  * Defines the interface for stemmers.
  */
public interface Stemmer {

  /** Registered name for this analyzer.
    * This value helps identify whether the Stemmer is
    * correctly processed by service-providers configurations. */
  public static final String NAME = "Stemmer";

  /** Return the stems for the tokens provided.
    * NOTE: The input tokens must already be normalized (using exceptions);
    * however the returned stems may not be normalized.
    */
  public String[] stem(String[] tokens,
                       String sentence,
                       Language language)
                throws StemmerException;

  /** Return the stem for the token.
    * NOTE: The input token must already be normalized (using exceptions);
    * however the returned stem may not be normalized.
    */
  public String stem(String token,
                     MultiWordExclusionList list)
              throws StemmerException;

  /** Retrieve the stem for the token using the base language.
    * See additional documentation in previous method.
    */
  public String stem(String token)
              throws StemmerException;

}
