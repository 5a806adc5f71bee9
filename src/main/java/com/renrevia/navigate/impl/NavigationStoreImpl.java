/*
 * Keeps facet-container XML and per-collection language labels for the navigation service in two
 * stores. Runtime containers live in revision-manager directories under "navigation/runtime/<id>"
 * (optionally "/<collection>") as taxonomy.xml. Non-runtime definitions are user-data objects
 * keyed by id, and the user-data side is set up lazily on first use under the object's lock. Every
 * revision write follows createRevision, create, write, then markComplete or markFailed, switching
 * the execution mode when the context forbids revision-manager changes and restoring it in a
 * finally block. Loaded labels are cached per collection name, and any save or reset evicts that
 * entry.
 */
package com.renrevia.navigate.impl;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.ExecutionOperation;
import com.renrevia.navigate.NavigationException;
import com.renrevia.navigate.NavigationLogEvents;
import com.renrevia.navigate.NavigationStore;
import com.renrevia.navigate.SimpleLanguageLabel;
import com.renrevia.revision.RevisionManager;
import com.renrevia.revision.RevisionNotAvailableException;
import com.renrevia.userdata.StorageStrategy;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.UserDataStore;
import com.renrevia.userdata.find.UserDataAttribute;
import com.renrevia.userdata.impl.UserDataStoreImpl;
import com.renrevia.userdata.impl.XMLUserDataObject;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;

import gnu.trove.THashSet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Extends the generic user-data store so non-runtime containers reuse its load, create, save and
 * vcCommit machinery once assureUserData has run.
 */
public class NavigationStoreImpl extends UserDataStoreImpl implements NavigationStore 
{
	/**
	 * User-data configuration kept from the constructor and passed to init only when the store is
	 * first used.
	 */
	Map _config;
	String _user;
	/**
	 * Guards the one-time init and register pair; it is read and written only inside synchronized
	 * code.
	 */
	boolean _loaded = false;
	/**
	 * Maps collection name to the SimpleLanguageLabel last loaded from disk; a missing key means
	 * the next read goes back to the revision manager.
	 */
	Map _cachedLanguageLabel = new HashMap();

	private final static String PATH_PREFIX = "navigation";
	private final static String LAST_MODIFIED = "last_modified";
	private final static String DATA = "data";
	private final static String NAME = "name";
	
	/**
	 * Only records the user and configuration; no storage is touched until a method that needs
	 * user data calls assureUserData or lastModifiedDate.
	 */
	public NavigationStoreImpl(String user, Map userDataConfig)
	{
		_config = userDataConfig;
		_user = user;
	}
	
	/**
	 * Lazily runs init and registers NavigationDataObject as the root ("") object type with SIMPLE
	 * storage, so load, create and loadAll can return NavigationDataObject instances; synchronized
	 * so concurrent first calls initialize once.
	 */
	private synchronized void assureUserData() throws UserDataException
	{
		if(!_loaded)
		{
			init(_user, _config);
			register("", new NavigationDataObject(), StorageStrategy.SIMPLE);
			// Set last so that if init or register throws, the next call retries the whole setup.
			_loaded = true;
		}
	}
	
	/**
	 * User-data record for one non-runtime container, holding three values: the container XML
	 * (data), its id (name) and the save time (last_modified).
	 */
	private static class NavigationDataObject extends XMLUserDataObject
	{
		/**
		 * No nested objects are kept, so creating and saving local objects does nothing.
		 */
		@Override
		protected void createLocalObjects(UserDataStore data)
				throws UserDataException {
		}

		@Override
		protected void saveLocalObjects(UserDataStore data)
				throws UserDataException {
		}

		/**
		 * Exposes no searchable attributes: every lookup yields null and the available set is
		 * empty.
		 */
		@Override
		public Object getAttributeValue(UserDataAttribute attr) {
			return null;
		}

		@Override
		public Set getAvailableAttributes() {
			return new HashSet();
		}

		@Override
		public UserDataObject copy() {
			NavigationDataObject o = new NavigationDataObject();
			copy(o);
			return o;
		}
		
