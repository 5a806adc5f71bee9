package com.renrevia.util.cache;

import com.renrevia.infra.Execution;
import com.renrevia.log.Log;
import com.renrevia.util.IntObjectMap;
import com.renrevia.util.Rehashable;
import com.renrevia.util.perf.MemoryUtil;

import gnu.trove.TIntObjectHashMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.util.NoSuchElementException;

/**
 * LRU cache implementation with elements indexed by integer
 * keys using the Trove hashtable, bounded by the byte size of
 * its values.
 */

public class IntByteCache implements IntObjectMap, Serializable {

   private static final long serialVersionUID = 8100L;

   long maxCacheSize;

   long cacheSize;

   TIntObjectHashMap map;

   String cacheId;

   /**
    * Sentinel of the circular LRU list: header.next is the most recent entry and header.previous
    * the least recent; when the list is empty both point back to header, whose birthday is 0.
    */
   transient Entry header = new Entry(0, -1, null, null, null);

   transient int listSize;

   /**
    * Statistics only; collectionCount also stamps each new entry's birthday, so entry ages are
    * measured in collections rather than time.
    */
   int cacheHits, cacheMisses, collectionCount;

   long totalCached, totalDecached;

   public IntByteCache(String cacheId, long maxSize) {
      this.cacheId = cacheId;
      maxCacheSize = maxSize;
      // clear() builds the map and links the sentinel, so it must run after cacheId and
      // maxCacheSize are set and before any other use.
      clear();
   }

                /**
       * Log the cache statistics at the log level of 2
       */
  public void log() {
    log(2);
  }

  public void log(int level) {
    Log log = Execution.context().log();
    if( log.severity() >= level ) {
        // The last two figures are the ages in collections of the newest and the oldest entry; on
        // an empty cache both read the sentinel's birthday of 0.
        Execution.context().log().event(level,"LRU_BYTE_CACHE_STATS", new Object[]{ cacheId, new Integer(cacheHits), new Integer(cacheMisses), new Integer( map.size() ),
                                                                                    MemoryUtil.formatSize(cacheSize), new Long(cacheSize), MemoryUtil.formatSize( totalCached ), new Long( totalCached ),
                                                                                    MemoryUtil.formatSize( totalDecached ), new Long( totalDecached), new Integer( collectionCount ),
                                                                                    new Integer( collectionCount - header.next.birthday ), new Integer( collectionCount - header.previous.birthday ) });
    }
  }

   // Interface: IntObjectMap
   // Pass-through.
   public int[] keys() {
      return map.keys();
   }
   public boolean containsKey( int key ) {
      return map.containsKey( key );
   }
   public boolean containsValue( Object value ) {
      return map.containsValue(value);
   }

   /**
    * Get a value from the cache without affecting its position in the LRU list,
    * or the cache statistics.
    */
   public Object browserGet( int key ) {
      // Reads the map without taking the lock, so it may run concurrently with a put or remove.
      Entry entry = (Entry) map.get(key);
      if (entry != null) {
         return entry.value;
      } else {
         return null;
      }
   }

   /**
    * Get a value from the cache.  It is now at the top of the LRU list.
    * This method is synchronized.
    * @param key the key to retrieve.
    */
   public synchronized Object get(int key) {
      Entry entry = (Entry) map.get(key);
      if (entry != null) {
         cacheHits ++;
         // Unlinks and relinks the same Entry at the front; listSize drops and rises by one, so
         // the net count is unchanged.
         remove(entry);
         listAddFirst(entry);
         return entry.value;
      } else {
         cacheMisses++;
         return null;
      }
   }

