package com.renrevia.util.nlp;

import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;

import java.util.List;
import java.util.Map;
import java.util.Set;

//Checks concept candidates of a sentence against the rules for discovered concepts
public class ConceptValidator {
	
	/**
	 * Per-sentence state set by setSentenceData; the three arrays are indexed by token position
	 * and must cover every token of _sentence.
	 */
	Sentence _sentence;
	String[] _stemStrings;
	String[] _tokenStrings;
	boolean[] _stoplisted;
	
	public ConceptValidator(){
	}
	
	public void setSentenceData(Sentence s, String[] stemStrings, String[] tokenStrings, boolean[] stoplisted){
		_sentence = s;
		_stemStrings = stemStrings;
		_tokenStrings = tokenStrings;
		_stoplisted = stoplisted;
	}
	
	/**
	 * Checks run in order and the first failing one rejects the candidate; start and end are
	 * inclusive token indexes and must lie within the arrays.
	 */
	public boolean isValidConcept(ConceptCandidate candidate) {
		boolean validDiscoveredConcept = true;
		String name = candidate.getName();
		int start = candidate.getStart();
		int end = candidate.getEnd();
		
		//Don't include concepts that are stoplisted or excluded
		if (_stoplisted[start] || _stoplisted[end] || Stoplist.isStoplisted(name) || Stoplist.isExcluded(name)) {  
			validDiscoveredConcept = false;
		} else {
			//Don't allow numbers at the ends of concepts
			if (noAlpha(_tokenStrings[start]) || noAlpha(_tokenStrings[end])) {
				validDiscoveredConcept = false;
			} else {
				//Don't include concepts that exactly match an already discovered concept
				if (exactlyCovered(start, end))
					validDiscoveredConcept = false;

				else if (singleLetterConcept(start, end))
					validDiscoveredConcept = false;
				
				else if (illegalContext(start, end))
					validDiscoveredConcept = false;
				
				else if (containsUnmatchedParen(name))
					validDiscoveredConcept = false;
				
				else if (containsIllegalToken(start, end))
					validDiscoveredConcept = false;
				
				else if (DiscoveryUtilities.hasPossessiveEnding(name))
					validDiscoveredConcept = false;
			}
		}

		return validDiscoveredConcept;
	}
	
	//true if the string contains no letters
	private boolean noAlpha(String s) {
		boolean noAlpha = true;
		for (int i=0; i<s.length(); i++) {
			char ch = s.charAt(i);
			if (Character.isLetter(ch)) {
				noAlpha = false;
				break;
			}
		}
		return noAlpha;
	}

	/*
	 * check if the token span exactly matches a concept annotation of the sentence
	 */
	private boolean exactlyCovered(int start, int end) {
		try {
			// Only the first and last token of each concept annotation are compared, so a span
			// with the same ends but different inner tokens still counts as covered.
			List concepts = _sentence.get(ConceptDiscoverer._conceptAnnotationType);
			if (concepts != null ) {
				for (int concept=0; concept < concepts.size(); concept++) {
					//Annotation representing all the discovered concepts
					Annotation conceptAnnotation = (Annotation) concepts.get(concept);
	
					//Determine the start and end of this discovered concept
					int startConcept = conceptAnnotation.tokens[0];
					int endConcept = conceptAnnotation.tokens[conceptAnnotation.tokens.length-1];
	
					if (start == startConcept && end == endConcept)
						return true;
				}
			} else {
				// A sentence with no concept annotations can never cover the span.
				return false;
			}
		} catch (SentenceException e) {
			e.printStackTrace();
			//If an exception was thrown return false
			return false;
		}
		return false;
	}
	
	private boolean singleLetterConcept(int start, int end) {
		// Only a one-token span whose token is one character long is rejected; a one-character
		// token inside a longer span passes.
		if (start == end && _tokenStrings[start].length() == 1)
			return true;
		else
			return false;
	}

