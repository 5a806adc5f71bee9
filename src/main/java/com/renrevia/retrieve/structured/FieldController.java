/*
 * Builds a SchemaField from one field's configuration map. Missing optional entries are replaced
 * by fixed defaults.
 */
package com.renrevia.retrieve.structured;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.util.DecimalUnit;

import java.util.Map;

/**
 * The <code>FieldController</code> builds a <code>SchemaField</code> from
 * a field's configuration map.
 */
public class FieldController implements Controller
{
	static
	{
		new String("$Id: FieldController.java 42649 2012-06-18 16:26:55Z dev@builder.example $");
	}

	public Object get(Object value) throws ConfigControllerException
	{
		Map m = (Map) value;

		Boolean exists = (Boolean) m.get("exists");
		Boolean groupable = (Boolean) m.get("groupable");
		Boolean graphable = (Boolean) m.get("graphable");
		Boolean useAutoUnit = (Boolean) m.get("useAutoUnit");

		// A missing exists defaults to true, while missing groupable, graphable and useAutoUnit
		// default to false. Description, alternate and unit are passed through and may be null.
		// For example, a map holding only description "Size" yields a field that exists and is
		// neither groupable nor graphable.
		return new SchemaField(
			(String) m.get("description"),
			exists == null ? true : exists.booleanValue(),
			groupable == null ? false : groupable.booleanValue(),
			graphable == null ? false : graphable.booleanValue(),
			(String) m.get("alternate"),
			(DecimalUnit) m.get("unit"),
			useAutoUnit == null ? false : useAutoUnit.booleanValue());
	}
}
