/*
 * Loads user data objects and forwards version-control calls for one UserDataStore, which every
 * method but independentStorage reads. Each object is built by copying the prototype the store's
 * prototype manager returns for a store name and loading text into that copy. find wraps the
 * iterator from loadAll in a FilterIterator, which yields only the objects the FindExpression
 * matches. Commit, update and store-level revert clear the store's file cache before calling the
 * VersionControl; status, tag, log and latest calls go straight to it.
 */
package com.renrevia.userdata.impl;

import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.userdata.StorageStrategy;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.UserDataStore;
import com.renrevia.userdata.find.FindExpression;
import com.renrevia.userdata.vc.VCConflict;
import com.renrevia.userdata.vc.VersionControl;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract base class for StorageStrategy objects.  Provides default implementations
 * for the version control and storage independency.
 */
public abstract class AbstractStorageStrategy implements StorageStrategy {

    private static final String __ident = "$Revision: 1.3.2.14 $";

    /**
     * Leaves _dataStore null, so a subclass must set the field before any data or version-control
     * method runs.
     */
    AbstractStorageStrategy() {
    };

    AbstractStorageStrategy(UserDataStore dataStore) {
        _dataStore = dataStore;
    }

    /**
     * Specifies whether this storage strategy is loosely coupled with the data design.
     * This method returns true, meaning that it is completely independent.
     */
    public boolean independentStorage() {
        return true;
    }


    public Iterator getDataObjects(String storeString, Reader r) throws UserDataException {
        // Copying the prototype keeps the load from changing the object the prototype manager
        // keeps.
        UserDataObject temp = _dataStore.getPrototypeManager().getPrototype(storeString).copy();
        temp.load(r, _dataStore);
        // The iterator holds a further copy of the loaded object rather than temp, and always has
        // exactly one element.
        List list = Collections.singletonList(temp.copy());
        return list.iterator();
    }


    public Iterator find(UserDataStore dataStore, File baseDir, String storeName, FindExpression expr)
            throws UserDataException {
        // Matching happens lazily as the caller iterates, not when find returns.
        return new FilterIterator(loadAll(baseDir, storeName), expr);
    }



    //##############################################################
    //######  Inner classes
    //##############################################################

    /**
    *  An iterator of UserDataObjects that runs a FindExpression and iterates
    *  through the objects that are true for the expression.
    */
   public class FilterIterator implements Iterator {
       Iterator _data;
       FindExpression _expr;
       /**
        * Holds the match found by the last look-ahead, or null once the source has no more
        * matches.
        */
       Object _next;
       /**
        * True while _next holds a look-ahead that next() has not yet returned.
        */
       boolean _ready;

       public FilterIterator(Iterator data, FindExpression expr) {
           _data = data;
           _expr = expr;
           _ready = false;
       }

       public final void remove() {
           throw new UnsupportedOperationException();
       }

       /**
        * Works without an earlier hasNext call because it looks ahead itself. At the end it
        * returns null instead of throwing NoSuchElementException. Clearing _ready makes the
        * following call search again.
        */
       public final Object next() {
           findNext();
           _ready = false;
           return _next;
       }

       public final boolean hasNext() {
           findNext();
           return _next != null;
       }

       private void findNext() {
           // Without this guard, repeated hasNext calls would skip over matches.
           if (_ready) return;

           _next = null;
           while (_next == null && _data.hasNext() == true)
            {
               Object o = _data.next();
               try {
                   if (_expr.matches((UserDataObject)o) == true)
                    {
                       // found one.
                       _next = o;
                       break;
                   }
               }
               catch (UserDataException e) {
                   // Iterator methods cannot declare checked exceptions, so a failed match is
                   // wrapped in an unchecked exception.
                   throw new RenreviaRuntimeException(e);
               }
           }
           _ready = true;
       }

   }



    //##############################################################
    //######  Helper methods
    //##############################################################


    /**
     * Returns only allowed files from argument (takes out files the data store ignores)
     */
    protected String[] getAllowedFiles(String[] files) {
        // Keeps the input order and drops each name the data store reports as ignored.
        List newFiles = new ArrayList(files.length);
        for (int i = 0; i < files.length; i++) {
            if (_dataStore.ignoredFile(files[i]) == false) {
                newFiles.add(files[i]);
            }
        }
        return (String[])newFiles.toArray(new String[newFiles.size()]);
    }


    /**
     * Translates a path to Java format.
     */
    protected String unlocalize(String path) {
        // For example, "users\\a.xml" becomes "users/a.xml".
        return path.replace('\\', '/');
    }

    /**
     * Clears the file cache for the given store.
     */
    private void clearCache(File baseDir, String storeName) throws UserDataException {
        // A temporary FileCacheStorageStrategy on the same store is built only to clear its cache.
        FileCacheStorageStrategy s = new FileCacheStorageStrategy(_dataStore, null);
        s.clearCache(baseDir, storeName);
    }


