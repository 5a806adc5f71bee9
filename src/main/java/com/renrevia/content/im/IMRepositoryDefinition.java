/*
 * Holds one repository's definition: locale id to language mappings, channel, discussion board and
 * discussion forum definitions keyed by reference key, and a per-type table of objects. Each
 * object is stored as a five-slot String array (reference key, display value, full key path,
 * display path, type), and its two path slots are filled lazily by getObjectInfo, which walks
 * dot-separated IDs up to their parents and caches the joined result. The top-level queries
 * resolve every object of a type, then keep those whose full key path has no unescaped dot.
 * parseRepositoryDefinition builds a definition through the XML processor and then calls validate,
 * which resolves every object and throws if any object is unresolved or addObject flagged an error
 * earlier. The object table also serves as the lock around reads and writes of itself.
 */
package com.renrevia.content.im;

import com.renrevia.content.CrawlerException;
import com.renrevia.infra.Execution;
import com.renrevia.log.Log;
import com.renrevia.navigate.Facet;
import com.renrevia.navigate.NavigationException;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.xml.NodeBuilder;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Represents the definition of a repository.
 */
public class IMRepositoryDefinition implements Serializable {
    private static final long serialVersionUID = 8100L;
    protected String refKey;
    protected String displayValue;
    /**
     * Locale id string to Language, filled by addLocaleMapping; a later mapping for the same id
     * replaces the earlier one.
     */
    protected Map localeId2LanguageMap;
    protected Map refKey2ChannelDefinitionMap;
    protected Map refKey2DiscussionBoardDefinitionMap;
    protected Map refKey2DiscussionForumDefinitionMap;
    /**
     * Object type to a LinkedHashMap of object id to its five-slot info array. The TreeMap keeps
     * types in sorted order, and the LinkedHashMap keeps IDs in the order they were added.
     */
    protected Map objectId2InfoMap;
    /**
     * Stays true once set by addObject or validate, and validate throws at its end whenever it is
     * set.
     */
    protected boolean inError = false;
    protected Language defaultLocale = null;
    /**
     * Finds a dot preceded by any character other than a backslash, so "INSTRUMENTS.BASS" counts
     * as nested while "A\.B" does not; a dot at the very start has no preceding character and is
     * not matched.
     */
    Pattern findSeparator = Pattern.compile("[^\\\\]\\.");

    static {
     new String("$Id: IMRepositoryDefinition.java 60671 2014-05-02 07:01:35Z jdoe@mail.example $");
    }
    
    /**
     * Only the two strings are set here; the default locale stays null until setDefaultLocale is
     * called.
     */
    public IMRepositoryDefinition(String refKey, String displayValue) {
        this.refKey       = refKey;
        this.displayValue = displayValue;
        localeId2LanguageMap = new HashMap();
        refKey2ChannelDefinitionMap = new HashMap();
        refKey2DiscussionBoardDefinitionMap = new HashMap();
        refKey2DiscussionForumDefinitionMap = new HashMap();
        objectId2InfoMap = new TreeMap();
    }

    
    public void addLocaleMapping(String localeId, Language language) {
        localeId2LanguageMap.put(localeId, language);
    }
    
    /**
     * Returns null for a locale id that was never mapped.
     */
    public Language getLanguage(String localeId) {
        return (Language) localeId2LanguageMap.get(localeId);
    }

    public Language getDefaultLocale() {
		return defaultLocale;
	}

    public void setDefaultLocale(Language locale) {
		defaultLocale = locale;
	}

    /**
     * The key is taken from the argument, not read from the definition, and a second call with the
     * same key replaces the first definition.
     */
    public void addChannelDefinition(String refKey, IMChannelDefinition channelDefinition) {
        refKey2ChannelDefinitionMap.put(refKey, channelDefinition);
    }

    public IMChannelDefinition getChannelDefinition(String refKey) {
        return (IMChannelDefinition) refKey2ChannelDefinitionMap.get(refKey);
    }

