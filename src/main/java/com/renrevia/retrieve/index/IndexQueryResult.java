/*
 * Pairs a query expression with its match data and evaluation context; the match data can be
 * replaced.
 */
package com.renrevia.retrieve.index;

import com.renrevia.match.expression.IMLExpression;
import com.renrevia.retrieve.index.impl.IMLEvaluationContext;

public interface IndexQueryResult {
	public IMLExpression getQuery ();
	public MatchLite getData ();
	public void setData( MatchLite data );
	public IMLEvaluationContext getContext();
}
