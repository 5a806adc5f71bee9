/*
 * Set of a candidate cluster's content words, meaning its normalized label split on single spaces
 * minus stop words. It also carries the label, averaged score, merge count and the links History
 * uses. Equality and hashing come from HashSet, so clusters with the same words compare equal.
 */
package com.renrevia.nlp.cluster.batch;

import com.renrevia.nlp.cluster.Cluster;
import com.renrevia.nlp.cluster.StopWords;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class ClusterData
  extends HashSet
  implements Serializable
{
  static
  {
    new String("$Id: ClusterData.java 42649 2012-06-18 16:26:55Z developer@mail.example $");
  }

  private static final long serialVersionUID = 8100L;
  String label;
  String normalized;
  int count = 1;
  ClusterData next;
  ClusterData prev;

  double score;

  ClusterData(Cluster c, StopWords stopWords)
  {
    this.score = c.getScore();
    this.label = c.getLabel();
    this.normalized = c.getNormalizedLabel();
    getContentItems(this, normalized.split(" "), stopWords);
  }

  public static void getContentItems(Set set,
                                     String[] normalizedParts,
                                     StopWords stopWords)
  {
    for (int i = 0; i < normalizedParts.length; i++)
    {
      if (!stopWords.contains(normalizedParts[i]))
      {
        set.add(normalizedParts[i]);
      }
    }
  }

  public void addToScore(double s)
  {
    // Running mean: score 0.6 with count 1 plus a new score of 0.9 gives 0.75 and count 2.
    this.score = (score * count + s) / (count + 1);
    count++;
  }

  public String toString()
  {
    return label;
  }
}
