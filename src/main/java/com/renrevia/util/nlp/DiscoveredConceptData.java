package com.renrevia.util.nlp;

import com.renrevia.infra.Execution;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;

import gnu.trove.THashMap;
import gnu.trove.THashSet;
import gnu.trove.TIntIntHashMap;

import java.util.Set;

/**
 * 
 * Data class that contains all data for a single discovered concept.
 *
 */
public class DiscoveredConceptData {

	//The name of this discovered concept
	private String _Name = null;
	
	//This concept's name in its stemmed form
	private String _StemmedName = null;
	
	//The total number of occurrences for this concept
	private int _TotalOccurrences = 0;
	
	//Documents and number of occurrences
	TIntIntHashMap _DocOccurrences = new TIntIntHashMap();

	//Synonyms for this discovered concept
	private Set _Synonyms = new THashSet();

	//Date this concept was modified, default is now
	private long _LastModifiedTime = System.currentTimeMillis();
	
	//Type of concept
	private String _Type = null;
	
	//True if this discovered concept existed previously
	public boolean _ModifiedExisting = false;
	
	//Context for where this concept was found
	private String _Context = null;
	
	//Number of words in the context for this discovered concept
	private int _ContextSize = 0;
	
	//A set of notes
	private Set _Notes = new THashSet();
	
	//Number of times this discovered concept was the sole concept occurring in
	//an occurring sentence.
	private int _EntireSentenceOccurrences = 0;
	
	//Number of times this discovered concept was found in a title.
	private int _TitleOccurrences = 0;
	
	//number of times this discovered concept occurs as capitalized
	private int _CapitalizedOccurrences = 0;
	
	//Importance in the discovery collection
	private double _DiscoveryImportance = 0.0;
	
	//keep a tally of each Part of Speech tag this discovered concept occurs with
	private THashMap _POSFrequency = new THashMap();
	
	//keep count of non-candidate occurrences
	private int _NonCandidateOccurrences = 0;
	
	/**
	 * The three weights add up to 1.0, so importance is their weighted sum of DF, whole-sentence
	 * and capitalization scores.
	 */
	static final double _DFPortion = .6;
	static final double _WSPortion = .05;
	static final double _CapPortion = .35;

	/**
	 * DiscoveredConcept
	 * Constructor
	 * @param name full string of this discovered concept.
	 * @param stemmedName stemmed name of this discovered concept
	 */
	DiscoveredConceptData(String name, String stemmedName) {
		_Name = name;
		_StemmedName = stemmedName;
	}
	
	/**
	 * Constructor for a concept whose counts and data were already recorded.
	 */
	DiscoveredConceptData(String name, String stemmedName, int totalOccurrences, TIntIntHashMap docOccurrences, 
			                    Set synonyms, String context, int contextSize, Set notes, int entireSentOccs, 
			                    int titleOccs, int capOccs, boolean modified, int NCOccs) {
		_Name = name;
		_StemmedName = stemmedName;
		_TotalOccurrences = totalOccurrences;
		// The given map and sets are stored as they are and later updated in place by this object.
		_DocOccurrences = docOccurrences;
		_Synonyms = synonyms; 
		_Context = context;
		_ContextSize = contextSize;
		_Notes = notes;
		_EntireSentenceOccurrences = entireSentOccs;
		_TitleOccurrences = titleOccs;
		_CapitalizedOccurrences = capOccs;
		_ModifiedExisting = modified;
		_NonCandidateOccurrences = NCOccs;
	}
	
	/*
	 * Getters and setters
	 */
	public String getName() {
		return _Name;
	}
	
	public void setName(String name) {
		_Name = name;
	}
	
	public String getStemmedName() {
		return _StemmedName;
	}
	
	public int getTotalOccurrences() {
		return _TotalOccurrences;
	}
	
	public int getDocOccurrences() {
		// Counts distinct documents, not occurrences; per-document totals are in the map.
		return _DocOccurrences.size();
	}
	
	public TIntIntHashMap getDocOccurrencesMap() {
		return _DocOccurrences;
	}

	public int getScore() {
//		Find which kind of doc frequency range we are dealing with
		int score = determineScoreFromDF(getDocOccurrences());
		// The DF score 0, 1 or 2 becomes 10, 100 or 1000.
		return (int)Math.pow(10, score+1);
	}

	/*
	 * Importance calculated at the end of a Discovery
	 */
	public double getDiscoveryImportance() {
		return _DiscoveryImportance;
	}
	
	public String getType() {
		return _Type;
	}
	
	public void setType(String type) {
		_Type = type;
	}
	
	public boolean isNew() {
		return !_ModifiedExisting;
	}
	
	public static int determineScoreFromDF(int docFrequency) {
		UnstructuredDataService UDS = Execution.context().getUDS();
		//	Find which kind of doc frequency range we are dealing with
		int score;
		// Zero documents and frequencies above the base floor both score 0; the rarest band, at or
		// below the industry floor, scores 2.
		if (docFrequency == 0)
			score = 0;
		else if (docFrequency > UDS.getBaseDFFloor())
			score = 0;
		else if (docFrequency > UDS.getIndustryDFFloor())
			score = 1;
		else
			score = 2;
		return score;
	}
	
