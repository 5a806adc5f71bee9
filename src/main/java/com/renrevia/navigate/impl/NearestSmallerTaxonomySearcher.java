package com.renrevia.navigate.impl;

import com.renrevia.navigate.Facet;
import com.renrevia.navigate.NavigationException;
import com.renrevia.navigate.TaxonomySearcher;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Implements a lookup value of the greatest taxonomy value less than or 
 * equal the search value.  This only works within a sorted taxonomy.
 */
public class NearestSmallerTaxonomySearcher implements TaxonomySearcher
{
	/**
	 * Conducts a depth first search for the nearest smaller facet.  Relies on a 
	 * sorted taxonomy and returns the first match found.
	 */
	public Facet search(Facet f, String name) throws NavigationException{
		// Children are scanned last to first, so the highest-ordered matching branch is found
		// first.
		Comparator c = f.getComparator();
		ArrayList subfacets = f.getSubfacets();
		if(subfacets != null)
		{
			for(int i=subfacets.size()-1; i>=0; i--)
			{				
				Facet child = (Facet)subfacets.get(i);
				if(child.isTransient())
					continue;
					
				Facet result = search(child, name);
				if(result != null)
					return result;
			}
		}
		try 
		{
			String min = f.getMinValue();
			String max = f.getMaxValue();
			
			// Outside the range, the facet is accepted only when name lies above max, making it
			// the nearest smaller value. Example: range [c,f] with name "z" returns this facet;
			// name "a" returns null.
			if((c.compare(min, name) > 0) ||
			   (c.compare(name, max) > 0))
			{
				if(c.compare(name, max) < 0)
					return null;
			}
				   
			return f;
		} catch (Exception e) {
			// Comparator failures count as no match for this facet.
			return null;
		}
	}

}
