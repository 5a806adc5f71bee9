/*
 * Connects the user data store to a Subversion repository and working copy through SVNKit, behind
 * the VersionControl interface. Construction reads credentials and the repository location from
 * the "params" map and builds a client manager whose options carry a merger factory; that factory
 * always returns this instance's single Merger, so text merges during an update go to the store's
 * merge logic instead of a line diff. Public methods take paths relative to the store's base
 * directory, which map both to local files and to URLs under <module>/trunk, so setUserDataStore
 * and setModule must be called before them. update() puts the caller's UpdateHandler into the
 * shared Merger while SVNKit runs, records file events, and then replays the parsed objects of
 * ordinary files to that handler. Static tables translate SVN status types into the store's status
 * codes and list the file patterns that belong to SVN itself.
 */
package com.renrevia.userdata.vc.impl;

import com.renrevia.config.ConfigException;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.userdata.Conflict;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.UserDataStore;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.userdata.vc.UpdateHandler;
import com.renrevia.userdata.vc.VersionControl;
import com.renrevia.util.Repository;
import com.renrevia.util.io.FileUtils;

import gnu.trove.TIntArrayList;
import gnu.trove.TObjectIntHashMap;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNMerger;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.internal.wc.SVNConflictVersion;
import org.tmatesoft.svn.core.internal.wc.SVNDiffConflictChoiceStyle;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.ISVNConflictHandler;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;
import org.tmatesoft.svn.core.wc.ISVNMerger;
import org.tmatesoft.svn.core.wc.ISVNMergerFactory;
import org.tmatesoft.svn.core.wc.ISVNStatusHandler;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCopySource;
import org.tmatesoft.svn.core.wc.SVNDiffOptions;
import org.tmatesoft.svn.core.wc.SVNEvent;
import org.tmatesoft.svn.core.wc.SVNEventAction;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusType;
import org.tmatesoft.svn.core.wc.SVNUpdateClient;
import org.tmatesoft.svn.core.wc.SVNWCClient;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.svn.core.wc2.ISvnMerger;
import org.tmatesoft.svn.core.wc2.SvnMergeResult;

/**
 * SVNVersionControl.
 * 
 * SVN Version Control implementation.
 * 
 */
public class SVNVersionControl implements VersionControl {

    /**
     * Filled once in the static block, keyed by SVNStatusType; status() looks a node status up
     * here and falls back to VC_STATUS_OTHER for any type that is not a key.
     */
    private static TObjectIntHashMap    STATUS          = new TObjectIntHashMap();
    /**
     * Regular expressions, filled in the static block and returned as this same list by
     * getVCFiles, so every instance shares it.
     */
    private static final List           SVN_FILES       = new ArrayList();

    /**
     * PARAMS names the sub-map the constructor takes from the configuration; the remaining keys
     * are looked up inside that sub-map.
     */
    private static final String         PARAMS         = "params";
    private static final String         NAME            = "name";
    private static final String         PASSWORD        = "password";
    private static final String         SEED            = "seed";
    private static final String         REPOSITORY      = "repository";

    /**
     * The "params" sub-map; config() replaces a null with an empty map, and clone() shares the
     * same map with the copy.
     */
    private Map                         _config;
    /**
     * Built by config() with the configured name and password and with options holding
     * _mergerFactory; every SVN call in this class goes through it.
     */
    private SVNClientManager            _clientManager;
    private UserDataStore               _userData;
    /**
     * Root URL of the repository; trunk, tag and module paths are appended to it.
     */
    private SVNURL                      _repository;
    /**
     * First path segment under the repository root, used in every trunk, tag and direct file URL.
     */
    private String                      _module;


    /**
     * Create a new <code>SVNVersionControl</code>
     * 
     * @param config        The configuration information.
     * @throws UserDataException
     */
    public SVNVersionControl(final Map config) throws UserDataException {
        // Only the "params" entry is kept; if it is absent, _config stays null here and config()
        // turns it into an empty map.
        _config = (Map)config.get(PARAMS);
        config();
    }


    /**
     * Create a new <code>SVNVersionControl</code>
     * 
     * @throws UserDataException
     */
    public SVNVersionControl() throws UserDataException {
    }


    /**
     * Reads credentials and repository location from _config and builds the client manager; it
     * must run after the field initializers, because the options take _mergerFactory. Both checked
     * exception types are wrapped in UserDataException.
     */
    private void config() throws UserDataException {
        if (_config == null) {
            _config = Collections.EMPTY_MAP;
        }
        // Name and password may be null when the keys are absent; they are passed on to the client
        // manager as they are.
        String name = (String)_config.get(NAME);
        String password = (String)_config.get(PASSWORD);
        DefaultSVNOptions options = SVNWCUtil.createDefaultOptions(false);
        // The factory returns this instance's _merger for any requested merger, so merges made by
        // this client manager reach the user data store.
        options.setMergerFactory(_mergerFactory);
        try {
            // Registers the file-based and svn-protocol repository access with SVNKit before any
            // URL is opened by this client.
            FSRepositoryFactory.setup();
            SVNRepositoryFactoryImpl.setup();
            String repository = (String)_config.get(REPOSITORY);
            if (repository == null) {
                _repository = SVNURL.fromFile(new File(Repository.getRepositoryPath()));
            }
            else {
                _repository = SVNURL.parseURIEncoded(repository);
            }
            _clientManager = SVNClientManager.newInstance(options, name, password);
        }
        catch (SVNException e) {
            throw new UserDataException(e);
        }
        catch (ConfigException e) {
            throw new UserDataException(e);
        }
    }
    

