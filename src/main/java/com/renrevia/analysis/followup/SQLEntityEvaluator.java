package com.renrevia.analysis.followup;

import com.renrevia.nlp.Sentence;

import gnu.trove.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;

public class SQLEntityEvaluator implements EntityEvaluator {
  static {
    String versionid = new String("$Id: SQLEntityEvaluator.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $");
  }

  PositionFinder posFinder;

  SQLEntityEvaluator(PositionFinder ps) {
    posFinder = ps;
  }

  SQLEntityEvaluator() {
    posFinder = new LabelPositionFinder();
  }

  /**
   * Roles "and" and "or" only insert; "replace" inserts and also marks the span removed. Any other
   * role does nothing.
   */
  public void evaluate(BitSet remove, TIntObjectHashMap insert, Sentence la, Sentence followup, FollowupEntity entity, String role, String[] addSyntax) {
    int[] position = posFinder.findPosition(entity,la);
    if(role.equals("and") || role.equals("or")) {
      insert(position, insert, la, entity, addSyntax);
    } else if(role.equals("replace")) {
        insert(position, insert, la, entity, addSyntax);
        remove(position, remove, la, entity, addSyntax);
    }
  }

  /**
   * Given a position in the last-action sentence, remove it.
   */
  void remove(int[] position, BitSet remove, Sentence la, FollowupEntity entity, String[] addSyntax) {
    if(position != null)
      for(int i = position[0]; i <= position[1]; i++)
        remove.set(i);
  }

  /**
   * Given a position in the last-action sentence, insert after the end of that position.
   * If there is no position but syntax to add is given, insert after the end of the sentence.
   */
  void insert(int[] position, TIntObjectHashMap insert, Sentence la, FollowupEntity entity, String[] addSyntax) {
    boolean bAddSyntax = false;

    if (position == null) {
      if(addSyntax == null)
        return;
      // With no position, insertion goes at la.size(), one past the last token, e.g. 5 for a
      // five-token sentence.
      position = new int[2];
      position[0] = la.size();
      position[1] = la.size();
      bAddSyntax = true;
    }

    Collection c = (Collection)insert.get(position[1]);
    if(c == null) {
      c = new ArrayList();
      insert.put(position[1],c);
    }
    ArrayList array = new ArrayList();

    // The extra syntax is prepended only in the end-of-sentence case, never when a position was
    // found.
    if (bAddSyntax) {
      for (int i=0; i < addSyntax.length; i++) {
        array.add(addSyntax[i]);
      }
    }

    array.addAll(entity.orthog);
    c.add(array);
  }
}
