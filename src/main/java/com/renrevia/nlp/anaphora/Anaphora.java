/*
 * Contract for resolving references in a sentence and recording its salience, both failing with
 * AnaphoraException.
 */
package com.renrevia.nlp.anaphora;

import com.renrevia.nlp.Sentence;

public interface Anaphora {
  static final String NAME = "Anaphora"; 
  public void resolve(Sentence s)throws AnaphoraException;
  public void addSalience(Sentence s)throws AnaphoraException;
}
