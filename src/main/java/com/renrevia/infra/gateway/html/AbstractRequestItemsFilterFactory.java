/*
 * Builds the request filter tables: named accept/reject pattern pairs, their assignment to
 * parameter and header names, and the default pairs for unassigned names. The constructor runs a
 * fixed sequence: reset, built-in patterns, XML read from the servlet init parameter
 * "requestFilters", built-in assignments, match arrays, then logging. Subclasses supply compile,
 * formatting and logging, so compiled patterns stay opaque Objects here. Every table entry is a
 * three-element array {accept, reject or null, filter name}. The inner XMLProcessor writes into
 * the same maps as the built-in setup.
 */
package com.renrevia.infra.gateway.html;

import com.renrevia.infra.gateway.AgentException;
import com.renrevia.util.xml.AbstractNodeBuilder;
import com.renrevia.util.xml.NodeBuildingException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

public abstract class AbstractRequestItemsFilterFactory implements
		RequestItemsFilterFactory {
	static {
		String tmp = new String("$Id: AbstractRequestItemsFilterFactory.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $");
	}

	/**
	 * A single allowed-character class; callers add a "{min,max}" quantifier. For example, "^" +
	 * this + "{1,256}$" accepts 1 to 256 such characters, so an empty value fails the default
	 * patterns.
	 */
	protected static final String FILTER_BASE_PATTERN =
			"[a-zA-Z0-9 _\\.,:;\\?!&=/\\[\\]()\\-+*$@~]";

	/**
	 * logThroughContainer is only kept true when a context exists, since container logging needs
	 * it. If init() leaves name2PatternsMap non-null, the whole setup sequence is skipped. Config
	 * loading runs before setupDefaultFilters, and addFilter never overwrites a key, so
	 * assignments from the XML win over the built-in ones.
	 */
	public AbstractRequestItemsFilterFactory(ServletContext context,
			PrintWriter pwError, boolean logThroughContainer) {
		this.context = context;
		this.pwError = pwError;
		this.logThroughContainer = logThroughContainer && (context != null);

		synchronized (AbstractRequestItemsFilter.class) {
			try {
				init();
				if (name2PatternsMap == null) {
					resetPatterns();
					setupDefaultPatterns();
					setPatternsFromContext();
					setupDefaultFilters();
					buildMatches();
					logPatterns();
				}

			} catch (Exception ex) {
				// The exception is only logged; the RuntimeException thrown next does not carry it
				// as its cause.
				log("Filter init failed.", ex);
				throw new RuntimeException(
						"Startup failed, due to filter setup errors. Please check log files!");
			}
		}
	}
	
	abstract protected Object compile(String name, String pattern, boolean ignoreCase)  throws AgentException;

	protected Map name2PatternsMap;
	protected Map parameterPatternsMap;
	protected Object defaultParameterPatterns[];
	protected Object parameterMatches[];
	protected Map headerPatternsMap;
	protected Object defaultHeaderPatterns[];
	protected Object headerMatches[];
	protected ServletContext context;
	protected PrintWriter pwError = null;
	protected boolean logThroughContainer;
	
	
	abstract protected void log(String s);

	abstract protected void log(String s, Throwable ex);

	abstract protected String formatMatch(Object match);

	abstract protected String formatPattern(Object pattern);

	/**
	 * Also used by the XML reset attribute. It drops the built-in named patterns too, so after a
	 * reset any name used in setupDefaultFilters, such as "url", must be defined in the XML, or
	 * addFilter throws.
	 */
	protected void resetPatterns() {
		name2PatternsMap = new HashMap();
		parameterPatternsMap = new HashMap();
		headerPatternsMap = new HashMap();
		defaultParameterPatterns = null;
		defaultHeaderPatterns = null;
	}

	protected void setupDefaultPatterns() throws AgentException {
		addPatterns(
				"url",
				"^[a-zA-Z0-9\\\\ _\\.,:;\\?!%&=/\\[\\]()\\-+*$@#~]{1,1024}$",
				"(\\\\u[0-9A-Fa-f]{2}|#[0-9A-Fa-f]{2})");
		// An optional sign followed by 1 to 10 digits: "-123" passes, while "12345678901" (11
		// digits) fails.
		addPatterns("integer", "^(-|\\+)?[0-9]{1,10}$", null);
		addPatterns("all", "^.*$", null);
		addPatterns("question", "^.{1,1024}$",
				"(\\\\u[0-9A-Fa-f]{2}|#[0-9A-Fa-f]{2})");
		addPatterns("step_hist", (new StringBuilder()).append("^")
				.append(FILTER_BASE_PATTERN).append("{1,2048}$").toString(),
				null);
		addPatterns("feedback", "^[\\s\\S]{0,1024}$", null);
		// Both default pairs use the same 1 to 256 character pattern and carry the name
		// "defaultPattern" at index 2.
		defaultParameterPatterns = wrapPatterns(
				"defaultPattern",
				buildPatterns((new StringBuilder()).append("^")
						.append(FILTER_BASE_PATTERN).append("{1,256}$")
						.toString(), null));
		defaultHeaderPatterns = wrapPatterns("defaultPattern", buildPatterns(
				(new StringBuilder()).append("^").append(FILTER_BASE_PATTERN)
						.append("{1,256}$").toString(), null));
	}

	// Result layout: { acceptPattern, rejectPattern, filterName }
	protected Object[] wrapPatterns(String name, Object patterns[])
			throws AgentException {
		return (new Object[] { patterns[0], patterns[1], name });
	}

	/**
	 * Keys are either literal names or compiled patterns; a compiled key makes buildMatches create
	 * the match arrays. Header regexes are compiled case-insensitive, while the integer parameter
	 * regex is not.
	 */
	protected void setupDefaultFilters() throws AgentException {
		addFilter(parameterPatternsMap, "answer_url", "url");
		addFilter(parameterPatternsMap, "turl", "url");
		addFilter(parameterPatternsMap, "facet", "url");
		addFilter(parameterPatternsMap, "search_within_url", "url");
		
		addFilter(parameterPatternsMap,
				compile("integer items",
						"(iq_action|id|answer_id|prior_transaction_id|rating|page_start|page_number|page_size|answers_shown)",
						false), "integer");
		addFilter(parameterPatternsMap, "facetCollectionID", "url");
		addFilter(parameterPatternsMap, "question_box", "question");
		addFilter(parameterPatternsMap, "feedback", "feedback");
		addFilter(parameterPatternsMap, "sfield:PASSWORD", "all");
		addFilter(parameterPatternsMap, "step_hist", "step_hist");
		addFilter(headerPatternsMap, "referer", "url");
		addFilter(headerPatternsMap,
				compile("content- header", "^content-.*", true), "all");
	}

	/**
	 * Each call wraps the looked-up pair into a fresh array under the filter name. An unknown
	 * filterName throws, and a key already in the map is left as it is.
	 */
	protected void addFilter(Map filters, Object match, String filterName)
			throws AgentException {
		Object tmp[] = (Object[]) name2PatternsMap.get(filterName);
		if (tmp == null)
			throw new AgentException((new StringBuilder())
					.append("Unknown request filter ").append(filterName)
					.append(" for match ").append(match).toString());
		if (!filters.containsKey(match))
			filters.put(match, wrapPatterns(filterName, tmp));
	}

	/**
	 * Returns {accept, reject}; with a null rejectString the reject slot stays null, which means
	 * no reject check.
	 */
	protected Object[] buildPatterns(String acceptString, String rejectString)
			throws AgentException {
		Object acceptPattern = compile("_acceptPattern", acceptString, false);
		Object rejectPattern = rejectString == null ? null : compile(
				"_rejectPattern", rejectString, false);
		Object tmp[] = { acceptPattern, rejectPattern };
		return tmp;
	}

	protected void addPatterns(String name, String acceptString,
			String rejectString) throws AgentException {
		Object tmp[] = buildPatterns(acceptString, rejectString);
		// put replaces any earlier entry with the same name.
		name2PatternsMap.put(name, wrapPatterns(name, tmp));
	}

	/**
	 * Parse failures are printed and not rethrown, so construction goes on with whatever the maps
	 * hold at that point.
	 */
	protected void setPatternsFromContext() throws AgentException {
		if (context != null) {
			String filterString = context.getInitParameter("requestFilters");
			if (filterString != null && (filterString = filterString.trim())
					.length() > 0) {
				BufferedReader br = null;
				try {
					br = new BufferedReader(new StringReader(filterString));
					XMLProcessor p = new XMLProcessor();
					p.process(br);
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (br != null)
						try {
							br.close();
						} catch (IOException ex) {
						}
				}
			}
		}
	}

	/**
	 * Hook for subclasses, run before the setup sequence; setting name2PatternsMap here makes the
	 * constructor skip it.
	 */
	protected void init() {
	}

	/**
	 * The arrays are built only when some key is not a String, such as a compiled pattern.
	 * Otherwise they keep their previous value, which is null on first build.
	 */
	protected void buildMatches() {
		if (!onlyStringKeys(parameterPatternsMap.keySet()))
			parameterMatches = parameterPatternsMap.keySet().toArray();
		if (!onlyStringKeys(headerPatternsMap.keySet()))
			headerMatches = headerPatternsMap.keySet().toArray();
	}

	/**
	 * Prints every named pattern pair, then each parameter and header assignment with its filter
	 * name, between separator lines.
	 */
	protected void logPatterns() {
		log("******************************************************************************");
		for (Iterator it = name2PatternsMap.keySet().iterator(); it.hasNext();) {
			String name = (String) it.next();
			Object patterns[] = (Object[]) name2PatternsMap.get(name);
			log((new StringBuilder())
					.append("Filter (").append(name).append(") :")
					.append(" accept = ").append(formatPattern(patterns[0]))
					.append(" reject = ").append(formatPattern(patterns[1]))
					.toString());
		}

		log("******************************************************************************");
		log((new StringBuilder()).append("Default Parameter Patterns: filter: ")
				.append(defaultParameterPatterns[2]).append(" accept = ")
				.append(formatPattern(defaultParameterPatterns[0]))
				.append(" reject = ")
				.append(formatPattern(defaultParameterPatterns[1])).toString());
		for (Iterator it = parameterPatternsMap.keySet().iterator(); it
				.hasNext();) {
			Object match = it.next();
			Object patterns[] = (Object[]) parameterPatternsMap.get(match);
			log((new StringBuilder()).append("Parameter (")
					.append(formatMatch(match)).append(") -> ")
					.append(patterns[2]).append(" accept = ")
					.append(formatPattern(patterns[0])).append(" reject = ")
					.append(formatPattern(patterns[1])).toString());
		}

		log("******************************************************************************");
		log((new StringBuilder()).append("Default Header Patterns: filter: ")
				.append(defaultParameterPatterns[2]).append(" accept = ")
				.append(formatPattern(defaultParameterPatterns[0]))
				.append(" reject = ")
				.append(formatPattern(defaultParameterPatterns[1])).toString());
		for (Iterator it = headerPatternsMap.keySet().iterator(); it.hasNext();) {
			Object match = it.next();
			Object patterns[] = (Object[]) headerPatternsMap.get(match);
			log((new StringBuilder())
					.append("Header (").append(formatMatch(match)).append(") -> ")
					.append(patterns[2]).append(" accept = ")
					.append(formatPattern(patterns[0])).append(" reject = ")
					.append(formatPattern(patterns[1])).toString());
		}

		log("******************************************************************************");
	}

	/**
	 * Returns true for a null or empty set and stops at the first key that is not a String.
	 */
	protected boolean onlyStringKeys(Set in) {
		boolean flag = true;
		if (in != null) {
			for (Iterator it = in.iterator(); it.hasNext();) {
				Object o = it.next();
				if (!(o instanceof String)) {
					flag = false;
					break;
				}
			}

		}
		return flag;
	}

	/**
	 * Turns the XML from the init parameter into filter definitions and assignments, using flags
	 * set in preprocessNode and read in processNode. The flags for a tag are cleared when
	 * processNode meets that tag name.
	 */
	class XMLProcessor extends AbstractNodeBuilder {

		protected void preprocessNode(String name, Map attrs) throws Exception {
			// Only the first node's reset attribute is looked at; reset="true" clears all tables,
			// including the built-in ones.
			if (first) {
				String tmp = (String) attrs.get("reset");
				if (tmp != null) {
					Boolean b = Boolean.valueOf(tmp);
					if (b.equals(Boolean.TRUE))
						resetPatterns();
				}
				first = false;
			}
			if (name.equals("filter")) {
				// processNonFilter is never set back to false, so every filter element must come
				// before the first parameterFilter or headerFilter.
				if (processNonFilter)
					throw new NodeBuildingException(
							"filter must be defined before any acceptPattern and rejectPattern tags!");
				processFilter = true;
				filterName = (String) attrs.get("name");
				if (filterName == null
						|| (filterName = filterName.trim()).length() == 0)
					throw new NodeBuildingException(
							"Required attribute name is missing!");
				acceptPattern = null;
				rejectPattern = null;
			} else if (name.equals("parameterFilter")) {
				// match and matchType are cleared for each assignment, but filterName is not, so
				// an assignment without a filterName element reuses the last name set.
				match = null;
				matchType = null;
				processNonFilter = true;
				processParameterFilter = true;
			} else if (name.equals("headerFilter")) {
				match = null;
				matchType = null;
				processNonFilter = true;
				processHeaderFilter = true;
			}
		}

		protected Object processNode(String name, Map attrs, List children)
				throws Exception {
			Object rc = null;
			// The closing tags of filter, parameterFilter and headerFilter trigger the store;
			// child tags seen while a flag is set go to the matching item handler.
			if (name.equals("filter")) {
				processFilter = false;
				handleFilter();
			} else if (processFilter) {
				processFilter(name, attrs, children);
			} else if (name.equals("parameterFilter")) {
				processParameterFilter = false;
				handleParameterFilter();
			} else if (processParameterFilter) {
				processFilterItem("parameterFilter", name, attrs, children);
			} else if (name.equals("headerFilter")) {
				processHeaderFilter = false;
				handleHeaderFilter();
			} else if (processHeaderFilter)
				processFilterItem("headerFilter", name, attrs, children);
			return rc;
		}

		protected void processFilter(String name, Map attrs, List children)
				throws Exception {
			// Both patterns are compiled case-sensitive under the current filter's name; other
			// child tags are ignored.
			if (name.equals("acceptPattern"))
				acceptPattern = compile(filterName, getNodeText(children, name), false);
			else if (name.equals("rejectPattern"))
				rejectPattern = compile(filterName, getNodeText(children, name), false);
		}

		protected void processFilterItem(String tag, String name, Map attrs,
				List children) throws Exception {
			if (name.equals("match")) {
				matchType = (String) attrs.get("type");
				if (matchType == null
						|| (matchType = matchType.trim()).length() == 0)
					throw new NodeBuildingException(
							"Required attribute type is missing!");
				// With type "default" no match is read; the handler then sets the default pair
				// instead of a map entry. For example, type="string" with text "q" maps the
				// literal parameter "q".
				if (!matchType.equals("default")) {
					if (matchType.equals("string"))
						match = getNodeText(children, "match");
					else if (matchType.equals("regex"))
						match = compile((new StringBuilder()).append("_")
								.append(tag).toString(), getNodeText(
								children, name), processHeaderFilter);
					else
						throw new NodeBuildingException("Bad match type!");
				}
			} else if (name.equals("filterName"))
				filterName = getNodeText(children, name);
		}

		/**
		 * A filter needs an accept pattern, while reject may stay null. A name already present,
		 * such as "url", is replaced, so built-in assignments that refer to it later use the
		 * configured pair.
		 */
		protected void handleFilter() throws Exception {
			if (acceptPattern == null)
				throw new NodeBuildingException(
						(new StringBuilder())
								.append("No accept pattern defined for filter ")
								.append(filterName).toString());
			name2PatternsMap.put(filterName, new Object[] { acceptPattern,
					rejectPattern, filterName });
		}

		protected void handleParameterFilter() throws Exception {
			if (filterName != null && (filterName = filterName.trim()).length() != 0) {
				// The stored array is the shared named entry itself, not a copy with a new name,
				// unlike addFilter.
				Object patterns[] = (Object[]) name2PatternsMap
						.get(filterName);
				if (patterns == null)
					throw new NodeBuildingException((new StringBuilder())
							.append("Unknown filter name ").append(filterName)
							.toString());
				if (matchType.equals("default"))
					defaultParameterPatterns = patterns;
				else
					parameterPatternsMap.put(match, patterns);
			} else {
				throw new NodeBuildingException("No filter name defined!");
			}
		}

		/**
		 * Works like handleParameterFilter but fills the header map or the header default.
		 */
		protected void handleHeaderFilter() throws Exception {
			if (filterName != null && (filterName = filterName.trim()).length() != 0) {
				Object patterns[] = (Object[]) name2PatternsMap
						.get(filterName);
				if (patterns == null)
					throw new NodeBuildingException((new StringBuilder())
							.append("Unknown filter name ").append(filterName)
							.toString());
				if (matchType.equals("default"))
					defaultHeaderPatterns = patterns;
				else
					headerPatternsMap.put(match, patterns);
			} else {
				throw new NodeBuildingException("No filter name defined!");
			}
		}

		protected static final String FILTER_TAG = "filter";
		protected static final String ACCEPT_PATTERN_TAG = "acceptPattern";
		protected static final String REJECT_PATTERN_TAG = "rejectPattern";
		protected static final String PARAMETER_FILTER_TAG = "parameterFilter";
		protected static final String HEADER_FILTER_TAG = "headerFilter";
		protected static final String MATCH_TAG = "match";
		protected static final String FILTER_NAME_TAG = "filterName";
		protected static final String NAME_ATTR = "name";
		protected static final String TYPE_ATTR = "type";
		protected static final String TYPE_DEFAULT = "default";
		protected static final String TYPE_STRING = "string";
		protected static final String TYPE_REGEX = "regex";
		protected static final String RESET_ATTR = "reset";
		protected boolean processFilter;
		protected boolean processNonFilter;
		protected boolean processParameterFilter;
		protected boolean processHeaderFilter;
		protected String filterName;
		protected Object acceptPattern;
		protected Object rejectPattern;
		protected Object match;
		protected String matchType;
		protected boolean first;

		/**
		 * first starts true so that only the first processed node can request a reset.
		 */
		XMLProcessor() {
			processFilter = false;
			processNonFilter = false;
			processParameterFilter = false;
			processHeaderFilter = false;
			filterName = null;
			acceptPattern = null;
			rejectPattern = null;
			match = null;
			matchType = null;
			first = true;
		}
	}

}
