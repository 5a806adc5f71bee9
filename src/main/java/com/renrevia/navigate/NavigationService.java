package com.renrevia.navigate;

import com.renrevia.request.RequestContext;
import com.renrevia.retrieve.newIndex.ExtraDocData;
import com.renrevia.revision.RevisionedService;

import java.util.List;
import java.util.Set;

/**
 * This service is responsible for the Navigation of the repository
 * 
 */
public interface NavigationService extends RevisionedService {
	
	// Defines the Namespace for this Service, the Runtime Directory Name,
	// the Directory Names for the Definitions and the Directory Name for Mappings
	public static final String NAVIGATION_NAMESPACE = "navigation";
	/**
	 * Paths are relative to the navigation namespace, e.g. "navigation/runtime".
	 */
	public static final String RUNTIME_DIR_NAME = NAVIGATION_NAMESPACE + "/runtime";
	public static final String DEFINITION_DIR_NAME = NAVIGATION_NAMESPACE + "/definitions";
	public static final String MAPPING_DIR_NAME = NAVIGATION_NAMESPACE + "/mappings";

	/**
	 * Returns the facet collection ID to use for this request.
	 */
	String getRequestFacetCollectionID(RequestContext rc) throws NavigationException;
	
	/**
	 * Gets the default live facet container.
	 */
	FacetContainer getFacetContainer() throws NavigationException;
	
	/**
	 * Gets the live facet container.
	 */
	FacetContainer getFacetContainer(String collection) throws NavigationException;

	/**
     * Gets the live facet container for the given definitions directory and its
     * modification time.
     */
	FacetContainer getFacetContainerForDirectory(String collection, String directoryShortName, String navigationDirectoryTime) throws NavigationException;

	/**
	 * Gets a facet container object associated with the passed collection name. If the facet container 
	 * does not exist, creates one and returns it. 
	 */
	FacetContainer getFacetContainer(String facetCollectionName, String label) throws NavigationException;
	
	/**
	 * Returns a copy of the facet definition. 
	 */
	FacetContainer getFacetContainerDefinition(String facetCollectionName) throws NavigationException;

	/**
	 * Saves a facet container .
	 * saves the content in the specified collection
	 */
	void saveFacetContainer(FacetContainer fc) throws NavigationException;

	/**
	 * saves content in the specified collection to back up location
	 */
	String saveFacetContainer(String collection, FacetContainer fc) throws NavigationException;
	
	/**
	 * Remove a facet container from live facet container collection
	 */
	void removeFacetContainer(String collection) throws NavigationException;
	
	/**
	 * Gets the name of the navigation collection.
	 */
	
	String getNavigationCollection() throws NavigationException;	
	
	/**
	*
	* @return the name of the default facet collection, used if none passed to handler.
	**/
		
	String getDefaultFacetCollectionID();
		


	/**
	* Returns an ordered set of names for all Facet Collecions in this service.
	**/
		
	Set getFacetCollectionIDs() throws NavigationException;


	// configuration accessors
    
    /**
     * @return max number of navigation history to remember.
     */
    int getMaxHistory();
    
    /**
     * Get a list of all possible classifiers (text processing or otherwise).
     */
    
    List getPossibleClassifiers() throws NavigationException;
    
    /**
     * Tells whether the explicit restriction at this index should be skipped.
     */
    boolean ignoreExplicitRestriction(int restrictionIndex);

    /**
     * Returns the shared parameter object; SimpleLanguageLabel reads its label flags on every
     * addFacetLabels call.
     */
    public NavigationParameters getParameters();
    
    ExtraDocData getExtraDocData(String docId);

    /**
     * When overwrite is false, existing labels for the collection may be kept; the store decides.
     */
    void saveLanguageLabels(SimpleLanguageLabel ll, String collectionName, boolean overwrite) throws NavigationException;
    SimpleLanguageLabel getLanguageLabels(String collection) throws NavigationException;

    /**
     * Clears the cache of language labels and forces a reload from disk
     * @param collection Name of the collection of which we are clearing the language labels for
     * @throws NavigationException
     */
    void clearLanguageLabelsCache(String collection) throws NavigationException;

    /**
     * Resets the collections language labels
     * @param collection Name of the collection of which we are resetting the language labels for
     * @throws NavigationException
     */
    void resetLanguageLabels(String collection) throws NavigationException;

    /**
     * These clear per-document caches kept by the service.
     */
    void clearExtraDocData();
    void clearFetchURLs();
    void clearDisplayURLs();
    void clearByteSizes();
}