    /**
     * Returns the part of filePath (with separators normalized to '/') that
     * starts at the directory portion of storeName.
     */
    protected String getPathFromFile(String storeName, String filePath) {
        int pos = storeName.lastIndexOf("/");
        String newPath = filePath.replace('\\', '/');
        int pos2 = newPath.indexOf(storeName.substring(0, pos));
        return newPath.substring(pos2);
    }

    //##############################################################
    //######  Default implementation for VersionControl methods
    //##############################################################

    public void vcCommit(File baseDir, String storeName, String comment) throws UserDataException {
        // Clearing the cache first means later reads go back to the files that version control may
        // rewrite.
        clearCache(baseDir, storeName);
        _dataStore.getVersionControl().commit(storeName, comment);
    }

    public void vcUpdate(File baseDir, String storeName) throws UserDataException {
        clearCache(baseDir, storeName);
        _dataStore.getVersionControl().update(storeName, null);
    }


    /**
     * Reverting a single object does nothing in this default implementation.
     */
    public void vcRevert(File baseDir, UserDataObject obj, String storeName) throws UserDataException {
    }

    /**
     * By default no conflict is reported for a single object.
     */
    public VCConflict vcGetConflict(File baseDir, UserDataObject obj, String storeName) throws UserDataException {
        return null;
    }

    public VCConflict vcGetConflict(File baseDir, String storeName) throws UserDataException {
        // The working-file path is joined with '/' whatever the platform separator is.
        String wkFile = baseDir.getAbsolutePath() + "/" + storeName;
        VersionControl vc = _dataStore.getVersionControl();
        UserDataObject temp = _dataStore.getPrototypeManager().getPrototype(storeName).copy();
        File local = vc.getConflictWrkFile(storeName);
        File latest = vc.getConflictNewFile(storeName);
        File base = vc.getConflictOldFile(storeName);
        // A conflict exists if any of the three files is present. A missing side gives a null
        // object in the VCConflict.
        if (local == null && latest == null && base == null) {
            return null;
        }
        // The same temp is reloaded for each file and copied right after each load, so each result
        // is taken before the next file overwrites temp.
        UserDataObject localObj = get(local, temp);
        UserDataObject latestObj = get(latest, temp);
        UserDataObject baseObj = get(base, temp);
        return new VCConflict(wkFile, _dataStore, localObj, latestObj, baseObj);
    }

    private UserDataObject get(File f, UserDataObject temp) throws UserDataException {
        if (f != null) {
            load(f, temp);
        }
        // Returns a copy, so callers never share temp.
        return (f != null ? temp.copy() : null);
    }


    public void vcTag(File baseDir, String storeName, String label, String comment) throws UserDataException {
        _dataStore.getVersionControl().tag(storeName, label, comment);
    }

    public int vcStatus(File baseDir, String storeName) throws UserDataException {
        return _dataStore.getVersionControl().status(storeName);
    }

    /**
     * obj is ignored because status is tracked for the whole store.
     */
    public int vcStatus(File baseDir, UserDataObject obj, String storeName) throws UserDataException {
        return _dataStore.getVersionControl().status(storeName);
    }

    public UserDataObject vcGetRepositoryVersion(File baseDir, String storeName) throws UserDataException {
        String data = _dataStore.getVersionControl().getFile(storeName);
        UserDataObject temp = _dataStore.getPrototypeManager().getPrototype(storeName).copy();
        // Unlike getDataObjects, this returns the loaded object itself rather than a copy of it.
        temp.load(new StringReader(data), _dataStore);
        return temp;
    }

    public UserDataObject vcGetRepositoryVersion(File baseDir, UserDataObject obj, String storeName)
            throws UserDataException {
        // obj is ignored, and the repository version is read for the whole store.
        return vcGetRepositoryVersion(baseDir, storeName);
    }

    public void vcRevert(File baseDir, String storeName) throws UserDataException {
        // As with commit, the cache is cleared before the working files are reverted.
        clearCache(baseDir, storeName);
        _dataStore.getVersionControl().revert(storeName);
    }

    public List vcGetLog(File baseDir, String storeName) throws UserDataException {
        return _dataStore.getVersionControl().getLog(storeName);
    }

    public UserDataObject vcGetLatest(File baseDir, String storeName) throws UserDataException {
        return _dataStore.getVersionControl().getLatest(storeName);
    }

    //##############################################################
    //######  Instance variables
    //##############################################################

    protected UserDataStore _dataStore = null;

    //##############################################################
    //######  Constants
    //##############################################################

    static final String INVALID_STORAGE_STRATEGY = "INVALID_STORAGE_STRATEGY";

}
