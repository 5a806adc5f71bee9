package com.renrevia.retrieve.index.impl.scoring;

import com.renrevia.dictionary.rules.userdata.SearchComponent;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Fewer matched documents first, so the most selective components lead.
 */
public class SearchComponentMatchComparator
    implements Comparator, Serializable {

    static {
        new String("$Id: SearchComponentMatchComparator.java 42649 2012-06-18 16:26:55Z developer@vendor.example $");
    }

    private static final long serialVersionUID = 8100L;

    public SearchComponentMatchComparator() {
    }

    /*
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        return obj instanceof SearchComponentMatchComparator;
    }

    /**
     * Orders search components by ascending matched document count.
     * 
     * @param o1 Object
     * @param o2 Object
     * @return int 0 if the components are equal
     */
    public int compare(Object o1, Object o2) {
        SearchComponent sc1 = (SearchComponent)o1;
        SearchComponent sc2 = (SearchComponent)o2;

        if (sc1.equals(sc2))
            return 0;
        int docCount1 = sc1.getMatchedDocumentCount();
        int docCount2 = sc2.getMatchedDocumentCount();
        // Equal counts give 0 even for unequal components.
        return (docCount1 - docCount2);
    }

}
