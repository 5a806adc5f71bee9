/*
 * Produces word stems and attaches them to sentences as STEM annotations. Every stem request goes
 * through stem(String, MultiWordExclusionList). That method consults the stem-exceptions list from
 * the execution context first and sends only the words the list does not cover to a shared lexer.
 * Calls to that lexer are serialized because it holds per-input state. annotate resolves the STEM
 * annotation type once per instance and then stores one stem per token. main offers a command-line
 * check of either a serialized exceptions map or a single word.
 */
package com.renrevia.nlp.morph;

import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.nlp.Annotator;
import com.renrevia.nlp.AnnotatorException;
import com.renrevia.nlp.ISentenceConstants;
import com.renrevia.nlp.LanguageAnalysisException;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceConfigException;
import com.renrevia.nlp.SentenceException;
import com.renrevia.nlp.util.Containers;
import com.renrevia.nlp.util.MultiWordExclusionList;
import com.renrevia.util.i18n.Language;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

public class StemmerImpl implements Stemmer, Annotator, ISentenceConstants, ILogConstants {

	static {
		String version = "$Id: StemmerImpl.java 49357 2013-04-18 00:33:10Z author.one@example.com $";
	}

	private JFlexMorph stemmer = null;
	private static final String jKey = "jflexClass";
	private static final String lKey = "language";
	private static final String fKey = "exclusionFile";
	
	/**
	 * -1 means the STEM annotation type is not resolved yet; setIds replaces it with the
	 * sentence's type id on first use.
	 */
	private int stemId = -1;

	private Language baseLanguage;

	@SuppressWarnings("unchecked")
	public StemmerImpl(Map value) throws StemmerException {
		super();

		stemmer = (JFlexMorph)value.get(jKey);
		this.baseLanguage = (Language)value.get(lKey);
	}
	
	/**
	 * Annotate Sentence with stems.
	 *
	 * @param sentence the Sentence to annotate
	 * @throws AnnotatorException if the annotation failed
	 */
	public void annotate(Sentence sentence) throws AnnotatorException {
		
		try
		{
			// Must run before sentence.add, which needs the resolved stemId.
			setIds(sentence);
			
			int numWords = sentence.size();
			String[] stems = new String[numWords];
			for(int i=0;i<numWords;i++)
			{
				String word = sentence.token(i);
				// A null list, returned when the lookup fails, is accepted; stem then relies on
				// the lexer alone.
				MultiWordExclusionList exclusionList = getExclusionList(sentence.language());
				String stem = stem(word, exclusionList);
				sentence.add(stemId, i, stem);
				stems[i] = stem;
			}
			
			// The stems array is only formatted for logging when the log severity is 4 or more.
			if(Execution.context().log().severity() >= 4)
			{
				Execution.context().log().event(4, "Stemmer impl results:", Arrays.toString(stems));
			}
		} catch (SentenceException se) {
			// Sentence and stemmer failures are both reported under STEM_ANNOTATOR_FAILED, with
			// the original exception kept as the cause.
			throw new AnnotatorException("STEM_ANNOTATOR_FAILED", se);
		} catch (StemmerException se) {
			throw new AnnotatorException("STEM_ANNOTATOR_FAILED", se);
		}
	}
	
	/**
	 * @return the Stemmer's name.
	 */
	public String name() {
		return "Stemmer";
	}

	private synchronized void setIds(Sentence sentence) throws AnnotatorException {
		// Cached after the first successful lookup; synchronized so that concurrent annotate calls
		// do not race on the field.
		if (stemId != -1) 
			return;
			
		
		stemId = sentence.type("STEM");
		
		if (stemId == -1) {
			throw new AnnotatorException("STEM_ANNOTATOR_MISSING_TYPES", new Object [] {"STEM"});
		}
	}

	public String[] stem(String[] x, String baseWord, Language language) throws StemmerException 
	{
		// When Containers.empty reports the array empty, the same array is returned rather than a
		// new one.
		if ( Containers.empty(x) ) return x;
		
		String[] stems = new String[x.length];
		
		// One exclusion list is fetched for the whole array rather than once per word.
		MultiWordExclusionList mwordList = getExclusionList(language);
		
		for (int i = 0; i < x.length; i++) 
		{
			String w = x[i];
			String stem = stem(w, mwordList);
			stems[i] = stem;
		}
		
		return stems;
	}
	
	private MultiWordExclusionList getExclusionList() throws StemmerException 
	{
		return getExclusionList(null);
	}
	private MultiWordExclusionList getExclusionList(Language language) throws StemmerException 
	{
		MultiWordExclusionList mwordList = null;
		try 
		{
			mwordList = Execution.context().languageanalysis().getStemExceptions(language);
		} 
		catch (SentenceConfigException e) 
		{
			// Lookup failures are logged at severity 1 and swallowed, so callers get null and
			// stemming falls back to the lexer.
			Execution.context().log().event(1, "Unable to retrieve Stem Exceptions",e);
		} 
		catch (LanguageAnalysisException e) 
		{
			Execution.context().log().event(1, "Unable to retrieve Stem Exceptions",e);
		}
		
		return mwordList;
	}

	public String stem(String x) throws StemmerException {
		MultiWordExclusionList mwordList = getExclusionList();
		return stem(x, mwordList);
	}
	
	public String stem(String value, MultiWordExclusionList mwordList) throws StemmerException{
		if ( Containers.empty(value) )
		{
			return value;
		}
		
		String key = value.toLowerCase();
		String stem = null;
		
		if (mwordList != null) {
			// The exact casing is tried before the lower-cased key, so for "Paris" an entry under
			// "Paris" wins over one under "paris".
			stem = mwordList.getStem(value);
			if (stem == null)
				stem = mwordList.getStem(key);
		}
		if (stem == null) {
			stem = regexpStem(key);
			// For example, "Dogs" with no list entry becomes the lexer's output for "dogs", or
			// "dogs" itself if that output is null or empty.
			if (stem == null || stem.length() == 0)
				stem = key;
		}
		return stem;
	}

	private synchronized String regexpStem(String local) throws StemmerException {
		String l = local;
		// The lexer keeps its input and position between yyreset and yylex, so both calls must
		// happen together under its lock.
		synchronized (stemmer) {
		try {
			StringReader r = new StringReader(l);
			stemmer.yyreset(r);
			l = stemmer.yylex();
		} catch (Exception ex) {
			// Any exception from the lexer, runtime ones included, is wrapped with the id
			// STEMMER_REGEXP_ERROR.
			throw new StemmerException("STEMMER_REGEXP_ERROR", ex);
		}		
		return l;
		}
	}

	public static void main(String[] args) throws Exception {
		// With -p, args[1] names a file holding a serialized Map, and each entry is printed as
		// value, tab, key; otherwise args[0] is stemmed with the context language's stemmer.
		if (args[0].equals("-p")) {
			// print exceptionsList info
			Map execList;
			ObjectInputStream os = new ObjectInputStream(new FileInputStream(args[1]));
			execList = (Map)os.readObject();
			Iterator i = execList.keySet().iterator();
			String w;
			while (i.hasNext()) {
				w = (String)i.next();
				System.out.println(execList.get(w) + "\t" + w);
			}
		} else {
			Language language = Execution.context().language();
			Stemmer s = Execution.context().languageanalysis().getStemmer(language);
			if (s == null) {
				throw new Exception("Failed to get stemmer with language = " + language);
			}
			String stem = s.stem(args[0]);
			System.out.println(stem);
		}
	}

}
