/*
 * Error type for the sentence factories, carrying a message id, optional arguments and cause up to
 * RenreviaException; the constructors are package-private, so only this package creates it.
 */
package com.renrevia.nlp.factory;

import com.renrevia.infra.RenreviaException;

public class SentenceFactoryException extends RenreviaException {

	private static final long serialVersionUID = 8100L;

	SentenceFactoryException(String id, Object[] args, Throwable t) {
		super(id, args, t);
	}

	SentenceFactoryException(String id, Object[] args) {
		super(id, args);
	}

	SentenceFactoryException(String id, Throwable t) {
		super(id, t);
	}

	SentenceFactoryException(String id) {
		super(id);
	}
}