	/*
	 * Uses the latest occurrence of this concept to set the modified date
	 */
	public long getLastModifiedTime() {
		return _LastModifiedTime;
	}
	
	/*
	 * Synonym methods
	 */
	public void addSynonym(String syn) {
		_Synonyms.add(syn);
	}
	
	public void removeSynonym(String syn) {
		_Synonyms.remove(syn);
	}
	
	public Set getSynonyms() {
		return _Synonyms;
	}
	
	public boolean hasSynonym(String syn) {
		return _Synonyms.contains(syn);
	}
	
	public int getContextSize() {
		return _ContextSize;
	}
	
	public void setContext(String context, int size) {
		_Context = context;
		_ContextSize = size;
	}

	public String getContext() {
		// An empty string is returned whenever the size is zero, even if a context string was set.
		if (getContextSize() > 0 && _Context != null)
			return _Context;
		else
			return "";
	}

	public void addNote(String note) {
		_Notes.add(note);
	}

	public String getNotes() {
		Object[] notes = _Notes.toArray();
		String notesString = new String();
		for (int n=0; n<notes.length; n++) {
			notesString += (String)notes[n];
		}
		
		return notesString;
	}
	
	public Set getNotesSet() {
		return _Notes;
	}
	
	public int getTitleOccurences() {
		return _TitleOccurrences;
	}
	
	public int getEntireSentenceOccurrences() {
		return _EntireSentenceOccurrences;
	}
	
	public int getCapitalizedOccurrences() {
		return _CapitalizedOccurrences;
	}
	
	public void recordNonCandidateOccurrence() {
		_NonCandidateOccurrences++;
	}
	
	public int getNoncandidateOccurrences() {
		return _NonCandidateOccurrences;
	}
	
	/*
	 * Records one occurrence of this concept in the given document and updates
	 * the per-occurrence counters.
	 */
	public void registerOccurrence(int docId, boolean entireSentence, boolean inTitle, boolean capitalized, String type) {
		_TotalOccurrences += 1;
		// Trove returns 0 for a missing key, so the first occurrence in a document stores 1.
		int occurrencesSoFarInDoc = _DocOccurrences.get(docId);
		_DocOccurrences.put(docId, occurrencesSoFarInDoc + 1);
		
		//increment each counter whose flag is set
		if (entireSentence)
			_EntireSentenceOccurrences++;
		if (inTitle)
			_TitleOccurrences++;
		if (capitalized)
			_CapitalizedOccurrences++;
		// A null type leaves the earlier type in place.
		if (type != null) { //don't reset the concept type to null!!!
			setType(type);
		}		
		
		//update the date
		_LastModifiedTime = System.currentTimeMillis();
	}

	/*
	 * Take into account factors like document frequency, entire sentence occurrences,
	 * and capitalized occurrences
	 */
	public void calculateDiscoveryImportance(SentenceTimeSummary ds) {
		// Example: 10 of 100 processed documents gives log 10 / log 100 = 0.5. With one document
		// processed the divisor would be log 1 = 0, so the raw document count is used.
		double DFScore = ds.getDocumentsProcessed() <= 1 ? getDocOccurrences()
				: Math.log(getDocOccurrences()) / Math.log(ds.getDocumentsProcessed());
		double WSScore;
		double CapScore;
		
		// With one or fewer occurrences the raw counts, 0 or 1, are used, because a log ratio over
		// log 1 would divide by zero.
		if (getTotalOccurrences() <=1) {
			WSScore = getEntireSentenceOccurrences();
			CapScore = getCapitalizedOccurrences();
		} else {
			//if this has occurred as a single concept in a sentence, reward it
			if (getEntireSentenceOccurrences() == 0) {
				WSScore = 0.0;
			} else {
				WSScore = Math.log(getEntireSentenceOccurrences()) / Math.log(getTotalOccurrences());
			}
			//when the index is used, entire sentence occurrences are subtracted
			//from both the capitalized and the total occurrences
			int capOccurrencesAdjusted = getCapitalizedOccurrences();
			int occurrencesAdjusted = getTotalOccurrences();
			if (ConceptDiscoverer.useIndex()) {
				// Clamped at 0 so that the capitalized count can never go negative after
				// subtraction.
				capOccurrencesAdjusted = Math.max(0, getCapitalizedOccurrences() - getEntireSentenceOccurrences());
				occurrencesAdjusted -= getEntireSentenceOccurrences();
			}
			// Both must be positive: log 0 is negative infinity. If occurrencesAdjusted is 1, log
			// 1 is 0, so the raw ratio of 1 is used instead of dividing.
			if (occurrencesAdjusted > 0 && capOccurrencesAdjusted > 0) {
				CapScore = occurrencesAdjusted == 1 ? 1.0
						: Math.log(capOccurrencesAdjusted) / Math.log(occurrencesAdjusted);	
			} else {
				CapScore = 0.0;
			}
		}
		
		// Example: DF 0.5, WS 0, Cap 1 gives 0.6*0.5 + 0.35*1 = 0.65.
		_DiscoveryImportance = _DFPortion*DFScore + _WSPortion*WSScore + _CapPortion*CapScore;
	}

}
