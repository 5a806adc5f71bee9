/*
 * Pairs the annotation type to scan in a followup sentence with the evaluator and extra syntax
 * that are applied to each entity the rule finds.
 */
package com.renrevia.analysis.followup;

import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.Sentence;

abstract class EntityRule {

  static {
    new String("$Id: EntityRule.java 42649 2012-06-18 16:26:55Z build.user@corp.example $");
  }

  String annotation;
  EntityEvaluator evaluator;
  String[] addSyntax;

  EntityRule(String annotation, EntityEvaluator evaluator, String[] addSyntax) {
    this.annotation = annotation;
    this.evaluator = evaluator;
    this.addSyntax = addSyntax;
  }

  /**
   * Returns the inclusive first and last token indices of the annotation, or null when the rule
   * does not apply to it.
   */
  public abstract int[] match(Annotation annotation, Sentence sentence);
}
