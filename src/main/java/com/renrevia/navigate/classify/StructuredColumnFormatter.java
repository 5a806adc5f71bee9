/*
 * Formats numbers for display, using the decimal unit that the schema defines for the column named
 * by the TABLE and COLUMN settings. The unit is looked up on the first format call and kept in
 * _formatter. When the schema gives none, each call builds a unit: the structured-result default
 * for the value if the column uses auto units, otherwise a plain fallback. format(String) formats
 * the text only if it parses as a double and otherwise returns it unchanged.
 */
package com.renrevia.navigate.classify;

import com.renrevia.config.ConfigException;
import com.renrevia.infra.Execution;
import com.renrevia.navigate.NavigationException;
import com.renrevia.navigate.Resources;
import com.renrevia.response.StructuredResult;
import com.renrevia.retrieve.structured.Schema;
import com.renrevia.retrieve.structured.StructuredException;
import com.renrevia.util.DecimalUnit;
import com.renrevia.util.Setting;

import java.util.Map;

public class StructuredColumnFormatter extends SettingsHelper implements Formatter
{
	static
	{
		final String rcsid = "$Id: StructuredColumnFormatter.java 42649 2012-06-18 16:26:55Z developer@vendor.example $";
	}
	private static Map defaultSettings = null;
	protected static final String TABLE_LABEL = "TABLE";
	protected static final String COLUMN_LABEL = "COLUMN";

	public Map getDefaultSettings()
	{

		return defaultSettings;
	}

	public StructuredColumnFormatter()
	{
	}

	public StructuredColumnFormatter(String table, String column)
	{
		setSetting("TABLE", table);
		setSetting("COLUMN", column);
	}

	DecimalUnit _formatter = null;
	boolean _autoFormat = false;

	static
	{
		defaultSettings = createDefaultSettings(new Setting[] { createSetting("TABLE", ""), createSetting("COLUMN", "") });
	}

	public String format(double low, double high) throws NavigationException
	{
		// Works on a clone, so widening the significant figures for this range does not change the
		// unit reused by later calls.
		DecimalUnit formatter = (DecimalUnit) getFormatter(low).clone();
		formatter.setAtLeastEnoughSigFigs(low, high);
		return formatter.format(new Double(low)) + " - " + formatter.format(new Double(high));
	}

	public String format(double value) throws NavigationException
	{
		DecimalUnit formatter = getFormatter(value);
		return formatter.format(new Double(value));
	}

	public String format(String text) throws NavigationException
	{
		try
		{
			return format(Double.parseDouble(text));
		}
		catch (NumberFormatException e)
		{
		}
		return text;
	}

	private DecimalUnit getFormatter(double value) throws NavigationException
	{
		ensureFormatter();
		// A unit from the schema takes precedence; auto formatting is consulted only when the
		// schema gives none.
		if (_formatter != null)
		{
			return _formatter;
		}
		try
		{
			DecimalUnit du = null;
			if (_autoFormat)
			{
				du = StructuredResult.getDefaultDecimalUnit(value);
			}
			if (du == null)
			{
				du = new DecimalUnit("", "", 1L, 6, -1, true);
			}
			return du;
		}
		catch (ConfigException e)
		{
			throw new NavigationException(e);
		}
	}

	private void ensureFormatter() throws NavigationException
	{
		// While the schema gives no unit, the lookup runs again on every call, and each run also
		// sets _autoFormat again.
		if (_formatter == null)
			try
			{
				Schema schema = Execution.context().structuredData().getSchemas();
				String table = getStringSetting("TABLE");
				String column = getStringSetting("COLUMN");

				_formatter = schema.getDecimalUnit(table, column);
				_autoFormat = schema.useAutoUnit(table, column);
			}
			catch (StructuredException e)
			{
				throw new NavigationException(e);
			}
	}

	public String toString()
	{
		return Resources.get("STRUCTURED_COLUMN_FORMATTER");
	}
}
