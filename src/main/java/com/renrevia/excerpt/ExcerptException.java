/*
 * Wraps excerpt failures in RenreviaException, passing message ids, arguments and causes unchanged
 * to the superclass constructors.
 */
package com.renrevia.excerpt;

import com.renrevia.infra.RenreviaException;

public class ExcerptException extends RenreviaException {
	private static final String _ID = "$Id: ExcerptException.java 42649 2012-06-18 16:26:55Z dev@vcs.example $";

	private static final long serialVersionUID = 8100L;

	public ExcerptException(String id, Object[] args) {
		super(id, args);
	}

	public ExcerptException(String id) {
		super(id);
	}

	public ExcerptException(Throwable t) {
		super(t);
	}

	public ExcerptException(String msg, Throwable t) {
		super(msg, t);
		// Only this constructor sets a disposition; the others keep whatever the superclass
		// assigns.
		setDisposition(1);
	}

	/**
	 * Uses the fixed id EXCERPT_EXCEPTION, so callers supply only arguments and cause.
	 */
	public ExcerptException(Object[] args, Throwable t) {
		super("EXCERPT_EXCEPTION", args, t);
	}
	
	public ExcerptException(String id, Object[] args, Throwable t) {
		super(id, args, t);
	}
}
