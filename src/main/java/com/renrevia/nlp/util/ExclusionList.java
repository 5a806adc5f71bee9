package com.renrevia.nlp.util;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.nlp.normalizer.Normalizer;
import com.renrevia.nlp.normalizer.NormalizerException;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.domain.BoxedDomainDataObject;
import com.renrevia.util.i18n.Language;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * <p>Description: Initializes exclusion data into memory.</p>
 */
public class ExclusionList extends BoxedDomainDataObject {
	
    /**
     * Type names under which the exclusion lists are kept, one per word class plus stemming.
     */
    public static final String TYPE = "EXCEPTION_LIST";
    public static final String STEM_TYPE = "EXCEPTION_LIST/STEM";
    public static final String GEN_NOUN_TYPE = "EXCEPTION_LIST/GEN_NOUN";
	public static final String GEN_VERB_TYPE = "EXCEPTION_LIST/GEN_VERB";
	public static final String GEN_ADJ_TYPE = "EXCEPTION_LIST/GEN_ADJ";
	public static final String GEN_ADV_TYPE = "EXCEPTION_LIST/GEN_ADV";
	
    public static interface Parser {
        public void parse(String line, Map exclusionList, Normalizer normalizer);
        
    }
    
    // Maps inflected tokens to their stem data
    protected Map                  list; 
    /**
     * Set once setRuntimeOnly has parsed the text into list and dropped the boxed string.
     */
    protected boolean              runtime = false;
    private Normalizer                  normalizer = null;
    private boolean			loadedNormalizer = false;
    private Language                language = null;
    private boolean merged = false;
    
    private static final Key key = new Key("nlp.normalizer[]");
    private static final String keySuffix = "8859-1-renrevia";
    static {
    	new String("$Id: ExclusionList.java 48405 2013-03-13 22:55:23Z dev.two@mail.example $");
    }

    public ExclusionList () {
    	
    }
    
    public ExclusionList(Parser parser) {
    	this.parser = parser;
    }
    
    /**
     * Copies the parsed map so each copy can change its own entries.
     */
    public UserDataObject copy() throws UserDataException {
        ExclusionList e = new ExclusionList(parser);
        copy(e);
        e.list = copyList();
        e.runtime = runtime;
        e.language = language;
        e.merged = merged;
        return e;
    }

    /**
     * Returns null when nothing has been parsed; otherwise a new synchronized map.
     */
    public Map copyList() {
        Map list = Collections.synchronizedMap(new Hashtable());

        if (null == this.list)
            return null;

        list.putAll(this.list);
        for (Iterator i=this.list.keySet().iterator(); i.hasNext(); ) {
            Object key = i.next();
            Object o = this.list.get(key);
            if (o instanceof MultiWordExclusionList.StemException)
                list.put(key, ((MultiWordExclusionList.StemException)o).copy());
        }
        // putAll runs before the StemException copies, so the copies replace the original objects
        // in the result.
        return list;
    }

    /**
     * Raw text form: one line per stem, stem then a tab then comma-separated tokens.
     */
    public String getList() {
        return unbox();
    }

    public void setList(String list) {
        box(list);
    }

    public Object get(String key) {
        return (list != null ? list.get(key) : null);
    }
    
    public boolean contains(String key) {
        return (list != null ? list.containsKey(key) : false);
    }
    
    public Set keys() {
        return (list != null ? list.keySet() : null);
    }

    public Language getLanguage()
    {
    	return language;
    }

    public void setLanguage(Language language)
    {
    	this.language = language;
    }
    
	/**
	 * Build a Map of tokens to stems from the current ExclusionList text string.
	 * @return Map a Map of tokens as keys mapping to stems
	 */
	public Map createTokenMapFromList()
	{		
		Map map = new TreeMap();
		String listAsString = this.getList();
		if (listAsString == null) return null;
		// Line "run\truns,ran" yields entries runs->run and ran->run; a token listed under two
		// stems keeps the later stem.
		String[] lines = listAsString.split("\n");
		int lineCount = lines.length;

		for (int i = 0; i < lineCount; i++) {
			String line = lines[i];
			if(line.trim().length() > 0) {

				String[] data = line.split("\t");
				// lines without exactly one tab are skipped
				if(data.length == 2) {
					String[] tokens = data[1].split(",");
					for(int k = 0; k < tokens.length; k++) {
						map.put(tokens[k], data[0]);
					}
				}
			}
		} 
		return map;
	}

	/**
	 * Build a String list from a Map of tokens to stems.  The string list will be returned with
	 * entries with a single stem mapping to as many multiple tokens.  The tokens will be comma separated 
	 * and stems will be on the left hand side and tokens on the right hand side.
	 * @param map a Map of tokens as keys mapping to stems
	 * @return String a String representation of the tokens mapped to stems
	 */
	public String createStringListFromTokenMap(Map<String, String> map)
	{
        // Inverts token->stem into stem->tokens in TreeMap order, so the output is sorted by stem.
        String strList = new String();
        Map stemMap = new TreeMap();

        //convert token map into stem map
        if(map != null) {
            Iterator it = map.keySet().iterator();
            while(it.hasNext())
            {
            	String tok = (String) it.next();
                String stem = map.get(tok);
                List toks = null;
                if(stemMap.containsKey(stem))
                {
                	toks = (ArrayList) stemMap.get(stem);
                }
                else
                {
                	toks = new ArrayList();
                }
                toks.add(tok);
                stemMap.put(stem, toks);
            }
        }

        return createStringListFromStemMap(stemMap);

	}

