/*
 * A classifier that lists its data sources and says whether it is explicit.
 */
package com.renrevia.navigate.classify;

import java.util.List;

public abstract interface UniversalClassifier
{
	public abstract List getDataSources();

	public abstract boolean isExplicit();
}
