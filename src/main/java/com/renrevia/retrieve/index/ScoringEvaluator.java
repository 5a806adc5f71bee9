package com.renrevia.retrieve.index;

/**
 * Interface for the portion of IndexManager that actually evaluates queries and scores documents on them.
 */
public interface ScoringEvaluator
{
    /**
     * Enable or disable debug mode. In debug mode, the implementation is allowed to throw exceptions when incorrect, but repairable
     * errors are encountered.
     */
    public void setDebug( boolean debug );

    /**
     * Returns the current debug mode.
     */
    public boolean isDebug();

    /**
     * Create a query from the given ScoringInput. It should not be evaluated until the evaluate() method on the query is called.
     *
     * @param queryInput Any kind of query defined in the interface.
     */
    public SearchComponentQuery createQuery( ScoringInput queryInput ) throws IndexException;

    /**
     * Create a query from the given IndexQueryResult. It should not be evaluated until the evaluate() method on the query is
     * called.
     *
     * @param queryInput An IndexQueryResult (no need for a ScoringInput because no weighting is needed).
     * @param index The index to query.
     * @param rangeStart The first result to return
     * @param maxResultCount The maximum number of results to return.
     */
    public DirectQuery createQuery( IndexQueryResult queryInput, Index index, int rangeStart, int maxResultCount )
        throws IndexException;

    /**
     * Create a query from the given MatchLite. It should not be evaluated until the evaluate() method on the query is
     * called.
     *
     * @param queryInput A MatchLite (no need for a ScoringInput because no weighting is needed).
     * @param rangeStart The first result to return
     * @param maxResultCount The maximum number of results to return.
     */
    public DirectQuery createQuery( MatchLite queryInput, int rangeStart, int maxResultCount ) throws IndexException;
}
