/*
 * Holds one chart's configuration as it was read: a description, the field to plot, an x-axis
 * field, and optional minimum, increment and y-value count. Each optional number has a has* check
 * that callers test before calling its getter.
 */
package com.renrevia.retrieve.structured;

/** The <code>ChartConfig</code> Java bean is a holder class for chart configuration */
public class ChartConfig
{
	static
	{
		new String("$Id: ChartConfig.java 42649 2012-06-18 16:26:55Z dev@builder.example $");
	}

	private String _description;
	private String _field;
	private String _xField;
	private Float _min, _increment;
	private Integer _numYValues;

	public ChartConfig(String description, String field, String xField,
		Float min, Float increment, Integer numYValues)
	{
		_description = description;
		_field = field;
		_xField = xField;
		_min = min;
		_increment = increment;
		_numYValues = numYValues;
	}

	public String getDescription() { return _description; }

	public String getField() { return _field; }

	public String getXField() { return _xField; }

	public boolean hasMin() { return _min != null; }

	/**
	 * Unboxes _min, so this throws NullPointerException when no minimum was given; check hasMin
	 * first.
	 */
	public float getMin() { return _min; }

	public boolean hasIncrement() { return _increment != null; }

	/**
	 * Unboxes _increment, so this throws NullPointerException when it is null; check hasIncrement
	 * first.
	 */
	public float getIncrement() { return _increment; }

	public boolean hasNumYValues() { return _numYValues != null; }

	/**
	 * Unboxes _numYValues, so this throws NullPointerException when no count was set; guard with
	 * hasNumYValues.
	 */
	public int getNumYValues() { return _numYValues; }
}
