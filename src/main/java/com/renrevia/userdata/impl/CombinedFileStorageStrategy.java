/*
 * Stores user data objects keyed by UUID in shared combined text files, where a few low bits taken
 * from each UUID choose the file, and builds version-control status, revert, conflict detection
 * and three-way merge on top of those files. The inner CombinedFile parses and writes the format:
 * a ">>>START:" line carrying an id, followed by that object's serialized text. It holds the
 * entries in memory as id-to-text strings and rewrites the whole file on every save. Load, save
 * and remove map an object path to its combined file, edit the entry and save it, while
 * UserDataIterator walks a list of combined files lazily. Repository copies and deleted-object
 * lists sit in static maps shared by all instances until clearVcCache or resetDeletedCache
 * replaces them, and reverting a concept or cluster also updates its synsets and the clusters or
 * concepts linked to it.
 */
package com.renrevia.userdata.impl;

import com.renrevia.dictionary.ontology.userdata.ClusterData;
import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.dictionary.ontology.userdata.RepositoryConceptData;
import com.renrevia.dictionary.ontology.userdata.SynsetData;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.userdata.StorageStrategy;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.UserDataStore;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.find.FindExpression;
import com.renrevia.userdata.vc.VCConflict;
import com.renrevia.userdata.vc.VersionControl;
import com.renrevia.workbench.language.ontology.OntologyKit;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;

import org.apache.tools.ant.DirectoryScanner;

/**
 * Instances differ only in their bit count and their bound data store; getInstance makes a
 * store-bound copy with the same bit count.
 */
public class CombinedFileStorageStrategy extends AbstractStorageStrategy {

    /**
     * Static, so shared by every instance and data store: maps a combined file path to the
     * CombinedFile parsed from its repository copy. Entries stay until clearVcCache replaces the
     * map, so repository changes made after the first fetch are not seen before then.
     */
    private static Map sVcCacheMap = new HashMap();

    /**
     * Static cache from a search path to the list built by loadAllDeleted; findDeleted fills it
     * and only resetDeletedCache empties it.
     */
    private static Map sDeletedCacheMap = new HashMap();

    /**
     * Error key thrown together with the rejected bit count when it exceeds MAX_BITS.
     */
    private static final String TOO_MANY_BITS = "TOO_MANY_BITS";

    private static final int MAX_BITS = 32;

    /**
     * Number of low UUID bits that choose the combined file; kept so getInstance can build copies
     * with the same setting.
     */
    private int _bits;

    /**
     * Mask with the low _bits bits set; with 8 bits it is 255, so combined file names run from "0"
     * to "255".
     */
    private int _maxFiles;

    static {
        new String("$Id: CombinedFileStorageStrategy.java 42649 2012-06-18 16:26:55Z dev.user@vcs.example $");
    }

    /**
     * Creates an instance that is not bound to a data store; getInstance produces the store-bound
     * copy.
     */
    public CombinedFileStorageStrategy(int bits) throws UserDataException {
        this(bits, null);
    }

    CombinedFileStorageStrategy(int bits, UserDataStore store) throws UserDataException {
        super(store);
        // Counts above MAX_BITS are rejected before the mask is computed.
        if (bits > MAX_BITS)
            throw new UserDataException(TOO_MANY_BITS, new Integer(bits));
        _bits = bits;
        // The cast applies to the power before the subtraction; with bits = 4 this is 16 - 1 = 15,
        // binary 1111, giving at most 16 combined files per directory.
        _maxFiles = (int) Math.pow(2, (double) bits) - 1;
    }

    public static void clearVcCache() {
        // Drops every cached repository copy, so the next vcGetRepositoryVersion fetches from
        // version control again.
        sVcCacheMap = new HashMap();
    }

    /**
     * @see com.renrevia.userdata.StorageStrategy#independentStorage()
     */
    public boolean independentStorage() {
        return false;
    }

    /**
     * load(Base directory, path)
     * 
     */
    public UserDataObject load(File baseDir, String path) throws UserDataException {
        // getFiles turns the UUID at the end of path into its combined file name, so normally one
        // file is tried; the first file that holds the id wins.
        String[] files = getFiles(baseDir, path);
        String top = new File(path).getName();
        for (int i = 0; i < files.length; i++) {
            CombinedFile cf = new CombinedFile(baseDir, files[i]);
            // The last path segment is the key inside the combined file, while the full path picks
            // the prototype that parses the entry.
            UserDataObject o = cf.get(path, top);
            if (o != null)
                return o;
        }
        return null;
    }

    public void load(File baseDir, UserDataObject o) throws UserDataException {
    }

    /**
     * loadAll(Base directory, path)
     * 
     */
    public Iterator loadAll(File baseDir, String path) throws UserDataException {
        String[] files = getFiles(baseDir, path);
        // Ids are matched lazily against the last path segment: "*" or "**" accepts every id, and
        // anything else is applied as a regular expression.
        return new UserDataIterator(baseDir, new File(path).getName(), null, files);
    }

    /**
     * @see com.renrevia.userdata.StorageStrategy#loadAllDeleted(java.io.File,java.lang.String)
     */
    public List loadAllDeleted(File baseDir, String path) throws UserDataException {
        List dList = new ArrayList();
        // Only files that version control reports as modified under path are examined, and each is
        // compared with its repository copy.
        List fileList = _dataStore.getVersionControl().statusAllModified(path);
        Iterator i = fileList.iterator();
        while (i.hasNext()) {
            File f = (File) i.next();
            String newPath = getPathFromFile(path, f.getAbsolutePath());

            dList.addAll(getAllDeleted(baseDir, newPath));
        }
        return dList;
    }

    public List getAllDeleted(File baseDir, String path) throws UserDataException {
        List foundList = new ArrayList();
        Set localKeys = new HashSet();
        // Here path is the combined file's own path. An id counts as deleted when the repository
        // copy has it but the local file does not, and the object is rebuilt from the repository
        // text.
        String data = _dataStore.getVersionControl().getFile(path);
        CombinedFile cf = new CombinedFile(new StringReader(data));
        // A missing local file gives an empty id set, because init returns early, so every
        // repository entry then counts as deleted.
        CombinedFile cf2 = new CombinedFile(baseDir, path);
        localKeys = (Set) cf2.getIDs();
        Iterator i = cf.getIDs().iterator();
        while (i.hasNext()) {
            String top = (String) i.next();
            if (!localKeys.contains(top)) {
                UserDataObject o = cf.get(path, top);
                if (o != null) {
                    foundList.add(o);
                }
            }
        }
        return foundList;
    }

    public void remove(File baseDir, String path) throws UserDataException {
        // The top segment may be a UUID, "*" or "**", or a pattern. Every matching id in each
        // scanned file is dropped and the file saved, and a file left empty is deleted and removed
        // from version control by save.
        String[] files = getFiles(baseDir, path);
        String top = new File(path).getName();
        for (int i = 0; i < files.length; i++) {
            CombinedFile cf = new CombinedFile(baseDir, files[i]);
            cf.remove(top);
            cf.save();
        }
    }

    /**
     * Save a file to disk
     * 
     * @param baseDir
     *            base directory
     * @param path
     *            path
     * @param o
     *            file to save
     * @see com.renrevia.userdata.StorageStrategy#save(java.io.File,
     *      java.lang.String, com.renrevia.userdata.UserDataObject)
     */
    public void save(File baseDir, String path, UserDataObject o) throws UserDataException {
        save(baseDir, path, o, false);
    }

