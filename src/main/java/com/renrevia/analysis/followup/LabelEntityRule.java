/*
 * Matches annotations whose value equals a fixed label and returns their first and last token. For
 * example, the ("sqlfield", "LABEL") rule takes LABEL annotations valued "sqlfield".
 */
package com.renrevia.analysis.followup;

import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.Sentence;

class LabelEntityRule extends EntityRule {

  static {
    new String("$Id: LabelEntityRule.java 42649 2012-06-18 16:26:55Z build.user@corp.example $");
  }

  String label;

  LabelEntityRule(String label, String annotation, EntityEvaluator evaluator, String[] addSyntax ) {
    super(annotation, evaluator, addSyntax);
    this.label = label;
  }

  public int[] match(Annotation annotation, Sentence sentence) {
    if (((String) annotation.value).equals(label)) {
      return new int[]{annotation.tokens[0], annotation.tokens[annotation.tokens.length - 1]};
    }
    else return null;
  }
}
