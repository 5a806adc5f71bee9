package com.renrevia.dictionary.ontology.match;

import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.util.i18n.Language;

import java.util.List;

/**
 * Implementations append String[] token sequences to results, and each sequence becomes one path
 * in the prefix tree.
 */
public interface SynonymProcessor
{
    
    /**
     * An Interface to allow variable processing of synonyms
     * for ontology matchers.
     * @param language
     * @param phrase
     * @param tokens
     * @param results
     * @throws OntologyException
     */
    void process(Language language, String phrase, String tokens[], List results)
            throws OntologyException;

}
