/*
 * Contract for traversals, which map a start entity to a collection of related entities and expose
 * alias names.
 */
package com.renrevia.dictionary.ontology.traverse;

import com.renrevia.dictionary.ontology.OntologyEntity;

import java.util.Collection;
import java.util.List;

public interface Traversal {
  public Collection traverse(OntologyEntity startConcept);
  public List getAKAs();
}