		public Date getLastModified() {
			return getDateValue(LAST_MODIFIED);
		}
		
		public void setLastModified(Date date) {
			setValue(LAST_MODIFIED, date);
		}
		
		public String getData() {
			return getStringValue(DATA);
		}
		
		public void setData(String data) {
			setValue(DATA, data);
		}
		
		public String getName() {
			return getStringValue(NAME);
		}
		
		public void setName(String name) {
			setValue(NAME, name);
		}
	}

	/**
	 * The stored path of a record is its name, which saveFacetContainer sets to the id, so records
	 * are addressed by id.
	 */
	public String getPath(UserDataObject o) {
		return ((NavigationDataObject)o).getName();
	}
	
	protected String getDataDir() {
		return PATH_PREFIX;
	}


	protected String getServiceName() {
		return "navigationService";
	}

	
	/**
	 * Builds the revision-manager path for a runtime container, e.g. id "shop" gives
	 * "navigation/runtime/shop".
	 */
	private static String createRuntimePath(String id) {
		return PATH_PREFIX + "/runtime/" + id;
	}
	
	/**
	 * Returns null when no object is stored for the id. Like assureUserData, this path
	 * initializes with the configured user under the same lock.
	 */
	public Date lastModifiedDate(String id) throws NavigationException 
	{
		try {
			synchronized(this)
			{
				// Short-circuit: when not yet loaded, assureNavigationData is not called;
				// otherwise setup is repeated only when it returns true.
				if(!_loaded || assureNavigationData())
				{
					init(_user, _config);
					register("", new NavigationDataObject(), StorageStrategy.SIMPLE);
					_loaded = true;
				}
			}
			// Loading happens outside the lock, after setup has completed.
			NavigationDataObject o = (NavigationDataObject)load(id);
			if(o == null)
				return null;
			return o.getLastModified();
		} catch (UserDataException e) {
			throw new NavigationException(e);
		}
	}
	
	/**
	 * Collection-specific runtime container, e.g. id "shop" and collection "books" read from
	 * "navigation/runtime/shop/books".
	 */
	public String getFacetContainer(String id, String collection)
			throws NavigationException
	{
		String path = createRuntimePath(id) + "/" + collection;
		return getFacetContainerForPath(id, path);
	}

	/**
	 * Returns -1 when the revision manager has no revision for the path; any other failure is
	 * wrapped in NavigationException.
	 */
	public int getFacetRevision(String id, String collection)
			throws NavigationException
	{
		String path = createRuntimePath(id) + "/" + collection;
		
		try {
			RevisionManager rm = ArchExecution.context().revisionManager();
			return rm.getMetaData(path).getRevision();
		} catch (RevisionNotAvailableException e) {
			return -1;
		}
		catch (Exception e) {
			throw new NavigationException(e);
		}
	}
	/**
	 * Same -1 convention, applied to the collection's label mapping path instead of a container
	 * path.
	 */
	public int getFacetLabelRevision(String collection)
			throws NavigationException
	{		
		try {
			RevisionManager rm = ArchExecution.context().revisionManager();
			return rm.getMetaData(NavigationUtil.createMappingPath(collection)).getRevision();
		} catch (RevisionNotAvailableException e) {
			return -1;
		}
		catch (Exception e) {
			throw new NavigationException(e);
		}
	}
	
	/**
	 * Runtime containers come from the revision manager; otherwise the XML is the data value of
	 * the user-data record for the id, or null if none exists.
	 */
	public String getFacetContainer(String id, boolean runtime)
			throws NavigationException
	{
		if(runtime)
		{
			String path = createRuntimePath(id);
			return getFacetContainerForPath(id, path);
		}
		else
		{
			try {
				assureUserData();
				NavigationDataObject o = (NavigationDataObject)load(id);
				if(o == null)
					return null;
				return o.getData();
			} catch (UserDataException e) {
				throw new NavigationException(e);
			}			
		}
	}
	
