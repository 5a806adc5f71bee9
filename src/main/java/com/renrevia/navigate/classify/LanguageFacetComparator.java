package com.renrevia.navigate.classify;

import com.renrevia.navigate.Facet;
import com.renrevia.util.i18n.Language;

import java.util.Comparator;

public class LanguageFacetComparator implements Comparator {
	private Language language;

	public LanguageFacetComparator(Language lang) {
		this.language = lang;
	}

	/**
	 * Only two CMS-CATEGORY facets are ordered, by description without case; any other pair
	 * compares equal.
	 */
	public int compare(Object arg0, Object arg1) {
		Facet f1 = (Facet) arg0;
		Facet f2 = (Facet) arg1;
		if (f1.getFullName().startsWith("CMS-CATEGORY") && f2.getFullName().startsWith("CMS-CATEGORY"))
		{				
			return f1.getLanguageDescription(language).toLowerCase().compareTo(
					f2.getLanguageDescription(language).toLowerCase());
		} else
			return 0;
	}

}
