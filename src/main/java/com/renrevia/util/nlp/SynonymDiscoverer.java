package com.renrevia.util.nlp;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.nlp.Sentence;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.stringtable.StringTable;

import java.util.Map;

/**
 * Derives extra synonym forms for one candidate phrase and adds them to the DiscoveredConceptData;
 * several derivations only run when ConceptDiscoverer.useIndex() is true.
 */
public class SynonymDiscoverer {

	/**
	 * start and end are inclusive token positions into tokenStrings and stemStrings, so both
	 * arrays must hold at least end + 1 entries.
	 */
	public void DiscoverSynonyms  (String      name         	,
								   int         start        	,
        						   int         end          	,
				                   String[]    tokenStrings 	,
				                   String[]    stemStrings  	,
				                   DiscoveredConceptData 	dcd 	,
				                   Sentence 	s			,
				                   Map concepts)
	{		
		/* Discover if the name is an acronym, and if so, keep it */
		discoverAcronym(name, start, end, tokenStrings, dcd);
		
		/* If we have punctuation in the name, try removing it */
		discoverPunctuationVariants(name, dcd);

		/* Get the possible compressed and/or expanded variants */
		
		discoverCompressedForm(name, start, end, tokenStrings, stemStrings, dcd, s);
		
		// Runs on the raw name only; variants added by the earlier steps are not expanded here.
		discoverExpandedForm(name, dcd, concepts);

	}

