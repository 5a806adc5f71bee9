/*
 * Classifies documents by language: the classifier offers the enabled languages as a multi-select
 * setting and keeps a document when its stored language matches the single selected one. The
 * language list is built lazily, cached in a static field, and filled during class loading by the
 * static initializer that creates the default settings. Selecting zero or several languages yields
 * no documents.
 */
package com.renrevia.navigate.classify;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.navigate.NavigationException;
import com.renrevia.retrieve.index.ComputedMatchLite;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.newIndex.CollectionDataStoreFinder;
import com.renrevia.retrieve.newIndex.ExtraDocData;
import com.renrevia.retrieve.newIndex.UnstructuredDataException;
import com.renrevia.util.Setting;
import com.renrevia.util.i18n.Language;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LanguageClassifier extends DocumentMetaDataClassifier {

	private static final long serialVersionUID = 8100L;

	static {
		String revision = "$Id: LanguageClassifier.java 42649 2012-06-18 16:26:55Z maintainer@example.com $";
	}

	public static final String LANGUAGE_LABEL = "LANGUAGES";
	private static Map defaultSettings;
	private static List sLanguageList;

	/**
	 * Builds the list once: enabled languages are keyed by name in a map, so duplicate names
	 * collapse to the last label seen. If anything throws, the cache stays null and null is
	 * returned.
	 */
	public static List getLanguageList() {
		if (sLanguageList == null) {
			ArrayList languages = new ArrayList();
			try {
				ArrayList languagesArray = (ArrayList) Language
						.getEnabledLanguages();
				Map translationMap = new HashMap();
				if (languagesArray != null) {
					Iterator i = languagesArray.iterator();
					while (i.hasNext()) {
						Language l = (Language) i.next();
						// add if application is enabled for specified language
						if (l != null && l.isEnabled()) {
							translationMap.put(l.getName(), l.getLabel());
						}
					}
				}

				// Map iteration order is not defined, so callers needing a stable order must sort,
				// as getLanguages does.
				Iterator i = translationMap.keySet().iterator();
				while (i.hasNext()) {
					String lang = (String) i.next();
					languages.add(new Setting.IdDisplayValue(lang, (String) translationMap.get(lang)));
				}
				sLanguageList = languages;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sLanguageList;
	}

	static {
		// Runs at class load and relies on getLanguageList, so the choice list reflects the
		// languages enabled at that moment.
		Setting langs = createSetting(LANGUAGE_LABEL, getLanguageList(),
				null, new ArrayList());
		langs.setIsMultiselect(true);
		defaultSettings = createDefaultSettings(new Setting[] { langs });
	}

	protected Map getDefaultSettings() {
		return defaultSettings;
	}

	public LanguageClassifier() {

	}

	/**
	 * Preselects exactly one language, which is the case classify accepts.
	 */
	public LanguageClassifier(String language) {
		ArrayList list = new ArrayList();
		list.add(language);
		setSetting(LANGUAGE_LABEL, list);
	}

	protected String getID() {
		return "LANG";
	}

	public boolean isAdvanced() {
		return true;
	}

	/**
	 * Only the first selected language is used; classify guarantees there is exactly one. A
	 * document matches when its language name equals either the full name or the base of the
	 * selected language, so a regional variant also accepts documents tagged with its base
	 * language.
	 */
	protected boolean matches(int docId, ExtraDocData extraDocData)
			throws NavigationException {
		try {
			CollectionDataStoreFinder cdsf = Execution.context().getUDS().getCDSFinder(docId);
			String lang = (String) getListSetting(LANGUAGE_LABEL).get(0);
			String name = Language.decode(lang).getName();
			String base = Language.decode(lang).getBase();
			String docLanguage = cdsf.getDocLanguage().getName();
			return (docLanguage.equals(name) || docLanguage.equals(base));
		} catch (UnstructuredDataException e) {
			throw new NavigationException(e);
		}
	}

	/**
	 * If there is only one language selected, then all docs which match are
	 * returned. If more than one language is selected, nothing is returned.
	 */
	public MatchLite classify(String collectionName) throws RenreviaException {
		List languages = getListSetting(LANGUAGE_LABEL);
		if (languages.size() == 1) {
			return super.classify(collectionName);
		} else {
			return ComputedMatchLite.EMPTY_MANDATORY;
		}
	}

	/**
	 * Returns a list of the available languages
	 * 
	 * @return list of Strings representing each language
	 */
	public static ArrayList getLanguages() {
		// Returns only the language ids, sorted alphabetically, dropping the display labels.
		List languageSet = getLanguageList();
		ArrayList languages = new ArrayList(languageSet.size());
		Iterator i = languageSet.iterator();
		while (i.hasNext()) {
			String language = ((Setting.IdDisplayValue) i.next()).id;
			languages.add(language);
		}
		Collections.sort(languages);
		return languages;
	}

	public static void main(String[] args) {

	}
}
