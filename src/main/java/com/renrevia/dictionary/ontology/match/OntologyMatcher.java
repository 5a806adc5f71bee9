/*
 * Contract for matching ontology lemmas against sentence tokens: setData supplies the ontology and
 * getMatchState creates a cursor. After each advance, matchable reports one of the four codes
 * below, and getMatch returns the lemmas for the current span.
 */
package com.renrevia.dictionary.ontology.match;

import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.data.Lemma;
import com.renrevia.dictionary.ontology.data.OntologyData;
import com.renrevia.nlp.Sentence;
import com.renrevia.util.PublicCloneable;

public interface OntologyMatcher extends PublicCloneable {
	/**
	 * Codes from matchable, in order: no match possible, only a prefix of a phrase, a complete
	 * match that may still grow, and a complete match that cannot grow.
	 */
	public static final int UNMATCHABLE = 0;
	public static final int MATCHABLE = 1;
	public static final int MATCH = 2;
	public static final int LAST_MATCH = 3;
	
	public void setData(OntologyData data)
			throws OntologyException ;	
	public int matchable(MatchState state) throws OntologyException ;
	public Lemma[] getMatch(MatchState state) throws OntologyException;
	
	// the string could be a phrase and thus return an array
	public Lemma[] getMatch(String string)
			throws OntologyException ;
	
	public MatchState getMatchState(Sentence sentence) throws OntologyException;
}