    /**
     * Set the <code>UserDataStore</code> for this <code>VersionControl</code>.
     * 
     * @param userData        The <code>UserDataStore</code>.
     * @see com.renrevia.userdata.vc.VersionControl#setUserDataStore(com.renrevia.userdata.UserDataStore)
     */
    public void setUserDataStore(final UserDataStore userData) {
        // The store supplies the base directory, the prototypes and the merge logic; getLocalFile
        // and getPath dereference it, so it must be set before any path-based call.
        _userData = userData;
    }
    

    /**
     * Set the name of the module to use.
     * 
     * @param module        The name of the module.
     * @see com.renrevia.userdata.vc.VersionControl#setModule(java.lang.String)
     */
    public void setModule(final String module) {
        // Used as the leading segment of trunk, tag and file URLs and as the name of the seed
        // subfolder.
        _module = module;
    }
    

    /**
     * Clone this <code>VersionControl</code> object.
     * 
     * @return        The clone.
     * @see com.renrevia.userdata.vc.VersionControl#clone()
     */
    public Object clone() {
        // The copy runs config() itself, so it gets its own client manager and, through its field
        // initializers, its own Merger and factory; the config map, module and store are shared,
        // while the merger's conflict handler is not carried over.
        try {
            SVNVersionControl vc = new SVNVersionControl();
            vc._config = _config;
            vc.config();
            vc._module = _module;
            vc._userData = _userData;
            return vc;
        }
        catch (UserDataException e) {
            // clone() cannot declare the checked UserDataException, so a failing config() surfaces
            // as a runtime exception.
            throw new RenreviaRuntimeException(e);
        }
    }
    

    /**
     * Get the list of file patterns that should be managed by this <code>VersionControl</code>.
     * 
     * @return        The list of file patterns that should be managed by this <code>VersionControl</code>.
     * @see com.renrevia.userdata.vc.VersionControl#getVCFiles()
     */
    public List getVCFiles() {
        // The returned list is the shared static list itself.
        return SVN_FILES;
    }

    /**
     * @param path        The path.
     * @throws UserDataException
     * @see com.renrevia.userdata.vc.VersionControl#add(java.lang.String)
     */
    public void add(final String path) throws UserDataException {
        try {
            // The path is resolved against the store's base directory; the addition is only
            // scheduled in the working copy and reaches the repository on commit.
            _clientManager.getWCClient().doAdd(getLocalFile(path), false, false, true, true);
        }
        catch (SVNException e) {
            throw new UserDataException(e);
        }
    }

    /**
     * @param path        The path.
     * @throws UserDataException
     * @see com.renrevia.userdata.vc.VersionControl#delete(java.lang.String)
     */
    public void delete(final String path) throws UserDataException {
        try {
            // Deletion is scheduled in the working copy; the repository changes only when the path
            // is committed.
            _clientManager.getWCClient().doDelete(getLocalFile(path), true, true, false);
        }
        catch (SVNException e) {
            throw new UserDataException(e);
        }
    }

    /**
     * @param path        The path.
     * @throws UserDataException
     * @see com.renrevia.userdata.vc.VersionControl#revert(java.lang.String)
     */
    public void revert(final String path) throws UserDataException {
        try {
            // Discards local changes to the path, returning it to its working-copy base.
            _clientManager.getWCClient().doRevert(getLocalFile(path), false);
        }
        catch (SVNException e) {
            throw new UserDataException(e);
        }
    }
    

    /**
     * @param path        The path.
     * @return        The log.
     * @throws UserDataException
     * @see com.renrevia.userdata.vc.VersionControl#getLog(java.lang.String)
     */
    public List getLog(final String path) throws UserDataException {
        // Entries are appended by the handler in the order SVNKit delivers them; if doLog fails
        // the partly filled list is dropped and the error wrapped.
        final List log = new ArrayList();
        try {
            File[] objFiles = new File[1];
            objFiles[0] = getLocalFile(path);
            _clientManager.getLogClient().doLog(objFiles, SVNRevision.UNDEFINED, SVNRevision.UNDEFINED, false, false, 0,
                                                new ISVNLogEntryHandler() {
                                                    public void handleLogEntry(final SVNLogEntry logEntry)
                                                            throws SVNException {
                                                        log.add(logEntry);
                                                    }
                                                });
        }
        catch (SVNException e) {
            throw new UserDataException(e);
        }
        return log;
    }

    /**
     * @param path        The path.
     * @return        The latest version of the user data object.
     * @throws UserDataException
     * @see com.renrevia.userdata.vc.VersionControl#getLatest(java.lang.String)
     */
    public synchronized UserDataObject getLatest(final String path) throws UserDataException {
        // Synchronized, so concurrent calls on one instance do not overlap; the SVN contents go
        // through a temporary file and are parsed into a fresh copy of the path's prototype, and a
        // further copy of that object is returned.
        UserDataObject latestObject = null;

        try {
            // The temp file is deleted once read, and both streams are closed here. The
            // BASE contents are read back as UTF-8 into a fresh copy of the path's prototype.
            File tempFile = File.createTempFile("svnl", ".xml");
            // If the delete in the finally block does not remove the file, the JVM still removes
            // it at exit.
            tempFile.deleteOnExit();
            try {
                OutputStream os = new FileOutputStream(tempFile);
                try {
                    _clientManager.getWCClient().doGetFileContents(getLocalFile(path), SVNRevision.BASE, SVNRevision.HEAD,
                                                                   false, os);
                }
                finally {
                    // The output stream is closed before the same file is opened again for reading
                    // below.
                    os.close();
                }
                // Loading into a copy leaves the shared prototype held by the prototype manager
                // untouched.
                UserDataObject o = _userData.getPrototypeManager().getPrototype(path).copy();
                Reader r = new InputStreamReader(new FileInputStream(tempFile), "UTF-8");
                try {
                    o.load(r, _userData);
                }
                finally {
                    r.close();
                }
                // The loaded object is copied once more, and only that copy is returned.
                latestObject = o.copy();
            }
            finally {
                tempFile.delete();
            }
        }
        catch (IOException e) {
            throw new UserDataException(e);
        }
        catch (SVNException e) {
            throw new UserDataException(e);
        }
        return latestObject;
    }
    

