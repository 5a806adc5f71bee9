package com.renrevia.util.cache;

import com.renrevia.infra.Execution;
import com.renrevia.log.Log;
import com.renrevia.util.Rehashable;
import com.renrevia.util.perf.MemoryUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Stores <tt>Object</tt>s within an LRU cache. The cache size is managed by
 * adding up the number of bytes used by each value in the cache. A maximum
 * cache size is set during construction, although the size can also be
 * altered during execution. Values must implement <tt>ByteCacheable</tt>.
 * <p>
 * When a new value does not fit, the least recently used entries are removed
 * until it does, unless the cache has been told not to add values when full.
 * <p>
 * When a value is altered by the caller it must be explicitly transferred back
 * into the cache, i.e. the put() method must be called. How, where and when this
 * is done is up to the client.
 * <p>
 * <b>RESTRICTION:</b><br/> The size of the cache must be larger than the size
 * of any items stored within the cache.
 */
public class ByteCache implements Map, Serializable {
    /**
     * Entries form a doubly linked list around the sentinel header, newest first. The header's
     * previous entry is the least recently used.
     */
    private static final long serialVersionUID = 8100L;
    
    long maxCacheSize;
    
    long cacheSize;
    
    Map map;
    
    String cacheId;
    
    /**
     * The list is transient, so readObject rebuilds it by calling put for each value.
     */
    transient Entry header = new Entry(0, null, null, null, null);
    
    transient int listSize;
    
    int cacheHits;
    
    int cacheMisses;
    
    int collectionCount;
    
    long totalCached;
    
    long totalDecached;
    
    boolean whenFullDoNotAdd = false;
    
    /*
     * Constructs an empty cache with the given id and maximum size in bytes.
     */
    public ByteCache(String cacheId, long maxSize) {
        this.cacheId = cacheId;
        this.maxCacheSize = maxSize;
        // clear() also creates the map and resets the counters, so this call is required.
        clear();
    }
    
    public void setWhenFullDoNotAdd(boolean value) {
        whenFullDoNotAdd = value;
    }
    
    /**
     * Logs at level 2.
     */
    public void log() {
        log(2);
    }
    
    public void log(int level) {
        Log log = Execution.context().log();
        if (log.severity() >= level) {
            log.event(level, "LRU_BYTE_CACHE_STATS", new Object[] {
                    cacheId, new Integer(cacheHits), new Integer(cacheMisses), new Integer(map.size()),
                    MemoryUtil.formatSize(cacheSize), new Long(cacheSize), MemoryUtil.formatSize(totalCached),
                    new Long(totalCached), MemoryUtil.formatSize(totalDecached), new Long(totalDecached),
                    new Integer(collectionCount), new Integer(collectionCount - header.next.birthday),
                    new Integer(collectionCount - header.previous.birthday)});
        }
    }
    
