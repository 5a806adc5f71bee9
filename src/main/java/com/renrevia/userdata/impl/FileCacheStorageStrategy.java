package com.renrevia.userdata.impl;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.userdata.StorageStrategy;
import com.renrevia.userdata.TransientHandler;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.UserDataStore;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.domain.DomainDataServiceUtils;
import com.renrevia.userdata.find.FindExpression;
import com.renrevia.userdata.vc.VCConflict;
import com.renrevia.util.io.FileUtils;

import gnu.trove.TObjectIntHashMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * FileCacheStorageStrategy provides some additional caching for the Iterator
 * returned by the loadAll and find methods of the backing strategy.
 * The backing strategy is used to load all of the data. That iterator is then
 * wrapped and iterated to the end, which caches the data to disk. Later calls
 * return an Iterator which reads from the cached data.
 */
public class FileCacheStorageStrategy extends AbstractStorageStrategy {
  /**
   * Shared monitor for all instances: it orders the check and creation of the "_temp" marker file
   * so that only one caller writes a given cache file at a time.
   */
  private static final String LOCK = "LOCK";
  /**
   * Find expressions longer than this many characters are replaced by their CRC32 value in the
   * cache file name, which keeps long expressions out of the path.
   */
  private static final int MAX_FIND_STRING = 15;

  // The parent strategy used to load all of the bulk data
  StorageStrategy _backingStrategy;

  static {
    String cvsid = "$Id: FileCacheStorageStrategy.java 42649 2012-06-18 16:26:55Z dev@vendor.example $";
  }

  /**
   * Keyed by UserDataStore. Each entry maps a prototype path to its index, and that index is
   * written as one byte per cached record.
   */
  private static Map sDataStorePathMap = new HashMap();
  /**
   * Keyed by UserDataStore. Each entry is the index-to-path array that is written at the head of
   * every cache file.
   */
  private static Map sDataStoreArrayMap = new HashMap();
  private static TObjectIntHashMap sPathMap = null;
  private static String[] sRevPathMap = null;

  /**
   * This constructor does not call super(store), so the data store comes from the superclass
   * default. clearCache and the cache iterators use that data store.
   */
  public FileCacheStorageStrategy(StorageStrategy backingStrategy) {
    _backingStrategy = backingStrategy;
  }

  /*
   * Called from getInstance(UserDataStore dataStore)
   */
  FileCacheStorageStrategy(UserDataStore store, StorageStrategy backingStrategy) {
    super(store);
    _backingStrategy = backingStrategy;
  }

  /**
	 * Retrieves a single object using the direct path.
	 *
	 * @param basedir The base directory for finding the persisted data
	 * @param path The path of the root object, wildcards and index values permitted
	 */
	public UserDataObject load(File basedir, String path) throws UserDataException {
		return _backingStrategy.load(basedir,path);
	}

	/**
   * Loads the attributes of the passed in UserDataObject.
	 *
	 * @param basedir The base directory for finding the persisted data
	 * @param obj The UserDataObject to be populated
	 */
	public synchronized void load(File basedir, UserDataObject obj) throws UserDataException {
		_backingStrategy.load(basedir,obj);
	}

	/**
	 * Find and returns an iterator for all data objects which match the path.
	 * This is a bulk find operation so the Iterator returned will read the data from
   * a local file which is retrieved and stored when the load occurs through the backing
   * strategy.
	 *
	 * @param basedir The base directory for finding the persisted data
	 * @param path The path of the root object, wildcards and index values permitted
	 * @return an Iterator containing the results.
	 */
  public synchronized Iterator loadAll(File basedir, String path) throws UserDataException {
  	return loadAll(basedir, path, null);
  }

	/**
	 * Returns the list of all deleted objects for a path
	 * @param basedir
	 * @param path
	 * @return
	 */
	public synchronized List loadAllDeleted(File basedir, String path) throws UserDataException {
		return _backingStrategy.loadAllDeleted(basedir,path);
	}
	