    /**
     * @param path        The path.
     * @throws UserDataException
     * @see com.renrevia.userdata.vc.VersionControl#checkout(java.lang.String)
     */
    public void checkout(final String path) throws UserDataException {
        // Creates the local directory, creates a missing file-based repository, creates the
        // module's trunk entry for the path when it does not exist, and then checks that trunk out
        // into the local directory.
        try {
            File localFile = getLocalFile(path);
            // Creates the local directory and any missing parents; it becomes the root of the new
            // working copy.
            localFile.mkdirs();
            // a local (file:) repository that is not there yet is created, with the module's trunk
            if ("file".equals(_repository.getProtocol()) && !new File(_repository.getPath(), "format").exists()) {
                // Builds the repository directory from the file URL's path.
                SVNRepositoryFactory.createLocalRepository(new File(_repository.getPath()), true, false);
            }
            // Revision -1 asks for the latest revision; NONE means nothing exists at
            // <module>/trunk/<path>, so it is created. For module "lex" and path "data" the
            // checked path is lex/trunk/data.
            if (_clientManager.createRepository(_repository, true).checkPath(_module + "/trunk/" + path, -1) == SVNNodeKind.NONE) {
                // the module starts from the installation's seed folder (params.seed/<module>)
                // when there is one, else empty
                File seed = getSeedDir();
                if (seed != null) {
                    // The seed folder's contents are imported as the first commit of the trunk
                    // directory, with the message "Create <module>".
                    _clientManager.getCommitClient().doImport(seed, getTrunkDir(path), "Create " + _module, true);
                }
                else {
                    // With no seed folder, an empty trunk directory is created in one commit, with
                    // any missing parent directories.
                    _clientManager.getCommitClient().doMkDir(new SVNURL[] { getTrunkDir(path) }, "Create " + _module, null, true);
                }
            }
            // Checks out the HEAD revision of the trunk URL into the local directory created
            // above.
            _clientManager.getUpdateClient().doCheckout(getTrunkDir(path), localFile, SVNRevision.UNDEFINED,
                                                        SVNRevision.HEAD, true);
        }
        catch (SVNException e) {
            throw new UserDataException(e);
        }
    }
    

    /**
     * The folder params.seed/&lt;module&gt; (relative to the installation directory) whose files a
     * new repository's module starts with, or null if there is none.
     */
    private File getSeedDir() {
        // Example: seed "init" with module "lex" gives the product file for "init", then init/lex;
        // an absolute seed is used as it is. A missing key or a result that is not a directory
        // gives null, and checkout then makes an empty trunk.
        String seed = (String)_config.get(SEED);
        if (seed == null) {
            return null;
        }
        File dir = new File(seed);
        if (!dir.isAbsolute()) {
            dir = com.renrevia.infra.Execution.context().getProductFile(seed);
        }
        dir = new File(dir, _module);
        return dir.isDirectory() ? dir : null;
    }

