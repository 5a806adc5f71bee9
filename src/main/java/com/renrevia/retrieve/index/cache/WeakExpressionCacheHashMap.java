/*
 * Weak-keyed hash map whose equals returns false for null before deferring to WeakHashMap.
 */
package com.renrevia.retrieve.index.cache;

import java.util.WeakHashMap;

public class WeakExpressionCacheHashMap extends WeakHashMap
{

	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		return super.equals(obj);
	}
}
