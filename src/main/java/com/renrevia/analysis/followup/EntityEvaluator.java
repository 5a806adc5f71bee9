/*
 * Contract for recording how one followup entity changes the previous sentence, in shared remove
 * and insert structures.
 */
package com.renrevia.analysis.followup;

import com.renrevia.nlp.Sentence;

import gnu.trove.TIntObjectHashMap;

import java.util.BitSet;

public interface EntityEvaluator {

  void evaluate(BitSet remove, TIntObjectHashMap insert, Sentence la,
                Sentence followup,
                FollowupEntity entity, String role, String[] addSyntax);
  
 
}
