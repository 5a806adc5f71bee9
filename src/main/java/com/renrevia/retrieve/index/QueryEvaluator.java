package com.renrevia.retrieve.index;

import com.renrevia.match.expression.IMLExpression;

import gnu.trove.TIntHashSet;

/**
 * Evaluates a query.
 */
public interface QueryEvaluator
    extends IndexServiceConsumer
{    
    /**
     * Evaluate provided query expression and retrieve the data.
     * 
     * @param expr  Query expression.
     * @param index Index to use.
     * @param restricting_doc_ids  If non-<code>null</code>, consider only
     * these documents.
     * @param by_token  Whether to compute the match tree or retrieve
     * entries by token.
     * 
     * @throws IndexException  An error occurred.
     */
    public abstract IndexQueryResult evaluate(IMLExpression expr, Index index,
                                              TIntHashSet restricting_doc_ids,
                                              boolean by_token)
        throws IndexException;

    /**
     * Evaluate provided query expression and retrieve <em>all</em> data.
     * 
     * @param expr  Query expression.
     * @param index Index to use.
     * @param restricting_doc_ids  If non-<code>null</code>, consider only
     * these documents.
     * 
     * @throws IndexException  An error occurred.
     */
    public abstract IndexQueryResult evaluate(IMLExpression expr, Index index,
                                              TIntHashSet restricting_doc_ids)
        throws IndexException;

    /**
     * Evaluate provided query expression and retrieve <em>all</em> data.
     * 
     * @param expr  Query expression.
     * @param index Index to use.
     * 
     * @throws IndexException  An error occurred.
     */
    public abstract IndexQueryResult evaluate(IMLExpression expr, Index index)
        throws IndexException;
}
