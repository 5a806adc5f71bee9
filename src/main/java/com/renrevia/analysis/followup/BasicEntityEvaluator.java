/*
 * Applies one followup entity to the previous sentence by recording token spans to drop and
 * phrases to add. A PositionFinder locates the entity's span in the old sentence. "and" and "or"
 * only insert, "replace" inserts and removes, and any other role changes nothing. Edits go into
 * the remove bitset and insert map shared by all entities, which Followup then uses to rebuild the
 * sentence.
 */
package com.renrevia.analysis.followup;

import com.renrevia.nlp.Sentence;

import gnu.trove.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;

public class BasicEntityEvaluator implements EntityEvaluator {

  static {
    new String("$Id: BasicEntityEvaluator.java 42649 2012-06-18 16:26:55Z build.user@corp.example $");
  }
  
  PositionFinder posFinder;
  
  BasicEntityEvaluator(PositionFinder ps) {
    posFinder = ps;
  }
  
  /**
   * Without a finder, matching falls back to label spans, which requires the entity to come from a
   * LabelEntityRule.
   */
  BasicEntityEvaluator() {
    posFinder = new LabelPositionFinder();
  }
 
  public void evaluate(BitSet remove, TIntObjectHashMap insert, Sentence la,
                       Sentence followup,
                       FollowupEntity entity, String role,
                       String[] addSyntax) {
    int[] position = posFinder.findPosition(entity, la);
    if (role.equals("and") ||
        role.equals("or")) {
      //Insert contents listed in the new sentence where appropriate
      insert(position, insert, la, entity, addSyntax);
    }
    else if (role.equals("replace")) {
      //Insert (see above) and remove contents listed in the new sentence where appropriate
      insert(position, insert, la, entity, addSyntax);
      remove(position, remove, la, entity, addSyntax);
    }    
  }
  
  void remove(int[] position, BitSet remove, Sentence la, FollowupEntity entity,
              String[] addSyntax) {
    if (position == null) return;
    // Both ends are inclusive: position [2,4] marks tokens 2, 3 and 4.
    for (int i = position[0]; i <= position[1]; i++) {
      remove.set(i);
    }
  }
  
  void insert(int[] position, TIntObjectHashMap insert, Sentence la, FollowupEntity entity,
              String[] addSyntax) {
    boolean bAddSyntax = false;
    // With no match, the phrase goes at the sentence end, led by the rule's extra syntax. For
    // example, a 5-token sentence with addSyntax {"show"} stores ["show", entity tokens...] under
    // key 5. A null addSyntax means nothing is inserted.
    if (position == null) {
      if (addSyntax == null) return;
      position = new int[2];
      position[0] = position[1] = la.size();
      bAddSyntax = true;
    }
    // The key is the span's last token, so the phrase is written right after that token; several
    // phrases can share one key.
    Collection c = (Collection) insert.get(position[1]);
    if (c == null) {
      c = new ArrayList();
      insert.put(position[1], c);
    }
    ArrayList array = new ArrayList();
    if (bAddSyntax) {
      // add any extra syntax present in the rule
      for (int i = 0; i < addSyntax.length; i++ ) {
        array.add(addSyntax[i]);
      }
   }
    array.addAll(entity.orthog);
    c.add(array);
  }
}
