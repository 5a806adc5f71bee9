/*
 * Holds query results at three levels: a per-thread map of expression results, a shared,
 * size-bounded byte cache keyed by search components and sentence expressions, and per-collection
 * disk stores reached through MultiCollectionQueryCacheStoreNew. A search component lookup tries
 * the byte cache first. On a miss, and only when storeEnabled is set, it reads the disk store and
 * copies what it loads back into the byte cache. Writes reach disk only when writeCache is set,
 * but they always reach the byte cache. Sentence expressions join this path by being wrapped in a
 * dummy search component. Two side tables hold URLs by document position and encoded token arrays
 * by collection, document and span.
 */
package com.renrevia.retrieve.index.cache;

import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.infra.Execution;
import com.renrevia.infra.InstanceOperation;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.expression.IMLExpressionType;
import com.renrevia.match.expression.IMLWordForm;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.IndexQueryResult;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.index.ResultList;
import com.renrevia.retrieve.index.impl.DataOnlyQueryResult;
import com.renrevia.retrieve.index.impl.IMLQueryEvaluator;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableRWImpl;
import com.renrevia.util.cache.ByteCache;

import gnu.trove.THashMap;
import gnu.trove.TLongIntHashMap;
import gnu.trove.TLongObjectHashMap;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The <code>LRUQueryCache</code> provides an LRU implementation for
 * <code>QueryCache</code> and <code>SearchComponentCache</code>
 * 
 */
