package com.renrevia.content.db;

import com.renrevia.content.CrawlerException;
import com.renrevia.infra.Execution;
import com.renrevia.util.sql.Datasource;
import com.renrevia.util.xml.XMLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * FullAttributeDBCrawler crawls all entries in a database,
 * including attributes from a specially formatted table.
 * <p>
 * The table should contain a row for each attribute
 *
 * <pre>
 *   CREATE TABLE attributes( id VARCHAR( 255 ), attr VARCHAR( 255 ), value VARCHAR( 255 ) )
 * </pre>
 *
 * and it should be populated with a row for each attribute.
 *
 */
public class FullAttributeDBCrawler extends FullDBCrawler implements com.renrevia.log.ILogConstants
{
    static
    {
        new String( "$Id: FullAttributeDBCrawler.java 42649 2012-06-18 16:26:55Z dev.beta@corp.example $" );
    }

    BufferedReader _attributeReader = null;

    File attributeFile = null;

    public FullAttributeDBCrawler( DBCrawlerConfig dbcc )
            throws Exception
    {
        super( dbcc );

        attributeFile = File.createTempFile( "attributes", "txt" );
        PrintWriter pw = null;

        Connection c = null;
        Statement s = null;
        ResultSet rs = null;

        Datasource ds = null;

        try
        {
            // Remove temporary file on termination
            attributeFile.deleteOnExit();

            pw = new PrintWriter( new OutputStreamWriter( new DeflaterOutputStream( new FileOutputStream( attributeFile ) ) ) );

            ds = dbcc.getDatasource();
            if( ds == null )
            {
                throw new Exception( "DBCRAWLER_NULL_DATASOURCE" );
            }

            c = ds.getConnection();
            s = c.createStatement( ResultSet.TYPE_FORWARD_ONLY,
                                   ResultSet.CONCUR_READ_ONLY );
            s.setFetchSize( 20000 );
            s.setQueryTimeout( 0 );

            Execution.context().log().event( LOG_EVENT, "DEBUG_MESSAGE",
                                             "Performing attribute query" );
            rs = s.executeQuery( "SELECT id, attr, value FROM attributes ORDER by id" );
            Execution.context().log().event( LOG_EVENT, "DEBUG_MESSAGE",
                                             "Finished performing attribute query, processing results." );

            StringBuffer values = new StringBuffer();
            int rowcount = 0;

            while( rs.next() )
            {
                rs.getString( "id" );
                rowcount++;

                if( rowcount % 25 == 0 )
                {
                    pw.println( values.toString() );
                    values.delete( 0, values.length() );
                }

                if( rowcount % 10000 == 0 )
                {
                    Execution.context().log().event( LOG_EVENT,
                                                     "DEBUG_MESSAGE",
                                                     "Cached " + rowcount
                                                             + " attribute records." );
                }

                values.append( "<subsection><title>" ).append(
                        XMLUtil.escapeXML( rs.getString( "attr" ) ) ).append(
                        "</title>" ).append(
                        XMLUtil.escapeXML( rs.getString( "value" ) ) ).append(
                        "</subsection>" );
            }
        }

        catch( Exception ex )
        {
            Execution.context().log().event( LOG_FATAL, "FULLATTRDB_SQL_ERROR",
                                             ex );
            throw ex;
        }
        finally
        {
            if( rs != null )
            {
                rs.close();
            }
            if( s != null )
            {
                s.close();
            }
            if( c != null )
            {
                c.close();
            }
            if( pw != null )
            {
                pw.close();
            }
        }

        _attributeReader = new BufferedReader( new InputStreamReader(
                new InflaterInputStream( new FileInputStream( attributeFile ) ) ) );

    }

    int count = 0;

    /**
     * Append the IQXML for one content record, followed by the next
     * line of cached attributes.
     *
     * @param data StringBuffer to fill in with data
     * @param rs ResultSet to get data from
     * @param keys Collection of keys; the first keys.size() columns are skipped
     * @param handlers DataTypeHandler[] to convert columns of data into text
     *
     * @throws Exception on error.
     */
    @Override
    protected void getContentData( StringBuffer data, ResultSet rs,
            ArrayList keys, DataTypeHandler[] handlers )
            throws Exception
    {
        if( (++count) % 1000 == 0 )
        {
            Execution.context().log().event( LOG_EVENT, "DEBUG_MESSAGE",
                                             "Processed " + count
                                                     + " content records." );
        }
        ResultSetMetaData md = rs.getMetaData();
        int colCount = md.getColumnCount();

        data.append( "<iqxml><document><section><title></title>\n" );

        // Process all but the number of keys.        
        for( int i = keys.size() + 1; i <= colCount; i++ )
        {
            if( handlers[i - 1] != null )
            {
                data.append( "<subsection>" );
                data.append( "<title>" + md.getColumnName( i ) + "</title>\n" );

                data.append( "<p>" );               
                String contentString = rs.getString( i );
                if( contentString == null )
                {
                    contentString = "";
                }
                contentString = handlers[i - 1].handle(contentString.replaceAll( "<[^>]+>", "" ));
                String[] sentences = sentenceDetector.detectSentences(contentString );

                for( int j = 0; j < sentences.length; j++ )
                {
                    data.append( "<s>" );
                    data.append( XMLUtil.escapeXML( sentences[j] ) );
                    data.append( "</s>" );
                }

                data.append( "</p></subsection>\n" );
            }
        }

        // Add the attributes too
        data.append( _attributeReader.readLine() );

        // Tie up the document
        data.append( "</section></document></iqxml>\n" );
    }

    @Override
    public void rundown() throws CrawlerException
    {
        Execution.context().log().event( LOG_EVENT, "DEBUG_MESSAGE",
                                         "Cleanup of attribute handling." );

        if( _attributeReader != null )
        {
            try
            {
                _attributeReader.close();
            }
            catch( Exception ex )
            {
                ;
            }
            _attributeReader = null;
        }

        if( attributeFile != null )
        {
            attributeFile.delete();
            attributeFile = null;
        }

        super.rundown();
    }
}
