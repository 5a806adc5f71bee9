/*
 * Builds a prefix tree from the ontology's SYNST relations using each lemma's tokenized spelling
 * exactly as the tokenizer returns it, with no normalization or stemming. Sentences are matched
 * against it with the shared stem-aware match state. Each phrase ending keeps a single lemma id.
 */
package com.renrevia.dictionary.ontology.match;

import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.OntologyRelation;
import com.renrevia.dictionary.ontology.data.Lemma;
import com.renrevia.dictionary.ontology.data.RelationIterator;
import com.renrevia.infra.Execution;
import com.renrevia.nlp.LanguageAnalysis;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.tokenize.Tokenizer;

import gnu.trove.TIntIntHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TokenBasedOntologyMatcher extends PrefixTreeOntologyMatcher
{
    public TokenBasedOntologyMatcher(Map map) throws OntologyException
    {
        super(map);
    }

    @Override
    public void init() throws Exception
    {
        _prefixTree = new TokenPrefixTree();
        LanguageAnalysis llla = Execution.context().languageanalysis();
        Tokenizer tokenizer = llla.getTokenizer(_data.getLanguage());
        RelationIterator ri = _data.getAllRelations(OntologyRelation.SYNST);
        List processedSynonyms = new ArrayList();
        while (ri.next())
        {
            Collection lemmas = ri.target();
            SynonymProcessor synonymProcessor = new IdentitySynonymProcessor();
            Iterator i = lemmas.iterator();
            while (i.hasNext())
            {
                Lemma lemma = (Lemma) i.next();
                String phrase = lemma.getOrthography();
                String tokens[] = tokenizer.tokenize(phrase);

                // no stemming here; the tokens only go through the identity pass

                processedSynonyms.clear();
                // The identity processor adds exactly one entry, the raw token array. A sentence
                // token can still reach these entries through its lower-case form or STEM
                // annotation, since the match state tests those ids too.
                synonymProcessor.process(_data.getLanguage(), phrase, tokens, processedSynonyms);
                
                for (int j = 0; j < processedSynonyms.size(); j++)
                {
                    String[] processedSynonym = (String[]) processedSynonyms.get(j);
                    _prefixTree.add(processedSynonym, lemma);
                }
            }
        }
    }
    
    public MatchState getMatchState(Sentence sentence) throws OntologyException
    {
        return new StemMatchState(sentence, _prefixTree);
    }
    
    public class TokenPrefixTree extends PrefixTree
    {
        /**
         * Maps a phrase's last-token id to one lemma id; a later lemma with the same token
         * sequence replaces the earlier one, so only the last one iterated is returned.
         */
        TIntIntHashMap _matches;
        
        protected void addLemma(PrefixTree tree, int id, int lemma) throws OntologyException
        {
            TokenPrefixTree stTree = (TokenPrefixTree) tree;
            
            if (stTree._matches == null)
            {
                stTree._matches = new TIntIntHashMap();
            }
            stTree._matches.put(id, lemma);
        }
        
        protected PrefixTree newInstance()
        {
            return new TokenPrefixTree();
        }
        
        public boolean isMatch(int id)
        {
            return _matches != null && _matches.containsKey(id);
        }
        
        public int[] getMatch(int id)
        {
            // Wraps the single lemma id in a one-element array to fit the getMatch contract; call
            // only after isMatch is true for the id.
            int lemma[] = new int[1];
            lemma[0] = _matches.get(id);
            return lemma;
        }
    }
}
