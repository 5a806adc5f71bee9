/*
 * Builds a CustomCrawlerConfig for one collection from a configuration map. The collection name is
 * validated first, then typed entries are read from the map, the class under "class" is
 * instantiated reflectively, and each entry that is present is copied onto the new object. A null
 * map, a missing class or any other failure comes back as a ConfigControllerException that carries
 * the original value.
 */
package com.renrevia.content.custom;

import com.renrevia.config.AggregateIdAwareController;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;
import com.renrevia.content.CharacterEncoding;
import com.renrevia.content.CrawlerConfig;
import com.renrevia.content.DocumentTypeDetector;
import com.renrevia.prep.PreprocessingFilter;
import com.renrevia.util.i18n.Language;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Assemble content configuration.
 * 
 */
public class CustomCrawlerConfigController
	extends AggregateIdAwareController
	implements Controller, ILogConstants, IConfigConstants
{
	static 
	{
		new String("$Id: CustomCrawlerConfigController.java 42649 2012-06-18 16:26:55Z builder@host.example $");
	}
	
	/**
	 * c'tor
	 */
	public CustomCrawlerConfigController()
	{
	}

	/**
	 * Create & return a populated CustomCrawlerConfig of the class given in
	 * the configuration map. Missing values and a missing class raise an
	 * IncompleteConfigurationException, which is wrapped like any other
	 * failure.
	 * 
	 * @param 	name	unique name of the CrawlerConfig.
	 * @param 	value	Map of configuration attributes.
	 * @exception 	ConfigControllerException	encapsulating the exceptions raised in this 
	 * 			method, together with the object we were called with.
	 *  @return	CrawlerConfig object fully populated and initialized.
	 */
	public Object get(
		String name, 
		Object value)
		throws ConfigControllerException
	{
		CustomCrawlerConfig rc = null;

		// This runs before the try block, so anything it throws reaches the caller unwrapped.
		CrawlerConfig.validateCollectionName(name);

		try
		{
			if (value == null)
			{
				throw new IncompleteConfigurationException(
					"NULL_VALUE");
			}

			// A value that is not a Map throws ClassCastException here, and so does any entry
			// below of the wrong type; the catch at the end wraps both.
			Map customConfig = (Map) value;

			Properties config = (Properties)customConfig.get(CONFIG);
			Class crawlerConfigClass = (Class) customConfig.get("class");
			List documentFilters = (List) customConfig.get("documentFilter");
			Boolean unstructuredAttr =
				(Boolean) customConfig.get("unstructuredAttribute");
			Boolean forcedPublic =
				(Boolean) customConfig.get("forcedPublic");
			List docAttrSelectors =
				(List) customConfig.get("documentAttributeSelector");
			List docSupertitleSelectors =
				(List) customConfig.get("documentSupertitleSelector");
			DocumentTypeDetector docTypeDetector =
				(DocumentTypeDetector) customConfig.get("documentTypeDetector");
			Language language =
				(Language) customConfig.get("language");
			CharacterEncoding encoding =
				(CharacterEncoding) customConfig.get("encoding");
			Map validationConditions =
				(Map) customConfig.get("validationCondition");
			Boolean prepAtCrawlTime =
				(Boolean) customConfig.get("prepAtCrawlTime");
			PreprocessingFilter prepFilter =
			    (PreprocessingFilter) customConfig.get("preprocessingFilter");		    
			Boolean contentAsIM =
				(Boolean) customConfig.get("contentAsIM");

			// The class is the only required entry; every other entry that is absent just leaves
			// the config's own default.
			if (crawlerConfigClass == null)
			{
				throw new IncompleteConfigurationException(
					NO_CLASS);
			}
			// This needs a no-argument constructor that can be reached. The class must also be a
			// CustomCrawlerConfig subclass, or the cast fails and is wrapped.
			rc = (CustomCrawlerConfig) crawlerConfigClass.newInstance();

			if(unstructuredAttr != null)
			{
			    rc.setHasUnstructuredAttribute(unstructuredAttr.booleanValue());
			}

			// Crawlers are public unless configured otherwise
			rc.setForcedPublic(true);

			// An explicit entry overrides the default of true set just above, so only a configured
			// false makes the crawler non-public.
			if (forcedPublic != null)
			{
		    	rc.setForcedPublic(forcedPublic.booleanValue());
			}
			
			// With a null config, init starts an empty Properties; otherwise the given one serves
			// as defaults of a fresh Properties.
			rc.init(config);

			// Unlike the selector lists below, an empty filter list is skipped, which keeps
			// whatever filters the config already had.
			if (documentFilters != null && documentFilters.size() > 0)
			{
				rc.setDocumentFilters(documentFilters);
			}

			if(docAttrSelectors != null)
			{
			    rc.setDocumentAttributeSelectors(docAttrSelectors);
			}
			
			if(docSupertitleSelectors != null)
			{
			    rc.setDocumentSupertitleSelectors(docSupertitleSelectors);
			}	
			
			if (docTypeDetector != null)
			{
                rc.setDocumentTypeDetector(docTypeDetector);
	    	}

			if(language != null)
			{
			    rc.setDefaultLanguage(language);
			}

			if(encoding != null)
			{
			    rc.setDefaultEncoding(encoding);
			}

			if(validationConditions != null)
			{
			    rc.setValidationConditions(validationConditions);
			}

			if(prepAtCrawlTime != null)
			{
			    rc.setShouldPrepAtCrawltime(prepAtCrawlTime.booleanValue());
			}
			
			rc.setCollectionName(name);
			
			if (prepFilter != null)
			{
                rc.setPreprocessingFilter(prepFilter);
			}
			
			if(contentAsIM != null)
			{
				rc.setContentAsIM(contentAsIM.booleanValue());
			}

		}
		catch (Exception ex)
		{
			// Every exception from the try block, checked or not, is wrapped together with the map
			// we were called with.
			throw new ConfigControllerException(value, ex);
		}

		// When the method returns normally, rc is never null, because each failure path throws
		// instead.
		return rc;
	}
}
