/*
 * Orders facets by the parts of their parsed full names, compared one by one as strings. At the
 * first part that differs, a "_GENERIC" part wins, and otherwise string order decides. When all
 * shared parts match, the shorter name comes first. main builds facets from its arguments, or uses
 * a small fixed tree, and prints their full names before and after sorting.
 */
package com.renrevia.navigate.impl;

import com.renrevia.navigate.Facet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Sorts facets by the parts of their full names. A "_GENERIC" part sorts before its
 * siblings at any position in the hierarchy, and a name sorts before longer names it
 * is a prefix of.
 */
public class FacetSortComparator implements Comparator {
    /**
     * Shared instance; the comparator holds no state and its constructor is protected.
     */
    public static final FacetSortComparator INSTANCE = new FacetSortComparator();
    protected FacetSortComparator() {}

    @Override
    public int compare(Object f1, Object f2) {
        Facet facet1 = (Facet)f1;
        Facet facet2 = (Facet)f2;

        String[] s1 = Facet.parseName(facet1.getFullName());
        String[] s2 = Facet.parseName(facet2.getFullName());
        int result = -1;

        // see which one is longer
        int pl1 = s1.length;
        int pl2 = s2.length;
        
        int min = s1.length > s2.length ? s2.length : s1.length;
        
        for (int i=0; i < min; i++) {
            // The _GENERIC check runs only when parts differ; for example abc,_GENERIC against
            // abc,ABC returns -1 even though "_GENERIC" follows "ABC" in string order, and two
            // _GENERIC parts compare equal and the loop moves on.
            result = s1[i].compareTo(s2[i]);
            if (result == 0) {
            } else {
                // generic comes first at its level
                if (s1[i].equals("_GENERIC")) {
                    return -1;
                } else if (s2[i].equals("_GENERIC")) {
                    return 1;
                }
            
                return result;
            }
            
        }
        // all matching terms, use length, whichever is shorter comes first
        if (pl1 > min) {
            return 1;
        } else if (pl2 > min) {
            return -1;
        }
        
        return 0;
        
    }
    
    public static void main(String[] args) {
        
        ArrayList l = new ArrayList();
        if (args.length > 0) {
            HashMap facets = new HashMap();
            for (int i=0; i < args.length; i++) {
                String name = args[i];
                String[] n = Facet.parseName(name);
                // Facets are keyed by their first name part, and the remaining parts are resolved
                // through getSubfacet starting from that facet.
                Facet f = (Facet)facets.get(n[0]); 
                if (f == null) {
                    f = new Facet(n[0]);
                    facets.put(n[0],f);
                }
                for (int k=1; k < n.length; k++) {
                    f = f.getSubfacet(n[k]);
                }
                l.add(f);
            }
        } else {
            // Without arguments the sorted list holds abc, xyz under abc, and ghi and _GENERIC
            // under def, which itself sits under abc.
            Facet f = new Facet("abc");
            Facet f1 = new Facet("def");
            f1.setParent(f);
            Facet f11 = new Facet("ghi");
            f11.setParent(f1);
            Facet f12 = new Facet("_GENERIC");
            f12.setParent(f1);
            Facet f21 = new Facet("xyz");
            f21.setParent(f);

            l.add(f21);
            l.add(f11);
            l.add(f12);
            l.add(f);
        }
            
        
        for (int i=0; i < l.size(); i++) {
            Facet tmp = (Facet)l.get(i);
            System.out.println(tmp.getFullName());
        }
        Collections.sort(l, new FacetSortComparator());
        for (int i=0; i < l.size(); i++) {
            Facet tmp = (Facet)l.get(i);
            System.out.println(tmp.getFullName());
        }
    }
}
