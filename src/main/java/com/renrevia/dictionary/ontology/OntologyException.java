/*
 * Ontology-layer exception that either wraps a cause or carries a message id with optional
 * arguments.
 */
package com.renrevia.dictionary.ontology;

import com.renrevia.infra.RenreviaException;

public class OntologyException extends RenreviaException {
	private static final long serialVersionUID = 8100L;

	public OntologyException(Throwable cause) {
    super(cause);
  }

  public OntologyException(String id) {
    super(id);
  }

  /**
   * The single argument is passed on as a one-element array.
   */
  public OntologyException(String id, Object o) {
    super(id, new Object[] { o });
  }
}
