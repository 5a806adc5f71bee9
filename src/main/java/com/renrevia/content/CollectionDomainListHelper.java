package com.renrevia.content;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.nlp.LanguageAnalysisService;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.domain.DomainAttributes;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.domain.DomainList;
import com.renrevia.userdata.domain.SubjectMap;
import com.renrevia.userdata.find.FindExpression;
import com.renrevia.userdata.find.FindFactory;
import com.renrevia.userdata.find.Operator;
import com.renrevia.util.i18n.Language;

import gnu.trove.THashMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Help determine the domainList based on the given language and subject.
 *
 */


public class CollectionDomainListHelper {

	public static final String DEFAULT_SUBJECT_KEY = "serviceConfiguration[default].dictionary.default-subjectmap";

	private static String defaultSubject = null;

	private static Map sAllDomainListMap = Collections
			.synchronizedMap(new THashMap());

	/****************************************************************************
	 * Get the complete list of domainList names that are specified by subject
	 * maps. The keys of the map contain the directory paths in ontologyDir. The
	 * values of the map contain the domainList names.
	 *******************************************************************************/
	public static Map getAllDomainListMap() {
		// The emptiness check runs under the map's lock, but the load runs outside it, so two
		// threads that both see an empty map may each load it; each load replaces the whole
		// contents, so the last one to finish wins.
		boolean loadNow = false;
		synchronized (sAllDomainListMap) {
			boolean loadNow2 = sAllDomainListMap.size() == 0;
			loadNow = loadNow2;
		}
		if (loadNow)
			loadAllDomainListMap();
		// Returns the shared synchronized map itself, not a copy. Callers that iterate it must
		// hold its lock, and they see later reloads.
		return sAllDomainListMap;
	}

	/**
	 * Reload the complete list of domainList names that are specified by
	 * subject maps. The keys of the map contain the directory paths in
	 * ontologyDir. The values of the map contain the domainList names. The
	 * reload occurs only if the current Map is not empty, i.e., getAllDomainListMap
	 * was invoked
	 */
	public static void reloadAllDomainListMap() {
		boolean reloadNow = false;

		synchronized (sAllDomainListMap) {
			// A non-empty map means an earlier caller already loaded it. An empty map stays empty
			// here and is loaded lazily by getAllDomainListMap.
			boolean reloadNow2 = sAllDomainListMap.size() > 0;
			reloadNow = reloadNow2;
		}
		if (reloadNow)
			loadAllDomainListMap();
	}

