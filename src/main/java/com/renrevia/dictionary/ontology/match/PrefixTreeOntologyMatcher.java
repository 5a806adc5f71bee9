/*
 * Matches ontology phrases with a token-keyed prefix tree that subclasses fill into _prefixTree in
 * init. A StemMatchState walks the tree one sentence token at a time and keeps the set of nodes
 * the span has reached. At each token it looks up the surface form, its lower-case form and its
 * STEM annotation, collects lemma ids for phrases ending there, and moves to child nodes.
 * matchable turns that state into OntologyMatcher codes, and getMatch turns the ids into Lemma
 * objects.
 */
package com.renrevia.dictionary.ontology.match;

import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.OntologyStrings;
import com.renrevia.dictionary.ontology.data.Lemma;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.Sentence;
import com.renrevia.stringtable.StringTableHelper;

import gnu.trove.THashSet;
import gnu.trove.TIntArrayList;
import gnu.trove.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class PrefixTreeOntologyMatcher extends OntologyMatcherAdapter
{
    protected PrefixTree _prefixTree;

    public PrefixTreeOntologyMatcher(Map map) throws OntologyException
    {
        super(map);
    }

    @Override
    public abstract void init() throws Exception;

    @Override
    public MatchState getMatchState(Sentence sentence) throws OntologyException
    {
        return new StemMatchState(sentence, _prefixTree);
    }

    @Override
    public int matchable(MatchState input)
    {
        // Only states from getMatchState work here. With no node left to continue, the code is
        // LAST_MATCH if the token just consumed completed a phrase and UNMATCHABLE otherwise; with
        // nodes left it is MATCH or MATCHABLE.
        StemMatchState stemState = (StemMatchState) input;

        if (stemState.lastMatch())
        {
            if (stemState.matches().size() == 0)
            {
                return UNMATCHABLE;
            }
            return LAST_MATCH;
        }
        if (stemState.matches().size() > 0)
        {
            return MATCH;
        }
        else if (stemState.matchable())
        {
            return MATCHABLE;
        }
        return UNMATCHABLE;
    }

    @Override
    public Lemma[] getMatch(MatchState input)
    {
        // Builds one Lemma per id from the latest advance, in the order found; no ids gives an
        // empty array.
        TIntArrayList ids = ((StemMatchState) input).matches();
        Lemma[] lemmas = new Lemma[ids.size()];
        for (int i = 0; i < ids.size(); i++)
        {
            lemmas[i] = (Lemma) _data.create(1, ids.get(i));
        }
        return lemmas;
    }

    /**
     * Sentence tokens are looked up by this id while tree keys come from getTokenId, so matching
     * relies on both returning the same id for the same string.
     */
    public static int getId(String string) throws OntologyException
    {
        return OntologyStrings.runtimePut(string, StringTableHelper.typeOntology(0));
    }

    public static int getTokenId(String string) throws OntologyException
    {
        return OntologyStrings.put(string, 0);
    }

    /**
     * Node of the phrase tree: _phrases maps a token id to the child node reached after that
     * token, and subclasses record which token ids end a phrase at this node.
     */
    public abstract class PrefixTree
    {
        TIntObjectHashMap _phrases;

        public void add(String[] tokens, Lemma lemma) throws OntologyException
        {
            add(tokens, lemma.getId());
        }

        /**
         * Every token but the last selects or creates a child, and the last token's id is
         * registered with addLemma on the deepest node. For ["credit","card"] the root gets a
         * child under the id of "credit", and that child records the lemma under the id of "card".
         * Null or empty arrays add nothing.
         */
        public void add(String[] tokens, int lemma) throws OntologyException
        {
            PrefixTree tree = this;

            if (tokens != null && tokens.length > 0)
            {
                int prevId = getTokenId(tokens[0]);
    
                for (int i = 1; i < tokens.length; i++)
                {
                    int id = getTokenId(tokens[i]);
    
                    if (tree._phrases == null)
                    {
                        tree._phrases = new TIntObjectHashMap();
                    }
    
                    PrefixTree nextTree = (PrefixTree) tree._phrases.get(prevId);
    
                    if (nextTree == null)
                    {
                        nextTree = newInstance();
                        tree._phrases.put(prevId, nextTree);
                    }
    
                    tree = nextTree;
                    prevId = id;
                }
    
                addLemma(tree, prevId, lemma);
            }
        }

        protected abstract void addLemma(PrefixTree tree, int id, int lemma)
                throws OntologyException;

        protected abstract PrefixTree newInstance();

        /**
         * Callers must check lastMatch first: with _phrases null this throws, and an unknown id
         * returns null.
         */
        public PrefixTree next(int id)
        {
            return (PrefixTree) _phrases.get(id);
        }

        public boolean lastMatch(int id)
        {
            return (_phrases == null || !_phrases.containsKey(id));
        }

        public abstract boolean isMatch(int id);

        public abstract int[] getMatch(int id);
    }

    /**
     * _possibilities holds the nodes the current span has reached (only the root after reset) and
     * _temp gathers and de-duplicates the next nodes. _matches holds lemma ids for phrases ending
     * at the last consumed token. _toTest holds that token's three lookup ids.
     */
    class StemMatchState extends MatchStateAdapter
    {
        List _possibilities;
        Set _temp;
        PrefixTree _tree;
        TIntArrayList _matches;
        int[] _toTest;

        StemMatchState(Sentence sentence, PrefixTree tree) throws OntologyException
        {
            _tree = tree;
            reset(sentence);
        }

        boolean lastMatch()
        {
            return _possibilities.size() == 0;
        }

        TIntArrayList matches()
        {
            return _matches;
        }

        boolean matchable()
        {
            return _possibilities.size() > 0;
        }

        @Override
        public void reset(int pos) throws OntologyException
        {
            // Buffers are allocated on the first reset, which the constructor triggers; _matches
            // is not cleared here, only by the next advance.
            if (_possibilities == null)
            {
                _possibilities = new ArrayList();
                _matches = new TIntArrayList();
                _temp = new THashSet();
                _toTest = new int[3];
            }
            else
            {
                _possibilities.clear();
            }
            _possibilities.add(_tree);
            super.reset(pos);
        }

        @Override
        public void advance() throws OntologyException
        {
            try
            {
                // For an allowed punctuation token, matches are cleared and children keyed by that
                // token are appended to _possibilities. At the span's start the possibilities are
                // emptied and the end stays put, so matchable then reports UNMATCHABLE.
                if (isAllowedPunctuation(_sentence.token(_end)))
                {
                    _matches.clear();
                    for (int i = 0; i < _possibilities.size(); i++)
                    {
                        PrefixTree tree = (PrefixTree) _possibilities.get(i);

                        int tokenId = getId(_sentence.token(_end));
                        if (!tree.lastMatch(tokenId))
                        {
                            _possibilities.add(tree.next(tokenId));
                        }
                    }
                    if (_end == _start)
                    {
                        _possibilities.clear();
                        return;
                    }
                    super.advance();
                    return;
                }
                doAdvance();
            }
            catch (Exception e)
            {
                throw new OntologyException(e);
            }
        }

        private void doAdvance() throws Exception 
        {
        	String token = _sentence.token(_end);
        	// Three ids per token: the exact text, the lower-cased text, and the value of the
        	// first STEM annotation at this position, which the sentence must carry.
        	_toTest[0] = getId(token);
        	_toTest[1] = getId(token.toLowerCase());
        	_toTest[2] = getId((String) ((Annotation) _sentence.get(_sentence.type("STEM"),_end).get(0)).value);

        	_matches.clear();
        	for (int i = 0; i < _possibilities.size(); i++) {
        		PrefixTree tree = (PrefixTree) _possibilities.get(i);
        		int last = -1;

        		for (int j = 0; j < _toTest.length; j++) {
        			int test = _toTest[j];
        			// Equal adjacent ids are tested once, for example "card", whose lower-case
        			// form is itself.
        			if (last != test) {
        				last = test;

        				if (tree.isMatch(test)) {
        					_matches.add(tree.getMatch(test));
        				}
        				if (!tree.lastMatch(test)) {
        					_temp.add(tree.next(test));
        				}
        			}
        		}
        	}

        	// The set becomes the new possibilities, so a node reached through several forms is
        	// kept once; an empty set makes the next matchable call return LAST_MATCH or
        	// UNMATCHABLE.
        	_possibilities.clear();
        	_possibilities.addAll(_temp);
        	_temp.clear();
        	super.advance();
        }
    }
}
