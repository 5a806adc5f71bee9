/*
 * Maps a part-of-speech name (noun, verb, adj, adv) to a Generator POS code, ignoring case.
 */
package com.renrevia.nlp.morph;

public class GeneratorUtil {
  public static int determinePos(String pos) {
    pos = pos.toLowerCase();
    if (pos.equals("noun")) {
      return Generator.POS_NOUN;
    } else if (pos.equals("verb")) {
      return Generator.POS_VERB;
    } else if (pos.equals("adj")) {
  	  return Generator.POS_ADJ;
    } else if (pos.equals("adv")) {
      return Generator.POS_ADV;
    } else {
      // An unrecognised name yields -1, which matches no entry of VALID_POS.
      return -1;
    }
  }

}