    /**
     * @param path        The path.
     * @param handler     The conflict handler.
     * @throws UserDataException
     * @see com.renrevia.userdata.vc.VersionControl#update(java.lang.String, com.renrevia.userdata.vc.UpdateHandler)
     */
    public void update(final String path, final UpdateHandler handler) throws UserDataException {
        // Updates the path to HEAD while the event handler records file actions and, for CONCEPT
        // and CLUSTER files, pulls object updates; afterwards ordinary files are parsed and each
        // object is handed to the caller's handler with its action code.
        try {
            SVNUpdateClient updateClient = _clientManager.getUpdateClient();

            // actions and files are parallel lists: the code at index i belongs to the file at
            // index i. Exceptions from getUpdates are gathered in failures instead of thrown, so
            // the update runs to the end and the first one is rethrown after the replay.
            final TIntArrayList actions = new TIntArrayList();
            final List files = new ArrayList();
            final List failures = new ArrayList();

            // Must be set before doUpdate, because the merges SVNKit triggers inside doUpdate
            // report conflicts and updates to this handler.
            _merger.setConflictHandler(handler);

            updateClient.setEventHandler(new ISVNEventHandler() {
                public void handleEvent(final SVNEvent event, final double progress) {
                    SVNEventAction action = event.getAction();
                    SVNStatusType contentsStatus = event.getContentsStatus();
                    File f = event.getFile();

                    String p = f.getPath();
                    // Directories and any path containing "SYNSET" produce no recorded action and
                    // no getUpdates call.
                    if (f.isDirectory() || p.indexOf("SYNSET") != -1) {
                        return;
                    }

                    // Action codes: 0 update, 1 conflict, 2 delete, 3 add
                    int actionType = -1;
                    // A content update that left the file CONFLICTED becomes 1; any other content
                    // update, including a merged one, becomes 0. Actions not tested below stay -1.
                    if (action == SVNEventAction.UPDATE_UPDATE) {
                        if (contentsStatus == SVNStatusType.CONFLICTED) {
                            actionType = 1;
                        }
                        else {
                            actionType = 0;
                        }
                    }
                    else if (action == SVNEventAction.UPDATE_ADD) {
                        actionType = 3;
                    }
                    else if (action == SVNEventAction.UPDATE_DELETE) {
                        actionType = 2;
                    }

                    // Only recognised actions are recorded, so both lists keep the same length.
                    if (actionType != -1) {
                        actions.add(actionType);
                        files.add(f);
                    }

                    // Getting SVN updates while SVN Update is running should be done only for Concepts and Clusters
                    // It is not done for Synsets and is not done if the file was conflicted or merged (updates are already gotten in mergeText())
                    if ((p.indexOf("CONCEPT") != -1 || p.indexOf("CLUSTER") != -1)
                        && ((contentsStatus != SVNStatusType.CONFLICTED) && (contentsStatus != SVNStatusType.MERGED))) {
                        try {
                            // Reports conflicts and updates for the freshly updated file to the
                            // handler during the update itself.
                            _merger.getUpdates(f);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            failures.add(e);
                        }
                    }
                }

                public void checkCancelled() throws SVNCancelException {
                }
            });

            try {
                // Events for each touched file arrive at the handler above while this call runs.
                updateClient.doUpdate(getLocalFile(path), SVNRevision.HEAD, true);
            }
            catch (SVNException e) {
                // When the SVN error text mentions "cleanup", the working copy is cleaned up and
                // the caller is asked to retry; no second update is attempted here.
                if (e.getMessage().indexOf("cleanup") >= 0) {
                    SVNWCClient wc = _clientManager.getWCClient();
                    wc.doCleanup(getLocalFile(path));
                    throw new UserDataException("SVN cleanup performed, please try again.");
                }
                throw e;
            }

            // Replays recorded actions in event order. Deleted files no longer exist and are
            // skipped, as are SYNSET, CONCEPT and CLUSTER files, which were already reported
            // through the merger. For example, an added file gives code 3 for every object parsed
            // from it.
            for (int i = 0; i < actions.size(); i++) {
                int action = actions.get(i);
                File file = (File)files.get(i);

                String p = file.getPath();
                if (file.exists() && p.indexOf("SYNSET") == -1 && p.indexOf("CONCEPT") == -1
                    && p.indexOf("CLUSTER") == -1) {
                    Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
                    try {
                        // The store turns the file's base-relative path and contents into the
                        // objects it contains.
                        Iterator objects = _userData.getDataObjects(getPath(file), reader);
                        while (objects.hasNext()) {
                            UserDataObject o = (UserDataObject)objects.next();
                            System.out.println(o);
                            handler.update(o, action);
                        }
                    }
                    finally {
                        reader.close();
                    }
                }
            }

            // Detaching both handlers keeps later operations on this client and merger from
            // calling this UpdateHandler; it happens only when the replay completes.
            updateClient.setEventHandler(null);
            _merger.setConflictHandler(null);
            if (!failures.isEmpty()) {
                // Only the first collected failure is rethrown, and the catch below wraps it in
                // UserDataException.
                throw (Exception)failures.get(0);
            }
        }
        catch (SVNException e) {
            throw new UserDataException(e);
        }
        catch (Exception e) {
            throw new UserDataException(e);
        }
    }
    

    /**
     * @param path        The path.
     * @param tag         The tag.
     * @param message     The message.
     * @throws UserDataException
     * @see com.renrevia.userdata.vc.VersionControl#tag(java.lang.String, java.lang.String, java.lang.String)
     */
    public void tag(final String path, final String tag, final String message) throws UserDataException {
        try {
            // A repository-side copy of the trunk at HEAD. Example: module "lex", path "data", tag
            // "v1" copies lex/trunk/data to lex/data/tags/v1.
            _clientManager.getCopyClient()
                    .doCopy(new SVNCopySource[] { new SVNCopySource(SVNRevision.HEAD, SVNRevision.HEAD, getTrunkDir(path)) },
                            getTagDir(path, tag), false, true, true, message, null);
        }
        catch (SVNException e) {
            throw new UserDataException(e);
        }
    }

    /**
     * @param path        The path.
     * @param message     The message.
     * @throws UserDataException
     * @see com.renrevia.userdata.vc.VersionControl#commit(java.lang.String, java.lang.String)
     */
    public void commit(final String path, final String message) throws UserDataException {
        try {
            // Sends the working-copy changes at the path to the repository with the given message.
            _clientManager.getCommitClient().doCommit(new File[] { getLocalFile(path) }, true, message, false, true);
        }
        catch (SVNException e) {
            throw new UserDataException(e);
        }
    }
    
    /**
     * @param path        The path.
     * @return      True if versioned, otherwise false.
     * @see com.renrevia.userdata.vc.VersionControl#isVersioned(java.lang.String)
     */
    public boolean isVersioned(final String path) throws UserDataException {
        // Any SVNException counts as not versioned, whatever its cause; only a successful info
        // lookup yields true.
        try {
            _clientManager.getWCClient().doInfo(getLocalFile(path), SVNRevision.WORKING);
            return true;
        }
        catch (SVNException e) {
            return false;
        }
    }
    
    /**
     * @param path        The path.
     * @return        The new conflict file.
     * @throws UserDataException
     * @see com.renrevia.userdata.vc.VersionControl#getConflictNewFile(java.lang.String)
     */
    public File getConflictNewFile(final String path) throws UserDataException {
        try {
            // The three conflict-file getters differ only in which file they read from the same
            // WORKING info lookup.
            SVNInfo info = _clientManager.getWCClient().doInfo(getLocalFile(path), SVNRevision.WORKING);
            return info.getConflictNewFile();
        }
        catch (SVNException e) {
            throw new UserDataException(e);
        }
    }
    
    /**
     * @param path        The path.
     * @return        The old conflict file.
     * @throws UserDataException
     * @see com.renrevia.userdata.vc.VersionControl#getConflictOldFile(java.lang.String)
     */
    public File getConflictOldFile(final String path) throws UserDataException {
        try {
            SVNInfo info = _clientManager.getWCClient().doInfo(getLocalFile(path), SVNRevision.WORKING);
            return info.getConflictOldFile();
        }
        catch (SVNException e) {
            throw new UserDataException(e);
        }
    }
    
