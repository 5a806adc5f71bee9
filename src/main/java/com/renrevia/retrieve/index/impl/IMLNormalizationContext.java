/*
 * Normalization-time section context holding the index's collection id and an optional message
 * log; println appends nothing while log is still null.
 */
package com.renrevia.retrieve.index.impl;

import com.renrevia.retrieve.index.Index;
import com.renrevia.retrieve.index.IndexException;

public class IMLNormalizationContext extends IMLContext {
	private static final long serialVersionUID = 8100L;
	
	static {
		new String(
				"$Id: IMLNormalizationContext.java 42649 2012-06-18 16:26:55Z jdoe@example.com $");
	}

	private static final String CONSTRUCTOR_ERROR = "IML_NORMALIZER_CONTEXT_CONSTRUCTOR_ERROR";

	transient Index index;

	StringBuffer log;

	/**
	 * When true, the normalizer keeps wordforms, stems, synsets and open classes without checking
	 * that they exist.
	 */
	boolean suppressTokenElision;

	int collectionID;

	public IMLNormalizationContext() throws IndexException {
		this(null);
	}

	/**
	 * With a null index collectionID stays 0, which the normalizer then stamps on every visited
	 * expression.
	 */
	public IMLNormalizationContext(Index index) throws IndexException {
		this.index = index;
		if (index != null) {
			collectionID = index.getCollectionId();
		}
	}

	void println(String msg) {
		if (log != null) {
			log.append(msg).append("\n");
		}
	}

	public StringBuffer getLog() {
		return log;
	}
	
	public String toString(){
		return "#<IMLNormalizationContext section: " + sectionString(currentSection) + ">";
	}
}
