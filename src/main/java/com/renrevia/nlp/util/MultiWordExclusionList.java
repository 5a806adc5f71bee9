/*
 * Holds stemming rules in which an inflection may be a space-separated phrase, and rewrites stems
 * for token sequences. Its parser turns each "stem, tab, comma-separated inflections" line into
 * StemException rules keyed by each word of the inflection. A key with one rule holds it directly,
 * and a second rule turns the value into a set ordered longest first. fix() walks the tokens,
 * tries the rules found under each position's token, and writes the matched stem words into the
 * stems array.
 */
package com.renrevia.nlp.util;

import com.renrevia.nlp.normalizer.Normalizer;
import com.renrevia.nlp.normalizer.NormalizerException;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class MultiWordExclusionList extends ExclusionList {
    
	public MultiWordExclusionList() {
		// Passes the static phrase-aware parser to the parent, which uses it when the list text is
		// read.
		super(parser);
	}
	
	public UserDataObject copy() throws UserDataException {
        MultiWordExclusionList e = new MultiWordExclusionList();
        copy(e);
        e.list = copyList();
        e.runtime = runtime;
        e.setLanguage(this.getLanguage());
        e.setMerged(this.isMerged());
        return e;
    }
	
	/**
	 * One rule: inflData and stemData are each either a single word as a String or a phrase as a
	 * String[].
	 */
	public static final class StemException{
		Object inflData;
		Object stemData;
		StemException (Object infl, Object stem) {
			this.inflData = infl;
			this.stemData = stem;
		}
		/**
		 * Arrays are cloned, so the copy owns its own word arrays.
		 */
		public StemException copy() {
			Object inflData;
        	if(this.inflData instanceof String) inflData = (String) this.inflData;
        	else {
            	 String[] infl = (String[]) this.inflData;
            	 inflData = infl.clone();
        	}
			Object stemData;
        	if(this.stemData instanceof String) stemData = (String) this.stemData;
        	else {
            	 String[] stem = (String[]) this.stemData;
            	 stemData = stem.clone();
        	}
        	return new StemException(inflData, stemData);
		}
		public String toString(){
        	if(inflData instanceof String) return inflData + "->" + stemData;
        	else {
        		String[] infl = (String[]) inflData;
				return Arrays.asList(infl) + "->" + Arrays.asList(((String[]) stemData));
        	}
		}
		/**
		 * Only single-word rules match here, by exact case-sensitive equality; phrase rules give
		 * null.
		 */
		public String matches(String token){
        	if(inflData instanceof String){
        		if(token.equals(inflData)) return (String) stemData;
        	}
        	
			return null;		
		}

		/**
		 * A single word matches the token exactly or after lowercasing it. A phrase must fit in
		 * the tokens left from pos and match word by word the same way, e.g. ["new","york"]
		 * matches "New York" at pos 1 of "in New York".
		 */
		public boolean matches(String[] tokens, int pos){
        	if(inflData instanceof String){
            	return ((tokens[pos].equals(inflData)) 
            			?  tokens[pos].equals(inflData) 
            			: tokens[pos].toLowerCase().equals(inflData));
        	}
			else {
				String[] infl = (String[]) inflData;
				if(infl.length > (tokens.length - pos)) return false;
				for(int i = 0; i < infl.length; i++) {
					if(!(tokens[i+pos].equals(infl[i])) && !(tokens[i+pos].toLowerCase().equals(infl[i])) ) return false;
				}
				return true;
			}
		}
		
        /**
         * Returns the number of stem words written, which fix() adds to pos; it counts stem words,
         * not inflection words.
         */
        public int set(String[] stems, int pos) {
        	if(stemData instanceof String){
        		stems[pos] = (String) stemData;
    			return 1;
        	}
        	else {
	        	String[] newStems = (String[]) stemData;
	        	for(int i = 0; i < newStems.length; i++) {
	        		stems[i+pos] = newStems[i];
	        	}
	        	return newStems.length;
        	}
        }
	}
    /**
     * Puts longer phrases first, so fix() tries the longest match; rules of equal length are
     * ordered by their text, so each distinct rule is kept in a TreeSet.
     */
    private final static Comparator exclusionComparator = new Comparator() {
		private int size(Object o) {
			o = ((StemException)o).inflData;
			if(o instanceof String) return 1;
			else {
				return ((String[]) o).length;
			}
		}
		public int compare(Object a, Object b) { 
       
			int d = size(b) - size(a);
			return (d != 0) ? d : a.toString().compareTo(b.toString());
		}
  	};

  	/**
  	 * Looks the token up as given, without fix()'s lowercase fallback, so only single-word rules
  	 * yield a stem.
  	 */
  	public String getStem(String token) {
		Object o = get(token);

		if (o == null) {
			return null;
		}

		if (o instanceof StemException) {
			return ((StemException) o).matches(token);			
		}

		Set s = (Set) o;
		Iterator i = s.iterator();

		StemException e;
		String stem;
		
		while (i.hasNext()) {
			e = (StemException) i.next();
			stem = e.matches(token);
			if (stem != null) {
				return stem;
			}
		}
		return null;
	}
  	/**
  	 * At each position the token is looked up as is, then lowercased. The first matching rule,
  	 * longest phrase first within a set, writes its stems and the walk skips past them; otherwise
  	 * it moves one token on. Stems not covered by any rule keep their incoming values.
  	 */
  	public void fix(String[] tokens, String[] stems) {
		Object o;
		Iterator i;
		Set s;
		StemException e;
		int pos;
		
		for (pos = 0; pos < tokens.length; ) {			
			o = (get(tokens[pos]) != null) ? get(tokens[pos]) : get(tokens[pos].toLowerCase());
			
			if (o == null) {
				pos++;
				continue;
			}
			
			if (o instanceof StemException) {				
				if (((StemException) o).matches(tokens, pos)) 
					pos += ((StemException) o).set(stems, pos);
				else
					pos++;					
			}
			else if (o instanceof Set) {
				s = (Set) o;
				boolean found = false;				
				for (i = s.iterator(); i.hasNext();) {					
					e = (StemException) i.next();
					if (e.matches(tokens, pos)) {
						pos += e.set(stems, pos);
						found = true;
						break;
					}
				}
				if (!found)
					pos++;
			}
			else {
				pos++;
			}
		}
	}
  	
    private static final Parser parser = new Parser() {
        // Keys a phrase rule under every word of the phrase, while matches() still checks from the
        // phrase's first word.
        private void add(String[] infls, String[] stem, Map exclusionList) {
        		for (int i = 0; i < infls.length; i++) {
        			add(infls[i], infls, stem, exclusionList);
        		}
		}

		// A first rule is stored bare; a second wraps both in a TreeSet under exclusionComparator,
		// and later rules join that set.
		private void add(String firstWord, Object inflData, Object stemData, Map exclusionList) {
			Object data = exclusionList.get(firstWord);
            StemException toAdd = new StemException(inflData, stemData);
			if (data == null) {
				exclusionList.put(firstWord, toAdd);
			}
			else {
			    if(data instanceof Set) {
			    	((Set) data).add(toAdd);
			    }
			    else {
				    Set set = new TreeSet(exclusionComparator);
					
					if (data instanceof Set) {			
						set.addAll((Set) data);
					}
					else {
						set.add(data);			
					}
					set.add(toAdd);
	                exclusionList.put(firstWord, set);
	            }
			}			
		}
        
        // Each inflection is normalized when a normalizer is given, keeping the original text if
        // normalizing returns null or fails. Inflections containing a space become phrase rules,
        // with the stem split on spaces too.
        public void parse(String line, Map exclusionList, Normalizer normalizer) {
            String[] data = line.split("\t");
            String 	 stem = data[0];
            String 	 infl = data[1];
                        
            StringTokenizer tok = new StringTokenizer(infl, ",");
            
            while(tok.hasMoreTokens()) {
            	String token = tok.nextToken(); //inflection
            	if(normalizer != null) {
            	    try {
                        String norm = normalizer.normalize(token);
                        if(norm != null) token = norm;
            	    }
            	    catch(NormalizerException e) {}
            	}
            	String[] infls, stems;
				if(token.indexOf(' ') != -1){
	        		infls = token.split(" ");
        			stems = stem.split(" ");
        			add(infls, stems, exclusionList);
	        	}
	        	else {
					add(token, token, stem, exclusionList);	
	        	}
            }
        }
	};
}
