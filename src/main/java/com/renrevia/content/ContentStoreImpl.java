package com.renrevia.content;

import com.renrevia.common.ContentStore;
import com.renrevia.config.ConfigException;
import com.renrevia.config.IncompleteConfigurationException;
import com.renrevia.util.sql.Datasource;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Content store backed by a JDBC datasource. Its document queries read doc_meta_info rows for one
 * collection id, and each query string carries the SQL Server placeholder marker.
 */
public class ContentStoreImpl
  implements ContentStore, IContentLogConstants, IContentConfigConstants
{
  /**
   * Marker embedded after the table names in the query strings below. Any code that locates it
   * must match this text exactly, including the leading and trailing spaces.
   */
  private static final String SQLSERVER_PLACE_HOLDER = " [SQLSERVER_PLACE_HOLDER] ";
  /**
   * Set once in the static block from the marker's length, so it stays in step if the marker text
   * changes.
   */
  private static int SQLSERVER_PLACE_HOLDER_LEN;
  protected Datasource ds = null;
  protected Connection conn = null;
  /**
   * Defaults to the largest long value. It is replaced only when the "largeFileThreshold" entry is
   * present.
   */
  protected long largeFileSize = Long.MAX_VALUE;
  /**
   * Defaults to 2. The constructor replaces it only with a positive configured value.
   */
  protected int resetCommitInterval = 2;
  
  protected HashMap sqlStatementMap = new HashMap();
  
  private PreparedStatement m_InsertDocument = null;
  private PreparedStatement m_UpdateDocument = null;
  
  private PreparedStatement m_psInsert = null;
  
  private PreparedStatement m_psUpdate = null;
  
  private PreparedStatement m_psSelectCount = null;
  
  private PreparedStatement m_psDelete = null;
  private PreparedStatement m_psDeleteByType = null;
  
  /**
   * Has no is_deleted filter and no ordering, so rows come back in whatever order the database
   * chooses.
   */
  protected static final String qGetCollectionDocumentsBase = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? ";
  protected static final String qGetCollectionDocuments = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 0 order by doc_id";
  protected static final String qGetDeletedDocuments = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 1 order by doc_id";
  protected static final String qGetDeletedDocumentsFromBeg = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 1 and doc_id >= ? order by doc_id";
  protected static final String qGetDeletedDocumentsByRange = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 1 and doc_id >= ? and doc_id <= ? order by doc_id";
  protected static final String qGetAcceptedDocuments = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 0 and indexing_allowed = 1 order by doc_id";
  protected static final String qGetAcceptedDocumentsFromBeg = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 0 and indexing_allowed = 1 and doc_id >= ? order by doc_id";
  protected static final String qGetAcceptedDocumentsByRange = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 0 and indexing_allowed = 1 and doc_id >= ? and doc_id <= ? order by doc_id";
  protected static final String qGetAcceptedDocumentsByStartPoint = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 0 and indexing_allowed = 1 and startpt_id = ? order by doc_id";
  /**
   * Keeps live rows plus deleted rows whose status is 404, so both are returned for the start
   * point.
   */
  protected static final String qGetOldDocumentsByStartPoint = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and startpt_id = ? and (is_deleted=0 or (is_deleted=1 and status_code=404) ) order by doc_id";
  protected static final String qGetDocumentByDocId = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and doc_id = ?";
  protected static final String qGetDocumentByFetchURL = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 0 and fetch_url = ?";
  protected static final String qGetDocumentByFetchURLAndLanguage = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 0 and fetch_url = ? and doc_language = ?";
  /**
   * A document counts as unprepped when it has no doc_data row with data_type_id 1. Rows with
   * direct_iqxml set are excluded even if they lack that row.
   */
  protected static final String qGetUnpreppedDocuments = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 0 and indexing_allowed = 1 and direct_iqxml = 0 and not exists (select     doc_data.collection_id  from     doc_data  [SQLSERVER_PLACE_HOLDER]  where     doc_data.collection_id = doc_meta_info.collection_id and     doc_data.doc_id = doc_meta_info.doc_id and     data_type_id  = 1) ";
  protected static final String qGetUnpreppedDocumentsByRange = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 0 and indexing_allowed = 1 and direct_iqxml = 0 and doc_id >= ? and doc_id <= ? and not exists (select     doc_data.collection_id  from     doc_data  [SQLSERVER_PLACE_HOLDER]  where     doc_data.collection_id = doc_meta_info.collection_id and     doc_data.doc_id = doc_meta_info.doc_id and     data_type_id  = 1) ";
  protected static final String qGetDocumentCountForCollection = "select count(*) as cnt from doc_meta_info  [SQLSERVER_PLACE_HOLDER]  where doc_meta_info.collection_id = ?";
  protected static final String qMostRecentModificationTime = "select max(last_modified_time) from doc_meta_info  [SQLSERVER_PLACE_HOLDER]  where doc_meta_info.collection_id = ?";
  /**
   * Only documents with a 2xx status that are indexable and not deleted are counted, joined on
   * both collection_id and doc_id.
   */
  protected static final String qProcessableCount = "SELECT     count(*) FROM     doc_meta_info,     doc_data  [SQLSERVER_PLACE_HOLDER]  WHERE     doc_meta_info.collection_id = doc_data.collection_id AND     doc_meta_info.doc_id = doc_data.doc_id AND     doc_meta_info.collection_id = ? AND     data_type_id = ? AND     indexing_allowed = 1 AND     status_code >= 200 AND     status_code < 300 AND     is_deleted = 0";
  protected static final String qAcceptedCount = "SELECT     count(*) FROM     doc_meta_info  [SQLSERVER_PLACE_HOLDER] WHERE     collection_id = ? AND     indexing_allowed = 1 AND     status_code >= 200 AND     status_code < 300 AND     is_deleted = 0";
  protected static final String qLastDocumentId = "select max(doc_id) from doc_meta_info  [SQLSERVER_PLACE_HOLDER]  where doc_meta_info.collection_id = ?";
  protected static final String qDeletedDocuments = "select count( * ) from doc_meta_info  [SQLSERVER_PLACE_HOLDER]  where doc_meta_info.collection_id = ? and is_deleted = 1";
  protected static final String qDocumentDataCount = "select count(*) from doc_meta_info, doc_data  [SQLSERVER_PLACE_HOLDER]  where doc_meta_info.collection_id = ? and doc_meta_info.is_deleted = 0 and doc_meta_info.doc_id = doc_data.doc_id and doc_meta_info.collection_id = doc_data.collection_id and  doc_data.data_type_id = ?";
  protected static final String qAllCollections = "select collection_name, collection_id from collection order by collection_id";
  protected static final String qAllCollectionInfos = "select collection_name, collection_id, status_id, status_comment, crawl_num, prep_num, index_num from collection order by collection_id";
  public static final String ALL_DOCUMENTS_RANKING_QUERY_PER_COLLECTION = "select meta.ranking,  meta.doc_id from collection collection, doc_meta_info meta  [SQLSERVER_PLACE_HOLDER] where collection.collection_name = ? and collection.collection_id = meta.collection_id order by meta.doc_id";
  
  static
  {
    new String("$Id: ContentStoreImpl.java 61908 2014-06-20 10:07:59Z dev.user@mail.example $");
    SQLSERVER_PLACE_HOLDER_LEN = " [SQLSERVER_PLACE_HOLDER] ".length();
  }
  
  /**
   * Reads configuration from the map. A null map or a missing "datasource" entry fails at once
   * with IncompleteConfigurationException.
   */
  public ContentStoreImpl(Map values)
    throws ConfigException
  {
    if (values == null) {
      throw new IncompleteConfigurationException("NULL_CONFIGURATION");
    }
    
    this.ds = ((Datasource)values.get("datasource"));
    
    if (this.ds == null) {
      throw new IncompleteConfigurationException("NULL_DATASOURCE");
    }
    
    // The value must be a Long if present. Any other type throws ClassCastException here. An
    // absent entry keeps the default.
    Long tmp = (Long)values.get("largeFileThreshold");
    if (tmp != null) {
      this.largeFileSize = tmp.longValue();
    }
    

    // The value must be an Integer if present. Zero or a negative value is ignored and the
    // interval stays at 2.
    Integer intTmp = (Integer)values.get("resetCommitInterval");
    
    if ((intTmp != null) && (intTmp.intValue() > 0)) {
      this.resetCommitInterval = intTmp.intValue();
    }
  }
  
  /**
   * Returns live documents in doc_id order. The query text is written out inline, so editing
   * qGetCollectionDocuments does not change this call.
   */
  @Override
  public Collection getContent(String collectionName)
    throws ContentStoreException
  {
    CollectionInfo ci = getCollection(collectionName);
    
    return getContent(ci, "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 0 order by doc_id", null);
  }
  
  /**
   * Resolves the collection from its config. When the result compares equal to
   * CollectionStatus.RESET, no query runs.
   */
  @Override
  public Collection getContent(CollectionConfig conf)
    throws ContentStoreException
  {
    Collection rc = null;
    CollectionInfo ci = getCollection(conf);
    
    if (ci.equals(CollectionStatus.RESET)) {
      // This shared list is immutable, so callers must not add to it.
      return Collections.EMPTY_LIST;
    }
    
    // The inline text is the same as qGetCollectionDocuments. Keep the two in step by hand.
    rc = getContent(ci, "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 0 order by doc_id", null);
    
    return rc;
  }
  
  @Override
  public Timestamp getMostRecentModificationTime(String collectionName)
    throws ContentStoreException
  {
    return getMostRecentModificationTime(getCollection(collectionName));
  }
  
  @Override
  public Timestamp getMostRecentModificationTime(CollectionConfig conf)
    throws ContentStoreException
  {
    return getMostRecentModificationTime(getCollection(conf));
  }
  
  /**
   * Returns the latest last_modified_time for the collection. Returns null when the collection has
   * no rows, because max over no rows yields SQL NULL.
   */
  public Timestamp getMostRecentModificationTime(CollectionInfo ci)
    throws ContentStoreException
  {
    PreparedStatement ps = null;
    Timestamp t = null;
    
    try
    {
      int collectionId = getCollectionId(ci);
      ps = getPreparedStatement("select max(last_modified_time) from doc_meta_info  [SQLSERVER_PLACE_HOLDER]  where doc_meta_info.collection_id = ?");
      ps.setInt(1, collectionId);
      ResultSet rs = ps.executeQuery();
      
      // An aggregate with no GROUP BY always yields exactly one row, so the result of next() is
      // not checked.
      rs.next();
      t = rs.getTimestamp(1);
    }
    catch (SQLException e)
    {
      // Every SQL failure is wrapped in ContentStoreException, so callers see only that exception
      // type.
      throw new ContentStoreException(e);
    }
    finally
    {
      // Closing the statement also closes its ResultSet under JDBC, so rs needs no separate close.
      if (ps != null) {
        try
        {
          ps.close();
        }
        catch (SQLException ex) {}
      }
    }
    return t;
  }
  
  @Override
  public Collection getAllDocuments(String collectionName)
    throws ContentStoreException
  {
    CollectionInfo ci = getCollection(collectionName);
    return getAllDocuments(ci);
  }
  
  /**
   * Includes deleted documents and applies no ordering. The inline text matches
   * qGetCollectionDocumentsBase.
   */
  public Collection getAllDocuments(CollectionInfo ci) throws ContentStoreException
  {
    return getContent(ci, "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? ", null);
  }
  
  @Override
  public Collection getAllDocuments(CollectionConfig conf)
    throws ContentStoreException
  {
    CollectionInfo ci = getCollection(conf);
    return getContent(ci, "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? ", null);
  }
  
  @Override
  public Collection getAcceptedUnpreppedDocuments(String collectionName)
    throws ContentStoreException
  {
    CollectionInfo ci = getCollection(collectionName);
    return getAcceptedUnpreppedDocuments(ci);
  }
  
  @Override
  public Collection getAcceptedUnpreppedDocuments(CollectionConfig conf) throws ContentStoreException
  {
    CollectionInfo ci = getCollection(conf);
    return getAcceptedUnpreppedDocuments(ci);
  }
  
  /**
   * Inline copy of qGetUnpreppedDocuments, with no doc_id bounds.
   */
  @Override
  public Collection getAcceptedUnpreppedDocuments(CollectionInfo ci)
    throws ContentStoreException
  {
    return getContent(ci, "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 0 and indexing_allowed = 1 and direct_iqxml = 0 and not exists (select     doc_data.collection_id  from     doc_data  [SQLSERVER_PLACE_HOLDER]  where     doc_data.collection_id = doc_meta_info.collection_id and     doc_data.doc_id = doc_meta_info.doc_id and     data_type_id  = 1) ", null);
  }
  
  @Override
  public Collection getAcceptedUnpreppedDocuments(String collectionName, int begid, int endid)
    throws ContentStoreException
  {
    // A negative bound or a reversed range means "no range", and the whole collection is searched
    // instead. For example, begid 5 with endid 3 returns every unprepped document. begid equal to
    // endid is valid and selects at most one doc_id.
    boolean isValidRange = (begid >= 0) && (endid >= 0) && (endid >= begid);
    if (!isValidRange) {
      return getAcceptedUnpreppedDocuments(collectionName);
    }
    CollectionInfo ci = getCollection(collectionName);
    return getAcceptedUnpreppedDocuments(ci, begid, endid);
  }
  
  @Override
  public Collection getAcceptedUnpreppedDocuments(CollectionConfig conf, int begid, int endid)
    throws ContentStoreException
  {
    // Same fallback as the name-based overload. An invalid range quietly widens to the whole
    // collection rather than failing.
    boolean isValidRange = (begid >= 0) && (endid >= 0) && (endid >= begid);
    if (!isValidRange) {
      return getAcceptedUnpreppedDocuments(conf);
    }
    CollectionInfo ci = getCollection(conf);
    return getAcceptedUnpreppedDocuments(ci, begid, endid);
  }
}
