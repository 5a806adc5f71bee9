/*
 * Keeps the revision history of one application. The constructor indexes the stored revision XML
 * into maps from data directory to per-revision directories, full flags and service names. A
 * transaction started by createRevision collects new revision nodes in memory until rundown hands
 * them to the RevisionStore and reloads the manager. On top of that it packs each synchronizable
 * service's directories into zip or XML bundles, installs received bundles, and drives install,
 * switch, redeploy, rollback and cleanup across a tree of synch groups and instances. Each tree
 * operation becomes named groups of SynchronizationStep objects that processSteps runs in order,
 * inline or on worker threads sharing a slot counter, with results flowing up through
 * SynchInstanceStatus children.
 */
package com.renrevia.revision;

import com.renrevia.infra.Application;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.ExecutionOperation;
import com.renrevia.infra.RenreviaException;
import com.renrevia.infra.Instance;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.xml.Node;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.Zip;
import com.renrevia.util.io.FileTransferWrapper;
import gnu.trove.TIntObjectHashMap;
import java.io.FileFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Map;
import com.renrevia.config.ConfigException;
import com.renrevia.dictionary.DictionaryException;
import com.renrevia.infra.InstanceEnvironment;
import com.renrevia.infra.SynchBase;
import com.renrevia.infra.SynchGroup;
import com.renrevia.infra.SynchInstanceStatus;
import com.renrevia.log.Log;
import com.renrevia.util.MutableInteger;
import com.renrevia.util.Repository;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeBuilderException;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Random;
import java.util.zip.Deflater;
import com.renrevia.infra.SynchInstance;
import com.renrevia.infra.gateway.Gateway;
import com.renrevia.infra.gateway.GatewayException;
import com.renrevia.infra.gateway.GatewayTimeoutException;
import com.renrevia.infra.gateway.IGateway;
import com.renrevia.infra.trnsp.Service;
import com.renrevia.infra.trnsp.ServiceLifecycle;
import java.text.ParseException;
import java.util.Collections;
import com.renrevia.analytics.Department;
import com.renrevia.analytics.RatingAnswer;
import com.renrevia.infra.InstanceRole;
import com.renrevia.preference.PreferenceController;
import com.renrevia.util.IReadWriteLock;
import java.io.StringWriter;
import com.renrevia.config.Config;
import com.renrevia.config.ConfigEmptySourceException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Most writing methods first check that the current ExecutionMode allows MODIFY_REVISION_MANAGER.
 * The bundle and synchronization methods instead switch the execution context to SYNCHRONIZATION
 * themselves and restore the previous mode afterwards; in the install and cleanup paths the
 * restore is skipped when the previous mode already was SYNCHRONIZATION. Remote work goes to other
 * instances' RevisionManager objects, and Proxy.isProxyClass is how the code tells a remote object
 * from a local one throughout.
 */
