package com.renrevia.nlp.cluster;

import com.renrevia.infra.RenreviaException;

/**
 * Cluster subsystem exceptions.
 */
public class ClusterException
  extends RenreviaException
{
  /**
   * Wraps a cause raised within the cluster subsystem.
   */
  static
  {
    new String("$Id: ClusterException.java 42649 2012-06-18 16:26:55Z builder@vendor.example $");
  }

  /**
   * Constructor.
   *
   * @param t the cause.
   */
  public ClusterException(Throwable t)
  {
    super(t);
  }

  /** serial version uid. */
  private static final long serialVersionUID = 8100L;
}
