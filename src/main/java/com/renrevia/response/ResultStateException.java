/*
 * Failure type for result-state errors; each constructor passes its error id, message arguments,
 * cause or disposition straight to the RenreviaException constructor of the same shape and adds no
 * state of its own.
 */
package com.renrevia.response;

import com.renrevia.infra.RenreviaException;

@SuppressWarnings("serial")
public class ResultStateException extends RenreviaException {
	private static final long serialVersionUID = 8100L;

	public ResultStateException( Throwable t ) {
		super( t );
	}
	
	public ResultStateException( String errorId ) {
		super( errorId );
	}

	public ResultStateException( String errorId, Object [] args ) {
		super( errorId, args );
	}

	public ResultStateException( String  errorId, Throwable t ) {
		super( errorId, t );
	}

	public ResultStateException( String errorId, Object [] args, Throwable t ) {
		super( errorId, args, t );
	}

	public ResultStateException( String errorId, Object[] args, int disposition ) {
		super( errorId, args, disposition );
	}
}