    /**
     * @param path        The path.
     * @return        The working conflict file.
     * @throws UserDataException
     * @see com.renrevia.userdata.vc.VersionControl#getConflictWrkFile(java.lang.String)
     */
    public File getConflictWrkFile(final String path) throws UserDataException {
        try {
            SVNInfo info = _clientManager.getWCClient().doInfo(getLocalFile(path), SVNRevision.WORKING);
            return info.getConflictWrkFile();
        }
        catch (SVNException e) {
            throw new UserDataException(e);
        }
    }
    
    /**
     * @param path        The path.
     * @return        The status code of the path, or 7 if it cannot be determined.
     * @see com.renrevia.userdata.vc.VersionControl#status(java.lang.String)
     */
    public int status(final String path) throws UserDataException {
        // Only local working-copy status is read. Example: STATUS_MODIFIED maps to
        // VC_STATUS_MODIFIED, while a type not in STATUS, such as STATUS_OBSTRUCTED, gives
        // VC_STATUS_OTHER, as does a null status.
        try {
            SVNStatus status = _clientManager.getStatusClient().doStatus(getLocalFile(path), false);
            if (status == null) {
                return UserDataStore.VC_STATUS_OTHER;
            }
            SVNStatusType type = status.getNodeStatus();
            int code = ((type != null) && STATUS.containsKey(type)) ? STATUS.get(type) : UserDataStore.VC_STATUS_OTHER;
            return code;
        }
        catch (SVNException e) {
            // Errors whose text contains "svn:" and says the path does not exist, is not a working
            // copy or was not found mean "no status" and give VC_STATUS_OTHER; any other error is
            // thrown.
            if ((e.getMessage().indexOf("svn:") >= 0)
                && ((e.getMessage().indexOf("does not exist") >= 0) || (e.getMessage().indexOf("not a working copy") >= 0)
                    || (e.getMessage().indexOf("was not found") >= 0))) {
                return UserDataStore.VC_STATUS_OTHER;
            }
            throw new UserDataException(e);
        }
    }
    
    /**
     * @param path        The path.
     * @return        The list of deleted files.
     * @throws UserDataException
     * @see com.renrevia.userdata.vc.VersionControl#statusAllDeleted(java.lang.String)
     */
    public List statusAllDeleted(final String path) throws UserDataException {
        final List fileList = new ArrayList();

        try {
            ISVNStatusHandler handler = new ISVNStatusHandler() {
                public void handleStatus(final SVNStatus status) {
                    // Only entries whose node status is STATUS_DELETED are collected, as File
                    // objects.
                    if (status.getNodeStatus() == SVNStatusType.STATUS_DELETED) {
                        fileList.add(status.getFile());
                    }
                }
            };
            _clientManager.getStatusClient().doStatus(getLocalFile(getPath(path)), isRecursive(path), false, true,
                    true, handler);
        }
        catch (SVNException e) {
            if ((e.getMessage().indexOf("svn:") >= 0)
                && ((e.getMessage().indexOf("does not exist") >= 0) || (e.getMessage().indexOf("not a working copy") >= 0)
                    || (e.getMessage().indexOf("was not found") >= 0))) {
                // The tolerated missing-path errors return whatever was collected before the
                // error.
                return fileList;
            }
            throw new UserDataException(e);
        }
    
        return fileList;
    }
    
    /**
     * @param path        The path.
     * @return        The list of modified or conflicted files.
     * @throws UserDataException
     * @see com.renrevia.userdata.vc.VersionControl#statusAllModified(java.lang.String)
     */
    public List statusAllModified(final String path) throws UserDataException {
        // Same pattern handling as statusAllDeleted.
        final List fileList = new ArrayList();

        try {
            ISVNStatusHandler handler = new ISVNStatusHandler() {
                public void handleStatus(final SVNStatus status) {
                    // Both modified and conflicted node states are collected in one list.
                    if ((status.getNodeStatus() == SVNStatusType.STATUS_MODIFIED)
                        || (status.getNodeStatus() == SVNStatusType.STATUS_CONFLICTED)) {
                        fileList.add(status.getFile());
                    }
                }
            };
            _clientManager.getStatusClient().doStatus(getLocalFile(getPath(path)), isRecursive(path), false, true,
                    true, handler);
        }
        catch (SVNException e) {
            if ((e.getMessage().indexOf("svn:") >= 0)
                && ((e.getMessage().indexOf("does not exist") >= 0) || (e.getMessage().indexOf("not a working copy") >= 0)
                    || (e.getMessage().indexOf("was not found") >= 0))) {
                return fileList;
            }
            throw new UserDataException(e);
        }
    
        return fileList;
    }
    
    /**
     * @param path        The path.
     * @return        True if conflicts exist, otherwise false.
     * @throws UserDataException
     * @see com.renrevia.userdata.vc.VersionControl#statusExistConflicts(java.lang.String)
     */
    public boolean statusExistConflicts(final String path) throws UserDataException {
        // Same pattern handling as statusAllDeleted; the list only serves to count matches.
        final List fileList = new ArrayList();

        try {
            ISVNStatusHandler handler = new ISVNStatusHandler() {
                public void handleStatus(final SVNStatus status) {
                    // Unlike the two methods above, the test is on the contents status, not the
                    // node status.
                    if (status.getContentsStatus() == SVNStatusType.STATUS_CONFLICTED) {
                        fileList.add(status.getFile());
                    }
                }
            };
            _clientManager.getStatusClient().doStatus(getLocalFile(getPath(path)), isRecursive(path), false, true,
                    true, handler);
        }
        catch (SVNException e) {
            if ((e.getMessage().indexOf("svn:") >= 0)
                && ((e.getMessage().indexOf("does not exist") >= 0) || (e.getMessage().indexOf("not a working copy") >= 0)
                    || (e.getMessage().indexOf("was not found") >= 0))) {
                // The tolerated missing-path errors give the answer from the entries seen before
                // the error.
                return fileList.size() > 0;
            }
            throw new UserDataException(e);
        }
    
        return fileList.size() > 0;
    }

