package com.renrevia.navigate.impl;

import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.navigate.Facet;
import com.renrevia.navigate.FacetContainer;
import com.renrevia.navigate.NavigationException;
import com.renrevia.navigate.NavigationLogEvents;
import com.renrevia.navigate.NavigationParameters;
import com.renrevia.navigate.NavigationService;
import com.renrevia.navigate.SimpleLanguageLabel;
import com.renrevia.request.RequestContext;
import com.renrevia.retrieve.newIndex.ExtraDocData;
import com.renrevia.revision.RevisionException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.revision.RevisionNotAvailableException;

import gnu.trove.THashMap;

import java.io.FileFilter;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Serves facet containers from the navigation store and caches one runtime container per facet
 * collection ID in _runtimeFacetContainers. That cache is filled on first use and dropped for a
 * name only when a container of that name is saved through this service.
 */
public class NavigationServiceImpl implements NavigationService
{
	static
	{
		new String("$Id: NavigationServiceImpl.java 42649 2012-06-18 16:26:55Z developer@vendor.example $");
	}

	private static final String RUNTIME_FACET_KEY = "FACET_CONTAINER";

	private String _collection;

	private String _defaultFacetCollectionID;

	private boolean _classifyResults;

	private List _classifiers;

	private int _maxHistory;

	private Map _extraDocDataMap;

	private NavigationParameters _parameters;

	private Map _runtimeFacetContainers = new THashMap();

	/**
	 * The focus depth, max children, no-count set, classify flags and max count per classification
	 * are written as process-wide Facet defaults, not kept on this instance. Building a second
	 * instance overwrites them for every Facet. The one classifyResults flag sets both the
	 * structured and the unstructured default.
	 */
	public NavigationServiceImpl(String collection, int focusDepth, int maxChildren, boolean classifyResults, String defaultFacets, Set noCount, List classifiers, int maxHistory, int maxCountPerClassification, NavigationParameters parameters)
	{
		_collection = collection;
		_defaultFacetCollectionID = defaultFacets;
		_classifiers = classifiers;
		_maxHistory = maxHistory;
		_parameters = parameters;
		Facet.setDefaultValue("FOCUS_DEPTH", new Integer(focusDepth));
		Facet.setDefaultValue("MAX_CHILDREN", new Integer(maxChildren));
		Facet.setDefaultValue("NO_COUNT", noCount);
		Facet.setDefaultValue("CLASSIFY_RESULTS_UNSTRUCTURED", classifyResults);
		Facet.setDefaultValue("CLASSIFY_RESULTS_STRUCTURED", classifyResults);
		Facet.setDefaultValue("MAX_COUNT_PER_CLASSIFICATION", new Integer(maxCountPerClassification));
	}

	/**
	 * Returns the facet collection ID of the request, or the default one if the request has none.
	 * @throws NavigationException 
	 * @see com.renrevia.navigate.NavigationService#getRequestFacetCollectionID(com.renrevia.request.RequestContext)
	 */
	public String getRequestFacetCollectionID(RequestContext rc) throws NavigationException
	{
		// get the facetID that came with the request, first.
		String facetsID = (rc != null) ? rc.getFacetsID() : null;
		
		// Not found? then use the default.
		if (facetsID == null || facetsID.equals("")) 
			facetsID = _defaultFacetCollectionID;
		
		
		return facetsID;
	}

	/**
	 * Get the non-runtime FacetContainer definition with the given ID.
	 * 
	 * @param id
	 *            - collection ID/Facet ID
	 * @return facetContainer as an impl format, or null if the store has none
	 * @throws NavigationException
	 */
	public FacetContainer getFacetContainerDefinition(String id) throws NavigationException
	{
		return getFacetContainer(id, false);
	}

	/**
	 * Get the runtime FacetContainer with the given ID.
	 * 
	 * @param id
	 *            - collection ID
	 * @return the runtime FacetContainer, or null if the store has none
	 * @throws NavigationException
	 */
	public FacetContainer getFacetContainer(String id) throws NavigationException
	{
		return getFacetContainer(id, true);
	}

