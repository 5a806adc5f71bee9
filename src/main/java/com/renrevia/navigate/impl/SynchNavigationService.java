/*
 * Navigation service variant whose working contribution is the bundle file filter built in
 * getBundleFilter. That filter accepts every plain file and decides on directories only. It
 * rejects version-control metadata directories and any directory whose lower-cased absolute path
 * contains "_find". Every other directory is accepted only if its normalized path contains the
 * text "revision".
 */
package com.renrevia.navigate.impl;

import com.renrevia.navigate.FacetContainer;
import com.renrevia.navigate.NavigationException;
import com.renrevia.navigate.NavigationParameters;
import com.renrevia.navigate.NavigationService;
import com.renrevia.navigate.SimpleLanguageLabel;
import com.renrevia.request.RequestContext;
import com.renrevia.retrieve.newIndex.ExtraDocData;
import com.renrevia.util.io.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.List;
import java.util.Set;

public class SynchNavigationService implements NavigationService
{
	
	public String getRequestFacetCollectionID(RequestContext rc)
	throws NavigationException {
		
		throw new NavigationException("Method not implemented!");
	}
	
	@Override
	public FacetContainer getFacetContainer()
	throws NavigationException {
		
		throw new NavigationException("Method not implemented!");
	}

	public FacetContainer getFacetContainer(String id)
	throws NavigationException {
		
		throw new NavigationException("Method not implemented!");
	}
	
	@Override
	public FacetContainer getFacetContainer(String id, String collection)
	throws NavigationException {
		
		throw new NavigationException("Method not implemented!");
	}
	
	@Override
	public FacetContainer getFacetContainerForDirectory(String id, String collection, String revisionDirectory)
	throws NavigationException {
		
		throw new NavigationException("Method not implemented!");
	}

	@Override
	public FacetContainer getFacetContainerDefinition(String id)
	throws NavigationException {
		
		throw new NavigationException("Method not implemented!");
	}

	@Override
	public void saveFacetContainer(FacetContainer newFC)
	throws NavigationException {
		
		throw new NavigationException("Method not implemented!");
	}


	@Override
	public String saveFacetContainer(String collection, FacetContainer newFC)
	throws NavigationException {
		
		throw new NavigationException("Method not implemented!");
	}	
	
	@Override
	public void removeFacetContainer(String fcID)
	throws NavigationException
	{
		throw new NavigationException("Method not implemented!");
	}
	
	@Override
	public String getNavigationCollection() throws NavigationException {
		
		throw new NavigationException("Method not implemented!");
	}

	@Override
	public String getDefaultFacetCollectionID() {
		
		throw new RuntimeException("Method not implemented!");
	}
	
	@Override
	public Set getFacetCollectionIDs() throws NavigationException {
		
		throw new NavigationException("Method not implemented!");
	}

	@Override
	public int getMaxHistory() {
		
		throw new RuntimeException("Method not implemented!");
	}	
	
	@Override
	public List getPossibleClassifiers() throws NavigationException {
		
		throw new NavigationException("Method not implemented!");
	}
	
	@Override
	public boolean ignoreExplicitRestriction(int purpose) {
		
		throw new RuntimeException("Method not implemented!");
	}
	
	@Override
	public ExtraDocData getExtraDocData(String collection) {
		
		throw new RuntimeException("Method not implemented!");
	}
	
	@Override
	public void clearExtraDocData() {
		
		throw new RuntimeException("Method not implemented!");
	}
	
	
	@Override
	public void clearFetchURLs() {
		
		throw new RuntimeException("Method not implemented!");
	}

	@Override
	public void clearDisplayURLs() {

		throw new RuntimeException("Method not implemented!");
	}
	
	
	@Override
	public void clearByteSizes() {
		
		throw new RuntimeException("Method not implemented!");
	}

	@Override
	public void saveLanguageLabels(SimpleLanguageLabel languageLabels,
			String collectionName, boolean reloadRevisionManager)
			throws NavigationException 
	{
		throw new RuntimeException("Method not implemented!");
	}
	
	@Override
	public void clearLanguageLabelsCache(String collectionName)
			throws NavigationException 
	{
		throw new RuntimeException("Method not implemented!");		
	}

	@Override
	public void resetLanguageLabels(String collectionName)
			throws NavigationException 
	{
		throw new RuntimeException("Method not implemented!");		
	}
	
	@Override
	public SimpleLanguageLabel getLanguageLabels(String collectionName)
			throws NavigationException 
	{
		throw new RuntimeException("Method not implemented!");
	}

	@Override
	public NavigationParameters getParameters() 
	{
		throw new RuntimeException("Method not implemented!");	
	}

	@Override
	public FileFilter getBundleFilter() 
	{
 		// Each call returns a new anonymous filter instance, and the filter holds no state beyond
 		// the constant marker text.
 		return new FileFilter()
		{
			// Marker that a directory's normalized path must contain for the directory to be
			// accepted.
			String _revisionedDir = "revision";
			
			public boolean accept(File file)
			{
				// Starts as accepting, so anything that is not a directory, such as a regular
				// file, is always accepted.
				boolean rc = true;
				if(file.isDirectory())
				{					
					// Lower-casing makes the ".svn" and "_find" checks case-insensitive; "_find"
					// is tested against the whole absolute path, so a matching ancestor directory
					// excludes every directory below it.
					String name = file.getName().toLowerCase();
					String fullName = file.getAbsolutePath().toLowerCase();
					// For example "/data/.svn" and "/data/My_Find/x" are both rejected by this
					// test.
					if(name.equals(".svn") || fullName.indexOf("_find") >= 0)
					{
						rc = false;
					}
					else
					{
						// only directories within the revisioned tree are accepted
						String normalizedPath = FileUtils.normalizePath(file);
						// Together the two conditions reject a directory only when "revision"
						// appears nowhere in its normalized path, e.g. "/data/revision/shop" stays
						// accepted and "/data/config" is rejected; this text is matched as
						// normalizePath returns it, without the lower-casing applied above.
						if(!normalizedPath.endsWith(_revisionedDir) && normalizedPath.indexOf(_revisionedDir) < 0)
							rc = false;
					}
				}
				return rc;
			}
		};
	}	
}
