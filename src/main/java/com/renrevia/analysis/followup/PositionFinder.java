package com.renrevia.analysis.followup;

import com.renrevia.nlp.Sentence;

interface PositionFinder {

  /**
   * Return the position in sentence from which the followup entity
   * should be replaced.
   */
  public int[] findPosition(FollowupEntity entity, Sentence sentence);
}
