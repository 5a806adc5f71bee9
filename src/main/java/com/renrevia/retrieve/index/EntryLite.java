package com.renrevia.retrieve.index;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableException;
import com.renrevia.stringtable.StringTableService;
import com.renrevia.util.cache.ByteCacheReferenceCountedValue;
import com.renrevia.util.io.BufferUtils;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntObjectHashMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;

/**
 * This abstract class is meant to be inherited by other implementations that define how the data
 * compiled and stored in the database.
 */
public abstract class EntryLite extends MatchLite implements Serializable, Cloneable, ByteCacheReferenceCountedValue 
{
  static { new String("$Id: EntryLite.java 42649 2012-06-18 16:26:55Z dev@build.example $"); }
  
  // Defines the order in which the data would be compiled in
  // the ExtendedTIntArrayQueue:
  // | docid | noffsets | [offset1, offset2, ...] | ...
  protected ExtendedTIntArrayList data = null;
  /**
   * Stays -1 until load() or setData() sets it; load() counts records by walking the layout,
   * setData() takes the caller's count as given.
   */
  protected int docCount = -1;

  // Indicates that the data needs to be flushed:
  protected boolean dirty = true;
  
  // Token
  protected transient int token = -1;


  public ExtendedTIntArrayList getDataVector() {
    return this.data;
  }


  /**
   * Clone this object
   */
  public abstract Object clone();


  /**
   * Is this entry dirty?
   */
  public boolean isDirty() {
    return this.dirty;
  }

 
  /**
   * Returns the token associated with this EntryLite instance
   */
  public int getToken() {
    return this.token;
  }


  /**
   * Retrieve the number of documents from the last read operation.
   */
  public int getDocumentCount() {
    return this.docCount;
  }



  //////////////////////////////////////////////////////////////////
  //
  // Traversal methods
  //
  //////////////////////////////////////////////////////////////////

  /**
   * Get document id at offset 'pos'
   */
  public int getDocId(int pos) {
    if(data != null && data.size() > pos) {
      return data.get(pos);
    }

    return -1;
  }


  /**
   * Get the next offset position of the next document.
   */
  public int getNextPos(int pos) {
    // The record at pos has a docid and a count n, so the next record starts at pos + n + 2; e.g.
    // pos 0 with count 3 gives 5.
    if(data != null && pos < data.size()-2) {
      int next = pos + this.data.get(pos+1) + 2;
      // A next start that leaves fewer than two ints for the docid and count header ends the walk
      // with -1.
      if(next >= data.size()-2) {
        return -1;
      }
      else {
        return next;
      }
    }

    return -1;
  }


  /**
   * Get all document-ids
   */
  public TIntArrayList getDocIds() {
    // With docCount still -1 from a fresh entry, the list would be built with a negative capacity;
    // load() or setData() must run first.
    TIntArrayList results = new TIntArrayList(this.docCount);

    if(this.data != null && this.data.size() > 2) {
      // Walking stops when getNextPos() returns -1, so the loop runs once per record, starting at
      // record 0.
      for(int pos=0; pos >= 0; pos = getNextPos(pos)) {
        results.add(getDocId(pos));
      }

      return results;
    }

    return results;
  }


  /**
   * Get range count by the given document-id
   */
  public int getRangeCountByDocId(int doc_id) {
    if(this.data != null && this.data.size() > 2) {
      int cur_id = Integer.MIN_VALUE;

      // Records are taken to be in ascending docid order; once a docid passes doc_id the search
      // gives up and returns 0.
      for(int pos=0; pos >= 0 && doc_id > cur_id; pos = getNextPos(pos)) {
        cur_id = getDocId(pos);
        if(cur_id == doc_id) {
          return getRangeCount(pos);
        }
        else if(cur_id > doc_id) {
          return 0;
        }
      }
    }
    
    return 0;
  }


  ///////////////////////////////////////////////////////////////
  //
  // various setter methods
  //
  ///////////////////////////////////////////////////////////////


  /**
   * Set this EntryLite instance to the given token
   */
  public void setToken(int token) {
    this.token = token;
  }

 
  /**
   * Clears out the data buffer
   */
  public void clear() {
    if(data != null) {
      this.data.clear();
    }
  }



  //////////////////////////////////////////////////////////////////
  //
  // memory accounting and reference counting methods
  //
  //////////////////////////////////////////////////////////////////

  /**
   * Returns the in-memory byte-count of the ENP instance.
   * For simplicity, some non-salient factors are ignored.
   */
  public long getByteCount() {
    // Avoid double-charging
    if(referenceCount != 1) {
      return 0L;
    }

    // Fixed estimate for the object itself; the backing array is added below by capacity, not fill
    // size.
    long bytes = 26L;

    if(this.data != null) {
      // int array byte count: 24 bytes + 4 bytes per value
      int capacity = data.getCapacity();
      // Charged by capacity because the whole array is resident; e.g. capacity 100 adds 24 + 400 =
      // 424 bytes.
      bytes += (24 + 4*capacity);
    }

    return bytes;
  }


