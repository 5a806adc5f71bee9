package com.renrevia.retrieve.index.impl.scoring;

import com.renrevia.dictionary.rules.userdata.SearchComponent;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Higher top score first, then fewer matched documents first.
 */
public class SearchComponentMatchBucketComparator
    implements Comparator, Serializable {

    static {
        new String("$Id: SearchComponentMatchBucketComparator.java 42649 2012-06-18 16:26:55Z developer@vendor.example $");
    }

    private static final long serialVersionUID = 8100L;

    public SearchComponentMatchBucketComparator() {
    }

    /*
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        return obj instanceof SearchComponentMatchBucketComparator;
    }

    /**
     * Orders search components by descending top score, then by ascending
     * matched document count.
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
        int topScore1 = sc1.getImportance().topScore();
        int topScore2 = sc2.getImportance().topScore();
        // Differences of counts and scores assume values small enough that subtraction cannot
        // overflow.
        if (topScore1 == topScore2) {
            int docCount1 = sc1.getMatchedDocumentCount();
            int docCount2 = sc2.getMatchedDocumentCount();
            return (docCount1 - docCount2);
        } else
            return (topScore2 - topScore1);
    }

}
