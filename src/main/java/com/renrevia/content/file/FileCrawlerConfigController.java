/*
 * Builds a FileCrawlerConfig, or a configured subclass, from a map of crawler settings for a named
 * collection. The get method reads every known key from the map and rejects the map when the start
 * points or the document type detector are missing. It then instantiates the config class and
 * copies onto it only the settings that are present, so absent keys keep the config's defaults.
 * Global reject rules come from the execution context rather than from the map, and the URL
 * checker is initialized only after the URL checks, global rules and preprocessing filter have
 * been set.
 */
package com.renrevia.content.file;

import com.renrevia.config.AggregateIdAwareController;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;
import com.renrevia.config.Key;
import com.renrevia.content.CharacterEncoding;
import com.renrevia.content.CrawlerConfig;
import com.renrevia.content.DocumentTypeDetector;
import com.renrevia.content.GenericCrawlerFilterConfig;
import com.renrevia.content.urlbuilder.IURLBuilder;
import com.renrevia.infra.Execution;
import com.renrevia.prep.PreprocessingFilter;
import com.renrevia.util.i18n.Language;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * This is the controller for <code>FileCrawlerConfig</code>
 * objects and is responsible for constructing the necessary configuration
 * objects.
 * <P>
 * This implementation requires the following configuration data:<br>
 * <ul>
 * <li> <code>startingPoint</code> -- The list of directories that begin the crawl. </li>
 * <li> <code>documentTypeDetector</code> -- A <code>DocumentTypeDetector</code> to determine 
 * what type of document a crawled document is. </li>
 * </ul>
 * This implementation takes optional configuration data: <br>
 * <ul>
 * <li> <code>configClass</code> -- The class used for configration of this crawler.
 * Defaults to <code>FileCrawlerConfig</code>. </li>
 * <li> <code>class</code> -- The crawler class. Defaults to <code>FileCrawler</code>. </li>
 * <li> <code>followExternalLinks</code> -- Whether or not links to external files should 
 * be traversed.</li>
 * <li> <code>encoding</code> -- The encoding to use. </li>
 * <li> <code>language</code> -- The language to use. </li>
 * <li> <code>documentFilter</code> -- A List of <code>DocumentFilter</code>s to apply to each 
 * crawled document. </li>
 * <li> <code>url-checks</code> -- The list of URL checks. </li>
 * </ul>
 *
 */
