package com.renrevia.util.cache;

/**
 * This interface is for values that are stored in a cache and keep count of
 * how often they are referenced from the cache.
 */
public interface ByteCacheReferenceCountedValue extends ByteCacheable {
    /**
     * Reports whether any cache still refers to this value.
     */
    public boolean isReferenced();
    
    public int getReferenceCount();
    
    /**
     * Returns the byte count to charge the cache.
     */
    public long addReference();
    
    public long removeReference();
    
    public void resetReferenceCount();
}
