/*
 * Wraps a tagging or chunking failure with a message id and cause, passing no message arguments.
 */
package com.renrevia.nlp.grok;

import com.renrevia.infra.RenreviaException;

public class GrokAnalysisException extends RenreviaException {

	private static final long serialVersionUID = 8100L;

	public GrokAnalysisException(String id, Throwable t) {
		super(id, new Object[0], t);
	}
}
