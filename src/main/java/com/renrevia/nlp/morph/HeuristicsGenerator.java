/*
 * Extends Generator with overloads that also receive a ready-made variants array along with the
 * token, pos and type.
 */
package com.renrevia.nlp.morph;

public interface HeuristicsGenerator
  extends Generator {
  public String[] determineInflection(String token, String[] variants, int pos, int type)
	throws GeneratorException;
	
  public String[] determineDerivation(String lemma, String[] variants, int pos, int type)
	throws GeneratorException;

}
