/*
 * Carries a message identifier with optional template arguments and an optional cause, each
 * constructor passing them straight to RenreviaException.
 */
package com.renrevia.nlp.normalizer;

import com.renrevia.infra.RenreviaException;

/***
 * Any exceptional condition reported by a normalizer.
 */
public class NormalizerException extends RenreviaException {

	private static final long serialVersionUID = 8100L;

	public NormalizerException(String id, Throwable th) {
		super(id, th);
	}

	public NormalizerException(String id, Object[] args) {
		super(id, args);
	}

	public NormalizerException(String id, Object[] args, Throwable th) {
		super(id, args, th);
	}
}