public class LRUQueryCache implements QueryCache, SearchComponentCache, SearchComponentCacheStrategy,
        Serializable {


    private static final long serialVersionUID = 8100L;

    /**
     * Interns URLs into integer ids, and urlMap keeps those ids rather than the strings.
     */
    private StringTable stURLs;

    /**
     * Maps a packed (docId << 32) + start key to a URL id in stURLs. A missing key reads back as
     * 0.
     */
    private TLongIntHashMap urlMap;

    /**
     * Holds encoded token arrays under the packed collection, document, start and length key built
     * by the four-int put and get.
     */
    private TLongObjectHashMap eTokensMap;

    /**
     * Shared byte cache that holds both search component result lists and sentence expression
     * results. It is rebuilt at the same capacity on shutdown.
     */
    private ByteCache cache;

    /**
     * Per-collection disk stores. addStore adds one only while writeCache is true.
     */
    private MultiCollectionQueryCacheStoreNew stores;

    /**
     * Gates reads from the disk stores, both in get(SearchComponent) and in the sentence fallback
     * of get(IMLExpression).
     */
    private boolean storeEnabled = false;

    private boolean doingSCCCreation = false;

    /**
     * Gates creating stores and writing results to them. It is either set directly or derived in
     * setDoingSCCCreation.
     */
    private boolean writeCache = false;

    /**
     * Counts the bytes read from and written to the stores since the last reset_oos call. Once the
     * count passes maxReadWriteThenReset it is zeroed and the stores' object streams are reset.
     */
    private long bytesReadWriteSoFar = 0;

    // bytes read or written (20MB) before the object streams are reset
    private long maxReadWriteThenReset = 20971520;

    /**
     * Capacity of the byte cache in bytes, kept so that shutdown can rebuild the cache at the same
     * size.
     */
    private long maxBytes;
    /**
     * Sentence expressions are written to or read back from the component path only when this is
     * true.
     */
    private boolean cacheSentences = false;

    static {
        String id = new String("$Id: LRUQueryCache.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $");
    }

    /**
     * This field is static, so every LRUQueryCache instance shares the same per-thread maps, and a
     * shutdown on one instance clears them for all.
     */
    private static CacheThreadLocal _threadLocalHashMap = new CacheThreadLocal();

    /**
     * Constructs an <code>LRUQueryCache</code> with a given maxMegabytes size
     * 
     * @param maxMegabytes the maximum allowed size for the cache
     * @param preload <code>true</code> if all the entries should be preloaded,
     *            <code>false</code> otherwise
     * @throws IndexException
     */
    public LRUQueryCache(long maxMegabytes, boolean preload) throws IndexException {
        //
        // create the string table
        //

        stURLs = new StringTableRWImpl();
        // The capacity of 1024 is only an initial size; the Trove maps grow as entries are added.
        urlMap = new TLongIntHashMap(1024);
        //
        // create the query serialization string table
        //

        eTokensMap = new TLongObjectHashMap(1024);

        //
        // initialize the compatibility structures
        //

        stores = new MultiCollectionQueryCacheStoreNew();

        //
        // create the cache
        //

        if (maxMegabytes == 0)
            maxMegabytes = 256;
        // A size of zero selects 256 megabytes, which gives 256 * 1024 * 1024 = 268435456 bytes. A
        // size of 64 would give 67108864.
        maxBytes = maxMegabytes * 1024 * 1024;
        cache = new ByteCache("Index Query Cache", maxBytes);
        cache.setWhenFullDoNotAdd(true);
        if (preload) {
            load();
        }
    }

    /**
     * @param value Whether sentence queries should be cached.
     */
    public void setCacheSentences(boolean value){
        cacheSentences = value;
    }

    /**
     * @param collectionName
     * @throws IndexException
     */
    public void addStore(String collectionName) throws IndexException {
        // When writeCache is false no store is created. Later gets and puts for that collection
        // then find a null store and skip disk access.
        if (writeCache) {
            stores.addStore(collectionName);
        }
    }

    public void shutdown() throws IndexException {
        // The current stores are shut down first, then every structure is replaced with a fresh,
        // empty one. The byte cache is rebuilt with the saved maxBytes and the same full-cache
        // setting.
        stores.shutdown();
        stores = new MultiCollectionQueryCacheStoreNew();
        stURLs = new StringTableRWImpl();
        urlMap = new TLongIntHashMap(1024);
        eTokensMap = new TLongObjectHashMap(1024);

        cache = new ByteCache("Index Query Cache", maxBytes);
        cache.setWhenFullDoNotAdd(true);
        // Empties the map of every thread that has used the thread-local, not only the caller's.
        _threadLocalHashMap.clear();
    }

    /**
     * @see com.renrevia.retrieve.index.cache.QueryCache#log()
     */
    public void log() {
        cache.log();
    }

    /**
     * @see com.renrevia.retrieve.index.cache.QueryCache#log(int)
     */
    public void log(int level) {
        cache.log(level);
    }

    /**
     * @return Returns the storeEnabled.
     */
    public boolean isStoreEnabled() {
        return storeEnabled;
    }

    /**
     * @param value The storeEnabled to set.
     */
    public void setStoreEnabled(boolean value) {
        storeEnabled = value;
    }

    public boolean isDoingSCCCreation() {
        return doingSCCCreation;
    }

    public void setDoingSCCCreation(boolean value) {
        doingSCCCreation = value;
        // Disk writes need both this flag and permission from the execution context for
        // DYNAMIC_CACHE_CREATION. Passing false always turns writeCache off. setWriteCache below
        // sets the flag without that check.
        writeCache = value && Execution.context().isOperationAllowed(InstanceOperation.DYNAMIC_CACHE_CREATION);
    }

    public void setWriteCache(boolean value) {
        writeCache = value;
    }

    public MultiCollectionQueryCacheStoreNew getStores() {
        return stores;
    }

    /**
     * store and compact do nothing here, and validate always returns true.
     */
    public void store() throws IndexException {
    }

    public void compact() throws IndexException {
    }

    public boolean validate() throws IndexException {
        return true;
    }

    public static THashMap getThreadLocalHashMap() {
        // Returns the calling thread's own map, which is created empty the first time a thread
        // asks for it.
        return (THashMap) _threadLocalHashMap.get();
    }

    public void clearHashMap() {
        // Clears only the calling thread's map. shutdown clears the maps of all threads.
        THashMap tCache = (THashMap) _threadLocalHashMap.get();
        tCache.clear();
    }

    public void clear() {
        // Clears the byte cache only; the thread-local maps and the disk stores are left
        // untouched.
        cache.clear();
    }

    /**
     * delete the cache and the stores
     */
    public void delete() throws IndexException {
        cache.clear();
        // Unlike clear, this also deletes the disk stores. The thread-local maps are kept.
        stores.delete();
    }

    public int size() {
        // Counts only the entries in the byte cache, not those in the thread-local maps.
        return cache.getEntryCount();
    }

    public boolean contains(IMLExpression expression) {
        THashMap tCache = (THashMap) _threadLocalHashMap.get();
        // Checks only the calling thread's map, using the same string key as putInTCache.
        return tCache.containsKey(expression.getCollectionID() + "_" + expression.toString());
    }

    public MatchLite remove(IMLExpression expression) {
        THashMap tCache = (THashMap) _threadLocalHashMap.get();
        // Removes the entry only from the calling thread's map, using the same key format as
        // putInTCache.
        return (MatchLite)tCache.remove(expression.getCollectionID() + "_" + expression.toString());
    }

    public void putInTCache(IMLExpression expression, Object value) {
        // The key is the collection id, an underscore, then the expression's text. For collection
        // 3 that is "3_" followed by the text, so the same text in different collections is kept
        // apart.
        String key = expression.getCollectionID() + "_" + expression.toString();
        THashMap tCache = (THashMap) _threadLocalHashMap.get();
        tCache.put(key, value);
    }

    public MatchLite getFromTCache(IMLExpression expression) {
        String key = expression.getCollectionID() + "_" + expression.toString();
        THashMap tCache = (THashMap) _threadLocalHashMap.get();
        return (MatchLite)tCache.get(key);
    }

    /**
     * Generate dummy Search Component based on an expression and collection to get
     * expression from cache
     */
    private SearchComponent dummySC(IMLExpression expression) {
        // The component carries only the collection name, looked up from the expression's
        // collection id, and the expression text as its single entry; its type, subtype and flags
        // are fixed. The same expression in the same collection therefore always yields a
        // component with the same fields.
        String collection = Execution.context().getUDS().getCollectionName(expression.getCollectionID());
        String imlKey = expression.toString();
        List entries = new ArrayList(1);
        entries.add(imlKey);
        SearchComponent dummy = new SearchComponent(collection, "section", SearchComponent.Type.INDEX,
                SearchComponent.SubType.INDEX_STANDARD, false, false, false, SearchComponent.Importance.TRIVIAL, 1,
                entries);
        return dummy;
    }

    public synchronized MatchLite get(IMLExpression expression) {
        // A hit in the calling thread's map is returned at once.
        MatchLite result = getFromTCache(expression);

        // On a miss, only sentence expressions fall back to the component path, and only when
        // cacheSentences and storeEnabled are both set. That path tries the byte cache and then
        // the disk store.
        if (result == null && cacheSentences && (expression.getType() == IMLExpressionType.SENTENCE) && storeEnabled) {
            ResultList results = null;
            SearchComponent sc = dummySC(expression);
            try {
                // Any failure while loading is swallowed. results stays null, so the miss is
                // logged below.
                results = (ResultList) get(sc);
            } catch (Exception e1) {
                // something went wrong when loading cache, ingore
            }

            if (results != null) {
                // The first result's data is the MatchLite that put(IMLExpression, MatchLite)
                // wrapped. It is also copied into the byte cache under the expression, but not
                // into the thread-local map.
                IndexQueryResult iqr = (IndexQueryResult) results.get(0);
                result = iqr.getData();
                cache.put(expression, result);
            } else {
                Execution.context().log().event(4, "SC_CACHE_MISS", sc);
            }
        }

        return result;
    }

    public synchronized MatchLite browserGet(IMLExpression expression) {
        THashMap tCache = (THashMap) _threadLocalHashMap.get();
        return (MatchLite)tCache.get(expression);
    }

    public synchronized void put(IMLExpression expression, MatchLite result) throws IndexException {
        // Every result goes into the calling thread's map. Only sentence expressions go further,
        // and only when writeCache and cacheSentences are both true.
        putInTCache(expression, result);
        
        if ((expression.getType() == IMLExpressionType.SENTENCE) && writeCache && cacheSentences) {
            // create an IndexQueryResult to hold the MatchLite
            ResultList results = new ResultList(1);
            IMLExpression imlThis = null;
            try {
                // If building the word form throws, the wrapper below is built with a null
                // expression.
                imlThis = new IMLWordForm("this");
            } catch (Exception ex) {
                // no op
            }
            IMLQueryEvaluator.Result iqr = new IMLQueryEvaluator.Result(imlThis);
            iqr.setData(result);
            results.add(iqr);

            SearchComponent sc = dummySC(expression);
            // Stores the one-element list under the dummy component, so that the sentence fallback
            // in get(IMLExpression) can later find it through an equal component. The expression
            // itself is then recorded in the byte cache.
            put(sc, results);

            cache.put(expression, result);
        }
    }

    public Set keySet() {
        THashMap tCache = (THashMap) _threadLocalHashMap.get();
        // Returns the keys of the calling thread's map, which are the string keys built by
        // putInTCache.
        return tCache.keySet();
    }

    private boolean containNonCachableResults(ResultList results, QueryCacheStoreNew store) {

        // Returns true at the first element that is not a DataOnlyQueryResult, after logging its
        // class and the store directory. An empty list counts as cachable.
        int input_size = results.size();
        for (int i = 0; i < input_size; i++) {
            Object iqr = results.get(i);
            //every results in a cached slotmatch must be instances of DataQueryOnlyresult to be cachable
            if (!(iqr instanceof com.renrevia.retrieve.index.impl.DataOnlyQueryResult)) {
                Execution.context().log().event(
                                4,
                                "Trying to cache result of instance " + iqr.getClass().getName() + "in store " 
                                                + store.getCacheDirectory().getAbsolutePath() 
                                                + " . only DataOnlyQueryResult instances can be cached");
                return true;
            }
        }
        return false;
    }

    public synchronized void put(int docId, int start, String url) {
        long doc = docId;
        // The document id fills the upper 32 bits and start the lower bits. For example, docId 3
        // and start 5 give 3 * 4294967296 + 5 = 12884901893.
        long key = (doc << 32) + start;
        // The string table returns an integer id for the URL, and that id is what the map keeps. A
        // second put at the same position replaces the previous id.
        int id = stURLs.put(url); // get the url index out of the string
        // table
        urlMap.put(key, id); // register the position -> url index
    }

    public synchronized String get(int docId, int start) {
        long doc = docId;
        long key = (doc << 32) + start;
        int id = urlMap.get(key);
        // A missing key reads back as 0 from the Trove map, so an id of 0 is treated as no URL and
        // null is returned.
        if (id > 0) {
            return stURLs.get(id);
        }
        return null;
    }

    public synchronized void put(int collectionId, int docId, int start, int end, int[] encodedTokens) {
        int length = end - start;
        // Spans of 32 or more tokens are not stored, and nothing more is stored once the map holds
        // over 5,000,000 entries. In both cases the call returns silently.
        if (length >= 32 || eTokensMap.size() > 5000000)
            return; // we don't support to deserialize blobs >= 32 tokens
        long doc = docId;
        long collection = collectionId;
        // The length fits in the low 5 bits because it is under 32; start sits from bit 6, the
        // document from bit 32 and the collection from bit 54. For example, collection 1, docId 2,
        // start 3 and end 7 give length 4 and the key 18014398509481984 + 8589934592 + 192 + 4 =
        // 18014407099416772.
        long key = (collection << 54) + (doc << 32) + (start << 6) + length;
        eTokensMap.put(key, encodedTokens);
    }

    public synchronized int[] get(int collectionId, int docId, int start, int end) {
        int length = end - start;
        // This is the same limit as in put, so spans of 32 or more tokens always miss. The key
        // must be packed exactly as in put.
        if (length >= 32)
            return null; // we don't support to deserialize blobs >= 32 tokens
        long doc = docId;
        long collection = collectionId;
        long key = (collection << 54) + (doc << 32) + (start << 6) + length;
        return (int[])eTokensMap.get(key);
    }

    /**
     * store the slot matches into the underline MultiCollectionQueryCacheStore implementation
     * based on the collection of the search SearchComponent
     */
    public synchronized void put(SearchComponent sc, List slotMatches) throws IndexException 
    {
        // The list must really be a ResultList; any other List type throws ClassCastException
        // here.
        ResultList results = (ResultList) slotMatches;
        put(sc, results);
    }
        
    /** Internal */
     private void put(SearchComponent sc, ResultList results)
                     throws IndexException 
     {
        QueryCacheStoreNew store = stores.getStore(sc.getCollectionName());
        // A missing store is created only when writeCache is true. Otherwise store stays null and
        // the disk write below is skipped.
        if (store == null) {
            addStore(sc.getCollectionName());
            store = stores.getStore(sc.getCollectionName());
        }
        
        // write the results to cache in case they are not coming from cache and they are writable results
        if (writeCache && store != null) 
        {
            boolean containNonCachableResults = containNonCachableResults(results, store);
            if (containNonCachableResults == false) 
            {
                try 
                {
                    // A component already in the store is not rewritten; only the byte cache is
                    // updated.
                    if (!store.contains(sc)) 
                    {
                        // The store's running byte counter is read before and after the write, and
                        // the difference is added to bytesReadWriteSoFar.
                        long byteBefore = store.getBytesReadWriten();
                        store.store(sc, results);
                        
                        Execution.context().log().event(4, "DEBUG_MESSAGE","Successfully saved sc result to cache [collection = "+store.getCollectionName()+" ]");
                        // bytes read and written needs to be reset after some
                        // and rebuilt the ObjectStreams
                        bytesReadWriteSoFar += store.getBytesReadWriten() - byteBefore;
                    }
                } 
                catch (Exception ex) 
                {
                    // the cache is corrupted, however, it doesn't
                    // appropriate to throw an exception, we will log the error
                    // and ignore the cache for this particular key.
                    Execution.context()
                                    .log()
                                    .event(0, "SC_CACHE_SAVE_ERROR",
                                                    "Error while saving sc cache, ignoring the cache for this component, cache might be corrupted "
                                                                    + ex.getMessage() + " To resolve this issue, delete the cache directory "
                                                                    + store.getCacheDirectory().getAbsolutePath());
                }
            }
        }
        
        // maxReadWriteThenReset is 20971520 bytes, which is 20 * 1024 * 1024. The reset happens on
        // the first put or get that pushes the total past it, for example 20971000 + 600 =
        // 20971600.
        if (bytesReadWriteSoFar > maxReadWriteThenReset) 
        {
            bytesReadWriteSoFar = 0;
            stores.reset_oos();
        }
        // The byte cache receives the results even when the disk write was skipped or failed.
        cache.put(sc, results);
    }


    
    /**
     * Get the SearchComponext from LRUQueryCache
     */
    public synchronized List get(SearchComponent sc) throws IndexException {
        List results;
        QueryCacheStoreNew store = stores.getStore(sc.getCollectionName());
        if (store == null) {
            addStore(sc.getCollectionName());
            store = stores.getStore(sc.getCollectionName());
        }

        // The byte cache is tried first, and a hit skips the disk store entirely.
        results = (List) cache.get(sc);

        // A disk read needs storeEnabled and an existing store. A store missing from stores is
        // added above only when writeCache is true.
        if (results == null && storeEnabled && store != null) {
            //
            // attempt to read the slot matches from the store
            //
            if (store.contains(sc)) {
                try {
                    long byteBefore = store.getBytesReadWriten();
                    results = store.load(sc);
                    bytesReadWriteSoFar += store.getBytesReadWriten() - byteBefore;
                    Execution.context().log().event(4, "DEBUG_MESSAGE","Successfully loaded sc result from cache [collection = "+store.getCollectionName()+" ]");
                } catch (Exception e) {
                    Execution.context().log().event(0, "DEBUG_MESSAGE","Error while reading sc cache in collection " + store.getCollectionName() + " , ignoring the cache for this serach component " , e);
                 
                    // A failed load returns null at once, before the reset check below. A null
                    // load also returns without touching the byte cache.
                    return null;
                }
                if (results == null) {
                    return null;
                }
                // Loaded results are copied into the byte cache so that later lookups are served
                // from memory.
                cache.put(sc, results);
            } else{
                Execution.context().log().event(4, "SC_CACHE_MISS", sc);
            }
        }

         if (bytesReadWriteSoFar > maxReadWriteThenReset) {
             bytesReadWriteSoFar = 0;
             stores.reset_oos();
         }
       

        return results;
    }

    public int getCacheHits() {
        return cache.getCacheHits();
    }

    public int getCacheMisses() {
        return cache.getCacheMisses();
    }

    public synchronized boolean contains(SearchComponent sc) {
        // Checks the byte cache only, so a component held only on disk reports false.
        return cache.containsKey(sc);
    }

    public synchronized List remove(SearchComponent sc) {
        return (List)cache.remove(sc);
    }

    public synchronized List browserGet(SearchComponent sc) {
        // Reads the byte cache without going to disk, through the byte cache's own browserGet.
        return (List)cache.browserGet(sc);
    }

    public synchronized void load() throws IndexException {
        // Every store's keys are pulled through get(SearchComponent). That call copies disk
        // entries into the byte cache only when storeEnabled is true.
        Enumeration storeObjects = stores.getStoreObjects();
        while (storeObjects.hasMoreElements()) {

            QueryCacheStoreNew store = (QueryCacheStoreNew) storeObjects.nextElement();

            // attempt to load all the objects into the memory
            Object[] scKeys = store.keys();

            for (int i = 0; i < scKeys.length; i++) {
                get((SearchComponent) scKeys[i]);
            }
        }
    }

    /**
     * @see com.renrevia.retrieve.index.cache.QueryCache#dump()
     */
    public void dump() {
        System.out.println("Query Cache Directory contains " + cache.keySet().size() + " entries");
        Iterator it = cache.keySet().iterator();
        int i = 0;
        while (it.hasNext()) {
            Object o = it.next();
            System.out.println(i + " HashCode = " + o.hashCode() + " " + o);
            // The byte cache keys that this class writes are either search components or sentence
            // expressions, so any key that is not a SearchComponent is cast to IMLExpression.
            if (o instanceof SearchComponent) {
                SearchComponent sc = (SearchComponent) o;
                ResultList results = (ResultList) browserGet(sc);
                System.out.println(results.toString());
            } else {
                IMLExpression expression = (IMLExpression) o;
                // Expression entries are read from the byte cache without counting a hit or a
                // miss.
                MatchLite match = (MatchLite) cache.browserGet(expression);
                System.out.println("Document Count " + match.getDocumentCount() + "Byte Count " + match.getByteCount());
                System.out.println(match.toString());
            }
            i++;
        }
    }

    public File[] getSynchFiles() {
        return stores.getSynchFiles();
    }

}
