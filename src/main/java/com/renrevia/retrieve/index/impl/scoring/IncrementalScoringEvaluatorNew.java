/*
 * Builds the query objects for incremental scoring. A scoring input yields a query that has
 * already been evaluated. Index results or match candidates are wrapped in direct queries without
 * being run.
 */
package com.renrevia.retrieve.index.impl.scoring;

import com.renrevia.retrieve.index.DirectQuery;
import com.renrevia.retrieve.index.Index;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.IndexQueryResult;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.index.ScoringEvaluator;
import com.renrevia.retrieve.index.ScoringInput;
import com.renrevia.retrieve.index.SearchComponentQuery;

public class IncrementalScoringEvaluatorNew implements ScoringEvaluator {

	private boolean debug = false;
	
	@Override
	public void setDebug(boolean value) {
		this.debug = value;
	}
	
	@Override
	public boolean isDebug() {
		return debug;
	}

	
	@Override
	public SearchComponentQuery createQuery(ScoringInput input) throws IndexException {
		IncrementalScoringQueryNew query = new IncrementalScoringQueryNew(input);
		// Evaluation runs before the query is returned, so callers get a query whose evaluation
		// has already happened.
		query.evaluate();
		return query;
	}

	@Override
	public DirectQuery createQuery(IndexQueryResult indexResults, Index index, int maxResults, int maxResultsPerDoc) throws IndexException {
		// Only the per-document limit reaches this query.
		return new DirectIMLQuery(indexResults, index, maxResultsPerDoc);
	}
	
	@Override
	public DirectQuery createQuery(MatchLite candidates, int maxResults, int maxResultsPerDoc) throws IndexException {
		return new NoOpQuery(candidates, maxResults);
	}
}
