/*
 * Gives the index browser a read-only IndexNamespace over one collection, chosen by two selectors.
 * The first picks navigation, open-class, full-text or reference data, and the second, read only
 * for full-text and reference, picks tokens, stems, concepts or blocks. tokens() fetches the id
 * list from the collection's data store and caches it, and size() counts it. get(int) fetches one
 * entry from the unstructured data service on every call and wraps it in a ReadIndexEntry,
 * together with the string table that resolves its word. The remaining interface methods return
 * fixed values and change nothing.
 */
package com.renrevia.browser.nodes.index;

import com.renrevia.infra.Execution;
import com.renrevia.retrieve.index.EntryLite;
import com.renrevia.retrieve.index.EntryType;
import com.renrevia.retrieve.index.Index;
import com.renrevia.retrieve.index.IndexEntry;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.IndexNamespace;
import com.renrevia.retrieve.index.TokenEntryLite;
import com.renrevia.retrieve.newIndex.CollectionDataStore;
import com.renrevia.retrieve.newIndex.CollectionNamespaceReader;
import com.renrevia.retrieve.newIndex.UnstructuredDataException;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.stringtable.StringTable;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;
import gnu.trove.TIntObjectHashMap;

import java.util.Iterator;
import java.util.List;

/**
 * Read-only namespace view over a collection's unstructured data store.
 *
 */
class Namespace implements IndexNamespace {

  /** The Constant FULLTEXT. */
  final static int FULLTEXT = 1;

  /** The Constant REFERENCE. */
  final static int REFERENCE = 2;

  /** The Constant NAVIGATE. */
  final static int NAVIGATE = 3;

  /** The Constant OPENCLASS. */
  final static int OPENCLASS = 4;

  // values for ns2

  /** The Constant TOKEN. */
  final static int TOKEN = 0;

  /** The Constant STEM. */
  final static int STEM = 1;

  /** The Constant CONCEPT. */
  final static int CONCEPT = 2;

  /** The Constant BLOCK. */
  final static int BLOCK = 3;


  /** The name. */
  Name _name;

  /** The collection. */
  String _collection;

  /** The index. */
  Index _index;

  /** The tokens. */
  int[] _tokens;

  /** The ns1 and ns2. */
  int _ns1, _ns2;

