/*
 * Declares a cache mapping search components to result lists, offering lookup, removal,
 * membership, key listing and clearing besides put and get.
 */
package com.renrevia.retrieve.index.cache;

import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.retrieve.index.IndexException;

import java.util.List;
import java.util.Set;

public interface SearchComponentCache 
{
   public void put(SearchComponent key, List results) throws IndexException;
   public List get(SearchComponent key) throws IndexException;
   public boolean contains(SearchComponent key);
   public List remove(SearchComponent key);
   public List browserGet(SearchComponent key);
   public Set keySet();
   public void clearHashMap();
}
