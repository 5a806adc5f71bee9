/*
 * Stores a match result only when the context depth is at most 1, so deeper subexpressions are
 * never cached. get reads the context's query cache at any depth.
 */
package com.renrevia.retrieve.index.cache;

import com.renrevia.match.expression.IMLExpression;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.index.impl.IMLEvaluationContext;

public class TopLevelQueryCacheStrategy implements QueryCacheStrategy 
{
   public void put(IMLExpression key, MatchLite value, IMLEvaluationContext context) throws IndexException
   {
      if (context.depth <= 1) {
        context.queryCache.put(key,value);
      }
   }

   public MatchLite get(IMLExpression key, IMLEvaluationContext context) throws IndexException
   {
      return context.queryCache.get(key);
   }

}
