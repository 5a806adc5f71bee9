package com.renrevia.match;

import com.renrevia.infra.RenreviaException;

/**
 * A checked exception for match failures, built from either a message or a cause.
 */
public class MatchException extends RenreviaException {
	static {
		String revision_id = new String("$Id: MatchException.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $");
	}

	// ---------------------------------------------------------------- Data
	// members

	private static final long serialVersionUID = 8100L;

	// ---------------------------------------------------------------- Methods

	/**
	 * Create a new <code>MatchException</code> with specified message.
	 * 
	 * @param msg
	 *            exception message
	 */
	public MatchException(String msg) {
		super(msg);
	}

	public MatchException(Throwable t) {
		super(t);
	}

}
