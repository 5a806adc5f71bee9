/*
 * Shared base for ontology matchers that reads the allowed punctuation set from the configuration
 * map and runs the subclass's init once ontology data is set. It matches a whole string by driving
 * a MatchState token by token through matchable. A small main method runs a configured matcher on
 * a fixed phrase and prints each match code.
 */
package com.renrevia.dictionary.ontology.match;

import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.OntologyService;
import com.renrevia.dictionary.ontology.data.Lemma;
import com.renrevia.dictionary.ontology.data.OntologyData;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.nlp.Sentence;

import java.util.Arrays;
import java.util.Map;

public abstract class OntologyMatcherAdapter implements OntologyMatcher
{
    private static final String ALLOWED_PUNCTUATION = "allowedPunctuation";
    private String _allowedPunctuation;

    protected OntologyData _data;

    OntologyMatcherAdapter(Map map)
    {
        // The map must hold a string under this key; if it is absent the field stays null and
        // every isAllowedPunctuation call throws NullPointerException.
        _allowedPunctuation = (String) map.get(ALLOWED_PUNCTUATION);
    }

    public abstract void init() throws Exception;

    /**
     * Object.clone gives a shallow copy, so clones share _data and any structures init built.
     */
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    protected boolean isAllowedPunctuation(char c)
    {
        return _allowedPunctuation.indexOf(c) != -1;
    }

    protected boolean isAllowedPunctuation(String s)
    {
        // Only single-character strings can count as punctuation, so "--" is rejected even when
        // '-' is allowed.
        return s.length() == 1 && (_allowedPunctuation.indexOf(s.charAt(0)) != -1);
    }

    public void setData(OntologyData data) throws OntologyException
    {
        _data = data;
        try
        {
            // init runs after _data is assigned because subclasses read it to build their lookup
            // structures; any failure becomes an OntologyException.
            init();
        }
        catch (Exception e)
        {
            throw new OntologyException(e);
        }
    }

    public Lemma[] getMatch(String string) throws OntologyException
    {
        try
        {
            Sentence sentence = Execution.context().languageanalysis().newSentence(string);
            MatchState state = getMatchState(sentence);
            
            for (int i = 0; i < sentence.size(); i++)
            {
                state.advance();
                int matches = matchable(state);
                // The string must match as one phrase: UNMATCHABLE at any token, or LAST_MATCH
                // before the final token, returns null. For "credit card", LAST_MATCH after
                // "credit" means the phrase ended one token short.
                if (matches == UNMATCHABLE || (matches == LAST_MATCH && i < sentence.size() - 1))
                {
                    return null;
                }
            }
            // If the last token left only MATCHABLE, this returns whatever ids the state holds,
            // which for a prefix-tree state is an empty array. A string with no tokens never
            // advances and gets the same result.
            return getMatch(state);
        }
        catch (OntologyException e)
        {
            throw e;
        }
        catch (RenreviaException e)
        {
            throw new OntologyException(e);
        }
    }

    public static void main(String[] args) throws Exception
    {
        String domainList = args[0];
        String tests[] = new String[] { "credit card" };
        Execution.context().languageanalysis();
        Execution.context().ontologyDomainDataService();
        OntologyService ontology = Execution.context().ontology();
        OntologyMatcher matcher = ontology.getMatcher(domainList);
        // A single state is created with no sentence and reset for each test phrase; the loop
        // stops on UNMATCHABLE, on LAST_MATCH, or after one advance per token.
        MatchState state = matcher.getMatchState(null);
        for (int i = 0; i < tests.length; i++)
        {
            System.out.println("\n" + tests[i]);
            Sentence sentence = Execution.context().languageanalysis().newSentence(tests[i]);
            state.reset(sentence);
            boolean done = false;
            int c = 0;
            while (!done && (c++ < sentence.size()))
            {
                state.advance();
                switch (matcher.matchable(state))
                {
                case OntologyMatcher.UNMATCHABLE:
                {
                    System.out.println("UNMATCHABLE");
                    done = true;
                }
                    break;
                case OntologyMatcher.MATCHABLE:
                {
                    System.out.println("MATCHABLE");
                }
                    break;
                case OntologyMatcher.MATCH:
                {
                    System.out.println("MATCH: " + Arrays.asList(matcher.getMatch(state)));
                }
                    break;
                case OntologyMatcher.LAST_MATCH:
                {
                    System.out.println("LAST_MATCH: " + Arrays.asList(matcher.getMatch(state)));
                    done = true;
                }
                    break;
                }
            }
        }
    }
}
