package com.renrevia.nlp.cluster;

import gnu.trove.TIntArrayList;

import java.util.List;

/**
 * Holds snippets added one by one and clusters them on demand; setQuery does nothing unless
 * overridden.
 */
public abstract class ClusteringStrategy
{
  public void setQuery(String query)
  {
  }

  /**
   * Adds a snippet to the cluster (if its ok'ed) and
   * returns a meta-pair:
   * [0]=KeyList(String):list of unique words on the snippet (sorted)
   * [1]=KeyList(String):list of unique words in the string (sorted)
   *
   * @param docId
   * @param title
   * @param text
   */
  public abstract List[] addSnippet(int docId, String title, String text);

  /**
   * Adds a snippet already tokenised into parallel token, POS and label id lists.
   */
  public abstract void addSnippet(int docId,
                                  TIntArrayList tokens,
                                  TIntArrayList posIds,
                                  TIntArrayList labelIds);

  /**
   * Cluster snippets added up to this point.
   *
   */
  public abstract Cluster[] cluster();

  /**
   * Returns all possible [dynamic] cluster candidates.
   *
   * @return candidate clusters.
   */
  public abstract Cluster[] getCandidateClusters();

  static
  {
    new String("$Id: ClusteringStrategy.java 42649 2012-06-18 16:26:55Z builder@vendor.example $");
  }

}
