/*
 * Runs a configured list of annotators over a sentence, then deletes every UNKNOWN annotation that
 * lies within the tokens of each SYNSET annotation. The annotator list comes from the annotator
 * entry of the configuration map. The type ids for SYNSET and UNKNOWN are resolved from the first
 * sentence annotated and cached in fields for later calls, so annotate calls setIds before
 * anything that reads them.
 */
package com.renrevia.nlp;

import java.util.List;
import java.util.Map;

/**
 * This class calls each internal annotator and then removes
 * UNKNOWN tokens that are part of a SYNSET.
 */
public class SynsetAnnotator implements Annotator, ISentenceConstants {

	public static final String NAME = "SynsetAnnotator";
	public static final String aKey = "annotator";

	private Annotator[] annotators;
	/**
	 * -1 means the type id has not been resolved yet; setIds uses synsetId alone to decide whether
	 * resolution is needed.
	 */
	protected int synsetId = -1;
	private int unknownId = -1;


static {
     new String("$Id: SynsetAnnotator.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $");
     }

    public SynsetAnnotator(Map value) throws AnnotatorException {
		// A missing annotator list is a configuration error, but an empty list is accepted and
		// yields no sub-annotators.
		List aList = (List) value.get(aKey);
		if(aList == null) {
			throw new AnnotatorException("NLP_ANNOTATOR_CONFIG_ERROR", new Object[]{NAME});
		}
		// The list order is kept, and callAnnotators runs the annotators in that order.
		annotators = new Annotator[aList.size()];
		int size = aList.size();
		for(int i = 0; i < size; i++) {
			annotators[i] = (Annotator) aList.get(i);
		}
    }

	/**
	 * Sub-annotators run before the removal pass so that the SYNSET annotations they add exist
	 * when the pass reads them.
	 */
	public void annotate(Sentence sentence) throws AnnotatorException {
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
			}
		}
		catch(SentenceException se) {
			throw new AnnotatorException("NLP_ANNOTATOR_ANNOTATION_ERROR", new Object[]{NAME}, se);
		}
	}

	public String name() {
		return NAME;
	}

	protected Annotator[] annotators() {
		return annotators;
	}

	protected void callAnnotators(Sentence sentence) throws AnnotatorException{
		for(int i = 0; i < annotators.length; i++) {
			annotators[i].annotate(sentence);
		}
	}

    /**
     * Removes the UNKNOWN annotations that get(unknownId, tokens) returns for the given token
     * positions; when nothing is found, nothing is removed.
     */
    protected void removeUnknowns(Sentence s, int[] tokens) throws SentenceException {
    	List unknowns = s.get(unknownId, tokens);
    	if (unknowns != null) {
    		s.remove(unknowns);
    	}
    }

	/**
	 * Returns at once after the first successful resolution; a sentence lacking either type fails
	 * with NLP_MISSING_ANNOTATION_TYPES.
	 */
	protected void setIds(Sentence s) throws AnnotatorException {
		if (synsetId != -1) {
			return;
		}
		synsetId = s.type("SYNSET");
		unknownId = s.type("UNKNOWN");
		if(synsetId == -1 || unknownId == -1) {
			Object[] args = {NAME, "SYNSET", "UNKNOWN"};
			throw new AnnotatorException("NLP_MISSING_ANNOTATION_TYPES", args);
		}
	}
}
