/*
 * Cursor over entity and attribute-value pairs: call next() first, and read entity() and
 * attribute() only after it returns true.
 */
package com.renrevia.dictionary.ontology.data;

import com.renrevia.dictionary.ontology.OntologyEntity;
import com.renrevia.dictionary.ontology.OntologyException;

public interface AttributeIterator {
  public OntologyEntity entity();
  public Object attribute() throws OntologyException;

  public boolean next() throws OntologyException;
}
