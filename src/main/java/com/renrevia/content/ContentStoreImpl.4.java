package com.renrevia.content;

import com.renrevia.common.ContentStore;
import com.renrevia.infra.Execution;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * Caches prepared statements on a single connection between calls; the cached statements carry
 * collection-specific bindings, so clearCacheStatements is the only way to drop them and force
 * re-preparation.
 */
public class ContentStoreImpl implements ContentStore, IContentLogConstants, IContentConfigConstants {

  protected Connection          conn                = null;

  private PreparedStatement     m_InsertDocument    = null;

  private PreparedStatement     m_UpdateDocument    = null;

  private PreparedStatement     m_psInsert          = null;

  private PreparedStatement     m_psUpdate          = null;

  private PreparedStatement     m_psSelectCount     = null;

  private PreparedStatement     m_psDelete          = null;

  private PreparedStatement     m_psDeleteByType    = null;

  @Override
  public boolean updateDocument(CollectionConfig conf, Document doc) throws ContentStoreException {
    CollectionInfo ci = doc.getCollection();

    if (ci == null) {
      ci = getCollection(conf);
    }

    return updateDocument(ci, doc);
  }

  @Override
  public boolean updateDocument(String collectionName, Document doc) throws ContentStoreException {
    CollectionInfo ci = doc.getCollection();

    if (ci == null) {
      ci = getCollection(collectionName);
    }

    return updateDocument(ci, doc);
  }

  @Override
  public boolean updateDocument(Document doc) throws ContentStoreException {
    CollectionInfo ci = doc.getCollection();

    if (ci == null) {
      throw new ContentStoreInconsistencyException("INCONSISTENCY_ERROR", new Object[] { doc }, null);
    }

    return updateDocument(ci, doc);
  }

