/*
 * Declares the operations on one stored index entry: adding per-document offset data, merging,
 * pruning, loading, flushing, clearing and deleting it, and reading its word, namespace, type,
 * counts, modification time and EntryLite data.
 */
package com.renrevia.retrieve.index;

import gnu.trove.TIntHashSet;

public interface IndexEntry 
{
  
  public void add(int doc_id, int offset_count) throws IndexException;
  public void add(int doc_id, int[] offsets) throws IndexException;
  public void add(int doc_id, int offset_count, int offset_delta) throws IndexException;
  
  public void merge(IndexEntry other) throws IndexException;

  public void flush() throws IndexException;
  public boolean hasPendingChanges();
  public boolean release() throws IndexException;



  public boolean prune(TIntHashSet doc_ids) throws IndexException;
  
  
  public void load() throws IndexException;
  public void delete() throws IndexException;
  public void clear() throws IndexException;

  
  
  public boolean isDirty();
  
  
  public Index getIndex();
  public IndexNamespace getNamespace();
  public EntryType getType();
  
  public String getWord();
  public int getWordId();
  
  /**
   * The returned EntryLite stores, for each document, a docid, an offset count and then that many
   * offsets.
   */
  public EntryLite getData() throws IndexException;
  public void setData(EntryLite data) throws IndexException;
  
  public int getDataSize();
  public int getDocumentCount();
  public int getOffsetCount();

  public int getLastModified();
}
