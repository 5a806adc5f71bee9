/*
 * Exception raised when evaluating actions fails; its package-private constructors pass a message
 * id, optional arguments and optional cause straight to RenreviaException.
 */
package com.renrevia.analysis;

import com.renrevia.infra.RenreviaException;

/**
 * Problem evaluating actions
 */
public class ActionEvaluationException extends RenreviaException
{
	private static final long serialVersionUID = 8100L;
	
	ActionEvaluationException (String id) { super (id); }
	ActionEvaluationException (String id, Throwable t) { super (id, t); }
	ActionEvaluationException (String id, Object[] args) { super (id, args); }
	ActionEvaluationException (String id, Object[] args, Throwable t) { super (id, args, t); }

}
