/*
 * Maps each relative path under a base directory to one file, loading it into a copy of the
 * prototype that the data store's prototype manager matches to the path, and writing objects back
 * as UTF-8. Bulk operations treat the path as an Ant include pattern and load through a lazy
 * iterator that keeps one reusable object per prototype, so each next() refills the object
 * returned earlier for the same prototype. find asks the store's FastFinder first and falls back
 * to the superclass search when there is no finder or it finds nothing. merge reads three versions
 * into snapshots and returns a conflict set only when the merger gives no result.
 */
package com.renrevia.userdata.impl;

import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.userdata.StorageStrategy;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.UserDataStore;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.userdata.find.FastFinder;
import com.renrevia.userdata.find.FindExpression;
import com.renrevia.userdata.vc.VCConflict;

import gnu.trove.THashSet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.tools.ant.DirectoryScanner;

/**
 * This is an implementation of a StorageStrategy that does a 1-1 mapping of
 * path to files.
 */
public class SimpleStorageStrategy extends AbstractStorageStrategy
{
    private static final String __ident = "$Revision: 1.3.2.8 $";

	/**
	 * Passes no data store to the superclass; getInstance is what builds an instance bound to a
	 * given store.
	 */
	public SimpleStorageStrategy()
		{}

	SimpleStorageStrategy(UserDataStore dataStore)
	{
		super(dataStore);
	}

	public UserDataObject load(File baseDir, String path)
	throws UserDataException
	{
		File f = new File(baseDir, path);

		// A missing file yields null rather than an exception, so callers must check the result
		// before using it.
		if (!f.exists())
			return null;   // This is a possibly not a valid file.. but this is nonfatal
		else {
			// The prototype is chosen by path prefix, and the file is loaded into a copy of it.
			UserDataObject obj = _dataStore.getPrototypeManager().getPrototype(path).copy();
			load(f, obj);
			return obj;
		}
	}

	/**
	 * @return an iterator() of all UserDataObjects in the given path
	 * @param baseDir  the base directory for the path, must exist and be a directory
	 * @param path  the relative path in the baseDir directory
	 */
	public Iterator loadAll(File baseDir, String path)
	throws UserDataException
	{
		// The path is used as an include pattern, so one call can match many files under baseDir.
		String[] f = getFiles(baseDir, path);
		// Nothing is read here; each file is loaded only when the iterator's next() reaches it.
		return new UserDataIterator(baseDir, f);
	}

	public List loadAllDeleted(File baseDir, String path)
			throws UserDataException
	{
		List dList = new ArrayList();
		UserDataObject obj = null;
		List fileList = _dataStore.getVersionControl().statusAllDeleted(path);
		for (Iterator i = fileList.iterator(); i.hasNext();)
		{
			File f = (File) i.next();
			String newPath = getPathFromFile(path,f.getAbsolutePath());
			// The previous result is passed back in on each call, and any path for which no
			// repository version comes back (null) is left out of the list.
			obj = vcGetRepositoryVersion(baseDir, obj, newPath);
			if (obj != null)
			{
				dList.add(obj);
			}
		}
		return dList;
	}

	public void remove(File baseDir, String path)
	throws UserDataException
	{
		// Each matching file is deleted through version control first and then removed from disk.
		String[] f = getFiles(baseDir, path);
		for (int i=0; i < f.length; i++)
		{
			_dataStore.getVersionControl().delete(f[i]);
			(new File(baseDir, f[i])).delete();
		}
	}

