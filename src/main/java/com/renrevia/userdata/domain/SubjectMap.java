package com.renrevia.userdata.domain;

import com.renrevia.content.CollectionDomainListHelper;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.log.Log;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.find.FindExpression;
import com.renrevia.userdata.find.FindFactory;
import com.renrevia.userdata.find.Operator;
import com.renrevia.util.i18n.Language;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 
 * A SubjectMap provides a mapping (forwarding) from a subject area
 * to a concrete Domain List, per language.
 * 
 *
 */
public class SubjectMap
		extends XMLDomainDataObject
		implements ILogConstants
{

	/**
	 * TYPE for SubjectMap.
	 */
	public static final String TYPE = "SUBJECT_MAP";
	
	/**
	 * Attributes of SubjectMap.
	 */
	public static final String DOMAINLIST_MAP = "DomainList";
	public static final String DEFAULT = "default";
	
	/**
	 * Creates a SubjectMap.
	 * 
	 */
	public SubjectMap()
	{
		super(null, TYPE, null);

	}
	
	/**
	 * Creates a copy of this SubjectMap.
	 * @return the copy
	 */
	public UserDataObject copy() {
		
		// copy carries over only the base attributes and values. The map stored under
		// DOMAINLIST_MAP is included only as far as super.copy copies it.
		SubjectMap map = new SubjectMap();
		super.copy(map);

		return map;
	}
	
	
	public void save() throws UserDataException{
    	super.save();
    	// The shared domain-list map is reloaded only after the save or remove succeeds. If either
    	// call throws, the reload is skipped.
    	CollectionDomainListHelper.reloadAllDomainListMap();    	
    }   
	
	public void remove() throws UserDataException{
		super.remove();
		CollectionDomainListHelper.reloadAllDomainListMap();
	}
	
	/**
	 * Gets the map of language name (or "default") to DomainList UUID.
	 * 
	 * @return Map of language name to DomainList UUID.
	 */
	public Map getMap()
	{
		return (Map) getValue(DOMAINLIST_MAP);
	}

	/**
	 * Sets the map of language name (or "default") to DomainList UUID.
	 * 
	 * @param pMap
	 * 		Map of language name to DomainList UUID.
	 */
	public void setMap(Map pMap)
	{
		setValue(DOMAINLIST_MAP, pMap);
	}
	
	/**
	 * Gets the default DomainList of the SubjectMap.
	 * 
	 * @return DomainList
	 */
	public DomainList getDefaultDomainList()
		throws UserDataException
	{
		Map domainListMap = (Map) getValue(DOMAINLIST_MAP);
		
		if(domainListMap == null){
			return null;
		}
		// A map with no "default" entry yields a null uuid, and loadDomainList then returns null.
		String uuid = (String)domainListMap.get(DEFAULT);
		return loadDomainList(uuid);
	}
	
	/**
	 * Gets a DomainList for given language.
	 * 
	 * @param lang
	 * 		  Language
	 * @return DomainList
	 */
	public DomainList getDomainList(Language lang)
		throws UserDataException
	{
		Map domainListMap = (Map) getValue(DOMAINLIST_MAP);
		
		if(domainListMap == null){
			return null;
		}
		Log log = (Log)Execution.context().log();
		String uuid = null;
		if(lang != null){
			// Lookup order is the full language name, then the base language. There is no fall
			// back to "default" when a language is given.
			uuid = (String)domainListMap.get(lang.getName());
			if ((uuid == null)) {
				uuid = (String)domainListMap.get(lang.getBase());
				// The fallback is logged only when the log severity is exactly 4.
				if(log.severity() == 4 && uuid != null){
					log.event(4, "Domain list by subject map not defined for " + lang.getName());
					log.event(4, "Domain list by subject map defaults to " + lang.getBase());
				}
			}	
		} else {
			uuid = (String)domainListMap.get(DEFAULT);
			if(log.severity() == 4){
				log.event(4, "Domain list by subject map defaults to " + DEFAULT);
			}
		}
		return loadDomainList(uuid);
	}
	
	/**
	 * Gets DomainList UUID for given language.
	 * 
	 * @param lang
	 * 		  Language.
	 * @return Domain list UUID, or null if not found.
	 */
	public String getDomainListUuid(Language lang)
		throws UserDataException
	{
		String uuid = null;
		Map domainListMap = (Map) getValue(DOMAINLIST_MAP);
		if(domainListMap != null){
			if(lang!= null){
				// Unlike getDomainList, this looks up only the exact language name and does not
				// fall back to the base language.
				uuid = (String)domainListMap.get(lang.getName());
			}
			else{
				uuid = (String)domainListMap.get(DEFAULT);
			}
		}
		return uuid;
	}
	
	/**
	 * Loads the given DomainList.
	 * 
	 * @return DomainList
	 */
	public static DomainList loadDomainList(String uuid)
			throws UserDataException
	{
			if(uuid == null){
				return null;
			}
			DomainList d = null;
			FindExpression expr = FindFactory.atom(DomainAttributes.ID, Operator.EQUALS, uuid);
			// If several lists match, the last one is returned. Each result is a copy. If nothing
			// matches, the method throws rather than returning null.
			Iterator ai = Execution.context().domainDataService().find("DOMAIN_LIST", expr);
			if (ai != null)
		   	{
				while(ai.hasNext())
					d = (DomainList)((DomainDataObject)ai.next()).copy();	
			}
			if(d == null)
				throw new UserDataException("Unable to load domainlist for uuid = "+uuid);
		    return d;
	}
	
	/**
	 * Sets default DomainList
	 * @param d
	 * 		  DomainList
	 */
	public void setDefaultDomainList(DomainList d)
	{
		Map domainListMap = (Map) getValue(DOMAINLIST_MAP);
		if (domainListMap == null) {
			domainListMap = new HashMap();
			setValue(DOMAINLIST_MAP, domainListMap);
		}
		// Entries hold the list's uuid, not the list itself. d must be non-null.
		domainListMap.put(DEFAULT, d.getUuid());
	}
	
	/**
	 * Sets DomainList for given language.
	 * 
	 * @param d
	 * 		  DomainList 
	 * @param lang
	 * 		  Language
	 */
	public void setDomainList(Language lang, DomainList d)
	{
		Map domainListMap = (Map) getValue(DOMAINLIST_MAP);
		if (domainListMap == null) {
			domainListMap = new HashMap();
			setValue(DOMAINLIST_MAP, domainListMap);
		}
		if(lang != null){
			domainListMap.put(lang.getName(), d.getUuid());
		}
		else{
			domainListMap.put(DEFAULT, d.getUuid());
		}
	}
	
	/**
	 * Removes the DomainList for the given language.
	 * 
	 * @param lang
	 * 		  Language
	 */
	public void removeDomainList(Language lang)
	{
		Map domainListMap = (Map) getValue(DOMAINLIST_MAP);
		if (domainListMap != null) {
			// lang must be non-null. The "default" entry cannot be removed through this method.
			domainListMap.remove(lang.getName());
		}
	}

}
