package com.renrevia.content.db;

import com.renrevia.config.Key;
import com.renrevia.content.CrawlerException;
import com.renrevia.infra.Execution;
import com.renrevia.nlp.sentdetect.IQSentenceDetector;
import com.renrevia.retrieve.structured.KeyMap;
import com.renrevia.retrieve.structured.Schema;
import com.renrevia.retrieve.structured.SequentialKeyMap;
import com.renrevia.retrieve.structured.StructuredDataService;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.xml.XMLUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;

public class FullDBCrawler extends DBCrawler
{
    
	static
    {
        new String("$Id: FullDBCrawler.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
    }

	private static String COMMIT_INTERVAL_KEY = "content.contentAcquisition.commitInterval";
	
	protected IQSentenceDetector sentenceDetector;

    /**
     * Member variable for the database connection.
     */
    protected Connection _conn;
    /**
     * Member variable for the statement produced from the connection.
     */
    protected Statement _stmt;
    /**
     * Member variable for the result set.
     */
    protected ResultSet _rs;
    /**
     * The data type handlers for the data being brought in.
     */
    protected DataTypeHandler[] _handlers;
    /**
     * The primary key columns of the data being brought in.
     */
    protected ArrayList _keyColumns;
    
    protected int _commitInterval = Integer.MAX_VALUE;

    /**
     * Public constructor, sets up the sentence detector and the commit interval.
     */
    public FullDBCrawler(DBCrawlerConfig dbcc) throws Exception
    {
        _complete = false;
        
        Language language = dbcc.getDefaultLanguage();
        if (language == null)
        {
            language = Execution.context().language();
        }
        sentenceDetector = Execution.context().languageanalysis().getSentenceDetector(language);
        
        Integer ci = (Integer) Execution.context().config().get(new Key(COMMIT_INTERVAL_KEY));
        if (ci != null)
        {
        	_commitInterval = ci.intValue();
        }
    }

    public void rundown() throws CrawlerException
    {
        super.rundown();
    }

    /**
     * Method to get the documents, goes through the Result set. Throws an exception if the query is not a select.
     *
     * @see DBCrawler#getDocuments(DBCrawlerConfig)
     */
    protected Collection getDocuments(DBCrawlerConfig dbcc) throws Exception
    {
    	if (_conn == null)
    	{
	        String query = dbcc.getQuery().trim();
	        Execution.context().log().event(LOG_EVENT, "DB_CRAWL_QUERY", query);
	
	        if (!query.toLowerCase().startsWith("select"))
	        {
	            throw new CrawlerException("Crawler query must be a select statement: " + dbcc.getQuery());
	        }
	
	        _conn = dbcc.getDatasource().getConnection();
	        _stmt = _conn.createStatement();
	        _rs = _stmt.executeQuery(dbcc.getQuery());
	
	        ResultSetMetaData md = _rs.getMetaData();
	        StructuredDataService sds = Execution.context().structuredData();
	        Schema schema = sds.getSchemas();
	        String table = schema.getTableForCollection(dbcc.getCollectionName());
	        _keyColumns = schema.getKeys(table);
	        _keymap = new SequentialKeyMap(table, _keyColumns, sds.getNumericKeys(table));
	        _keymap.setCollectionID(dbcc.getCollection().getId());
	        _handlers = getDataTypeHandlers(dbcc, md);
    	}

        return getDocuments(dbcc, _rs);
    }

    protected Collection getDocuments(DBCrawlerConfig dbcc, ResultSet rs)
    	throws Exception
    {
        StringBuffer data = new StringBuffer();
        ArrayList rc = new ArrayList();

        int count = 0;
        while (count++ < _commitInterval && rs.next())
        {
            ArrayList keys = new ArrayList(_keyColumns.size());
            for (int i = 0; i < _keyColumns.size(); i++)
            {
                String key = rs.getString((String) _keyColumns.get(i));
                keys.add(key);
            }

            data.delete(0, data.length());
            getContentData(data, rs, keys, _handlers);

            String id = KeyMap.getCombinedKey(keys);
            DBDocument doc = getDocument(id, data, dbcc, keys);
            doc.setKeyMap(_keymap);

            rc.add(doc);
        }

        _complete = count < _commitInterval;
        if (_complete)
        {
            try
            {
                _rs.close();
                _stmt.close();
                // end the read transaction (autocommit is off): Derby will not close a connection inside one
                _conn.commit();
                _conn.close();
            }
            catch (SQLException e)
            {
                throw new CrawlerException(e);
            }
        }
        return rc;
    }
    
    protected int getDataFieldStart(ArrayList keys)
	{
		return keys.size()+1;
	}

    /**
     * Protected convenience method for building the IQXML content of the current row.
     *
     * @param data the string buffer where the content data is held
     * @param rs the result set
     * @param keys the arraylist of primary keys
     * @param handlers the array of data type handlers
     * @throws Exception if reading the row or handling its data fails
     */
    protected void getContentData(StringBuffer data, ResultSet rs, ArrayList keys,
                                  DataTypeHandler[] handlers) throws Exception
    {
        ResultSetMetaData md = rs.getMetaData();
        int colCount = md.getColumnCount();
        data.append("<iqxml><document><section><title></title>\n");
        for (int i = getDataFieldStart(keys); i <= colCount; i++)
        {
            if (handlers[i - 1] != null)
            {
                data.append("<subsection>");
                data.append("<title>" + md.getColumnName(i) + "</title>\n");
                data.append("<p>");
                String contentString = rs.getString(i);
                if (contentString == null)
                {
                    contentString = "";
                }
                contentString = handlers[i - 1].handle(contentString.replaceAll("<[^>]+>", ""));
                // split the content into sentences
                String[] sentences = sentenceDetector.detectSentences(contentString);

                for (int j = 0; j < sentences.length; j++)
                {
                    data.append("<s>");
                    data.append(XMLUtil.escapeXML(sentences[j]));
                    data.append("</s>");
                }
                data.append("</p></subsection>\n");
            }
        }
        data.append("</section></document></iqxml>\n");
        return;
    }
}
