/*
 * Collects implicit matches and keeps the highest score seen for each search component. Both add
 * methods update that per-component maximum, but only the ScoredRange form also stores the match.
 * freeze adds the maxima into sum, which score returns. Call freeze once, after the last add,
 * because a second call adds the values again.
 */
package com.renrevia.retrieve.index.impl.scoring;

import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.match.ScoredRange;

import gnu.trove.THashSet;
import gnu.trove.TObjectIntHashMap;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class ImplicitMatchSet implements Serializable {
	    private static final long serialVersionUID = 8100L;

	TObjectIntHashMap scScores;
	int sum = 0;
	Set implicitMatches;

    static { new String("$Id: ImplicitMatchSet.java 42649 2012-06-18 16:26:55Z dev@corp.example $"); }

	public void add(ScoredRange match) {
		SearchComponent sc = match.getSearchComponent();
		int score = match.getRawScore();

		if (scScores == null) {					
			scScores = new TObjectIntHashMap();
		}

		// Trove returns 0 for a missing key, so a component's first score is stored only if it is
		// above 0. A component seen only with scores of 0 or less is never recorded, and contains
		// reports false for it.
		int highScore = scScores.get(sc);
		if (score > highScore) {
			scScores.put(sc, score);
		}


		if (implicitMatches == null) {
			implicitMatches = new THashSet();
		}
		implicitMatches.add(match);
	}

	public void add(SearchComponent sc, int slotScore) {
		if (scScores == null) {
			scScores = new TObjectIntHashMap();
		}

		int highScore = scScores.get(sc);
		if (slotScore > highScore) {
			scScores.put(sc, slotScore);
		}
	}

	public boolean contains(SearchComponent sc) {
		if (scScores == null) {
			return false;
		}
		else {
			return scScores.containsKey(sc);
		}
	}

	public void freeze() {
		if (scScores == null) {
			return;
		} // nothing to do
		int[] scores = scScores.getValues();
		for (int i = 0; i < scores.length; i++) {
			sum += scores[i];
		}
	}

	public int score() {
		return sum;
	}

	/**
	 * Returns null until the ScoredRange form of add has been called.
	 */
	public Collection getImplicitMatches() {
		return implicitMatches;
	}
	
	public Set getSearchComponents() {
		Set set = new HashSet();
		if(scScores != null) {
			CollectionUtils.addAll(set, scScores.keys());
		}
		return set;
	}
}
