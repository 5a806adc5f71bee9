/*
 * Declares a plain put and get contract for caching result lists keyed by search component.
 */
package com.renrevia.retrieve.index.cache;

import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.retrieve.index.IndexException;

import java.util.List;

public interface SearchComponentCacheStrategy {
	public void put(SearchComponent key, List value) throws IndexException;

	public List get(SearchComponent key) throws IndexException;
}
