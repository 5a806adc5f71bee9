package com.renrevia.util;

import gnu.trove.TIntObjectHashMap;

/**
 * A wrapper around the Trove library for use in RenreVia.
 */
public class TIntObjectMap extends TIntObjectHashMap implements IntObjectMap {
	/**
	 * Adds no behaviour. It only types the Trove map as an IntObjectMap.
	 */
	private static final long serialVersionUID = 8100L;

	public TIntObjectMap() {
		super();
	}

	public TIntObjectMap(int initialCapacity) {
		super(initialCapacity);
	}

	public TIntObjectMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}
}
