package com.renrevia.retrieve.index;

import com.renrevia.retrieve.index.cache.ExpressionCache;

/**
 * This class represent an Renrevia Index.
 * 
 */
public interface Index
{

  /**
   * Returns the Collection name the current Index is associated to.
   */
  public String getCollectionName();


  /**
   * Returns the Collection id the current Index is associated to.
   */
  public int getCollectionId();


  /**
   * Returns the ExpressionCache instance associated to the Index.
   */
  public ExpressionCache getExpressionCache();


}