	private void discoverCompressedForm(String name, int startP, int endP, 
			String[] tokenStrings, String[] stemStrings, DiscoveredConceptData dcd, Sentence s) 
	{		
		// Single-token candidates (start == end) have no spaces to strip, so they are skipped.
		if (ConceptDiscoverer.useIndex() && endP - startP > 0) { // it is not a unigram

			String compressedStem = "";
			String compressedToken = "";
			
			// Create compressed forms for current candidate 
			// by stripping the spaces
			for (int t=startP; t<=endP; t++) {

				String stem = stemStrings [t];
				String token = tokenStrings[t];
				
				compressedStem = compressedStem + stem;
				// The last word contributes its stem rather than its surface token, so for "data
				// bases" the token form becomes "databas" when the stem of "bases" is "bas".
				if (t == endP) {
					compressedToken = compressedToken + stem;
				}
				else compressedToken = compressedToken + token;
	
			}
			
			try {
				// When the token form and stem form differ only in case, only the stem form is
				// looked up, which saves one index query.
				if(!compressedToken.equalsIgnoreCase(compressedStem)) {

					// Keep the compressed token form if it occurs in the index
					compressedToken = compressedToken.toLowerCase();
					// A form is kept only if it occurs in at least one indexed document.
					if (DiscoveryUtilities.getDocumentFrequency(compressedToken) > 0) {
						dcd.addSynonym(compressedToken);
					}
				}
				if(DiscoveryUtilities.getDocumentFrequency(compressedStem) > 0) {
					dcd.addSynonym(compressedStem);					
				}
			} 
			catch (Exception e) {
				// An index failure is printed and then skipped, so the n-gram variants below still
				// run.
				e.printStackTrace();
			}

			// For three or more words, each of the end - start boundaries is joined in turn while
			// the other boundaries keep their original separators. For "a b c" this gives "ab c"
			// and then "a bc".
			if (endP - startP > 1) { // it is a n-gram candidate (n>2)
				
				/* Now create forms where only the boundary after word t is compressed */
				for (int t=startP; t<endP; t++) {
					
					compressedStem = "";
					compressedToken = "";
					
					for (int tt=startP; tt<=endP; tt++) {
	
						String stem = stemStrings [tt];
						String token = tokenStrings[tt];
						
						compressedStem = compressedStem + stem;
						if (tt == endP) {
							compressedToken = compressedToken + stem;
						}
						else compressedToken = compressedToken + token;
						
						// No separator follows the last token, and none is added at boundary t,
						// which is the one being compressed.
						if (tt != t && tt != endP) {
							compressedToken = compressedToken + s.separator(tt);
							compressedStem  = compressedStem  + s.separator(tt);
						}					
					}
										
					try {
						if(!compressedToken.equalsIgnoreCase(compressedStem)) {
	
							// Keep the compressed token form if it occurs in the index
							compressedToken = compressedToken.toLowerCase();
							if (DiscoveryUtilities.getDocumentFrequency(compressedToken) > 0) {
								dcd.addSynonym(compressedToken);
							}
						}
						if(DiscoveryUtilities.getDocumentFrequency(compressedStem) > 0) {
							dcd.addSynonym(compressedStem);					
						}	
					} 
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/*
	 * If the candidate is uniquely capitalized, then it might be an acronym. Add it as a synonym as
	 * well as a version with spaces between the letters.
	 */
	private void discoverAcronym(String name,
								 int    startP, 
			        			 int    endP, 
			        			 String tokenStrings[],
			        			 DiscoveredConceptData dcd) 
	{
		// Single-word candidates also qualify, so a one-token name produces a one-letter acronym,
		// which useAcronym then rejects.
		if(DiscoveryUtilities.isUniquelyCapitalized(startP, endP, tokenStrings)) {

			String acronym = new String();
			String acronymSpaced = new String();
			
			for (int t=startP; t<=endP; t++) {
				
				String token = tokenStrings[t];
				// Assumes every token in the range is non-empty; an empty token would make
				// charAt(0) throw.
				char first = token.charAt(0);
				
				// Tokens that begin with punctuation add nothing to either acronym form.
				if (Character.isLetterOrDigit(first)) {
					acronym = acronym + first;
					if (t < endP) 
						acronymSpaced = acronymSpaced + first + " ";
					else
						acronymSpaced = acronymSpaced + first;
				}
			}
			if (useAcronym(acronym)) {
				dcd.addSynonym(acronym.toUpperCase());
				dcd.addSynonym(acronymSpaced.toUpperCase());
			}
		}
	}
	
	/*
	 * Check to see if an acronym should be used
	 */
	private boolean useAcronym(String acronym) {
			
		UnstructuredDataService uds = Execution.context().getUDS();		
		boolean useAcronym = true;
		
		// Acronyms of one letter or fewer are always rejected, even when the index is not used.
		if (acronym.length() <= 1) {
			useAcronym = false;
		}
		else if (ConceptDiscoverer.useIndex()) {
			try {
				int DF = 0;
				// Only a positive token ID is looked up in the index; any other ID leaves DF at 0,
				// so the acronym is dropped.
				int tokenID = ArchExecution.context().stringtable().indexOf(acronym, StringTable.TableType.TOKEN);
				if (tokenID > 0) {
					DF = uds.getDocumentFrequency(tokenID);
				}
				// Drop acronyms that do not occur in any document
				if (DF <= 0) {
					useAcronym = false;					
				}
			} catch (Exception e) {
				// If the lookup throws, useAcronym stays true and the acronym is still kept.
				e.printStackTrace();
			}
		}
		return useAcronym;
	}
	
	/*
	 * Remove punctuation from a candidate.
	 * 
	 * For example, "w.w.w." would be reduced to "www".
	 * 
	 */
	private void discoverPunctuationVariants(String name, DiscoveredConceptData dcd) {
		// Names containing "www" are left alone entirely.
		if (name.indexOf("www") < 0) {
			String variant = name.replaceAll("\\.","");
			// Only single double-space runs are collapsed; three spaces in a row become two.
			variant = variant.replaceAll("  "," ");
			if (!variant.equalsIgnoreCase(name)) {
				dcd.addSynonym(variant);
			}
		}
	}
	
	/*
	 * Discover if the candidate can be expanded into a series of words.
	 * 
	 * For example, "fajit" would expand to "fa jit".
	 * 
	 */
	private static final int _MinEFLength = 2;
	private void discoverExpandedForm(String name, DiscoveredConceptData dcd, Map concepts) {
		
		if (ConceptDiscoverer.useIndex()) {

			// For each prefix substring in the candidate
			for (int i=_MinEFLength; i<name.length() - _MinEFLength; i++) {
				
				String w1 = name.substring(0,i);
								
				// Look up that prefix in the dictionary
				if (concepts.containsKey(w1)) {
					
					String w2 = name.substring(i,name.length());	
					
					// Look up the suffix in the dictionary
					if (concepts.containsKey(w2)) {
						
						// Exclude the case of a single vowel in each word
						if (DiscoveryUtilities.containsAVowel(w1) && 
								DiscoveryUtilities.containsAVowel(w2)) {

							String newSynonym = w1 + " " + w2;
							dcd.addSynonym(newSynonym);
							// Recurses on the two-word result. Each new synonym is longer by one
							// space, so its prefix lookups grow until they no longer match keys.
							discoverExpandedForm(newSynonym, dcd, concepts);							
						}
					}
				}
			}
		}
	}
	

}