	/**
	 * Load the complete list of domainList names that are specified by subject
	 * maps. The keys of the map contain the directory paths in ontologyDir. The
	 * values of the map contain the domainList names.
	 */
	private static void loadAllDomainListMap() {
		Execution.context().log()
				.event(4, "loading all domain list map");
		
		// Entries are built in a private map first, so readers never see a half-built result.
		THashMap tempMap = new THashMap();
		
		try{
		//load all of the subject maps
		DomainDataService dds = Execution.context().domainDataService();
		// The null check below covers the case where no subject maps exist at all; the domain-list
		// iterator is used without one.
		Iterator smi = dds.getAll("SUBJECT_MAP");
		
		if (smi != null) // safety check - if no subjectmaps, this is null
		{
			// load all of the domain lists
			Map uuidDomainListMap = new HashMap();
			Iterator dli = dds.getAll("DOMAIN_LIST");
			while (dli.hasNext()) {
				DomainList dl = (DomainList) dli.next();
				// Indexes domain list names by uuid, so each subject map's language entry can be
				// resolved without another lookup.
				uuidDomainListMap.put(dl.getUuid(),dl.getName());
			}

			// the subject map corresponding to the default domain list
			SubjectMap defaultSubjectMap = null;
			String defaultSubjectName = _getDefaultSubject();

			// First get all the domain lists in the system
			while (smi.hasNext()) {
				SubjectMap origMap = (SubjectMap) smi.next();

				// make a copy so we can iterate over the element map
				SubjectMap subjectMap = (SubjectMap) origMap.copy();

				Map map = subjectMap.getMap();
				String subjectName = subjectMap.getName();
				// Only the last subject map whose name matches the configured default subject is
				// kept.
				if (subjectName.equals(defaultSubjectName)) {
					defaultSubjectMap = subjectMap;
				}

				// There will be an entry for each (non-default) language and
				// domainList
				// combination
				// for a given subject. So put a name in the hash map for each
				// case.
				// In addition, there is a default domainlist associated with
				// each subject map.
				// If the default domainlist is associated with the default
				// subject, then
				// it will be associated with the 'default' language. For
				// example,
				// 'Customerhelp' is the default subject which maps to the
				// default
				// domainlist 'English.Customerhelp', but, since 'English' is
				// the
				// default language, it won't occur in the domainlist map. So we
				// need to deal with that later on by finding the default
				// domainlist for
				// the default subject map.
				Iterator it = map.keySet().iterator();
				while (it.hasNext()) {
					String langName = (String) it.next();
					String domainListUuid = subjectMap.getDomainListUuid(Language.decode(langName));
					String domainListName = (String) uuidDomainListMap.get(domainListUuid);
					if (domainListName != null) {
						// Key rule: the "default" language gives the bare subject name, e.g.
						// "Customerhelp"; any other language gives "lang/subject", e.g.
						// "fr/Customerhelp".
						String domainListMapKey = (langName.equals("default")) ? subjectName
								: (langName + "/" + subjectName);
						tempMap.put(domainListMapKey, domainListName);
					} else {
						// An unresolved uuid is reported and skipped; the rest of the subject map
						// is still loaded.
						System.err.println("*** ERROR: The '" + langName
								+ "' domainList (uuid = '"
								+ domainListUuid
								+ "') for Subject Map '" + subjectName
								+ "' was not found!");
					}
				}
			}

			// Put in the default domain list
			if (defaultSubjectMap != null) // if no default subjectmap is set, then null
			{
				// Get the default domain list
				// Specify the default domain list from the default language
				String langName = Execution.context().language().getName();
				// The context's current language is tried first. If that language has no mapping,
				// the subject map's default domain list is used instead.
				String domainListUuid =  defaultSubjectMap.getDomainListUuid(Language.decode(langName));
				if (domainListUuid == null)
				{
					System.err.println("*** ERROR: There is no domainList mapping in Subject Map '" + defaultSubjectMap.getName()
							 + "' for the default language '" + langName + "!");
					domainListUuid = defaultSubjectMap.getDefaultDomainList().getUuid();
				}
				String domainListName = (String)uuidDomainListMap.get(domainListUuid);
				
				// Either way, see if the domain list name was found
				if (domainListName != null) 
				{
					tempMap.put("English.Customerhelp", domainListName);
				} else 
				{
					System.err.println("*** ERROR: The default domainList (uuid = '"
							+ domainListUuid + "') for Subject Map '" + defaultSubjectMap.getName()
							+ "' was not found!");
				}
			}
		}
		
		// make the swap
		synchronized (sAllDomainListMap) 
		{
			// Clear and putAll happen under one lock, so code that locks the map sees either the
			// old contents or the new ones, never a mix.
			sAllDomainListMap.clear();
			sAllDomainListMap.putAll(tempMap);
		}
		}catch(Exception ex){
			// Any failure leaves the previous map contents in place, because the swap is the last
			// step inside the try.
			ex.printStackTrace();
		}
	}

	public static String getDefaultDomainListName() {
		// Both arguments null means the configured default subject and the context's current
		// language are used.
		return _getDomainList((String) null, (String) null);
	}

	public static String getDomainList(String lang, String subject) {
		return _getDomainList(lang, subject);
	}

	public static String getLangDefaultDomainList(String lang) {
		return _getDomainList(lang, (String) null);
	}