    /**
     * @param path        The path.
     * @return        The document at the specified path.
     * @throws UserDataException
     * @see com.renrevia.userdata.vc.VersionControl#getFile(java.lang.String)
     */
    public String getFile(final String path) throws UserDataException {
        try {
            // Revision -1 reads the latest revision straight from the repository, not from the
            // working copy.
            long revision = -1;
            SVNRepository repository = _clientManager.createRepository(_repository, false);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            repository.getFile(_module + "/trunk/" + path, revision, null, bytes);
            // The bytes are decoded as UTF-8.
            return bytes.toString("UTF-8");
        }
        catch (SVNException e) {
            throw new UserDataException(e);
        }
        catch (Exception e) {
            // Exceptions other than SVNException are wrapped with their message only.
            throw new UserDataException(e.getMessage());
        }
    }
    
    /**
     * @param id        The path of the file to resolve.
     * @throws UserDataException
     * @see com.renrevia.userdata.vc.VersionControl#resolve(java.lang.Object)
     */
    public void resolve(final Object id) throws UserDataException {
        // The id must be a String; it is used as a file path as it is, not resolved against the
        // base directory as the other methods do.
        String file = (String)id;
        try {
            _clientManager.getWCClient().doResolve(new File(file), false);
        }
        catch (SVNException e) {
            throw new UserDataException(e);
        }
    }

    
    /*
     * This method appends the "/tags/" and tag name to the repository value.
     */
	private SVNURL getTagDir(final String path, final String tag) throws SVNException {
        // Tags sit under <module>/<path>/tags, not under trunk. Example: module "lex", path
        // "data", tag "v1" gives <repository>/lex/data/tags/v1.
        return _repository.appendPath(_module + "/" + path + "/tags/" + tag, false);
    }
    
    /*
     * This method appends the "/trunk/" to the repository value.
     */
    private SVNURL getTrunkDir(final String path) throws SVNException {
        // Example: module "lex", path "a/b.xml" gives <repository>/lex/trunk/a/b.xml.
        return _repository.appendPath(_module + "/trunk/" + path, false);
    }
    
    
    /*
     * This method gets the local file.
     */
    private File getLocalFile(final String path) {
        // An empty path or "." means the base directory itself; any other path is joined to it
        // with "/".
        if (path.equals("") || path.equals(".")) {
            return _userData.getBaseDir();
        }
        return new File(_userData.getBaseDir() + "/" + path);
    }
    
    /*
     * This method gets the path from the file.
     */
    private String getPath(final File file) {
        // Inverse of getLocalFile: the base directory's absolute path plus one separator is cut
        // off the front. Example: base /w and normalized path /w/a/b.xml give "a/b.xml". A
        // normalized path that does not start with the base path gives a wrong result or a
        // substring exception.
        String path = FileUtils.normalizePath(file);
        path = path.substring(_userData.getBaseDir().getAbsolutePath().length() + 1);
        if (path.startsWith("./")) {
            path = path.substring(2);
        }
        return path;
    }

    /*
     * This method returns the parent path.
     */
    private String getPath(final String path) {
        // Example: "a/b/c.xml" gives "a/b"; with no "/" lastIndexOf returns -1 and substring
        // throws.
        int pos = path.lastIndexOf("/");
        return path.substring(0, pos);
    }
    
    /*
     * This method returns true if the specified path should be recursed.
     */
    private boolean isRecursive(final String path) {
        int index = path.indexOf("**");
        if (index == -1) {
            return false;
        }
        return true;
    }

    /**
     * Serves both SVNKit merge paths: the older ISVNMerger calls through DefaultSVNMerger and the
     * newer ISvnMerger calls; both end in the six-argument mergeText, which hands the texts to the
     * user data store. One instance exists per SVNVersionControl, so the handler set by update()
     * is seen by every merge made during that update.
     */
    class Merger extends DefaultSVNMerger implements ISvnMerger {

        /**
         * Set by update() before doUpdate and cleared afterwards; the reporting loops below check
         * it for null.
         */
        UpdateHandler _conflictHandler;

        // svnkit 1.10: the merge below gets the three texts as files and writes the merged text
        // to a result file; old-format working copies come through DefaultSVNMerger (which marks
        // conflicts), 1.7+ working copies through the ISvnMerger mergeText, whose working text is
        // handed over as a ".tmp" copy beside the working file, as older SVNKit passed it.
        Merger() {
            // The byte sequences passed to DefaultSVNMerger as the conflict start, separator and
            // end markers.
            super("<<<<<<< .mine".getBytes(), "=======".getBytes(), ">>>>>>> .r".getBytes());
        }

        /**
         * Opens the result file as the output stream; the six-argument mergeText closes that
         * stream through its writer, which also flushes the merged text.
         */
        protected SVNStatusType mergeText(final File baseFile, final File localFile, final File latestFile,
                final SVNDiffOptions options, final File resultFile) throws SVNException {
            return mergeText(baseFile, localFile, latestFile, false, options, SVNFileUtil.openFileForWriting(resultFile));
        }

