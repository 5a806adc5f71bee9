/*
 * Orders search components by importance ID, highest first. Components of equal importance are
 * ordered by entry count, fewest first. Equal counts are compared entry by entry as strings, with
 * null entries sorted after non-null ones.
 */
package com.renrevia.retrieve.index.impl.scoring;

import com.renrevia.dictionary.rules.userdata.SearchComponent;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

public class TheUltimateSearchComponentComparator
    implements Comparator, Serializable {

    private static final long serialVersionUID = 8100L;


    /*
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        return obj instanceof TheUltimateSearchComponentComparator;
    }


    public int compare(Object o1, Object o2) {
        SearchComponent sc1 = (SearchComponent)o1;
        SearchComponent sc2 = (SearchComponent)o2;
        // A list that is identical in every position, including the nulls, compares as 0.
        if (sc1.getImportance().getId() == sc2.getImportance().getId()) {
            List entries1 = sc1.getEntries();
            List entries2 = sc2.getEntries();
            if (entries1.size() == entries2.size()) {
                for (int i = 0; i < entries1.size(); i++) {
                    String iml1 = (String)entries1.get(i);
                    String iml2 = (String)entries2.get(i);
                    if (iml1 == null && iml2 == null)
                        continue;

                    // A null entry sorts after a non-null one. With entries a, null and a, b, the
                    // second component comes first.
                    if (iml1 == null)
                        return 1;
                    if (iml2 == null)
                        return -1;

                    int comparison = iml1.compareTo(iml2);
                    if (comparison != 0)
                        return comparison;
                }
                return 0;
            } else {
                // Sizes 2 and 3 give -1, so the shorter entry list comes first.
                return entries1.size() - entries2.size();
            }
        }
        // Importance IDs 5 and 2 give 2 - 5 = -3, so the component with ID 5 sorts first.
        return sc2.getImportance().getId() - sc1.getImportance().getId();
    }

}
