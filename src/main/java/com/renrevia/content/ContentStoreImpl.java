/*
 * Implements the content store over JDBC tables holding collections, document metadata, compressed
 * document data, attributes, supertitles, start points, statistics, crawler state and the site
 * graph. Overloads that take a collection name or config resolve a CollectionInfo through
 * getCollection and delegate to the CollectionInfo form, which binds the numeric collection id
 * into its queries. Every query template carries a marker that the statement helpers replace with
 * a SQL Server lock hint or a space, caching the rewritten text in sqlStatementMap. Apart from
 * analyticsUpdate, statements run on one lazily opened connection with autocommit off.
 * updateDocument writes metadata through statement fields kept across calls and then stores data,
 * attributes and supertitles, leaving the commit to the caller; commit, rollback and rundown close
 * those cached statements before acting on the transaction. Collection creation and reset run
 * inside a revision in the CONTENT_UPDATE execution mode.
 */
package com.renrevia.content;

import com.renrevia.common.ContentStore;
import com.renrevia.config.ConfigException;
import com.renrevia.config.IncompleteConfigurationException;
import com.renrevia.config.Key;
import com.renrevia.content.statistics.DocumentPatternValidationCondition;
import com.renrevia.content.statistics.NumericValidationCondition;
import com.renrevia.content.statistics.ValidationCondition;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.Log;
import com.renrevia.prep.PreprocessorHelper;
import com.renrevia.revision.RevisionException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.IntArrayList;
import com.renrevia.util.sql.DBException;
import com.renrevia.util.sql.Datasource;
import gnu.trove.TIntObjectHashMap;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Content store backed by a JDBC datasource. Its document queries read doc_meta_info rows for one
 * collection id, and each query string carries the SQL Server placeholder marker.
 *
 * Caches prepared statements on a single connection between calls; the cached statements carry
 * collection-specific bindings, so clearCacheStatements is the only way to drop them and force
 * re-preparation.
 *
 * Database backed content store: creation, lookup, reset, baseline and
 * update of collections through the shared connection.
 *
 *
 * <p>
 * ContentStoreImpl represents an API to the repository contained in the
 * database.
 * </p>
 * <p>
 * Currently all of the operations are encoded in SQL.
 * </p>
 *
 *
 */
