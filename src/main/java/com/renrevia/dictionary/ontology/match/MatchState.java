/*
 * Cursor over a sentence for matching: reset chooses the sentence or start index, each advance
 * consumes one more token, and getStart and getEnd bound the consumed span.
 */
package com.renrevia.dictionary.ontology.match;

import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.nlp.Sentence;

public interface MatchState {
	public void reset(Sentence sentence)
			throws OntologyException ;
	public void reset(int pos)
			throws OntologyException;
	public void advance()
			throws OntologyException;
	public int getStart();
	public int getEnd() ;
}
