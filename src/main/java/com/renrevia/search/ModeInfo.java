package com.renrevia.search;

/**
 * A request mode. An active mode maps request types through config
 * requestprocessor.requestModeMap[&lt;name&gt;].mapping[&lt;type&gt;], and a class
 * search.impl.&lt;name&gt;ModeHelper, when present, adds the mode's values to the request.
 */
public interface ModeInfo
{
	public String getName();

	/**
	 * For CCAInfoImpl this is exactly the connected flag.
	 */
	public boolean isActive();

	public String toXml();
}