   /**
    * Put a value in the cache.  It is now at the top of the LRU list.
    * Depending on cacheSize and its attendant free space, some
    * elements may be removed from the cache.
    * This method is synchronized.
    * @throws java.lang.IllegalArgumentException if the value is not an instance
    *   of ByteCacheable.
    * @param key the key under which to store the object
    * @param value the object to store.  This value must implement ByteCacheable.
    */
   public synchronized Object put(int key, Object value) {

      // A null value also fails this instanceof test, so the null branch further down is never
      // reached.
      if( !(value instanceof ByteCacheable) ) { throw new IllegalArgumentException(); }

      Entry old = (Entry) map.get(key);
      Object retval = old == null ? null : old.value;
      // Storing the same instance again returns at once, so a reference-counted value does not
      // take a second reference.
      if( retval == value ) {
       return value;
      }
      // A different value under the same key is removed first, releasing its reference and bytes.
      if( old != null ) {
         remove(key);
      }

      long entrySize = 0;

      if( value instanceof ByteCacheReferenceCountedValue ) {
          // For a reference-counted value, the size comes from addReference(), so each put takes a
          // reference that a later remove, eviction or clear must release.
          entrySize = ((ByteCacheReferenceCountedValue) value).addReference();
      }
      else {
          entrySize = value == null ? 0 : ((ByteCacheable) value).getByteCount();
      }

      totalCached += entrySize;

      // Evicts from the LRU end until the new value fits or the list is empty; a value larger than
      // maxCacheSize empties the cache and is still stored, leaving cacheSize above the maximum.
      if (entrySize > 0 && getFreeSpace() < entrySize) {
          collect(entrySize);
      }

      // Any old Entry for the key was removed above, so the new Entry is the only one linked.
      Entry entry = listAdd(key, (ByteCacheable) value);
      map.put(key, entry);

      cacheSize += entrySize;

      return retval;
   }

   /**
    * Removes an entry from the cache, and returns it.
    * This method is synchronized.
    * @param key the key of the entry to be removed.
    */
   public synchronized Object remove(int key) {

      Entry entry = (Entry) map.get(key);
      if (entry == null) {
         return null;
      }

      map.remove(key);

      long entrySize = 0;

      if( entry.value instanceof ByteCacheReferenceCountedValue ) {
          // Releases the reference taken by put; the size returned by removeReference() is what
          // gets subtracted from cacheSize.
          entrySize = ((ByteCacheReferenceCountedValue) entry.value).removeReference();
      }
      else {
          entrySize = entry.value.getByteCount();
      }

      cacheSize -= entrySize;

      remove( entry );

      return entry.value;
   }

   /**
    * Clear the cache.  Used internally to initialize the cache also.
    * This method is synchronized.
    */
   public synchronized void clear() {

      if( map != null )  {
        // Releases the references held by the old map before it is discarded; plain values need no
        // release.
        Object[] values = map.getValues();
        for( int i = 0; i < values.length; ++i ) {
            Object value = ((Entry) values[i]).value;
            if( value instanceof ByteCacheReferenceCountedValue ) {
                ((ByteCacheReferenceCountedValue) value).removeReference();
            }
        }
      }

      map = new TIntObjectHashMap();
      header.next = header.previous = header;
      // The Entry objects of the old list are not unlinked one by one; resetting the sentinel
      // drops them all.
      cacheSize = listSize = cacheHits = cacheMisses = 0;
      totalDecached = totalCached = 0;
      collectionCount = 0;
   }

   /** Return the number of elements in the cache */
   public int size() {
      return listSize;
   }


   /** Returns the free space left in the cache */
   public final long getFreeSpace() {
      // Negative when a value larger than the maximum has been stored or the maximum has been
      // lowered; nothing evicts until the next put.
      return maxCacheSize - cacheSize;
   }

   public long getMaxCacheSize() {
      return maxCacheSize;
   }

