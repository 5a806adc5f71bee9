/*
 * Keeps annotations in a growable array whose filled slots run from 0 to _index. It also offers
 * static helpers that add or remove sentence annotations in bulk, prune overlapping spans, and
 * turn scores or document frequencies into score labels. add appends after _index and grows the
 * array once that slot falls past its end. remove and subsume leave null holes instead of
 * compacting, so anything reading the array must skip nulls.
 */
package com.renrevia.nlp.util;

import com.renrevia.dictionary.ontology.OntologyAttribute;
import com.renrevia.dictionary.ontology.OntologyEntity;
import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.data.Concept;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.match.Range;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.ISentenceConstants;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.stringtable.StringTable;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class Annotations implements ISentenceConstants, ILogConstants {
		
	private static final int       BUFFER_SIZE = 64;	
	private static final String    MAX_BUFFER_EXCEEDED = "NLP_MAX_ALLOWED_ANNOTATIONS";

	/**
	 * Growth step for add(); the sized constructor sets it to the initial size, so a buffer of 10
	 * grows by 10 slots at a time.
	 */
	private int                    _buf = BUFFER_SIZE;
	private Annotation[]           _annotations = null;
	/**
	 * Slot of the last stored entry, with -1 for empty; only add() moves it forward, and only
	 * clear() moves it back.
	 */
	private int                    _index = -1;
	
	static {
		new String("$Id: Annotations.java 42649 2012-06-18 16:26:55Z dev.one@mail.example $");
	}
		
	public Annotations() {
		_annotations = new Annotation[BUFFER_SIZE];
	}

	public Annotations(int size) {
		_annotations = new Annotation[size];
		_buf = size;
	}
	
	/**
	 * Advances _index first so the new slot is checked against the array length. With 64 slots
	 * full, the next add makes _index 64 and a 128-slot array.
	 */
	public void add(Annotation a) {			
		_index++;	
		if (!check()) {
			if (!resize()) {
				return;
			}
		}		
		_annotations[_index] = a;		
	}
	
	/**
	 * Writes at the caller's slot and leaves _index alone; growth happens only when _index already
	 * lies past the end.
	 */
	public void add(Annotation a, int index) {			
		if (!check()) {
			if (!resize(index)) {
				return;
			}
		}		
		_annotations[index] = a;		
	}
	
	public Annotation get(int index) {
		if (check()) {
			if (_index < index) {
				return null;
			}
			else {
				return _annotations[index];
			}	
		}
		else {
			return null;
		}
	}
	
	/**
	 * Only nulls the slot; _index and later entries stay where they are.
	 */
	public void remove(int index) {
		if (check()) {
			if (index > _index || index < 0) {
				return;
			}
			else {
				_annotations[index] = null;
			}
		}
		else {
			return;
		}
	}
	
	/**
	 * Resets the count only; old references stay in the array until later adds overwrite them.
	 */
	public void clear() {
		_index = -1;
	}

	public void subsume() {
		subsume(_annotations, _index);
	}

	
	public int index() {
		return _index;
	}

	private boolean resize() {
		return resize(_buf);
	}
	
	/**
	 * The new length is _index plus size, or just size when empty. A sum that wraps negative is
	 * logged under MAX_BUFFER_EXCEEDED and the array is kept. Existing entries are copied to the
	 * front of the new array.
	 */
	private boolean resize(int size) {	
		
		if (size < 0) {
			return false;
		}

		int bufsize = (_index != -1) ? _index + size : size;
				
		if ((bufsize > Integer.MAX_VALUE) ||
            (bufsize < 0)) {			
			Execution.context().log().event(1, MAX_BUFFER_EXCEEDED);
			return false;
		}
		Annotation[] newBuf = new Annotation[bufsize];
		System.arraycopy(_annotations,0,newBuf,0,_annotations.length);
		_annotations = newBuf;
		
		return true;
	}
	
	private boolean check() {
		if (_index < _annotations.length) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public static void annotate(Sentence s, int id, Range range, Object obj) throws SentenceException
	{
		s.add(id, range, obj);
	}
		
	/**
	 * Each element becomes its own annotation under the same id and span, in iteration order.
	 */
	public static void annotate(Sentence s, int id, Range range, Collection c) throws SentenceException
	{
		Object o;
		for (Iterator it = c.iterator(); it.hasNext();) {
			o = it.next();
			s.add(id, range, o);
		}
	}
	
	public static void annotate(Sentence s, int id, int[] tokens, Object obj) throws SentenceException
	{
		s.add(id, tokens, obj);
	}

	public static void annotate(Sentence s, int id, int[] tokens, Object[] array) throws SentenceException
	{
		for (int i = 0; i < array.length; i++) {
			s.add(id, tokens, array[i]);
		}

	}

		
	public static void annotate(Sentence s, int id, int[] tokens, Collection c) throws SentenceException
	{
		Object o;
		for (Iterator it = c.iterator(); it.hasNext();) {
			o = it.next();
			s.add(id, tokens, o);
		}
	}
	
	public static void annotate(Sentence s, int id, int[] tokens, List l) throws SentenceException
	{
		Object o;
		int size = l.size();
		for (int i = 0; i < size; i++) {
			o = l.get(i);
			s.add(id, tokens, o);
		}
	}
	
	/**
	 * Removes every annotation of this id and value whose span equals tokens as judged by
	 * rangeEquals; the list size is read once before the loop.
	 */
	public static void remove(Sentence s, int id, int[] tokens, Object obj) throws SentenceException
	{
		Annotation a;
		
		List c = s.get(id, obj);
				
		int size = c.size();
		for (int i = 0; i < size; i++) {
			 a = (Annotation) c.get(i);
			 if (rangeEquals(a.tokens, tokens)) {
 			 	s.remove(a);
			 }
		}
		
	}

	public static void remove(Sentence s, int id, int[] tokens, Object[] array) throws SentenceException
	{
		for (int i = 0; i < array.length; i++) {
			remove(s, id, tokens, array[i]);
		}

	}	
	
	public static void remove(Sentence s, int id, int[] tokens, Collection c) throws SentenceException
	{
		 for (Iterator it = c.iterator(); it.hasNext();) {
			 remove(s, id, tokens, it.next());
		 }
	}
	
	public static void remove(Sentence s, int id, int[] tokens, List l) throws SentenceException
	{
		int size = l.size();
		for (int i = 0; i < size; i++) {
			remove(s, id, tokens, l.get(i));
		}
	}

	/**
	 * Each surviving entry i is pitted against every later entry with an equal value and an
	 * overlapping span. If i starts earlier, or starts level and ends no earlier, j is nulled;
	 * otherwise i is nulled and the next i begins. So [1,4] against [3,6] keeps [1,4], and [2,5]
	 * against [2,7] keeps [2,7]. Values are cast to OntologyEntity.
	 */
	public static void subsume(Annotation[] annotations, int index) {
		if (index < 0) {
			return;
		}

		OntologyEntity c1, c2;
		int s1,e1,s2,e2;

		for (int i = 0; i <= index; i++) {
			if (annotations[i] == null) {
				continue;
			}
			s1 = annotations[i].tokens[0];
			e1 = annotations[i].tokens[annotations[i].tokens.length - 1];
			c1 = (OntologyEntity) annotations[i].value;

			if (i+1 > index) {
				return;
			}

			INNERLOOP: for (int j = i + 1; j <= index; j++) {
				if (annotations[j] == null) {
					continue;
				}
				c2 = (OntologyEntity) annotations[j].value;
				if (c1.equals(c2)) {
					s2 = annotations[j].tokens[0];
					e2 = annotations[j].tokens[annotations[j].tokens.length - 1];
					if (subsumeCandidate(s1, e1, s2, e2)) {
						if (!subsume(s1, e1, s2, e2)) {
							annotations[i] = null;
							break INNERLOOP;
						} else {
							annotations[j] = null;
						}
					}
				}
			}

		}
	}

	/**
	 * Same pruning as the annotation version, on start and end only, with no value comparison.
	 */
	public static void subsume(Range[] ranges, int index) {
		if (index < 0) {
			return;
		}

		int s1,e1,s2,e2;

		for (int i = 0; i <= index; i++) {
			if (ranges[i] == null) {
				continue;
			}
			s1 = ranges[i].start();
			e1 = ranges[i].end();

			if (i+1 > index) {
				return;
			}

			INNERLOOP: for (int j = i + 1; j <= index; j++) {
				if (ranges[j] == null) {
					continue;
				}
				s2 = ranges[j].start();
				e2 = ranges[j].end();
				if (subsumeCandidate(s1, e1, s2, e2)) {
					if (!subsume(s1, e1, s2, e2)) {
						ranges[i] = null;
						break INNERLOOP;
					} else {
						ranges[j] = null;
					}
				}
			}

		}
	}

	/**
	 * True when one span starts no later than the other and the other starts inside it, e.g. [2,5]
	 * with [4,9], [3,4] with [1,4] or [3,5] with [1,10].
	 */
	private static boolean subsumeCandidate(int s1, int e1, int s2, int e2) {

		if (((s1 <= s2) && (e1 >= s2)) ||
		    ((s2 <= s1) && (e2 >= s1))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True when the first span wins: it starts earlier, or starts at the same place and ends at or
	 * after the second.
	 */
	private static boolean subsume(int s1, int e1, int s2, int e2) {

		if (s1 < s2) {
			return true;
		} else if (s1 == s2) {
			if (e1 >= e2) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}		
	
	/**
	 * Returns the label for the first MAX_SCORES threshold, in array order, that the integer SCORE
	 * attribute does not exceed. A missing attribute, or a score above every threshold, gives
	 * null.
	 */
	public static String determineScore(Concept e) throws OntologyException {
		
		Integer s = (Integer) e.getAttribute(OntologyAttribute.SCORE);
		if (s != null) {
			int sc = s.intValue();
			for (int i = 0; i < MAX_SCORES.length; i++) {
				if (sc <= MAX_SCORES[i]) {
					return SCORES[i];
				}
			}
		}
		return null;		
	}

	/**
	 * Score 0 unless the lowercased token's document frequency is above zero and at most the base
	 * floor; then 1 if above the industry floor, else 2. With floors 1000 and 50, a frequency of
	 * 200 gives SCORES[1] and 30 gives SCORES[2]. Any exception is printed and gives null.
	 */
	public static String determineScore(String token) {
        try {
            ArchExecution context = ArchExecution.context();
            UnstructuredDataService UDS = context.getUDS();
            token = token.toLowerCase();
            int tokenID = context.stringtable().indexOf(token, StringTable.TableType.TOKEN);
            int DF = 0;
            if (tokenID > 0){
                DF = UDS.getDocumentFrequency(tokenID);
            }
            int score = 0;
            if((DF<=UDS.getBaseDFFloor()) && (DF>0)){
                if(DF>UDS.getIndustryDFFloor()){
                    score = 1;
                }
                else{
                    score = 2;
                }
            }
            return SCORES[score];
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Orders ranges by ascending start, and for equal starts puts the larger end first, e.g.
     * [2,8], [2,5], [3,4].
     */
    private static final Comparator comp = new Comparator() {
		public int compare (Object o1, Object o2) {
        	
			Range r1 = (Range) o1;
			Range r2 = (Range) o2;
			
			int start = r1.start() - r2.start();
			if (start != 0) {
				return start;
			}
			
			int end = r2.end() - r1.end(); // greater range should come first
			if (end != 0) {
				return end;
			}
			return 0;
		}
	};

	private static Comparator getRangeComparator()
	{
		return comp;
	}

	/**
	 * Compares the length and the two end tokens only, so {3,4,5} and {3,9,5} count as equal.
	 */
	private static boolean rangeEquals(int[] a, int[] b) 
	{
		if ((a.length == b.length) && 
				(a[0] == b[0]) &&
				(a[a.length-1] == b[b.length-1]))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
