package com.renrevia.content.db;

import com.renrevia.content.CheckSumConfig;
import com.renrevia.content.ContentSourceType;
import com.renrevia.content.Crawler;
import com.renrevia.content.CrawlerException;
import com.renrevia.util.sql.Datasource;

import java.lang.reflect.Constructor;
import java.util.Map;

/**
 * DBCrawlerConfig is config info for a Crawler to get documents
 * from in a database.
 *
 */
public class DBCrawlerConfig extends CheckSumConfig implements ILogConstants
{
    static
    {
        new String( "$Id: DBCrawlerConfig.java 42649 2012-06-18 16:26:55Z dev.beta@corp.example $" );
    }

    protected Datasource _ds;

    protected String _query;

    protected Map _dataTypes;

    protected Map _typeHandlers;

    protected Map _parameters;

    protected Class _crawlerClass;
    
    protected boolean contentAsIM = false;

    public DBCrawlerConfig( Datasource ds, String query,
                            Map dataTypes, Map typeHandlers, Map parameters,
                            Class crawlerClass )
    {
        _ds = ds;
        _query = query;
        _dataTypes = dataTypes;
        _typeHandlers = typeHandlers;
        _parameters = parameters;
        _crawlerClass = crawlerClass;
    }

    public Datasource getDatasource()
    {
        return _ds;
    }

    public String getQuery()
    {
        return _query;
    }

    public Map getParameters()
    {
        return _parameters;
    }

    public Map getDataTypes()
    {
        return _dataTypes;
    }

    public Map getTypeHandlers()
    {
        return _typeHandlers;
    }

    @Override
    public Crawler getCrawler() throws CrawlerException
    {
        try
        {
            Constructor cstr = _crawlerClass.getConstructor( new Class[] {
                this.getClass() } );
            Crawler crawler = (Crawler) cstr.newInstance( new Object[] {
                this } );

            return crawler;
        }
        catch( Exception e )
        {
            throw new CrawlerException( e );
        }
    }

    @Override
    public boolean generatesIQXML()
    {
        boolean rc = false;
        if( IQXMLCrawler.class.isAssignableFrom( _crawlerClass ) )
        {
            try
            {
                rc = ((IQXMLCrawler) getCrawler()).generatesIQXML();
            }
            catch( Exception ex )
            {
                ;
            }
        }

        return rc;
    }

    @Override
    public String toString()
    {
        return super.toString() + "(" + getDatasource().getURL() + "," + getQuery() + ")";
    }

    @Override
    public ContentSourceType getCSType()
    {
        return ContentSourceType.DB;
    }

    public boolean isContentAsIM() 
    {
        return contentAsIM;
    }

    public void setContentAsIM(boolean contentAsIM)
    {
        this.contentAsIM = contentAsIM;
    }
}