  /**
	 * Find and returns an iterator for all data objects which match the path.
	 * This is a bulk find operation so the Iterator returned will read the data from
   * a local file which is retrieved and stored when the load occurs through the backing
   * strategy.
	 *
	 * @param basedir The base directory for finding the persisted data
	 * @param path The path of the root object, wildcards and index values permitted
   * @param trans The TransientHandler which can store transient information on a
   * UserDataObject which is particular to this load
	 * @return an Iterator containing the results.
	 */
  public synchronized Iterator loadAll(File basedir, String path, TransientHandler trans) throws UserDataException {
  	// The cache file name is the path itself. A transient handler adds the CRC32 of its class
  	// name, so a load with a handler and one without never share a file.
  	String name = path;
    if (trans != null) {
      name = name + '-' + encode(trans.getClass().getName());
    }
    File cacheFile = getCacheFile(basedir, name);
    File tempCacheFile = getCacheFile(basedir, name + "_temp");

    // A finished cache file already exists, so the results are read from disk and the backing
    // strategy is not called.
    if (cacheFile.exists()) {
      return new FileCacheReadIterator(cacheFile, path, trans);
    } else {
      // The backing iterator is fetched before LOCK is taken. If another caller is writing the
      // cache, this iterator is returned unwrapped.
      Iterator i = _backingStrategy.loadAll(basedir, path);
      synchronized (LOCK) {
        // A "_temp" file means a cache write is in progress or was left behind by an earlier one.
        // In either case this call bypasses the cache rather than write over that file.
        if (tempCacheFile.exists()) {
          return i;
        }
        createNewFile(tempCacheFile);
        // Draining the write iterator fills the temp file, and its last hasNext call copies the
        // temp file into cacheFile. Each object is copied because the backing iterator may hand
        // back the same instance each time.
        Iterator iter = new FileCacheWriteIterator(cacheFile, tempCacheFile, i, trans);
        List list = new ArrayList();
        while (iter.hasNext()) {
          UserDataObject o = (UserDataObject) iter.next();
          o = o.copy();
          list.add(o);
        }
        return list.iterator();
      }
	  }
  }

	/**
	 * Find and returns an iterator for all data objects which match the path.
	 * This is a bulk find operation so the Iterator returned will read the data from
   * a local file which is retrieved and stored when the load occurs through the backing
   * strategy.
	 *
	 * @param basedir The base directory for finding the persisted data
	 * @param path The path of the root object, wildcards and index values permitted
	 * @param expr The FindExpression to be used for the search
	 * @return an Iterator containing the results.
	 */
  public synchronized Iterator find(UserDataStore store, File basedir, String path, FindExpression expr) throws UserDataException {
    return find(store, basedir, path, expr, null);
  }

	/**
	 * Find and returns an iterator for all data objects which match the path.
	 * This is a bulk find operation so the Iterator returned will read the data from
   * a local file which is retrieved and stored when the load occurs through the backing
   * strategy.
	 *
	 * @param basedir The base directory for finding the persisted data
	 * @param path The path of the root object, wildcards and index values permitted
	 * @param expr The FindExpression to be used for the search
   * @param trans The TransientHandler which can store transient information on a
   * UserDataObject which is particular to this load
	 * @return an Iterator containing the results.
	 */
  public synchronized Iterator find(UserDataStore store, File basedir, String path, FindExpression expr, TransientHandler trans) throws UserDataException {
  	// Short expressions go into the file name as written. Longer ones become a CRC32 decimal
  	// string, so two different expressions with the same CRC share one cache file.
  	String sExpr = expr.toString();
  	if (sExpr.length() > MAX_FIND_STRING) {
  		sExpr = encode(sExpr);
  	}
  	
    String name = path + '-' + sExpr;
   	if (trans != null) name = name + '-' + encode(trans.getClass().getName());
    File cacheFile = getCacheFile(basedir, name);
    File tempCacheFile = getCacheFile(basedir, name + "_temp");

    if (cacheFile.exists()) {
      return new FileCacheReadIterator(cacheFile, path, trans);
    } else {
      // This follows the same cache protocol as loadAll, but the file name also carries the find
      // expression.
      Iterator i = _backingStrategy.find(store, basedir, path, expr);
      synchronized (LOCK) {
        if (tempCacheFile.exists()) {
          return i;
        }
        createNewFile(tempCacheFile);

        Iterator iter = new FileCacheWriteIterator(cacheFile, tempCacheFile, i, trans);
        List list = new ArrayList();
        while (iter.hasNext()) {
          UserDataObject o = (UserDataObject) iter.next();
          o = o.copy();
          list.add(o);
        }
        return list.iterator();
      }
	  }
	}

	/**
	 * Returns the list of all deleted objects for a path
	 * @param basedir
	 * @param path
	 * @param expr
	 * @return
	 */
	public synchronized List findDeleted(File basedir, String path, FindExpression expr) throws UserDataException {
		return _backingStrategy.findDeleted(basedir,path,expr);
	}
	
