/*
 * Checked failure type for generators. Its constructors have no access modifier, so only code in
 * this package can create one.
 */
package com.renrevia.nlp.morph;

import com.renrevia.infra.RenreviaException;

public class GeneratorException
extends RenreviaException {
  private static final long serialVersionUID = 8100L;
  GeneratorException(Throwable t) {
    super(t);
  }
  GeneratorException(String id, Throwable t) {
    super(id,t);
  }
  GeneratorException(String id) {
    super(id);
  }
}
