/*
 * Builds lookup tables of the enabled languages once and keeps them in static fields shared by
 * every combo box: label to Language (plus a " Default" entry for the execution context's
 * language), name to Language, and a sorted set of labels. setLanguages fills any combo box from
 * that sorted set, leaving out the default entry or excluded labels, and tries to keep or restore
 * a selection. The subclass fills itself this way in its constructors, then converts between the
 * selected label and a Language. The three caches are assigned together, and only when a language
 * list was returned, so until then each getter retries the build and may return null.
 */
package com.renrevia.workbench.gui;

import com.renrevia.infra.Execution;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Kit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JComboBox;

public class LanguageComboBox extends JComboBox
{
	//..........................................................................
	//		CONSTANTS
	//..........................................................................
	public static final String ENGLISH_LANGUAGE = "English";
	public static final String DEFAULT_LANGUAGE = "Default";
	/**
	 * The leading space makes this key sort before every label that starts with a letter or digit,
	 * since ' ' comes before them, so " Default" is listed ahead of "English".
	 */
	public static final String DEFAULT_KEY = " Default";
	/**
	 * Maps language name (getName) to Language; filled only by getLanguageMap.
	 */
	private static HashMap sLanguageCodeMap;
	/**
	 * Maps label to Language, including the " Default" key; read directly by setLanguageName and
	 * getLanguage.
	 */
	private static HashMap sLanguageNameMap;
	private static Set sLangNameSet;

	//..........................................................................
	//		STATIC METHODS
	//..........................................................................
	public static Map getLanguageMap() 
	{
		// NOTE: the language map is built once and cached for later calls.
		
		if (sLanguageNameMap == null)
		{
			// The maps are built in locals and published only at the end, so a failure part-way
			// leaves the caches null and the next call tries again.
			HashMap languageCodeMap = new HashMap();
			HashMap languageNameMap = new HashMap();
			TreeSet langNameSet = new TreeSet();
			try
			{
				Language defaultLanguage = Execution.context().language();
				// The default entry goes only into the label map and the sorted set; the code map
				// holds just the enabled languages.
				languageNameMap.put(DEFAULT_KEY, defaultLanguage);
				langNameSet.add(DEFAULT_KEY);
				ArrayList languages = (ArrayList)Language.getInstances();
				if (languages != null)
				{
					// store all the enabled languages keyed by language.getLabel(),
					// with the labels kept in a sorted set
					String langName;
					for(Iterator itr=languages.iterator(); itr.hasNext();)
					{
						Language language = (Language)itr.next();
						if (language != null && language.isEnabled())
						{
							langName = language.getLabel();
							// When two enabled languages share a label, the first one in the list
							// is kept and the later one is left out of both maps.
							if (!langNameSet.contains(langName))
							{
								languageNameMap.put(langName, language);
								languageCodeMap.put(language.getName(), language);
								langNameSet.add(langName);
							}
						}
					}
					sLanguageNameMap = languageNameMap;
					sLanguageCodeMap = languageCodeMap;
					sLangNameSet = langNameSet;
				}
			}
			catch (Exception ex)
			{
				// After the error is reported, the method returns the cache, which is still null
				// because it is only assigned once the build succeeds.
				Kit.handleProgramException(ex);
			}
		}
		return sLanguageNameMap;
	}

	public static Map getLanguageCodeMap() 
	{
		// Shares the single build in getLanguageMap, so it returns null whenever that build did
		// not succeed.
		if (sLanguageCodeMap == null) getLanguageMap();
		return sLanguageCodeMap;
	}

	public static Set getLangNameSet() 
	{
		if (sLangNameSet == null) getLanguageMap();
		return sLangNameSet;
	}	

	public static Language getLanguage(String pLanguageName) 
	{
		Language language = null;
		Map languageMap = getLanguageMap();
		if (languageMap != null)
		{
			// Looks up by display label (" Default" included), not by language name.
			language = (Language)languageMap.get(pLanguageName);	
		}
		return language;
	}
	
	public static Language getLanguageByCode(String pLanguageCode) {
		Language language = null;
		Map languageCode = getLanguageCodeMap();
		if (languageCode != null) {
			// Looks up by getName; the " Default" entry cannot be found this way.
			language = (Language) languageCode.get(pLanguageCode);
		}
		return language;

	}
		
