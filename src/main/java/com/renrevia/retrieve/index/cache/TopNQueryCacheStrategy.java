/*
 * Stores a match result when isAtomic is true or the context depth is at most level, default 5.
 * With level 2, an atomic key at depth 7 is stored but a non-atomic one is not. get always reads
 * the context's query cache.
 */
package com.renrevia.retrieve.index.cache;

import com.renrevia.match.expression.IMLExpression;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.index.impl.IMLEvaluationContext;

public class TopNQueryCacheStrategy implements QueryCacheStrategy 
{
   int level = 5;  // top 5 levels 

   public int getLevel() { return level; }
   public void setLevel(int level) { this.level=level; }

   public void put(IMLExpression key, MatchLite value, IMLEvaluationContext context) throws IndexException
   {
      if (key.isAtomic() || context.depth <= level) {
        context.queryCache.put(key,value);
      }
   }

   public MatchLite get(IMLExpression key, IMLEvaluationContext context) throws IndexException
   {
      return context.queryCache.get(key);
   }

}
