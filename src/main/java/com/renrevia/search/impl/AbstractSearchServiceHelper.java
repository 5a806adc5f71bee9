package com.renrevia.search.impl;

/**
 * Base of the search service helpers, whose static methods turn one search service call into a
 * request sent through the gateway.
 */
public abstract class AbstractSearchServiceHelper
{
	/**
	 * Only subclasses call this. The class is abstract, so it is never instantiated itself.
	 */
	protected AbstractSearchServiceHelper()
	{
	}
}
