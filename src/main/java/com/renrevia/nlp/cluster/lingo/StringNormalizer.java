/*
 * Normalizes plain text by analysing it as sentences and passing them to getText. A string becomes
 * one sentence with no title or answer mark. A text snippet's body becomes an answer sentence and
 * its title a title sentence, with the body words listed before the title words.
 */
package com.renrevia.nlp.cluster.lingo;

import com.renrevia.infra.RenreviaException;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.cluster.ClusterException;
import com.stachoodev.carrot.filter.lingo.common.Snippet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Normalizes plain strings and text snippets by analysing their text as sentences.
 */
public class StringNormalizer extends AutoNormalizer {
	static {
	final String CVS_DATA = "$Id: StringNormalizer.java 42649 2012-06-18 16:26:55Z dev.two@corp.example $";}

    public List[] normalize (String input, ClusteringContext cc) throws ClusterException {
    	try {
    		Sentence s = newSentence(input);
    		
	    	List original = new ArrayList();
	    	List normalized = new ArrayList();
	    	
	    	// A string yields its kept tokens followed by one "." pair.
	    	getText(cc, original, normalized, Collections.singletonList(s), false, false);
	    	
	    	List[] result = new List[2];
	    	result[Normalizer.ORIGINAL] = original;
	    	result[Normalizer.NORMALIZED] = normalized;
        	
	    	return result;
    	}
    	catch (RenreviaException ie) {
    		throw new ClusterException(ie);
    	}
    }
    
	public List[] normalize (Snippet snippet, ClusteringContext cc) throws ClusterException {
    	try {
    		ArrayList titleSentences = new ArrayList(1);
    		ArrayList answerSentences = new ArrayList(1);
    		// A null or empty body or title is skipped, so a snippet with neither gives two empty
    		// lists.
    		if (snippet.getBody() != null && !snippet.getBody().equals(""))
    			answerSentences.add(newSentence(snippet.getBody()));
    		if (snippet.getTitle() != null && !snippet.getTitle().equals(""))
    			titleSentences.add(newSentence(snippet.getTitle()));

	    	List original = new ArrayList(1);
	    	List normalized = new ArrayList(1);
	    	
	    	getText(cc, original, normalized, answerSentences, false, true);	    	
	    	getText(cc, original, normalized, titleSentences, true, false);	    	
	    	
	    	List[] result = new List[2];
	    	result[Normalizer.ORIGINAL] = original;
	    	result[Normalizer.NORMALIZED] = normalized;
        	
	    	return result;
    	}
    	catch (RenreviaException ie) {
    		// Analysis failures reach the caller as ClusterException.
    		throw new ClusterException(ie);
    	}
    }
}
