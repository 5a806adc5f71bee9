package com.renrevia.content.db;

import com.renrevia.config.AggregateIdAwareController;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;
import com.renrevia.content.CharacterEncoding;
import com.renrevia.content.CrawlerConfig;
import com.renrevia.content.urlbuilder.IURLBuilder;
import com.renrevia.prep.PreprocessingFilter;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.sql.Datasource;

import java.util.List;
import java.util.Map;

/**
 * DBCrawlerConfigController creates DBCrawlerConfig objects based on
 * a configuration map.
 * 
 */
public class DBCrawlerConfigController extends
        AggregateIdAwareController implements Controller, ILogConstants,
        IConfigConstants
{
    static
    {
        new String( "$Id: DBCrawlerConfigController.java 42649 2012-06-18 16:26:55Z dev.beta@corp.example $" );
    }

    @Override
    public Object get( String name, Object value )
            throws ConfigControllerException
    {
        CrawlerConfig.validateCollectionName( name );

        try
        {
            DBCrawlerConfig rc;

            if( value == null )
            {
                throw new IncompleteConfigurationException( "NULL_VALUE" );
            }

            Map dbConfig = (Map) value;
                       
            Class crawler = (Class)dbConfig.get( "class" );
            String query = (String)dbConfig.get( "query" );
            Datasource ds = (Datasource)dbConfig.get( "datasource" );
            Map dataTypes = (Map)dbConfig.get( "datatype" );
            Map typeHandlers = (Map)dbConfig.get( "typeHandler" );
            Map parameters = (Map)dbConfig.get( "parameters" );
            List docFilters = (List)dbConfig.get( "documentFilter" );            
            List docAttrSelectors = (List)dbConfig.get( "documentAttributeSelector" );
            List docSuperTitleSelectors = (List)dbConfig.get( "documentSupertitleSelector" );
            Boolean unstructuredAttr = (Boolean)dbConfig.get( "unstructuredAttribute" );
            Boolean forcedPublic = (Boolean)dbConfig.get( "forcedPublic" );
            Language language = (Language)dbConfig.get( "language" );
            CharacterEncoding encoding = (CharacterEncoding)dbConfig.get( "encoding" );

            IURLBuilder urlBuilder = (IURLBuilder)dbConfig.get( "buildURL" );
            Map validationConditions = (Map)dbConfig.get( "validationCondition" );
            Boolean prepAtCrawlTime = (Boolean)dbConfig.get( "prepAtCrawlTime" );
            PreprocessingFilter prepFilter = (PreprocessingFilter)dbConfig.get( "preprocessingFilter" );
            Boolean contentAsIM = (Boolean)dbConfig.get( "contentAsIM" );
            
            if( query == null || query.length() == 0 )
            {
                throw new IncompleteConfigurationException( "NO_QUERY" );
            }

            if( ds == null )
            {
                throw new IncompleteConfigurationException( "NO_DATASOURCE" );
            }

            // Default crawler is full crawler
            if( crawler == null )
            {
                crawler = Class.forName( "com.renrevia.content.db.FullDBCrawler" );
            }
            
            rc = new DBCrawlerConfig( ds, query, dataTypes, typeHandlers,
                    parameters, crawler );
            rc.setDefaultEncoding( encoding ); 
            rc.setCollectionName( name );
            rc.setURLBuilder( urlBuilder );
                     
            if( language != null )
            {
                rc.setDefaultLanguage( language );
            }
            
            if( unstructuredAttr != null) 
            {
                rc.setHasUnstructuredAttribute( unstructuredAttr );
            }
            
            // Always default to forcedPublic = true
            rc.setForcedPublic( true );
            if( forcedPublic != null )
            {
                rc.setForcedPublic( forcedPublic );                
            }
                                           
            if( docFilters != null )
            {
                rc.setDocumentFilters( docFilters );
            }
            
            if( docAttrSelectors != null )
            {
                rc.setDocumentAttributeSelectors( docAttrSelectors );
            }
            
            if( docSuperTitleSelectors != null )
            {
                rc.setDocumentSupertitleSelectors( docSuperTitleSelectors );
            }            
            
            if( validationConditions != null )
            {
                rc.setValidationConditions( validationConditions );
            }
            
            if( prepAtCrawlTime != null )
            {
                rc.setShouldPrepAtCrawltime( prepAtCrawlTime );
            }
            
            if( prepFilter != null )
            {
                rc.setPreprocessingFilter( prepFilter );
            }

            if( contentAsIM != null) 
            {
                rc.setContentAsIM( contentAsIM );
            }
            
            return rc;
        }
        catch( Exception ex )
        {
            throw new ConfigControllerException( value, ex );
        }
    }
}
