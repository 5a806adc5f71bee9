/*
 * Orders SearchComponent objects: equal components compare as zero, others by collection name,
 * then by importance id, then by hash code. The comparator holds no instance fields, so the shared
 * INSTANCE can be reused.
 */
package com.renrevia.dictionary.rules.userdata;

import java.io.Serializable;
import java.util.Comparator;

public class SearchComponentComparator implements Comparator, Serializable {
	private static final long serialVersionUID = 8100L;
	public static final SearchComponentComparator INSTANCE = new SearchComponentComparator();

	@Override
	public int compare(Object o1, Object o2) {
		SearchComponent sc1 = (SearchComponent)o1;
		SearchComponent sc2 = (SearchComponent)o2;

		if (sc1.equals( sc2))
			return 0;

		// getCollectionName returns "" for a null name, so a null name sorts the same as an empty
		// one.
		if (! sc1.getCollectionName().equals( sc2.getCollectionName()))
			return sc1.getCollectionName().compareTo(sc2.getCollectionName());

		// Lower importance ids sort first, e.g. TRIVIAL (id 0) comes before REQUIRED (id 4).
		if (! sc1.getImportance().equals( sc2.getImportance()))
			return sc1.getImportance().getId() - sc2.getImportance().getId();

		// Unequal components in the same collection with the same importance are ordered by hash
		// code, so the ordering stays symmetric.
		int h1 = sc1.hashCode();
		int h2 = sc2.hashCode();
		return h1 < h2 ? -1 : (h1 == h2 ? 0 : 1);
	}

	@Override
	public boolean equals( Object other ) {
		// Any two instances count as equal, since none holds per-instance state.
		return other instanceof SearchComponentComparator;
	}
}
