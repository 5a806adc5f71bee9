/*
 * Builds a prefix tree from the ontology's SYNST relations and matches sentences against it with
 * the shared stem-aware match state. Each target lemma's spelling is split by the ontology
 * language's tokenizer. IdentityAndStemSynonymProcessor then yields a stemmed and a normalized
 * token sequence, and both are added under the lemma. A lemma can therefore be reached through
 * either form.
 */
package com.renrevia.dictionary.ontology.match;

import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.OntologyRelation;
import com.renrevia.dictionary.ontology.data.Lemma;
import com.renrevia.dictionary.ontology.data.RelationIterator;
import com.renrevia.infra.Execution;
import com.renrevia.nlp.LanguageAnalysis;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.tokenize.ThirdPartyTokenizer;
import com.renrevia.nlp.tokenize.Tokenizer;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StemBasedOntologyMatcher extends PrefixTreeOntologyMatcher
{
    
    public StemBasedOntologyMatcher(Map map) throws OntologyException
    {
        super(map);
    }
    
    @Override
    public void init() throws Exception
    {
        _prefixTree = new StemPrefixTree();
        LanguageAnalysis llla = Execution.context().languageanalysis();
        Tokenizer tokenizer = llla.getTokenizer(_data.getLanguage());
        RelationIterator ri = _data.getAllRelations(OntologyRelation.SYNST);
        List processedSynonyms = new ArrayList();
        while (ri.next())
        {
            Collection lemmas = ri.target();
            SynonymProcessor synonymProcessor = new IdentityAndStemSynonymProcessor();
            Iterator i = lemmas.iterator();
            while (i.hasNext())
            {
                // this will tokenize the raw string, etc
                Lemma lemma = (Lemma) i.next();
                String phrase = lemma.getOrthography();
                String tokens[] = tokenizer.tokenize(phrase);

                // Tokens were already taken from the raw spelling; only the phrase handed to the
                // stemmer is prepared by the third-party tokenizer.
                if (tokenizer instanceof ThirdPartyTokenizer)
                {
                    phrase = ((ThirdPartyTokenizer) tokenizer).prep(phrase);
                }
                
                // The list is reused for every lemma, so it is cleared first; with no normalizer
                // for the language the processor adds nothing and the lemma is not indexed.
                processedSynonyms.clear();
                // yields the stemmed tokens and the normalized tokens themselves
                synonymProcessor.process(_data.getLanguage(), phrase, tokens, processedSynonyms);

                for (int j = 0; j < processedSynonyms.size(); j++)
                {
                    String[] processedSynonym = (String[]) processedSynonyms.get(j);
                    // this adds a efficient tree structure to look up in order
                    // to check agaisnt a sentence and match
                    _prefixTree.add(processedSynonym, lemma);
                }
            }
        }
    }

    public MatchState getMatchState(Sentence sentence) throws OntologyException
    {
        return new StemMatchState(sentence, _prefixTree);
    }

    public class StemPrefixTree extends PrefixTree
    {
        /**
         * Maps the id of a phrase's last token to all lemma ids ending there, so lemmas sharing a
         * spelling are all kept. When the stemmed and normalized forms are identical, the same
         * lemma is stored twice and getMatch returns it twice.
         */
        TIntObjectHashMap _matches;
        
        protected void addLemma(PrefixTree tree, int id, int lemma) throws OntologyException
        {
            TIntArrayList values = null;
            StemPrefixTree stTree = (StemPrefixTree) tree;
            if (stTree._matches == null)
            {
                stTree._matches = new TIntObjectHashMap();
            }
            if (stTree._matches.get(id) != null)
            {
                values = (TIntArrayList) stTree._matches.get(id);
            }
            else
            {
                values = new TIntArrayList();
            }
            values.add(lemma);
            stTree._matches.put(id, values);
        }
        
        protected PrefixTree newInstance()
        {
            return new StemPrefixTree();
        }
        
        public boolean isMatch(int id)
        {
            return _matches != null && _matches.containsKey(id);
        }
        
        /**
         * Only valid after isMatch returned true for the id; otherwise _matches or its entry is
         * null.
         */
        public int[] getMatch(int id)
        {
            return ((TIntArrayList) _matches.get(id)).toNativeArray();
        }
    }
}
