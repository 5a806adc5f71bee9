/*
 * Turns one synonym phrase into the token sequences a prefix tree should index. It normalizes the
 * given tokens in place, then adds a stemmed sequence and the normalized tokens themselves to the
 * caller's results list. The normalizer and stemmer are looked up per language from the execution
 * context. Each checked analysis failure is rethrown as an OntologyException.
 */
package com.renrevia.dictionary.ontology.match;

import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.infra.Execution;
import com.renrevia.nlp.LanguageAnalysis;
import com.renrevia.nlp.LanguageAnalysisException;
import com.renrevia.nlp.SentenceConfigException;
import com.renrevia.nlp.morph.Stemmer;
import com.renrevia.nlp.morph.StemmerException;
import com.renrevia.nlp.normalizer.Normalizer;
import com.renrevia.nlp.normalizer.NormalizerException;
import com.renrevia.util.i18n.Language;

import java.util.List;

public class IdentityAndStemSynonymProcessor implements SynonymProcessor
{
    
    public void process(Language language, String phrase, String[] tokens, List results)
                    throws OntologyException
    {
        try
        {
            Normalizer normalizer = Execution.context().languageanalysis().getNormalizer(language);
            // With no normalizer for the language nothing is added to results, not even the raw
            // tokens, so the phrase gets no tree entry.
            if (normalizer != null)
            {
                try
                {
                    LanguageAnalysis llla = Execution.context().languageanalysis();
                    Stemmer stemmer = llla.getStemmer(language);
                    String newToken = "";
                    // Overwrites the caller's tokens array in place; a null from the normalizer
                    // keeps the original token at that position.
                    for (int i = 0; i < tokens.length; i++)
                    {
                        String token = tokens[i];
                        newToken = normalizer.normalize(token);
                        if (newToken != null)
                        {
                            tokens[i] = newToken;
                        }
                    }
                    // Stemming runs after normalization, so the stemmer sees normalized tokens;
                    // its result is added before the token array.
                    if (stemmer != null)
                    {
                        results.add(stemmer.stem(tokens, phrase, language));
                    }
                }
                catch (StemmerException e)
                {
                    throw new OntologyException(e);
                }
                catch (LanguageAnalysisException e)
                {
                    throw new OntologyException(e);
                }
                catch (SentenceConfigException e)
                {
                    throw new OntologyException(e);
                }
                catch (NormalizerException ne)
                {
                    throw new OntologyException("LEMMA_NORMALIZER_FAILED", ne);
                }
                // Added even when no stemmer exists, so results gains one or two entries; this
                // entry is the very array the caller passed in.
                results.add(tokens);
            }
        }
        catch (LanguageAnalysisException e1)
        {
            throw new OntologyException(e1);
        }
        catch (SentenceConfigException e1)
        {
            throw new OntologyException(e1);
        }
    }
    

}
