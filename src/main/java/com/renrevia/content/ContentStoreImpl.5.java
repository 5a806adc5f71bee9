package com.renrevia.content;

import com.renrevia.common.ContentStore;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.Log;
import com.renrevia.revision.RevisionException;
import com.renrevia.revision.RevisionManager;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class ContentStoreImpl implements ContentStore, IContentLogConstants, IContentConfigConstants
{
  protected Connection conn = null;
  protected long largeFileSize = Long.MAX_VALUE;

  /**
   * Brings doc_supertitle in line with the document's modified supertitles and returns the number
   * of rows inserted. When there are no modified supertitles, nothing is queried and 0 is
   * returned.
   */
  protected int storeDocumentSupertitles(Connection conn, Document doc) throws IOException, ContentStoreException
  {
    PreparedStatement psInsert = null;
    PreparedStatement psDelete = null;
    PreparedStatement psExists = null;
    int count = 0;
    int collectionId = doc.getCollection().getId();

    String qSupertitleExists = "select supertitle from doc_supertitle  [SQLSERVER_PLACE_HOLDER]  " +
	                             "where collection_id = ? and doc_id = ? and supertitle = ?";
    String qInsertDocSupertitle = "insert into doc_supertitle  [SQLSERVER_PLACE_HOLDER]  ( " +
                                    "collection_id, doc_id, supertitle " +
                                  ") values (?, ?, ? )";
    String qDeleteDocSupertitle = "delete from doc_supertitle  [SQLSERVER_PLACE_HOLDER]  where collection_id = ? and " +
	                                "doc_id = ? and supertitle = ?";
    String query = null;
    try
    {
      Collection supertitles = doc.getModifiedSupertitles();
      if (supertitles != null && supertitles.size() > 0)
      {
        Log log = Execution.context().log();

        // The placeholder token is replaced with a table hint before preparing; the exists check
        // reads without locks and the writes below use row locks.
        qSupertitleExists = getTokenReplacedStr(qSupertitleExists, " WITH (NOLOCK) ");
        psExists = getPreparedStatement(qSupertitleExists);

        Iterator it = supertitles.iterator();
        while (it.hasNext())
        {
          String supertitle = (String) it.next();

          psExists.setInt(1, collectionId);
          psExists.setInt(2, doc.getDocId());
          psExists.setString(3, supertitle);
          ResultSet rsExists = psExists.executeQuery();
          boolean exists = false;
          if (rsExists.next())
            exists = true;

          // Only differences are written: the stored row is removed if the document dropped the
          // supertitle, and added if the document has it but no row exists. A title present on
          // both sides is left unchanged.
          if (!doc.hasSupertitle(supertitle) && exists)
          {
            // Delete the supertitle
            if(psDelete == null)
            {
              qDeleteDocSupertitle = getTokenReplacedStr(qDeleteDocSupertitle, " WITH (ROWLOCK) ");
              psDelete = getInsertUpdatePreparedStatement(qDeleteDocSupertitle);
            }
            query = qDeleteDocSupertitle;
            psDelete.setInt(1, collectionId);
            psDelete.setInt(2, doc.getDocId());
            psDelete.setString(3, supertitle);

            int updateCount = psDelete.executeUpdate();
            if (updateCount != 1)
            {
              throw new ContentStoreException("DOC_SUPERTITLE_DELETE_FAILED",
                new Object[]{new Integer(collectionId),
                             new Integer(doc.getDocId()),
                             supertitle});
            }

            // qualifier, document, name
            log.event(3, "DOC_SUPERTITLE_DELETED",
                      new Object[]{new Integer(collectionId),
                                   new Integer(doc.getDocId()),
                                   supertitle});

          }
          if (doc.hasSupertitle(supertitle) && !exists)
          {
            // Insert the supertitle
            if(psInsert == null)
            {
              qInsertDocSupertitle = getTokenReplacedStr(qInsertDocSupertitle, " WITH (ROWLOCK) ");
              psInsert =  getInsertUpdatePreparedStatement(qInsertDocSupertitle);
            }
            query = qInsertDocSupertitle;
            psInsert.setInt(1, collectionId);
            psInsert.setInt(2, doc.getDocId());
            psInsert.setString(3, supertitle);

            int updateCount = psInsert.executeUpdate();

            // The insert failure rolls back the connection and clears the cached statements, but
            // the delete failure above only throws, so any rollback after a delete is up to the
            // caller.
            if (updateCount != 1)
            {
              clearCacheStatements();
              conn.rollback();
              throw new ContentStoreException("DOC_SUPERTITLE_INSERT_FAILED",
                new Object[]{new Integer(collectionId),
                             new Integer(doc.getDocId()),
                             supertitle});
            }

              // qualifier, document, name
              log.event(3, "DOC_SUPERTITLE_INSERTED",
                        new Object[]{new Integer(collectionId),
                                     new Integer(doc.getDocId()),
                                     supertitle});
              // The count covers inserts only; deleted supertitles are not counted.
              count++;
          }
        } // close while

      }
    }
    catch(SQLException sqlEx)
    {
      // query holds the last write statement that was used, or null if the failure happened in the
      // exists check.
      throw new ContentStoreException("SQL_ERROR",
                                      new Object[] { query,doc }, sqlEx);
    }
    finally
    {
      try
      {
        if(psInsert != null)
          psInsert.close();
        if(psDelete != null)
          psDelete.close();
        if(psExists != null)
          psExists.close();
      }
      catch(SQLException e)
      {
      }
    }

    return count;
  }


  /**
   * Brings doc_attribute in line with the document's modified attributes while honouring the
   * stored permanent flag, and returns the number of rows inserted.
   */
  protected int storeDocumentAttributes(Connection conn, Document doc) throws IOException, ContentStoreException
  {
    PreparedStatement psInsert = null;
    PreparedStatement psDelete = null;
    PreparedStatement psExists = null;
    int count = 0;
    int collectionId = doc.getCollection().getId();

    String qAttributeExists = "select permanent from doc_attribute  [SQLSERVER_PLACE_HOLDER]  " +
                                "where collection_id = ? and doc_id = ? and attribute = ?";
    String qInsertDocAttribute = "insert into doc_attribute  [SQLSERVER_PLACE_HOLDER]  ( " +
                                 "collection_id, doc_id, attribute, permanent " +
                                 ") values (?, ?, ?, ? )";
    String qDeleteDocAttribute = "delete from doc_attribute  [SQLSERVER_PLACE_HOLDER]  where collection_id = ? and " +
                                 "doc_id = ? and attribute = ?";
    String query = null;
    try
    {
      Collection attrs = doc.getModifiedAttributes();
      if (attrs != null && attrs.size() > 0)
      {
        Log log = Execution.context().log();

        qAttributeExists = getTokenReplacedStr(qAttributeExists, " WITH (NOLOCK) ");
        psExists = getPreparedStatement(qAttributeExists);
        Iterator it = attrs.iterator();
        while (it.hasNext())
        {
          DocumentAttribute attribute = (DocumentAttribute) it.next();

          psExists.setInt(1, collectionId);
          psExists.setInt(2, doc.getDocId());
          psExists.setString(3, attribute.getName());
          ResultSet rsExists = psExists.executeQuery();
          boolean exists = false;
          boolean permanent = false;
          if (rsExists.next())
          {
            permanent = rsExists.getBoolean(1);
            exists = true;
          }

          // A stored row marked permanent is never deleted. A non-permanent row is deleted when
          // the document no longer has the attribute, or when it has become permanent, so that the
          // insert below re-creates it with the permanent flag set.
          if (exists &&
              !permanent &&
              ((!doc.hasAttribute(attribute)) || (doc.hasAttribute(attribute) && attribute.isPermanent())))
          {
            // Delete the attribute
            if(psDelete == null)
            {
              qDeleteDocAttribute = getTokenReplacedStr(qDeleteDocAttribute, " WITH (ROWLOCK) ");
              psDelete = getInsertUpdatePreparedStatement(qDeleteDocAttribute);
            }
            query = qDeleteDocAttribute;
            psDelete.setInt(1, collectionId);
            psDelete.setInt(2, doc.getDocId());
            psDelete.setString(3, attribute.getName());

            int updateCount = psDelete.executeUpdate();
            if (updateCount != 1)
            {
              throw new ContentStoreException("DOC_ATTR_DELETE_FAILED",
                new Object[]{new Integer(collectionId),
                             new Integer(doc.getDocId()),
                             attribute});
            }

              // qualifier, document, name
              log.event(3, "DOC_ATTR_DELETED",
                        new Object[]{new Integer(collectionId),
                                     new Integer(doc.getDocId()),
                                     attribute});

            // Clearing exists lets the insert branch below re-add the attribute in the same pass
            // after its old non-permanent row was removed.
            exists = false;
          }
          // If the row is permanent, exists stays true and no insert happens, so a permanent
          // attribute keeps its stored row even if the document changed it.
          if (doc.hasAttribute(attribute) && !exists)
          {
            // Insert the attribute
            if(psInsert == null)
            {
              qInsertDocAttribute = getTokenReplacedStr(qInsertDocAttribute, " WITH (ROWLOCK) ");
              psInsert =  getInsertUpdatePreparedStatement(qInsertDocAttribute);
            }
            query = qInsertDocAttribute;
            psInsert.setInt(1, collectionId);
            psInsert.setInt(2, doc.getDocId());
            psInsert.setString(3, attribute.getName());
            psInsert.setBoolean(4, attribute.isPermanent());

            int updateCount = psInsert.executeUpdate();
            if (updateCount != 1)
            {
              clearCacheStatements();
              conn.rollback();
              throw new ContentStoreException("DOC_ATTR_INSERT_FAILED",
                new Object[]{new Integer(collectionId),
                             new Integer(doc.getDocId()),
                             attribute});
            }

              // qualifier, document, name
              log.event(3, "DOC_ATTR_INSERTED",
                        new Object[]{new Integer(collectionId),
                                     new Integer(doc.getDocId()),
                                     attribute});
              // The count covers inserts only; deleted attributes are not counted.
              count++;
          }
        } // close while
      }
    }
    catch(SQLException sqlEx)
    {
      throw new ContentStoreException("SQL_ERROR",
                                      new Object[] { query,doc }, sqlEx);
    }
    finally
    {
      try
      {
        if(psInsert != null)
          psInsert.close();
        if(psDelete != null)
          psDelete.close();
        if(psExists != null)
          psExists.close();
      }
      catch(SQLException e)
      {
      }
    }

    return count;
  }



  @Override
  public Document getDocumentData(CollectionConfig conf, String externalURL) throws ContentStoreException
  {
    CollectionInfo ci = getCollection(conf);
    return getDocumentData(ci, externalURL);
  }

  @Override
  public Document getDocumentData(String collectionName, String externalURL) throws ContentStoreException
  {
    CollectionInfo ci = getCollection(collectionName);
    return getDocumentData(ci, externalURL);
  }

  /**
   * Returns null when no matching row exists; only the first matching row is used.
   */
  @Override
  public Document getDocumentData(CollectionInfo ci, String externalURL) throws ContentStoreException
  {
    Document rc = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    StringBuffer sGetDocumentData = new StringBuffer(
                                      "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id," +
                                      "cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum," +
                                      "status_code,doc_size_k,indexing_allowed,is_deleted," +
                                      "etag,creation_time,last_modified_time," +
                                      "valid_start_time,valid_end_time," +
                                      "recency, ranking, doc_level, direct_iqxml, " +
                                      "crawl_rule_info, crawl_event_id, prep_event_id " +
                                      "from doc_meta_info  [SQLSERVER_PLACE_HOLDER]");
	// Also matches deleted documents whose last status was 404
	sGetDocumentData.append(" where doc_meta_info.collection_id = ? ")
			.append("and (is_deleted=0 or (is_deleted=1 and status_code=404))")
			.append("and fetch_url = ?");
	try
    {
      ps = getPreparedStatement(sGetDocumentData.toString());
      ps.setInt(1, ci.getId());
      ps.setString(2, externalURL);
      rs = ps.executeQuery();
      if (rs.next())
      {
        rc = buildDocument(ci, rs);
      }
    }
    catch (SQLException ex)
    {
      throw new ContentStoreException("SQL_ERROR",
                                      new Object[]{sGetDocumentData.toString(),
                                                   ci, externalURL}, ex);
    }
    finally
    {
      try
      {
        if (ps != null)
          ps.close();
      }
      catch (SQLException ex)
      {
      }
    }
    return rc;
  }

  @Override
  public Document getDocument(CollectionConfig conf, String externalURL) throws ContentStoreException
  {
    CollectionInfo ci = getCollection(conf);
    return getDocument(ci, externalURL);
  }

  @Override
  public Document getDocument(String collectionName, String externalURL) throws ContentStoreException
  {
    CollectionInfo ci = getCollection(collectionName);
    return getDocument(ci, externalURL);
  }

  /**
   * Only documents that are not deleted are matched; returns null when there is none.
   */
  @Override
  public Document getDocument(CollectionInfo ci, String externalURL) throws ContentStoreException
  {
    Document rc = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    String sGetDocument = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id," +
                          "cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum," +
                          "status_code,doc_size_k,indexing_allowed,is_deleted," +
                          "etag,creation_time,last_modified_time," +
                          "valid_start_time,valid_end_time," +
                          "recency, ranking, doc_level, direct_iqxml, " +
                          "crawl_rule_info, crawl_event_id, prep_event_id " +
                          "from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and " +
                          "is_deleted = 0 and fetch_url = ?";

    try
    {
      ps = getPreparedStatement(sGetDocument);
      ps.setInt(1, ci.getId());
      ps.setString(2, externalURL);
      rs = ps.executeQuery();
      if (rs.next())
      {
        rc = buildDocument(ci, rs);
      }
    }
    catch (SQLException ex)
    {
      throw new ContentStoreException("SQL_ERROR",
                                      new Object[]{sGetDocument, ci, externalURL}, ex);
    }
    finally
    {
      try
      {
        if (ps != null)
          ps.close();
      }
      catch (SQLException ex)
      {
      }
    }
    return rc;
  }

  /**
   * Returns -1 when there is no non-deleted document for the URL; column 3 of the select is
   * doc_id.
   */
  @Override
  public int getDocumentId(CollectionInfo ci, String externalURL) throws ContentStoreException
  {
    int rc = -1;
    PreparedStatement ps = null;
    ResultSet rs = null;

    String sGetDocumentId = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id," +
                            "cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum," +
                            "status_code,doc_size_k,indexing_allowed,is_deleted," +
                            "etag,creation_time,last_modified_time," +
                            "valid_start_time,valid_end_time," +
                            "recency, ranking, doc_level, direct_iqxml, " +
                            "crawl_rule_info, crawl_event_id, prep_event_id " +
                            "from doc_meta_info  [SQLSERVER_PLACE_HOLDER] " +
                            "where doc_meta_info.collection_id = ? and " +
                            "is_deleted = 0 and fetch_url = ?";

    try
    {
      ps = getPreparedStatement(sGetDocumentId);
      ps.setInt(1, ci.getId());
      ps.setString(2, externalURL);
      rs = ps.executeQuery();
      if (rs.next())
      {
        rc = rs.getInt(3);
      }
    }
    catch (SQLException ex)
    {
      throw new ContentStoreException("SQL_ERROR",
                                      new Object[]{sGetDocumentId, ci, externalURL}, ex);
    }
    finally
    {
      try
      {
        if (ps != null)
          ps.close();
      }
      catch (SQLException ex)
      {
      }
    }
    return rc;
  }

  /**
   * With a null profile, every stored component of the document is loaded; otherwise only the
   * profile's components that are not already in the content map are loaded.
   */
  @Override
  public DocData getDocumentData(Document doc, DocumentFetchProfile dfp) throws ContentStoreException
  {
    DocData rc = null;
    Map contentMap = doc.getContentMap();
    PreparedStatement ps = null;
    ResultSet rs = null;

    if (dfp != null)
    {
      DataComponent[] dcs = dfp.getFetchComponents();
      for (int i = 0; i < dcs.length; i++)
      {
        rc = (DocData) contentMap.get(dcs[i]);
        if (rc == null)
        {
          // The statement is prepared lazily and only for components not already in the content
          // map, so a profile whose components are all cached issues no query.
          if (ps == null)
          {
            String qGetDocumentData = "select orig_data_size, gzip_data from doc_data  [SQLSERVER_PLACE_HOLDER]  " +
                                      "where doc_data.collection_id = ? and doc_data.doc_id = ? and data_type_id = ?";
            ps = getPreparedStatement(qGetDocumentData);
          }

          InputStream is = null;
          try
          {
            ps.setInt(1, doc.getCollection().getId());
            ps.setInt(2, doc.getDocId());
            ps.setInt(3, dcs[i].getId());
            synchronized (conn)
            {
            rs = ps.executeQuery();
            if (rs.next())
            {
              int orig_data_size = rs.getInt(1);
              is = rs.getBinaryStream(2);
              if (rs.wasNull() || is == null)
                throw new ContentStoreException("READ_ERROR", new Object[]{doc, dcs[i]});

              // Payloads whose original size exceeds largeFileSize go to FileBackedDocData; with
              // the default of Long.MAX_VALUE no int size can exceed it, so every payload becomes
              // an in-memory DocData unless the field is lowered.
              if (orig_data_size > largeFileSize)
                rc = new FileBackedDocData(orig_data_size, is);
              else
                rc = new DocData(orig_data_size, is);
              is.close();
              is = null;
            }
            }
            Execution.context().log().event(3, "DOC_DATA_RETRIEVED", doc.getCollection().getName(),
                                            new Integer(doc.getDocId()), dcs[i].getName());
          }
          catch (IOException ex)
          {
            throw new ContentStoreException("DOC_DATA_READ_ERROR", new Object[]{doc, dcs[i]}, ex);
          }
          catch (SQLException ex)
          {
            throw new ContentStoreException("DOC_DATA_READ_ERROR", new Object[]{doc, dcs[i]}, ex);
          }
          catch (ContentStoreException ex)
          {
            throw new ContentStoreException("DOC_DATA_READ_ERROR", new Object[]{doc, dcs[i]}, ex);
          }
          finally
          {
            try
            {
              // This finally closes the statement after every component, yet ps stays non-null, so
              // a second missing component in the same profile reuses the statement that was
              // closed here.
              if (ps != null)
                ps.close();
              if (is != null)
                is.close();
            }
            catch (Exception ex)
            {
            }
          }

          // The fetched data is handed to the document so the next call finds it in the content
          // map; if no row matched, rc is still null when it is passed here.
          doc.readContent(dcs[i], rc);
        }
      }
    }
    else
    {
      String qGetAllDocumentData = "select orig_data_size, data_type_id, gzip_data from doc_data  [SQLSERVER_PLACE_HOLDER]  " +
                                   "where doc_data.collection_id = ? and doc_data.doc_id = ?";
      DataComponent dc = null;
      InputStream is = null;
      try
      {
        ps = getPreparedStatement(qGetAllDocumentData);
        ps.setInt(1, doc.getCollection().getId());
        ps.setInt(2, doc.getDocId());
        synchronized (conn)
        {
        rs = ps.executeQuery();
        // Each row overwrites rc and dc, so after the loop only the last component read is passed
        // to readContent and returned.
        while (rs.next())
        {
          int orig_data_size = rs.getInt(1);
          dc = DataComponent.decode(rs.getInt(2));
          is = rs.getBinaryStream(3);
          if (rs.wasNull() || is == null)
            throw new ContentStoreException("READ_ERROR", new Object[]{doc, dc});

          rc = new DocData(orig_data_size, is);
          is.close();
          is = null;
        }
        // When the document has no doc_data rows, dc and rc are both still null here.
        doc.readContent(dc, rc);
        Execution.context().log().event(3, "DOC_DATA_RETRIEVED", doc.getCollection().getName(),
                                        new Integer(doc.getDocId()), dc.getName());
        }
      }
      catch (IOException ex)
      {
        throw new ContentStoreException("READ_ERROR",
                                        new Object[]{new Integer(doc.getCollection().getId()),
                                                     new Integer(doc.getDocId()),
                                                     dc.getName()},
                                        ex);
      }
      catch (SQLException ex)
      {
        throw new ContentStoreException("DOC_DATA_READ_ERROR",
                                        new Object[]{new Integer(doc.getCollection().getId()),
                                                     new Integer(doc.getDocId()),
                                                     dc.getName()},
                                        ex);
      }
      finally
      {
        try
        {
          if (ps != null)
            ps.close();
          if (is != null)
            is.close();
        }
        catch (Exception ex)
        {
        }
      }
    }
    // With a profile this is the data of the last component listed; without one it is the last row
    // read.
    return rc;
  }

  @Override
  public CollectionInfo createCollection(String collectionName) throws ContentStoreException
  {
    CollectionInfo ci = new CollectionInfo(collectionName);
    return createCollection(ci);
  }

  /**
   * The collection is created, then stored back into the config, so later calls on the same config
   * see its id.
   */
  @Override
  public CollectionInfo createCollection(CollectionConfig conf) throws ContentStoreException
  {
    String collectionName = conf.getCollectionName();
    CollectionInfo ci = conf.getCollection();
    if (ci == null)
      ci = new CollectionInfo(collectionName);
    createCollection(ci);
    conf.setCollection(ci);
    return ci;
  }

  /**
   * Creation runs in CONTENT_UPDATE mode inside a revision, and the revision is marked complete or
   * failed to match the outcome.
   */
  @Override
  public CollectionInfo createCollection(CollectionInfo ci) throws ContentStoreException
  {
    CollectionInfo rc = null;
    ExecutionMode currentMode = null;
    RevisionManager rm = null;
    ArchExecution context = ArchExecution.context();

    String comment = "Creating collection " + ci.getName();
    try
    {
      // The previous mode is kept so the finally block can restore it.
      currentMode = context.setExecutionMode(ExecutionMode.CONTENT_UPDATE);
      rm = context.revisionManager();
      rm.createRevision(comment);
      rm.create("content", ContentStoreHelper.buildRevisionedPath(ci.getName()),
        comment, true);

      rc = _createCollection(ci);

      rm.markComplete(comment + " completed successfully.");
    }
    catch (ContentStoreException ex)
    {
      if (rm != null)
      {
        try
        {
          rm.markFailed(comment + " failed.", ex);
        }
        catch (RevisionException ex2)
        {
          context.log().event(0,
            "UNEXPECTED_EXCEPTION",
            ex2);
        }
      }
      throw ex;
    }
    catch (Throwable t)
    {
      rollback();
      if (rm != null)
      {
        try
        {
          rm.markFailed(comment + " failed.", t);
        }
        catch (RevisionException ex2)
        {
          context.log().event(0,
            "UNEXPECTED_EXCEPTION",
            ex2);
        }
      }
      if (t instanceof ThreadDeath)
        throw (ThreadDeath) t;
      throw new ContentStoreException(t);
    }
    finally
    {
      // Commit and mode restore happen only when this call switched the mode itself. If the caller
      // was already in CONTENT_UPDATE, the transaction is left open for the caller. This commit
      // also runs after a failure, once the rollback above has already happened.
      if (currentMode != null && !currentMode.equals(ExecutionMode.CONTENT_UPDATE))
      {
        commit();

        try
        {
          context.setExecutionMode(currentMode);
        }
        catch(TransportException e)
        {
          throw new ContentStoreException(e);
        }
      }
    }
    return rc;
  }
}
