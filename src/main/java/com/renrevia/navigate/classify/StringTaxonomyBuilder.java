/*
 * Builds a facet tree from parallel column values. createTaxonomy files each id into a nested map
 * keyed by the string form of its values, one map level per column, with lists of ids at the
 * leaves. createTaxonomyFacets then walks that map depth-first, turning each key into a subfacet
 * and each id list into a NoOpClassifier. A row whose value in an inner column is null or empty
 * stops early and is filed under the key "" at that level, and those ids attach to the current
 * facet rather than to a subfacet. SORTERS and FORMATTERS are chosen per depth, and COMBINE_LEVELS
 * can fold a chain of single-child levels into one slash-joined subfacet.
 */
package com.renrevia.navigate.classify;

import com.renrevia.navigate.Facet;
import com.renrevia.navigate.NavigationException;
import com.renrevia.util.Setting;

import gnu.trove.THashMap;
import gnu.trove.TIntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StringTaxonomyBuilder extends SettingsHelper implements TaxonomyBuilder
{
	static
	{
		final String rcsid = "$Id: StringTaxonomyBuilder.java 42649 2012-06-18 16:26:55Z developer@vendor.example $";
	}
	
	/**
	 * Built once when the class loads and shared by every instance through getDefaultSettings.
	 */
	protected static Map defaultSettings = getLocalDefaultSettings();

	public static Map getLocalDefaultSettings()
	{
		try
		{
			Map m = createDefaultSettings(new Setting[] {
					ClassifierAdapter.getSortersSetting(),
					ClassifierAdapter.getFormattersSetting(),
					createSetting(COMBINE_LEVELS, Boolean.valueOf(false), true) });
			// Replaces the default of SORTERS with a one-element list, so every depth sorts its
			// keys with AlphaComparator unless the setting is changed.
			Object[] sorters = new Object[] { new AlphaComparator() };
			((Setting) m.get("SORTERS")).setDefault(Arrays.asList(sorters));
			return m;
		}
		catch (NavigationException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public Map getDefaultSettings()
	{
		return defaultSettings;
	}

	private static final String COMBINE_LEVELS = "COMBINE_LEVELS";

	/**
	 * ids and each values list share one index: values[j].get(i) is column j of the row whose id
	 * is ids.get(i). The last column gives the leaf key and earlier columns give the map levels.
	 * Example with two columns: rows (1,"A","x") and (2,"A","y") give {"A"={"x"=[1],"y"=[2]}}.
	 */
	public void createTaxonomy(TIntArrayList ids, List[] values, Set types, Facet facet, List structuredColumns)
			throws NavigationException
	{
		Map taxonomy = new THashMap();
		for (int i = 0; i < ids.size(); i++)
		{
			Map map = taxonomy;
			boolean earlyStop = false;
			// Stops before the last column, which the leaf step below handles.
			for (int j = 0; j < values.length - 1; j++)
			{
				Object value = values[j].get(i);
				// Keys are the toString form, so values with equal strings share one branch.
				if ((value != null) && (value.toString().length() > 0))
				{
					value = value.toString();
					Map newmap = (Map) map.get(value);
					if (newmap == null)
					{
						newmap = new THashMap();
						map.put(value, newmap);
					}
					map = newmap;
				}
				else
				{
					// A null or empty inner value ends this row's path here. Its id goes into the
					// "" list of the map reached so far, and the leaf step is skipped.
					earlyStop = true;
					TIntArrayList set = (TIntArrayList) map.get("");
					if (set == null)
					{
						set = new TIntArrayList();
						map.put("", set);
					}
					set.add(ids.get(i));
					break;
				}

			}
			if (earlyStop)
				continue;
			Object lastValue = values[(values.length - 1)].get(i);
			// Unlike the inner columns, a null leaf value does not end the path early; it becomes
			// the key "" at the deepest level, as an empty string does.
			if (lastValue == null)
			{
				lastValue = "";
			}
			else
			{
				lastValue = lastValue.toString();
			}
			TIntArrayList set = (TIntArrayList) map.get(lastValue);
			if (set == null)
			{
				set = new TIntArrayList();
				map.put(lastValue, set);
			}
			set.add(ids.get(i));
		}
		createTaxonomyFacets(taxonomy, facet, types, structuredColumns);
	}

	public void createTaxonomyFacets(Map map, Facet facet, Set types, List columns) throws NavigationException
	{
		List sorters = (List) getSetting("SORTERS");
		List formatters = (List) getSetting("FORMATTERS");
		createTaxonomyFacets(map, facet, types, columns, sorters, formatters, 0, null);
	}

	/**
	 * Handles one level of the nested map. depth selects the sorter and formatter, and previous
	 * holds the keys of single-child levels folded above this one, or is null when there are none.
	 */
	private void createTaxonomyFacets(Map map, Facet facet, Set types, List columns, List sorters, List formatters,
			int depth, ArrayList previous) throws NavigationException
	{
		ArrayList keys = new ArrayList();
		for (Iterator i = map.keySet().iterator(); i.hasNext();)
		{
			String name = i.next().toString();
			Object value = map.get(name);
			// A "" key holding ids comes from rows that stopped early or had an empty leaf. Those
			// ids classify the current facet itself, not a subfacet.
			if ((name.equals("")) && ((value instanceof TIntArrayList)))
			{
				facet.addClassifier(new NoOpClassifier(columns, (TIntArrayList) value));
			}
			else
			{
				keys.add(name);
			}
		}
		// With COMBINE_LEVELS on, a level with exactly one non-empty key and a map below it is
		// skipped: the key is added to newPrevious and the walk goes one depth deeper on the same
		// facet. Example: {"A"={"B"={"x"=[1]}}} yields a single subfacet named "A/B/x".
		if ((keys.size() == 1) && (getSetting("COMBINE_LEVELS").equals(Boolean.TRUE)))
		{
			String key = (String) keys.get(0);
			Object value = map.get(key);
			if ((value instanceof Map))
			{
				ArrayList newPrevious = new ArrayList();
				if (previous != null)
				{
					newPrevious.addAll(previous);
				}
				newPrevious.add(key);
				createTaxonomyFacets((Map) value, facet, types, columns, sorters, formatters, depth + 1, newPrevious);

				return;
			}
		}
		Comparator comparator = null;
		if ((sorters != null) && (sorters.size() > 0))
		{
			// When there are fewer sorters than levels, the last sorter is reused for all deeper
			// levels; with two sorters, depth 3 uses sorters.get(1).
			if (sorters.size() <= depth)
			{
				comparator = (Comparator) sorters.get(sorters.size() - 1);
			}
			else
			{
				comparator = (Comparator) sorters.get(depth);
			}
			Collections.sort(keys, comparator);
			facet.setComparator(comparator);
		}
		for (int index = 0; index < keys.size(); index++)
		{
			String name = (String) keys.get(index);
			Object value = map.get(name);

			// Only the first subfacet level after a fold gets the joined name; the recursion below
			// passes null for previous.
			Facet newFacet = facet.getSubfacet(combineLevels(previous, name, depth));
			// A formatter is applied only when one exists at this exact depth, and a null entry
			// leaves the description unchanged.
			if (formatters.size() > depth)
			{
				Formatter formatter = (Formatter) formatters.get(depth);
				if (formatter != null)
				{
					newFacet.setDescription(formatter.format(newFacet.getDescription()));
				}
			}

			if ((value instanceof TIntArrayList))
			{
				newFacet.addClassifier(new NoOpClassifier(columns, (TIntArrayList) value));
			}
			else
			{
				createTaxonomyFacets((Map) value, newFacet, types, columns, sorters, formatters, depth + 1, null);
			}
		}
	}

	/**
	 * Joins the folded keys and the current key with "/"; for example, previous ["A","B"] and
	 * current "x" give "A/B/x".
	 */
	protected String combineLevels(ArrayList previous, String current, int depth)
	{
		if (previous == null)
		{
			return current;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < previous.size(); i++)
		{
			sb.append(previous.get(i)).append("/");
		}
		sb.append(current);
		return sb.toString();
	}

	public String toString()
	{
		return getLabel("STRING_TAXONOMY_BUILDER");
	}
}
