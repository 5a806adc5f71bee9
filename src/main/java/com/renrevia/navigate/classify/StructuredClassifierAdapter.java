/*
 * Base class for classifiers over the one structured table named by the TABLE setting. It offers a
 * TABLE setting whose choices are the schema's tables, maps that table to its navigation type for
 * getClassifiedCollections, and evaluates conditions against the table. The schema is fetched from
 * the execution context on first use and cached in a static field that all subclasses share.
 */
package com.renrevia.navigate.classify;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.navigate.NavigationException;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.structured.Schema;
import com.renrevia.retrieve.structured.StructuredDataService;
import com.renrevia.retrieve.structured.StructuredException;
import com.renrevia.util.Setting;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public abstract class StructuredClassifierAdapter extends ClassifierAdapter implements StructuredClassifier
{
	static
	{
		final String rcsid = "$Id: StructuredClassifierAdapter.java 42649 2012-06-18 16:26:55Z developer@vendor.example $";
	}
	public static final String TABLE_LABEL = "TABLE";
	/**
	 * Filled on first use by ensureSchemas; later calls reuse it.
	 */
	protected static Schema _schemas;

	protected static Setting getTableSetting() throws NavigationException
	{
		return getTableSetting(-1);
	}

	protected static Setting getTableSetting(int layoutPos) throws NavigationException
	{
		ensureSchemas();
		ArrayList tables = new ArrayList();
		tables.addAll(_schemas.getTables());
		// The default is the first table, or "" when the schema has none.
		Setting setting = createSetting("TABLE", tables, null, tables.size() > 0 ? tables.get(0) : "");
		setting.setLayoutPosition(layoutPos);
		return setting;
	}

	public Set getClassifiedCollections()
	{
		String table = (String) getSetting("TABLE");
		try
		{
			// If the lookup throws, the raw table name from the setting is returned instead.
			table = Execution.context().structuredData().getNavigationType(table);
		}
		catch (RenreviaException e)
		{
			e.printStackTrace();
		}
		HashSet s = new HashSet();
		s.add(table);
		return s;
	}

	protected MatchLite evaluateCondition(String condition) throws RenreviaException
	{
		StructuredDataService sds = Execution.context().structuredData();
		return sds.evaluateCondition(condition, getStringSetting("TABLE"));
	}

	private static void ensureSchemas() throws NavigationException
	{
		if (_schemas == null)
			try
			{
				_schemas = Execution.context().structuredData().getSchemas();
			}
			catch (StructuredException e)
			{
				throw new NavigationException(e);
			}
	}
}