        public SvnMergeResult mergeText(final ISvnMerger baseMerger, final File resultFile, final File targetAbspath,
                final File detranslatedTargetAbspath, final File leftAbspath, final File rightAbspath,
                final String targetLabel, final String leftLabel, final String rightLabel, final SVNDiffOptions options,
                final SVNDiffConflictChoiceStyle style) throws SVNException {
            // The working text is copied to "<target>.tmp" because the six-argument mergeText cuts
            // four characters off the local file's name to recover the working file. Example:
            // /w/a/x.xml is copied to /w/a/x.xml.tmp and maps back to /w/a/x.xml. The copy is
            // removed in the finally block, even if the merge fails.
            File localFile = new File(targetAbspath.getPath() + ".tmp");
            try {
                SVNFileUtil.copyFile(detranslatedTargetAbspath, localFile, false);
                // Left is the base text and right the incoming text; the MERGED or CONFLICTED
                // status is wrapped in a merge result.
                return SvnMergeResult.create(mergeText(leftAbspath, localFile, rightAbspath, options, resultFile));
            }
            finally {
                SVNFileUtil.deleteFile(localFile);
            }
        }

        public SvnMergeResult mergeProperties(final ISvnMerger baseMerger, final File localAbsPath, final SVNNodeKind kind,
                final SVNConflictVersion left, final SVNConflictVersion right, final SVNProperties serverBaseProperties,
                final SVNProperties pristineProperties, final SVNProperties actualProperties,
                final SVNProperties propChanges, final boolean baseMerge, final boolean dryRun,
                final ISVNConflictHandler conflictResolver) throws SVNException {
            // Properties are not handled here; they go to SVNKit's own merger, with null passed as
            // that merger's base merger.
            return baseMerger.mergeProperties(null, localAbsPath, kind, left, right, serverBaseProperties,
                    pristineProperties, actualProperties, propChanges, baseMerge, dryRun, conflictResolver);
        }


        public void setConflictHandler(final UpdateHandler conflictHandler) {
            _conflictHandler = conflictHandler;
        }
        

