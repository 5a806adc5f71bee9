/*
 * Declares two accessors that expose Trove int-keyed maps, one int-to-int and one int-to-object.
 */
package com.renrevia.retrieve.index.impl.scoring;

import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntObjectHashMap;

public interface IncrementalScoringQueryDebug {
	public TIntIntHashMap getSearchNormalizers();
	public TIntObjectHashMap getDocumentResults();

}
