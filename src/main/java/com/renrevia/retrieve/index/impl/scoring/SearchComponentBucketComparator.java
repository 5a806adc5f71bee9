package com.renrevia.retrieve.index.impl.scoring;

import com.renrevia.dictionary.rules.userdata.SearchComponent;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Puts components with a higher importance top score first.
 */
public class SearchComponentBucketComparator
    implements Comparator, Serializable {

    static {
        new String("$Id: SearchComponentBucketComparator.java 42649 2012-06-18 16:26:55Z developer@vendor.example $");
    }

    private static final long serialVersionUID = 8100L;

    public SearchComponentBucketComparator() {
    }

    /*
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        return obj instanceof SearchComponentBucketComparator;
    }

    /**
     * Compares two search components by their importance's top score.
     * 
     * @param o1 Object
     * @param o2 Object
     * @return int 0 if the components are equal or have the same top score,
     * -1 if o1 has the higher top score, otherwise 1
     */
    public int compare(Object o1, Object o2) {
        SearchComponent sc1 = (SearchComponent)o1;
        SearchComponent sc2 = (SearchComponent)o2;

        // Components with equal top scores compare as 0.
        if (sc1.equals(sc2))
            return 0;
        int topScore1 = sc1.getImportance().topScore();
        int topScore2 = sc2.getImportance().topScore();
        if (topScore1 > topScore2)
            return -1;
        else if (topScore1 == topScore2)
            return 0;
        else
            return 1;
    }

}