    /**
     * Save a file to disk
     * 
     * @param baseDir
     *            base directory
     * @param path
     *            path
     * @param o
     *            file to save
     * @param ignoreWrkFileCheck
     *            ingnore wrk file check
     * @see com.renrevia.userdata.StorageStrategy#save(java.io.File,
     *      java.lang.String, com.renrevia.userdata.UserDataObject, boolean)
     */
    public void save(File baseDir, String path, UserDataObject o, boolean ignoreWrkFileCheck)
            throws UserDataException {
        if (o == null) {
            return;
        }
        // From here path names the combined file: with 8 bits and a UUID starting 12,
        // CONCEPT/<uuid> becomes CONCEPT/18. The last segment must parse as a UUID, or
        // UUID.fromString throws.
        path = getCombinedPath(path);
        // The whole combined file is read, this object's entry is replaced or added under its
        // UUID, and every entry is written back, so other objects sharing the file are kept.
        CombinedFile cf = new CombinedFile(baseDir, path);
        cf.add((UUIDUserDataObject) o);
        cf.save();
        // check if this is a conflict, if so then update wrk file.
        if (!ignoreWrkFileCheck) {
            // path is already the combined path here; getTruePath leaves it unchanged because its
            // last segment is no longer a UUID.
            replaceWrkFile(baseDir, o, path);
        }
    }

    /**
     * @see com.renrevia.userdata.StorageStrategy#find(com.renrevia.userdata.UserDataStore,
     *      java.io.File, java.lang.String, com.renrevia.userdata.find.FindExpression)
     */
    public Iterator find(UserDataStore store, File basedir, String path, FindExpression expr)
            throws UserDataException {
        // The fast finder returns the store paths of matching objects; when there are none, the
        // generic search in the superclass is used instead.
        List paths = store.getFastFinder().find(path, expr);

        if (paths == null || paths.size() == 0) {
            return super.find(store, basedir, path, expr);
        }
        Set files = new THashSet();
        Set uuids = new THashSet();
        for (int i = 0; i < paths.size(); i++) {
            String p = (String) paths.get(i);
            // Each hit such as CONCEPT/<uuid> is split at the last slash: the UUID joins the
            // allowed set and its combined file, for example CONCEPT/18, is queued for scanning.
            // The sets collapse hits that share a file.
            int filePos = p.lastIndexOf('/') + 1;
            String dir = p.substring(0, filePos);
            String uuid = p.substring(filePos);
            uuids.add(uuid);
            files.add(dir + getCombinedFile(uuid));
        }
        // The iterator gets no name pattern, so it returns only ids in the allowed set.
        return new UserDataIterator(basedir, null, uuids, (String[]) files.toArray(new String[files
                .size()]));
    }

    public static void resetDeletedCache() {
        sDeletedCacheMap = new HashMap();
    }

    public List findDeleted(File basedir, String path, FindExpression expr) throws UserDataException {
        // Results are cached per path until resetDeletedCache. The expression is applied to the
        // cached list on each call, so different expressions on the same path reuse the same
        // deleted objects.
        List cachedList = (List) sDeletedCacheMap.get(path);
        if (cachedList == null) {
            cachedList = loadAllDeleted(basedir, path);
            sDeletedCacheMap.put(path, cachedList);
        }
        Iterator di = null;
        if (cachedList != null) {
            di = new FilterIterator(cachedList.iterator(), expr);
        }
        List foundList = new ArrayList();
        if (di != null) {
            while (di.hasNext()) {
                foundList.add(di.next());
            }
        }
        return foundList;
    }

    public StorageStrategy getInstance(UserDataStore dataStore) throws UserDataException {
        return new CombinedFileStorageStrategy(_bits, dataStore);
    }

    /**
     * Maps an object path to its combined file path when the last segment is a UUID, for example
     * SYNSET/<uuid> to SYNSET/18 with 8 bits and a UUID starting 12. Other paths, including
     * combined paths and patterns, come back unchanged, which is why version-control calls can
     * pass any path through it.
     */
    public String getTruePath(String path) {
        int pos = path.lastIndexOf('/');
        String top = path.substring(pos + 1);
        if (isUUID(top)) {
            return path.substring(0, pos + 1) + getCombinedFile(top);
        }
        return path;
    }

