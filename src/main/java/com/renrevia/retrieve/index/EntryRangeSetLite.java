package com.renrevia.retrieve.index;

import com.renrevia.util.cache.ByteCacheReferenceCountedValue;

import java.io.Serializable;

/**
 * Base class for holding a set of ranges for a particular entry id. 
 */

public abstract class EntryRangeSetLite extends RangeSetLite implements Serializable, Cloneable, ByteCacheReferenceCountedValue {
  static
  {
    new String("$Id: EntryRangeSetLite.java 42649 2012-06-18 16:26:55Z dev@build.example $");
  }

  /** if true, the data array is shared among objects (eg. in the RangeMetaDataCache) and should not be modified */
  protected boolean isSharedData= false;
  /** the ranges associated with this entry */
  protected int[] values = null;
  /** the offset into these range values that mark the starting point of the contents of this RangeSetLite */
  protected int offset = 0;
  /** the number of values constituting the range data */
  protected int length = 0;
  
  public abstract Object clone();

  /**
   * Returns the in-memory byte-count of the ENP instance.
   * For simplicity, some non-salient factors are ignored.
   */
  public long getByteCount() {
    // Fixed estimate for the object; the values array is charged in full only when not shared, so
    // a shared array is not counted twice.
    long bytes = 21L;
    if (values != null)
    {
      // reference to the array
      bytes += 4L;
      if(!isSharedData)
        bytes += (8 + 4 * values.length);
    }
    return bytes;
  }

  
  /**
   * Return the byte-size of the "real content" i.e. the index data.
   */
  public long getIndexByteCount() {
    // Counts only the length values belonging to this set, from offset, not the whole possibly
    // shared array.
    return (this.length * 4);   // 4 bytes per element
  }

  

  /** Returns true if this object is currently referenced by other objects. */
  public boolean isReferenced() {
    return referenceCount > 0;
  }


  /** Returns the current reference count. */
  public int getReferenceCount() {
    return this.referenceCount;
  }



  /**
   * Increments the reference count.
   */
  public synchronized long addReference() {
    this.referenceCount += 1;
    // As in EntryLite, only the first reference reports the byte count, so the cache charges each
    // set once.
    return this.referenceCount == 1 ? this.getByteCount() : 0L;
  }


  /**
   * Decrements the reference count (minimum of 0, throws exception if < 0).
   */
  public synchronized long removeReference() {
    // The size is reported on the last release, matching the charge made when the first reference
    // was added.
    long byteCount = (this.referenceCount == 1) ? this.getByteCount() : 0L;
    this.referenceCount -= 1;

    if(this.referenceCount < 0) {
      throw new IllegalStateException("Reference count dropped below 0.");
    }

    return byteCount;
  }



  /**
   * Drops the count to zero without reporting any bytes released.
   */
  public synchronized void resetReferenceCount() {
    this.referenceCount = 0;
  }
}
