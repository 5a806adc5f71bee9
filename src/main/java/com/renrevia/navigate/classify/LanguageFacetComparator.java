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
	 * Two CMS-CATEGORY facets are ordered by description without case; a CMS-CATEGORY facet
	 * sorts before any other facet; two other facets compare equal.
	 */
	public int compare(Object arg0, Object arg1) {
		Facet f1 = (Facet) arg0;
		Facet f2 = (Facet) arg1;
		boolean c1 = f1.getFullName().startsWith("CMS-CATEGORY");
		boolean c2 = f2.getFullName().startsWith("CMS-CATEGORY");
		if (c1 && c2)
		{				
			return f1.getLanguageDescription(language).toLowerCase().compareTo(
					f2.getLanguageDescription(language).toLowerCase());
		} else if (c1 != c2)
			return c1 ? -1 : 1;
		else
			return 0;
	}

}