public class ContentStoreImpl
  implements ContentStore, IContentLogConstants, IContentConfigConstants
{
  /**
   * The marker carries a space on each side, so whatever is spliced into its place must supply its
   * own separating spaces; replaceSQLHolder searches for exactly this text.
   */
  private static final String SQLSERVER_PLACE_HOLDER = " [SQLSERVER_PLACE_HOLDER] ";
  /**
   * Filled by the static block with the marker's length and used by replaceSQLHolder to skip past
   * the marker when it splices in a lock hint or a space.
   */
  private static int SQLSERVER_PLACE_HOLDER_LEN;
  /**
   * Required by the constructor. Besides handing out the connection, it tells the statement
   * helpers whether to insert SQL Server lock hints and tells _createCollection whether generated
   * keys can supply a new collection id.
   */
  protected Datasource ds = null;
  /**
   * Opened lazily by getConnection with autocommit off and then shared by every statement in this
   * class; rundown is the only method here that closes it and sets it back to null.
   */
  protected Connection conn = null;
  /**
   * Byte threshold on a component's original size above which the profiled getDocumentData builds
   * a FileBackedDocData instead of an in-memory DocData. With the default Long.MAX_VALUE no int
   * size can exceed it, so file backing needs the largeFileThreshold setting.
   */
  protected long largeFileSize = Long.MAX_VALUE;
  protected int resetCommitInterval = 2;
  
  /**
   * Maps a query template, exactly as passed in, to the text after marker replacement. The three
   * lookup helpers read and fill this same map, so the text stored first for a template is what
   * every later lookup of that template receives, whichever helper asks.
   */
  protected HashMap sqlStatementMap = new HashMap();
  
  /**
   * Prepared on first use by updateDocument and reused for every later insert or update until
   * clearCacheStatements closes and nulls them, which commit, rollback and rundown all do.
   */
  private PreparedStatement m_InsertDocument = null;
  private PreparedStatement m_UpdateDocument = null;
  
  /**
   * Cached by storeDocumentData for writing a new doc_data row; it lives across calls until
   * clearCacheStatements clears it.
   */
  private PreparedStatement m_psInsert = null;
  
  /**
   * Cached by storeDocumentData to overwrite an existing doc_data row's sizes and compressed
   * bytes.
   */
  private PreparedStatement m_psUpdate = null;
  
  /**
   * Cached by storeDocumentData to count doc_data rows for one collection, document and data type;
   * the count decides between update and insert.
   */
  private PreparedStatement m_psSelectCount = null;
  
  /**
   * Cached by storeDocumentData: this one removes all data rows of a deleted document, the next
   * one removes a single component whose stream is null.
   */
  private PreparedStatement m_psDelete = null;
  private PreparedStatement m_psDeleteByType = null;
  
  /**
   * Every document query lists the same 28 columns in the same order, beginning with
   * collection_id, uuid and doc_id. buildDocument reads them by position, so adding, removing or
   * reordering a column in one query means changing buildDocument and every other query that feeds
   * it.
   */
  protected static final String qGetCollectionDocumentsBase = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? ";
  protected static final String qGetCollectionDocuments = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 0 order by doc_id";
  protected static final String qGetDeletedDocuments = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 1 order by doc_id";
  /**
   * The second placeholder is an inclusive lower doc id bound; with 100 bound there, rows start at
   * doc_id 100.
   */
  protected static final String qGetDeletedDocumentsFromBeg = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 1 and doc_id >= ? order by doc_id";
  protected static final String qGetDeletedDocumentsByRange = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 1 and doc_id >= ? and doc_id <= ? order by doc_id";
  protected static final String qGetAcceptedDocuments = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 0 and indexing_allowed = 1 order by doc_id";
  protected static final String qGetAcceptedDocumentsFromBeg = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 0 and indexing_allowed = 1 and doc_id >= ? order by doc_id";
  protected static final String qGetAcceptedDocumentsByRange = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 0 and indexing_allowed = 1 and doc_id >= ? and doc_id <= ? order by doc_id";
  protected static final String qGetAcceptedDocumentsByStartPoint = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 0 and indexing_allowed = 1 and startpt_id = ? order by doc_id";
  /**
   * Besides live rows of one start point, this also returns rows marked deleted whose last status
   * was 404.
   */
  protected static final String qGetOldDocumentsByStartPoint = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and startpt_id = ? and (is_deleted=0 or (is_deleted=1 and status_code=404) ) order by doc_id";
  protected static final String qGetDocumentByDocId = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and doc_id = ?";
  protected static final String qGetDocumentByFetchURL = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 0 and fetch_url = ?";
  protected static final String qGetDocumentByFetchURLAndLanguage = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 0 and fetch_url = ? and doc_language = ?";
  /**
   * Selects live, indexable, non-direct_iqxml documents that have no doc_data row of data type id
   * 1; the correlated subquery matches on both collection id and doc id.
   */
  protected static final String qGetUnpreppedDocuments = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 0 and indexing_allowed = 1 and direct_iqxml = 0 and not exists (select     doc_data.collection_id  from     doc_data  [SQLSERVER_PLACE_HOLDER]  where     doc_data.collection_id = doc_meta_info.collection_id and     doc_data.doc_id = doc_meta_info.doc_id and     data_type_id  = 1) ";
  protected static final String qGetUnpreppedDocumentsByRange = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 0 and indexing_allowed = 1 and direct_iqxml = 0 and doc_id >= ? and doc_id <= ? and not exists (select     doc_data.collection_id  from     doc_data  [SQLSERVER_PLACE_HOLDER]  where     doc_data.collection_id = doc_meta_info.collection_id and     doc_data.doc_id = doc_meta_info.doc_id and     data_type_id  = 1) ";
  protected static final String qGetDocumentCountForCollection = "select count(*) as cnt from doc_meta_info  [SQLSERVER_PLACE_HOLDER]  where doc_meta_info.collection_id = ?";
  protected static final String qMostRecentModificationTime = "select max(last_modified_time) from doc_meta_info  [SQLSERVER_PLACE_HOLDER]  where doc_meta_info.collection_id = ?";
  /**
   * Joins metadata to doc_data so only live, indexable documents with a 2xx status that also have
   * a data row of the bound type are counted.
   */
  protected static final String qProcessableCount = "SELECT     count(*) FROM     doc_meta_info,     doc_data  [SQLSERVER_PLACE_HOLDER]  WHERE     doc_meta_info.collection_id = doc_data.collection_id AND     doc_meta_info.doc_id = doc_data.doc_id AND     doc_meta_info.collection_id = ? AND     data_type_id = ? AND     indexing_allowed = 1 AND     status_code >= 200 AND     status_code < 300 AND     is_deleted = 0";
  protected static final String qAcceptedCount = "SELECT     count(*) FROM     doc_meta_info  [SQLSERVER_PLACE_HOLDER] WHERE     collection_id = ? AND     indexing_allowed = 1 AND     status_code >= 200 AND     status_code < 300 AND     is_deleted = 0";
  protected static final String qLastDocumentId = "select max(doc_id) from doc_meta_info  [SQLSERVER_PLACE_HOLDER]  where doc_meta_info.collection_id = ?";
  protected static final String qDeletedDocuments = "select count( * ) from doc_meta_info  [SQLSERVER_PLACE_HOLDER]  where doc_meta_info.collection_id = ? and is_deleted = 1";
  protected static final String qDocumentDataCount = "select count(*) from doc_meta_info, doc_data  [SQLSERVER_PLACE_HOLDER]  where doc_meta_info.collection_id = ? and doc_meta_info.is_deleted = 0 and doc_meta_info.doc_id = doc_data.doc_id and doc_meta_info.collection_id = doc_data.collection_id and  doc_data.data_type_id = ?";
  protected static final String qAllCollections = "select collection_name, collection_id from collection order by collection_id";
  protected static final String qAllCollectionInfos = "select collection_name, collection_id, status_id, status_comment, crawl_num, prep_num, index_num from collection order by collection_id";
  /**
   * Binds a collection name rather than an id and joins the collection table to reach the metadata
   * rows.
   */
  public static final String ALL_DOCUMENTS_RANKING_QUERY_PER_COLLECTION = "select meta.ranking,  meta.doc_id from collection collection, doc_meta_info meta  [SQLSERVER_PLACE_HOLDER] where collection.collection_name = ? and collection.collection_id = meta.collection_id order by meta.doc_id";
  
  static
  {
    new String("$Id: ContentStoreImpl.java 61908 2014-06-20 10:07:59Z dev.user@mail.example $");
    // Computed from a literal equal to the marker constant, so the two must stay identical for
    // replaceSQLHolder to cut at the right place.
    SQLSERVER_PLACE_HOLDER_LEN = " [SQLSERVER_PLACE_HOLDER] ".length();
  }
  
  /**
   * Reads its settings from the map under the keys datasource, largeFileThreshold and
   * resetCommitInterval; only the datasource is required.
   */
  public ContentStoreImpl(Map values)
    throws ConfigException
  {
    // A null map and a map without a datasource both fail with IncompleteConfigurationException
    // before any field depends on them.
    if (values == null) {
      throw new IncompleteConfigurationException("NULL_CONFIGURATION");
    }
    
    this.ds = ((Datasource)values.get("datasource"));
    
    if (this.ds == null) {
      throw new IncompleteConfigurationException("NULL_DATASOURCE");
    }
    
    // The value is cast to Long, so a threshold stored as another numeric type raises
    // ClassCastException instead of being converted.
    Long tmp = (Long)values.get("largeFileThreshold");
    if (tmp != null) {
      this.largeFileSize = tmp.longValue();
    }
    

    Integer intTmp = (Integer)values.get("resetCommitInterval");
    
    // Zero, negative or missing values keep the default of 2.
    if ((intTmp != null) && (intTmp.intValue() > 0)) {
      this.resetCommitInterval = intTmp.intValue();
    }
  }
  
  /**
   * Resolves the collection by name through getCollection, which throws when no row exists, and
   * returns its non-deleted documents ordered by doc id.
   */
  @Override
  public Collection getContent(String collectionName)
    throws ContentStoreException
  {
    CollectionInfo ci = getCollection(collectionName);
    
    // Passing null selects the StartPoint overload of getContent, since null cannot bind to an
    // int, so only the collection id is bound.
    return getContent(ci, "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 0 order by doc_id", null);
  }
  
  /**
   * Same query as the name form, but the collection comes from the configuration, where
   * getCollection caches it after the first lookup.
   */
  @Override
  public Collection getContent(CollectionConfig conf)
    throws ContentStoreException
  {
    Collection rc = null;
    CollectionInfo ci = getCollection(conf);
    
    if (ci.equals(CollectionStatus.RESET)) {
      return Collections.EMPTY_LIST;
    }
    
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
   * Returns the latest last_modified_time over every row of the collection, deleted ones included.
   * MAX over no rows yields SQL NULL, which getTimestamp returns as null.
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
      
      // An aggregate without GROUP BY produces exactly one row, so the result of next is not
      // checked.
      rs.next();
      t = rs.getTimestamp(1);
    }
    catch (SQLException e)
    {
      throw new ContentStoreException(e);
    }
    finally
    {
      // Closing a statement also closes its result set under JDBC, which is why result sets in
      // this class are rarely closed separately.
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
   * Unlike getContent's other queries, this one has no is_deleted filter and no ORDER BY; the
   * returned set still iterates in doc id order because getContent collects rows into a set sorted
   * by doc id.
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
   * Returns documents that are live, allowed for indexing, not direct_iqxml, and lack a doc_data
   * row with data type id 1.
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
    // A range is used only when both bounds are non-negative and endid is at least begid; for
    // begid 10 and endid 5 the call falls back to the whole collection.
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
    boolean isValidRange = (begid >= 0) && (endid >= 0) && (endid >= begid);
    if (!isValidRange) {
      return getAcceptedUnpreppedDocuments(conf);
    }
    CollectionInfo ci = getCollection(conf);
    return getAcceptedUnpreppedDocuments(ci, begid, endid);
  }

    @Override
    public Collection getAcceptedUnpreppedDocuments(CollectionInfo ci, int begid, int endid) throws ContentStoreException {
        // Checked again here because this overload is public too; getContent repeats the same test
        // before binding the bounds.
        boolean isValidRange = (begid >= 0 && endid >= 0 && endid >= begid);
        if (! isValidRange) {
            return getAcceptedUnpreppedDocuments(ci);
        }
        return getContent(ci,
                "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 0 and indexing_allowed = 1 and direct_iqxml = 0 and doc_id >= ? and doc_id <= ? and not exists (select     doc_data.collection_id  from     doc_data  [SQLSERVER_PLACE_HOLDER]  where     doc_data.collection_id = doc_meta_info.collection_id and     doc_data.doc_id = doc_meta_info.doc_id and     data_type_id  = 1) ",
                          begid, endid);
    }

    @Override
    public Collection getDeletedDocuments(String collectionName) throws ContentStoreException {
        CollectionInfo ci = getCollection(collectionName);
        // The cast selects the StartPoint overload of getContent, which binds only the collection
        // id.
        return getContent(ci,
                "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 1 order by doc_id",
                (StartPoint) null);
    }

    @Override
    public Collection getDeletedDocuments(String collectionName, int begid) throws ContentStoreException {
        // Only a negative begid is rejected; begid 0 returns every deleted document, the same rows
        // as the one-argument form.
        boolean isValidRange = (begid >= 0);
        if (! isValidRange) {
            return getDeletedDocuments(collectionName);
        }
        CollectionInfo ci = getCollection(collectionName);
        return getContent(ci,
                "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 1 and doc_id >= ? order by doc_id",
                begid);
    }
        
    @Override
    public Collection getDeletedDocuments(String collectionName, int begid, int endid) throws ContentStoreException {
        boolean isValidRange = (begid >= 0 && endid >= 0 && endid >= begid);
        if (! isValidRange) {
            return getDeletedDocuments(collectionName);
        }    
        CollectionInfo ci = getCollection(collectionName);
        return getContent(ci,
                "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 1 and doc_id >= ? and doc_id <= ? order by doc_id",
                begid, endid);
    }

    @Override
    public Collection getDeletedDocuments(CollectionConfig conf) throws ContentStoreException {
        CollectionInfo ci = getCollection(conf);
        return getContent(ci,
                "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 1 order by doc_id",
                (StartPoint) null);
    }

    @Override
    public Collection getDeletedDocuments(CollectionConfig conf, int begid, int endid) throws ContentStoreException {
        boolean isValidRange = (begid >= 0 && endid >= 0 && endid >= begid);
        if (! isValidRange) {
            return getDeletedDocuments(conf);
        }    
        CollectionInfo ci = getCollection(conf);
        return getContent(ci,
                "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 1 and doc_id >= ? and doc_id <= ? order by doc_id",
                begid, endid);
    }

    @Override
    public Collection getAcceptedDocuments(String collectionName) throws ContentStoreException {
        CollectionInfo ci = getCollection(collectionName);
        // Accepted means not deleted and allowed for indexing; unlike getAcceptedCount, the status
        // code is not checked here.
        return getContent(ci,
                "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 0 and indexing_allowed = 1 order by doc_id",
                (StartPoint) null);
    }

    @Override
    public Collection getAcceptedDocuments(CollectionConfig conf) throws ContentStoreException {
        CollectionInfo ci = getCollection(conf);
        return getContent(ci,
                "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 0 and indexing_allowed = 1 order by doc_id",
                (StartPoint) null);
    }

    @Override
    public Collection getAcceptedDocuments(String collectionName, int begid) throws ContentStoreException {
        boolean isValidRange = (begid >= 0);
        if (! isValidRange) {
            return getAcceptedDocuments(collectionName);
        }
        CollectionInfo ci = getCollection(collectionName);
        return getContent(ci,
                "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 0 and indexing_allowed = 1 and doc_id >= ? order by doc_id",
                begid);
    }

    @Override
    public Collection getAcceptedDocuments(String collectionName, int begid, int endid) throws ContentStoreException {
        boolean isValidRange = (begid >= 0 && endid >= 0 && endid >= begid);
        if (! isValidRange) {
            return getAcceptedDocuments(collectionName);
        }    
        CollectionInfo ci = getCollection(collectionName);
        return getContent(ci,
                "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 0 and indexing_allowed = 1 and doc_id >= ? and doc_id <= ? order by doc_id",
                begid, endid);
    }

    /**
     * The start point's id goes into the second placeholder. A null start point leaves that
     * placeholder unbound, so executing the query fails and surfaces as SQL_ERROR.
     */
    @Override
    public Collection getAcceptedDocuments(String collectionName, StartPoint startPoint) throws ContentStoreException {
        CollectionInfo ci = getCollection(collectionName);
        return getContent(ci,
                "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 0 and indexing_allowed = 1 and startpt_id = ? order by doc_id",
                startPoint);
    }

    @Override
    public Collection getAcceptedDocuments(CrawlerConfig conf, StartPoint startPoint) throws ContentStoreException {
        CollectionInfo ci = getCollection(conf);
        return getContent(ci,
                "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 0 and indexing_allowed = 1 and startpt_id = ? order by doc_id",
                startPoint);
    }

    /**
     * Returns the start point's live documents plus its deleted ones whose status was 404, ordered
     * by doc id.
     */
    @Override
    public Collection getOldDocuments(String collectionName, StartPoint startPoint) throws ContentStoreException {
        CollectionInfo ci = getCollection(collectionName);
        return getContent(ci,
                "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and startpt_id = ? and (is_deleted=0 or (is_deleted=1 and status_code=404) ) order by doc_id",
                startPoint);
    }

    @Override
    public Collection getOldDocuments(CrawlerConfig conf, StartPoint startPoint) throws ContentStoreException {
        CollectionInfo ci = getCollection(conf);
        return getContent(ci,
                "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and startpt_id = ? and (is_deleted=0 or (is_deleted=1 and status_code=404) ) order by doc_id",
                startPoint);
    }

    /**
     * Shared by the plain and start point queries: binds the collection id to slot 1, and the
     * start point id to slot 2 when one is given, then builds a Document for each row.
     */
    protected Collection getContent(CollectionInfo ci,
                                    String query,
                                    StartPoint startPoint) throws ContentStoreException {
        // Rows go into a DeferedTreeSet ordered by Document.compareByDocId with a
        // DocumentContentAction for this collection, whose fire method releases the previous
        // document's content and loads the next one's data. Two rows with the same doc id leave a
        // single entry.
        TreeSet rc = new DeferedTreeSet(Document.compareByDocId,
                                        new DocumentContentAction(ci));
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // getCollectionId resolves the id by name and stores it on ci when it is still
            // negative, so later calls skip that lookup.
            int collectionId = getCollectionId(ci);
            ps = getPreparedStatement(query);

            ps.setInt(1, collectionId);
            if (startPoint != null) {
                ps.setInt(2, startPoint.getStartPointID());
            }

            rs = ps.executeQuery();
            while (rs.next()) {
                Document doc = buildDocument(ci, rs);
                rc.add(doc);
            }
        } catch (SQLException ex) {
            // The query template and the collection go into the exception's parameters so the
            // failing statement can be identified.
            throw new ContentStoreException("SQL_ERROR", new Object[]{query, ci}, ex);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException ex) {
                }
            }
        }
        return rc;
    }

    /**
     * Variant for queries whose second placeholder is a lower doc id bound.
     */
    protected Collection getContent(CollectionInfo ci,
                                    String query, 
                                    int begid) throws ContentStoreException {
        boolean isValidRange = (begid >= 0);
        if (! isValidRange) {
            // Falling back to the StartPoint form with null binds only slot 1; the public callers
            // test begid themselves and pass a one-placeholder query in that case.
            return getContent(ci, query, (StartPoint)null);
        }    
        TreeSet rc = new DeferedTreeSet(Document.compareByDocId,
                                        new DocumentContentAction(ci));
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            int collectionId = getCollectionId(ci);
            ps = getPreparedStatement(query);

            ps.setInt(1, collectionId);
            ps.setInt(2, begid);

            rs = ps.executeQuery();
            while (rs.next()) {
                Document doc = buildDocument(ci, rs);
                rc.add(doc);
            }
        } catch (SQLException ex) {
            throw new ContentStoreException("SQL_ERROR", new Object[]{query, ci}, ex);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException ex) {
                }
            }
        }
        return rc;
    }
    
    /**
     * Variant for queries whose second and third placeholders are doc id bounds.
     */
    protected Collection getContent(CollectionInfo ci,
                                    String query, 
                                    int begid, int endid) throws ContentStoreException {
        boolean isValidRange = (begid >= 0 && endid >= 0 && endid >= begid);
        if (! isValidRange) {
            return getContent(ci, query, (StartPoint)null);
        }    
        TreeSet rc = new DeferedTreeSet(Document.compareByDocId,
                                        new DocumentContentAction(ci));
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            int collectionId = getCollectionId(ci);
            ps = getPreparedStatement(query);

            ps.setInt(1, collectionId);
            ps.setInt(2, begid);
            // The queries used with this form compare with >= and <=, so begid 5 and endid 7
            // return doc ids 5, 6 and 7 when present.
            ps.setInt(3, endid);

            rs = ps.executeQuery();
            while (rs.next()) {
                Document doc = buildDocument(ci, rs);
                rc.add(doc);
            }
        } catch (SQLException ex) {
            throw new ContentStoreException("SQL_ERROR", new Object[]{query, ci}, ex);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException ex) {
                }
            }
        }
        return rc;
    }
    
    /**
     * Builds a fresh Document, since no configuration cache is involved.
     */
    protected Document buildDocument(CollectionInfo ci,
            ResultSet rs) throws SQLException, ContentStoreException {
        return buildDocument(null, ci, rs);
    }

    /**
     * Reads one row of the 28-column list by position and copies every field onto a Document. With
     * a config, the Document cached there for the same doc id is updated in place, so holders of
     * that object see the new values.
     */
    protected Document buildDocument(CollectionConfig conf, CollectionInfo ci,
            ResultSet rs) throws SQLException, ContentStoreException {
        // index starts at 0 and is advanced before every read; after the two increments below,
        // uuid comes from column 2 and doc_id from column 3.
        int index = 0;
        // the first column (collection_id) is not read
        ++index;
        ++index;
        String uuid = rs.getString(index);
        ++index;
        int doc_id = rs.getInt(index);

        Document doc = null;
        // A Document cached on the config for this doc id is reused instead of creating a new
        // object.
        if (conf != null) {
            doc = conf.getDocumentFromCache(doc_id);
        }

        if (doc == null) {
            doc = new Document(ci, uuid, doc_id, this);
        }

        ++index;
        String doc_language = rs.getString(index);
        ++index;
        String doc_encoding = rs.getString(index);
        ++index;
        DocumentType doc_type = DocumentType.decode(rs.getInt(index));
        ++index;
        ContentSourceType cs_type = ContentSourceType.decode(rs.getInt(index));
        ++index;
        String display_url = rs.getString(index);
        ++index;
        String fetch_url = rs.getString(index);
        ++index;
        // A NULL startpt_id, which resetByStartPoints writes, reads back as 0 because
        // ResultSet.getInt returns 0 for SQL NULL.
        int startpt_id = rs.getInt(index);
        ++index;
        int parent_id = rs.getInt(index);
        ++index;
        long checksum = rs.getLong(index);
        ++index;
        int status_code = rs.getInt(index);
        ++index;
        int doc_size_k = rs.getInt(index);
        ++index;
        // Flags are stored as small integers and only the value 1 reads as true. The pre-increment
        // inside the following read moves index from column 15 (indexing_allowed) to 16
        // (is_deleted).
        boolean indexing_allowed = rs.getByte(index) == 1;
        boolean is_deleted = rs.getByte(++index) == 1;
        ++index;
        String etag = rs.getString(index);
        ++index;
        Timestamp creation_time = rs.getTimestamp(index);
        ++index;
        Timestamp last_modified_time = rs.getTimestamp(index);
        ++index;
        Timestamp valid_start_time = rs.getTimestamp(index);
        ++index;
        Timestamp valid_end_time = rs.getTimestamp(index);
        ++index;
        double recency = rs.getDouble(index);
        ++index;
        double ranking = rs.getDouble(index);
        ++index;
        int docLevel = rs.getInt(index);
        // The pre-increment moves from column 24 (doc_level) to 25 (direct_iqxml); the last three
        // reads then take columns 26 to 28.
        boolean direct_iqxml = rs.getByte(++index) == 1;
        ++index;
        String crawlRuleInfo = rs.getString(index);
        ++index;
        String crawlEventId = rs.getString(index);
        ++index;
        String prepEventId = rs.getString(index);
      
        doc.setLanguage(doc_language);
        doc.setEncoding(doc_encoding);
        doc.setDocType(doc_type);
        doc.setCSType(cs_type);
        doc.setDisplayURL(display_url);
        doc.setFetchURL(fetch_url);
        doc.setStartPointID(startpt_id);
        doc.setParentDocId(parent_id);
        doc.setChecksum(checksum);
        doc.setStatusCode(status_code);
        doc.setDocSizeK(doc_size_k);
        doc.setIndexingAllowed(indexing_allowed);
        doc.setIsDeleted(is_deleted);
        doc.setETag(etag);
        doc.setCreationTime(creation_time);
        doc.setLastModificationTime(last_modified_time);
        doc.setValidStartTime(valid_start_time);
        doc.setValidEndTime(valid_end_time);
        doc.setRecency(recency);
        doc.setRanking(ranking);
        doc.setDocLevel(docLevel);
        doc.setDirectIQXML(direct_iqxml);
        doc.setCrawlRuleInfo(crawlRuleInfo);
        doc.setCrawlEventId(crawlEventId);
        doc.setPrepEventId(prepEventId);

        // The cache receives the object after every setter has run, so it holds the fully
        // populated document.
        if (conf != null) {
            conf.addDocumentToCache(doc);
        }

        return doc;
    }

    /**
     * Loads every doc_supertitle row for the document into it. The collection id comes from the
     * document's own collection, which getCollectionId(CollectionInfo, Document) prefers over the
     * argument.
     */
    @Override
    public void setSupertitles(Document doc) throws SQLException, ContentStoreException {
        String qGetSupertitles = "select supertitle from doc_supertitle  [SQLSERVER_PLACE_HOLDER]  where collection_id = ? and doc_id = ?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = getPreparedStatement(qGetSupertitles);
            ps.setInt(1, getCollectionId(doc.getCollection(), doc));
            ps.setInt(2, doc.getDocId());
            rs = ps.executeQuery();

            // Called before the loop, so it runs even when the document has no supertitle rows.
            doc.setSupertitleIntializing();
            while (rs.next()) {
                String supertitle = rs.getString(1);
                doc.readSupertitle(supertitle);
            }
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException ex) {
                }
            }
        }
    }

    /**
     * Same pattern as setSupertitles for doc_attribute rows, passing each attribute name together
     * with its stored permanent flag.
     */
    @Override
    public void setAttributes(Document doc) throws SQLException, ContentStoreException {
        String qGetAttributes = "select attribute, permanent from doc_attribute  [SQLSERVER_PLACE_HOLDER]  where collection_id = ? and doc_id = ?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = getPreparedStatement(qGetAttributes);
            ps.setInt(1, getCollectionId(doc.getCollection(), doc));
            ps.setInt(2, doc.getDocId());
            rs = ps.executeQuery();

            doc.setAttributeIntializing();
            while (rs.next()) {
                String attribute = rs.getString(1);
                boolean permanent = rs.getBoolean(2);
                doc.readAttribute(attribute, permanent);
            }
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException ex) {
                }
            }
        }
    }

    /**
     * Resolves the collection from the config, which caches it there, and then looks the document
     * up by its id.
     */
    public Document getDocument(CollectionConfig conf, int doc_id) throws ContentStoreException {
        CollectionInfo ci = getCollection(conf);
        return getDocument(ci, doc_id);
    }

    @Override
    public Document getDocument(String collectionName, int doc_id) throws ContentStoreException {
        CollectionInfo ci = getCollection(collectionName);
        return getDocument(ci, doc_id);
    }

  /**
   * Value object used by analyticsUpdate to merge documents gathered from the collections with
   * rows already in REP_DOCUMENT; entries with the same collection name, number and location count
   * as one in the HashSet.
   */
  private class AnalyticsDocInfo
  {
    public int    documentNumber;
    public String documentLocation;
    public String collectionName;

    @Override
    public int hashCode()
    {
      // Both string fields must be set before the object enters a hash set, because hashCode and
      // equals dereference them.
      return collectionName.hashCode() + documentLocation.hashCode() + documentNumber;
    }

    @Override
    public boolean equals(Object o)
    {
      AnalyticsDocInfo left = this;
      AnalyticsDocInfo right = (AnalyticsDocInfo)o;

      return (left.collectionName.equals(right.collectionName)) && (left.documentNumber == right.documentNumber) && (left.documentLocation.equals(right.documentLocation));
    }
  }

  /**
   * Get document object from the content store by using the collection info and doc_id
   * of the document
   * @param ci CollectionInfo
   * @param doc_id doc_id of the document
   * @return Document object representing the document
   * @exception com.renrevia.content.ContentStoreException thrown in case of errors trying to fetch the document.
   */
  @Override
  public Document getDocument( CollectionInfo ci, int doc_id )
    throws ContentStoreException
  {
    String query = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and doc_id = ?";

    PreparedStatement ps = null;
    ResultSet rs = null;
    Document rc = null;

    try
    {
      int collectionId = getCollectionId( ci );
      ps = getPreparedStatement( query );
      ps.setInt( 1, collectionId );
      ps.setInt( 2, doc_id );
      rs = ps.executeQuery();
      // Only the first row is used; a collection and doc id pair is expected to match at most one
      // row.
      if( rs.next() )
      {
        // Just populate document information
        rc = buildDocument( ci, rs );
      }
      else
      {
        // A missing document is an exception here, while the lookups by fetch URL return null
        // instead.
        throw new DocumentDoesNotExistException( ci, query, doc_id );
      }
    }
    catch (SQLException ex)
    {
      throw new ContentStoreException("SQL_ERROR", new Object[]{ query,ci }, ex);
    }
    finally
    {
      if( ps != null )
      {
        try
        {
          ps.close();
        }
        catch (SQLException ex) {}
      }
    }
    return rc;
  }
  
  /**
   * Get document object from the content store by using the collection config object and the external url.
   * @param conf CollectionConfig object for the desired collection.
   * @param externalURL external (fetch) url of the document.
   * @param language language of the document.
   * @return Document object representing the document, or null if none matches.
   * @exception com.renrevia.content.ContentStoreException thrown in case of errors trying to fetch the document.
   */  
  @Override
  public Document getDocument( CollectionConfig conf, String externalURL, String language )
  throws ContentStoreException
  {
    String query = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 0 and fetch_url = ? and doc_language = ?";

    PreparedStatement ps = null;
    ResultSet rs = null;
    Document rc = null;
    // The collection is resolved before the try, so a lookup failure propagates without the
    // SQL_ERROR wrapping.
    CollectionInfo ci = getCollection(conf);

    try
    {
      ps = getPreparedStatement( query );
      // Binds ci.getId() as it stands, without the name lookup that getCollectionId performs for a
      // negative id.
      ps.setInt( 1, ci.getId() );
      ps.setString( 2, externalURL );
      ps.setString( 3, language );
      rs = ps.executeQuery();
      // Only the first matching row is used; null is returned when none matches.
      if( rs.next() )
      {
        // Just populate document information
        rc = buildDocument( ci, rs );
      }
    }
    catch (SQLException ex)
    {
      throw new ContentStoreException("SQL_ERROR", new Object[]{ query,ci,externalURL,language }, ex);
    }
    finally
    {
      if( ps != null )
      {
        try
        {
          ps.close();
        }
        catch (SQLException ex) {}
      }
    }
    return rc;
  }

  /*
   * (non-Javadoc)
   * @see com.renrevia.common.ContentStore#setStartPoints(com.renrevia.config.CrawlerConfig, java.util.List)
   */
  @Override
  public List setStartPoints( CrawlerConfig conf, List startPointList )
    throws ContentStoreException, SQLException
  {
    CollectionInfo ci = this.getCollection( conf );
    return this.setStartPoints(ci, startPointList );
  }

  /*
   * (non-Javadoc)
   * @see com.renrevia.common.ContentStore#setStartPoints(java.lang.String, java.util.List)
   */
  @Override
  public List setStartPoints( String collectionName, List startPointList )
    throws ContentStoreException, SQLException
  {
    CollectionInfo ci = this.getCollection( collectionName );
    return this.setStartPoints(ci, startPointList );
  }

  /*
   * (non-Javadoc)
   * @see com.renrevia.common.ContentStore#setStartPoints(com.renrevia.content.CollectionInfo, java.util.List)
   */
  @Override
  public List setStartPoints( CollectionInfo ci, List startPointList )
    throws ContentStoreException, SQLException
  {
    PreparedStatement ps = null;

    String insertQuery = "insert into starting_point  [SQLSERVER_PLACE_HOLDER]  ( collection_id, startpt_id, startpt_url ) values ( ?, ?, ? )";

    // First, let's get the list of existing start points so that we can match
    // up various start points as to their status (deleted, new or existing)
    // By default all elements are set to "new" start points.  We will find the
    // matching ones and update their IDs accordingly as existing start points
    List toDelete = this.getStartPoints( ci );
    // toDelete starts as every stored start point and existing as a copy in id order, the order
    // getStartPoints returns and the gap scan below relies on.
    ArrayList existing = new ArrayList( toDelete );
    ArrayList toAdd = new ArrayList( startPointList );
    // A copy of the input list holding the same StartPoint objects; the loops below give those
    // objects ids, and this list is returned.
    ArrayList initialized = new ArrayList( startPointList );
    for( int i=0; i < startPointList.size(); i++ )
    {
      StartPoint current = (StartPoint)startPointList.get(i);
      for( int j=0; j < existing.size(); j++ )
      {
        StartPoint exist = (StartPoint)existing.get(j);
        // Matching uses StartPoint.equals, and the first stored match's id is copied onto the
        // incoming object.
        if( exist.equals( current ) == true )
        {
          current.setStartPointID( exist.getStartPointID() );
          break;
        }
      }
    }

    // Now remove all "existing" start points from the "new"
    toAdd.removeAll(existing);
    // Now let's remove any new entries that have been passed in from the existing list
    // Leaving only the deleted elements that no longer exist...
    toDelete.removeAll(startPointList);

    try
    {
      // Once a new id has been appended at the end, no gap remains below it, so later iterations
      // skip the scan.
      boolean isContiguous = false; // Until proven otherwise ID values are not contiguous
      ps = getInsertUpdatePreparedStatement( insertQuery );
      // Now we need to insert the ids for all the batches...
      for( int i=0; i < toAdd.size(); i++ )
      {
        StartPoint newStartPoint = (StartPoint)toAdd.get( i );
        int nextStartPointID = -1;

        // If we haven't found the contiguous segment yet, look for it
        if( isContiguous == false )
        {
          // Finds the first index whose stored id differs from the index; with stored ids 0, 1, 3
          // the scan stops at index 2 and the new start point gets id 2.
          for( int j = 0; j < existing.size(); j++ )
          {
            StartPoint startPoint = (StartPoint)existing.get(j);
            if( startPoint.getStartPointID() != j )
            {
              nextStartPointID = j;
              break;
            }
          }
        }
        // If we didn't find a non-contiguous match, assign it to the end
        // of the existing array index and of the list.
        if( nextStartPointID == -1 )
        {
          // With no gap the next id equals the list size: ids 0, 1, 2 give id 3, and isContiguous
          // then makes every later new start point take the size directly.
          nextStartPointID = existing.size();
          isContiguous = true;
        }
        newStartPoint.setStartPointID( nextStartPointID );
        ps.setInt(1, ci.getId());
        ps.setInt(2, nextStartPointID);
        ps.setString( 3, newStartPoint.getStartPointURL() );
        ps.addBatch();
        // Inserting at the id's position keeps existing sorted by id, so the next scan sees the
        // filled gap; after filling id 2 in 0, 1, 3 the list reads 0, 1, 2, 3.
        existing.add(nextStartPointID, newStartPoint);
      }

      // All inserts go in one batch on a single prepared statement.
      int[] results = ps.executeBatch();

      for( int i = 0; i < results.length; i++ )
      {
        // SUCCESS_NO_INFO is negative but means the row was written, so it is excluded; any other
        // negative count rolls back and throws.
        if( results[i] != Statement.SUCCESS_NO_INFO && results[i] < 0 )
        {
          rollback();
          throw new ContentStoreException("START_POINT_INSERT_ERROR");
        }
      }
      // commit also closes the cached document statements through clearCacheStatements.
      commit();
    }
    catch (SQLException ex)
    {
      Execution.context().log().event( LOG_FATAL, "START_POINT_INSERT_ERROR", ex );
      rollback();
      // The original SQLException is rethrown after logging and rollback, as the method signature
      // allows.
      throw ex;
    }
    finally
    {
      if( ps != null )
      {
        try
        {
          ps.close();
          ps = null;
        }
        catch (SQLException ex) {}
      }
    }

    // Runs only after the inserts were committed; each step of the removal then commits on its
    // own.
    this.resetByStartPoints( ci, toDelete );
    return initialized;
  }

  /*
   * (non-Javadoc)
   * @see com.renrevia.common.ContentStore#getStartPoints(com.renrevia.config.CrawlerConfig)
   */
  @Override
  public List getStartPoints( CrawlerConfig conf )
    throws ContentStoreException, SQLException
  {
    CollectionInfo ci = getCollection( conf );
    return getStartPoints(ci);
  }

  /*
   * (non-Javadoc)
   * @see com.renrevia.common.ContentStore#getStartPoints(java.lang.String)
   */
  @Override
  public List getStartPoints( String collectionName )
    throws ContentStoreException, SQLException
  {
    CollectionInfo ci = getCollection( collectionName );
    return getStartPoints(ci);
  }

  /* (non-Javadoc)
   * @see com.renrevia.common.ContentStore#getStartPoints(CollectionInfo)
   */
  @Override
  public List getStartPoints( CollectionInfo ci )
    throws ContentStoreException, SQLException
  {
    String qGetStartPoints = "select startpt_url, startpt_id from starting_point  [SQLSERVER_PLACE_HOLDER]  where collection_id = ? order by startpt_id";
    ArrayList results = new ArrayList();
    PreparedStatement ps = null;
    ResultSet rs = null;

    try
    {
      ps = getPreparedStatement( qGetStartPoints );
      // Binds ci.getId() directly, so the collection info must already carry its id.
      ps.setInt( 1, ci.getId() );
      rs = ps.executeQuery();
      while( rs.next() )
      {
        String startpt_url = rs.getString( 1 );
        int startpt_id = rs.getInt( 2 );
        results.add( new StartPoint( startpt_id, startpt_url ) );
      }
    }
    finally
    {
      if( ps != null )
      {
        try
        {
          ps.close();
          ps = null;
        }
        catch (SQLException ex) {}
      }
    }
    return results;
  }

  /**
   * Get the number of active documents under the stored start points that are not
   * in the passed in start point list.
   * @param conf CrawlerConfig object for the collection.
   * @param startPointList List of start points to crawl.
   * @return number of active documents under the start points missing from the list
   * @exception ContentStoreException
   * @exception SQLException
   */
  @Override
  public int toDeleteDocCount( CrawlerConfig conf, List startPointList ) throws ContentStoreException, SQLException
  {
    CollectionInfo ci = getCollection( conf );
    List toDelete = getStartPoints( ci );
    toDelete.removeAll( startPointList );
    return getActiveCountByStartPoints(ci, toDelete );
  }

  /**
   * Get the number of active documents for the passed in start point list and configuration object.
   * @param conf CrawlerConfig object for the collection.
   * @param startPointList List of start points.
   * @exception ContentStoreException
   * @exception SQLException
   */
  @Override
  public int getActiveCountByStartPoints( CrawlerConfig conf, List startPointList )
    throws ContentStoreException, SQLException
  {
    CollectionInfo ci = getCollection( conf );
    return getActiveCountByStartPoints( ci, startPointList );
  }

  /**
   * Get the number of active documents for the passed in start point list and collection info object
   * @param ci CollectionInfo object for the collection
   * @param startPointList List of start points.
   * @exception ContentStoreException
   * @exception SQLException
   */
  @Override
  public int getActiveCountByStartPoints( CollectionInfo ci, List startPointList )
    throws ContentStoreException, SQLException
  {
    PreparedStatement ps = null;
    StringBuffer startPointBinds = new StringBuffer();
    int count = 0;

    if( startPointList == null || startPointList.size() == 0 )
    {
      return count;
    }

    // One placeholder per start point: for three start points the clause is "( ? , ? , ?  )" and
    // their ids bind to slots 2, 3 and 4 after the collection id in slot 1.
    startPointBinds.append( "( " );

    for( int i = 0; i < startPointList.size(); i++ )
    {
      startPointBinds.append( "? " );
      if( i + 1 < startPointList.size() )
      {
        startPointBinds.append( ", " );
      }
    }

    startPointBinds.append( " )" );

    // The SQL text differs for each list length, so each length gets its own entry in
    // sqlStatementMap.
    StringBuffer qActiveDocumentCount = new StringBuffer
      (
        "SELECT     count(*) " +
        "FROM     doc_meta_info  [SQLSERVER_PLACE_HOLDER] " +
        "WHERE     collection_id = ? AND     indexing_allowed = 1 AND     status_code >= 200 AND" +
        "     status_code < 300 AND     is_deleted = 0"
       );
    qActiveDocumentCount.append(" and startpt_id in ").append(startPointBinds);
    try
    {
      ps = getPreparedStatement( qActiveDocumentCount.toString() );
      ps.setInt( 1, ci.getId() );
      for( int j = 0; j < startPointList.size(); j++ )
      {
        StartPoint startPoint = (StartPoint)startPointList.get(j);
        ps.setInt( j + 2, startPoint.getStartPointID() );
      }
      ResultSet rs = ps.executeQuery();
      if( rs.next() )
      {
        count = rs.getInt( 1 );
        // A SQL NULL already reads as 0 through getInt; the wasNull check keeps that result
        // explicit.
        if( rs.wasNull() )
        {
          count = 0;
        }
      }
    }
    catch( SQLException e )
    {
      throw new ContentStoreException( e );
    }
    finally
    {
      if( ps != null )
      {
        try{
          ps.close();
          ps = null;
        }
        catch( SQLException ex ) {}
      }
    }
    return count;
  }

  /*
   * (non-Javadoc)
   * @see com.renrevia.common.ContentStore#resetByStartPoints(com.renrevia.config.CrawlerConfig, java.util.List)
   */
  @Override
  public void resetByStartPoints( CrawlerConfig conf, List startPointList )
    throws ContentStoreException, SQLException
  {
    CollectionInfo ci = getCollection( conf );
    resetByStartPoints(ci, startPointList );
  }

  /*
   * (non-Javadoc)
   * @see com.renrevia.common.ContentStore#resetByStartPoints(java.lang.String, java.util.List)
   */
  @Override
  public void resetByStartPoints( String collectionName, List startPointList )
    throws ContentStoreException, SQLException
  {
    CollectionInfo ci = getCollection( collectionName );
    resetByStartPoints(ci, startPointList );

  }

  /*
   * (non-Javadoc)
   * @see com.renrevia.common.ContentStore#resetByStartPoints(com.renrevia.content.CollectionInfo, java.util.List)
   */
  @Override
  public void resetByStartPoints( CollectionInfo ci, List startPointList )
    throws ContentStoreException, SQLException
  {
    PreparedStatement ps = null;
    StringBuffer startPointBinds = new StringBuffer();
    ArrayList queryList = new ArrayList();
    String query = null;

    // If the start point list passed in is empty or null, then do nothing return
    if( startPointList == null || startPointList.size() == 0 )
    {
      return;
    }
    
    // Assemble the place holder elements for the list read.
    startPointBinds.append( "( " );
    for( int i = 0; i < startPointList.size(); i++ )
    {
      startPointBinds.append( "? " );
      if( i + 1 < startPointList.size() )
      {
        startPointBinds.append( ", " );
      }
    }
    startPointBinds.append( " )" );

    //
    // These delete queries are run in this order, before the meta info update.
    //
    String qDelDocAttributesByStartPoint =
          "delete from doc_attribute  [SQLSERVER_PLACE_HOLDER]  where collection_id = ? and doc_id in (select doc_id from doc_meta_info where collection_id = ? and startpt_id in " +
          startPointBinds.toString() + ")";

    String qDelDocSupertitlesByStartPoint =
          "delete from doc_supertitle  [SQLSERVER_PLACE_HOLDER]  where collection_id = ? and doc_id in (select doc_id from doc_meta_info where collection_id = ? and startpt_id in " +
          startPointBinds.toString() + ")";

    // The three child-table deletes find their documents through doc_meta_info.startpt_id, so they
    // must run before the metadata update below sets that column to NULL; run afterwards, their
    // subqueries would match nothing.
    String qDelDocDataByStartPoint =
          "delete from doc_data  [SQLSERVER_PLACE_HOLDER]  where collection_id = ? and doc_id in (select doc_id from doc_meta_info where collection_id = ? and startpt_id in " +
          startPointBinds.toString() + ")";

    String qDelStartPointsByStartPoint =
          "delete from starting_point  [SQLSERVER_PLACE_HOLDER]  where collection_id = ? and startpt_id in " + startPointBinds.toString();

    // Documents keep their metadata rows, now flagged deleted and attached to no start point, so
    // later deleted-document queries still return them.
    String qUpdDocMetaByStartPoint =
           "update doc_meta_info  [SQLSERVER_PLACE_HOLDER]  set startpt_id = ?, is_deleted = 1 where collection_id = ? and startpt_id in " + 
           startPointBinds.toString();

    queryList.add( qDelDocAttributesByStartPoint );
    queryList.add( qDelDocSupertitlesByStartPoint );
    queryList.add( qDelDocDataByStartPoint );

    try
    {
      for( int i = 0; i < queryList.size(); i++ )
      {
        query = (String)queryList.get(i);
        ps = getInsertUpdatePreparedStatement( query );
        // Each delete binds the collection id twice, once for the outer table and once for the
        // subquery, and the start point ids from slot 3 on.
        ps.setInt( 1, ci.getId() );
        ps.setInt( 2, ci.getId() );
        for( int j = 0; j < startPointList.size(); j++ )
        {
          StartPoint startPoint = (StartPoint)startPointList.get(j);
          ps.setInt( j + 3, startPoint.getStartPointID() );
        }
        ps.executeUpdate();
        ps.close();
        ps = null;
        // Each delete is committed by itself, so a failure in a later step leaves the earlier
        // deletes in place and rollback only undoes the current one.
        commit();
      }
    }
    catch( SQLException ex )
    {
      Execution.context().log().event( LOG_FATAL, "DEBUG_MESSAGE", "Error in query: " + query );
      Execution.context().log().event( LOG_FATAL, "DEBUG_MESSAGE", ex );
      rollback();
      throw ex;
    }
    finally
    {
      if( ps != null )
      {
        try
        {
          ps.close();
          ps = null;
        }
        catch(SQLException ex) {}
      }
    }
    try
    {
      ps = getInsertUpdatePreparedStatement( qUpdDocMetaByStartPoint );
      // Slot 1 is the new startpt_id value, so the collection id moves to slot 2 and the start
      // point ids begin at slot 3.
      ps.setNull(1, Types.NUMERIC); // Null out the startpt_id.
      ps.setInt( 2, ci.getId() );
      for( int j = 0; j < startPointList.size(); j++ )
      {
        StartPoint startPoint = (StartPoint)startPointList.get(j);
        ps.setInt(j + 3, startPoint.getStartPointID() );
      }
      ps.executeUpdate();
      commit();
    }
    catch( SQLException ex )
    {
      rollback();
      throw ex;
    }
    finally
    {
      if( ps != null )
      {
        try
        {
          ps.close();
          ps = null;
        }
        catch(SQLException ex){}
      }
    }
    try
    {
      ps = getInsertUpdatePreparedStatement( qDelStartPointsByStartPoint );
      ps.setInt( 1, ci.getId() );
      for( int j = 0; j < startPointList.size(); j++ )
      {
        StartPoint startPoint = (StartPoint)startPointList.get(j);
        // Only the collection id precedes the list here, so the ids begin at slot 2.
        ps.setInt(j + 2, startPoint.getStartPointID() );
      }
      ps.executeUpdate();
      commit();
    }
    catch ( SQLException ex )
    {
      rollback();
      throw ex;
    }
    finally
    {
      if( ps != null )
      {
        try
        {
          ps.close();
          ps = null;
        }
        catch(SQLException ex) {}
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see com.renrevia.common.ContentStore#analyticsUpdate(com.renrevia.scheduler.job.TaskStatus, com.renrevia.config.CollectionConfig[])
   */
  @Override
  public void analyticsUpdate( TaskStatus status, CollectionConfig[] acc )
  throws ContentStoreException
  {
    PreparedStatement delAnalyticsDocsAttrs = null;
    PreparedStatement delAnalyticsDocs = null;
    PreparedStatement selAnalyticsDocs = null;
    PreparedStatement insDocStatement = null;
    Execution cntx = Execution.context();
    // Collection and document access go through the execution context's content store rather than
    // through this object's own fields.
    ContentStore cs = cntx.content();
    CollectionInfo ci = null;
    Connection dbConn = null;
    HashSet analyticsDocs = new HashSet();
    Datasource datasource;

    try
    {
      // The analytics datasource is read from the execution configuration under
      // analytics.datasource; this store's ds is not used here.
      datasource = (Datasource)((Execution.context()).config().get( new Key( "analytics.datasource") ));
      if( datasource == null )
      {
        // This exception is thrown inside the try and caught by the handler below, so a missing
        // datasource surfaces as DATASOURCE EXCEPTION wrapping it.
        throw new ContentStoreException( "DATASOURCE NOT DEFINED", (Throwable)null );
      }
    }
    catch( Exception ex )
    {
      throw new ContentStoreException( "DATASOURCE EXCEPTION", ex );
    }

    try
    {
      // The connection and its four statements are local to this call and closed in finally.
      dbConn = datasource.getConnection();
      delAnalyticsDocs = dbConn.prepareStatement( "DELETE FROM REP_DOCUMENT" );
      delAnalyticsDocsAttrs = dbConn.prepareStatement( "DELETE FROM REP_DOCUMENT_ATTRIBUTES" );
      selAnalyticsDocs = dbConn.prepareStatement( "SELECT collection, document_number, document_location FROM REP_DOCUMENT" );
      insDocStatement = dbConn.prepareStatement( "INSERT INTO REP_DOCUMENT( document_id, document_location, document_number, collection ) VALUES( ?, ?, ?, ? )" );
   
      System.err.println( "Fetching doc info for " + acc.length + " collections." );
      for( int i = 0; i < acc.length; i++ )
      {
        try
        {
          CollectionConfig cc = acc[i];
          ci = cs.getCollection( cc );
          // The status is written and committed before the documents are read, so the collection
          // shows ANALYTICS_UPDATE while its documents are being gathered.
          ci.setStatus( CollectionStatus.ANALYTICS_UPDATE );
          cs.updateCollection( ci );
          cs.commit();
          Collection docs = cs.getAllDocuments( cc );
          System.err.println( "\tProcessing collection " + ci.getName() );
          if( docs != null )
          {
            System.err.println( "\tFound " + docs.size() + " docs." );

            for( Iterator it = docs.iterator(); it.hasNext(); )
            {
              Document doc = (Document)it.next();
              AnalyticsDocInfo dinfo = new AnalyticsDocInfo();
              dinfo.collectionName = ci.getName();
              dinfo.documentLocation = doc.getDisplayURL();
              dinfo.documentNumber = doc.getUniqueId();
              analyticsDocs.add( dinfo );
            }
          }
          ci.setStatus( CollectionStatus.ANALYTICS_UPDATE_COMPLETE );
          cs.updateCollection( ci );
          cs.commit();
          ci = null;
          cc = null;
        }
        catch( ContentStoreInconsistencyException ex )
        {
          // A ContentStoreInconsistencyException for one collection is logged and the loop goes on
          // with the next; any other exception leaves the loop and reaches the outer handler.
          if( ci != null )
          {
            ((Execution.context()).log()).event( LOG_ERROR, "DEBUG_MESSAGE", "Problems fetching documents from collection: " + ci.getName() );
          }
          ((Execution.context()).log()).event( LOG_ERROR, "DEBUG_MESSAGE", ex );
        }
      }

      // Existing rows go into the same set, so a row equal to a gathered document appears once in
      // the rebuilt table.
      ResultSet results = selAnalyticsDocs.executeQuery();
      while( results.next() )
      {
        AnalyticsDocInfo dinfo = new AnalyticsDocInfo();
        dinfo.collectionName = results.getString( 1 );
        dinfo.documentNumber = results.getInt( 2 );
        dinfo.documentLocation = results.getString( 3 );
        analyticsDocs.add( dinfo );
      }
      // Attributes are deleted before documents, and both tables are emptied before any insert.
      delAnalyticsDocsAttrs.executeUpdate();
      delAnalyticsDocs.executeUpdate();
      // Keys are renumbered from 0 in the set's iteration order; three merged entries get ids 0, 1
      // and 2, in no defined order.
      int keyId = 0;
      for( Iterator itDocs = analyticsDocs.iterator(); itDocs.hasNext(); )
      {
        AnalyticsDocInfo dinfo = (AnalyticsDocInfo)itDocs.next();
        insDocStatement.setInt( 1, keyId++ );
        insDocStatement.setString( 2, dinfo.documentLocation );
        insDocStatement.setInt( 3, dinfo.documentNumber );
        insDocStatement.setString( 4, dinfo.collectionName );
        insDocStatement.addBatch();

      }
      insDocStatement.executeBatch();
    }
    catch( Exception ex )
    {
      if( dbConn != null )
      {
        try
        {
          dbConn.rollback();
        }
        catch( SQLException rbex ) {}
      }
      throw new ContentStoreException( ex );
    }
    finally
    {
      try
      {
        if( insDocStatement != null )
        {
          insDocStatement.close();
          insDocStatement = null;
        }
        if( selAnalyticsDocs != null )
        {
          selAnalyticsDocs.close();
          selAnalyticsDocs = null;
        }
        if( delAnalyticsDocsAttrs != null)
        {
          delAnalyticsDocsAttrs.close();
          delAnalyticsDocsAttrs = null;
        }
        if( delAnalyticsDocs != null )
        {
          delAnalyticsDocs.close();
          delAnalyticsDocs = null;
        }
        if( dbConn != null )
        {
          // The commit happens in finally; after an exception the work was already rolled back
          // above, so nothing partial is committed.
          dbConn.commit();
          dbConn.close();
        }
      }
      catch( SQLException sqlex )
      {
        throw new ContentStoreException(sqlex);
      }
    }
  }

  @Override
  public boolean updateDocument(CollectionConfig conf, Document doc) throws ContentStoreException {
    // The document's own collection takes priority; the config is consulted only when the document
    // has none.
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
    // Without a collection there is no id to write under, so this form refuses the document.
    CollectionInfo ci = doc.getCollection();

    if (ci == null) {
      throw new ContentStoreInconsistencyException("INCONSISTENCY_ERROR", new Object[] { doc }, null);
    }

    return updateDocument(ci, doc);
  }

  /**
   * Closes and nulls all seven cached statements so the next use prepares them again on the
   * current connection; a failure is printed and not rethrown.
   */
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

  /**
   * Writes one document. A negative doc id means a new row, which gets the collection's next id
   * and an insert; otherwise the metadata row is updated by collection and doc id. Data,
   * attributes and supertitles follow. Nothing is committed here.
   */
  @Override
  public boolean updateDocument(CollectionInfo ci, Document doc) throws ContentStoreException {
    String query = null;

    if (doc.getDocId() < 0) {

      try {
        // getNextDocId comes from the collection info; getLastDocumentId sets it to the stored
        // maximum plus one, so with max doc_id 41 the new document gets 42.
        doc.setDocId(ci.getNextDocId());
      }
      catch (CrawlerException ex) {
        throw new ContentStoreException(ex);
      }

      try {
        // query is assigned only when the statement is prepared here; when the cached statement is
        // reused it stays null, and an error below reports a null query.
        if (m_InsertDocument == null) {
          query = "insert into doc_meta_info  [SQLSERVER_PLACE_HOLDER]  ( collection_id,doc_id,uuid,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id ) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? )";

          m_InsertDocument = getInsertUpdatePreparedStatement(query);
        }

        int updateCount;
        int index = 0;

        // Bind order follows the column list: collection id, doc id and uuid first, then the
        // remaining 25 columns as listed, 28 values in all.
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
        // Booleans are stored as byte 1 or 0, matching buildDocument, which reads 1 as true.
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

        // A count other than 1 dumps the document, drops the cached statements and rolls back the
        // open transaction before throwing.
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

        // The update sets 25 columns and binds the collection and doc id last, as slots 26 and 27.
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

        // A count other than 1, such as 0 when no row has this doc id, raises INCONSISTENCY_ERROR
        // after dropping the cached statements.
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

    try {
      // These run for both inserts and updates and share the open transaction; a caller must
      // commit for any of it to persist.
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

  /**
   * Prefers the document's own collection and looks the name up only when the document has none.
   */
  protected int getCollectionId(String collectionName, Document doc) throws ContentStoreException {
    CollectionInfo ci = doc.getCollection();

    if (ci == null) {
      ci = getCollection(collectionName);
    }

    return getCollectionId(ci);
  }

  /**
   * Prefers the document's collection over inCi; an id of 0 or below is resolved through
   * getCollectionId(CollectionInfo).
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
   * A negative id is replaced by the id stored for the collection's name and written back to ci,
   * so the lookup happens once per CollectionInfo; an id of 0 is returned as is.
   */
  protected int getCollectionId(CollectionInfo ci) throws ContentStoreException {
    int rc = ci.getId();

    if (rc < 0) {
      rc = retrieveCollectionId(ci.getName());
      ci.setId(rc);
    }

    // retrieveCollectionId throws for an unknown name, so this check is reached only when a
    // negative id comes back from the table.
    if (rc < 0) {
      throw new ContentStoreException("READ_ERROR", new Object[] { "collectionId" });
    }

    return rc;
  }

  /**
   * Uses the config's cached collection when present, otherwise reads it by name.
   */
  protected int getCollectionId(CollectionConfig conf) throws ContentStoreException {
    CollectionInfo collection = conf.getCollection();

    if (collection == null) {
      collection = getCollection(conf.getCollectionName());
    }

    return getCollectionId(collection);
  }

  /**
   * Looks up the collection id for a name; no row, or a NULL id, raises
   * CollectionDoesNotExistException, which assureCollection relies on to decide that a collection
   * must be created.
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
   * Returns the number of data components written; errors inside are printed and then passed on
   * to the caller.
   */
  protected int storeDocumentData(Connection conn, Document doc) throws SQLException, IOException,
      ContentStoreException {
    int updateCount = 0;
    int count = 0;
    // Read from the document's collection, which must therefore be set, without the lookup
    // getCollectionId performs.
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
          // The hint is spliced in here, so the returned text holds no marker;
          // getInsertUpdatePreparedStatement then finds nothing to replace and prepares it
          // unchanged.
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

        Iterator it = doc.getModifiedContentMap().keySet().iterator();
        DataComponent dc;
        InputStream is;

        if (m_psSelectCount == null) {
          // This template has no marker, so the lookup leaves it as written.
          m_psSelectCount = getPreparedStatement(qSelectDocDataCount);
        }
        // Collection id is bound to slot 1 on every call, so documents of different collections
        // may be stored before clearCacheStatements runs.
        m_psSelectCount.setInt(1, collectionId);

        if (m_psUpdate == null) {
          qUpdateDocData = getTokenReplacedStr(qUpdateDocData, " WITH (ROWLOCK) ");
          m_psUpdate = getInsertUpdatePreparedStatement(qUpdateDocData);
        }

        if (m_psInsert == null) {
          qInsertDocData = getTokenReplacedStr(qInsertDocData, " WITH (ROWLOCk) ");
          m_psInsert = getInsertUpdatePreparedStatement(qInsertDocData);
          m_psInsert.setInt(1, collectionId);
        }

        if (m_psDeleteByType == null) {
          qDeleteDocDataByType = getTokenReplacedStr(qDeleteDocDataByType, " WITH (ROWLOCK) ");
          m_psDeleteByType = getInsertUpdatePreparedStatement(qDeleteDocDataByType);
        }
        // Slot 1 is bound to this document's collection on every call; doc id and data type are
        // rebound per component.
        m_psDeleteByType.setInt(1, collectionId);

        // Only components in the modified content map are visited, so unchanged components are not
        // rewritten.
        while (it.hasNext()) {

          dc = (DataComponent) it.next();
          // Temporary components are skipped entirely and never reach doc_data.
          if (!dc.isTemporary()) {

            is = null;
            try {

              is = doc.getCompressedInputStream(dc); // get an opened
              // compressed input stream
              if (is != null) {
                m_psSelectCount.setInt(2, doc.getDocId());
                m_psSelectCount.setInt(3, dc.getId());
                ResultSet rs = m_psSelectCount.executeQuery();
                boolean recordExists = false;

                // count(1) returns one row; a value above 0 means a row exists for this document
                // and data type.
                if (rs.next() == true) {
                  int recCount = rs.getInt(1);
                  if (recCount > 0) {
                    recordExists = true;
                  }
                }

                rs.close();

                if (recordExists) { // then do an update
                  // The uncompressed length goes first and the compressed length second, and the
                  // compressed bytes are streamed with that second length.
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
                  // The stream is closed right after the insert; on the update path the finally
                  // block closes it.
                  is.close();
                  is = null;

                  if (updateCount != 1) {

                    clearCacheStatements();
                    conn.rollback();

                    throw new ContentStoreException("DOC_DATA_INSERT_FAILED", new Object[] { new Integer(collectionId),
                        new Integer(doc.getDocId()), dc.getName() });
                  }
                }

                // count tallies components written by update or insert, not deletions.
                count++; // if we get to here then everything went fine
              }
              else { // if reached here, then delete the data component
                // informatoin from doc data, if exists.
                m_psDeleteByType.setInt(2, doc.getDocId());
                m_psDeleteByType.setInt(3, dc.getId());
                updateCount = m_psDeleteByType.executeUpdate();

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
      // The caught exception is rethrown as its own type when the method declares that type;
      // anything else is wrapped.
      if (ex instanceof SQLException)
        throw (SQLException) ex;
      if (ex instanceof IOException)
        throw (IOException) ex;
      if (ex instanceof ContentStoreException)
        throw (ContentStoreException) ex;
      throw new ContentStoreException(ex);
    }

    return count;
  }

  /**
   * Brings doc_supertitle in line with the document's modified supertitles: each is checked for a
   * stored row, deleted when the document no longer has it, inserted when the document has it and
   * no row exists. Returns the number inserted.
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

        // The existence query gets a NOLOCK hint on SQL Server; the statements in this method are
        // local and closed in finally, unlike the cached ones.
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

          // A modified supertitle that the document no longer holds but that is stored is deleted;
          // the delete must hit exactly one row.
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
            log.event(LOG_INFORMATION, "DOC_SUPERTITLE_DELETED",
                      new Object[]{new Integer(collectionId),
                                   new Integer(doc.getDocId()),
                                   supertitle});

          }
          // The two branches test opposite values of hasSupertitle, so at most one of them runs
          // for a given supertitle.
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

            if (updateCount != 1)
            {
              // A failed insert drops the cached statements and rolls back the open transaction
              // before throwing.
              clearCacheStatements();
              conn.rollback();
              throw new ContentStoreException("DOC_SUPERTITLE_INSERT_FAILED",
                new Object[]{new Integer(collectionId),
                             new Integer(doc.getDocId()),
                             supertitle});
            }

              // qualifier, document, name
              log.event(LOG_INFORMATION, "DOC_SUPERTITLE_INSERTED",
                        new Object[]{new Integer(collectionId),
                                     new Integer(doc.getDocId()),
                                     supertitle});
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


  /**
   * Same reconciliation for doc_attribute, with the stored permanent flag deciding what may be
   * replaced. Returns the number of inserted rows.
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
          // The stored permanent flag is read together with the existence check.
          if (rsExists.next())
          {
            permanent = rsExists.getBoolean(1);
            exists = true;
          }

          // A stored, non-permanent row is deleted when the document dropped the attribute or now
          // marks it permanent; stored (A, not permanent) against a document holding A as
          // permanent is deleted here and reinserted below with the flag set. Stored permanent
          // rows are never deleted here.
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
              log.event(LOG_INFORMATION, "DOC_ATTR_DELETED",
                        new Object[]{new Integer(collectionId),
                                     new Integer(doc.getDocId()),
                                     attribute});

            // Clearing exists lets the insert branch below write the new row in the same pass.
            exists = false;
          }
          // A stored permanent row keeps exists true, so no insert follows and the stored row
          // stays as it is.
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
              log.event(LOG_INFORMATION, "DOC_ATTR_INSERTED",
                        new Object[]{new Integer(collectionId),
                                     new Integer(doc.getDocId()),
                                     attribute});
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
   * Returns the metadata of the first row for the fetch URL, among live rows and deleted rows with
   * status 404, or null when none matches; no content is loaded here.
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
   * Same lookup restricted to non-deleted rows, returning null when none matches; ci.getId() is
   * bound as is.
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
   * Returns the doc id of the first live row with this fetch URL, or -1 when none matches.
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
        // doc_id is the third column of the shared column list.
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
   * Loads content into the document: with a profile, only the profile's components not already in
   * the content map; without one, every stored component. Each loaded DocData is passed to
   * doc.readContent, and the last one handled is returned.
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
        // A component already in the content map is not read again; rc then holds the existing
        // data and readContent is not called for it.
        rc = (DocData) contentMap.get(dcs[i]);
        if (rc == null)
        {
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
            // Execution and reading of the binary stream happen while holding the connection's
            // monitor, so other code that locks conn cannot use it in between.
            synchronized (conn)
            {
            rs = ps.executeQuery();
            if (rs.next())
            {
              int orig_data_size = rs.getInt(1);
              is = rs.getBinaryStream(2);
              if (rs.wasNull() || is == null)
                throw new ContentStoreException("READ_ERROR", new Object[]{doc, dcs[i]});

              // With a 1000-byte threshold, a component of 1500 original bytes becomes a
              // FileBackedDocData and one of 800 bytes an in-memory DocData.
              if (orig_data_size > largeFileSize)
                rc = new FileBackedDocData(orig_data_size, is);
              else
                rc = new DocData(orig_data_size, is);
              is.close();
              is = null;
            }
            }
            Execution.context().log().event(LOG_INFORMATION, "DOC_DATA_RETRIEVED", doc.getCollection().getName(),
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
            // The READ_ERROR thrown above for a NULL blob is caught here as well and rewrapped as
            // DOC_DATA_READ_ERROR.
            throw new ContentStoreException("DOC_DATA_READ_ERROR", new Object[]{doc, dcs[i]}, ex);
          }
          finally
          {
            try
            {
              // This finally closes the statement after every component and clears ps, so the
              // next missing component in the same profile prepares a new statement.
              if (ps != null)
              {
                ps.close();
                ps = null;
              }
              if (is != null)
                is.close();
            }
            catch (Exception ex)
            {
            }
          }

          // When no row exists for the component, rc is still null here and readContent receives
          // null.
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
        // Each row is passed to readContent as it is read; rc keeps the last one, which is
        // returned.
        while (rs.next())
        {
          int orig_data_size = rs.getInt(1);
          // The component type comes from the row's data_type_id; this path builds an in-memory
          // DocData whatever the size.
          dc = DataComponent.decode(rs.getInt(2));
          is = rs.getBinaryStream(3);
          if (rs.wasNull() || is == null)
            throw new ContentStoreException("READ_ERROR", new Object[]{doc, dc});

          rc = new DocData(orig_data_size, is);
          is.close();
          is = null;
          doc.readContent(dc, rc);
          Execution.context().log().event(LOG_INFORMATION, "DOC_DATA_RETRIEVED", doc.getCollection().getName(),
                                          new Integer(doc.getDocId()), dc.getName());
        }
        // When the document has no doc_data rows, nothing is passed and rc stays null.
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
    return rc;
  }

  @Override
  public CollectionInfo createCollection(String collectionName) throws ContentStoreException
  {
    CollectionInfo ci = new CollectionInfo(collectionName);
    return createCollection(ci);
  }

  /**
   * Reuses the config's CollectionInfo when it has one and stores the created one back on the
   * config.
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
   * Runs _createCollection inside a new revision and in the CONTENT_UPDATE execution mode; the
   * revision is marked complete on success and failed on error.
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
      // setExecutionMode returns the mode active before, which the finally block restores.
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
          context.log().event(LOG_FATAL,
            "UNEXPECTED_EXCEPTION",
            ex2);
        }
      }
      // A ContentStoreException is passed on as is after the revision is marked failed; the
      // transaction is not rolled back on this path.
      throw ex;
    }
    catch (Throwable t)
    {
      // Any other throwable rolls back first; ThreadDeath is rethrown unchanged and everything
      // else is wrapped.
      rollback();
      if (rm != null)
      {
        try
        {
          rm.markFailed(comment + " failed.", t);
        }
        catch (RevisionException ex2)
        {
          context.log().event(LOG_FATAL,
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
      // Commit and mode restore happen only when this call switched the mode; a call made while
      // already in CONTENT_UPDATE leaves the commit to the caller that switched. The block also
      // runs after a failure, following any rollback above.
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

    //////////////////////////////////
    // Implementation of the methods.
    //////////////////////////////////

    protected CollectionInfo _createCollection(CollectionInfo ci)
            throws ContentStoreException {
    
        // Inserts the collection row with its run numbers and status RESET_COMPLETE, then reads
        // back its id, either from generated keys or by selecting the row by name.
        PreparedStatement ps = null;
        ResultSet rs = null;
        String query = null;
        
        try {
            
            // Prepare the INSERT statement.
            String qInsertCollection = "insert into collection  [SQLSERVER_PLACE_HOLDER]  ( collection_name, crawl_num, prep_num, index_num, status_id ) values ( ?, ?, ?, ?, ? )";
            query = qInsertCollection;
            ps = getInsertUpdatePreparedStatement(qInsertCollection);
            
            ps.setString(1, ci.getName());
            ps.setInt(2, ci.getCrawlNum());
            ps.setInt(3, ci.getPrepNum());
            ps.setInt(4, ci.getIndexNum());
            // New collections start in RESET_COMPLETE, the same status _resetCollection leaves
            // behind.
            ps.setInt(5, CollectionStatus.RESET_COMPLETE.getId());
            int updateCount = ps.executeUpdate();
            
            // Close PreparedStatement.
            ps.close();
            
            // Check the result of INSERT.
            if(updateCount != 1) {
                throw new ContentStoreException(
                        "INCONSISTENCY_ERROR", new Object[] { ci }, null);
            }
            
            // Set the collection status.
            ci.setStatus(CollectionStatus.RESET_COMPLETE);
            
            // Check to see if we are using "get generated keys" or a separate select.
            if(ds.isGeneratedIdAware()) {
                // When the datasource supports generated ids, the id is taken from the insert
                // statement on this connection.
                int collectionId = ds.obtainGeneratedId(conn, ps);
                ci.setId(collectionId);
            } else {
                // The select takes the first row for the name, so the id found depends on names
                // being unique in the collection table.
                String qSelectCollectionId = "select collection_id from collection where collection_name = ?";
                query = qSelectCollectionId;
                ps = getPreparedStatement(qSelectCollectionId);
                ps.setString(1, ci.getName());
                rs = ps.executeQuery();
                        
                // Select the collection id.
                if(!rs.next()) {
                    throw new ContentStoreInconsistencyException(
                            "INCONSISTENCY_ERROR", new Object[] { ci }, null);
                }
                int collectionId = rs.getInt(1);
                ci.setId(collectionId);
            }
            
        } catch(SQLException ex) {
            throw new ContentStoreException("SQL_ERROR", new Object[]{query, ci}, ex);
        } catch (DBException ex) {
            throw new ContentStoreException("SQL_ERROR", new Object[]{"N/A", ci}, ex);
        } finally {
            if(ps != null) {
                try { ps.close(); } catch(SQLException ex) {}
            }
        }
        return ci;
    }

    /**
     * Caches the looked-up collection on the config; later calls return that object without
     * querying again.
     */
    @Override
    public CollectionInfo getCollection(CollectionConfig conf) 
            throws ContentStoreException {
        CollectionInfo ci = conf.getCollection();
        if(ci == null) {
            ci = getCollection(conf.getCollectionName());
            conf.setCollection(ci);
        }
        return ci;
    }

    /**
     * The id is concatenated into the SQL and run on a plain Statement. When no row exists,
     * reading after a false next raises SQLException, reported as SQL_ERROR.
     */
    @Override
    public String getCollectionName(int id) 
        throws ContentStoreException {
        Statement stmt = null;
        ResultSet rs = null;
        String query = "select collection_name from collection where collection_id = " + id;

        try {
            stmt = getConnection().createStatement();
            rs = stmt.executeQuery(query);
            rs.next();
            return rs.getString("collection_name");
        } catch (SQLException e) {
            throw new ContentStoreException("SQL_ERROR", new Object[] {query});
        } catch (DBException e) {
            throw new ContentStoreException("SQL_ERROR", new Object[] {query});
        } finally {
            try { 
                if(rs != null) rs.close();
                if(stmt != null) stmt.close();
            }
            catch(SQLException ex1) { throw new ContentStoreException(ex1); }        
        }
    }

    /**
     * Reads the collection row, then the statistics of each module at its current run number, then
     * each module's baseline.
     */
    @Override
    public CollectionInfo getCollection(String collectionName) 
            throws ContentStoreException {
        String qGetCollection = "select collection_id, status_id, status_comment, crawl_num, prep_num, index_num from collection where collection_name = ?";
        // Prepare the statement.
        PreparedStatement ps = getPreparedStatement(qGetCollection);
        ResultSet rs = null;
        CollectionInfo ci = null;
        String query = null;
        
        try {
            query = qGetCollection;
            ps.setString(1, collectionName);
            rs = ps.executeQuery();
            
            // Retrieve the result.
            if(!rs.next()) {
                // An unknown name raises COLLECTION_NOT_FOUND as an inconsistency.
                throw new ContentStoreInconsistencyException(
                        "COLLECTION_NOT_FOUND", new Object[] { collectionName }, null);
            }
            
            ci = new CollectionInfo(
                    collectionName, rs.getInt(1), CollectionStatus.decode(rs.getInt(2)), rs.getString(3));
            
            // Set up the module numbers.
            ci.setCrawlNum(rs.getInt(4));
            ci.setPrepNum(rs.getInt(5));
            ci.setIndexNum(rs.getInt(6));
            
            ps.close();
            rs.close();
            
            // Statistics are loaded for the module names Crawler, Prep and Indexer, each at the
            // run number stored on the collection row; rows of earlier runs are not read.
            String qGetCollectionStatistic = "select stat_id, stat_value from collection_statistics  [SQLSERVER_PLACE_HOLDER]  where collection_id = ? and module_name = ? and module_num = ?";
            query = qGetCollectionStatistic;
            ps = getPreparedStatement(query);
            ps.setInt(1, ci.getId());
            ps.setString(2,"Crawler");
            ps.setInt(3,ci.getCrawlNum());
            
            rs = ps.executeQuery();
            
            while(rs.next()) {
                CollectionStatistic cs = CollectionStatistic.decode(rs.getInt(1));
                int csv = rs.getInt(2);
                ci.addStatistic(cs, csv);
                // Loaded values are marked unmodified so updateCollection does not write them
                // back.
                ci.markModifiedStatistic(cs, false);
            }
            
            rs.close();
            
            ps.setInt(1, ci.getId());
            ps.setString(2,"Prep");
            ps.setInt(3,ci.getPrepNum());
            
            rs = ps.executeQuery();
            while(rs.next()) {
                CollectionStatistic cs = CollectionStatistic.decode(rs.getInt(1));
                int csv = rs.getInt(2);
                ci.addStatistic(cs, csv);
                ci.markModifiedStatistic(cs, false);
            }
            
            rs.close();
            
            ps.setInt(1, ci.getId());
            ps.setString(2,"Indexer");
            ps.setInt(3,ci.getIndexNum());
            
            rs = ps.executeQuery();
            while(rs.next()) {
                CollectionStatistic cs = CollectionStatistic.decode(rs.getInt(1));
                int csv = rs.getInt(2);
                ci.addStatistic(cs, csv);
                ci.markModifiedStatistic(cs, false);
            }
            
            rs.close();
            ps.close();
            
            // A module's baseline is the highest run number whose statistics carry baseline = 1,
            // the flag baselineCollection sets.
            String qGetCollectionStatisticsBaseline = "select MAX(module_num) from collection_statistics where collection_id = ? and module_name = ? and baseline = 1";
            
            int baseline = -1;
            
            query = qGetCollectionStatisticsBaseline;
            ps = getPreparedStatement(query);
            ps.setInt(1, ci.getId());
            ps.setString(2,"Crawler");

            rs = ps.executeQuery();
            
            baseline = -1;
            
            // MAX returns one row, NULL when no baseline row exists, and the loop turns that into
            // -1; with baseline rows at Crawler runs 3 and 5, the crawler baseline is 5.
            while(rs.next()) {
                baseline = rs.getInt(1);
                if(rs.wasNull()) {
                    baseline = -1;
                }
            }
            
            ci.setBaseline("Crawler", baseline);
            
            rs.close();
            
            ps.setInt(1, ci.getId());
            ps.setString(2,"Prep");
            
            rs = ps.executeQuery();

            baseline = -1;

            while(rs.next()) {
                baseline = rs.getInt(1);
                if(rs.wasNull()) {
                    baseline = -1;
                }
            }
            
            ci.setBaseline("Prep", baseline);

            rs.close();
            
            ps.setInt(1, ci.getId());
            ps.setString(2,"Indexer");

            rs = ps.executeQuery();

            baseline = -1;

            while(rs.next()) {
                baseline = rs.getInt(1);
                if(rs.wasNull()) {
                    baseline = -1;
                }
            }
            
            ci.setBaseline("Indexer", baseline);

            rs.close();
            ps.close();
            
		}catch(SQLException ex) {
            throw new ContentStoreException("SQL_ERROR", new Object[] { query,collectionName }, ex );				
        } finally {
            if(ps != null) {
                try { ps.close(); } catch(SQLException ex) {}
            }
        }
        
        return ci;
    }

    /**
     * With a cached collection it only resolves the id, which throws when the name is unknown;
     * otherwise it finds or creates the collection and caches it on the config.
     */
    @Override
    public CollectionInfo assureCollection(CollectionConfig conf) 
            throws ContentStoreException {
        CollectionInfo rc = conf.getCollection();
        if(rc == null) {
            rc = assureCollection(conf.getCollectionName());
            conf.setCollection(rc);
        } else {
            // Get collection Id to ensure collection def exists
            getCollectionId(rc);    
        }
        return rc;
    }

    @Override
    public CollectionInfo assureCollection(String collectionName) 
            throws ContentStoreException {
        CollectionInfo rc = null;
        try {
            // retrieveCollectionId serves as the existence test; its
            // CollectionDoesNotExistException selects the create branch below.
            retrieveCollectionId(collectionName);
            rc = getCollection(collectionName);
        } catch(CollectionDoesNotExistException ex) {
            rc = createCollection(collectionName);
        }
        return rc;
    }

    @Override
    public CollectionInfo resetCollection(CollectionConfig conf) 
            throws ContentStoreException {
        CollectionInfo ci = getCollection(conf);
        return resetCollection(ci);
    }

    @Override
    public CollectionInfo resetCollection(String collectionName) 
            throws ContentStoreException {
        CollectionInfo ci = getCollection(collectionName);
        return resetCollection(ci);
    }

    /**
     * Empties a collection inside a new revision covering both the content and preprocessor paths,
     * in the CONTENT_UPDATE mode; unlike createCollection, both failure paths roll back.
     */
    @Override
    public CollectionInfo resetCollection(CollectionInfo ci) 
            throws ContentStoreException {
        
        // Prepare.
        CollectionInfo rc = null;
        ExecutionMode currentMode = null;
        RevisionManager rm = null;
        ArchExecution context = ArchExecution.context();
        String comment = "Resetting collection " + ci.getName();
        
        try {
            // Switch to the content update execution mode.
            currentMode = context.setExecutionMode(ExecutionMode.CONTENT_UPDATE);
            rm = context.revisionManager();
            
            // Create a new revision and mark documents.
            rm.createRevision(comment);
            rm.create(
                    "content",
                    ContentStoreHelper.buildRevisionedPath(ci.getName()), comment, true);
            rm.create(
                    "preprocessor",
                    PreprocessorHelper.buildRevisionedPath(ci.getName()), comment, true);
            
            // Reset the collection and commit.
            rc = _resetCollection(ci);
            
            // Mark completed.
            rm.markComplete(comment + " completed successfully.");
            
        } catch(ContentStoreException ex) {
            rollback();
            if(rm != null) {
                try { rm.markFailed(comment + " failed.", ex); }
                catch(RevisionException ex2) {
                    context.log().event(LOG_FATAL, "UNEXPECTED_EXCEPTION", ex2);
                }
            }
            throw ex;
        } catch(Throwable t) {
            rollback();
            if(rm != null) {
                try { rm.markFailed(comment + " failed.", t); }
                catch(RevisionException ex2) {
                    context.log().event(LOG_FATAL, "UNEXPECTED_EXCEPTION", ex2);
                }
            }
            // Throw the appropriate exception.
            if(t instanceof ThreadDeath) { throw (ThreadDeath) t; }
            else { throw new ContentStoreException(t); }
        } finally {
            // Recover.
            if(currentMode != null && !currentMode.equals(ExecutionMode.CONTENT_UPDATE)) {
                // Same rule as createCollection: commit and mode restore only when this call
                // switched the mode.
                commit();
                try {
                    context.setExecutionMode(currentMode);
                } catch (TransportException ex) {
                    throw new ContentStoreException(ex);
                }
            }
        }
        
        return rc;
    }

    /**
     * Deletes all rows of the collection from eight tables, committing after each delete, then
     * resets the collection info and writes it with updateCollection.
     */
    protected CollectionInfo _resetCollection(CollectionInfo ci) 
            throws ContentStoreException {
        
        PreparedStatement ps = null;
        int collectionId = getCollectionId(ci);
        int recordCount = 0;
        String query = null;
        
        try {
            
            // Prepare data for delete statements.
            String qDeleteCollectionDocData = "delete from doc_data  [SQLSERVER_PLACE_HOLDER]  where collection_id = ?";
            String qDeleteCollectionDocAttribute = "delete from doc_attribute  [SQLSERVER_PLACE_HOLDER]  where collection_id = ?";
            String qDeleteCollectionDocSupertitle = "delete from doc_supertitle  [SQLSERVER_PLACE_HOLDER]  where collection_id = ?";
            // Site graph rows are removed when the collection appears on either side of a link,
            // which is why the id is bound twice.
            String qDeleteCollectionSiteGraph = "delete from sitegraph  [SQLSERVER_PLACE_HOLDER]  where parent_collection_id = ? or child_collection_id = ?";
            String qDeleteCollectionStartingPoint = "delete from starting_point  [SQLSERVER_PLACE_HOLDER]  where collection_id = ?";
            String qDeleteCollectionDocMetaInfo = "delete from doc_meta_info  [SQLSERVER_PLACE_HOLDER]  where collection_id = ?";
            String qDeleteCollectionStatistics = "delete from collection_statistics  [SQLSERVER_PLACE_HOLDER]  where collection_id = ?";
            String qDeleteCrawlerState = "delete from crawler_state  [SQLSERVER_PLACE_HOLDER]  where collection_id = ?";
            
            // Delete doc data.
            query = qDeleteCollectionDocData;
            ps = getInsertUpdatePreparedStatement(query);
            ps.setInt(1, collectionId);
            ps.executeUpdate();
            ps.close();
            // Each delete is committed separately, so a failure partway leaves the earlier tables
            // already emptied; each commit also drops the cached document statements.
            commit();
            
            // Delete site graph.
            query = qDeleteCollectionSiteGraph;
            ps = getInsertUpdatePreparedStatement(query);
            ps.setInt(1, collectionId);
            ps.setInt(2, collectionId);
            ps.executeUpdate();
            ps.close();
            commit();
            
            // Delete doc attributes.
            query = qDeleteCollectionDocAttribute;
            ps = getInsertUpdatePreparedStatement(query);
            ps.setInt(1, collectionId);
            ps.executeUpdate();
            ps.close();
            commit();
            
            // Delete doc supertitles.
            query = qDeleteCollectionDocSupertitle;
            ps = getInsertUpdatePreparedStatement(query);
            ps.setInt(1, collectionId);
            ps.executeUpdate();
            ps.close();
            commit();
            
			// Delete doc meta info.
			query = qDeleteCollectionDocMetaInfo;
			ps = getInsertUpdatePreparedStatement(query);
			ps.setInt(1, collectionId);
			ps.executeUpdate();
			ps.close();
			commit();
			
			// Delete crawler state.
			query = qDeleteCrawlerState;
			ps = getInsertUpdatePreparedStatement(query);
			ps.setInt(1, collectionId);
			ps.executeUpdate();
			ps.close();
			commit();
			
			// Delete statistics.
            query = qDeleteCollectionStatistics;
            ps = getInsertUpdatePreparedStatement(query);
            ps.setInt(1, collectionId);
            ps.executeUpdate();
            ps.close();
            commit();
            
            // Delete starting points.
            query = qDeleteCollectionStartingPoint;
            ps = getInsertUpdatePreparedStatement(query);
            ps.setInt(1, collectionId);
            ps.executeUpdate();
            ps.close();
            commit();
            
		 	// The collection row itself stays; only its status, run numbers and statistics are
		 	// reset.
		 	ci.setStatus(CollectionStatus.RESET_COMPLETE);
            // Collection has been reset, clear collection numbers
            ci.setCrawlNum(-1);
            ci.setPrepNum(-1);
            ci.setIndexNum(-1);
            ci.clearStatistics();
            // updateCollection writes the new status and numbers; resetCollection's finally block
            // commits them when that call switched the execution mode.
            updateCollection(ci);
        } catch(SQLException ex) {
            throw new ContentStoreException("SQL_ERROR", new Object[]{query, ci}, ex);
        } finally {
            if(ps != null) {
                try { ps.close(); } catch(SQLException ex) {}
            }
        }
        return ci;
    }

    @Override
    public void baselineCollection(CollectionConfig conf)
            throws ContentStoreException {
        baselineCollection(conf.getCollection());
    }

    /**
     * Flags the statistics rows of the collection's current crawl, prep and index run numbers as
     * baseline; getCollection later reports the highest flagged run of each module. Nothing is
     * committed here.
     */
    @Override
    public void baselineCollection(CollectionInfo collection)
	throws ContentStoreException {
         String qUpdateCollectionBaseline = "update collection_statistics  [SQLSERVER_PLACE_HOLDER]  set baseline = 1 where collection_id = ? and module_name = ? and module_num = ?";
         PreparedStatement ps = null;
         
         // Called for its side effect of resolving and storing the id when it is still negative.
         getCollectionId(collection);
         
         String query = qUpdateCollectionBaseline; 
        
         try {
            ps = getInsertUpdatePreparedStatement(query);
            ps.setInt(1, collection.getId());
            ps.setString(2,"Crawler");
            ps.setInt(3,collection.getCrawlNum());
            ps.executeUpdate();
            
            ps.setInt(1,collection.getId());
            ps.setString(2,"Prep");
            ps.setInt(3,collection.getPrepNum());
            ps.executeUpdate();
            
            ps.setInt(1, collection.getId());
            ps.setString(2,"Indexer");
            ps.setInt(3, collection.getIndexNum());
            ps.executeUpdate();
            
            ps.close();
            ps = null;
        } catch(SQLException ex) {
            throw new ContentStoreException("SQL_ERROR", new Object[]{query, collection}, ex);
        } finally {
            if(ps != null) {
                try { ps.close(); } catch(SQLException ex) {}
            }
        }
    }

    @Override
    public boolean updateCollection(CollectionConfig conf)
            throws ContentStoreException {
        return updateCollection(conf.getCollection());
    }

    /**
     * Writes the collection row, then reconciles the modified statistics with
     * collection_statistics. Nothing is committed here.
     */
    @Override
    public boolean updateCollection(CollectionInfo collection)
            throws ContentStoreException {
        String qUpdateCollection = "update collection  [SQLSERVER_PLACE_HOLDER]  set status_id = ?, status_comment = ?, crawl_num = ?, prep_num = ?, index_num = ? where collection_id = ?"; 
        PreparedStatement ps = null;
        PreparedStatement psInsert = null;
        PreparedStatement psExists = null;
        PreparedStatement psDelete = null;
        
        getCollectionId(collection);
        
        int updateCount = 0;
        String query = null;
        
        try {
            query = qUpdateCollection;
            ps = getInsertUpdatePreparedStatement(qUpdateCollection);
            ps.setInt(1, collection.getStatus().getId());
            ps.setString(2, collection.getStatusComment());
            ps.setInt(3, collection.getCrawlNum());
            ps.setInt(4, collection.getPrepNum());
            ps.setInt(5, collection.getIndexNum());
            ps.setInt(6, collection.getId());
            updateCount = ps.executeUpdate();
            
            // A count other than 1 means no row with this id was updated.
            if(updateCount != 1) {
                throw new ContentStoreException(
                        "INCONSISTENCY_ERROR", new Object[] { collection }, null);
            }
            

            ps.close();

            String qInsertCollectionStatistic = "insert into collection_statistics  [SQLSERVER_PLACE_HOLDER]  (collection_id, module_name, module_num, stat_id, stat_value) values (?, ?, ?, ?, ? )";
            // Check if the statistic already exists.  If it does, check if it is different.  If not, add
            String qExistsCollectionStatistic = "select stat_value from collection_statistics  [SQLSERVER_PLACE_HOLDER]  where collection_id = ? and module_name = ? and module_num = ? and stat_id = ?";
            
            String qDeleteCollectionStatistic = "delete from collection_statistics  [SQLSERVER_PLACE_HOLDER] where collection_id = ? and module_name = ? and module_num = ? and stat_id = ?";
            
            Collection c = collection.getModifiedStatistics();
            if(c != null && c.size() > 0) {
                Log log = Execution.context().log();
                psExists = getPreparedStatement(qExistsCollectionStatistic);
                Iterator it = c.iterator();
                while(it.hasNext()) {
                    CollectionStatistic cs = (CollectionStatistic) it.next();
                    query = qExistsCollectionStatistic;
                    // Module name and run number come from the collection for each statistic, so
                    // each is stored under its own module's current run.
                    String moduleName = collection.getModuleName(cs);
                    int moduleNum = collection.getModuleNum(cs);
                    psExists.setInt(1, collection.getId());
                    psExists.setString(2, moduleName);
                    psExists.setInt(3, moduleNum);
                    psExists.setInt(4, cs.getId());
                    int statisticValue = -1;
                    boolean exists = false;
                    ResultSet rsExists = psExists.executeQuery();
                    if(rsExists.next()) {
                        // There already is a statistic value.  Check if it is the same.  If not, 
                        // delete this entry
                        statisticValue = rsExists.getInt(1);
                        exists = true;
                    }
                    // A stored value is deleted when the statistic was removed from the object or
                    // its value changed; with stored 10 and new 12 the row is deleted here and
                    // reinserted below as 12, while stored 12 against 12 leaves the row untouched.
                    if((!collection.existsStatistic(cs) && exists ) ||
                            (collection.existsStatistic(cs) && exists && statisticValue != collection.getStatistic(cs) )) {
                        // The value in the database must be removed as the new value in the 
                        // object is different
                        if(psDelete == null) {
                            psDelete = getInsertUpdatePreparedStatement(qDeleteCollectionStatistic);
                        }
                        query = qDeleteCollectionStatistic;
                        psDelete.setInt(1, collection.getId());
                        psDelete.setString(2, moduleName);
                        psDelete.setInt(3, moduleNum);
                        psDelete.setInt(4, cs.getId());
                        updateCount = psDelete.executeUpdate();
                        if(updateCount != 1) {
                            throw new ContentStoreException(
                                    "COLLECTION_STATISTIC_DELETE_FAILED", 
                                    new Object[] { new Integer(collection.getId()), moduleName, 
                                    new Integer(moduleNum), cs.getName() } );
                        } else {
                            log.event(LOG_INFORMATION, 
                                    "COLLECTION_STATISTIC_DELETED",
                                    new Object[] { new Integer(collection.getId()), moduleName, 
                                    new Integer(moduleNum), cs.getName() } );
                        }
                        exists = false;
                    }
                    // A statistic present on the object and absent from the table, originally or
                    // after the delete above, is inserted.
                    if(collection.existsStatistic(cs) && !exists) {
                        // Either there is no current value or there is and it has changed.  Add ours as a new entry
                        if(psInsert == null) {
                            psInsert = getInsertUpdatePreparedStatement(qInsertCollectionStatistic);
                        }
                        query = qInsertCollectionStatistic;
                        psInsert.setInt(1,collection.getId());
                        psInsert.setString( 2, moduleName );
                        psInsert.setInt( 3, moduleNum );
                        psInsert.setInt( 4, cs.getId() );
                        psInsert.setInt( 5, collection.getStatistic( cs ) );
                        updateCount = psInsert.executeUpdate();
                        if(updateCount != 1) {
                            clearCacheStatements();
                            conn.rollback();
                            throw new ContentStoreException(
                                    "COLLECTION_STATISTIC_INSERT_FAILED", 
                                    new Object[] { new Integer(collection.getId()), moduleName, 
                                    new Integer(moduleNum), cs.getName(), new Integer(collection.getStatistic( cs))} );
                        } else {
                            log.event(LOG_INFORMATION, 
                                    "COLLECTION_STATISTIC_INSERTED",
                                    new Object[] { new Integer(collection.getId()), moduleName, 
                                    new Integer(moduleNum), cs.getName(), new Integer(collection.getStatistic( cs))} );
                        }
                    }
                }
                // After a full pass all statistics are marked unmodified, so an immediate second
                // call writes none of them.
                collection.markAllStatisticsModified(false);
            }
            
           
        } catch(SQLException ex) {
            throw new ContentStoreException("SQL_ERROR", new Object[]{query, collection}, ex);
	 } finally {
            if(ps != null) {
                try { 
                    ps.close(); 
                } catch(SQLException ex) {
                }
            }
            if(psExists != null) {
                try { 
                    psExists.close(); 
                } catch(SQLException ex) {
                }
            }
            if(psDelete != null) {
                try {
                    psDelete.close();
                } catch(SQLException ex) {
                }
            }
            if(psInsert != null) {
                try {
                    psInsert.close();
                } catch (SQLException ex) {
                }
            }
            
        } 
        
        return true;
    }

    public long[] getCollectionSiteGraph(CollectionConfig conf)
            throws ContentStoreException {
        CollectionInfo ci = getCollection(conf);
        return getCollectionSiteGraph(ci);
    }

	public long[] getCollectionSiteGraph(String collectionName)
			throws com.renrevia.content.ContentStoreException {

		CollectionInfo ci = getCollection(collectionName);
		return getCollectionSiteGraph(ci);
	}

	/**
	 * Returns the collection's links as packed longs, parent doc id high and child doc id low, in
	 * parent then child order; for parent 3 and child 9 the value is 3 × 2^32 + 9 = 12884901897.
	 */
	public long[] getCollectionSiteGraph(CollectionInfo ci)
			throws com.renrevia.content.ContentStoreException {

		String qGetCollectionDataSize = "select parent_doc_id, child_doc_id from sitegraph  [SQLSERVER_PLACE_HOLDER] "
				+ " where collection_id = ? "
				+ "order by parent_doc_id, child_doc_id";
		PreparedStatement ps = null;
		ResultSet rs = null;
		long[] rc = new long[0];
		int collectionId = getCollectionId(ci);
		try {
			long[] tmp = new long[4096];
			int offset = 0;
			ps = getPreparedStatement(qGetCollectionDataSize);
			ps.setInt(1, collectionId);

			rs = ps.executeQuery();
			while (rs.next()) {
				// parent id in the upper 32 bits, child id in the lower
				long l = (rs.getLong(1) << 32) | (rs.getInt(2));
				// The buffer grows by 4096 entries when full; 5000 links fill a buffer grown once
				// to 8192, and the result is trimmed to exactly 5000.
				if (offset >= tmp.length) {
					long[] newTmp = new long[tmp.length + 4096];
					System.arraycopy(tmp, 0, newTmp, 0, tmp.length);
					tmp = newTmp;
				}
				tmp[offset++] = l;
			}

			// An empty graph returns the zero-length array set above, never null.
			if (offset > 0) {
				rc = new long[offset];
				System.arraycopy(tmp, 0, rc, 0, offset);
			}
		} catch (SQLException ex) {
			throw new ContentStoreException("SQL_ERROR", new Object[] {
					qGetCollectionDataSize, ci }, ex);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
				}
			}
		}

		return rc;

	}

	public long getCollectionDataSize(CollectionConfig conf)
			throws com.renrevia.content.ContentStoreException {
		CollectionInfo ci = getCollection(conf);
		return getCollectionDataSize(ci);
	}

	public long getCollectionDataSize(String collectionName)
			throws com.renrevia.content.ContentStoreException {
		CollectionInfo ci = getCollection(collectionName);
		return getCollectionDataSize(ci);
	}

	/**
	 * Sums the original sizes of the collection's RAW components and converts bytes to kilobytes
	 * by integer division, so 5000 bytes give 4. With no rows the SUM is NULL, which getLong reads
	 * as 0.
	 */
	public long getCollectionDataSize(CollectionInfo ci)
			throws com.renrevia.content.ContentStoreException {
		String qGetCollectionDataSize = "select sum( orig_data_size ) from doc_data  [SQLSERVER_PLACE_HOLDER] "
				+ " where collection_id = ?"
				+ "and data_type_id = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		long rc = 0;
		int collectionId = getCollectionId(ci);
		try {
			ps = getPreparedStatement(qGetCollectionDataSize);
			ps.setInt(1, collectionId);
			ps.setInt(2, DataComponent.RAW.getId());

			rs = ps.executeQuery();
			if (rs.next()) {
				rc = rs.getLong(1);
				rc = rc / 1024;
			}
		} catch (SQLException ex) {
			throw new ContentStoreException("SQL_ERROR", new Object[] {
					qGetCollectionDataSize, ci }, ex);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
				}
			}
		}
		return rc;
	}

	/**
	 * Stores the crawler state as a Java-serialized blob, updating the collection's crawler_state
	 * row when one exists and inserting it otherwise. Nothing is committed here.
	 */
	@Override
	public void setCrawlerState(CrawlerState state, CollectionConfig conf)
			throws com.renrevia.content.ContentStoreException {
		String qInsertCrawlerState = "insert into crawler_state  [SQLSERVER_PLACE_HOLDER] " + " ( collection_id, state_value ) "
				+ "values ( ?, ? )";
		String qUpdateCrawlerState = "update crawler_state  [SQLSERVER_PLACE_HOLDER] " + " set state_value = ? "
				+ "where collection_id = ?";
		int collectionId = getCollectionId(conf);
		byte[] buffer = null;
		ByteArrayOutputStream baos = null;

		try {
			baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			// Only the object returned by state.get() is serialized; an object that cannot be
			// serialized makes writeObject throw, and the call fails with UNKNOWN_ERROR.
			oos.writeObject(state.get());
			oos.flush();
			buffer = baos.toByteArray();
		} catch (IOException ex) {
			throw new ContentStoreException("UNKNOWN_ERROR",
					new Object[] { conf }, ex);
		} finally {
			try {
				if (baos != null)
					baos.close();
			} catch (IOException ex) {
			}
		}

		PreparedStatement ps = null;
		int updateCount = 0;
		InputStream is = null;
		String query = qUpdateCrawlerState;

		try {
			ps = getInsertUpdatePreparedStatement(query);
			is = new ByteArrayInputStream(buffer);
			ps.setBinaryStream(1, is, buffer.length);
			ps.setInt(2, collectionId);

			// The update is tried first; on a collection's first save no row exists, the count is
			// 0 and the insert below runs.
			updateCount = ps.executeUpdate();

			if (updateCount != 1) {
				// Statement and stream are replaced because the insert binds the same bytes in a
				// different slot.
				ps.close();

				try {
					is.close();
				} catch (IOException ex) {
				}

				query = qInsertCrawlerState;
				ps = getInsertUpdatePreparedStatement(query);
				is = new ByteArrayInputStream(buffer);

				ps.setInt(1, collectionId);
				ps.setBinaryStream(2, is, buffer.length);

				updateCount = ps.executeUpdate();

				if (updateCount != 1) {
					throw new ContentStoreException("INCONSISTENCY_ERROR",
							new Object[] { conf }, null);
				}
			}

		} catch (SQLException ex) {
			throw new ContentStoreException("SQL_ERROR", new Object[] { conf,
					query }, ex);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException ex) {
			}

			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException ex) {
			}

		}
	}

	/**
	 * Reads and deserializes the stored state; with no row the returned CrawlerState has nothing
	 * set.
	 */
	@Override
	public CrawlerState getCrawlerState(CollectionConfig conf)
			throws com.renrevia.content.ContentStoreException {
		CrawlerState rc = new CrawlerState();
		int collectionId = getCollectionId(conf);

		String qGetCrawlerState = "select state_value from crawler_state  [SQLSERVER_PLACE_HOLDER] ";
		qGetCrawlerState = qGetCrawlerState + " where collection_id = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		InputStream is = null;

		try {
			ps = getPreparedStatement(qGetCrawlerState);
			ps.setInt(1, collectionId);

			// Execution and stream reading hold the connection's monitor, as in getDocumentData.
			synchronized (conn) {
				rs = ps.executeQuery();
				if (rs.next()) {
					is = rs.getBinaryStream(1);
					ObjectInputStream ois = new ObjectInputStream(is);

					Serializable state = (Serializable) ois.readObject();
					rc.set(state);
					is.close();
					is = null;
				}
			}
		} catch (SQLException ex) {
			throw new ContentStoreException("SQL_ERROR", new Object[] { conf,
					qGetCrawlerState }, ex);
		} catch (IOException ex) {
			throw new ContentStoreException("UNKNOWN_ERROR", new Object[] {
					conf, qGetCrawlerState }, ex);
		} catch (ClassNotFoundException ex) {
			throw new ContentStoreException("UNKNOWN_ERROR", new Object[] {
					conf, qGetCrawlerState }, ex);
		} finally {
			try {
				if (is != null) {
					is.close();
				}

				if (ps != null) {
					ps.close();
				}
			} catch (SQLException ex) {
			} catch (IOException ex) {
			}

		}
		return rc;
	}

	/**
	 * Loads the rankable documents of every configured collection that the database also holds,
	 * attaches to each the documents linking to it from the site graph, counts forward links on
	 * the linking documents, and passes all loaded documents to DocRanker. Returns them as an
	 * array.
	 */
	@Override
	public Document[] calculateRankings()
			throws com.renrevia.content.ContentStoreException {
		TIntObjectHashMap linkedHash = null;
		PreparedStatement ps = null, docsPS = null;
		ResultSet rs = null, docsRS = null;
		Document doc = null;
		int collectionCount, totalCount = 0;
		Document[] rc = new Document[0];
		String qGetAllCollections = 	"select collection_name from collection order by collection_id";
		// Only live, indexable documents with a 2xx status are loaded, with just the fields the
		// ranking uses.
		String qGetAllDocuments =	"select uuid, doc_id, creation_time, last_modified_time, recency, ranking from doc_meta_info  [SQLSERVER_PLACE_HOLDER] "  +
									" where collection_id = ? " +
									"and status_code >= 200 and status_code < 300 "  +
									"and is_deleted = 0 " +
									"and indexing_allowed = 1 " +
									"order by doc_id";
		// The link query is not limited to one collection; it returns every link with both ends
		// set, ordered by child so each child's parents arrive together.
		String qGetDocumentLinks =	"select child_doc_id, parent_doc_id from sitegraph  [SQLSERVER_PLACE_HOLDER] " +
									" where child_doc_id is NOT NULL AND parent_doc_id is NOT NULL " +
									"order by child_doc_id, parent_doc_id";
		TIntObjectHashMap docHash = null; 
		String query = "";
		long start, end;

		try
		{
			docHash = new TIntObjectHashMap();
			
			start = System.currentTimeMillis();
			
			query = qGetAllCollections;
			ps = getPreparedStatement(query);
			rs = ps.executeQuery();
			
			List dbCollections = new ArrayList();
			while(rs.next()){
				String collectionName = rs.getString(1);
				dbCollections.add(collectionName);
				
			}
            // Configured names are kept only if the database knows them; when the collection table
            // is empty the configured list is used unfiltered.
            List collectionNames = CollectionUtils.getConfiguredCollections();
			//Make sure Config is consistent with DB
			if(dbCollections.size()>0)
				collectionNames.retainAll(dbCollections);
			
			for(int i=0;i< collectionNames.size(); i++){
				String collectionName = (String)collectionNames.get(i);
				CollectionInfo info = getCollection(collectionName);
				Execution.context().log().event(LOG_EVENT, "RANKING_COLLECTION", collectionName);
				
				query = qGetAllDocuments;
				docsPS = getPreparedStatement(query);
				docsPS.setInt(1, info.getId());
				docsRS = docsPS.executeQuery();
				collectionCount = 0;
				
				while (docsRS.next()) {
					//create documents for the given collection
					doc = new Document(info, docsRS.getString(1),
							docsRS.getInt(2), this);
					doc.setCreationTime(docsRS.getTimestamp(3));
					doc.setLastModificationTime(docsRS.getTimestamp(4));
					doc.setRecency(docsRS.getDouble(5));
					doc.setRanking(docsRS.getDouble(6));
					collectionCount++;
					// Documents are keyed by getUniqueId, and the link pass looks site graph ids
					// up in this same map.
					docHash.put(doc.getUniqueId(), doc);
				}
				
				docsRS.close();
				docsPS.close();
				totalCount+=collectionCount;
				Execution.context().log()
				.event(LOG_EVENT, "RANKING_COLLECTION_DOCCOUNT",collectionName, Integer.valueOf(collectionCount));
				Execution.context().log().event(LOG_EVENT, "RANKING_TOTAL_DOCCOUNT",collectionName,Integer.valueOf(totalCount));				
			}		
			end = System.currentTimeMillis();
            Execution.context().log().event(LOG_EVENT, "RANKING_CONTENT_GATHERING_TIME", new Long(end - start));
			docsPS = null;
			docsRS = null;
			doc = null;
			if (rs != null) {
				rs.close();
			}

			start = System.currentTimeMillis();

			// linkedHash remembers documents already seen in links, so each is fetched from
			// docHash once.
			linkedHash = new TIntObjectHashMap(docHash.size() / 2);

			query = qGetDocumentLinks;
			ps = getPreparedStatement(query);

			rs = ps.executeQuery();
			int priorChildId = -1;
			Collection referers = null;

			while (rs.next()) {
				int childId = rs.getInt(1);
				// A new child id closes the previous group: the collected referers are handed to
				// the previous child before a new list starts.
				if (priorChildId != childId) {
					priorChildId = childId;

					if ((doc != null) && (referers != null)
							&& (referers.size() > 0)) {
						doc.setReferers(referers);
						referers = null;
					}

					referers = new ArrayList();
					doc = ((Document) docHash.get(childId));

					// A child that is not loaded or should not be processed is skipped at the
					// start of its group.
					if ((doc == null) || !doc.shouldProcess()) {
						continue;
					}

					linkedHash.put(childId, doc);
				}

				int parentId = rs.getInt(2);
				Document parent = (Document) linkedHash
						.get(parentId);

				if (parent == null) {
					parent = ((Document) docHash.get(parentId));

					if (parent != null) {
						linkedHash.put(parentId, parent);
					}
				}

				// Missing and deleted parents are left out of the referer list.
				if ((parent == null) || parent.isDeleted()) {
					continue;
				}

				if (parent != null) {
					referers.add(parent);
					// Each accepted link adds one to the parent's forward link count.
					parent.incForwardLinkCount();
				}
			}
			
			// The last group has no following child to close it, so its referers are set here.
			if (doc != null && referers != null && referers.size() > 0) {
				doc.setReferers(referers);
				
			} 
			end = System.currentTimeMillis();
            Execution.context().log().event(LOG_EVENT, "RANKING_REFERERS_BUILDING_TIME", new Long(end - start));
			linkedHash = null;
		} 
		catch (SQLException ex) {
			throw new ContentStoreException("SQL_ERROR", new Object[] { "all collections",
					query }, ex);
		}
		finally {
			linkedHash = null;

			try {
			
				if (docsPS != null) {
					docsPS.close();
				}
				if (ps != null) {
					ps.close();
				}
					
				if (rs != null) {
					rs.close();
				}		
					
				if (docsRS != null) {
					docsRS.close();
				}

			} catch (SQLException ex) {
			}
		}

		try {
		
			if (docsPS != null) {
				docsPS.close();
			}
			if (ps != null) {
				ps.close();
			}
				
			if (rs != null) {
				rs.close();
			}	
		
			if (docsRS != null) {
				docsRS.close();
			}
		} catch (SQLException ex) {
		}

		try {
			Object[] o = docHash.getValues();

			Execution.context()
					.log()
					.event(LOG_INFORMATION, "FOUND_LINKED_DOCUMENTS", new Object[] {"all collections",
							new Integer(o != null ? o.length : 0) });

			if ((o != null) && (o.length > 0)) {
				List temp = Arrays.asList(o);
				rc = (Document[])temp.toArray(new Document[0]);
				Execution.context().log()
						.event(LOG_INFORMATION, "CALLING_DOC_RANKER","all collections", new Integer(5));
				 start = System.currentTimeMillis();
				// Every loaded document is ranked, including those without links; the 5 is passed
				// through to DocRanker as given.
				DocRanker.rankDocuments(rc, 5);
				 end = System.currentTimeMillis();
	             Execution.context().log().event(LOG_EVENT, "RANKING_DOC_RANKING_TIME", new Long(end - start));
			}
		} catch (Exception ex) {
			throw new ContentStoreException("UNKNOWN_ERROR", null, ex);
		}

		return rc;
	}

	@Override
	public void markChildDocumentsAsDeleted(CollectionConfig conf,
			Document document) throws ContentStoreException {
		markChildDocumentsAsDeleted(conf.getCollection(), document);
	}

	/**
	 * Marks the direct children of a document, those whose parent_id is its doc id, as deleted;
	 * grandchildren are not followed. Child ids are read first, then updated one at a time and
	 * committed.
	 */
	@Override
	public void markChildDocumentsAsDeleted(CollectionInfo collection,
			Document document) throws ContentStoreException {
		int collectionId = getCollectionId(collection);
		int docId = document.getDocId();
		//get all child documents
		String qCildDocuments = "select doc_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER]  "
				+ "where collection_id = ? and parent_id = ? ";

		//mark each child document as deleted
		String qDeleteChildDocuments = "update doc_meta_info  [SQLSERVER_PLACE_HOLDER]  "
				+ "set is_deleted = 1 " + "where doc_id = ? "
				+ "and collection_id = ?";

		PreparedStatement ps = null;
		ResultSet rs = null;
		IntArrayList docIDList  = new IntArrayList();

		//Execute query to find that child documents
		try {
			ps = getPreparedStatement(qCildDocuments);
			ps.setInt(1, collectionId);
			ps.setInt(2, docId);

			rs = ps.executeQuery();
			while (rs.next()) {
				int childDocID = rs.getInt(1);
				docIDList.add(childDocID);
			}
		} catch (SQLException ex) {
			throw new ContentStoreException("SQL_ERROR", new Object[] { qCildDocuments,
					collection }, ex);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
				}
			}
		}

		int updateCount = 0;

		//Mark each document as deleted
		int size = docIDList.size();
		// With no children, nothing is updated or committed.
		if (size > 0) {
			try {
				ps = getInsertUpdatePreparedStatement(qDeleteChildDocuments);
				for (int i = 0; i < size; i++) {
					ps.setInt(1, docIDList.get(i));
					ps.setInt(2, collectionId);
					updateCount += ps.executeUpdate();
				}

				// Logged as an error when children were found but none of the updates changed a
				// row.
				if (updateCount < 1) {
					Execution.context()
							.log()
							.event(
									LOG_ERROR,
									"NO_CHILD_DOCUMENTS_TO_DELETE",
									new Object[] { collection,
											document });
				}
				ps.close();
				ps = null;
			} catch (SQLException ex) {
				throw new ContentStoreException("SQL_ERROR", new Object[] {
						qDeleteChildDocuments, collection }, ex);
			} finally {
				if (ps != null) {
					try {
						ps.close();
					} catch (SQLException ex) {
					}
				}
				// The commit sits in finally, so it also runs after a failed update.
				commit();
			}
		}
	}

	/**
	 * Looks up a document's doc id by its uuid, attaches inCi to the document when it has no
	 * collection, and stores the found id on the document.
	 */
	protected int retrieveDocId(CollectionInfo inCi, Document doc)
			throws com.renrevia.content.ContentStoreException {
		int rc = 0;

		CollectionInfo ci = doc.getCollection();

		if (ci == null) {
			ci = inCi;
			doc.setCollection(ci);
		}

		String qRetrieveDocIdByUUID = "select doc_id from collection, doc_meta_info  [SQLSERVER_PLACE_HOLDER]  "
				+ "where doc_meta_info.collection_id = ? "
				+ "and doc_meta_info.uuid = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = getPreparedStatement(qRetrieveDocIdByUUID);
			ps.setInt(1, ci.getId());
			ps.setString(2, doc.getUUID());
			rs = ps.executeQuery();

			// No row, a NULL doc_id and any SQL failure all raise DOCUMENT_DOES_NOT_EXIST.
			if (!rs.next()) {
				throw new ContentStoreException("DOCUMENT_DOES_NOT_EXIST",
						new Object[] { Integer.valueOf(ci.getId()),
								doc.getUUID() });
			}

			rc = rs.getInt(1);

			if (rs.wasNull()) {
				throw new ContentStoreException("DOCUMENT_DOES_NOT_EXIST",
						new Object[] { Integer.valueOf(ci.getId()),
								doc.getUUID() });
			}

			doc.setDocId(rc);

			Execution.context()
					.log()
					.event(
							LOG_INFORMATION,
							"DOCUMENT_RETRIEVED",
							new Object[] { Integer.valueOf(ci.getId()),
									doc.getUUID(),
									Integer.valueOf(doc.getDocId()),
									doc.getExternalURL() });

		} catch (SQLException ex) {
			throw new ContentStoreException("DOCUMENT_DOES_NOT_EXIST",
					new Object[] { Integer.valueOf(ci.getId()), doc.getUUID() },
					ex);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
				}
			}
		}

		return rc;
	}

	/**
	 * Deferred action given to the result sets of getContent: firing it frees the content of the
	 * previous document and loads the next document's data with the fetch profile.
	 */
	class DocumentContentAction implements DeferedAction {
		protected CollectionInfo ci;
		protected DocumentFetchProfile dfp;

		public DocumentContentAction(CollectionInfo ci) {
			// Without an explicit profile it uses DocumentFetchProfile.defaultProfile.
			this(ci, DocumentFetchProfile.defaultProfile);
		}

		public DocumentContentAction(CollectionInfo ci, DocumentFetchProfile dfp) {
			this.ci = ci;
			this.dfp = dfp;
		}

		@Override
		public Object fire(Object prior, Object next) {
			Document doc, priorDoc;

			priorDoc = (Document) prior;

			// free the content held by the previously processed document
			if (priorDoc != null) {
				// Every component in the previous document's content map is released, so through
				// this action at most one document's content stays loaded.
				Iterator it = priorDoc.getContentMap().keySet().iterator();

				while (it.hasNext()) {
					DataComponent dc = (DataComponent) it.next();
					priorDoc.releaseContent(dc);
				}
			}

			doc = (Document) next;

			try {
				getDocumentData(doc, dfp);
				return doc;
			} catch (ContentStoreException ex) {
				// fire cannot throw checked exceptions, so content store failures are wrapped in
				// RenreviaRuntimeException.
				throw new RenreviaRuntimeException(ex);
			}
		}

	}
	
	@Override
	public int getCollectionSize(CollectionConfig conf)
	throws com.renrevia.content.ContentStoreException {
		CollectionInfo ci = getCollection(conf);
		return getCollectionSize(ci);
	}
	
	@Override
	public int getCollectionSize(String collectionName)
	throws com.renrevia.content.ContentStoreException {
		CollectionInfo ci = getCollection(collectionName);
		return getCollectionSize(ci);
	}
	
	/**
	 * Counts every metadata row of the collection, deleted ones included.
	 */
	@Override
	public int getCollectionSize(CollectionInfo ci)
	throws com.renrevia.content.ContentStoreException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		int nCount = 0;
		String qSQL = "select count(*) as cnt from doc_meta_info  [SQLSERVER_PLACE_HOLDER]  where doc_meta_info.collection_id = ?";
		try {
			int collectionId = getCollectionId(ci);
			ps = getPreparedStatement(qSQL);
			ps.setInt(1, collectionId);
			rs = ps.executeQuery();
			// COUNT returns a single row; the loop keeps its value.
			while (rs.next()) {
				nCount = rs.getInt(1);
			}
				
		} catch (SQLException ex) {
			throw new ContentStoreException("SQL_ERROR", new Object[] {
					ci, qSQL }, ex);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
				}
			}
		}
		return nCount;
	}
	
	@Override
	public int getAcceptedCount(CollectionConfig conf)
	throws com.renrevia.content.ContentStoreException {
		CollectionInfo ci = getCollection(conf);
		return getAcceptedCount(ci);
	}
	
	@Override
	public int getAcceptedCount(String collectionName)
	throws com.renrevia.content.ContentStoreException {
		CollectionInfo ci = getCollection(collectionName);
		return getAcceptedCount(ci);
	}
	
	/**
	 * Counts live documents allowed for indexing with a status from 200 to 299.
	 */
	@Override
	public int getAcceptedCount(CollectionInfo ci)
	throws com.renrevia.content.ContentStoreException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		int nCount = 0;
		String qSQL = 	"SELECT " +
				"    count(*) FROM " +
				"    doc_meta_info  [SQLSERVER_PLACE_HOLDER] " +
				"WHERE " +
				"    collection_id = ? " ;
		qSQL += "AND " +
		"    indexing_allowed = 1 " +
		"AND " +
		"    status_code >= 200 " +
		"AND " +
		"    status_code < 300 " +
		"AND " +
		"    is_deleted = 0";
		try {
			int collectionId = getCollectionId(ci);
			ps = getPreparedStatement(qSQL);
			ps.setInt(1, collectionId);
			rs = ps.executeQuery();
			while (rs.next()) {
				nCount = rs.getInt(1);
			}
				
		} catch (SQLException ex) {
			throw new ContentStoreException("SQL_ERROR", new Object[] {
					ci, qSQL }, ex);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
				}
			}
		}
		return nCount;
	}

    /**
     * Resets the statistics, then sets NUM_TOTAL_DOCS and TOTAL_DOCS_SIZE_K from the collection's
     * documents that are not deleted and should be processed; two such documents of 3K and 5K plus
     * one deleted give 2 and 8.
     */
    public CollectionInfo populateCrawlerCollectionStatistics(CollectionInfo ci)
            throws ContentStoreException {
        ci.resetStatistics();
        Collection c = getAllDocuments(
                ci.getName());
        int totalNumDocs = 0;
        int numDelDocs = 0;
        int num20XDocs = 0;
        int num30XDocs = 0;
        int num40XDocs = 0;
        int num50XDocs = 0;
        // Sizes are summed in kilobytes as an int.
        int totalDocSizeK = 0;
        if (c != null) {
            Iterator it = c.iterator();
            while (it.hasNext()) {
                Document d = (Document) it.next();
                // Count deleted documents
                if (d.isDeleted()) {
                    numDelDocs++;
                }
                if (d.isDeleted()) {
                    // Skip all deleted docs.
                    continue;
                }
                int status = d.getStatusCode();
                if (status >= 500) {
                    num50XDocs++;
                } else if (status >= 400) {
                    num40XDocs++;
                } else if (status >= 300) {
                    num30XDocs++;
                } else if (status >= 200) {
                    num20XDocs++;
                }
                // Only documents passing shouldProcess add to the two totals.
                if (!d.shouldProcess()) {
                    continue;
                }
                totalNumDocs++;
                totalDocSizeK += d.getDocSizeK();
            }
        }
        ci.addStatistic(CollectionStatistic.NUM_TOTAL_DOCS, totalNumDocs);
        ci.addStatistic(CollectionStatistic.TOTAL_DOCS_SIZE_K, totalDocSizeK);
        return ci;
    }

    /**
     * Sets TOTAL_DOCS_CAN_PREPROCESS to the count of live, indexable 2xx documents and
     * TOTAL_DOCS_PREPROCESSED to how many of those have an IQXML data row.
     */
    public CollectionInfo populatePreprocessorCollectionStatistics(CollectionInfo ci)
            throws ContentStoreException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        String query = null;
        int totalDocsShouldProcess = 0;
        int totalActualProcessed = 0;

        ci.resetStatistics();

        try {
            query = "SELECT "
                    + "    count(*) "
                    + "FROM "
                    + "    doc_meta_info  [SQLSERVER_PLACE_HOLDER] "
                    + "WHERE "
                    + "    collection_id = ? AND "
                    + "    indexing_allowed = 1 AND "
                    + "    status_code >= 200 AND "
                    + "    status_code < 300 AND "
                    + "    is_deleted = 0";
            ps = getPreparedStatement(query);
            ps.setInt(1, ci.getId());
            rs = ps.executeQuery();
            if (rs.next()) {
                totalDocsShouldProcess = rs.getInt(1);
            }
            query = "SELECT "
                    + "    count(*) "
                    + "FROM "
                    + "    doc_meta_info, "
                    + "    doc_data  [SQLSERVER_PLACE_HOLDER] "
                    + " "
                    + "WHERE "
                    + "    doc_meta_info.collection_id = doc_data.collection_id AND "
                    + "    doc_meta_info.doc_id = doc_data.doc_id AND "
                    + "    doc_meta_info.collection_id = ? AND "
                    + "    data_type_id = ? AND "
                    + "    indexing_allowed = 1 AND "
                    + "    status_code >= 200 AND "
                    + "    status_code < 300 AND "
                    + "    is_deleted = 0";
            ps = getPreparedStatement(query);
            ps.setInt(1, ci.getId());
            ps.setInt(2, DataComponent.IQXML.getId());
            rs = ps.executeQuery();
            if (rs.next()) {
                totalActualProcessed = rs.getInt(1);
            }
            ci.addStatistic(CollectionStatistic.TOTAL_DOCS_CAN_PREPROCESS,
                    totalDocsShouldProcess);
            ci.addStatistic(CollectionStatistic.TOTAL_DOCS_PREPROCESSED,
                    totalActualProcessed);
        } catch (SQLException ex) {
            throw new ContentStoreException("SQL_ERROR", new Object[]{
                        query
                    }, ex);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException ex) {
                }
            }
        }
        return ci;
    }

    /**
     * Stores the counts given by the caller after resetting the statistics; nothing is read from
     * the database.
     */
    public CollectionInfo populateIndexerCollectionStatistics(
            CollectionInfo ci,
            int totalDocs,
            int docsIndexed)
            throws ContentStoreException {
        ci.resetStatistics();
        ci.addStatistic(CollectionStatistic.TOTAL_DOCS_CAN_INDEX, totalDocs);
        ci.addStatistic(CollectionStatistic.TOTAL_DOCS_INDEXED, docsIndexed);
        return ci;
    }

    public boolean evaluatePreprocessorStatistics(
            CollectionInfo ci,
            PrintWriter info)
            throws ContentStoreException {
        return true;
    }

    public boolean evaluateIndexerStatistics(
            CollectionInfo ci,
            PrintWriter info)
            throws ContentStoreException {
        return true;
    }

    /**
     * Checks the crawl statistics against the collection's validation conditions and returns false
     * at the first failing one; test crawls pass without any check.
     */
    public boolean evaluateCrawlerStatistics(CollectionInfo colInfo, PrintWriter info, TaskStatus taskStatus) {

        //If this is a testCrawl, validation shouldn't happen
        if (taskStatus.isTestMode()) {
            return true;
        }

        //Get the validation conditions
        Collection conditions = colInfo.getValidationConditions();
        // Conditions of any type other than the two handled below are never made ready and are
        // skipped.
        EventInstance startCrawlStats = ContentLogEvents.startContentStatisticsEvaluationStart(conditions.size());

        //For each condition perform the validation
        for (Iterator it = conditions.iterator(); it.hasNext();) {
            //Flag to determine if validation condition is ready to test
            boolean readyToValidate = false;

            //Generic validation condition
            ValidationCondition condition = (ValidationCondition) it.next();


            //Depending on the type of condition, populate the value needed for validation
            if (condition instanceof NumericValidationCondition) {

                //Numeric condition - get the actual value and add to the test condition
                NumericValidationCondition numericCondition = (NumericValidationCondition) condition;
                // A numeric condition receives the collection's current value of its statistic
                // before evaluation.
                CollectionStatistic stat = numericCondition.getStatistic();
                long actualValue = colInfo.getStatistic(stat);
                numericCondition.setActualValue(actualValue);
                readyToValidate = true;
            } else if (condition instanceof DocumentPatternValidationCondition) {

                //Document Pattern condition - Get all documents from the content store, set in the condition
                DocumentPatternValidationCondition patternCondition = (DocumentPatternValidationCondition) condition;

                try {

                    String collectionName = colInfo.getName();
                    // A pattern condition receives every document of the collection from the
                    // execution context's content store.
                    Collection allDocs = Execution.context().content().getAllDocuments(collectionName);
                    patternCondition.setDocumentCollection(allDocs);
                    readyToValidate = true;
                } catch (ContentStoreException cs) {

                    //Log an event
                    Execution.context().log().event(LOG_FATAL, "Unable to evaluate statistic: " + cs.getMessage());
                    // When the documents cannot be read, the failure is logged and the condition
                    // is skipped, so it does not count as failed.
                    readyToValidate = false;
                }
            }

            //If everything is set, evaluate condition
            if (readyToValidate) {

                //If condition test fails, record event and stop validation - otherwise, config is valid
                if (!condition.evaluate()) {

                    ContentLogEvents.recordContentStatisticsFailureValidation(condition.toString());

                    //Mark end of crawl validation
                    ContentLogEvents.endEvent(startCrawlStats);

                    // The end event is recorded before returning, so the evaluation is closed on
                    // both exits.
                    return false;
                } else {

                    ContentLogEvents.recordContentStatisticsSucceededValidation(condition.toString());
                }
            }
        }

        //Mark end of crawl validation
        ContentLogEvents.endEvent(startCrawlStats);

        //Done - return true
        return true;
    }

    /**
     *  Gets the query string corresponding to a query template - either from
     *  a map of cached strings, or based on the configured datasource type
     *  (ie., SQL Server).
     *
     */
    protected String getTokenReplacedStr(String sql, String replaceStr) {
        String replacedSql = null;
        // The cache is keyed by the template alone, so a template already rewritten with one hint
        // returns that text even when a different hint is passed now.
        if (sqlStatementMap.containsKey(sql)) {
            replacedSql = (String) sqlStatementMap.get(sql);
        } else {
            if (ds.isSQLServer()) {
                replacedSql = replaceSQLHolder(sql, replaceStr);
            } else {
                // Other databases get a plain space in place of the marker.
                replacedSql = replaceSQLHolder(sql, " ");
            }
            sqlStatementMap.put(sql, replacedSql);
        }
        return replacedSql;
    }

    /**
     *  Creates a prepared statement from a query template for a modifying
     *  statement (INSERT/UPDATE/DELETE).
     *
     *  If a SQL Server database is being used, add a row lock hint to the
     *  query.
     *
     */
    protected PreparedStatement getInsertUpdatePreparedStatement(String sql)
            throws ContentStoreException {
        String replacedSql = null;
        if (sqlStatementMap.containsKey(sql)) {
            replacedSql = (String) sqlStatementMap.get(sql);
        } else {
            if (ds.isSQLServer()) {
                replacedSql = replaceSQLHolder(sql, " WITH (ROWLOCK) ");
            } else {
                replacedSql = replaceSQLHolder(sql, " ");
            }
            sqlStatementMap.put(sql, replacedSql);
        }
        // A new statement is prepared on every call; closing it is the caller's job.
        return _getPreparedStatement(replacedSql);
    }

    /**
     * Prepares a read query, with a NOLOCK hint on SQL Server and a space elsewhere, through the
     * same cached marker replacement.
     */
    protected PreparedStatement getPreparedStatement(String sql)
            throws ContentStoreException {
        String replacedSql = null;
        if (sqlStatementMap.containsKey(sql)) {
            replacedSql = (String) sqlStatementMap.get(sql);
        } else {
            if (ds.isSQLServer()) {
                replacedSql = replaceSQLHolder(sql, " WITH (NOLOCK) ");
            } else {
                replacedSql = replaceSQLHolder(sql, " ");
            }
            sqlStatementMap.put(sql, replacedSql);
        }
        return _getPreparedStatement(replacedSql);
    }

    /**
     * Obtains the connection through getConnection, opening it on first use, and prepares the text
     * exactly as given; database errors become SQL_ERROR.
     */
    protected PreparedStatement _getPreparedStatement(String sql)
            throws ContentStoreException {
        PreparedStatement ps = null;
        try {
            conn = getConnection();
            ps = conn.prepareStatement(sql);
        } catch (DBException ex) {
            throw new ContentStoreException("SQL_ERROR", null, ex);
        } catch (SQLException ex) {
            throw new ContentStoreException("SQL_ERROR", null, ex);
        }
        return ps;
    }

    /**
     *  In general, this function is called as follows:
     *  - first parameter is the SQL template string
     *  - second parameter is generally the SQL Server locking specification
     *  (ie., " WITH (NOLOCK) ", " WITH (ROWLOCK) ", etc.)
     *
     *  The <CODE>SQLSERVER_PLACE_HOLDER</CODE> is a token in a query
     *  representing the position in a query where the locking statement goes.
     *
     *  For other databases, the token is simply replaced with a space.
     *
     */
    private String replaceSQLHolder(String sql, String replaceToken) {
        // indexOf finds the first marker, so one call rewrites one marker; a template without a
        // marker is returned untouched.
        int startPos = sql.indexOf(" [SQLSERVER_PLACE_HOLDER] ");
        if (startPos == -1) {
            return sql;
        }
        // "doc_meta_info  [marker] where" with " WITH (NOLOCK) " becomes "doc_meta_info  WITH
        // (NOLOCK) where": the marker's own spaces are dropped and the replacement supplies its
        // own.
        sql = sql.substring(0, startPos) + replaceToken + sql.substring(startPos + SQLSERVER_PLACE_HOLDER_LEN);
        return sql;
    }

    /*
    ===========================================================================
    Public Methods
    ===========================================================================
     */
    /**
     * Get methods
     */
    public Connection getConnection()
            throws DBException {
        // The connection is opened once; with autocommit off, every change made through it waits
        // for commit.
        if (conn == null) {

            try {
                conn = ds.getConnection();
            } catch (SQLException ex) {
                // A failure is logged and handed to the datasource's handleException, which may
                // throw a DBException to the caller.
                ContentLogEvents.recordContentStoreConnectFailure(ds.getName(), ex);

                if (ds != null) {
                    ds.handleException(ex);
                }
            }

            try {
                conn.setAutoCommit(false);
            } catch (SQLException ex) {
                //TODO log an exception
            }
        }

        return conn;
    }

    /**
     * Protected Method to handle exceptions.
     *
     * @param   query   A query
     * @param   ex      An SQLException that occurred
     *
     * @exception   ContentStoreException
     */
    protected void handleQueryException(
            String query,
            SQLException ex)
            throws ContentStoreException {
        try {
            // If the datasource handles the exception without throwing, nothing is raised here;
            // anything it throws other than ThreadDeath is converted to the exception
            // ContentLogEvents records.
            ds.handleException(ex);
        } catch (ThreadDeath td) {
            throw td;
        } catch (final Throwable t) {
            throw ContentLogEvents.recordContentStoreQueryFailure(query, t);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Public methods
    //
    ////////////////////////////////////////////////////////////////////////////
    public void commit()
            throws ContentStoreException {
        // Commits only when a connection exists and the datasource allows it; otherwise the
        // refusal is logged and the transaction stays open. The cached statements are closed
        // first, so the next updateDocument or storeDocumentData prepares them again.
        try {
            if (conn != null) {
                if (ds.allowCommit()) {
                    clearCacheStatements();
                    conn.commit();
                    Execution.context().log().event(4, "COMMITED");
                } else {
                    Execution.context().log().event(LOG_FATAL, "COMMIT_NOT_ALLOWED");
                }
            }
        } catch (SQLException ex) {
            throw new ContentStoreException("SQL_ERROR", new Object[]{
                        conn
                    }, ex);
        }
    }

    public void rollback()
            throws ContentStoreException {
        // Closes the cached statements and rolls back; with no connection it does nothing.
        try {
            if (conn != null) {
                clearCacheStatements();
                conn.rollback();
                Execution.context().log().event(LOG_INFORMATION, "ROLLED_BACK");
            }
        } catch (SQLException ex) {
            throw new ContentStoreException("SQL_ERROR", new Object[]{
                        conn
                    }, ex);
        }
    }

    public void rundown() throws TransportException {
        // Rolls back open work, closes the connection and clears the field so the next
        // getConnection opens a new one; every failure reaches the caller as TransportException.
        try {
            try {
                if (conn != null) {
                    clearCacheStatements();
                    conn.rollback();
                    conn.close();
                    conn = null;
                    Execution.context().log().event(LOG_INFORMATION, "CONTENT_STORE_RUNDOWN");
                }
            } catch (SQLException ex) {
                throw new ContentStoreException("SQL_ERROR", new Object[]{
                            conn
                        }, ex);
            }
        } catch (Exception ex) {
            throw new TransportException(ex);
        }
    }

    /**
     * Returns the highest doc id of the collection, deleted rows included, or 0 when it has none,
     * and sets the collection's next doc id to one more: max 41 gives 42, an empty collection
     * gives 1.
     */
    public int getLastDocumentId(
            CollectionInfo ci)
            throws ContentStoreException {
        int rc = -1;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            int collectionId = getCollectionId(ci);
            ps = getPreparedStatement(
                    "select max(doc_id) from doc_meta_info  [SQLSERVER_PLACE_HOLDER]  "
                    + "where doc_meta_info.collection_id = ?");
            ps.setInt(1, collectionId);
            rs = ps.executeQuery();
            if (rs.next()) {
                rc = rs.getInt(1);
                if (rs.wasNull()) {
                    // Max can return null value if empty collection.
                    rc = 0;
                }
            } else {
                throw new ContentStoreInconsistencyException(
                        "INCONSISTENCY_ERROR", new Object[]{
                            ci
                        }, null);
            }
        } catch (SQLException ex) {
            throw new ContentStoreException(ex);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException ex) {
                }
            }
        }
        ci.setNextDocId(rc + 1);
        return rc;
    }

    /**
     * Counts the collection's rows marked deleted.
     */
    public int getDeletedDocumentCount(
            CollectionInfo ci)
            throws ContentStoreException {
        int rc = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            int collectionId = getCollectionId(ci);
            ps = getPreparedStatement(
                    "select count( * ) from doc_meta_info  [SQLSERVER_PLACE_HOLDER]  "
                    + "where doc_meta_info.collection_id = ? and is_deleted = 1");
            ps.setInt(1, collectionId);
            rs = ps.executeQuery();
            if (rs.next()) {
                rc = rs.getInt(1);
                if (rs.wasNull()) {
                    rc = 0;
                }
            } else {
                throw new ContentStoreInconsistencyException(
                        "INCONSISTENCY_ERROR", new Object[]{
                            ci
                        }, null);
            }
        } catch (SQLException ex) {
            throw new ContentStoreException(ex);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException ex) {
                }
            }
        }
        return rc;
    }

    /**
     * Counts live documents that have a doc_data row of the given component type.
     */
    public int getDocumentDataCount(CollectionInfo ci, DataComponent dataType)
            throws ContentStoreException {
        int rc = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            int collectionId = getCollectionId(ci);
            ps =
                    getPreparedStatement(
                    "select count(*) from "
                    + "doc_meta_info, doc_data  [SQLSERVER_PLACE_HOLDER]  "
                    + "where doc_meta_info.collection_id = ? and "
                    + "doc_meta_info.is_deleted = 0 and "
                    + "doc_meta_info.doc_id = doc_data.doc_id and "
                    + "doc_meta_info.collection_id = doc_data.collection_id and "
                    + " doc_data.data_type_id = ?");
            ps.setInt(1, collectionId);
            ps.setInt(2, dataType.getId());
            rs = ps.executeQuery();
            if (rs.next()) {
                rc = rs.getInt(1);
                if (rs.wasNull()) {
                    rc = 0;
                }
            } else {
                throw new ContentStoreInconsistencyException(
                        "INCONSISTENCY_ERROR", new Object[]{
                            ci
                        }, null);
            }
        } catch (SQLException ex) {
            throw new ContentStoreException(ex);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException ex) {
                }
            }
        }
        return rc;
    }

    /**
     * Returns collection names in collection id order.
     */
    public List getCollectionNames()
            throws ContentStoreException {
        List rc = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = getPreparedStatement("select collection_name, "
                    + "collection_id from collection order by collection_id");
            rs = ps.executeQuery();
            while (rs.next()) {
                String colName = rs.getString(1);
                rc.add(colName);
            }
        } catch (SQLException ex) {
            throw new ContentStoreException(ex);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException ex) {
                }
            }
        }
        return rc;
    }

    /**
     * Returns a list of CollectionInfo objects with name, id, status, status
     * comment and crawl, preprocess and index numbers filled in.
     */
    public List getCollectionInfos()
            throws ContentStoreException {
        List rc = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = getPreparedStatement("select collection_name, "
                    + "collection_id, status_id, status_comment, crawl_num, prep_num, index_num "
                    + "from collection order by collection_id");
            rs = ps.executeQuery();
            while (rs.next()) {
                CollectionInfo ci = new CollectionInfo(rs.getString(1),
                        rs.getInt(2),
                        CollectionStatus.decode(rs.getInt(3)),
                        rs.getString(4));
                ci.setCrawlNum(rs.getInt(5));
                ci.setPrepNum(rs.getInt(6));
                ci.setIndexNum(rs.getInt(7));
                rc.add(ci);
            }
        } catch (SQLException ex) {
            throw new ContentStoreException(ex);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException ex) {
                }
            }
        }
        return rc;
    }

    /**
     * Same check with running subtasks not allowed.
     */
    public void assureState(CollectionInfo ci, boolean allowFailed, String operation)
            throws ContentStoreException {
        assureState(ci, allowFailed, operation, false);
    }

    /**
     * Rejects an operation on a collection in a failed state unless allowFailed is set, and on a
     * collection in a running state unless allowSubtask is set and the operation string equals the
     * status name returned by getName.
     */
    public void assureState(CollectionInfo ci, boolean allowFailed, String operation, boolean allowSubtask)
            throws ContentStoreException {
        CollectionStatus status = ci.getStatus();

        // If we don't want to allow collection in the 'FAILED' state, throw an exception
        if (!allowFailed && (status.equals(CollectionStatus.FAILED) || status.equals(CollectionStatus.VALIDATION_FAILED) || status.equals(CollectionStatus.RANKING_FAILED))) {

            throw ContentLogEvents.recordIllegalCollectionState(operation, ci.getName(), status.getName());
        }

        // Throw an exception if this collection is in one of the running states, unless this operation is marked as a running state - if so, allow this subtask to proceed
        if ((status.equals(CollectionStatus.CRAWL) || status.equals(CollectionStatus.DOC_ATTR) || status.equals(CollectionStatus.VALIDATING) || status.equals(CollectionStatus.ANALYTICS_UPDATE) || status.equals(CollectionStatus.BASELINE) || status.equals(CollectionStatus.DOC_SUPERTITLE) || status.equals(CollectionStatus.RANKING))
                && (!allowSubtask || !status.getName().equals(operation))) {

            throw ContentLogEvents.recordConcurrentCollectionUpdate(operation, ci.getName(), status.getName());
        }
    }

    public Datasource getDatasource() {
        return ds;
    }

    /**
     * Writes, for each metadata row of the named collection in doc id order, the doc id as an int
     * followed by its ranking as a float, 8 bytes per row; deleted rows are included.
     */
    public void writeRankings(String collectionName, DataOutputStream dos)
            throws ContentStoreException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps =
                    getPreparedStatement("select meta.ranking, "
                    + " meta.doc_id from collection collection, doc_meta_info meta "
                    + " [SQLSERVER_PLACE_HOLDER] where collection.collection_name = ? and "
                    + "collection.collection_id = meta.collection_id order by meta.doc_id");
            ps.setString(1, collectionName);
            rs = ps.executeQuery();
            while (rs.next()) {
                // The ranking is read with getFloat, so the value written is narrowed to float
                // precision.
                float rankingValue = rs.getFloat(1);
                int documentId = rs.getInt(2);
                try {
                    dos.writeInt(documentId);
                    dos.writeFloat(rankingValue);
                } catch (Exception fis) {
                }
            }
            rs.close();
        } catch (SQLException ex) {
            throw new ContentStoreException("SQL_ERROR", new Object[]{conn,
                        "select meta.ranking, "
                        + " meta.doc_id from collection collection, doc_meta_info meta "
                        + " [SQLSERVER_PLACE_HOLDER] where collection.collection_name = ? and "
                        + "collection.collection_id = meta.collection_id order by meta.doc_id"}, ex);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException ex) {
            }
        }
    }

    /**
     * This function is not implemented on this ContentStore. The returned
     * filter accepts no files.
     */
    public FileFilter getBundleFilter() throws RevisionException {
        return new FileFilter() {
            public boolean accept(File file) {
                return false;
            }
        };
    }
}
