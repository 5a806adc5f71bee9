/*
 * Declares how an expression evaluator puts and gets cached match results, with the evaluation
 * context passed on each call so an implementation can choose what to keep.
 */
package com.renrevia.retrieve.index.cache;

import com.renrevia.match.expression.IMLExpression;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.index.impl.IMLEvaluationContext;

public interface QueryCacheStrategy 
{
   public void put(IMLExpression key, MatchLite value, IMLEvaluationContext context) throws IndexException;
   public MatchLite get(IMLExpression key, IMLEvaluationContext context) throws IndexException;
}