        /**
         * @param baseFile
         * @param localFile
         * @param latestFile
         * @param dryRun
         * @param options
         * @param out
         * @return        The SVN status type.
         * @throws SVNException
         * @see org.tmatesoft.svn.core.wc.ISVNMerger#mergeText(java.io.File, java.io.File, java.io.File, boolean, org.tmatesoft.svn.core.wc.SVNDiffOptions, java.io.OutputStream)
         */
        public SVNStatusType mergeText(final File baseFile, final File localFile, final File latestFile,
                final boolean dryRun, final SVNDiffOptions options, final OutputStream out) throws SVNException {
            // Picks the store's merge by path: plain files use merge, which returns the conflicts;
            // CONCEPT and CLUSTER files use mergeCombined, whose result holds conflicts and
            // updates; SYNSET files use mergeCombined, whose first element is a set of names
            // passed to modify. The merged text is always written to out.
            String path = getPath(localFile);
            Reader localReader = null;
            Reader latestReader = null;
            Reader baseReader = null;
            Writer outWriter = null;
            Set conflicts = null;
            Set updates = null;
            Set cNames = null;

            try {
                localReader = new InputStreamReader(new FileInputStream(localFile), "UTF-8");
                baseReader = new InputStreamReader(new FileInputStream(baseFile), "UTF-8");
                latestReader = new InputStreamReader(new FileInputStream(latestFile), "UTF-8");

                outWriter = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                String wkFile = localFile.getAbsolutePath();
                // Removes four characters, the length of ".tmp", on the expectation that localFile
                // is the ".tmp" copy made above, to get the working file's path.
                wkFile = wkFile.substring(0, wkFile.length() - ".tmp".length());

                if (path.indexOf("CONCEPT") == -1 && path.indexOf("SYNSET") == -1 && path.indexOf("CLUSTER") == -1) {
                    conflicts = _userData.merge(path, wkFile, localReader, latestReader, baseReader, outWriter);
                }
                else {
                    Object[] svnUpdates = _userData.mergeCombined(path, wkFile, localReader, latestReader, baseReader,
                            outWriter);
                    if (path.indexOf("SYNSET") == -1) { // No updates are reported for SYNSETS
                        conflicts = (Set)svnUpdates[0];
                        updates = (Set)svnUpdates[1];
                    }
                    else {
                        cNames = (Set)svnUpdates[0];
                        // For SYNSET files the names go to modify, and conflicts stays null, so no
                        // conflict is reported and the result is MERGED.
                        _conflictHandler.modify(cNames);
                    }
                }

                // Each conflict goes to conflict(), and each updated object goes to update() with
                // the update type that the object itself carries.
                if (path.indexOf("SYNSET") == -1) {
                    if (conflicts != null && _conflictHandler != null) {
                        Iterator i = conflicts.iterator();
                        while (i.hasNext()) {
                            Conflict c = (Conflict)i.next();
                            _conflictHandler.conflict(c);
                        }
                    }
                    if (updates != null && _conflictHandler != null) {
                        Iterator i = updates.iterator();
                        while (i.hasNext()) {
                            DomainDataObject ddo = (DomainDataObject)i.next();
                            _conflictHandler.update(ddo, ddo.getSVNUpdateType());
                        }
                    }
                }
            }
            catch (Exception e) {

                // Any failure, including a failure in the handler, becomes an SVNException, which
                // SVNKit passes back out of doUpdate.
                throw new SVNException(SVNErrorMessage.create(SVNErrorCode.UNKNOWN), e);
            }
            finally {
                try {
                    if (localReader != null) {
                        localReader.close();
                    }
                    if (latestReader != null) {
                        latestReader.close();
                    }
                    if (baseReader != null) {
                        baseReader.close();
                    }
                    // Closing the buffered writer flushes the merged text and closes out, which
                    // for the file-based overload is the result file.
                    if (outWriter != null) {
                        outWriter.close();
                    }
                }
                catch (IOException ioe) {
                    throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR), ioe);
                }
            }
            // With no conflicts, null included, the merge counts as MERGED; one or more conflicts
            // make it CONFLICTED, which is what SVNKit receives.
            return conflicts == null || conflicts.size() == 0 ? SVNStatusType.MERGED : SVNStatusType.CONFLICTED;

        }
        

        /**
         * @param localFile
         * @throws SVNException
         */
        public void getUpdates(final File localFile) throws SVNException {

            // Called by update()'s event handler for CONCEPT and CLUSTER files that were neither
            // conflicted nor merged. It reads the already updated working file, asks the store for
            // conflicts and updates, and reports them like mergeText.
            String path = getPath(localFile);
            Reader localReader = null;

            try {
                localReader = new InputStreamReader(new FileInputStream(localFile), "UTF-8");
                String wkFile = localFile.getAbsolutePath();
                // Here the suffix is removed only when present, since the event handler passes the
                // working file itself.
                if (wkFile.endsWith(".tmp")) {
                    wkFile = wkFile.substring(0, wkFile.length() - ".tmp".length());
                }
                Object[] svnUpdates;

                svnUpdates = _userData.getUpdates(path, wkFile, localReader);
                Set conflicts = (Set)svnUpdates[0];
                Set updates = (Set)svnUpdates[1];

                if (conflicts != null && _conflictHandler != null) {
                    Iterator i = conflicts.iterator();
                    while (i.hasNext()) {
                        Conflict c = (Conflict)i.next();
                        _conflictHandler.conflict(c);
                    }
                }
                if (updates != null && _conflictHandler != null) {
                    Iterator i = updates.iterator();
                    while (i.hasNext()) {
                        DomainDataObject ddo = (DomainDataObject)i.next();
                        _conflictHandler.update(ddo, ddo.getSVNUpdateType());
                    }
                }
            }
            catch (Exception e) {
                // In update() this exception lands in the failures list and is rethrown after the
                // replay.
                throw new SVNException(SVNErrorMessage.create(SVNErrorCode.UNKNOWN), e);
            }
            finally {
                try {
                    if (localReader != null) {
                        localReader.close();
                    }
                }
                catch (IOException ioe) {
                    throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR), ioe);
                }
            }

        }
        

        /**
         * @param baseFile
         * @param localFile
         * @param latestFile
         * @param dryRun
         * @param out
         * @return        The SVN status type.
         * @throws SVNException
         * @see org.tmatesoft.svn.core.wc.ISVNMerger#mergeBinary(java.io.File, java.io.File, java.io.File, boolean, java.io.OutputStream)
         */
        public SVNStatusType mergeBinary(final File baseFile, final File localFile, final File latestFile,
                final boolean dryRun, final OutputStream out) throws SVNException {

            return null;
        }
    }

    /**
     * Instance field initializers run before any constructor body, so _merger and _mergerFactory
     * are set when the constructor calls config(). The factory ignores the marker arguments and
     * returns the same Merger for each request.
     */
    Merger                  _merger          = new Merger();
    ISVNMergerFactory        _mergerFactory   = new ISVNMergerFactory() {
        public ISVNMerger createMerger(final byte[] conflictStart, final byte[] conflictSeparator,
                final byte[] conflictEnd) {
            return _merger;
        }
    };

    static {
        // Patterns match SVN's administrative directories, ".mine" working copies, ".tmp" copies
        // such as those made by Merger, and ".r<number>" conflict revision files, for example
        // "x.xml.r42".
        SVN_FILES.add(".*\\.svn.*");
        SVN_FILES.add(".*\\.mine$");
        SVN_FILES.add(".*\\.tmp$");
        SVN_FILES.add(".*\\.r[0-9]+$");

        // Several SVN types fold into one store code each: changed, modified, replaced and merged
        // all count as modified, and the three conflict types count as conflict.
        STATUS.put(SVNStatusType.CHANGED, UserDataStore.VC_STATUS_MODIFIED);
        STATUS.put(SVNStatusType.STATUS_MODIFIED, UserDataStore.VC_STATUS_MODIFIED);
        STATUS.put(SVNStatusType.STATUS_REPLACED, UserDataStore.VC_STATUS_MODIFIED);
        STATUS.put(SVNStatusType.MERGED, UserDataStore.VC_STATUS_MODIFIED);
        STATUS.put(SVNStatusType.CONFLICTED, UserDataStore.VC_STATUS_CONFLICT);
        STATUS.put(SVNStatusType.STATUS_CONFLICTED, UserDataStore.VC_STATUS_CONFLICT);
        STATUS.put(SVNStatusType.CONFLICTED_UNRESOLVED, UserDataStore.VC_STATUS_CONFLICT);
        STATUS.put(SVNStatusType.STATUS_DELETED, UserDataStore.VC_STATUS_DELETED);
        STATUS.put(SVNStatusType.STATUS_ADDED, UserDataStore.VC_STATUS_ADDED);
        // The types below map to missing, normal and unversioned; external, ignored and none are
        // all reported as unversioned.
        STATUS.put(SVNStatusType.MISSING, UserDataStore.VC_STATUS_MISSING);
        STATUS.put(SVNStatusType.STATUS_NORMAL, UserDataStore.VC_STATUS_NORMAL);
        STATUS.put(SVNStatusType.UNCHANGED, UserDataStore.VC_STATUS_NORMAL);
        STATUS.put(SVNStatusType.STATUS_UNVERSIONED, UserDataStore.VC_STATUS_UNVERSIONED);
        STATUS.put(SVNStatusType.STATUS_EXTERNAL, UserDataStore.VC_STATUS_UNVERSIONED);
        STATUS.put(SVNStatusType.STATUS_IGNORED, UserDataStore.VC_STATUS_UNVERSIONED);
        STATUS.put(SVNStatusType.STATUS_NONE, UserDataStore.VC_STATUS_UNVERSIONED);
    }
}
