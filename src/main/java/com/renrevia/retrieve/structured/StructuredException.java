/*
 * Checked exception for the structured data service; each constructor passes its message ID,
 * arguments or cause straight to RenreviaException.
 */
package com.renrevia.retrieve.structured;

import com.renrevia.infra.RenreviaException;

public class StructuredException extends RenreviaException {
  static {
    String v = "$Id: StructuredException.java 42649 2012-06-18 16:26:55Z developer@vendor.example $";
  }

  private static final long serialVersionUID = 8100L;

  public StructuredException(String id) {
    super(id);
  }

  public StructuredException(String id, Throwable t) {
    super(id, t);
  }

  public StructuredException(Throwable t) {
    super(t);
  }

  public StructuredException(String id, Object[] args) {
    super(id, args);
  }
}
