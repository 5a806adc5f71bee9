/*
 * Turns one map of raw crawler settings into a SiebelCrawlerConfig for a named collection. get
 * first checks the collection name and then reads each setting from the map, casting it to its
 * expected type. It rejects a missing connection URL, user, password, date format or data-map key
 * before building the config. Optional settings are copied onto the config only when present. Any
 * failure inside the try, including a bad cast, reaches the caller wrapped in a
 * ConfigControllerException that carries the original value.
 */
package com.renrevia.content.siebel;

import com.renrevia.config.AggregateIdAwareController;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;
import com.renrevia.content.CharacterEncoding;
import com.renrevia.content.CrawlerConfig;
import com.renrevia.content.urlbuilder.IURLBuilder;
import com.renrevia.infra.Execution;
import com.renrevia.prep.PreprocessingFilter;
import com.renrevia.util.i18n.Language;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

/**
 * Handles the configuration for the Siebel crawler.
 *  
 */
public class SiebelCrawlerConfigController extends AggregateIdAwareController
    implements Controller, ILogConstants, IConfigConstants
{
	static {
        new String("$Id: SiebelCrawlerConfigController.java 42649 2012-06-18 16:26:55Z developer@corp.example $");
    }
    
    /**
     * Map key whose value, when present, must be an IURLBuilder; it is installed on the config
     * with setURLBuilder.
     */
    public static final String BUILD_URL = "buildURL";
    
    /* (non-Javadoc)
     * @see com.renrevia.config.AggregateIdAwareController#get(java.lang.String, java.lang.Object)
     */
    @Override
    public Object get(String name, Object value) throws ConfigControllerException
    {
        // Stays null until every required setting has passed its check.
        SiebelCrawlerConfig rc = null;
        // This runs before the try, so anything it throws is not wrapped by the catch at the end.
        CrawlerConfig.validateCollectionName(name);
        try
        {
            if(value == null)
                throw new IncompleteConfigurationException("NULL_VALUE"); //$NON-NLS-1$
            
            // The value must be a Map; any other type fails the cast, and the catch wraps that
            // failure.
            Map siebelConfig = (Map)value;
            IURLBuilder urlBuilder = null;
            List docFilters = null;
                                    
            String stConnURL = (String) siebelConfig.get("connectionURL");
            // Building the URL here rejects a malformed string with an exception, which the catch
            // wraps.
            URL connectionURL = new URL(stConnURL);
            //config.connectionURL property is required.
            
            urlBuilder = (IURLBuilder)siebelConfig.get(BUILD_URL);
            
            String xslLocation = (String)siebelConfig.get("xslLocation");
            
            // Each optional lookup below casts directly, so a value of the wrong type throws
            // ClassCastException and is wrapped by the catch.
            Boolean forcedPublic = (Boolean)siebelConfig.get("forcedPublic");
            String user = (String)siebelConfig.get("siebelUser");
            String password = (String)siebelConfig.get("siebelPassword");
            SimpleDateFormat dateFormat = (SimpleDateFormat)siebelConfig.get("dateFormat");
            docFilters = (List)siebelConfig.get("documentFilter");
            
            List docAttrSelectors = (List)siebelConfig.get("documentAttributeSelector");     
            List docSupertitleSelectors = (List)siebelConfig.get("documentSupertitleSelector");
            Boolean unstructuredAttr = (Boolean)siebelConfig.get("unstructuredAttribute");
            Map validationConditions = (Map)siebelConfig.get("validationCondition");
                        
            PreprocessingFilter prepFilter = (PreprocessingFilter)siebelConfig.get("preprocessingFilter");
            // Required; SiebelXMLProcess later trims it and writes it after the request entities.
            String siebelDataMapKey = (String)siebelConfig.get("siebelDataMapKey");
            // Optional batch size, unboxed into the config only when present.
            Integer siebelBatchCount=(Integer)siebelConfig.get("siebelBatchCount");
            
            Boolean contentAsIM = (Boolean)siebelConfig.get("contentAsIM");
                //do not include prepFilter in our list of validation requirements 
            if(connectionURL == null)
                throw new IncompleteConfigurationException("NO_CONNECTION_URL"); //$NON-NLS-1$
            // The assignment inside the test trims the value in place, so "  admin " is stored as
            // "admin" and a value of only spaces counts as missing.
            if(user == null || (user = user.trim()).length() == 0)
                throw new IncompleteConfigurationException("NO_USER"); //$NON-NLS-1$
            // Same trim rule as the user: the trimmed password is the one passed to the config.
            if(password == null || (password = password.trim()).length() == 0)
                throw new IncompleteConfigurationException("NO_PASSWORD"); //$NON-NLS-1$
            if(dateFormat == null)
                throw new IncompleteConfigurationException("NO_DATEFORMAT"); //$NON-NLS-1$
            // Unlike the checks above, the message key here is the setting's own name.
            if (siebelDataMapKey == null)
            	throw new IncompleteConfigurationException("siebelDataMapKey"); //$NON-NLS-1$
            // The connection URL, user and password are given to the constructor; every other
            // setting goes through a setter.
            rc = new SiebelCrawlerConfig(connectionURL, user, password);
            // forcedPublic defaults to true and is replaced only when the map holds an explicit
            // Boolean.
            rc.setForcedPublic(true);
            if (forcedPublic!=null)
            {
            	rc.setForcedPublic(forcedPublic.booleanValue());
            }
            if (docFilters!=null)
            	rc.setDocumentFilters(docFilters);
            
            if (unstructuredAttr!=null)
            {
            	rc.setHasUnstructuredAttribute(unstructuredAttr.booleanValue());
            }
            if (validationConditions!=null)
            {
            	rc.setValidationConditions(validationConditions);
            }
            
            if (docSupertitleSelectors!=null)
            {
            	rc.setDocumentSupertitleSelectors(docSupertitleSelectors);
            }
            
            if (dateFormat!=null)
            {
            	rc.setDateFormat(dateFormat);
            }
            if (docAttrSelectors!=null)
            {
            	rc.setDocumentAttributeSelectors(docAttrSelectors);
            }
    
            if(urlBuilder != null)
                rc.setURLBuilder(urlBuilder);
            
            if(docFilters != null)
                rc.setDocumentFilters(docFilters);
            
            if(xslLocation != null)
            {
                // The location is resolved through the execution context's product files, and
                // main.xsl must exist inside the result and be readable; otherwise an IOException
                // stops the build.
                File productDir = Execution.context().getProductFile(xslLocation);
                File xslMain = new File(productDir, "main.xsl");
                if(!xslMain.exists() || !xslMain.canRead())
                    throw new IOException("Unable to access " + productDir.getAbsolutePath());
                // The canonical directory is stored; SiebelXMLProcess.transformXml later opens
                // main.xsl from this same directory.
                xslLocation = productDir.getCanonicalPath();
                rc.setXslLocation(xslLocation);
            }
            
            if(siebelBatchCount != null)
                rc.setSiebelBatchCount(siebelBatchCount.intValue());
            
            if (siebelDataMapKey != null)
            	rc.setSiebelDataMapKey(siebelDataMapKey);
            
            // The collection name is set only after all validation has passed.
            rc.setCollectionName(name);
            // Language and encoding are set to automatic detection rather than taken from the map.
            rc.setDefaultLanguage(Language.LANG_AUTO);
            rc.setDefaultEncoding(CharacterEncoding.CE_AUTO);
            rc.setDefaultLanguage(Language.LANG_AUTO);
            rc.setDefaultEncoding(CharacterEncoding.CE_AUTO);
            if(prepFilter != null)
                rc.setPreprocessingFilter(prepFilter);
            if(contentAsIM != null)
                rc.setContentAsIM(contentAsIM.booleanValue());
        }
        catch(Exception ex)
        {
            // Every failure inside the try leaves this method as a ConfigControllerException built
            // from the original value and its cause.
            throw new ConfigControllerException(value, ex);
        }
        // The result is non-null whenever this point is reached.
        return rc;
    }
}
