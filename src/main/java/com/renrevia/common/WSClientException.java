/*
 * Exception that hands any throwable to RenreviaException as its cause.
 */
package com.renrevia.common;

import com.renrevia.infra.RenreviaException;

public class WSClientException extends  RenreviaException {

	public WSClientException(Throwable t) {
		super(t);
	}

}
