/*
 * Named relation values that compare by name. Four shared constants take their names from the
 * Resources lookup, and a list of two of them is built lazily.
 */
package com.renrevia.workbench.language.ontology;

import com.renrevia.workbench.Resources;

import java.util.ArrayList;

public class RelationItem {

    String mRelationName;
    static ArrayList sRelationList = null;
    public static final RelationItem TYPE_OF = new RelationItem(Resources.get("RELATION_TYPE_OF"));
    public static final RelationItem HAS_TYPES = new RelationItem(Resources.get("RELATION_HAS_TYPES"));
    public static final RelationItem PART_OF = new RelationItem(Resources.get("RELATION_PART_OF"));
    public static final RelationItem HAS_PARTS = new RelationItem(Resources.get("RELATION_HAS_PARTS"));

    public RelationItem(String pRelationName) {
        mRelationName = pRelationName;
    }

    public String getName() {
        return mRelationName;
    }

    public String toString() {
        return mRelationName;
    }

    /**
     * Two items are equal when their name strings are equal, whichever instance holds them.
     */
    public boolean equals(Object pObject) {
        RelationItem otherRelationItem = (RelationItem) pObject;

        return mRelationName.equals(otherRelationItem.getName());
    }

    public static ArrayList getWorkbenchRelations() {
        // Built on the first call and then reused. Every caller gets the same list instance, so a
        // change made by one caller is seen by later ones. Only TYPE_OF and PART_OF are included,
        // not HAS_TYPES or HAS_PARTS.
        if (sRelationList == null) {
            sRelationList = new ArrayList();
            sRelationList.add(TYPE_OF);
            sRelationList.add(PART_OF);
        }
        return sRelationList;
    }
}