	/**
	 * Reads taxonomy.xml from an explicit directory, returning null when it is absent; readLine
	 * drops line breaks, so "<a>\n<b>" comes back as "<a><b>".
	 */
	public String getFacetContainerForDirectory(String revisionDirectory)
	throws NavigationException
	{
		BufferedReader br = null;
		try 
		{
			File file = new File(new File(revisionDirectory), "taxonomy.xml");
	
			if(!file.exists())
				return null;
			
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			StringBuffer buffer = new StringBuffer();
			String line = null;
			while((line = br.readLine()) != null)
				buffer.append(line);
			
			return buffer.toString();
		} 
		catch (Exception e) 
		{
			throw new NavigationException(e);
		}
		finally
		{
			if(br != null)
			{
				try {
					br.close();
				} catch (IOException ioe) {							
				}
			}
		}	
	}
	
	/**
	 * Resolves the current revision directory for the path and reads taxonomy.xml from it; both a
	 * missing revision and a missing file yield null.
	 */
	private String getFacetContainerForPath(String id, String path)
	throws NavigationException
	{
		BufferedReader br = null;
		try 
		{
			RevisionManager rm = ArchExecution.context().revisionManager();
			File dir = rm.get(path);
			File file = new File(dir, "taxonomy.xml");

			if(!file.exists())
				return null;
			
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			StringBuffer buffer = new StringBuffer();
			String line = null;
			while((line = br.readLine()) != null)
				buffer.append(line);
			
			return buffer.toString();
		} catch(RevisionNotAvailableException e) {	
			return null;
		} catch (Exception e) {
			throw new NavigationException(e);
		}
		finally
		{
			if(br != null)
			{
				try {
					br.close();
				} catch (IOException ioe) {							
				}
			}
		}		
	}
	
	/**
	 * Saves a collection-specific runtime container in CLASSIFICATION mode without reloading the
	 * revision manager and returns the new revision directory as a string.
	 */
	public String saveFacetContainer(String collection, String id,
			String fcXML) throws NavigationException
	{
		
		String path = createRuntimePath(id) + "/" + collection;
		return saveFacetContainer(id, fcXML, path, ExecutionMode.CLASSIFICATION, false);
	}
	
	/**
	 * The runtime branch writes to the id-only path; the other branch upserts a user-data record
	 * and commits it to version control.
	 */
	public void saveFacetContainer(String id,
			String fcXML, boolean runtime, boolean reloadRevisionManager) throws NavigationException
	{
		if(runtime)
		{
			String path = createRuntimePath(id);
			ExecutionMode mode = ExecutionMode.CLASSIFICATION;
			saveFacetContainer(id, fcXML, path, mode, reloadRevisionManager);
		}
		else
		{
			try {
				assureUserData();
				// Loads the record first so an existing id is overwritten rather than duplicated.
				NavigationDataObject o = (NavigationDataObject)load(id);
				if(o == null)
					o = (NavigationDataObject)create(id);
				
				o.setData(fcXML);
				o.setLastModified(new Date());
				// Name must equal id, because getPath and getFacetCollectionIDs read the name
				// back.
				o.setName(id);
				save(o);
				vcCommit(o, "Commiting change for navigation application " + id);
			} catch (UserDataException e) {
				throw new NavigationException(e);
			}
		}
	}
	
