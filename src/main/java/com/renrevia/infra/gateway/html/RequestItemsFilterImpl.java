/*
 * Evaluates the factory's compiled patterns with java.util.regex.
 */
package com.renrevia.infra.gateway.html;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * A request filter with java.util.regex patterns.
 */
public class RequestItemsFilterImpl extends AbstractRequestItemsFilter
{
	public RequestItemsFilterImpl(HttpServletRequest request,
			AbstractRequestItemsFilterFactory factory, boolean debug) {
		super(request, factory, debug);
	}

	protected boolean matches(Object pattern, String value) {
		// matches() needs the whole value and find() any substring, so the pattern a+ on baa fails
		// here but succeeds in find.
		return ((Pattern) pattern).matcher(value).matches();
	}

	protected boolean find(Object pattern, String value) {
		return ((Pattern) pattern).matcher(value).find();
	}
}
