package com.renrevia.infra.gateway.html;

/**
 * Reads the parameters and headers of one HTTP request through the configured accept and reject
 * patterns: a value that does not pass reads as null.
 */
public interface RequestItemsFilter
{
	/**
	 * Null both when the parameter is absent and when its value does not pass.
	 */
	public String getParameter(String name);

	/**
	 * The values of the parameter, with null for each value that does not pass; an empty array
	 * when the parameter is absent.
	 */
	public String[] getParameterValues(String name);

	/**
	 * Null both when the header is absent and when its value does not pass.
	 */
	public String getHeader(String name);

	/** Turns the filtering off (values read unchanged) or back on. */
	public void enable(boolean enabled);
}
