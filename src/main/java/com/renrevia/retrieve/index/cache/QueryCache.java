package com.renrevia.retrieve.index.cache;

import com.renrevia.match.expression.IMLExpression;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.MatchLite;

import java.io.File;
import java.util.Set;

/**
 *
 * Represents a cache of <code>MatchLite</code> results keyed by IML expression.
 *
 */
public interface QueryCache
{
	/**
	 * Removes the persisted cache data as well as the in-memory entries.
	 */
	void delete ( ) throws IndexException;

	/**
	 * Turns the use of the persistent store on or off for this cache.
	 */
	void setStoreEnabled ( boolean flag );

	/** Removes all the elements from the cache */
	void clear ( );

	/** Returns the number of elements in the cache */
	int size ( );

	/**
	 * Determines whether or not the specified key exists in the cache.
	 * @param key The key whose existance in the cache is to be tested.
	 * @return <code>true</code> if the key exists in the cache, otherwise <code>false</code> .
	 */
	boolean contains ( IMLExpression key );

	/**
	 * Retrieves the <code>MatchLite</code> Object that corresponds to the provided key.
	 * @param key The key whose associated value is to be retrieved.
	 * @return The <code>MatchLite</code> that corresponds to the provided key.
	 */
	MatchLite get ( IMLExpression key );

	/**
	 * Retrieves the <code>MatchLite</code> Object that corresponds to the provided key.  The Element retrieved is not
	 * promoted to the top of the cache.
	 * @param key The key whose associated value is to be retrieved.
	 * @return The <code>MatchLite</code> that corresponds to the provided key.
	 */
	MatchLite browserGet ( IMLExpression key );

	/**
	 * Associates the specified key with the provided <code>MatchLite</code> Object.
	 * @param key The key used to index the <code>MatchLite</code>
	 * @param value The <code>MatchLite</code> Object to be cached
	 * @throws IndexException Thrown whenever an error occurs while caching the value.
	 */
	void put ( IMLExpression key, MatchLite value ) throws IndexException;

	/**
	 * Removes the value associated with the specified key if one exists in the cache.
	 * @param key The key whose associated value is to be removed.
	 */
	MatchLite remove ( IMLExpression key );

	/**
	 * Writes cache details to the execution log at a default level.
	 */
	void log ( );

	/**
	 * Same as log(), but at the given log level.
	 */
	void log ( int level );

	/**
	 * Outputs the content of the cache.
	 */
	void dump ( );

	/**
	 * Returns a Set view of the keys contained in this map
	 * @return a set view of the keys contained in this map.
	 */
	Set keySet ( );

	/**
	 * Gets the number of lookups that were successful(cache hit).
	 * @return The number of times the cache was successfully accessed.
	 */
	int getCacheHits ( );

	/**
	 * Gets the number of failed lookups(cache miss).
	 * @return The number of times the cache was unsuccessfully accessed
	 */
	int getCacheMisses ( );

	/**
	 * Returns the files on disk that back this cache, so they can be synchronised with other
	 * copies.
	 */
	public File[ ] getSynchFiles ( );

}/*end interface QueryCache*/