	/**
	 * Removes the data object. All children will be removed as well.
	 *
	 * @param basedir The base directory for finding the persisted data
	 * @param path The path of the root object, wildcards and index values are not permitted
	 */
  public synchronized void remove(File basedir, String path) throws UserDataException {
    // The cache is cleared before the backing remove runs, so a later loadAll or find cannot
    // return data cached from before the removal.
    clearCache(basedir, path);
		_backingStrategy.remove(basedir, path);
  }

	/**
	 * Removes the data object. All children will be removed as well.
	 *
	 * @param basedir     The base directory for finding the persisted data
	 * @param path        The path of the root object, wildcards and index values are not permitted
	 * @param runGCCycle  A Boolean value indicating whether or not we explicitly want to run a GC cycle
	 *                    while clearing the cache.
	 */
	public synchronized void remove(File basedir, String path, boolean runGCCycle) throws UserDataException {
		clearCache(basedir, path, runGCCycle);
		_backingStrategy.remove(basedir, path);
	}

	/**
	 * Saves the data into the base directory
	 *
	 * @param basedir The base directory for finding the persisted data
	 * @param path The path of the root object
	 * @param obj The object to be persisted
	 */
	public synchronized void save(File basedir, String path, UserDataObject obj) throws UserDataException {
		clearCache(basedir, path);
		_backingStrategy.save(basedir, path, obj);
	}

  /**
	 * Saves the data into the base directory
	 *
	 * @param basedir The base directory for finding the persisted data
	 * @param path The path of the root object
	 * @param obj The object to be persisted
   * @param ignoreWrkFileCheck If true, the cache is not cleared before saving
	 */
	public synchronized void save(File basedir, String path, UserDataObject obj, boolean ignoreWrkFileCheck) throws UserDataException {
	  // The cache is cleared only when ignoreWrkFileCheck is false. Setting it to true leaves
	  // stale cache files for this path in place.
	  if(!ignoreWrkFileCheck)
		clearCache(basedir, path);
		_backingStrategy.save(basedir, path, obj, ignoreWrkFileCheck);
	}

  /**
   * When an object is keeping state for a particular load
   * or a particular store into the datastore it uses this method to create a
   * new StorageStrategy for the store.
   *
   * @param dataStore The DataStore this strategy is created for
   */
  public synchronized StorageStrategy getInstance(UserDataStore dataStore) {
    return new FileCacheStorageStrategy(dataStore, _backingStrategy);
  }

  /**
	 * Clears of all cached UserDataObject in the cache root folder
	 * @param basedir
   * @param path
	 */
	public synchronized void clearCache(File basedir, String path) {
    clearCache(basedir, path, true);
	}

