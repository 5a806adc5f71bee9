/*
 * Extends the synset pass so that, besides dropping UNKNOWN annotations inside synsets, it adds
 * LABEL annotations across the whole sentence. annotate walks the tokens from left to right
 * alongside the sentence's SYNSET annotations, taken in list order. A token before the next synset
 * gets a score from Annotations.determineScore. The start of a synset gets FIRST_CONCEPT when
 * flagged, then CONCEPT and a concept score, and synonyms starting at the same token are scored as
 * well. setIds adds the LABEL type to the parent's id lookup.
 */
package com.renrevia.nlp;

import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.data.Concept;
import com.renrevia.nlp.util.Annotations;

import java.util.List;
import java.util.Map;

public class SynsetLabelAnnotator extends SynsetAnnotator implements Annotator, ISentenceConstants {

	/**
	 * Cached LABEL type id, where -1 means not yet resolved.
	 */
	private int labelId = -1;

    public SynsetLabelAnnotator(Map value) throws AnnotatorException {
    	super(value);
    }

    /**
     * Labels only the synset spans, with no per-token scores, and applies FIRST_CONCEPT, CONCEPT
     * and a score to every synset rather than grouping synonyms.
     */
    public void annotate_ORIGINAL(Sentence sentence) throws AnnotatorException {
		setIds(sentence);
		callAnnotators(sentence);
		try {
			List synsets = sentence.get(synsetId);
			if (synsets == null) {
				return;
			}
			int size = synsets.size();
			for (int i = 0; i < size; i++) {
				Annotation a = (Annotation) synsets.get(i);
				removeUnknowns(sentence, a.tokens);
				if (a.first) {
					sentence.add(labelId, a.tokens, "FIRST_CONCEPT");
				}
				sentence.add(labelId, a.tokens, "CONCEPT");
				try {
					String score = Annotations.determineScore((Concept)a.value);
					if(score != null) {
						sentence.add(labelId, a.tokens, score);
					}
				}
				catch(OntologyException e) {
					throw new AnnotatorException(e);
				}
			}
		}
		catch(SentenceException se) {
			throw new AnnotatorException("NLP_ANNOTATOR_ANNOTATION_ERROR", new Object[]{NAME}, se);
		}
   }

    public void annotate(Sentence sentence) throws AnnotatorException {
		setIds(sentence);
		callAnnotators(sentence);
		try {
			int size = sentence.size();
			List synsets = sentence.get(synsetId);
			// Holds the token positions of the next unprocessed synset. While nextSynsetAnnotation
			// is null, every remaining token is scored on its own.
			int[] nextSynsetRange = null;
			Annotation nextSynsetAnnotation = null;
			int currentSynset = 0;

			if (synsets != null && synsets.size() > 0) {
				nextSynsetAnnotation = (Annotation) synsets.get(currentSynset);
				nextSynsetRange = nextSynsetAnnotation.tokens;
			}

			for (int token = 0; token < size; token++){

				// label the current token with its score
				if (nextSynsetAnnotation == null || token < nextSynsetRange[0]) {
					String score = Annotations.determineScore (sentence.token(token));
					sentence.add(labelId, token, score);

				// label the SYNSET and score it along with any synonyms starting at the same token
				} else {
					removeUnknowns(sentence, nextSynsetRange);
					if (nextSynsetAnnotation.first) {
						sentence.add(labelId, nextSynsetRange, "FIRST_CONCEPT");
					}
					sentence.add(labelId, nextSynsetRange, "CONCEPT");
					addScore (sentence,nextSynsetAnnotation);

					// Skips the rest of the span. For a synset over tokens {3,4,5}, token becomes
					// 5, and the loop's increment resumes at 6.
					token=token+nextSynsetRange.length-1; // advance the pointer beyond the current synset
					currentSynset++; // get to the next synset
					// Only consecutive entries with the same first token count as synonyms. They
					// get their unknowns removed and a score, but no FIRST_CONCEPT or CONCEPT
					// label.
					while (currentSynset<synsets.size() &&	// process all the synonyms of a synset
							((Annotation)synsets.get(currentSynset)).tokens[0] ==
								((Annotation)synsets.get(currentSynset-1)).tokens[0]) {
						removeUnknowns(sentence, ((Annotation)synsets.get(currentSynset)).tokens);
						addScore (sentence, (Annotation)synsets.get(currentSynset));
						currentSynset++;
					}
					if (currentSynset<synsets.size()) { // maintain synset pointers
						nextSynsetAnnotation = (Annotation) synsets.get(currentSynset);
						nextSynsetRange = nextSynsetAnnotation.tokens;
					}
					else
						nextSynsetAnnotation = null;
				}
			}
		}
		catch(SentenceException se) {
			throw new AnnotatorException("NLP_ANNOTATOR_ANNOTATION_ERROR", new Object[]{NAME}, se);
		}
    }

    /**
     * Adds the concept's score across the annotation's tokens when determineScore returns
     * non-null. Ontology and sentence errors are both rethrown as AnnotatorException.
     */
    private void addScore (Sentence sentence, Annotation nextSynsetAnnotation) throws AnnotatorException {
    	try {
    		String score = Annotations.determineScore((Concept)nextSynsetAnnotation.value);
			if(score != null) {
				sentence.add(labelId, nextSynsetAnnotation.tokens, score);
			}
		}
		catch(OntologyException oe) {
			throw new AnnotatorException(oe);
		}
    	catch(SentenceException se) {
    		throw new AnnotatorException("NLP_ANNOTATOR_ANNOTATION_ERROR", new Object[]{NAME}, se);
    	}
    }


	public String name() {
		return NAME;
	}

	/**
	 * The parent resolves SYNSET and UNKNOWN first, so a sentence missing those types fails before
	 * LABEL is checked.
	 */
	protected void setIds(Sentence s) throws AnnotatorException {
		super.setIds(s);
		if (labelId != -1) {
			return;
		}
		labelId = s.type("LABEL");
		if(labelId == -1){
			Object[] args = {NAME, "LABEL"};
			throw new AnnotatorException("NLP_MISSING_ANNOTATION_TYPES", args);
		}
	}
}
