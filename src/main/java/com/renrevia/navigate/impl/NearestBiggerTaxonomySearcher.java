package com.renrevia.navigate.impl;

import com.renrevia.navigate.Facet;
import com.renrevia.navigate.NavigationException;
import com.renrevia.navigate.TaxonomySearcher;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Implements a lookup value of the smallest taxonomy value greater than or 
 * equal the search value.  This only works within a sorted taxonomy.
 */
public class NearestBiggerTaxonomySearcher implements TaxonomySearcher
{
	/**
	 * Conducts a depth first search for the nearest bigger facet.  Relies on a 
	 * sorted taxonomy and returns the first match found.
	 */
	public Facet search(Facet f, String name) throws NavigationException{
		// Children are searched first, in ascending order. A matching leaf is therefore returned
		// ahead of its enclosing parent.
		Comparator c = f.getComparator();
		ArrayList subfacets = f.getSubfacets();
		if(subfacets != null)
		{
			for(int i=0; i<subfacets.size(); i++)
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
			
			// A facet whose range excludes name is still accepted when name lies below min. That
			// makes it the nearest bigger value. Example: range [c,f] with name "a" returns this
			// facet; name "z" returns null.
			if((c.compare(min, name) > 0) ||
			   (c.compare(name, max) > 0))
			{
				if(c.compare(name, min) > 0)
					return null;
			}
				   
			return f;
		} catch (Exception e) {
			// Comparator failures, such as a null min or max, count as no match instead of
			// aborting the search.
			return null;
		}
	}

}
