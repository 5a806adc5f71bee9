package com.renrevia.query;

/**
 * Thrown on a QueryWorker.process if for any reason a QueryWorker is temporarily not available.
 *
 */
public class QueryWorkerTemporarilyNotAvailableException
    extends QueryWorkerException
{
  public QueryWorkerTemporarilyNotAvailableException()
  {
    // The message key is passed as the name; its spelling must match the key used for lookup.
    super( "QUERY_WORKER_TEMPORARY_UNABAILABLE" );
  }

  /**
   * Keep the same as the parent so serialized instances stay compatible.
   */
  private static final long serialVersionUID = 8100L;

}
