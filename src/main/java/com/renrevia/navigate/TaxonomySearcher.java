/*
 * Contract for finding a Facet from a given facet and a reference key.
 */
package com.renrevia.navigate;

public interface TaxonomySearcher {
	public Facet search(Facet facet, String refKey)
			throws NavigationException;
}
