/*
 * Exception for the part-of-speech annotators, carrying a message id with optional arguments and
 * cause, each constructor passing them unchanged to RenreviaException.
 */
package com.renrevia.nlp.pos;

import com.renrevia.infra.RenreviaException;

public class POSAnnotatorException extends RenreviaException {
	private static final long serialVersionUID = 8100L;

  public POSAnnotatorException(String id, Throwable t) {
    super(id,t);
  }

	public POSAnnotatorException(String id, Object[] args) {
		super(id, args);
	}
  
  public POSAnnotatorException(String id, Object[] args, Throwable t) {
    super(id, args, t);
  }
}
