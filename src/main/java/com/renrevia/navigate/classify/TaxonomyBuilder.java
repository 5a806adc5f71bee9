/*
 * A cloneable builder that turns ids with parallel lists of column values into subfacets and
 * classifiers under a given facet.
 */
package com.renrevia.navigate.classify;

import com.renrevia.navigate.Facet;
import com.renrevia.navigate.NavigationException;
import com.renrevia.util.PublicCloneable;

import gnu.trove.TIntArrayList;

import java.util.List;
import java.util.Set;

public abstract interface TaxonomyBuilder extends PublicCloneable
{
	public abstract void createTaxonomy(TIntArrayList ids, List[] values, Set types, Facet facet, List structuredColumns)
			throws NavigationException;
}
