/*
 * Keeps one string-to-id table per table type, loaded from and saved to files named after the
 * type, and hands out ids for strings. Every table operation goes through the active arrays
 * `_tables`, `_modifiedFlags` and `_initialSizes`. These point either at the global set under the
 * master data directory or at a local set loaded from a caller-chosen directory, and the switch
 * methods repoint all three together. `put` marks a table dirty only when it yields an id past the
 * loaded size, and `store` writes just the dirty tables. `createBundle` zips the master files for
 * replication, and `installBundle` unpacks such a zip into the master directory and reloads. A
 * shared temporary table serves strings that are absent from the active tables.
 */
package com.renrevia.stringtable;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Context;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.ExecutionOperation;
import com.renrevia.infra.Instance;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.ILogConstants;
import com.renrevia.revision.RevisionException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.util.io.FileTransferWrapper;
import com.renrevia.util.io.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * StringTableService implementation that manages one string table per
 * table type, stored as files below the master data directory.
 */
public class StringTableServiceImpl
    implements StringTableService, ILogConstants
{
    // one temporary string table for every thread: rule conditions parsed at runtime hold its ids
    // and are cached in rules that all request threads share (a per-thread table gave each
    // thread other ids, so only the thread that parsed a rule could ever match it)
    private static final StringTable tempStringTable = new StringTableRWImpl();

    static {
        new String("$Id: StringTableServiceImpl.java 42649 2012-06-18 16:26:55Z builder@vendor.example $");
    }

    /**
     * Subdirectory and file-name parts; the master data lives in `string/master/` below the
     * context's data directory.
     */
    static final String DIR = "string";
    static final String FILENAME = "StringTable";
    static final String MASTER = "master";

    /**
     * Message keys passed to revision exceptions and log events.
     */
    static final String MASTER_DATA_MISSING =
        "DATA_SOURCE_SERVER_MASTER_DATA_MISSING";
    static final String CANNOT_SAVE_DATA =
        "DATA_SOURCE_SERVER_CANNOT_SAVE_DATA";
    static final String CANNOT_READ_DATA =
        "DATA_SOURCE_SERVER_CANNOT_READ_DATA";
    static final String ACCESS_VIOLATION =
        "DATA_SOURCE_SERVER_ACCESS_VIOLATION";
    static final String RELOADING_DATA =
        "DATA_SOURCE_SERVER_RELOADING_DATA";
    static final String SAVING_DATA =
        "DATA_SOURCE_SERVER_SAVING_DATA";


    /**
     * Active set: always the same array objects as either the global or the local fields, indexed
     * by type ordinal.
     */
    StringTable[] _tables;
    File _basePath;

    private Map _config = null;
    private ExecutionMode _mode = null;


    /**
     * Per type, whether the table gained ids since it was loaded or last stored; cleared by
     * `store`.
     */
    boolean[] _modifiedFlags;
    /**
     * Per type, the table size right after loading, used by `put` to decide whether an id is new.
     */
    int[] _initialSizes;

    // the active tables can be switched dynamically between a local set
    // and the global set
    StringTable[] _localTables;
    StringTable[] _globalTables;
    File _localBasePath;
    File _globalBasePath;
    boolean[] _localModifiedFlags;
    boolean[] _globalModifiedFlags;
    int[] _globalInitialSizes;
    int[] _localInitialSizes;



    private static StringTable getTempStringTable()
    {
        // Nothing in this class clears it, so it keeps growing for as long as the process lives.
        return tempStringTable;
    }



    /**
     * The master path is resolved once here; if that fails, the error is printed and construction
     * continues, so `reset` still builds and loads the global tables.
     */
    public StringTableServiceImpl (Map config, ExecutionMode mode)
    {
        _config = config;
        _mode = mode;
        try
        {
            _globalBasePath = masterDirectoryFile();
        } catch (Exception ex) {
            System.err.println("Error setting master directory for string table service");
            ex.printStackTrace();
        }
        reset();
    }


    /**
     * Fresh empty local arrays; the previous local tables and their unsaved entries are dropped.
     */
    private void initLocalTables()
    {
        StringTable.TableType[] types = types();
        _localTables = new StringTable[types.length];
        _localInitialSizes = new int[types.length];
        _localModifiedFlags = new boolean[types.length];
    }

    private void initGlobalTables()
    {
        StringTable.TableType[] types = types();
        _globalTables = new StringTable[types.length];
        _globalInitialSizes = new int[types.length];
        _globalModifiedFlags = new boolean[types.length];
    }


    /**
     * Points all active fields at a newly allocated global set and reloads it from disk. Any local
     * set in use is abandoned this way, and `isLocal` then reports false.
     */
    private void reset ()
    {
        _basePath = _globalBasePath;
        initGlobalTables();
        _initialSizes = _globalInitialSizes;
        _modifiedFlags = _globalModifiedFlags;
        _tables = _globalTables;
        loadTables();
  }



    /**
     * Builds an empty table per type and fills it from its file when that file exists. An
     * unreadable file is printed and leaves the table as far as it was read. The initial size is
     * recorded either way, so a missing file gives an initial size equal to the empty table's
     * size.
     */
    private void loadTables()
    {

        StringTable.TableType[] types = types();
        for ( int i = 0; i < types.length; i++) {
            _tables[i] = new StringTableRWImpl(types[i]);
            File file = new File( _basePath,
                                  filename(_tables[i].getType().toString().toLowerCase()));
            if (file.exists()) {
                try {
                    StringTableHelper.read (file, _tables[i]);
                }
                catch (Exception ex) {
                    System.err.println("Cannot read String table data " + file);
                    ex.printStackTrace();
                }
            }
            _initialSizes[i] = _tables[i].size();
        }
    }


    /**
     * Resolved lazily and cached in `_globalBasePath`; the directory is created on first use and
     * stays fixed for the life of the object.
     */
    private File masterDirectoryFile ()
        throws StringTableException
    {
        if (_globalBasePath == null) {
            _globalBasePath = Execution.context().getDataFile(masterRelativeDirectory());
            if (!_globalBasePath.exists()) {
                _globalBasePath.mkdirs();
            }
        }

        return _globalBasePath;
    }


    private String masterRelativeDirectory ()
    {
      return relativeDirectory()+ "/" + MASTER + "/" ;
    }



    public String relativeDirectory ()
    {
        return DIR;
    }



    /**
     * Example: a type whose name is `Abc` maps to `StringTable_abc`; `FILTER` relies on the same
     * `StringTable` prefix.
     */
    private String filename (String type)
    {
       type = type.toLowerCase();
       StringBuffer buf = new StringBuffer();
        buf.append("StringTable");
        buf.append("_");
        buf.append(type);
        return buf.toString();



    }

    /**
     * Always checks the master directory, even while local tables are active.
     */
    public boolean exists(StringTable.TableType type)
        throws StringTableException
    {
        File masterDir = masterDirectoryFile();
        return new File (masterDir, filename (type.toString().toLowerCase())).exists();
    }
// the tables are indexed by the ordinal of their type
    public StringTable.TableType[] types ()
    {

        return StringTable.TableType.values();
    }

  /**
   * Example: with 10 entries loaded, a returned id of 0 to 9 leaves the dirty flag as it is, while
   * an id of 10 or more sets it so that `store` will rewrite the file. Any failure, including a
   * null table array after `shutdown`, is wrapped in `StringTableException`.
   */
  public int put (String key, StringTable.TableType type )
        throws StringTableException
    {
        try {
            int index = type.ordinal();
            StringTable table = _tables[index];
            int strId = -1;
            strId = table.put(key);
            //only consider the table changed if the new id was beyond the bounds of the initial data set

            if (strId >= _initialSizes[index]) {
                _modifiedFlags[index] = true;
            }
            return strId;
        } catch (Exception dse) {
            throw new StringTableException (dse);
        }
    }

    /**
     * Same ordinal lookup and exception wrapping as `put`, without touching the dirty flags.
     */
    public String get (int id, StringTable.TableType type )
        throws StringTableException
    {
        try {
            return _tables[type.ordinal()].get(id);
        } catch (Exception dse) {
            throw new StringTableException (dse);
        }
    }

    public int indexOf (String key, StringTable.TableType type )
        throws StringTableException
    {
        try {
            return _tables[type.ordinal()].indexOf(key);
        } catch (Exception dse) {
            throw new StringTableException (dse);
        }
    }

    public int size (StringTable.TableType type )
        throws StringTableException
    {
        try {
            return _tables[type.ordinal()].size();
        } catch (Exception dse) {
            throw new StringTableException (dse);
        }
    }

    public int bufferSize (StringTable.TableType type )
        throws StringTableException
    {
        try {
            return _tables[type.ordinal()].bufferSize();
        } catch (Exception dse) {
            throw new StringTableException (dse);
        }
    }

    /**
     * A table with fewer than two entries counts as empty here.
     */
    public boolean isEmpty (StringTable.TableType type)
        throws StringTableException
    {
        try {
            return size(type) < 2;
        } catch (StringTableException dse) {
            throw new StringTableException (dse);
        }
    }

    public boolean contains (String key, StringTable.TableType type )
        throws StringTableException
    {
        try {
            return _tables[type.ordinal()].contains(key);
        } catch (Exception dse) {
            throw new StringTableException (dse);
        }
    }

    /**
     * Each switch to a different directory reinitializes the local arrays and reloads them from
     * that directory's files. Local changes that were not stored are therefore lost, while the
     * global arrays and their flags are kept untouched for the way back.
     */
    public void switchToLocalSts(File masterDir){
        // nothing to do if the local tables of this directory are already in use
        if (isLocal()
            && _basePath.getAbsolutePath().compareTo(masterDir.getAbsolutePath())
            == 0) {
            return;
        }
        initLocalTables();

        _localBasePath = masterDir;
        _tables  = _localTables;
        _basePath = _localBasePath;
        _modifiedFlags = _localModifiedFlags;
        _initialSizes = _localInitialSizes;
        loadTables();
    }

    /**
     * Restores the kept global arrays as they were and discards the local set, so switching back
     * to a local directory reloads it from disk.
     */
    public void switchToGlobalSts(){
        if (!isLocal()) {
            return;
        }
        initLocalTables();
        _tables  = _globalTables;
        _basePath = _globalBasePath;
        _modifiedFlags = _globalModifiedFlags;
        _initialSizes = _globalInitialSizes;



    }

    /**
     * Identity check on the array object, not a comparison of contents.
     */
    public boolean isLocal(){
        return _tables == _localTables;
    }

    /**
     * Governed by the execution mode only; a null mode, as in `main`, means not persistent.
     */
    public boolean isPersistent(){
      if (_mode != null) {
            return _mode.isOperationAllowed(
            ExecutionOperation.MODIFY_STRING_TABLE);
      }
        return false;
    }

    public String toString(){
        StringBuffer buf = new StringBuffer();
        buf.append("StringTableService[");
        buf.append(super.toString());
        buf.append("] ");
        if (_tables == null) {
            buf.append("is shutdown.");
        }
        else {
            buf.append(" is managing ");
            buf.append(String.valueOf(_tables.length));
            buf.append(" tables. ");
            buf.append(". State of table is ");
            if (_mode != null && _mode.isOperationAllowed(
                ExecutionOperation.MODIFY_STRING_TABLE)) {
                buf.append(" persistent and ");
            }
            else {
                buf.append(" not persistent and ");
            }


        }
        return buf.toString();
    }

    /**
     * Idempotent: a second call returns early because `_tables` is already null. Afterwards, table
     * operations throw wrapped exceptions and `isShutdown` is true.
     */
    public void shutdown( Context context ) throws TransportException
    {
        if (isShutdown()) {
            return;
        }
        _tables = null;
        _localTables = null;
        _globalTables = null;

        _modifiedFlags = null;
        _localModifiedFlags = null;
        _globalModifiedFlags = null;

        _initialSizes = null;
        _globalInitialSizes = null;
        _localInitialSizes = null;
        _mode = null;
        _config = null;
    }


    public boolean isShutdown(){
        return _tables == null;
    }





    //temporary string table pass-through methods

    /**
     * Puts a string into the temporary string table (one for all threads),
     * leaving the global and local string tables unchanged.
     */
    public int ltPut(String value)
  {
    StringTable st = getTempStringTable();
    return st.put(value);
  }



    /**
     * Looks up an id returned by `ltPut`; the id is not negated here, unlike in `runtimePut`.
     */
    public String ltGet(int id) {
        return getTempStringTable().get(id);
     }



    //returns the id of the string in the active table, or a negative id
    //from the thread-local temporary table if it is not there
    public int runtimePut ( String loweredValue, StringTable.TableType stType)
        throws StringTableException
    {
        // Only -1 from `indexOf` is treated as absent.
        int rc =indexOf(loweredValue, stType);
        if (rc == -1) {
             // A negated temporary id means the string is only in the temporary table.
             // For example, a temporary id of 5 comes back as -5, so a non-negative result always
             // means a real table id.
             rc = ltPut(loweredValue) * -1;
        }
        return rc;

    }

    /**
     * Diagnostic for every type: each id from 0 to size-1 must round-trip through `get`, `indexOf`
     * and `contains`, and a fixed sentinel string must be reported absent. Mismatches are printed
     * rather than thrown.
     */
    private static void validateTables(StringTableServiceImpl stsi) throws Exception
    {
         StringTable.TableType[] types = stsi.types();
         for (int i = 0; i < types.length; i++) {
             int size = stsi.size(types[i]);
             boolean empty = stsi.isEmpty(types[i]);
             int bufferSize = stsi.bufferSize(types[i]);
             boolean local = stsi.isLocal();
              boolean persistent = stsi.isPersistent();
             System.err.println(
             "String Table " + types[i].toString() + " size= " + size+ " persistent="+persistent+" local="+local+" empty="+empty+" buffer size="+bufferSize);
             for (int j =0; j < size; j++){
                 String key = stsi.get(j, types[i]);
                 System.err.println("    Entry :" +  j + "'" + key+"'");
                 int index = stsi.indexOf(key, types[i]);
                 if (index != j) {
                     System.err.println("######### ERROR key does not match index!");
                 }
                 boolean hasIt = stsi.contains(key, types[i]);
                 if (!hasIt) {
                     System.err.println("######### ERROR contain failure for key!");
                 }
             }
             String doesNotExist = "THIS_STRING_DOES_NOT_EXIST";
             int index = stsi.indexOf(doesNotExist, types[i]);
             if (index != -1) {
                 System.err.println("######### ERROR indexOf failed for non-existent key!");
             }
             boolean hasIt = stsi.contains(doesNotExist, types[i]);
             if (hasIt) {
                 System.err.println("######### ERROR contain failed for non-existent key!");
             }
         }
     }

    /**
     * Adds three times the type's ordinal keys. For example, ordinal 2 adds `<type>_0` to
     * `<type>_5`, while ordinal 0 adds none. Each new id is then checked against `indexOf` and
     * `contains`.
     */
    private static void addStringsToTable(StringTableServiceImpl stsi, StringTable.TableType type) throws Exception
    {
        int count = type.ordinal() * 3;
        for (int i =0; i < count; i++) {
            String key = type.toString() + "_"+i;
            int j = stsi.put(key, type);
             int index = stsi.indexOf(key, type);
             if (index != j) {
                 System.err.println("######### ERROR key does not match index!");
             }
             boolean hasIt = stsi.contains(key, type);
             if (!hasIt) {
                 System.err.println("######### ERROR contain failure for key!");
             }
        }
    }






    /**
     * Manual check in a fixed order: validate global, switch to a scratch local directory and fill
     * it, store, switch back to global, then switch to local again. The last switch reloads the
     * local set from the files written by `store`, so the generated strings should reappear.
     */
    public static void main(String[] args)
        {
            try {
                ArchExecution.assureContext();

                 StringTableServiceImpl stsi = new StringTableServiceImpl(null, null);
                 StringTable.TableType[] types = stsi.types();
                 validateTables(stsi);
                 File testDir = new File("stsi_test");
                 testDir.mkdirs();
                System.err.println("SWITCHING TO LOCAL");
                 stsi.switchToLocalSts(testDir);
                 System.err.println("SHOULD BE EMPTY");
                 validateTables(stsi);
                 System.err.println("STARING PUT TEST");
                 for (int i =0; i < types.length; i++){
                     addStringsToTable(stsi, types[i]);
                 }
                System.err.println("SHOULD CONTAIN GENERATED STRINGS ... 3X THE ORDINAL VALUE");
                 validateTables(stsi);
                System.err.println("STORING WITHOUT CHANGING THE MODE");
                // With a null mode this store is governed only by the context's
                // `ALLOW_STRING_DATA_STORE` permission.
                stsi.store();
                System.err.println("SWITCHING TO GLOBAL");
                stsi.switchToGlobalSts();
                System.err.println("SHOULD BE BACK TO GLOBAL");
                validateTables(stsi);

                System.err.println("SWITCHING BACK TO LOCAL");
                stsi.switchToLocalSts(testDir);
                System.err.println("SHOULD STILL CONTAIN GENERATED STRINGS ...  3X THE ORDINAL VALUE");
               validateTables(stsi);
            } catch  (Exception ex){
                Execution.context().log().logStackTrace(ex);
                System.exit(1);
            }
    }



     /**
      * Does nothing unless the context allows string data storage. It locks the array that is
      * active at entry, which is also the lock used by the bundle methods.
      */
     public void store ()
        throws StringTableException
    {

        if (!Execution.context().isOperationAllowed(
            Instance.ALLOW_STRING_DATA_STORE)) {
            return;
        }
        synchronized(_tables) {
            for( int i = 0; i < _tables.length; i++ )
            {
                store(_tables[i]);
            }
        }
    }




    /**
     * Writes only a dirty table, to the active base path, so local tables are saved to the local
     * directory. A write error is rethrown as `CANNOT_SAVE_DATA`, leaving the flag set.
     */
    private void store( StringTable table )
        throws StringTableException
    {
        StringTable.TableType type = table.getType();
        if (_modifiedFlags[type.ordinal()]) {
            String name = filename(type.toString().toLowerCase());
            File file = new File(_basePath, name);
            try
            {
               StringTableHelper.write(file, table);
            } catch (IOException ioe ) {
                System.err.println("Can not save data "+file);
                throw new StringTableException(CANNOT_SAVE_DATA, ioe);
            }
            // The save event is logged only when the log severity is exactly 4.
            if (Execution.context().log().severity()
                == 4)
            {
                Execution.context().log().event(4,
                    SAVING_DATA, new Object[] {type});
            }
        }
      // Also reached for clean tables, where it has no effect.
      _modifiedFlags[type.ordinal()] = false; // clear for next change
    }

    /*
    **  Discards the in-memory tables and reloads the global tables from disk.
    */

    public void release ()
    {
        reset();
        Execution.context().log().event(4, RELOADING_DATA);

    }


    /**
     * Accepts every file whose name starts with `StringTable`, which covers all names built by
     * `filename`.
     */
    private static final FileFilter FILTER = new FileFilter() {
           public boolean accept(File pathname)
           {
              return pathname.getName().startsWith(FILENAME) /* also change filename string */;
           }
    };


    /**
     * Stores dirty tables first, so that the files are current. It then zips every
     * master-directory table file under its bare name into the bundle stream for the runtime
     * revision. `complete` is set only after all files are copied and is passed to
     * `closeBundleOutputStream`, so a failed run closes the bundle as incomplete.
     */
    public FileTransferWrapper createBundle (RevisionManager rm)
        throws RevisionException
    {
        OutputStream os = null;
        ZipOutputStream zip = null;
        FileTransferWrapper rc = null;
        boolean complete = false;
        try {
            synchronized (_tables){
                // store this thing in it's revision state before we replicate
                store();
                int r = rm.getRuntimeRevision();
                os = rm.getBundleOutputStream("stringDataStore", r);
                zip = new ZipOutputStream(os);
                File staging = masterDirectoryFile();
                // `listFiles` returns null when the path is not a readable directory; an empty
                // directory instead gives an empty bundle.
                File[] files = staging.listFiles(FILTER);
                if (files == null) {
                    throw new RevisionException(MASTER_DATA_MISSING, new Object[] {staging});
                }
                for( int i = 0; i < files.length; i++ )
                {
                    FileInputStream fi = new FileInputStream(files[i]);
                    ZipEntry entry = new ZipEntry(files[i].getName());
                    zip.putNextEntry(entry);
                     // copy the input file to the output ZIP
                    FileUtils.copyStream(fi, zip);
                    fi.close();
                }

            complete = true;
            Execution.context().log().event(4,
                 "DATA_SOURCE_SERVER_CREATED_SYNCH_BUNDLE", new Object[] {staging});
            }
        }
        catch (IOException ioe)
        {
            throw new RevisionException(ACCESS_VIOLATION, ioe);
        } catch (StringTableException dse) {
            throw new RevisionException(ACCESS_VIOLATION, dse);
         }
        finally
        {
            // Errors while finishing or closing are only logged, so an exception from the try
            // block still propagates. If the zip stream was never created, nothing is closed and
            // null is returned.
            try {
                if (zip != null) {
                   zip.finish();
                   os.flush();
                    rc = rm.closeBundleOutputStream (os, complete);
                }
            } catch (Exception e)
            {
                Execution.context().log().event(LOG_ERROR, ACCESS_VIOLATION, e);
            }
        }
        return rc;
    }

    /**
     * Rejects entry names that resolve outside `dir`. Example: with a dir of `/d/master`, the name
     * `../x` canonicalizes to `/d/x`, which lacks the prefix `/d/master/`. The appended separator
     * also keeps `/d/master2/y` from passing as inside `/d/master`.
     */
    private static File entryFile (File dir, String name)
        throws IOException
    {
        File file = new File(dir, name);
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Bundle entry outside of directory " + dir + ": " + name);
        }
        return file;
    }

    /**
     * Writes each zip entry into the master directory, whatever set is active, replacing files of
     * the same name.
     */
    public void installBundle (RevisionManager rm, int revision, FileTransferWrapper ftw)
        throws RevisionException
    {
        InputStream is = null;
        ZipInputStream zip = null;
        try {
            synchronized (_tables){
                is = ftw.getInputStream();
                zip = new ZipInputStream(new BufferedInputStream(is));
                File staging = masterDirectoryFile();
                for( ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry() )
                {
                    // copy ZIP stream to the destination file
                    FileUtils.copyStreamToFile(zip, entryFile(staging, entry.getName()));
                }
            }
                Execution.context().log().event(4, "DATA_SOURCE_SERVER_INSTALL_SYNCH_BUNDLE", new Object[] {_basePath });
        }
        catch (IOException ioe)
        {
             throw new RevisionException(ACCESS_VIOLATION, ioe);
        } catch (StringTableException dse) {
            throw new RevisionException(ACCESS_VIOLATION, dse);
        } catch (TransportException te) {
            throw new RevisionException(ACCESS_VIOLATION, te);
        } finally {
            // Runs on success and on failure: the global tables are reloaded from whatever files
            // are now on disk, and any local set in use is dropped.
            reset();
            try {
                // Closing the zip stream also closes the input stream it wraps.
                if (zip != null) zip.close();
            } catch (Exception e)
            {
                Execution.context().log().event(LOG_ERROR, ACCESS_VIOLATION, e);
            }
        }
    }
}
