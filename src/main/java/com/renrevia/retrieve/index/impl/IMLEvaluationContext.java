/*
 * Carries per-query evaluation state: the index and its caches, the collection name, an optional
 * int restriction set and variable bindings collected while matching. addVariableBinding merges
 * every match bound to the same name by union. filterVariables later narrows each binding to the
 * final result and drops names that no longer overlap it. describeBindings and toString render
 * this state for logging.
 */
package com.renrevia.retrieve.index.impl;

import com.renrevia.retrieve.index.Index;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.index.cache.ExpressionCache;
import com.renrevia.retrieve.index.cache.QueryCache;

import gnu.trove.TIntHashSet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.SystemUtils;

public class IMLEvaluationContext extends IMLContext {
	private static final long serialVersionUID = 8100L;

	static {
		new String("$Id: IMLEvaluationContext.java 42649 2012-06-18 16:26:55Z jdoe@example.com $");
	}

	/**
	 * The index and both caches are transient, so a deserialized context holds them as null.
	 */
	public transient Index index;

	public transient QueryCache queryCache;

	public transient ExpressionCache exprCache;

	public String collectionName;

	public boolean cacheSuppressed = false;

	public TIntHashSet restriction = null;

	/**
	 * This field hides IMLContext.depth; toString reads this one, which starts at -1.
	 */
	public int depth = -1;

	public boolean varsEnabled = false;

	public Map variables = null;

	boolean hasSubSections = false;

	/**
	 * The restriction argument is stored in the restriction field; index must be non-null
	 * because its expression cache is read here.
	 */
	public IMLEvaluationContext(Index index, QueryCache queryCache,
			String collectionName, TIntHashSet restriction) {
		this.index = index;
		this.collectionName = collectionName;
		this.restriction = restriction;
		exprCache = index.getExpressionCache();
		this.queryCache = queryCache;
	}

	public Map getVariableBindings() {
		return variables;
	}

	/**
	 * Binding a name twice keeps the union of both matches, so x bound to m1 then m2 ends as
	 * m1.union(m2).
	 */
	void addVariableBinding(String var, MatchLite result) {
		if (variables == null) {
			variables = new HashMap();
		}
		MatchLite binding = (MatchLite) variables.get(var);
		if (binding != null) {
			binding = binding.union(result);
		} else
			binding = result;
		variables.put(var, binding);
	}

	void filterVariables(MatchLite finalResult) {
		if (variables == null)
			return;
		for (Iterator i = variables.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			MatchLite binding = (MatchLite) e.getValue();
			// overlap keeps only the part shared with the final result. Removal goes through the
			// iterator so the map can change mid-loop.
			binding = binding.overlap(finalResult);
			if (binding.isEmpty()) { // if disjoint.
				i.remove();
				continue;
			}
			e.setValue(binding);
		}

	}

	public String describeBindings() {
		return describeBindings("");
	}

	/**
	 * Each binding gets its own line after the prefix. With no map it returns a placeholder, but a
	 * map emptied by filterVariables yields an empty string.
	 */
	public String describeBindings(String prefix) {
		if (variables == null) {
			return prefix + "[No bindings]";
		}
		StringBuffer sb = new StringBuffer();
		for (Iterator i = variables.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			MatchLite binding = (MatchLite) entry.getValue();
			String var = (String) entry.getKey();
			sb.append(prefix).append(var).append(" -> ").append(binding).append(
					SystemUtils.LINE_SEPARATOR);
		}
		return sb.toString();
	}

	public String toString() {
			return "#<IMLEvaluationContext section: " + sectionString(currentSection)
					+ " depth: " + depth + " collection: " + collectionName
					+ ">";
	}
}
