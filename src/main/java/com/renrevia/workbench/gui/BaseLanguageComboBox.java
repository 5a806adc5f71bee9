/*
 * Fills combo boxes with sorted labels of enabled base languages, drawn from three static caches
 * built on first successful use: label to Language, code to Language, and a sorted label set.
 * setLanguages rebuilds any combo box from the label set, optionally filtered by an include or
 * exclude list and preceded by an extra entry. It then restores the earlier selection or falls
 * back to English. Instances call it from their constructors, and their selection methods map
 * labels to Language objects through the label cache.
 */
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

public class BaseLanguageComboBox
	extends JComboBox
{
	public static final String	ENGLISH_LANGUAGE	= "English";

	private static HashMap mBaseLanguageCodeMap;

	private static HashMap mBaseLanguageLabelMap;

	private static Set mBaseLangLabelSet;

	public static Map getLanguageMap()
	{
		// The caches are published only after a non-null list is fully read; if the list is null
		// or an exception is reported, they stay null and the next call tries again, so callers
		// must handle a null map.
		if (mBaseLanguageLabelMap == null)
		{
			HashMap languageCodeMap = new HashMap();
			HashMap languageLabelMap = new HashMap();
			TreeSet langLabelSet = new TreeSet();

			try
			{
				ArrayList baseLanguages = (ArrayList) Language.getBaseLanguages();
				if (baseLanguages != null)
				{
					Iterator itr = baseLanguages.iterator();
					while(itr.hasNext())
					{
						Language baseLanguage = (Language) itr.next();

						if (baseLanguage.isEnabled())
						{
							String baseLangLabel = baseLanguage.getLabel();

							// When two enabled languages share a label, the first one listed keeps
							// it; later ones are left out of both maps.
							if (!langLabelSet.contains(baseLangLabel))
							{
								languageLabelMap.put(baseLangLabel, baseLanguage);
								languageCodeMap.put(baseLanguage.getName(), baseLanguage);
								langLabelSet.add(baseLangLabel);
							}
						}
					}

					mBaseLanguageLabelMap = languageLabelMap;
					mBaseLanguageCodeMap = languageCodeMap;
					mBaseLangLabelSet = langLabelSet;
				}
			}
			catch (Exception ex)
			{
				Kit.handleProgramException(ex);
			}
		}

		return mBaseLanguageLabelMap;
	}

	public static Map getLanguageCodeMap()
	{
		if (mBaseLanguageCodeMap == null)
		{
			getLanguageMap();
		}

		return mBaseLanguageCodeMap;
	}

	public static Set getLangLabelSet()
	{
		if (mBaseLangLabelSet == null)
		{
			getLanguageMap();
		}

		return mBaseLangLabelSet;
	}

	/*
	 * pLanguageName - Full language label of language
	 */
	public static Language getLanguage(String pLanguageName)
	{
		Language language = null;
		Map languageMap = getLanguageMap();
		if (languageMap != null)
		{
			language = (Language) languageMap.get(pLanguageName);
		}

		return language;
	}

	/*
	 * pLanguageCode - Base code (name) of language
	 */
	public static Language getLanguageByCode(String pLanguageCode)
	{
		Language language = null;
		Map languageCodeMap = getLanguageCodeMap();
		if (languageCodeMap != null)
		{
			language = (Language) languageCodeMap.get(pLanguageCode);
		}

		return language;
	}

	public static void setLanguages(JComboBox pComboBox, String pOtherLabel, List pLanguageList,
		boolean pIsExcludeList)
	{
		Set langLabelSet = getLangLabelSet();
		if (langLabelSet != null)
		{
			String selected = (String) pComboBox.getSelectedItem();

			if ((pLanguageList != null) && pIsExcludeList && pLanguageList.contains(selected))
			{
				selected = null;
			}

			pComboBox.removeAllItems();
			boolean addedEnglish = false;

			// The extra entry goes first, and only with no list or with an exclude list that does
			// not name it; an include list never adds it.
			if ((pOtherLabel != null)
					&& ((pLanguageList == null) || (pIsExcludeList && !pLanguageList.contains(pOtherLabel))))
			{
				pComboBox.addItem(pOtherLabel);
			}

			Iterator langLabelIter = langLabelSet.iterator();
			while(langLabelIter.hasNext())
			{
				String languageLabel = (String) langLabelIter.next();

				if (pLanguageList == null)
				{
					pComboBox.addItem(languageLabel);

					if (languageLabel.equals(ENGLISH_LANGUAGE))
					{
						addedEnglish = true;
					}
				}
				else if (pIsExcludeList)
				{
					if (!pLanguageList.contains(languageLabel))
					{
						pComboBox.addItem(languageLabel);

						if (languageLabel.equals(ENGLISH_LANGUAGE))
						{
							addedEnglish = true;
						}
					}
					else
					{
						// A label on the exclude list is still offered if any of its locale
						// languages has a label not on the list, so a base language is hidden only
						// when it and all its locale variants are excluded.
						Language baseLanguage = (Language) mBaseLanguageLabelMap.get(languageLabel);
						List<Language> localeLanguages = Language.getLocaleLanguages(baseLanguage);
						if (localeLanguages != null && localeLanguages.size() > 0)
						{
							Iterator<Language> lli = localeLanguages.iterator();
							while(lli.hasNext())
							{
								Language localeLanguage = lli.next();
								if (!pLanguageList.contains(localeLanguage.getLabel()))
								{
									pComboBox.addItem(languageLabel);

									if (languageLabel.equals(ENGLISH_LANGUAGE))
									{
										addedEnglish = true;
									}

									break;
								}
							}
						}
					}
				}
				else
				{
					if (pLanguageList.contains(languageLabel))
					{
						pComboBox.addItem(languageLabel);

						if (languageLabel.equals(ENGLISH_LANGUAGE))
						{
							addedEnglish = true;
						}
					}
					else
					{
						// An include list admits a base label either directly or through any
						// locale language whose label it names.
						Language baseLanguage = (Language) mBaseLanguageLabelMap.get(languageLabel);
						List<Language> localeLanguages = Language.getLocaleLanguages(baseLanguage);
						if (localeLanguages != null && localeLanguages.size() > 0)
						{
							Iterator<Language> lli = localeLanguages.iterator();
							while(lli.hasNext())
							{
								Language localeLanguage = lli.next();
								if (pLanguageList.contains(localeLanguage.getLabel()))
								{
									pComboBox.addItem(languageLabel);

									if (languageLabel.equals(ENGLISH_LANGUAGE))
									{
										addedEnglish = true;
									}

									break;
								}
							}
						}
					}
				}
			}

			// The earlier selection is kept unless the exclude list named it; otherwise English is
			// chosen only if it was added.
			if (selected != null)
			{
				pComboBox.setSelectedItem(selected);
			}
			else if (addedEnglish)
			{
				pComboBox.setSelectedItem(ENGLISH_LANGUAGE);
			}
		}
	}

	private String mOtherLabel = null;

	public BaseLanguageComboBox (String pOtherLabel)
	{
		mOtherLabel = pOtherLabel;
		setLanguages(this, pOtherLabel, null, false);
	}

	public BaseLanguageComboBox (String pOtherLabel, List pLanguageList, boolean pIsExcludeList)
	{
		mOtherLabel = pOtherLabel;
		setLanguages(this, pOtherLabel, pLanguageList, pIsExcludeList);
	}

	/**
	 * Only a base language whose label is cached can be selected; anything else, null included,
	 * falls back to the first item, which is the extra entry when present.
	 */
	public void setSelectedLanguage(Language pLanguage)
	{
		String baseSelection = null;
		if ((pLanguage != null) && pLanguage.isBaseLanguage())
		{
			String languageLabel = pLanguage.getLabel();
			if ((mBaseLanguageLabelMap != null)
					&& mBaseLanguageLabelMap.containsKey(languageLabel))
			{
				baseSelection = languageLabel;
			}
		}

		if (baseSelection != null)
		{
			setSelectedItem(baseSelection);
		}
		else if (getItemCount() > 0)
		{
			setSelectedIndex(0);
		}
	}

	public Language getSelectedLanguage()
	{
		Language selectedLanguage = null;
		String languageLabel = (String) getSelectedItem();

		if (languageLabel != null)
		{
			// The extra entry has no cache entry, so selecting it yields null.
			selectedLanguage = (Language) mBaseLanguageLabelMap.get(languageLabel);
		}

		return selectedLanguage;
	}
}
