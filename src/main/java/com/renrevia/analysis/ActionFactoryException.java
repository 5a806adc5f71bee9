/*
 * Exception raised when creating an action fails; package-private constructors hand a message id,
 * optional arguments and optional cause directly to RenreviaException.
 */
package com.renrevia.analysis;

import com.renrevia.infra.RenreviaException;

/**
 * Problem creating action
 */
public class ActionFactoryException extends RenreviaException
{
	private static final long serialVersionUID = 8100L;
	
	ActionFactoryException (String id) { super (id); }
	ActionFactoryException (String id, Throwable t) { super (id, t); }
	ActionFactoryException (String id, Object[] args) { super (id, args); }
	ActionFactoryException (String id, Object[] args, Throwable t) { super (id, args, t); }

}