    /**
     * Returns the map's live key view, so channels added later show up in it; its order is
     * unspecified.
     */
    public Collection getChannelRefKeys() {
        return refKey2ChannelDefinitionMap.keySet();
    }

    public Collection getDiscussionBoardRefKeys() {
        return refKey2DiscussionBoardDefinitionMap.keySet();
    }
    
    public void addDiscussionBoardDefinition(String refKey, IMDiscussionBoardDefinition boardDefinition) {
        refKey2DiscussionBoardDefinitionMap.put(refKey, boardDefinition);
    }

    public IMDiscussionBoardDefinition getDiscussionBoardDefinition(String refKey) {
        return (IMDiscussionBoardDefinition) refKey2DiscussionBoardDefinitionMap.get(refKey);
    }
    
    public void addDiscussionForumDefinition(String refKey, IMDiscussionForumDefinition forumDefinition) {
        refKey2DiscussionForumDefinitionMap.put(refKey, forumDefinition);
    }

    public IMDiscussionForumDefinition getDiscussionForumDefinition(String refKey) {
        return (IMDiscussionForumDefinition) refKey2DiscussionForumDefinitionMap.get(refKey);
    }

    public String getDisplayValue() {
        return displayValue;
    }
    
    public String getRefKey() {
        return refKey;
    }
    
    /**
     * Add the object information to the repository.
     * 
     * @param objectId The ID for the object to be added
     * @param referenceKey <b>Required</b> The unique key for the object to be added
     * @param displayValue <b>Required</b> The display string for the object
     * @param objectType The object type
     * @return object information
     */
    public Object addObject(String objectId, String referenceKey, String displayValue, String objectType) throws CrawlerException {
    	// A null reference key is logged and flagged, but the object is still stored below, so
    	// validate will report it again when its path cannot be built.
    	if (referenceKey == null) {
    		inError = true;
    		IMLogEvents.recordImObjectNullReferenceKey(refKey, objectType,objectId);
    	}
    	
    	String[] rc;
        synchronized (objectId2InfoMap) {
            Map temp = (Map) objectId2InfoMap.get(objectType);
            if (temp == null) {
                temp = new LinkedHashMap();
                objectId2InfoMap.put(objectType, temp);
            }
            // Slots 2 and 3 (full key path and display path) start null and are filled on first
            // lookup by getObjectInfo.
            rc = new String[] {referenceKey, displayValue, null, null, objectType};
            // The first definition of an ID is kept. A repeat with the same reference key is
            // ignored quietly; a repeat with a different key, e.g. "103" as INSTRUMENTS then as
            // TOOLS, is logged and flags the repository while INSTRUMENTS stays stored.
            if (!temp.containsKey(objectId)) {
                temp.put(objectId, rc);
            }
            else {
            	String[] existingObjectInfo = (String[])temp.get(objectId);
            	if (!existingObjectInfo[0].equals(rc[0])) {
            		IMLogEvents.recordImObjectRedefinition(refKey,objectType,objectId,existingObjectInfo[0],rc[0]);
            		inError = true;
            	}
            }
        }
        // This is the newly built array, which is not the stored one when the ID was already
        // present.
        return rc;
    }
    
