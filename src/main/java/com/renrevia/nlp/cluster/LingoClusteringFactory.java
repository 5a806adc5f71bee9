/*
 * Builds Lingo clustering strategies over a base parameter map taken from the config's "parameter"
 * entry. Per-call parameters are laid over a copy, so the base map stays as it is. Stop words come
 * from the comma-separated "stopWords" and "nonStopWords" parameters.
 */
package com.renrevia.nlp.cluster;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory for Lingo strategy.
 */
public class LingoClusteringFactory
  implements ClusteringFactory
{
  static
  {
    new String("$Id: LingoClusteringFactory.java 42649 2012-06-18 16:26:55Z builder@vendor.example $");
  }

  private static final String PARAMETERS= "parameter";
  private static final String STOP_WORDS= "stopWords";
  private static final String NON_STOP_WORDS= "nonStopWords";

  /**
   * An absent or null entry gives an empty map. A present map is held by reference.
   */
  public LingoClusteringFactory(Map config)
  {
    if (config.get(PARAMETERS) != null)
      _parameters= (Map) config.get(PARAMETERS);
    if (_parameters == null)
      _parameters= new HashMap();
  }

  /* @see com.renrevia.nlp.cluster.ClusteringFactory#getStrategy() */
  public ClusteringStrategy getStrategy()
  {
    return new com.renrevia.nlp.cluster.lingo.ClusteringStrategy(this, _parameters);
  }

  /* @see com.renrevia.nlp.cluster.ClusteringFactory#getStrategy(java.util.Map)
   */
  public ClusteringStrategy getStrategy(Map parameters)
  {
    // For example, base {a=1, b=2} with {b=3} gives {a=1, b=3}.
    Map newParameters= new HashMap(_parameters);
    newParameters.putAll(parameters);
    return new com.renrevia.nlp.cluster.lingo.ClusteringStrategy(this, newParameters);
  }

  /* @see com.renrevia.nlp.cluster.ClusteringFactory#getStopWords() */
  public StopWords getStopWords()
  {
    // For example, "the,a" splits into "the" and "a" without trimming, so " a" differs from "a". A
    // missing value passes null, and nothing is added.
    String stops= (String) _parameters.get(STOP_WORDS);
    String nonStops= (String) _parameters.get(NON_STOP_WORDS);
    return new StopWords(stops == null ? null : stops.split(","),
      nonStops == null ? null : nonStops.split(","));
  }

  private Map _parameters;
}
