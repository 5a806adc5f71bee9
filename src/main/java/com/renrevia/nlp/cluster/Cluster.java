package com.renrevia.nlp.cluster;

import gnu.trove.TIntArrayList;

import java.util.List;

/**
 * Represents a cluster of documents.
 */
public interface Cluster {

  /**
   * Returns a human readable label (terms) for this cluster.
   * This may be different than getLabel().
   *
   * @return unrestricted list of labels.
   */
  public List getLabels();

  /**
   * Returns a human readable label (terms) for this cluster.
   *
   * @return label.
   */
  public String getLabel();

  /**
   * Returns a label for this cluster designed for machine consumption.
   * For instance, a cluster ID may be returned, concept name, etc.
   * Would be deanchorable.
   *
   * @return label designed for machine consumption
   */

  public String getNormalizedLabel();

  /**
   * The ids of the documents (individual documents)
   * that make up this cluster.
   *
   * @return document ids.
   */
  public TIntArrayList getIDs();

  /**
   * Returns the sub-clusters contained in this cluster.
   *
   * @return clusters.
   */
  public Cluster[] getSubClusters();

  /**
   * Returns a qualifier of the cluster quality.
   *
   * @return score.
   */
  public double getScore();

}
