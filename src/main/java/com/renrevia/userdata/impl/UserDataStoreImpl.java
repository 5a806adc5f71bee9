package com.renrevia.userdata.impl;

import com.renrevia.dictionary.ontology.userdata.ClusterData;
import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.dictionary.ontology.userdata.SynsetData;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.ExecutionOperation;
import com.renrevia.infra.InstanceRole;
import com.renrevia.infra.trnsp.ContextService;
import com.renrevia.infra.trnsp.RemoteTransport;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.revision.RevisionException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.revision.RevisionMetaData;
import com.renrevia.revision.RevisionNotAvailableException;
import com.renrevia.revision.RevisionedTransferFile;
import com.renrevia.userdata.Conflict;
import com.renrevia.userdata.StorageStrategy;
import com.renrevia.userdata.TransientHandler;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataListener;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.UserDataStore;
import com.renrevia.userdata.UserDataTransfer;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.domain.DuplicateNameConflict;
import com.renrevia.userdata.find.FastFinder;
import com.renrevia.userdata.find.FindExpression;
import com.renrevia.userdata.vc.UpdateHandler;
import com.renrevia.userdata.vc.VCConflict;
import com.renrevia.userdata.vc.VersionControl;
import com.renrevia.util.GroupMap;
import com.renrevia.util.Zip;
import com.renrevia.util.io.FileUtils;
import com.renrevia.workbench.language.ontology.OntologyKit;

