package com.renrevia.retrieve.index.cache;

import com.renrevia.retrieve.index.IndexException;

import java.io.File;

/**
 * The <code>Cache</code> interface encapsulates the cache properties and
 * behaviour
 * 
 */
public interface Cache {
    /**
     * The buffer size used in the cache
     */
    public static final int CACHE_BUFFER_SIZE = 16384; 


    /**
     * @return <code>true</code> if the cache has changed since it was last
     *         loaded or stored, <code>false</code> otherwise.
     */
    public boolean isDirty();
    

    /**
     * Dumps the cache into the given file
     * 
     * @param cacheFile the destination cache file
     * @throws IndexException
     */
    public void dump( File cacheFile ) throws IndexException;


    /**
     * Stores the cache into the given file
     * 
     * @param cacheFile the destination cache file
     * @throws IndexException
     */
    public void store( File cacheFile ) throws IndexException;
    
}