   public void setMaxCacheSize(long size) {
      System.out.println("ByteCache.setMaxCacheSize() -- " + MemoryUtil.formatSize(size));
      // Lowering the maximum evicts nothing now; the next put with a positive size collects down
      // to the new limit.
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

   public int getLRUAge() {
      return collectionCount - header.previous.birthday;
   }

   public int getMRUAge() {
      return collectionCount - header.next.birthday;
   }

   public long getTotalCached() {
      return totalCached;
   }

   public long getTotalDecached() {
      return totalDecached;
   }

   public void resetStats() {
      collectionCount = 0;
      collectionCount = cacheHits = cacheMisses = 0;
      totalDecached = 0;
      totalCached = 0;
   }

   private void collect(long needed) {

      long freedSpace = 0;

      // Stops on an empty list, so a request that can never fit cannot loop forever.
      while (getFreeSpace() < needed && listSize > 0) {

         Entry last = removeLast();

         if( last.value != null ) {

           long bytes = 0;

           if( last.value instanceof ByteCacheReferenceCountedValue ) {
               bytes = ((ByteCacheReferenceCountedValue) last.value).removeReference();
           }
           else {
               bytes = last.value.getByteCount();
           }

           cacheSize -= bytes;
           freedSpace += bytes;
         }

         // The map entry is removed by key even when the value is null, so the map stays in step
         // with the list.
         map.remove(last.key);
      }

      totalDecached += freedSpace;
      // Counts one collection per call, however many entries were evicted; later entries are
      // stamped with the new count.
      collectionCount ++;

   }

   // simple doubly linked list used to manage the LRU order

   private static class Entry {
      int birthday;
      int key;
      ByteCacheable value;
      Entry next, previous;

      Entry(int birthday, int key, ByteCacheable value, Entry next, Entry previous) {
         this.birthday = birthday;
         this.key = key;
         this.value = value;
         this.next = next;
         this.previous = previous;
      }
   }

   private Entry listAdd(int key, ByteCacheable value) {
      return listAddBefore(key,value,header.next);
   }

   private Entry listAddFirst(Entry entry) {
      return addBefore(entry,header.next);
   }

   private Entry removeLast() {
      return remove(header.previous);
   }

   private Entry listAddBefore(int key, ByteCacheable value, Entry e) {
      // The new entry's links are set in the constructor; the two lines below splice it between
      // e.previous and e.
      Entry entry = new Entry(collectionCount,key,value,e,e.previous);
      entry.previous.next = entry;
      entry.next.previous = entry;
      listSize++;
      return entry;
   }

   private Entry addBefore(Entry entry, Entry e) {
      entry.next = e;
      entry.previous =  e.previous;
      entry.previous.next = entry;
      entry.next.previous = entry;
      listSize++;
      return entry;
   }

   private Entry remove(Entry e) {
      // Guards against unlinking the sentinel, which removeLast() would otherwise do on an empty
      // list.
      if (e == header) {
         throw new NoSuchElementException();
      }

      e.previous.next = e.next;
      e.next.previous = e.previous;
      listSize--;
      return e;
   }

   // serializes a copy of the map holding the values in place of the entries
   private synchronized void writeObject(ObjectOutputStream out) throws IOException  {
      TIntObjectHashMap live = map;
      TIntObjectHashMap copy = new TIntObjectHashMap();
      int[] keys = live.keys();
      for( int i = 0; i < keys.length; ++i ) {
          final int key = keys[i];
          Entry entry = (Entry) live.get(key);
          if( entry.value instanceof Reference ) {
            copy.put(key, ((Reference)entry.value).get());
          }
          else {
            copy.put(key, entry.value);
          }
      }
      map = copy;
      try {
         out.defaultWriteObject();
      } finally {
         map = live;
      }
   }

   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
      // Keeps the deserialized map of values, because clear() replaces map with a new, empty one.
      TIntObjectHashMap data = map;
      map = null;

      // transient fields are not restored by deserialization
      header = new Entry(0, -1, null, null, null);

      // Re-adding through put() rebuilds the LRU list and cacheSize and takes a fresh reference on
      // each reference-counted value.
      clear();

      int[] keys = data.keys();
      for( int i = 0; i < keys.length; ++i ) {
          final int key = keys[i];
          Object value = data.get(key);
          if( value instanceof Rehashable ) {
              ((Rehashable) value).rehash();
          }

          put(key, value);
      }
   }



}
