package com.renrevia.workbench.gui;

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

/**
 * Combo box of locale language labels for one base language; items are the location strings of its
 * enabled locale languages, with NO_LOCALE as the entry that stands for the base language itself.
 */
public class LocaleLanguageComboBox extends JComboBox
{
	/**
	 * A single space rather than an empty string, so it is a real, visible item and never matches
	 * a location key in the label map.
	 */
	public static final String NO_LOCALE = " ";

	private HashMap mLocaleLanguageCodeMap;
	private HashMap mLocaleLanguageLabelMap;
	private Set mLocaleLangLabelSet;
	
	private Language mBaseLanguage;

	
	/**
	 * Set the LocaleLanguage selection to the give Language  
	 *
	 * @param pLanguage the Language
	 */
	public void setSelectedLanguage(Language pLanguage) 
	{
		// Falls back to NO_LOCALE for null, for the base language, and for a location not in the
		// label map, so the selection is always an existing item or the blank entry.
		String localeSelection = NO_LOCALE;
		
		if (pLanguage != null)
		{
			if (!pLanguage.isBaseLanguage())
			{
				String languageLocation = pLanguage.getLocation();
				
				if (getLanguageLabelMap().containsKey(languageLocation))
				{
					localeSelection = languageLocation;
				}
			}
		}
		
		setSelectedItem(localeSelection);
	}
	
	
	/**
	 * Get the currently selected {@link Language} 
	 *
	 * @return the Language or null if base had been selected.
	 */
	public Language getSelectedLanguage() 
	{
		Language selectedLanguage = null;
		String languageLabel = (String)getSelectedItem();
		
		if (languageLabel != null)
		{
			// NO_LOCALE has no map entry, so selecting it yields null here, which callers read as
			// "base language".
			selectedLanguage = (Language)getLanguageLabelMap().get(languageLabel);
		}
		
		return selectedLanguage;
	}
	
	
	/**
	 * Fills the code->Language, label->Language and label set.
	 *
	 * @return the mapped locale label maps.
	 */
	private Map getLanguageLabelMap()
	{
		// The three collections are built together on first use and reset together in
		// setLanguages; they must stay in step because the getters test different fields.
		if (mLocaleLanguageLabelMap == null)
		{
			mLocaleLanguageCodeMap = new HashMap();
			mLocaleLanguageLabelMap = new HashMap();
			mLocaleLangLabelSet = new TreeSet();
			
			// With no base language set, the maps stay empty rather than null.
			if (mBaseLanguage != null)
			{
				try
				{
					ArrayList localeLanguages = (ArrayList)Language.getLocaleLanguages(mBaseLanguage);
					
					if (localeLanguages != null)
					{
						Iterator itr = localeLanguages.iterator();
						Language localeLanguage;
						String localeLangLabel;
			
						while (itr.hasNext())
						{
							localeLanguage = (Language)itr.next();
							
							if (localeLanguage.isEnabled())
							{
							    localeLangLabel = localeLanguage.getLocation();
							
								// The first enabled language with a given location wins; later
								// duplicates are skipped in both maps.
								if (!mLocaleLangLabelSet.contains(localeLangLabel))
								{
									mLocaleLanguageCodeMap.put(localeLanguage.getName(), localeLanguage);
									mLocaleLanguageLabelMap.put(localeLangLabel, localeLanguage);
									mLocaleLangLabelSet.add(localeLangLabel);
								}
							}
						}
					}
				}
				catch (Exception ex)
				{
					// On failure the maps keep whatever was added before the exception, so they
					// may be partly filled.
					Kit.handleProgramException(ex);
				}
			}
		}
		
		return mLocaleLanguageLabelMap;
	}
	
	
	/**
	 * Get the language code to {@link Language} map.
	 *
	 * @return the language code to {@link Language} map.
	 */
	public Map getLanguageCodeMap()
	{
		if (mLocaleLanguageCodeMap == null)
		{
			getLanguageLabelMap();
		}
		
		return mLocaleLanguageCodeMap;
	}
	
	
	/**
	 * Get the sorted set of locale labels.
	 *
	 * @return the sorted set of locale labels.
	 */
	public Set getLangLabelSet()
	{
		if (mLocaleLangLabelSet == null)
		{
			getLanguageLabelMap();
		}
		
		return mLocaleLangLabelSet;
	}


	/**
	 * Returns a {@link Language} by its locale label key or null if not found.
	 *
	 * @param pLanguageName the locale label 
	 * 
	 * @return the {@link Language} or null.
	 */
	public Language getLanguage(String pLanguageName)
	{
		Language language = null;
		Map languageLabelMap = getLanguageLabelMap();

		if (languageLabelMap != null)
		{
			language = (Language)languageLabelMap.get(pLanguageName);
		}
		
		return language;
	}
	
	
	/**
	 * Returns a {@link Language} by its code key or null if not found.
	 *
	 * @param pLanguageCode the language code 
	 * 
	 * @return the {@link Language} or null.
	 */
	public Language getLanguageByCode(String pLanguageCode)
	{
		Language language = null;
		Map languageCodeMap = getLanguageCodeMap();

		if (languageCodeMap != null)
		{
			language = (Language)languageCodeMap.get(pLanguageCode);
		}
		
		return language;
	}


	/**
	 * Set the list of language labels to be included or excluded (selected by pIsExcludeList) in the ComboBox.
	 *
	 * @param pBaseLanguage the {@link Language} object
	 * @param pLanguageList the list of language labels
	 * @param pIsExcludeList if true then exclude list else include list
	 */
	public void setLanguages(Language pBaseLanguage, List pLanguageList, boolean pIsExcludeList) 
	{
		mBaseLanguage = pBaseLanguage;
		// Clearing all three fields forces a rebuild for the new base language on the next getter
		// call.
		mLocaleLanguageCodeMap = null;
		mLocaleLanguageLabelMap = null;
		mLocaleLangLabelSet = null;

		Set langLabelSet = getLangLabelSet();
	
		if (langLabelSet != null)
		{
			removeAllItems();
			// Hidden until at least one locale label is added, so a base language with no matching
			// locales leaves the box invisible.
			setVisible(false);
			
			if (mBaseLanguage != null)
			{
				String baseLangLabel = mBaseLanguage.getLabel();
				
				// Allow no locale if the base language is not included or excluded in the list
				if ((pLanguageList == null) ||
					(pIsExcludeList && !pLanguageList.contains(baseLangLabel)) ||
					(!pIsExcludeList && pLanguageList.contains(baseLangLabel)))
				{
					// allow no locale selection
					addItem(LocaleLanguageComboBox.NO_LOCALE);
				}
				
				for (Iterator langLabelIter = langLabelSet.iterator(); langLabelIter.hasNext();)
				{
					String languageLabel = (String)langLabelIter.next();
					
					if (pLanguageList == null)
					{
						addItem(languageLabel);
						setVisible(true);
					}
					else if ((pIsExcludeList && !pLanguageList.contains(baseLangLabel + " " + languageLabel)) ||
							 (!pIsExcludeList && pLanguageList.contains(baseLangLabel + " " + languageLabel)))
					{
						addItem(languageLabel);
						setVisible(true);
					}
				}
				
				if (getItemCount() > 0)
				{
					// Selects NO_LOCALE when it was added, otherwise the first sorted locale
					// label.
					setSelectedIndex(0);
				}
			}
		}
	}

}
