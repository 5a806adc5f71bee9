package com.renrevia.retrieve.index.cache;

import com.renrevia.match.expression.IMLExpression;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.index.impl.IMLEvaluationContext;

/**
 * An implementation for <code>QueryCacheStrategy</code> that keeps
 * storing any query and it's resultset into the query cache.
 * 
 */
public class ComprehensiveQueryCacheStrategy implements QueryCacheStrategy {

    public void put(IMLExpression expr, MatchLite result, IMLEvaluationContext context)
            throws IndexException {
        // Every result is handed to the query cache with no filtering; whether it is kept depends
        // on the cache.
        context.queryCache.put(expr, result);        
    }

    public MatchLite get(IMLExpression expr, IMLEvaluationContext context)
            throws IndexException {
        // Returns null on a miss; the caller then has to evaluate the expression itself.
        return context.queryCache.get(expr);
    }

}
