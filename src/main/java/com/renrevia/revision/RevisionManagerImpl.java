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

public class RevisionManagerImpl
	extends RevisionBase
	implements RevisionManager, ILogConstants
{
	static {
		final String rcsHeader = "$Id: RevisionManagerImpl.java 42649 2012-06-18 16:26:55Z build.user@host.example $";
	}

	protected RevisionServiceManager manager;
	protected boolean isLocalStore;
	protected RevisionStore store;
	protected String storeId;
	protected Application application;
	protected ExecutionMode mode;
	protected int revision;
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

	public RevisionManagerImpl(RevisionServiceManager manager, RevisionStore store, String storeId, Application application, ExecutionMode mode, Node rawInfo, int revision, int runtimeRevision)
		throws RevisionException
	{
		this.manager = manager;
		this.store = store;
		// A store reached through a dynamic proxy counts as remote; any other class counts as a
		// local store.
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

	private void init(Application application)
		throws RevisionException
	{
		dir2InfoMap = new HashMap();
		file2FullMap = new HashMap();
		relativePath2FullMap = new HashMap();
		file2RawMap = new HashMap();
		service2DirMap = new HashMap();

		int _revision = -1;
		int maxRevision = -1;
		List revisionNodes = rawInfo.getChildren();
		for (Iterator it = revisionNodes.iterator(); it.hasNext();) {
			Node revisionNode = (Node)it.next();
			String tmp = revisionNode.getAttribute("id");
			// Each revision node must carry a numeric id attribute; a missing or non-numeric id
			// makes parseInt throw here and construction fails.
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
				maxRevision = _revision;
			}

			List entryNodes = revisionNode.children("entry");
			for (Iterator it2 = entryNodes.iterator(); it2.hasNext();) {
				Node entryNode = (Node)it2.next();
				Node directoryNode = entryNode.child("directory");
				String directoryName = directoryNode.getText();

				/*
				 * build a File out of the directory name.
				 */
				File f = buildRevisionedFile(directoryName, _revision);

				String serviceName = directoryNode.getAttribute("service");

				/*
				 * Remember the directory for a file. If the directory name is
				 * already known, the file is appended to the list of files that
				 * map to that directory name.
				 */
				Boolean isFull = Boolean.valueOf(directoryNode.getAttribute("full"));
				// Entries are appended in the order the revision nodes appear in rawInfo, so list
				// order and get() (which takes index 0) follow that document order, not the
				// revision number.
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
			// If rawInfo holds no revisions, both stay at -1.
			revision = maxRevision;
			newRevision = maxRevision;
		}
	}

	/**
	 * Any active update revision?
	 */
	public boolean inTransaction()
	{
		// newRevision only moves above revision once addRevision has recorded a newly created
		// revision, and reset() brings it back down.
		return newRevision > revision;
	}

	public Object clone()
		throws CloneNotSupportedException
	{
		RevisionManager rc = (RevisionManager)super.clone();
		return rc;
	}

	public synchronized int createRevision(String comment)
		throws RevisionException
	{
		if (!mode.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER)) {
			throw new RevisionLifecycleException("REVISION_ILLEGAL_MODE", new Object[] { mode.getName() });
		}

		// Only the first call in a transaction creates a store revision; later calls just attach
		// their comment to the revision already under construction.
		if (newRevision == revision) {
			_createRevision(comment);
		} else {
			addComment(comment);
		}
		return newRevision;
	}

	public synchronized int _createRevision(String comment)
		throws RevisionException
	{
		rundownComment = comment;
		// The store assigns the id of the new revision; the node it returns is taken as the
		// authoritative one.
		Node newRevisionNode = store.createRevision(
			application.getRawName(), newRevision,
			Execution.context().eventManager().getCurrentEvent().getExternalId(),
			Execution.context().getActor(), System.currentTimeMillis(),
			comment);

		return addRevision(newRevisionNode);
	}

	/* -------------------------------------------------------------------- */
	/*  PROCESS REVISION RELATED EVENTS                                     */
	/* -------------------------------------------------------------------- */

	private synchronized int addRevision(Node newRevisionNode)
		throws RevisionException
	{
		String tmp = newRevisionNode.getAttribute("id");
		// newRevision is taken from the store's node, not incremented locally, so it may skip
		// numbers.
		newRevision = Integer.parseInt(tmp);

		if (newRevisions == null) {
			newRevisions = new Node("root", new LinkedHashMap());
			revision2NewRevisionNodeMap = new HashMap();
		}
		// New revision nodes go in front, so child 0 of newRevisions is always the latest;
		// getLatestRevisionNode and __create depend on this order.
		newRevisions.addChild(0, newRevisionNode);
		revision2NewRevisionNodeMap.put(new Integer(newRevision), newRevisionNode);
		// The directory and entry maps are per revision; each new revision starts them empty, so a
		// directory created in an earlier transaction revision is built afresh in the next.
		newDir2FileMap = new HashMap();
		file2InfoMap = new HashMap();

		return newRevision;
	}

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

		relativePath = FileUtils.normalizePath(relativePath);
		ArrayList l = (ArrayList)dir2InfoMap.get(relativePath);
		if (l != null) {
			rc = (File)l.get(0);
			return rc;
		}

		throw new RevisionNotAvailableException(relativePath);
	}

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
			System.err.println(directoryNode);

			throw new RevisionException(ex);
		}
	}

	public File[] list(String relativePath)
		throws RevisionException
	{
		File[] rc = null;
		relativePath = FileUtils.normalizePath(relativePath);
		ArrayList l = (ArrayList)dir2InfoMap.get(relativePath);
		if (l != null) {
			rc = (File[])(File[])l.toArray(new File[0]);
			return rc;
		}

		throw new RevisionNotAvailableException(relativePath);
	}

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

	public synchronized File create(String service, String relativePath, String comment, boolean full)
		throws RevisionException
	{
		return create(service, relativePath, comment, full, -1, -1, -1);
	}

	public synchronized File create(String service, String relativePath, String comment, boolean full, int firstDoc, int lastDoc, int deletedDocs)
		throws RevisionException
	{
		if (!mode.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER)) {
			throw new RevisionLifecycleException("REVISION_ILLEGAL_MODE", new Object[] { mode.getName() });
		}

		return _create(service, relativePath, comment, full, firstDoc, lastDoc, deletedDocs);
	}

	private synchronized File _create(String service, String relativePath, String comment, boolean full, int firstDoc, int lastDoc, int deletedDocs)
		throws RevisionException
	{
		String actor = Execution.context().getActor();
		long time = System.currentTimeMillis();

		return _create(service, relativePath, actor, time, comment, full, firstDoc, lastDoc, deletedDocs);
	}

	private synchronized File _create(String service, String relativePath, String actor, long time, String comment, boolean full, int firstDoc, int lastDoc, int deletedDocs)
		throws RevisionException
	{
		return __create(-1, service, relativePath, actor, time, comment, full, firstDoc, lastDoc, deletedDocs);
	}

	private synchronized File __create(int updateRev, String service, String relativePath, String actor, long time, String comment, boolean full, int firstDoc, int lastDoc, int deletedDocs)
		throws RevisionException
	{
		/*
		 * getLatestRevisionNode() simply checks for validity of
		 * the newRevisions object.
		 */
		File rc = null;

		// Called only for its check: it throws unless a revision is under construction, which also
		// guarantees newDir2FileMap is not null below.
		getLatestRevisionNode();

		relativePath = FileUtils.normalizePath(relativePath);
		// A second create for the same path in the same revision reuses the directory and only
		// merges attributes, rather than adding a second entry.
		rc = (File)newDir2FileMap.get(relativePath);
		if (rc == null) {
			rc = buildRevisionedFile(relativePath, newRevision);
			// mkdirs returns false for an already existing directory too, so the outcome is
			// checked with exists and isDirectory instead.
			rc.mkdirs();
			if (!rc.exists() || !rc.isDirectory()) {
				throw new RevisionException("REVISION_CREATE_DIR_EXCEPTION", new Object[] { rc, new Boolean(rc.exists()), new Boolean(rc.isDirectory()) });
			}

			newDir2FileMap.put(relativePath, rc);

			/*
			 * revisionNode is the revision node the new entry is added to.
			 * If updateRev is < 0, we simply have to take the latest (this is newRevision).
			 * Else, we have to search for the given revision number.
			 */
			Node revisionNode = null;
			if (updateRev >= 0) {
				List children = newRevisions.getChildren();
				for (int i = 0; i < children.size(); i++) {
					Object o1 = children.get(i);
					if (o1 instanceof Node) {
						Node n = (Node)o1;
						// Ids are compared as strings, so an id written with leading zeros or
						// spaces would not match.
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
				// Without updateRev the entry goes to the front node, which must be the revision
				// newRevision names; otherwise the in-memory list and counter have drifted apart.
				revisionNode = (Node)newRevisions.getChildren().get(0);
				if (!revisionNode.getAttribute("id").equals("" + newRevision)) {
					throw new RevisionInconsistencyException("REVISION_UNEXPECTED_REVISIONS", new Object[] { revisionNode.toString(), new Integer(newRevision) });
				}
			}
			Node entryNode = createEntryNode();
			String eventId = Execution.context().eventManager().getCurrentEvent().getExternalId();
			Node directoryNode = createDirectoryNode(service, relativePath, full, eventId, actor, time, firstDoc, lastDoc, deletedDocs);

			entryNode.addChild(directoryNode);

			revisionNode.addChild(entryNode);

			Node commentNode = createCommentNode(comment, actor, time);
			entryNode.addChild(commentNode);

			file2InfoMap.put(rc, entryNode);
		} else {
			/*
			 * Already existing. We may have to store the fact that this is now a full update.
			 */
			Node entryNode = (Node)file2InfoMap.get(rc);
			Node directoryNode = entryNode.child("directory");
			boolean currentFull = Boolean.valueOf(directoryNode.getAttribute("full")).booleanValue();
			// Only an upgrade from incremental to full is recorded; a later incremental call never
			// turns a full directory back.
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
			// Document counters are write-once: a value already stored is kept, and negative
			// arguments mean "not given" and are ignored.
			if (firstDoc >= 0 && (tmp == null || (tmp = tmp.trim()).length() == 0)) {
				directoryNode.putAttribute("firstDoc", "" + firstDoc);
			}
			tmp = directoryNode.getAttribute("lastDoc");
			if (lastDoc >= 0 && (tmp == null || (tmp = tmp.trim()).length() == 0)) {
				directoryNode.putAttribute("lastDoc", "" + lastDoc);
			}
			tmp = directoryNode.getAttribute("deletedDocs");
			// Unlike firstDoc and lastDoc, a deletedDocs of zero is treated as "not given" as
			// well.
			if (deletedDocs > 0 && (tmp == null || (tmp = tmp.trim()).length() == 0)) {
				directoryNode.putAttribute("deletedDocs", "" + deletedDocs);
			}
		}
		return rc;
	}

	public void remove(String service, String relativePath, String comment)
		throws RevisionException
	{
		boolean found = false;

		// ensure that there is a directory node
		File tmp = create(service, relativePath, comment, true);

		Node entryNode = (Node)file2InfoMap.get(tmp);

		List directoryNodes = entryNode.children("directory");

		for (int i = 0; i < directoryNodes.size(); i++) {

			Node directoryNode = (Node)directoryNodes.get(i);
			String relDir = directoryNode.getText();

			// Compares against the path as passed in, while create stored the normalized path, so
			// an unnormalized argument can end in the not-found exception.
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
		return buildRevisionedFile(Execution.context().getDataFile(relativePath), rev);
	}

	public File buildRevisionedFile(File dir, int rev)
		throws RevisionException
	{
		// Zero-pads the revision to eight digits so directory names sort in revision order, e.g.
		// rev 42 gives "0000000" + "42" = "000000042", whose last eight characters are "00000042".
		// A revision with more than eight digits keeps only its last eight, so parseFile would
		// then read back a different number.
		String tmp = "0000000" + rev;
		tmp = tmp.substring(tmp.length() - 8);
		return new File(dir, "revision/" + tmp);
	}

	protected int parseFile(File f)
	{
		// Reads back the number from a name produced by buildRevisionedFile, e.g. "00000042" gives
		// 42.
		return Integer.parseInt(f.getName());
	}

	protected int parseRelativeBundlePath(String path)
	{
		File tmp = new File(path);
		// Expects a path whose parent directory is a revision directory name, e.g.
		// ".../revision/00000042/file" gives 42.
		return Integer.parseInt(tmp.getParentFile().getName());
	}

	protected void addDirectory(String serviceName, String directoryName, File f, Boolean isFull, boolean insertBegin)
	{
		Object o = dir2InfoMap.get(directoryName);
		// A directory name is registered for its service only the first time it is seen; later
		// files are just added to its list.
		if (o != null) {
			if (insertBegin) {
				((List)o).add(0, f);
			} else {
				((List)o).add(f);
			}
		} else {
			ArrayList l = new ArrayList();
			l.add(f);
			dir2InfoMap.put(directoryName, l);

			HashSet dirs = (HashSet)service2DirMap.get(serviceName);
			if (dirs == null) {
				dirs = new HashSet(5);
				service2DirMap.put(serviceName, dirs);
			}
			dirs.add(directoryName);
		}

		file2FullMap.put(f, isFull);

		// Full flags are also grouped by the parent "revision" directory, which is the key
		// listIsFull looks up with f.getParentFile().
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

	public String[] listFiles(String serviceName)
		throws RevisionException
	{
		HashSet s = (HashSet)service2DirMap.get(serviceName);
		if ((s == null) || (s.size() == 0)) {
			throw new RevisionNoServiceDirectoryException(serviceName);
		}
		String[] rc = (String[])(String[])s.toArray(new String[0]);
		return rc;
	}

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

	public Boolean[] listIsFull(File f)
		throws RevisionException
	{
		Boolean[] rc = null;
		ArrayList l = (ArrayList)relativePath2FullMap.get(f.getParentFile());
		if (l != null) {
			rc = (Boolean[])(Boolean[])l.toArray(new Boolean[0]);
			return rc;
		}
		throw new RevisionLifecycleException("REVISION_NOT_YET_CREATED", new Object[] { f.getAbsolutePath() });
	}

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

	public void markComplete(String comment)
		throws RevisionException
	{
		String currentStatus = getLastRevisionAttribute("status");
		// A revision already marked failed is never turned back to complete; only a log event is
		// written. A revision with no status yet makes equals throw on null.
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
		// Throws when no revision is under construction: before the first createRevision or after
		// reset().
		if ((newDir2FileMap == null) || (newRevisions == null) || (newRevisions.getChildren().size() == 0)) {
			throw new RevisionInconsistencyException();
		}
		return (Node)newRevisions.getChildren().get(0);
	}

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

	protected String getLastRevisionAttribute(String attr)
		throws RevisionException
	{
		Node revisionNode = getLatestRevisionNode();
		return revisionNode.getAttribute(attr);
	}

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
		// is created the map is null and this lookup throws.
		Node revisionNode = (Node)revision2NewRevisionNodeMap.get(new Integer(_rev));
		if (revisionNode != null) {
			/*
			 * If the revision is being authored as a 'runtime revision",
			 * do the modification directly.
			 */
			String tmp = revisionNode.getAttribute("mode");
			if (!(tmp != null && tmp.equals("runtime"))) {
				throw new RevisionException("REVISION_NOT_RUNTIME", new Object[] { application.getRawName(), new Integer(_rev) });
			}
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

	protected synchronized void reset()
	{
		newRevision = revision;
		// Drops all uncommitted revision nodes; file2InfoMap is left as is but gets replaced when
		// the next revision is added.
		newRevisions = null;
		revision2NewRevisionNodeMap = null;
		newDir2FileMap = null;
	}
}