  /**
   * Instantiates a new namespace.
   *
   * @param name the name
   * @param collection the collection
   * @param ns1 the ns1
   * @param ns2 the ns2
   */
  public Namespace(final IndexNamespace.Name name, final String collection, final int ns1,
          final int ns2) {
    _name = name;
    // If looking up the index for the collection throws, _index stays null and getIndex returns
    // null; the other methods use only the collection name.
    try {
      _index = Execution.context().index().getIndex(collection);
    } catch (Exception ex) {
    }

    _collection = collection;
    _ns1 = ns1;
    _ns2 = ns2;

  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexNamespace#get(int)
   */
  @Override
  public IndexEntry get(final int token) throws IndexException {
    try {
      // Nothing is cached here: each call asks the service for the collection id and the entry
      // again.
      final UnstructuredDataService uds = Execution.context().getUDS();
      final int collectionID = uds.getCollectionId(_collection);
      EntryLite entry = null;
      if (_ns1 == Namespace.NAVIGATE) {
        entry = uds.getNavigationEntry(token, collectionID);
      } else if (_ns1 == Namespace.OPENCLASS) {
        entry = uds.getOpenClassEntry(token, collectionID);
      } else {
        if (_ns2 == Namespace.TOKEN) {
          // _ns1 is passed through to the service as is; the block lookup takes no such selector.
          entry = uds.getTokenEntry(token, collectionID, _ns1);
        } else if (_ns2 == Namespace.STEM) {
          entry = uds.getStemEntry(token, collectionID, _ns1);
        } else if (_ns2 == Namespace.CONCEPT) {
          entry = uds.getConceptEntry(token, collectionID, _ns1);
        } else if (_ns2 == Namespace.BLOCK) {
          entry = uds.getBlockEntry(token, collectionID);
        }
      }
      // A missing entry, or a second selector outside the four known values, yields a
      // TokenEntryLite over an empty map, so callers get an entry rather than null.
      if (entry == null) {
        entry = new TokenEntryLite(new TIntObjectHashMap());
      }
      // The string table follows the selectors, but there is no STEM case, so a stem namespace
      // falls to the TOKEN table. Example: selectors FULLTEXT, STEM and token 42 read
      // getStemEntry(42, id, 1) and resolve the word through TableType.TOKEN.
      if (_ns1 == Namespace.NAVIGATE) {
        return new ReadIndexEntry(entry, token, this, StringTable.TableType.NAVIGATION);
      } else if (_ns1 == Namespace.OPENCLASS) {
        return new ReadIndexEntry(entry, token, this, StringTable.TableType.OPENCLASS);
      } else if (_ns2 == Namespace.CONCEPT) {
        return new ReadIndexEntry(entry, token, this, StringTable.TableType.CONCEPT);
      } else if (_ns2 == Namespace.BLOCK) {
        return new ReadIndexEntry(entry, token, this, StringTable.TableType.BLOCK);
      } else {
        return new ReadIndexEntry(entry, token, this, StringTable.TableType.TOKEN);
      }


    } catch (UnstructuredDataException e) {
      throw new IndexException(e);
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexNamespace#get(int, boolean)
   */
  @Override
  public IndexEntry get(final int id, final boolean createIfMissing) throws IndexException {

    // The flag is ignored; lookups never create entries.
    return this.get(id);
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexNamespace#size()
   */
  @Override
  public int size() {
    // Calling tokens() first loads the list if needed; if loading failed, _tokens is still null
    // and the size is 0.
    tokens();
    return this._tokens != null ? this._tokens.length : 0;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexNamespace#getName()
   */
  @Override
  public IndexNamespace.Name getName() {

    return _name;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexNamespace#tokens()
   */
  @Override
  public int[] tokens() {
    try {
      // The list is fetched once and kept; a failed fetch leaves _tokens null, so the next call
      // tries again.
      if (_tokens != null) {
        return _tokens;
      }
      final CollectionDataStore cds =
              Execution.context().getUDS().getCollectionDataStore(_collection);
      TIntArrayList ids = null;
      if (_ns1 == Namespace.NAVIGATE) {
        ids = cds.getNavigationIDs();
      } else if (_ns1 == Namespace.OPENCLASS) {
        ids = cds.getOpenClassIDs();
      } else {
        final CollectionNamespaceReader cnr =
                _ns1 == Namespace.FULLTEXT ? cds.cnrFullText : cds.cnrReference;
        switch (_ns2) {
          case Namespace.TOKEN:
            ids = cnr.getTokenIDs();
            break;
          case Namespace.STEM:
            ids = cnr.getStemIDs();
            break;
          case Namespace.CONCEPT:
            ids = cnr.getConceptIDs();
            break;
          case Namespace.BLOCK:
            ids = cnr.getBlockIDs();
            break;
        }
      }
      _tokens = ids.toNativeArray();
    } catch (Exception e) {
      // tokens() declares no checked exception, so failures are printed and the method returns
      // whatever _tokens holds, which is null if nothing was cached.
      e.printStackTrace();
    }
    return _tokens;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexNamespace#get(java.lang.String)
   */
  @Override
  public IndexEntry get(final String name) throws IndexException {

    // Entries are reached only by integer id; name lookup returns null.
    return null;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexNamespace#exists(int)
   */
  @Override
  public boolean exists(final int id) throws IndexException {

    // Every id counts as present, whether or not the store holds it; get(int) yields an empty
    // entry when the service finds none.
    return true;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexNamespace#getIndex()
   */
  @Override
  public Index getIndex() {

    return _index;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexNamespace#allEntries()
   */
  @Override
  public Iterator allEntries() {

    // No iteration is offered; callers needing all entries go through tokens() and get(int).
    return null;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexNamespace#loadedEntries()
   */
  @Override
  public Iterator loadedEntries() {

    return null;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexNamespace#isOntology()
   */
  @Override
  public boolean isOntology() {

    return false;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexNamespace#getEntryType()
   */
  @Override
  public EntryType getEntryType() {

    return null;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexNamespace#add(int)
   */
  @Override
  public IndexEntry add(final int id) throws IndexException {

    // The mutating methods below change nothing. add returns null, and remove, prune, merge, store
    // and flush do nothing, so isDirty and hasPendingChanges stay false.
    return null;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexNamespace#add(java.lang.String)
   */
  @Override
  public IndexEntry add(final String name) throws IndexException {

    return null;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexNamespace#remove(int)
   */
  @Override
  public void remove(final int id) throws IndexException {


  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexNamespace#prune(gnu.trove.TIntHashSet)
   */
  @Override
  public void prune(final TIntHashSet ids) throws IndexException {


  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexNamespace#merge(com.renrevia.retrieve.index.IndexNamespace)
   */
  @Override
  public void merge(final IndexNamespace other) throws IndexException {


  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexNamespace#isDirty()
   */
  @Override
  public boolean isDirty() {
    return false;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexNamespace#store()
   */
  @Override
  public void store() throws IndexException {


  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexNamespace#flush()
   */
  @Override
  public void flush() throws IndexException {


  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexNamespace#hasPendingChanges()
   */
  @Override
  public boolean hasPendingChanges() {

    return false;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexNamespace#release()
   */
  @Override
  public void release() throws IndexException {


  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.retrieve.index.IndexNamespace#getDeletedEntries()
   */
  @Override
  public List getDeletedEntries() throws IndexException {

    return null;
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  @Override
  public int compareTo(final Object other) {

    // Every namespace compares equal to any other.
    return 0;
  }

  @Override
  public String stringTable() {
    // No string-table name is reported; get(int) picks the table from the selectors instead.
    return null;

  }

  @Override
  public long loadedByteCount() {

    // Nothing is counted as loaded here, even when _tokens has been cached, and unload leaves that
    // cache in place.
    return 0;
  }

  @Override
  public void unload() {


  }

  @Override
  public int getLastModified() {

    // No modification time is tracked, for the namespace or for any single token.
    return 0;
  }

  @Override
  public int getLastModified(int token) {

    return 0;
  }
}
