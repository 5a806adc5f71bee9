package com.renrevia.retrieve.index;

/**
 * This is the top level query. This provides the result iteration and evaluation of the query. <br/>
 * <br/>
 * The granularity of the scored result list is always maximized to be the deepest level of scoping for the query. Each result in
 * the list will define that scope, which may potentially be the result from the query. For example, a 5 keyword query against one
 * document with a phrase query will generate 1 result for that phrase at the phrase scope. Similarly, for a 5 keyword query with
 * no phrases, the result will be at the sentence scope. The client needs to make the decision if only the document portion of the
 * scope is of interest or the actual scope itself. <br/>
 * <br/>
 * The list of results is guaranteed to be sorted. These results are generated when the evaluate() method is called. Just like a
 * java.sql.ResultSet this class returns a row, defined by the scope, at a time. The hasNext(), getNext() and getCurrentScore()
 * methods extend the functionality of a ResultSet to return Objects. Don't call release() on this class until the client is done
 * reading results. Once the instance is released all results returned by getNext() are no longer accessible.
 */
public interface ScoringQuery
{
    /**
     * Evaluating this query will use up all the given processing resources. It should be called in a seperate process so it can be
     * interrupted if need be.
     */
    public void evaluate() throws IndexException;

    /**
     * Returns the current score.
     *
     * @return double - the score of the current result.
     */
    public double getCurrentScore() throws IndexException;

    /**
     * Returns the next scoring result.
     *
     * @return ScoringResult - the next scoring result.
     */
    public ScoringResult getNext() throws IndexException;

    /**
     * Returns a boolean saying if there is another result available.
     *
     * @return boolean - true if there are more results.
     */
    public boolean hasNext() throws IndexException;


        /**
         * Returns the number of results that this Query will possibly return.
         * @return the maximum number of results
         */
        public int getMaximumResultCount() throws IndexException;

    /**
     * Call this to free up any resources tied up by the implementation. This will invalidate any data access with the lists of
     * rows previously returned by this instance.
     */
    public void release();

    /*
     * Assigns a rule id to this query.
     *
     * @param ruleID Any string of the users choice.
     */
    public void setRuleID(String ruleID);

    /*
     * Gets the rule id assigned to this query.
     *
     * @return The rule id assigned to this query.
     */
    public String getRuleID();

    /**
     * Gives the results as one list rather than row by row.
     */
    public UnstructuredResultList getResultList() throws IndexException;
}
