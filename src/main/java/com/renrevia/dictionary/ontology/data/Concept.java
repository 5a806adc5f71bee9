package com.renrevia.dictionary.ontology.data;

import com.renrevia.dictionary.ontology.OntologyAttribute;
import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.OntologyRelation;

import gnu.trove.TIntArrayList;

import java.util.Collection;

public class Concept extends OntologyEntityAdapter {
  Concept(int id, OntologyData data) {
    super(id, data);
  }

  @Override
  public int getType() {
    // Type code 2 selects the Concept branch in OntologyData.create.
    return 2;
  }

  @Override
  public String getDataType() {
    return "CONCEPT";
  }

  /**
   * Returns lemmas for this concept
   * @return collection of lemmas linked to the concept
   */
  public Collection getSynonyms() {
    // The synonyms are the Lemma children under SYNST; Lemma.getConcepts follows the same relation
    // back up.
    return getChildren(OntologyRelation.SYNST);
  }

  /**
   * Returns collection of lemma IDs for this concept
   * @return TIntArrayList of lemma IDs linked to the concept
   */
  public TIntArrayList getSynonymIDs() {
    return getChildrenIDs(OntologyRelation.SYNST);
  }

  /**
   * Returns all clusters associated with this concept
   * @return Collection<Cluster>
   */
  public Collection getClusters() {
    return getParents(OntologyRelation.CLSTR);
  }

  /**
   * Returns all cluster IDs associated with this concept
   * @return TIntArrayList of cluster IDs
   */
  public TIntArrayList getClusterIDs() {
    return getParentIDs(OntologyRelation.CLSTR);
  }

  /**
   * Get POS tag value for this concept
   * The POS attribute is presumed to exist, population code is expected to ensure this
   * @return POS tag value
   */
  public String getPOS() throws OntologyException {
    // Casts without a check; if the attribute is absent the result is null.
    return (String) getAttribute(OntologyAttribute.POS_TAG);
  }

  /**
   * Get the subsumes attribute value for this concept
   * The subsumes attribute is presumed to exist, population code is expected to ensure this
   * @return subsumes attribute value
   */
  public boolean isSubsuming() throws OntologyException {
    // The result is unboxed to boolean, so a concept with no SUBSUMES value anywhere in the
    // backoff chain throws a NullPointerException here.
    return (Boolean) getAttribute(OntologyAttribute.SUBSUMES);
  }

  /**
   * Get the hierarchical children of this entity.  That is, the concepts which are subsumed
   * by this concept using the "isa" relation where this concept is the superset.
   * @return the collection of child concepts
   */
  public Collection getTypesOf() {
    return getChildren(OntologyRelation.ISA);
  }

  /**
   * A convenience method for getting the collection of all concepts which are
   * children of this concept via the "isa" relation.
   * @return the collection of all concepts corresponding to the (direct and indirect)children
   * of this concept.
   */
  public Collection getTypesOfAll() {
    // Unlike getTypesOf, this includes indirect children reached through repeated ISA steps.
    return getDescendants(OntologyRelation.ISA);
  }
  
  /**
   * Get the hierarchical parents of this entity.  That is, the concepts under which this
   * concept is characterized by the "isa" relation and are higher up in the hierarchy.
   * @return the collection of parent concepts of this concept
   */
  public Collection getHasTypes() {
    return getParents(OntologyRelation.ISA);
  }

  /**
   * Get all of the ancestor concepts for this concept.  This includes the
   * concepts which this concept is characterized by via the "isa" relationship which are
   * indirect or direct parents.
   * @return the collection of ancestor concepts for this concept
   */
  public Collection getHasTypesAll() {
    return getAncestors(OntologyRelation.ISA);
  }
}