    /**
     * Returns the object information, filling in its full reference key path
     * and display path from its parent objects (IDs separated by ".").
     */
    public String[] getObjectInfo(String objectId, String objectType) {
        String[] rc = null;
        boolean facetDotCompatibleWith812 = false;
        
        // The lock covers only the lookup; path filling below writes into the stored array itself,
        // so later calls see the cached paths.
        synchronized (objectId2InfoMap) {
            Map temp = (Map) objectId2InfoMap.get(objectType);
            if (temp != null) {
                rc = (String[]) temp.get(objectId);
            }
        }
        
        try {
        	// The flag is read on every call; if the navigation parameters cannot be read, the
        	// event is logged and the flag stays false, so display names are encoded.
        	facetDotCompatibleWith812 = Execution.context().navigation().getParameters().isFacetDotCompatibleWith812();
		} catch(NavigationException e) {
			Execution.context().log().event(1, "FacetDotCompatibleWith812_NOT_FOUND",e);
		}
		
        // A null full key path marks an object not yet resolved; once filled, the stored array is
        // returned as it is with no recursion.
        if ((rc != null) && (rc[2] == null)) {
        	String parentId = objectId;
        	// The parent ID is everything before the last dot, so "103.003" resolves "103" first
        	// by recursion, which caches the parent's paths as well.
        	int idx = parentId.lastIndexOf(".");
        	if (idx >= 0) {
        		parentId = parentId.substring(0,idx);
        		String [] tmp = getObjectInfo(parentId,objectType);
        		// If the parent ID is not defined for this type, both path slots stay null and
        		// validate later reports the object as missing.
        		if (tmp != null) {
        			// With "103" resolved to INSTRUMENTS, "103.003" gets the full key path
        			// "INSTRUMENTS.BASS", and its display path is the parent's display path plus
        			// "." plus its own name.
        			rc[2] = tmp[2] + "." + rc[0];
        			// When the flag is set, display names are joined raw; otherwise each name is
        			// passed through Facet.encodeName before it is joined with ".".
        			if(facetDotCompatibleWith812) {
        				rc[3] = tmp[3] + "." + rc[1];
        			} else {
        				rc[3] = tmp[3] + "." + Facet.encodeName(rc[1]);
        			}
        		}
        	}
        	else {
        		// An ID with no dot is a root object, so its paths are just its own key and
        		// display value.
        		rc[2] = rc[0];
        		if(facetDotCompatibleWith812) {
        			rc[3] = rc[1];
        		} else {
        			rc[3] = Facet.encodeName(rc[1]);
        		}
        	}
        }
        
        return rc;
    }
    
    public Collection getObjectTypes() {
    	return objectId2InfoMap.keySet();
    }
    
    /**
     * Gathers the top-level objects of every type in sorted type order; the nested call takes the
     * same lock again, which Java monitors allow.
     */
    public List getTopLevelObjects() {
    	ArrayList rc = new ArrayList();
    	
        synchronized (objectId2InfoMap) {
            Iterator it = objectId2InfoMap.keySet().iterator();
            while (it.hasNext()) {
            	String objectType = (String) it.next();
            	rc.addAll(getTopLevelObjects(objectType));
            }
        }
    	return rc;
    }
    
    public List getTopLevelObjects(String objectType) {
    	ArrayList rc = new ArrayList();
        synchronized (objectId2InfoMap) {
            Map temp = (Map) objectId2InfoMap.get(objectType);
            if (temp != null) {
            	Iterator it = temp.keySet().iterator();
            	while (it.hasNext()) {
            		String id = (String) it.next();
            		String[] tmp = getObjectInfo(id, objectType);
            		if ((tmp != null) && (tmp[2] != null)) {
            			// "INSTRUMENTS" is kept as top level, while "INSTRUMENTS.BASS" is skipped
            			// because its path has an unescaped dot.
            			boolean isSub = findSeparator.matcher(tmp[2]).find();
            			if (!isSub) {
            				rc.add(tmp);
            			}
            		}
            		else {
            			// An unresolved object is logged and left out rather than causing a
            			// failure.
            			Execution.context().log().event(1,"unresolved object "+id+" of type "+objectType);
            		}
            	}
            }
        }
    	return rc;
    }
    
    /**
     * Applies the same filter as getTopLevelObjects but keys the results by object id in a
     * HashMap, so insertion order is lost.
     */
    public Map getTopLevelObjectsMap(String objectType) {
    	Map rc = new HashMap();
        synchronized (objectId2InfoMap) {
            Map temp = (Map) objectId2InfoMap.get(objectType);
            if (temp != null) {
            	Iterator it = temp.keySet().iterator();
            	while (it.hasNext()) {
            		String id = (String) it.next();
            		String[] tmp = getObjectInfo(id, objectType);
            		if ((tmp != null) && (tmp[2] != null)) {
            			boolean isSub = findSeparator.matcher(tmp[2]).find();
            			if (!isSub) {
            				rc.put(id, tmp);
            			}
            		}
            		else {
            			Execution.context().log().event(1,"unresolved object "+id+" of type "+objectType);
            		}
            	}
            }
        }
    	return rc;
    }
    
