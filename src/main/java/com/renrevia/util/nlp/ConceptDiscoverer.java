package com.renrevia.util.nlp;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.nlp.ISentenceConstants;
import com.renrevia.nlp.LanguageAnalysis;
import com.renrevia.nlp.Sentence;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.util.i18n.Language;

import gnu.trove.THashMap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

public class ConceptDiscoverer implements ISentenceConstants
{
	// threshold for validity
	private static int _MinDocOccurrences = 1;
	private static int _MinTotalOccurrences = 2; 
	private static double _MaxNonCandidateRatio = 2.0;
	private static int _MaxSentenceLengthToProcess = 128;
	private static int _MaxTokenLimitToProcess = 25;
	private static double _MinimumDF = 0.0005;
	private static double _MinimumDiscoveryScore = 0.5; 
	private static double _MinChildScore = 0.2; 
	
	// run-time limiter
	private static int _GoalTimeMS = -1; // -1 if we are running until completion
	
	// Data Objects
	private static List _Collections = null; // which collections to scan for concepts
	private static String _QFile = null; // which question file to scan for concepts
	private static boolean _UseIndex = true; // scan the index, or, only run on file
	private static boolean _SkipLongSentences = true; // if set, only consider candidates from sentences that are not overly long
	private static boolean _DictionaryConsolidation = true; // if set, consolidate concepts with the existing dictionary
	private static String _RestrictedConcept = null; // if set, only discover concepts in sentences containing concept
	private int _MaxContextWindowSize = 20; // how many tokens around the concept to equate with it

	// question file sentence tracking
	private static int _CurrentQuestionDocID = 10000000;
	
	private Map _DiscoveredConcepts = new THashMap(); // holds discoveries, retrieve by key
	private List _FinalDiscoveredConcepts = new ArrayList(); // holds final list of discoveries, for writing
	private CandidateDiscoverer _CandidateDiscoverer = new CandidateDiscoverer(); // governs candidate discovery
	private ConceptValidator _Validator = new ConceptValidator(); // governs validation of candidate
	private SynonymDiscoverer _SynonymDiscoverer = new SynonymDiscoverer();
	private ConceptConsolidator _Consolidator = new ConceptConsolidator();
	private SentenceTimeSummary _Summary = new SentenceTimeSummary(); // research object
	private SentenceTimeEstimator _Estimator = new SentenceTimeEstimator(_Summary); // for scaled sampling
	private DiscoveredConceptsWriter _DCW = null; // governs output
	
	private LanguageAnalysis _LLLA = null; // for NLP processing
	private Language _Language = null; // for language identification
	private UnstructuredDataService _UDS = null; // for searching indexed folders
	
	// static constants for rapid access
	static public int _conceptAnnotationType;
	static public int _stemAnnotationType;
	static public int _bracketAnnotationType;
	private boolean _annotationTypesSet = false;
	
	// constants for static data discovery exclusion
	private static final int _MinStaticDF = 5; // minimum document occurrences before checking for static data
	private static final double _MinPercentageDifference = 0.005; // for TF/DF comparison
	private static final double _MaxPercentageDifference = 0.995; // for TO/DF comparison
	private static final double _MaxPercentageWS = 0.95; // entire sentence proportion
	
	// *****************************************
	//  CONSTRUCTORS
	// *****************************************

	public ConceptDiscoverer(String collection, String qfile, String out, String format)
	{
		// Any setup failure is logged and thrown, so no object is left with null fields, such as
		// _DCW, that the later calls would use.
		try
		{
			// initialize LLLA
			_LLLA = ArchExecution.assureContext().languageanalysis();
			_Language = Execution.context().language();
			ArchExecution.context().setRuntimeLanguage(_Language);
			
			// grab UDS
			_UDS = ArchExecution.context().getUDS();
				
			// determine which collections to search through
			if (collection != null)
			{
				List collections = new LinkedList();
				// "all" in any letter case expands to every unstructured collection; any other
				// value is taken as a single collection name.
				if (collection.equalsIgnoreCase("all"))
					collections = _UDS.getAllUnstructuredCollectionNames();
				else
					collections.add(collection);
				
				_Collections = collections;
			}
			
			// save question file, if present
			if (qfile != null)
				_QFile = qfile;
			
			// create the output writer
			if (format == null)
				_DCW = new DiscoveredConceptsWriter(out);
			else
				_DCW = new DiscoveredConceptsWriter(out, format);
			
			// estimate how many sentences will be processed
			initializeDiscovery();
		}
		catch (Exception ex)
		{ Execution.context().log().logStackTrace(ex); throw new RuntimeException(ex); }
	}
	
