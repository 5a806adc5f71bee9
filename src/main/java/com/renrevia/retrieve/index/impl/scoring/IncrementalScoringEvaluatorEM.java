/*
 * Builds the same query kinds as IncrementalScoringEvaluator, but the search-component query is an
 * IncrementalScoringQueryEM evaluated at creation, and no debug listeners can be registered. The
 * direct forms return a DirectIMLQuery built from the index results or a NoOpQuery over the
 * candidates, without evaluating them.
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

public class IncrementalScoringEvaluatorEM implements ScoringEvaluator {

	private boolean debug = false;

	public void setDebug(boolean value) {
		debug = value;
	}

	public boolean isDebug() {
		return debug;
	}

	public SearchComponentQuery createQuery(ScoringInput input)
			throws IndexException {
		IncrementalScoringQueryEM query = new IncrementalScoringQueryEM(input);
		// The query is evaluated before it is returned, so the caller receives it already
		// evaluated.
		query.evaluate();

		return query;
	}

	public DirectQuery createQuery(IndexQueryResult indexResults, Index index,
			int maxResults, int maxResultsPerDoc) throws IndexException {
		return new DirectIMLQuery(indexResults, index, maxResultsPerDoc);
	}

	public DirectQuery createQuery(MatchLite candidates, int maxResults,
			int maxResultsPerDoc) throws IndexException {
		return new NoOpQuery(candidates, maxResults);
	}



}
