/*
 * Index service that looks up indexes by name and supplies the query evaluator, scorer, normalizer
 * and IndexParameters.
 */
package com.renrevia.retrieve.index;

import com.renrevia.revision.ExtendedRevisionedService;

public interface IndexService extends IndexServiceRuntime, ExtendedRevisionedService {
	public Index getIndex ( String name );
	
	public QueryEvaluator evaluator ();
	public ScoringEvaluator scorer ();
	public QueryTransformer normalizer ();
	public IndexParameters getParams ();
}
