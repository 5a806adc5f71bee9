/*
 * Matches a PP bracket unless its first token is the word "about". The range runs from the
 * bracket's first token to the end of the object found by Kit.getObject, or to the bracket's own
 * end when there is none.
 */
package com.renrevia.analysis.followup;

import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.Sentence;

class PPEntityRule extends EntityRule {
  static {
    String versionid = new String("$Id: PPEntityRule.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $");
  }

  PPEntityRule(String name, EntityEvaluator evaluator, String[] syntax) {
    super(name, evaluator, syntax);
  }

  public int[] match(Annotation a, Sentence sentence) {
    if(a.value.equals("PP") && !sentence.token(a.tokens[0]).equals("about")) {
      Annotation object = Kit.getObject(sentence,a);
      int start = a.tokens[0];
      // For example, a PP over tokens 3-4 whose object ends at token 7 gives {3, 7}.
      int end = object != null ? object.tokens[object.tokens.length - 1] : a.tokens[a.tokens.length - 1];
      return new int[]{start, end};
    }
    return null;
  }
}