	// *****************************************
	//  SETUP ROUTINES
	// *****************************************

	private void setAnnotationTypes(Sentence sentence)
	{
		_conceptAnnotationType = sentence.type("SYNSET");
		_stemAnnotationType = sentence.type("STEM");
		_bracketAnnotationType = sentence.type("BRACKET");
	}
	
	private void initializeDiscovery()
	{
		_Estimator.EstimateSentencesToProcess(_QFile, _Collections);
	}
	
	// *****************************************
	//  OPTION SUMMARY ROUTINES
	// *****************************************

	static public double getDocumentThreshold()
	{ return _MinimumDF; }
	
	static public double getScoreThreshold()
	{ return _MinimumDiscoveryScore; }

	static public void setDocumentThreshold(String min)
	{
		_MinimumDF = Double.valueOf(min).doubleValue();
	}

	static public void setScoreThreshold(String min)
	{
		_MinimumDiscoveryScore = Double.valueOf(min).doubleValue();
	}

	static public void setGoalTimeMinutes(String minutes)
	{
		int goalMinutes = Integer.valueOf(minutes).intValue();
		if (goalMinutes < 1)
		{
			System.err.println("Goal minutes cannot be less than one.");
			System.exit(0);
		}
		
		// Example: 30 minutes becomes 1800000 ms. -1 stays as the marker for running to
		// completion.
		_GoalTimeMS = goalMinutes * 60 * 1000;
	}
	
	static public int getGoalTime()
	{ return _GoalTimeMS; }
	
	static public void addCandidateStrategy(String strategy)
	{
		if (strategy.equalsIgnoreCase("wholesentence"))
			CandidateDiscoverer.setWholeSentenceCandidates(true);
	}
	
	static public void setIndexUse(boolean val)
	{ _UseIndex = val; }

	static public boolean useIndex()
	{ return _UseIndex; }
	
	static public void setSentenceSkipping(boolean val)
	{ _SkipLongSentences = val; }

	static public void setDictionaryConsolidation(boolean val)
	{ _DictionaryConsolidation = val; }
	
	static public void setRestrictedConcept(String name)
	{ _RestrictedConcept = name; }
	

	// *****************************************
	//  CONCEPT DISCOVERY ROUTINES
	// *****************************************

