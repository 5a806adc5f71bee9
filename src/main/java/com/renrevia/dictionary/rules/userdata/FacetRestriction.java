/*
 * Pairs a facet restriction string with a replace flag and expands that restriction against
 * variable bindings. expandVIL expands the text once per binding and labels the sentence with the
 * ranges the facet container reports. It then merges the distinct results into a new restriction,
 * leaving the receiver unchanged.
 */
package com.renrevia.dictionary.rules.userdata;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.match.MatchException;
import com.renrevia.match.Range;
import com.renrevia.match.VariableInstantiation;
import com.renrevia.match.vil.VILParser;
import com.renrevia.navigate.NavigationException;
import com.renrevia.navigate.impl.NavigationUtil;
import com.renrevia.nlp.Sentence;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class FacetRestriction {
	String restriction;
	boolean replace;
	
	public FacetRestriction(String restr, boolean repl) {
		restriction = restr;
		replace = repl;
	}
	
	public String getRestriction() {
		return restriction;
	}
	
	public boolean getReplace() {
		return replace;
	}
	
	/**
	 * With no bindings the set stays empty and the result holds a null restriction.
	 */
	public FacetRestriction expandVIL(VariableInstantiation vi, final Sentence sentence) throws MatchException, NavigationException {
		if (restriction == null || restriction.equals(""))
			return this;
		final HashSet restrs = new HashSet();
		final int labelId = sentence.type("LABEL");
		vi.forEach(new VariableInstantiation.Procedure() {
			public void execute(Map map) throws MatchException {
				try {
					String restr = VILParser.expand(restriction, sentence, map);
					restrs.add(restr);
					Map expansionVariables = Execution.context().navigation().getFacetContainer().getExpansionVariables(map, restr);
					Iterator i = expansionVariables.keySet().iterator();
					while (i.hasNext()) {
						String var = (String)i.next();
						Range r = (Range)expansionVariables.get(var);
						sentence.add(labelId, r, var);
					}
				} catch (RenreviaException e) {
					throw new MatchException(e);
				}
			}
		});
		// Distinct expansions are folded in HashSet order. With expansions a, b and c the result
		// is integrate(integrate(a, b), c), in whatever order the set yields them.
		String newRestriction = null;
		Iterator i = restrs.iterator();
		while (i.hasNext()) {
			String restr = (String)i.next();
			if (newRestriction == null)
				newRestriction = restr;
			else
				newRestriction = NavigationUtil.integrateRestrictions(newRestriction, restr);
		}
		return new FacetRestriction(newRestriction, replace);
	}
}
