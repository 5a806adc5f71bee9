/*
 * Turns snippet or query text into two parallel lists, the original tokens and their normalized
 * word forms, and holds the token walk both subclasses share. Scope snippets go to the scope
 * normalizer, while other snippets and plain strings go to the string normalizer. Each of those
 * builds sentences with newSentence and then passes them to getText. getText replaces single
 * tokens with their stem, or a multi-token concept match with an encoded concept. It records
 * features for each word in the clustering context and appends to both lists in step.
 */
package com.renrevia.nlp.cluster.lingo;

import com.renrevia.dictionary.ontology.data.Concept;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.LanguageAnalysis;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.cluster.ClusterException;
import com.renrevia.nlp.cluster.ClusterUtil;
import com.renrevia.nlp.cluster.StopWords;
import com.renrevia.nlp.util.Annotations;
import com.stachoodev.carrot.filter.lingo.common.Snippet;

import java.util.List;

/**
 * As clustering may work on different data types (strings, snippets...), we need to provide
 * an appropriate Normalizer.
 *
 * This is a helper class that assigns an appropriate normalizer according to the type
 * of data.
 */
public class AutoNormalizer implements Normalizer {
	static {
	final String CVS_DATA = "$Id: AutoNormalizer.java 52467 2013-08-26 15:28:55Z dev.one@corp.example $";}

    /**
     * Both delegates are static, so every AutoNormalizer instance shares them; both are subclasses
     * of this class and inherit getText and newSentence.
     */
    protected static Normalizer SCOPE_NORMALIZER = new ScopeNormalizer();
    protected static Normalizer STRING_NORMALIZER = new StringNormalizer();
    
    public AutoNormalizer () {
    }

    /**
     * Plain strings go to the string normalizer whatever their content.
     */
    public List[] normalize(String string, ClusteringContext cc) throws ClusterException {
    	return STRING_NORMALIZER.normalize(string, cc);
	}
    
    public List[] normalize(Snippet snippet, ClusteringContext cc) throws ClusterException {
    	// Only ScopeSnippet instances carry scope lists; every other snippet is normalized from
    	// its title and body text.
    	if (snippet instanceof ScopeSnippet) {
    		return SCOPE_NORMALIZER.normalize(snippet, cc);
    	}
    	else {
    		return STRING_NORMALIZER.normalize(snippet, cc);
    	}
	}
    
    /**
     * Creates a new sentence from the given string
     *
     * @param originalText the source string
     * @return new Sentence created from the given string
     */
    protected Sentence newSentence(String originalText) throws RenreviaException {
        // The sentence is built by the language analysis of the current execution context.
        LanguageAnalysis la = Execution.context().languageanalysis();
        return la.newSentence(originalText, (String) null, "indexer");
    }
    
    /**
     * Appends one original and one normalized entry for each kept token of each sentence, plus a
     * "." pair after each sentence, so the two lists always have the same length; feature1 marks
     * words as TITLE and feature2 as ANSWER. For example, "New York is big" with a synset over
     * tokens 0–1 yields original "New__York" with the encoded concept, then "is" and "big" with
     * their stems, then ".".
     */
    protected void getText(ClusteringContext cc, List originalList, List normalizedList, List sentenceList, boolean feature1, boolean feature2) throws RenreviaException {
        StopWords stopWords = cc.getStopWords();
        
        for (int i = 0; i < sentenceList.size(); i++) {
            Sentence sentence = (Sentence) sentenceList.get(i);
            // A sentence with no STEM annotations contributes only its closing "." pair.
            List stemList = sentence.get(sentence.type("STEM"));
            if (stemList != null && stemList.size() > 0) {
                // process each stem in every sentence
                for (int j = 0; j < stemList.size(); j++) {
                	String word = null;
                	// original starts as the surface token and is extended with the joined tokens
                	// of a multi-token concept.
                	String original = sentence.token(j);
                	
                    // Look for Synset annotation first
                    List synsetList = sentence.get(sentence.type("SYNSET"), j);
                    // Punctuation is dropped only for tokens without a synset annotation; a token
                    // covered by a synset is kept whatever its text.
                    if (synsetList == null || synsetList.size() == 0) {
                        if (original.equals(".") || original.equals("?") || original.equals("|") || original.equals("!") || original.equals(";"))
                            continue;
                        // Otherwise use a local stem
                        word = (String) ((Annotation) stemList.get(j)).value;
                        // The typographic right quote becomes a plain apostrophe, so both
                        // spellings map to the same normalized form.
                        word = word.replaceAll("’", "\'");

                    }
                    else {
                        // Only the first synset annotation on a token is used.
                        Annotation synsetAnnotation = (Annotation) synsetList.get(0);
                        Concept concept = (Concept) synsetAnnotation.value;
                        word = ClusterUtil.encodeConcept(concept);
                        
                        // Concept words are also tagged by the score level of their concept; any
                        // other level adds no level feature.
                        if (cc != null) {
                        	String level = Annotations.determineScore(concept);

                            if (level.equals("INDUSTRY_LEVEL"))
                                cc.addFeature(ClusteringContext.INDUSTRY, word);
                            else if (level.equals("CUSTOMER_LEVEL"))
                                cc.addFeature(ClusteringContext.CUSTOMER, word);
                            else if (level.equals("BASE_LEVEL"))
                                cc.addFeature(ClusteringContext.BASE, word);
                        }
                        
                        // Tokens after the annotation start, up to its end, are joined with "__",
                        // which LingoCluster.clean turns back into spaces.
                        for (int k = synsetAnnotation.getStart() + 1; k <= synsetAnnotation.getEnd(); k++)
                        	original += "__" + sentence.token(k);
                        
                        // Setting j to the annotation end, followed by the loop's j++, skips the
                        // tokens the concept already covers, so they add no entries of their own.
                        j = synsetAnnotation.getEnd();
                    }
                        
                    if (cc != null) {
                        // A word counts as a stop word if its normalized form, the decoded form of
                        // an encoded concept, or the lowercased surface text is in the stop list.
                        if (stopWords.contains(word) ||
                        	(ClusterUtil.isEncodedConcept(word) && stopWords.contains(ClusterUtil.decodeConcept(word))) ||
                        	stopWords.contains(original.toLowerCase()))
                        	cc.addFeature(ClusteringContext.STOP, word);
                        if (feature1)
                            cc.addFeature(ClusteringContext.TITLE, word);
                        if (feature2)
                            cc.addFeature(ClusteringContext.ANSWER, word);
                        // Query words exist only after setQuery has run; before that, no QUERY
                        // features are recorded.
                        if (cc._queryWords != null && cc._queryWords.contains(word))
                            cc.addFeature(ClusteringContext.QUERY, word);
                    }
                    
                    originalList.add(original);
                    normalizedList.add(word);
                }
            }
            
            // Snippets gives every "." original its own separator code.
            originalList.add(".");
            normalizedList.add(".");
        }
    }
}
