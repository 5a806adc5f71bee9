/*
 * Error for exclusion-list failures, built from a message id plus a cause or arguments.
 */
package com.renrevia.nlp.util;

import com.renrevia.infra.RenreviaException;

public class ExcListException extends RenreviaException
{
	private static final long serialVersionUID = 8100L;
	
	ExcListException(String id, Throwable t) {
		super(id, t);
	}
	
	ExcListException(String id, Object[] args) {
		super(id, args);
	}	

}
