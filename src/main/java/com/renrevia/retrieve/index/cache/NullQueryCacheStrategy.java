/*
 * Implements QueryCacheStrategy as a no-op: put discards every result and get returns null, so
 * every lookup is a cache miss.
 */
package com.renrevia.retrieve.index.cache;

import com.renrevia.match.expression.IMLExpression;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.index.impl.IMLEvaluationContext;

public class NullQueryCacheStrategy implements QueryCacheStrategy
{
	@Override
	public void put ( IMLExpression expr, MatchLite result, IMLEvaluationContext context ) throws IndexException
	{
		// ignore put
	}

	@Override
	public MatchLite get ( IMLExpression expr, IMLEvaluationContext context ) throws IndexException
	{
		// return a cache miss
		return null;
	}

}
