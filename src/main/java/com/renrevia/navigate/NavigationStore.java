package com.renrevia.navigate;

import java.util.Date;
import java.util.Set;

/**
 * Storage for facet containers and language labels of the Navigation Service.
 */
public interface NavigationStore {

	/**
	 * File name of the taxonomy group definition.
	 */
	static final String TAXONOMY_GROUP_FILE = "taxonomy.xml";

	/**
	 * This is the XML form of the indicated facet container.  If true, 
	 * then the method will return the source version only, never using
	 * the processed version.  This is useful for the Administrative interface.
	 */
	String getFacetContainer(String collection, boolean originalSource) throws NavigationException;

	/**
	 * Returns the XML form of the indicated facet container.
	 */
	String getFacetContainer(String collection, String label) throws NavigationException;
	
	/**
	 * Returns an integer that can be used to tell if a facet collection has changed on
	 * disk.
	 * */
	int getFacetRevision(String collection, String facetContainer) throws NavigationException;
	
	/**
	 * Returns an Integer containing the revision of the definition
	 * of the facet collection.
	 * 
	 * @throws NavigationException
	 */
	public int getFacetLabelRevision(String collection)
	throws NavigationException;
	
	/**
	 * Returns the contents of the passed in navigation definition directory - the flat taxonomy files, format as XML. 
	 */
	String getFacetContainerForDirectory(String directoryShortName) throws NavigationException;

	
	/**
	 * Saves the facet container XML in the specified collection
	 */
	String saveFacetContainer(String collection, String label, String fc) throws NavigationException;
	/**
	 * Saves the facet container XML blob to disk or backup location 
	 *
	 * @param collection - collection identifier
	 * @param fc - XML blob
	 */
	void saveFacetContainer(String collection, String fc, boolean nav, boolean separateThread) throws NavigationException;

	/**
	 * Returns the collection identifiers
	 */
	Set getFacetCollectionIDs() throws NavigationException;

	/**
	 * Returns the last modified date of the collection
	 * @throws NavigationException
	 */
	Date lastModifiedDate(String collectionName) throws NavigationException;

	/**
	 * overwrite decides whether existing labels for the collection are replaced.
	 */
	void saveLanguageLabels(SimpleLanguageLabel ll, String collectionName, boolean overwrite) throws NavigationException;

	/**
	 * Clears the language labels cache for the specified collection
	 * @throws NavigationException
	 */
	void clearLanguageLabelsCache(String collectionName) throws NavigationException;

	/**
	 * Resets the language labels for the specified collection
	 * @throws NavigationException
	 */
	void resetLanguageLabels(String collectionName) throws NavigationException;

	/**
	 * Returns the language labels for the specified collection
	 * @throws NavigationException
	 */
	SimpleLanguageLabel getLanguageLabels(String collectionName) throws NavigationException;
}
