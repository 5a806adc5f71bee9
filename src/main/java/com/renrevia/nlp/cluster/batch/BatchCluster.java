/*
 * Result cluster built from a ClusterData and the snippet ids matched to it. At construction it
 * copies the label, normalized label, averaged score and merge count; later setters change only
 * this object.
 */
package com.renrevia.nlp.cluster.batch;

import com.renrevia.nlp.cluster.Cluster;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;

import java.util.Collections;
import java.util.List;

public class BatchCluster
    implements Cluster
{
  static
  {
    new String("$Id: BatchCluster.java 42649 2012-06-18 16:26:55Z developer@mail.example $");
  }

  String label;
  String normalizedLabel;
  TIntArrayList ids;
  double score;
  /**
   * Set from the ClusterData count, which is how many candidate clusters with the same content
   * words were merged into one entry.
   */
  int frequency;

  public BatchCluster(ClusterData data,
                      TIntHashSet ids)
  {
    // toArray takes a snapshot, so ids added to the clusterer's set later do not show up here.
    this.ids = new TIntArrayList(ids.toArray());
    this.label = data.label;
    this.normalizedLabel = data.normalized;
    this.score = data.score;
    this.frequency = data.count;
  }

  public final int getFrequency()
  {
    return frequency;
  }

  public final void setFrequency(int argFrequency)
  {
    this.frequency = argFrequency;
  }

  public final Cluster[] getSubClusters()
  {
    return null;
  }


  public final List getLabels()
  {
    // Holds exactly one element, the current label.
    return Collections.singletonList((Object)label);
  }

  public final String getLabel()
  {
    return label;
  }

  public final void setLabel(String argLabel)
  {
    this.label = argLabel;
  }

  public final String getNormalizedLabel()
  {
    return normalizedLabel;
  }

  public final void setNormalizedLabel(String argNormalizedLabel)
  {
    this.normalizedLabel = argNormalizedLabel;
  }

  public final TIntArrayList getIDs()
  {
    return ids;
  }

  public final void setIDs(TIntArrayList argIds)
  {
    this.ids = argIds;
  }

  public final double getScore()
  {
    return score;
  }

  public final void setScore(double argScore)
  {
    this.score = argScore;
  }
}
