/*
 * Holds the annotator name and the message keys the Simli annotator reports for matcher, ontology
 * and empty-IML problems.
 */
package com.renrevia.nlp.simli;

import com.renrevia.nlp.Annotator;

public interface Simli extends Annotator
{
	public static final String NAME = "Simli";
	public static final String MATCH_ERROR = "SIMLI_IMPL_IML_MATCHER_ERROR";
	public static final String ONTOLOGY_ERROR = "SIMLI_IMPL_ONTOLOGY_ERROR";
	public static final String EMPTY_ONTOLOGY_IML = "SIMLI_IMPL_EMPTY_ONTOLOGY_IML";
}
