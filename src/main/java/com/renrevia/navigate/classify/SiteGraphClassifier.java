/*
 * Builds a directory taxonomy from document URLs. classify walks each document in the collections
 * configured for the type, collecting its id with its fetch URL when FETCH_URL is set or its
 * display URL otherwise. It then hands the parallel lists to the TaxonomyBuilder held in
 * DIRECTORY_TAXONOMY_BUILDER, which fills this classifier's facet.
 */
package com.renrevia.navigate.classify;

import com.renrevia.infra.RenreviaException;
import com.renrevia.navigate.NavigationException;
import com.renrevia.retrieve.index.ComputedMatchLite;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.newIndex.ExtraDocData;
import com.renrevia.util.Setting;

import gnu.trove.TIntArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SiteGraphClassifier extends UnstructuredClassifierAdapter {
	static
	{
		final String version = "$Id: SiteGraphClassifier.java 42649 2012-06-18 16:26:55Z developer@vendor.example $";
	}
	
	private static final long serialVersionUID = 8100L;
	
	private static Map defaultSettings;
	
	public static final String FETCH_URL = "FETCH_URL";

	static
	{
		try
		{
			// The builder default is a single DirectoryTaxonomyBuilder created here and held in
			// this shared map.
			defaultSettings = createDefaultSettings(new Setting[] { 
				(getCollectionsSetting()),
				createSetting(FETCH_URL,Boolean.FALSE,ADVANCED),
				createSetting("DIRECTORY_TAXONOMY_BUILDER", new DirectoryTaxonomyBuilder(),ADVANCED)});
		}
		catch (NavigationException e)
		{
			e.printStackTrace();
		}
	}
	
	protected Map getDefaultSettings()
	{
		return defaultSettings;
	}

	protected String getID()
	{
		return "SITEGRAPH";
	}
	
	public MatchLite classify (String type) throws RenreviaException
	{
		final TIntArrayList ids = new TIntArrayList();
		final ArrayList urls = new ArrayList();
		
		
		forEachDocument(new DocumentProcedure() {
			public void execute(int docID, ExtraDocData edd)
			{

				// FETCH_URL is read for each document; ids and urls grow together, so index i of
				// one list matches index i of the other.
				String url = getBooleanSetting(FETCH_URL) ? edd.getFetchURL(docID) : edd.getDisplayURL(docID);

				urls.add(url);
				ids.add(docID);
			}
		}, getConfiguredCollections(type));
		
		TaxonomyBuilder builder = (TaxonomyBuilder)getSetting("DIRECTORY_TAXONOMY_BUILDER");
		// The URL list is the only value list, and structured columns are null; the result lies in
		// the facet tree the builder fills, not in the returned EMPTY_MANDATORY.
		builder.createTaxonomy(ids, new List[] {urls},getClassifiedCollections(),getFacet(),null);
		return ComputedMatchLite.EMPTY_MANDATORY;
	}
	
}
