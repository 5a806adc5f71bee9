package com.renrevia.config;

/**
 * One name/value pair of config (field-name, field-value), built by NamePairsController.
 */
public class NamePairs implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	public final String name;
	public final String value;

	public NamePairs(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public String toString()
	{
		// Null parts print as "null"; for example, name "a" with a null value gives "a=null".
		return name + "=" + value;
	}
}