    /**
     * Returns every object of the type in insertion order with no top-level filter; an unresolved
     * object still appears, with null paths.
     */
    public List getObjects(String objectType) {
    	ArrayList rc = new ArrayList();
        synchronized (objectId2InfoMap) {
            Map temp = (Map) objectId2InfoMap.get(objectType);
            if (temp != null) {
            	Iterator it = temp.keySet().iterator();
            	while (it.hasNext()) {
            		String id = (String) it.next();
            		rc.add(getObjectInfo(id, objectType));
            	}
            }
        }
    	return rc;
    }
    
    public Map getObjectsMap(String objectType) {
    	Map rc = new HashMap();
        synchronized (objectId2InfoMap) {
            Map temp = (Map) objectId2InfoMap.get(objectType);
            if (temp != null) {
            	Iterator it = temp.keySet().iterator();
            	while (it.hasNext()) {
            		String id = (String) it.next();
            		rc.put(id, getObjectInfo(id, objectType));
            	}
            }
        }
    	return rc;
    }
    
    /**
     * Resolves every object of every type, which also fills and caches all path slots, and flags
     * any object whose full key path cannot be built.
     */
    protected void validate() throws CrawlerException {
        synchronized (objectId2InfoMap) {
            Iterator it = objectId2InfoMap.keySet().iterator();
            while (it.hasNext()) {
            	String objectType = (String) it.next();
                Map infoById = (Map) objectId2InfoMap.get(objectType);
	            if (infoById != null) {
	            	Iterator it2 = infoById.keySet().iterator();
	            	while (it2.hasNext()) {
	            		String id = (String) it2.next();
	            		String[] objectInfo = getObjectInfo(id, objectType);
	            		if ((objectInfo == null) || (objectInfo[2] == null)) {
	            			IMLogEvents.recordImMissingObjectDefinition(refKey, objectType, id);
	            			inError = true;
	            		}
	            	}
	            }
            }
        }
        // Throws for errors found in the loop above and also for those flagged earlier by
        // addObject.
        if (inError) {
        	throw IMLogEvents.recordImBadRepositoryDefinition(refKey);
        }

    }
    
    /**
     * Nothing is logged, including child definitions, unless the log accepts this severity.
     */
    public void log(int severity) {
        Log log = Execution.context().log();
        if (log.shouldLog(severity)) {
            log.event(severity, "IM_REPOSITORY_DEFINITION", refKey, displayValue);
            
            String[] channelRefKeys = (String[]) refKey2ChannelDefinitionMap.keySet().toArray(new String[0]);
            // Sorting the keys gives a stable log order, since the HashMap key order is
            // unspecified.
            Arrays.sort(channelRefKeys);
            for (int i = 0; i < channelRefKeys.length; i++) {
                ((IMChannelDefinition) refKey2ChannelDefinitionMap.get(channelRefKeys[i])).log(severity);
            }

            String[] boardRefKeys = (String[]) refKey2DiscussionBoardDefinitionMap.keySet().toArray(new String[0]);
            Arrays.sort(boardRefKeys);
            for (int i = 0; i < boardRefKeys.length; i++) {
                ((IMDiscussionBoardDefinition) refKey2DiscussionBoardDefinitionMap.get(boardRefKeys[i])).log(severity);
            }
            
        }
        
    }
    
    
    /**
     * Prints to standard output; the path slots are printed as stored, so they show null for
     * objects never resolved by getObjectInfo or validate.
     */
    protected void dump() {
        System.out.println("Repository (" + refKey + ") " + displayValue);
        
        String[] channelRefKeys = (String[]) refKey2ChannelDefinitionMap.keySet().toArray(new String[0]);
        Arrays.sort(channelRefKeys);
        for (int i = 0; i < channelRefKeys.length; i++) {
            ((IMChannelDefinition) refKey2ChannelDefinitionMap.get(channelRefKeys[i])).dump();
        }

        String[] boardRefKeys = (String[]) refKey2DiscussionBoardDefinitionMap.keySet().toArray(new String[0]);
        Arrays.sort(boardRefKeys);
        for (int i = 0; i < boardRefKeys.length; i++) {
            ((IMDiscussionBoardDefinition) refKey2DiscussionBoardDefinitionMap.get(boardRefKeys[i])).dump();
        }
        
        System.out.println("Objects:");
        Iterator it = objectId2InfoMap.keySet().iterator();
        while (it.hasNext()) {
        	String objectType = (String) it.next();
        	System.out.println("    type = " + objectType);

            Map temp = (Map) objectId2InfoMap.get(objectType);
            if (temp != null) {
		        String[] objectIds = (String[]) temp.keySet().toArray(new String[0]);
		        // Sorting the IDs lists children directly after their parent, e.g. "103",
		        // "103.001", "103.002", "103.003".
		        Arrays.sort(objectIds);
		        for (int i = 0; i < objectIds.length; i++) {
		        	String tmp = objectIds[i];
		        	String[] info = (String[]) temp.get(tmp);
		        	System.out.println("        idt: " + tmp + " -> " + info[0] + ", " + info[1] + ", " + info[2] + ", " + info[3]);
		        }
            }
        }
    }
    
