/*
 * Normalizes scope snippets by reading their text from the document store. Each scope number names
 * a region of the document whose tokens are fetched, concatenated and analysed as one sentence.
 * Answer, context and title sentences are then walked in that order by getText into the same two
 * lists. Answer words get ANSWER, title words get TITLE, and context words get neither.
 */
package com.renrevia.nlp.cluster.lingo;

import com.renrevia.content.ContentStoreHelper;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.cluster.ClusterException;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.retrieve.index.DocumentStructureFinder;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.stachoodev.carrot.filter.lingo.common.Snippet;

import gnu.trove.TIntArrayList;

import java.util.ArrayList;
import java.util.List;

/**
 * Normalizes scope snippets by building sentences from the tokens of their
 * answer, context and title scopes.
 */
public class ScopeNormalizer extends AutoNormalizer {
	static {
	final String CVS_DATA = "$Id: ScopeNormalizer.java 42649 2012-06-18 16:26:55Z dev.two@corp.example $";}

	/**
	 * AutoNormalizer routes only ScopeSnippet instances here, which makes the cast hold.
	 */
	public List[] normalize (Snippet snippet, ClusteringContext cc) throws ClusterException {
    	try {
    		ScopeSnippet scopeSnippet = (ScopeSnippet) snippet;
    		int docid = scopeSnippet._id;
    		UnstructuredDataService uds = Execution.context().getUDS();
        	// The document structure maps scope numbers to token ranges through its finder.
        	DocumentStructure ds = uds.getDocumentStructure(docid);
        	DocumentStructureFinder finder = ds.finder();

        	List answerSentences = getSentences(docid, uds, finder, scopeSnippet._answer);
        	List contextSentences = getSentences(docid, uds, finder, scopeSnippet._context);
        	List titleSentences = getSentences(docid, uds, finder, scopeSnippet._titles);
        	
        	List original = new ArrayList();
        	List normalized = new ArrayList();
        	// All three parts share one pair of lists, each sentence followed by a "." pair, so
        	// answer text comes first, then context, then titles.
        	getText(cc, original, normalized, answerSentences, false, true);
        	getText(cc, original, normalized, contextSentences, false, false);
        	getText(cc, original, normalized, titleSentences, true, false);
        	
        	List[] result = new List[2];
        	result[Normalizer.ORIGINAL] = original;
        	result[Normalizer.NORMALIZED] = normalized;
        	
        	return result;
    	}
    	catch (RenreviaException ie) {
    		// Errors from the store or the analysis are rethrown as ClusterException, which the
    		// clustering context logs.
    		throw new ClusterException(ie);
    	}
    }
	
    private List getSentences(int docid, UnstructuredDataService uds, DocumentStructureFinder finder, TIntArrayList scopes) throws RenreviaException {
    	List sentences = new ArrayList();
    	// A null scope list yields no sentences, so that part adds nothing.
    	if (scopes == null)
    		return sentences;
    	
    	for (int i = 0; i < scopes.size(); i++) {
    		sentences.add(getSentence(docid, uds, finder, scopes.get(i)));
    	}
    	return sentences;
	}
    
    private Sentence getSentence(int docid, UnstructuredDataService uds, DocumentStructureFinder finder, int scope) throws RenreviaException {
    	// Tokens are read from the collection that the document ID belongs to.
    	int coll = ContentStoreHelper.getUniqueIdCollection(docid);
    	StringBuffer sb = new StringBuffer();
    	finder.reset(scope);
    	String[] tokens = uds.getTokens(coll, docid, finder.start(), finder.end());
    	// Tokens are appended with no separator, so any spacing comes only from the token strings
    	// themselves.
    	for (int j=0; j<tokens.length; j++) {
    		sb.append(tokens[j]);
    	}
    	return newSentence(sb.toString());
    }
    
}
