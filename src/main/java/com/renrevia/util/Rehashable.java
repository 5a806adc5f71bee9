package com.renrevia.util;

/**
 * Interface Rehashable
 * 
 * This interface specifies that an object can be re-hashed. 
 */
public interface Rehashable
{
    /**
     * Computes a rehashed value for this object.
     * @return the rehashed value
     */
    int rehash();
}
