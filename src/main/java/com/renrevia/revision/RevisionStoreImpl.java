/*
 * Keeps each application's numbered revision XML documents, a state.xml naming its runtime
 * revision, per-revision state backups and bundle files, using per-application directories under
 * baseDir/data/revision. Most operations on an application hold a lock file in its directory
 * through Instance, and many are also synchronized on this store. Revision numbers come from a
 * text index that is rebuilt from the eight-digit XML file names when it is missing and after
 * writes. load walks the revisions newest first and merges the complete ones into one "revisions"
 * node, dropping directory entries that newer revisions override, remove or schedule for cleanup.
 * createRevision, store and the state methods write that data, while a per-application store id is
 * cached in a shared map, stamped on written revisions and checked on load.
 */
package com.renrevia.revision;

import com.renrevia.infra.Execution;
import com.renrevia.infra.Instance;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.Log;
import com.renrevia.util.Zip;
import com.renrevia.util.io.FileTransferWrapper;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.io.TransferFile;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeBuilderException;
import com.renrevia.util.xml.XMLUtil;

import gnu.trove.TIntArrayList;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Two layers of mutual exclusion are used: synchronized methods serialize threads sharing this
 * instance, and lock(appDir) takes one application's lock.tmp file through Instance, keyed to the
 * current thread. cleanup, setSynchFlag, addSynchStatus, assureRevisionState and
 * restoreRevisionState rely on the file lock alone. isRuntimeRevision, isSynchronizable and the
 * public writeRevisionState take neither lock.
 */
public class RevisionStoreImpl extends RevisionBase implements RevisionStore, com.renrevia.common.ILogConstants {

    static {
        new String("$Id: RevisionStoreImpl.java 42649 2012-06-18 16:26:55Z builder@corp.example $");
    }

    protected File globalLockFile;
    protected File jvmLockFile;
    protected static final String DIR_NAME = "directory.xml";
    protected static final String LOCK_NAME = "lock.tmp";
    protected static final String STATE_NAME = "state.xml";
    /**
     * Archive retention in milliseconds: 2419200000 / 86400000 ms per day = 28 days. cleanup
     * passes now minus this value as the archive cutoff.
     */
    protected static final long ARCHIVE_RETENTION_TIME = 2419200000L;

    /**
     * Index kept inside the application's revision directory, with one zero-padded revision number
     * per line in ascending order. Readers skip lines starting with "#" and stop at the first
     * number above their bound.
     */
    protected static final String INDEX_NAME = "index.txt";
    protected static final Random random = new Random();

    // accepts the "revision" directory and files named like 00000001.xml
    protected static final FilenameFilter REVISION_FILE_FILTER = new FilenameFilter() {
        private final Pattern numericXML = Pattern.compile("[0-9]{8}.xml");

        @Override
        public boolean accept(File dir, String name) {
            // The directory itself passes the filter as well, so both listings that use this
            // filter (generateIndexFile and loadAll) skip any entry named "revision" before
            // parsing numbers.
            if (name.equals("revision")) {
                return true;
            }
            Matcher m = numericXML.matcher(name);
            return m.matches();
        }
    };

    protected File baseDir;
    protected File dataDir;
    /**
     * Canonical, normalized form of dataDir ending in "/", computed once in the constructor.
     */
    protected String dataPath;
    protected File dirFile;
    protected long startTime;
    /**
     * Services whose directory entries load keeps; null keeps entries for every service.
     */
    protected HashSet services;
    /**
     * Maps application name to store id. getStoreId, load and validateStoreId read or fill it only
     * inside synchronized(application2StoreIdMap) blocks, and none of them changes an entry's
     * value once it is present.
     */
    protected Map application2StoreIdMap = new HashMap();

    /**
     * Only creates baseDir and data/revision and derives file locations; no revision data is read
     * here. Any IOException from creating the directories or resolving the canonical path becomes
     * BASE_DIR_EXCEPTION carrying the data directory path.
     */
    public RevisionStoreImpl(File baseDir, HashSet services) throws RevisionStoreException {
        this.baseDir = baseDir;
        dataDir = new File(baseDir,"data/revision");
        try {
            FileUtils.ensureDirectory(baseDir);
            FileUtils.ensureDirectory(dataDir);
            dataPath = FileUtils.normalizePath(dataDir.getCanonicalPath()) + "/";
        } catch (IOException ex) {
            throw new RevisionStoreException("BASE_DIR_EXCEPTION", new Object[] { dataDir.getAbsolutePath() }, ex);
        }
        dirFile = new File(dataDir, DIR_NAME);
        globalLockFile = new File(dataDir,LOCK_NAME);
        startTime = Execution.context().getStartTime();
        jvmLockFile = new File(dataDir,Execution.context().getActorId() + ".tmp");
        this.services = services;
    }

    /**
     * The new number is the highest indexed revision plus one, so an index of 1, 2, 5 yields 6 and
     * an empty index yields 1; gaps are never filled. The node carries priorRevision, event,
     * actor, time, the application's store id and a comment child, and is written to a file that
     * must not exist yet. The index is rebuilt before returning, and the application lock is
     * released on every path.
     */
    @Override
    public synchronized Node createRevision(String application, int priorRevision,
                                            String eventId, String actor, long time, String comment)
        throws RevisionStoreException {

        Node rc = null;
        PrintWriter pw = null;
        int[] revs;
        File appDir = new File(dataDir, application);

        try {
            // The lock is held from reading the index until it is rebuilt, so the computed number
            // and the new file stay consistent for other lock holders. createNewFile below still
            // refuses an existing file and raises REVISION_EXISTS_ALREADY.
            lock(appDir);
            // mkdirs also returns false when the directory already exists, so its result is
            // ignored. The exists/isDirectory check decides instead.
            appDir.mkdirs();
            if (! ((appDir.exists()) && (appDir.isDirectory()))) {
                throw new RevisionStoreException("REVISION_DIR_CREATE_FAILED",
                                                 new Object[] {appDir.getAbsolutePath()});
            }
            // With useRevisionState false and an unbounded maximum, every indexed revision is
            // returned, independent of the runtime state.
            revs = findRevisionsFromIndex(appDir, false, Integer.MAX_VALUE);
            int revision = (revs.length > 0)? revs[revs.length-1] : -1;
            if (revision < 0) {
                revision = 0;
            }
            revision += 1;
            rc = createRevisionNode(revision, priorRevision, eventId, actor, time, null, null);
            // When the map has no id yet, getStoreId loads this application's revisions to find
            // one, or generates a new UUID for an empty store.
            addStoreId(application, rc);
            rc.addChild(createCommentNode(comment, actor, time));
            File f = buildRevisionFile(appDir, revision);
            if (! f.createNewFile()) {
                throw new RevisionStoreException("REVISION_EXISTS_ALREADY",
                                                 new Object[] {
                                                     new Integer(revision),
                                                     f.getAbsolutePath()
                                                 });
            }
            // The index is rebuilt from file names only. It therefore already lists the new
            // revision, even though the writer is closed later in the finally block.
            pw = openPrintWriter(f);
            pw.print(rc.toString());
            generateIndexFile(appDir);

        } catch (IOException ex) {
            throw new RevisionStoreException("REVISION_CREATION_FAILED", new Object[] { application }, ex);
        } finally {
            if (pw != null) {
                pw.close();
            }
            unlock(appDir);
        }
        return rc;

    }

    /**
     * Every XML document this class writes (revisions, archived revisions and state files) is
     * opened through this method, so a subclass can change how they are written in one place.
     */
    protected PrintWriter openPrintWriter(File f) throws IOException {
        return XMLUtil.openPrintWriter(f, true);
    }

    /**
     * A non-negative revision is used directly as the upper bound, and useRevisionState then has
     * no effect. A negative revision selects the newest revision, bounded by the runtime revision
     * in state.xml when useRevisionState is true.
     */
    @Override
    public synchronized Node load(String application, boolean useRevisionState, int revision)
        throws RevisionStoreException {
        return load(application, useRevisionState, revision, false);
    }

    /**
     * Reads the index without a bound. It logs REVISION_STORE_NO_NEW_REVISION_AVAILABLE and
     * returns null when the given revision is already the newest, so a negative revision on a
     * non-empty store always returns null. Otherwise the merge covers every indexed revision, not
     * just those up to the given number.
     */
    @Override
    public synchronized Node reload(String application, boolean useRevisionState, int revision)
            throws RevisionStoreException {
        return load(application, useRevisionState, revision, true);
    }

