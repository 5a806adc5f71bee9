package com.renrevia.retrieve.index.cache;

import com.renrevia.infra.RenreviaRuntimeException;

import gnu.trove.THashMap;

import java.util.ArrayList;

/**
 * A ThreadLocal that gets THashMap instances.
 */
class CacheThreadLocal
    extends ThreadLocal
{
    static { String id = new String("$Id: CacheThreadLocal.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $"); }

    /** All the current values returned by the per-thread contexts. */
    protected ArrayList allValues = new ArrayList();

    public CacheThreadLocal()
    {
    }

    /** Overrides initialValue. */
    @Override
    public synchronized Object initialValue()
    {
        // Each thread gets its own map, and it is recorded so clear() can reach every thread's
        // map, not just the caller's.
        Object rc = new THashMap();
        allValues.add(rc);
        return rc;
    }

    /** Clear all the per-thread contexts. */
    public synchronized void clear()
    {
        // Entries are cleared but the maps are kept, so each thread keeps its map and the list
        // never shrinks.
        for (int i = 0; i < allValues.size(); i++)
        {
            THashMap value = (THashMap) allValues.get(i);
            value.clear();
        }
    }

    @Override
    public void set(Object o) {
        // Values are created only through initialValue(), so every map a thread sees is also in
        // allValues.
        throw new RenreviaRuntimeException("Operation not allowed!");
    }

 
}