    /**
     * Checks the 8-4-4-4-12 layout only: 36 characters, dashes at indexes 8, 13, 18 and 23, and
     * hex digits of either case everywhere else.
     */
    private boolean isUUID(String str) {
        if (str.length() != 36) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (i == 8 || i == 13 || i == 18 || i == 23) {
                if (c != '-') {
                    return false;
                }
            } else if ((c < 'a' || c > 'f') && (c < 'A' || c > 'F') && (c < '0' || c > '9')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the last segment when it has UUID form, and null otherwise.
     */
    private String getUuid(String path) {
        int pos = path.lastIndexOf('/');
        String top = path.substring(pos + 1);
        if (isUUID(top)) {
            return top;
        }
        return null;
    }

    /**
     * Swaps a trailing UUID for id, so SYNSET/<a> with <b> gives SYNSET/<b>; returns null when the
     * path does not end in a UUID.
     */
    private String replaceUuid(String path, String id) {
        int pos = path.lastIndexOf('/');
        String top = path.substring(pos + 1);
        if (isUUID(top)) {
            return path.substring(0, pos + 1) + id;
        }
        return null;
    }

    /**
     * Unlike replaceUuid, this replaces the last segment whatever it holds; with no slash, the
     * result is id alone.
     */
    private String replaceTop(String path, String id) {
        int pos = path.lastIndexOf('/');
        return path.substring(0, pos + 1) + id;

    }

    /**
     * Always converts the last segment, so it must parse as a UUID; a path without a slash is
     * converted as a whole.
     */
    private String getCombinedPath(String path) {
        int pos = path.lastIndexOf('/');
        path = path.substring(0, pos + 1) + getCombinedFile(path.substring(pos + 1));
        return path;
    }

    private String getConceptDataPath(String path) {
        int pos = path.lastIndexOf('/');
        // Keeps the slash and the last segment but replaces the directory, so CONCEPT/<uuid>
        // becomes REPOSITORYCONCEPT/<uuid>. That path selects the prototype that parses repository
        // copies of concepts. path must contain a slash, because substring(-1) throws.
        path = "REPOSITORYCONCEPT" + path.substring(pos);
        return path;
    }

    public void vcCommit(File basedir, String path, String message) throws UserDataException {
        // Version control only knows combined files, so the object path is translated before
        // delegating.
        super.vcCommit(basedir, getTruePath(path), message);

    }

    public void vcUpdate(File basedir, String path) throws UserDataException {
        super.vcUpdate(basedir, getTruePath(path));
    }

    /**
     * Counts how many of the given ids, each placed as the last segment of path, still report an
     * unresolved conflict. Revert callers revert the combined file only when this is zero, since
     * that file also holds the other ids. path must end in a UUID, or replaceUuid returns null.
     */
    private int getConflictCount(File basedir, Collection IDs, String path)
            throws UserDataException {
        int count = 0;
        Iterator i = IDs.iterator();
        while (i.hasNext()) {
            String id = (String) i.next();
            String newPath = replaceUuid(path, id);
            if (vcGetConflict(basedir, newPath) != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * @param basedir
     * @param path
     * @param o
     * @throws UserDataException
     */
    private void replaceWrkFile(File basedir, UserDataObject o, String path)
            throws UserDataException {
        // Acts only while version control reports a conflict work file for the combined file. The
        // object's entry there is replaced, so the work file carries the content just saved.
        File local = _dataStore.getVersionControl().getConflictWrkFile(getTruePath(path));
        if (local == null) {
            return;
        }
        // The work file is opened through its own parent and name, so this CombinedFile's _path is
        // just the file name.
        CombinedFile cf = new CombinedFile(local.getParentFile(), local.getName());
        cf.remove(((UUIDUserDataObject) o).getUuid());
        cf.add((UUIDUserDataObject) o);
        cf.save();
    }

    private void removeFromWrkFile(File basedir, UserDataObject o, String path)
            throws UserDataException {
        // Same guard as replaceWrkFile, but the entry is only removed from the work file.
        File local = _dataStore.getVersionControl().getConflictWrkFile(getTruePath(path));
        if (local == null) {
            return;
        }
        CombinedFile cf = new CombinedFile(local.getParentFile(), local.getName());
        cf.remove(((UUIDUserDataObject) o).getUuid());
        cf.save();
    }

    private void addToWrkFile(File basedir, UserDataObject o, String path)
            throws UserDataException {
        // Same guard as replaceWrkFile, but the entry is only added, replacing any entry with the
        // same UUID.
        File local = _dataStore.getVersionControl().getConflictWrkFile(getTruePath(path));
        if (local == null) {
            return;
        }
        CombinedFile cf = new CombinedFile(local.getParentFile(), local.getName());
        cf.add((UUIDUserDataObject) o);
        cf.save();
    }

    /**
     * @param basedir
     * @param o
     * @throws UserDataException
     */
    private void removeSynsets(File basedir, UserDataObject o) throws UserDataException {
        // Removes every synset of the local concept from the store, and also from the conflict
        // work file when that synset's combined file is in conflict. Any failure, including a
        // ClassCastException when o is not a ConceptData, is wrapped in UserDataException.
        try {
            Iterator synsets = ((ConceptData) o).getSynsets();
            if (synsets != null) {
                while (synsets.hasNext()) {
                    SynsetData synset = (SynsetData) synsets.next();
                    String path = "SYNSET/" + synset.getUuid();
                    synset.remove();

                    if (existConflictFiles(path)) {
                        removeFromWrkFile(basedir, synset, path);
                    }
                }
            }
        } catch (Exception e) {
            throw new UserDataException(e);
        }
    }

    /**
     * @param basedir
     * @param o
     * @throws UserDataException
     */
    private void addSynsets(File basedir, UserDataObject o) throws UserDataException {
        // Saves every synset of the repository concept, and mirrors each into the conflict work
        // file when one exists, so the work file matches what was stored.
        try {
            Iterator synsets = ((RepositoryConceptData) o).getSynsets();
            if (synsets != null) {
                while (synsets.hasNext()) {
                    SynsetData synset = (SynsetData) synsets.next();
                    String path = "SYNSET/" + synset.getUuid();
                    synset.save();
                    if (existConflictFiles(path)) {
                        addToWrkFile(basedir, synset, path);
                    }
                }
            }
        } catch (Exception e) {
            throw new UserDataException(e);
        }
    }

    /**
     * @param basedir
     * @param r
     * @param o
     */
    private void revertSynsets(File basedir, UserDataObject r, UserDataObject o)
            throws UserDataException {
        try {
            if (o != null) {
                // Local synsets are removed before the repository ones are saved, so a synset
                // present in both ends up with the repository content.
                removeSynsets(basedir, o);
            }
            addSynsets(basedir, r);
            // With no local version there are no shared synsets whose conflict state needs
            // clearing.
            if (o == null) {
                return;
            }

            String pathType = "SYNSET/";
            Set rIDs = ((RepositoryConceptData) r).getSynsetIds();
            Set oIDs = ((ConceptData) o).getSynsetIds();
            Iterator i = rIDs.iterator();
            while (i.hasNext()) {
                String id = (String) i.next();
                String path = pathType + id;

                // Only synsets present in both versions whose combined file is in conflict need a
                // revert decision.
                if (oIDs.contains(id) && existConflictFiles(path)) {
                    String combinedPath = getCombinedPath(pathType + id);
                    // The combined file is read before the version-control revert and saved after
                    // it, so the file keeps the content written by addSynsets rather than what the
                    // revert leaves on disk. The revert runs only when no id in the file still
                    // conflicts.
                    CombinedFile cf = new CombinedFile(basedir, combinedPath);
                    int count = getConflictCount(basedir, cf.getIDs(), path);

                    if (count == 0) {
                        vcRevert(basedir, getTruePath(path));
                        cf.save();
                    }
                }
            }
        } catch (Exception e) {
            throw new UserDataException(e);
        }
    }

    /**
     * @param basedir
     * @throws UserDataException
     */
    private void revertClusters(File basedir, UserDataObject r, UserDataObject o)
            throws UserDataException {
        // Makes cluster membership match the repository concept r: repository clusters that the
        // local version lacks gain the concept's name, and local clusters absent from the
        // repository lose it. With no local version (o null) only the adding pass runs, over every
        // repository cluster.
        ConceptData local = null;
        if (o != null) {
            local = (ConceptData) o;
        }

        RepositoryConceptData latest = (RepositoryConceptData) r;
        Set localClusterIDs = null;
        if (local != null) {
            localClusterIDs = local.getClusterIds();
        }
        Set repositoryClusterIDs = latest.getClusterIds();
        Iterator i = repositoryClusterIDs.iterator();
        while (i.hasNext()) {
            String clusterId = (String) i.next();

            if (localClusterIDs != null && localClusterIDs.contains(clusterId)) {
                continue;
            }

            // Clusters are loaded by id under CLUSTER/, and skipped when no longer stored.
            ClusterData cluster = (ClusterData) load(basedir, "CLUSTER/" + clusterId);
            if (cluster != null) {
                cluster.addConcept(latest.getName());
                cluster.save();
            }
        }
        if (o == null) {
            return;
        }
        // Reached only with o non-null, so localClusterIDs is set here.
        i = localClusterIDs.iterator();
        while (i.hasNext()) {
            String clusterId = (String) i.next();
            if (!repositoryClusterIDs.contains(clusterId)) {
                ClusterData cluster = (ClusterData) load(basedir, "CLUSTER/" + clusterId);
                if (cluster != null) {
                    cluster.removeConcept(latest.getName());
                    cluster.save();
                }
            }
        }
    }

    /**
     * @param basedir
     * @throws UserDataException
     */
    private void revertConcepts(File basedir, UserDataObject r, UserDataObject o)
            throws UserDataException {
        // Mirror of revertClusters for a cluster: concepts named in the repository cluster but not
        // locally get the cluster added, and local-only concepts have it removed. Concepts are
        // found by name through OntologyKit and skipped when not found.
        ClusterData local = null;
        if (o != null) {
            local = (ClusterData) o;
        }

        ClusterData latest = (ClusterData) r;
        Set localConcepts = null;
        if (local != null) {
            localConcepts = local.getConcepts();
        }
        Set repositoryConcepts = latest.getConcepts();
        Iterator i = repositoryConcepts.iterator();
        while (i.hasNext()) {
            String conceptName = (String) i.next();

            if (localConcepts != null && localConcepts.contains(conceptName)) {
                continue;
            }

            ConceptData concept = OntologyKit.getConceptByName(conceptName);
            if (concept != null) {
                concept.addCluster(latest);
                concept.save();
            }
        }
        if (o == null) {
            return;
        }
        // Reached only with o non-null, so localConcepts is set here.
        i = localConcepts.iterator();
        while (i.hasNext()) {
            String conceptName = (String) i.next();

            if (!repositoryConcepts.contains(conceptName)) {
                ConceptData concept = OntologyKit.getConceptByName(conceptName);
                if (concept != null) {
                    concept.removeCluster(latest);
                    concept.save();
                }
            }
        }
    }

    public void vcRevert(File basedir, UserDataObject o, String path) throws UserDataException {
        // s is read before anything is saved, so the relation repair below compares the pre-revert
        // local state with r.
        UserDataObject r = vcGetRepositoryVersion(basedir, o, path);
        UserDataObject s = load(basedir, path);
        // Without conflict files, an ordinary store save of the repository version is enough.
        if (!existConflictFiles(path)) {
            _dataStore.save(r);
        } else {
            // In conflict, the combined file is edited directly: o's entry is swapped for r both
            // here and in the work file. The whole file is reverted in version control only once
            // no id in it still conflicts, and cf is saved after that revert, so its edited
            // content is what stays on disk.
            String combinedPath = getCombinedPath(path);
            CombinedFile cf = new CombinedFile(basedir, combinedPath);
            cf.remove(((UUIDUserDataObject) o).getUuid());
            cf.add((UUIDUserDataObject) r);
            // add replace in wrk file
            replaceWrkFile(basedir, r, path);
            int count = getConflictCount(basedir, cf.getIDs(), path);
            if (count == 0) {
                vcRevert(basedir, getTruePath(path));
            }

            cf.save();
        }


        // Reverting a concept also restores its synsets and cluster membership, and reverting a
        // cluster restores the concepts that point to it.
        if (o instanceof ConceptData) {
            revertSynsets(basedir, r, s);
            revertClusters(basedir, r, s);
        }
        if (o instanceof ClusterData) {
            revertConcepts(basedir, r, s);
        }

    }

    public void vcTag(File basedir, String path, String tag, String message)
            throws UserDataException {
        // Tags the combined file, since version control only knows combined files.
        super.vcTag(basedir, getTruePath(path), tag, message);
    }

    public int vcStatus(File basedir, String path) throws UserDataException {
        return super.vcStatus(basedir, getTruePath(path));
    }

    public List vcGetLog(File basedir, String path) throws UserDataException {

        try {
            return super.vcGetLog(basedir, getTruePath(path));
        } catch (UserDataException ex) {
            // A version-control message containing "File not found" is read as an empty log, and
            // any other failure propagates.
            if (ex.getMessage().indexOf("svn: File not found") >= 0) {
                return new ArrayList();
            } else {
                throw ex;
            }
        }
    }

    /**
     * Returns the first conflict found: on the object's own combined file first, then, for a local
     * concept paired with a repository concept, on each synset id that both versions share.
     * Synsets present on only one side are not checked.
     */
    private VCConflict vcGetConflict(File basedir, UserDataObject o, UserDataObject r, String path)
            throws UserDataException {
        VCConflict conflict = vcGetConflict(basedir, path);
        if (conflict != null) {
            return conflict;
        }
        if (o instanceof ConceptData && r instanceof RepositoryConceptData) {
            ConceptData concept = (ConceptData) o;
            RepositoryConceptData repositoryConcept = (RepositoryConceptData) r;
            Set synsetIds = concept.getSynsetIds();
            Set repositorySynsetIds = repositoryConcept.getSynsetIds();
            Iterator i = synsetIds.iterator();
            while (i.hasNext()) {
                String id = (String) i.next();
                if (repositorySynsetIds.contains(id)) {
                    String synsetPath = "SYNSET/" + id;
                    conflict = vcGetConflict(basedir, synsetPath);
                    if (conflict != null) {
                        return conflict;
                    }
                }
            }
        }
        return null;
    }

    /**
     * @see com.renrevia.userdata.StorageStrategy#vcGetConflict(java.io.File,
     *      com.renrevia.userdata.UserDataObject, java.lang.String)
     */
    public VCConflict vcGetConflict(File basedir, UserDataObject o, String path)
            throws UserDataException {
        // The repository version comes from the static cache, so repeated checks do not refetch
        // it.
        DomainDataObject r = (DomainDataObject) vcGetRepositoryVersion(basedir, o, path);
        return vcGetConflict(basedir, o, r, path);
    }

    private boolean existConflictFiles(String path) throws UserDataException {
        // True when version control reports a conflict work file for the object's combined file.
        File local = _dataStore.getVersionControl().getConflictWrkFile(getTruePath(path));
        return (local != null);
    }

    /**
     * Retrieve a conflict.
     * 
     * @param basedir
     *            the base directory for searching relative paths.
     * @param path
     *            the path to the conflict
     * @return the conflict, or null if there is no conflict
     * @throws UserDataException
     *             if we were unable open or read to or from the files in the
     *             file system. This encapsulates exceptions like
     *             FileNotFoundException and IOException
     */
    public VCConflict vcGetConflict(File basedir, String path) throws UserDataException {

        // The conflict files belong to the combined file, while id picks this object's entry
        // inside each of them.
        String p = getTruePath(path);

        // The absolute working path of the combined file is what the returned conflict is built
        // with.
        String wkFile = basedir.getAbsolutePath() + '/' + p;

        VersionControl vc = _dataStore.getVersionControl();
        String id = getUuid(path);

        File local = vc.getConflictWrkFile(p);
        File latest = vc.getConflictNewFile(p);
        File base = vc.getConflictOldFile(p);

        // With none of the three conflict files present, the combined file is not in conflict.
        if (local == null && latest == null && base == null) {
            return null;
        }

        UserDataObject localObj = get(local, path, id);
        UserDataObject latestObj;
        // The repository-side copy of a concept is parsed with the REPOSITORYCONCEPT prototype,
        // matching vcGetRepositoryVersion. The choice follows localObj's type, so a missing local
        // entry falls back to path's own prototype.
        if (localObj instanceof ConceptData) {
            String newPath = getConceptDataPath(path);
            latestObj = get(latest, newPath, id);
        } else {
            latestObj = get(latest, path, id);
        }
        UserDataObject baseObj = get(base, path, id);

        // If anything is missing we can't auto resolve the conflicts
        boolean success = true;
        if (localObj == null || latestObj == null || baseObj == null) {
            success = false;
        } else {
            // The merged object is only a test: when all three versions exist and the merger
            // returns non-null, the conflict counts as resolvable and null is returned. Nothing is
            // written here.
            UserDataObject mergedObj = localObj.getMerger().merge(_dataStore, localObj, latestObj,
                    baseObj);
            if (mergedObj == null)
                success = false;
        }

        // if it didnt work return the vc exception
        if (!success) {
            return new VCConflict(wkFile, _dataStore, localObj, latestObj, baseObj);
        }
        return null;

    }

    private UserDataObject get(File f, String path, String id) throws UserDataException {
        // A missing conflict file gives null rather than an error, and the caller then treats that
        // version as missing.
        if (f == null) {
            return null;
        }
        CombinedFile cf = new CombinedFile(f.getParentFile(), f.getName());
        return cf.get(path, id);
    }

    /**
     * @see com.renrevia.userdata.StorageStrategy#vcStatus(java.io.File,
     *      com.renrevia.userdata.UserDataObject, java.lang.String)
     */
    public int vcStatus(File basedir, UserDataObject o, String path) throws UserDataException {
        // Starts at 7, which remains when both versions exist, there is no conflict and they are
        // equivalent. Other results: 3 when there is no repository version or version control
        // reports the file not found, 2 when a repository version exists but nothing is stored
        // locally, 1 on a file conflict or when the domain data service flags the object, and 0
        // when the versions differ.
        int status = 7;
        try {
            // r comes from the static repository cache and s from disk, so the status describes
            // the stored object rather than o's in-memory state. o only chooses the rules and
            // supplies the type and UUID for the service check.
            DomainDataObject r = (DomainDataObject) vcGetRepositoryVersion(basedir, o, path);
            DomainDataObject s = (DomainDataObject) load(basedir, path);
            if (r == null) {
                status = 3;
            } else if (s == null) {
                status = 2;
            } else {
                // there is a repository version
                VCConflict conflict = null;
                // Concepts use the synset-aware conflict check and equivalentToDeep; other objects
                // check only their own combined file and use equivalentTo.
                if (o instanceof ConceptData) {
                    conflict = vcGetConflict(basedir, s, r, path);
                } else {
                    conflict = vcGetConflict(basedir, path);
                }
                if (conflict != null
                        || Execution.context().ontologyDomainDataService().isConflict(
                                ((DomainDataObject) o).getType(), ((DomainDataObject) o).getUuid())) {
                    status = 1;
                } else {
                    // get the repository version and compare it with the
                    // current version
                    // if they are equivlent then its unchanged else its
                    // modified
                    if (o instanceof ConceptData) {
                        if (!s.equivalentToDeep(r)) {
                            status = 0;
                        }
                    } else {
                        if (!s.equivalentTo(r)) {
                            status = 0;
                        }
                    }
                }
            }
        } catch (UserDataException ex) {
            // Same "File not found" reading as in vcGetLog: no repository copy means status 3.
            if (ex.getMessage().indexOf("svn: File not found") >= 0) {
                status = 3;
            } else {
                throw ex;
            }
        }
        return status;
    }

    /**
     * Opens each entry in a combined file: the rest of the marker line is the entry's id, and
     * everything up to the next marker is its serialized text.
     */
    private static final String START = ">>>START:";

    /**
     * Retrieve the repository version for the given path.
     * 
     * @param basedir
     *            the base directory relative to which all searches are done
     * @param o
     *            the current user data object
     * @param path
     *            the path to the vc version of the file.
     * @return the requested repository version.
     * @throws UserDataException
     *             encapsulates FileNotFound and IOExceptions when reading or
     *             writing to the file system.
     */
    public UserDataObject vcGetRepositoryVersion(File basedir, UserDataObject o, String path)
            throws UserDataException {
        String combinedFilePath = getCombinedPath(path);
        // The first request for a combined file fetches its repository text through version
        // control; later requests, from any instance, reuse the parsed copy.
        CombinedFile cf = (CombinedFile) sVcCacheMap.get(combinedFilePath);
        if (cf == null) {
            String data = _dataStore.getVersionControl().getFile(combinedFilePath);
            cf = new CombinedFile(new StringReader(data));
            sVcCacheMap.put(combinedFilePath, cf);
        }
        String id = getUuid(path);
        String protoTypePath = path;
        // For a ConceptData, the repository entry is parsed with the REPOSITORYCONCEPT prototype,
        // and later code casts that result to RepositoryConceptData.
        if (o != null && o instanceof ConceptData) {
            protoTypePath = getConceptDataPath(path);
        }
        return cf.get(protoTypePath, id);
    }

    public UserDataObject vcGetRepositoryVersion(File basedir, String path)
            throws UserDataException {
        // Without an object, path's own prototype is used, even for concepts.
        return vcGetRepositoryVersion(basedir, null, path);
    }

    /**
     * Three-way merges whole combined files read from the three readers and writes the result to
     * out. Each id from any version is merged with the local object's merger, and when the merger
     * fails the local version is written. Returns the conflicts, or null when there are none.
     */
    public Set merge(String path, Object vcId, Reader local, Reader latest, Reader base, Writer out)
            throws UserDataException {
        CombinedFile localFile = new CombinedFile(local);
        CombinedFile latestFile = new CombinedFile(latest);
        CombinedFile baseFile = new CombinedFile(base);
        CombinedFile mergedFile = new CombinedFile();
        Collection ids = new THashSet();

        // Collect the keys from the 3 files
        ids.addAll(localFile.getIDs());
        ids.addAll(latestFile.getIDs());
        ids.addAll(baseFile.getIDs());

        // create the set to store the conflicts
        Set conflicts = null;

        // Populate the set with the changes
        for (Iterator i = ids.iterator(); i.hasNext();) {
            boolean success = true;
            String id = (String) i.next();

            UserDataObject localObj = localFile.get(path, id);
            UserDataObject latestObj;
            if (localObj instanceof ConceptData) {
                String newPath = getConceptDataPath(path);
                latestObj = latestFile.get(newPath, id);
            } else {
                latestObj = latestFile.get(path, id);
            }
            UserDataObject baseObj = baseFile.get(path, id);

            // If anything is missing we can't auto resolve the conflicts
            if (localObj == null || latestObj == null || baseObj == null) {
                // No entry is added for this id, so an id missing from any version, such as one
                // added or deleted on one side, is left out of the merged file.
                success = false;
            } else {
                UserDataObject mergedObj = localObj.getMerger().merge(_dataStore, localObj,
                        latestObj, baseObj);

                if (mergedObj == null) {
                    success = false;
                    // if it failed use the local version
                    mergedFile.add((UUIDUserDataObject) localObj);
                } else {
                    // It didn't fail use the merged version
                    mergedFile.add((UUIDUserDataObject) mergedObj);
                }

            }

            // if it didnt work add a vc exception
            if (!success) {
                // The set is created only at the first conflict, so callers get null, not an empty
                // set, when everything merged.
                if (conflicts == null) {
                    conflicts = new THashSet();
                }
                conflicts.add(new VCConflict(vcId, _dataStore, localObj, latestObj, baseObj));
            }
        }

        // save the merged file to the Writer
        mergedFile.save(out);

        // out is written but neither flushed nor closed here; the caller owns it.
        return conflicts;
    }

    /**
     * Merges combined synset files and returns the names of the concepts whose synsets could not
     * be merged, as an empty set when there are none. Unlike merge, it builds no VCConflict
     * objects.
     */
    public Set mergeSynset(String path, Reader local, Reader latest, Reader base, Writer out)
            throws UserDataException {
        CombinedFile localFile = new CombinedFile(local);
        CombinedFile latestFile = new CombinedFile(latest);
        CombinedFile baseFile = new CombinedFile(base);
        CombinedFile mergedFile = new CombinedFile();
        Collection ids = new THashSet();

        // Collect the keys from the 3 files
        ids.addAll(localFile.getIDs());
        ids.addAll(latestFile.getIDs());
        ids.addAll(baseFile.getIDs());

        // create the set to store the conflict synset concept names
        Set cNames = new THashSet();
        // synsets present in all three versions are merged; synsets with
        // no base version were added and are kept
        for (Iterator i = ids.iterator(); i.hasNext();) {
            String id = (String) i.next();

            UserDataObject localObj = localFile.get(path, id);
            UserDataObject latestObj = latestFile.get(path, id);
            UserDataObject baseObj = baseFile.get(path, id);
            // a synset added locally or in the repository has no base version
            if (baseObj == null) {
                // When both sides added the same id, the local version wins.
                if (localObj != null) {
                    mergedFile.add((UUIDUserDataObject) localObj);
                } else if (latestObj != null) {
                    mergedFile.add((UUIDUserDataObject) latestObj);
                }
                continue;
            }
            // Ids that have a base version but are missing locally or in the repository fail this
            // test and are left out of the merged file, so a deletion on either side carries
            // through.
            if (localObj != null && latestObj != null && baseObj != null) {
                if (localObj == null && latestObj != null) {
                    mergedFile.add((UUIDUserDataObject) latestObj);
                    continue;
                } else if (localObj != null && latestObj == null) {
                    continue;
                }

                UserDataObject mergedObj = localObj.getMerger().merge(_dataStore, localObj,
                        latestObj, baseObj);

                if (mergedObj == null) {
                    // if it failed use the local version
                    mergedFile.add((UUIDUserDataObject) localObj);

                    // remember the concept owning the conflicting synset
                    cNames.add(((SynsetData) localObj).getConcept());
                    continue;
                } else {
                    mergedFile.add((UUIDUserDataObject) mergedObj);
                }
            }
        }

        // save the merged file to the Writer
        mergedFile.save(out);

        return cNames;
    }

    /**
     * Three-way merge that also classifies each id for the update view. A synset path goes to
     * mergeSynset, whose concept names are returned in slot 0 with slot 1 null. Otherwise slot 0
     * holds the domain data service's conflicts and slot 1 the objects tagged with an update type.
     */
    public Object[] mergeCombined(String path, Object vcId, Reader local, Reader latest,
            Reader base, Writer out) throws UserDataException {
        if (path.indexOf("SYNSET") != -1) {
            Object[] conflicts = new Object[2];
            conflicts[0] = mergeSynset(path, local, latest, base, out);
            return conflicts;
        }

        CombinedFile localFile = new CombinedFile(local);
        CombinedFile latestFile = new CombinedFile(latest);
        CombinedFile baseFile = new CombinedFile(base);
        CombinedFile mergedFile = new CombinedFile();
        Collection ids = new THashSet();

        // Collect the keys from the 3 files
        ids.addAll(localFile.getIDs());
        ids.addAll(latestFile.getIDs());
        ids.addAll(baseFile.getIDs());

        // create the set to store the conflicts
        Set conflicts = new THashSet();
        Set updates = new THashSet();

        // Populate the set with the changes
        for (Iterator i = ids.iterator(); i.hasNext();) {
            String id = (String) i.next();

            UserDataObject localObj = localFile.get(path, id);
            UserDataObject latestObj;
            if (localObj instanceof ConceptData) {
                String newPath = getConceptDataPath(path);
                latestObj = latestFile.get(newPath, id);
            } else {
                latestObj = latestFile.get(path, id);
            }

            UserDataObject baseObj = baseFile.get(path, id);
            // Status comes from vcStatus on the stored copy at dir/id and on the cached repository
            // copy, not from the three readers. The prototype copy only chooses the concept or
            // plain rules.
            UserDataObject o = _dataStore.getPrototypeManager().getPrototype(path).copy();

            int status = vcStatus(_dataStore.getBaseDir(), o, replaceTop(path, id));

            // Status 3, no repository version: the local object is tagged 2 and reported, but it
            // is not written to the merged file.
            if (status == 3) {
                DomainDataObject ddo = (DomainDataObject) localObj;
                ddo.setSVNUpdateType(2);
                updates.add(localObj);
                continue;
            }

            // Status 2, nothing stored locally: the repository object is tagged 3 and taken as it
            // is.
            if (status == 2) {
                DomainDataObject ddo = (DomainDataObject) latestObj;
                ddo.setSVNUpdateType(3);
                updates.add(latestObj);
                mergedFile.add((UUIDUserDataObject) latestObj);
                continue;
            }

            // Status 0, versions differ: a successful merge is tagged 0 and written, while a
            // failed one keeps the local object, tags it 1 and records a conflict.
            if (status == 0) {
                UserDataObject mergedObj = localObj.getMerger().merge(_dataStore, localObj,
                        latestObj, baseObj);

                if (mergedObj != null) {
                    DomainDataObject ddo = (DomainDataObject) mergedObj;
                    ddo.setSVNUpdateType(0);
                    updates.add(mergedObj);

                    mergedFile.add((UUIDUserDataObject) mergedObj);
                    continue;
                } else {
                    DomainDataObject ddo = (DomainDataObject) localObj;
                    ddo.setSVNUpdateType(1);
                    updates.add(localObj);
                    mergedFile.add((UUIDUserDataObject) localObj);

                    conflicts.add(new VCConflict(vcId, _dataStore, localObj, latestObj, baseObj));
                    continue;
                }
            } else if (status == 1) {
                // Status 1, an existing conflict: the local object is tagged 1, a conflict is
                // recorded and the local object is written below. Status 7, equivalent, writes the
                // local object without a tag.
                DomainDataObject ddo = (DomainDataObject) localObj;
                ddo.setSVNUpdateType(1);
                updates.add(localObj);

                conflicts.add(new VCConflict(vcId, _dataStore, localObj, latestObj, baseObj));
            }

            mergedFile.add((UUIDUserDataObject) localObj);
        }

        // save the merged file to the Writer
        mergedFile.save(out);

        Object[] svnUpdates = new Object[2];
        svnUpdates[0] = conflicts;
        svnUpdates[1] = updates;

        // save the conflicts
        DomainDataService dds = Execution.context().ontologyDomainDataService();
        // New conflicts are stored in the domain data service, and slot 0 then becomes whatever
        // getConflicts returns after that update, rather than only this call's conflicts.
        if (conflicts.size() > 0) {
            dds.updateConflicts(conflicts);
        }
        // set the updated conflicts in the update object array
        svnUpdates[0] = dds.getConflicts();

        return svnUpdates;
    }

    /**
     * Two-way classification of the local reader against the repository copy, with no merged
     * output. It returns the conflicts in slot 0 and the tagged objects in slot 1, reads status
     * codes as mergeCombined does, and leaves status 7 objects out.
     */
    public Object[] getUpdates(String path, Object vcId, Reader local) throws UserDataException {
        CombinedFile localFile = new CombinedFile(local);
        // Fetched from version control on every call, without the static cache that
        // vcGetRepositoryVersion uses.
        String data = _dataStore.getVersionControl().getFile(path);

        CombinedFile latestFile = new CombinedFile(new StringReader(data));

        Collection ids = new THashSet();

        // Collect the keys from the files
        ids.addAll(localFile.getIDs());
        ids.addAll(latestFile.getIDs());

        // create the set to store the conflicts
        Set conflicts = new THashSet();
        Set updates = new THashSet();

        // Populate the set with the changes
        for (Iterator i = ids.iterator(); i.hasNext();) {
            String id = (String) i.next();

            UserDataObject localObj = localFile.get(path, id);
            UserDataObject latestObj;
            if (localObj instanceof ConceptData) {
                String newPath = getConceptDataPath(path);
                latestObj = latestFile.get(newPath, id);
            } else {
                latestObj = latestFile.get(path, id);
            }
            UserDataObject o = _dataStore.getPrototypeManager().getPrototype(path).copy();

            int status = vcStatus(_dataStore.getBaseDir(), o, replaceTop(path, id));

            if (status == 3) {
                DomainDataObject ddo = (DomainDataObject) localObj;
                ddo.setSVNUpdateType(2);
                updates.add(localObj);
                continue;
            }

            if (status == 2) {
                DomainDataObject ddo = (DomainDataObject) latestObj;
                ddo.setSVNUpdateType(3);
                updates.add(latestObj);

                continue;
            }

            if (status == 0) {
                DomainDataObject ddo = (DomainDataObject) localObj;
                ddo.setSVNUpdateType(status);
                updates.add(localObj);
            } else if (status == 1) {
                DomainDataObject ddo = (DomainDataObject) localObj;
                ddo.setSVNUpdateType(status);
                updates.add(localObj);
                // No base version is read here, so the local object fills both the local and the
                // base position of the conflict.
                conflicts.add(new VCConflict(vcId, _dataStore, localObj, latestObj, localObj));
            }
        }

        Object[] svnUpdates = new Object[2];
        svnUpdates[0] = conflicts;
        svnUpdates[1] = updates;

        return svnUpdates;
    }

    /**
     * Retrieve all data objects from the given Reader.
     * 
     * @return an Iterator containing UserDataObjects of the prototype type.
     * @param path
     *            The path to the file, empty "" is the data store.
     * @param reader
     *            A reader pointing to some xml or binary stream
     * @throws UserDataException
     *             if there was a problem reading or creating additional Readers
     *             using the given path.
     */
    public Iterator getDataObjects(String path, Reader reader) throws UserDataException {
        CombinedFile file = new CombinedFile(reader);
        // Every entry is parsed into its own copy, so the returned objects are independent of one
        // another.
        return file.getDataObjects(path).iterator();
    }

    protected String[] getFiles(File baseDir, String path) {
        int pos = path.lastIndexOf('/');
        String top = path.substring(pos + 1);
        if (top.equals("*") || top.equals("**")) {
            // match-all patterns are scanned unchanged
        } else if (top.indexOf('?') != -1 || top.indexOf('*') != -1) {
            top = "*";
            path = path.substring(0, pos) + '/' + top;
        } else {
            // A segment with no wildcard must be a UUID here, or getCombinedFile throws.
            top = getCombinedFile(top);
            path = path.substring(0, pos) + '/' + top;
        }

        DirectoryScanner scanner = new DirectoryScanner();
        scanner.setBasedir(baseDir);
        scanner.setIncludes(new String[] { path });
        scanner.scan();

        String[] files = scanner.getIncludedFiles();
        // The scanned names are filtered by getAllowedFiles before use.
        files = getAllowedFiles(files);
        return files;
    }

    private String getCombinedFile(String uuidStr) {
        UUID uuid = UUID.fromString(uuidStr);
        // The round trip through UUID puts the text into canonical form, which UUID.toString
        // writes in lowercase hex, the only case getBytes decodes.
        byte[] bytes = getBytes(uuid.toString());
        // The first four bytes are combined with the first byte lowest. A UUID starting 12345678
        // gives 0x78563412, and masking with 255 leaves 0x12 = 18, so the file is "18".
        int i = ((int) bytes[0]);
        i |= ((int) bytes[1]) << 8;
        i |= ((int) bytes[2]) << 16;
        i |= ((int) bytes[3]) << 24;
        i &= _maxFiles; // _maxFiles = 2^_bits - 1
        return "" + i;
    }

    /**
     * Decodes pairs of lowercase hex digits into bytes, high digit first, skipping dashes and
     * whitespace; a canonical UUID yields 16 bytes. For example, "12" becomes (1 << 4) + 2 = 18.
     */
    private byte[] getBytes(String sUUID) {
        int lowDigit = 0;
        int highDigit = 0;
        int length = sUUID.length();
        byte uuid[] = new byte[16];
        int uuidIndex = 0;
        int charIndex = 0;
        try {
            while (charIndex < length) {
                char cChar = sUUID.charAt(charIndex);
                // dashes and whitespace between digit pairs are skipped
                if (cChar == '-' || Character.isWhitespace(cChar)) {
                    charIndex++;
                    continue;
                }
                // a non-hex character keeps the previous digit value
                switch (cChar) {
                    case '0':
                        highDigit = 0;
                        break;

                    case '1':
                        highDigit = 1;
                        break;

                    case '2':
                        highDigit = 2;
                        break;

                    case '3':
                        highDigit = 3;
                        break;

                    case '4':
                        highDigit = 4;
                        break;

                    case '5':
                        highDigit = 5;
                        break;

                    case '6':
                        highDigit = 6;
                        break;

                    case '7':
                        highDigit = 7;
                        break;

                    case '8':
                        highDigit = 8;
                        break;

                    case '9':
                        highDigit = 9;
                        break;

                    case 'a':
                        highDigit = 10;
                        break;

                    case 'b':
                        highDigit = 11;
                        break;

                    case 'c':
                        highDigit = 12;
                        break;

                    case 'd':
                        highDigit = 13;
                        break;

                    case 'e':
                        highDigit = 14;
                        break;

                    case 'f':
                        highDigit = 15;
                        break;

                    default:
                        break;
                }
                charIndex++;
                cChar = sUUID.charAt(charIndex);
                switch (cChar) {
                    case '0':
                        lowDigit = 0;
                        break;

                    case '1':
                        lowDigit = 1;
                        break;

                    case '2':
                        lowDigit = 2;
                        break;

                    case '3':
                        lowDigit = 3;
                        break;

                    case '4':
                        lowDigit = 4;
                        break;

                    case '5':
                        lowDigit = 5;
                        break;

                    case '6':
                        lowDigit = 6;
                        break;

                    case '7':
                        lowDigit = 7;
                        break;

                    case '8':
                        lowDigit = 8;
                        break;

                    case '9':
                        lowDigit = 9;
                        break;

                    case 'a':
                        lowDigit = 10;
                        break;

                    case 'b':
                        lowDigit = 11;
                        break;

                    case 'c':
                        lowDigit = 12;
                        break;

                    case 'd':
                        lowDigit = 13;
                        break;

                    case 'e':
                        lowDigit = 14;
                        break;

                    case 'f':
                        lowDigit = 15;
                        break;

                    default:
                        break;
                }
                // The shift and add are done on a byte, so a high digit from 8 to f gives a
                // negative value with the same bit pattern: "ff" is stored as -1, which is 0xFF.
                uuid[uuidIndex] = (byte) (highDigit << 4);
                uuid[uuidIndex] += lowDigit;
                charIndex++;
                uuidIndex++;
            }
            return uuid;
        } catch (Exception ex) {
            // Index errors, such as from more than 32 digits or a final unpaired digit, are
            // rethrown as unchecked exceptions that name the input.
            throw new RuntimeException("UUID_EXCEPTION [" + sUUID + "]", ex);
        }

    }

    /**
     * In-memory image of one combined file, a map from id to that object's serialized text.
     * Entries are parsed into objects only on get, and add serializes at once, so the map never
     * holds objects. Only the File constructor sets _file and _path, which save() uses.
     */
    class CombinedFile {

        /**
         * A hash map, so entries are written in its iteration order, not in the order they were
         * read or added.
         */
        Map _dataObjects = new THashMap();

        File _file;

        /**
         * Path relative to the base directory; this is what version control is asked to add or
         * delete.
         */
        String _path;

        CombinedFile() {
        }

        CombinedFile(Reader reader) throws UserDataException {
            init(reader);
        }

        CombinedFile(File baseDir, String path) throws UserDataException {
            _path = path;
            _file = new File(baseDir, path);
            init(_file);
        }

        public void init(File file) throws UserDataException {
            // A missing file leaves the map empty, which is how a new combined file starts.
            if (!file.exists()) {
                return;
            }
            try {
                Reader r = new InputStreamReader(new FileInputStream(file), "UTF-8");
                init(r);
            } catch (IOException e) {
                throw new UserDataException(e);
            }
        }

        /**
         * Each line up to the next marker joins the current entry with '\n' appended, so earlier
         * entries keep a trailing newline and only the last entry is trimmed. The reader is closed
         * when done.
         */
        public void init(Reader reader) throws UserDataException {
            BufferedReader b = null;

            try {
                b = new BufferedReader(reader);
                StringBuffer data = new StringBuffer();
                String name = null;
                String line = null;

                while ((line = b.readLine()) != null) {
                    if (line.startsWith(START)) {
                        // Reaching a marker stores the text gathered for the previous id and
                        // starts a new one; a repeated id replaces the earlier entry.
                        if (name != null) {
                            _dataObjects.put(name, data.toString());
                            data.delete(0, data.length());
                        }
                        name = line.substring(START.length());
                    } else {
                        data.append(line).append('\n');
                    }
                }

                // The last entry has no following marker, so it is stored after the loop.
                if (name != null) {
                    String str = data.toString().trim();
                    _dataObjects.put(name, str);
                }
            } catch (IOException e) {
                throw new UserDataException(e);
            } finally {
                try {
                    b.close();
                } catch (IOException e) {
                    throw new UserDataException(e);
                }
            }
        }

        public Collection getIDs() {
            // A view of the map's keys, not a copy, so add and remove change it.
            return _dataObjects.keySet();
        }

        public Collection getDataObjects(String path) {
            Set keys = _dataObjects.keySet();
            List l = new ArrayList();

            try {
                // One prototype copy is reused to parse every entry, so each result is copied
                // before the next entry overwrites it. A UserDataException is rethrown unchecked.
                UserDataObject o = _dataStore.getPrototypeManager().getPrototype(path).copy();

                for (Iterator i = keys.iterator(); i.hasNext();) {
                    String id = (String) i.next();
                    l.add(get(o, id).copy());
                }
            } catch (UserDataException e) {
                throw new RenreviaRuntimeException(e);
            }

            return l;
        }

        public void save() throws UserDataException {
            // An empty map deletes the file through version control and from disk instead of
            // writing an empty file.
            if (_dataObjects == null || _dataObjects.size() == 0) {
                if (_file.exists()) {
                    _dataStore.getVersionControl().delete(_path);
                    _file.delete();
                }
                return;
            }
            // Checked before writing, because opening the output stream creates the file; only a
            // file that did not exist is then added to version control.
            boolean newFile = !_file.exists();
            Writer writer = null;
            try {
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(_file),
                        "UTF-8"));
                save(writer);
            } catch (IOException e) {
                throw new UserDataException(e);
            } finally {
                try {
                    if (writer != null) {
                        writer.close();
                    }
                } catch (IOException ex) {
                    throw new UserDataException(ex);
                }
            }
            if (newFile) {
                _dataStore.getVersionControl().add(_path);
            }
        }

        /**
         * Writes each entry as a marker line followed by its text, adding a final newline where
         * the text lacks one so the next marker starts on its own line. The writer is neither
         * flushed nor closed here.
         */
        public void save(Writer writer) throws UserDataException {
            PrintWriter pw = new PrintWriter(writer);
            for (Iterator i = _dataObjects.keySet().iterator(); i.hasNext();) {
                String id = (String) i.next();
                pw.print(START + id + '\n');
                String data = (String) _dataObjects.get(id);
                pw.print(data);
                if (data.charAt(data.length() - 1) != '\n') {
                    pw.print('\n');
                }
            }
        }

        /**
         * Serializes the object at once; an existing entry with the same UUID is replaced.
         */
        public void add(UUIDUserDataObject o) throws UserDataException {
            StringWriter s = new StringWriter();
            o.save(s, _dataStore);
            _dataObjects.put(o.getUuid(), s.toString());
        }

        /**
         * "*" or "**" removes every entry; any other value is a regular expression matched against
         * each whole id, and a plain UUID matches only itself. The keys are copied first so
         * entries can be removed while looping.
         */
        public void remove(String toRemove) {
            boolean all = toRemove.equals("*") || toRemove.equals("**");
            List keys = new ArrayList(_dataObjects.keySet());
            for (int i = 0; i < keys.size(); i++) {
                String id = (String) keys.get(i);
                if (all || id.matches(toRemove)) {
                    _dataObjects.remove(id);
                }
            }
        }

        /**
         * Checks for the id before copying a prototype, so a miss costs no copy; path selects the
         * prototype that parses the text.
         */
        public UserDataObject get(String path, String id) throws UserDataException {
            if (!_dataObjects.containsKey(id)) {
                return null;
            }
            UserDataObject o = _dataStore.getPrototypeManager().getPrototype(path).copy();
            return get(o, id);
        }

        /**
         * Loads into the given object and returns it, so repeated calls with the same object
         * overwrite its content.
         */
        public UserDataObject get(UserDataObject o, String id) throws UserDataException {
            String data = (String) _dataObjects.get(id);
            if (data == null) {
                return null;
            }
            o.load(new StringReader(data), _dataStore);
            return o;
        }

    }

    /**
     * Walks combined files lazily, loading one file at a time and returning its accepted ids in
     * last-in-first-out order. One object per prototype is reloaded for every id, so the following
     * call overwrites each value from next. Once exhausted, next returns null.
     */
    private class UserDataIterator implements Iterator {

        /**
         * Copy of the store's prototype manager, used to find each file's prototype and its
         * storage strategy.
         */
        UserDataPrototypeManager _pm;

        /**
         * Indexed by prototype id; holds the single reused object for each prototype met so far.
         */
        UserDataObject[] _dataObjects;

        UserDataObject _currPrototype;

        UserDataObject _next;

        CombinedFile _currFile;

        File _baseDir;

        String _files[];

        int _pos;

        /**
         * Accepted ids of the current file that have not been returned yet.
         */
        Stack _ids;

        boolean _all;

        /**
         * True while hasNext has found _next and next has not yet taken it, so repeated hasNext
         * calls do not skip entries.
         */
        boolean _ready;

        String _toMatch;

        Set _allowedUUIDs;

        UserDataIterator(File baseDir, String toMatch, Set allowdUUIDs, String[] files) {
            _pm = _dataStore.getPrototypeManager().copy();
            _dataObjects = new UserDataObject[_pm.size()];
            _files = files;
            _baseDir = baseDir;
            _pos = 0;
            _toMatch = toMatch;
            // Only a literal "*" or "**" accepts every id; with toMatch null, the allowed set
            // alone selects ids.
            _all = toMatch != null && (toMatch.equals("*") || toMatch.equals("**"));
            _ids = new Stack();
            _allowedUUIDs = allowdUUIDs;
        }

        public final void remove() {
            throw new UnsupportedOperationException();
        }

        private void findNext() {
            if (_ready) {
                return;
            }

            _next = null;
            while (localHasNext()) {
                if (_ids.empty()) {
                    String file = _files[_pos++];
                    // The prototype for each file is chosen from its path, and files of the same
                    // prototype share its cached object.
                    int prototypeID = _pm.getPrototypeID(unlocalize(file));
                    _currPrototype = _dataObjects[prototypeID];
                    try {
                        if (_currPrototype == null) {
                            // A file whose prototype is stored by a different strategy class is
                            // refused with an unchecked INVALID_STORAGE_STRATEGY error.
                            if (_pm.getStorageStrategy(prototypeID).getClass() != CombinedFileStorageStrategy.this.getClass()) {
                                throw new RenreviaRuntimeException(new UserDataException(
                                        "INVALID_STORAGE_STRATEGY"));
                            }
                            _currPrototype = _pm.getPrototype(prototypeID).copy();
                            _dataObjects[prototypeID] = _currPrototype;
                        }

                        _currFile = new CombinedFile(_baseDir, file);
                        for (Iterator i = _currFile.getIDs().iterator(); i.hasNext();) {
                            String id = (String) i.next();
                            if (allowed(id)) {
                                _ids.add(id);
                            }
                        }

                    } catch (UserDataException e) {
                        throw new RenreviaRuntimeException(e);
                    }
                }

                try {
                    // A file with no accepted ids leaves the stack empty, and the loop moves on to
                    // the next file.
                    if (_ids.empty()) {
                        continue;
                    }
                    String id = (String) _ids.pop();
                    _next = _currFile.get(_currPrototype, id);
                    _ready = true;
                    return;
                } catch (UserDataException e) {
                    throw new RenreviaRuntimeException(e);
                }
            }
        }

        private boolean allowed(String id) {
            // An id passes when it is in the allowed set, when every id is accepted, or when it
            // matches toMatch as a regular expression.
            return ((_allowedUUIDs != null && _allowedUUIDs.contains(id)) || _all || (_toMatch != null
                    && id.matches(_toMatch)));
        }

        private boolean localHasNext() {
            // More work remains while unread files or unreturned ids are left.
            return _pos < _files.length || !_ids.empty();
        }

        public boolean hasNext() {
            findNext();
            return _next != null;
        }

        public final Object next() {
            // Clears _ready so the following hasNext or next call searches for a fresh entry.
            findNext();
            _ready = false;
            return _next;
        }

    }

}
