/*
 * Declares the contract for generating word variants. Callers pass a token plus integer
 * part-of-speech and type codes defined here, and get back string arrays or a GeneratorException.
 * The VALID_ arrays list each family of codes so that an implementation can check its arguments
 * against them.
 */
package com.renrevia.nlp.morph;

public interface Generator {
  // Turn on detailed type-checking
  public static final boolean DEBUGGING_DO_TYPE_CHECKING = true;

  /**
   * Part-of-speech codes, numbered from 0 to 3.
   */
  public static final int POS_VERB = 0;
  public static final int POS_NOUN = 1;
  public static final int POS_ADJ  = 2;
  public static final int POS_ADV  = 3;
  // Valid List of POS
  public static final int[] VALID_POS = new int[] {POS_VERB,POS_NOUN,POS_ADJ,POS_ADV};
  
  /**
   * Verb types reuse the values that noun and derivation types also start from (0 upward). A type
   * code therefore only has meaning together with the pos it is passed with.
   */
  public static final int TYPE_VERB_INFINITIVE   = 0;
  public static final int TYPE_VERB_PRESENT      = 1;
  public static final int TYPE_VERB_PAST         = 2;
  public static final int TYPE_VERB_GERUND       = 3;
  // Valid List of Verb Types
  public static final int[] VALID_TYPE_VERB = new int[] {TYPE_VERB_INFINITIVE,
														 TYPE_VERB_PRESENT,
                                                         TYPE_VERB_PAST,
                                                         TYPE_VERB_GERUND};

  public static final int TYPE_NOUN_SINGULAR     = 0;
  public static final int TYPE_NOUN_PLURAL       = 1;
  public static final int TYPE_NOUN_POS          = 2;
  // Valid List of Noun Types
  public static final int[] VALID_TYPE_NOUN = new int[] {TYPE_NOUN_SINGULAR,
														 TYPE_NOUN_PLURAL,
                                                         TYPE_NOUN_POS};
  
  /**
   * The only derivation type listed, so VALID_DER_TYPE holds one entry.
   */
  public static final int DER_TYPE_ACTOR         = 0;
  // Valid List of Derivation Types  
  public static final int[] VALID_DER_TYPE = new int[] {DER_TYPE_ACTOR};
  
  public String[] getInflections(String token, int pos)
	throws GeneratorException;
	
  public String[] determineInflection(String token, int pos, int type)
	throws GeneratorException;

  public String[] determineDerivation(String token, int pos, int type)
	throws GeneratorException;
}
