/*
 * Base class for traversals that holds their alias names. With the no-argument constructor the
 * list is empty, and with a config map it is the map's "aka" entry.
 */
package com.renrevia.dictionary.ontology.traverse;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class TraversalAdapter implements Traversal {
  //-------------------------------------------------------------------------
  private static final String AKA = "aka";

  //-------------------------------------------------------------------------
  private List _akas;

  //-------------------------------------------------------------------------
  TraversalAdapter() {
    _akas = Collections.EMPTY_LIST;
  }

  TraversalAdapter(Map config) {
    // If the map has no "aka" entry, getAKAs returns null rather than an empty list.
    _akas = (List)config.get(AKA);
  }

  public List getAKAs() {
    return _akas;
  }
}