  @Override
  public void clearCacheStatements() throws ContentStoreException {
    try {

      if (m_InsertDocument != null)
        m_InsertDocument.close();
      m_InsertDocument = null;

      if (m_UpdateDocument != null)
        m_UpdateDocument.close();
      m_UpdateDocument = null;

      if (m_psInsert != null)
        m_psInsert.close();
      m_psInsert = null;

      if (m_psUpdate != null)
        m_psUpdate.close();
      m_psUpdate = null;

      if (m_psSelectCount != null)
        m_psSelectCount.close();
      m_psSelectCount = null;

      if (m_psDelete != null)
        m_psDelete.close();
      m_psDelete = null;

      if (m_psDeleteByType != null)
        m_psDeleteByType.close();
      m_psDeleteByType = null;

    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public boolean updateDocument(CollectionInfo ci, Document doc) throws ContentStoreException {
    String query = null;

    // A negative doc id marks a document never stored: it gets a fresh id and is inserted; any id
    // of zero or more is treated as an existing row and updated.
    if (doc.getDocId() < 0) {

      try {
        // The new id is written into the document before the insert, so a failed insert leaves the
        // document carrying an id with no matching row.
        doc.setDocId(ci.getNextDocId());
      }
      catch (CrawlerException ex) {
        throw new ContentStoreException(ex);
      }

      try {
        if (m_InsertDocument == null) {
          query = "insert into doc_meta_info  [SQLSERVER_PLACE_HOLDER]  ( collection_id,doc_id,uuid,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id ) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? )";

          m_InsertDocument = getInsertUpdatePreparedStatement(query);
        }

        int updateCount;
        int index = 0;

        // Parameter order must match the 28-column list in the insert text exactly; index is
        // pre-incremented, so the first value goes to slot 1 and the last to slot 28.
        m_InsertDocument.setInt(++index, getCollectionId(ci, doc));
        m_InsertDocument.setInt(++index, doc.getDocId());
        m_InsertDocument.setString(++index, doc.getUUID());

        m_InsertDocument.setString(++index, doc.getLanguage().getName());
        m_InsertDocument.setString(++index, doc.getEncoding().getName());
        m_InsertDocument.setInt(++index, doc.getDocType().getId());
        m_InsertDocument.setInt(++index, doc.getCSType().getId());
        m_InsertDocument.setString(++index, doc.getDisplayURL());
        m_InsertDocument.setString(++index, doc.getFetchURL());
        m_InsertDocument.setInt(++index, doc.getStartPointID());
        m_InsertDocument.setInt(++index, doc.getParentDocId());
        m_InsertDocument.setLong(++index, doc.getChecksum());
        m_InsertDocument.setInt(++index, doc.getStatusCode());
        m_InsertDocument.setInt(++index, doc.getDocSizeK());
        m_InsertDocument.setByte(++index, (byte) (doc.isIndexingAllowed() ? 1 : 0));
        m_InsertDocument.setByte(++index, (byte) (doc.isDeleted() ? 1 : 0));
        m_InsertDocument.setString(++index, doc.getETag());
        m_InsertDocument.setTimestamp(++index, doc.getCreationTime());
        m_InsertDocument.setTimestamp(++index, doc.getLastModificationTime());
        m_InsertDocument.setTimestamp(++index, doc.getValidStartTime());
        m_InsertDocument.setTimestamp(++index, doc.getValidEndTime());
        m_InsertDocument.setDouble(++index, doc.getRecency());
        m_InsertDocument.setDouble(++index, doc.getRanking());
        m_InsertDocument.setInt(++index, doc.getDocLevel());
        m_InsertDocument.setByte(++index, (byte) (doc.isDirectIQXML() ? 1 : 0));
        m_InsertDocument.setString(++index, doc.getCrawlRuleInfo());
        m_InsertDocument.setString(++index, doc.getCrawlEventId());
        m_InsertDocument.setString(++index, doc.getPrepEventId());

        updateCount = m_InsertDocument.executeUpdate();

        // Exactly one row must be inserted; any other count drops all cached statements and rolls
        // back the connection before failing.
        if (updateCount != 1) {
          doc.dump();
          clearCacheStatements();
          conn.rollback();
          throw new ContentStoreException("DOCUMENT_INSERT_FAILED", new Object[] { ci, doc.getExternalURL() });
        }

      }
      catch (SQLException ex) {
        doc.dump();
        clearCacheStatements();
        throw new ContentStoreException("SQL_ERROR", new Object[] { query, doc }, ex);
      }

    }
    else {

      try {

        int collection_id = getCollectionId(ci, doc);

        if (m_UpdateDocument == null) {
          query = "update doc_meta_info  [SQLSERVER_PLACE_HOLDER]  set doc_language = ?, doc_encoding = ?, doc_type_id = ?, cs_type_id = ?, display_url = ?, "
              + "fetch_url = ?, startpt_id = ?, parent_id = ?, checksum = ?, status_code = ?, doc_size_k = ?, "
              + "indexing_allowed = ?, is_deleted = ?, etag = ?, creation_time = ?, last_modified_time = ?, "
              + "valid_start_time = ?, valid_end_time = ?, recency = ?, ranking = ?, doc_level = ?, direct_iqxml = ?, "
              + "crawl_rule_info = ?, crawl_event_id = ?, prep_event_id = ? where collection_id = ? and " + "doc_id = ?";

          m_UpdateDocument = getInsertUpdatePreparedStatement(query);
        }

        int updateCount;
        int index = 0;

        // The 25 set-clause values come first, then collection id and doc id for the where clause
        // at slots 26 and 27.
        m_UpdateDocument.setString(++index, doc.getLanguage().getName());
        m_UpdateDocument.setString(++index, doc.getEncoding().getName());
        m_UpdateDocument.setInt(++index, doc.getDocType().getId());
        m_UpdateDocument.setInt(++index, doc.getCSType().getId());
        m_UpdateDocument.setString(++index, doc.getDisplayURL());
        m_UpdateDocument.setString(++index, doc.getFetchURL());
        m_UpdateDocument.setInt(++index, doc.getStartPointID());
        m_UpdateDocument.setInt(++index, doc.getParentDocId());
        m_UpdateDocument.setLong(++index, doc.getChecksum());
        m_UpdateDocument.setInt(++index, doc.getStatusCode());
        m_UpdateDocument.setInt(++index, doc.getDocSizeK());
        m_UpdateDocument.setByte(++index, (byte) (doc.isIndexingAllowed() ? 1 : 0));
        m_UpdateDocument.setByte(++index, (byte) (doc.isDeleted() ? 1 : 0));
        m_UpdateDocument.setString(++index, doc.getETag());
        m_UpdateDocument.setTimestamp(++index, doc.getCreationTime());
        m_UpdateDocument.setTimestamp(++index, doc.getLastModificationTime());
        m_UpdateDocument.setTimestamp(++index, doc.getValidStartTime());
        m_UpdateDocument.setTimestamp(++index, doc.getValidEndTime());
        m_UpdateDocument.setDouble(++index, doc.getRecency());
        m_UpdateDocument.setDouble(++index, doc.getRanking());
        m_UpdateDocument.setInt(++index, doc.getDocLevel());
        m_UpdateDocument.setByte(++index, (byte) (doc.isDirectIQXML() ? 1 : 0));
        m_UpdateDocument.setString(++index, doc.getCrawlRuleInfo());
        m_UpdateDocument.setString(++index, doc.getCrawlEventId());
        m_UpdateDocument.setString(++index, doc.getPrepEventId());
        m_UpdateDocument.setInt(++index, collection_id);
        m_UpdateDocument.setInt(++index, doc.getDocId());

        updateCount = m_UpdateDocument.executeUpdate();

        // Zero or several matching rows both count as inconsistency; unlike the insert path, no
        // rollback is issued here.
        if (updateCount != 1) {
          doc.dump();
          clearCacheStatements();
          throw new ContentStoreException("INCONSISTENCY_ERROR", new Object[] { query, new Integer(doc.getDocId()) },
              null);
        }
      }
      catch (SQLException ex) {
        doc.dump();
        clearCacheStatements();
        throw new ContentStoreException("SQL_ERROR", new Object[] { query, doc }, ex);
      }
    }

    // Runs after either the insert or the update, so data, attributes and supertitles are written
    // under the same collection and doc id.
    try {
      storeDocumentData(conn, doc);
      storeDocumentAttributes(conn, doc);
      storeDocumentSupertitles(conn, doc);
    }
    catch (IOException ex) {
      throw new ContentStoreException("INCONSISTENCY_ERROR", null, ex);
    }
    catch (SQLException ex) {
      throw new ContentStoreException("SQL_ERROR", new Object[] { query, doc }, ex);
    }

    return true;
  }

  protected int getCollectionId(String collectionName, Document doc) throws ContentStoreException {
    CollectionInfo ci = doc.getCollection();

    if (ci == null) {
      ci = getCollection(collectionName);
    }

    return getCollectionId(ci);
  }

  /**
   * The collection attached to the document takes priority over the one passed in; an id of zero
   * or below is looked up again.
   */
  protected int getCollectionId(CollectionInfo inCi, Document doc) throws ContentStoreException {
    int rc = 0;

    CollectionInfo ci = doc.getCollection();

    if (ci == null) {
      ci = inCi;
    }

    rc = ci.getId();

    if (rc <= 0) {
      rc = getCollectionId(ci);
    }

    return rc;
  }

  /**
   * Only a negative id triggers a lookup by name, and the result is written back into the
   * collection so later calls skip the query.
   */
  protected int getCollectionId(CollectionInfo ci) throws ContentStoreException {
    int rc = ci.getId();

    if (rc < 0) {
      rc = retrieveCollectionId(ci.getName());
      ci.setId(rc);
    }

    // Still negative after the lookup means the stored id itself is negative.
    if (rc < 0) {
      throw new ContentStoreException("READ_ERROR", new Object[] { "collectionId" });
    }

    return rc;
  }

  protected int getCollectionId(CollectionConfig conf) throws ContentStoreException {
    CollectionInfo collection = conf.getCollection();

    if (collection == null) {
      collection = getCollection(conf.getCollectionName());
    }

    return getCollectionId(collection);
  }

  /**
   * A missing row or a null collection_id both raise CollectionDoesNotExistException; the
   * statement is closed on every path, which also closes its result set.
   */
  protected int retrieveCollectionId(String collectionName) throws ContentStoreException {
    PreparedStatement ps = null;
    ResultSet rs = null;
    int rc = 0;

    String qRetrieveCollectionId = "select collection_id from collection  [SQLSERVER_PLACE_HOLDER]  where collection_name = ?";

    try {
      ps = getPreparedStatement(qRetrieveCollectionId);
      ps.setString(1, collectionName);
      rs = ps.executeQuery();

      if (rs.next()) {
        rc = rs.getInt(1);
        if (rs.wasNull()) {
          throw new CollectionDoesNotExistException(collectionName);
        }
      }
      else {
        throw new CollectionDoesNotExistException(collectionName);
      }
    }
    catch (SQLException ex) {
      throw new ContentStoreException("SQL_ERROR", new Object[] { qRetrieveCollectionId, collectionName }, ex);
    }
    finally {
      if (ps != null) {
        try {
          ps.close();
        }
        catch (SQLException ex) {}
      }
    }

    return rc;
  }

  /**
   * Returns the number of data components written; errors inside are printed and swallowed, so
   * callers see a partial count rather than an exception.
   */
  protected int storeDocumentData(Connection conn, Document doc) throws SQLException, IOException,
      ContentStoreException {
    int updateCount = 0;
    int count = 0;
    // Reads the id straight from the attached collection, so the document must already carry a
    // collection with a resolved id.
    int collectionId = doc.getCollection().getId();

    String qInsertDocData = "insert into doc_data  [SQLSERVER_PLACE_HOLDER]  ( collection_id, doc_id, data_type_id, orig_data_size, gzip_data_size, gzip_data ) values (?, ?, ?, ?, ?, ? )";
    String qSelectDocDataCount = "select count(1) from doc_data where collection_id = ? and doc_id = ? and data_type_id = ?";
    String qUpdateDocData = "update doc_data  [SQLSERVER_PLACE_HOLDER]   set orig_data_size = ? , gzip_data_size = ? , gzip_data = ? where collection_id = ? and doc_id = ? and data_type_id = ?";
    String qDeleteDocDataByType = "delete from doc_data  [SQLSERVER_PLACE_HOLDER]  where collection_id = ? and doc_id = ? and data_type_id = ?";
    String qDeleteDocData = "delete from doc_data  [SQLSERVER_PLACE_HOLDER]  where collection_id = ? and doc_id = ? ";

    try {

      // Document has been deleted remove all document data
      if (doc.isDeleted()) {

        if (m_psDelete == null) {
          qDeleteDocData = getTokenReplacedStr(qDeleteDocData, " WITH (ROWLOCK) ");
          m_psDelete = getInsertUpdatePreparedStatement(qDeleteDocData);
        }

        m_psDelete.setInt(1, collectionId);
        m_psDelete.setInt(2, doc.getDocId());
        updateCount = m_psDelete.executeUpdate();

        if (updateCount <= 0) {
          Execution.context().log().event("DOC_DATA_DOES_NOT_EXIST", "" + collectionId, "" + doc.getDocId());
        }
      }
      else {

        // Only components in the modified content map are touched; temporary ones are skipped
        // entirely.
        Iterator it = doc.getModifiedContentMap().keySet().iterator();
        DataComponent dc;
        InputStream is;

        if (m_psSelectCount == null) {
          m_psSelectCount = getPreparedStatement(qSelectDocDataCount);
          // Collection id is bound to slot 1 only when this statement is first prepared; later
          // calls reuse that binding, so every document stored before clearCacheStatements runs
          // must belong to the same collection.
          m_psSelectCount.setInt(1, collectionId);
        }

        if (m_psUpdate == null) {
          qUpdateDocData = getTokenReplacedStr(qUpdateDocData, " WITH (ROWLOCK) ");
          m_psUpdate = getInsertUpdatePreparedStatement(qUpdateDocData);
        }

        if (m_psInsert == null) {
          qInsertDocData = getTokenReplacedStr(qInsertDocData, " WITH (ROWLOCk) ");
          m_psInsert = getInsertUpdatePreparedStatement(qInsertDocData);
          // Slot 1 is bound once here, but the insert branch below rebinds all six slots on every
          // use, so the insert does not depend on this binding.
          m_psInsert.setInt(1, collectionId);
        }

        if (m_psDeleteByType == null) {
          qDeleteDocDataByType = getTokenReplacedStr(qDeleteDocDataByType, " WITH (ROWLOCK) ");
          m_psDeleteByType = getInsertUpdatePreparedStatement(qDeleteDocDataByType);
          // Slot 1 stays bound to the collection of the first document seen; only doc id and data
          // type are rebound per component.
          m_psDeleteByType.setInt(1, collectionId);
        }

        while (it.hasNext()) {

          dc = (DataComponent) it.next();
          if (!dc.isTemporary()) {

            is = null;
            try {

              is = doc.getCompressedInputStream(dc); // get an opened
              // compressed input stream
              if (is != null) {
                // Count query decides between update and insert, giving upsert behaviour per
                // component and data type.
                m_psSelectCount.setInt(2, doc.getDocId());
                m_psSelectCount.setInt(3, dc.getId());
                ResultSet rs = m_psSelectCount.executeQuery();
                boolean recordExists = false;

                if (rs.next() == true) {
                  int recCount = rs.getInt(1);
                  if (recCount > 0) {
                    recordExists = true;
                  }
                }

                rs.close();

                if (recordExists) { // then do an update
                  // The uncompressed length and the compressed length are stored side by side; the
                  // blob itself is the compressed stream.
                  m_psUpdate.setInt(1, doc.getInputStreamLength(dc)); // Set
                  // original
                  // data
                  // size
                  m_psUpdate.setInt(2, doc.getCompressedInputStreamLength(dc)); // Set
                  // compressed
                  // data
                  // size
                  m_psUpdate.setBinaryStream(3, is, doc.getCompressedInputStreamLength(dc)); // Set
                  // actual
                  // compressed
                  // binary
                  // data
                  m_psUpdate.setInt(4, collectionId);
                  m_psUpdate.setInt(5, doc.getDocId());
                  m_psUpdate.setInt(6, dc.getId());

                  updateCount = m_psUpdate.executeUpdate();

                }
                else { // then do an insert

                  // Unreachable under normal flow since the statement is prepared above, but it
                  // keeps the insert usable if the cache was cleared mid-loop.
                  if (m_psInsert == null) {
                    qInsertDocData = getTokenReplacedStr(qInsertDocData, " WITH (ROWLOCK) ");
                    m_psInsert = getInsertUpdatePreparedStatement(qInsertDocData);
                  }

                  m_psInsert.setInt(1, collectionId);
                  m_psInsert.setInt(2, doc.getDocId());
                  m_psInsert.setInt(3, dc.getId());
                  m_psInsert.setInt(4, doc.getInputStreamLength(dc));
                  m_psInsert.setInt(5, doc.getCompressedInputStreamLength(dc));
                  m_psInsert.setBinaryStream(6, is, doc.getCompressedInputStreamLength(dc));

                  updateCount = m_psInsert.executeUpdate();
                  // The stream is closed as soon as the insert finishes; the finally block covers
                  // the update path and any exception.
                  is.close();
                  is = null;

                  // A failed insert rolls back the whole connection, undoing the document row
                  // written earlier in the same transaction.
                  if (updateCount != 1) {

                    clearCacheStatements();
                    conn.rollback();

                    throw new ContentStoreException("DOC_DATA_INSERT_FAILED", new Object[] { new Integer(collectionId),
                        new Integer(doc.getDocId()), dc.getName() });
                  }
                }

                count++; // if we get to here then everything went fine
              }
              else { // if reached here, then delete the data component
                // informatoin from doc data, if exists.
                m_psDeleteByType.setInt(2, doc.getDocId());
                m_psDeleteByType.setInt(3, dc.getId());
                updateCount = m_psDeleteByType.executeUpdate();

                // Logged when rows were actually deleted, not when none existed.
                if (updateCount != 0) {
                  Execution.context().log().event("DOC_DATA_DOES_NOT_EXIST",
                      new Object[] { new Integer(collectionId), new Integer(doc.getDocId()), dc.getName() });
                }
              }
            }
            finally {
              if (is != null) {
                try {
                  is.close();
                  is = null;
                }
                catch (Exception ex) {}
              }
            }
          }
        }

      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    return count;
  }

}
