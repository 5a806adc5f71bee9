package com.renrevia.retrieve.index;

import com.renrevia.content.CollectionInfo;

import java.util.List;

/**
 * Factory to obtain Index instances for collections.
 *  
 */
public interface IndexFactory 
{
 
    /** Does an Renrevia Index exist for the specified collection? */
    public boolean indexExists(CollectionInfo collectionInfo);
    
    /** Does an Renrevia Index exist for the specified collection name? */
    public boolean indexExists(String collectionName);
    
    /** List the Renrevia Index instances which are fully built. */
    public List listIndexes() throws IndexException;
    
    /** List all the Renrevia Index instances, reguardless of their build state. */
    public List listAllIndexes() throws IndexException;
    
    /** List all the Renrevia collection names, reguardless of their Index state. */
    public List getAllCollectionNames() throws IndexException;
    
    
    /** Release the Index from memory, and remove the stored data physically. */
    public void delete(String collectionName) throws IndexException;
    
    /** Release the Index from memory. */
    public void release(String collectionName) throws IndexException;
    
    /** Get an index for the specified collection. */
    public Index get(CollectionInfo collectionInfo) throws IndexException;
    
    /** Get an index for the specified collection. */
    public Index get(String collectionName) throws IndexException;
    
    /** Get an index for the specified collection id. */
    public Index get(int collectionId) throws IndexException;
    
    /** Does data exist for the given collection id and namespace name? */
    public boolean exists(int collectionId, IndexNamespace.Name name) throws IndexException;
    
    /** Is the index's data loaded for the specified collection? */
    public boolean isLoaded(String collectionName);
    
    /** Approximate size the resident index's data consumes in memory. */
    public long getTotalDataSize(String collectionName);
    
    /** Get time stamp of last index data modification. */
    public int getLastModified(String collectionName) throws IndexException;

    /** Get the Collection's "full" index value
     *  note: throws exception if a full index has not been built for collection
     */
    public boolean isFullIndex(String collectionName) throws IndexException;

    /** Purge data out of the namespaced indexes, but do not shut down. */
    public void close();
    
    /** Clear out the index factory.    Implies close, also. */
    public void shutdown();
}
