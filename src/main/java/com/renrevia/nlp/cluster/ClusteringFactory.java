package com.renrevia.nlp.cluster;

import java.util.Map;

/**
 * Supplies clustering strategies and the stop words they use.
 */
public interface ClusteringFactory
{
  /**
   * Returns a default.
   * @return strategy
   */
  public ClusteringStrategy getStrategy();

  /**
   * Returns a strategy with parameters.
   * @param parameterMap all parameters
   * @return strategy strategy.
   */
  public ClusteringStrategy getStrategy(Map parameterMap);

  /**
   * Returns stop words of this strategy.
   * @return stop words.
   */
  public StopWords getStopWords();
}
