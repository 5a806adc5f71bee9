package com.renrevia.infra.gateway.html;

import javax.servlet.http.HttpServletRequest;

/**
 * Creates the filters of requests; one factory is kept per servlet context.
 */
public interface RequestItemsFilterFactory
{
	/**
	 * With debug set, the filter logs each value it drops.
	 */
	public RequestItemsFilter newInstance(HttpServletRequest request, boolean debug);
}
