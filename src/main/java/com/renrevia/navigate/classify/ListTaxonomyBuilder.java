package com.renrevia.navigate.classify;

import com.renrevia.navigate.Facet;
import com.renrevia.navigate.NavigationException;

import gnu.trove.TIntArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Supports list values. This is configured with the separator to use, so if
 * the value 'a, b, c' is passed in and the separator is a comma then it will
 * create three facets, 'a', 'b' and 'c'.
 * 
 */
public class ListTaxonomyBuilder extends StringTaxonomyBuilder {

	private static Map DEFAULTS;
	public static final String ID = "LIST_TAXONOMY_BUILDER";
	protected static final String SEPARATOR = "SEPARATOR";

	static {
		String revision = "$Id: ListTaxonomyBuilder.java 42649 2012-06-18 16:26:55Z maintainer@example.com $";
		DEFAULTS = getLocalDefaultSettings();
		DEFAULTS.put(SEPARATOR, createSetting(SEPARATOR, ","));
	}

	public Map getDefaultSettings() {
		return DEFAULTS;
	}

	/**
	 * The string values are searched for the separator and if found then the
	 * string is split and the taxonomy created. The remaining values (position >
	 * 0) are dropped.
	 */
	public void createTaxonomy(TIntArrayList ids, List[] values, Set types,
			Facet groupFacet, List structuredColumns)
			throws NavigationException {
		String separator = getStringSetting(SEPARATOR);
		List lists = values[0];
		TIntArrayList newIDs = new TIntArrayList();
		ArrayList newValues = new ArrayList();
		for (int i = 0; i < ids.size(); i++) {
			// The lists are assumed to line up one to one with ids.
			String list = (String) lists.get(i);
			if (list != null) {
				int id = ids.get(i);
				String[] items = list.split(separator);
				for (int j = 0; j < items.length; j++) {
					String item = items[j].trim();
					if (!item.equals("")) {
						newValues.add(item);
						newIDs.add(id);
					}
				}
			}
		}
		super.createTaxonomy(newIDs, new List[] { newValues }, types,
				groupFacet, structuredColumns);
	}

	public String toString() {
		return getLabel(ID);
	}
}
