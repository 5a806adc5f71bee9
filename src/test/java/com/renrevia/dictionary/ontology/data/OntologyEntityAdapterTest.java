package com.renrevia.dictionary.ontology.data;

import static org.junit.Assert.assertEquals;

import com.renrevia.dictionary.ontology.OntologyRelation;

import gnu.trove.TIntArrayList;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * Traversal of an ontology entity's relations, on relations built from string ids alone (no
 * string table is needed).
 */
public class OntologyEntityAdapterTest {

    @Test
    public void cycleInTheRelationEnds() throws Exception {
        // concept 1 isa-links to 2, and 2 back to 1
        Relations relations = new Relations();
        // Arguments: relation id, concept id, then the ids the concept links to.
        relations.load(OntologyRelation.ISA.getId(), 1, new TIntArrayList(new int[] {2}));
        relations.load(OntologyRelation.ISA.getId(), 2, new TIntArrayList(new int[] {1}));
        OntologyData data = new OntologyData("dl", null, "domain");
        data.setRelations(relations);
        Concept one = (Concept) data.create(2, 1);
        Concept two = (Concept) data.create(2, 2);

        // Through the cycle each concept reaches the other and then itself again, so both sets
        // hold both concepts. The traversal has to end there rather than loop. Sets ignore order
        // and repeats.
        assertEquals(new HashSet(Arrays.asList(new Object[] {one, two})),
                     new HashSet(one.getDescendants(OntologyRelation.ISA)));
        assertEquals(new HashSet(Arrays.asList(new Object[] {one, two})),
                     new HashSet(one.getAncestors(OntologyRelation.ISA)));
    }
}