	public void save(File baseDir, String path, UserDataObject obj)
	throws UserDataException
	{
		// A null object is a no-op, so no empty file is created.
		if (obj == null)
			return;
		try
		{
			File f = new File(baseDir, path);
			// Existence is checked before the FileOutputStream is opened, because opening it
			// creates the file; checked afterwards, every file would look old and new files would
			// never be added to version control.
			boolean exists = f.exists();
			// UTF-8 here matches the decoding in load(File, UserDataObject), so a saved file reads
			// back unchanged.
			Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f),"UTF-8"));
			obj.save(w, _dataStore);
			w.close();
			if (!exists)
				_dataStore.getVersionControl().add(path);
		} catch (IOException e) {
			throw new UserDataException(e);
		}
	}

	public void save(File baseDir, String path, UserDataObject obj, boolean ignoreWrkFileCheck)
	throws UserDataException
		{}

	public String getTruePath(String path)
	throws UserDataException
	{
		return null;
	}

	public Iterator find(UserDataStore dataStore, File baseDir, String path, FindExpression expr)
	throws UserDataException
	{
		FastFinder finder = dataStore.getFastFinder();
		if (finder == null)
			return super.find(dataStore, baseDir, path, expr);

		List l = finder.find(path, expr);
		// An empty or null index result does not mean no match; the full superclass search runs
		// instead.
		if (l == null || l.size() == 0)
			return super.find(dataStore, baseDir, path, expr);

		// The finder's results are treated as file names relative to baseDir and loaded lazily
		// like loadAll.
		String[] files = (String[]) l.toArray(new String[l.size()]);
		return new UserDataIterator(baseDir, files);
	}

	public List findDeleted(File baseDir, String path, FindExpression expr)
	throws UserDataException
	{
        // Deleted objects are fully loaded first, and only then filtered by the expression.
        Iterator items = new FilterIterator(loadAllDeleted(baseDir,path).iterator(),expr);
        List foundList = new ArrayList();
        if (items != null)
            while( items.hasNext() )
                foundList.add(items.next());
		return foundList;
	}

	/**
	 * @return an instance of this class based off the user data store
	 */
	public StorageStrategy getInstance(UserDataStore dataStore)
	throws UserDataException
	{
		return new SimpleStorageStrategy(dataStore);
	}

	public Set merge(String proto, Object id, Reader r1, Reader r2, Reader base, Writer merged)
    throws UserDataException
	{
		UserDataPrototypeManager pm = _dataStore.getPrototypeManager();
		// One prototype copy serves as a load buffer: each reader is loaded into it and then
		// snapshotted with copy(), so obj1, obj2 and bobj hold the three versions in turn.
		UserDataObject prototype = pm.getPrototype(proto).copy();
		prototype.load(r1, _dataStore);
		UserDataObject obj1 = prototype.copy();

		prototype.load(r2, _dataStore);
		UserDataObject obj2 = prototype.copy();

		prototype.load(base, _dataStore);
		UserDataObject bobj = prototype.copy();

		// The merger comes from the local object; a null result means the three versions could not
		// be reconciled.
		UserDataObject mobj = obj1.getMerger().merge(_dataStore, obj1, obj2, bobj);
		if (mobj == null)
		{
			// On conflict the local version is written to the output and a single VCConflict is
			// returned; on success the merged object is written and null is returned, so null
			// means no conflict.
			obj1.save(merged, _dataStore);
			Set s = new THashSet();
			s.add(new VCConflict(id, _dataStore, obj1, obj2, bobj));
			return s;
		}
		else
		{
			mobj.save(merged, _dataStore);
			return null;
		}
	}

	public Object[] mergeCombined(String proto, Object id, Reader r1, Reader r2, Reader base, Writer merged)
    throws UserDataException
	{
		return null;
	}

	public Object[] getUpdates(String proto, Object id, Reader source)
	throws UserDataException
	{
		return null;
	}

	/**
	 * Loads the given XML file into the given object
	 * @param f  the file to load from
	 * @param obj  the object to load into
	 */
	public void load( File f, UserDataObject obj)
	throws UserDataException
	{
		Reader r = null;
		FileInputStream fis = null;
		try
		{
                // A null file leaves obj untouched and raises nothing.
                if (f!= null)
                {
									fis = new FileInputStream(f);
									boolean ignore = false;
									// An empty file (available() is 0) skips the ignore check, so
									// obj.load still runs on an empty reader; only non-empty files
									// can be skipped as ignored.
									int avail = fis.available();
									if(avail!=0)
									{
										// The canonical path is what the store's ignore list is
										// checked against; an ignored file leaves obj as it was.
										ignore = _dataStore.ignoredFile(f.getCanonicalPath());
									}
									if(!ignore)
									{
                                                                            r = new InputStreamReader(fis,"UTF-8");
                                                                            obj.load(r, _dataStore);
									}
                }
            }
		catch (java.io.FileNotFoundException e)
			{
			// A missing file becomes an unchecked NoSuchElementException carrying its path, not a
			// UserDataException.
			throw new java.util.NoSuchElementException (
				"file = " +  f.getPath());
			}
		catch (Exception e)
			{
			// Other failures keep only the message text plus the file path, not the original
			// exception.
			throw new UserDataException (e.getMessage() + ", file = " + f.getPath());
			}
            finally
                {
                try
                    {
                    // Closing the InputStreamReader also closes the stream beneath it, so fis is
                    // closed directly only when no reader was created.
                    if (r != null)
                        r.close();
                    else if (fis != null)
                        fis.close();
                    }
                catch (IOException ioe)
                    {
                    throw new UserDataException(ioe);
                    }
                }
	}

	/**
	 * @param dir  the base directory for the path, must exist and be a directory
	 * @param path  the relative path
	 * @return an array of Strings, each of which is the name of a file
	 * contained in the directory.
	 */
	protected String[] getFiles(File dir, String path)
	{
		DirectoryScanner scanner= new DirectoryScanner();
		scanner.setBasedir(dir);
		scanner.setIncludes(new String[] {path});
		scanner.scan();
		String[] files = scanner.getIncludedFiles();
		// The scanned names are then narrowed by getAllowedFiles before use.
		files = getAllowedFiles(files);
		return files;
	}

	/**
	 * This implementation of Iterator does the work of loading each object
	 */
	private class UserDataIterator implements Iterator
	{
		UserDataPrototypeManager _pm;
		/**
		 * Indexed by prototype ID and sized to the number of prototypes, this holds at most one
		 * reusable object per prototype.
		 */
		UserDataObject[] _dataObjects;
		File _baseDir;
		String[] _files;
		int _pos;

		UserDataIterator(File baseDir, String[] files)
		{
			_pm = _dataStore.getPrototypeManager();
			_dataObjects = new UserDataObject[_pm.size()];
			_files = files;
			_baseDir = baseDir;
			_pos = 0;
		}

		/**
		 *  Removal is not supported.
		 */
		public final void remove()
		{
			throw new UnsupportedOperationException();
		}

		public final Object next()
		{
			String path = _files[_pos++];
			int prototypeID = _pm.getPrototypeID(unlocalize(path));
			// Reuse example: two files with the same prototype ID come back as the same object,
			// the second load overwriting the first, so each result must be used or copied before
			// calling next() again.
			UserDataObject obj = _dataObjects[prototypeID];
			try
			{
				if (obj == null) {
						// Only prototypes stored with this same strategy class can be loaded by
						// this iterator; any other strategy is a runtime error.
						if ( _pm.getStorageStrategy(prototypeID).getClass() !=
								 SimpleStorageStrategy.this.getClass() )
								 throw new RenreviaRuntimeException (new UserDataException ("INVALID_STORAGE_STRATEGY"));
						obj = _pm.getPrototype(prototypeID).copy();
						_dataObjects[prototypeID] = obj;
				}
				load(new File(_baseDir, path), obj);
				return obj;
			}
			catch (UserDataException e)
			{
				// Iterator.next cannot throw checked exceptions, so load failures are wrapped in a
				// runtime exception.
				throw new RenreviaRuntimeException(e);
			}
		}

		public final boolean hasNext()
		{
			return (_pos < _files.length);
		}
	}

	public int vcStatus(File baseDir, UserDataObject wrkObj, String path)
           throws UserDataException
  {
    // Only a MODIFIED status leads to the content comparison below.
    int status = _dataStore.getVersionControl().status(path);
    // a non-zero status is returned as is, without comparing contents
    if (status != UserDataStore.VC_STATUS_MODIFIED)
      return status;

    // compare working object with current ver in repository.
    DomainDataObject r =(DomainDataObject) vcGetRepositoryVersion( baseDir, wrkObj,path);

    boolean contentEquals=false;
    // The working copy is re-read from disk at path rather than taken from wrkObj.
    DomainDataObject w=  (DomainDataObject)load(baseDir,path);
    // A file reported modified whose content is equivalent to the repository version, such as one
    // rewritten with identical data, is reported as NORMAL.
    if (w.equivalentTo(r))
          contentEquals=true;

    // same content as the repository version
    if (contentEquals)
      status = UserDataStore.VC_STATUS_NORMAL;

    return status;
  }
}