    protected int[] findRevisionsFromIndex(File appDir, boolean useRevisionState, int maxRevision) throws RevisionStoreException {

        if (useRevisionState && (maxRevision < 0)) {
            maxRevision = readRevisionState(appDir, false);
        }
        if (maxRevision < 0) {
            maxRevision = Integer.MAX_VALUE;
        }

        File indexFile = new File(new File(appDir, "revision"), INDEX_NAME);
        TIntArrayList revisionList = new TIntArrayList();
        int[] revs = null;
        try {
            BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(indexFile), "UTF-8"));
            try {
                String line = null;
                while ((line = input.readLine()) != null) {
                    if (line.startsWith("#")) {
                        continue;
                    }
                    // A line that is not a plain integer after trimming, including an empty line,
                    // throws NumberFormatException. That exception is not turned into a
                    // RevisionStoreException here.
                    int revision = Integer.parseInt(line.trim());
                    if (revision <= maxRevision) {
                        revisionList.add(revision);
                    }
                    else {
                        // Stopping at the first larger number relies on generateIndexFile having
                        // written the index in ascending order.
                        break;
                    }
                }
            }
            catch (IOException ex) {
                throw new RevisionStoreException("UNABLE_TO_READ_REVISION_INDEX", ex);
            }
            finally {
                try {
                    input.close();
                } catch (IOException ex) {
                }
            }
            revs = revisionList.toNativeArray();
        }
        catch (FileNotFoundException fex) {
            try {
                revs = generateIndexFile(appDir);
            }
            catch (IOException ex) {
                throw new RevisionStoreException("UNABLE_TO_CREATE_REVISION_INDEX", ex);
            }
        }
        catch (UnsupportedEncodingException ueex) {
            // Every Java platform must support UTF-8, so this branch is not reached on a
            // conforming platform.
            throw new RevisionStoreException("UNABLE_TO_READ_REVISION_INDEX", ueex);
        }

        if (revs == null) {
            revs = new int[0];//prevent NPE below
        }
        return revs;
    }

    /**
     * Convenience form that takes the application name and resolves it under dataDir, as the rest
     * of this class does.
     */
    protected int[] generateIndexFile(String applicationName) throws IOException {
        File appDir = new File(dataDir, applicationName);
        return generateIndexFile(appDir);
    }

    /**
     * Rebuilds index.txt from the revision file names and returns the same numbers as ints. The
     * sort uses File's natural path order; because the names are fixed-width, zero-padded
     * eight-digit numbers, path order equals numeric order, so 00000002.xml precedes 00000010.xml.
     * The index is overwritten completely on each call.
     */
    protected int[] generateIndexFile(File appDir) throws IOException {
        File revisionDir = new File(appDir, "revision");
        List fileList = FileUtils.listFilesRecursively(revisionDir, REVISION_FILE_FILTER);
        TIntArrayList revisionList = new TIntArrayList(fileList.size());

        //Make sure the files are in order
        Collections.sort(fileList);
        PrintWriter out = null;
        try{
            // The FileOutputStream below cannot create a missing parent directory, so the revision
            // directory is made first. A new application with no revisions then gets an empty
            // index.
            if (!revisionDir.exists()){
                revisionDir.mkdir();
            }
            out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(revisionDir,INDEX_NAME)), "UTF-8")));

            for (int i = 0; i< fileList.size() ; i++){
                File file = (File) fileList.get(i);
                String name = file.getName();
                if (! name.equals("revision")) {
                    // The first eight characters are the digits. They are written to the index
                    // with their padding, which disappears when parseInt reads them back:
                    // "00000010" becomes 10.
                    name = name.substring(0,8);
                    revisionList.add(Integer.parseInt(name));
                    out.println(name);
                }
            }
        }
        finally{
            if (out != null){
                out.close();
            }
        }
        return revisionList.toNativeArray();
    }

    /**
     * Builds a "revisions" node from the indexed revisions, newest first, holding the application
     * lock for the whole read. Without reload, the index is cut at the requested revision, or at
     * the runtime revision for a negative request with useRevisionState. With reload, the index is
     * read unbounded and the requested revision only decides whether anything is returned. An
     * empty store raises RevisionStoreEmptyException, a request above the newest indexed revision
     * raises REVISION_DOES_NOT_EXIST, and a negative request becomes the newest revision.
     */
    protected synchronized Node load(String application, boolean useRevisionState, int revision, boolean reload)
            throws RevisionStoreException {
        Node rc = null;
        File appDir = new File(dataDir, application);
        int[] revs;
        int maxRevision;

        try {
            lock(appDir);
            maxRevision = revision;
            if (reload) {
                maxRevision = Integer.MAX_VALUE; //prevent maxRevision from getting overwritten
            }
            revs = findRevisionsFromIndex(appDir, useRevisionState, maxRevision);

            int firstRevision = (revs.length > 0)? revs[0] : -1;
            int lastRevision = (revs.length > 0)? revs[revs.length - 1] : -1;


            if (lastRevision < 0) {
                throw new RevisionStoreEmptyException(appDir);
            } else if (revision > lastRevision) {
                throw new RevisionStoreException("REVISION_DOES_NOT_EXIST",
                                                 new Object[]{
                    new Integer(revision),
                    appDir.getAbsolutePath(),
                    new Integer(lastRevision)
                });
            }
            if (revision < 0) {
                revision = lastRevision;
            }
            // In reload mode, nothing is newer than the given revision, so nothing is merged and
            // rc stays null.
            if (reload && (revision == lastRevision)) {
                Execution.context().log().event(2,
                                                "REVISION_STORE_NO_NEW_REVISION_AVAILABLE",
                                                new Integer(revision));
            } else {
                // Sentinels meaning no revision has been merged yet. The firstRevision and
                // lastRevision attributes are set only when a revision was actually added.
                int loadedFirstRevision = Integer.MAX_VALUE;
                int loadedLastRevision = -1;

                String registeredStoreId = null;

                // Read under the map lock but used outside it. If another thread registers an id
                // in between, the containsKey check after the loop keeps that id.
                synchronized (application2StoreIdMap) {
                    registeredStoreId = (String)application2StoreIdMap.get(application);
                }

                rc = new Node("revisions",new LinkedHashMap());
                // Names of directories that newer revisions have already settled through full
                // content, removal or cleanup. Entries for these names in older revisions are
                // dropped.
                HashSet handledDirectories = new HashSet();
                // Only the newest complete runtime revision triggers the reset below.
                boolean foundRuntimeRevision = false;
                StringBuffer buf = new StringBuffer();

                // Walks from newest to oldest, so newer entries shadow older ones for the same
                // directory.
                for (int i = revs.length - 1; i >= 0; i--) {
                    boolean isRuntime = false;
                    boolean addNode = false;
                    boolean foundDirectories = false;
                    // Files that are missing, unreadable or unparsable give null and are skipped,
                    // as are revisions whose status is not "complete".
                    Node n = read(appDir,revs[i]);
                    if (n != null) {
                        String tmp = n.getAttribute("status");
                        if ((tmp != null) && (tmp.equals("complete"))) {
                            tmp = n.getAttribute("mode");
                            if ((tmp != null) && (tmp.equals("runtime"))) {
                                isRuntime = true;
                            }

                            // Example: revision 4 (not runtime) and revision 3 (runtime) both have
                            // a full entry for directory A. Revision 4 adds A to the handled set,
                            // but the set is reset at revision 3, so 3 keeps its own A entry. An
                            // older revision 2 whose only entry is A is then left out, because
                            // revision 3 marked A as handled.
                            if (! foundRuntimeRevision) {
                                if (isRuntime) {
                                    //note that revision "< current runtime" is loaded but excluded
                                    rc.putAttribute("runtime","" + revs[i]);
                                    foundRuntimeRevision = true;
                                    //allow directory entries from "<= current runtime" to be taken into account
                                    handledDirectories = new HashSet();
                                }
                            }

                            // The first store id met, on the newest complete revision that has
                            // one, becomes the registered id when the map had none. Revisions
                            // without the attribute are accepted whatever the registered id is.
                            String storeId = n.getAttribute("storeId");

                            if (registeredStoreId != null) {
                                if (storeId != null && !registeredStoreId.equals(storeId)) {
                                    // A differing id aborts the whole load; the finally block
                                    // still releases the lock.
                                    throw new RevisionStoreIdMismatchException(application, revs[i], registeredStoreId, storeId);
                                }
                            }
                            else {
                                registeredStoreId = storeId;
                            }

                            // Removing through the iterator changes the revision node itself, so
                            // the merged result contains only the entries that survived the
                            // filters.
                            List childNodes = n.getChildren();
                            Iterator it = childNodes.iterator();
                            while (it.hasNext()) {
                                Node entryNode = (Node) it.next();
                                // Each "entry" child is expected to have a "directory" child,
                                // whose text names the directory and whose "service" attribute
                                // names the owning service.
                                if (entryNode.getName().equals("entry")) {
                                    Node node = entryNode.child("directory");
                                    String directoryName = node.getText();
                                    String serviceName = node.getAttribute("service");

                                    foundDirectories = true;
                                    // The branches are tried in order. With cleanup="true", the
                                    // directory is recorded and the entry dropped. For a service
                                    // outside the allowed set, or a directory a newer revision
                                    // already handled, the entry is dropped. Otherwise an entry
                                    // not marked removed="true" is kept, and a removed one stays
                                    // in the node but only records the directory. Boolean.valueOf
                                    // gives false for a missing attribute, so absent cleanup or
                                    // removed attributes count as false.
                                    if (Boolean.valueOf(entryNode.getAttribute("cleanup")).equals(Boolean.TRUE)) {
                                        //need to keep in mind directories that are scheduled for cleanup (from earlier revisions)
                                        handledDirectories.add(directoryName);
                                        it.remove();
                                    } else if (((services != null) && (!services.contains(serviceName))) ||
                                               (handledDirectories.contains(directoryName))) {
                                        //need to filter any directories for services that are not allowed
                                        it.remove();
                                    } else if (Boolean.valueOf(node.getAttribute("removed")).equals(Boolean.FALSE)) {
                                        // A non-full entry keeps the revision in the result but
                                        // does not hide older entries for the same directory, so
                                        // their content stays in the merge.
                                        addNode = true;
                                        if (Boolean.valueOf(node.getAttribute("full")).equals(Boolean.TRUE)) {
                                            handledDirectories.add(directoryName);
                                        }
                                    }
                                    else {//need to keep in mind directories that were removed from earlier revisions
                                        handledDirectories.add(directoryName);
                                    }
                                }
                            }
                            // A revision is merged when at least one of its entries is kept live
                            // or when it has no entry children at all. A revision whose entries
                            // were all dropped or only record removals is left out.
                            if (addNode || ! foundDirectories) {
                                rc.addChild(n);
                                if (buf.length() > 0) {
                                    buf.append(", ");
                                }
                                buf.append(revs[i]);

                                if (revs[i] < loadedFirstRevision) {
                                    loadedFirstRevision = revs[i];
                                }
                                if (revs[i] > loadedLastRevision) {
                                    loadedLastRevision = revs[i];
                                }
                            }
                        }
                    }
                }
                // Only fills a missing entry, so an id registered concurrently by another caller
                // is kept.
                synchronized (application2StoreIdMap) {
                    if (registeredStoreId != null && !application2StoreIdMap.containsKey(application)) {
                        application2StoreIdMap.put(application, registeredStoreId);
                    }
                }
                if (registeredStoreId != null) {
                    rc.putAttribute("storeId", registeredStoreId);
                }
                // These attributes are the smallest and largest merged numbers. They can differ
                // from the index bounds when revisions were skipped.
                if (loadedFirstRevision != Integer.MAX_VALUE) {
                    rc.putAttribute("firstRevision","" + loadedFirstRevision);
                }
                if (loadedLastRevision != -1) {
                    rc.putAttribute("lastRevision", "" + loadedLastRevision);
                }
                // Logs the merged numbers newest first, for example "6, 4, 3".
                Execution.context().log().event(2, "REVISION_STORE_LOAD", buf.toString());
            }
        } finally {
            unlock(appDir);
        }
        return rc;
    }

    /**
     * Returns every revision file, newest first, exactly as stored, with no status, service, store
     * id or index filtering; the node is marked allRevisions="true". Unlike load, which skips
     * unreadable files, a single unreadable or unparsable file aborts the whole call with
     * REVISION_READ_ENTRY_FAILED.
     */
    @Override
    public synchronized Node loadAll(String application)
            throws RevisionStoreException {
        Node rc = null;
        File appDir = new File(dataDir, application);
        File revDir = new File(appDir, "revision");

        try {
            lock(appDir);
            rc = new Node("revisions",new LinkedHashMap());
            rc.putAttribute("allRevisions","true");

            List bundleFiles = new ArrayList();
            Iterator listed = FileUtils.listFilesRecursively(revDir, REVISION_FILE_FILTER).iterator();
            while (listed.hasNext()) {
                File listedFile = (File) listed.next();
                // The filter also accepts the "revision" directory itself, which is not a revision file.
                if (! listedFile.getName().equals("revision")) {
                    bundleFiles.add(listedFile);
                }
            }
            //Make sure the files are in order (newest first)
            Collections.sort(bundleFiles, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    String s1 = ((File) o1).getName();
                    // Drops the four-character ".xml" suffix and parses the rest, so 00000012.xml
                    // gives 12. With at most eight digits, the subtraction below cannot overflow.
                    int num1 = Integer.parseInt(s1.substring(0, s1.length() - 4));

                    String s2 = ((File) o2).getName();
                    int num2 = Integer.parseInt(s2.substring(0, s2.length() - 4));

                    return num2 - num1;
                }
            });


            if (bundleFiles.size() > 0) {
                for (int i = 0;i< bundleFiles.size() ; i++) {
                    File file = (File) bundleFiles.get(i);
                    BufferedReader br = null;
                    try {
                        br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                        Node n = (Node) new NodeBuilder().process(br);
                        rc.addChild(n);



                    } catch (NodeBuilderException ex) {
                        throw new RevisionStoreException("REVISION_READ_ENTRY_FAILED",
                                                         new Object[] { file.getAbsolutePath() }, ex);
                    } catch (IOException ex) {
                        throw new RevisionStoreException("REVISION_READ_ENTRY_FAILED",
                                                         new Object[] { file.getAbsolutePath() }, ex);
                    } finally {
                        if (br != null) {
                            try {
                                br.close();
                            } catch (IOException ex) {
                            }
                        }
                    }
                }

            }
        } finally {
            unlock(appDir);
        }
        return rc;
    }

    /**
     * Logs the outcome. Callers that only need the number use the two-argument form with shouldLog
     * false.
     */
    @Override
    public int readRevisionState(String application) throws RevisionStoreException {
        return readRevisionState(application, true);
    }
    public int readRevisionState(String application, boolean shouldLog) throws RevisionStoreException {
        return readRevisionState(new File(dataDir, application), shouldLog);
    }

    /**
     * Returns the runtimeRevision text of state.xml as an int, or -1 when the file does not exist.
     * I/O and parse failures become REVISION_READ_STATE_FAILED, while text that is not an integer
     * throws NumberFormatException instead. With shouldLog, a missing file logs NO_REVISION_STATE
     * and then REVISION_STATE_READ with -1.
     */
    protected int readRevisionState(File appDir, boolean shouldLog) throws RevisionStoreException {
        int rc = -1;
        BufferedReader br = null;
        Node n = null;
        File file = new File(appDir, STATE_NAME);

        if (file.exists()) {
            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                n = (Node) new NodeBuilder().process(br);
                Node revisionNode = n.child("runtimeRevision");
                String tmp = revisionNode.getText();
                rc = Integer.parseInt(tmp);
            } catch (NodeBuilderException ex) {
                throw new RevisionStoreException("REVISION_READ_STATE_FAILED",
                                                 new Object[]{file.getAbsolutePath()}, ex);
            } catch (IOException ex) {
                throw new RevisionStoreException("REVISION_READ_STATE_FAILED",
                                                 new Object[]{file.getAbsolutePath()}, ex);
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException ex) {
                    }
                }
            }
        } else if (shouldLog) {
            Execution.context().log().event(3, "NO_REVISION_STATE",
                                            new Object[] { file.getAbsolutePath() });
        }
        if (shouldLog) {
            Execution.context().log().event(3, "REVISION_STATE_READ", new Object[]{file.getAbsolutePath(), new Integer(rc)});
        }
        return rc;
    }

    /**
     * Passes useRevisionState false, so state.xml is left untouched and only this revision's
     * per-revision state file is written, with a "Rollback revision state information" comment. No
     * lock is taken.
     */
    @Override
    public void writeRevisionState(String application, int revision, String actor, long time, String comment)
            throws RevisionStoreException {
        File appDir = new File(dataDir,application);
        writeRevisionState(appDir, revision, false, actor, time, comment);
    }

    /**
     * The form store uses. It writes state.xml and then the per-revision backup.
     */
    protected void writeRevisionState(File appDir, int revision, String actor, long time, String comment)
            throws RevisionStoreException {
        writeRevisionState(appDir, revision, true, actor, time, comment);
    }

    /**
     * Does nothing when state.xml already names this revision. Otherwise it builds a "state" node
     * holding a complete runtimeRevision and the caller's comment. With useRevisionState, that
     * node goes to state.xml first and then to the per-revision state file. Without it, only the
     * per-revision file is written. Example: state.xml says 4 and revision 5 is stored, so
     * state.xml becomes 5.
     */
    protected void writeRevisionState(File appDir, int revision, boolean useRevisionState, String actor, long time, String comment)
            throws RevisionStoreException {
        Node n;
        if (readRevisionState(appDir, false) != revision) {
            n = new Node("state",new LinkedHashMap());
            Node revisionNode = createRuntimeRevisionNode(revision, "complete");
            n.addChild(revisionNode);
            Node commentNode = createCommentNode(comment, actor, time);
            n.addChild(commentNode);
            PrintWriter pw = null;
            File file = null;
            if (useRevisionState) {
                file = new File(appDir, STATE_NAME);
            	try {
                    String tmp = n.toString();
                    pw = openPrintWriter(file);
                    pw.print(tmp);
            	} catch (IOException ex) {
                    throw new RevisionStoreException("REVISION_STORE_STATE_FAILED",
                                                     new Object[] {file.getAbsolutePath()}, ex);
            	} finally {
                    if (pw != null) {
                        pw.close();
                    }
            	}
            	// file.getParentFile() is appDir, so the event carries the application directory
            	// name.
            	Execution.context().log().event(2, "REVISION_STATE_STORED",
                                            new Object[] { file.getParentFile().getName(), new Integer(revision) });
            	// Added after state.xml was written, so only the per-revision copy carries this
            	// second comment.
            	commentNode = createCommentNode("Backup revision state for revision " + revision, actor, time);
                n.addChild(commentNode);
            }
            else {
                commentNode = createCommentNode("Rollback revision state information for revision " + revision, actor, time);
                n.addChild(commentNode);
            }
            file = buildStateFile(appDir, revision);
            try {
                String tmp = n.toString();
                pw = openPrintWriter(file);
                pw.print(tmp);
            } catch (IOException ex) {
                throw new RevisionStoreException("REVISION_STORE_STATE_FAILED",
                                                 new Object[] {file.getAbsolutePath()}, ex);
            } finally {
                if (pw != null) {
                    pw.close();
                }
            }
        }
    }

    /**
     * Writes each child of updates as a revision file. A node with status "cleanup" goes to the
     * archive location, its live revision file is deleted, and its bundle is removed after the
     * loop. Every other node gets storeId and is written as the live revision file. With
     * useRevisionState, the first complete runtime node in document order becomes the runtime
     * revision recorded in state.xml, and the index is rebuilt at the end so additions and
     * deletions both show up.
     */
    @Override
    public synchronized void store(String application, boolean useRevisionState, String actor, long time, Node updates, String storeId, String comment)
            throws RevisionStoreException {
        File appDir = new File(dataDir, application);
        File f;
        PrintWriter pw = null;
        int rev;
        int runtimeRevision = -1;
        TIntArrayList cleanupRevisions = new TIntArrayList();

        try {
            lock(appDir);

            String status,mode;
            List revisionNodes = updates.getChildren();
            for (Iterator it = revisionNodes.iterator(); it.hasNext();) {
                Node revisionNode = (Node) it.next();
                String tmp = revisionNode.getAttribute("id");
                // Each node needs a numeric id and a status, and non-cleanup nodes also need a
                // mode. A missing status or mode throws NullPointerException from equals, and a
                // non-numeric id throws NumberFormatException.
                rev = Integer.parseInt(tmp);
                status = revisionNode.getAttribute("status");
                mode = revisionNode.getAttribute("mode");

                if (status.equals("cleanup")) {
                    cleanupRevisions.add(rev);
                    // If writing the archived copy fails, the IOException is thrown before the
                    // live file is touched.
                    f = buildArchivedRevisionFile(appDir, rev);
                    pw = openPrintWriter(f);
                    pw.print(revisionNode.toString());
                    pw.close();
                    f = buildRevisionFile(appDir, rev);
                    // A file that is already gone is not an error; only a failed delete of an
                    // existing file aborts the store.
                    if (f.exists() && !f.delete()) {
                        throw new RevisionStoreException("REVISION_STORE_DELETE_REVISION_FAILED",
                                                         new Object[] {application, f.getAbsolutePath()});
                    }
                }
                else {
                    revisionNode.putAttribute("storeId", storeId);
                    // Only the first qualifying node sets runtimeRevision; later complete runtime
                    // nodes in the same call do not change it.
                    if ((runtimeRevision == -1) && mode.equals("runtime") && status.equals("complete")) {
                        runtimeRevision = rev;
                    }

                    f = buildRevisionFile(appDir, rev);
                    pw = openPrintWriter(f);
                    pw.print(revisionNode.toString());
                    pw.close();

                    // The revision file is written before the state that points at it. This check
                    // repeats for every later non-cleanup node, but writeRevisionState returns at
                    // once when state.xml already names that revision.
                    if (runtimeRevision != -1 && useRevisionState) {
                        //only sets "runtimeRevision" on a runtime
                    	writeRevisionState(appDir, runtimeRevision, actor, time, comment);
                    }
                }
            }

            //cleanup is done after storing actual nodes
           if (cleanupRevisions.size() > 0) {
                // Bundles of cleaned-up revisions are removed only after all nodes were written. A
                // failed delete is logged at level 0 without stopping the loop, and
                // REVISION_STORE_CLEANUP_BUNDLE is logged either way.
                for (int i = 0; i < cleanupRevisions.size(); i++) {
                    rev = cleanupRevisions.get(i);
                    File file = buildBundleBaseFile(appDir, rev);
                    if (file.exists()) {
                        if (!file.delete()) {
                            Execution.context().log().event(0,"REVISION_STORE_CLEANUP_BUNDLE_FAILED",
                                                            file.getAbsolutePath());
                        }
                        Execution.context().log().event(2, "REVISION_STORE_CLEANUP_BUNDLE",
                                                        file.getAbsolutePath());
                    } else {
                        Execution.context().log().event(1, "REVISION_STORE_BUNDLE_DOES_NOT_EXIST", file.getAbsolutePath());
                    }
                }
            }
           // Reached only when every node was processed without an exception. An earlier failure
           // leaves the index as it was, even if some files were already written or deleted.
           generateIndexFile(appDir);
        } catch (IOException ex) {
            throw new RevisionStoreException("REVISION_STORE_FAILED", new Object[] { application }, ex);
        } finally {
            // Only matters when an exception struck between opening and closing a writer inside
            // the loop. Closing an already closed PrintWriter has no effect.
            if (pw != null) {
                pw.close();
            }
            unlock(appDir);
        }
    }

    /**
     * Returns the cached id, or else the storeId the merge registers when load reads all revisions
     * without revision state, or else a new UUID from the execution context; the result is cached.
     * An empty store is treated like a store without an id. The map's monitor is held throughout,
     * and load's own synchronized blocks on the same map re-enter it on this thread.
     */
    protected String getStoreId(String application) throws RevisionStoreException {
        String storeId = null;
        synchronized (application2StoreIdMap) {
             storeId = (String) application2StoreIdMap.get(application);
             if (storeId == null) {
                 try {
                     Node temp = load(application, false, -1);
                     storeId = temp.getAttribute("storeId");
                 } catch (RevisionStoreEmptyException ex) {
                 }
             }
             if (storeId == null) {
                 storeId = Execution.context().uuids().getUUID().toString();
                 application2StoreIdMap.put(application,storeId);
             }
             application2StoreIdMap.put(application, storeId);
         }
        return storeId;
    }

    /**
     * Stamps node with the application's store id, creating one through getStoreId when none is
     * known yet.
     */
    protected void addStoreId(String application, Node node) throws RevisionStoreException {
         String storeId = getStoreId(application);
         node.putAttribute("storeId", storeId);
    }

    @Override
    public String toString() {
        return super.toString() + "(" + dataDir.getAbsolutePath() + ")";
    }

    /**
     * The lock file is lock.tmp inside the application directory, owned by the current thread.
     * Every caller in this class pairs it with unlock in a finally block.
     */
    protected void lock(File appDir) throws RevisionStoreException {
        try {
            Instance.getInstance().lock(new File(appDir,LOCK_NAME), Thread.currentThread(), "Locking access to revision store");
        } catch (IOException ex) {
            throw new RevisionStoreException("REVISION_LOCK_IOEXCEPTION", new Object[] { appDir.getAbsolutePath() }, ex);
        }
    }

    /**
     * An IOException here becomes REVISION_UNLOCK_IOEXCEPTION. Because it is thrown from the
     * callers' finally blocks, it replaces any exception already in flight.
     */
    protected void unlock(File appDir) throws RevisionStoreException {
        try {
            Instance.getInstance().release(new File(appDir,LOCK_NAME), Thread.currentThread());
        } catch (IOException ex) {
            throw new RevisionStoreException("REVISION_UNLOCK_IOEXCEPTION",
                                             new Object[] { appDir.getAbsolutePath() }, ex);
        }
    }

    /**
     * Parses one revision file and returns null when the file does not exist or cannot be read or
     * parsed; the last two cases are logged at level 0, not thrown. As a result, load skips such
     * revisions, isRuntimeRevision and isSynchronizable answer false, and setSynchFlag and
     * addSynchStatus raise RevisionNotAvailableException.
     */
    protected Node read(File appDir, int revision) throws RevisionStoreException {
        Node rc = null;
        BufferedReader br = null;
        File f = buildRevisionFile(appDir, revision);
        if (f.exists()) {
            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
                rc = (Node) new NodeBuilder().process(br);
            } catch (NodeBuilderException ex) {
                Execution.context().log().event(0,"REVISION_PARSE_FAILED",
                                                new Object[] {
                    f.getAbsolutePath(), ex
                });
                rc = null;
            } catch (IOException ex) {
                Execution.context().log().event(0,"REVISION_READ_FAILED",
                                                new Object[] {
                    f.getAbsolutePath(), ex
                });
                rc = null;
            }
            finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }
        return rc;
    }

    /**
     * Opens the bundle output for the service and revision under baseDir, rewrapping a
     * RevisionException as RevisionStoreException.
     */
    @Override
    public OutputStream getLocalBundleOutputStream(String application,
                                                   String serviceName, int revision) throws RevisionStoreException {
        OutputStream os = null;
        try {
            os = getLocalBundleOutputStream(baseDir, application, serviceName, revision);
        } catch (RevisionException ex) {
            throw new RevisionStoreException(ex);
        }
        return os;
    }

    /**
     * Input-side counterpart of getLocalBundleOutputStream, with the same rewrapping.
     */
    @Override
    public InputStream getLocalBundleInputStream(String application,
                                                  String serviceName, int revision) throws RevisionException {
        InputStream is = null;
        try {
            is = getLocalBundleInputStream(baseDir, application, serviceName, revision);
        } catch (RevisionException ex) {
            throw new RevisionStoreException(ex);
        }
        return is;
    }

    /**
     * True only for an existing, readable regular file. If Zip recognizes it as a zip archive,
     * Zip.test must also return at least one entry. An empty or unreadable archive is logged at
     * level 1 and reported as absent, while a file that is not a zip archive passes on the first
     * test alone.
     */
    @Override
    public boolean containsBundle(String application,
                                  String serviceName, int revision) throws RevisionStoreException {
        boolean rc = false;
        try {
            File tmp = buildBundleFile(baseDir, application, serviceName, revision);
            rc = tmp.exists() && (! tmp.isDirectory()) && (tmp.canRead());
            if (rc) {
                try {
                    if (Zip.isZipFile(tmp)) {
                        Collection c = Zip.test(tmp);
                        if ((c == null) || (c.size() == 0)) {
                            Execution.context().log().event(1, "REVISION_BUNDLE_EMPTY",
                                                            new Object[] { tmp.getAbsolutePath() });
                            rc = false;
                        }
                    }
                } catch (IOException ex) {
                    Execution.context().log().event(1, "REVISION_BUNDLE_INVALID",
                                                    new Object[] { tmp.getAbsolutePath() });
                    rc = false;
                }
            }
        } catch (RevisionException ex) {
            throw new RevisionStoreException(ex);
        }
        return rc;
    }

    /**
     * Resolves path against the data directory and creates its parent directories. mkdirs' result
     * is ignored because it is also false for an existing directory; the check afterwards decides
     * whether an IOException naming the file is thrown.
     */
    @Override
    public File getDataFile(String path) throws IOException {
        File rc = new File(dataDir, path);
        File parent = rc.getParentFile();
        parent.mkdirs();
        if ((parent.exists()) && (parent.isDirectory())) {
            return rc;
        }
        throw new IOException("Unable to build parent directories for " + rc.getAbsolutePath());

    }

    /**
     * Rebases each wrapper on baseDir and writes it only when its target file does not exist yet.
     * The returned list holds the relative paths actually written, in input order. The first
     * failure stops the loop with REVISION_UPLOAD_BUNDLE_FAILED naming the wrapper being
     * processed, and files written before it remain on disk.
     */
    @Override
    public List uploadBundles(List files) throws RevisionStoreException {
        ArrayList rc = new ArrayList();
        FileTransferWrapper ftw = null;
        try {
            for (int i = 0; i < files.size(); i++) {
                ftw = (FileTransferWrapper) files.get(i);
                ftw.setBaseDir(baseDir);
                File f = ftw.getAbsoluteFile();
                if (! f.exists()) {
                    writeToDisk(baseDir, ftw);
                    rc.add(ftw.getRelativePath());
                } else {
                    Execution.context().log().event(3,"REVISION_BUNDLE_EXISTS",
                                                    new Object[] {
                                                        ftw.getRelativePath(),
                                                        f.getAbsolutePath()
                    });
                }
            }
        } catch (TransportException ex) {
            throw new RevisionStoreException("REVISION_UPLOAD_BUNDLE_FAILED",
                                             new Object[] {
                                                 ftw.getRelativePath(),
                                                 ftw.getAbsolutePath()
                                             });
        } catch (IOException ex) {
            throw new RevisionStoreException("REVISION_UPLOAD_BUNDLE_FAILED",
                                             new Object[] {
                                                 ftw.getRelativePath(),
                                                 ftw.getAbsolutePath()
                                             });
        }
        return rc;
    }

    /**
     * Like the one-argument form, except that an existing file is rewritten when its MD5 differs
     * from the digest supplied for its service. The service is found by substring match: the first
     * key, in the map's iteration order, that occurs anywhere in the relative path decides, and no
     * further key is tried. An existing file whose path matches no key, or whose key maps to null,
     * is kept.
     */
    @Override
    public List uploadBundles(List files,HashMap service2md5Map) throws RevisionStoreException {
     ArrayList rc = new ArrayList();
     FileTransferWrapper ftw = null;
     boolean bundleExists = false;
     int checkMD5flag=0;
     boolean debugLogEnabled = false;
     Log log = Execution.context().log();
     // Debug messages are written only when the log severity is exactly 4.
     if (log.severity() == 4) {
         debugLogEnabled = true;
     }

     if (debugLogEnabled) {
         log.event(4,"Starting md5 check on runtime at "+new Date().toString());
     }

     try {
         for (int i = 0; i < files.size(); i++) {
                 ftw = (FileTransferWrapper) files.get(i);
                 ftw.setBaseDir(baseDir);
                 File f = ftw.getAbsoluteFile();

                 // Reset for every file, so a digest mismatch on one file does not carry over to
                 // the next.
                 bundleExists = f.exists();
                 if (bundleExists) {
                     if (debugLogEnabled) {
                         log.event(4,"Starting md5 check for runtime file :   "+f.getPath());
                     }
                     String relativePath = ftw.getRelativePath();
                     for (Iterator it = service2md5Map.keySet().iterator(); it.hasNext();) {
                       String serviceName = (String) it.next();
                       if (relativePath.contains(serviceName)) {
                         //Digest for file received from the scheduler
                         byte[] digest = ((byte[]) service2md5Map.get(serviceName));
                         if (digest != null) {
                             // checkMD5 returns 1 on a match and -1 otherwise, including when the
                             // file cannot be read.
                             checkMD5flag = checkMD5(digest,f.getAbsolutePath());
                             if (checkMD5flag < 0) {
                                 bundleExists=false;
                                 if (debugLogEnabled) {
                                   log.event(4,
                                             "Runtime File Bundle "+f.getPath()+" is corrupt and will be overwritten by the scheduler ");
                                 }
                             }
                         }
                         break;
                     }

                }
            }
            if (!bundleExists) {
                writeToDisk(baseDir, ftw);
                rc.add(ftw.getRelativePath());
            } else {
                Execution.context().log().event(3, "REVISION_BUNDLE_EXISTS",
                                                new Object[] {
                    ftw.getRelativePath(), f.getAbsolutePath()
                });
            }
        }
    } catch (TransportException ex) {
        throw new RevisionStoreException("REVISION_UPLOAD_BUNDLE_FAILED",
                                         new Object[] { ftw.getRelativePath(), ftw.getAbsolutePath() });
    } catch (IOException ex) {
        throw new RevisionStoreException("REVISION_UPLOAD_BUNDLE_FAILED",
                                         new Object[] { ftw.getRelativePath(), ftw.getAbsolutePath() });
    }
    catch (Exception ex){
      // Any other exception, for example a ClassCastException from the list or map contents,
      // becomes REVISION_MD5_BUNDLE_FAILED.
      throw new RevisionStoreException("REVISION_MD5_BUNDLE_FAILED",
                                       new Object[] { ftw.getRelativePath(), ftw.getAbsolutePath() });

    }

     if (debugLogEnabled) {
         log.event(4,"Ending md5 check on runtime at "+new Date().toString());
     }

    return rc;
  }

  /**
   * Reads the revision's revisionManager bundle as UTF-8 XML and groups its files by service. Each
   * "service" element whose name is wanted (null serviceNames means all) adds one
   * RevisionedTransferFile per "relativePath" child, built from that child's path and revision
   * attribute. Several elements with the same service name add to the same list, and a wanted
   * service without relativePath children still gets an empty list.
   */
  @Override
  public HashMap getBundles(String application, int revision,
    HashSet serviceNames) throws RevisionException {
    HashMap rc = new HashMap();
    InputStream is = null;
    Node revisionBundleNode = null;
    try {
        is = getLocalBundleInputStream(baseDir,application,
                "revisionManager", revision);
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        revisionBundleNode = (Node) new NodeBuilder().process(br);
    } catch (IOException ex) {
      throw new RevisionException("REVISION_BUNDLE_DOWNLOAD_FAILED_WITH_CAUSE", ex);
    } catch (NodeBuilderException ex) {
      throw new RevisionException("REVISION_BUNDLE_DOWNLOAD_FAILED_WITH_CAUSE", ex);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException closeEx) {
        }
      }
    }
    List services = revisionBundleNode.children("service");
    for (int i = 0; i < services.size(); i++) {
      Node serviceNode = (Node) services.get(i);
      String serviceName = serviceNode.getAttribute("name");

      if ((serviceNames == null) || serviceNames.contains(serviceName)) {
        ArrayList serviceFiles = (ArrayList) rc.get(serviceName);
        if (serviceFiles == null) {
          serviceFiles = new ArrayList();
          rc.put(serviceName, serviceFiles);
        }
        List paths = serviceNode.children("relativePath");
        for (int k = 0; k < paths.size(); k++) {
          Node pathNode = (Node) paths.get(k);
          // A missing or non-numeric revision attribute throws NumberFormatException.
          int pathRevision = Integer.parseInt(
                  pathNode.getAttribute("revision"));
          String path = pathNode.getText();
          FileTransferWrapper ftw = new RevisionedTransferFile(
                  buildBundleFile(baseDir, path), path, pathRevision);
          serviceFiles.add(ftw);
        }
      }
    }
    return rc;
  }

    /**
     * Makes state.xml point at runtimeRevision by copying that revision's backup state file over
     * it; nothing is written when the state already matches. A missing backup raises
     * RevisionStateDoesNotExistException. The copy keeps both comments the backup got from
     * writeRevisionState.
     */
    @Override
    public void assureRevisionState(String application, int runtimeRevision) throws RevisionStoreException {

        File appDir = new File(dataDir, application);

        try {
            lock(appDir);
            int currentRevision = readRevisionState(application, false);
            if (currentRevision != runtimeRevision) {
            	File file = buildStateFile(appDir, runtimeRevision);
            	if (!file.exists()) {
            	    throw new RevisionStateDoesNotExistException(application, runtimeRevision);
            	}
            	File state = new File(appDir,STATE_NAME);
            	FileUtils.copyFile(file, state);
                Execution.context().log().event(2, "REVISION_STATE_STORED",
                                            new Object[] {application, new Integer(runtimeRevision) });
            }
        } catch (IOException ex) {
            throw new RevisionStoreException(ex);
        } finally {
            unlock(appDir);
        }
    }

    /**
     * True only when the revision file can be read and has status "complete" and mode "runtime"; a
     * missing file gives false. A node without a status attribute, or a complete one without mode,
     * throws NullPointerException. No lock is taken.
     */
    @Override
    public boolean isRuntimeRevision(String application, int runtimeRevision) throws RevisionStoreException {
        boolean rc = false;
        File appDir = new File(dataDir, application);
        String status;
        String mode;
        Node revisionNode = read(appDir, runtimeRevision);
        if (revisionNode != null) {
            status = revisionNode.getAttribute("status");
            mode = revisionNode.getAttribute("mode");
            rc = (status.equals("complete") && mode.equals("runtime"));
        }

        return rc;
    }

    /**
     * Same test as isRuntimeRevision plus synchronizable="true", the attribute setSynchFlag
     * writes. A missing synchronizable attribute counts as false.
     */
    @Override
    public boolean isSynchronizable(String application, int runtimeRevision) throws RevisionStoreException {
        boolean rc = false;
        File appDir = new File(dataDir, application);
        String status;
        String mode;
        String synch;
        Node revisionNode = read(appDir, runtimeRevision);
        if (revisionNode != null) {
            status = revisionNode.getAttribute("status");
            mode = revisionNode.getAttribute("mode");
            synch = revisionNode.getAttribute("synchronizable");
            rc = (status.equals("complete") && mode.equals("runtime") && ((synch != null && synch.equals("true"))));
        }

        return rc;
    }

    /**
     * Always overwrites state.xml with revision's per-revision state file plus the caller's
     * comment, whereas assureRevisionState copies only when the state differs. A missing or
     * unparsable state file raises REVISION_RESTORE_STATE_FAILED before state.xml is touched. The
     * event is logged after unlocking; by then file points at state.xml, so its parent name is the
     * application directory.
     */
    @Override
    public void restoreRevisionState(String application, int revision,
                                     String actor, long time, String comment) throws RevisionStoreException {
        File appDir = new File(dataDir, application);
        File file = buildStateFile(appDir, revision);
        Node revisionStateNode = null;
        BufferedReader br = null;
        try{
            lock(appDir);

            try{
                br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                revisionStateNode = (Node) new NodeBuilder().process(br);
            } catch (IOException ex) {
                throw new RevisionStoreException("REVISION_RESTORE_STATE_FAILED", ex);
            } catch (NodeBuilderException ex) {
                throw new RevisionStoreException("REVISION_RESTORE_STATE_FAILED", ex);
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException closeEx) {
                    }
                }
            }

            Node commentNode = createCommentNode(comment, actor, time);
            revisionStateNode.addChild(commentNode);
            PrintWriter pw = null;
            file = new File(appDir, STATE_NAME);
            try {
                pw = openPrintWriter(file);
                pw.print(revisionStateNode.toString());
            } catch (IOException ex) {
                throw new RevisionStoreException("REVISION_RESTORE_STATE_FAILED",
                                           new Object[] {file.getAbsolutePath()}, ex);
            } finally {
                if (pw != null) {
                    pw.close();
                }
            }
        } finally {
            unlock(appDir);
        }
        Execution.context().log().event(2, "REVISION_STATE_RESTORED",
                                    new Object[] { file.getParentFile().getName(), new Integer(revision) });
    }

    /**
     * Rewrites a runtime revision's file with synchronizable set to "true" or "false". Only mode
     * is checked, not status. An unreadable revision raises RevisionNotAvailableException and a
     * non-runtime mode raises RevisionNotRuntimeException, both wrapped in RevisionStoreException.
     */
    @Override
    public void setSynchFlag(String application, int revision, boolean flag, String actor, long time, String comment)
        throws RevisionStoreException {
        File appDir = new File(dataDir, application);
        PrintWriter pw = null;
        try {
            lock(appDir);

            Node revisionNode = read(appDir, revision);
            if (revisionNode == null) {
                throw new RevisionStoreException(new RevisionNotAvailableException(application, revision));
            }
            String mode = revisionNode.getAttribute("mode");
            if (! mode.equals("runtime")) {
                throw new RevisionStoreException(new RevisionNotRuntimeException(application, revision));
            }
            revisionNode.putAttribute("synchronizable", "" + flag);
            File f = buildRevisionFile(appDir, revision);
            pw = openPrintWriter(f);
            pw.print(revisionNode.toString());
            pw.close();
        } catch (IOException ex) {
            throw new RevisionStoreException("REVISION_ACCESS_ERROR",
                                      new Object[] { application, new Integer(revision), ex});
        } finally {
            unlock(appDir);
        }
    }

    /**
     * Appends synchNode to a runtime revision and rewrites its file, with the same checks as
     * setSynchFlag. Each call adds another child, so repeated calls accumulate entries.
     */
    @Override
    public void addSynchStatus(String application, int revision, Node synchNode) throws RevisionStoreException {
        File appDir = new File(dataDir, application);
        PrintWriter pw = null;
        try {
            lock(appDir);

            Node revisionNode = read(appDir, revision);
            if (revisionNode == null) {
                throw new RevisionStoreException(new RevisionNotAvailableException(application, revision));
            }
            String mode = revisionNode.getAttribute("mode");
            if (! mode.equals("runtime")) {
                throw new RevisionStoreException(new RevisionNotRuntimeException(application, revision));
            }

            revisionNode.addChild(synchNode);
            File f = buildRevisionFile(appDir, revision);
            pw = openPrintWriter(f);
            pw.print(revisionNode.toString());
            pw.close();
        } catch (IOException ex) {
            throw new RevisionStoreException("REVISION_ACCESS_ERROR",
                                      new Object[] { application, new Integer(revision), ex});
        } finally {
            unlock(appDir);
        }
    }

    /**
     * Keeps the bundles referenced by the newest keep revisionManager.dat files and deletes every
     * other .dat file under the application's bundles directory. It then prunes that directory,
     * cleans the archive directory against a cutoff 28 days back, and rebuilds the index. The
     * returned list starts with a summary message, followed by the absolute path of each bundle
     * selected for deletion, including ones whose delete failed. With keep of zero or less,
     * nothing is retained.
     */
    @Override
    public ArrayList cleanup(String application, int keep, String actor, long time, String comment)
            throws RevisionStoreException {

        ArrayList rc = new ArrayList();
        File appDir = new File(dataDir, application);
        File bundlesDir = new File(appDir,"bundles");
        File archiveDir = new File(appDir,"archive");
        Log log = Execution.context().log();

        try{
            lock(appDir);
            // Every directory passes so the recursive listing can reach each revisionManager.dat;
            // among files, only that exact name passes.
            List revisionBundles = FileUtils.listFilesRecursively(bundlesDir, new FileFilter() {
                private final static String cmpName = "revisionManager.dat";
                @Override
                public boolean accept(File file) {
                    if (file.isFile()) {
                        return file.getName().equals(cmpName);
                    } else
                        return true;
                }
            });

            //Make sure the files are in order (newest first)
            Collections.sort(revisionBundles, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    // Orders by the parent directory name read as an int, so directory 12 sorts
                    // before 3, where string order would put 3 first. A non-numeric directory name
                    // throws NumberFormatException, which surfaces as REVISION_CLEANUP_ERROR.
                    String s1 = ((File) o1).getParentFile().getName();
                    int num1 = Integer.parseInt(s1);

                    String s2 = ((File) o2).getParentFile().getName();
                    int num2 = Integer.parseInt(s2);

                    return num2 - num1;
                }
            });

            HashSet requiredBundles = new HashSet();
            String msg=null;
            if (revisionBundles.size() > 0){
                // Example: with keep 2 and revisionManager.dat files in directories 3, 7 and 12,
                // the files in 12 and 7 are read. The numbers in the message come from each file's
                // id attribute, not from the directory name.
                for (int i = 0;i< keep && i < revisionBundles.size(); i++){
                    File file = (File) revisionBundles.get(i);
                     BufferedReader br = null;
                        try{
                            br = new BufferedReader(new InputStreamReader(
                              new FileInputStream(file), "UTF-8"));
                            Node n = (Node) new NodeBuilder().process(br);
                            int bundleRevision = Integer.parseInt(n.getAttribute("id"));

                            // msg is set from the first file and extended for the rest; a failed
                            // read throws before msg is used.
                            if (i != 0){
                               msg+= ", "+bundleRevision;
                            }
                            else {
                                msg= ""+bundleRevision;
                            }
                            List serviceNodes = n.children("service");
                            for (int k = 0; k < serviceNodes.size(); k++) {

                                Node serviceNode = (Node) serviceNodes.get(k);
                                List relativePathNodes = serviceNode.children("relativePath");
                                for (int m = 0; m < relativePathNodes.size(); m++) {

                                    Node relativePathNode = (Node) relativePathNodes.get(m);
                                    String relativePath = relativePathNode.getText();
                                    // Stored as absolute paths resolved against baseDir, so they
                                    // can be compared with the absolute paths of the listed .dat
                                    // files below. A revisionManager.dat itself survives only if
                                    // some retained revision lists its own path.
                                    requiredBundles.add(new File(baseDir, relativePath).getAbsolutePath());
                                }
                            }
                        }  catch (NodeBuilderException ex) {
                            throw new RevisionStoreException("REVISION_STORE_CLEANUP_FAILED",
                                                             new Object[]{file.getAbsolutePath()}, ex);
                        } catch (IOException ex) {
                            throw new RevisionStoreException("REVISION_STORE_CLEANUP_FAILED",
                                                             new Object[]{file.getAbsolutePath()}, ex);
                        } finally {
                            if (br != null) {
                                try {
                                    br.close();
                                } catch (IOException ex) {
                                }
                            }
                        }
                }
            }
            if (msg != null){
                log.event(2, "REVISION_STORE_RETAINED_REVISIONS",msg);
                msg = "Bundles for the following runtime revisions have been retained: " + msg;
            }
            else{// do not return null object
                msg = "No bundles have been found.";
            }
            rc.add(msg);


            // Finds .dat files in bundlesDir or its direct subdirectories. A directory is entered
            // only when it is named "bundles" or sits directly inside one.
            List bundleFiles = FileUtils.listFilesRecursively(bundlesDir, new FileFilter(){
                @Override
                public boolean accept(File file) {
                    boolean rc=false;
                    if (file.isFile()) {
                        rc = file.getName().endsWith(".dat");
                        return rc;
                    }
                    else{
                        rc = file.getName().equals("bundles") || file.getParentFile().getName().equals("bundles");
                    }
                    return rc;
                }
            });


           if (bundleFiles != null){
               for (int i = 0; i < bundleFiles.size(); i++) {
                   File bundle = (File) bundleFiles.get(i);
                   // Every .dat file not named by a retained revision is deleted. A failed delete
                   // is logged at level 1, and the path is still added to the result.
                   if (! requiredBundles.contains(bundle.getAbsolutePath())) {
                       log.event(3,"REVISION_CLEANUP_BUNDLE",bundle.getAbsolutePath());
                       if (bundle.exists() && !bundle.delete()) {
                           log.event(1,"REVISION_CLEANUP_BUNDLE_FAILED",bundle.getAbsolutePath());
                       }
                       rc.add(bundle.getAbsolutePath());
                   }
               }
           }
           FileUtils.pruneDirectory(bundlesDir);

           long cutoff = System.currentTimeMillis() -  ARCHIVE_RETENTION_TIME;
           log.event(3,"REVISION_CLENAUP_ARCHIVE",archiveDir.getAbsolutePath(),new Date(cutoff));
           FileUtils.cleanup(archiveDir,cutoff);

           
           generateIndexFile(appDir);


        } catch (RevisionStoreException ex){
            // Already specific, so it is rethrown unchanged; only other exceptions get the
            // REVISION_CLEANUP_ERROR wrapper.
            throw ex;
        }
        catch (Exception ex){
            throw new RevisionStoreException("REVISION_CLEANUP_ERROR", new Object[]{application}, ex);
        }
        finally {
            unlock(appDir);
        }
        return rc;
    }

    /**
     * Checks only the in-memory map. An application without a registered id accepts any storeId,
     * while a registered id must match exactly, so a null storeId fails against it.
     */
    @Override
    public void validateStoreId(String application, String storeId) throws RevisionStoreException{
        String registeredStoreId;
        synchronized (application2StoreIdMap) {
            registeredStoreId = (String)application2StoreIdMap.get(application);
        }
        if (registeredStoreId != null && !registeredStoreId.equals(storeId)) {
            throw new RevisionStoreIdMismatchException(application, registeredStoreId, storeId);
        }
    }

    /**
     * Writes the incoming file with the wrapper's restart-capable write and returns a TransferFile
     * describing where it landed. Unlike uploadBundles, this method does not reset the wrapper's
     * base directory.
     */
    @Override
    public FileTransferWrapper sendFile(FileTransferWrapper fw)
            throws RevisionStoreException {
        FileTransferWrapper rc = null;
        try {
            fw.writeToDiskWithRestart();
            rc = new TransferFile(fw.getAbsoluteFile(), fw.getRelativePath());
        } catch (TransportException ex) {
            throw new RevisionStoreException(ex);
        } catch (IOException ex) {
            throw new RevisionStoreException(ex);
        }
        return rc;
    }

    /**
     * Writes all files first and builds the result only after every write succeeded. On a failure
     * nothing is returned and files written earlier stay on disk; the returned TransferFiles
     * follow the input order.
     */
    @Override
    public List sendFiles(List files) throws RevisionStoreException {
        try {
            for (int i = 0; i < files.size(); i++) {
                FileTransferWrapper ftw = (FileTransferWrapper) files.get(i);
                ftw.writeToDisk();
            }
        } catch (TransportException ex) {
            throw new RevisionStoreException(ex);
        } catch (IOException ex) {
            throw new RevisionStoreException(ex);
        }
        List rc = new ArrayList();
        for (int i = 0; i < files.size(); i++) {
            FileTransferWrapper ftw = (FileTransferWrapper) files.get(i);
            rc.add(new TransferFile(ftw.getAbsoluteFile(), ftw.getRelativePath()));
        }
        return rc;
    }

    /**
     * Computes an MD5 digest per service from its listed bundle files. Each digest is stored under
     * the service name, so a service with several files ends up with its last file's digest: for
     * "a" mapped to [f1, f2], the map holds md5(f2). Any failure ends the whole loop, is logged
     * only at debug severity, and the partial map is returned.
     */
    @Override
    public HashMap fetchMD5Files(HashMap service2bundleMap) {
    HashMap md5filesMap = new HashMap();
    boolean debugLogEnabled = false;
    byte[] md5digest = null;
    Set<Map.Entry> s2bmapEntries = service2bundleMap.entrySet();
    Iterator it = s2bmapEntries.iterator();
    FileInputStream fs = null;
    File schFilename = null;

    Log log = Execution.context().log();
    if (log.severity() == 4) {
        debugLogEnabled = true;
    }
    if (debugLogEnabled) {
        log.event(4,"Starting md5 generation at "+new Date().toString());
    }

    try {
        while(it.hasNext()) {
                Map.Entry obj = (Map.Entry )it.next();
                String serviceName = (String) obj.getKey();
                ArrayList filesList = (ArrayList) obj.getValue();
                for (int i = 0; i < filesList.size(); i++) {
                  FileTransferWrapper ftw = (FileTransferWrapper) filesList.get(i);
                  schFilename = ftw.getAbsoluteFile();
                  // createMD5Checksum closes this stream. The finally block closes the last one
                  // again, which has no effect on a closed FileInputStream.
                  fs = new FileInputStream(schFilename);
                  md5digest = createMD5Checksum(fs);
                  if (md5digest != null) {
                    md5filesMap.put(serviceName, md5digest);
                  }
                  if (debugLogEnabled) {
                    BigInteger schedulerDigest = new BigInteger(1,md5digest);
                    log.event(4,"Generated md5 = "+schedulerDigest.toString(16)+" for service name = "+serviceName+" file path "+schFilename);
                  }
                }
        }
    } catch (IOException ex) {
        if (debugLogEnabled) {
            log.event(4,"Failed to generate md5 for file : "+schFilename+"with exception "+ex);
        }
    } catch (Exception e) {
        if (debugLogEnabled) {
          log.event(4,"Failed to generate md5 for file : "+schFilename+"with exception "+e);
        }
    } finally {
        try{
          if(null != fs){
              fs.close();
              fs = null;
          }
        }catch(IOException ex){
            if (debugLogEnabled) {
              log.event(4,"Failed to close file stream while creating the md5");
            }
        }
    }
    if (debugLogEnabled) {
        log.event(4,"Completed md5 generation at "+new Date().toString());
    }
    return md5filesMap;
  }


 /**
  * Reads the stream to its end in 100 KB chunks and returns the 16-byte MD5 digest, or null when
  * the stream is null or reading fails. Whenever the stream is non-null it is closed, so callers
  * hand over ownership of it.
  */
 private byte[] createMD5Checksum(InputStream  fis) {

    MessageDigest md;
    byte[] resultDigest = null;
    boolean debugLogEnabled = false;

    if (fis != null) {
      Log log = Execution.context().log();
      if (log.severity() == 4) {
          debugLogEnabled = true;
      }

      // Using the InputStream, we will find the md5 digest
      try {
        md = MessageDigest.getInstance("MD5");

        // Read 100KB at a time
        byte[] buffer = new byte[100*1024];

        int dataRead = 0;

        // read() returns -1 after its reads last chunk of data in the stream
        while ((dataRead=fis.read(buffer)) >= 0) {
          // Only the dataRead bytes just read are hashed, so a short last chunk does not pick up
          // stale bytes left in the buffer.
          md.update(buffer,0,dataRead);
        }
        resultDigest = md.digest();
      } catch (IOException ex) {
          if (debugLogEnabled) {
            log.event(4,"Failed to create md5 checksum by reading the zip/data file using a InputStream with exception "+ex);
          }
      } catch (Exception ex) {
      } finally {
        try{
          if (fis != null) fis.close();
        } catch(IOException ex){
        }
      }
    }
    return resultDigest;
  }


  /**
   * Returns 1 when the file at filepath exists and its MD5 equals schedulerDigest, otherwise -1.
   * Both digests are compared as hexadecimal strings of unsigned BigIntegers, which drop leading
   * zero bytes on both sides alike, so equal 16-byte digests give equal strings.
   */
  private int checkMD5(byte[] schedulerDigest, String filepath) {
    int rc = -1;
    boolean debugLogEnabled = false;
    Log log = Execution.context().log();
    if (log.severity() == 4) {
        debugLogEnabled = true;
    }

    //check if runtime bundle file exists
    File runtimeFileBundle = new File(filepath);
    if (runtimeFileBundle != null && runtimeFileBundle.exists()) {
      try {
        // The stream is handed to createMD5Checksum, which closes it.
        FileInputStream fis = new FileInputStream(new File(filepath));
        // MD5 for zip/data file in runtime
        byte[] runtimeDigest = createMD5Checksum(fis);
        // Compare MD5 buffers are equal or not
        if(runtimeDigest != null){
       	  BigInteger schDigestInt = new BigInteger(1,schedulerDigest);
       	  BigInteger runDigestInt = new BigInteger(1,runtimeDigest);
        
          String origMD5 = schDigestInt.toString(16);
          String newMD5 = runDigestInt.toString(16);
        
          if(origMD5.equals(newMD5)){
          rc = 1;
          if (debugLogEnabled) {
            log.event(4,"Scheduler file MD5 "+origMD5);
            log.event(4,"Runtime file MD5 "+newMD5);
            log.event(4,"MD5 for "+filepath+" is correct");
          }
        }
       }
    } catch (Exception e) {
      if (debugLogEnabled) {
        log.event(4," Error occurred while checking MD5 for "+filepath);
      }
    rc = -1;
    }
    }
    return rc;
  }


  public static void main(String[] args) throws Exception{

  }
}
