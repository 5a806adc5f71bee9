/*
 * Builds a numeric range taxonomy under a facet. Document values are turned into doubles, sorted
 * together with their ids, and split into equal-width leaf ranges between MIN_VALUE and MAX_VALUE,
 * with optional open-ended Under and Over buckets. createTaxonomy builds the detached leaf facets
 * first. createRanges then builds the nested tree of ranges, with BRANCHES children per level down
 * to DEPTH, and attaches the leaves to its bottom level in order. The leaf cursor numLeafs is
 * instance state shared by those two passes.
 */
package com.renrevia.navigate.classify;

import com.renrevia.navigate.Facet;
import com.renrevia.navigate.NavigationException;
import com.renrevia.util.Setting;

import gnu.trove.TIntArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RangeBasedTaxonomyBuilder extends SettingsHelper implements TaxonomyBuilder {
	static {
		new String("$Id: RangeBasedTaxonomyBuilder.java 42649 2012-06-18 16:26:55Z developer@vendor.example $");
	}

	/**
	 * One map shared by every instance, filled once by the static block below; per-instance values
	 * are stored as overrides through setSetting.
	 */
	private static Map defaultSettings;
	/**
	 * Branch count used for a level when BRANCHES is null or empty.
	 */
	public final static int DEFAULT_BRANCH_COUNT = 5;
	
	public static final String MIN_LABEL = "MIN_VALUE";
	public static final String MAX_LABEL = "MAX_VALUE";
	public static final String DEPTH_LABEL = "DEPTH";
	public static final String BRANCHES_LABEL = "BRANCHES";
	public static final String TOLERANCE = "TOLERANCE";
	public static final String MORE_THAN = "MORE_THAN";
	public static final String DO_MORE_THAN = "DO_MORE_THAN";
	public static final String LESS_THAN = "LESS_THAN";
	public static final String DO_LESS_THAN = "DO_LESS_THAN";
	public static final String DISPLAY_TOLERANCE = "DISPLAY_TOLERANCE";

	public Map getDefaultSettings() {
		return defaultSettings;
	}

	static {
		defaultSettings = createDefaultSettings(new Setting[] {});

		// BRANCHES defaults to the one-element list [5]; a level past the end of the list reuses
		// its last element, so this gives five branches at every level.
		ArrayList branches = new ArrayList();
		branches.add(new Integer(5));
		defaultSettings.put(MIN_LABEL, createSetting(MIN_LABEL,new Double(0)));
		defaultSettings.put(MAX_LABEL, createSetting(MAX_LABEL, new Double(0)));
		defaultSettings.put(BRANCHES_LABEL, createSetting(BRANCHES_LABEL, branches));
		defaultSettings.put(DEPTH_LABEL, createSetting(DEPTH_LABEL, new Integer(2)));
		defaultSettings.put(TOLERANCE, createSetting(TOLERANCE, new Double(0)));
		// The Over and Under labels are templates; getTemplateDescription puts the formatted bound
		// in place of "[]", or appends it when there is none.
		defaultSettings.put(MORE_THAN, createSetting(MORE_THAN, "Over", true));
		defaultSettings.put(DO_MORE_THAN, createSetting(DO_MORE_THAN, Boolean.TRUE));
		defaultSettings.put(LESS_THAN, createSetting(LESS_THAN, "Under", true));
		defaultSettings.put(DO_LESS_THAN, createSetting(DO_LESS_THAN, Boolean.TRUE));
		defaultSettings.put(DISPLAY_TOLERANCE, createSetting(DISPLAY_TOLERANCE,Boolean.FALSE, true));
		try {
			// If the formatter setting cannot be built, the stack trace is printed and the map
			// gets no FORMATTER entry.
			defaultSettings.put("FORMATTER", ClassifierAdapter.getFormatterSetting());
		} catch (NavigationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only allValues[0] is read, and it must hold one value per id as a Double or numeric String;
	 * both ids and that list are reordered in place by value.
	 */
	public void createTaxonomy(TIntArrayList ids, List[] allValues, Set types, Facet facet, List structuredColumns) throws NavigationException {
		Double min = (Double) getSetting("MIN_VALUE");
		Double max = (Double) getSetting("MAX_VALUE"); 
		List branch = (List) getSetting("BRANCHES");
		// The leaf count is the product of the per-level branch counts; with BRANCHES [5, 2] and
		// DEPTH 3 it is 5 * 2 * 2 = 20, because the last count repeats for deeper levels.
		int numLeafs = 1;
		int depth = ((Integer) getSetting("DEPTH")).intValue();
		
		//Validate depth.
		if (depth <= 0)
			depth = 1;
			
		//Determine the number of branches for depth.
		for (int i = 0; i < depth; i++) {
			int branchCount = DEFAULT_BRANCH_COUNT;
			if (branch != null) {
				int branchSize = branch.size();
				if (branchSize > 0) {
					Integer multiplier = (Integer) (branchSize > i? branch.get(i) : branch.get(branchSize - 1));
					branchCount = multiplier.intValue();
				}
			}
			numLeafs *= branchCount;
		}
		
		// Leaf width: with MIN 0, MAX 100 and 25 leaves it is 4, so leaf 3 covers 12 to 16. With
		// the default MIN and MAX of 0, every leaf has zero width.
		double interval = (max - min) / numLeafs;
		Facet[] leafs = new Facet[numLeafs];
		List values = allValues[0];
		//convert string values to numbers
		for(int i = 0; i < values.size(); i++)
		{
			Object o = values.get(i);
			if(o != null && o instanceof String)
			{
				//take any space.
				String s = (String)o;
				// Spaces are removed so that grouped numbers such as "1 000" parse; a string that
				// is still not a number makes new Double throw NumberFormatException.
				s = s.trim();
				s = s.replaceAll(" ", "");
				values.set(i, new Double(s));
			}
		}
		// After sorting, a single forward pass with valueCount puts each id in at most one bucket,
		// because each bucket takes the run of values below its upper bound.
		sort(ids, values);
		TIntArrayList leafIds = new TIntArrayList();
		int valueCount = 0;
		//anything less than
		if (getBooleanSetting("DO_LESS_THAN")) {
			while(valueCount < ids.size() && ((Number)values.get(valueCount)).doubleValue() < min) {
				leafIds.add(ids.get(valueCount));
				valueCount++;
			}
			getSubFacet(facet, Double.NEGATIVE_INFINITY, min, leafIds, structuredColumns);
		}
		
		for (int i = 0; i < numLeafs; i++) {
			leafIds.clear();
			double begin = min + interval * i;
			double end = begin + interval;
			while(valueCount < ids.size() && ((Number)values.get(valueCount)).doubleValue() < end) {
				leafIds.add(ids.get(valueCount));
				valueCount++;
			}
			leafs[i] = createFacet(facet, begin, end, leafIds, structuredColumns);
		}	
		// Resets the cursor createRanges uses to hand out leaves. Its depth-first walk visits
		// bottom-level ranges in ascending order, which matches the order of the leafs array.
		this.numLeafs = 0;
		createRanges(facet, min, max, 1, leafs, structuredColumns, types);
		
		//anything more than
		if (getBooleanSetting("DO_MORE_THAN")) {
			leafIds.clear();
			while(valueCount < ids.size()) {
				leafIds.add(ids.get(valueCount));
				valueCount++;
			}
			getSubFacet(facet, max, Double.POSITIVE_INFINITY, leafIds, structuredColumns);
		}
	}

	private int numLeafs = 0;
	
	/**
	 * level is 1-based, so BRANCHES index level-1 is this level's count, the same rule
	 * createTaxonomy used to size leafs. With MIN 0, MAX 100, BRANCHES [5] and DEPTH 2, level 1
	 * makes 0-20 through 80-100, and each of these recurses into five prebuilt leaves of width 4.
	 */
	private void createRanges(Facet f, double min, double max, int level, Facet[] leafs, List fields, Set types) throws NavigationException {
		List branches = (List) getSetting(BRANCHES_LABEL);
		Integer branch;
		if (branches != null && branches.size() > 0) {
			branch = (Integer) (branches.size() >= level? branches.get(level -1) : branches.get(branches.size() - 1));
		}
		else
			branch = new Integer(DEFAULT_BRANCH_COUNT);
		Integer depth = (Integer) getSetting(DEPTH_LABEL);
		double tolerance = ((Double) getSetting(TOLERANCE)).doubleValue();
		double interval = (max - min) / branch.doubleValue();
		boolean leaf = level >= depth.intValue();
		
		for (int i = 0; i < branch.intValue(); i++) {
			double intervalMin = min + i * interval;
			double intervalMax = intervalMin + interval;
			// The stored max is lowered by TOLERANCE so that neighbouring ranges do not share a
			// bound. The name keeps the raw intervalMax, and the description uses the lowered
			// value only when DISPLAY_TOLERANCE is set.
			double intervalMaxWithTolerance = intervalMax - tolerance;
			Facet childFacet = null;
			if (leaf) {
				Facet leafFacet = leafs[numLeafs++];
				childFacet = f.getSubfacet(leafFacet.getName(), leafFacet.getDescription());
                childFacet.setMinValue(leafFacet.getMinValue());
                childFacet.setMaxValue(leafFacet.getMaxValue());
				Iterator c = leafFacet.getClassifiers().iterator();
				while (c.hasNext())
					childFacet.addClassifier((Classifier) c.next());			
			}
			else {
				double displayMax = getBooleanSetting(DISPLAY_TOLERANCE) ? intervalMaxWithTolerance : intervalMax;
				childFacet = f.getSubfacet(intervalMin + "-" + intervalMax, getDescription(intervalMin, displayMax));			
		        childFacet.setMinValue(intervalMin + "");
		        childFacet.setMaxValue(intervalMaxWithTolerance + "");
			}
			if (!leaf)
				createRanges(childFacet, intervalMin, intervalMax, level + 1, leafs, fields, types);
		}
	}

	/**
	 * Used for the open-ended Under and Over buckets; one bound is an infinity, which
	 * getDescription detects.
	 */
	protected Facet getSubFacet(Facet facet, double min, double max, TIntArrayList ids, List fields) throws NavigationException {
		Facet f = facet.getSubfacet(min + "-" + max, getDescription(min, max));			
		f.addClassifier(new NoOpClassifier(fields, ids));
		return f;
	}	
	
	/**
	 * Builds a leaf that is not yet attached to the tree. Its name keeps the raw max while the
	 * stored max drops by TOLERANCE; for example, 12-16 with tolerance 0.01 stores 15.99.
	 */
	protected Facet createFacet(Facet facet, double min, double max, TIntArrayList ids, List fields) throws NavigationException {
		double tolerance = ((Double) getSetting(TOLERANCE)).doubleValue();
		Facet f = new Facet();
		double displayMax = getBooleanSetting(DISPLAY_TOLERANCE) ? max - tolerance : max;
		f.setDescription(getDescription(min, displayMax));
		f.setName(min + "-" + max);
		f.addClassifier(new NoOpClassifier(fields, ids));
		f.setMinValue(min + "");
		f.setMaxValue(max - tolerance + "");
		return f;
	}
	
	/**
	 * An infinite bound selects the LESS_THAN or MORE_THAN template with the finite bound;
	 * otherwise the formatter renders the pair.
	 */
	protected String getDescription(double min, double max) throws NavigationException {
		Formatter formatter = (Formatter)getSetting("FORMATTER");
		String name;
		if (min == Double.NEGATIVE_INFINITY)
			name = getTemplateDescription(getStringSetting(LESS_THAN), formatter.format(max));
		else if (max == Double.POSITIVE_INFINITY)
			name = getTemplateDescription(getStringSetting(MORE_THAN), formatter.format(min));		
		else
			name = formatter.format(min, max);
		return name;
	}
	
	/**
	 * The amount is used as a regex replacement, where "$" refers to a group, so each "$" gets a
	 * backslash first. Template "Under []" with amount "$5" gives "Under $5", and so does template
	 * "Under", because it has no "[]" to replace.
	 */
	private String getTemplateDescription(String template, String amount) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < amount.length(); i++) {
			char c = amount.charAt(i);
			if(c == '$') {
				//shit. damn regular expressing. escape it again.
				sb.append("\\");
			}
			sb.append(c);
		}
		String result = template.replaceAll("\\[\\]", sb.toString());
		if(result.equals(template))
			result = template + " " + amount;	
		return result;
	}
	
	/**
	 * Sorts id-value pairs by value and writes them back, so ids stay aligned with their values.
	 * The sort is stable, so equal values keep their input order; values must be mutually
	 * Comparable, which is why strings become Double first.
	 */
	private void sort(TIntArrayList ids, List values) {
		final class Temp {
			Temp(int _id, Object _o) {
				id = _id;
				o = (Comparable) _o;
			}
			int id;
			Comparable o;
		}
		ArrayList list = new ArrayList();
		for(int i = 0; i < ids.size(); i++) {
			list.add(new Temp(ids.get(i), values.get(i))); 
		}
		Collections.sort(list, new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((Temp)o1).o.compareTo(((Temp)o2).o);
			}
		});
		
		ids.clear();
		values.clear();
		for(int i = 0; i<list.size(); i++)
		{
			Temp t = (Temp)list.get(i);
			ids.add(t.id);
			values.add(t.o);
		}
				
	}
	
	/**
	 * The display name comes from the RANGE_TAXONOMY_BUILDER resource.
	 */
	public String toString() {
		return getLabel("RANGE_TAXONOMY_BUILDER");
	}	
}
