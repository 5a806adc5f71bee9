/*
 * Locates where a label-based followup entity belongs in the previous sentence. It picks the
 * longest LABEL span with the same label as the entity's rule, ignoring spans that start inside a
 * span of a subsuming label. The entity's rule must be a LabelEntityRule.
 */
package com.renrevia.analysis.followup;

import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

class LabelPositionFinder implements PositionFinder {

  static {
    new String("$Id: LabelPositionFinder.java 42649 2012-06-18 16:26:55Z build.user@corp.example $");
  }
  
  HashSet subsumingLabels = new HashSet();
  
  LabelPositionFinder(String[] labelsToSubsume) {
    for (int i = 0; i < labelsToSubsume.length; i++) {
      subsumingLabels.add(labelsToSubsume[i]);
    }
  }
  
  LabelPositionFinder() { }
  
  public int[] findPosition(FollowupEntity e, Sentence la) {
    int[] answer = new int[2];
    boolean success = false;
    BitSet unavailablePositions = new BitSet();
    try {
      Collection labels = la.get(la.type("LABEL"));
      // A sentence with no labels is scanned as empty and gives a null result.
      if ( labels == null) labels = new ArrayList(0); 
      if (subsumingLabels.size() > 0) {
        Iterator i = labels.iterator();
        while (i.hasNext()) {
          Annotation a = (Annotation) i.next();
          String label = (String) a.value;
          int start = a.tokens[0];
          int end = a.tokens[a.tokens.length - 1];
          if (subsumingLabels.contains(label)) 
             for (int b = start; b < end + 1; b++) unavailablePositions.set(b);
        }
      }
      
      String label = ((LabelEntityRule) e.rule).label;
      Iterator i = labels.iterator();
      while (i.hasNext()) {
        Annotation a = (Annotation) i.next();
        String l = (String) a.value;
        int start = a.tokens[0];
        int end = a.tokens[a.tokens.length - 1];
        // For example, with a subsuming "sqlcondition" over tokens 3-6, a "sqlfield" at 4-4 is
        // skipped and one at 0-1 is returned. Only the start token is tested against blocked
        // positions.
        if (l.equals(label)
            && !unavailablePositions.get(start)
           ) {

          if (!success) {
            answer[0] = start;
            answer[1] = end;
            success = true;
          }
          else if (end - start > answer[1] - answer[0]) {//let's take the longest span
            answer[0] = start;
            answer[1] = end;
          }
        }
      }
    }
    catch (SentenceException E) {}
    if (success) {
      return answer;
    }
    else return null;
  }
  
 

}
