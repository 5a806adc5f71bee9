/*
 * Holds one entity found in a followup sentence: the rule that matched it, its annotation, its
 * inclusive token span and the token texts. compareTo orders longer spans first, taking length as
 * end minus start, and equal lengths compare as equal; Followup relies on this ordering to prune
 * nested entities.
 */
package com.renrevia.analysis.followup;

import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.Sentence;

import java.util.ArrayList;
import java.util.List;

class FollowupEntity implements Comparable {

  static {
    new String("$Id: FollowupEntity.java 42649 2012-06-18 16:26:55Z build.user@corp.example $");
  }

  EntityRule rule;
  Sentence sentence;
  Annotation annotation;
  int start;
  int end;
  List orthog = new ArrayList();
  
  FollowupEntity(EntityRule rule, Sentence sentence, Annotation annotation, List orthog, int start, int end) {
    this.sentence = sentence;
    this.rule = rule;
    this.annotation = annotation;
    this.orthog = orthog;
    this.start = start;
    this.end = end;
  }
  
  public int compareTo(Object object) {
    FollowupEntity other = (FollowupEntity) object;
    int thisLength = this.end - this.start;
    int otherLength = other.end - other.start;
    if (thisLength < otherLength) {
      return 1;
    }
    else if (thisLength == otherLength)
      return 0;
    else return -1;
  }
  
  /**
   * Used in the debug log of found entities.
   */
  public String toString() {
    return annotation.value + "(" + start + "-" + end + "):" + orthog;
  }
}
