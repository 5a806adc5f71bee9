/*
 * Reports failures in VIL data handling as a RenreviaException that carries a disposition. Every
 * constructor hands its message, arguments or cause to the superclass and then sets the
 * disposition. All but the last constructor use TRANSACTION.
 */
package com.renrevia.match.vil;

import com.renrevia.infra.RenreviaException;

public class VILException extends RenreviaException {

	private static final long serialVersionUID = 8100L;

	/** Normal exception, processing can continue. */
	public static final int TRANSACTION = 1;

	/* Fatal - application abort. */
    public static final int APPLICATION = 3;

	public VILException (String msg) {
		super (msg);
		setDisposition (TRANSACTION);
	}

	public VILException (String msg,Throwable t) {
		super (msg,t);
		setDisposition (TRANSACTION);
	}

	public VILException (Throwable t) {
		super (t);
		setDisposition (TRANSACTION);
    }

	public VILException (String msg, Object[] args) {
		super (msg, args);
		setDisposition (TRANSACTION);
    }

	public VILException (String msg, Object[] args,Throwable cause) {
		super (msg, args, cause);
		setDisposition (TRANSACTION);
    }

	/**
	 * Wraps the single string in a one-element array, so it takes the same argument path as the
	 * Object[] constructors.
	 */
	public VILException (String msg, String oneStringArgs) {
		super (msg, new Object[]{oneStringArgs});
		setDisposition (TRANSACTION);
    }

	public VILException (String msg, String oneStringArgs,Throwable cause) {
		super (msg, new Object[]{oneStringArgs}, cause);
		setDisposition (TRANSACTION);

    }
	/**
	 * Only constructor whose disposition comes from the caller, such as APPLICATION (3) instead of
	 * TRANSACTION (1).
	 */
	public VILException(String msg, String oneStringArgs, Throwable cause, int severity) {
		super (msg, new Object[]{oneStringArgs}, cause);
		setDisposition (severity);
	}
}
