/*
 * Breadth-first search for a facet whose name equals the search string exactly. It returns the
 * shallowest match and, among matches at the same depth, the first in subfacet order.
 */
package com.renrevia.navigate.impl;

import com.renrevia.navigate.Facet;
import com.renrevia.navigate.NavigationException;
import com.renrevia.navigate.TaxonomySearcher;

import java.util.LinkedList;

/**
 * Searches taxonomy breadth-first for the facet whose name matches exactly.
 */
public class ExactMatchTaxonomySearcher implements TaxonomySearcher {

    @Override
    @SuppressWarnings("unchecked")
    public Facet search(Facet node, String search) throws NavigationException {
        
        // The queue starts with the children, so the starting node itself is never compared, and
        // transient facets are not skipped.
        LinkedList Q = new LinkedList();
        if (node.getSubfacets() != null) {
            Q.addAll(node.getSubfacets());
        }
        
        while (!Q.isEmpty()) {
            Facet head = (Facet) Q.removeFirst();
            
            if (head.getName().equals(search)) {
                return head;
            } else if (head.getSubfacets() != null) {
                Q.addAll(head.getSubfacets());
            }
        }
        return null;
    }

}
