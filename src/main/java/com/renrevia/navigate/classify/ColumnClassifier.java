package com.renrevia.navigate.classify;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.navigate.NavigationException;
import com.renrevia.retrieve.index.ComputedMatchLite;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.structured.StructuredDataService;
import com.renrevia.util.Setting;

import gnu.trove.TIntArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds a facet taxonomy from the values of columns of a structured table: the rows' values of
 * the COLUMNS of TABLE (read through the structured data service, or through the SQL of VIEW when
 * set) are handed with the row ids to the TAXONOMY_BUILDER, which creates the subfacets. The
 * classifier itself matches nothing; the subfacets hold the rows.
 */
public class ColumnClassifier extends StructuredClassifierAdapter
{
	private static final long serialVersionUID = 8100L;

	public static final String COLUMNS_LABEL = "COLUMNS";
	public static final String VIEW_LABEL = "VIEW";

	/**
	 * Built once when the class loads and shared by every instance.
	 */
	private static Map defaultSettings = createLocalDefaultSettings();

	/**
	 * A fresh map of fresh default settings (TABLE, COLUMNS, VIEW, TAXONOMY_BUILDER), which a
	 * subclass may change without touching this class's defaults.
	 */
	protected static Map createLocalDefaultSettings()
	{
		Setting columns = createSetting(COLUMNS_LABEL, new ArrayList(), 1);
		columns.setValidator(NON_EMPTY_LIST_VALIDATOR);
		Setting view = createSetting(VIEW_LABEL, "", true);
		try
		{
			// If the table or builder setting cannot be built, plain defaults are used: an empty
			// table name and a StringTaxonomyBuilder.
			return createDefaultSettings(new Setting[] { getTableSetting(0), columns, view, getTaxonomyBuilderSetting() });
		}
		catch (NavigationException e)
		{
			e.printStackTrace();
			return createDefaultSettings(new Setting[] { createSetting(TABLE_LABEL, "", 0), columns, view,
					createSetting(TAXONOMY_BUILDER_LABEL, new StringTaxonomyBuilder(), true) });
		}
	}

	public ColumnClassifier()
	{
	}

	protected Map getDefaultSettings()
	{
		return defaultSettings;
	}

	protected String getID()
	{
		return "COLUMN";
	}

	public boolean isAdHoc()
	{
		return false;
	}

	/**
	 * Adds the columns this classifier reads.
	 */
	public void getUsedFields(Set fields) throws NavigationException
	{
		List columns = (List) getSetting(COLUMNS_LABEL);
		if (columns != null)
			fields.addAll(columns);
	}

	/**
	 * Always returns EMPTY_MANDATORY: the result is the subfacets the taxonomy builder creates,
	 * and with no columns or an unclassified type none are created.
	 */
	public MatchLite classify(String type) throws RenreviaException
	{
		List columns = (List) getSetting(COLUMNS_LABEL);
		if ((columns == null) || (columns.size() == 0))
			return ComputedMatchLite.EMPTY_MANDATORY;
		Set collections = getClassifiedCollections();
		if ((type != null) && (!collections.contains(type)))
			return ComputedMatchLite.EMPTY_MANDATORY;
		// A copy, so the builder cannot change the COLUMNS setting through the list it receives.
		List used = new ArrayList(columns);
		Object[] idsAndValues = getIdsAndValues(type);
		TIntArrayList ids = (TIntArrayList) idsAndValues[0];
		// Entry 0 holds the ids and entries 1..n the column value lists, so values[i] belongs to
		// column i of COLUMNS.
		List[] values = new List[idsAndValues.length - 1];
		for (int i = 0; i < values.length; i++)
			values[i] = (List) idsAndValues[i + 1];
		if (values.length == 0)
			return ComputedMatchLite.EMPTY_MANDATORY;
		TaxonomyBuilder builder = (TaxonomyBuilder) getSetting(TAXONOMY_BUILDER_LABEL);
		builder.createTaxonomy(ids, values, collections, getFacet(), used);
		return ComputedMatchLite.EMPTY_MANDATORY;
	}

	/**
	 * The row ids (a TIntArrayList) followed by one list of values per column of COLUMNS, in that
	 * order.
	 */
	protected Object[] getIdsAndValues(String type) throws RenreviaException
	{
		StructuredDataService sds = Execution.context().structuredData();
		List columns = (List) getSetting(COLUMNS_LABEL);
		String table = getStringSetting(TABLE_LABEL);
		String view = (String) getSetting(VIEW_LABEL);
		// A VIEW that is empty or only spaces counts as unset, and the table is read directly.
		if ((view != null) && (view.trim().length() > 0))
			return sds.getFieldValues(columns, view, table);
		return sds.getFieldValues(columns, table);
	}
}