	public static void setLanguages(JComboBox pComboBox, boolean pShowDefault, List pExcludeList) {
		// fill the combo box with the language labels in alphabetical order
		
		Set langNameSet = getLangNameSet();
		if (langNameSet != null)
		{
			// The selection is read before the items are cleared so it can be restored; if it is
			// no longer among the new items, an uneditable combo box keeps the first item that was
			// added.
			String selected = (String)pComboBox.getSelectedItem();
			
			pComboBox.removeAllItems();
			String languageKey;
			for (Iterator langNameIter = langNameSet.iterator(); langNameIter.hasNext();)
			{
				languageKey = (String)langNameIter.next();
				if ((languageKey.equals(DEFAULT_KEY) && !pShowDefault) ||
					(pExcludeList != null && pExcludeList.contains(languageKey)))
				{
					continue;
				}
				pComboBox.addItem(languageKey);
			}
			if (selected != null)
			{
				pComboBox.setSelectedItem(selected);
			}
			else if (pExcludeList == null || (pExcludeList != null && !pExcludeList.contains(ENGLISH_LANGUAGE)))
			{
				pComboBox.setSelectedItem(ENGLISH_LANGUAGE);
			}
		}
	}

	//..........................................................................
	//		INSTANCE VARIABLES
	//..........................................................................
	private boolean mShowDefault;
	
	//..........................................................................
	//		CONSTRUCTORS
	//..........................................................................
	public LanguageComboBox(boolean pShowDefault)
	{
		// Also controls whether setLanguageName may choose the " Default" entry.
		mShowDefault = pShowDefault;
		setLanguages(this, pShowDefault, null);
	}
	
	/**
	 * Creates a LanguageComboBox and allows the calling program to exclude 
	 * specific languages from the list of languages.
	 * 
	 * @param pShowDefault Boolean to show the "Default" option.
	 * @param pExcludeList The list of language labels to exclude from the combo box.
	 */
	public LanguageComboBox(boolean pShowDefault, List pExcludeList)
	{
		mShowDefault = pShowDefault;
		setLanguages(this, pShowDefault, pExcludeList);
	}
	
	//..........................................................................
	//		METHODS
	//..........................................................................
	
	/**
	 * Sets the selected language based on the language name
	 */
	public void setLanguage(Language pLanguage)
	{
		if (pLanguage != null)
		{
			setLanguageName(pLanguage.getName());
		}
	}
	
	/**
	 * Sets the selected language based on the language name
	 */
	public void setLanguageName(String pLanguageName)
	{
		if (pLanguageName != null)
		{
			// Fallback when no label matches: the default entry if it is shown, otherwise null,
			// which clears the selection.
			String languageAlias = mShowDefault ? DEFAULT_KEY : null;
			// Reads the static cache directly and depends on the constructor's setLanguages call
			// having built it.
			Set entrySet = sLanguageNameMap.entrySet();
			for (Iterator i=entrySet.iterator(); i.hasNext();)
			{
				Map.Entry entry = (Map.Entry)i.next();
				String key = (String)entry.getKey();
				Language language = (Language)entry.getValue();
				// Matching is by language name. The context language sits under both " Default"
				// and its own label, so with the default entry shown, which of the two is selected
				// depends on HashMap iteration order.
				if ((mShowDefault || !key.equals(DEFAULT_KEY)) && language.getName().equals(pLanguageName))
				{
					// stop at the first match
					
					languageAlias = key;
					break;
				}
			}
			setSelectedItem(languageAlias != null ? languageAlias.intern() : null);
		}
	}
	
	public Language getLanguage()
	{
		Language language = null;
		String languageAlias	= (String)getSelectedItem();
		if (languageAlias != null)
		{
			// The selected label is the key; " Default" yields the execution context's language.
			language = (Language)sLanguageNameMap.get(languageAlias);
        }
        return language;
    }
    
    public String getLanguageName() {
    	Language selectedLanguage = getLanguage();
		// Returns an empty string when nothing is selected or the label is not in the map.
		return selectedLanguage != null ? selectedLanguage.getName() : "";
	}

    public String getLanguageAlias() {
    	// Returns the raw label, which may be " Default" with its leading space.
    	return (String)getSelectedItem();
	}	
}
