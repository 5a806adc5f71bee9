package com.renrevia.content.db;

import com.renrevia.common.ContentStore;
import com.renrevia.content.ContentStoreException;
import com.renrevia.content.ContentStoreHelper;
import com.renrevia.content.CrawlerException;
import com.renrevia.content.Document;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.retrieve.structured.KeyMap;
import com.renrevia.retrieve.structured.NonSequentialKeyMap;
import com.renrevia.retrieve.structured.Schema;
import com.renrevia.retrieve.structured.SequentialKeyMap;
import com.renrevia.retrieve.structured.StructuredDataService;
import com.renrevia.util.MutableInteger;

import gnu.trove.THashSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TimeStampIncrementalDBCrawler extends FullDBCrawler
{
    static
    {
        new String("$Id: TimeStampIncrementalDBCrawler.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
    }

    private String _timestampColumn;
    private String _collection;
    private String _table;

    public TimeStampIncrementalDBCrawler(DBCrawlerConfig dbcc)
        throws Exception
    {
        super(dbcc);
    }

    private String getTimestampField(ResultSetMetaData md)
        throws Exception
    {
        int colCount = md.getColumnCount();
        for (int i = 1; i <= colCount; i++)
        {
            int type = md.getColumnType(i);
            if (type == Types.TIMESTAMP) {
            	return md.getColumnName(i);
            }
        }
        return null;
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
	        _stmt = _conn.prepareStatement(dbcc.getQuery());
	        
	        ContentStore cs = Execution.context().content();
	        Timestamp lastTime = cs.getMostRecentModificationTime(dbcc);
	        if (lastTime == null)
	        {
	        	lastTime = new Timestamp(0L);
	        }
	        
	        ((PreparedStatement)_stmt).setTimestamp(1, lastTime);
	        _rs = ((PreparedStatement)_stmt).executeQuery();
	        _collection = dbcc.getCollectionName();

	        ResultSetMetaData md = _rs.getMetaData();
	        StructuredDataService sds = Execution.context().structuredData();
	        Schema schema = sds.getSchemas();
	        _table = schema.getTableForCollection(dbcc.getCollectionName());
	        _keyColumns = schema.getKeys(_table);
	        boolean freshCrawl = false;
	        ContentStore contentStore = Execution.context().content();
	        if (contentStore.getCollectionSize(dbcc) > 0)
	        {
		        _keymap = sds.getKeyMap(_table);
		        if (_keymap == null)
		        {
		        	freshCrawl = true;
		        }
		        else
		        {
		        	_keymap = new NonSequentialKeyMap(_keymap);
		        }
	        }
	        else
	        {
	        	freshCrawl = true;
	        }
	        
	        if (freshCrawl)
	        {
	        	_keymap = new SequentialKeyMap(_table, _keyColumns, sds.getNumericKeys(_table));
	        	_keymap.setCollectionID(dbcc.getCollection().getId());
	        }
	        _handlers = getDataTypeHandlers(dbcc, md);
	        _timestampColumn = getTimestampField(md);
	        if (_timestampColumn == null)
	        {
	        	Execution.context().log().event(LOG_FATAL, "NO_TIMESTAMP");
	        	throw new DBCrawlerException("NO_TIMESTAMP_SPECIFIED_IN_QUERY");
	        }
    	}

        return getDocuments(dbcc, _rs);
    }

    protected Collection getDocuments(DBCrawlerConfig dbcc, ResultSet rs)
    	throws Exception
    {
        StringBuffer data = new StringBuffer();
        ArrayList documents = new ArrayList();
        int numDeleted = 0;
        
        ContentStore contentStore = Execution.context().content();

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
            doc.setLastModificationTime(rs.getTimestamp(_timestampColumn));
            
            deleteDocument(contentStore, _collection, _keymap, keys);
            numDeleted++;
            
            if (numDeleted % _commitInterval == 0)
            {
            	contentStore.commit();
            }

            documents.add(doc);
        }
        
        _complete = (count < _commitInterval);
        
        // Delete any entries in the key map that no longer exist in the database,
        // only if we are done pulling all values.
        if (_complete && !(this._keymap instanceof SequentialKeyMap))
        {
            findAndDeleteRemovedDocuments(contentStore, _table, _collection, _keyColumns, this._keymap);
        }

        return documents;
    }
    
    private boolean findAndDeleteRemovedDocuments(final ContentStore contentStore, 
    											  final String table, 
    											  final String collection,
    											  final ArrayList keyColumns, 
    											  final KeyMap keymap) 
    	throws Exception
    {
    	
    	final StructuredDataService sds = Execution.context().structuredData();
    	
    	Object[] keyLists = sds.getFieldValues(keyColumns, table);
        ArrayList keyList = new ArrayList(keyColumns.size());
        final THashSet keys = new THashSet();

        int numEntries = ((List)keyLists[1]).size();
        for (int i=0;i<numEntries;i++)
        {
            keyList.clear();
            for (int j=1;j<=keyColumns.size();j++)
            {
                keyList.add(((List)keyLists[j]).get(i));
            }
            keys.add(KeyMap.getCombinedKey(keyList));
        }
        
        final boolean[] deletionOccurred = new boolean[1];
        final MutableInteger numDeleted = new MutableInteger();
    	
        keymap.forEach(new KeyMap.KeyMapProcedure()
        {
        	public void execute(int id, String key)
        		throws RenreviaException
        	{
    			if (!keys.contains(key))
    			{
    				deleteDocument(contentStore, collection, keymap, id);
    				deletionOccurred[0] = true;
    				numDeleted.increment(1);
    				if (_commitInterval == 0 || numDeleted.value() % _commitInterval == 0)
    				{
    					contentStore.commit();
    				}
    			}
        	}
        });
    	
        return deletionOccurred[0];
    }
    
    private void deleteDocument(ContentStore contentStore, 
    							String collection, 
    							KeyMap keymap, 
    							ArrayList keys) 
    	throws ContentStoreException
    {
		int id = keymap.getId(keys);
		if (id != 0)
		{
			deleteDocument(contentStore, collection, keymap, id);
		}
    }
    
    private void deleteDocument(ContentStore contentStore, 
    							String collection, 
    							KeyMap keymap, 
    							int id) 
		throws ContentStoreException
    {
        int docid = ContentStoreHelper.getUniqueIdDocument(id);
        Document doc = contentStore.getDocument(collection, docid);
        if (doc != null)
        {
            doc.markDeleted(true);
            contentStore.updateDocument(doc);
        }
        
        keymap.remove(id);
    }

    protected int getDataFieldStart(ArrayList keys)
    {
        return keys.size()+2;
    }
}