  /**
   * Return the byte-size of the "real content" i.e. the index data.
   */
  public long getIndexByteCount() {
    // Uses the fill size, not capacity, so unused array slots are not counted as index data.
    long bytes = (this.data == null) ? 0 : this.data.size();  // this.data has number of elements
    return bytes * 4;   // 4 bytes per element
  }



  /**
   * Increments the reference count.
   */
  public synchronized long addReference() {
    this.referenceCount += 1;
    // Only the first reference reports the byte count, so a cache charges each entry once however
    // many holders it has.
    return this.referenceCount == 1 ? this.getByteCount() : 0L;
  }


  /**
   * Decrements the reference count (minimum of 0, throws exception if < 0).
   */
  public synchronized long removeReference() {
    // The size is reported on the way from 1 to 0, matching the charge made by addReference().
    long byteCount = (this.referenceCount == 1) ? this.getByteCount() : 0L;
    this.referenceCount -= 1;

    if(this.referenceCount < 0) {
      throw new IllegalStateException("Reference count dropped below 0.");
    }

    return byteCount;
  }




  //////////////////////////////////////////////////////////////////
  //
  // Index Maintenance functions
  //
  //////////////////////////////////////////////////////////////////

  /**
   * Merge two nodes and returns the newly merged node
   */
  public abstract EntryLite merge(EntryLite node);
  public abstract EntryLite mergeAndCompile(TIntObjectHashMap nodes);
  


  ///////////////////////////////////////////////////////////////////
  //
  // I/O methods
  //
  ///////////////////////////////////////////////////////////////////

  /**
   * Read data_size bytes of the entry from the given channel. The pre-read
   * data is handed in 'buffer'; buf_size is the size of the data in the
   * buffer (relative to its beginning).
   */
  public void load(FileChannel channel, ByteBuffer buffer, int buf_size, int data_size)
      throws IndexException {
    try
    {
      // The unsigned shift turns a byte length into an int count; e.g. 40 bytes gives 10 ints, and
      // any leftover bytes below 4 are dropped.
      int[] base = new int[data_size >>> 2];  // more efficient equivalent of data_size/4
      this.docCount = 0;

      // Read from channel into base
      BufferUtils.readIntoArray(base, channel, buffer, buf_size, data_size);

      // Each step skips a docid, its count and that many offsets; a count that overruns the array
      // throws and is rethrown as IndexException.
      for(int i=0; i < base.length; i+= base[i+1]+2) {
        this.docCount += 1;
      }

      this.dirty = false;
      // The array read here becomes the backing store directly, with size equal to its full
      // length.
      this.data = new ExtendedTIntArrayList(base);
    }
    catch(Exception e) {
      throw new IndexException(e);
    }
  }


  /**
   * An alternative to the read method that reads the data from an integer
   * array instead of a file. Be sure to reset first!
   * @throws IndexException 
   */
  public void setData(int docCount, int[] data)
      throws IndexException {
    try
    {
      this.docCount = docCount;
      this.dirty = false;
      // The caller's array becomes the backing store and docCount is trusted as given, not
      // recounted from the data.
      this.data = new ExtendedTIntArrayList(data);
    }
    catch(Exception e) {
      throw new IndexException(e);
    }
  }



  /**
   * Write the entry to the given channel.
   * The method returns the number of bytes written.
   * @throws IndexException 
   */
  public long write(WritableByteChannel channel, ByteBuffer buffer)
      throws IndexException {
    if(this.data == null) {
      return 0;
    }

    long written = 0;
    try
    {
      written = BufferUtils.writeFromArray(this.data, channel, buffer);
      // Only a write that does not throw clears the dirty flag.
      this.dirty = false;
    }
    catch(Exception e) {
      throw new IndexException(e);
    }

    return written;
  }



  ///////////////////////////////////////////////////////////////----
  //
  // Serialization Methods:
  //
  /////////////////////////////////////////////////////////////////

  private void writeObject(ObjectOutputStream out)
      throws IOException {
    out.defaultWriteObject();

    try
    {
      // The token is written as its word, not its number, since token ids belong to the string
      // table of the running process.
      StringTableService sts = ArchExecution.context().stringtable();
      String word = sts.get(this.token, StringTable.TableType.TOKEN);
      out.writeUTF(word);
    }
    catch(StringTableException ste) {
        // A string-table failure ends serialization, so no stream is written without the word.
        throw new IOException(ste);
    }
  }


  private void readObject(ObjectInputStream in)
      throws IOException, ClassNotFoundException {
    in.defaultReadObject();

    try
    {
      StringTableService sts = ArchExecution.context().stringtable();
      String word = in.readUTF();
      // Putting the word back into the local string table gives a token id valid in this process.
      this.token = sts.put(word, StringTable.TableType.TOKEN);
    }
    catch(StringTableException ste) {
        Execution.context().log().event(2, "DEBUG_MESSAGE", "Unhandled, ignored " + Execution.context().log().getLogStore().getStoreUtils().getExceptionAsString(ste));
    }
  }


}
