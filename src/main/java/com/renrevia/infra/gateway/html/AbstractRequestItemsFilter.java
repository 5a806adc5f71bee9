package com.renrevia.infra.gateway.html;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Applies the patterns of an {@link AbstractRequestItemsFilterFactory} to one request. Each
 * pattern set is { acceptPattern, rejectPattern, filterName }: a value passes when the accept
 * pattern matches it and the reject pattern (if any) is found nowhere in it. The set of an item is
 * the one mapped to its name, else the first whose compiled match key matches the name, else the
 * default set.
 */
public abstract class AbstractRequestItemsFilter implements RequestItemsFilter
{
	protected final HttpServletRequest request;
	protected final AbstractRequestItemsFilterFactory factory;
	protected final boolean debug;
	protected boolean enabled = true;

	protected AbstractRequestItemsFilter(HttpServletRequest request,
			AbstractRequestItemsFilterFactory factory, boolean debug) {
		this.request = request;
		this.factory = factory;
		this.debug = debug;
	}

	/** Whether the whole value matches the compiled pattern. */
	protected abstract boolean matches(Object pattern, String value);

	/** Whether the compiled pattern is found somewhere in the value. */
	protected abstract boolean find(Object pattern, String value);

	public void enable(boolean enabled) {
		this.enabled = enabled;
	}

	public String getParameter(String name) {
		return filter("parameter", name, request.getParameter(name),
				factory.parameterPatternsMap, factory.parameterMatches, factory.defaultParameterPatterns);
	}

	public String[] getParameterValues(String name) {
		String[] values = request.getParameterValues(name);
		// An absent parameter gives an empty array, not null, so callers can loop without a check.
		if (values == null)
			return new String[0];
		String[] out = new String[values.length];
		for (int i = 0; i < values.length; i++)
			out[i] = filter("parameter", name, values[i], factory.parameterPatternsMap,
					factory.parameterMatches, factory.defaultParameterPatterns);
		return out;
	}

	public String getHeader(String name) {
		return filter("header", name, request.getHeader(name), factory.headerPatternsMap,
				factory.headerMatches, factory.defaultHeaderPatterns);
	}

	protected String filter(String kind, String name, String value, Map patternsMap,
			Object[] matchKeys, Object[] defaults) {
		// Null values, and every value while the filter is disabled, come back unchanged and are
		// not logged.
		if (value == null || !enabled)
			return value;
		Object[] patterns = patternsFor(name, patternsMap, matchKeys, defaults);
		// With no named set, no matching key and no default set, the value passes.
		if (patterns == null)
			return value;
		// A null accept pattern accepts every value. Accept needs a whole match and reject only a
		// substring, so a reject pattern "<" drops "a<b".
		boolean accepted = patterns[0] == null || matches(patterns[0], value);
		boolean rejected = patterns[1] != null && find(patterns[1], value);
		if (accepted && !rejected)
			return value;
		if (debug)
			factory.log("Filtered out " + kind + " " + name + " (filter " + patterns[2] + ")");
		return null;
	}

	private Object[] patternsFor(String name, Map patternsMap, Object[] matchKeys, Object[] defaults) {
		// The exact name comes first, so a set mapped to the name wins over any pattern key that
		// also matches it.
		Object[] patterns = (Object[]) patternsMap.get(name);
		if (patterns != null)
			return patterns;
		// Only compiled keys are tried, in array order, and String entries are skipped; the first
		// key that matches the whole name wins.
		if (matchKeys != null) {
			for (int i = 0; i < matchKeys.length; i++) {
				if (!(matchKeys[i] instanceof String) && matches(matchKeys[i], name))
					return (Object[]) patternsMap.get(matchKeys[i]);
			}
		}
		return defaults;
	}
}
