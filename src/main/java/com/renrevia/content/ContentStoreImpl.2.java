package com.renrevia.content;

import com.renrevia.common.ContentStore;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.TreeSet;

public class ContentStoreImpl implements ContentStore, IContentLogConstants, IContentConfigConstants {

    @Override
    public Collection getAcceptedUnpreppedDocuments(CollectionInfo ci, int begid, int endid) throws ContentStoreException {
        // A negative bound or a reversed range, such as begid=10 and endid=5, does not return an
        // empty result. It falls back to the unranged overload for the whole collection.
        boolean isValidRange = (begid >= 0 && endid >= 0 && endid >= begid);
        if (! isValidRange) {
            return getAcceptedUnpreppedDocuments(ci);
        }
        // The range is inclusive at both ends. Only non-deleted, indexable documents that are not
        // direct_iqxml and have no doc_data row with data_type_id 1 are returned.
        return getContent(ci,
                "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 0 and indexing_allowed = 1 and direct_iqxml = 0 and doc_id >= ? and doc_id <= ? and not exists (select     doc_data.collection_id  from     doc_data  [SQLSERVER_PLACE_HOLDER]  where     doc_data.collection_id = doc_meta_info.collection_id and     doc_data.doc_id = doc_meta_info.doc_id and     data_type_id  = 1) ",
                          begid, endid);
    }

    @Override
    public Collection getDeletedDocuments(String collectionName) throws ContentStoreException {
        CollectionInfo ci = getCollection(collectionName);
        return getContent(ci,
                "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 1 order by doc_id",
                (StartPoint) null);
    }

    @Override
    public Collection getDeletedDocuments(String collectionName, int begid) throws ContentStoreException {
        // A negative begid returns every deleted document in the collection instead of nothing.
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
        // An invalid range falls back to all deleted documents of the collection, as in the
        // overload above.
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
        // An invalid range falls back to all deleted documents for this config.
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
        // A negative begid returns all accepted documents of the collection.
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
        // A negative bound or endid < begid falls back to all accepted documents of the
        // collection.
        boolean isValidRange = (begid >= 0 && endid >= 0 && endid >= begid);
        if (! isValidRange) {
            return getAcceptedDocuments(collectionName);
        }    
        CollectionInfo ci = getCollection(collectionName);
        return getContent(ci,
                "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 0 and indexing_allowed = 1 and doc_id >= ? and doc_id <= ? order by doc_id",
                begid, endid);
    }