	/**
	 * Clears the cache file for this path and the cache files of every dependent prototype, so a
	 * stale result cannot be read through a related path. runGCCycle controls whether System.gc()
	 * is requested first.
	 */
	public synchronized void clearCache(File basedir, String path, boolean runGCCycle) {

		CombinedFileStorageStrategy.resetDeletedCache();

		//Reset DynamicLists for SPELLCHECK_LIST
		if(path.equals("SPELLCHECK_LIST"))
		{
			// Any failure here, including an Error, is printed and ignored so the cache clear
			// still goes ahead.
			try {
				Execution.context().spellcheck().resetUserMap();
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}

		/*
		 * Explicitly run a GC cycle to free up memory before the cache clear.
		 */
		if (runGCCycle) {
			System.gc();
		}

    clearCache(getCacheFile(basedir, path));
    /* find and delete dependent paths as well to avoid weird mixups */
    UserDataPrototypeManager pm = _dataStore.getPrototypeManager();
    // Dependent prototypes may cache data derived from this path, so their cache folders are
    // cleared as well.
    Collection others = pm.getDependencies(pm.getPrototype(path));

    Iterator i = others.iterator();
    while (i.hasNext()) {
      UserDataObject o = (UserDataObject) i.next();
      clearCache(getCacheFile(basedir, _dataStore.getPath(o)));
    }

		return;
	}

  /**
   * Deletes files from the cache root down. The walk up from the given file collects each existing
   * folder until it reaches the folder named DomainDataService.cacheName. If no such ancestor
   * exists, nothing is deleted.
   */
  private void clearCache(File file) {
    ArrayList folders = new ArrayList();
    boolean cache = false;

    // Walk up to the cache root, collecting the existing folders on the way
    while (file != null) {
      if (file.getName().equals(DomainDataService.cacheName)) {
        cache = true;
        folders.add(file);
        break;
      } else {
        if (file.exists() && file.isDirectory()) {
          folders.add(file);
        }
      }
      file = file.getParentFile();
    }

    if (cache) {
      // The list grows while it is being read, so each subdirectory found is processed later in
      // the same loop. This deletes files at every depth but leaves the directories in place.
      for (int i = 0; i < folders.size(); i++) {
        File folder = (File) folders.get(i);
        File[] files = folder.listFiles();
        if (files != null) {
          for (int j = 0; j < files.length; j++) {
            if (!files[j].isDirectory()) {
              files[j].delete();
            } else {
              folders.add(files[j]);
            }
          }
        }
      }
    }

  }

  public synchronized void clearFileCache(File basedir, String path) {
    File cacheFile = getCacheFile(basedir, path);
    clearCache(cacheFile);
  }

  /**
   * Deletes only the plain files directly inside basedir/path. Subdirectories and their contents
   * are kept.
   */
  public synchronized void clearDBCache(File basedir, String path) {
    File file = new File(basedir, path);
    if (file.exists() && file.isDirectory()) {
      File[] files = file.listFiles();
      for (int j = 0; j < files.length; j++) {
        if (!files[j].isDirectory()) {
          files[j].delete();
        }
      }
    }
  }

  /**
   * Commits data which has been in the process of being modified
   * to the version control repository.
   *
   * @param basedir The files on disk that were potentially modified
   * @param path    The path of the root node
   * @throws UserDataException
   */
  public synchronized void vcCommit(File basedir, String path, String commitMessage) throws UserDataException {
    clearCache(basedir,path);
    _backingStrategy.vcCommit(basedir,path, commitMessage);
  }

  /**
   * Retrieve updates from the repository about data which has
   * been modified recently in the version-controlled environment and
   * incorporate it into the current working copy
   *
   * @param basedir Current working copy folder
   * @param path    Path of the root node
   * @throws UserDataException
   */
  public synchronized void vcUpdate(File basedir, String path) throws UserDataException {
    clearCache(basedir,path);
    _backingStrategy.vcUpdate(basedir,path);
  }


  /**
   * Reverts the working directory to a version equal to what
   * exists in the repository.
   *
   * @param basedir The base directory to revert
   * @param object The object to revert
   * @param path of object to revert
   * @throws UserDataException
   */
  public synchronized void vcRevert(File basedir, UserDataObject object, String path) throws UserDataException {
    clearCache(basedir,path);
    _backingStrategy.vcRevert(basedir,object,path);
  }


  /**
   * Retrieves a value versioned object representing the current conflict
   * if such a conflict exists
   *
   * @param basedir  The files on disk that may have potential conflicts
   * @param path     The path of the root node with the conflict
   * @return The conflict data object
   * @throws UserDataException
   */
  public synchronized VCConflict vcGetConflict(File basedir, String path) throws UserDataException {
    return _backingStrategy.vcGetConflict(basedir,path);
  }

  /**
   * Retrieves a value versioned object representing the current conflict
   * if such a conflict exists
   *
   * @param basedir  The files on disk that may have potential conflicts
   * @param path     The path of the root node with the conflict
   * @param object   the conflicting object
   * @return The conflict data object
   * @throws UserDataException
   */
  public synchronized VCConflict vcGetConflict(File basedir, UserDataObject object, String path) throws UserDataException {
    return _backingStrategy.vcGetConflict(basedir,object,path);
  }

  /**
   * Tags the current repository version with a string
   * @param basedir The base working directory
   * @param tag    The tag to be applied
   * @throws UserDataException
   */
  public synchronized void vcTag(File basedir, String path, String tag, String comment) throws UserDataException {
    _backingStrategy.vcTag(basedir,path,tag, comment);
  }


  /**
   * Retrieve the current status of the working copy relative to the repo copy
   * @param basedir Current working copy folder
   * @return The status of the working copy
   * @throws UserDataException
   */
  public synchronized int vcStatus(File basedir, String path) throws UserDataException {
    return _backingStrategy.vcStatus(basedir,path);
  }


  /**
   * Retrieve the current status of the working copy relative to the repo copy
   * @param basedir Current working copy folder
   * @return The status of the working copy
   * @throws UserDataException
   */
  public synchronized int vcStatus(File basedir, UserDataObject object,  String path) throws UserDataException {
    return _backingStrategy.vcStatus(basedir, object, path);
  }

  /**
   * Get a log of the revisions to the specified file
   *
   */
  public synchronized List vcGetLog(File basedir, String path) throws UserDataException {
    return _backingStrategy.vcGetLog(basedir,path);
  }

  /**
   * Retrieve a specific version of an object from the reposiotry based on details
   * of the version stored in the array of transient attributes, retrieve the object
   * from the repo
   *
   * @return a UserDataObject matching the attribute for the specified view
   * @throws UserDataException
   */
  public synchronized UserDataObject vcGetRepositoryVersion(File basedir, UserDataObject merged, String path) throws UserDataException {
    return _backingStrategy.vcGetRepositoryVersion(basedir, merged, path);
  }

  /**
   * Retrieve the repository version of a file
   *
   * @return a UserDataObject
   * @throws UserDataException
   */
  public synchronized UserDataObject vcGetRepositoryVersion(File basedir, String path) throws UserDataException {
    return _backingStrategy.vcGetRepositoryVersion(basedir, path);
  }


  /**
   * Merge the latest data with local data, using base file as base.
   *
   * @param path      the storage strategy path
   * @param id        the id of the object currently being merged
   * @param local     the local version of the data
   * @param latest    the most recent remote version of the data
   * @param base      the most recent base version of the data
   * @param mergeOut  the merged output
   */
  public synchronized Set merge(String path, Object id, Reader local, Reader latest, Reader base, Writer mergeOut) throws UserDataException {
    return _backingStrategy.merge(path, id, local, latest, base, mergeOut);
  }


  /**
   * Merge Combined: local edits to the latest version,
   * in order to accomodate both a fetch and a merge
   * together in one pass.
   *
   * @param path      the storage strategy path
   * @param id        the id of the object currently being merged
   * @param local     the local version of the data
   * @param latest    the most recent remote version of the data
   * @param base      the common ancestor before any local changes
   * @param mergeOut  the merged file
   */
  public synchronized Object[] mergeCombined(String path, Object id, Reader local, Reader latest, Reader base, Writer mergeOut) throws UserDataException {
    return _backingStrategy.mergeCombined(path, id, local, latest, base, mergeOut);
  }


  /**
   * The getUpdates() method retrieves only the updates to data that
   * pertain to findVersionIds (ie, those objects that match the
   * find expression are to be frozen).
   *
   * @param path   the Path to the impacted regions of the repository
   * @param id     the ID of the findVersionId element, if being updated
   * @param local  a reader pointing to the array of findVersionIds
   * @return Object Array of [0] UserDataObject, new version    [1] VCObject, new VCData w/ version
   * @throws UserDataException
   */
  public synchronized Object[] getUpdates(String path, Object id, Reader local) throws UserDataException {
    return _backingStrategy.getUpdates(path, id, local);
  }


  /**
   * Retrieves an iterator of all the data objects that match an expression.
   *
   * @param path
   * @param reader Reader containing an expression file
   * @return
   */
  public synchronized Iterator getDataObjects(String path, Reader reader) throws UserDataException {
    return _backingStrategy.getDataObjects(path, reader);
  }


  /**
   * Returns the CRC32 of the bytes in the platform default charset, written as a decimal string of
   * up to 10 digits.
   */
  String encode(String str) {
  	CRC32 crc32 = new CRC32();
  	crc32.update(str.getBytes());
  	return "" + crc32.getValue();
  }

  private File getCacheFile(File basedir, String path) {
    // The following is done for each char in case the path corresponds to
    // a find with expression characters that should not be used when
    // creating the path
    path = path.replaceAll("\\*","STAR");
    path = path.replaceAll("\\?","QUEST");
    String cacheName = DomainDataService.cacheName;
    String fileName = cacheName + '/' + path;
    File cacheFile = new File(basedir, fileName);
    File parentFile = cacheFile.getParentFile();
    parentFile.mkdirs();
    return cacheFile;
  }

  private void createNewFile(File f) throws UserDataException {
    try {
      // The boolean result is ignored. The file works only as an in-progress marker, so it does
      // not matter whether it already existed.
      f.createNewFile();
    } catch (IOException e) {
      throw new UserDataException(e);
    }
  }

  /**
   * Returns the fully qualified path of an intermediate path string.
   */
  public synchronized String getTruePath(String path) throws UserDataException {
    return _backingStrategy.getTruePath(path);
  }


	/**
	 * The map is rebuilt when it is missing or smaller than the store's current path count, so
	 * paths added later get an index. Existing indexes stay stable only if getPaths() keeps its
	 * order.
	 */
	static synchronized TObjectIntHashMap getDataStorePathMap(UserDataStore pStore) {
    int pathCount = pStore.getPrototypeManager().getPaths().size();

		TObjectIntHashMap pathMap = (TObjectIntHashMap) sDataStorePathMap.get(pStore);
		if( (pathMap == null) || (pathMap.size() < pathCount) ) {
			pathMap = new TObjectIntHashMap();
			List paths = pStore.getPrototypeManager().getPaths();
			String[] pathArray = new String[paths.size()];
			for(int i = 0; i < paths.size(); i++) {
				String path = (String)paths.get(i);
				pathMap.put(path, i);
				pathArray[i] = path;
			}
			sDataStorePathMap.put(pStore, pathMap);
			sDataStoreArrayMap.put(pStore, pathArray);
		}
		return pathMap;
	}

	/**
	 * Only newly obtained maps are affected. Write iterators that already exist keep the maps they
	 * fetched.
	 */
	public void resetDataStoreMap() {
		sDataStorePathMap = null;
		sDataStoreArrayMap = null;
		sDataStorePathMap = new HashMap();
		sDataStoreArrayMap = new HashMap();
	}

	/**
	 * Kept in step with getDataStorePathMap. A short or missing array triggers a rebuild of both.
	 */
	static synchronized String[] getDataStorePathArray(UserDataStore pStore) {
    int pathCount = pStore.getPrototypeManager().getPaths().size();
		String[] pathArray = (String[])sDataStoreArrayMap.get(pStore);
		if( (pathArray == null) || (pathArray.length < pathCount) ) {
			getDataStorePathMap(pStore);
			pathArray = (String[])sDataStoreArrayMap.get(pStore);
		}
		return pathArray;
	}


  /**
   * Passes objects through from the backing iterator. Each object is also written to the temp file
   * as a one-byte path index followed by its transient state. At the end the temp file is copied
   * to the cache file.
   */
  private class FileCacheWriteIterator implements Iterator {
    private TransientHandler _transHandler;
    private Iterator         _data;
    private ObjectOutputStream _out;
    private ByteArrayOutputStream _saved;
    private File _tempFile;
    private File _cacheFile;
    TObjectIntHashMap _pathMap;

    FileCacheWriteIterator(File cache, File temp, Iterator data, TransientHandler transHandler) throws UserDataException {
      try {
        _data = data;
        _tempFile = temp;
        _cacheFile = cache;
        _transHandler = transHandler;
        _saved = new ByteArrayOutputStream();
        // The file layout is: a gzip stream holding a Java object stream, beginning with the
        // String[] of paths. FileCacheReadIterator reads this header first.
        _out = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(_tempFile)));

				_pathMap = FileCacheStorageStrategy.getDataStorePathMap(_dataStore);
				_out.writeObject(FileCacheStorageStrategy.getDataStorePathArray(_dataStore));
      } catch (Exception e) {
        throw new UserDataException(e);
      }
    }