	/**
	 * @return a facet container for current request (which can be empty)
	 * @throws NavigationException
	 */
	public FacetContainer getFacetContainer() throws NavigationException
	{
		try
		{
			// check the request context in case this was already imported
			RequestContext rc = Execution.context().getRequestContext();
			// The container is put into the request context, so later calls in the same request
			// get the same copy back, along with any changes made to it.
			FacetContainer fc = null;
			if (rc != null)
			{
				fc = (FacetContainer) rc.get(RUNTIME_FACET_KEY);
				if (fc != null) return fc;
			}

			// get the facetID that came with the request, first.
			String facetsID = getRequestFacetCollectionID(rc);

			// An empty store read is also cached, as an empty container, and is not retried until
			// a save of that name removes it. A failed store read is not cached.
			FacetContainer runtimeFacetContainer = (FacetContainer) _runtimeFacetContainers.get(facetsID);
			if (runtimeFacetContainer == null)
			{
				boolean loaded = false;
				try
				{
					runtimeFacetContainer = getFacetContainer(facetsID, true);
					loaded = true;
				}
				catch (NavigationException e)
				{
					// The store error is only logged. Navigation goes on with an empty container
					// instead of failing the request.
					NavigationLogEvents.recordFailedToGetSessionFacets(e);
				}
				finally
				{
					if (runtimeFacetContainer == null)
					{
						// This is the fallback: an empty container with the requested ID.
						runtimeFacetContainer = new FacetContainerImpl(facetsID);
					}
				}

				if (loaded) _runtimeFacetContainers.put(facetsID, runtimeFacetContainer);
			}

			// copy the cached original for this request.
			fc = runtimeFacetContainer.shallowCopy();

			// When there is no request context, nothing is remembered, and each call makes a fresh
			// copy.
			if (rc != null) rc.put(RUNTIME_FACET_KEY, fc);

			return fc;
		}
		catch (NavigationException e)
		{
			// A NavigationException is rethrown as it is, so that only other exceptions get
			// wrapped.
			throw e;
		}
		catch (Exception e)
		{
			throw new NavigationException(e);
		}
	}

	/**
	 * Get the FacetContainer with the given ID from the navigation store. If none is avail in store then return null.
	 * 
	 * @param id
	 *            - collection ID
	 * @param runtime
	 *            - whether the runtime container is wanted
	 * @return the FacetContainer, or null
	 * @throws NavigationException
	 */
	public FacetContainer getFacetContainer(String id, boolean runtime) throws NavigationException
	{
		String fcXML = ArchExecution.context().navigationStore().getFacetContainer(id, runtime);
		if (fcXML == null) return null;

		// Each call parses the stored XML anew, so the container returned is never shared with the
		// runtime cache.
		return new FacetContainerImpl(id, new StringReader(fcXML));
	}
	
	/**
	 * Get a FacetContainer from the given revision directory, falling back to the
	 * revisioned source of the collection when the directory has none.
	 * 
	 * @param id
	 *            - collection ID/Facet ID
	 * @return facetContainer as an impl format
	 * @throws NavigationException
	 */
	public FacetContainer getFacetContainerForDirectory(String id, String collection, String revisionDirectory ) throws NavigationException
	{
		String fcXML = null;
		
		if(!StringUtils.isBlank(revisionDirectory))
		{
			fcXML = ArchExecution.context().navigationStore().getFacetContainerForDirectory(revisionDirectory);
		}
		
		// When the revision directory is blank or holds nothing, the revisioned source of the
		// collection is used. That call may return null.
		if (fcXML == null) {
			return getFacetContainer(id, collection);
		}
		
		// The revision number comes from the collection even when the XML was read from the
		// directory.
		int revision = ArchExecution.context().navigationStore().getFacetRevision(id, collection);
		
		FacetContainer fc = new FacetContainerImpl(id, new StringReader(fcXML));
		fc.setRevisionNum(revision);
		return fc;
		
	}

	/**
	 * Get a FacetContainer from the revisioned source
	 * The container returned should not be changed or used in any concurrent manner (other then delivering to a
	 * client).
	 * 
	 * @param id
	 *            - collection ID/Facet ID
	 * @return facetContainer as an impl format, or null if the store has none
	 * @throws NavigationException
	 */
	public FacetContainer getFacetContainer(String id, String collection) throws NavigationException
	{
		String fcXML = ArchExecution.context().navigationStore().getFacetContainer(id, collection);
		int revision = ArchExecution.context().navigationStore().getFacetRevision(id, collection);
		// The revision is looked up before the null check, so it is fetched even when there is no
		// XML.
		if (fcXML == null) return null;

		FacetContainer fc = new FacetContainerImpl(id, new StringReader(fcXML));
		fc.setRevisionNum(revision);
		return fc;
	}

	public void removeFacetContainer(String id)
	{
		throw new UnsupportedOperationException("At this time, you cannot delete revisioned items");
	}

	/**
	 * @return ID of the navigation collection as the core
	 * @throws NavigationException
	 */
	public String getNavigationCollection() throws NavigationException
	{
		return _collection;
	}

	/**
	 * @return the default facet container collection ID to use
	 */
	public String getDefaultFacetCollectionID()
	{
		return _defaultFacetCollectionID;
	}

	/**
	 * @return Set of String: the IDs of the facet collections
	 * @throws NavigationException
	 */
	public Set getFacetCollectionIDs() throws NavigationException
	{
		return ArchExecution.context().navigationStore().getFacetCollectionIDs();
	}
	
	public void saveFacetContainer(FacetContainer fc) throws NavigationException 
	{
			// The cached runtime container is dropped only after the store call returns. If the
			// store throws, the old cached copy stays in use.
			ArchExecution.context().navigationStore().saveFacetContainer(fc.getName(), fc.toXml(), true, true);
			_runtimeFacetContainers.remove(fc.getName());
	}