    @Override
    public Collection getAcceptedDocuments(String collectionName, StartPoint startPoint) throws ContentStoreException {
        CollectionInfo ci = getCollection(collectionName);
        // Accepted means is_deleted = 0 and indexing_allowed = 1. The second placeholder is bound
        // from startPoint, so startPoint must not be null here.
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

    @Override
    public Collection getOldDocuments(String collectionName, StartPoint startPoint) throws ContentStoreException {
        CollectionInfo ci = getCollection(collectionName);
        // This selects every live document of the start point, plus deleted ones whose last status
        // was 404. Deleted documents with any other status are left out.
        return getContent(ci,
                "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and startpt_id = ? and (is_deleted=0 or (is_deleted=1 and status_code=404) ) order by doc_id",
                startPoint);
    }

    @Override
    public Collection getOldDocuments(CrawlerConfig conf, StartPoint startPoint) throws ContentStoreException {
        CollectionInfo ci = getCollection(conf);
        // This uses the same filter as the collection-name overload, resolving the collection from
        // the crawler config instead.
        return getContent(ci,
                "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and startpt_id = ? and (is_deleted=0 or (is_deleted=1 and status_code=404) ) order by doc_id",
                startPoint);
    }

    protected Collection getContent(CollectionInfo ci,
                                    String query,
                                    StartPoint startPoint) throws ContentStoreException {
        // Documents are kept in doc_id order by the comparator, so two rows with the same doc_id
        // collapse into one entry. The set is built with a DocumentContentAction for this
        // collection, so returned documents stay tied to ci.
        TreeSet rc = new DeferedTreeSet(Document.compareByDocId,
                                        new DocumentContentAction(ci));
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            int collectionId = getCollectionId(ci);
            ps = getPreparedStatement(query);

            ps.setInt(1, collectionId);
            // Only queries that filter on startpt_id have a second parameter. Callers pass null
            // for queries that bind only collection_id.
            if (startPoint != null) {
                ps.setInt(2, startPoint.getStartPointID());
            }

            rs = ps.executeQuery();
            while (rs.next()) {
                Document doc = buildDocument(ci, rs);
                rc.add(doc);
            }
        } catch (SQLException ex) {
            // The query text and collection are attached so the failing statement can be
            // identified. Any partial result set is discarded.
            throw new ContentStoreException("SQL_ERROR", new Object[]{query, ci}, ex);
        } finally {
            // A failure while closing is ignored, so it never replaces the SQLException or result
            // that came before it.
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException ex) {
                }
            }
        }
        return rc;
    }

    protected Collection getContent(CollectionInfo ci,
                                    String query, 
                                    int begid) throws ContentStoreException {
        // A negative begid is not rejected. The call is rerouted to the single-parameter binding
        // path instead.
        boolean isValidRange = (begid >= 0);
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
    
    protected Collection getContent(CollectionInfo ci,
                                    String query, 
                                    int begid, int endid) throws ContentStoreException {
        // The range is valid only when both ends are non-negative and endid >= begid. Equal ends
        // select one doc_id. For example, 7..7 binds 7 to both placeholders.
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
            // The binding order must match the placeholder order in the query: collection_id, then
            // the lower bound, then the upper bound.
            ps.setInt(2, begid);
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
    
    protected Document buildDocument(CollectionInfo ci,
            ResultSet rs) throws SQLException, ContentStoreException {
        // Without a config, no document cache is read or filled.
        return buildDocument(null, ci, rs);
    }

    protected Document buildDocument(CollectionConfig conf, CollectionInfo ci,
            ResultSet rs) throws SQLException, ContentStoreException {
        // The columns are read by position, so this sequence must follow the select list exactly.
        // Adding, removing or reordering a column in any query above shifts every later read.
        int index = 0;
        // the first column (collection_id) is not read
        ++index;
        // Index 2 is uuid and index 3 is doc_id. Both are needed before the other columns so that
        // a cached Document can be found or a new one created.
        ++index;
        String uuid = rs.getString(index);
        ++index;
        int doc_id = rs.getInt(index);

        Document doc = null;
        // With a config, a document already in its cache is reused and refreshed in place. Without
        // one, every row produces a new Document.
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
        // Only the byte value 1 counts as true, so any other stored value, including 0, reads as
        // false.
        boolean indexing_allowed = rs.getByte(index) == 1;
        // The pre-increment moves to column 16, is_deleted, inside the call. The ++index on the
        // next line then advances to etag. Removing either one shifts all later columns.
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
        // The pre-increment reads column 25, direct_iqxml, right after doc_level at column 24.
        boolean direct_iqxml = rs.getByte(++index) == 1;
        ++index;
        String crawlRuleInfo = rs.getString(index);
        ++index;
        String crawlEventId = rs.getString(index);
        ++index;
        String prepEventId = rs.getString(index);
      
        // All columns are read before any setter runs. A SQLException partway through the row
        // therefore leaves a cached document unchanged.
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

        // The document is cached only after every field has been set, so the cache never holds a
        // half-filled entry from this method.
        if (conf != null) {
            conf.addDocumentToCache(doc);
        }

        return doc;
    }

    @Override
    public void setSupertitles(Document doc) throws SQLException, ContentStoreException {
        // Unlike the getContent methods, a SQLException here reaches the caller unwrapped.
        String qGetSupertitles = "select supertitle from doc_supertitle  [SQLSERVER_PLACE_HOLDER]  where collection_id = ? and doc_id = ?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = getPreparedStatement(qGetSupertitles);
            // The collection id is resolved from both the document's collection and the document
            // itself.
            ps.setInt(1, getCollectionId(doc.getCollection(), doc));
            ps.setInt(2, doc.getDocId());
            rs = ps.executeQuery();

            // Initialization runs only after the query succeeds, so a failed query leaves the
            // document's existing supertitles untouched. Each row is then passed in order, and
            // zero rows leave it initialized with none.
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

            // Initialization comes after the query succeeds. Each row supplies an attribute and
            // its permanent flag, and zero rows leave the document initialized with no attributes.
            doc.setAttributeIntializing();
            while (rs.next()) {
                String attribute = rs.getString(1);
                // The permanent column is read through getBoolean, unlike the byte comparisons
                // used for flags in buildDocument.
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
     * The collection is resolved from the config and then looked up by doc_id.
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
}
