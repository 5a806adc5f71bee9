package com.renrevia.query.distributed;

import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.ScoringQuery;
import com.renrevia.retrieve.index.ScoringResult;
import com.renrevia.retrieve.index.UnstructuredResultList;

/**
 * A facade providing the ScoringQuery interface over an already computed result list.
 *
 */
public class DistributedScoringQuery
        implements ScoringQuery {

  private UnstructuredResultList resultList;
  private String ruleID;

  static {
    new String( "$Id: DistributedScoringQuery.java 42649 2012-06-18 16:26:55Z builder@build.example $" );
  }

  /**
   * Constructs the facade object over the given result list.
   */
  public DistributedScoringQuery( UnstructuredResultList resultList ) {
    this.resultList = resultList;
  }

  /**
   * Not supported; always throws.
   * @throws com.renrevia.retrieve.index.IndexException
   */
  public void evaluate() throws IndexException {
    // The results are already computed, so no evaluation or iteration is offered; read them
    // through getResultList instead.
    throw new IndexException( "Operation not supported" );
  }

  /**
   * Not supported; always throws.
   * @throws com.renrevia.retrieve.index.IndexException
   */
  public double getCurrentScore() throws IndexException {
    throw new IndexException( "Operation not supported" );
  }

  /**
   * Not supported; always throws.
   * @throws com.renrevia.retrieve.index.IndexException
   */
  public ScoringResult getNext() throws IndexException {
    throw new IndexException( "Operation not supported" );
  }

  /**
   * Not supported; always throws.
   * @throws com.renrevia.retrieve.index.IndexException
   */
  public boolean hasNext() throws IndexException {
    throw new IndexException( "Operation not supported" );
  }

  /**
   * Returns the total maximum number of scoring results.
   *
   * @throws com.renrevia.retrieve.index.IndexException
   * @return max count 
   */
  public int getMaximumResultCount() throws IndexException {
    // The size of the precomputed list; calling this after release throws a NullPointerException.
    return ( this.resultList.size() );

  }

  /**
   * Releases all relevant resources.
   */
  public void release() {
    // Drops the list reference; afterwards getResultList returns null and getMaximumResultCount
    // fails.
    resultList = null;
  }

  /**
   * Sets the unique rule ID associated with this query.
   *
   * @param id rule ID
   */
  public void setRuleID(String id) {
    ruleID = id;
  }

  /**
   * Returns the unique rule ID associated with this query,
   * or null if not set (i.e., prior to setRuleID).
   */
  public String getRuleID() {
    return ( ruleID );
  }

  /**
   * Gets the internal UnstructuredResultList object for the implementation.
   */
  public UnstructuredResultList getResultList() {
    return ( resultList );
  }
}
