package com.renrevia.spellcheck;

import com.renrevia.analysis.RestartAction;
import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Application;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.trnsp.ContextService;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.Log;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;
import com.renrevia.request.QuestionEntry;
import com.renrevia.request.QuestionHistory;
import com.renrevia.request.RequestContext;
import com.renrevia.retrieve.newIndex.UnstructuredDataException;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.revision.AbstractUserAwareServiceManager;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableException;
import com.renrevia.stringtable.StringTableService;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.domain.DomainAttributes;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.userdata.find.FindExpression;
import com.renrevia.userdata.find.FindFactory;
import com.renrevia.userdata.find.Operator;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.nlp.Stoplist;
import com.wintertree.ssce.CompressedLexicon;
import com.wintertree.ssce.EditableLexicon;
import com.wintertree.ssce.FileFormatException;
import com.wintertree.ssce.FileTextLexicon;
import com.wintertree.ssce.Lexicon;
import com.wintertree.ssce.LexiconUpdateException;
import com.wintertree.ssce.MemTextLexicon;
import com.wintertree.ssce.StreamTextLexicon;
import com.wintertree.ssce.SuggestionSet;
import com.wintertree.ssce.UnsupportedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This service supports spell checking. It is configured with language specific lexicons for spell checking.
 */
@SuppressWarnings("serial")
public class SpellCheckServiceManager
		extends AbstractUserAwareServiceManager
		implements ISpellCheckConstants {

	// The version of this code.
	static {
		new String("$Id: SpellCheckServiceManager.java 47480 2013-01-18 13:18:10Z builder@vendor.example $");
	}
	// if true, do interactive spell check
	private  boolean    interactiveSpellCheck = false;
	// if true, do automated spell check
	private  boolean    automatedSpellCheck   = false;
	// if true, words found often enough in the indexed content count as correctly spelled
	private  boolean    useIndex   = true;
	// threshold for interactive suggestions, defaults to 0
	private  int	    interactiveThreshold  = 0;
	// defaults to MIN_VALUE - do not suggest a spelling correction
	// unless suggestion scores above autoThreshold
	private  int	    automatedThreshold    = Integer.MIN_VALUE;
	
	private final List<String> skipWordEnabledLanguages = new ArrayList<String>(Arrays.asList(new String[] { "en" }));

	/**
	 * -1 means not yet resolved; setUnknownId fills it once from the first sentence seen and it
	 * then stays fixed for every later request.
	 */
	private int unknownId = -1;
	/**
	 * Action code returned by the lexicon findWord lookup that makes the dictionary list keep the
	 * replacement exactly as stored instead of recasing it to match the query word.
	 */
	private static final int PRESERVE_CASE_ACTION_CODE = 65;

	/**
	 * Maps each lexicon file to a lexicon instance.
	 */
	protected HashMap file2LexiconMap = new HashMap();

	/**
	 * NOOP SpellCheck impl
	 */
	protected SpellCheck noopSpellCheck = null;

	/*
	 * ************************************* ****** Config File Keys ****** *
	 * *************************************
	 */
	private static final String INTERACTIVE   = "interactive";
	private static final String AUTOMATED     = "automated";
	private static final String USEINDEX      = "useIndexedContent";
	private static final String INT_THRESH    = "interactiveThreshold";
	private static final String AUTO_THRESH   = "automatedThreshold";
	
	// minimum frequency in the indexed content for a word to count as correctly spelled
	private static final String MIN_FREQ_FOR_USE_INDEX_CONFIG_KEY = "minFrequencyForUseIndex"; 
	private static final String COLLS_EXCLUDED_FROM_USE_INDEX 			= "excludeCollectionFromUseIndex"; 
	private static final int DEFAULT_MIN_FREQ_USEINDEX = 4;
	private String[] includedCollectionsForUseIndex;
	private int minFreqUseIndex = DEFAULT_MIN_FREQ_USEINDEX;
	
	/**
	 * Empty default constructor
	 */
	public SpellCheckServiceManager() throws SpellCheckException {
		super();
	}

	public void setInteractiveSpellCheck(boolean interactiveSpell) {
		this.interactiveSpellCheck = interactiveSpell;
	}

	public void setAutomatedSpellCheck(boolean automatedSpell) {
		this.automatedSpellCheck = automatedSpell;
	}

	public void setInteractiveThreshold(int iThreshold) {
		this.interactiveThreshold = iThreshold;
	}

	public void setAutomatedThreshold(int aThreshold) {
		this.automatedThreshold = aThreshold;
	}

	public void setUseIndex(boolean useIndex) {
		this.useIndex = useIndex;
	}
	
	public String[] getIncludedCollectionsForUseIndex() {
		return includedCollectionsForUseIndex;
	}

	public int getMinFreqUseIndex() {
		return minFreqUseIndex;
	}

	/**
	 * Synchronized so concurrent requests resolve the annotation type once; a sentence without an
	 * UNKNOWN type fails the whole spell check rather than treating every word as known.
	 */
	private synchronized void setUnknownId(Sentence s) throws SpellCheckException
	{
		if (unknownId != -1)
			return;
		unknownId = s.type("UNKNOWN");
		if (unknownId == -1)
			throw new SpellCheckException("MISSING_ANNOTATION_TYPE", new Object[] {"SpellCheckServiceManager", "UNKNOWN"});
	}

	/**
	 * Configures this service.
	 */
	public void init(Map spellCheckConfig) throws SpellCheckException {
		Log log = Execution.context().log();

		Boolean interactive = Boolean.FALSE;
		Boolean automated = Boolean.FALSE;
		Boolean useIndexed = Boolean.TRUE;
		Integer interactiveThresh = new Integer(interactiveThreshold);
		Integer automatedThresh = new Integer(automatedThreshold);

		if (spellCheckConfig != null) {
			if (spellCheckConfig.containsKey(INTERACTIVE))
				interactive = (Boolean) spellCheckConfig.get(INTERACTIVE);
			if (spellCheckConfig.containsKey(AUTOMATED))
				automated = (Boolean) spellCheckConfig.get(AUTOMATED);
			if (spellCheckConfig.containsKey(USEINDEX))
				useIndexed = (Boolean) spellCheckConfig.get(USEINDEX);
			if (spellCheckConfig.containsKey(INT_THRESH))
				interactiveThresh = (Integer) spellCheckConfig.get(INT_THRESH);
			// A negative configured automated threshold is turned into null, which below becomes
			// Integer.MIN_VALUE, so any negative value behaves like leaving the key out.
			if (spellCheckConfig.containsKey(AUTO_THRESH)) {
				automatedThresh = (Integer) spellCheckConfig.get(AUTO_THRESH);
				if (automatedThresh.intValue() < 0)
					automatedThresh = null;
			}
		}

		// Auto-unboxing: a config entry present but mapped to null makes these setters throw a
		// NullPointerException.
		setInteractiveSpellCheck(interactive);
		setAutomatedSpellCheck(automated);
		int iThreshold =
			interactiveThresh != null
				? interactiveThresh.intValue()
				: 0;
		setInteractiveThreshold(iThreshold);
		int aThreshold =
			automatedThresh != null
				? automatedThresh.intValue()
				: Integer.MIN_VALUE;
		setAutomatedThreshold(aThreshold);
		setUseIndex(useIndexed);
		
		if(spellCheckConfig != null && spellCheckConfig.containsKey(MIN_FREQ_FOR_USE_INDEX_CONFIG_KEY)){
			// Unboxed directly, so a null value for this key throws; there is no check for zero or
			// negative values, and zero makes every looked-up word pass.
			minFreqUseIndex = (Integer) spellCheckConfig.get(MIN_FREQ_FOR_USE_INDEX_CONFIG_KEY);
		}
		
		// Computed once here, so collections added to the index after init are not used for the
		// frequency check until init runs again.
		List excludedColls = spellCheckConfig != null ? (List) spellCheckConfig.get(COLLS_EXCLUDED_FROM_USE_INDEX) : null;
		includedCollectionsForUseIndex = this.populateCollectionsForUseIndex(excludedColls);
		
		if (log.severity() >= 2) {
			String includeCollsStr = Arrays.toString(includedCollectionsForUseIndex);
			log.event(LOG_EVENT, "SPELLCHECK_INITIALIZED", new Object[] {interactive, interactiveThresh, automated, automatedThresh, 
									minFreqUseIndex, includeCollsStr});
		}

	}

	public String[] populateCollectionsForUseIndex(List excludedColls){
		
		// Without the data service no collection is searched, so every frequency lookup later
		// returns 0 and the index never marks a word as correct.
		UnstructuredDataService uds = Execution.context().getUDS();
		if (uds == null) {
			Execution.context().log().event(0, "COULD_NOT_ACCESS_UNSTRUCTURED_DATA_SERVICE");
			return new String[]{};
		}
		List<String> includedColls = uds.getAllCollectionNames();
		if(excludedColls != null && excludedColls.size() > 0){
			// removeAll changes the list returned by getAllCollectionNames in place; this relies
			// on that list being a modifiable copy.
			includedColls.removeAll(excludedColls);
		}
		return includedColls.toArray(new String[includedColls.size()]);
	}
	
	/**
	 * Interactive or Automated spell-check the sentence
	 */
	public RestartAction querySpellCheck(RequestContext rc, Sentence s)
			throws SpellCheckException, UnstructuredDataException {
		Log log = Execution.context().log();
		// Neither mode enabled: no restart and no results stored.
		if (!interactiveSpellCheck && !automatedSpellCheck) {
			return null;
		}

		QuestionHistory qh = rc.getQuestionHistory();
		QuestionEntry qe = qh.getLatestEntry();
		// The latest question already carries results, which happens when this call is the restart
		// of a corrected sentence; returning here stops an endless correct-and-restart loop.
		if (qe != null && qe.hasSpellCheckResults()) {
			return null;
		}

		Language lang = null;
		lang = rc.getLanguage();

		SpellCheck sc = null;
		try {
			sc = Execution.context().spellcheck();
		} catch (SpellCheckException se) {
			throw new SpellCheckException("SPELLCHECK_FAILED", new Object[]{s.sentence()}, se);
		}

		// for automated spell-check
		StringBuffer newSentence = null;
		if (automatedSpellCheck) {
			newSentence = new StringBuffer();
		}

		boolean scResultsExist = false;
		boolean shouldRestart = false;
		List scResults = new ArrayList();

		setUnknownId(s);
		boolean[] unknowns = getUnknowns(s);
		// Built before the loop so that the user dictionary list overrides both the index check
		// and the spell checker for any token it contains.
		Map userCorrections = getWordsInDictionarySpellCheckList(s, lang, sc);
		// skip words only count as correctly spelled for some languages
		boolean skipsCheckEnabled = isSkipWordsEnabled(lang);

		// get Annotations for each word in the sentence. check for
		// these annotated words against autocorrects file or an ontology;
		// if words are not there, get suggestions from lexicons
		for (int i = 0; i < s.size(); i++) {
			String token = s.token(i);

			boolean correctlySpelled = false;
			boolean interactiveSpellCorrected = false;

			// Tokens not annotated UNKNOWN are known to the ontology and are kept unchanged.
			if (!unknowns[i]) {
				//1. if word not annotated as not found in ontology, then word is in ontology
				correctlySpelled = true;
				if (log.severity() >= 4) {
					log.event(4, "WORD_IS_CORRECTLY_SPELLED_BECAUSE_IN_ONTOLOGY", token);
				}
			} else if (userCorrections.containsKey(token)) {
				//2. if word is in the dictionary spell-check list, correct it
				String userCorrection = (String) userCorrections.get(token);
				// In automated mode a dictionary correction is applied even when it equals the
				// token, and it always forces a restart.
				if (automatedSpellCheck) {
					newSentence.append(userCorrection);
					newSentence.append(s.separator(i));
					scResultsExist = true;
					scResults.add(userCorrection);
					shouldRestart = true;
					if (log.severity() >= 4) {
						log.event(4, "WORD_IS_BEING_CORRECTED_PER_SPELLCHECK_DICTIONARY_LIST", token, userCorrection);
					}
					continue;
				}
				// Interactive mode offers the correction as a single suggestion with a fixed score
				// of 100; if it equals the token, it is recorded as plain text and does not count
				// as a result.
				if (interactiveSpellCheck) {
					SuggestionSet ss = new SuggestionSet(1);
					ss.add(userCorrection, 100);
					ScoredCorrection correction = new ScoredCorrection(token, ss);
					if (!userCorrection.equals(token)) {
						scResults.add(correction);
						scResultsExist = true;
					} else {
						scResults.add(token);
					}
					interactiveSpellCorrected = true;
					if (log.severity() >= 4) {
						log.event(4, "WORD_IS_BEING_CORRECTED_PER_SPELLCHECK_DICTIONARY_LIST", token, userCorrection);
					}
				}
				// This skips the correctlySpelled handling below, so a listed word in
				// interactive-only mode never reaches the spell checker.
				continue;
			} else if (useIndex){
				//3. else look up frequency
				correctlySpelled = isWordInIndexWithFrequency(i, s, sc, skipsCheckEnabled);
				if (correctlySpelled && log.severity() >= 4) {
					log.event(4, "WORD_IS_CORRECTLY_SPELLED_BECAUSE_FOUND_IN_CONTENT", token);
				}
			}
			

			if (correctlySpelled) {
				if (automatedSpellCheck) {
					newSentence.append(token);
					newSentence.append(s.separator(i));
				}
				scResults.add(token);
			} else {
				//4. else ask the spell checker for suggestions
				if (interactiveSpellCheck) {
					ScoredCorrection correction = null;
					try {
						correction = sc.getScoredCorrection(lang, token, interactiveThreshold);
					} catch (SpellCheckException se) {
						throw new SpellCheckException("SPELLCHECK_FAILED", new Object[]{s.sentence()}, se);
					}

					// check whether the word was actually corrected and
					// store correction in results
					if (correction.isCorrected()) {
						scResults.add(correction);
						interactiveSpellCorrected = true;
						scResultsExist = true;
						if (log.severity() >= 4) {
							log.event(4, "WORD_IS_BEING_CORRECTED_BY_SPELLCHECKER", token, correction);
						}
					}
				}

				// for automated spell-checking, call spell checker
				// to get the best possible correction(s)
				boolean automatedSpellCorrected = false;
				if (automatedSpellCheck) {
					Correction correction = null;
					try {
						correction = sc.getCorrection(lang, token, automatedThreshold);
					} catch (SpellCheckException se) {
						throw new SpellCheckException("SPELLCHECK_FAILED", new Object[]{s.sentence()}, se);
					}

					// The corrected word, or the original if not corrected, is always appended so
					// the rebuilt sentence keeps every token in order.
					newSentence.append(correction.getCorrection());
					newSentence.append(s.separator(i));
					if (correction.isCorrected()) {
						scResults.add(correction);
						automatedSpellCorrected = true;
						scResultsExist = true;
						shouldRestart = true;
						if (log.severity() >= 4) {
							log.event(4, "WORD_IS_BEING_CORRECTED_BY_SPELLCHECKER", token, correction);
						}
					}
				}

				// A word corrected in both modes adds two entries to scResults, one per mode, so
				// the list can be longer than the sentence.
				if (!interactiveSpellCorrected && !automatedSpellCorrected) {
					scResults.add(token);
				}
			}
		} // end for

		// Results are stored only when there is a history entry to hold them.
		if (scResultsExist && qe != null) {
			// store spellcheck results in question history and
			// return a re-run if sentence changed
			qe.setSpellCheckResults(scResults);
			if (log.severity() >= 4) { 
				log.event(4, "SPELLCHECK_INTERACTIVE", lang.getName(), s.sentence(), scResults);
			}
		}

		// The trailing separator of the last token is removed by trim before the rewritten
		// sentence is sent back for a restart.
		if (automatedSpellCheck && shouldRestart) {
			if (log.severity() >= 3) {
				Execution.context().log().event(LOG_INFORMATION, "SPELLCHECK_INFO", lang.getName(), s.sentence(), newSentence.toString().trim());
			}
			return new RestartAction(newSentence.toString().trim());
		}

		return null;
	}

	/**
	 * This method return an array of booleans for each token, start to end, in the sentence indicating whether or not
	 * the token was found in the ontology.
	 * 
	 * @param s
	 * @return true if token was not found in ontology, false otherwise
	 * @throws SpellCheckException
	 */
	private boolean[] getUnknowns(Sentence s) throws SpellCheckException
	{
		boolean[] unknowns = new boolean[s.size()];
		Arrays.fill(unknowns, false);

		Collection uAnn;
		try
		{
			uAnn = s.get(unknownId);
		}
		catch (SentenceException se)
		{
			throw new SpellCheckException("LABEL_ERROR", new Object[] {s}, se);
		}

		if (uAnn == null)
			return unknowns;
		Iterator it = uAnn.iterator();
		while (it.hasNext())
		{
			Annotation a = (Annotation) it.next();
			// Only annotations whose value is Boolean TRUE mark tokens; every token from the first
			// to the last index of the annotation is flagged, including the tokens between them.
			if (a.value != null && ((Boolean) a.value).booleanValue())
				for (int i = a.tokens[0]; i <= a.tokens[a.tokens.length - 1]; i++)
					unknowns[i] = true;
		}
		return unknowns;
	}
	
	/**
	 * Checks whether skip words count as correctly spelled for the (base) language.
	 */
	private boolean isSkipWordsEnabled(Language lang) throws SpellCheckException {
		boolean rc = false;
		String langString = lang.getName();
		// A regional language is matched by its base name, so "en" also covers English variants.
		if (!lang.isBaseLanguage()) {
			langString = lang.getBaseLanguage().getName();
		}
		if (skipWordEnabledLanguages.contains(langString)) {
			rc = true;
		}
		return rc;
	}
	
	/**
	 * Returns map of auto-corrects
	 * 
	 * @param s
	 * @param lang
	 * @param sc
	 * @return map with wrong words as the keys and corrected words as the values
	 * @throws SpellCheckException
	 */		  
	// loading the correction lexicon only once and caching it.
	// Return the cached corrections lexicon if it exists 
	private Map getWordsInDictionarySpellCheckList(Sentence s, Language lang, SpellCheck sc) throws SpellCheckException {   
		MemTextLexicon memLexicon;  // Instance of cached Dictionary Lexicon
		StringBuffer otherWordBuf = new StringBuffer();
		StringBuffer otherWordBufCase = new StringBuffer();
		Map userCorrections = new HashMap();

		try{
			// if there is a cached Spell Check correction lexicon for the language
			MemTextLexicon cachedLexicon = (MemTextLexicon)sc.getDictSpellCheckListLexicon(lang);
			if(cachedLexicon != null){
				memLexicon =  cachedLexicon;
			}else{
      	memLexicon = (MemTextLexicon) getDictionaryLexiconForLanguage(lang);
      	Map dictionarySpellCheckListLexicons = sc.getDictSpellCheckListLexicons();
      	dictionarySpellCheckListLexicons.put(lang, memLexicon);
			}

			// No dictionary lexicon for this language means no user corrections at all.
			if (memLexicon == null) return userCorrections;
			
			for (int i = 0; i < s.size(); i++) {
				String token = s.token(i);

				// Both buffers are cleared before each token so one replacement does not run into
				// the next.
				otherWordBuf.setLength(0);
				otherWordBufCase.setLength(0);
				int action = memLexicon.findWord(token, false, otherWordBuf);
				if (action != 0) {
					// For the preserve-case action the word is looked up again case-sensitively
					// and its replacement used verbatim; any other nonzero action gets its
					// replacement recased to match the token.
					if (action == PRESERVE_CASE_ACTION_CODE) {
						action = memLexicon.findWord(token, true, otherWordBufCase);
						if (action != 0) {
							userCorrections.put(token, otherWordBufCase.toString());
						}
					} else {
						String correction = otherWordBuf.toString();
						userCorrections.put(token, preserveCase(token, correction));
					}
				}
			}
			return userCorrections;
	  }catch(SpellCheckException se){
	    throw new SpellCheckException("SPELLCHECK_INFO: failed to load Dictionary spellcheck list", se);	
	  }
	}
	
	
	/**
	 * This method checks to see if the token should be flagged as correctly spelled because word appears in index and freq passes threshold. 
	 * 1. if the word is a stop word or a number, it is automatically correctly spelled.
	 * 2. if the frequency of the stem (or token if no stem) is high enough in index, it is correctly spelled
	 *
	 * @param tokIndInSent
	 * @param s
	 * @param sc
	 * @return true if the frequency in the index reaches the minimum, false otherwise
	 * @throws SpellCheckException
	 */
	private boolean isWordInIndexWithFrequency(int tokIndInSent, Sentence s, SpellCheck sc, boolean skipWordCheckEnabled) throws SpellCheckException{
		
		boolean inIndexWithRequiredFrequency = false;
		
		String token = s.token(tokIndInSent);
		
		// Stoplisted words pass only for languages with skip words enabled; digit-only tokens pass
		// in every language, and an empty token also counts as all digits.
		if(skipWordCheckEnabled && Stoplist.isStoplisted(token)){
			if (Execution.context().log().severity() >= 4) {
				Execution.context().log().event(4, "WORD_CORRECTLY_SPELLED_BECAUSE_IS_SKIP", token);
			}
			return true;
		}
		
		if(isAllDigits(token)){
			if (Execution.context().log().severity() >= 4) {
				Execution.context().log().event(4, "WORD_CORRECTLY_SPELLED_BECAUSE_IS_NUMBER", token);
			}
			return true;
		}
		
		boolean isCached = false;
		boolean inIndex = false; 
		boolean isTokNotStem = false;
		try{
			
			//1. Try to retrieve the stem, fall back to the token
			String stemOrTok = (String)((Annotation)s.get(s.type("STEM"), tokIndInSent).get(0)).value;
			if(stemOrTok == null){
				stemOrTok = token;
				isTokNotStem = true;
			}
			
			//2. check cache to see if token/stem was looked up before 
			Map<String,Boolean> useIndexCache = sc.getWordsInIndex();	
			if(useIndexCache.containsKey(stemOrTok)){
				isCached = true;
				inIndex = useIndexCache.get(stemOrTok).booleanValue();
			}
			
			if(isCached){
				if(inIndex) return true;
				else return false;
			}
			
			// look up the word id in the string table
			StringTableService strTbl = null;
			try {
				strTbl = ArchExecution.context().stringtable();
			} catch (StringTableException ste) {
				throw new SpellCheckException("UNABLE_TO_LOAD_STRINGTABLE_FOR_USE_INDEX", ste);
			}
			
			int wordId = -1;
			wordId = strTbl.indexOf(stemOrTok, StringTable.TableType.TOKEN);
			
			int lazyFreq = fetchWordFrequency(stemOrTok, isTokNotStem, wordId, sc);
			// Example: with the default minimum of 4, counts of 1 and 3 in two collections add up
			// to 4, so the word counts as correctly spelled.
			if(lazyFreq >= minFreqUseIndex) {
				inIndexWithRequiredFrequency = true;
				useIndexCache.put(stemOrTok, Boolean.TRUE);
			} else {
				useIndexCache.put(stemOrTok, Boolean.FALSE);
			}
			return inIndexWithRequiredFrequency;
		}catch(Exception ex){
			throw new SpellCheckException("UNABLE_TO_CHECK_FREQUENCY_OF_TOKEN/STEM_IN_INDEX", ex);
		}
	}

	private int fetchWordFrequency(String stemOrTok, boolean isTok, int wordId, SpellCheck sc) throws SpellCheckException, ConfigException {

		UnstructuredDataService uds = Execution.context().getUDS();
		if (uds == null) {
			Execution.context().log().event(0, "COULD_NOT_ACCESS_UNSTRUCTURED_DATA_SERVICE");
			return 0;
		}

		int lazyFoundFreq = 0;
		//if freq reaches minFreqUseIndex, skip the rest and return
		String[] colls = getIncludedCollectionsForUseIndex();
		// Word ids 0 and below, including -1 for a word absent from the string table, are treated
		// as never seen.
		if (wordId <= 0) {
			return lazyFoundFreq;
		}

		for(int i = 0; i < colls.length; i++) {
			int collID;
			try {
				collID = uds.getCollectionId(colls[i]);
				if(isTok){
					lazyFoundFreq += uds.getTokenFrequencyInCollection(wordId, collID);
				}else{
					lazyFoundFreq += uds.getStemFrequencyInCollection(wordId, collID);
				}
				// Stops at the first collection that brings the running sum to the minimum; the
				// returned value is then a lower bound, not the true total.
				if(lazyFoundFreq >= minFreqUseIndex){
					break;
				}
			} catch (Exception ex) {
				throw new SpellCheckException("UNABLE_TO_CHECK_FREQUENCY_OF_TOKEN/STEM_IN_INDEX", ex);
			}
		}
		return lazyFoundFreq;
	}
	
	/**
	 * make sure the prototype is in place
	 */
	private void assurePrototype() throws SpellCheckException {
		try {
			// Registers the SPELLCHECK_LIST type before any lookup of it; this runs on every
			// properties build.
			Execution.context().domainDataService().register("SPELLCHECK_LIST", new SpellCheckList());
		} catch (UserDataException e) {
			throw new SpellCheckException(e);
		}
	}

	/**
	 * @see com.renrevia.revision.AbstractUserAwareServiceManager#newInstance(com.renrevia.infra.trnsp.ContextService,
	 *      com.renrevia.infra.Application, com.renrevia.infra.ExecutionMode, java.lang.String)
	 */
	@Override
	protected Object newInstance(ContextService service, Application app, ExecutionMode mode, String userName)
		throws TransportException {
		// if userName is specified, we are returning a user specific instance
		RequestContext reqCont = Execution.context().getRequestContext();
		Language language = null;
		if (reqCont != null) {
			language = reqCont.getLanguage();
		}
		SpellCheck rc = null;
		try {
			if (isEnabled(app, service.key)) {
				// The language of the current request wins; the application language is used only
				// when there is no request context.
				if (language == null) {
					language = app.getLanguage();
				}
				SpellCheckProperties scp = getSpellCheckProperties(app, language);
				if (scp != null) {
					HashMap scProps = new HashMap();
					scProps.put(scp.getLanguage(), scp);
					// Without a user name the instance is read-only; otherwise each user gets an
					// instance that can hold personal lexicon edits.
					if (userName == null) {
						//No user
						rc = new ReadOnlySpellCheck(this, app, scProps);
					} else {
						//User specific
						rc = new SpellCheckImpl(this, app, userName, scProps);
					}
				}
			}
			// Spell checking disabled or unconfigured for this language still yields a working
			// no-op instance, never null.
			if (rc == null) {
				//no spell check specific properties
				rc = getNoopSpellCheck();
			}
		} catch (SpellCheckException ex) {
			throw new TransportException(ex);
		} catch (ConfigException ex) {
			throw new TransportException(ex);
		}
		return rc;
	}

	/**
	 * Used for Internal
	 * 
	 * @see com.renrevia.revision.AbstractUserAwareServiceManager#newInstance(com.renrevia.infra.trnsp.ContextService,
	 *      com.renrevia.infra.Application, com.renrevia.infra.ExecutionMode)
	 */
	@Override
	protected Object newInstance(ContextService service, Application app, ExecutionMode mode)
		throws TransportException {
		return newInstance(service, app, mode, null);
	}

	/**
	 * Method to get the synch'ed instance
	 */
	@Override
	protected Object newSynchInstance(ContextService service, Application app)
		throws TransportException {
		return new SynchSpellCheck();
	}

	/**
	 * Checks to see if the 'Enabled' key is set to true
	 */
	protected boolean isEnabled(Application app, Key key) throws ConfigException {
		Boolean enabled = (Boolean) app.config().get(new Key(key, new Key("Enabled")));
		if (Execution.context().log().severity() >= 2) {
			Execution.context().log().event(LOG_EVENT, "SPELLCHECK_ENABLED", enabled);
		}
		// A missing Enabled key counts as disabled.
		if (enabled != null && enabled.booleanValue()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns spell check instance
	 */
	protected synchronized SpellCheck getNoopSpellCheck() throws SpellCheckException {
		if (noopSpellCheck == null) {
			noopSpellCheck = new NoopSpellCheck(this);
		}
		return noopSpellCheck;
	}

	/**
	 * Return map of user names to instances
	 */
	protected synchronized Map getUserMap() {
		return userMap;
	}

	/**
	 * Creates a language specific {@link SpellCheckProperties} configuration.
	 */
	public SpellCheckProperties getSpellCheckProperties(Application app,
		Language language) throws SpellCheckException {
		
		SpellCheckProperties scProps = buildSpellCheckProperties(app, language);
		Log log = Execution.context().log();
		if (log.severity() == 4 && scProps != null) {
			log.event(4, "Loading Spellcheck properties from #.xml for   " + language.getName());
		}
		// For regional languages without their own configuration, the base language configuration
		// is used; its SpellCheckProperties then report the base language.
		if (scProps == null && !language.isBaseLanguage()) {
			// Try to use base language
			Language baseLanguage = Language.decode(language.getBase());
			scProps = buildSpellCheckProperties(app, baseLanguage);
			if (log.severity() == 4 && scProps != null) {
				log.event(4, "Spellcheck properties for " + language.getName() + " not defined in #.xml");
				log.event(4, "Spellcheck properties default to base language: " + language.getBase());
			}
		}

		if (scProps == null && log.severity() >= 4) {
			log.event(4, "Spellcheck properties  not defined in #.xml. Spellchecking not available.");
		}
		return scProps;
	}

	/**
	 * Creates a language specific {@link SpellCheckProperties} configuration.
	 */
	protected SpellCheckProperties buildSpellCheckProperties(Application app,
		Language language) throws SpellCheckException {
		SpellCheckProperties rc = null;
		assurePrototype();
		try {
			// retrieve the configuration information for this language and service
			Key spellCheckConfigKey = new Key(service.key + ".SpellCheckProperties");
			List spellCheckConfigs = (List) app.config().get(spellCheckConfigKey);
			if (spellCheckConfigs != null) {
				// find the config item we were looking for
				for (int i = 0; i < spellCheckConfigs.size(); i++) {
					SpellCheckConfig scc = (SpellCheckConfig) spellCheckConfigs.get(i);
					// for the requested language...
					if (scc.language.equals(language)) {
						scc.language.getName();
						// build the list of lexicons
						List lexicons = new ArrayList();						
						// this prefix will eventually be associated with the CustomerLexicon whose
						// path under data/lexicons is defined by this prefix
						String installLexiconPath = Execution.context().getProductFile("data/lexicons").getAbsolutePath();
						String pathPrefix = null;
						if (Execution.context().log().severity() >= 3) {
							Execution.context().log().event(LOG_INFORMATION, "SPELLCHECK_LEXICON_FILE", "Started loading customer lexicon for language", language.getLabel());
						}
						// The lexicon order matters: customer lexicon first, then an empty slot
						// that the dictionary correction code fills, then static lexicons and
						// reload lexicons.
						CustomerLexicon customerLexicon = new CustomerLexicon();
						customerLexicon.loadCustomerLexicon();
						if (Execution.context().log().severity() >= 3) {
							Execution.context().log().event(LOG_INFORMATION, "SPELLCHECK_LEXICON_FILE", "Finished loading customer lexicon for language", language.getLabel());
						}
						
						lexicons.add(customerLexicon);
						// now, a lexicon which holds terms from dictionary corrections lexicon
						// This lexicon will be handled by by dictionary correction code
						lexicons.add(new MemTextLexicon());
						
						// now add all the other lexicons
						if (scc.staticLexiconFiles != null) {
							for (int k = 0; k < scc.staticLexiconFiles.size(); k++) {
								// use the lexicon from file2LexiconMap if possible
								File lexiconFile = (File) scc.staticLexiconFiles.get(k);
								// pathPrefix is the lexicon directory relative to the install
								// lexicon directory, for example "/en" for a file under
								// data/lexicons/en; only files under that directory set it, and a
								// later static file overwrites it.
								String parentPath = lexiconFile.getParentFile().getAbsolutePath();
								int index = parentPath.indexOf(installLexiconPath);
								if (index == 0) {
									pathPrefix = parentPath.substring(installLexiconPath.length());
								}
                                // Static lexicon files are loaded once and shared by all languages
                                // and instances; the lock keeps two threads from loading the same
                                // file twice.
                                synchronized (file2LexiconMap) {
									Lexicon lexicon = (Lexicon) file2LexiconMap.get(lexiconFile);
									if (lexicon == null) {
										String lexiconFilePath = lexiconFile.getAbsolutePath();
										if (Execution.context().log().severity() >= 2) {
											Execution.context().log().event(LOG_EVENT, "SPELLCHECK_LEXICON_FILE", "loading main lexicon for " + scc.language + " "
												+ lexiconFilePath);
										}
										// build the lexicon from the file
										lexicon = buildLexicon(lexiconFile);
										if (Execution.context().log().severity() >= 2) {
											Execution.context().log().event(LOG_EVENT, "SPELLCHECK_LEXICON_FILE", "finished loading main lexicon  for " + scc.language
													  + " " + lexiconFilePath);
										}

										// make sure we remember the lexicon file for future language
                                        file2LexiconMap.put(lexiconFile, lexicon);
									}
									lexicons.add(lexicon);
								}
							}
						}
						// now add the reload lexicons
						// since we don't remember reload lexicons we will need their paths, too,
						// to associate with the CustomerLexicon.
						if (scc.reloadLexiconFiles != null) {
							for (int k = 0; k < scc.reloadLexiconFiles.size(); k++) {
								File lexiconFile = (File) scc.reloadLexiconFiles.get(k);
								// Reload lexicons are always read fresh from disk; they set
								// pathPrefix only when no static file did, and only from the first
								// one.
								if (pathPrefix == null && k == 0) {
									String parentPath = lexiconFile.getParentFile().getAbsolutePath();
									int index = parentPath.indexOf(installLexiconPath);
									if (index == 0) {
										pathPrefix = parentPath.substring(installLexiconPath.length());
									}
								}
								if (Execution.context().log().severity() >= 4) {
									Execution.context().log().event(4, "SPELLCHECK_TEXT_LEXICON", "loading lexicon " + lexiconFile.getAbsolutePath()
										+ " for language " + scc.language);
								}
								Lexicon lexicon = buildLexicon(lexiconFile);
								// accented character text lexicon workaround
								if(lexiconFile.getName().indexOf("correct.tlx") != -1) {
									lexicon = buildMemLexicon(scc.language, lexicon);
								}
								lexicons.add(lexicon);
								if (Execution.context().log().severity() >= 4) {
									Execution.context().log().event(4, "SPELLCHECK_TEXT_LEXICON", "finished loading lexicon " + lexiconFile.getAbsolutePath()
										+ " for language " + scc.language);
								}
							}
						}
						// without reload lexicons, add a corrections lexicon
						// built from an empty MemTextLexicon
						else {
							if (Execution.context().log().severity() >= 4) {
								Execution.context().log().event(4, "SPELLCHECK_TEXT_LEXICON", "loading corrections lexicons for language " + scc.language);
							}
							Lexicon lexicon = new MemTextLexicon();
							lexicon = buildMemLexicon(scc.language, lexicon);
							lexicons.add(lexicon);
							if (Execution.context().log().severity() >= 4) {
								Execution.context().log().event(4, "SPELLCHECK_TEXT_LEXICON", "finished loading corrections lexicons for language " + scc.language);
							}
						}
						
						//The path prefix can be null at this point if there is neither
						// a staticLexiconFiles nor a reloadLexiconFiles entry.
						// It can be null also if in one of those two lists the path of the
						// first entry is outside the standard lexicon install path.
						
						customerLexicon.setPathPrefix(pathPrefix);
						
						Properties props = scc.properties;
						// Set any additional properties then pass to underlying spell check API
						props = setAdditionalProperties(props);
						
						rc = new SpellCheckProperties(scc.language, props, lexicons, scc.useOntology, scc.threshold, scc.maxSuggestions);
						break;
					}
				}
			}
		} catch (ConfigException ex) {
			// The error reports the application language, not the language that was asked for.
			throw new SpellCheckException("CREATE_SPELLCHECK_PROPERTIES_FAILED", new Object[] {app.getLanguage().getName()}, ex);
		}
		return rc;
	}

	/**
	 * Set any additional properties
	 * 
	 */
	private Properties setAdditionalProperties(Properties properties) {
		Log log = Execution.context().log();
		// 1) IGNORE_ALL_CAPS_WORD_OPT
		// ALL CAP words should be ignored by query spell check
		properties.setProperty("IGNORE_ALL_CAPS_WORD_OPT", "true");
		if (Execution.context().log().severity() >= 4) {
			log.event(4, "Setting Spellchecker property IGNORE_ALL_CAPS_WORDS_OPT to true");
		}
		return properties;
	}
	
	protected SpellCheckList  getSpellCheckList(Language language) throws SpellCheckException {
		SpellCheckList list = new SpellCheckList();
		try {
			FindExpression expr = FindFactory.atom(DomainAttributes.NAME, Operator.EQUALS, language.getLabel());
			Iterator ai = Execution.context().domainDataService().find("SPELLCHECK_LIST", expr);
			if (ai != null && ai.hasNext()) {
				// A copy is returned so callers cannot alter the stored domain object; with no
				// stored list an empty new one is returned.
				list = (SpellCheckList) ((DomainDataObject) ai.next()).copy();
			}
			return list;
		} catch (Exception e) {
			throw new SpellCheckException(e);
		}
	}

	protected List getUserLexicons(final Language language) throws SpellCheckException {
		List lexiconList = null;
		final String prop = "SPELLCHECK_ONTOLOGY_LEXICON";
		SpellCheckList baseSCList = null;
		SpellCheckList localeSCList = null;
		Log log = Execution.context().log();
		try {
			if (language.isBaseLanguage()) {
				baseSCList = getSpellCheckList(language);
			} else {
				Language baseLanguage = language.getBaseLanguage();
				baseSCList = getSpellCheckList(baseLanguage);
				localeSCList = getSpellCheckList(language);
			}
			StreamTextLexicon baseLexicon = null;
			// Initialize with SpellCheckLists
			if (baseSCList.getCorrectLexicon() != null) {
				if (baseSCList.isEnabled()) {
					baseLexicon = baseSCList.getCorrectLexicon();
					lexiconList = new ArrayList();
					lexiconList.add(baseLexicon);
				} else {
					if (log.severity() >= 4) {
						log.event(4, prop, "SpellCheckList for '" + baseSCList.getName() + "' is disabled -- it was ignored!");
					}
				}
			}
			if (localeSCList != null && localeSCList.getCorrectLexicon() != null) {
				if (localeSCList.isEnabled()) {
					StreamTextLexicon localeLexicon = localeSCList.getCorrectLexicon();
					if (lexiconList == null) {
						lexiconList = new ArrayList();
					}
					// make sure we have more than one
					if (baseLexicon == null) {
						baseLexicon = new StreamTextLexicon();
						lexiconList.add(baseLexicon);
					}
					lexiconList.add(localeLexicon);
				} else {
					if (log.severity() >= 4) {
						log.event(4, prop, "SpellCheckList for '" + localeSCList.getName() + "' is disabled -- it was ignored!");
					}
				}
			}
		} catch (Exception e) {
			throw new SpellCheckException(e);
		}
		return lexiconList;
	}
	
	public Lexicon buildMemLexicon(Language language, Lexicon lexicon) throws SpellCheckException {
		Log log = Execution.context().log();
		if (log.severity() >= 4) {
			log.event(4, "SPELLCHECK_TEXT_LEXICON", "Started loading additional corrections lexicon");
		}
		MemTextLexicon lexicon1 = new MemTextLexicon(language.getLexiconLanguage());
		String word = "";
		String otherWord = "";
		StringBuffer otherWordBuf = new StringBuffer();
		Set<String> wordSet = new HashSet<String>();

		EditableLexicon correctionsLexicon = (EditableLexicon) lexicon;
		Set correctWordSet = new HashSet();
		Enumeration words = correctionsLexicon.words();
		while (words.hasMoreElements()) {
			Object o =  words.nextElement();
			// wordSet is always empty here, so every word of the source lexicon is copied.
			if (! wordSet.contains(o)) {
				correctWordSet.add(o);
			}
		}
		try {
			for (Iterator i = correctWordSet.iterator(); i.hasNext();) {
				word = (String) i.next();
				int action = correctionsLexicon.findWord(word, true, otherWordBuf);
				otherWord = otherWordBuf.toString();
				// The buffer is cleared after each lookup so one replacement does not run into the
				// next.
				otherWordBuf.setLength(0);
				if (action != 0) {
					((EditableLexicon) lexicon1).addWord(word, action, otherWord);
				}
			}
		} catch (Exception e) {
			throw new SpellCheckException(e);
		}
		if (log.severity() >= 4) {
			log.event(4, "SPELLCHECK_TEXT_LEXICON", "Finished loading additional corrections lexicon");
		}
		return lexicon1;
	}
	
	public Lexicon getDictionaryLexiconForLanguage(Language language) throws SpellCheckException {
		MemTextLexicon lexicon = new MemTextLexicon(language.getLexiconLanguage());
		EditableLexicon streamBaseTextLexicon = null;
		EditableLexicon streamLocaleTextLexicon = null;
		Log log = Execution.context().log();
		if (log.severity() >= 4) {
			log.event(4, "SPELLCHECK_TEXT_LEXICON", "Started loading Dictionary spell-check lists");
		}
		List list = getUserLexicons(language);
		if (list != null && list.size() > 0) {
			// Index 0 is always the base lexicon, even an empty placeholder, so the branch below
			// can rely on it being non-null.
			streamBaseTextLexicon = (EditableLexicon) list.get(0);
			if (log.severity() == 4) {
				log.event(4, "SPELLCHECK_ONTOLOGY_LEXICON", "Started loading Dictionary spell-check list for base language " + language.getLabel());
			}

			if (list.size() > 1) {
				streamLocaleTextLexicon = (EditableLexicon) list.get(1);
				if (log.severity() == 4) {
					log.event(4, "SPELLCHECK_ONTOLOGY_LEXICON", "Started loading Dictionary spell-check list for localized language " + language.getLabel());
				}
			}
		}
		String word = "";
		String otherWord = "";
		StringBuffer otherWordBuf = new StringBuffer();
		Set<String> wordSet = new HashSet<String>();
		if(streamBaseTextLexicon != null || streamLocaleTextLexicon != null){
			Enumeration words = streamBaseTextLexicon.words();
			while (words.hasMoreElements()) {
				wordSet.add((String)words.nextElement());
			}
			if (streamLocaleTextLexicon != null) {
				Enumeration localeWords = streamLocaleTextLexicon.words();
				while (localeWords.hasMoreElements()) {
					String w = (String) localeWords.nextElement();
					if (!wordSet.contains(w)) {
						wordSet.add(w);
					}
				}
			}
			try {
				for (Iterator i = wordSet.iterator(); i.hasNext();) {
					word = (String) i.next();
					int action = 0;
					// The locale entry for a word overrides the base entry; the base is consulted
					// only when the locale has none.
					if (streamLocaleTextLexicon != null) {
						action = streamLocaleTextLexicon.findWord(word, true, otherWordBuf);
					}
					if (action == 0) {
						action = streamBaseTextLexicon.findWord(word, true, otherWordBuf);
					}
					otherWord = otherWordBuf.toString();
					otherWordBuf.setLength(0);
					if (action != 0) {
						((EditableLexicon) lexicon).addWord(word, action, otherWord);
					}
				}
			} catch (Exception e) {
				throw new SpellCheckException(e);
			}
		}
		if (log.severity() >= 4) {
			log.event(4, "SPELLCHECK_TEXT_LEXICON", "Finished loading Dictionary spell-check lists");
		}
		return lexicon;
	}
	
	/**
	 * Create a lexicon from a lexicon file
	 * <p>
	 * 
	 * @param lexiconFile
	 *            the lexicon file, compressed or text
	 * @return Lexicon
	 */
	protected Lexicon buildLexicon(File lexiconFile) throws SpellCheckException {
		String fileName = lexiconFile.getAbsolutePath();
		// try to open compressed lexicon
		InputStream is;
		Lexicon o;
		Log log = Execution.context().log();
		try {
			// CompressedLexicon.isCompressedLexicon picks the format from the file itself; the
			// stream opened for a compressed lexicon is never closed here.
			if (CompressedLexicon.isCompressedLexicon(fileName)) {
				is = new FileInputStream(fileName);
				o = new CompressedLexicon(is);
				if (log.severity() >= 4) {
					log.event(4, "SPELLCHECK_COMPRESSED_LEXICON", fileName);
				}
			} else {
				o = new FileTextLexicon(fileName);
				if (log.severity() >= 4) {
					log.event(4, "SPELLCHECK_TEXT_LEXICON", fileName);
				}
			}
		} catch (UnsupportedException ex) {
			// The underlying exception is dropped; only the file name reaches the error.
			throw new SpellCheckException("UNABLE_TO_LOAD_LEXICON", new Object[] {fileName});
		} catch (LexiconUpdateException ex) {
			throw new SpellCheckException("UNABLE_TO_LOAD_LEXICON", new Object[] {fileName});
		} catch (FileFormatException ex) {
			throw new SpellCheckException("UNABLE_TO_LOAD_LEXICON", new Object[] {fileName});
		} catch (IOException ex) {
			throw new SpellCheckException("UNABLE_TO_LOAD_LEXICON", new Object[] {fileName});
		}
		return o;
	}
	
	/**
	 * @return true if the entire string is composed of uppercase letters
	 */
	public static boolean isAllCaps(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isUpperCase(s.charAt(i)))
				return false;
		}
		return true;
	}
	
	/**
	 * @return true if the string contains no uppercase letters
	 */
	public static boolean isLowerCase(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (Character.isUpperCase(s.charAt(i)))
				return false;
		}
		return true;
	}
	
	/**
	 * @return true if the entire string is composed of digits
	 */
	public static boolean isAllDigits(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i)))
				return false;
		}
		return true;
	}
	
	/**
	 * @return true if the first letter of the string is a capital, and it is not an all uppercase string
	 */
	public static boolean isCapitalized(String s) {
		// Throws on an empty string.
		if (!Character.isUpperCase(s.charAt(0)))
			return false;
		if (isAllCaps(s))
			return false;
		return true;
	}
	
	/**
	 * @return the string, with first letter capitalized
	 */
	public static String toCapitalized(String s) {
		if (isAllDigits(s))
			return s;
		// Throws on an empty string that is not handled by isAllDigits; since an empty string is
		// all digits, it returns early instead.
		char[] chars = s.toLowerCase().toCharArray();
		chars[0] = Character.toUpperCase(chars[0]);
		return String.valueOf(chars);
	}

	/**
	 * Sets the out string to have a similar capitalization pattern as the in string. For example, if in is "WORDS"
	 * and out is "word", we will make out "WORD".
	 * <p>
	 * 
	 * @param in
	 *            the root word
	 * @param out
	 *            the word to have its capitalization set
	 */
	public static String preserveCase(String in, String out) {
		String ret = null;
		if (isAllDigits(in))
			ret = out;
		else if (in.equals(out))
			ret = out;
		else if (isAllCaps(in))
			ret = out.toUpperCase();
		else if (isCapitalized(in))
			ret = toCapitalized(out);
		else if (isLowerCase(in))
			ret = out.toLowerCase();
		else
			ret = out;
		return ret;
	}

}
