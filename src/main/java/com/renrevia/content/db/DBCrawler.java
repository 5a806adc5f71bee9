package com.renrevia.content.db;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.content.ContentSourceType;
import com.renrevia.content.Crawler;
import com.renrevia.content.CrawlerConfig;
import com.renrevia.content.CrawlerException;
import com.renrevia.content.CrawlerState;
import com.renrevia.content.DataComponent;
import com.renrevia.content.Document;
import com.renrevia.content.DocumentType;
import com.renrevia.infra.Execution;
import com.renrevia.prep.Prep;
import com.renrevia.prep.PreprocessingException;
import com.renrevia.prep.Preprocessor;
import com.renrevia.retrieve.structured.KeyMap;
import com.renrevia.retrieve.structured.StructuredException;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;

import java.io.StringReader;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * DBCrawler crawls entries from in a datasource.
 *
 */
public abstract class DBCrawler extends Crawler implements IQXMLCrawler, ILogConstants, IConfigConstants
{
    static
    {
        new String( "$Id: DBCrawler.java 49178 2013-04-11 19:13:39Z dev.alpha@corp.example $" );
    }

    /**
     * True if there are no more content results in the resource.
     */
    protected boolean _complete = true;

    protected KeyMap _keymap;

    private String _dtd;

    private TaskStatus _status;

    public DBCrawler() 
    {
        // Read in the DTD info directly from the preprocessor
        try 
        {
            Preprocessor prep = Prep.getPreprocessor();
            _dtd = prep.getDTD();                  
        }
        catch (PreprocessingException e) 
        {
            Execution.context().log().event( LOG_FATAL, "PREP_CONFIG_ERROR", e );
        }
    }

    @Override
    public Collection findContent( Collection priorContent, CrawlerConfig conf, CrawlerState state, TaskStatus taskStatus ) throws CrawlerException
    {
        DBCrawlerConfig dbcc = (DBCrawlerConfig)conf;
        ArrayList docs = new ArrayList();
        Collection c = null;
        _status = taskStatus;

        try
        {
            c = getDocuments( dbcc );
        }
        catch( Exception e )
        {
            throw new CrawlerException( e );
        }

        if( c != null )
        {
            docs.addAll( c );
        }

        return docs;
    }

    /**
     * Create a new List of documents. It is assumed that this method
     * sets _complete to some value before it returns.
     *
     * @param dbcc The crawler configuration to use for getting documents.
     * @return a Collection of documents that should be retrieved
     */
    abstract Collection getDocuments( DBCrawlerConfig dbcc )
        throws Exception;

    /**
     * Find content.
     * Always returns null.
     *
     * @param origConf  arg ignored for this content source type.
     * @param origDoc   arg ignored for this content source type.
     * @return null
     */
    @Override
    public byte[] getContent( CrawlerConfig origConf, Document origDoc ) throws CrawlerException
    {
        return null;
    }

    /**
     * Connect to the 'sytem' under resource.
     * Does nothing here.
     *
     * @param configuration ignored for this argument.
     * @throws CrawlerException
     */
    @Override
    public void connect( CrawlerConfig configuration ) throws CrawlerException
    {

    }

    /**
     * Rundown.
     * Saves the keymap.
     */
    @Override
    public void rundown() throws CrawlerException
    {
        try
        {
            Execution.context().structuredData().saveKeyMap( _keymap );
        }
        catch( StructuredException e )
        {
            throw new CrawlerException( e );
        }
    }

    /**
     * Start hook.
     * Does nothing here.
     */
    @Override
    public void start()
    {
        ;
    }

    /**
     * Return true if the crawling operation is complete
     * and should not continue until another connect is done.
     *
     * @return true if no more content is available.
     */
    @Override
    public boolean findComplete()
    {
        return _complete;
    }

    /**
     * Return the type of content source.
     *
     * @return the type of content source.
     */
    @Override
    public ContentSourceType getType()
    {
        return ContentSourceType.DB;
    }

    /**
     * Generate an IQXML representation of the data in the given
     * buffer.
     *
     */
    protected DBDocument getDocument( String id, StringBuffer data, DBCrawlerConfig dbcc, ArrayList keys ) throws Exception
    {

        DBDocument doc = new DBDocument( dbcc, id );
        String strVal = null;
        byte[] buffer = null;

        // Place the data gathered after the DTD.
        data.insert( 0, _dtd );
 
        // Get the resulting byte array to set as the content for the Document object.
        strVal = data.toString();        
        buffer = strVal.getBytes( "UTF-8" );                

        doc.setContent( DataComponent.IQXML, buffer );

        CRC32 cs = new CRC32();
        cs.update( buffer );
        doc.setChecksum( cs.getValue() );

        doc.setDocType( DocumentType.DTDXML );
        doc.setEncoding( CharacterEncoding.UTF_8() );
        doc.setDocSize( data.length() );
        doc.setIndexingAllowed( true );
        doc.setDirectIQXML( true );

        doc.setStatusCode( Document.STATUS_OK );
        doc.setCollection( dbcc.getCollection() );
        doc.setDisplayURL( dbcc.buildDisplayURL( doc ) );
        doc.setContentKeys( keys );

        dbcc.applyDocumentFilters( doc );

        // Parse the XML version of the document to detect its language.
        Node n = (Node)new NodeBuilder().process( new StringReader( strVal ) );
        doc.detectLanguage( n );

        // Increment the number of documents that have been processed.
        _status.incrementDocProgress();

        return doc;
    }

    /**
     * Figure out the data type handlers for data columns in the resultset.
     * 
     * @param dbcc The database crawler configuration.
     * @param md The metadata for the resultset.
     * @return An array of DatatypeHandler which can deal with the result set columns.
     * @throws Exception If it can't get column information or datatypes are not specified correctly.
     */
    protected DataTypeHandler[] getDataTypeHandlers( DBCrawlerConfig dbcc, ResultSetMetaData md) throws Exception
    {
        int colCount = md.getColumnCount();

        DataTypeHandler[] handlers = new DataTypeHandler[colCount];
        Map types = dbcc.getDataTypes();
        Map typeHandlers = dbcc.getTypeHandlers();                
        String type;
        String colName;

        // Get the supplied data type for each column in the result set.
        for( int i = 1; i <= colCount; i++ )
        {           
            colName = md.getColumnName(i);
            type = types == null ? null : (String) types.get(colName);

            // Assume text if required.
            if (type == null)
            {
                type = "txt";
            }

            // Figure out which data type handler should be associated with each column
            // based on the supplied data types in the configuration file.
            if(typeHandlers != null && typeHandlers.containsKey(type))
            {
                handlers[i - 1] = (DataTypeHandler) typeHandlers.get(type);
            }
            else
            {
                // No configured handler; fall back to the built-in ones.
                type = type.toLowerCase();
                if( type.equals("xml")) 
                {
                    handlers[i - 1] = new XMLHandler();
                }
                else if( type.equals("html"))
                {
                    handlers[i - 1] = new XMLHandler();
                }
                else if( type.equals("text") || type.equals("txt"))
                {
                    handlers[i - 1] = new TextHandler();
                }
            } 
        }
        
        return handlers;   
    }
    
    /**
     * Always returns true.
     */
    @Override
    public boolean generatesIQXML()
    {
        return true;
    }

    public String getDTD()
    {
        return _dtd;
    }

    public TaskStatus getTaskStatus()
    {
        return _status;
    }
}
