/*
 * Runtime exception for a null property value. It logs under "NULL_VALUE" by default, or under a
 * caller-chosen log id, with the property name as its only argument.
 */
package com.renrevia.common;

import com.renrevia.infra.RenreviaRuntimeException;

/**
 * <p>Title: NullValueException</p>
 * <p>Description: Null Property Value exception</p>
 */
public class NullValueException extends RenreviaRuntimeException implements ILogConstants {
	
	private static final long serialVersionUID = 8100l;

	public NullValueException(String propName) {
		super("NULL_VALUE", new Object[] { propName });
	}
	
	// allow optional messages
	public NullValueException(String logId, String propName) {
		super(logId, new Object[] { propName });
	}
}