    public final void remove() {
      _data.remove();
   	}

    public final Object next() {
      // Calling hasNext here also triggers finalization of the file once the data runs out.
      if (!hasNext()) return null;
      try {
        UserDataObject o = (UserDataObject) _data.next();
        _saved.reset();
        if (_transHandler != null) {
          _transHandler.saveTransient(_saved, _dataStore, o);
        } else {
          o.saveTransient(_saved, _dataStore);
        }
        String path = _dataStore.getPath(o);
        // The index is the parent path of the object, so a top-level object is recorded under "".
        // Example: "a/b/c" is recorded under "a/b".
        int sep = path.lastIndexOf('/');
        if(sep == -1) {
          path = "";
        }
        else {
          path = path.substring(0, sep);
        }
				// A path index is cast to a byte, which the reader takes as unsigned, so indexes
				// above 255 wrap. A parent path that is not in the map gets the map's default
				// value for a missing key.
				_out.writeByte((byte)_pathMap.get(path));
        _out.writeObject(_saved.toByteArray());
        return o;
      } catch (UserDataException e) {
        throw new RenreviaRuntimeException(e);
      } catch (IOException e) {
        throw new RenreviaRuntimeException(e);
      }
    }

    public final boolean hasNext() {
      try {
        boolean b = _data.hasNext();
        // The first hasNext that returns false closes the stream and moves the temp file into
        // place. Setting _out to null keeps later calls from doing this again.
        if (!b && _out != null) {
          _out.flush();
          _out.close();
          _out = null;

          _saved.flush();
          _saved.close();
          _saved = null;

          if (_tempFile.exists()) {
            _cacheFile.getParentFile().mkdirs();
            FileUtils.copyFile(_tempFile, _cacheFile);
            _tempFile.delete();
          }
        }
        return b;
      } catch (IOException e) {
        throw new RenreviaRuntimeException(e);
      }
    }

