/*
 * Matches a noun annotation to the token range it stands for in a sentence. When a bracket phrase
 * is found at the noun's first token, the range widens to that bracket and drops a leading DT or
 * CC token. A noun whose own first token is tagged DT is rejected, and so is any annotation that
 * is not a noun.
 */
package com.renrevia.analysis.followup;

import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;

import java.util.Collection;

class NPEntityRule extends EntityRule {
  static {
    String versionid = new String("$Id: NPEntityRule.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $");
  }

  NPEntityRule(String name, EntityEvaluator evaluator, String[] syntax) {
    super(name, evaluator, syntax);
  }

  public int[] match(Annotation a, Sentence sentence) {
    if(Kit.isNounAnnotation(a)) {
      try {
        String pos = Kit.getPOS(sentence, a.tokens[0]);
        if(pos.equals("DT"))
          return null;
        Collection c = sentence.get(sentence.type("BRACKET"),a.tokens[0]);
        if(c != null && c.size() > 0) {
          Annotation np = (Annotation)c.iterator().next();
          String npPos = Kit.getPOS(sentence, np.tokens[0]);
          boolean hasDET = npPos.equals("DT") || npPos.equals("CC");
          // For example, a bracket over tokens 4-6 whose token 4 is tagged DT or CC gives {5, 6};
          // otherwise it gives {4, 6}.
          int start = hasDET ? np.tokens[0] + 1 : np.tokens[0];
          int end = np.tokens[np.tokens.length - 1];
          return new int[]{start, end};
        }
        } catch(SentenceException SE) {}
      // This is reached when no bracket is found or a lookup throws, so the range is the noun
      // annotation's own first and last token.
      return new int[]{a.tokens[0], a.tokens[a.tokens.length - 1]};
    }
    return null;
  }
}
