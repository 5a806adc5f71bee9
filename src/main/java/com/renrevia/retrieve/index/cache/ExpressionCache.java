package com.renrevia.retrieve.index.cache;

import com.renrevia.match.expression.IMLExpression;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.util.i18n.Language;

/**
 * The <code>ExpressionCache</code> interface encapsulates the properties and
 * behaviour of caching {@link IMLExpression}s into memory
 * 
 */
public interface ExpressionCache extends Cache {
    
    /**
     * Puts the given {@link IMLExpression} to the cache
     * 
     * @param token the search token
     * @param lang the language
     * @param expression the {@link IMLExpression} to cache
     * @throws IndexException
     */
    public void put(String token, Language lang, IMLExpression expression) throws IndexException;
    /**
     * Gets the {@link IMLExpression} associated with the given search token
     * 
     * @param token the search token
     * @param lang the language
     * @return the expression
     */
    public IMLExpression get(String token, Language lang);
    /**
     * @param token the search token
     * @param lang the language
     * @return <code>true</code> if the cache contains the expression,
     *  <code>false</code> if the cache does not contain the expression
     */
    public boolean contains(String token, Language lang);
    /**
     * @return the current size of the cache
     */
    public int size();
    /**
     * Clears the cache
     */
    public void clear();

}