	//a hyphen directly before or after the span makes it illegal
	private boolean illegalContext(int start, int end) {
		boolean illegal = false;
		// The bounds checks keep a span at the very start or end of the sentence from reading
		// outside the token array.
		if (start > 0 && _tokenStrings[start-1].equalsIgnoreCase("-")) 
			illegal = true;
		if (end < _tokenStrings.length-1 && _tokenStrings[end+1].equalsIgnoreCase("-"))
			illegal = true;
		
		return illegal;
	}
	
	private boolean containsUnmatchedParen(String name) {
		int lParens = 0;
		int rParens = 0;
		// Only counts are compared, so ")(" passes as matched even though the order is reversed.
		for(int c=0; c<name.length(); c++)
			if (name.charAt(c) == ')')
				rParens++;
			else if (name.charAt(c) == '(')
				lParens++;
		
		return lParens != rParens;
	}
	
	private boolean containsIllegalToken(int start, int end) {
		boolean illegal = false;
		// The end tokens are skipped here because they are already checked by the stoplist and
		// letter tests in isValidConcept.
		for(int t=start+1; t<end; t++) {
			if (Stoplist.isInternallyIllegal(_tokenStrings[t])) {
				illegal = true;
				break;
			}
		}
		return illegal;
	}
	
	/**
	 * Only concepts already present in _DiscoveredConcepts get counted; names never discovered
	 * before are ignored.
	 */
	public void RecordNoncandidateConcepts(Set conceptCandidates, Map _DiscoveredConcepts) {		
		//for multi-token verb phrases and for tokens outside of noun phrases
		//within this sentence, register a "non-candidate occurrence" for
		//concepts that were discovered before
			
		//verb phrases
		try {
			List VPs = _sentence.get(ConceptDiscoverer._bracketAnnotationType);
			if (VPs != null) {
				for (int i=0; i<VPs.size(); i++) {
					//Annotation representing a bracketed phrase
					Annotation bracketAnnotation = (Annotation) VPs.get(i);
		
					//if we saw the bracket Annotation 'VP', then record string
					//(both the raw and stemmed versions)
					boolean VP = ((String)bracketAnnotation.value).equalsIgnoreCase("VP");
					
					if (VP) {
						//Determine the start and end of this phrase
						//based upon the tokens of bracketAnnotation
						int start = bracketAnnotation.tokens[0];
						int end = bracketAnnotation.tokens[bracketAnnotation.tokens.length-1];
						// One-token verb phrases are skipped; they are counted by the
						// uncovered-token loop below if they lie outside a noun phrase.
						if (end > start) {
							String name = CandidateDiscoverer.nameConcept(start, end, _stemStrings, _tokenStrings, _sentence);
							String stemmedName = CandidateDiscoverer.stemNameConcept(start, end, _stemStrings, _tokenStrings, _sentence);
							// Both the raw and the stemmed name are looked up, so a concept keyed
							// under either form gets its count.
							registerNonCandidateOccurrence(name, _DiscoveredConcepts);
							if (name == null || !name.equals(stemmedName))
								registerNonCandidateOccurrence(stemmedName, _DiscoveredConcepts);
						} //end multi-token verb phrases						
					} //end checking for VPs, specifically
				}
			}
		} catch (Exception e) {			
			// Any failure while scanning verb phrases is only printed, so the noun-phrase pass
			// below still runs.
			e.printStackTrace();
		}
		
		//tokens not covered by a noun phrase
		boolean[] NPCoverage = DiscoveryUtilities.getNPCoverage(_sentence);
		// NPCoverage must hold one entry per token of the sentence.
		for (int t=0; t<_sentence.size(); t++){
			if (!NPCoverage[t]) {
				String token = _tokenStrings[t];
				String stem = _stemStrings[t];
				registerNonCandidateOccurrence(token, _DiscoveredConcepts);
				if (token == null || !token.equals(stem))
					registerNonCandidateOccurrence(stem, _DiscoveredConcepts);
			}
		}
	}

	/*
	 * If this concept has been discovered before, register the "non-candidate occurence"
	 */
	private void registerNonCandidateOccurrence(String conceptName, Map concepts) {
		DiscoveredConceptData dcd = (DiscoveredConceptData)concepts.get(conceptName);
		if (dcd != null)
			dcd.recordNonCandidateOccurrence();
	}
}
