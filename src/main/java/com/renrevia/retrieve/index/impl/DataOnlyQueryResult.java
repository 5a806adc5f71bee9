/*
 * Wraps one encoded entry as an index query result. Only the data accessors work; getQuery and
 * getContext log a stack trace and return null.
 */
package com.renrevia.retrieve.index.impl;

import com.renrevia.infra.Execution;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.retrieve.index.EncodedEntry;
import com.renrevia.retrieve.index.IndexQueryResult;
import com.renrevia.retrieve.index.MatchLite;

import java.io.Serializable;

public class DataOnlyQueryResult implements IndexQueryResult, Serializable {
	private static final long serialVersionUID = 8100L;
	
	EncodedEntry data = null;

	@Override
	public IMLExpression getQuery() {
		System.err.println("Unimplemented getQuery called");
		// A new exception is built only to capture the caller's stack for the log.
		Exception ex = new Exception();
		Execution.context().log().logStackTrace(ex);
		return null; 
	}

	@Override
	public MatchLite getData() {
		return data;
	}

	public EncodedEntry getEncodedEntry() {
		return data;
	}

	@Override
	public void setData(MatchLite data) {
		// The cast throws ClassCastException unless the argument is an EncodedEntry or null.
		this.data = (EncodedEntry) data;
	}

	@Override
	public IMLEvaluationContext getContext() {
		System.err.println("Unimplemented getContext called");
		Exception ex = new Exception();
		Execution.context().log().logStackTrace(ex);
		return null; 
	}
}
