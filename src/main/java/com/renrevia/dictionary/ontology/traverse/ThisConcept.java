/*
 * Traversal that returns the start entity alone as a one-element list; its alias names come from
 * the config map through the superclass.
 */
package com.renrevia.dictionary.ontology.traverse;

import com.renrevia.dictionary.ontology.OntologyEntity;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ThisConcept extends TraversalAdapter {
  private static final String __ident = "$Revision: 1.3 $";
  
  public ThisConcept(Map config) {
    super(config);
  }

  public Collection traverse(OntologyEntity startConcept) {
    List results = Collections.singletonList(startConcept);
    return results;
  }
}
