/*
 * Describes a node of the ontology graph and how to navigate it along a given OntologyRelation. A
 * node has a kind (one of the four type constants, with COUNT holding how many there are), an id,
 * a name and attribute values. Parent and child queries cover one step, ancestor and descendant
 * queries cover the whole chain, and traverse follows a textual traversal spec.
 */
package com.renrevia.dictionary.ontology;

import java.util.Collection;
import java.util.Set;

public interface OntologyEntity {
  public static final int WORDFORM = 0;
  public static final int LEMMA    = 1;
  public static final int CONCEPT  = 2;
  public static final int CLUSTER  = 3;
  public static final int COUNT    = 4;

  public int getType();
  public String getDataType();
  public int getId();
  public String getName() throws OntologyException;
  public Object getAttribute(OntologyAttribute attribute) throws OntologyException;
  public Collection getParents(OntologyRelation relation);
  public Collection getAncestors(OntologyRelation relation);
  public Collection getChildren(OntologyRelation relation);
  public Collection getDescendants(OntologyRelation relation);
  public boolean isParentOf(OntologyRelation relation, OntologyEntity entity);
  public boolean isChildOf(OntologyRelation relation, OntologyEntity entity);
  public boolean isAncestorOf(OntologyRelation relation, OntologyEntity entity);
  public boolean isDescendantOf(OntologyRelation relation, OntologyEntity entity);
  /**
   * Unlike the overload above, this variant adds the ancestors into a set the caller supplies
   * instead of returning a new collection.
   */
  public void getAncestors(OntologyRelation relation, Set ancestorSet);
  public void getDescendants(OntologyRelation relation, Set descendantSet);
  public Collection traverse(String traversalSpec) throws OntologyException;
}
