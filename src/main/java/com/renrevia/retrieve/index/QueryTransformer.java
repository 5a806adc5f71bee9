package com.renrevia.retrieve.index;

import com.renrevia.match.expression.IMLExpression;
import com.renrevia.util.i18n.Language;

/**
 * Defines the query transformer interface.
 */
public interface QueryTransformer
    extends IndexServiceConsumer
{
    /**
     * Returns whether the query transformer mutates the query.
     */
    public abstract boolean isMutating();

    /**
     * Transforms the query expression using the given index.
     * 
     * @param expr  The expression.
     * @param lang  The language that the query was entered in.
     * @param index The index.
     * 
     * @return The same expression, with any modifications needed.
     * @throws IndexException Thrown if exception occurs.
     */
    public abstract IMLExpression transform(IMLExpression expr, Language lang, Index index)
        throws IndexException;

    /**
     * Transforms the query expression.
     * 
     * @param expr The expression to transform.
     * @param lang The language that the query was entered in.
     * 
     * @return The transformed query expression.
     * @throws IndexException Thrown if exception occurs.
     */
    public abstract IMLExpression transform(IMLExpression expr, Language lang)
        throws IndexException;
}
