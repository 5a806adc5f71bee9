/*
 * Passes a synonym's tokens through unchanged: the caller's token array itself is the single entry
 * added to results, with no normalization or stemming.
 */
package com.renrevia.dictionary.ontology.match;

import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.util.i18n.Language;

import java.util.List;

public class IdentitySynonymProcessor implements SynonymProcessor
{
    public void process(Language language, String phrase, String[] tokens, List results)
                    throws OntologyException
    {
        results.add(tokens);
    }
}