	/**
	 * Build a String list from a Map of stems to tokens.  The string list will be returned with
	 * entries with a single stem mapping to as many multiple tokens.  The tokens will be comma separated 
	 * and stems will be on the left hand side and tokens on the right hand side.
	 * @param map a Map of stems as keys mapping to tokens
	 * @return String a String representation of the stems mapped to tokens
	 */
	public String createStringListFromStemMap(Map map)
	{
        // Each list value must be a List of strings; a stem with an empty list becomes "stem\t".
        String strList = new String();
        if(map != null) {
            Iterator it = map.keySet().iterator();
            while(it.hasNext())
            {
            	String key = (String) it.next();
            	String valueStr = new String();
            	List values = (ArrayList) map.get(key);
            	Iterator it1 = values.iterator();
            	while(it1.hasNext())
            	{
            		String temp = (String) it1.next();
            		valueStr = valueStr + temp + ",";
            	}
            	//remove the trailing ","
            	if(valueStr.endsWith(",")) valueStr = valueStr.substring(0, valueStr.length() - 1);
            	strList = strList + key + "\t" + valueStr + "\n";
            }
        }

        return strList;

	}
	
	/**
	 * This method merges the ExclusionList that is passed in, underneath the current ExclusionList.
	 *
	 * Entries in this list will overwrite the list that is passed in.
	 *
	 * @param listOverwritten a ExclusionList that will be overwritten by this ExclusionList
	 */
	public void mergeUnder(ExclusionList listOverwritten)
	{
		if (listOverwritten == null) return;
		
		Map listMap = listOverwritten.createTokenMapFromList();		
		if (listMap == null) listMap = new TreeMap();
		
		String listStr = this.getList();
		if (listStr != null) {
			String[] lines = listStr.split("\n");
			int lineCount = lines.length;

			for (int i = 0; i < lineCount; i++) {
				String line = lines[i];
				if(line.trim().length() > 0) {

					String[] data = line.split("\t");
					// lines without exactly one tab are skipped
					if(data.length == 2) {
						String[] tokens = data[1].split(",");
						for(int k = 0; k < tokens.length; k++) {
							listMap.put(tokens[k], data[0]);
						}
					}
				}
			} 
		}
		this.setList(createStringListFromTokenMap(listMap));			
		
		this.setMerged(true);

	}
	
	public void setMerged(boolean merged)
	{
		this.merged = merged;
	}
	
	public boolean isMerged()
	{
		return merged;
	}

	/**
	 * Runs only once: after parsing, the text is cleared, so getList() then returns null.
	 */
	public void setRuntimeOnly(Language language) throws ExcListException {
        if (!this.runtime) {
        this.language = language;
            this.readExclusionList();
            this.box(null);
            this.runtime = true;
        }
    }
    
    /**
     * Default line parser; a line with no tab makes nextToken throw NoSuchElementException, which
     * is not caught.
     */
    private Parser parser = new Parser() {
        public void parse(String line, Map exclusionList, Normalizer normalizer) {
            StringTokenizer tok = new StringTokenizer(line, "\t");
            String stem = tok.nextToken();
            String infl = tok.nextToken();
            StringTokenizer tokens = new StringTokenizer(infl, ",");
            while(tokens.hasMoreTokens()) {
            	String token = tokens.nextToken(); //inflection
            	if(normalizer != null) {
            	    try {
                        String norm = normalizer.normalize(token);
                        if(norm != null) token = norm;
            	    }
            	    catch(NormalizerException e) {}
            	}
                exclusionList.put(token, stem);
            }
        }
    };

    private ExclusionList.Parser getParser() {
        return this.parser;
    }
    /**
     * A new map is built on each call, and lines are trimmed before parsing, so blank lines reach
     * the parser.
     */
    private void readExclusionList() throws ExcListException {                      
        this.list = Collections.synchronizedMap(new Hashtable());
        String stringValue = this.getList();
        if (stringValue != null) {
            BufferedReader reader = null;
            try {
                Parser p = this.getParser();
                reader = new BufferedReader(new StringReader(stringValue));
                String line = null;            
                while((line = reader.readLine()) != null) {
                    p.parse(line.trim(), this.list, this.getNormalizer());
                }            
            } catch (FileNotFoundException e) {
                throw new ExcListException ("EXCEPTION_FILE_NOT_FOUND", e); 
            } catch (IOException e) {
                throw new ExcListException ("EXCEPTION_FILE_ERROR", e);
            } finally {
                if (reader != null)
                    try {reader.close();} catch (IOException e) {}
            }
        }
    }
    
    /**
     * Loaded lazily on first use; a null result is cached as well, so the config is read only
     * once.
     */
    private Normalizer getNormalizer() throws ExcListException {
    	if (!loadedNormalizer) {
	        try {
	            this.normalizer = (Normalizer)Execution.context().config().get(key, keySuffix);
	        } catch (ConfigException sce) {
	            throw new ExcListException("EXCLUSIONLIST_UNABLE_TO_GET_NORMALIZER", sce);	        	
	        }
	        loadedNormalizer = true;
    	}
        return this.normalizer;
    }    
}
