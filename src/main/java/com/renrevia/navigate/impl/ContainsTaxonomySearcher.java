/*
 * Finds the deepest facet whose range contains a search string. Each node's subfacets are searched
 * depth-first before the node itself, so the first containing descendant in list order wins over
 * its ancestors. Bounds are inclusive and are tested with each node's own comparator.
 */
package com.renrevia.navigate.impl;

import com.renrevia.navigate.Facet;
import com.renrevia.navigate.NavigationException;
import com.renrevia.navigate.TaxonomySearcher;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Searches taxonomy for the deepest facet whose range contains the search string.
 */
public class ContainsTaxonomySearcher implements TaxonomySearcher {
    @Override
    @SuppressWarnings("unchecked")
    public Facet search(Facet node, String search) throws NavigationException {
        // Used only for this node's bounds; each recursive call fetches its subfacet's own
        // comparator.
        Comparator comparator = node.getComparator();
        
        // search sub facets first. if fail, see if this matches.
        ArrayList subs = node.getSubfacets();
        if (subs != null) {
            for (int i=0; i < subs.size(); i++) {
                Facet subFacet = (Facet)subs.get(i);
                // A transient subfacet is skipped together with everything below it.
                if (subFacet.isTransient()) {
                    continue;
                }
                
                Facet matchSub = this.search(subFacet, search);
                if (matchSub != null) {
                    return matchSub;
                }
            }
        }
        
        // A NumberFormatException from the comparator counts as no match for this node.
        try {
            
            if (comparator.compare(node.getMinValue(), search) > 0) {
                return null;
            } else if (comparator.compare(search, node.getMaxValue()) > 0) {
                return null;
            }
            
            return node;
            
        } catch (NumberFormatException nfe) { return null; }
    }
}
