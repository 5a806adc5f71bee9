package com.renrevia.browser.nodes.index;

import com.renrevia.infra.ArchExecution;
import com.renrevia.retrieve.index.EntryLite;
import com.renrevia.retrieve.index.EntryType;
import com.renrevia.retrieve.index.Index;
import com.renrevia.retrieve.index.IndexEntry;
import com.renrevia.retrieve.index.IndexNamespace;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableException;
import com.renrevia.stringtable.StringTableService;

import gnu.trove.TIntHashSet;

/**
 * Generic representation of an index entry.
 *
 */
class ReadIndexEntry implements IndexEntry {


  /** The entry. */
  EntryLite _entry;

  /** The id. */
  int _id;

  /** The namespace. */
  IndexNamespace _namespace;

  /** The string table. */
  StringTable.TableType _stringTable;

  /**
   * Instantiates a new read index entry.
   *
   * @param entry the entry
   * @param id the id
   * @param namespace the namespace
   * @param stringTable the string table
   */
  public ReadIndexEntry(final EntryLite entry, final int id, final IndexNamespace namespace,
          final StringTable.TableType stringTable) {
    // This is a read-only wrapper; every mutator below does nothing and every state query reports
    // clean.
    super();
    _entry = entry;
    _id = id;
    _namespace = namespace;
    _stringTable = stringTable;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexEntry#getData()
   */
  @Override
  public EntryLite getData() {

    return _entry;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexEntry#getType()
   */
  @Override
  public EntryType getType() {

    // The type comes from the namespace name, not from the entry data.
    return _namespace.getName().getEntryType();
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexEntry#getNamespace()
   */
  @Override
  public IndexNamespace getNamespace() {

    return _namespace;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexEntry#load()
   */
  @Override
  public void load() {}

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexEntry#getDocumentCount()
   */
  @Override
  public int getDocumentCount() {

    // For a token that is missing, this is the count of the empty placeholder entry.
    return _entry.getDocumentCount();
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexEntry#getOffsetCount()
   */
  @Override
  public int getOffsetCount() {

    return _entry.getOffsetCount();
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexEntry#getWord()
   */
  @Override
  public String getWord() {
    try {
      final StringTableService sts = ArchExecution.context().stringtable();
      // The word is resolved from the id in the table chosen by the namespace kind.
      final String word = sts.get(_id, _stringTable);
      return word;
    } catch (StringTableException e) {
      e.printStackTrace();
    }
    // A lookup failure is printed and gives an empty string, never null.
    return "";
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexEntry#getIndex()
   */
  @Override
  public Index getIndex() {

    return null;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexEntry#getWordId()
   */
  @Override
  public int getWordId() {

    // This always returns 0, so use the id held by the entry, not this value.
    return 0;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexEntry#setData(com.renrevia.retrieve.index.EntryLite)
   */
  @Override
  public void setData(final EntryLite data) {


  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexEntry#add(int, int)
   */
  @Override
  public void add(final int docID, final int offset) {


  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexEntry#add(int, int[])
   */
  @Override
  public void add(final int docID, final int[] offsets) {


  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexEntry#add(int, int, int)
   */
  @Override
  public void add(final int docID, final int rangeBegin, final int rangeEnd) {


  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexEntry#merge(com.renrevia.retrieve.index.IndexEntry)
   */
  @Override
  public void merge(final IndexEntry other) {


  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexEntry#flush()
   */
  @Override
  public void flush() {


  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexEntry#hasPendingChanges()
   */
  @Override
  public boolean hasPendingChanges() {

    return false;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexEntry#release()
   */
  @Override
  public boolean release() {

    return false;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexEntry#prune(gnu.trove.TIntHashSet)
   */
  @Override
  public boolean prune(final TIntHashSet ids) {

    return false;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexEntry#delete()
   */
  @Override
  public void delete() {


  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexEntry#clear()
   */
  @Override
  public void clear() {


  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexEntry#isDirty()
   */
  @Override
  public boolean isDirty() {

    return false;
  }

  @Override
  public int getDataSize() {
    return 0;
  }

  @Override
  public int getLastModified() {

    return 0;
  }
}