public class RevisionManagerImpl
	extends RevisionBase
	implements RevisionManager, ILogConstants
{
	static {
		final String rcsHeader = "$Id: RevisionManagerImpl.java 42649 2012-06-18 16:26:55Z build.user@host.example $";
	}

	/**
	 * Service manager that builds a fresh manager after rundown or reload and grants the exclusive
	 * mode that local install, switch, redeploy and propagation run under.
	 */
	protected RevisionServiceManager manager;
	/**
	 * True when the store is a plain object rather than a dynamic proxy. A local store receives
	 * bundle streams directly; otherwise bundles are written through the inherited local
	 * implementation and queued in filesToUpload for a later upload.
	 */
	protected boolean isLocalStore;
	protected RevisionStore store;
	/**
	 * Identity of the backing store. It stays null until the first created revision or a validated
	 * revisionManager bundle supplies one, and is then compared against the storeId carried by
	 * received bundles.
	 */
	protected String storeId;
	protected Application application;
	/**
	 * Execution mode this manager was loaded for; it gates the modifying methods and decides in
	 * rundown whether a fresh manager is loaded.
	 */
	protected ExecutionMode mode;
	/**
	 * Last stored revision this manager reflects. A negative constructor value is replaced by the
	 * highest revision found in rawInfo. Whenever newRevision is above it, a transaction is open.
	 */
	protected int revision;
	/**
	 * Runtime revision handed in at load time; createBundles uses it for the index node it builds,
	 * and getRuntimeRevision returns it.
	 */
	protected int runtimeRevision;

	/*
	 * Raw revision information of the application.
	 */
	protected Node rawInfo;

	/*
	 * Map from directory name to List of Files (List<File>).
	 */
	protected HashMap dir2InfoMap;

	/*
	 * Map from file to Full value (true/false).
	 */
	protected HashMap file2FullMap;

	/*
	 * Map from relative path to List of Full values (List<Boolean>).
	 */
	protected HashMap relativePath2FullMap;
	
	/*
	 * Map from File (new directory) to Node.
	 */
	protected HashMap file2RawMap;

	/*
	 * Map from service name to HashSet of directory name (HashSet<String>).
	 */
	protected HashMap service2DirMap;

	/*
	 * Update revisions, held in memory while an update is in progress.
	 */
	protected Node newRevisions;

	/*
	 * Map from Integer(revision number) to Node That represents the newRevision within newRevisions.
	 */
	protected HashMap revision2NewRevisionNodeMap;

	/*
	 * Map for update revision, from directory name to file - which is a
	 * directory File object - in the current update revision directory.
	 */
	protected HashMap newDir2FileMap;

	/*
	 * Map from file<directory> to Node.
	 */
	protected HashMap file2InfoMap;

	/*
	 * Latest revision.
	 */
	protected int newRevision;

	/*
	 * List of files that have to be uploaded.
	 */
	protected ArrayList filesToUpload;

	/*
	 * Comment of the revision created last.
	 */
	protected String rundownComment;

	/**
	 * Copies the arguments and indexes rawInfo at once, so the manager answers lookups as soon as
	 * it exists. newRevision starts equal to revision, which means no transaction is open. The
	 * proxy test on the store's class fixes isLocalStore for the manager's lifetime.
	 */
	public RevisionManagerImpl(RevisionServiceManager manager, RevisionStore store, String storeId, Application application, ExecutionMode mode, Node rawInfo, int revision, int runtimeRevision)
		throws RevisionException
	{
		this.manager = manager;
		this.store = store;
		isLocalStore = !Proxy.isProxyClass(store.getClass());
		this.storeId = storeId;
		this.application = application;
		this.mode = mode;
		this.rawInfo = rawInfo;
		this.revision = revision;
		this.newRevision = revision;
		this.runtimeRevision = runtimeRevision;
		init(application);
	}

	/**
	 * Walks every revision node of rawInfo and every entry under it, registering the entry's
	 * directory as a per-revision File through addDirectory and keeping the directory node for
	 * metadata lookups. Files are appended, so each list follows rawInfo order. For example, with
	 * revision 7, nodes with ids 5, 7 and 9 register directories from 5 and 7 only, and
	 * maxRevision ends at 7.
	 */
	private void init(Application application)
		throws RevisionException
	{
		dir2InfoMap = new HashMap();
		file2FullMap = new HashMap();
		relativePath2FullMap = new HashMap();
		file2RawMap = new HashMap();
		service2DirMap = new HashMap();

		// A single variable serves every node; an id attribute that is missing or not a number
		// makes Integer.parseInt throw NumberFormatException out of the constructor.
		int _revision = -1;
		int maxRevision = -1;
		// The direct children of rawInfo are taken as revision nodes, and their order decides the
		// order of every directory's File list.
		List revisionNodes = rawInfo.getChildren();
		for (Iterator it = revisionNodes.iterator(); it.hasNext();) {
			Node revisionNode = (Node)it.next();
			String tmp = revisionNode.getAttribute("id");
			_revision = Integer.parseInt(tmp);

			/*
			 * Skip revisions that are newer than assigned revision.
			 */
			if ((revision >= 0) && (_revision > revision)) {
				continue;
			}

			/*
			 * Highest revision number seen so far.
			 */
			if (_revision > maxRevision) {
				// maxRevision only counts revisions that passed the filter above, so without a
				// limit it is the largest id in rawInfo, and it stays -1 when rawInfo has no
				// children.
				maxRevision = _revision;
			}

			// Only entry children are read here; comments and other children of a revision node
			// play no part in the index.
			List entryNodes = revisionNode.children("entry");
			for (Iterator it2 = entryNodes.iterator(); it2.hasNext();) {
				Node entryNode = (Node)it2.next();
				Node directoryNode = entryNode.child("directory");
				String directoryName = directoryNode.getText();

				/*
				 * build a File out of the directory name.
				 */
				File f = buildRevisionedFile(directoryName, _revision);

				// A missing service attribute gives null, which then becomes a null key in
				// service2DirMap.
				String serviceName = directoryNode.getAttribute("service");

				/*
				 * Remember the directory for a file. If the directory name is
				 * already known, the file is appended to the list of files that
				 * map to that directory name.
				 */
				Boolean isFull = Boolean.valueOf(directoryNode.getAttribute("full"));
				// Boolean.valueOf of a missing attribute yields false, so entries without a full
				// attribute count as incremental. Passing false appends the File after those
				// registered from earlier revision nodes.
				addDirectory(serviceName, directoryName, f, isFull, false);

				/*
				 * Remember the directory node for a particular directory (identified by its File).
				 */
				file2RawMap.put(f, directoryNode);
			}
		}

		/*
		 * If no revision was given, use the highest one found.
		 */
		if (revision < 0) {
			// Only applies when the caller asked for the latest state; both counters get the same
			// value so inTransaction stays false.
			revision = maxRevision;
			newRevision = maxRevision;
		}
	}

	/**
	 * Any active update revision?
	 */
	public boolean inTransaction()
	{
		// True once addRevision has set newRevision to a store-assigned id above revision; reset
		// puts the two level again.
		return newRevision > revision;
	}

	public Object clone()
		throws CloneNotSupportedException
	{
		RevisionManager rc = (RevisionManager)super.clone();
		return rc;
	}

	/**
	 * Opens the transaction on the first call and returns its revision number. Later calls in the
	 * same transaction only add the comment to the open revision and return the same number.
	 * newRevision is read after either branch because _createRevision changes it.
	 */
	public synchronized int createRevision(String comment)
		throws RevisionException
	{
		if (!mode.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER)) {
			throw new RevisionLifecycleException("REVISION_ILLEGAL_MODE", new Object[] { mode.getName() });
		}

		// The two counters are equal exactly when no revision has been added in this manager.
		if (newRevision == revision) {
			_createRevision(comment);
		} else {
			addComment(comment);
		}
		return newRevision;
	}

	/**
	 * Asks the store for a new revision node, passing the current newRevision, the current event's
	 * external id, the actor and the time, and then makes that node the head of the transaction
	 * through addRevision. The comment is also kept as rundownComment for the final store call in
	 * rundown.
	 */
	public synchronized int _createRevision(String comment)
		throws RevisionException
	{
		rundownComment = comment;
		// The execution context must have a current event, because its external id is recorded
		// with the revision.
		Node newRevisionNode = store.createRevision(
			application.getRawName(), newRevision,
			Execution.context().eventManager().getCurrentEvent().getExternalId(),
			Execution.context().getActor(), System.currentTimeMillis(),
			comment);
		// a new store gives its first revision the store's id, which this manager keeps from now on
		if (storeId == null) {
			storeId = newRevisionNode.getAttribute("storeId");
		}

		return addRevision(newRevisionNode);
	}

	/* -------------------------------------------------------------------- */
	/*  PROCESS REVISION RELATED EVENTS                                     */
	/* -------------------------------------------------------------------- */

	private synchronized int addRevision(Node newRevisionNode)
		throws RevisionException
	{
		// The store's id attribute, not a local counter, becomes the new revision number; a
		// missing or non-numeric id throws NumberFormatException.
		String tmp = newRevisionNode.getAttribute("id");
		newRevision = Integer.parseInt(tmp);

		// Transaction state is created lazily on the first revision, so a second revision in the
		// same transaction keeps the earlier nodes and their number map.
		if (newRevisions == null) {
			newRevisions = new Node("root", new LinkedHashMap());
			revision2NewRevisionNodeMap = new HashMap();
		}
		// Inserting at index 0 keeps the newest revision first, which getLatestRevisionNode and
		// the default branch of __create both rely on.
		newRevisions.addChild(0, newRevisionNode);
		revision2NewRevisionNodeMap.put(new Integer(newRevision), newRevisionNode);
		// Both maps are replaced, so after a further revision create no longer finds directories
		// made for the earlier one and builds new directories under the new number.
		newDir2FileMap = new HashMap();
		file2InfoMap = new HashMap();

		return newRevision;
	}

	/**
	 * Unlike createRevision, always asks the store for another revision, even inside an open
	 * transaction; the new node becomes the head and earlier ones stay in newRevisions.
	 */
	public synchronized int newRevision(String comment)
		throws RevisionException
	{
		if (!mode.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER)) {
			throw new RevisionLifecycleException("REVISION_ILLEGAL_MODE", new Object[] { mode.getName() });
		}

		_createRevision(comment);
		return newRevision;
	}

	/**
	 * Get the current revision from the given application.
	 * 
	 * If <b>_rev</b> is not negative, it is returned. If required (USE_REVISION_STATE), the store
	 * is asked to assure that revision state. Else, if <b>_rev</b> is negative and required, the
	 * revision state is read from the store.
	 */
	public int getRevision(int _rev)
		throws RevisionException
	{
		Execution context = Execution.context();
		// When the instance lacks USE_REVISION_STATE the argument comes back unchanged, negative
		// values included, so callers must handle -1 themselves.
		if (_rev >= 0) {
			if (Instance.getInstance().isOperationAllowed(Instance.USE_REVISION_STATE)) {
				store.assureRevisionState(context.getRawName(), _rev);
			}
		} else
			if (Instance.getInstance().isOperationAllowed(Instance.USE_REVISION_STATE)) {
				_rev = store.readRevisionState(context.getRawName());
			}
		return _rev;
	}

	/**
	 * Returns the first directory registered for relativePath.
	 */
	public File get(String relativePath)
		throws RevisionException
	{
		File rc = null;

		// The path is normalized before lookup; the map keys are the directory texts read from
		// rawInfo.
		relativePath = FileUtils.normalizePath(relativePath);
		ArrayList l = (ArrayList)dir2InfoMap.get(relativePath);
		if (l != null) {
			// The first element is the directory registered first, which follows the order of
			// revision nodes in rawInfo.
			rc = (File)l.get(0);
			return rc;
		}

		throw new RevisionNotAvailableException(relativePath);
	}

	/**
	 * Combines the directory node kept at load time with the revision number parsed from the
	 * directory's eight-digit name, for the same first directory that get returns. An unknown path
	 * and a File without a kept node both give RevisionNotAvailableException.
	 */
	public RevisionMetaData getMetaData(String relativePath)
		throws RevisionException
	{
		RevisionMetaData rc = null;
		File file = null;

		relativePath = FileUtils.normalizePath(relativePath);
		ArrayList l = (ArrayList)dir2InfoMap.get(relativePath);
		if (l != null) {
			file = (File)l.get(0);
			Node directoryNode = (Node)file2RawMap.get(file);
			if (directoryNode == null) {
				throw new RevisionNotAvailableException(relativePath);
			}
			rc = buildMetaData(directoryNode, parseFile(file));
			return rc;
		}

		throw new RevisionNotAvailableException(relativePath);
	}

	/**
	 * Reads service, actor, date and full flag from the directory node and turns the optional
	 * firstDoc, lastDoc and deletedDocs attributes into ints, using -1 when an attribute is
	 * missing or blank. For example firstDoc " 12 " becomes 12 after trimming, and a node without
	 * lastDoc gives -1.
	 */
	protected RevisionMetaData buildMetaData(Node directoryNode, int revision)
		throws RevisionException
	{
		RevisionMetaData rc = null;

		try {
			int firstDoc = -1;
			int lastDoc = -1;
			int deletedDocs = -1;

			String serviceName = directoryNode.getAttribute("service");
			String actor = directoryNode.getAttribute("actor");
			Date time = parseTime(directoryNode.getAttribute("date"));
			Boolean isFull = Boolean.valueOf(directoryNode.getAttribute("full"));

			String tmp = directoryNode.getAttribute("firstDoc");
			if (tmp != null && (tmp = tmp.trim()).length() > 0) {
				firstDoc = Integer.parseInt(tmp);
			}

			tmp = directoryNode.getAttribute("lastDoc");
			if (tmp != null && (tmp = tmp.trim()).length() > 0) {
				lastDoc = Integer.parseInt(tmp);
			}

			tmp = directoryNode.getAttribute("deletedDocs");
			if (tmp != null && (tmp = tmp.trim()).length() > 0) {
				deletedDocs = Integer.parseInt(tmp);
			}

			rc = new RevisionMetaData(serviceName, actor, time, revision, isFull.booleanValue(), firstDoc, lastDoc, deletedDocs);
			return rc;
		}
		catch (Exception ex) {
			// Any failure, such as a date parseTime rejects or a non-numeric count, prints the
			// node to standard error and is rethrown wrapped in RevisionException.
			System.err.println(directoryNode);

			throw new RevisionException(ex);
		}
	}

	/**
	 * Returns every directory known for the path in registration order; toArray builds a new
	 * array, so callers cannot change the index through it.
	 */
	public File[] list(String relativePath)
		throws RevisionException
	{
		File[] rc = null;
		relativePath = FileUtils.normalizePath(relativePath);
		ArrayList l = (ArrayList)dir2InfoMap.get(relativePath);
		if (l != null) {
			rc = (File[])l.toArray(new File[0]);
			return rc;
		}

		throw new RevisionNotAvailableException(relativePath);
	}

	/**
	 * Builds one metadata object per element of list for the same path and in the same order; a
	 * single directory without its kept node aborts the whole call.
	 */
	public RevisionMetaData[] listMetaData(String relativePath)
		throws RevisionException
	{
		RevisionMetaData[] rc = null;
		File file = null;

		relativePath = FileUtils.normalizePath(relativePath);
		ArrayList l = (ArrayList)dir2InfoMap.get(relativePath);
		if (l != null) {
			rc = new RevisionMetaData[l.size()];
			for (int i = 0; i < l.size(); i++) {
				file = (File)l.get(i);
				Node directoryNode = (Node)file2RawMap.get(file);
				if (directoryNode == null) {
					throw new RevisionNotAvailableException(relativePath);
				}
				rc[i] = buildMetaData(directoryNode, parseFile(file));
			}
			return rc;
		}

		throw new RevisionNotAvailableException(relativePath);
	}

	/**
	 * Uses -1 for the three document counts, which the update branch of __create ignores.
	 */
	public synchronized File create(String service, String relativePath, String comment, boolean full)
		throws RevisionException
	{
		return create(service, relativePath, comment, full, -1, -1, -1);
	}

	/**
	 * Checks the mode before any state is touched, then records the directory against the head
	 * revision of the open transaction.
	 */
	public synchronized File create(String service, String relativePath, String comment, boolean full, int firstDoc, int lastDoc, int deletedDocs)
		throws RevisionException
	{
		if (!mode.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER)) {
			throw new RevisionLifecycleException("REVISION_ILLEGAL_MODE", new Object[] { mode.getName() });
		}

		return _create(service, relativePath, comment, full, firstDoc, lastDoc, deletedDocs);
	}

	/**
	 * Stamps the current actor and time; only bundle installation calls further down with the
	 * actor and time taken from the bundle.
	 */
	private synchronized File _create(String service, String relativePath, String comment, boolean full, int firstDoc, int lastDoc, int deletedDocs)
		throws RevisionException
	{
		String actor = Execution.context().getActor();
		long time = System.currentTimeMillis();

		return _create(service, relativePath, actor, time, comment, full, firstDoc, lastDoc, deletedDocs);
	}

	/**
	 * Always targets the head revision, which __create recognises by updateRev -1.
	 */
	private synchronized File _create(String service, String relativePath, String actor, long time, String comment, boolean full, int firstDoc, int lastDoc, int deletedDocs)
		throws RevisionException
	{
		return __create(-1, service, relativePath, actor, time, comment, full, firstDoc, lastDoc, deletedDocs);
	}

	/**
	 * Returns the directory for relativePath in the revision being built. The first call per path
	 * in that revision makes the directory on disk and adds an entry node with a directory child
	 * and a comment child; later calls return the same File and only upgrade the entry. The
	 * directory is not added to dir2InfoMap, so get and list on this manager keep answering from
	 * the state it was loaded with.
	 */
	private synchronized File __create(int updateRev, String service, String relativePath, String actor, long time, String comment, boolean full, int firstDoc, int lastDoc, int deletedDocs)
		throws RevisionException
	{
		/*
		 * getLatestRevisionNode() simply checks for validity of
		 * the newRevisions object.
		 */
		File rc = null;

		// The result is ignored; the call throws RevisionInconsistencyException when no
		// transaction is open, before newDir2FileMap is dereferenced.
		getLatestRevisionNode();

		relativePath = FileUtils.normalizePath(relativePath);
		rc = (File)newDir2FileMap.get(relativePath);
		if (rc == null) {
			rc = buildRevisionedFile(relativePath, newRevision);
			// mkdirs returns false both on failure and when the directory already exists, so the
			// outcome is checked with exists and isDirectory instead of its return value.
			rc.mkdirs();
			if (!rc.exists() || !rc.isDirectory()) {
				throw new RevisionException("REVISION_CREATE_DIR_EXCEPTION", new Object[] { rc, new Boolean(rc.exists()), new Boolean(rc.isDirectory()) });
			}

			// Keyed by the normalized path, so repeated create calls for the same path in this
			// revision reach the update branch below.
			newDir2FileMap.put(relativePath, rc);

			/*
			 * revisionNode is the revision node the new entry is added to.
			 * If updateRev is < 0, we simply have to take the latest (this is newRevision).
			 * Else, we have to search for the given revision number.
			 */
			Node revisionNode = null;
			// Bundle installation passes the revision an entry belongs to, which need not be the
			// head; ids are compared as decimal strings, e.g. updateRev 42 matches id "42".
			if (updateRev >= 0) {
				List children = newRevisions.getChildren();
				for (int i = 0; i < children.size(); i++) {
					Object o1 = children.get(i);
					if (o1 instanceof Node) {
						Node n = (Node)o1;
						if (n.getAttribute("id").equals("" + updateRev)) {
							revisionNode = n;
							break;
						}
					}
				}
				if (revisionNode == null) {
					throw new RevisionInconsistencyException("REVISION_UNEXPECTED_REVISIONS", new Object[] { newRevisions.toString(), new Integer(updateRev) });
				}
			} else {
				// The head must be the revision whose number newRevision holds, since that number
				// also names the directory just created.
				revisionNode = (Node)newRevisions.getChildren().get(0);
				if (!revisionNode.getAttribute("id").equals("" + newRevision)) {
					throw new RevisionInconsistencyException("REVISION_UNEXPECTED_REVISIONS", new Object[] { revisionNode.toString(), new Integer(newRevision) });
				}
			}
			Node entryNode = createEntryNode();
			String eventId = Execution.context().eventManager().getCurrentEvent().getExternalId();
			// The current event of the execution context supplies the event id, so this must run
			// inside an execution that has one.
			Node directoryNode = createDirectoryNode(service, relativePath, full, eventId, actor, time, firstDoc, lastDoc, deletedDocs);

			entryNode.addChild(directoryNode);

			revisionNode.addChild(entryNode);

			Node commentNode = createCommentNode(comment, actor, time);
			entryNode.addChild(commentNode);

			// Remembered so later create, remove, addComment(File) and buildMetaData(File) calls
			// can find this entry through the returned File.
			file2InfoMap.put(rc, entryNode);
		} else {
			/*
			 * Already existing. We may have to store the fact that this is now a full update.
			 */
			Node entryNode = (Node)file2InfoMap.get(rc);
			Node directoryNode = entryNode.child("directory");
			boolean currentFull = Boolean.valueOf(directoryNode.getAttribute("full")).booleanValue();
			// A directory only moves from incremental to full, never back; a call with full false
			// on a full entry leaves it full.
			if ((!currentFull) && full) {
				directoryNode.putAttribute("full", "true");

				/*
				 * Since this directory has now changed from incremental to
				 * full, we include a comment for that.
				 */
				entryNode.addChild(createCommentNode(comment, actor, time));
			}
			String tmp;
			tmp = directoryNode.getAttribute("firstDoc");
			// Counts are written only while the attribute is missing or blank, so the first
			// non-negative value wins; a later firstDoc 50 does not replace an earlier 10.
			// deletedDocs needs a value above zero, so 0 is not recorded here.
			if (firstDoc >= 0 && (tmp == null || (tmp = tmp.trim()).length() == 0)) {
				directoryNode.putAttribute("firstDoc", "" + firstDoc);
			}
			tmp = directoryNode.getAttribute("lastDoc");
			if (lastDoc >= 0 && (tmp == null || (tmp = tmp.trim()).length() == 0)) {
				directoryNode.putAttribute("lastDoc", "" + lastDoc);
			}
			tmp = directoryNode.getAttribute("deletedDocs");
			if (deletedDocs > 0 && (tmp == null || (tmp = tmp.trim()).length() == 0)) {
				directoryNode.putAttribute("deletedDocs", "" + deletedDocs);
			}
		}
		return rc;
	}

	/**
	 * Marks the path as removed in the open revision by setting removed=true on its directory
	 * node. Because it goes through create with full true, the entry also becomes full and a
	 * missing directory is created first. Cleanup treats removed directories like full ones when
	 * deciding which older directories to drop.
	 */
	public void remove(String service, String relativePath, String comment)
		throws RevisionException
	{
		boolean found = false;

		// ensure that there is a directory node
		File tmp = create(service, relativePath, comment, true);

		// Looked up by the File that create returned, which is the key __create stored the entry
		// under.
		Node entryNode = (Node)file2InfoMap.get(tmp);

		// Only directory children of the entry are searched; __create gives each entry exactly
		// one.
		List directoryNodes = entryNode.children("directory");

		for (int i = 0; i < directoryNodes.size(); i++) {

			Node directoryNode = (Node)directoryNodes.get(i);
			String relDir = directoryNode.getText();

			// Compared with the path exactly as passed in; no match ends in
			// REVISION_REMOVING_NODE_DOES_NOT_EXIST.
			if (relDir.equals(relativePath)) {
				directoryNode.putAttribute("removed", "true");
				found = true;
				break;
			}
		}

		if (!found) {
			throw new RevisionException("REVISION_REMOVING_NODE_DOES_NOT_EXIST", new Object[] { relativePath });
		}
	}

	/**
	 * Builds the revision directory for relativePath, resolved as a data file of the current execution.
	 */
	public File buildRevisionedFile(String relativePath, int rev)
		throws RevisionException
	{
		// The revision directory lives in a "revision" subfolder of the path's data file in the
		// current execution.
		return buildRevisionedFile(Execution.context().getDataFile(relativePath), rev);
	}

	/**
	 * Left-pads the revision with zeros to eight digits: revision 42 gives "0000000" + "42" =
	 * "000000042", whose last eight characters "00000042" name the folder dir/revision/00000042.
	 * parseFile reads the number back from that name.
	 */
	public File buildRevisionedFile(File dir, int rev)
		throws RevisionException
	{
		String tmp = "0000000" + rev;
		tmp = tmp.substring(tmp.length() - 8);
		return new File(dir, "revision/" + tmp);
	}

	/**
	 * Reads the revision back from a name built by buildRevisionedFile, so "00000042" parses to
	 * 42; a File whose name is not a number throws NumberFormatException.
	 */
	protected int parseFile(File f)
	{
		return Integer.parseInt(f.getName());
	}

	/**
	 * Takes the revision from the name of the bundle file's parent directory, e.g.
	 * "a/b/00000007/bundle" gives 7; bundle paths must end in a numeric directory followed by a
	 * file name.
	 */
	protected int parseRelativeBundlePath(String path)
	{
		File tmp = new File(path);
		return Integer.parseInt(tmp.getParentFile().getName());
	}

	/**
	 * Keeps three indexes in step: the list of per-revision Files for the directory name, the full
	 * flag per File, and a list of full flags keyed by the File's parent, the shared revision
	 * folder. Both lists grow at the same end for the same name, so index i of listIsFull matches
	 * index i of list. insertBegin chooses prepend over append for both.
	 */
	protected void addDirectory(String serviceName, String directoryName, File f, Boolean isFull, boolean insertBegin)
	{
		Object o = dir2InfoMap.get(directoryName);
		if (o != null) {
			if (insertBegin) {
				((List)o).add(0, f);
			} else {
				((List)o).add(f);
			}
		} else {
			// A new name gets a fresh list and is added to its service's set, which starts with
			// capacity 5.
			ArrayList l = new ArrayList();
			l.add(f);
			dir2InfoMap.put(directoryName, l);

			// Only the first registration of a name records its service, so a name later seen
			// under another service stays in the first service's set only.
			HashSet dirs = (HashSet)service2DirMap.get(serviceName);
			if (dirs == null) {
				dirs = new HashSet(5);
				service2DirMap.put(serviceName, dirs);
			}
			dirs.add(directoryName);
		}

		// Keyed by the per-revision File, so each revision directory has its own flag.
		file2FullMap.put(f, isFull);

		// All revisions of one directory share this parent, for example data/x/revision, which
		// makes it a per-directory key.
		f = f.getParentFile(); // relative Path
		o = relativePath2FullMap.get(f);
		if (o != null) {
			if (insertBegin) {
				((List)o).add(0, isFull);
			} else {
				((List)o).add(isFull);
			}
		} else {
			ArrayList l = new ArrayList();
			l.add(isFull);
			relativePath2FullMap.put(f, l);
		}
	}

	/**
	 * Returns the directory names of a service in HashSet order, which is unspecified. An unknown
	 * service or an empty set throws RevisionNoServiceDirectoryException, which the bundle code
	 * catches to mean the service has no data.
	 */
	public String[] listFiles(String serviceName)
		throws RevisionException
	{
		HashSet s = (HashSet)service2DirMap.get(serviceName);
		if ((s == null) || (s.size() == 0)) {
			throw new RevisionNoServiceDirectoryException(serviceName);
		}
		return (String[])s.toArray(new String[0]);
	}

	/**
	 * Adds a comment to the entry of a directory created in the open revision; directories from
	 * stored revisions are not in file2InfoMap and give REVISION_NOT_YET_CREATED.
	 */
	public void addComment(File f, String comment)
		throws RevisionException
	{
		getLatestRevisionNode();
		String actor = Execution.context().getActor();
		long time = System.currentTimeMillis();
		Node commentNode = createCommentNode(comment, actor, time);
		Node entryNode = (Node)file2InfoMap.get(f);
		if (entryNode == null) {
			throw new RevisionLifecycleException("REVISION_NOT_YET_CREATED", new Object[] { f.getAbsolutePath() });
		}
		entryNode.addChild(commentNode);
	}

	/**
	 * Answers only for Files indexed at load time; directories created in the open transaction are
	 * not in file2FullMap and throw RevisionUnknownFileException.
	 */
	public boolean isFull(File f)
		throws RevisionException
	{
		boolean rc = false;
		Boolean tmp = (Boolean)file2FullMap.get(f);
		if (tmp != null) {
			rc = tmp.booleanValue();
			return rc;
		}
		throw new RevisionUnknownFileException(f);
	}

	/**
	 * Looks up by the parent folder, so passing any revision directory of a path returns the flags
	 * of all its revisions, in the same order as list.
	 */
	public Boolean[] listIsFull(File f)
		throws RevisionException
	{
		Boolean[] rc = null;
		ArrayList l = (ArrayList)relativePath2FullMap.get(f.getParentFile());
		if (l != null) {
			rc = (Boolean[])l.toArray(new Boolean[0]);
			return rc;
		}
		throw new RevisionLifecycleException("REVISION_NOT_YET_CREATED", new Object[] { f.getAbsolutePath() });
	}

	/**
	 * Attaches the comment to the head revision of the open transaction; createRevision uses this
	 * to record further comments once a transaction exists.
	 */
	public void addComment(String comment)
		throws RevisionException
	{
		Node revisionNode = getLatestRevisionNode();
		String actor = Execution.context().getActor();
		long time = System.currentTimeMillis();
		Node commentNode = createCommentNode(comment, actor, time);
		revisionNode.addChild(commentNode);
	}

	/**
	 * Mark the current revision to be failed. This method sets the status attribute
	 * of the revision and stores the given comment with it, if any.
	 */
	public void markFailed(String comment)
		throws RevisionException
	{
		// Overwrites any status already set, so a revision marked complete can still be turned to
		// failed.
		setLastRevisionAttribute("status", "failed", comment);
	}

	/**
	 * Mark the current revision to be failed. This method sets the status attribute
	 * of the revision and adds a comment to it showing the full text of the throwable.
	 */
	public void markFailed(String comment, Throwable t)
		throws RevisionException
	{
		setLastRevisionAttribute("status", "failed", comment);
		// The cause goes in as a separate comment node after the one carrying the caller's
		// comment.
		addComment("Cause:\n" + RenreviaException.toFullString(t));
	}

	/**
	 * Internal (private) only...
	 */
	private void _markComplete()
		throws RevisionException
	{
		setLastRevisionAttribute("status", "complete", null);
	}

	/**
	 * Failed wins over complete: once markFailed has run in this transaction, this only logs
	 * REVISION_ALREADY_MARKED_AS_FAILED and the status stays failed.
	 */
	public void markComplete(String comment)
		throws RevisionException
	{
		String currentStatus = getLastRevisionAttribute("status");
		if (!currentStatus.equals("failed")) {
			setLastRevisionAttribute("status", "complete", comment);
		} else {
			Execution.context().log().event(1, "REVISION_ALREADY_MARKED_AS_FAILED");
		}
	}

	/* Auxiliary methods.
	 */

	/**
	 * Just a simple assertion. Returns the new revision under construction. Otherwise, an
	 * exception is thrown.
	 */
	protected Node getLatestRevisionNode()
		throws RevisionException
	{
		// Any of the three missing means no transaction is open; reset sets newDir2FileMap and
		// newRevisions back to null.
		if ((newDir2FileMap == null) || (newRevisions == null) || (newRevisions.getChildren().size() == 0)) {
			throw new RevisionInconsistencyException();
		}
		return (Node)newRevisions.getChildren().get(0);
	}

	/**
	 * Works only on the head revision of the open transaction and stamps any comment with the
	 * current actor and time; a null comment adds nothing.
	 */
	protected void setLastRevisionAttribute(String attr, String value, String comment)
		throws RevisionException
	{
		String actor = Execution.context().getActor();
		long time = System.currentTimeMillis();
		Node revisionNode = getLatestRevisionNode();
		revisionNode.putAttribute(attr, value);
		if (comment != null) {
			Node commentNode = createCommentNode(comment, actor, time);
			revisionNode.addChild(commentNode);
		}
	}

	/**
	 * Returns null when the head revision lacks the attribute.
	 */
	protected String getLastRevisionAttribute(String attr)
		throws RevisionException
	{
		Node revisionNode = getLatestRevisionNode();
		return revisionNode.getAttribute(attr);
	}

	/**
	 * Sets mode=runtime on the head revision. setSynchFlag and storeSynchStatus refuse to edit
	 * in-memory revisions without this mark, and cleanup retains runtime revisions when
	 * USE_REVISION_STATE is allowed.
	 */
	public void enableRuntime(String comment)
		throws RevisionException
	{
		setLastRevisionAttribute("mode", "runtime", comment);
	}

	/**
	 * Marks the revision under construction as &quot;synchronizable&quot;.
	 */
	public void setSynchronizable(String comment)
		throws RevisionException
	{
		// Uses newRevision, which outside a transaction equals revision, so the store then sets
		// the flag on the last stored revision.
		setSynchFlag(true, newRevision, comment);
	}

	/**
	 * Marks the given revision as &quot;synchronizable&quot;.
	 */
	public void setSynchronizable(int _rev, String comment)
		throws RevisionException
	{
		setSynchFlag(true, _rev, comment);
	}

	/**
	 * @See setSynchronizable(int, String). Same semantics, but this method is intended to unset
	 * that flag.
	 */
	public void unsetSynchronizable(int _rev, String comment)
		throws RevisionException
	{
		setSynchFlag(false, _rev, comment);
	}

	protected void setSynchFlag(boolean flag, int _rev, String comment)
		throws RevisionException
	{
		String actor = Execution.context().getActor();
		long time = System.currentTimeMillis();
		// Only revisions created in this manager's current transaction can be edited in memory,
		// and only in runtime mode; any other revision is handed to the store. Before any revision
		// is created the map is null and every revision goes to the store.
		Node revisionNode = null;
		if (revision2NewRevisionNodeMap != null) {
			revisionNode = (Node)revision2NewRevisionNodeMap.get(new Integer(_rev));
		}
		if (revisionNode != null) {
			/*
			 * If the revision is being authored as a 'runtime revision",
			 * do the modification directly.
			 */
			String tmp = revisionNode.getAttribute("mode");
			// An in-memory revision must already carry mode runtime; otherwise
			// REVISION_NOT_RUNTIME is thrown instead of handing the change to the store.
			if (!(tmp != null && tmp.equals("runtime"))) {
				throw new RevisionException("REVISION_NOT_RUNTIME", new Object[] { application.getRawName(), new Integer(_rev) });
			}
			// Stored as the text "true" or "false", which cleanup reads back with Boolean.valueOf.
			revisionNode.putAttribute("synchronizable", String.valueOf(flag));

			/*
			 * comment is optional.
			 */
			if (comment != null) {
				Node commentNode = createCommentNode(comment, actor, time);
				revisionNode.addChild(commentNode);
			}
		} else {
			/*
			 * Otherwise let the store set the flag.
			 */
			store.setSynchFlag(application.getRawName(), _rev, flag, actor, time, comment);
		}
	}

	/**
	 * Returns newRevision, so during a transaction this is the revision being built, not the last
	 * stored one.
	 */
	public int getRevision()
		throws RevisionException
	{
		return newRevision;
	}

	public int getRuntimeRevision()
		throws RevisionException
	{
		return runtimeRevision;
	}

	/**
	 * Drops the open transaction without storing it, which makes inTransaction false and rundown
	 * do nothing. file2InfoMap keeps its entries, but every method that reads it first calls
	 * getLatestRevisionNode, which throws until a new revision is added.
	 */
	protected synchronized void reset()
	{
		newRevision = revision;
		newRevisions = null;
		revision2NewRevisionNodeMap = null;
		newDir2FileMap = null;
	}

	/**
	 * Ends the transaction. When a revision was added, all in-memory revision nodes go to the
	 * store in one call with rundownComment, and outside SYNCHRONIZATION mode the service manager
	 * loads a fresh manager at newRevision, which is returned. Otherwise this same object comes
	 * back, so callers must always use the return value. Store and reload failures surface as
	 * TransportException.
	 */
	@Override
	public RevisionManager rundown() throws TransportException {
		RevisionManager rc = this;
		// revision differs from newRevision only after addRevision ran in this manager.
		if (this.revision != this.newRevision) {
			String actor = Execution.context().getActor();
			long time = System.currentTimeMillis();
			try {
				this.store.store(this.application.getRawName(), true, actor, time, this.newRevisions, this.storeId, this.rundownComment);
			} catch (RevisionStoreException ex) {
				throw new TransportException("REVISION_STORE_FAILED", new Object[] { this.application.getRawName(), this.newRevisions.toString() },
						ex);
			}
			try {
				// in synchronization mode the manager is not reloaded
				if (!this.mode.equals(ExecutionMode.SYNCHRONIZATION)) {
					rc = this.manager.reload(this.application, this.newRevision, this.mode, false);
				}
			} catch (RevisionException ex) {
				throw new TransportException("REVISION_RELOAD_FAILED", new Object[] { this.application.getRawName(), new Integer(this.newRevision) },
						ex);
			}
		}
		return rc;
	}

	@Override
	public RevisionManager reload() throws TransportException {
		// Stores any open transaction first. If rundown already produced a new manager, that one
		// is returned; otherwise the service manager reloads at revision with true as its last
		// argument, and a null answer falls back to this object.
		RevisionManager rc = rundown();
		if (this == rc) {
			try {
				rc = this.manager.reload(this.application, this.revision, this.mode, true);
				if (rc == null) {
					rc = this;
				}
			} catch (RevisionException ex) {
				throw new TransportException(ex);
			}
		}
		return rc;
	}

	/**
	 * Writes to standard error through a PrintWriter that is flushed but not closed, so System.err
	 * stays open.
	 */
	@Override
	public void dumpRevisions() {
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(System.err));
		dumpRevisions(pw);
		pw.flush();
	}

	/**
	 * Prints the in-memory revisions only while a transaction is open, then every stored revision
	 * node, then the two full-flag maps.
	 */
	@Override
	public void dumpRevisions(PrintWriter pw) {
		if (this.revision != this.newRevision) {
			pw.println("New revisions:");
			Iterator it = this.newRevisions.getChildren().iterator();
			while (it.hasNext()) {
				Node n = (Node) it.next();
				pw.print(n);
			}
		}
		pw.println("Existing revisions:");
		java.util.Iterator it = this.rawInfo.getChildren().iterator();
		while (it.hasNext()) {
			Node n = (Node) it.next();
			pw.print(n);
		}
		pw.println(this.file2FullMap);
		pw.println(this.relativePath2FullMap);
	}

	/**
	 * Metadata for a directory created in the open transaction, with the revision taken from the
	 * directory name; stored directories are served by getMetaData instead.
	 */
	@Override
	public RevisionMetaData buildMetaData(File file) throws RevisionException {
		// check if the revisions for this file are fetched
		getLatestRevisionNode();
		Node entryNode = (Node) this.file2InfoMap.get(file);
		if (entryNode == null) {
			throw new RevisionNotAvailableException(file.getAbsolutePath());
		}
		Node directoryNode = entryNode.child("directory");
		return buildMetaData(directoryNode, parseFile(file));
	}

	/**
	 * Builds and uploads synchronization bundles for runtime revision rtRev and returns the index
	 * node describing them. A null services set means every synch service plus the revisionManager
	 * index; otherwise only the named ones, and "repository" in the set also turns on propagation,
	 * which adds the repository bundles and trims navigationService. A revision the store does not
	 * call synchronizable fails the status and returns null. Other failures reach the caller
	 * through handleException as RevisionException after the status is marked failed.
	 */
	@Override
	public Node createBundles(TaskStatus schedulerStatus, int rtRev, HashSet services) throws RevisionException {
		Node rc = null;

		// Only chooses which start event is logged; the same test is repeated below as
		// propagation.
		boolean createPropagationBundles = services != null && services.contains("repository");
		EventInstance eventInstance;
		if (!createPropagationBundles) {
			eventInstance = RevisionLogEvents.startSynchCreateBundles();
		} else {
			eventInstance = RevisionLogEvents.startPropagationCreateBundles();
		}
		try {
			// A negative runtime revision means none is set; the recorded exception is put on the
			// scheduler status before it is thrown.
			if (rtRev < 0) {
				RevisionException rex = RevisionLogEvents.recordSynchNoRuntimeRevision();
				schedulerStatus.setMessage(rex.getEventInstance());
				throw rex;
			}
			ExecutionMode currentMode = null;
			ArchExecution context = ArchExecution.context();
			String appName = context.getApplication().getRawName();
			if (store.isSynchronizable(appName, rtRev)) {
				schedulerStatus.setMessage(eventInstance);
				// The index node is built from this manager's runtimeRevision and storeId, while
				// the bundles themselves are made for rtRev.
				rc = createRevisionBundleNode(this.runtimeRevision, this.storeId);
				Node baseNode = new Node("base", new LinkedHashMap());
				// The base element records the instance's data directory path, normalized.
				baseNode.setText(FileUtils.normalizePath(context.getInstance().getDataDirectory()));
				rc.addChild(baseNode);

				context.log().event(2, "REVISION_CREATING_BUNDLE", new Object[] { appName, new Integer(rtRev) });
				String serviceName = null;
				boolean propagation = services != null && services.contains("repository");

				try {
					// setExecutionMode returns the previous mode, which the finally block below
					// restores even when bundling fails.
					currentMode = context.setExecutionMode(ExecutionMode.SYNCHRONIZATION);

					// Each map value is the service object, and its type decides in the helper
					// below how the service is bundled.
					Map serviceMap = context.getApplication().getSynchServices();

					Iterator it = serviceMap.keySet().iterator();
					while (it.hasNext()) {
						serviceName = (String) it.next();
						// With a filter, only listed names are bundled here; "repository" and
						// "revisionManager" in the filter are handled separately further down.
						if (services != null && !services.contains(serviceName)) {
							continue;
						}
						EventInstance ei = RevisionLogEvents.startSynchCreateServiceBundles(serviceName);
						schedulerStatus.setMessage(ei);
						try {
							Object o = serviceMap.get(serviceName);
							// The returned list alternates a relative bundle path and the list of
							// entry nodes for it, e.g. [p1, nodes1, p2, nodes2]. The loop below
							// reads it in pairs by advancing i inside the body, so each pair
							// yields one relativePath node followed by that bundle's entry nodes.
							ArrayList relativeBundlePaths = createBundles(serviceName, o, rtRev, propagation);
							if (relativeBundlePaths.size() > 0) {
								Node serviceBundleNode = createServiceNode(serviceName);
								rc.addChild(serviceBundleNode);
								for (int i = 0; i < relativeBundlePaths.size(); i++) {
									String relativeBundlePath = (String) relativeBundlePaths.get(i++);
									ArrayList allEntryNodes = (ArrayList) relativeBundlePaths.get(i);
									int _rev = parseRelativeBundlePath(relativeBundlePath);
									context.log().event(3, "REVISION_ADDING_BUNDLE", serviceName, new Integer(_rev), relativeBundlePath);
									Node relativePathNode = createRelativePathNode(relativeBundlePath, _rev);
									serviceBundleNode.addChild(relativePathNode);
									for (int k = 0; k < allEntryNodes.size(); k++) {
										Node n = (Node) allEntryNodes.get(k);
										serviceBundleNode.addChild(n);
									}
								}
							}
						} finally {
							// Runs even when the service fails, so the per-service event is closed
							// and the scheduler status points back at the overall event.
							RevisionLogEvents.endEvent(ei);
							schedulerStatus.setMessage(eventInstance);
						}
					}
					if (propagation) {
						EventInstance ei = RevisionLogEvents.startSynchCreateServiceBundles("repository");
						schedulerStatus.setMessage(ei);
						try {
							// The repository zip and the list of repository-backed directories are
							// both registered under the index node before the index itself is
							// written.
							createRepositoryBundle(rc, rtRev);
							createRepositoryRevisionBundle(rc, rtRev);
						} finally {
							RevisionLogEvents.endEvent(ei);
							schedulerStatus.setMessage(eventInstance);
						}
					}

					// create a revision bundle when all services or the
					// revision manager itself are requested
					if (services == null || services.contains("revisionManager")) {
						EventInstance ei = RevisionLogEvents.startSynchCreateServiceBundles("revisionManager");
						schedulerStatus.setMessage(ei);
						try {
							// Must come after every other bundle, because it writes the whole
							// index node, including the service nodes added above, as the
							// revisionManager bundle.
							createRevisionBundle(rc, rtRev);
						} finally {
							RevisionLogEvents.endEvent(ei);
							schedulerStatus.setMessage(eventInstance);
						}
					}

					// Asks the store, or the inherited implementation when the store is remote, to
					// check for bundle streams that were opened but never closed.
					checkForUnclosedBundleOutpuStreams();

					EventInstance ei = RevisionLogEvents.startSynchUploadBundles();
					schedulerStatus.setMessage(ei);
					try {
						// Only has work for a remote store: bundle files closed successfully were
						// queued in filesToUpload and are sent here in one batch.
						uploadBundles();
					} finally {
						RevisionLogEvents.endEvent(ei);
						schedulerStatus.setMessage(eventInstance);
					}
					context.log().event(2, "REVISION_CREATED_BUNDLE", new Object[] { appName, new Integer(rtRev) });
					// A status already failed by a service stays failed; only a status that was
					// not failed becomes success.
					if (!schedulerStatus.isFailed()) {
						schedulerStatus.setSuccess();
					}
				} catch (TransportException ex) {
					if (serviceName != null) {
						handleException(schedulerStatus, "Creating of bundles failed for service " + serviceName, ex);
					} else {
						handleException(schedulerStatus, "Creating of bundles failed", ex);
					}
				} catch (RevisionException ex) {
					if (serviceName != null) {
						handleException(schedulerStatus, "Creating of bundles failed for service " + serviceName, ex);
					} else {
						handleException(schedulerStatus, "Creating of bundles failed", ex);
					}
				} catch (Throwable t) {
					// ThreadDeath is rethrown unchanged so thread termination is not turned into a
					// task failure.
					if (t instanceof ThreadDeath) {
						throw (ThreadDeath) t;
					}
					if (serviceName != null) {
						handleException(schedulerStatus, "Creating of bundles failed for service " + serviceName + " unexpectedly.", t);
					} else {
						handleException(schedulerStatus, "Creating of bundles failed unexpectedly.", t);
					}
				} finally {
					// currentMode is null when switching the mode itself threw, and then there is
					// nothing to restore.
					if (currentMode != null) {
						try {
							context.setExecutionMode(currentMode);
						} catch (TransportException ex) {
							throw new RevisionException(ex);
						}
					}
				}
			} else {
				// A revision the store does not consider synchronizable is a task failure but not
				// an exception; rc stays null.
				schedulerStatus.setMessage(RevisionLogEvents.recordSynchRevisionNotSynchronizable(rtRev));
				schedulerStatus.setFailed();
			}
		} finally {
			RevisionLogEvents.endEvent(eventInstance);
			schedulerStatus.setMessage(eventInstance);
		}
		return rc;
	}

	/**
	 * Always throws: it marks the scheduler status failed and rethrows t, wrapping it in
	 * RevisionException unless it already is one. Callers therefore never continue after the call.
	 */
	protected void handleException(TaskStatus schedulerStatus, String msg, Throwable t) throws RevisionException {
		RevisionException ex = null;
		schedulerStatus.setFailed();
		if (t instanceof RevisionException) {
			ex = (RevisionException) t;
		} else {
			ex = new RevisionException(t);
		}
		throw ex;
	}

	/**
	 * Returns the flat path and entry-node pair list for one service. An ExtendedRevisionedService
	 * makes at most one bundle for rtRev itself, through this manager; a RevisionedService is
	 * zipped here, one bundle per revision of its directories up to rtRev, reusing any bundle the
	 * store already holds. Any other service object yields an empty list.
	 */
	protected ArrayList createBundles(String serviceName, Object o, int rtRev, boolean propagation) throws RevisionException {
		ArrayList rc = new ArrayList();
		Execution.context().log().event(2, "REVISION_CREATE_BUNDLE", serviceName, new Integer(rtRev));
		if (o instanceof ExtendedRevisionedService) {
			boolean exists = this.store.containsBundle(this.application.getRawName(), serviceName, rtRev);
			FileTransferWrapper ftw = null;
			if (!exists) {
				// The service builds its bundle against this manager; a null result with no stored
				// bundle leaves rc empty, so no relativePath node is written for it.
				ftw = ((ExtendedRevisionedService) o).createBundle(this);
			} else {
				Execution.context().log().event(2, "REVISION_BUNDLE_EXISTS", new Object[] { serviceName, new Integer(rtRev) });
			}
			if (ftw != null || exists) {
				ArrayList allEntryNodes = new ArrayList();
				try {
					// Entry nodes come from the first directory get returns for each name and from
					// rawInfo through findEntryNode, so a directory without an entry in that
					// revision throws REVISION_ENTRY_NOT_FOUND.
					String[] revisionedFiles = listFiles(serviceName);
					for (int i = 0; i < revisionedFiles.length; i++) {
						File f = get(revisionedFiles[i]);
						int _rev = parseFile(f);
						Node n = findEntryNode(serviceName, revisionedFiles[i], _rev);
						allEntryNodes.add(n);
					}
				} catch (RevisionNoServiceDirectoryException ex) {
					// no service directory: the bundle gets no entry nodes
				}
				if (ftw != null) {
					rc.add(ftw.getRelativePath());
					Execution.context().log()
							.event(2, "REVISION_BUNDLE_SIZE", serviceName, new Integer(rtRev), new Long(ftw.length()));
				} else {
					// An existing bundle is referenced by its standard relative path instead of
					// being rebuilt.
					rc.add(buildRelativeBundlePath(this.application.getRawName(), serviceName, rtRev));
				}
				rc.add(allEntryNodes);
			}
		} else if (o instanceof RevisionedService) {
			RevisionedService service = (RevisionedService) o;
			FileFilter filter = service.getBundleFilter();
			String[] revisionedFiles = null;
			try {
				revisionedFiles = listFiles(serviceName);

				Execution.context().log().event(3, "REVISION_BUNDLING_FILE_COUNT", serviceName, new Integer(revisionedFiles.length));
				// Trove int-keyed map from revision to a list alternating File and entry Node,
				// e.g. 5 → [dirA, entryA, dirB, entryB].
				TIntObjectHashMap revision2FileMap = new TIntObjectHashMap();

				for (int i = 0; i < revisionedFiles.length; i++) {
					// Only the first registered directory of each name is considered for bundling.
					File f = get(revisionedFiles[i]);

					// for a repository propagation, skip all but the
					// navigation definitions of the navigationService
					if (propagation && serviceName.equals("navigationService")
							&& FileUtils.normalizePath(f.getAbsolutePath()).indexOf("navigation/definitions") < 0) {
						Execution.context().log()
								.event(4, "REVISION_SKIPPING_BUNDLE_FOR_PROPAGATION", serviceName, f.getAbsolutePath());
						continue;
					}
					int _rev = parseFile(f);
					// Directories from revisions newer than the runtime revision are left out.
					if (_rev <= rtRev) {
						ArrayList l = (ArrayList) revision2FileMap.get(_rev);
						if (l == null) {
							l = new ArrayList();
							revision2FileMap.put(_rev, l);
						}
						l.add(f);
						Node n = findEntryNode(serviceName, revisionedFiles[i], _rev);
						l.add(n);
					}
				}
				int[] _revisions = revision2FileMap.keys();
				// keys() returns revisions in no fixed order, so they are sorted to build bundles
				// from the oldest revision up.
				Arrays.sort(_revisions);
				for (int i = 0; i < _revisions.length; i++) {
					int _rev = _revisions[i];
					ArrayList data = (ArrayList) revision2FileMap.get(_rev);
					Execution.context().log().event(3, "REVISION_BUNDLING_REVISION", serviceName, new Integer(_rev));

					// Checked per revision, so bundles stored by an earlier run are reused and
					// only missing revisions are zipped.
					if (!this.store.containsBundle(this.application.getRawName(), serviceName, _rev)) {
						OutputStream os = null;
						boolean complete = false;
						ArrayList allEntryNodes = new ArrayList();
						try {
							os = getBundleOutputStream(serviceName, _rev);
							ArrayList l = new ArrayList();
							List l2 = new ArrayList();
							for (int k = 0; k < data.size(); k++) {
								File f = (File) data.get(k++);
								Execution.context().log()
										.event(4, "REVISION_BUNDLING_SERVICE_DIRECTORY", serviceName, new Integer(_rev), f.getPath());
								Node entryNode = (Node) data.get(k);
								// Zip entry names are paths relative to the data directory: with
								// base "/d" the length becomes 3, so "/d/x/y" turns into "x/y".
								String basePath = Execution.context().getDataPath("");
								// +1 is for the path separator
								int basePathLength = basePath.length() + 1;

								// Only files accepted by the service's bundle filter go into the
								// zip; a directory that contributes none also contributes no entry
								// node.
								List newFiles = FileUtils.listFilesRecursively(f, filter);
								l.addAll(newFiles);
								if (newFiles.size() > 0) {
									for (int m = 0; m < newFiles.size(); m++) {
										File f2 = (File) newFiles.get(m);
										String tmp = f2.getAbsolutePath().substring(basePathLength);
										l2.add(tmp);
									}
									allEntryNodes.add(entryNode);
									Execution.context().log()
											.event(
													3,
													"REVISION_BUNDLING_SERVICE_DIRECTORY_WITH_COUNT",
													new Object[] { serviceName, new Integer(_rev), f.getPath(), new Integer(newFiles.size()) });
								}
							}
							if (l.size() > 0) {
								// Compression level 1 is the fastest deflate setting. The zip is
								// written only when at least one file was found, and complete
								// records that the stream holds a finished bundle.
								Zip.zip(os, l2, l, 1);
								complete = true;
								Execution.context().log()
										.event(2, "REVISION_SERVICE_BUNDLE_COUNT", new Object[] { serviceName, new Integer(_rev), new Integer(l.size()) });
							}
						} catch (IOException ex) {
							throw new RevisionException("BUNDLE_CREATE_FAILED", new Object[] { serviceName, new Integer(_rev) }, ex);
						} catch (RevisionException ex) {
							throw new RevisionException("BUNDLE_CREATE_FAILED", new Object[] { serviceName, new Integer(_rev) }, ex);
						} finally {
							try {
								// Runs on every path so each opened stream is handed back; with
								// complete false the close reports no success and nothing is added
								// to rc.
								FileTransferWrapper ftw = closeBundleOutputStream(os, complete);
								if (complete) {
									try {
										// A written zip is read back once with Zip.test, and only
										// then is the bundle listed in the result.
										if (Zip.isZipFile(ftw.getAbsoluteFile())) {
											Zip.test(ftw.getAbsoluteFile());
										}
										rc.add(ftw.getRelativePath());
										rc.add(allEntryNodes);
										Execution.context().log()
												.event(2, "REVISION_BUNDLE_SIZE", serviceName, new Integer(_rev), new Long(ftw.length()));
									} catch (IOException ex) {
										throw new RevisionException("BUNDLE_CREATE_FAILED", new Object[] { serviceName, new Integer(_rev) }, ex);
									}
								}
							} catch (RevisionException ex) {
								throw new RevisionException("BUNDLE_CREATE_FAILED", new Object[] { serviceName, new Integer(_rev) }, ex);
							}
						}
					} else {
						// A bundle already in the store for this revision is reused; its entry
						// nodes are still collected so the index describes it.
						Execution.context().log().event(2, "REVISION_BUNDLE_EXISTS", new Object[] { serviceName, new Integer(_rev) });
						rc.add(buildRelativeBundlePath(this.application.getRawName(), serviceName, _rev));
						ArrayList allEntryNodes = new ArrayList();
						for (int k = 0; k < data.size(); k++) {
							// Skips the File element of each pair; only the entry node is needed
							// here.
							data.get(k++);
							Node entryNode = (Node) data.get(k);
							allEntryNodes.add(entryNode);
						}
						rc.add(allEntryNodes);
					}
				}
			} catch (RevisionNoServiceDirectoryException ex) {
				// A service without registered directories is logged and produces no bundles
				// instead of failing.
				Execution.context().log().event(1, "REVISION_BUNDLE_NO_DATA", serviceName, new Integer(rtRev));
			}
		}
		return rc;
	}

	@Override
	public OutputStream getBundleOutputStream(String serviceName, File f) throws RevisionException {
		// Takes the revision from a directory's eight-digit name.
		return getBundleOutputStream(serviceName, parseFile(f));
	}

	/**
	 * A local store provides the stream itself; otherwise the inherited implementation writes a
	 * local file that closeBundleOutputStream later queues for upload.
	 */
	@Override
	public OutputStream getBundleOutputStream(String serviceName, int _rev) throws RevisionException {
		OutputStream os = null;
		if (this.isLocalStore) {
			os = this.store.getLocalBundleOutputStream(this.application.getRawName(), serviceName, _rev);
		} else {
			os = getLocalBundleOutputStream(null, this.application.getRawName(), serviceName, _rev);
		}
		return os;
	}

	/**
	 * Must be called once per stream obtained from getBundleOutputStream, passing whether the
	 * bundle is complete. For a remote store a successful close adds the returned transfer wrapper
	 * to filesToUpload, which uploadBundles sends later.
	 */
	@Override
	public FileTransferWrapper closeBundleOutputStream(OutputStream os, boolean success) throws RevisionException {
		FileTransferWrapper ftw = null;
		if (this.isLocalStore) {
			ftw = this.store.closeLocalBundleOutputStream(os, success);
		} else {
			ftw = closeLocalBundleOutputStream(os, success);
			if (success && ftw != null) {
				if (this.filesToUpload == null) {
					this.filesToUpload = new ArrayList();
				}
				this.filesToUpload.add(ftw);
			}
		}
		return ftw;
	}

	/**
	 * Writes the revisionManager bundle: an XML declaration followed by the whole index node,
	 * encoded as UTF-8. Its own service and relativePath nodes are added to the index before
	 * printing, so the written document also lists this bundle.
	 */
	protected void createRevisionBundle(Node info, int _rev) throws RevisionException {
		OutputStream os = null;
		boolean complete = false;
		try {
			Execution.context().log().event(2, "REVISION_CREATE_BUNDLE", "revisionManager", new Integer(_rev));
			Execution.context().log().event(3, "REVISION_BUNDLING_REVISION", "revisionManager", new Integer(_rev));

			os = getBundleOutputStream("revisionManager", _rev);

			// UTF-8 matches the encoding named in the declaration and the reader used in
			// installBundlesService and validateStoreId.
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));

			Node serviceBundleNode = createServiceNode("revisionManager");
			info.addChild(serviceBundleNode);
			Node relativePathNode = createRelativePathNode(buildRelativeBundlePath(this.application.getRawName(), "revisionManager", _rev), _rev);
			serviceBundleNode.addChild(relativePathNode);

			pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");

			pw.print(info);
			// Flushing pushes the encoded text into the bundle stream; the writer is not closed,
			// so the stream is closed only once, by closeBundleOutputStream in the finally block.
			pw.flush();
			complete = true;
		} catch (IOException ex) {
			throw new RevisionException(ex);
		} finally {
			if (os != null) {
				FileTransferWrapper ftw = closeBundleOutputStream(os, complete);
				Execution.context().log()
						.event(2, "REVISION_BUNDLE_SIZE", "revisionManager", new Integer(_rev), new Long(ftw.length()));
			}
		}
	}

    /**
     * Unit of work in a synchronization plan. processSteps runs lists of steps and uses
     * requiresCount to decide whether a step must take one of the shared parallel slots before
     * execute runs.
     */
    interface SynchronizationStep
    {
        /**
         * Return the name of the object this step affects.
         *
         * @return Name of the object this step affects (such as an instance name)
         */
        public String getObjectName();

        /**
         * Execute the step.
         *
         * @param synchStatus The status for the step to populate.
         */
        public void execute(SynchInstanceStatus synchStatus, MutableInteger availableCount);

        /**
         * Return the operation that this synchronization step executes.
         */
        public String getOperation();

        /**
         *
         * Indicate whether this step takes up synchronization slots.
         */
        public boolean requiresCount();

        /**
         * Returns a unique identifier for this synchronization step, so that for
         * different instances this step will produce the same indentity only if 
         * the execution it signifies is the same.
         */
        public String identity();
    }

    /**
     * Step that only sleeps a random time below 5000 milliseconds, records a child status named
     * after itself and prints progress; testThreading uses it to exercise processMultiThreaded.
     */
    class DummyStep implements SynchronizationStep {
        protected String name;

        public DummyStep(String name) {
            this.name = name;
        }

        public void execute(SynchInstanceStatus synchStatus, MutableInteger availableCount) {
            SynchInstanceStatus status = new SynchInstanceStatus(name, Instance.getInstance().getRawName());
            status.addStep("dummy");
            synchStatus.setChild(status);
            System.out.println("dummy operation " + name + " started on " + Thread.currentThread().getName());
            Random r = new Random();
            int sleep = r.nextInt(5000);
            try {
                System.out.println("dummy operation on " + Thread.currentThread().getName() +" sleeping or " + sleep);
                Thread.sleep(sleep);
                status.stepSucceeded();
            } catch (InterruptedException ex) {
                status.stepFailed(ex);
            }
            System.out.println("dummy operation " + name + " finished on " + Thread.currentThread().getName());
            return;
        }

        public String getObjectName() {
            return name;
        }

        // returns operation being performed on this object. Used for logging.
        public String getOperation() {
            return "Switching to new data";
        }

        public boolean requiresCount() {
            return true;
        }

        public String identity() {
            return "DummyStep()";
        }
    }

    /**
     * Adds the repository service and relativePath nodes to the index, then, unless the store
     * already holds the bundle, zips every file under the repository root with names relative to
     * the root. An empty repository leaves complete false, so the stream is closed as
     * unsuccessful.
     */
    protected void createRepositoryBundle(Node info, int _rev) throws RevisionException {
        boolean complete = false;
        OutputStream os = null;
        try {
            Execution.context().log().event(2, "REVISION_CREATE_BUNDLE", "repository", new Integer(_rev));
            Node serviceBundleNode = createServiceNode("repository");
            info.addChild(serviceBundleNode);

            Node relativePathNode = createRelativePathNode(buildRelativeBundlePath(application.getRawName(), "repository",
                    _rev), _rev);
            serviceBundleNode.addChild(relativePathNode);
            // Checked after the index nodes are added, so the index refers to the repository
            // bundle whether it is rebuilt or reused.
            boolean exists = store.containsBundle(application.getRawName(), "repository", _rev);

            if (exists) {
                Execution.context().log().event(2, "REVISION_BUNDLE_EXISTS",
                        new Object[] { "repository", new Integer(_rev) });
            } else {
                Execution.context().log().event(3, "REVISION_BUNDLING_REVISION", "repository",
                        new Integer(_rev));

                os = getBundleOutputStream("repository", _rev);

                String repositoryRoot = Repository.getRepositoryPath();
                File repositoryDirectory = new File(repositoryRoot);
                // +1 drops the separator after the root, e.g. root "/r" turns "/r/a/b" into "a/b".
                int repositoryRootLength = repositoryRoot.length() + 1;

                // A null filter takes every file below the root.
                List files = FileUtils.listFilesRecursively(repositoryDirectory, (FileFilter) null);
                List fileNames = new ArrayList(files.size());
                if (files.size() > 0) {
                    for (int m = 0; m < files.size(); m++) {
                        File file = (File) files.get(m);
                        String tmp = file.getAbsolutePath().substring(repositoryRootLength);
                        fileNames.add(FileUtils.normalizePath(tmp));
                    }

                    Zip.zip(os, fileNames, files, Deflater.BEST_SPEED);
                    complete = true;
                }
            }
        } catch (IOException ex) {
            throw new RevisionException(ex);
        } catch (ConfigException ex) {
            throw new RevisionException(ex);
        } finally {
            if (os != null) {
                FileTransferWrapper ftw = closeBundleOutputStream(os, complete);
                Execution.context().log().event(2, "REVISION_BUNDLE_SIZE", "repository", new Integer(_rev),
                        new Long(ftw.length()));
            }
        }
    }

    /**
     * Writes an XML document listing, per repository-backed service, the directory names this
     * manager knows; installRepositoryRevisionBundle reads it on the receiving side and registers
     * the same directories in a new revision.
     */
    protected void createRepositoryRevisionBundle(Node info, int _rev) throws RevisionException {
        boolean complete = false;
        OutputStream os = null;
        try {
            Execution.context().log().event(2, "REVISION_CREATE_BUNDLE", "repositoryRevisions",
                    new Integer(_rev));
            Node serviceBundleNode = createServiceNode("repositoryRevisions");
            info.addChild(serviceBundleNode);

            Node relativePathNode = createRelativePathNode(buildRelativeBundlePath(application.getRawName(),
                    "repositoryRevisions", _rev), _rev);
            serviceBundleNode.addChild(relativePathNode);
            boolean exists = store.containsBundle(application.getRawName(), "repositoryRevisions", _rev);

            if (exists) {
                Execution.context().log().event(2, "REVISION_BUNDLE_EXISTS",
                        new Object[] { "repositoryRevisions", new Integer(_rev) });
            } else {
                Execution.context().log().event(3, "REVISION_BUNDLING_REVISION", "repositoryRevisions",
                        new Integer(_rev));

                os = getBundleOutputStream("repositoryRevisions", _rev);
                PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));
                Node revisionsNode = new Node("revisions");
                addRepositoryServiceRevisions(revisionsNode, "domainDataService", null);
                addRepositoryServiceRevisions(revisionsNode, "ontologyDomainDataService", null);
                addRepositoryServiceRevisions(revisionsNode, "internalUserService", null);
                // For navigationService only directory names starting with "userdata" are listed.
                addRepositoryServiceRevisions(revisionsNode, "navigationService", "userdata");

                pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
                pw.print(revisionsNode.toString());
                pw.flush();

                complete = true;
            }
        } catch (IOException ex) {
            throw new RevisionException(ex);
        } finally {
            if (os != null) {
                FileTransferWrapper ftw = closeBundleOutputStream(os, complete);
                Execution.context().log().event(2, "REVISION_BUNDLE_SIZE", "repositoryRevisions",
                        new Integer(_rev), new Long(ftw.length()));
            }
        }
    }

    /**
     * Each service gets a service element even without directories;
     * RevisionNoServiceDirectoryException just leaves that element empty.
     */
    protected void addRepositoryServiceRevisions(Node revisionsNode, String serviceName, String prefix)
            throws RevisionException {
        Node serviceNode = new Node("service");
        serviceNode.putAttribute("name", serviceName);
        revisionsNode.addChild(serviceNode);

        try {
            String[] files = listFiles(serviceName);
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    if (prefix == null || files[i].startsWith(prefix)) {
                        Node fileNode = new Node("directory");
                        fileNode.setText(files[i]);
                        serviceNode.addChild(fileNode);
                    }
                }
            }
        } catch (RevisionNoServiceDirectoryException ex) {
        }
    }

    /**
     * Replaces the repository contents with the bundle: the existing files are listed first, the
     * zip is extracted over the root, and every previously listed file that was not extracted is
     * deleted. Returns true when at least one such obsolete file was found, even if deleting it
     * failed.
     */
    protected boolean installRepositoryBundle(ArchExecution context, FileTransferWrapper ftw)
            throws IOException, ConfigException, TransportException, DictionaryException {
        boolean rc = false;
        String repositoryRoot = Repository.getRepositoryPath();
        context.log().event(2, "REVISION_PROPAGATE_REPOSITORY", repositoryRoot);
        File repositoryDirectory = new File(repositoryRoot);

        // existing files, skipping the CVSROOT directory and its content
        List existingFiles = FileUtils.listFilesRecursively(repositoryDirectory, new FileFilter() {
            final String pattern1 = File.separator + "CVSROOT";
            final String pattern2 = pattern1 + File.separator;

            public boolean accept(File file) {
                boolean rc = false;
                String path = file.getPath();
                if (file.isFile()) {
                    if (path.indexOf(pattern2) < 0) {
                        rc = true;
                    }
                } else {
                    if (!path.endsWith(pattern1)) {
                        rc = true;
                    }
                }

                return rc;
            }
        });

        InputStream is = null;
        try {
            is = ftw.getInputStream();
            // Obsolete files are recognised by File equality with the extracted set, which
            // compares abstract path strings, so both sides must build paths the same way.
            Collection newFiles = Zip.unzip(is, repositoryDirectory, null);

            HashSet newFilesSet = new HashSet(newFiles);
            for (int i = 0; i < existingFiles.size(); i++) {
                File f = (File) existingFiles.get(i);
                // Only regular files are compared; directories are never deleted here.
                if (f.isFile() && !newFilesSet.contains(f)) {
                    context.log().event(1, "REVISION_PROPAGATE_DETECTED_OBSOLETE_REPOSITORY_FILE",
                            f.getAbsolutePath());
                    if (!f.delete()) {
                        context.log().event(0, "REVISION_PROPAGATE_FAILED_TO_DELETE",
                                f.getAbsolutePath());
                    }
                    rc = true;
                }
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }

        return rc;
    }

    /**
     * Parses the list written by createRepositoryRevisionBundle and calls create on rm for every
     * listed directory, marked full with comment "Propagation", so rm needs an open transaction.
     */
    protected boolean installRepositoryRevisionBundle(RevisionManager rm, Execution context, FileTransferWrapper ftw)
            throws IOException, ConfigException, TransportException, DictionaryException, RevisionException {
        boolean rc = false;
        Repository.getRepositoryPath();
        InputStream is = null;
        try {
            is = ftw.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            NodeBuilder nb = new NodeBuilder();
            Node revisionsNode;
            try {
                revisionsNode = (Node) nb.process(br);

                List servicesNode = revisionsNode.children("service");
                for (int i = 0; i < servicesNode.size(); i++) {
                    Node serviceNode = (Node) servicesNode.get(i);
                    String serviceName = serviceNode.getAttribute("name");

                    List directoryNodes = serviceNode.children("directory");
                    for (int k = 0; k < directoryNodes.size(); k++) {
                        Node directoryNode = (Node) directoryNodes.get(k);

                        // For the first call per path in rm's head revision, create also makes the
                        // directory on disk.
                        rm.create(serviceName, directoryNode.getText(), "Propagation", true);
                    }
                }
            } catch (NodeBuilderException ex) {
                throw new RevisionException(ex);
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }

        return rc;
    }

    /**
     * Chooses between store and inherited implementation the same way getBundleOutputStream does,
     * so the check looks where the streams were opened.
     */
    protected void checkForUnclosedBundleOutpuStreams() throws RevisionException {
        if (isLocalStore) {
            store.checkForUnclosedLocalBundleOutpuStreams();
        } else {
            checkForUnclosedLocalBundleOutpuStreams();
        }
    }

    /**
     * Takes the pending list and clears the field under the object lock, then uploads outside the
     * lock, so bundles closed during a slow upload start a new list instead of joining one already
     * being sent.
     */
    protected void uploadBundles() throws RevisionException {
        ArrayList l = null;
        synchronized (this) {
            if (filesToUpload != null) {
                l = new ArrayList(filesToUpload);
                filesToUpload = null;
            }
        }
        if (l != null) {
            store.uploadBundles(l);
        }

    }

    /**
     * synchStepGroups alternates a group name and its step list, e.g. ["Install bundles", steps1,
     * "Switch data", steps2]. Groups run strictly one after another and the loop stops after the
     * first group that reports failure, so a later group such as switching data starts only when
     * the earlier ones succeeded. A group uses threads only when the object's parallel count
     * exceeds 1 and it has more than one step.
     */
    protected boolean processSteps(TaskStatus schedulerStatus, SynchBase synchObject, SynchInstanceStatus synchStatus,
            List synchStepGroups, MutableInteger availableCount) {
        Execution.context().log().event(4, "ENTERED_METHOD", "processSteps");
        boolean rc = true;
        // i advances by two per group, and rc in the condition stops processing after a failed
        // group.
        for (int i = 0; i < synchStepGroups.size() && rc; i += 2) {
            String operation = (String) synchStepGroups.get(i);
            List synchSteps = (List) synchStepGroups.get(i + 1);

            Execution.context().log().event(4, "REVISION_PROCESSING_SYNCH_STEPS", synchObject.getId(),
                    operation, new Integer(synchSteps.size()));
            boolean multiThreaded = synchObject.getParallelCount() > 1 && synchSteps.size() > 1;
            if (synchSteps != null && synchSteps.size() > 0) {
                if (multiThreaded) {
                    rc = processMultiThreaded(schedulerStatus, synchObject, synchStatus, operation, synchSteps,
                            availableCount, synchObject.getParallelCount());
                } else {
                    rc = processSingleThreaded(schedulerStatus, synchStatus, operation, synchSteps, availableCount);
                }
            }
        }
        Execution.context().log().event(4, "LEFT_METHOD", "processSteps");
        return rc;
    }

    /**
     * Executes the steps in list order on the calling thread. A step that requires a slot waits
     * for one and gives it back in finally, even when execute throws. After each step the shared
     * status is checked, and the remaining steps are skipped once it shows a failure.
     */
    protected boolean processSingleThreaded(TaskStatus schedulerStatus, SynchInstanceStatus synchStatus,
            String operation, List synchSteps, MutableInteger availableCount) {
        Execution.context().log().event(4, "ENTERED_METHOD", "processSingleThreaded");
        boolean rc = true;
        Execution context = Execution.context();

        for (int i = 0; i < synchSteps.size(); i++) {
            SynchronizationStep step = (SynchronizationStep) synchSteps.get(i);
            boolean requiresCount = step.requiresCount();
            if (requiresCount) {
                waitForAvailableCount(availableCount);
            }
            try {
                context.log().event(4, "REVISION_SINGLE_THREADED_PROCESSING_STEP", step.identity());
                step.execute(synchStatus, availableCount);
                context.log().event(4, "REVISION_SINGLE_THREADED_PROCESSED_STEP", step.identity());
                if (synchStatus.failed()) {
                    rc = false;
                    break;
                }
            } finally {
                if (requiresCount) {
                    incrementAvailableCount(availableCount);
                }
            }
        }
        Execution.context().log().event(4, "LEFT_METHOD", "processSingleThreaded", synchStatus);
        return rc;
    }

    /**
     * Worker thread that pulls steps from the shared iterator until it runs out. The iterator is
     * the lock for taking steps and for the completed list, and the monitor the coordinating
     * thread waits on, which is why each finished step is added and notifyAll called inside
     * synchronized (it).
     */
    class StepWorker extends Thread {
        protected ArrayList completed;

        protected HashSet concurrent;

        protected Iterator it;

        protected SynchInstanceStatus synchStatus;

        protected MutableInteger availableCount;

        public StepWorker(ThreadGroup tg, String name, ArrayList completed, HashSet concurrent, Iterator it,
                SynchInstanceStatus synchStatus, MutableInteger availableCount) {
            super(tg, name);
            this.completed = completed;
            this.concurrent = concurrent;
            this.it = it;
            this.availableCount = availableCount;
            this.synchStatus = synchStatus;
        }

        public void run() {
            while (true) {
                SynchronizationStep step = null;
                // Taking the next step under the iterator lock keeps two workers from receiving
                // the same step.
                synchronized (it) {
                    if (it.hasNext()) {
                        step = (SynchronizationStep) it.next();
                    } else {
                        break;
                    }
                }

                // concurrent holds the steps currently running and is guarded by its own monitor,
                // separate from the iterator lock.
                synchronized (concurrent) {
                    concurrent.add(step);
                }

                boolean requiresCount = step.requiresCount();
                if (requiresCount) {
                    waitForAvailableCount(availableCount);
                }
                try {
                    // An exception from execute ends this worker after the finally block, but the
                    // step is still counted as completed, so the coordinator's count still reaches
                    // the step total.
                    step.execute(synchStatus, availableCount);
                } finally {
                    if (requiresCount) {
                        incrementAvailableCount(availableCount);
                    }
                    synchronized (concurrent) {
                        concurrent.remove(step);
                    }
                    synchronized (it) {
                        completed.add(step);
                        it.notifyAll();
                    }
                }
            }
            System.out.println(getName() + "exiting");
        }
    };

    /**
     * Runs one group on up to parallelCount workers in a new thread group and blocks until every
     * step has completed or the shared status shows a failure, then joins all workers. Example: 8
     * steps with parallelCount 6 start six workers; with availableCount at 3, at most three
     * slot-requiring steps run at once and the others wait in waitForAvailableCount.
     */
    protected boolean processMultiThreaded(TaskStatus schedulerStatus, SynchBase synchObject,
            SynchInstanceStatus synchStatus, String operation, List synchSteps, MutableInteger availableCount,
            int parallelCount) {
        Execution.context().log().event(4, "ENTERED_METHOD", "processMultiThreaded");
        boolean rc = true;
        // No more threads than steps are started, e.g. 3 steps with parallelCount 6 give 3
        // workers.
        if (synchSteps.size() < parallelCount) {
            parallelCount = synchSteps.size();
        }

        HashSet concurrentInstances = new HashSet();
        StepWorker[] workers = new StepWorker[parallelCount];
        Iterator it = synchSteps.iterator();
        ArrayList completed = new ArrayList(parallelCount);
        Throwable failure = null;
        Execution context = Execution.context();

        String baseName = "Synch: " + synchObject.getId() + ": " + operation;
        ThreadGroup tg = new ThreadGroup(baseName);

        // Holding the iterator lock while starting workers and between each completion check and
        // wait() means no worker can add to completed in the gap, so no notifyAll is missed;
        // wait() releases the lock so workers can take steps.
        synchronized (it) {
            for (int i = 0; i < parallelCount; i++) {
                StepWorker sw = new StepWorker(tg, "worker" + i, completed, concurrentInstances, it, synchStatus,
                        availableCount);
                context.log().event(4, "REVISION_MULTI_THREADED_STARTED_THREAD", sw.getName());
                workers[i] = sw;
                sw.start();
            }

            boolean done = false;
            try {
                while (!done) {
                    // completed only grows, so reaching the number of steps means every step has
                    // finished its bookkeeping.
                    if (completed.size() == synchSteps.size()) {
                        break;
                    }
                    context.log().event(4, "REVISION_MULTI_THREADED_BEFORE_WAIT");
                    it.wait();
                    context.log().event(4, "REVISION_MULTI_THREADED_AFTER_WAIT", completed);
                    // On failure the coordinator stops waiting, but workers keep taking the
                    // remaining steps; the join below waits for them to finish.
                    if (synchStatus.failed()) {
                        context.log().event(4, "REVISION_MULTI_THREADED_DETECTED_FAILURE",
                                synchStatus.getFailedInstances());
                        done = true;
                        rc = false;
                    }
                }
            } catch (InterruptedException ex) {
                context.log().event(4, "REVISION_MULTI_THREADED_BEFORE_INTERRUPTED", tg.getName());
                // Interruption of the coordinator becomes ThreadDeath with the
                // InterruptedException as cause, and the workers are left running.
                ThreadDeath dt = new ThreadDeath();
                dt.initCause(ex);
                throw dt;
            }
        }

        // join() thread;
        context.log().event(4, "REVISION_MULTI_THREADED_BEFORE_JOINING", new Boolean(rc));
        for (int i = 0; i < parallelCount; i++) {
            StepWorker sw = workers[i];
            try {
                // When the current thread is interrupted, workers are interrupted instead of
                // joined; an interrupt during join also interrupts that worker.
                if (Thread.currentThread().isInterrupted()) {
                    context.log().event(4, "REVISION_MULTI_THREADED_INTERRUPTING", sw);
                    sw.interrupt();
                } else {
                    context.log().event(4, "REVISION_MUTLI_THREADED_JOINING", sw);
                    sw.join();
                }
            } catch (InterruptedException ex) {
                context.log().event(4, "REVISION_MUTLI_THREADED_INTERRUPTED", sw.getName());
                sw.interrupt();
            }
        }

        // A still-set interrupt flag ends the call with ThreadDeath instead of returning rc.
        if (Thread.currentThread().isInterrupted()) {
            context.log().event(4, "REVISION_MUTLI_THREADED_INTERRUPTED", tg.getName());
            throw new ThreadDeath();
        }

        context.log().event(4, "REVISION_MUTLI_THREADED_AFTER_JOINING", failure);

        context.log().event(4, "LEFT_METHOD", "processMultiThreaded");
        return rc;
    }

    /**
     * Resolves the named group for the environment and checks that its member instances can be
     * reached for this application. Each unreachable instance is logged, and all their names are
     * joined into one exception message, e.g. "a, b".
     */
    public SynchGroup getSynchGroup(TaskStatus schedulerStatus, InstanceEnvironment env, String groupName)
            throws RevisionException {
        String appName = application.getRawName();

        SynchGroup synchGroup = null;
        try {
            synchGroup = Instance.getInstance().getSynchGroup(groupName, env);
        } catch (TransportException ex) {
            // handleException always throws, so the code below never runs with synchGroup still
            // null.
            handleException(schedulerStatus, "Unable to find synch group definition with name " + groupName, ex);
        }

        List failedStatus = synchGroup.checkConnectivity(schedulerStatus, appName);
        if (failedStatus != null && failedStatus.size() > 0) {
            Log log = Execution.context().log();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < failedStatus.size(); i++) {
                SynchInstanceStatus sis = (SynchInstanceStatus) failedStatus.get(i);
                if (i != 0) {
                    sb.append(", ");
                }
                sb.append(sis.getName());
                log.event(0, "REVISION_CONTACT_REMOTE_INSTANCE_FAILED", sis.getName(),
                        sis.getActingInstance(), sis.getFailure());
            }
            throw new RevisionException("REVISION_CONTACT_REMOTE_INSTANCES_FAILED", new Object[] { groupName, appName,
                    sb.toString() });
        }

        return synchGroup;
    }

    /**
     * Counting semaphore on the MutableInteger's own monitor: waits while no slot is free, then
     * takes one. Interruption is converted into ThreadDeath carrying the InterruptedException as
     * cause.
     */
    protected void waitForAvailableCount(MutableInteger availableCount) {
        Execution.context().log().event(4, "ENTERED_METHOD", "waitForAvailableCount");
        synchronized (availableCount) {
            Execution.context().log().event(4, "REVISION_AVAILABLE_COUNT",
                    new Integer(availableCount.value()));
            // A loop rather than a single test, because a wakeup does not guarantee that a slot is
            // still free when this thread runs.
            while (availableCount.value() <= 0) {
                try {
                    availableCount.wait();
                } catch (InterruptedException ex) {
                    ThreadDeath dt = new ThreadDeath();
                    dt.initCause(ex);
                    throw dt;
                }
            }
            availableCount.decrement(1);
            Execution.context().log().event(4, "REVISION_NEW_AVAILABLE_COUNT",
                    new Integer(availableCount.value()));
        }
        Execution.context().log().event(4, "LEFT_METHOD", "waitForAvailableCount");
    }

    /**
     * Returns one slot and wakes a single waiter, which matches releasing exactly one slot.
     */
    protected void incrementAvailableCount(MutableInteger availableCount) {
        Execution.context().log().event(4, "ENTERED_METHOD", "incrementAvailableCount");
        synchronized (availableCount) {
            availableCount.increment(1);
            Execution.context().log().event(4, "REVISION_NEW_AVAILABLE_COUNT",
                    new Integer(availableCount.value()));
            availableCount.notify();
        }
        Execution.context().log().event(4, "LEFT_METHOD", "incrementAvailableCount");
    }

    public void installBundles(TaskStatus schedulerStatus, SynchGroup synchGroup, int _rev, HashSet services)
            throws RevisionException
        {

        // Installs the bundles of revision _rev on every instance of the synch group: fetches the
        // bundle descriptors and their MD5 files from the store, then runs installBundlesBase with
        // the group's maximum parallel count as slots. The synch outcome is written into the
        // revision, in memory or through the store, and the scheduler status is set from both the
        // tree status and its own earlier state.
        EventInstance eventInstance = RevisionLogEvents.startSynchInstallBundles(synchGroup.getId(), _rev);
        schedulerStatus.setMessage(eventInstance);
        try
            {
            ExecutionMode currentMode = null;
            ArchExecution context = ArchExecution.context();
            String appName = application.getRawName();
            // A revision not marked synchronizable is reported as a task failure without
            // installing anything.
            if (!store.isSynchronizable(appName, _rev))
                {
                schedulerStatus.setMessage(RevisionLogEvents.recordSynchRevisionNotSynchronizable(_rev));
                schedulerStatus.setFailed();
                } else
                {
                // The group status collects one child status per instance; it is dumped to the log
                // and stored with the revision in the finally block.
                SynchInstanceStatus synchStatus = new SynchInstanceStatus(synchGroup.getId(),
                        Instance.getInstance().getRawName());
                try
                    {
                    try
                        {
                        currentMode = context.setExecutionMode(ExecutionMode.SYNCHRONIZATION);
                        if (services != null)
                            {
                            // Adds to the caller's own set, so the revisionManager bundle is
                            // always fetched when a filter is given; installation needs it to
                            // check the store id and to rebuild the revision entries.
                            services.add("revisionManager");
                            }

                        HashMap service2BundleMap = null;
                        HashMap service2md5Map = null;
                        try
                            {
                            service2BundleMap = getBundles(_rev, services);
                            service2md5Map = store.fetchMD5Files(service2BundleMap);
                            } catch (RevisionException ex)
                            {
                            // Missing bundles or MD5 files become REVISION_DATA_NOT_AVAILABLE,
                            // naming this execution and the revision.
                            throw new RevisionException("REVISION_DATA_NOT_AVAILABLE", new Object[]
                                { context.getRawName(), new Integer(_rev) }, ex);
                            }
                        // The same MutableInteger is shared by every step of the tree, so the
                        // group's maximum caps concurrent slot-requiring steps across all levels.
                        MutableInteger availableCount = new MutableInteger(synchGroup.getMaxParallelCount());
                        installBundlesBase(schedulerStatus, synchGroup, synchStatus, availableCount, service2BundleMap,
                                service2md5Map, _rev, synchGroup.redeployAllAtOnce());

                        if (!synchStatus.failed())
                            {
                            if (!schedulerStatus.isFailed())
                                {
                                schedulerStatus.setSuccess();
                                } else
                                {
                                RevisionLogEvents.recordSynchFailure(synchGroup.getId());
                                schedulerStatus.setFailed();
                                }
                            } else
                            {
                            StringBuffer sb = new StringBuffer();
                            synchStatus.dump(sb, 1);
                            RevisionLogEvents.recordSynchFailureWithStatus(synchGroup.getId(), sb.toString());
                            schedulerStatus.setFailed();
                            }
                        synchStatus.setComplete();
                        } catch (TransportException ex)
                        {
                        // A transport failure sets the scheduler status the same way as a normal
                        // run before it is rethrown wrapped.
                        if (!synchStatus.failed())
                            {
                            if (!schedulerStatus.isFailed())
                                {
                                schedulerStatus.setSuccess();
                                } else
                                {
                                RevisionLogEvents.recordSynchFailure(synchGroup.getId());
                                schedulerStatus.setFailed();
                                }
                            } else
                            {
                            StringBuffer sb = new StringBuffer();
                            synchStatus.dump(sb, 1);
                            RevisionLogEvents.recordSynchFailureWithStatus(synchGroup.getId(), sb.toString());
                            schedulerStatus.setFailed();
                            }
                        throw new RevisionException(ex);
                        } finally
                        {
                        // The status is dumped and stored on every path, failures included.
                        synchStatus.dump();
                        try
                            {
                            storeSynchStatus(synchGroup, _rev, synchStatus, eventInstance);
                            } finally
                            {
                            // The previous mode is restored only when it was something other than
                            // SYNCHRONIZATION; storeSynchStatus runs first, still in
                            // SYNCHRONIZATION mode.
                            if ((currentMode != null) && !currentMode.equals(ExecutionMode.SYNCHRONIZATION))
                                {
                                try
                                    {
                                    context.setExecutionMode(currentMode);
                                    } catch (TransportException ex)
                                    {
                                    throw new RevisionException(ex);
                                    }
                                }
                            }
                        }
                    } catch (RevisionException ex)
                    {
                    handleException(schedulerStatus, "Installation of bundles failed for " + appName + " with revision "
                            + _rev + " failed.", ex);
                    } catch (Throwable t)
                    {
                    if (t instanceof ThreadDeath)
                        {
                        throw (ThreadDeath) t;
                        }
                    handleException(schedulerStatus, "Installation of bundles failed for " + appName + " with revision "
                            + _rev + " failed unexpectedly.", t);
                    }
                }
            } finally
            {
            RevisionLogEvents.endEvent(eventInstance);
            schedulerStatus.setMessage(eventInstance);
            }
        }

    /**
     * Records a synchronization element with group, passed or failed, date, actor, event id and
     * the full status dump as text. If revision _rev is being built in memory the element is
     * appended there, and that revision must carry mode runtime; otherwise the store adds it to
     * the stored revision.
     */
    protected void storeSynchStatus(SynchGroup synchGroup, int _rev, SynchInstanceStatus synchStatus,
            EventInstance eventInstance) throws RevisionException
        {

        String actor = Execution.context().getActor();
        Node synchNode = new Node("synchronization");
        synchNode.putAttribute("synchGroup", synchGroup.getId());
        // success() is evaluated when the node is built, after the whole tree has run.
        synchNode.putAttribute("status", synchStatus.success() ? "passed" : "failed");
        synchNode.putAttribute("date", new Date().toString());
        synchNode.putAttribute("actor", actor);
        synchNode.putAttribute("eventId", eventInstance.getExternalId());
        StringBuffer sb = new StringBuffer();
        synchStatus.dump(sb, 0);
        synchNode.setText(sb.toString());

        //see if a new revision node is being constructed for this revision
        Node revisionNode = null;
        if (revision2NewRevisionNodeMap != null)
            {
            revisionNode = (Node) revision2NewRevisionNodeMap.get(new Integer(_rev));
            }
        if (revisionNode != null)
            {
            String tmp = revisionNode.getAttribute("mode");
            // Same rule as setSynchFlag: an in-memory revision must already be marked by
            // enableRuntime.
            if ((tmp == null) || !tmp.equals("runtime"))
                {
                throw new RevisionException("REVISION_NOT_RUNTIME", new Object[]
                    { application.getRawName(), new Integer(_rev) });
                }
            revisionNode.addChild(synchNode);
            } else
            {
            store.addSynchStatus(application.getRawName(), _rev, synchNode);
            }

        }

    /**Installs bundles for the synch object.  synchStatus should aggregate information from steps added to the synch plan.*/
    protected void installBundlesBase(TaskStatus schedulerStatus, SynchBase synchObject,
            SynchInstanceStatus synchStatus, MutableInteger availableCount, HashMap service2BundleMap,
            HashMap service2md5Map, int _rev, boolean redeployAllAtOnce)
        {

        // Group-level form, which never processes the local instance itself.
        installBundlesBase(schedulerStatus, synchObject, synchStatus, availableCount, service2BundleMap, service2md5Map,
                _rev, redeployAllAtOnce, false);
        }

    protected void installBundlesBase(TaskStatus schedulerStatus, SynchBase synchObject,
            SynchInstanceStatus synchStatus, MutableInteger availableCount, HashMap service2BundleMap,
            HashMap service2md5Map, int _rev, boolean redeployAllAtOnce, boolean processLocalInstance)
        {
        // Builds up to two step groups for synchObject and runs them in order. "Install bundles"
        // holds a local install step when processLocalInstance is set plus one InstallBundleStep
        // per child object whose data is loaded. For a group or instance, "Switch data" holds,
        // when redeployAllAtOnce is false, only a local switch step if processLocalInstance is
        // set, and when it is true a SwitchDataStep for every direct instance, which then switch
        // only after every install succeeded.
        Execution.context().log().event(4, "ENTERED_METHOD", new Object[]
            { "installBundlesBase", synchObject.getId(), redeployAllAtOnce ? "allAtOnce" : "sequential",
                processLocalInstance ? "processLocal" : "" });

        List objects = synchObject.getObjects();

        ArrayList synchStepGroups = new ArrayList(2);
        ArrayList steps = new ArrayList((objects != null ? objects.size() : 0) + 1);

        // processLocalInstance is true only on an instance reached remotely, which then installs
        // its own data alongside its children.
        if (processLocalInstance)
            {
            steps.add(new InstallBundleLocallyStep(schedulerStatus, service2BundleMap, service2md5Map, _rev,
                    redeployAllAtOnce));
            }

        if (objects != null)
            {
            if (objects.size() > 0)
                {
                for (int i = 0; i < objects.size(); i++)
                    {
                    SynchBase sb = (SynchBase) objects.get(i);
                    if (sb.loadData()) //don't want to install bundles for objects that do not have data loaded
                        {
                        steps.add(new InstallBundleStep(schedulerStatus, sb, service2BundleMap, service2md5Map, _rev,
                                redeployAllAtOnce));
                        }
                    }
                }
            }

        if (steps.size() > 0)
            {
            synchStepGroups.add("Install bundles");
            synchStepGroups.add(steps);
            for (int i = 0; i < steps.size(); i++)
                {
                Execution.context().log().event(4, "INSTALL_BUNDLES_BASE_STEP", ((SynchronizationStep)steps.get(i)).identity());
                }
            }

        // Only groups and instances get the switch group; other synch objects stop after
        // installing.
        if (((synchObject instanceof SynchGroup) || (synchObject instanceof SynchInstance)))
            {
            List dependentInstances = synchObject.listDirectInstances();
            steps = new ArrayList(dependentInstances.size());
            if (!redeployAllAtOnce)
                {
                if (processLocalInstance)
                    {
                    steps.add(new SwitchDataLocallyStep(schedulerStatus, _rev));
                    }
                } else
                {
                if ((dependentInstances != null) && (dependentInstances.size() > 0))
                    {
                    for (int i = 0; i < dependentInstances.size(); i++)
                        {
                        SynchInstance si = (SynchInstance) dependentInstances.get(i);
                        // This branch only runs with redeployAllAtOnce true, so every direct
                        // instance gets a switch step whatever its loadData value.
                        if (redeployAllAtOnce || !si.loadData())
                            {
                            steps.add(new SwitchDataStep(schedulerStatus, si, _rev, redeployAllAtOnce));
                            }
                        }
                    }

                }

            if (steps.size() > 0)
                {
                synchStepGroups.add("Switch data");
                synchStepGroups.add(steps);
                for (int i = 0; i < steps.size(); i++)
                    {
                    Execution.context().log().event(4, "INSTALL_BUNDLES_BASE_STEP", ((SynchronizationStep)steps.get(i)).identity());
                    }
                }

            }

        processSteps(schedulerStatus, synchObject, synchStatus, synchStepGroups, availableCount);

        Execution.context().log().event(4, "LEFT_METHOD", "installBundlesBase");
        }

    // step to switch to the new data locally
    class SwitchDataLocallyStep implements SynchronizationStep
    {
        /**
         * Switches this instance to the installed revision through switchDataLocally; it takes no
         * slot, so it can run while other steps hold all slots.
         */
        protected TaskStatus schedulerStatus;

        protected int revision;

        public SwitchDataLocallyStep(TaskStatus schedulerStatus, int revision)
        {
            this.schedulerStatus = schedulerStatus;
            this.revision = revision;
        }

        public void execute(SynchInstanceStatus synchStatus, MutableInteger availableCount)
        {
            switchDataLocally(synchStatus, revision);
        }

        public String getObjectName()
        {
            return Instance.getInstance().getName();
        }

        public String getOperation()
        {
            return "Switching to new data";
        }

        public boolean requiresCount()
        {
            return false;
        }

        public String identity()
        {
            return "SwitchDataLocallyStep()";
        }
    }

    /**
     * Installs on one remote instance: creates a child status, locates the instance's
     * RevisionManager and calls installBundlesRemote there, passing whether that manager is a
     * proxy. The status returned by the remote call replaces the local child, and the finally
     * block sets it again so the parent ends up with the latest child status.
     */
    protected void installBundlesInstance(TaskStatus schedulerStatus, SynchInstance synchInstance,
            SynchInstanceStatus synchStatus, HashMap service2BundleMap, HashMap service2md5Map, int _rtRev,
            boolean redeployAllAtOnce)
        {
        EventInstance eventInstance = RevisionLogEvents.startSynchInstallBundlesInstance(synchInstance.getName());
        try
            {
            SynchInstanceStatus status = new SynchInstanceStatus(synchInstance.getName(), Instance.getInstance()
                    .getRawName());
            synchStatus.setChild(status);

            RevisionManager remoteManager = null;
            try
                {
                Execution.context().log().event(4, "REVISION_INSTALL_BUNDLES_REMOTE_SYNCH_INSTANCE", synchInstance.getId());
                try
                    {
                    status.addStep("Locating remote instance");
                    remoteManager = synchInstance.revisionManager(Execution.context().getRawName());
                    status.stepSucceeded();
                    } catch (TransportException ex)
                    {
                    RevisionException rex = new RevisionException("INSTALL_BUNDLES_SYNCH_INSTANCE_LOCATE_FAILED",
                            new Object[]
                                { synchInstance.getId() }, ex);
                    RevisionLogEvents.recordSynchLocateRemoteInstanceFailed(synchInstance.getId(), rex);
                    // A locate failure is recorded on the child status and ends this step without
                    // throwing, so the parent sees a failed instance.
                    status.stepFailed(rex);
                    //tried to locate the instance and could not... quit with a failure
                    return;
                    }
                try
                    {
                    // The proxy test tells the remote side whether it was reached through the
                    // transport, which decides whether it downloads bundles and installs its own
                    // data.
                    status = remoteManager.installBundlesRemote(synchInstance, status,
                            _rtRev, service2BundleMap, service2md5Map, redeployAllAtOnce,
                            Proxy.isProxyClass(remoteManager.getClass()));
                    } catch (Throwable t)
                    {
                    RevisionException rex = new RevisionException("INSTALL_BUNDLES_SYNCH_INSTANCE_FAILED",
                            new Object[]
                                { synchInstance.getId() }, t);
                    RevisionLogEvents.recordSynchInstallBundlesRemoteInstanceFailed(synchInstance.getId(), rex);
                    status.addStep("Installing bundles");
                    status.stepFailed(rex);
                    // ThreadDeath is rethrown after being recorded as a failed step; other
                    // throwables only fail the step.
                    if (t instanceof ThreadDeath)
                        {
                        throw (ThreadDeath) t;
                        }
                    }

                } finally
                {
                synchStatus.setChild(status);
                }
            } finally
            {
            RevisionLogEvents.endEvent(eventInstance);
            schedulerStatus.setMessage(eventInstance);
            }
        }

    /**
     * Same structure as installBundlesInstance, calling switchDataRemote on the located instance.
     */
    protected void switchDataInstance(TaskStatus schedulerStatus, SynchInstance synchInstance,
            SynchInstanceStatus synchStatus, int _rtRev, boolean redeployAllAtOnce)
        {
        EventInstance eventInstance = RevisionLogEvents.startSynchSwitchDataInstance(synchInstance.getName());
        try
            {
            SynchInstanceStatus status = new SynchInstanceStatus(synchInstance.getName(), Instance.getInstance()
                    .getRawName());
            synchStatus.setChild(status);

            RevisionManager remoteManager = null;
            try
                {
                Execution.context().log().event(4, "REVISION_SWITCH_DATA_SYNCH_INSTANCE", synchInstance.getId());
                try
                    {
                    status.addStep("Locating remote instance");
                    remoteManager = synchInstance.revisionManager(Execution.context().getRawName());
                    status.stepSucceeded();
                    } catch (TransportException ex)
                    {
                    RevisionException rex = new RevisionException("SYNCH_SWITCH_DATA_INSTANCE_LOCATE_FAILED",
                            new Object[]
                                { synchInstance.getId() }, ex);
                    RevisionLogEvents.recordSynchLocateRemoteInstanceFailed(synchInstance.getId(), rex);
                    status.stepFailed(rex);
                    //tried to locate the instance and could not... quit with a failure
                    return;
                    }
                try
                    {
                    status = remoteManager.switchDataRemote(synchInstance, status, _rtRev,
                            redeployAllAtOnce, Proxy.isProxyClass(remoteManager.getClass()));
                    } catch (Throwable t)
                    {
                    RevisionException rex = new RevisionException("SWITCH_DATA_SYNCH_INSTANCE_FAILED", new Object[]
                        { synchInstance.getId() }, t);
                    RevisionLogEvents.recordSynchSwitchDataRemoteInstanceFailed(synchInstance.getId(), rex);
                    status.addStep("Switching to new data");
                    status.stepFailed(rex);
                    if (t instanceof ThreadDeath)
                        {
                        throw (ThreadDeath) t;
                        }
                    }

                } finally
                {
                synchStatus.setChild(status);
                }
            } finally
            {
            RevisionLogEvents.endEvent(eventInstance);
            schedulerStatus.setMessage(eventInstance);
            }
        }

    public SynchInstanceStatus installBundlesRemote(SynchInstance synchInstance, SynchInstanceStatus synchStatus,
            int _rtRev, HashMap service2BundleMap, HashMap service2md5Map, boolean redeployAllAtOnce, boolean isRemote)
        {
        // Runs on the target instance. When reached through a proxy and this instance keeps a
        // local store, bundles are first copied in if the synch instance or the instance role
        // requires storing them. The install tree then runs with processLocalInstance equal to
        // isRemote, so local install and switch steps only run when the call came from another
        // instance.
        EventInstance eventInstance = RevisionLogEvents.startSynchInstallBundlesRemote(_rtRev);
        try {
          Execution.context().log().event(4, "REVISION_INSTALL_BUNDLE_SYNCH_INSTANCE", new Object[]
              { "installBundlesRemote", synchInstance.getId(), redeployAllAtOnce ? "allAtOnce" : "sequential" });
          // A fresh TaskStatus keeps the remote work from writing into the caller's scheduler
          // status; results travel back only through synchStatus.
          TaskStatus _status = new TaskStatus();
          MutableInteger availableCount = new MutableInteger(synchInstance.getMaxParallelCount());

          boolean downloadBundles = isRemote && isLocalStore
              && (synchInstance.mustStoreBundles() ||
              Instance.getInstance().isOperationAllowed(Instance.STORE_SYNCH_BUNDLES));
          if (downloadBundles) {
            downloadBundlesStep(synchStatus, _rtRev, service2BundleMap, service2md5Map);
          }

          // A failed download skips installation entirely; the failed step is already recorded in
          // synchStatus.
          if (!synchStatus.failed()) {
            installBundlesBase(_status, synchInstance, synchStatus, availableCount, service2BundleMap, service2md5Map,
                               _rtRev, redeployAllAtOnce, isRemote);

          }

          synchStatus.setComplete();
          Execution.context().log().event(4, "LEFT_METHOD", "installBundlesRemote");
        } finally {
          RevisionLogEvents.endEvent(eventInstance);
        }
        return synchStatus;
        }

    public SynchInstanceStatus switchDataRemote(SynchInstance synchInstance, SynchInstanceStatus synchStatus,
            int _rtRev, boolean redeployAllAtOnce, boolean isRemote)
        {
        // Runs the switch tree on the target instance with its own slot counter and a separate
        // TaskStatus, and returns the filled status to the caller.
        EventInstance eventInstance = RevisionLogEvents.startSynchSwitchDataRemote(_rtRev);
        try
            {
            TaskStatus _status = new TaskStatus();
            MutableInteger availableCount = new MutableInteger(synchInstance.getMaxParallelCount());

            switchDataBase(_status, synchInstance, synchStatus, availableCount, _rtRev, redeployAllAtOnce, isRemote);

            synchStatus.setComplete();
            } finally
            {
            RevisionLogEvents.endEvent(eventInstance);
            }
        return synchStatus;
        }

    protected void switchDataBase(TaskStatus schedulerStatus, SynchBase synchObject, SynchInstanceStatus synchStatus,
            MutableInteger availableCount, int _rev, boolean redeployAllAtOnce, boolean isRemote)
        {
        // Unlike installBundlesBase, always includes the local switch step and a SwitchDataStep
        // for every direct instance, regardless of loadData or redeployAllAtOnce.
        Execution.context().log().event(4, "ENTERED_METHOD", "switchDataBase", synchObject.getId());

        ArrayList synchStepGroups = new ArrayList(1);

        List dependentInstances = synchObject.listDirectInstances();
        ArrayList steps = new ArrayList(dependentInstances.size());
        steps.add(new SwitchDataLocallyStep(schedulerStatus, _rev));

        if ((dependentInstances != null) && (dependentInstances.size() > 0))
            {
            for (int i = 0; i < dependentInstances.size(); i++)
                {
                SynchInstance si = (SynchInstance) dependentInstances.get(i);
                steps.add(new SwitchDataStep(schedulerStatus, si, _rev, redeployAllAtOnce));
                }
            }

        if (steps.size() > 0)
            {
            synchStepGroups.add("Switch data");
            synchStepGroups.add(steps);
            for (int i = 0; i < steps.size(); i++)
                {
                Execution.context().log().event(4, "INSTALL_BUNDLES_BASE_STEP", ((SynchronizationStep)steps.get(i)).identity());
                }
            }

        processSteps(schedulerStatus, synchObject, synchStatus, synchStepGroups, availableCount);

        Execution.context().log().event(4, "LEFT_METHOD", "switchDataBase");
        }

    protected void downloadBundlesStep(SynchInstanceStatus synchStatus, int _rtRev, HashMap service2BundleMap)
        {
        // Variant without MD5 files: gathers every bundle descriptor of all services into one
        // list, hands it to the store, and logs each bundle the store reports as added.
        Execution.context().log().event(4, "ENTERED_METHOD", "downloadBundlesStep");
        long startTime = System.currentTimeMillis();

        synchStatus.addStep("Downloading bundles");
        try
            {
            ArrayList l = new ArrayList();
            Iterator it = service2BundleMap.values().iterator();
            while (it.hasNext())
                l.addAll((List) it.next());

            // The store receives the whole list at once and returns the bundles it added, which
            // are only logged.
            List tmp = store.uploadBundles(l);
            if ((tmp != null) && tmp.size() > 0)
                {
                for (int i = 0; i < tmp.size(); i++)
                    {
                    Execution.context().log().event(3, "REVSION_BUNDLE_ADDED_TO_STORE", tmp.get(i));
                    }
                }
            Execution.context().log().event(2, "REVISION_DOWNLOADING_BUNDLES_SUCCEEDED", Execution.context().getRawName(), new Integer(_rtRev),
                    new Long(System.currentTimeMillis() - startTime));

            synchStatus.stepSucceeded();
            } catch (RevisionException ex)
            {
            synchStatus.stepFailed(ex);
            }
        Execution.context().log().event(4, "LEFT_METHOD", "downloadBundlesStep");
        }

    protected void downloadBundlesStep(SynchInstanceStatus synchStatus, int _rtRev, HashMap service2BundleMap,
            HashMap service2md5Map)
        {
        // Same as the three-argument form, but passes the MD5 files to the store along with the
        // bundles.
        Execution.context().log().event(4, "ENTERED_METHOD", "downloadBundlesStep");
        long startTime = System.currentTimeMillis();

        synchStatus.addStep("Downloading bundles");
        try
            {
            ArrayList l = new ArrayList();
            Iterator it = service2BundleMap.values().iterator();
            while (it.hasNext())
                l.addAll((List) it.next());

            List tmp = store.uploadBundles(l, service2md5Map);
            if ((tmp != null) && tmp.size() > 0)
                {
                for (int i = 0; i < tmp.size(); i++)
                    {
                    Execution.context().log().event(3, "REVSION_BUNDLE_ADDED_TO_STORE", tmp.get(i));
                    }
                }
            Execution.context().log().event(2, "REVISION_DOWNLOADING_BUNDLES_SUCCEEDED", Execution.context().getRawName(), new Integer(_rtRev),
                    new Long(System.currentTimeMillis() - startTime));

            synchStatus.stepSucceeded();
            } catch (RevisionException ex)
            {
            synchStatus.stepFailed(ex);
            }
        Execution.context().log().event(4, "LEFT_METHOD", "downloadBundlesStep");
        }
    
    protected void installBundlesLocally(SynchInstanceStatus synchStatus, int _rtRev, HashMap service2BundleMap, HashMap service2md5Map, boolean redeployAllAtOnce)
    {
        // Wraps the local install in the service manager's exclusive mode for this application. If
        // another operation holds it, the step fails as a concurrent operation and nothing is
        // installed; exclusive mode is left only when it was entered here.
        Execution.context().log().event(4, "ENTERED_METHOD", "installBundlesLocally");
        ArchExecution context = ArchExecution.context();
        Application app = context.getApplication();
        synchStatus.addStep("Installing bundles");
        boolean exclusive = false;
        try {
            manager.enterExclusiveMode(context.getRawName(), new Object[] { "installBundles", app.getRawName(), new Integer(_rtRev) });
            exclusive = true;
        }
        catch (TransportException ex) {
            synchStatus.stepFailed(RevisionLogEvents.recordSynchConcurrentOperation(ex));
        }
        if (exclusive) {
            try {
                if (!synchStatus.failed()) {
                    installBundlesLocallyImpl(synchStatus, _rtRev, service2BundleMap, service2md5Map, redeployAllAtOnce);
                }
            }
            catch (RevisionException ex) {
                synchStatus.stepFailed(ex);
            }
            finally {
                manager.leaveExclusiveMode(context.getRawName());
            }
        }
        Execution.context().log().event(4, "LEFT_METHOD", "installBundlesLocally");
    }
    
    // returns false if the runtime revision is already deployed, true otherwise
    protected boolean installBundlesLocallyImpl(SynchInstanceStatus synchStatus, int _rtRev, HashMap service2BundleMap, HashMap service2md5Map, boolean redeployAllAtOnce) throws RevisionException
    {
        // An instance already running _rtRev counts as success with a note and installs nothing.
        // Otherwise the store id is checked, the mode is raised to SYNCHRONIZATION, and the
        // context's manager for that mode rebuilds the revisions and installs service data; its
        // rundownComment describes the revision and services for the later rundown.
        ExecutionMode currentMode = null;
        ArchExecution context = ArchExecution.context();
        Application app = context.getApplication();
        Gateway gw = null;
        RevisionManagerImpl rm = null;
        boolean rc = true;
        long startTime = System.currentTimeMillis();
        EventInstance eventInstance = RevisionLogEvents.startSynchInstallBundlesLocally(_rtRev, redeployAllAtOnce);
        try {
            if (context.getRevision() == _rtRev) {
                RevisionLogEvents.recordSynchRuntimeRevisionAlreadyDeployed(_rtRev);
                synchStatus.stepSucceeded("Runtime revision " + _rtRev + " already deployed.");
                rc = false;
            }
            else {
                // install the bundles in synchronization mode
                try {
                    // Checked before anything is written, so bundles made from another store are
                    // rejected with RevisionStoreIdMismatchException.
                    validateStoreId(app.getRawName(), service2BundleMap);
                    context.log().event("REVISION_INSTALLING_BUNDLES", context.getRawName(), new Integer(_rtRev));
                    // The returned previous mode is restored in the finally block unless it
                    // already was SYNCHRONIZATION.
                    currentMode = context.setExecutionMode(ExecutionMode.SYNCHRONIZATION);
                    try {
                        IGateway igw = context.gateway();
                        if (igw instanceof Gateway) {
                            gw = (Gateway)igw;
                        }
                    }
                    catch (GatewayException ex) {
                        context.log().event(3, "NO_GATEWAY_AVAILABLE");
                    }
                    if (gw != null) {
                        // With early maintenance mode the gateway enters maintenance before
                        // installing; otherwise switchDataLocally enters it at the switch.
                        if (gw.getEarlyMaintenanceMode()) {
                            enterMaintenanceMode(gw, context.getApplication());
                        }
                        else {
                            Execution.context().log().event(4, "REVISION_DELAYED_MAINTENANCE_MODE", context.getApplication());
                        }
                    }
                    // The context's manager for SYNCHRONIZATION mode is used, not this object, so
                    // its transaction receives the installed revisions.
                    rm = (RevisionManagerImpl)context.revisionManager();
                    // A manager without a store id adopts this one, which validateStoreId has just
                    // confirmed.
                    if (rm.storeId == null) {
                        rm.storeId = storeId;
                    }
                    rm.installBundlesImpl(context, _rtRev, service2BundleMap, service2md5Map);
                    rm.rundownComment = "Installing bundles for revision " + _rtRev + ", processed services are " + service2BundleMap.keySet();
                    
                    synchStatus.stepSucceeded();
                    Execution.context().log().event(2, "REVISION_INSTALLING_BUNDLES_SUCCEEDED", context.getRawName(), new Integer(_rtRev), new Long(System.currentTimeMillis()-startTime));
                    // Clearing rm marks success; after a failure the catch block below calls reset
                    // on rm, discarding its partly built revisions so they are not stored later.
                    rm = null;
                }
                catch (Throwable t) {
                    // rollback
                    if (rm != null) {
                        // an error while installing bundles, reset
                        rm.reset();
                    }
                    RevisionException rex;
                    // Gateway timeouts and out-of-memory errors are logged with their own events
                    // and thrown directly; ThreadDeath is recorded as an undefined error and then
                    // rethrown unchanged.
                    if (t instanceof GatewayTimeoutException) {
                        throw RevisionLogEvents.recordSynchGatewayTimeout((GatewayTimeoutException)t);
                    }
                    else if (t instanceof OutOfMemoryError) {
                        throw RevisionLogEvents.recordSynchOutOfMemoryError((OutOfMemoryError)t);
                    }
                    else {
                        rex = RevisionLogEvents.recordSynchUndefinedError(t);
                    }
                    if (t instanceof ThreadDeath) {
                        throw (ThreadDeath) t;
                    }
                    throw rex;
                }
                finally {
                    rm = null;
                    try {
                        if (currentMode != null) {
                            if (!currentMode.equals(ExecutionMode.SYNCHRONIZATION)) {
                                context.setExecutionMode(currentMode);
                            }
                        }
                    }
                    catch (TransportException ex) {
                        throw RevisionLogEvents.recordSynchUndefinedError(ex);
                    }
                }
                // In sequential mode the instance switches right after its own install, still
                // inside exclusive mode; with redeployAllAtOnce the switch is left to the later
                // Switch data group.
                if (!redeployAllAtOnce) {
                    // switch to this data
                    _switchDataStep(synchStatus, _rtRev, gw);
                }
            }
        }
        finally {
            RevisionLogEvents.endEvent(eventInstance);
        }
        return rc;
    }
    
    protected void switchDataLocally(SynchInstanceStatus synchStatus, int _rtRev)
    {
        // Switches this instance to _rtRev under exclusive mode. Maintenance mode is entered here
        // only when the gateway did not enter it early, and only then left again in the finally
        // block, where a failure to leave it fails the step.
        Execution.context().log().event(4, "ENTERED_METHOD", "switchDataLocally");
        ArchExecution context = ArchExecution.context();
        Application app = context.getApplication();
        boolean maintenanceMode = false;
        synchStatus.addStep("Switching to new data");
        try {
            manager.enterExclusiveMode(context.getRawName(), new Object[] { "installBundles", app.getRawName(), new Integer(_rtRev) });
        }
        catch (TransportException ex) {
            synchStatus.stepFailed(RevisionLogEvents.recordSynchConcurrentOperation(ex));
        }
        // A failed exclusive-mode request has already failed the step, so no switch is attempted.
        if (!synchStatus.failed()) {
            Gateway gw = null; 
            try {
                try {
                    IGateway igw = context.gateway();
                    if (igw instanceof Gateway) {
                        gw = (Gateway)igw;
                    }
                }
                catch (GatewayException ex) {
                    context.log().event(3, "NO_GATEWAY_AVAILABLE");
                }
                if (gw != null) {
                    // enter maintenance mode now unless it was entered early
                    if (!gw.getEarlyMaintenanceMode()) {
                        maintenanceMode = true;
                        enterMaintenanceMode(gw, context.getApplication());
                    }
                }
                switchDataLocallyImpl(_rtRev, gw);
                synchStatus.stepSucceeded();
            }
            catch (Throwable t) {
                if (t instanceof GatewayTimeoutException) {
                    synchStatus.stepFailed(RevisionLogEvents.recordSynchGatewayTimeout((GatewayTimeoutException)t));
                }
                else if (t instanceof OutOfMemoryError) {
                    synchStatus.stepFailed(RevisionLogEvents.recordSynchOutOfMemoryError((OutOfMemoryError)t));
                }
                else {
                    synchStatus.stepFailed(RevisionLogEvents.recordSynchUndefinedError(t));
                }
                if (t instanceof ThreadDeath) {
                    throw (ThreadDeath) t;
                }
            }
            finally {
                try {
                    if (maintenanceMode) {
                        leaveMaintenanceMode(gw, context.getApplication());
                    }
                }
                catch (GatewayException ex) {
                    synchStatus.stepFailed(new RevisionException("REVISION_UNABLE_TO_LEAVE_MAINTENANCE_MODE", ex));
                }
                finally {
                    manager.leaveExclusiveMode(context.getRawName());
                }
            }
        }
        Execution.context().log().event(4, "LEFT_METHOD", "switchDataLocally");
    }

    protected void _switchDataStep(SynchInstanceStatus synchStatus, int _rtRev, Gateway gw)
    {
        // Switch used inside installBundlesLocallyImpl, which already holds exclusive mode and
        // dealt with early maintenance mode, so this only records the step around
        // switchDataLocallyImpl.
        Execution.context().log().event(4, "ENTERED_METHOD", "_switchDataStep");
        synchStatus.addStep("Switching to new data");
        try {
            switchDataLocallyImpl(_rtRev, gw);
            synchStatus.stepSucceeded();
        }
        catch (RevisionException ex) {
            synchStatus.stepFailed(ex);
        }
        Execution.context().log().event(4, "LEFT_METHOD", "_switchDataStep");
    }
    
    
    protected void switchDataLocallyImpl(int _rtRev, Gateway gw) throws RevisionException
    {
        // Redeploys the application at _rtRev and installs the resulting execution as the current
        // context; an instance already at that revision is only logged. Errors are logged through
        // RevisionLogEvents and rethrown as RevisionException, except that OutOfMemoryError gets
        // its own event and ThreadDeath is rethrown.
        ArchExecution context = ArchExecution.context();
        long startTime = System.currentTimeMillis();
        EventInstance eventInstance = RevisionLogEvents.startSynchSwitchDataLocally(_rtRev);
        try {
            if (context.getRevision() == _rtRev) {
                RevisionLogEvents.recordSynchRuntimeRevisionAlreadyDeployed(_rtRev);
            }
            else {
                // redeploy the application at the runtime revision and make it the current context
                ArchExecution.setContext(Instance.getInstance().redeployApplication(_rtRev, false));
                Instance.getInstance().printRegisteredApplications();

                // make sure that context refers to redeployed application entity
                context = ArchExecution.context();
                context.log().event(2, "REVISION_SWITCHING_DATA_SUCCEEDED", Execution.context().getRawName(), new Integer(_rtRev), new Long(System.currentTimeMillis()-startTime));
            }
        }
        catch (Throwable t) {
            RevisionException rex;
            if (t instanceof OutOfMemoryError) {
                throw RevisionLogEvents.recordSynchOutOfMemoryError((OutOfMemoryError)t);
            }
            else {
                rex = RevisionLogEvents.recordSynchUndefinedError(t);
            }
            if (t instanceof ThreadDeath) {
                throw (ThreadDeath) t;
            }
            throw rex;
        }
        finally {
            RevisionLogEvents.endEvent(eventInstance);
        }
    }
    
    protected void installBundlesImpl(ArchExecution context, int _rtRev, HashMap service2BundleMap, HashMap service2md5Map) throws RevisionException
    {
        // Installs bundles service by service in the application's configured synchronization
        // order. Services without bundles are skipped, "repository" bundles are left alone, config
        // and revisionManager are served by the config object and this manager, and every other
        // service is located in the context. After each install every service except config is
        // shut down when it supports ServiceLifecycle.
        EventInstance eventInstance = RevisionLogEvents.startSynchInstallBundlesData(_rtRev);
        List synchServiceOrder = null;
        try {
            try {
                synchServiceOrder = application.getSynchServiceNameOrder();
            }
            catch (TransportException ex) {
                throw new RevisionException(ex);
            }
            try {
                for (int i = 0; i < synchServiceOrder.size(); i++) {
                    Object service = null;
                    String serviceName = null;
                    Object o = synchServiceOrder.get(i);
                    // The order list may hold plain names or Service objects; either way only the
                    // name is used to find bundles.
                    if (o instanceof String) {
                        serviceName = (String)o;
                    }
                    else {
                        Service svc = (Service)o;
                        serviceName = svc.name;
                    }
                    ArrayList bundles = (ArrayList)service2BundleMap.get(serviceName);
                    if (bundles != null && bundles.size() > 0) {
                        if (serviceName.equals("config")) {
                            service = context.config();
                        }
                        else if (serviceName.equals("repository")) {
                            // repository bundles are not installed here
                            continue;
                        } else if (serviceName.equals("revisionManager")) {
                            service = this;
                        }
                        else {
                            service = context.locate(serviceName);
                        }
                        if (service == null) {
                            throw new RevisionException("REVISION_SYNCHRONIZABLE_SERVICE_NOT_AVAILABLE", new Object[] { context.getRawName(), serviceName, new Integer(_rtRev)} );
                        }
                        Execution.context().log().event(2, "REVISION_INSTALLING_SERVICE_BUNDLE", serviceName);
                        // A service reached through a proxy is skipped without installing.
                        if (Proxy.isProxyClass(service.getClass())) continue;
                        try {
                            installBundlesService(serviceName, service, bundles, _rtRev);
                        }
                        catch (RevisionException ex) {
                            throw new RevisionException("REVISION_INSTALL_SERVICE_BUNDLE_FAILED", new Object[] { context.getRawName(), serviceName, new Integer(_rtRev)} , ex);
                        }
                        finally {
                            // shut down the service after installing its bundles
                            if (!serviceName.equals("config")) {
                                if (service instanceof ServiceLifecycle) {
                                    try {
                                        ((ServiceLifecycle)service).shutdown(context.getApplication());
                                    }
                                    catch (TransportException tex) {
                                        context.log().event(0, "SERVICE_SHUTDOWN_FAILED", new Object[]{ context.toString(), serviceName, new Integer(service.hashCode())});
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (ConfigException ex) {
                throw new RevisionException(ex);
            }
        }
        finally {
            RevisionLogEvents.endEvent(eventInstance);
        }
    }
    
    protected void installBundlesService(String serviceName, Object o, ArrayList bundles, int _rtRev) throws RevisionException
    {
        // Installs one service's bundles according to what the service object is: this manager
        // rebuilds revision entries from the index XML, an ExtendedRevisionedService installs its
        // single bundle against a matching in-memory revision, and a plain RevisionedService has
        // each zip extracted into the data directory.
        Execution.context().log().event(2, "REVISION_INSTALLING_SERVICE_BUNDLES", serviceName);
        if (o instanceof RevisionManager) {
            RevisionedTransferFile rtf = (RevisionedTransferFile)bundles.get(0);
            BufferedReader br = null;
            try {
                // The revisionManager bundle is a single UTF-8 XML file, so only the first
                // transfer file is read.
                br = new BufferedReader(new InputStreamReader(rtf.getInputStream(), "UTF-8"));
                Node bundleNode = null;
                try {
                    bundleNode = (Node)new NodeBuilder().process(br);
                }
                catch (NodeBuilderException ex) {
                    RevisionException rex = RevisionLogEvents.recordSynchBadRevisionManagerDataBundle(rtf.toString(), _rtRev, ex);
                    throw rex;
                }
                // group the child nodes of each service node by the revision of their preceding relativePath node
                HashMap revision2NodeMap = new HashMap();
                List l = bundleNode.children("service");
                for (int i = 0; i < l.size(); i++) {
                    Node serviceNode = (Node)l.get(i);
                    String svcName = serviceNode.getAttribute("service");
                    List l2 = serviceNode.getChildren();
                    Node relativePathNode = null;
                    ArrayList l3 = new ArrayList();
                    // Each relativePath node starts a new group that collects itself and the entry
                    // nodes after it. Children [rp rev 3, e1, e2, rp rev 5, e3] give 3 → [rp, e1,
                    // e2] and 5 → [rp, e3]; a group is flushed when the next relativePath appears,
                    // the last one after the loop.
                    for (int k = 0; k < l2.size(); k++) {
                        Node n = (Node)l2.get(k);
                        if (n.getName().equals("relativePath")) {
                            if (l3.size() > 0) {
                                Integer _rev = Integer.valueOf(relativePathNode.getAttribute("revision"));
                                ArrayList nodes = (ArrayList)revision2NodeMap.get(_rev);
                                if (nodes == null) {
                                    nodes = new ArrayList();
                                    revision2NodeMap.put(_rev, nodes);
                                }
                                for (int m = 0; m < l3.size(); m++) {
                                    ((Node)l3.get(m)).putAttribute("service", svcName);
                                }
                                nodes.addAll(l3);
                                l3.clear();
                            }
                            relativePathNode = n;
                        }
                        l3.add(n);
                    }
                    if (l3.size() > 0) {
                        Integer _rev = Integer.valueOf(relativePathNode.getAttribute("revision"));
                        ArrayList nodes = (ArrayList)revision2NodeMap.get(_rev);
                        if (nodes == null) {
                            nodes = new ArrayList();
                            revision2NodeMap.put(_rev, nodes);
                        }
                        nodes.addAll(l3);
                        l3.clear();
                    }
                }
                
                ArrayList revisions = new ArrayList(revision2NodeMap.keySet());
                // Revisions are replayed oldest first, so each newly added revision becomes the
                // head of newRevisions in turn.
                Collections.sort(revisions);
                String comment = "Installing bundle for revision " + _rtRev;
                for (int i = 0; i < revisions.size(); i++) {
                    Integer _rev = (Integer)revisions.get(i);
                    
                    boolean found = false;
                    // Reads newRevisions directly, so an open transaction is expected here.
                    List children = newRevisions.getChildren();
                    for (int k = 0; k < children.size(); k++) {
                        Object co = children.get(k);
                        if (co instanceof Node) {
                            Node n = (Node)co;
                            if (n.getAttribute("id").equals(_rev.toString())) {
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        // A missing revision is created with status complete and mode runtime only
                        // when it equals _rtRev; addRevision also resets the per-revision
                        // directory maps.
                        addRevision(createRevisionNode(_rev.intValue(), _rtRev));
                        addComment(comment);
                    }
                    ArrayList nodes = (ArrayList) revision2NodeMap.get(_rev);
                    for (int k = 0; k < nodes.size(); k++) {
                        Node n = (Node)nodes.get(k);
                        // relativePath nodes were kept in each group only as markers and are
                        // skipped here.
                        if (n.getName().equals("relativePath")) continue;
                        Node directoryNode = n.child("directory");
                        String relativePath = directoryNode.getText();
                        String svcName = directoryNode.getAttribute("service");
                        boolean full = Boolean.valueOf(directoryNode.getAttribute("full"));
                        Node commentNode = n.child("comment");
                        String dirComment = commentNode.getText();
                        // An entry without its own comment text gets the generic installing
                        // comment.
                        if (dirComment == null || dirComment.length() == 0) {
                            dirComment = comment;
                        }
                        
                        
                        int firstDoc = -1;
                        int lastDoc = -1;
                        int deletedDocs = -1;
                        
                        String tmp = directoryNode.getAttribute("firstDoc");
                        if (tmp != null && (tmp=tmp.trim()).length()>0) {
                            firstDoc = Integer.parseInt(tmp);
                        }
                        tmp = directoryNode.getAttribute("lastDoc");
                        if (tmp != null && (tmp=tmp.trim()).length()>0) {
                            lastDoc = Integer.parseInt(tmp);
                        }
                        tmp = directoryNode.getAttribute("deletedDocs");
                        if (tmp != null && (tmp=tmp.trim()).length()>0) {
                            deletedDocs = Integer.parseInt(tmp);
                        }
                        String actor = directoryNode.getAttribute("actor");
                        // A missing date leaves time at 0; an unparsable one becomes
                        // RevisionException.
                        long time = 0;
                        tmp = directoryNode.getAttribute("date");
                        if (tmp != null && (tmp=tmp.trim()).length()>0) {
                            try {
                                time = parseTime(tmp).getTime();
                            }
                            catch (ParseException ex) {
                                throw new RevisionException(ex);
                            }
                        }    
                        
                        // Passing the revision number makes __create attach the entry to that
                        // revision node rather than the head, keeping the original actor and time
                        // from the bundle.
                        __create(_rev, svcName, relativePath, actor, time, dirComment, full, firstDoc, lastDoc, deletedDocs);
                    }
                }
            }
            catch (TransportException ex) {
                throw new RevisionException(ex);
            } 
            catch (IOException ex) {
                throw new RevisionException(ex);
            }
            finally {
                if (br != null) {
                    try { br.close(); } catch (IOException ex) {}
                }
            }
        }
        else if (o instanceof ExtendedRevisionedService) {     // checked before RevisionedService
            RevisionedTransferFile rtf = (RevisionedTransferFile)bundles.get(0);
            // The revision comes from the first bundle, and only that bundle is installed for this
            // service.
            int _rev = rtf.getRevision();
            Execution.context().log().event(2, "REVISION_INSTALLING_SERVICE_REVISION_BUNDLES", serviceName, new Integer(_rev));
            Integer nRevision = new Integer(_rev);
            Node revisionNode = null;
            List childList = null;
            // Looks for a revision of the open transaction with the bundle's number before
            // creating one.
            if (revision2NewRevisionNodeMap != null) {
                revisionNode = (Node)revision2NewRevisionNodeMap.get(nRevision);
            }
            if (revisionNode == null) {
                // need to add a new one
                revisionNode = createRevisionNode(_rev, _rtRev);
                addRevision(revisionNode);
                addComment("Installing bundle for " + serviceName + ":" + _rev + " for runtime revision " + _rtRev);
            }
            else if (getLatestRevisionNode() != revisionNode) {
                // need to bring latest node to the head of the list
                childList = newRevisions.getChildren();
                // Putting the node at the head makes getLatestRevisionNode return it while the
                // service installs. The code treats the child list as live, so the node sits in it
                // twice until the finally block removes the head copy.
                childList.add(0, revisionNode);
            }
            // install the bundle
            try {
                ((ExtendedRevisionedService)o).installBundle(this, _rev, rtf);
            }
            finally {
                // don't forget to remove the temporary new head node
                if (childList != null) {
                    childList.remove(0);
                }
            }
        }
        else if (o instanceof RevisionedService) {
            // unzip each bundle into the application data directory, unless its relative path already exists
            for (int i = 0; i < bundles.size(); i++) {
                RevisionedTransferFile rtf = (RevisionedTransferFile)bundles.get(i);
                File baseDir = null;
                InputStream is = null;
                try {
                    Execution.context().log().event(2, "REVISION_INSTALLING_SERVICE_REVISION_BUNDLES", serviceName, new Integer(rtf.getRevision()));
                    baseDir = Execution.context().getDataFile("");
                    File f = new File(baseDir, rtf.getRelativePath());
                    // A bundle whose relative path already exists under the data directory counts
                    // as installed and is not extracted again.
                    if (!f.exists()) {
                        is = rtf.getInputStream();
                        Zip.unzip(is, baseDir, null, false, false);
                    }
                    else {
                        Execution.context().log().event(2, "REVISION_BUNDLE_ALREADY_INSTALLED", new Object[] { rtf.getRelativePath(), f.getAbsolutePath() });
                    }
                }
                catch (TransportException ex) {
                    throw new RevisionException(ex);
                } 
                catch (IOException ex) {
                    throw new RevisionException(ex);
                }
                finally {
                    if (is != null) {
                        try { is.close(); } catch (IOException ex) {}
                    }
                }
            }
        }
    }

    // step to install the bundles on a synch object
    class InstallBundleStep implements SynchronizationStep
    {
        /**
         * Install step for a child object: an instance installs remotely through
         * installBundlesInstance, a group recurses into installBundlesBase with the same slot
         * counter. Only instance steps take a slot.
         */
        protected TaskStatus schedulerStatus;

        // the object to process
        protected SynchBase synchObject;

        protected HashMap service2BundleMap;

        protected int revision;

        protected boolean redeployAllAtOnce;

        protected HashMap service2md5Map;

        public InstallBundleStep(TaskStatus schedulerStatus, SynchBase synchObject, HashMap service2BundleMap,
                HashMap service2md5Map, int revision, boolean redeployAllAtOnce)
        {
            this.schedulerStatus = schedulerStatus;
            this.synchObject = synchObject;
            this.service2BundleMap = service2BundleMap;
            this.revision = revision;
            this.redeployAllAtOnce = redeployAllAtOnce;
            this.service2md5Map = service2md5Map;
        }

        public void execute(SynchInstanceStatus synchStatus, MutableInteger availableCount)
        {
            if (synchObject instanceof SynchInstance)
            {
                // SynchInstance: install on the remote instance
                installBundlesInstance(schedulerStatus, (SynchInstance) synchObject, synchStatus, service2BundleMap, service2md5Map, revision, redeployAllAtOnce);
            }
            else
            {
                // Recurse
                installBundlesBase(schedulerStatus, synchObject, synchStatus, availableCount, service2BundleMap, service2md5Map, revision, redeployAllAtOnce);
            }
        }

        public String getObjectName()
        {
            return synchObject.getId();
        }

        public String getOperation()
        {
            return "Installing bundles";
        }

        public boolean requiresCount()
        {
            return synchObject instanceof SynchInstance;
        }

        public String identity()
        {
            return "InstallBundleStep(" + synchObject.getId() + "," + redeployAllAtOnce + ")";
        }
    }

    // step to install the bundles locally
    class InstallBundleLocallyStep implements SynchronizationStep
    {
        /**
         * Runs installBundlesLocally on this instance and takes a slot like a remote instance
         * install.
         */
        protected TaskStatus schedulerStatus;

        protected HashMap service2BundleMap;

        protected int revision;

        protected boolean redeployAllAtOnce;

        protected HashMap service2md5Map;

        public InstallBundleLocallyStep(TaskStatus schedulerStatus, HashMap service2BundleMap, HashMap service2md5Map,
                int revision, boolean redeployAllAtOnce)
        {
            this.schedulerStatus = schedulerStatus;
            this.service2BundleMap = service2BundleMap;
            this.revision = revision;
            this.redeployAllAtOnce = redeployAllAtOnce;
            this.service2md5Map = service2md5Map;
        }

        public void execute(SynchInstanceStatus synchStatus, MutableInteger availableCount)
        {
            installBundlesLocally(synchStatus, revision, service2BundleMap, service2md5Map, redeployAllAtOnce);
        }

        public String getObjectName()
        {
            return Instance.getInstance().getName();
        }

        public String getOperation()
        {
            return "Installing bundles";
        }

        public boolean requiresCount()
        {
            return true;
        }

        public String identity()
        {
            return "InstallBundleLocallyStep(" + redeployAllAtOnce + ")";
        }
    }

    // step to switch a synch instance to the new data
    class SwitchDataStep implements SynchronizationStep
    {
        /**
         * Switches one direct instance through switchDataInstance, taking a slot while it runs.
         */
        protected TaskStatus schedulerStatus;

        protected SynchInstance synchInstance;

        protected int revision;

        protected boolean redeployAllAtOnce;

        public SwitchDataStep(TaskStatus schedulerStatus, SynchInstance synchInstance, int revision,
                boolean redeployAllAtOnce)
        {
            this.schedulerStatus = schedulerStatus;
            this.synchInstance = synchInstance;
            this.revision = revision;
            this.redeployAllAtOnce = redeployAllAtOnce;
        }

        public void execute(SynchInstanceStatus synchStatus, MutableInteger availableCount)
        {
            switchDataInstance(schedulerStatus, synchInstance, synchStatus, revision, redeployAllAtOnce);
        }

        public String getObjectName()
        {
            return synchInstance.getId();
        }

        public String getOperation()
        {
            return "Switching to new data";
        }

        public boolean requiresCount()
        {
            return true;
        }

        public String identity()
        {
            return "SwitchDataStep(" + synchInstance.getId() + "," + redeployAllAtOnce + ")";
        }
    }
 
    // step to re-deploy the application in a synch instance
    class RedeployApplicationStep implements SynchronizationStep
    {
        /**
         * Redeploy step for a child: instances are handled by redeployApplicationInstance without
         * a slot, groups recurse and take one.
         */
        protected TaskStatus schedulerStatus;

        // the object to process
        protected SynchBase synchObject;

        protected int redeployRevision;

        public RedeployApplicationStep(TaskStatus schedulerStatus, SynchBase synchObject, int redeployRevision)
        {
            this.schedulerStatus = schedulerStatus;
            this.synchObject = synchObject;
            this.redeployRevision = redeployRevision;
        }

        public void execute(SynchInstanceStatus synchStatus, MutableInteger availableCount)
        {
            if (synchObject instanceof SynchInstance)
            {
                // SynchInstance: redeploy on the remote instance
                redeployApplicationInstance(schedulerStatus, (SynchInstance) synchObject, synchStatus, redeployRevision);
            }
            else
            {
                // Recurse
                redeployApplicationBase(schedulerStatus, synchObject, synchStatus, availableCount, redeployRevision);
            }
        }

        public String getObjectName()
        {
            return synchObject.getId();
        }

        public String getOperation()
        {
            return "Redeploying application";
        }

        public boolean requiresCount()
        {
            return !(synchObject instanceof SynchInstance);
        }

        public String identity()
        {
            return "RedeployApplicationStep(" + synchObject.getId() + "," + redeployRevision + ")";
        }
    }
    
    // step to redeploy the application contents locally
    class RedeployApplicationLocallyStep implements SynchronizationStep
    {
        /**
         * Redeploys this instance through redeployApplicationLocally and takes a slot.
         */
        protected TaskStatus schedulerStatus;
        
        protected int redeployRevision;
        
        public RedeployApplicationLocallyStep(TaskStatus schedulerStatus, int redeployRevision)
        {
            this.schedulerStatus = schedulerStatus;
            this.redeployRevision = redeployRevision;
        }

        public void execute(SynchInstanceStatus synchStatus, MutableInteger availableCount)
        {
            redeployApplicationLocally(synchStatus, redeployRevision);
        }

        public String getObjectName()
        {
            return Instance.getInstance().getName();
        }
        
        public String getOperation()
        {
            return "Redeploying application";
        }

        public boolean requiresCount()
        {
            return true;
        }

        public String identity()
        {
            return "RedeployApplicationLocallyStep(" + redeployRevision + ")";
        }
    }

    // step to check locally whether the application can be rolled back
    class CanRollbackApplicationLocallyStep implements SynchronizationStep
    {
        /**
         * Local rollback check; it only asks the store, and takes no slot.
         */
        protected TaskStatus schedulerStatus;
        
        protected int rollbackRevision;
        
        public CanRollbackApplicationLocallyStep(TaskStatus schedulerStatus, int rollbackRevision)
        {
            this.schedulerStatus = schedulerStatus;
            this.rollbackRevision = rollbackRevision;
        }

        public void execute(SynchInstanceStatus synchStatus, MutableInteger availableCount)
        {
            canRollbackApplicationLocally(synchStatus, rollbackRevision);
        }

        public String getObjectName()
        {
            return Instance.getInstance().getName();
        }
        
        public String getOperation()
        {
            return "Checking if rollback possible";
        }

        public boolean requiresCount()
        {
            return false;
        }

        public String identity()
        {
            return "CanRollbackApplicationLocallyStep(" + rollbackRevision + ")";
        }
    }

    
    //
    // Application
    //
    
    // re-deploy the application back to this instance at the specified revision
    public void redeployApplication(TaskStatus schedulerStatus, SynchGroup synchGroup, int redeployRevision) throws RevisionException
    {
        // Redeploys the application at redeployRevision on every instance of the group, sharing
        // the group's maximum parallel count as slots. Collected step comments are printed to
        // standard output. Unexpected errors go through handleException, which marks the task
        // failed and throws.
        EventInstance eventInstance = RevisionLogEvents.startSynchRedeployApplication(synchGroup.getId(), redeployRevision);
        try
        {
            // status of this synch operation
            SynchInstanceStatus synchStatus = new SynchInstanceStatus(synchGroup.getId(), Instance.getInstance().getRawName());
            // initialised with the maximum parallel count of the synch group
            MutableInteger availableCount = new MutableInteger(synchGroup.getMaxParallelCount());
            // redeploy across the synch group
            redeployApplicationBase(schedulerStatus, synchGroup, synchStatus, availableCount, redeployRevision);
            // check if the redeploy was successful
            if (synchStatus.failed()||schedulerStatus.isFailed()) schedulerStatus.setFailed();
            else schedulerStatus.setSuccess();
            // write comments to log
            String comments = synchStatus.getComments();
            if ((comments!=null)&&(comments.length()>0))
            {
                System.out.println("RedeployApplication comments:" + comments);                
            }
            else
            {
                System.out.println("RedeployApplication comments are empty");
            }
            // set success
            synchStatus.setComplete();
            return;
        }
        catch (Throwable t)
        {
            if (t instanceof ThreadDeath) throw (ThreadDeath) t;
            // treat as scheduled error
            handleException(schedulerStatus, "Redeploying of " + application.getRawName() + " with synch group " +
                                     synchGroup.getName() + " to revision " + redeployRevision + " failed unexpectedly.", t);
            return;
        }
        finally
        {
            RevisionLogEvents.endEvent(eventInstance);
            schedulerStatus.setMessage(eventInstance);
        }
    }
        
    // re-deploy the application on a synch object and its children
    protected void redeployApplicationBase(TaskStatus schedulerStatus, SynchBase synchObject, SynchInstanceStatus synchStatus, MutableInteger availableCount, int redeployRevision)
    {
        // Every child object gets a step, without the loadData filter that the install and cleanup
        // trees apply; an instance also redeploys itself.
        Execution.context().log().event(4, "ENTERED_METHOD", new Object[] { "redeployApplicationBase", synchObject.getId(), new Integer(redeployRevision)});
        // the objects to process (null for instances)
        List objects = synchObject.getObjects();
        // the list of steps to execute
        ArrayList synchStepGroups = new ArrayList(2);
        ArrayList steps = new ArrayList(objects != null ? objects.size() + 1 : 1);
        // if this is a SynchInstance, redeploy locally as well
        if (synchObject instanceof SynchInstance) steps.add(new RedeployApplicationLocallyStep(schedulerStatus, redeployRevision));
        // add a step for each child object
        if ((objects != null) && (objects.size() > 0))
        {
            for (int i = 0; i < objects.size(); i++)
            {
                SynchBase sb = (SynchBase) objects.get(i);
                steps.add(new RedeployApplicationStep(schedulerStatus, sb, redeployRevision));
            }
        }
        // encode the groups
        if (steps.size() > 0)
        {
            synchStepGroups.add("Redeploying application");
            synchStepGroups.add(steps);
            for (int i = 0; i < steps.size(); i++)
                Execution.context().log().event(4, "REDEPLOY_APPLICATION_BASE_STEP", ((SynchronizationStep) steps.get(i)).identity()); 
        }
        // process the steps for a base
        processSteps(schedulerStatus, synchObject, synchStatus, synchStepGroups, availableCount);
        // done
        Execution.context().log().event(4, "LEFT_METHOD", "redeployApplicationBase");
    }

    // re-deploy a particular synch instance contents to the specified revision
    protected void redeployApplicationInstance(TaskStatus schedulerStatus, SynchInstance synchInstance, SynchInstanceStatus synchStatus, int redeployRevision)
    {
        // Locates the remote manager and has it redeploy its instance and children; locate and
        // call failures are recorded as failed steps on the child status.
        EventInstance eventInstance = RevisionLogEvents.startSynchRedeployApplicationInstance(synchInstance.getName(), redeployRevision);
        try
        {
            // allocate the child status
            SynchInstanceStatus status = new SynchInstanceStatus(synchInstance.getName(), Instance.getInstance().getRawName());
            // add the child status
            synchStatus.setChild(status);

            // the revision manager of the remote instance
            RevisionManager remoteManager = null;
            // log the start of this method
            Execution.context().log().event(4, "REVISION_REDEPLOYING_APPLICATION_REMOTE_SYNCH_INSTANCE", synchInstance.getId());
            // locate the remote revision manager
            try
            {
                status.addStep("Redeploying application");
                remoteManager = synchInstance.revisionManager(Execution.context().getRawName());
                status.stepSucceeded();
            }
            catch (TransportException ex)
            {
                RevisionException rex = new RevisionException("REDEPLOY_APPLICATION_INSTANCE_LOCATE_FAILED", new Object[]{synchInstance.getId(), ex});
                RevisionLogEvents.recordSynchLocateRemoteInstanceFailed(synchInstance.getId(), rex);
                status.stepFailed(rex);
                // do not recurse futher
                return;
            }
            // redeploy the application on the instance
            try
            {
                // redeploy the application
                status = remoteManager.redeployApplicationRemote(synchInstance, status, redeployRevision);
            }
            catch (Throwable t)
            {
                RevisionException rex = new RevisionException("REDEPLOY_APPLICATION_INSTANCE_FAILED", new Object[] { synchInstance.getId(), t});
                RevisionLogEvents.recordSynchRedeployApplicationInstanceFailed(synchInstance.getId(), rex);
                status.stepFailed(rex);
                // re-throw if thread death
                if (t instanceof ThreadDeath) throw (ThreadDeath) t;
            }
            // set the child status
            synchStatus.setChild(status);
        }
        finally
        {
            RevisionLogEvents.endEvent(eventInstance);
            schedulerStatus.setMessage(eventInstance);
        }
    }
    
    // redeploy an application within this instance - remote method called from another instance
    public SynchInstanceStatus redeployApplicationRemote(SynchInstance synchInstance, SynchInstanceStatus synchStatus, int redeployRevision) throws RevisionException
    {
        // Remote entry point that runs the redeploy tree for this instance with its own slot
        // counter and a separate TaskStatus.
        EventInstance eventInstance = RevisionLogEvents.startSynchRedeployApplicationRemote(redeployRevision);
        try
        {
            // a new scheduler status
            TaskStatus _status = new TaskStatus();
            // initialised with the maximum parallel count of the synch instance
            MutableInteger availableCount = new MutableInteger(synchInstance.getMaxParallelCount());
            // redeploy on this instance and its children
            redeployApplicationBase(_status, synchInstance, synchStatus, availableCount, redeployRevision);
            // set success
            synchStatus.setComplete();
        }
        finally
        {
            RevisionLogEvents.endEvent(eventInstance);
        }
        // done
        return synchStatus;
    }

    // redeploy the application contents locally - see redeployApplicationImpl
    protected void redeployApplicationLocally(SynchInstanceStatus synchStatus, int redeployRevision)
    {
        // get the execution context
        Execution context=Execution.context();
        // log the start of this method
        context.log().event(4, "ENTERED_METHOD", "redeployApplicationLocally");
        // A RevisionException from the redeploy becomes a failed step instead of propagating.
        synchStatus.addStep("Redeploying application");
        try
        {
            // redeploy the application to the specified revision
            redeployApplicationImpl(redeployRevision);
            // successful
            synchStatus.stepSucceeded();
            // all done
        }
        catch (RevisionException ex)
        {
            // add to the status
            synchStatus.stepFailed(ex);
        }
        finally
        {
            // log the end of this method
            context.log().event(4, "LEFT_METHOD", "redeployApplicationLocally");
        }
    }

    // support method - redeploys the application to the specified revision and returns the new application revision number
    protected int redeployApplicationImpl(int _rev) throws RevisionException
    {
        // Redeploys under exclusive mode and returns the revision of the new execution context;
        // this method does not install that context itself. A concurrent holder of exclusive mode
        // fails the call before anything is redeployed, and exclusive mode is always left
        // afterwards.
        int rc = -1;
        // get the execution context
        ArchExecution context=ArchExecution.context();
        EventInstance eventInstance = RevisionLogEvents.startSynchRedeployApplicationLocally(_rev);
        // run in exclusive mode
        try
        {
            try
            {
                // record the locked object
                manager.enterExclusiveMode(context.getRawName(), new Object[]{"redeployApplication", context.getRawName(), new Integer(_rev)});
            }
            // on failure to enter exclusive mode, report a concurrent operation
            catch (TransportException ex)
            {
                throw RevisionLogEvents.recordSynchConcurrentOperation(ex);
            }
            try
            {
                 // log the start of the redeploy
                 context.log().event(2, "REVISION_REDEPLOYING_SYNCH_APPLICATION", new Object[]{context.getApplication().getRawName()});
                // get the new context for the application
                ArchExecution newContext = context.getInstance().redeployApplication(_rev, true);
                // record the new revision and log completion
                rc = newContext.getRevision();
                context.log().event(2, "REVISION_REDEPLOYED_SYNCH_APPLICATION", new Object[]{newContext.getRawName(), new Integer(rc)});
             }
            catch (Throwable t)
            {
                // report OutOfMemoryError separately
                if (t instanceof OutOfMemoryError) throw RevisionLogEvents.recordSynchOutOfMemoryError((OutOfMemoryError) t);
                // record the error
                RevisionException rex = RevisionLogEvents.recordSynchUndefinedError(t);
                // rethrow if thread death
                if (t instanceof ThreadDeath) throw (ThreadDeath) t;
                // re-throw the exception
                throw rex;
            }
            finally
            {
                // regardless, leave exclusive mode
                manager.leaveExclusiveMode(context.getRawName());
            }
        }
        finally
        {
            RevisionLogEvents.endEvent(eventInstance);
        }
        // return the new revision
        return rc;
    }

    
    
    // roll back the application to the specified revision across the synch group
    public void rollbackApplication(TaskStatus schedulerStatus, SynchGroup synchGroup, int rollbackRevision, boolean force) throws RevisionException
    {
        // the name of the application
        String appName = application.getRawName();
        // Two phases: first every instance checks whether the store holds rollbackRevision as a
        // runtime revision, then the rollback runs on the instances whose check succeeded. The
        // rollback phase is skipped when any check failed, unless force is set, in which case only
        // the capable instances are rolled back.
        EventInstance eventInstance = RevisionLogEvents.startSynchRollbackApplication(synchGroup.getId(), rollbackRevision, force);
        try
        {
            // status of this synch operation
            SynchInstanceStatus synchStatus = new SynchInstanceStatus(synchGroup.getId(), Instance.getInstance().getRawName());
            // initialised with the maximum parallel count of the synch group
            MutableInteger availableCount = new MutableInteger(synchGroup.getMaxParallelCount());
            // the actor and time of this synch operation
            String actor = Instance.getInstance().getActor();
            long time = System.currentTimeMillis();
            String comment = "Rolling back application to revision " + rollbackRevision;
            // list of instances with rollback capability (successfully checked)
            HashSet capableInstances = new HashSet();
            // check if the instances can all rollback - update the status to indicate the set
            canRollbackApplicationBase(schedulerStatus, synchGroup, synchStatus, availableCount, rollbackRevision);
            // the successful instances are the capable ones
            capableInstances.addAll(synchStatus.getSuccessfulInstances());
            // if the status has not failed - or we are forcing the rollback - then rollback those that succeeded
            if ((!synchStatus.failed())||force)
            {
                // rollback the capable instances
                rollbackApplicationBase(schedulerStatus, synchGroup, synchStatus, availableCount, capableInstances, rollbackRevision, actor, time, comment);
            }
            // check if the rollback was successful
            if (synchStatus.failed()||schedulerStatus.isFailed()) schedulerStatus.setFailed();
            else schedulerStatus.setSuccess();
            String comments = synchStatus.getComments();
            if ((comments!=null)&&(comments.length()>0))
            {
            }
            // set success
            synchStatus.setComplete();
            return;
        }
        catch (Throwable t)
        {
            if (t instanceof ThreadDeath) throw (ThreadDeath) t;
            // treat as scheduled error
            handleException(schedulerStatus,  "Rollback of " + appName + " to revision " + rollbackRevision + " with synch group " + synchGroup.getName() + " failed unexpectedly.", t);
            return;
        }
        finally
        {
            RevisionLogEvents.endEvent(eventInstance);
            schedulerStatus.setMessage(eventInstance);
        }
    }

    // check if the application can be rolled back to the specified revision on a synch object and its children
    protected void canRollbackApplicationBase(TaskStatus schedulerStatus, SynchBase synchObject, SynchInstanceStatus synchStatus, MutableInteger availableCount, int rollbackRevision)
    {
        // log the start of this method
        Execution.context().log().event(4, "ENTERED_METHOD", new Object[] { "canRollbackApplicationBase", synchObject.getId(), new Integer(rollbackRevision)});
        // get the child objects from the specified object (null if synch instance)
        List objects = synchObject.getObjects();
        // define the groups of steps on this base
        ArrayList synchStepGroups = new ArrayList(2);
        // the first step is to check this instance (if it is a synch instance)
        ArrayList steps = new ArrayList(objects!=null?objects.size()+1:1);
        // if this is a clustered instance (SynchInstance), can we rollback the application locally?
        if (synchObject instanceof SynchInstance) steps.add(new CanRollbackApplicationLocallyStep(schedulerStatus, rollbackRevision));
        // can we rollback the children
        if ((objects!=null)&&(objects.size()>0))
        {
            // Neither check step takes a slot, so with a parallel count above 1 all checks of a
            // level can run at once.
            for(int i=0;i<objects.size();i++)
            {
                SynchBase sb = (SynchBase)objects.get(i);
                steps.add(new CanRollbackApplicationStep(schedulerStatus, sb, rollbackRevision));
            }
        }
        // descibe the steps
        if (steps.size() > 0)
        {
            synchStepGroups.add("Checking for instances than can rollback");
            synchStepGroups.add(steps);
            for (int i = 0; i < steps.size(); i++)
                Execution.context().log().event(4, "CAN_ROLLBACK_APPLICATION_BASE_STEP", ((SynchronizationStep) steps.get(i)).identity()); 
        }
        // process the steps
        processSteps(schedulerStatus, synchObject, synchStatus, synchStepGroups, availableCount);
        Execution.context().log().event(4, "LEFT_METHOD", "canRollbackApplicationBase");
    }

    /**
     * Step that cleans up unneeded files on the local instance.
     */
    class CleanupLocallyStep implements SynchronizationStep
    {
        /**
         * Cleans this instance's data through cleanupLocally, taking a slot.
         */
        protected TaskStatus schedulerStatus;

        protected int keep;

        public CleanupLocallyStep(TaskStatus schedulerStatus, int keep)
        {
            this.schedulerStatus = schedulerStatus;
            this.keep = keep;

        }

        public void execute(SynchInstanceStatus synchStatus, MutableInteger availableCount)
        {
            cleanupLocally(synchStatus, keep);
        }

        public String getObjectName()
        {
            return Instance.getInstance().getName();
        }

        public String getOperation()
        {
            return "Cleaning up unneeded files";
        }

        public boolean requiresCount()
        {
            return true;
        }

        public String identity()
        {
            return "CleanupLocallyStep(" + keep + ")";
        }
    }

    /**
     * Check if an instance can rolledback to minimum runtime revision.
     *
     * @param synchInstance
     *        The synch instance of the instance
     * @param synchStatus
     *         The synch instance status that is updated by this method call
     * @param rollbackRevision
     *         The minimum runtime revision to roll back to
     */
    protected void canRollbackApplicationInstance(TaskStatus schedulerStatus, SynchInstance synchInstance,
                                      SynchInstanceStatus synchStatus, int rollbackRevision)
    {
        // Same pattern as the other remote helpers: a child status, a located remote manager, and
        // canRollbackApplicationRemote on it, with failures recorded as failed steps.
        EventInstance eventInstance = RevisionLogEvents.startSynchCanRollbackApplicationInstance(synchInstance.getName(), rollbackRevision);

        // Create a child instance synch status
        try
        {
            SynchInstanceStatus status = new SynchInstanceStatus(synchInstance.getName(), Instance.getInstance().getRawName());
            synchStatus.setChild(status);

            // Get synchronization manager for remote instance
            RevisionManager remoteManager = null;
            Execution.context().log().event(4,"REVISION_ROLLBACK_APPLICATION_REMOTE_SYNCH_INSTANCE",synchInstance.getId());
            try
            {
                status.addStep("Rollingback application");

                // Get remote synch manager proxy
                remoteManager = synchInstance.revisionManager(Execution.context().getRawName());
                status.stepSucceeded();
            } catch(TransportException ex)
            {
                RevisionException rex = new RevisionException("CAN_ROLLBACK_APPLICATION_INSTANCE_LOCATE_FAILED", new Object[]
                {
                    synchInstance.getId() }, ex);
                RevisionLogEvents.recordSynchLocateRemoteInstanceFailed(synchInstance.getId(), rex);

                status.stepFailed(rex);
                return;
            }

            // check on the remote instance whether the application can be rolled back
            try
            {
                status = remoteManager.canRollbackApplicationRemote(synchInstance, status, rollbackRevision);
            } catch(Throwable t)
            {
                RevisionException rex = new RevisionException("CAN_ROLLBACK_APPLICATION_INSTANCE_FAILED", new Object[]
                {
                    synchInstance.getId() }, t);
                RevisionLogEvents.recordSynchCanRollbackApplicationInstanceFailed(synchInstance.getId(), rex);

                status.stepFailed(rex);
                if(t instanceof ThreadDeath)
                    throw(ThreadDeath)t;
            }
            synchStatus.setChild(status);
        } finally
        {
            RevisionLogEvents.endEvent(eventInstance);
            schedulerStatus.setMessage(eventInstance);
        }

    }

    /**
     * Check if this instance can be checked out to rollback to a minimum runtime revision, given a synchronization group along with
     * their synchronization instances and their status.
     *
     * @param synchInstance
     *        The synch instance for the instance
     * @param synchStatus
     *         The SynchInstanceStatus to populate
     * @param rollbackRevision
     *         The minimum runtime revision to return
     * @return the populated synch instance status
     * @exception RevisionException
     *          Description of the Exception
     */
    public SynchInstanceStatus canRollbackApplicationRemote(SynchInstance synchInstance, SynchInstanceStatus synchStatus,
                                                 int rollbackRevision)
                                                 throws RevisionException
    {
        // Runs the check tree for this instance and its children with its own slot counter.
        EventInstance eventInstance = RevisionLogEvents.startSynchCanRollbackApplicationRemote(rollbackRevision);
        try
        {
            TaskStatus _status = new TaskStatus();
            MutableInteger availableCount = new MutableInteger(synchInstance.getMaxParallelCount());
            canRollbackApplicationBase(_status, synchInstance, synchStatus, availableCount, rollbackRevision);
            synchStatus.setComplete();
        } 

        finally
        {                                   
            RevisionLogEvents.endEvent(eventInstance);
        }

        return synchStatus;
    }

    /**
     * Can rollback the application in the current application instance, to a minimum runtime revision.
     *
     * @param synchStatus
     *        The SynchInstanceStatus to populate
     * @param rollbackRevision
     *         The minimum runtime revision to rollback to
     */
    protected void canRollbackApplicationLocally(SynchInstanceStatus synchStatus, int rollbackRevision)
    {
        // The boolean answer of canRollbackApplicationImpl is not checked here; the step fails
        // only when a RevisionException is thrown.
        EventInstance eventInstance = RevisionLogEvents.startSynchCanRollbackApplicationLocally(rollbackRevision);

        try
        {
            synchStatus.addStep("Rollingback application");

            canRollbackApplicationImpl(rollbackRevision);
            synchStatus.stepSucceeded() ;
        } 
        catch(RevisionException ex)
        {
            RevisionLogEvents.recordSynchUndefinedError(ex);
            synchStatus.stepFailed(ex);
            return;
        }

        finally
        {
            RevisionLogEvents.endEvent(eventInstance);
        }
    }

    /**
     * Rollback an application base in the context of a synchronization group with the given synchronization objects and their status.
     *
     * @param schedulerStatus
     *         The scheduler status to populate with the status of the overall rollingback process
     * @param synchObject
     *        The synch base
     * @param synchStatus
     *         The SynchInstanceStatus to populate for this object.
     * @param availableCount
     *         Count of instances available for running the synchronize op
     * @param rollbackRevision
     *         The minimum runtime revision to checkout to
     */
    protected void rollbackApplicationBase(TaskStatus schedulerStatus, SynchBase synchObject, SynchInstanceStatus synchStatus,
        MutableInteger availableCount, HashSet capableInstances, int rollbackRevision, String actor, long time, String comment)
    {
        // Builds one "Rolling back instances" group: a local step when synchObject is an instance
        // found among the capable ones, and for each child object a step per capable direct
        // instance of that child. Children themselves never get a step, so deeper levels are
        // reached only through those direct instances.
        Execution.context().log().event(4,"ENTERED_METHOD",new Object[]{"rollbackApplicationBase", synchObject.getId(), new Integer(rollbackRevision)});

        List objects = synchObject.getObjects();

        // ArrayList that holds all the synchronization step groups. Each step group has a name associated, 
        // followed by an ArrayList for the corresponding steps in the group
        ArrayList synchStepGroups = new ArrayList(2);
        // ArrayList that holds the step objects
        ArrayList steps = new ArrayList(objects != null ? (objects.size() + 1) : 1);
        // if synchObject is an instance and capable instances set is not null
        if(synchObject instanceof SynchInstance && capableInstances != null) 
        {
            // compute whether local instance is capable
            boolean isCapable = isCapableInstance(synchObject.getName(), capableInstances);
            if(isCapable) 
            {
                steps.add(new RollbackApplicationLocallyStep(schedulerStatus, rollbackRevision, actor, time, comment));
            }
        }

        // process objects
        if(objects != null && objects.size() > 0)
        {
            // With capableInstances null no step is created at all, neither local nor for
            // children.
            for(int i = 0; i < objects.size(); i++)
            {
                SynchBase sb = (SynchBase) objects.get(i);
                List instances = sb.listDirectInstances();

                // process sub-instances
                if(instances != null)
                {
                    for(int j = 0; j < instances.size(); j++)
                    {
                        SynchBase sb2 = (SynchBase) instances.get(j);

                        if(sb2 != null && capableInstances != null) 
                        {
                            // compute whether this instance is capable of handling the rollback process
                            boolean isCapable = isCapableInstance(sb2.getName(), capableInstances);

                            // if it's capable of processing the request then create a steap to process the synchronize op
                            if(isCapable)
                            {
                                steps.add(new RollbackApplicationStep(schedulerStatus, sb2, capableInstances, rollbackRevision, 
                                    actor, time, comment));
                            }
                        }
                    }
                }

            }
        }

        // process synch steps
        if(steps.size() > 0)
        {
            // add synch instance step to the synch step groups
            synchStepGroups.add("Rolling back instances");
            synchStepGroups.add(steps);

            for(int i = 0; i < steps.size(); i++)
            {
                Execution.context().log().event(4,"ROLLBACK_APPLICATION_BASE_STEP", ((SynchronizationStep)steps.get(i)).identity());
            }
        }

        processSteps(schedulerStatus, synchObject, synchStatus, synchStepGroups, availableCount);
        
        Execution.context().log().event(4,"LEFT_METHOD","rollbackApplicationBase");

    }

    /**
     * Checks out an instance to the minimim runtime revision provided. The minimum runtime revision specified must be valid.
     *
     * @param synchInstance
     *        The synch instance for the new instance
     * @param synchStatus
     *         The SynchInstanceStatus to populate
     * @param capableInstances  
     *         Hash set that holds instance names that are capable of processing the request
     * @param rollbackRevision
     *         The minimum runtime revision to rollback to
     */
    protected void rollbackApplicationInstance(TaskStatus schedulerStatus, SynchInstance synchInstance, SynchInstanceStatus synchStatus,
                                  HashSet capableInstances, int rollbackRevision, String actor, long time, String comment)
    {
        // Rolls back one remote instance by calling rollbackApplicationRemote with the capable
        // set, actor, time and comment, so every instance records the same rollback details.
        EventInstance eventInstance = RevisionLogEvents.startSynchCanRollbackApplicationInstance(synchInstance.getName(), rollbackRevision);

        // Create a child instance synch status
        try
        {
            SynchInstanceStatus status = new SynchInstanceStatus(synchInstance.getName(), Instance.getInstance().getRawName());
            synchStatus.setChild(status);

            // Get synchronization manager for remote instance
            RevisionManager remoteManager = null;
            Execution.context().log().event(4,"REVISION_ROLLBACK_APPLICATION_REMOTE_SYNCH_INSTANCE",synchInstance.getId());
            try
            {
                status.addStep("Rollingback application");

                // Get remote synch manager proxy
                remoteManager = synchInstance.revisionManager(Execution.context().getRawName());
                status.stepSucceeded();
            } catch(TransportException ex)
            {
                RevisionException rex = new RevisionException("ROLLBACK_APPLICATION_INSTANCE_LOCATE_FAILED", new Object[]
                {
                    synchInstance.getId() }, ex);
                RevisionLogEvents.recordSynchLocateRemoteInstanceFailed(synchInstance.getId(), rex);

                status.stepFailed(rex);
                return;
            }

            // rollback Application on the remote instance
            try
            {
                status = remoteManager.rollbackApplicationRemote(synchInstance, status, capableInstances, rollbackRevision, actor, time, comment);
            } catch(Throwable t)
            {
                RevisionException rex = new RevisionException("ROLLBACK_APPLICATION_INSTANCE_LOCATE_FAILED", new Object[]
                {
                    synchInstance.getId() }, t);
                RevisionLogEvents.recordSynchRollbackApplicationInstanceFailed(synchInstance.getId(), rex);

                status.stepFailed(rex);
                if(t instanceof ThreadDeath)
                    throw(ThreadDeath)t;
            }
            synchStatus.setChild(status);
        } 
        finally
        {
            RevisionLogEvents.endEvent(eventInstance);
            schedulerStatus.setMessage(eventInstance);
        }

    }

    /**
     * Checks out an instance to the minimum runtime revision provided. The minimum runtime revision specified must be valid.
     *
     * @param synchInstance
     *        The synch instance for the new instance
     * @param synchStatus
     *         The SynchInstanceStatus to populate
     * @param rollbackRevision
     *         The minimum runtime revision to rollback to
     * @exception RevisionException
     *          Description of the Exception
     */
    public SynchInstanceStatus rollbackApplicationRemote(SynchInstance synchInstance, SynchInstanceStatus synchStatus,
                                                 HashSet capableInstances, int rollbackRevision, String actor,
                                                 long time, String comment)
                                                 throws RevisionException
    {
        // Remote entry point for the rollback tree of this instance, with its own slot counter.
        EventInstance eventInstance = RevisionLogEvents.startSynchRollbackApplicationRemote(rollbackRevision);
        try
        {
            TaskStatus _status = new TaskStatus();
            MutableInteger availableCount = new MutableInteger(synchInstance.getMaxParallelCount());
            rollbackApplicationBase(_status, synchInstance, synchStatus, availableCount,
                capableInstances, rollbackRevision, actor, time, comment);
            synchStatus.setComplete();
        } 
        finally
        {
            RevisionLogEvents.endEvent(eventInstance);
        }

        return synchStatus;
    }

    /**
     * Checks out the current runtime revision to the minimum runtime revision specified, for the current instance.
     * The minimum runtime revision specified must be valid.
     *
     * @param synchStatus
     *        The SynchInstanceStatus to populate
     * @param actor 
     *         The actor performing the rollback
     * @param time 
     *         The time of the rollback
     * @param comment 
     *         The comment for the rollback
     * @param rollbackRevision
     *         The minimum runtime revision to rollback to
     */
    protected void rollbackApplicationLocally(SynchInstanceStatus synchStatus, int rollbackRevision, String actor, long time, String comment)
    {
        // Records the rollback as one step; a RevisionException is logged and fails the step.
        EventInstance eventInstance = RevisionLogEvents.startSynchRollbackApplicationLocally(rollbackRevision);
        try
        {
            synchStatus.addStep("Rollingback application");
            rollbackApplicationImpl(rollbackRevision, actor, time, comment);
            synchStatus.stepSucceeded() ;
        } catch(RevisionException ex)
        {
            RevisionLogEvents.recordSynchUndefinedError(ex);
            synchStatus.stepFailed(ex);
            return;
        }
        
        finally
        {
            RevisionLogEvents.endEvent(eventInstance);
        }
    }

    /**
     * Indicates whether a runtime revision is valid (exists on the source revision control).
     *
     * @param runtimeRevision
     *        The runtime revision to check 
     * @return true if revision if valid, false otherwise
     */
    public boolean isRuntimeRevision(int runtimeRevision)
        throws RevisionException
    {
        // Asks the store whether the revision is a runtime revision of this application.
        return store.isRuntimeRevision(this.application.getRawName(), runtimeRevision);
    }

    /**
     * Checks if the current application can be checked out to the minimum runtime revision specified
     * the minumum runtime revision specified must be valid.
     *
     * @param runtimeRevision
     *         The minimum runtime revision to rollback to
     * @exception RevisionException
     *          Description of the Exception
     */
    protected boolean canRollbackApplicationImpl(int runtimeRevision)
                                                  throws RevisionException
    {
        // Same store question as isRuntimeRevision.
        return store.isRuntimeRevision(this.application.getRawName(), runtimeRevision);
    }

    /**
     * Rollsback the current application to a minimum runtime revision, then redeploys
     * the application on the current instance.
     *
     * @param runtimeRevision
     *        The minimum runtime revision to rollback to.
     * @exception RevisionException
     *          Description of the Exception
     */
    protected void rollbackApplicationImpl(int runtimeRevision, String actorName, long time, String comment)
                                                  throws RevisionException
    {
        // First restores the revision state in the store, recording actor, time and comment, then
        // redeploys the application at that revision; a failed redeploy does not undo the store
        // change here.
        this.store.restoreRevisionState(this.application.getRawName(), runtimeRevision, actorName, time, comment);

        // TODO: should this be done automatically in the redeploy operation?
        try
        {
            ArchExecution.context().getInstance().redeployApplication(runtimeRevision, true);
        } catch(Throwable t)
        {
            if(t instanceof OutOfMemoryError)
            {
                throw RevisionLogEvents.recordSynchOutOfMemoryError((OutOfMemoryError)t);
            } else
            {
                RevisionException rex = RevisionLogEvents.recordSynchUndefinedError(t);
                if(t instanceof ThreadDeath)
                {
                    throw(ThreadDeath)t;
                } else
                {
                    throw rex;
                }
            }

        }

    }

    /**
     * Step that rolls back the application on a synch object.
     */
    class RollbackApplicationStep implements SynchronizationStep
    {
        /**
         * Rollback step for a synch object: instances roll back remotely without a slot, groups
         * recurse and take one.
         */
        protected TaskStatus schedulerStatus;

        protected SynchBase synchObject;

        protected HashSet capableInstances;

        protected int rollbackRevision;

        protected String actor;

        protected long time;

        protected String comment;

        public RollbackApplicationStep(TaskStatus schedulerStatus, SynchBase synchObject, HashSet capableInstances, 
            int rollbackRevision, String actor, long time, String comment)
        {
            this.schedulerStatus = schedulerStatus;
            this.synchObject = synchObject;
            this.capableInstances = capableInstances;
            this.rollbackRevision = rollbackRevision;
            this.actor = actor;
            this.time = time;
            this.comment = comment;
        }

        public void execute(SynchInstanceStatus synchStatus, MutableInteger availableCount)
        {
            if(synchObject instanceof SynchInstance)
            {
                rollbackApplicationInstance(schedulerStatus, (SynchInstance) synchObject, synchStatus, capableInstances,  rollbackRevision, actor, time, comment);
            }
            else
            {
                rollbackApplicationBase(schedulerStatus, synchObject, synchStatus, availableCount, capableInstances, rollbackRevision, actor, time, comment);                
            }
        }

        public String getObjectName()
        {
            return this.synchObject.getId();
        }

        public String getOperation()
        {
            return "Rollingback application";
        }

        public boolean requiresCount()
        {
            return !(synchObject instanceof SynchInstance);
        }

        public String identity()
        {
            return "RollbackApplicationStep(" + synchObject.getId() + "," + rollbackRevision + ")";
        }
    }

    /**
     * Step that rolls back the application on the local instance.
     */
    class RollbackApplicationLocallyStep implements SynchronizationStep
    {
        /**
         * Rolls back this instance and takes a slot.
         */
        protected TaskStatus schedulerStatus;

        protected int rollbackRevision;

        protected String actor;

        protected long time;

        protected String comment;

        public RollbackApplicationLocallyStep(TaskStatus schedulerStatus, int rollbackRevision, String actor, 
            long time, String comment)
        {
            this.schedulerStatus = schedulerStatus;
            this.rollbackRevision = rollbackRevision;
            this.actor = actor;
            this.time = time;
            this.comment = comment;
        }

        public void execute(SynchInstanceStatus synchStatus, MutableInteger availableCount)
        {
            rollbackApplicationLocally(synchStatus, rollbackRevision, actor, time, comment);
        }

        public String getObjectName()
        {
            return Instance.getInstance().getName();
        }

        public String getOperation()
        {
            return "Rollingback application";
        }

        public boolean requiresCount()
        {
            return true;
        }

        public String identity()
        {
            return "RollbackApplicationLocallyStep(" + rollbackRevision + ")";
        }
    }

    /**
     * Step that checks whether the application on a synch object can be rolled back.
     */
    class CanRollbackApplicationStep implements SynchronizationStep
    {
        /**
         * Check step for a child; instances are asked remotely, groups recurse, and neither takes
         * a slot.
         */
        protected TaskStatus schedulerStatus;

        protected SynchBase synchObject;

        protected int rollbackRevision;

        public CanRollbackApplicationStep(TaskStatus schedulerStatus, SynchBase synchObject, int rollbackRevision)
        {
            this.schedulerStatus = schedulerStatus;
            this.synchObject = synchObject;
            this.rollbackRevision = rollbackRevision;
        }

        public void execute(SynchInstanceStatus synchStatus, MutableInteger availableCount)
        {
            if(synchObject instanceof SynchInstance)
            {
                canRollbackApplicationInstance(schedulerStatus, (SynchInstance) synchObject, synchStatus, rollbackRevision);
            }
            else
            {
                canRollbackApplicationBase(schedulerStatus, synchObject, synchStatus, availableCount, rollbackRevision);                
            }
        }

        public String getObjectName()
        {
            return this.synchObject.getId();
        }

        public String getOperation()
        {
            return "Checking if rollback possible";
        }

        public boolean requiresCount()
        {
            return false;
        }

        public String identity()
        {
            return "CanRollbackApplicationStep(" + synchObject.getId() + "," + rollbackRevision + ")";
        }
    }

    /**
     * Cleanup an application in the context of a SynchGroup object, along with
     * their synchronization objects and their status.
     *
     * @param schedulerStatus
     *            The scheduler status to populate
     * @param synchGroup
     *            The synchronization group to cleanup
     * @param keep
     *            How to treat non-current files
     */
    public void cleanup(TaskStatus schedulerStatus, SynchGroup synchGroup, int keep) throws RevisionException
    {
        // Cleans up data on every instance of the group, keeping data of the first keep marked
        // revisions the store lists. The scheduler status is set from the tree status and its own
        // earlier state, and collected comments are printed. On an unexpected error the status is
        // set the same way before handleException marks it failed and throws.
        String appName = this.application.getRawName();

        EventInstance eventInstance = RevisionLogEvents.startSynchCleanup(synchGroup.getId(), keep);

        SynchInstanceStatus synchStatus = new SynchInstanceStatus(synchGroup.getId(), Instance.getInstance().getRawName());

        try
        {
            MutableInteger availableCount = new MutableInteger(synchGroup.getMaxParallelCount());
            cleanupBase(schedulerStatus, synchGroup, synchStatus, availableCount, keep);

            if(!synchStatus.failed())
            {
                if (!schedulerStatus.isFailed()) {
                    schedulerStatus.setSuccess();

                }
                else
                {
                    RevisionLogEvents.recordSynchCleanupFailure(synchGroup.getId());

                    schedulerStatus.setFailed();
                }
            } else
            {
                StringBuffer sb = new StringBuffer();
                synchStatus.dump(sb, 1);
                RevisionLogEvents.recordSynchCleanupFailureWithStatus(synchGroup.getId(), sb.toString());

                schedulerStatus.setFailed();
            }
            String comments = synchStatus.getComments();
            if (comments != null && comments.length() > 0)
            {
                System.out.println("Cleanup comments:"+comments) ;
            }
            else
                System.out.println("Cleanup comments are empty");

            synchStatus.setComplete();
        } catch(Throwable t)
        {
            if(t instanceof ThreadDeath)
                throw(ThreadDeath)t;

            if(synchStatus != null && synchStatus.failed()) {
                StringBuffer sb = new StringBuffer();
                synchStatus.dump(sb, 1);
                RevisionLogEvents.recordSynchCleanupFailureWithStatus(synchGroup.getId(), sb.toString());

                schedulerStatus.setFailed();
            } else if (!schedulerStatus.isFailed()) {
                schedulerStatus.setSuccess();

            } else {
                RevisionLogEvents.recordSynchCleanupFailure(synchGroup.getId());

                schedulerStatus.setFailed();
            }

            this.handleException(schedulerStatus,
                "Cleanup of " + appName + " with synch group " + synchGroup.getName() + " failed unexpectedly.", t);
        } finally
        {
            RevisionLogEvents.endEvent(eventInstance);
            schedulerStatus.setMessage(eventInstance);
        }
    }

    /**
     * Cleanup a synchronization object and all of its sub-objects. Creates
     * necessary synchronization steps and invokes the objects in a standard way.
     * In addition, when synchOject is of SynchInstance, adds a local synchronization
     * step.
     *
     * @param synchObject
     *        The synch base
     * @param synchStatus
     *        The synch instance status to populate with the status of this synch
     *        operation.
     * @param availableCount
     *        Count of instances available for running the synchronize op
     * @param keep
     *        How to treat non-current files
     */
    protected void cleanupBase(TaskStatus schedulerStatus, SynchBase synchObject, SynchInstanceStatus synchStatus,
        MutableInteger availableCount, int keep)
    {
        // Builds one "Cleaning up runtime" group: a local step when synchObject is an instance,
        // plus a CleanupStep for each child object whose data is loaded.
        Execution.context().log().event(4,"ENTERED_METHOD",new Object[]{"cleanupBase", synchObject.getId(), new Integer(keep)});

        List objects = synchObject.getObjects();

        // ArrayList that holds all the synchronization step groups. Each step group has a name associated, 
        // followed by an ArrayList for the corresponding steps in the group
        ArrayList synchStepGroups = new ArrayList(2);
        // ArrayList that holds the step objects
        ArrayList steps = new ArrayList(objects != null ? (objects.size() + 1) : 1);

        // if synchObject is an instance, clean up locally as well
        if(synchObject instanceof SynchInstance) 
        {
            steps.add(new CleanupLocallyStep(schedulerStatus, keep));
        }

        // process objects
        if(objects != null && objects.size() > 0)
        {
            for(int i = 0; i < objects.size(); i++)
            {
                SynchBase sb = (SynchBase) objects.get(i);

                // add a cleanup step for each object whose data loads
                if(sb.loadData())
                {
                    steps.add(new CleanupStep(schedulerStatus, sb, keep));
                }
            }
        }

        // process synch steps
        if(steps.size() > 0)
        {
            // add synch instance step to the synch step groups
            synchStepGroups.add("Cleaning up runtime");
            synchStepGroups.add(steps);

            for(int i = 0; i < steps.size(); i++)
            {
                Execution.context().log().event(4,"CLEANUP_BASE_STEP", ((SynchronizationStep)steps.get(i)).identity());
            }

        }


        processSteps(schedulerStatus, synchObject, synchStatus, synchStepGroups, availableCount);
        Execution.context().log().event(4,"LEFT_METHOD","cleanupBase");
    }
	
	/**
	 * Remote cleanup of one instance through cleanupRemote; locate and call failures become failed
	 * steps on the child status.
	 */
	protected void cleanupInstance(TaskStatus schedulerStatus, SynchInstance synchInstance, SynchInstanceStatus synchStatus, int keep) {
		
		SynchInstanceStatus status;
		EventInstance eventInstance = RevisionLogEvents.startSynchCleanupInstance(synchInstance.getName());
		try {
			status = new SynchInstanceStatus(synchInstance.getName(), Instance.getInstance().getRawName());
			synchStatus.setChild(status);
			RevisionManager remoteManager = null;
			
			try {
				status.addStep("Cleaning up unneeded files");
				remoteManager = synchInstance.revisionManager(Execution.context().getRawName());
				status.stepSucceeded();
			} catch(TransportException ex) { 
				RevisionException rex = new RevisionException("CLEANUP_INSTANCE_LOCATE_FAILED", new Object[]{ synchInstance.getId() }, ex);
				RevisionLogEvents.recordSynchLocateRemoteInstanceFailed(synchInstance.getId(), rex);
				status.stepFailed(rex);
				return;
			}
			
			try {
				status = remoteManager.cleanupRemote(synchInstance, status, keep);
			} catch(Throwable t) {
				RevisionException rex = new RevisionException("CLEANUP_INSTANCE_FAILED", new Object[]{ synchInstance.getId() }, t);
				RevisionLogEvents.recordSynchCleanupRemoteInstanceFailed(synchInstance.getId(), rex);
				status.addStep("Cleaning up unneeded files");
				status.stepFailed(rex);
				if(t instanceof ThreadDeath) {
					throw (ThreadDeath) t;
				}
			}
			
			synchStatus.setChild(status);
			
		} finally {
			RevisionLogEvents.endEvent(eventInstance);
			schedulerStatus.setMessage(eventInstance);
		}	
	}
		
	/**
	 * Runs the cleanup tree on this instance with its own slot counter, and afterwards logs
	 * department, rating answer and preference context information whether or not the cleanup
	 * succeeded.
	 */
	public SynchInstanceStatus cleanupRemote(SynchInstance synchInstance, SynchInstanceStatus synchStatus, int keep) {
		
		EventInstance eventInstance = RevisionLogEvents.startSynchCleanupRemote(keep);
		try {
			TaskStatus _status = new TaskStatus();
			MutableInteger availableCount = new MutableInteger(synchInstance.getMaxParallelCount());
			cleanupBase(_status, synchInstance, synchStatus, availableCount, keep);
			synchStatus.setComplete();
		} finally {
			RevisionLogEvents.endEvent(eventInstance);
			Department.logDepartmentInfo();
			RatingAnswer.logRatingAnswerInfo();
			PreferenceController.logContextVariableName();
		}
		return synchStatus;
	}
	
	/**
	 * The report text from cleanupImpl becomes the success message of the step.
	 */
	protected void cleanupLocally(SynchInstanceStatus synchStatus, int keep) {
				
		EventInstance eventInstance = RevisionLogEvents.startSynchCleanupLocally(keep);
		try {
			synchStatus.addStep("Cleaning up unneeded files");
			String comment = cleanupImpl(keep);
			synchStatus.stepSucceeded(comment);
		} catch(RevisionException ex) {
			synchStatus.stepFailed(ex);
			return;
		} finally {
			RevisionLogEvents.endEvent(eventInstance);
		}
	}
	
	/**
	 * Local cleanup for a scheduled task, without synch group handling; any exception marks the
	 * task failed and is thrown as RevisionException.
	 */
	public void cleanup(TaskStatus status, int keep) throws RevisionException {
		
		EventInstance eventInstance = RevisionLogEvents.startSynchCleanupLocally(keep);
		try {
			status.setMessage(eventInstance);
			cleanupImpl(keep);
			status.setSuccess();
		} catch(RevisionException ex) {
			handleException(status, "Unable to clean up data, due to the following exception:", ex);
		} catch(Exception ex) {
			handleException(status, "Unable to clean up data, due to the following exception:", ex);
		} finally {
			RevisionLogEvents.endEvent(eventInstance);
			status.setMessage(eventInstance);
			status.setMessage(eventInstance);
		}
	}
		
	/**
	 * Raises the mode to SYNCHRONIZATION only when the current mode may not modify the revision
	 * manager, runs _cleanup, and returns its report text; on a transport failure the report so
	 * far is logged as CLEANUP_ERROR.
	 */
	protected String cleanupImpl(int keep) throws RevisionException {

		ExecutionMode currentMode = null;
		ArchExecution context = ArchExecution.context();
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		try {
			
			if(!context.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER)) {
				currentMode = context.setExecutionMode(ExecutionMode.SYNCHRONIZATION);
			}
			_cleanup(pw,keep);
			
		} catch(TransportException ex) {
			RevisionException rex = RevisionLogEvents.recordSynchUndefinedError(ex);
			pw.flush();
			context.log().event(0, "CLEANUP_ERROR", sw.toString());
			throw rex;
		} finally {
			if((currentMode != null) && 
			   (!currentMode.equals(ExecutionMode.SYNCHRONIZATION))) {
				try {
					context.setExecutionMode(currentMode);
				} catch(TransportException ex) {
					throw new RevisionException(ex);
				}
			}
		}
		pw.flush();
		return sw.toString();
	}
	
	/**
	 * Decides which revision directories are still needed, records that decision in the store,
	 * then deletes unneeded per-revision folders on disk and lets a local store drop old bundles.
	 * Revisions are taken in the order store.loadAll lists them, and the first keep marked
	 * revisions are retained.
	 */
	protected void _cleanup(PrintWriter pw, int keep) throws RevisionException {
		
		ArchExecution context = ArchExecution.context();
		Log log = context.log();
		String attribute, directoryName;
		Node revisionNode, entryNode, updatedRevisionsNode, node;
		String actor = context.getInstance().getActor();
		long time = System.currentTimeMillis();
		String msgRTRevisions = null;

		try {
			
			// loadAll returns every stored revision of the application, not only those this
			// manager indexed.
			Node allRevisionNode = store.loadAll(application.getRawName());
			List allRevisions = allRevisionNode.children("revision");
			List childNodes;
			Iterator it;
			int dataSetCount = 0;
			ArrayList baseDirectories, storeMsgs;
			HashSet handledDirectories = new HashSet();
			ArrayList updatedRevisions = new ArrayList();
			HashSet allDirectories = new HashSet();
			HashSet requiredDirectories = new HashSet();
			boolean found = false;
			int _rev;
			// The role decides what marks a revision as retained: mode runtime when
			// USE_REVISION_STATE is allowed, the synchronizable flag otherwise.
			boolean runtimeCheck = context.isOperationAllowed(InstanceRole.USE_REVISION_STATE);
			
			/* Scan for revision directories that require clean-up */
			for(int i = 0; i < allRevisions.size(); i++) {
				
				/* check other revisions in order to identify directories that are no longer in use */
				revisionNode = (Node) allRevisions.get(i);
				// modified tracks whether the revision is already in updatedRevisions,
				// foundDirectories whether it has any live entry, cleanupAll whether all of them
				// may go.
				boolean modified = false, foundDirectories = false, cleanupAll = true;
				boolean foundMarkedRevision = false;
				
				/* check status - skip revisions that are not complete */
				attribute = revisionNode.getAttribute("status");
				if((attribute == null) ||
						(!attribute.equals("complete"))) {
					// Incomplete revisions are only touched once a marked revision has been
					// counted, and only those still processing are set to cleanup; other statuses
					// stay.
					if(dataSetCount > 0) {
						if((attribute != null) && attribute.equals("processing")) {
							/* incomplete revision - clean up */
							revisionNode.putAttribute("status", "cleanup");
							revisionNode.addChild(createCommentNode("Cleanup incomplete revision.", actor, time));
							updatedRevisions.add(revisionNode);
						}
					}
					continue;
				}
				
				/* determine whether this revision is retained */
				_rev = Integer.parseInt(revisionNode.getAttribute("id"));
				if(runtimeCheck) {

					/* determine if this is a run-time revision */
					attribute = revisionNode.getAttribute("mode");
					if((attribute != null) && attribute.equals("runtime")) {
						foundMarkedRevision = true;
					}
					
				} else {
					
					/* check if the synchronizable flag has been set on this revision */
					attribute = revisionNode.getAttribute("synchronizable");
					if(attribute != null) {
						foundMarkedRevision = Boolean.valueOf(attribute).booleanValue();
					}
				}
				
				if(foundMarkedRevision) {

					dataSetCount++;
					// Marked revisions beyond keep are treated like ordinary ones; with keep 2 the
					// third marked revision is no longer retained.
					if(dataSetCount > keep) {
						foundMarkedRevision = false;
					}
				}
				
				if(foundMarkedRevision) {
					/* record retained revision */
					handledDirectories = new HashSet();
					if(dataSetCount == 1) {
						msgRTRevisions = ""+_rev;
					} else {
						msgRTRevisions += ", "+_rev;
					}
				}	
				childNodes = revisionNode.getChildren();
				it = childNodes.iterator();
				while(it.hasNext()) {
					entryNode = (Node) it.next();
					if(entryNode.getName().equals("entry")) {
						attribute = entryNode.getAttribute("cleanup");
						// Entries already marked for cleanup are ignored entirely, including for
						// allDirectories.
						if (attribute == null || (Boolean.valueOf(attribute).equals(Boolean.FALSE))){
							node = entryNode.child("directory");
							directoryName = node.getText();
							foundDirectories = true;
							allDirectories.add(directoryName);
							// A name already in the set had a full or removed directory in an
							// earlier listed revision since the last retained one, so this
							// directory is marked. Example with keep 1 and order 10 (runtime, full
							// A), 9 (incremental A), 8 (full A): 10 keeps A and adds it to the
							// set, then the A directories of 9 and 8 are marked.
							if(handledDirectories.contains(directoryName)) {

								/* data set is no longer needed - mark for clean up */
								if(!modified) {
									updatedRevisions.add(revisionNode);
									modified = true;
								}
								entryNode.putAttribute("cleanup", "true");
								entryNode.addChild(createCommentNode("Cleanup unneeded directory.", actor, time));
								Execution.context().log().event(3, "REVISION_MARK_DIRECTORY_FOR_CLEANUP", directoryName);
								// The report names the exact per-revision folder built from the
								// directory name and revision.
								pw.println("    Directory "+buildRevisionedFile(directoryName, _rev)+" will be cleaned up.");
								found = true;
								
							} else {
								
								// Every directory not marked here is required and protected from
								// deletion below.
								requiredDirectories.add(buildRevisionedFile(directoryName, _rev));
								
								// A removed marker closes the chain like a full directory but does
								// not count as content, so a revision holding only removed entries
								// can still be set to cleanup as a whole.
								if(Boolean.valueOf(node.getAttribute("removed")).equals(Boolean.TRUE)) {
									handledDirectories.add(directoryName);
									continue;
								}
								if(Boolean.valueOf(node.getAttribute("full")).equals(Boolean.TRUE)) {
									// Only a full directory adds the name to the set; after an
									// incremental one, older directories of the same name stay
									// required.
									handledDirectories.add(directoryName);
								}
								cleanupAll = false;
							}
						}
					}
				}
				// A revision whose entries are all no longer needed gets status cleanup and a
				// comment.
				if(foundDirectories && cleanupAll) {
					revisionNode.putAttribute("status", "cleanup");
					revisionNode.addChild(createCommentNode("Cleanup unneeded revision.", actor, time));
				}
			}
				
			if(!found) {
				pw.println("No unneeded data directories have been detected.");
			}
			
			if(msgRTRevisions != null) {
				log.event(2, "REVISION_RETAINED_REVISIONS", msgRTRevisions);
				pw.println("Data for the following runtime revisions have been retained: "+msgRTRevisions);
			}
			if((updatedRevisions != null) &&
			   (updatedRevisions.size() > 0)) {
				updatedRevisionsNode = new Node("root", new LinkedHashMap());
				for(int i = 0; i < updatedRevisions.size(); i++) {
					updatedRevisionsNode.addChild((Node) updatedRevisions.get(i));
				}
				// Only changed revisions are sent, wrapped in a root node the same way rundown
				// sends a transaction.
				store.store(application.getRawName(), Instance.getInstance().isOperationAllowed(Instance.USE_REVISION_STATE), actor, time, updatedRevisionsNode, storeId, "Cleanup");
				baseDirectories = new ArrayList(allDirectories);
				Collections.sort(baseDirectories);
				for(int i = 0; i < baseDirectories.size(); i++) {
					// For each directory name seen, every numbered folder under its revision
					// folder that is not in requiredDirectories is deleted, comparing Files built
					// the same way as buildRevisionedFile, and FileUtils.pruneDirectory is then
					// applied to the revision folder.
					File f = new File(context.getDataFile((String) baseDirectories.get(i)),"revision");
					File[]dirs = f.listFiles(new FileFilter(){
						public boolean accept(File f) {
							return f.isDirectory();
						}
					});
					if(dirs != null) {
						for(int k=0;k<dirs.length;k++) {
							File d = dirs[k];
							if(!requiredDirectories.contains(d)) {
								log.event(3, "REVISION_CLEANUP_DATA", d.getAbsolutePath());
								FileUtils.deleteRecursively(d);
							}
						}
					}
					FileUtils.pruneDirectory(f);
				}
			} else {
				// Disk cleanup only happens when at least one revision was updated in the store.
				pw.println("No unneeded bundles have been detected.");
			}
			
			/* clean up bundles in the local store */
			if(isLocalStore) {
				// For a local store the first returned message is a summary line and any further
				// ones name cleaned bundles.
				storeMsgs = store.cleanup(application.getRawName(), keep, actor, time, "Bundle cleanup");
				if((storeMsgs != null) && (storeMsgs.size() > 0)) {
					pw.println(storeMsgs.get(0));
					if(storeMsgs.size() > 1) {
						pw.println("The following bundles have been cleaned up:");
						for(int i = 1; i < storeMsgs.size(); i++) {
							pw.println("    "+storeMsgs.get(i));
						}
					}
				}
			}
			
		} catch(Throwable t) {
			if(t instanceof OutOfMemoryError){
				throw RevisionLogEvents.recordSynchOutOfMemoryError((OutOfMemoryError) t);
			} else {
				RevisionException rex = RevisionLogEvents.recordSynchUndefinedError(t);
				if(t instanceof ThreadDeath) {
					throw (ThreadDeath) t;
				} else {
					throw rex;
				}
			}
		} finally {
			pw.flush();
		}
	}
	
	/**
	 * Cleanup step for a child: instances are cleaned remotely without a slot, groups recurse and
	 * take one.
	 */
	class CleanupStep implements SynchronizationStep {
		
		protected TaskStatus schedulerStatus;
		protected SynchBase synchObject;
		protected int keep;
		
		public CleanupStep(TaskStatus schedulerStatus, SynchBase synchObject, int keep) {
			this.schedulerStatus = schedulerStatus;
			this.synchObject = synchObject;
			this.keep = keep;
		}
		
		/**
		 * The parameter named schedulerStatus is the SynchInstanceStatus, while
		 * this.schedulerStatus is the task status, so both are passed explicitly.
		 */
		public void execute(SynchInstanceStatus schedulerStatus, MutableInteger availableCount) {
			if(synchObject instanceof SynchInstance) {
				cleanupInstance(this.schedulerStatus, (SynchInstance) synchObject, schedulerStatus, keep);
			} else {
				cleanupBase(this.schedulerStatus, synchObject, schedulerStatus, availableCount, keep);
			}
		}

		public String getObjectName() {
			return synchObject.getId();
		}

		public String getOperation() {
			return "Cleaning up unneeded files";
		}

		public boolean requiresCount() {
			return !(synchObject instanceof SynchInstance);
		}

		public String identity() {
			return "CleanupStep("+synchObject.getId()+","+keep+")";
		}
	}
	
	/**
	 * Installs bundles exported from another environment into a new revision of this application.
	 * Locks are taken in a fixed order, application write lock, application thread lock, then
	 * exclusive mode, and released in reverse in nested finally blocks. On success the
	 * configuration is saved again and the application is redeployed with revision argument -1,
	 * the result becoming the current context.
	 */
	public void propagateBundles(String sourceEnvironmentName, HashMap service2BundleMap) throws RevisionException {
		
		ArchExecution context = ArchExecution.context();
		ExecutionMode priorMode = null;
		RevisionManager rm = null;
		int _rev = -1;
		boolean success = false;
		
		
		EventInstance eventInstance = RevisionLogEvents.startPropagateBundles();
		IReadWriteLock rwLock = context.assureAppLock();
		// The write lock is taken before the try, so the outermost finally releases it even when
		// later locking fails.
		rwLock.getWriteLock();
		try {
			try {
				context.getApplication().tryThreadLockWait(5000, Thread.currentThread());
			} catch(TransportException ex) {
				throw RevisionLogEvents.recordPropagationConcurrentOperation(ex);
			}
			try {
				try {
					manager.enterExclusiveMode(context.getRawName(), new Object[]{ "propagateBundles", context.getRawName(), sourceEnvironmentName });
				} catch(TransportException ex) {
					throw RevisionLogEvents.recordPropagationConcurrentOperation(ex);
				}
				try {
					
					/* elevate the execution mode */
					if(!context.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER)) {
						// Raised only when the current mode cannot modify the revision manager;
						// the previous mode is restored first in the finally block.
						priorMode = context.setExecutionMode(ExecutionMode.SYNCHRONIZATION);
					}

					// The revision is opened on the context's manager for the current mode, which
					// can be a different object from this one; plain service directories are
					// created there too.
					rm = context.revisionManager();
					_rev = rm.createRevision("Propagating application configuration from "+sourceEnvironmentName);
					String serviceName;
					List ftws;
					// HashMap key order, so services are installed in no guaranteed order.
					Iterator it = service2BundleMap.keySet().iterator();
					FileTransferWrapper ftw;
					Object svc;
					while(it.hasNext()) {
						serviceName = (String) it.next();
						try {
							ftws = (List) service2BundleMap.get(serviceName);
							for(int i = 0; i < ftws.size(); i++) {
								ftw = (FileTransferWrapper) ftws.get(i);
								if(serviceName.equals("config")) {
									svc = context.config();
								} else if(serviceName.equals("repository")) {
									svc = null;
								} else if(serviceName.equals("repositoryRevisions")) {
									svc = null;
								} else {
									svc = context.locate(serviceName);
								}
								// repository bundles replace repository files; the final else
								// branch, which parses a repository revision list, is reached for
								// repositoryRevisions and for any other service whose object is
								// null.
								if(serviceName.equals("repository")) {
									installRepositoryBundle(context, ftw);
								} else if(!serviceName.equals("repositoryRevisions") && svc != null) {
									if (serviceName.equals("config")){
										context.log().event(2, "REVISION_PROPAGATE_CONFIG");
										((ExtendedRevisionedService)svc).installBundle(this, _rev, ftw);
									} else {
										context.log().event(2, "REVISION_PROPAGATE_SERVICE", serviceName);
										if(svc instanceof ExtendedRevisionedService) {
											((ExtendedRevisionedService) svc).installBundle(this, _rev, ftw);
										} else if(svc instanceof RevisionedService) {
											File serviceDir = rm.create(serviceName, ftw.getRelativePath(), "Propagation of service data", true);
											InputStream is = null;
											try {
												is = ftw.getInputStream();
												// Extracts into the new revision directory,
												// stripping everything up to the source's
												// relativePath/revision/number/ prefix from entry
												// names.
												unzip(is, serviceDir, ftw.getRelativePath());
											} finally {
												if(is != null){
													try {
														is.close();
													} catch(IOException ex) {
														// DO NOTHING
													}
												}
											}
										}
									}
								} else {
									installRepositoryRevisionBundle(rm, context, ftw);
								}
							}
						} catch(Exception ex) {
							// Any failure for one service aborts the whole propagation with the
							// service name attached, and the revision is then not marked complete.
							throw new RevisionException("PROPAGATION_SERVICE_FAILURE", new Object[]{ serviceName }, ex);
						}
					}
					rm.markComplete("Propagation completed successfully.");
					success = true;
				} catch(TransportException ex) {
					throw new RevisionException("PROPAGATION_FAILED", ex);
				} finally {
					try {
						if(priorMode != null) {
							try {
								context.setExecutionMode(priorMode);
							} catch(TransportException ex) {
								// A failure to restore the mode cancels the configuration save and
								// redeploy below.
								success = false;
								throw new RevisionException(ex);
							}
						}
						try {
							if(success) {
								resaveConfigXML();
								ArchExecution.setContext(Instance.getInstance().redeployApplication(-1, false));
								Instance.getInstance().printRegisteredApplications();
							}
						} catch(Throwable t) {
							success = false;
							if(t instanceof OutOfMemoryError){
								throw RevisionLogEvents.recordSynchOutOfMemoryError((OutOfMemoryError) t);
							} else {
								RevisionException rex = RevisionLogEvents.recordSynchUndefinedError(t);
								if(t instanceof ThreadDeath) {
									throw (ThreadDeath) t;
								} else {
									throw rex;
								}
							}
						}
						if(success) {
							Execution.context().log().event(2, "REVISION_PROPAGATION_SUCCEEDED", Execution.context().getRawName(), new Integer(_rev));
						}
					} finally {
						manager.leaveExclusiveMode(context.getRawName());
					}
				}
			} finally {
				try {
					context.getApplication().threadUnlock(Thread.currentThread());
				} catch(TransportException ex) {
					ex.printStackTrace();
				}
				RevisionLogEvents.endEvent(eventInstance);
			}
		} finally {
			rwLock.releaseWriteLock();
		}
	}
	
	/**
	 * Builds a node for a bundle revision with the current actor, time and event id, previous
	 * revision _rev-1, status complete, and mode runtime only for the runtime revision itself;
	 * _rev 5 with _rtRev 7 gives mode processing.
	 */
	protected Node createRevisionNode(int _rev, int _rtRev) throws RevisionException {
		String actor = Instance.getInstance().getActor();
		long time = System.currentTimeMillis();
		String eventId = Execution.context().eventManager().getCurrentEvent().getExternalId();
		return createRevisionNode(_rev, _rev-1, eventId, actor, time, "complete", (_rev == _rtRev) ? "runtime" : "processing");
	}
	
	protected HashMap getBundles(int _rev, HashSet services) throws RevisionException {
		HashMap rc = null;
		// The store maps service names to bundle lists; a null services set is passed on
		// unchanged.
		rc = store.getBundles(application.getRawName(), _rev, services);
		return rc;
	}
	
	/**
	 * Finds, in the stored revision with id _rev, the entry whose directory text equals directory;
	 * serviceName only appears in the error. Only rawInfo is searched, so revisions of an open
	 * transaction are never found.
	 */
	protected Node findEntryNode(String serviceName, String directory, int _rev) throws RevisionException {
		Node rc = null;
		List l, l2;
		Node directoryNode, entryNode, revisionNode;
		int tmp;
		l = rawInfo.children("revision");
		for(int i = 0; i < l.size(); i++) {
			revisionNode = (Node) l.get(i);
			tmp = Integer.parseInt(revisionNode.getAttribute("id"));
			if(tmp == _rev) {
				l2 = revisionNode.children("entry");
				for(int k = 0; k < l2.size(); k++) {
					entryNode = (Node) l2.get(k);
					directoryNode = entryNode.child("directory");
					String tmpDir = directoryNode.getText();
					if(directory.equals(tmpDir)) {
						rc = entryNode;
						break;
					}
				}
			}
		}
		if(rc == null) {
			throw new RevisionException("REVISION_ENTRY_NOT_FOUND", new Object[]{ new Integer(_rev), serviceName, directory });
		}
		return rc;
	}

	
	/**
	 * Unzips the content of the '<code>is</code>' InputStream and staches them 
	 * into the '<code>outputDir</code>' directory eliminating a given path.
	 * <p/>
	 * The path to strip is determined by a matching regular expression pattern
	 * that looks for '<code>relativePath + "/revision/<num>/"</code>' in the
	 * entry name. When found this will be stripped with everything before it.
	 * <p/>
	 *
	 * 
	 * @param is
	 * @param outputDir
	 * @param relativePath the text that will prepend the matched regex if one exists
	 * @return a collection of actual files created
	 * @throws java.io.IOException
	 */
	protected Collection unzip(InputStream is, File outputDir, String relativePath) throws IOException {
		// Example: with relativePath "data/x", entry "base/data/x/revision/00000042/a/b.txt" is
		// written as outputDir/a/b.txt; entries without the pattern keep their full name.
		Pattern namePattern = Pattern.compile(relativePath + "/revision/[0-9]+/");
		// The base path ends with a separator so that a sibling such as "/outx" does not pass the
		// prefix test for "/out".
		String basePath = outputDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
		ArrayList files = new ArrayList();
		ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(is));
		try {
			ZipEntry entry = null;
			byte[] buf = new byte[1024];
			while ((entry = zipIn.getNextEntry()) != null){
				String name = entry.getName();
				name = FileUtils.normalizePath(name);
				Matcher m = namePattern.matcher(name);
				// find looks for the pattern anywhere in the name, and everything up to its end is
				// dropped.
				if (m.find()) {
					name = name.substring(m.end());
				}
				File file = new File(outputDir, name);
				String filePath = file.getCanonicalPath();
				// Each target's canonical path must lie under the output directory, so a name such
				// as "../f" is rejected with IOException before anything is written for it.
				if (!filePath.startsWith(basePath) && !(filePath + File.separator).equals(basePath)) {
					throw new IOException("Zip entry is outside of the output directory: " + entry.getName());
				}
				long lastModified = entry.getTime();
				if (lastModified <= 0) file.setLastModified(lastModified);
				// An existing non-empty file is deleted before the entry is written in its place.
				if (file.length() > 0) file.delete();
				files.add(file);
				// Directory entries are created as listed; for a file, missing parent folders are
				// created first since entries need not come in directory order.
				if (entry.isDirectory()){
					file.mkdirs();
				} else {
					File parent = file.getParentFile();
					if (parent != null && !parent.isDirectory()){
						parent.mkdirs();
					}
					BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
					try {
						int len;
						while ((len = zipIn.read(buf)) != -1){
							out.write(buf, 0, len);
						}
					} finally {
						out.close();
					}
				}
			}
			return files;
		} finally {
			
		}
	}
	
	

	/**
	 * Set This instance to maintenance mode
	 * @param gateway
	 * @param app
	 * @throws GatewayException
	 */
	private void enterMaintenanceMode(Gateway gateway, Application app) 
	throws GatewayException {
		// A null gateway makes this a no-op; the second argument is passed to the gateway as
		// given.
		if (gateway != null) gateway.enterMaintenanceMode(app, 120 * 1000);
	}

	/**
	 * Remove This instance from maintenance mode
	 * @param gateway
	 * @param app
	 * @throws GatewayException
	 */
	private void leaveMaintenanceMode(Gateway gateway, Application app) 
	throws GatewayException {
		// A null gateway makes this a no-op.
		if (gateway != null) gateway.leaveMaintenanceMode(app);
	}
	
	/** Checks the store id sent in the revision manager bundle against the current store id */
	
	protected void validateStoreId(String appName, HashMap service2BundleMap) throws RevisionException {
		// Reads the storeId attribute from the root of the first revisionManager bundle. A manager
		// that already has a store id demands an exact match; one without asks the store to
		// validate the sent id and then adopts it, so later bundles must carry the same id.
		String sentStoreId = null;
		ArrayList bundles = (ArrayList)service2BundleMap.get("revisionManager");
		BufferedReader br = null;
		try {
			RevisionedTransferFile rtf = (RevisionedTransferFile)bundles.get(0);
			br = new BufferedReader(new InputStreamReader(rtf.getInputStream(), "UTF-8"));
			Node bundleNode = (Node)new NodeBuilder().process(br);
			sentStoreId = bundleNode.getAttribute("storeId");
			if (sentStoreId == null) throw new RevisionException("REVISION_NO_STORE_ID_IN_BUNDLE");
		} catch (TransportException ex) {
			throw new RevisionException(ex);
		} catch (NodeBuilderException ex) {
			throw new RevisionException(ex);
		} catch (IOException ex) {
			throw new RevisionException(ex);
		} finally {
			if (br != null) try { br.close(); } catch (IOException ex) { /* ignore */ }
		}
		
		if (storeId != null) {
			if (!storeId.equals(sentStoreId)) throw new RevisionStoreIdMismatchException(appName, storeId, sentStoreId);
		} else {
			store.validateStoreId(appName, sentStoreId);
			storeId = sentStoreId;
		}
		
	}
	
	@Override
	public String toString()
	{
		// Shows the superclass text followed by (application@revision:newRevision:mode); revision
		// 12 with an open revision 13 shows @12:13.
		return super.toString() + "(" + application.toString() + "@" + revision + ":"  + newRevision + ":" + mode.getName() +")";
	}
	
	/**
	 * Runs eight DummySteps through processMultiThreaded with six threads but three slots,
	 * printing the result and a status dump, so at most three steps sleep at once.
	 */
	protected void testThreading() {
		TaskStatus schedulerStatus = new TaskStatus();
		SynchInstanceStatus synchStatus = new SynchInstanceStatus("main", Instance.getInstance().getRawName());
		MutableInteger availableCount = new MutableInteger(3);
		int parallelCount = 6;
		ArrayList synchSteps = new ArrayList();
		synchSteps.add(new DummyStep("abc"));
		synchSteps.add(new DummyStep("def"));
		synchSteps.add(new DummyStep("ghi"));
		synchSteps.add(new DummyStep("jkl"));
		synchSteps.add(new DummyStep("mno"));
		synchSteps.add(new DummyStep("pqr"));
		synchSteps.add(new DummyStep("rst"));
		synchSteps.add(new DummyStep("uvw"));
		
		System.out.println("here");
		boolean rc = processMultiThreaded(schedulerStatus, new SynchInstance("main", true, true, 6, 3, null), synchStatus, 
			"dummy operation", synchSteps, availableCount, parallelCount);
		System.out.println("rc = " + rc);
		System.out.print("status = ");
		synchStatus.dump();
		
	}
	
	
	/**
	 * Processes arguments left to right: -s builds a sample history, -r reloads, -c bundles the
	 * following non-flag names as services, -p dumps revisions, -i installs into the default
	 * group, -d prints the manager before and after a mode change, -t runs testThreading, and
	 * anything else is a revision number to load and list. "-c content config -p" bundles two
	 * services, then dumps.
	 */
	public static void main(String[] args) throws Exception {
		for (int i=0; i<args.length; i++) {
			ArchExecution context = ArchExecution.context();
			if (args[i].equals("-s")) {
				setup(args);
			} else if (args[i].equals("-r")) {
				context.setExecutionMode(ExecutionMode.INDEXING);
				testReload();
			} else if (args[i].equals("-c")) {
				HashSet services = null;
				// i moves to the last consumed name so the outer loop continues after the service
				// list.
				for (int k=i+1; k<args.length && !args[k].startsWith("-"); k++) {
					if (services == null) services = new HashSet();
					services.add(args[k]);
					i = k;
				}				
				testCreateBundles(services);
			} else if (args[i].equals("-p")) {
				context.revisionManager().dumpRevisions();
			} else if (args[i].equals("-i")) {
				testInstallBundles();
			} else if (args[i].equals("-d")) {
				System.out.println(context.revisionManager());
				context.setExecutionMode(ExecutionMode.LANGUAGE_DEVELOPMENT);
				System.out.println(context.revisionManager());
			} else if (args[i].equals("-t")) {
				RevisionManagerImpl rm = (RevisionManagerImpl)context.revisionManager();  // testThreading is only on the implementation
				rm.testThreading();
			} else {
				// A non-numeric argument throws NumberFormatException and ends the run.
				int rev = Integer.parseInt(args[i]);
				test(rev);
			}
		}
	}
	
	/**
	 * Installs the manager's runtime revision into group "default" for all services.
	 */
	protected static void testInstallBundles() throws Exception {
		RevisionManager m = ArchExecution.context().revisionManager();
		m.installBundles(new TaskStatus(), Instance.getInstance().getSynchGroup("default", null), m.getRuntimeRevision(), null);
	}
	
	/**
	 * Creates bundles for the manager's runtime revision, optionally limited to the given
	 * services.
	 */
	protected static void testCreateBundles(HashSet services) throws Exception {
		RevisionManager m = ArchExecution.context().revisionManager();
		m.createBundles(new TaskStatus(), m.getRuntimeRevision(), services);
	}
	
	
	/**
	 * Creates one revision with one incremental directory, completes it and replaces m with the
	 * manager rundown returns, which is the one that reflects the stored revision.
	 */
	protected static void testReload() throws Exception {
		RevisionManager m = ArchExecution.context().revisionManager();
		System.out.println(m.toString());
		m.createRevision("reload test");
		m.create("content", "data/content/coll-a", "crawling collection a", false);
		m.markComplete("done");
		m = m.rundown();
		System.out.println(m.toString());
		m.dumpRevisions();
	}
	
	/**
	 * Loads a manager at revision rev directly from the instance's store and lists six fixed
	 * directories with their full flags; an unknown path prints its exception instead.
	 */
	protected static void test(int rev) throws Exception {
		ArchExecution context = ArchExecution.context();
		System.out.println(context.getApplication());
		
		RevisionStore store = Instance.getInstance().revisionStore();
		RevisionManagerImpl m = (RevisionManagerImpl)RevisionServiceManager.load(null, store, context.getApplication(), rev, ExecutionMode.DEFAULT, new HashMap(), false);
		System.out.println("revision = " + rev);
		System.out.println("runtime revision = " + m.getRuntimeRevision());
		_list(m, "data/content/coll-a");
		_list(m, "data/content/coll-b");
		_list(m, "data/unstructured/coll-a");
		_list(m, "data/unstructured/coll-b");
		_list(m, "data/cache");
		_list(m, "data/rules");
		System.out.println("******************************************************************************");
	}

	/**
	 * Pairs list with listIsFull of the first directory, which share the same order for one path.
	 */
	private static void _list(RevisionManager m, String s) {
		try {
			System.out.println("list( " + s + " )");
			printList(m.list(s), m.listIsFull(m.get(s)));
		} catch (RevisionException ex) {
			System.out.println(ex.toString());
		}
		
		
	}
	
	/**
	 * Builds a sample history: each block opens a revision in INDEXING mode, creates full or
	 * incremental directories, completes or fails it, and ends with a context rundown, after which
	 * the mode is set again to obtain a fresh manager. Blocks calling enableRuntime mark their
	 * revision as runtime.
	 */
	protected static void setup(String[] args) throws Exception {
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		RevisionManagerImpl m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Task crawl all] crawling all collections");
		m.create("content", "data/content/coll-a", "crawling collection a", true);
		m.create("content", "data/content/coll-b", "crawling collection b", true);
		m.markComplete("done");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Workbench: commit");
		m.create("ontology", "data/cache", "committing ontology", true);
		m.markComplete("done");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Workbench: commit");
		m.create("dictionaryService", "data/rules", "committing rules", true);
		m.markComplete("done");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Index all] indexing all collections");
		m.create("content", "data/unstructured/coll-a", "indexing collection a", true);
		m.create("content", "data/unstructured/coll-b", "indexing collection b", true);
		m.markComplete("done");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Switch Runtime] marking revision available for runtime");
		m.markComplete("done");
		m.enableRuntime("blah");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Crawl a] crawling collection a");
		m.create("content", "data/content/coll-a", "crawling collection a", false);
		m.markComplete("done");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Index a] indexing collection a");
		m.create("content", "data/unstructured/coll-a", "indexing collection a", false);
		m.markComplete("done");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Switch Runtime] marking revision available for runtime");
		m.markComplete("done");
		m.enableRuntime("blah");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Workbench: commit");
		m.create("ontology", "data/cache", "committing ontology", true);
		m.markComplete("done");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Index all] indexing all collections");
		m.create("content", "data/unstructured/coll-a", "indexing collection a", false);
		m.create("content", "data/unstructured/coll-b", "indexing collection b", false);
		m.markComplete("done");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Switch Runtime] marking revision available for runtime");
		m.markComplete("done");
		m.enableRuntime("blah");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Reset b] resetting collection b");
		m.create("content", "data/content/coll-b", "resetting collection b", true);
		m.markComplete("done");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Crawl b] crawling collection b");
		m.create("content", "data/content/coll-b", "crawling collection b", false);
		m.markComplete("done");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Index b] indexing collection b");
		m.create("content", "data/unstructured/coll-b", "indexing collection b", true);
		m.markComplete("done");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Switch Runtime] marking revision available for runtime");
		m.markComplete("done");
		m.enableRuntime("blah");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Index full a] indexing collection a");
		m.create("content", "data/unstructured/coll-a", "indexing collection a", true);
		m.markComplete("done");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Switch Runtime] marking revision available for runtime");
		m.markComplete("done");
		m.enableRuntime("blah");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Task crawl all] crawling all collections");
		m.create("content", "data/content/coll-a", "crawling collection a", false);
		m.create("content", "data/content/coll-b", "crawling collection b", false);
		m.markComplete("done");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Index all] indexing all collections");
		m.create("content", "data/unstructured/coll-a", "indexing collection a", false);
		m.create("content", "data/unstructured/coll-b", "indexing collection b", false);
		m.markFailed("indexing failed...");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Index full all] indexing all collections");
		m.create("content", "data/unstructured/coll-a", "indexing collection a", true);
		m.create("content", "data/unstructured/coll-b", "indexing collection b", true);
		m.markComplete("done");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Switch Runtime] marking revision available for runtime");
		m.markComplete("done");
		m.enableRuntime("blah");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
	}
	

	/**
	 * Exercises lookup, creation, comments, failure and completion within one transaction; the
	 * rundown result is not kept, so dumpRevisions runs on the same object.
	 */
	protected static void test1(String[] args) throws Exception {
		RevisionManager m = ArchExecution.context().revisionManager();
		
		System.out.println(m);
		ArchExecution.context().rundown();
		m = ArchExecution.context().revisionManager();
		System.out.println(m);
		
		System.out.println(m.get("data/rules"));
		System.out.println(m.get("data/unstructured/collection-a"));
		System.out.println(m.get("data/unstructured/collection-b"));
		
		printArray(m.list("data/unstructured/collection-a"));
		printArray(m.list("data/unstructured/collection-b"));
		
		try {
			printArray(m.list("data/unstructured/collection-c"));
		} catch (RevisionException ex) {
			System.out.println(ex.toString());
		}
		
		m.createRevision("first new collection");
		File f = m.create("unstructured", "data/unstructured/collection-c", "new collection", true);
		
		try {
			printArray(m.list("data/unstructured/collection-c"));
		} catch (RevisionException ex) {
			System.out.println(ex.toString());
		}
		
		m.addComment(f, "indexing of collection c failed, reason...");
		m.markFailed("not good");
		m.createRevision("second new collection");
		
		try {
			printArray(m.list("data/unstructured/collection-c"));
		} catch (RevisionException ex) {
			System.out.println(ex.toString());
		}
		m.create("unstructured", "data/unstructured/collection-a", "collection a", true);
		printArray(m.list("data/unstructured/collection-a"));
		m.markComplete("great");

		m.enableRuntime("yipee");
		
		m.rundown();
		m.dumpRevisions();
	}
	
	
	private static void printArray(Object[] a) {
		for (int i=0; i<a.length; i++) {
			System.out.println("" + i + ": " + a[i]);
		}
	}
	
	/**
	 * Both arrays must be equally long, which holds when they come from list and listIsFull for
	 * the same path.
	 */
	private static void printList(File[] f, Boolean[] b) {
		for (int i=0; i<f.length; i++) {
			System.out.println("" + i + ": " + b[i] + ": " + f[i]);
		}
		
	}
   
   /**
    * Reads the application configuration at synch point -1 and saves its source back to the config
    * store at the same point; an empty configuration source only prints a message.
    */
   private void resaveConfigXML() throws Exception { 
	   String _appName = Instance.getInstance().getApplication().getRawName();
	   int latestSynchPoint = -1;
	   try {
		   Config _config = Instance.getInstance().getApplicationConfig(_appName, latestSynchPoint);
		   Instance.getInstance().getConfigStore().save(_appName, _config.getSource(), latestSynchPoint);
	   } catch(ConfigEmptySourceException ex) {
		   System.out.println("No Config found");
	   } 
   }
  
   /**
    * Linear search by name; the set holds SynchInstanceStatus objects, not names, so each is
    * matched through getName.
    */
   private boolean isCapableInstance(String synchInstanceName, HashSet capableInstances){
	   boolean isCapable = false;
	   
	   Iterator iterator = capableInstances.iterator();
	   while(iterator.hasNext()) {
		   SynchInstanceStatus sis = (SynchInstanceStatus)iterator.next();
		   String sisName = sis.getName();
		   if (sisName.equals(synchInstanceName)) {
			   isCapable = true;
			   break;
		   }
	   }
	   return isCapable; 
   }
}
