package com.renrevia.content;

import com.renrevia.common.ContentStore;
import com.renrevia.content.statistics.DocumentPatternValidationCondition;
import com.renrevia.content.statistics.NumericValidationCondition;
import com.renrevia.content.statistics.ValidationCondition;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.Execution;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.revision.RevisionException;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.sql.DBException;
import com.renrevia.util.sql.Datasource;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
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
public class ContentStoreImpl implements ContentStore, IContentLogConstants, IContentConfigConstants {

    /*
    ===========================================================================
    Attributes
    ===========================================================================
     */
    protected Datasource ds = null;
    protected Connection conn = null;
    protected HashMap sqlStatementMap = new HashMap();
    private static int SQLSERVER_PLACE_HOLDER_LEN;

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
        int totalDocSizeK = 0;
        if (c != null) {
            Iterator it = c.iterator();
            while (it.hasNext()) {
                Document d = (Document) it.next();
                // Count deleted documents
                if (d.isDeleted()) {
                    numDelDocs++;
                }
                // Deleted documents are counted and then skipped, so they add to no status bucket
                // or total.
                if (d.isDeleted()) {
                    // Skip all deleted docs.
                    continue;
                }
                int status = d.getStatusCode();
                // Status codes fall into buckets by the hundreds boundary; a code below 200 is
                // counted in none. Only the total count and size are stored; the per-status counts
                // and deleted count are not.
                if (status >= 500) {
                    num50XDocs++;
                } else if (status >= 400) {
                    num40XDocs++;
                } else if (status >= 300) {
                    num30XDocs++;
                } else if (status >= 200) {
                    num20XDocs++;
                }
                // Documents that should not be processed are counted by status but left out of the
                // total number and size.
                if (!d.shouldProcess()) {
                    continue;
                }
                totalNumDocs++;
                // Size is summed in kilobytes in an int.
                totalDocSizeK += d.getDocSizeK();
            }
        }
        ci.addStatistic(CollectionStatistic.NUM_TOTAL_DOCS, totalNumDocs);
        ci.addStatistic(CollectionStatistic.TOTAL_DOCS_SIZE_K, totalDocSizeK);
        return ci;
    }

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
            // Counts documents that meet the same filter as the first query and also have an IQXML
            // data row, giving processed against processable.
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
            // The first statement is replaced without being closed; only this last one is closed
            // in the finally block.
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
        // Always passes; the preprocessor statistics are not evaluated.
        return true;
    }

    public boolean evaluateIndexerStatistics(
            CollectionInfo ci,
            PrintWriter info)
            throws ContentStoreException {
        // Always passes; the indexer statistics are not evaluated.
        return true;
    }

    public boolean evaluateCrawlerStatistics(CollectionInfo colInfo, PrintWriter info, TaskStatus taskStatus) {

        //If this is a testCrawl, validation shouldn't happen
        if (taskStatus.isTestMode()) {
            // Test crawls skip all validation and always pass.
            return true;
        }

        //Get the validation conditions
        Collection conditions = colInfo.getValidationConditions();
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
                CollectionStatistic stat = numericCondition.getStatistic();
                // Numeric conditions compare against statistics already on the CollectionInfo, so
                // the matching populate method must have run first.
                long actualValue = colInfo.getStatistic(stat);
                numericCondition.setActualValue(actualValue);
                readyToValidate = true;
            } else if (condition instanceof DocumentPatternValidationCondition) {

                //Document Pattern condition - Get all documents from the content store, set in the condition
                DocumentPatternValidationCondition patternCondition = (DocumentPatternValidationCondition) condition;

                try {

                    String collectionName = colInfo.getName();
                    Collection allDocs = Execution.context().content().getAllDocuments(collectionName);
                    patternCondition.setDocumentCollection(allDocs);
                    readyToValidate = true;
                } catch (ContentStoreException cs) {

                    //Log an event
                    Execution.context().log().event(0, "Unable to evaluate statistic: " + cs.getMessage());
                    // A pattern condition whose documents cannot be loaded is logged and skipped.
                    // It does not fail validation.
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
        // Shares sqlStatementMap with the two prepare methods, so whichever method first sees a
        // template fixes the replacement text used for it from then on.
        if (sqlStatementMap.containsKey(sql)) {
            replacedSql = (String) sqlStatementMap.get(sql);
        } else {
            if (ds.isSQLServer()) {
                replacedSql = replaceSQLHolder(sql, replaceStr);
            } else {
                replacedSql = replaceSQLHolder(sql, " ");
            }
            // Caches the result per template for the life of this object. A change of datasource
            // type after the first call is not reflected in cached entries.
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
        // The cache is keyed by the raw template only, not by the lock hint. A template first
        // prepared through getPreparedStatement keeps its NOLOCK text when later passed here, and
        // the reverse also holds.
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
        return _getPreparedStatement(replacedSql);
    }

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

    protected PreparedStatement _getPreparedStatement(String sql)
            throws ContentStoreException {
        PreparedStatement ps = null;
        try {
            // Every statement is prepared on the single connection held in conn, so all work
            // through this object shares one transaction until commit, rollback or rundown.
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
        // The marker is only found with exactly one space on each side; a marker without them is
        // left in the SQL untouched. Only the first occurrence is replaced.
        int startPos = sql.indexOf(" [SQLSERVER_PLACE_HOLDER] ");
        if (startPos == -1) {
            // A template without the marker is passed through unchanged, so plain queries can use
            // the same path.
            return sql;
        }
        // Cuts out the marker plus the width in SQLSERVER_PLACE_HOLDER_LEN, so that field must
        // equal the length of " [SQLSERVER_PLACE_HOLDER] ", surrounding spaces included. If it is
        // left at zero, the replacement text is inserted and the marker stays in the SQL.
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
        // The connection is opened lazily and reused. It is reset to null only by rundown.
        if (conn == null) {

            try {
                // If getting the connection fails and handleException returns normally, conn stays
                // null and the setAutoCommit call below throws a NullPointerException.
                conn = ds.getConnection();
            } catch (SQLException ex) {
                ContentLogEvents.recordContentStoreConnectFailure(ds.getName(), ex);

                if (ds != null) {
                    ds.handleException(ex);
                }
            }

            try {
                // Auto-commit is turned off, so changes are kept only when commit() succeeds and
                // ds.allowCommit() is true.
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
            ds.handleException(ex);
        } catch (ThreadDeath td) {
            // ThreadDeath is rethrown unchanged so a thread stop is not turned into a content
            // store error.
            throw td;
        } catch (final Throwable t) {
            // Any other throwable from the datasource handler is recorded and rethrown as the
            // exception that the log event returns.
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
        try {
            if (conn != null) {
                // When the datasource forbids commits, only an event is logged and the open
                // transaction stays pending. Nothing is thrown.
                if (ds.allowCommit()) {
                    clearCacheStatements();
                    conn.commit();
                    Execution.context().log().event(4, "COMMITED");
                } else {
                    Execution.context().log().event(0, "COMMIT_NOT_ALLOWED");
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
        try {
            if (conn != null) {
                clearCacheStatements();
                conn.rollback();
                Execution.context().log().event(3, "ROLLED_BACK");
            }
        } catch (SQLException ex) {
            throw new ContentStoreException("SQL_ERROR", new Object[]{
                        conn
                    }, ex);
        }
    }

    public void rundown() throws TransportException {
        try {
            try {
                if (conn != null) {
                    clearCacheStatements();
                    // Rolls back before closing so uncommitted work is discarded rather than left
                    // to the driver. Clearing conn lets a later getConnection open a fresh one.
                    conn.rollback();
                    conn.close();
                    conn = null;
                    Execution.context().log().event(3, "CONTENT_STORE_RUNDOWN");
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
                // MAX over no rows gives SQL NULL, which getInt reads as 0; wasNull makes the
                // empty case explicit. Example: an empty collection gives rc 0 and next doc id 1.
                if (rs.wasNull()) {
                    // Max can return null value if empty collection.
                    rc = 0;
                }
            } else {
                // An aggregate query always returns one row, so no row at all is treated as a
                // store inconsistency.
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
        // Sets the next id to one past the highest. Example: max doc_id 41 gives next id 42.
        ci.setNextDocId(rc + 1);
        return rc;
    }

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

    public void assureState(CollectionInfo ci, boolean allowFailed, String operation)
            throws ContentStoreException {
        assureState(ci, allowFailed, operation, false);
    }

    public void assureState(CollectionInfo ci, boolean allowFailed, String operation, boolean allowSubtask)
            throws ContentStoreException {
        CollectionStatus status = ci.getStatus();

        // If we don't want to allow collection in the 'FAILED' state, throw an exception
        if (!allowFailed && (status.equals(CollectionStatus.FAILED) || status.equals(CollectionStatus.VALIDATION_FAILED) || status.equals(CollectionStatus.RANKING_FAILED))) {

            throw ContentLogEvents.recordIllegalCollectionState(operation, ci.getName(), status.getName());
        }

        // Throw an exception if this collection is in one of the running states, unless this operation is marked as a running state - if so, allow this subtask to proceed
        if ((status.equals(CollectionStatus.CRAWL) || status.equals(CollectionStatus.DOC_ATTR) || status.equals(CollectionStatus.VALIDATING) || status.equals(CollectionStatus.ANALYTICS_UPDATE) || status.equals(CollectionStatus.BASELINE) || status.equals(CollectionStatus.DOC_SUPERTITLE) || status.equals(CollectionStatus.RANKING))
                && (!allowSubtask || !status.equals(new CollectionInfo(operation)))) {

            throw ContentLogEvents.recordConcurrentCollectionUpdate(operation, ci.getName(), status.getName());
        }
    }

    public Datasource getDatasource() {
        return ds;
    }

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
                float rankingValue = rs.getFloat(1);
                int documentId = rs.getInt(2);
                try {
                    // Each record is the int document id followed by the float ranking, in doc_id
                    // order. Write errors are ignored, so a partial stream is not reported.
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
                // Accepts no file, so any listing through this filter is empty.
                return false;
            }
        };
    }

    private class AnalyticsDocInfo {

        public int documentNumber;
        public String documentLocation;
        public String collectionName;

        @Override
        public int hashCode() {
            // Uses the same three fields as equals, so equal objects hash alike. Null name or
            // location throws here and in equals.
            return collectionName.hashCode() + documentLocation.hashCode() + documentNumber;
        }

        @Override
        public boolean equals(Object o) {
            AnalyticsDocInfo left = this;
            // Assumes the argument is an AnalyticsDocInfo; any other type throws
            // ClassCastException instead of returning false.
            AnalyticsDocInfo right = (AnalyticsDocInfo) o;
            boolean equals = false;
            if (left.collectionName.equals(right.collectionName) && left.documentNumber == right.documentNumber) {
                equals = left.documentLocation.equals(right.documentLocation);
            }
            return equals;
        }
    }
}
