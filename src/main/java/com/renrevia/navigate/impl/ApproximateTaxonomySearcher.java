package com.renrevia.navigate.impl;

import com.renrevia.navigate.Facet;
import com.renrevia.navigate.NavigationException;

import java.util.Comparator;

/**
 * Searches taxonomy for approximate matches. Returns the matching facet when the search
 * string lies strictly inside its range, otherwise the facet's parent (unless that parent
 * is the root).
 */
public class ApproximateTaxonomySearcher extends ContainsTaxonomySearcher {
    @Override
    @SuppressWarnings("unchecked")
    public Facet search(Facet node, String search) throws NavigationException {
        // The parent search yields the deepest facet whose range contains the string, bounds
        // included, or null.
        node = super.search(node, search);
        
        if (node == null) {
            return null;
        }
        
        try {
            Comparator comparator = node.getComparator();
            
            // Strictly inside means neither bound equals the search string; a hit on a bound
            // widens to the parent.
            if (comparator.compare(node.getMinValue(), search) < 0 
                    && comparator.compare(search, node.getMaxValue()) < 0) {
                return node;
            }
            
            // A facet at the root or directly under it is returned as is, so the root is never
            // returned from here.
            if (node.getParent() == null || node.getParent().getParent() == null) {
                return node;
            }
            
            return node.getParent();
            
        } catch (Exception e) {}
        return node;
    }
    
}
