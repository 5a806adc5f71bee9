/*
 * Builds the XML nodes of a revision document and works out where revision, archive, state and
 * bundle files live on disk. The nodes get time attributes from formatTime, which shares one date
 * format with parseTime. Every file name is the revision number zero-padded to eight digits.
 * Bundle output streams are tracked in a per-instance map from stream to FileTransferWrapper:
 * getLocalBundleOutputStream adds an entry, closeLocalBundleOutputStream removes it, and
 * checkForUnclosedLocalBundleOutpuStreams fails while any entry remains. A stream must therefore
 * be closed through this class, not closed directly.
 */
package com.renrevia.revision;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.util.io.FileTransferWrapper;
import com.renrevia.util.xml.Node;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Base class for revision management. Provides the builders for the
 * nodes of a revision document and the file layout of revision,
 * archive, state and revision bundle files.
 **/

public abstract class RevisionBase
        implements IConfigConstants {

  static {
    new String("$Id: RevisionBase.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
  }

  /**
   * SimpleDateFormat is not thread-safe, so every use goes through the static synchronized
   * formatTime and parseTime, which lock on the class. The pattern ends with a numeric zone offset
   * such as +0100, so a parsed string gives back the same instant.
   */
  protected static final SimpleDateFormat df =
  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

  public RevisionBase() {
  }


  /**
   * Takes milliseconds since the epoch and renders them in the format's default time zone; this is
   * the text stored in every date attribute.
   */
  public static synchronized String formatTime(long t) {
    return df.format(new Date(t));
  }

  /**
   * Reverses formatTime and throws ParseException for text that does not match the pattern.
   */
  protected static synchronized Date parseTime(String tmp) throws ParseException {
    return df.parse(tmp);
  }

  public static final String DIRECTORY_REVISION = "revision";
  protected static final String DIRECTORY_ARCHIVE = "archive";
  /**
   * Resolves to "data/revision" and is the leading segment of every relative bundle path.
   */
  protected static final String DIRECTORY_PREFIX = "data/" + DIRECTORY_REVISION;
  protected static final String DIRECTORY_STATE = "state";
  protected static final String DIRECTORY_BUNDLES = "bundles";


  protected static final String ATTR_STATUS = "status";
  protected static final String COMPLETE = "complete";
  protected static final String FAILED = "failed";
  protected static final String PENDING = "pending";

  protected static final String ATTR_MODE = "mode";
  protected static final String PROCESSING = "processing";
  protected static final String RUNTIME = "runtime";
  protected static final String CLEANUP = "cleanup";
  protected static final String ATTR_SYNCH = "synchronizable";
  protected static final String ATTR_FULL = "full";
  protected static final String ATTR_NAME = "name";
  protected static final String ATTR_EVENT_ID = "eventId";
  protected static final String ATTR_ACTOR = "actor";
  protected static final String ATTR_DATE = "date";
  public static final String ATTR_ID = "id";
  protected static final String ATTR_SERVICE = "service";
  protected static final String ATTR_REMOVED = "removed";
  protected static final String ATTR_FIRST_DOC = "firstDoc";
  protected static final String ATTR_LAST_DOC = "lastDoc";
  protected static final String ATTR_DEL_DOCS = "deletedDocs";
  protected static final String ATTR_CLEANUP = "cleanup";
  protected static final String ATTR_STORE_ID = "storeId";

  protected static final String NODE_ENTRY = "entry";
  protected static final String NODE_DIRECTORY = "directory";
  protected static final String NODE_BASE = "base";
  protected static final String NODE_COMMENT = "comment";
  protected static final String NODE_REVISION = "revision";
  protected static final String NODE_REVISIONS = "revisions";
  protected static final String NODE_SERVICE = "service";
  protected static final String NODE_STATE = "state";
  protected static final String NODE_REVISION_BUNDLE = "revisionBundles";
  protected static final String NODE_RELATIVE_PATH = "relativePath";
  protected static final String NODE_RUNTIME_REVISION = "runtimeRevision";
  protected static final String NODE_SYNCH_INFO = "synchronization";
  protected static final String ATTR_SYNCH_GROUP = "synchGroup";
  protected static final String ATTR_SYNCH_INSTANCE = "instance";
  protected static final String ATTR_SYNCH_STATUS = "status";
  protected static final String ATTR_SYNCH_STEP = "step";
  protected static final String SYNCH_STATUS_FAILED = "failed";
  protected static final String SYNCH_STATUS_OK ="passed";
  protected static final String SYNCH_STEP_INSTALL = "install";
  protected static final String SYNCH_STEP_SWITCH = "switch";
  protected static final String ATTR_RUNTIME = "runtime";
  protected static final String ATTR_PRIOR_ID = "prior_id";
  //this attribute will store the revision for the relativePath entry
  protected static final String ATTR_REVISION = "revision";
  protected static final String REPOS_SVC_NAME = "repository";
  protected static final String REPOS_REVISION_SVC_NAME = "repositoryRevisions";
  protected static final String CONFIG_SVC_NAME = "config";

  /**
   * This variable holds the FileTransferWrapper associated
   * with an outputstream on the local transport plug-in.
   **/
  protected HashMap localBundleOutputStream2FileMap;

  /**
   * Chooses between writeToDiskWithRestart and writeToDisk in writeToDisk and writeToTempFile; it
   * is true unless a subclass changes it.
   */
  protected boolean withRestart = true;

  /**
   * The id is always written; prior_id is written only for a prior revision of 0 or more, so
   * passing -1 leaves it out. A null status becomes pending and a null mode becomes processing.
   */
  protected Node createRevisionNode(int revision,
                                    int priorRevision,
                                    String eventId, String actor, long time, String status, String mode) {
    // Each node gets a LinkedHashMap, which iterates in insertion order, so attributes keep the
    // order in which they are put here.
    Node rc = new Node(NODE_REVISION, new LinkedHashMap());
    rc.putAttribute(ATTR_ID, "" + revision);
    if (priorRevision >= 0) {
      rc.putAttribute(ATTR_PRIOR_ID, "" + priorRevision);
    }
    rc.putAttribute(ATTR_EVENT_ID, eventId);
    rc.putAttribute(ATTR_ACTOR, actor);
    rc.putAttribute(ATTR_DATE, formatTime(time));
    rc.putAttribute(ATTR_STATUS, status != null ? status : PENDING);
    rc.putAttribute(ATTR_MODE, mode != null ? mode : PROCESSING);

    return rc;
  }

  /**
   * The comment text becomes the node body, and the actor and formatted time go in as attributes.
   */
  protected Node createCommentNode(String comment, String actor, long time) {
    Node rc = new Node(NODE_COMMENT, new LinkedHashMap());
    rc.putAttribute(ATTR_ACTOR, actor);
    rc.putAttribute(ATTR_DATE, formatTime(time));
    rc.setText(comment);

    return rc;
  }

  protected Node createEntryNode() {
    return new Node(NODE_ENTRY, new LinkedHashMap());
  }

  /**
   * firstDoc and lastDoc are written only when they are 0 or more, and deletedDocs only when it is
   * above 0. For example, firstDoc 0, lastDoc -1 and deletedDocs 0 produce just firstDoc="0". The
   * relative path is stored as the node text.
   */
  protected Node createDirectoryNode(String service,
                                     String relativePath,
                                     boolean full,
                                     String eventId, String actor, long time
          , int firstDoc, int lastDoc, int deletedDocs
  ) {
    Node rc = new Node(NODE_DIRECTORY, new LinkedHashMap());
    rc.putAttribute(ATTR_EVENT_ID, eventId);
    rc.putAttribute(ATTR_ACTOR, actor);
    rc.putAttribute(ATTR_DATE, formatTime(time));
    rc.putAttribute(ATTR_FULL, "" + full);
    rc.putAttribute(ATTR_SERVICE, service);
    if (firstDoc >= 0) {
      rc.putAttribute(ATTR_FIRST_DOC, "" + firstDoc);
    }
    if (lastDoc >= 0) {
      rc.putAttribute(ATTR_LAST_DOC, "" + lastDoc);
    }
    if (deletedDocs > 0) {
      rc.putAttribute(ATTR_DEL_DOCS, "" + deletedDocs);
    }
    rc.setText(relativePath);

    return rc;
  }

  protected Node createRevisionBundleNode(int _rev, String storeId) {
    // The actor comes from the current execution context and the time is the moment of the call;
    // neither is a parameter.
    String actor = ArchExecution.context().getInstance().getActor();
    long time = System.currentTimeMillis();
    Node rc = new Node(NODE_REVISION_BUNDLE, new LinkedHashMap());
    rc.putAttribute(ATTR_ID, "" + _rev);
    rc.putAttribute(ATTR_STORE_ID, storeId);
    rc.putAttribute(ATTR_ACTOR, actor);
    rc.putAttribute(ATTR_DATE, formatTime(time));
    return rc;
  }

  protected Node createServiceNode(String name) {
    Node rc = new Node(NODE_SERVICE, new LinkedHashMap());
    rc.putAttribute(ATTR_NAME, name);
    return rc;
  }

  protected Node createRelativePathNode(String relPath, int _rev) {
    Node rc = new Node(NODE_RELATIVE_PATH, new LinkedHashMap());
    rc.setText(relPath);
    // The revision attribute records which revision this relativePath entry belongs to.
    rc.putAttribute(ATTR_REVISION, "" + _rev);
    return rc;
  }

  protected Node createRuntimeRevisionNode(int revision, String status) {
    Node rc = new Node(NODE_RUNTIME_REVISION, new LinkedHashMap());
    // The revision number is the node text, and the status attribute is stored exactly as given.
    rc.setText("" + revision);
    rc.putAttribute(ATTR_STATUS, status);
    return rc;
  }

  /**
   * Synchronized on the instance because it updates the shared stream map. On success the returned
   * stream is registered, and the caller must hand that exact object back to
   * closeLocalBundleOutputStream.
   */
  public synchronized OutputStream getLocalBundleOutputStream(File baseDir,
                                                              String application,
                                                              String serviceName,
                                                              int revision)
          throws RevisionException {
    OutputStream os = null;
    File f = null;
    String rp = null;

    // get the output stream to the revision bundle file
    try {
      // The relative path is computed even when a temp file is used, so the wrapper always carries
      // the repository-relative name of the bundle.
      rp = buildRelativeBundlePath(application, serviceName, revision);

      // if a baseDir was provided, create the file within the repository store
      if (baseDir != null) {
        f = buildBundleFile(baseDir, rp);
      }
      // otherwise create a temporary file for the revision bundle
      else {
        // With no base directory the bundle goes to a temporary file from the execution context
        // instead of the store layout.
        f = Execution.context().createTempFile();
      }

      // build an output stream to this file
      os = new BufferedOutputStream(new FileOutputStream(f), 8192);
    }
    catch (IOException ex) {
      // An I/O failure is wrapped before the stream is put in the map, so a failed open leaves
      // nothing registered.
      throw new RevisionException(ex);
    }

    // create a FileTransferWrapper for this outputstream and store it in the hash map
    if (localBundleOutputStream2FileMap == null) {
      localBundleOutputStream2FileMap = new HashMap();
    }
    FileTransferWrapper ftw = new RevisionedTransferFile(f, rp, revision);
    // The key is the buffered stream handed to the caller, not the FileOutputStream inside it.
    localBundleOutputStream2FileMap.put(os, ftw);

    return os;
  }

  /**
   * Nothing is registered here, so the caller closes the returned stream itself. buildBundleFile
   * creates the parent directories even when only reading. A null baseDir resolves the path
   * against the working directory.
   */
  public synchronized InputStream getLocalBundleInputStream(File baseDir,
                                                            String application,
                                                            String serviceName,
                                                            int revision)
          throws RevisionException {
    InputStream is = null;
    File f = null;
    String rp = null;

    // get the input stream to the revision bundle file
    try {
      rp = buildRelativeBundlePath(application, serviceName, revision);
      f = buildBundleFile(baseDir, rp);

      is = new BufferedInputStream(new FileInputStream(f), 8192);
      return is;
    }
    catch (IOException ex) {
      // A missing or unreadable file is reported with the application, service and revision
      // instead of the raw IOException.
      throw new RevisionBundleDoesNotExistException(application, serviceName, revision, ex);
    }
  }


  /**
   * Unregisters the stream and closes it; a close error is thrown only when success is true. When success is false the
   * bundle file is deleted, and an exception is thrown only if the file still exists afterward. An
   * unknown stream, or one already closed, throws before the stream is touched.
   */
  public synchronized FileTransferWrapper closeLocalBundleOutputStream(OutputStream os, boolean success)
          throws RevisionException {

    // try to find the FileTransferWrapper associated with the output stream
    FileTransferWrapper ftw = null;
    if (localBundleOutputStream2FileMap != null) {
      // The entry is removed before the stream is closed, so a second close of the same stream
      // finds no entry and throws.
      ftw = (FileTransferWrapper) localBundleOutputStream2FileMap.remove(os);
    }
    if (ftw == null) {
      throw new RevisionException("REVISION_UNKNOWN_BUNDLE_OUTPUT_STREAM", new Object[]{os});
    }

    // close the output stream
    try {
      os.close();
    }
    catch (IOException ex) {
      // When the write already failed, a close error is ignored so the cleanup below still runs.
      if (success) {
        throw new RevisionException(ex);
      }
    }

    // stream failed, remove the bundle file
    if (!success) {
      File f = ftw.getAbsoluteFile();
      // The return value of delete is not used; the exists check decides whether the deletion
      // counts as failed.
      f.delete();
      if (f.exists()) {
        throw new RevisionException("REVSION_UNABLE_TO_DELETE_FAILED_BUNDLE", new Object[]{ftw});
      }
    }

    return ftw;
  }


  public void checkForUnclosedLocalBundleOutpuStreams()
          throws RevisionException {
    // Any entry left in the map is a stream that was opened but never passed to
    // closeLocalBundleOutputStream. The exception carries the wrappers of all such streams.
    if (localBundleOutputStream2FileMap != null &&
        localBundleOutputStream2FileMap.size() > 0) {
      throw new RevisionException("UNCLOSED_REVISION_BUNDLES", new Object[]{localBundleOutputStream2FileMap.values()});
    }
  }


  /**
   * Build a File object to the revision document.
   * @param dir      absolute repository store file directory.
   */
  protected File buildRevisionFile(File dir, int revision)
          throws RevisionStoreException {
    File tmpDir = new File(dir, DIRECTORY_REVISION);
    // mkdirs returns false when the directory already exists, so the exists and isDirectory checks
    // decide whether the call failed.
    tmpDir.mkdirs();
    if (!tmpDir.exists() || !tmpDir.isDirectory()) {
      throw new RevisionStoreException("REVISION_DIR_CREATE_FAILED", new Object[]{tmpDir.getAbsolutePath()});
    }
    // The revision is padded by prefixing seven zeros and keeping the last eight characters. For
    // example, 42 gives "000000042", which becomes "00000042", so the file is 00000042.xml. A
    // revision with more than eight digits keeps only its last eight.
    String tmp = "0000000" + revision;
    tmp = tmp.substring(tmp.length() - 8);
    tmp += ".xml";
    return new File(tmpDir, tmp);
  }

  /**
   * Build a File object to the archived revision document.
   */
  protected File buildArchivedRevisionFile(File dir, int revision)
          throws RevisionStoreException {
    // This uses the same file name scheme as buildRevisionFile, so a revision document keeps its
    // name in the archive directory.
    File tmpDir = new File(dir, DIRECTORY_ARCHIVE);
    tmpDir.mkdirs();
    if (!tmpDir.exists() || !tmpDir.isDirectory()) {
      throw new RevisionStoreException("REVISION_DIR_CREATE_FAILED", new Object[]{tmpDir.getAbsolutePath()});
    }
    String tmp = "0000000" + revision;
    tmp = tmp.substring(tmp.length() - 8);
    tmp += ".xml";
    return new File(tmpDir, tmp);
  }

  /**
   * Build down a File object to a revision bundle.
   */
  protected File buildBundleFile(File baseDir,
                                 String application,
                                 String serviceName,
                                 int revision)
          throws RevisionException {
    // This composes buildRelativeBundlePath and the relative-path overload below.
    return buildBundleFile(baseDir, buildRelativeBundlePath(application, serviceName, revision));
  }

  /**
   * Build down a File object to a revision bundle.
   */
  protected File buildBundleFile(File baseDir,
                                 String relPath)
          throws RevisionException {
    // The path is made absolute first, so getParentFile returns a directory even for a bare
    // relative path.
    File bundleDir = new File(baseDir, relPath).getAbsoluteFile();

    File parent = bundleDir.getParentFile();
    parent.mkdirs();
    if (!parent.exists() || !parent.isDirectory()) {
      // The error names the bundle file, not the parent directory that could not be created.
      throw new RevisionStoreException("REVISION_BUNDLE_CREATE_FAILED", new Object[]{bundleDir.getAbsolutePath()});
    }

    return bundleDir;
  }


  /**
   * Build down a relative path to a revision bundle.
   */
  protected String buildRelativeBundlePath(String application,
                                           String serviceName,
                                           int revision)
          throws RevisionException {
    String tmp = "0000000" + revision;
    tmp = tmp.substring(tmp.length() - 8);
    // For example, application "app", service "svc" and revision 7 give
    // data/revision/app/bundles/00000007/svc.dat.
    String dirName = DIRECTORY_PREFIX + '/' + application + '/' + DIRECTORY_BUNDLES + '/' + tmp + '/' + serviceName + ".dat";
    return dirName;
  }

  /**
   * Build down the application bundle directory.
   */
  protected File buildBundleBaseFile(File appDir, int revision)
          throws RevisionStoreException {
    // Unlike the other builders, this one creates no directories. It uses the same eight-digit
    // folder name as buildRelativeBundlePath.
    File tmpDir = new File(appDir, DIRECTORY_BUNDLES);
    String tmp = "0000000" + revision;
    tmp = tmp.substring(tmp.length() - 8);
    return new File(tmpDir, tmp);
  }

  /**
   * Write a revision bundle to a destination file relative to a
   * base directory. This is a utility method to wrap the
   * FileTransferWrapper.
   */
  protected void writeToDisk(File baseDir, FileTransferWrapper ftw)
          throws IOException, TransportException {
    if (withRestart) {
      // Which write method runs depends on withRestart; the wrapper does the actual copying.
      ftw.writeToDiskWithRestart(baseDir);
    }
    else {
      ftw.writeToDisk(baseDir);
    }
  }

  /**
   * Write a revision bundle to a temporary file in the temp space.
   * This is a utility method to wrap the FileTransferWrapper.
   */
  protected void writeToTempFile(FileTransferWrapper ftw)
          throws IOException, TransportException {
    if (withRestart) {
      // A null directory sends the write to temp space, and the cast makes the null bind to the
      // File-typed overload.
      ftw.writeToDiskWithRestart((File) null);
    }
    else {
      ftw.writeToDisk((File) null);
    }
  }

  /**
   * Return the state file
   */
  protected File buildStateFile(File dir, int revision)
          throws RevisionStoreException {
    // Same layout as buildRevisionFile, but under the state directory, and with its own error id
    // when the directory cannot be made.
    File tmpDir = new File(dir, DIRECTORY_STATE);
    tmpDir.mkdirs();
    if (!tmpDir.exists() || !tmpDir.isDirectory()) {
      throw new RevisionStoreException("STATE_FILE_CREATE_FAILED", new Object[]{tmpDir.getAbsolutePath()});
    }
    String tmp = "0000000" + revision;
    tmp = tmp.substring(tmp.length() - 8);
    tmp += ".xml";
    return new File(tmpDir, tmp);
  }
}
