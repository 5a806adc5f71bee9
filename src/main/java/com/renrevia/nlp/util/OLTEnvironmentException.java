/*
 * Exception built from a message id, optionally with format arguments, a cause, or both, each
 * handed unchanged to the parent constructor.
 */
package com.renrevia.nlp.util;

import com.renrevia.infra.RenreviaException;

public class OLTEnvironmentException extends RenreviaException
{
	private static final long serialVersionUID = 8100L;
	
	OLTEnvironmentException(String id, Object[] args, Throwable t) {
		super(id, args, t);
	}
	
	OLTEnvironmentException(String id, Object[] args) {
		super(id, args);
	}
	
	OLTEnvironmentException(String id, Throwable t) {
		super(id, t);
	}
	
	OLTEnvironmentException(String id) {
		super(id);
	}	
}
