/*
 * Always passes the "replace" role to SQLEntityEvaluator, whatever role the caller gives. So the
 * found position gets the entity's words inserted after it and is also marked for removal.
 */
package com.renrevia.analysis.followup;

import com.renrevia.nlp.Sentence;

import gnu.trove.TIntObjectHashMap;

import java.util.BitSet;

public class ReplaceEntityEvaluator extends SQLEntityEvaluator {
  static {
    String versionid = new String("$Id: ReplaceEntityEvaluator.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $");
  }

  ReplaceEntityEvaluator(PositionFinder ps) {
    super(ps);
  }

  ReplaceEntityEvaluator() {
  }

  public void evaluate(BitSet remove, TIntObjectHashMap insert, Sentence la, Sentence followup, FollowupEntity entity, String role, String[] addSyntax) {
    super.evaluate(remove, insert, la, followup, entity, "replace", addSyntax);
  }
}
