/*
 * Records one concept mention for salience ranking: its token positions, two scores and POS tags.
 * Only the concept's id and its string form are kept, not the Concept itself. The ordering puts
 * the highest scScore first, then the highest score, then the earlier and longer token span, then
 * the lower concept id.
 */
package com.renrevia.nlp.anaphora;

import com.renrevia.dictionary.ontology.data.Concept;
import com.renrevia.nlp.util.Containers;

import java.io.Serializable;

class SalienceEntity implements Serializable, Comparable
{
  /**
   * The token and POS arrays are kept as passed, so later changes to them show up here.
   */
  public SalienceEntity(Concept concept, int[] tokens, int score, int scScore,
      String[] pos)
  {
    conceptId = concept.getId();
    conceptName = concept.toString();
    toks = tokens;
    this.score = score;
    this.scScore = scScore;
    this.pos = pos;
  }

  /**
   * Equality ignores the concept name and the POS tags.
   */
  public boolean equals(Object o)
  {
    SalienceEntity s = (SalienceEntity) o;
    return conceptId == s.conceptId && Containers.equals(toks, s.toks)
        && score == s.score && scScore == s.scScore;
  }

  /**
   * For example, scScore 5 against 3 gives 3 - 5 = -2, so the higher score sorts first. Spans
   * {4,5,6} against {4,5} share a start, and end 5 - 6 = -1 puts the longer span first.
   */
  public int compareTo(Object o)
  {
    SalienceEntity s = (SalienceEntity) o;
    if (equals(s))
      return 0;

    // compare by scscore, score, toks and conceptid
    // -1 means this is before o in sorted order
    if (scScore != s.scScore)
      return s.scScore - scScore;
    else if (score != s.score)
      return s.score - score;
    else if (!Containers.equals(toks, s.toks))
      if (start() != s.start())
        return start() - s.start();
      else
        // reverse, bigger range ordered first
        return s.end() - end();
    else
      return conceptId - s.conceptId;

  }

  /**
   * An empty token array gives -1 for both start and end, so it sorts before any real span.
   */
  public int start()
  {
    if (toks.length == 0)
      return -1;
    else
      return toks[0];
  }

  public int end()
  {
    if (toks.length == 0)
      return -1;
    else
      return toks[toks.length - 1];
  }

  public String toString()
  {
    return "[concept = " + conceptName + " pos = " + Containers.stringify(pos)
        + " toks = " + Containers.stringify(toks) + " score = " + score
        + " scscore = " + scScore + "]";
  }

  private static final long serialVersionUID = 8100L;
  int conceptId;
  String conceptName;
  String[] pos;
  int[] toks;
  int score = -1;
  int scScore = -1;
}
