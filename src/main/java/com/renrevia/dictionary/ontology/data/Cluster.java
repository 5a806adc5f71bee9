package com.renrevia.dictionary.ontology.data;

import com.renrevia.dictionary.ontology.OntologyRelation;

import gnu.trove.TIntArrayList;

import java.util.Collection;

public class Cluster extends OntologyEntityAdapter {
  Cluster(int id, OntologyData data) {
    super(id, data);
  }

  @Override
  public int getType() {
    // Type code 3 selects the Cluster branch in OntologyData.create and the matching row in
    // Attributes.
    return 3;
  }

  @Override
  public String getDataType() {
    return "CLUSTER";
  }

  /**
   * Returns all concepts for this particular cluster
   * @return Collection<Concept>
   */
  public Collection getConcepts() {
    // Concepts are the children of the cluster under CLSTR; Concept.getClusters follows the same
    // relation upward.
    return getChildren(OntologyRelation.CLSTR);
  }

  /**
   * Returns concept IDs for this particular cluster
   * @return TIntArrayList of concept IDs
   */
  public TIntArrayList getConceptIDs() {
    return getChildrenIDs(OntologyRelation.CLSTR);
  }
}
