/*
 * Marker interface with the annotator name and message keys; ConceptAnnotator and SetUnknown
 * implement it and report that name.
 */
package com.renrevia.nlp.wsd;

public abstract interface WordSenseDisambiguator
{
  public static final String NAME = "WordSenseDisambiguator";
  public static final String MULTIPLE_STEMS_FOUND = "LIST_DISAMBIGUATOR_MULTIPLE_STEMS_FOUND";
  public static final String ONTOLOGY_ERROR = "LIST_DISAMBIGUATOR_ONTOLOGY_ERROR";
  public static final String NO_STEMS_FOUND = "LIST_DISAMBIGUATOR_NO_STEMS";
}