	/**
	 * Saves the container into the given collection.
	 * @return the revision directory the store returned
	 * @throws NavigationException
	 */
	public String saveFacetContainer(String collection, FacetContainer fc) throws NavigationException
	{
		String revisionDirectory = ArchExecution.context().navigationStore().saveFacetContainer(collection, fc.getName(), fc.toXml());
		_runtimeFacetContainers.remove(fc.getName());
		return revisionDirectory;
	}

	/**
	 * @return the configured classifiers, or null
	 * @throws NavigationException
	 */
	public List getPossibleClassifiers() throws NavigationException
	{
		return _classifiers;
	}

	public int getMaxHistory()
	{
		return _maxHistory;
	}

	public NavigationParameters getParameters()
	{
		return _parameters;
	}

	public boolean ignoreExplicitRestriction(int purpose)
	{
		return AnswerPart.getPurposeIgnoreExplicitNavigationCandidates(purpose);
	}

	public ExtraDocData getExtraDocData(String collection)
	{
		// The map is created lazily. Each collection gets one ExtraDocData, made on first request
		// and reused until clearExtraDocData.
		if (_extraDocDataMap == null) _extraDocDataMap = new THashMap();
		ExtraDocData edd = (ExtraDocData) _extraDocDataMap.get(collection);
		if (edd == null)
		{
			edd = new ExtraDocData(collection);
			_extraDocDataMap.put(collection, edd);
		}
		return edd;
	}

	public void clearExtraDocData()
	{
		if (_extraDocDataMap != null) _extraDocDataMap.clear();
	}

	public void clearFetchURLs()
	{
		if (_extraDocDataMap != null)
		{
			// This only releases the fetch URLs. The ExtraDocData entries stay in the map.
			Iterator it = _extraDocDataMap.keySet().iterator();
			while (it.hasNext())
			{
				String col = (String) it.next();
				ExtraDocData edd = (ExtraDocData) _extraDocDataMap.get(col);
				if (edd != null) edd.releaseFetchURLs();
			}
		}
	}

	public void clearDisplayURLs()
	{
		if (_extraDocDataMap != null)
		{
			Iterator it = _extraDocDataMap.keySet().iterator();
			while (it.hasNext())
			{
				String col = (String) it.next();
				ExtraDocData edd = (ExtraDocData) _extraDocDataMap.get(col);
				if (edd != null) edd.releaseDisplayURLs();
			}
		}
	}

	public void clearByteSizes()
	{
		if (_extraDocDataMap != null)
		{
			Iterator it = _extraDocDataMap.keySet().iterator();
			while (it.hasNext())
			{
				String col = (String) it.next();
				ExtraDocData edd = (ExtraDocData) _extraDocDataMap.get(col);
				if (edd != null) edd.releaseByteSizes();
			}
		}
	}

	public void saveLanguageLabels(SimpleLanguageLabel languageLabels, String collectionName, boolean reloadRevisionManager) throws NavigationException
	{
		ArchExecution context = ArchExecution.context();
		context.navigationStore().saveLanguageLabels(languageLabels, collectionName, reloadRevisionManager);
		// The store is told about the reload flag, and here the revision manager is reloaded too.
		// A reload failure is wrapped after the labels have already been saved.
		if (reloadRevisionManager)
		{
			try
			{
				context.reloadRevisionManager();
			}
			catch (Exception ex)
			{
				throw new NavigationException(ex);
			}
		}
	}

	public SimpleLanguageLabel getLanguageLabels(String collectionName) throws NavigationException
	{
		return ArchExecution.context().navigationStore().getLanguageLabels(collectionName);
	}
	
	/**
	 * Clears the cached language labels of the collection.
	 */
	public void clearLanguageLabelsCache(String collectionName) throws NavigationException
	{
		ArchExecution.context().navigationStore().clearLanguageLabelsCache(collectionName);
	}

	/**
	 * This is only for the synch service, so throw exception
	 */
	public FileFilter getBundleFilter() throws RevisionException
	{
		throw new RevisionException("Should not be called, this method should only be called on SynchNaviationService");
	}

	public void resetLanguageLabels(String collectionName) throws NavigationException
	{
		try
		{
			RevisionManager rm = ArchExecution.context().revisionManager();
			// This lookup checks only that the mapping exists. If it is missing, a
			// RevisionNotAvailableException makes the reset a silent no-op.
			rm.get(NavigationUtil.createMappingPath(collectionName));

			ArchExecution.context().navigationStore().resetLanguageLabels(collectionName);
		}
		catch (RevisionNotAvailableException e)
		{
			// treat just like the case where the labels don't exist
		}
		catch (Exception e)
		{
			throw new NavigationException(e);
		}
	}
	
	public static void main(String[] args)
	throws Exception
	{
		Set set = new HashSet(Execution.context().navigation().getFacetCollectionIDs());
		// Throws NoSuchElementException when the store has no facet collections.
		String id = (String)set.iterator().next();
		System.out.println(id);
		System.out.println(Execution.context().navigation().getFacetContainerDefinition(id));
	}

}