	/**
	 * Resolves a domain list name: empty or null subject becomes the default subject, and empty or
	 * null lang becomes the context language. The language's own list is tried first, then the
	 * subject map's default list. Returns null if the subject map is not found or neither lookup
	 * succeeds.
	 */
	private static String _getDomainList(String lang, String subject) {
		String domainListStr = null;
		SubjectMap subjectMap = null;

		if (subject == null || subject.equals(""))
			subject = _getDefaultSubject();

		if (lang == null || lang.equals("")) {
			Language currentLang = Execution.context().language();
			lang = currentLang.getName();
		}

		subjectMap = _getSubjectMap(subject);
		DomainList domainList = null;
		if (subjectMap != null) {
			// Lang can still be null or empty here if the context language has no name.
			if (lang != null && !"".equals(lang)) {
				// first try the language the user specified
				try {
					domainList = subjectMap.getDomainList(Language
							.decode(lang));
				} catch (UserDataException ex1) {
					// nothing
				}

				// now try the default domainlist
				try {
					if (domainList == null)
						domainList = subjectMap.getDefaultDomainList();
				} catch (UserDataException ex2) {
					// nothing
				}
			} else {
				// get the default domainlist
				try {
					domainList = subjectMap.getDefaultDomainList();
				} catch (UserDataException ex2) {
					// nothing
				}
			}

			if (domainList != null) {
				domainListStr = domainList.getName();
			}
		}

		return domainListStr;
	}

	private static String _getDefaultSubject() {
		// The value is cached after the first successful read. A ConfigException or a null config
		// value leaves it null, so the config is read again on the next call.
		if (defaultSubject == null) {
			try {
				defaultSubject = (String) ArchExecution.assureContext().config()
						.get(new Key(DEFAULT_SUBJECT_KEY));
			} catch (ConfigException ex) {
			}
		}
		return defaultSubject;
	}

	/**
	 * Returns a copy of the subject map with this exact name, or null for an empty name, no match,
	 * or any exception.
	 */
	private static SubjectMap _getSubjectMap(String subject) {
		SubjectMap subjectMap = null;
		if (subject != null && !"".equals(subject)) {
			try {
				UserDataObject obj = null;
				FindExpression expr = FindFactory.atom(
						DomainAttributes.NAME, Operator.EQUALS, subject);
				Iterator ai = Execution.context().domainDataService()
						.find("SUBJECT_MAP", expr);
				if (ai != null) {
					// the last matching subject map wins
					while (ai.hasNext()) {
						DomainDataObject dObj = (DomainDataObject) ai.next();
						obj = dObj.copy();
					}
				}

				if (obj != null) {
					subjectMap = (SubjectMap) obj;
				}
			} catch (Exception exp) {
				// nothing
			}
		}
		return subjectMap;
	}

	public static void setOntology(String lang, String subject) throws Exception {
		
		
		String domainList;
		// A subject of "default" is treated the same as no subject: the language's default domain
		// list for the configured default subject is used.
		if(subject != null && !subject.equals("default"))
			domainList = getDomainList(lang, subject);
		else
			domainList = getLangDefaultDomainList(lang);
			// A null result leaves every service's current default domain list unchanged.
			if(domainList != null){
			Execution context = Execution.context();
			// The same domain list name is pushed to the rules, intents, ontology and language
			// analysis services, so they stay in step.
			context.rules().setDefaultDomainList(domainList);
			context.intents().setDefaultDomainList(domainList);
			context.ontology().setDefaultDomainList(domainList);
			LanguageAnalysisService service = (LanguageAnalysisService) context
					.languageanalysis();
			service.setDefaultDomainList(domainList);
			}
		
	}
	
	public static void main(String args[])
	{
		String defaultDL=getDefaultDomainListName();
		System.out.println("default domainlist : " + defaultDL);
		String defaultDLLan=getLangDefaultDomainList("en-US");
		System.out.println("default domainlist for en-US: " + defaultDLLan);
		String defaultDLCH=getDomainList("en-US","Customerhelp");
		System.out.println("default domainlist for en-US and CustomerHelp " + defaultDLCH);
	}
}
