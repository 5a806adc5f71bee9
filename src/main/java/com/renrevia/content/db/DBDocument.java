package com.renrevia.content.db;

import com.renrevia.content.ContentSourceType;
import com.renrevia.content.CrawlerException;
import com.renrevia.content.Document;
import com.renrevia.infra.RenreviaException;
import com.renrevia.retrieve.structured.KeyMap;
import com.renrevia.util.sql.Datasource;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * DBDocument is a resource which represents some data in a database.
 *
 */
public class DBDocument extends Document
{
    private static final long serialVersionUID = 8100L;

    static
    {
        new String( "$Id: DBDocument.java 42649 2012-06-18 16:26:55Z dev.beta@corp.example $" );
    }

    protected String id;

    protected ArrayList contentKeys;

    protected KeyMap keymap;

    public DBDocument( DBCrawlerConfig cc, String id )
            throws CrawlerException
    {
        this( cc, cc.getDatasource(), cc.getQuery(), id );
    }

    public DBDocument( DBCrawlerConfig cc, Datasource ds, String query,
            String id ) throws CrawlerException
    {
        super( cc );
        this.id = id;
        setCSType( ContentSourceType.DB );
        externalURL = "db://" + ds.getURL() + "/";
        if( id != null && id.length() > 0 )
        {
            try
            {
                externalURL += "#" + URLEncoder.encode( id, "UTF-8" );
            }
            catch( UnsupportedEncodingException ex )
            {
                throw new DBCrawlerException( "UKNOWN_ERROR",
                        new Object[] { id }, ex );
            }
        }
        displayURL = externalURL;
    }

    @Override
    public void afterUpdateHook( boolean lastUpdate ) throws RenreviaException
    {
        if( contentKeys != null && keymap != null )
        {
            keymap.addKeys( docId, contentKeys );
        }
    }

    public void setKeyMap( KeyMap k )
    {
        keymap = k;
    }

    public void setContentKeys( ArrayList keys )
    {
        contentKeys = keys;
    }

    public ArrayList getContentKeys()
    {
        return contentKeys;
    }

    @Override
    public String toString()
    {
        return super.toString()
                + "("
                + externalURL
                + ":"
                + shouldCrawl()
                + ")";
    }
}