	public void DiscoverConceptsInIndex()
	{
		if (_Collections != null)
		{
			Iterator it = _Collections.iterator();
			while (it.hasNext())
			{
				String collectionName = (String)it.next();
				
				System.out.println("DISCOVERING CONCEPTS IN COLLECTION: " + collectionName);
				
				try
				{
					// get all docIds in collection
					int collectionID = _UDS.getCollectionId(collectionName);
					System.out.println("with " + _UDS.getTotalDocumentsInCollection(collectionID) + " docs in the collection.");
					int[] docIDs = _UDS.getDocumentIds(collectionID);
					for (int doc = 0; doc < docIDs.length; doc++)
					{
						int docID = docIDs[doc];
						
						// go through each sentence in each doc
						DocumentStructure ds = _UDS.getDocumentStructure(collectionID, docID);
						int totalScopes = ds.totalCount();
						// Scope 0 is skipped, and scope 1 is treated as the title, so the title
						// must be the first sentence scope.
						for (int sentenceScope = 1; sentenceScope < totalScopes; sentenceScope++)
						{
							if (ds.isSentence(sentenceScope))
							{
								int start = ds.start(sentenceScope);
								int end = ds.end(sentenceScope);
								
								// rebuild sentence string
								String sent = new String();
								String[] tokens = _UDS.getTokens(collectionID, docID, start, end);
								for (int token = 0; token < tokens.length; token++)
									sent += tokens[token];
								
								// process
								boolean isTitle = (sentenceScope == 1);
								discoverConceptsInSentence(sent, docID, isTitle);
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	public void DiscoverConceptsInQuestionFile()
	{
		if (_QFile != null)
		{
			try
			{
				FileReader fr = new FileReader(_QFile);
				BufferedReader br = new BufferedReader(fr);
				
				String question;
				while ((question = br.readLine()) != null)
				{
					// process the question
					discoverConceptsInSentence(question, _CurrentQuestionDocID++, false);
				}
			}
			catch (Exception e)
			{ System.err.println("Error: unable to load question file: " + _QFile); }
		}
	}
	
	private void discoverConceptsInSentence(String sentString, int docId, boolean isTitle)
	{
		discoverConceptsInSentence(sentString, docId, isTitle, null);
	}
	
	public void discoverConceptsInSentence(String sentString, int docId, boolean isTitle, Sentence processedSentence)
	{
		if (skipSentence(sentString))
			_Summary.registerSkippedSentence();
		
		else
		{
			try
			{
				// set setup parameters
				Sentence s;
				if (processedSentence != null)
					s = processedSentence;
				else
					s = _LLLA.newSentence(sentString);
				
				// set annotation type storage ints, if needed
				if (!_annotationTypesSet)
				{
					setAnnotationTypes(s);
					_annotationTypesSet = true;
				}
				
				// restrict discovery to sentences containing restricted concept, if asked
				if ((_RestrictedConcept != null) && 
					(!DiscoveryUtilities.containsConcept(s, _RestrictedConcept)))
					_Summary.registerSkippedSentence();
				else
				{
					// prep for discovery
					String[] tokenStrings = s.tokens();
					String[] stemStrings = DiscoveryUtilities.getStemStrings(s);
					boolean[] stoplisted = DiscoveryUtilities.getStoplistedValues(stemStrings, tokenStrings);
					_Validator.setSentenceData(s, stemStrings, tokenStrings, stoplisted);
					
					// get the "possible concept" candidates
					Set conceptCandidates = _CandidateDiscoverer.getConceptCandidates(s, stemStrings, tokenStrings, isTitle);

					// store non-candidates in temporary list, for use when a concept is added to the main list
					// this lets us further recognize possible parents/children of those concepts
					_Validator.RecordNoncandidateConcepts(conceptCandidates, _DiscoveredConcepts);
					
					// process candidates into discovered concept data objects
					Iterator it = conceptCandidates.iterator();
					while (it.hasNext())
					{
						ConceptCandidate candidate = (ConceptCandidate)it.next();
						String name = candidate.getName();
						int start = candidate.getStart();
						int end = candidate.getEnd();
						
						// validate each candidate
						if (_Validator.isValidConcept(candidate))
						{
							// register discovery
							DiscoveredConceptData dcd = registerDiscoveredConcept(candidate, docId);

							// discover synonyms
							_SynonymDiscoverer.DiscoverSynonyms(name, start, end, tokenStrings, stemStrings, dcd, s, _DiscoveredConcepts);

							// capture a sample of meaning
							discoverMeaning(name, start, end, tokenStrings, dcd);
							
							// capture grammatical usage notes
							discoverNotes(name, dcd);
						} // end isValidConcept loop
					} // end candidates iterator
					// Counted only when the sentence passes the restriction filter and no
					// exception occurs, so DF denominators exclude skipped sentences.
					_Summary.registerProcessedSentence(docId);
				} // end discovery loop
			}
			catch (Exception e)
			{ e.printStackTrace(); }
		}

		// this updates the estimation period, if needed
		_Estimator.Update();
	}
	
	private boolean skipSentence(String sentence)
	{
		// skip conditions
		if (!_SkipLongSentences)
			return false;
		
		boolean skip = false;
		
		// check to see if this sentence is included in the sampling
		if (!_Estimator.UseSentenceInSample(_GoalTimeMS))
		{
			_Estimator.registerUnsampledSentence();
			skip = true;
		}

		// do cheap, pre-processing sentence length check first
		else if (sentence.length() > _MaxSentenceLengthToProcess)
			skip = true;
		
		// check to see how many tokens there are
		else
		{
			int quickCount = DiscoveryUtilities.getQuickTokenCount(sentence);
			if (quickCount > _MaxTokenLimitToProcess)
				skip = true;
		}
		
		return skip;
	}
	
	// ***********************************
	//   DISCOVERY ROUTINES
	// ***********************************
	
	private DiscoveredConceptData registerDiscoveredConcept(ConceptCandidate candidate, int docId)
	{
		// get concept data
		String name = candidate.getName();
		String stemmedName = candidate.getStemmedName();

		// get the data object for the concept
		DiscoveredConceptData dcd = (DiscoveredConceptData)_DiscoveredConcepts.get(name);

		// if new, create object
		if (dcd == null)
		{
			dcd = new DiscoveredConceptData(name, stemmedName);
			_DiscoveredConcepts.put(name, dcd);
		}

		// also add original name for now, in case there is no data to be had in the dictionary at all
		dcd.registerOccurrence(docId,
							   candidate.isEntireSentence(),
							   candidate.isInTitle(),
							   candidate.isCapitalized(),
							   candidate.getParent());
		// The surface name is recorded as its own synonym, so the concept keeps at least one form
		// even if consolidation finds no dictionary entry.
		dcd.addSynonym(name);
		
		return dcd;
	}
	
	private void discoverMeaning(String name, int startConcept, int endConcept, String[] tokens, DiscoveredConceptData dcd)
	{
		// Start and end are inclusive token indices. Example: window 20 and a 2-token concept at
		// 5..6 give 9 tokens per side, so the context covers tokens 0..15 (exclusive end, clamped
		// at 0), and endContext is clamped to the token count.
		int conceptLength = endConcept - startConcept + 1;
		int surroundingTokens = Math.max(0, _MaxContextWindowSize-conceptLength)/2;
		int startContext = Math.max(0, startConcept-surroundingTokens);
		int endContext = Math.min(tokens.length, endConcept+surroundingTokens);
		
		// only replace the stored context if this one is larger
		int contextSize = endContext - startContext;
		// Keeps the widest context seen so far; an equal-sized context never replaces the first
		// one stored.
		if (dcd.getContextSize() < contextSize)
		{
			String context = new String();
			
			// Ellipses mark that the sentence was cut at that side of the window.
			if (startContext > 0)
				context = "... ";
			
			// build string
			for (int c = startContext; c < endContext; c++)
			{
				context += tokens[c];
				if (c != endContext-1)
					context += " ";
			}

			if (endContext < tokens.length)
			context += " ...";
			
			// save context
			dcd.setContext(context, contextSize);
		}
	}

	private void discoverNotes(String name, DiscoveredConceptData dcd)
	{
	}

	// *****************************************
	//  FINALIZATION ROUTINES
	// *****************************************
	
	public void FinalizeDiscovery()
	{
		finalizeDiscoveredConcepts();
		_DCW.write(_FinalDiscoveredConcepts);
	}

	private void finalizeDiscoveredConcepts()
	{
		// consolidate discovered dictionary, if not told otherwise
		_Consolidator.Consolidate(_DiscoveredConcepts, _DictionaryConsolidation);
		
		// go through all discovered concepts and calculate the discovery
		// importance score
		calculateDiscoveryImportanceScores();

		// create a list in order of the discovery importance
		createFinalList();

		// remove concepts from final list, if present, that are below the
		// various thresholds
		if (_Summary.getDocumentsProcessed() > 0) // avoid /0
			removeConceptsBelowThresholds();

		// add children concepts if those children meet basic requirements
		// and immediately follow the parent, otherwise
		addChildrenToFinalList();
	}
	
	private void calculateDiscoveryImportanceScores()
	{
		// use a key set copy so we can delete discovered concepts from
		// the main list as needed
		Set keys = new HashSet(_DiscoveredConcepts.keySet());
		Iterator concit = keys.iterator();
		while (concit.hasNext())
		{
			String name = (String)concit.next();
			DiscoveredConceptData dcd = (DiscoveredConceptData)_DiscoveredConcepts.get(name);
			
			// get discovery importance score
			dcd.calculateDiscoveryImportance(_Summary);
		}
	}
	
	private void createFinalList()
	{
		// order the concepts according to their importance level
		_FinalDiscoveredConcepts = new ArrayList(_DiscoveredConcepts.values());
		// Sorts by descending discovery importance, so the highest scores come first in the
		// output. Ties return 0, and since the sort is stable they keep the hash map's value
		// order.
		Collections.sort(_FinalDiscoveredConcepts, new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				DiscoveredConceptData dcd1 = (DiscoveredConceptData)o1;
				DiscoveredConceptData dcd2 = (DiscoveredConceptData)o2;
				double occ1 = dcd1.getDiscoveryImportance();
				double occ2 = dcd2.getDiscoveryImportance();
				if (occ1 > occ2) 
					return -1;
				if (occ1 < occ2) 
					return 1;
				return 0;
			}
		});
	}
	
	private void removeConceptsBelowThresholds()
	{
		_Summary.setOriginallyDiscovered(_FinalDiscoveredConcepts.size());
		int removed = 0;

		// for removal, we need to create an independent copy to iterate over, otherwise the iterator will get messed up
		ArrayList copy = new ArrayList(_FinalDiscoveredConcepts);
		
		Iterator it = copy.iterator();
		while (it.hasNext())
		{
			DiscoveredConceptData dcd = (DiscoveredConceptData)it.next();
			boolean remove = false;

			// DF check
			int docOccurrences = dcd.getDocOccurrences();
			// The caller runs this only when getDocumentsProcessed() is above zero, so this
			// division is always by a positive count.
			double DF = (double)docOccurrences/(double)_Summary.getDocumentsProcessed();
			// The checks form an else-if chain: the first failing test decides removal and later
			// tests are skipped. Example: 3 docs out of 10000 gives DF 0.0003, below the default
			// 0.0005, so the concept is dropped.
			if (DF < _MinimumDF)
				remove = true;
			
			// many occurrences?
			else if (docOccurrences < _MinDocOccurrences)
				remove = true;
			else if (dcd.getTotalOccurrences() < _MinTotalOccurrences)
				remove = true;
			
			// maybe it is statically-based?
			else if (isStaticElement(dcd))
				remove = true;

			// score check
			else if (dcd.getDiscoveryImportance() < _MinimumDiscoveryScore)
				remove = true;
			
			if (remove)
			{
				_FinalDiscoveredConcepts.remove(dcd);
				removed++;
			}
		}

		System.out.println("From "+_Summary.getOriginallyDiscovered()+" candidate concepts, "
			+removed+" did not meet the threshold criteria, and were removed.");
	}

	private boolean isStaticElement(DiscoveredConceptData dcd)
	{
		boolean isStatic = false;
		
		// Question-file lines get synthetic doc IDs and no titles, so the static check only runs
		// when collections were scanned.
		if (_Collections != null) // only applies to collections
		{
			int DF = dcd.getDocOccurrences();

			// make sure that there are enough docs to make a comparison
			if (DF >= _MinStaticDF)
			{
				// if same number of total occurrences, assume a static element
				double TFRatio = (double)dcd.getTotalOccurrences()/(double)DF;
				double TFDiff = Math.abs(1.0 - TFRatio);
				if (TFDiff <= _MinPercentageDifference)
				{
					double TORatio = (double)dcd.getTitleOccurences()/(double)DF;
					double TODiff = Math.abs(1.0 - TORatio);
					// A title ratio within 0.005 of 1.0 means it is in nearly every title; a
					// difference of 0.995 or more means it is almost never in a title. Either
					// pattern, together with one occurrence per document, is taken as repeated
					// boilerplate.
					if ((TODiff <= _MinPercentageDifference) || (TODiff >= _MaxPercentageDifference))
						isStatic = true;
				}
				
				// if the entire thing is the sentence most of the time, assume a static element
				double WSPercent = (double)dcd.getEntireSentenceOccurrences()/(double)dcd.getTotalOccurrences();
				if (WSPercent >= _MaxPercentageWS)
					isStatic = true;
			}
		}
		
		return isStatic;
	}
	
	private void addChildrenToFinalList()
	{
		// make an alphabetized copy of the key sets
		ArrayList alphabeticalConcepts = new ArrayList(_DiscoveredConcepts.keySet());
		Collections.sort(alphabeticalConcepts);

		// go through discovered concepts, one by one, looking for children in
		// the complete list.  add children immediately after parents, one-by-one
		ArrayList parents = new ArrayList(_FinalDiscoveredConcepts);
		// Iterates over a snapshot of the final list, so children inserted into
		// _FinalDiscoveredConcepts during this loop are never treated as parents here.
		for (int i = 0; i < parents.size()-1; i++) // no point in checking last concept
		{
			DiscoveredConceptData parent = (DiscoveredConceptData)parents.get(i);
			String parentName = parent.getName();
			int parentPos = alphabeticalConcepts.indexOf(parentName);
			// Children are found by walking forward in the sorted key list from the parent's
			// position, since every "parent ..." name sorts right after "parent" and before
			// unrelated names. If the parent name is not a key, indexOf gives -1 and the walk
			// starts at position 0.
			int childPos = parentPos;
			boolean lookForChildren = true;
			int childrenAdded = 0;

			// look for child concepts until no longer found			
			while (lookForChildren)
			{
				childPos++;

				// if we have gone past the last position, we are done
				if (childPos >= alphabeticalConcepts.size())
					lookForChildren = false;

				else
				{
					// check for child-ness
					String childCandidate = (String)alphabeticalConcepts.get(childPos);
					if (isChildOf(childCandidate, parentName))
					{
						// if concept meets requirements, add it after the parent
						DiscoveredConceptData childConcept = (DiscoveredConceptData)_DiscoveredConcepts.get(childCandidate);
						if (validChild(childConcept))
						{
							// account for the parent shifting up when the child is removed from before it
							int finalParentPos = _FinalDiscoveredConcepts.indexOf(parent);
							// Looked up before the removal below; if the child sat ahead of the
							// parent, removing it shifts the parent down one slot, so the insert
							// index is corrected first.
							int initialChildPos = _FinalDiscoveredConcepts.indexOf(childConcept);
							if (initialChildPos >= 0)
							{
								if (initialChildPos < finalParentPos)
									finalParentPos--;
							}
							
							// A child already in the final list is moved, not duplicated; one
							// removed by the thresholds is added back here if it passes the looser
							// child tests.
							_FinalDiscoveredConcepts.remove(childConcept);
							// Children land directly after the parent in alphabetical order;
							// childrenAdded pushes each later child one slot further so earlier
							// ones keep their place.
							_FinalDiscoveredConcepts.add(finalParentPos+1+childrenAdded, childConcept);
							childrenAdded++;
						}
					}
					else 
						lookForChildren = false;
				}
			}	
		}
	}

	private boolean isChildOf(String child, String parent)
	{
		// The trailing space makes "data base" a child of "data" but keeps "database" out, so only
		// whole-word extensions count.
		return child.startsWith(parent+" ");
	}
	
	private boolean validChild(DiscoveredConceptData child)
	{
		boolean valid = true;

		// too unimportant
		if (child.getDiscoveryImportance() < _MinChildScore)
			valid = false;

		else if (child.getTotalOccurrences() < _MinTotalOccurrences)
			valid = false;
		
		return valid;
	}

	// *****************************************
	//  ROUTINES FOR SUMMARY AND OPTION INSTRUCTIONS
	// *****************************************
	
	public void PrintStartMessage()
	{
		System.out.println("\n\nBEGINNING CONCEPT DISCOVERY\n\n");
		System.out.println("  Concepts will be sought in "+_Estimator.getEstimatedSentencesToProcess()+" sentences.");
	}
	
	public void PrintSummaryMessage()
	{
		if (_DiscoveredConcepts.size() > 0)
		{
			System.out.println("\n\nCONCEPT DISCOVERY IS COMPLETE.");
			System.out.println("Total discovery time: "+_Estimator.ShowTimeSpent()+".");
			System.out.println("Unique sentences analyzed: "+_Summary.getTotalProcessedSentences()+".");
			System.out.print(_FinalDiscoveredConcepts.size()+" potential concepts are now ready for human review in ");
			if (DiscoveredConceptsWriter.getFormat().equalsIgnoreCase("mld"))
				System.out.println("the "+_DCW.getOutLocation()+" directory.\n\n");
			else
				System.out.println(_DCW.getOutLocation()+".\n\n");
		}
	}
	

	// ***********************************
	//  STATIC MAIN METHOD
	// ***********************************
	
	static public void main(java.lang.String[] args)
	{
		Options options = new Options();
		options.addOption( "a", "allsentences", false, "If set, no sentence will be skipped due to length or number of tokens." +
													   "  Sentences may still be skipped if the -m option is used to reduce the sampling size, however.");
		options.addOption( "c", "collection", true, "Name of a collection or 'all'" );
		options.addOption( "d", "documentthreshold", true, "Numeric occurrence threshold for suggesting a concept, representing the fraction of" +
														   " all sentences in which a concept must appear in order to be recommended." +
														   "  Default is "+getDocumentThreshold()+".  Use '-d 0' to get all possible concepts." );
		options.addOption( "f", "format", true, "What output format to use; choices are 'mld' for multi-lingal-dictionary format, and 'pre-mld'" +
												" for the concept format used up until the MLD release.  Default is: "+DiscoveredConceptsWriter.getFormat()+"." );
		options.addOption( "h", "help", false, "Prints this help message" );
		options.addOption( "i", "ignoreindex", false, "If set, all of the requirements for a discovered concept or a synonym to appear in the" +
													  " index will be lifted." );
		options.addOption( "m", "minutes", true, "Minutes to spend discovering concept. With this option, the system will discover concepts" +
												 " only in a statistical sampling of the available data." );
		options.addOption( "n", "noconsolidation", false, "If set, discovered concepts will NOT be consolidated with the existing" +
														  " dictionary." );
		options.addOption( "o", "output", true, "Output file or directory" );
		options.addOption( "q", "questionsfile", true, "Input file containing questions" );
		options.addOption( "r", "restricttoconcept", true, "restrict discovery to sentences containing this concept" );
		options.addOption( "s", "scorethreshold", true, "Minimal score for a concept to be suggested.  Use -s 0 to get all possible concepts." +
														"  Default is "+getScoreThreshold()+"." );
		options.addOption( "u", "update", true, "How often to display a status message, in seconds.  Default is to give an update every "+
												SentenceTimeEstimator.getDisplayPeriodictySeconds()+" seconds." );
		options.addOption( "w", "wholesentence", false, "If set, the entire sentence will be considered a candidate concept." );

		
		// print help if there are too few args
		if (args.length < 2)
		{
			new HelpFormatter().printHelp("ConceptDiscoverer", options);
			System.exit(0);
		}
		
		// initialize variables
		String qfile = null;
		String collection = null;
		String out = null;
		String threshold = null;
		String minutes = null;
		String updatePeriod = null;
		String format = null;
		String restrictedConcept = null;
		
		try
		{
			CommandLineParser parser = new PosixParser();
			CommandLine cmd = parser.parse( options, args);
	
			// HELP
			if ( cmd.hasOption("h") ) 
			{
				new HelpFormatter().printHelp("ConceptDiscoverer", options);
				System.exit(0);
			}
			
			// QUESTION FILE
			if ( cmd.hasOption("q") )
			{
				qfile = cmd.getOptionValue("q");
				System.out.println("Concept discoverer: using question file: "+qfile);
			}
			
			// COLLECTION(S)
			if ( cmd.hasOption("c") )
			{	
				collection = cmd.getOptionValue("c");
				System.out.println("Concept discoverer: using collection(s): "+collection);
			}
			
			// make sure input present
			if ((!cmd.hasOption("c")) && (!cmd.hasOption("q")))
			{
				System.err.println("Error: either the -q option, the -c option," +
								   " or both at once is required as input to the concept discoverer.\n");
				new HelpFormatter().printHelp("ConceptDiscoverer", options);
				System.exit(0);
			}
			
			// OUTPUT
			if ( cmd.hasOption("o") )
			{
				out = cmd.getOptionValue("o");
			}
			else
			{
				System.err.println("Error: -o option is required for output file or directory.\n");
				new HelpFormatter().printHelp("ConceptDiscoverer", options);
				System.exit(0);
			}

			// DOCUMENT THRESHOLD
			if ( cmd.hasOption("d") )
			{
				threshold = cmd.getOptionValue("d");
				setDocumentThreshold(threshold);
			}

			// SCORE THRESHOLD
			if ( cmd.hasOption("s") )
			{
				threshold = cmd.getOptionValue("s");
				setScoreThreshold(threshold);
			}

			// TIME THRESHOLD
			if ( cmd.hasOption("m") )
			{
				minutes = cmd.getOptionValue("m");
				setGoalTimeMinutes(minutes);
			}
			
			// SENTENCE UPDATE PERIODICITY
			if ( cmd.hasOption("u") )
			{
				updatePeriod = cmd.getOptionValue("u");
				SentenceTimeEstimator.setDisplayPeriodicitySeconds(updatePeriod);
			}
			
			// OUTPUT FORMAT
			if ( cmd.hasOption("f") )
			{
				format = cmd.getOptionValue("f");
				if (!DiscoveredConceptsWriter.validFormat(format))
				{
					System.err.println("Valid formats are: 'mld' and 'pre-mld'.");
					System.exit(1);
				}
			}
			
			// CANDIDATE STRATEGY
			if (cmd.hasOption("w"))
			{
				addCandidateStrategy("wholesentence");
			}

			// IGNORE INDEX
			if (cmd.hasOption("i"))
			{
				if (collection != null)
				{
					System.err.println("-i and -c options are mutally exclusive; you cannot simultaneously" +
									   " ignore and use indexed content.");
					System.exit(0);
				}
				else
					setIndexUse(false);
			}

			// ALL SENTENCES
			if (cmd.hasOption("a"))
				setSentenceSkipping(false);
			
			// NO CONSOLIDATION
			if (cmd.hasOption("n"))
				setDictionaryConsolidation(false);

			// RESTRICTED CONCEPT
			if (cmd.hasOption("r"))
			{
				restrictedConcept = cmd.getOptionValue("r");
				setRestrictedConcept(restrictedConcept);
			}
		}
		
		catch (Exception e) { new HelpFormatter().printHelp("ConceptDiscoverer", options); System.exit(1); }
		
		// create concept discoverer engine
		ConceptDiscoverer cd = new ConceptDiscoverer(collection, qfile, out, format);
		
		// discover concepts in all docs
		cd.DiscoverConceptsInIndex();
		
		// discover concepts in provided question file
		cd.DiscoverConceptsInQuestionFile();
		
		// finalize discovery
		cd.FinalizeDiscovery();
		
		// summary message		
		cd.PrintSummaryMessage();
	}

}