import gnu.trove.THashSet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
   This implementation of the UserDataStore interface is used for
   repositories operating against the file system. The directory structure for
   these repositories can be found under the following paths (relative to the
   instances data location:</p>

   <pre>
   data
     +- userdata
        +- users
           +- <i>USER_ID</i>
              +- <i>context name</i>
   </pre>

   </p>The names for the various "<i>context names</i>"
   for each registered user data context are created when the corresponding
   registry object is registered. Each context is stored in its own location
   so that they may be manipulated individually.</p>

   <p>Of course, this means that some limitations exist. One of them being
   that no directories should be empty when a <code>save()</code> operation
   is performed, the directory must be created first.</p>


    * @see com.renrevia.userdata.UserDataStore
    * @see com.renrevia.userdata.impl.UserDataPrototypeManager
*/
public abstract class UserDataStoreImpl implements UserDataStore {
    /** property for setting values to be used when generating the version control interface */
    private static final String VERSION_CONTROL = "versionControl";

    /** exception key when ambiguous path detected */
    private static final String AMBIGUOUS_PATH = "AMBIGUOUS_PATH";

    /** the base path used to locate user data information */
    public static final String BASE_PATH = "userdata";

    /** run time path for current data image */
    public static final String RUNTIME_PATH = BASE_PATH + "/runtime";

    /**
        The base path used to locate user specific data
    */
    private static final String USER_PATH = BASE_PATH + "/users";

    /** suffic used to identify a domain path */
    public static final String DOMAIN_PATH_SUFFIX = "domain";

    private static final String CONFLICT_DIR  = "_CONFLICTS";
    private static final String DUPLICATE_CONFLICT_FILE = CONFLICT_DIR + "/duplicates";

    /**
     list of listeners registered to receive notifications for
     data objects released to the store.
    */
    private List _listeners = new ArrayList();

    /**
       The location where the data for this user resides.
    */
    private File _baseDir = null;

    /**
     Holds reference to instance of fast finder associated with
     underlying persistent storage artifacts.
    */
    private FastFinder _fastFinder = null;

    /**
     The version control data to be used by this data store.
    */
    private VersionControl __vc = null;

    /** patterns for ignored files */
    private Matcher _ignoredFiles = null;

    /**
       The central location that data type prototypes are registered
       with.
    */
    private UserDataPrototypeManager _prototypeManager = null;

    /**
      The revision of the runtime data for this store, 0 if none is known yet.
     */
    private int _revision;

    /**
       assign version information to clearly identify this code release.
    */
    static {
        new String("$Id: UserDataStoreImpl.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
    }


    /**
       Default constructor for use with reflection based object creation
       only.
    */
    protected UserDataStoreImpl() {

    } // end default constructor

   /**
      Constructor for use by subclasses to initialize a user data store.
      The behavior of this constructor is completely controlled by the
      arguments.

        @param user user ID for which data should be loaded (maybe using version control)
        @param props configuration properties
        @exception com.renrevia.userdata.UserDataException if there is an error constructing the store
    */
    protected UserDataStoreImpl(String user, Map props) throws UserDataException {
        init(user, props);
    } // end constructor


    protected void init(String user, Map props) throws UserDataException {
        //
        // Set up the prototype manager.
        //
        _prototypeManager = new UserDataPrototypeManager();

        //
        // Attempt to initialize the relevant components.
        //

        String dataDir = getDataDir(); // what the derived classes implement
        ArchExecution context = ArchExecution.context();

        if (context.isOperationAllowed(InstanceRole.ALLOW_REPOSITORY_CHECKOUT)) {
            // The store works on its own clone of the configured VersionControl, so setting this
            // store and module never touches the shared instance in the properties; a missing
            // entry fails here with a NullPointerException.
            __vc = (VersionControl)((VersionControl)props.get(VERSION_CONTROL)).clone();
            __vc.setUserDataStore(this);
            __vc.setModule(dataDir);
        } // end if

        // Base directory based on application being operated by user context
        // or, if a user context is not defined, the application
        if (user == null) {
            // With no user the store reads the shared runtime image; this call may also set
            // _revision from the runtime metadata.
            _baseDir = getRuntimeBaseDir();
        }
        else {
            // Per-user data lives under userdata/users/<user>/<dataDir>, with the user ID's
            // slashes turned to the platform separator first.
            _baseDir = context.getDataFile(USER_PATH + '/' + localizeUserId(user) + '/' + dataDir);
        } // end if..else

        // Returning here leaves _baseDir null, so later calls that build files from getBaseDir()
        // will fail; only roles allowed to ignore missing data reach this.
        if (_baseDir==null && context.isOperationAllowed(InstanceRole.IGNORE_NO_DATA_ERROR)) {
            //
            // couldn't even make up a data directory and has been told to ignore it
            return;
        } // end if
            
        
        // A missing or empty directory counts as "no data", which is why save() must create
        // directories before writing into them.
        if (_baseDir == null 
                || !_baseDir.exists() 
                || _baseDir.list().length == 0) {

            // Checkout is only tried when a target directory exists and the role permits it; every
            // other case falls back to copying the central runtime image.
            if (_baseDir != null 
                    && context.isOperationAllowed(InstanceRole.ALLOW_REPOSITORY_CHECKOUT)) {
                System.out.println("Checking out repository: " + dataDir);

                getVersionControl().checkout("");
            }
            else {
                RevisionedTransferFile rtf = null;
                
                try {
                    // A local transfer service packages this store's own runtime directory, so the
                    // base dir must be set before getRuntimeData() reads it; a remote one fetches
                    // first and sets the directory afterwards.
                    if ( this instanceof UserDataTransfer && isLocal ( context ) ) {
                        _baseDir = initRuntimeBaseDir ( context );
                        rtf = getRuntimeData();
                    } else {
                        rtf = context.userDataTransfer().getRuntimeData(dataDir);
                        _baseDir = initRuntimeBaseDir ( context );
                    } // end if..else
                    
                    if (rtf == null) {
                        throw new UserDataException ( "USER_DATA_NO_CENTRAL_DATA" );
                    } // end if
                    
                    //
                    // if we have a predefined revision value, check the value of the revision 
                    // received from getRuntimeData() against the predefined value.
                    // All setups should have the same version.
                    // if we are doing an initial load (i.e. _revision==0), adopt the version 
                    // received if it is valid
                    if ( _revision != 0 && _revision != rtf.getRevision () ) {
                        // Every store in one setup must share one runtime revision; a second store
                        // that receives, say, revision 12 after the first adopted 11 is rejected.
                        throw new UserDataException ( "USER_DATA_CENTRAL_REVISION_MISMATCH", new Object[] {
                            new Integer ( _revision ),
                            new Integer ( rtf.getRevision () ) } );
                    } // end if
                    
                    //
                    // if we do an initial load, adopt the revision number
                    if ( _revision == 0 ) {
                        _revision = rtf.getRevision ();
                    } // end if
                    
                    InputStream is = null;
                    
                    try {
                        is = new BufferedInputStream ( rtf.getInputStream () );
                        
                        // The zip is unpacked into the runtime base directory chosen just above,
                        // not into any per-user directory.
                        Zip.unzip ( is, getBaseDir(), null );
                    } catch ( TransportException ex ) {
                        throw new UserDataException ( "USER_DATA_CENTRAL_DATA_ERROR", ex );
                    } catch ( IOException ex ) {
                        throw new UserDataException ( "USER_DATA_CENTRAL_DATA_ERROR", ex );
                    } finally {
                        if ( is != null ) {
                            try {
                                is.close();
                                
                                is = null;
                            } catch ( IOException ex2 ) {
                                // don't risk throwing exception when cleaning up
                            }
                        } // end if
                        
                        //
                        // regardless of the outcome, we should delete the temp file
                        rtf.getAbsoluteFile().delete();

                    } // end finally
                } catch ( TransportException ex ) {
                    throw new UserDataException ( "USER_DATA_TRANSFER", ex );
                } // end try..catch
            } // end if..else
        } // end if

        // Meta users skip clearing the file cache below.
        if ( user != null && user.indexOf ( "_META_USER" ) != -1 ) {
            return;
        } // end if
        
        // Cached file data from an earlier run is dropped so reads reflect the directory just
        // checked out or unpacked.
        new FileCacheStorageStrategy ( this, null ).clearFileCache(_baseDir, ".");
        
    } // end init

    /**
     * Determine whether the runtime folder still has to be populated
     *
     * @return true if the runtime folder is missing or empty
     */
    public boolean assureNavigationData() {
        boolean rc = false;

        try {

            File runtimeFile = getRuntimeBaseDir();

            // A null, missing or empty runtime directory all mean navigation data still has to be
            // populated.
            if (runtimeFile == null
                || !runtimeFile.exists()
                || runtimeFile.list().length == 0) {
                rc = true;
            } // end if
        } catch (UserDataException e) {
            // An error while locating the directory is only printed, so the method then reports
            // false.
            e.printStackTrace();
        } // end try..catch

        return rc;
    } // end assureNavigationData



    /**
     * Determine if transfer will be local or remote
     * 
     * @return true if defined transfer is local
     */
    protected boolean isLocal(ArchExecution context) throws TransportException {

        boolean rc = true;
        
        ContextService cs = null;

        Map map = context.getApplication().getContextServiceMap();

        cs = (ContextService) map.get("userDataTransfer");

        // When the application defines no userDataTransfer service, the bootstrap application's
        // map is consulted instead.
        if (cs == null) {
            map = context.getInstance().getBootstrapApplication().getContextServiceMap();
        } // end if

        cs = (ContextService) map.get("userDataTransfer");

        if (cs != null) {
            // Only a RemoteTransport makes the transfer remote; no service, or any other
            // transport, counts as local.
            if ( cs.transport != null && cs.transport instanceof RemoteTransport ) {
                rc = false;
            } // end if
        } // end if

        return rc;
    } // end isLocal


    /**
     * Return the instance-dependent name of the service, e.g., dictionaryService or ontologyService.
     * This is used in conjunction with getDataDir (next)
     *
     * @return the instance-dependent name of the service
     */
    protected abstract String getServiceName ();


    /**
      Return the directory relative to the ${installation}/data directory
      within which this user data store will keep its data.   This must
      be a constant and cannot work with the user id, etc.  Returning
      something appropriate is dependent on subclass implementation.

        @return directory relative to the ${installation}/data directory
        where data will be stored.
    */
    protected abstract String getDataDir();

    /**
       Load all user data object in the context of this data store.

       @param path path where data should be located.
       @return data for the specific path.
       @exception com.renrevia.userdata.UserDataException if there is an error retrieving
       data from persistence location.
    */
    public UserDataObject load(String path)
    throws UserDataException {
        // Paths with '*' or '?' name a set of objects, so a single load refuses them.
        if(isAmbiguous(path)) {
            throw new UserDataException(AMBIGUOUS_PATH);
        } // end if

        return getStorageStrategy(path).load(getBaseDir(), path);
    }

    /**
       Load all user data object in the context of this data store.

       @param path path where data should be located.
       @return data for the specific path.
       @exception com.renrevia.userdata.UserDataException if there is an error retrieving
       data from persistence location.
    */
    public Iterator loadAll(String path)
    throws UserDataException {
        return getStorageStrategy(path).loadAll(getBaseDir(), path);
    }

    /**
      Load all deleted user data objects
    */
    public List loadAllDeleted ( String path )
                         throws UserDataException
    {
        return getStorageStrategy(path).loadAllDeleted(getBaseDir(), path);
    } // end loadAllDeleted

    /**
       Load all user data objects in the context of this data store.

       @param path path where data should be located.
       @param trans refers to the transient handler to manage low resource situations.
       @return data for the specified path
       @exception com.renrevia.userdata.UserDataException if there is an error retrieving
       data from persistence location.
    */
    public Iterator loadAll(String path, TransientHandler trans)
    throws UserDataException {
        return getStorageStrategy(path).loadAll(getBaseDir(), path, trans);
    }

    /**
     Access the {@link com.renrevia.userdata.find.FastFinder} associated
     with this UserDataStore.

     @return the finder object.
     @exception com.renrevia.userdata.UserDataException if there is an error initializing
     finder object.
    */
    public FastFinder getFastFinder()
    throws UserDataException {
        //
        // make sure the finder has been created before handing it out
        //
        assureFastFinder();

        return _fastFinder;
    }

    /**
      Provide a facility for quick access to data based on search criteria.
      This method allows a search for a particular data object based on
      given criteria.  The baseDir can be used to optimize queries.

        @param path path where data should be located.
        @param expr expression to base the search on
        @return iterator of {@link com.renrevia.userdata.UserDataObject} that
        represent the finds based on the search criteria.  If the expression is
        null, then all objects of the given type will be returned by the
        iterator.
        @exception com.renrevia.userdata.UserDataException if there is an error locating
        the objects based on the expression.
    */
    public Iterator find(String path, FindExpression expr)
    throws UserDataException {
        return getStorageStrategy(path).find(this, getBaseDir(), path, expr);
    }

    /**
      Provide a facility for quick access to data based on search criteria.
      This method allows a search for a particular data object based on
      given criteria.

        @param path path where data should be located.
        @param expr expression to base the search on
        @param trans refers to the transient handler to manage low resource situations.
        @return iterator of {@link com.renrevia.userdata.UserDataObject} that
        represent the finds based on the search criteria.
        @exception com.renrevia.userdata.UserDataException if there is an error locating
        the objects based on the expression.
    */
    public Iterator find(String path, FindExpression expr, TransientHandler trans)
    throws UserDataException {
        return getStorageStrategy(path).find(this, getBaseDir(), path, expr, trans);
    }

    /**
     * Returns all deleted data objects based on
     * given criteria.
     *
     * @param path path where data should be located.
     * @param expr expression to base the search on
     * @return <code>List</code> of <code>UserDataObject</code> that
     *      represent the finds based on the search criteria.  If the expression is
     *      null, then all objects of the given type will be returned.
     */
    public List findDeleted(String path, FindExpression expr)
    throws UserDataException
    {
        return getStorageStrategy(path).findDeleted(getBaseDir(), path, expr);
    }

    /**
      Save a user data object.

        @param o user data object to be saved.
        @exception com.renrevia.userdata.UserDataException if there is an error saving
        user data object to persistence location.
    */
    public void save(UserDataObject o)
    throws UserDataException {
        String path = getPath(o);

        if(isAmbiguous(path)) {
            throw new UserDataException(AMBIGUOUS_PATH);
        } // end if

        // The finder is created before the first write so it exists to observe saved objects.
        assureFastFinder();

        // assure that directory exists
        (new File(getBaseDir(), path)).getParentFile().mkdirs();

        getStorageStrategy(path).save(getBaseDir(), path, o);

        //
        // notify all the listeners of the change
        for(int i = 0; i < _listeners.size(); i++) {
            UserDataListener listener = (UserDataListener)_listeners.get(i);
            listener.saved(o);
        } // end for
    }

    /**
      Saves a user data object but allows optional checking for a lock on
      the file used to store the data based on final argument.  This
      allows intelligent checking of concurrency by specifying when the
      locks should be ignored.

        @param o user data object to save.
        @param ignoreWrkFileCheck flag to determine if the check for file lock
        is to occur.
    */
    public void save(UserDataObject o, boolean ignoreWrkFileCheck)
    throws UserDataException {

        String path = getPath(o);

        if(isAmbiguous(path)) {
            throw new UserDataException(AMBIGUOUS_PATH);
        } // end if

        assureFastFinder();

        // assure that directory exists
        (new File(getBaseDir(), path)).getParentFile().mkdirs();

        getStorageStrategy(path).save(getBaseDir(), path, o, ignoreWrkFileCheck);

        //
        // notify all the listeners of the change
        for(int i = 0; i < _listeners.size(); i++) {
            UserDataListener listener = (UserDataListener)_listeners.get(i);
            listener.saved(o);
        } // end for
    }

    /**
      Remove the given data object from the data store.  Synsets of a removed
      concept are removed as well and cluster/concept references are updated.

        @param o the to be removed object.
        @exception com.renrevia.userdata.UserDataException if there is an error removing
        data.
    */
    public void remove(UserDataObject o)
    throws UserDataException {

        try {
            
            //
            // assume this is responsible for performing the deletion.  We're going to be a little
            // proactive if we recognize the object for identifying objects related to the object
            // being removed.
            remove(getPath(o), false);
            
            //
            // handle concepts
            
            if ( o instanceof ConceptData ) { 
                
                //
                // remove any synsets relating to the concept
            
                Iterator ii = ((ConceptData)o).getSynsets();
                
                while ( ii.hasNext () ) {
                    SynsetData sd = (SynsetData)ii.next();
                    
                    remove(getPath(sd), false);
                } // end while
                
                //
                // remove any reference in clusters
                
                ii = ((ConceptData)o).getClusterIds().iterator ();
                
                while ( ii.hasNext () ) {
                    String id = (String)ii.next();
                    // Cluster files are addressed as CLUSTER/<id>; a cluster that no longer loads
                    // is skipped.
                    String path = "CLUSTER/" + id;
                    ClusterData cd = (ClusterData)getStorageStrategy(path).load(getBaseDir(), path);
                    
                    if ( cd != null ) {
                        cd.removeConcept (((ConceptData)o).getName ());

                        cd.save();
                    } // end if
                } // end while
            } // end if
            
            //
            // for clusters, remove any references to the cluster from the concepts
            else if ( o instanceof ClusterData ) {
                ClusterData cd = (ClusterData) o;
                
                Iterator ii = cd.getConcepts().iterator();
                
                while ( ii.hasNext () ) {
                    String sId = (String)ii.next ();
                    // Concepts are looked up by name through the ontology, and missing ones are
                    // skipped.
                    ConceptData cd2 = OntologyKit.getConceptByName ( sId );
                    
                    
                    if ( cd2 != null ) {
                        cd2.removeCluster ( cd );
                        
                        cd2.save();
                    } // end if
                } // end while
            } // end if
            
            // One collection runs at the end instead of one per removal, which is why the inner
            // removals pass false.
            System.gc ();
        } catch (Exception e) {
            // Any failure, including a ClassCastException from unexpected stored types, is wrapped
            // in a UserDataException.
            throw new UserDataException (e);
        } // end try..catch
    } // end remove

    /**
      Remove all data objects of the given type.

        @param path path of objects to remove.
        @exception com.renrevia.userdata.UserDataException if there is an error removing data.
    */
    public void remove(String path)
    throws UserDataException {
        remove ( path, true );
    }


    /**
      Remove all data objects of the given type.

        @param runGC passed on to the storage strategy when removing
        @param path path of objects to remove.
        @exception com.renrevia.userdata.UserDataException if there is an error removing data.
    */
    public void remove(String path, boolean runGC)
    throws UserDataException {

        assureFastFinder();

        // Make a record of the data objects that were removed.
        List toRemove = new ArrayList();
        // Copies are taken before deleting, because listeners must still receive the removed
        // objects after their storage is gone.
        for(Iterator i = loadAll(path); i.hasNext(); ) {
            toRemove.add(((UserDataObject)i.next()).copy());
        } // end for

        getStorageStrategy(path).remove(getBaseDir(), path, runGC);

        // Each listener receives every removed object, once per object.
        for(int i = 0; i < _listeners.size(); i++) {
            UserDataListener listener = (UserDataListener)_listeners.get(i);

            for(int j = 0; j < toRemove.size(); j++) {
                listener.removed((UserDataObject)toRemove.get(j));
            } // end for
        } // end for
    }

    /**
       Allows user to create new copy of user data objects base on
       registered prototypes.  Note that this does not save nor does it
       check to see if the object already exists.  This allows an
       application to modify the copy before storing it in the context
       of the {@link com.renrevia.userdata.UserDataManager}.

       @param path path where data should be located.
       @return copy of data object.
    */
    public UserDataObject create(String path) throws UserDataException {
        UserDataObject o = _prototypeManager.getPrototype(path);

        // Paths with no registered prototype yield null rather than an exception.
        if (o == null) {
            return null;
        } // end if

        return o.copy();
    }

    /**
        Adds listeners to revieve a notification of changes to the store.

        @param listener reference to the listener to be registered.
    */
    public void addChangeListener(UserDataListener listener) {
        _listeners.add(listener);
    }

    /**
       Register a {@link UserDataObject} in the scope of the class. This method
       allows user data managers to essentially inform the UserDataStore about
       which objects should be associate with this store and thus persisted
       in the underlying persistence mechanism for this store.

       @param pattern pattern used to find objects of this type.  May contain * wildcard,
       but no other modifiers.
       @param o user data object to be registered for this store.
       @param strategy the storage strategy to use for this data type.
       @exception com.renrevia.userdata.UserDataException if there is an error
       associating the object with the data store.
    */
    protected void register(String pattern, UserDataObject o, StorageStrategy strategy)
    throws UserDataException {
        _prototypeManager.add(pattern, o, strategy);
        //
        // notify all the listeners of the registration
        for(int i = 0; i < _listeners.size(); i++) {
            UserDataListener listener = (UserDataListener)_listeners.get(i);
            listener.registered(pattern, o);
        } //end for
    }

    /**
       Access the baseDir associated with the underlying user data.

       @return base directory where user data is stored.
    */
    public File getBaseDir() {
        return _baseDir;
    }

    /**
      Determine if the given file name should be ignored by the parsing
      logic and thus not handled by the parsing logic.

        @param file name of the file to check for ignoral
        @return <code>true</code> if the file is to be ignored and
        <code>false</code> otherwise.
    */
    public synchronized boolean ignoredFile(String file) {

        //
        // simple pattern matching
        if(_ignoredFiles == null) {


            // Version-control bookkeeping file patterns come first; the fixed patterns add finder,
            // cache and conflict artifacts and editor temp files.
            List vc = __vc!=null?
                        new ArrayList(__vc.getVCFiles()):
                        new ArrayList();

            vc.add(".*\\_FIND.*");
            vc.add(".*\\_CACHE.*");
            vc.add(".*\\_CONFLICT.*");
            vc.add(".*\\.*.swp");   // vim temp files
            vc.add(".*\\.*~$");
            vc.add(".*\\.*.tmp");   // eclipse/vim temp files

            StringBuffer sb = new StringBuffer();

            for(int i = 0; i < vc.size(); i++) {

                if(i != 0) {
                    sb.append('|');
                } // end if

                sb.append(vc.get(i));
            } // end for


            // All patterns join into one alternation, compiled once; the shared Matcher is reset
            // per call, which is why this method is synchronized.
            _ignoredFiles = Pattern.compile(sb.toString()).matcher("");
        } // end if

    return _ignoredFiles.reset(file).matches();
    }

    /**
     * Clear the memory cache data for the specified name of file.
     * @param fileName name of the file to clear cache for.
     * @throws UserDataException 
     */
    public void clearCache (String fileName) throws UserDataException {
        new FileCacheStorageStrategy ( this, null ).clearCache(getBaseDir (), fileName);
    }
    
    /**
     * {@inheritDoc}
     */
    public VersionControl getVersionControl() {


        // Callers get a clone each time, so changes made while using it do not reach the store's
        // own copy.
        return (VersionControl)__vc.clone();
    } // end getVersionControl

    /**
     * {@inheritDoc}
     */
    public UserDataPrototypeManager getPrototypeManager() {
        return _prototypeManager;
    } // end getPrototypeManager

    public void vcCommit(String message) throws UserDataException {
        System.out.println("Committing " + (getServiceName().startsWith("ontology")?"Ontology":"Dictionary"));

        getVersionControl().commit(".", message);

        //
        // clear all the cached data for the file
        new FileCacheStorageStrategy ( this, null ).clearCache(getBaseDir (), ".");

        // The version-control cache is also cleared, since the commit changed what it holds.
        CombinedFileStorageStrategy.clearVcCache ();

        // also switch off runtime
        createNewRuntimeBaseDir ();

    } // end vcCommit


    /**
       Perform the actual commit operation against the servers.

       @param message the message to be associated with the commit operation.
       @exception com.renrevia.userdata.UserDataException if there is an error committing
       object to servers.
    */
    protected void vcCommitPath(
        String path,
        String message
    ) throws UserDataException
    {

        System.out.println("Committing " + path);

        getStorageStrategy ( path ).vcCommit ( getBaseDir (), path, message );

        // also switch off runtime
        createNewRuntimeBaseDir ();

    } // end vcCommitPath

    /**
      {@inheritDoc}
    */
    public boolean vcCanCommitAlone ( UserDataObject o ) throws UserDataException {
        StorageStrategy strategy = _prototypeManager.getStorageStrategy(getPath(o));

        return strategy.independentStorage ();
    } // end vcCanCommitAlone

    /**
      {@inheritDoc}
    */
    public void vcCommit(UserDataObject o, String message)
    throws UserDataException {
        String path = getPath(o);

        vcCommitPath ( path, message );
    } // end vcCommit

   /**
    * {@inheritDoc}
    */
    public Object[] vcUpdate() throws UserDataException {
        // Hash sets let the handler record each conflict or update once, even if reported again.
        final THashSet conflicts = new THashSet ();
        final THashSet updates   = new THashSet ();

        final THashSet conceptNames = new THashSet ();

        final GroupMap updatedMap = new GroupMap(false);

        //
        // get the updates from the repository
        UpdateHandler handler = new UpdateHandler() {
            /**
              {@inheritDoc}
            */
            public void conflict(Conflict conflict) {   
                conflicts.add(conflict);
            }

            /**
              {@inheritDoc}
            */
            public void update(UserDataObject o, int type) {

                // Every updated object is assumed to be a DomainDataObject; other types fail the
                // cast here.
                DomainDataObject ddo = (DomainDataObject)o;

                // Mark the object with the svn update type
                Domain domain = ddo.getDomain();
                if(domain != null) {
                    domain.setSVNUpdateType(type);
                } // end if

                updates.add(o);

                // Updated names are grouped by type so duplicate-name checks below run per type
                // and name.
                updatedMap.put(ddo.getType(), ddo.getName());
            }

            public void modify(Set cNames) {
                conceptNames.addAll(cNames);
            }
        };
        vcUpdate(handler);
        
        //
        // if we have a ConceptData conflict, SVN may not reflect this
        for (Iterator ii = updates.iterator (); ii.hasNext (); ) {
            DomainDataObject ddo = (DomainDataObject)ii.next ();
            
            // Update type 0 on a concept named in a modify call is treated as a conflict (type 1),
            // since the version-control system may not report it as one.
            if ( ddo.getSVNUpdateType () == 0 && ddo instanceof ConceptData ) {
                String name = ddo.getName();
                
                if (conceptNames.contains(name)) {
                    ddo.setSVNUpdateType(1);
                    
                    UserDataObject o = ddo;
                    
                    String path = getPath(o);
            
                    path = getStorageStrategy(path).getTruePath(path);
            
                    String vcId = getBaseDir().getPath() + '/' + path;

                    conflicts.add ( new VCConflict ( vcId, this, ddo, vcGetRepositoryVersion(o), ddo ) );            
                } // end if
            } // end if
        } // end for
        
        for (Iterator ii = updates.iterator (); ii.hasNext (); ) {
            DomainDataObject ddo = (DomainDataObject)ii.next ();
            int svnUpdateType = ddo.getSVNUpdateType ();
            // Type 2 objects are reported to listeners as removed; types 3 and 0 as saved; any
            // other type sends no notification.
            if(svnUpdateType == 2) {
                //
                // notify all the listeners of the SVN delete                   
                for(int j = 0; j < _listeners.size(); j++) {
                    UserDataListener listener = (UserDataListener)_listeners.get(j);

                    listener.removed(ddo);  // ask the manager to notify, even though it was not persisted
                } // end for                
            }
            else if(svnUpdateType == 3 ||
                    svnUpdateType == 0) {

                //
                // notify all the listeners of the SVN change                   
                for(int j = 0; j < _listeners.size(); j++) {
                    UserDataListener listener = (UserDataListener)_listeners.get(j);

                    listener.saved(ddo);  // ask the manager to notify, even though it was not persisted
                } // end for                
            }
        } // end for
        
        //
        // if we are dealing with "Domain" objects, set the conflicts aside
        if(this instanceof DomainDataService) {
            File duplicateNameConflictsFile = new File(getBaseDir(), DUPLICATE_CONFLICT_FILE);            
            // A leftover file means a previous update stopped before finishing; its type-to-names
            // map is merged so those names are checked again.
            if(duplicateNameConflictsFile.exists()) {
                //
                // Existence of the conflict file indicates previous update operation that
                // did not complete successfully. Complete processing of the previous update by
                // processing it before processing current update.  Merge prior results with
                // results of current update.
                ObjectInputStream ois = null;
                try {
                    ois = new ObjectInputStream(new FileInputStream(duplicateNameConflictsFile));
                    GroupMap typeToNamesMap = (GroupMap)ois.readObject();
                    Iterator typeIterator = typeToNamesMap.keySet().iterator();
                    while(typeIterator.hasNext()) {
                        String objType = (String)typeIterator.next();
                        updatedMap.putAll(objType, (Collection)typeToNamesMap.get(objType));
                    } // end for                    
                } catch(IOException e) {
                    throw new UserDataException(e);
                } catch(ClassNotFoundException e) {
                    throw new UserDataException(e);
                } finally {
                    if(ois != null) {
                        try{
                            ois.close();
                        } catch(IOException e) {
                            throw new UserDataException(e);
                        } // end try..catch
                    } // end if
                } // end try..catch            
            } // end if            
            // Only names found to be duplicated are kept, and they are written back to the file
            // after the scan so that an update which stops before this point is checked again next
            // time.
            GroupMap duplicateNamesMap = new GroupMap(false);
            Iterator updatedTypeIterator = updatedMap.keySet().iterator();
            while(updatedTypeIterator.hasNext()) {
                String type = (String)updatedTypeIterator.next();       
                Collection names = (Collection)updatedMap.get(type);
                Iterator j = names.iterator();
                while(j.hasNext()) {
                    String name = (String)j.next();
                    findDuplicateNames(type, name, duplicateNamesMap, handler);
                } // end while
            } // end while
            
            ObjectOutputStream oos = null;
            try {
                (duplicateNameConflictsFile).getParentFile().mkdirs();      
                // The file is rewritten every time, even when the map is empty, so it then holds
                // an empty map rather than the old entries.
                oos = new ObjectOutputStream(new FileOutputStream(duplicateNameConflictsFile));
                oos.writeObject(duplicateNamesMap);                
            } catch(IOException e) {
                throw new UserDataException(e);
            } finally {
                if(oos != null) {
                    try{          
                        oos.close();
                    } catch(IOException e) {
                        throw new UserDataException(e);
                    } // end try..catch
                } // end if
            } // end try..catch
        } // end if
        
        Object[] svnUpdates = new Object[2];
        svnUpdates[0] = conflicts;
        svnUpdates[1] = updates;

        //
        // if there were any conflicts, we have to deal with them
        DomainDataService dds = (this instanceof DomainDataService)?
                                ((DomainDataService)this):
                                Execution.context().domainDataService();

        //
        // if there are any conflicts, we should ask the service to remember
        // them.
        if ( conflicts.size () > 0 ) {
            // New conflicts are handed to the domain data service, which keeps the list of
            // conflicts.
            dds.updateConflicts ( conflicts );
        } // end if
        
        //
        // get the "official" list of conflicts and return it
        svnUpdates[0] = dds.getConflicts ();        
        
        return svnUpdates;
    } // end vcUpdate


    /**
      Scan all instances of the given type and name looking for duplicate names
      within the same domain.  Duplicate names found are recorded by type in the
      given map.
    */
    protected Set findDuplicateNames(
        String type,
        String name,
        GroupMap duplicateNamesMap,
        UpdateHandler handler
    ) throws UserDataException
    {
        Set conflictSet = null;
        GroupMap domainToObjectsMap = new GroupMap(true);

        
        //
        // used to access the current (i.e. effective) dictionary; needed for 
        // resolving conflicts
        DomainDataService dds = (this instanceof DomainDataService)?
                                ((DomainDataService)this):
                                Execution.context().domainDataService();        
        
        
        //
        // In order to perform the check, we must load all objects of the same type and name and sort 
        // according to the domain they belong to.  Once we have that, we can deal with the duplicates
        for(Iterator i = dds.getAll(type, name); i.hasNext();) {
            // Copies are grouped so conflict objects do not share instances with the service's
            // live data.
            DomainDataObject ddo = (DomainDataObject)((DomainDataObject)(i.next())).copy();
            domainToObjectsMap.put(ddo.getDomain(), ddo);
        } // end for            
        
        for(Iterator domainIterator = domainToObjectsMap.keySet().iterator(); domainIterator.hasNext();) {
            Domain domain = (Domain)domainIterator.next();
            List objects = (List)domainToObjectsMap.get(domain);

            //
            // if there is only ONE object of this domain, then everything is OK
            if(objects.size() > 1) { 

                //
                // found a duplicate name in the same domain conflict
                DuplicateNameConflict conflict = new DuplicateNameConflict(objects);

                if ( conflictSet == null ) {
                    conflictSet = new HashSet();

                } // end if

                conflictSet.add ( conflict );
                
                //
                // collect any needed names
                if ( duplicateNamesMap != null ) {
                    duplicateNamesMap.put(type, name);
                } // end if

                //
                // if need be, send back an update
                if ( handler != null ) {
                    handler.conflict(conflict);
                } // end if

            } // end if
        } // end for
        
        // Returns null, not an empty set, when no duplicate was found.
        return conflictSet;
    } // end findDuplicateNames


    /**
       Perform actual update operation against the underlying persistence
       storage entity.

       @param handler update handler that can respond to events during
       the update operation.
       @exception com.renrevia.userdata.UserDataException if an error is encountered
       during the update.
    */
    public void vcUpdate(UpdateHandler handler) throws UserDataException {

        System.out.println("Updating " + (getServiceName().startsWith("ontology")?"Ontology":"Dictionary"));

        // Cached version-control data is cleared before the update so the update does not work
        // from stale entries.
        CombinedFileStorageStrategy.clearVcCache ();
        getVersionControl().update(".", handler);
        
            
        //
        // clear all the cached data for the file
        new FileCacheStorageStrategy ( this, null ).clearCache(getBaseDir (), ".");
        
    } // end vcUpdate

    /**
     * Tag the version. (handle any naming/domain stuff here)
     * @param tag the tag value
     */
    public void vcTag(String tag, String message) throws UserDataException {
        System.out.println("Tagging");
        
        // inherit the working area meta info.
        VersionControl vc = getVersionControl();
        
        vc.tag(".", tag, message);
    } // end vcTag

    /**
      Determine the version status of the given user data object
      relative to the current repository.  This method will determine
      if the data object has been modified locally, removed from the
      repository, etc.

        @param o instance of a user data object to be checked.
        @return the version control status of the object.
        @exception com.renrevia.userdata.UserDataException if there is an error
        communicating with the repository.
    */
    public int vcStatus(UserDataObject o)
    throws UserDataException {
        String path = getPath(o);

        return getStorageStrategy(path).vcStatus(getBaseDir(), o, path);
    } // end vcStatus

    /**
      {@inheritDoc}
    */
    public UserDataObject vcGetRepositoryVersion(UserDataObject o)
    throws UserDataException {
        String path = getPath(o);

        return getStorageStrategy(path).vcGetRepositoryVersion(getBaseDir(), o, path);
    } // end vcGetRepositoryVersion


    /**
      {@inheritDoc}
    */
    public UserDataObject vcGetRepositoryVersion(String type, String id)
    throws UserDataException {
        String path = type + '/' + id;

        return getStorageStrategy(path).vcGetRepositoryVersion(getBaseDir(), path);
    } // end vcGetRepositoryVersion


    /**
     * Revert the local copy of the user data object to the version
     * specified in the repository.  This takes into account if the
     * object exists in the repository and if the object has been
     * flagged for deletion.
     *
     * @param o the user data object to revert.
     */
    public void vcRevert(UserDataObject o) throws UserDataException
    {
        String path = getPath(o);

        StorageStrategy ss = getStorageStrategy(path);

        //
        // Concepts and Clusters are reverted by passing the object itself
        if ( o instanceof ConceptData || o instanceof ClusterData ) { 
            try {
                ss.vcRevert(getBaseDir(), o, path);
            } catch (Exception e) {
                throw new UserDataException (e);
            } // end try..catch
        } else {
            ss.vcRevert(getBaseDir(), path);


            // After a plain revert the latest local copy is reloaded so listeners receive the
            // reverted content, not the caller's stale object.
            o = vcGetLatest(o);

            for(int i = 0; i < _listeners.size(); i++) {
                UserDataListener listener = (UserDataListener)_listeners.get(i);
                listener.saved(o);
            } // end for
        } // end if..else

    } // end vcRevert

    /**
      {@inheritDoc}
    */
    public List vcGetLog(UserDataObject o) throws UserDataException  {
        String path = getPath(o);

        return getStorageStrategy(path).vcGetLog(getBaseDir(), path);
    } // end vcGetLog


    /**
      Check for a conflict in dealing with the given user data object.
      This operation can be used to store a conflict for later retrieval
      by the client.

        @param o user data object to be checked for a conflict.
        @return not <code>null</code> {@link VCConflict} that
        is representative of a conflict, if present.  Otherwise,
        <code>null</code> is returned.
        @exception com.renrevia.userdata.UserDataException if there is an error searching
        for a conflict.
    */
    public VCConflict vcGetConflict(UserDataObject o)
    throws UserDataException {
        String path = getPath(o);

        //
        // ConceptData and ClusterData conflicts are not always picked up by SVN,
        // so also check the conflicts remembered by the domain data service.
        if ( o instanceof ConceptData || o instanceof ClusterData ) { 
            VCConflict vcc = getStorageStrategy(path).vcGetConflict(getBaseDir(), o, path);
            
            if ( vcc == null ) { 
                DomainDataObject ddo = (DomainDataObject)o;
                
                DomainDataService dds = (this instanceof DomainDataService)?
                                        ((DomainDataService)this):
                                        Execution.context().domainDataService();
                
                // If the storage reports no conflict, the conflicts remembered by the domain data
                // service are checked, keyed by type and UUID.
                if ( dds.isConflict(ddo.getType(), ddo.getUuid()) ) {
                    ddo.setSVNUpdateType(1);
            
                    path = getStorageStrategy(path).getTruePath(path);
            
                    String vcId = getBaseDir().getPath() + '/' + path;
            
                    vcc = new VCConflict ( vcId, this, ddo, vcGetRepositoryVersion(o), ddo );
                } // end if
            } // end if
                        
            return vcc;
        } // end if
        
        return getStorageStrategy(path).vcGetConflict(getBaseDir(), path);
    } // end vcGetConflict


    /**
      Retrieve the latest locally cached copy of the given user data
      object.

        @param o user data object of interest
        @return latest locally cached copy of the given user data object.
        @exception com.renrevia.userdata.UserDataException if there is an error
        communicating with storage agent.
    */
    public UserDataObject vcGetLatest(UserDataObject o) throws UserDataException {
        String path = getPath(o);

        return getStorageStrategy(path).vcGetLatest(getBaseDir(), path);
    } // end vcGetLatest


    /**
      Attempt to merge two changes to the same object.

        @param path path to the registered type.
        @param id id for the objects conflict will hold version from.
        @param local reader that produces the local copy of the object.
        @param latest reader that produces the latest version of the object.
        @param base reader that produces the base shared version of the object.
        @param out writer that will produce the merged out.
        @return <code>Set</code> of strings that represent conflicts detected
        during the merge.  If no conflicts were detected, <code>null</code> will
        be returned.
        @exception com.renrevia.userdata.UserDataException if there is an error during
        the merge.
        @see com.renrevia.userdata.vc.MergeCallback
    */
    public Set merge(
        String path,
        Object id,
        Reader local,
        Reader latest,
        Reader base,
        Writer out)
    throws UserDataException
    {

        return getStorageStrategy(path).merge(path, id, local, latest, base, out);
    } // end merge

    /**
      {@inheritDoc}
    */
    public Object[] mergeCombined ( String path, Object id, Reader local, Reader latest, Reader base, Writer out )
                            throws UserDataException
    {
        return getStorageStrategy(path).mergeCombined(path, id, local, latest, base, out);
    } // end mergeCombined

    public Object[] getUpdates(String path, Object id, Reader local)
    throws UserDataException {
        return getStorageStrategy(path).getUpdates(path, id, local);
    } // end getUpdates

    /**
       Allows the implementation to have user data object be built from
       buffered sources by 'reader'.  This allows for implementations to
       enforce special processing by centralizing action without the need
       for the underlying reader to have knowledge of the original
       intent.

       @param path path that instance of readers will point to.
       @param reader reader instance with underlying input outlining
       additional data objects.
       @return iterator with instances of user data objects representing
       streams of content represented by reader.
    */
    public Iterator getDataObjects(String path, Reader reader) throws UserDataException {
        return getStorageStrategy(path).getDataObjects(path, reader);
    } // end getDataObjects

    /**
     * Check to see if the implementation is using a FastFinder.
     * @return <code>true</code> if implementation is using a FastFinder;
     * <code>false</code> otherwise.
     */
    protected boolean existsFastFinder() {
        return (_fastFinder == null) ? false : true;
    } // end existsFastFinder

    //
    // assure that the FastFinder instance is created and initialized at least
    // once.
    private void assureFastFinder()
    throws UserDataException {
        if(_fastFinder == null) {
            // Stale finder database files under _FIND are cleared before the finder is first
            // built.
            new FileCacheStorageStrategy(this, null).clearDBCache(getBaseDir(), "_FIND");
            _fastFinder = new FastFinder(this);
            _fastFinder.postRegistration();
        } // end if
    } // end assureFastFinder


    /**
       Given a pattern representing a particular type of resource, the
       implementation should return the appropriate true path based on
       the patterns structure.

       @param path path representing the type of resource based on
       pattern understood by the ultimate repository for the type of
       data requested.
       @return path to specific content for given type, if it was
       understood by the implementation or <code>null</code> it was not.
    */
    public String getTruePath(String path) throws UserDataException {

        return getStorageStrategy(path).getTruePath(path);
    } // end getTruePath


    /**
       Access the appropriate storage strategy based on the local given.

       @param path local path by which data storage scheme is selected.
       @return reference to a  {@link StorageStrategy} matching local or
       <code>null</code> if local is not recognized as a assigned storage
       startegy.
    */
    protected FileCacheStorageStrategy getStorageStrategy(String path)
    throws UserDataException {
        StorageStrategy strategy = _prototypeManager.getStorageStrategy(path);
        if ( strategy == null ) {
            System.err.println("*** UserDataStore.getStorageStrategy(" + path + ") returned null, class = " + this.getClass().getName());
            // Callers mostly dereference the result directly, so an unregistered path then fails
            // with a NullPointerException.
            return null;
        }
        
        strategy = strategy.getInstance(this);        
        
        // Each call wraps a fresh per-store strategy instance in the file cache layer; no strategy
        // object is reused across calls.
        return new FileCacheStorageStrategy ( this, strategy );
    } // end getStorageStrategy



    private String localizeUserId(String userId) {

        if(userId != null) {
            //
            // depending on the UserId, tranform the name and make it work.
            if(File.separatorChar == '/') {
                //
                // running in a UNIX environment (or similar style operating system) so we
                // need to based on the file separator (which should be UNIX '/') convert
                // all the incoming '\' to '/'
                userId = userId.replace('\\', File.separatorChar);
            }
            else {
                //
                // running in non-UNIX system (e.g. windows) so we prefer the other way....
                userId = userId.replace('/', File.separatorChar);
            } // end if..else
        } // end if

    return userId;
    } // end localizeUserId


    /**
        Called during to initialize the current runtime base directory

     */
    private File initRuntimeBaseDir ( ArchExecution context ) throws UserDataException {
        RevisionManager rm = null;
        
        try {
            rm = context.revisionManager();
            
            // Inside an open revision transaction the checkout-mode manager is used instead of
            // reloading, so the open transaction is left alone.
            if ( rm.inTransaction() ) {
System.out.println("UDSI>initRuntimeBaseDir: RM in transaction");
                rm = context.revisionManager ( ExecutionMode.REPOSITORY_CHECKOUT );
            } else {
System.out.println("UDSI>initRuntimeBaseDir: RM is clean");
                rm = context.reloadRevisionManager ();
            } // end if
        } catch ( TransportException ex ) {
            throw new UserDataException ( "USER_DATA_TRANSFER", ex );
        } catch ( RevisionException ex ) {
            throw new UserDataException ( "USER_DATA_TRANSFER", ex );
        } // end try..catch

        File rc = getRuntimeBaseDir ( rm );
        
        if ( rc == null ) {
            throw new UserDataException ( "USER_DATA_NO_DATA", new Object[] { RUNTIME_PATH + '/' + getDataDir () } );
        } // end if
        
        return rc;
    } // end initRuntimeBaseDir

    /**
        Access the current runtime base directory

     */
    private File getRuntimeBaseDir ( ) throws UserDataException {
        RevisionManager rm = null;

        try {
            rm = ArchExecution.context().revisionManager();
        } catch ( RevisionException ex ) {
            throw new UserDataException ( "USER_DATA_TRANSFER", ex );
        } // end try..catch

        return getRuntimeBaseDir ( rm );
    } // end getRuntimeBaseDir


    private File getRuntimeBaseDir (
        RevisionManager rm
    ) throws UserDataException
    {
        try {
            String revisionedPath = RUNTIME_PATH + '/' + getDataDir ();

            RevisionMetaData rmd = rm.getMetaData ( revisionedPath );

            // Reading the runtime directory also records its revision in _revision.
            _revision = rmd.getRevision ();

            return rm.get ( revisionedPath );
        } catch ( RevisionNotAvailableException e ) {
            // A missing revision is created when checkout is allowed; otherwise null tells the
            // caller there is no runtime data.
            if ( Execution.context().isOperationAllowed ( InstanceRole.ALLOW_REPOSITORY_CHECKOUT ) ) {
                return createNewRuntimeBaseDir ();
            } // end if

            return null;
        } catch ( RevisionException e2 ) {
            throw new RuntimeException ( e2 );
        } // end try..catch
    } // end getRuntimeBaseDir


    /**
        Create a new runtime base dir if necessary
     */
    private File createNewRuntimeBaseDir ( ) throws UserDataException {
        ArchExecution context = ArchExecution.context ();

        ExecutionMode priorMode = null;

        RevisionManager rm = null;

        try {
            if ( ! context.isOperationAllowed ( ExecutionOperation.MODIFY_REVISION_MANAGER) ) {
                // The mode is switched only when revision changes are not yet allowed, and the
                // finally block restores it.
                priorMode = context.setExecutionMode( ExecutionMode.REPOSITORY_CHECKOUT );
            } // end if

            rm = ArchExecution.context ().revisionManager();

            String serviceName = getServiceName();

            boolean inTransaction = rm.inTransaction ();
            
            // A revision is opened and closed here only when no transaction is already open; an
            // open transaction is left for its owner to complete.
            if ( ! inTransaction ) {            
                context.revisionManager().createRevision("Creating runtime " + serviceName);
            } // end if
            
            String revisionedPath = RUNTIME_PATH + '/' + getDataDir (); // what the derived classes implement

            File dir = rm.create ( serviceName, revisionedPath, "create userdata", true );

            if ( ! inTransaction ) {
                rm.markComplete("Creation complete.");

                context.reloadRevisionManager();
            } // end if

            // The created directory's name is the revision number, e.g. a directory named "7"
            // gives revision 7; a non-numeric name fails with a NumberFormatException.
            _revision = Integer.parseInt ( dir.getName () );

            return dir;
        } catch ( Exception ex ) {
            if ( rm != null ) {
                try {
                    // Failure marks the revision as failed so an incomplete runtime is not left as
                    // complete.
                    rm.markFailed ( "Creation failed" );
                } catch ( RevisionException ex2 ) {
                    // ignore, this is failure path
                } // end try..catch
            } // end if

            throw new UserDataException ( ex );
        } finally {
            if ( priorMode != null ) {
                try {
                    context.setExecutionMode ( priorMode );
                } catch ( TransportException ex ) {
                    throw new UserDataException ( ex );
                } // end try..catch
            } // end if
        } // end try..catch
    } // end createNewRuntimeBaseDir

    /**
       Check to see if the given local value is considered ambiguous.

       @param path pathname to be used to identify an ambiguous local
       specification.
       @return true if the local is ambiguous and false otherwise
    */
    private boolean isAmbiguous(String path) {

        return ((path.indexOf('*') != -1 || path.indexOf('?') != -1) ? true : false);
    } // end isAmbiguous


    /**
        Package the files below the base directory (skipping ".svn" and
        "_"-prefixed directories) into a temporary zip file.
     */
    public RevisionedTransferFile getRuntimeData () throws UserDataException {
        List files = FileUtils.listFilesRecursively(getBaseDir(), new FileFilter() {
            public boolean accept(File f) {

                boolean rc = true;

                if ( f == null ) {
                    rc = false;
                } else {
                    if ( f.isDirectory() ) {
                        // Version-control metadata and "_"-prefixed directories such as _FIND,
                        // _CACHE and _CONFLICTS are kept out of the package.
                        if ( f.getName().equals(".svn") || f.getName().startsWith("_") ) {
                            rc = false;
                        } // end if
                    } // end if
                } // end if..else

                return rc;
            }
        });

        ArrayList names = new ArrayList(files.size());
        String prefix = getBaseDir().getAbsolutePath();
        int prefixLength = prefix.length();

        // The cut also drops the separator after the base path, e.g. "/data/x" (length 7) cuts 8
        // characters from "/data/x/a.xml" to leave "a.xml".
        if ( ! prefix.endsWith ( "/" ) && ! prefix.endsWith ( "\\" ) ) {
            prefixLength += 1;
        } // end if

        for ( Iterator it=files.iterator(); it.hasNext(); ) {
            File f = (File)it.next();

            names.add(FileUtils.normalizePath(f.getAbsolutePath().substring(prefixLength)));
        } // end foreach

        File tmpFile = null;

        try {
            tmpFile = Execution.context().createTempFile();
            Zip.zip(tmpFile, names, files);
        } catch (IOException ex) {
            throw new UserDataException(ex);
        } // end try

        // The package carries this store's current runtime revision so the receiver can check it
        // against its own.
        return new RevisionedTransferFile ( tmpFile, "", _revision );
    } // end getRuntimeData


    /**
        Reset the finder
     */
    protected void resetFastFinder () {
        _fastFinder = null;
    } // end resetFastFinder

} // end class UserDataStoreImpl