    //============================================================
    // Map Interface implementation
    //============================================================
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }
    
    public boolean containsValue(Object value) {
        Iterator i = map.values().iterator();
        while (i.hasNext()) {
            if (((Entry) i.next()).value.equals(value)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Gets an object from the cache for browsing purposes, it does not alter
     * the stack or cache hit/miss statistics.
     */
    public Object browserGet(Object key) {
        Entry entry = (Entry) map.get(key);
        if (entry != null) {
            return entry.value;
        } else {
            return null;
        }
    }
    
    /**
     * Not supported; always throws <tt>UnsupportedOperationException</tt>.
     */
    public Iterator orderedKeys() {
        throw new UnsupportedOperationException();
    }
    
    /**
     * A hit moves the entry to the front. Removing it first keeps listSize unchanged overall.
     */
    public synchronized Object get(Object key) {
        Entry entry = (Entry) map.get(key);
        if (entry != null) {
            cacheHits++;
            remove(entry);
            listAddFirst(entry);
            return entry.value;
        } else {
            cacheMisses++;
            return null;
        }
    }
    
    /**
     * A null value is ignored and returns null. A value that is not ByteCacheable is rejected.
     */
    public synchronized Object put(Object key, Object value) {
        if (value == null) {
            return null;
        }
        
        if (!(value instanceof ByteCacheable)) {
            throw new IllegalArgumentException();
        }
        
        // Make sure same object is not added twice.
        Entry old = (Entry) map.get(key);
        Object retval = old == null ? null : old.value;
        if (retval == value) {
            return value;
        }
        
        long entrySize = 0;
        if (value instanceof ByteCacheReferenceCountedValue) {
            // For reference-counted values, the size comes from addReference, which also
            // increments the count.
            entrySize = ((ByteCacheReferenceCountedValue) value).addReference();
        } else {
            entrySize = value == null ? 0 : ((ByteCacheable) value).getByteCount();
        }
        // Frees least recently used entries until the new entry fits. Zero-size entries never
        // trigger this.
        if (entrySize > 0 && getFreeSpace() < entrySize) {
            if (whenFullDoNotAdd) {
                // When adding is refused, the reference taken above is released.
                if (value instanceof ByteCacheReferenceCountedValue) {
                    ((ByteCacheReferenceCountedValue) value).removeReference();
                }
                return retval;
            }
            collect(entrySize);
        }
        totalCached += entrySize;
        
        // A replaced key is unlinked and subtracted from cacheSize before its new entry is added.
        if (old != null) {
            remove(key);
        }
        Entry entry = listAdd(key, (ByteCacheable) value);
        
        try {
            map.put(key, entry);
        } catch (RuntimeException e) {
            System.err.println("[CACHE] Error adding mapping for key/value: " + key + " -> " + value);
            System.err.println("[CACHE] " + e.toString());
            e.printStackTrace();
        }
        
        cacheSize += entrySize;
        return retval;
    }
    
    public synchronized void clear() {
        // decrement reference count of any values
        if (map != null) {
            Iterator i = map.values().iterator();
            while (i.hasNext()) {
                Object value = i.next();
                if (value instanceof Entry) {
                    value = ((Entry) value).value;
                }
                if (value instanceof ByteCacheReferenceCountedValue) {
                    ((ByteCacheReferenceCountedValue) value).removeReference();
                }
            }
        }
        
        map = new HashMap();
        if (header == null) {
            header = new Entry(0, null, null, null, null);
        }
        // An empty list is a header that points to itself.
        header.next = header.previous = header;
        cacheSize = 0;
        listSize = 0;
        cacheHits = 0;
        cacheMisses = 0;
        totalDecached = 0;
        totalCached = 0;
        collectionCount = 0;
    }
    
    public Set entrySet() {
        Map values = new HashMap();
        Iterator i = map.values().iterator();
        while (i.hasNext()) {
            Entry e = (Entry) i.next();
            values.put(e.key, e.value);
        }
        return values.entrySet();
    }
    
    public boolean equals(Object o) {
        return super.equals(o);
    }
    
    public int hashCode() {
        return super.hashCode();
    }
    
    /**
     * Uses the list count, which can differ from map.size().
     */
    public boolean isEmpty() {
        return listSize == 0;
    }
    
    public Set keySet() {
        return map.keySet();
    }
    
    /**
     * Copies all of the mappings from the specified map to this map.
     */
    public void putAll(Map t) {
        Iterator i = t.keySet().iterator();
        while (i.hasNext()) {
            Object key = i.next();
            put(key, t.get(key));
        }
    }
    
    /**
     * Removes a key from the cache.
     */
    public synchronized Object remove(Object key) {
        Entry entry = (Entry) map.get(key);
        if (entry == null) {
            return null;
        }
        
        map.remove(key);
        
        long entrySize = 0;
        if (entry.value instanceof ByteCacheReferenceCountedValue) {
            entrySize = ((ByteCacheReferenceCountedValue) entry.value).removeReference();
        } else {
            entrySize = entry.value.getByteCount();
        }
        // Subtracts what removeReference or getByteCount reports now, which can differ from the
        // size added.
        cacheSize -= entrySize;
        
        remove(entry);
        return entry.value;
    }
    
    public int size() {
        return listSize;
    }
    
    public Collection values() {
        Collection values = new ArrayList();
        Iterator i = map.values().iterator();
        while (i.hasNext()) {
            values.add(((Entry) i.next()).value);
        }
        return values;
    }
    
    public void resetStats() {
        collectionCount = 0;
        cacheMisses = 0;
        cacheHits = 0;
        totalDecached = 0;
        totalCached = 0;
    }
    
    // Utilities
    public final long getFreeSpace() {
        return maxCacheSize - cacheSize;
    }
    
    public long getMaxCacheSize() {
        return maxCacheSize;
    }
    
    public void setMaxCacheSize(long size) {
        maxCacheSize = size;
    }
    
    public int getCacheHits() {
        return cacheHits;
    }
    
    public int getCacheMisses() {
        return cacheMisses;
    }
    
    public long getCacheSize() {
        return cacheSize;
    }
    
    public int getEntryCount() {
        return map.size();
    }
    
    public int getCollectionCount() {
        return collectionCount;
    }
    
    /** Gets the age of the cache item that has been least recently used */
    public int getLRUAge() {
        return collectionCount - header.previous.birthday;
    }
    
    /** Gets the age of the cache item that has been most recently used */
    public int getMRUAge() {
        return collectionCount - header.next.birthday;
    }
    
    public long getTotalCached() {
        return totalCached;
    }
    
    public long getTotalDecached() {
        return totalDecached;
    }
    
    /**
     * Evicts from the tail until enough space is free or the list is empty. collectionCount
     * advances even when nothing is freed.
     */
    private void collect(long needed) {
        long freedSpace = 0;
        while (getFreeSpace() < needed && listSize > 0) {
            Entry last = removeLast();
            if (last.value != null) {
                long bytes = 0;
                if (last.value instanceof ByteCacheReferenceCountedValue) {
                    bytes = ((ByteCacheReferenceCountedValue) last.value).removeReference();
                } else {
                    bytes = last.value.getByteCount();
                }
                cacheSize -= bytes;
                freedSpace += bytes;
            }
            // The key is removed from the map even if a later put reused it.
            map.remove(last.key);
        }
        totalDecached += freedSpace;
        collectionCount++;
    }
    
    // Linked List functionality
    private static class Entry {
        int birthday;
        Object key;
        ByteCacheable value;
        Entry next;
        Entry previous;
        
        Entry(int birthday, Object key, ByteCacheable value, Entry next, Entry previous) {
            this.birthday = birthday;
            this.key = key;
            this.value = value;
            this.next = next;
            this.previous = previous;
        }
    }
    
    private Entry listAdd(Object key, ByteCacheable value) {
        return listAddBefore(key, value, header.next);
    }
    
    private Entry listAddFirst(Entry entry) {
        return addBefore(entry, header.next);
    }
    
    private Entry removeLast() {
        return remove(header.previous);
    }
    
    private Entry listAddBefore(Object key, ByteCacheable value, Entry e) {
        // A new entry is born at the current collection count, which getLRUAge and getMRUAge later
        // subtract.
        Entry entry = new Entry(collectionCount, key, value, e, e.previous);
        entry.previous.next = entry;
        entry.next.previous = entry;
        listSize++;
        return entry;
    }
    
    private Entry addBefore(Entry entry, Entry e) {
        entry.next = e;
        entry.previous = e.previous;
        entry.previous.next = entry;
        entry.next.previous = entry;
        listSize++;
        return entry;
    }
    
    /**
     * Removing the sentinel header is refused. The entry itself keeps its stale links.
     */
    private Entry remove(Entry e) {
        if (e == header) {
            throw new NoSuchElementException();
        }
        e.previous.next = e.next;
        e.next.previous = e.previous;
        listSize--;
        return e;
    }
    
    /**
     * Writes a copy of the map with each Entry replaced by its raw value so the map is
     * serializable. The live map keeps its entries.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        Map raw = new HashMap();
        Set keys = new HashSet();
        keys.addAll(map.keySet());
        Iterator i = keys.iterator();
        while (i.hasNext()) {
            Object key = i.next();
            Entry entry = (Entry) map.get(key);
            if (entry.value instanceof Reference) {
                raw.put(key, ((Reference) entry.value).get());
            } else {
                raw.put(key, entry.value);
            }
        }
        Map live = map;
        map = raw;
        try {
            out.defaultWriteObject();
        } finally {
            map = live;
        }
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // The deserialized map holds raw values. Keep a reference to it before clear() replaces
        // the map.
        Map data = map;
        clear();
        Set entries = data.entrySet();
        Iterator i = entries.iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            Object key = entry.getKey();
            Object value = entry.getValue();
            // Values and keys get a chance to rehash before put hashes them.
            if (value instanceof Rehashable) {
                ((Rehashable) value).rehash();
            }
            if (key instanceof Rehashable) {
                ((Rehashable) key).rehash();
            }
            if (value != null && value instanceof ByteCacheable) {
                put(key, value);
            }
        }
    }
}
