/*
 * Turns a chart's configuration map into a ChartConfig by reading fixed keys and passing their
 * values straight to the constructor.
 */
package com.renrevia.retrieve.structured;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

import java.util.Map;

public class ChartController implements Controller
{
	static
	{
		new String("$Id: ChartController.java 42649 2012-06-18 16:26:55Z dev@builder.example $");
	}

	public Object get(Object value) throws ConfigControllerException
	{
		Map m = (Map) value;

		String description = (String) m.get("description");
		String field = (String) m.get("field");
		String xField = (String) m.get("x-field");

		// The casts need values already typed as Float and Integer, or they throw
		// ClassCastException. A missing key gives null, which ChartConfig then reports through its
		// has* methods.
		Float min = (Float) m.get("min");
		Float increment = (Float) m.get("increment");
		Integer numYValues = (Integer) m.get("numYValues");

		return new ChartConfig(description, field, xField, min, increment, numYValues);
	}
}