	/**
	 * Shared runtime save: opens a revision, creates the directory for the path, writes
	 * taxonomy.xml and marks the revision complete, or marks it failed and rethrows.
	 */
	private String saveFacetContainer(String id, String fcXML, String path, ExecutionMode mode, boolean reloadRevisionManager) throws NavigationException
	{
		// Stays null unless this call changed the execution mode, which decides the cleanup taken
		// in the finally block.
		ExecutionMode priorMode = null;
		ArchExecution context = ArchExecution.context();
		File revisionDirectory = null;
		
		
		try 
		{
			
			try 
			{	
				NavigationLogEvents.logSavingTaxonomyGroupDefinition(id);
				// setExecutionMode returns the previous mode, which is kept so it can be restored
				// afterwards.
				if(!context.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER))
					priorMode = context.setExecutionMode(mode);				
				RevisionManager rm = context.revisionManager();				
				try
				{
					String comment = "Saving Taxonomy Group " + id;		
					// The revision must be opened before create so that the new directory belongs
					// to it.
					rm.createRevision(comment);
					// The revision directory is recorded before writing and is returned once the
					// save has completed.
					revisionDirectory = rm.create(getServiceName(), path, comment, true);
					saveFacetContainer(fcXML, revisionDirectory);
					rm.markComplete("Taxonomy Group saved");
				}
				catch(NavigationException e)
				{
					// The revision is marked failed before the exception propagates, so a failed
					// write does not leave it open.
					rm.markFailed("Taxonomy group save failed", e);				
					throw e;
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					rm.markFailed("Taxonomy group save failed", ex);
					throw new NavigationException(ex);
				}
								
			} catch (Exception e) {
				throw new NavigationException(e);
			}
		} finally {
			// Runs on success and on failure: a switched mode is restored, and only when no switch
			// happened is the revision manager reloaded, and then only if the caller asked for it.
			if(priorMode != null)
			{
				try 
				{
					context.setExecutionMode(priorMode);
				} catch (Exception e) {
					throw new NavigationException(e);
				}
			}
			else
			{
				if(reloadRevisionManager)
				{
					try {
						context.reloadRevisionManager();
					} catch (Exception ex) {
						throw new NavigationException(ex);
					}
				}
			}
		}
		// the revision directory is returned only after a successful save
		if(revisionDirectory != null)
			return revisionDirectory.toString();
		else
			return "";
	}	
	
	/**
	 * Writes taxonomy.xml in the given directory as UTF-8, replacing any existing file, with an
	 * XML declaration line followed by the container XML unchanged.
	 */
	private void saveFacetContainer(String fcXML, File dir)
	throws NavigationException
	{
		BufferedWriter bw = null;
		try 
		{			
			File file = new File(dir, "taxonomy.xml");
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
			bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
			bw.write(fcXML);
			fcXML = null;
		} catch (Exception e) {
			throw new NavigationException(e);
		}
		finally
		{
			if(bw != null)
			{
				try {
					bw.close();
				} catch (IOException ioe) {							
				}
			}
		}
	}
	
	/**
	 * Collects the name, that is the id, of each stored user-data record; runtime containers in
	 * the revision manager are not included.
	 */
	public Set getFacetCollectionIDs() throws NavigationException
	{
		try {
			Set result = new THashSet();
			assureUserData();			
			Iterator fcs = loadAll("*");
			while(fcs.hasNext())
			{
				NavigationDataObject o = (NavigationDataObject)fcs.next();
				result.add(o.getName());
			}
			return result;
		} catch (UserDataException e) {
			throw new NavigationException(e);
		}
	}

	@SuppressWarnings("unused")
	private File getFullPath(String dir)
	{
		Execution context = Execution.context();
		return context.getDataFile(dir);
	}
	
	private static String formatXml(String xml) throws NavigationException
	{
		try 
		{
			NodeBuilder nb = new NodeBuilder();
			Node node = (Node)nb.process(new StringReader(xml));
			return node.toString();
		} catch (Exception e) {
			throw new NavigationException(e);
		}
	}


	/**
	 * Evicts only the cached labels; the next getLanguageLabels call reloads them from the current
	 * revision.
	 */
	public void clearLanguageLabelsCache(String collectionName)
			throws NavigationException 
	{
		_cachedLanguageLabel.remove(collectionName);		
	}

	/**
	 * Opens a new revision for the collection's mapping path without writing facet_labels.dat,
	 * after evicting the cached labels so stale ones are not served.
	 */
	public void resetLanguageLabels(String collectionName)
			throws NavigationException 
	{
		ExecutionMode priorMode = null;
		ArchExecution context = ArchExecution.context();		
		try 
		{
			_cachedLanguageLabel.remove(collectionName);
			// Uses NAVIGATION_SAVE_LABELS rather than CLASSIFICATION for label changes when the
			// current mode does not allow revision changes.
			if(!context.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER))
				priorMode = context.setExecutionMode(ExecutionMode.NAVIGATION_SAVE_LABELS);		
			RevisionManager rm = ArchExecution.context().revisionManager();
			String comment = "Resetting multilingual facet labels " + collectionName;
			// Opened outside the inner try, so a failure here is wrapped but does not mark the
			// revision failed.
			rm.createRevision(comment);
			try
			{
				rm.create("navigationService", NavigationUtil.createMappingPath(collectionName), comment, true);
				rm.markComplete("Multilingual facet labels reset");
			}
			catch(Exception e)
			{
				rm.markFailed("Multilingual facet labels reset failed", e);
				throw e;
			}
		}catch (Exception ex) {
			throw new NavigationException(ex);
		}
		finally
		{
			if(priorMode != null)
			{
				try 
				{
					context.setExecutionMode(priorMode);
				} catch (Exception e) {
					throw new NavigationException(e);
				}				
			}
		}	
	}
	
	/**
	 * Writes the labels as facet_labels.dat into a newly created revision directory for the
	 * collection's mapping path.
	 */
	public void saveLanguageLabels(SimpleLanguageLabel languageLabels,
			String collectionName, boolean markComplete)
			throws NavigationException 
	{
		ExecutionMode priorMode = null;
		ArchExecution context = ArchExecution.context();		
		try 
		{
			NavigationLogEvents.logSavingLanguageLabels(collectionName);
			_cachedLanguageLabel.remove(collectionName);
			if(!context.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER))
				priorMode = context.setExecutionMode(ExecutionMode.NAVIGATION_SAVE_LABELS);		
			RevisionManager rm = ArchExecution.context().revisionManager();						
			try
			{
				String comment = "Saving multilingual facet labels " + collectionName;
				rm.createRevision(comment);
				File revisionDirectory = rm.create("navigationService", NavigationUtil.createMappingPath(collectionName), comment, false);							
				File file = new File(revisionDirectory, "facet_labels.dat");
				System.out.println("file = " + file);
				languageLabels.save(file);
				// Completes the revision only when this call switched the mode or the caller
				// passes markComplete; otherwise the revision is left open for the caller to
				// finish.
				if(priorMode != null || markComplete)
					rm.markComplete("Multilingual facet labels saved");
			}
			catch(Exception e)
			{
				e.printStackTrace();
				rm.markFailed("Multilingual facet labels save failed", e);				
				throw new NavigationException(e);
			}											
		}
		catch(Exception e)
		{
			throw new NavigationException(e);
		}
		finally
		{
			if(priorMode != null)
			{
				try 
				{
					context.setExecutionMode(priorMode);
				} catch (Exception e) {
					throw new NavigationException(e);
				}				
			}
		}
		
	}

	/**
	 * Serves cached labels when present; otherwise reads facet_labels.dat from the current mapping
	 * revision and caches the result.
	 */
	public SimpleLanguageLabel getLanguageLabels(String collectionName)
			throws NavigationException 
	{
		SimpleLanguageLabel rc = null;
		try
		{
			NavigationLogEvents.logLoadingLanguageLabels(collectionName);
			rc = (SimpleLanguageLabel)_cachedLanguageLabel.get(collectionName);
			if(rc != null)
				return rc;
			RevisionManager rm = ArchExecution.context().revisionManager();
			File revisionDirectory = rm.get(NavigationUtil.createMappingPath(collectionName));			
			File file = new File(revisionDirectory, "facet_labels.dat");			
			System.out.println("file = " + file);
			// A missing file returns null and caches nothing, so later calls keep checking disk
			// until the file appears.
			if(file.exists())
			{
				System.out.println("loading file = " + file);
				rc = SimpleLanguageLabel.load(file);
				_cachedLanguageLabel.put(collectionName, rc);				
			}
		} catch(RevisionNotAvailableException rnae) {
			// A collection with no mapping revision yields null rather than an error.
			return null;
		}
		catch(Exception e)
		{
			throw new NavigationException(e);
		}		
		return rc;
	}
}