public class FileCrawlerConfigController
    extends AggregateIdAwareController 
    implements Controller, ILogConstants, IConfigConstants
{ 
    
    static
    {
        new String(
            "$Id: FileCrawlerConfigController.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
    }
    
    
    public Object get(String name, Object value) 
    throws ConfigControllerException
    {
       FileCrawlerConfig rc = null;
       
       // Runs before the try block, so a failure here reaches the caller as thrown, not wrapped in
       // ConfigControllerException.
       CrawlerConfig.validateCollectionName(name);
       
        try 
      {
          if (value == null) 
         {
            throw new IncompleteConfigurationException("NULL_VALUE");

         }
          
          // Each value below is cast directly, so a wrong type, such as a String under
          // "ignoreTimestamps", throws ClassCastException, which is wrapped at the end.
          Map fileConfig = (Map)value;

          IURLBuilder  urlBuilder = null;
          List startingPointList = null;
          String[] startingPoints = null;
          List docFilters = null;

         Class crawlerConfigClass = (Class)fileConfig.get(IConfigConstants.CONFIG_CLASS);
          Class  fileCrawlerClass = (Class)fileConfig.get("class");
          
          urlBuilder = (IURLBuilder)fileConfig.get("buildURL");
          
          startingPointList = (List) fileConfig.get(STARTING_POINT);
          // If the startingPoint key is absent, this call throws and the failure is wrapped below
          // rather than reported as NO_STARTING_POINTS; the array copy is only used for the empty
          // check.
          startingPoints = (String[]) startingPointList.toArray(new String[0]);
          
          docFilters =    (List)fileConfig.get("documentFilter");
	  
	  DocumentTypeDetector docTypeDetector
	      = (DocumentTypeDetector)fileConfig.get("documentTypeDetector");
		 

	  Boolean unstructuredAttr = (Boolean) fileConfig.get("unstructuredAttribute");
	  
	  Language language =  (Language) fileConfig.get("language");
	  CharacterEncoding encoding =  (CharacterEncoding) fileConfig.get("encoding");
	  Boolean followExternalLinks = (Boolean)fileConfig.get(IConfigConstants.FOLLOW_EXTERNAL_LINKS);
	  
	  Map validationConditions = (Map)fileConfig.get("validationCondition");
	 
	  Boolean prepAtCrawlTime = (Boolean) fileConfig.get("prepAtCrawlTime");
	  
	  List urlChecks = (List)fileConfig.get(URL_CHECKS);
	  
	    Boolean traverseAllDirectories = (Boolean) fileConfig.get("traverseAllDirectories");
          
	    Boolean checkExistingDocumentsAgainstCrawlRules 
              = (Boolean) fileConfig.get("checkExistingDocsAgainstCrawlRules");
   
	    Boolean ignoreTimestamps = (Boolean) fileConfig.get("ignoreTimestamps");

          PreprocessingFilter prepFilter = (PreprocessingFilter) fileConfig.get("preprocessingFilter");
          Boolean storeRejectedUrl = (Boolean) fileConfig.get("storeRejectedUrl");
          
          Boolean requiresSecurity = (Boolean)fileConfig.get("requiresSecurity");
          Boolean forcedPublic = (Boolean)fileConfig.get("forcedPublic");
          Boolean contentAsIM = (Boolean)fileConfig.get("contentAsIM");
          
	// mandatory fields
	if (startingPoints == null
	    || startingPoints.length == 0)
	{
	    throw new IncompleteConfigurationException("NO_STARTING_POINTS");
	}
	
	if (docTypeDetector == null)
	{
	    throw new IncompleteConfigurationException("NO_DOC_TYPE_DETECTOR");
	}
      
	
      // With no configClass given, the default is loaded by name; a class that is not
      // FileCrawlerConfig or a subclass fails the cast on the next line.
      if (crawlerConfigClass == null)
      {
            crawlerConfigClass =  Class.forName("com.renrevia.content.file.FileCrawlerConfig");
      }
      
      // Needs a no-argument constructor reachable from this package; FileCrawlerConfig's protected
      // one qualifies.
      rc = (FileCrawlerConfig)crawlerConfigClass.newInstance();
      rc.setStartPoints(startingPointList);
      rc.setCrawlerConfigClass(crawlerConfigClass);
        
      if (fileCrawlerClass == null)
      {  
          fileCrawlerClass =  Class.forName("com.renrevia.content.file.FileCrawler");
      }
      // Only the Class object is stored; the crawler itself is created later by
      // FileCrawlerConfig.getCrawler.
      rc.setCrawlerClass(fileCrawlerClass);
	  
	    // Each Boolean is applied only when present, so the field initializers of the config class
	    // stay in force for absent keys.
	    if (unstructuredAttr != null)
	    {
	        rc.setHasUnstructuredAttribute(unstructuredAttr.booleanValue());
	    }
                 
        if (urlBuilder != null)
        {
            rc.setURLBuilder( urlBuilder );
         }
          
        if (docFilters != null)
        {
            rc.setDocumentFilters(docFilters);
        }
        if (docTypeDetector != null)
        {
            rc.setDocumentTypeDetector(docTypeDetector);
        }
        if (language != null)
        {
            rc.setDefaultLanguage(language);
        }
        if (encoding != null)
        {
            rc.setDefaultEncoding(encoding);
        }

        if (followExternalLinks != null) {
            rc.setFollowExternalLinks(followExternalLinks.booleanValue());
        }
    
        if (validationConditions != null) 
        {
            rc.setValidationConditions( validationConditions );
        }
      
        if (prepAtCrawlTime != null)
        {
            rc.setShouldPrepAtCrawltime( prepAtCrawlTime.booleanValue() );
        }
	
        if ( urlChecks != null)
        {
            rc.setUrlChecks(urlChecks);
        }
   
        if ( traverseAllDirectories != null)
        {
            rc.setTraverseAllDirectories(traverseAllDirectories.booleanValue());
        }
            
        if ( ignoreTimestamps != null)
        {
            rc.setIgnoreTimestamps(ignoreTimestamps.booleanValue());
        }
        
        if ( checkExistingDocumentsAgainstCrawlRules != null)
        {
            rc.setCheckExistingDocumentsAgainstCrawlRules(
                checkExistingDocumentsAgainstCrawlRules.booleanValue());
        }

        // Reject patterns shared by all crawlers are read from the global configuration, not from
        // this crawler's map.
        GenericCrawlerFilterConfig genericCrawlerFilterConfig =
            (GenericCrawlerFilterConfig) Execution.context().config().get(
                new Key("content.general-crawler-reject-pattern" )); 
        if (genericCrawlerFilterConfig != null)
        {
            List globalCrawlRules = genericCrawlerFilterConfig.getGenericCrawlerFilterList();
            rc.setGlobalCrawlRules(globalCrawlRules);
        } else {
            // An empty list is set when no global rules exist, so the config never carries null
            // global rules.
            rc.setGlobalCrawlRules(Collections.EMPTY_LIST);
        }
        
        if ( prepFilter != null)
        {
            rc.setPreprocessingFilter( prepFilter );
        }
   
        // Called after the URL checks, global rules and preprocessing filter are set on rc, so
        // those values are in place when it runs.
        rc.initializeURLChecker();
        
	  rc.setCollectionName(name);
        
        if (storeRejectedUrl != null)
        {
            rc.setStoreRejectedUrl(storeRejectedUrl.booleanValue());
        }

        // public by default, unless requiresSecurity or forcedPublic say otherwise
        rc.setForcedPublic(true);
        
        // forcedPublic is applied last and wins: requiresSecurity=true alone gives a non-public
        // config, but adding forcedPublic=true makes it public again; with neither key it stays
        // public.
        if (requiresSecurity != null) {
            rc.setForcedPublic(!requiresSecurity.booleanValue()); 
        }
        if (forcedPublic!=null) {
            rc.setForcedPublic(forcedPublic.booleanValue());
        }
        
        if (contentAsIM!=null)
        {
            rc.setContentAsIM(contentAsIM.booleanValue());
        }
        
      } catch (Exception ex) 
      {
          // Any failure after validation, including a missing class, a failed instantiation or a
          // bad cast, is reported together with the original configuration value.
          throw new  ConfigControllerException(value, ex);
      }

       return rc;
    }
   
}
