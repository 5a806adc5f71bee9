/*
 * For a facet named CMS_SECURITY, makes sure a "grant" subfacet and its "PUBLIC" subfacet each
 * carry a collection classifier, and points the PUBLIC one at the __DO_NOT_DELETE__ collection.
 * classify does this set-up as a side effect on every call and always returns
 * ComputedMatchLite.EMPTY_MANDATORY, so it adds no matches itself.
 */
package com.renrevia.navigate.classify;

import com.renrevia.infra.RenreviaException;
import com.renrevia.navigate.Facet;
import com.renrevia.navigate.NavigationException;
import com.renrevia.retrieve.index.ComputedMatchLite;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.util.Setting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SecurityClassifier extends UnstructuredClassifierAdapter {
	private static final long serialVersionUID = 8100L;
	
	private static Map defaultSettings;
	
	static
	{
		try
		{
			// The only default is the collections setting; if building it throws, the stack trace
			// is printed and defaultSettings stays null.
			defaultSettings = createDefaultSettings(new Setting[] { (getCollectionsSetting()) });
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
	
	/**
	 * Create the sub security facet
	 * @throws NavigationException 
	 */
	private void createSubSecurityFacet() throws NavigationException
	{
					
		List collectionNames = new ArrayList();
		// A CollectionClassifier with EXPLICIT_CLASSIFY is added only when this subfacet has no
		// classifiers; existing classifiers are kept unchanged.
		Facet grantFacet = getFacet().getSubfacet("grant");
		List classifiers;
		classifiers = grantFacet.getClassifiers();
		if(classifiers == null || classifiers.size() == 0)
		{
						
			classifiers = new ArrayList();
			CollectionClassifier classifier = new CollectionClassifier();
			classifier.setSetting("EXPLICIT_CLASSIFY", Boolean.TRUE);
			classifier.setFacet(grantFacet);
			classifiers.add(classifier);
			grantFacet.setClassifiers(classifiers);
		}
	
		Facet publicFacet = grantFacet.getSubfacet("PUBLIC");
		classifiers = publicFacet.getClassifiers();
		if(classifiers == null || classifiers.size() == 0)
		{
			classifiers = new ArrayList();
			CollectionClassifier classifier = new CollectionClassifier();
			classifier.setSetting("EXPLICIT_CLASSIFY", Boolean.TRUE);
			classifier.setFacet(publicFacet);
			classifiers.add(classifier);
			publicFacet.setClassifiers(classifiers);
		}		
		//Always make sure the __DO_NOT_DELETE__ collection is there.
		
		
		collectionNames.add("__DO_NOT_DELETE__");
						
		// classifiers now holds the PUBLIC subfacet's list, so only its collection classifiers get
		// the one-element list; the grant subfacet's classifiers are left as they are.
		for(int i = 0; i < classifiers.size(); i++)
		{
			Classifier c = (Classifier)classifiers.get(i);
			if(c instanceof CollectionClassifier)
			{
				List definedCollections = ((CollectionClassifier)c).getDataSources();
				//reset the collections when none are defined or they differ
				if(definedCollections == null || !definedCollections.equals(collectionNames))
				{	
					c.setSetting("COLLECTIONS", collectionNames);
				}
			}
		}	
	}

	protected String getID()
	{
		return "SECURITY";
	}
	
	public MatchLite classify (String type) throws RenreviaException
	{
		Facet facet = getFacet();
		
		// Facets with any other name get no set-up.
		if (facet.getName().equals("CMS_SECURITY"))
		{
			createSubSecurityFacet();
		}

		return ComputedMatchLite.EMPTY_MANDATORY;
	}
	
}