    /**
     * Prints each element as "index: value", or the single word null when the array itself is
     * null.
     */
    protected static void printArray(String[] args) {
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                System.out.println("" + i + ": " + args[i]);
            }
        } else {
            System.out.println("null");
        }
    }
    
    /**
     * Builds a sample definition in memory with two channels, nine locale mappings and a small
     * object tree; it does not call validate, so object paths remain unresolved until they are
     * looked up.
     */
    public static IMRepositoryDefinition testDefinition2() throws Exception {
        IMRepositoryDefinition repDef = new IMRepositoryDefinition("MYSITE", "My Repository");
        
        IMChannelDefinition channelDef = new IMChannelDefinition(repDef, "NEWSALL", "News Channel", Language.EN_US());
        channelDef.addField("//NEWSALL/FILE", "Attachment", false, true, true, IMFieldType.ATTACHMENT);
        channelDef.addField("//NEWSALL/BODY", "Body", false, true, true, IMFieldType.TEXT_AREA);
        channelDef.addField("//NEWSALL/TITLE", "Title", true, true, true, IMFieldType.TEXT_FIELD);
        channelDef.addField("//NEWSALL/IGNORE", "Ignored Field", false, false, false, IMFieldType.TEXT_FIELD);
        channelDef.addField("//NEWSALL/RICHTEXT", "Rich Text", false, true, true, IMFieldType.RICH_TEXT_AREA);
        repDef.addChannelDefinition(channelDef.getRefKey(), channelDef);
        
        repDef.addLocaleMapping("1033", Language.EN_US());
        repDef.addLocaleMapping("2057", Language.EN_GB());
        repDef.addLocaleMapping("1031", Language.DE_DE());
        repDef.addLocaleMapping("1036", Language.FR_FR());
        repDef.addLocaleMapping("1034", Language.ES_ES());
        repDef.addLocaleMapping("1041", Language.JA_JP());
        repDef.addLocaleMapping("1040", Language.IT_IT());
        repDef.addLocaleMapping("2052", Language.ZH_CN());
        repDef.addLocaleMapping("1042", Language.KO_KR());
        
        // Objects are added in no particular order, and "103.003" becomes a child of "103" only
        // when it is looked up.
        repDef.addObject("103", "INSTRUMENTS", "Instruments", "CATEGORY");
        repDef.addObject("103.003", "BASS", "Bass Guitars", "CATEGORY");
        repDef.addObject("103.002", "DRUMS", "Drums", "CATEGORY");
        repDef.addObject("103.001", "GUITARS", "Guitars", "CATEGORY");
        repDef.addObject("018", "PEOPLE", "People", "CATEGORY");
        repDef.addObject("018.001", "ARTISTS", "Artists", "CATEGORY");
        repDef.addObject("018.002", "PROMOTERS", "Promoters", "CATEGORY");
        repDef.addObject("193", "EXECUTIVE", "Executive", "USERS");
        repDef.addObject("192", "MANAGEMENT", "Management", "USERS");
        repDef.addObject("191", "ALL", "All", "USERS");
        
        channelDef = new IMChannelDefinition(repDef, "FAQS", "Frequently Asked Questions", Language.EN_US());
        channelDef.addField("//FAQS/QUESTION", "Question", true, true, false, IMFieldType.TEXT_FIELD);
        channelDef.addField("//FAQS/ANSWER", "Answer", false, true, false, IMFieldType.RICH_TEXT_AREA);
        channelDef.addField("//FAQS/INTERNAL_ANSWER", "Internal Answer", false, true, false, IMFieldType.RICH_TEXT_AREA);
        channelDef.addField("//FAQS/DOCS", "Related Documents", false, false, false, IMFieldType.NODE);
        channelDef.addField("//FAQS/DOCS/FILE", "Attachment", false, true, false, IMFieldType.ATTACHMENT);
        channelDef.addField("//FAQS/DOCS/DESCRIPTION", "Description", false, true, false, IMFieldType.TEXT_FIELD);
        channelDef.addField("//FAQS/REVIEW_DATE", "Review Date", false, true, false, IMFieldType.DATETIME);
        channelDef.addField("//FAQS/META_AUDIENCE", "Audience", false, true, false, IMFieldType.LIST);
        channelDef.addField("//FAQS/QUICKLINK", "Quick Link", false, true, false, IMFieldType.BOOLEAN);
        repDef.addChannelDefinition(channelDef.getRefKey(), channelDef);

        return repDef;
    }
    
    /**
     * Takes the XML file path as the first argument, reads it as UTF-8, parses and validates it,
     * dumps it, and then prints the type and full key path of each top-level object.
     */
    public static void main(String[] args) throws Exception {
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(args[0]), "UTF-8"));
        IMRepositoryDefinition def = parseRepositoryDefinition(br, Language.EN_US());
        def.dump();
        List l = def.getTopLevelObjects();
        for (int i = 0 ; i < l.size(); i++) {
        	String[] tmp = (String[]) l.get(i);
        	System.out.println(tmp[4] + ": " + tmp[2]);
        }
    }
    
    /**
     * Reads a fixed file path; any failure is printed and null is returned, and validate is not
     * called on the result.
     */
    public static IMRepositoryDefinition testDefinition() {
    	IMRepositoryDefinition rc = null;
        
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("/work/content/im/repositoryInfo.xml"), "UTF-8"));
            IMRepositoryXMLProcessor xmlProcessor = new IMRepositoryXMLProcessor(Language.EN_US());        
            NodeBuilder nb = new NodeBuilder(xmlProcessor);
            nb.process(br);
            rc = xmlProcessor.reposDef;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return rc;
    }
    
    /**
     * Any exception from XML processing is wrapped in a CrawlerException with the key
     * UNABLE_TO_PARSE_REPOSITORY_DEFINITION.
     */
    public static IMRepositoryDefinition parseRepositoryDefinition(Reader r, Language language) throws CrawlerException {
    	IMRepositoryDefinition rc = null;
        
        try {
            IMRepositoryXMLProcessor xmlProcessor = new IMRepositoryXMLProcessor(language);        
            NodeBuilder nb = new NodeBuilder(xmlProcessor);
            nb.process(r);
            rc = xmlProcessor.reposDef;
        }
        catch (Exception ex) {
        	throw new CrawlerException ("UNABLE_TO_PARSE_REPOSITORY_DEFINITION", ex);
        }
        
    	// Validation runs only after a successful parse, so a returned definition has every object
    	// path resolved, and an invalid one raises CrawlerException instead.
    	rc.validate();
        return rc;
    }

}