    /**
     * If an iterator is dropped before it is drained, the partial temp file is deleted so that it
     * no longer blocks caching for this name.
     */
    protected void finalize() throws Throwable {
      try {
        hasNext();
        if (_out != null) {
          _out.flush();
          _out.close();
          _out = null;
          if (_tempFile.exists()) {
            _tempFile.delete();
          }
        }
        if (_saved != null) {
          _saved.flush();
          _saved.close();
          _saved = null;
        }
      } finally {
        super.finalize();
      }
    }
  }

  /**
   * Reads the format produced by FileCacheWriteIterator. One prototype copy is kept per path index
   * and reused for every record with that index, so a caller must copy an object before holding on
   * to it.
   */
  private class FileCacheReadIterator implements Iterator {
    private TransientHandler _transHandler;
    private ObjectInputStream _in;
    private boolean _ready;
    private boolean _done;
		private UserDataObject _obj;
		private UserDataObject[] _objs;
		private String[] _pathMap;
    private String _path;

    FileCacheReadIterator(File cache, String path, TransientHandler transHandler) throws UserDataException {
      try {
        _path = path;
        _transHandler = transHandler;

        _in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(cache)));
				_pathMap = (String[])_in.readObject();
				_objs = new UserDataObject[_pathMap.length];

      } catch (Exception e) {
        throw new UserDataException(e);
      }
    }

    public final void remove() {
      throw new UnsupportedOperationException();
    }

    public final Object next() {
      findNext();
      _ready = false;
      return _done ? null : _obj;
    }

    public final boolean hasNext() {
      findNext();
      return !_done;
    }

    private void findNext() {
      // This makes hasNext and next idempotent until next consumes the record that has been
      // prefetched.
      if (_ready || _done) return;
      try {
				// The byte is read as unsigned, so an index written up to 255 comes back as written.
				int pathId = _in.readUnsignedByte();
				_obj = _objs[pathId];
				if(_obj == null) {
					String path = _pathMap[pathId];
					_obj = _objs[pathId] = _dataStore.getPrototypeManager().getPrototype(path).copy();
				}

        byte[] bytes = (byte[])_in.readObject();

        if (bytes != null) {
          InputStream in = new ByteArrayInputStream(bytes);
          if (_transHandler != null) {
            _transHandler.loadTransient(in, _dataStore, _obj);
          } else {
            _obj.loadTransient(in, _dataStore);
          }
          in.close();
        } else {
          _done = true;
        }
        _ready = true;
      } catch (EOFException e) {
        // End of stream is the normal end of the results, because the writer never writes a
        // terminating record.
        _done = true;
      } catch (Exception e) {
        // A corrupt or unreadable cache file causes the whole domain cache for this path to be
        // cleared, so the next load rebuilds it from the backing strategy.
        _done = true;
        try {
          if(_in != null) {
            _in.close();
            _in = null;
          }
          DomainDataService dds = DomainDataServiceUtils.getDomainDataServiceByPath(_path);
          dds.clearCache(_path);
        }
        catch(Exception f) {
          throw new RenreviaRuntimeException(f);
        }
        throw new RenreviaRuntimeException(e);
      } finally {
        // The stream is released as soon as iteration ends, rather than waiting for finalize.
        if (_done) {
          try {
            if(_in != null) {
              _in.close();
              _in = null;
            }
          } catch (Exception e) {
            // looks like not much I can do here!
          }
        }
      }
    }

    protected void finalize() throws Throwable {
      try {
        // _in is null once the iterator has ended or failed, so this call then throws inside
        // finalize.
        _in.close();
      } finally {
        super.finalize();
      }
    }
  }
}
