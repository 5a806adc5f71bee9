package com.renrevia.content;

import com.renrevia.common.ContentStore;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.Log;
import com.renrevia.prep.PreprocessorHelper;
import com.renrevia.revision.RevisionException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.util.sql.DBException;
import com.renrevia.util.sql.Datasource;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Iterator;

/**
 * Database backed content store: creation, lookup, reset, baseline and
 * update of collections through the shared connection.
 */
public class ContentStoreImpl implements ContentStore,
        IContentLogConstants, IContentConfigConstants {
    
    /**
     * Datasource.
     */
    protected Datasource ds = null;
    
    /**
     * Connection.
     */
    protected Connection conn = null;

    //////////////////////////////////
    // Implementation of the methods.
    //////////////////////////////////

    protected CollectionInfo _createCollection(CollectionInfo ci)
            throws ContentStoreException {
    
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
            // New collections start in RESET_COMPLETE, the same status a reset leaves behind.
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
                // Uses the insert statement ps even though it was already closed above; the
                // datasource decides how to read the key from it.
                int collectionId = ds.obtainGeneratedId(conn, ps);
                ci.setId(collectionId);
            } else {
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

    @Override
    public CollectionInfo getCollection(CollectionConfig conf) 
            throws ContentStoreException {
        CollectionInfo ci = conf.getCollection();
        // The looked up collection is cached on the config, so later calls with the same config
        // skip the database.
        if(ci == null) {
            ci = getCollection(conf.getCollectionName());
            conf.setCollection(ci);
        }
        return ci;
    }

    @Override
    public String getCollectionName(int id) 
        throws ContentStoreException {
        Statement stmt = null;
        ResultSet rs = null;
        String query = "select collection_name from collection where collection_id = " + id;

        try {
            stmt = getConnection().createStatement();
            rs = stmt.executeQuery(query);
            // The result of next() is not checked, so an unknown id makes getString throw, which
            // is reported as SQL_ERROR.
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
                throw new ContentStoreInconsistencyException(
                        "COLLECTION_NOT_FOUND", new Object[] { collectionName }, null);
            }
            
            ci = new CollectionInfo(
                    collectionName, rs.getInt(1), CollectionStatus.decode(rs.getInt(2)), rs.getString(3));
            
            // Set up the module numbers.
            ci.setCrawlNum(rs.getInt(4));
            ci.setPrepNum(rs.getInt(5));
            ci.setIndexNum(rs.getInt(6));
            
            // The first statement is closed before ps is reassigned, because the finally block
            // closes only the last statement held in ps.
            ps.close();
            rs.close();
            
            String qGetCollectionStatistic = "select stat_id, stat_value from collection_statistics  [SQLSERVER_PLACE_HOLDER]  where collection_id = ? and module_name = ? and module_num = ?";
            query = qGetCollectionStatistic;
            ps = getPreparedStatement(query);
            ps.setInt(1, ci.getId());
            ps.setString(2,"Crawler");
            ps.setInt(3,ci.getCrawlNum());
            
            rs = ps.executeQuery();
            
            // Statistics are read only for the current run number of each module; a collection
            // with crawlNum 3 loads only the Crawler rows with module_num 3. Each loaded value is
            // marked unmodified so a later updateCollection does not write it back.
            while(rs.next()) {
                CollectionStatistic cs = CollectionStatistic.decode(rs.getInt(1));
                int csv = rs.getInt(2);
                ci.addStatistic(cs, csv);
                ci.markModifiedStatistic(cs, false);
            }
            
            rs.close();
            
            // The statement is reused with new parameters for the Prep and Indexer modules; only
            // the result set is closed between runs.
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
            
            String qGetCollectionStatisticsBaseline = "select MAX(module_num) from collection_statistics where collection_id = ? and module_name = ? and baseline = 1";
            
            // Each module gets its own baseline, the highest module number flagged baseline = 1
            // for that module, or -1 when none is flagged.
            int baseline = -1;
            
            query = qGetCollectionStatisticsBaseline;
            ps = getPreparedStatement(query);
            ps.setInt(1, ci.getId());
            ps.setString(2,"Crawler");

            rs = ps.executeQuery();
            
            baseline = -1;
            
            // MAX over no matching rows still returns one row holding NULL, so wasNull maps that
            // case to -1, the value used for "no baseline".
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

    @Override
    public CollectionInfo assureCollection(CollectionConfig conf) 
            throws ContentStoreException {
        // A collection already cached on the config is not reloaded; only its id is resolved,
        // which confirms the definition still exists.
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
            // The lookup is used only to test existence; a missing collection raises
            // CollectionDoesNotExistException and is created instead.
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
                    context.log().event(0, "UNEXPECTED_EXCEPTION", ex2);
                }
            }
            throw ex;
        } catch(Throwable t) {
            rollback();
            if(rm != null) {
                try { rm.markFailed(comment + " failed.", t); }
                catch(RevisionException ex2) {
                    context.log().event(0, "UNEXPECTED_EXCEPTION", ex2);
                }
            }
            // Throw the appropriate exception.
            if(t instanceof ThreadDeath) { throw (ThreadDeath) t; }
            else { throw new ContentStoreException(t); }
        } finally {
            // Recover.
            if(currentMode != null && !currentMode.equals(ExecutionMode.CONTENT_UPDATE)) {
                // Commits only when the mode will be switched back, so work is not left pending
                // across the mode change.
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

    protected CollectionInfo _resetCollection(CollectionInfo ci) 
            throws ContentStoreException {
        
        PreparedStatement ps = null;
        // Resolves the id once, before any delete; all of the deletes below are bound to this
        // value.
        int collectionId = getCollectionId(ci);
        int recordCount = 0;
        String query = null;
        
        try {
            
            // Prepare data for delete statements.
            String qDeleteCollectionDocData = "delete from doc_data  [SQLSERVER_PLACE_HOLDER]  where collection_id = ?";
            String qDeleteCollectionDocAttribute = "delete from doc_attribute  [SQLSERVER_PLACE_HOLDER]  where collection_id = ?";
            String qDeleteCollectionDocSupertitle = "delete from doc_supertitle  [SQLSERVER_PLACE_HOLDER]  where collection_id = ?";
            // Site graph rows are removed whether the collection is the parent or the child, so no
            // link to a reset collection survives.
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
            // Each table is committed on its own, so a failure part way leaves the earlier tables
            // already emptied; resetCollection then rolls back only the uncommitted work.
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
            
		 	ci.setStatus(CollectionStatus.RESET_COMPLETE);
            // Collection has been reset, clear collection numbers
            ci.setCrawlNum(-1);
            ci.setPrepNum(-1);
            ci.setIndexNum(-1);
            ci.clearStatistics();
            // Persists the cleared status and numbers; the statistics rows were already deleted,
            // so the cleared set has nothing left to match.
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

    @Override
    public void baselineCollection(CollectionInfo collection)
	throws ContentStoreException {
         String qUpdateCollectionBaseline = "update collection_statistics  [SQLSERVER_PLACE_HOLDER]  set baseline = 1 where collection_id = ? and module_name = ? and module_num = ?";
         PreparedStatement ps = null;
         
         // Resolves the collection id so the updates below bind a valid id.
         getCollectionId(collection);
         
         String query = qUpdateCollectionBaseline; 
        
         try {
            ps = getInsertUpdatePreparedStatement(query);
            ps.setInt(1, collection.getId());
            ps.setString(2,"Crawler");
            ps.setInt(3,collection.getCrawlNum());
            // Flags the statistics of the current run of each module as baseline; getCollection
            // later reads the highest such run as the module's baseline, for example crawlNum 5
            // becomes the Crawler baseline.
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
            // Set to null after a normal close so the finally block does not close it again.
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

    @Override
    public boolean updateCollection(CollectionInfo collection)
            throws ContentStoreException {
        String qUpdateCollection = "update collection  [SQLSERVER_PLACE_HOLDER]  set status_id = ?, status_comment = ?, crawl_num = ?, prep_num = ?, index_num = ? where collection_id = ?"; 
        PreparedStatement ps = null;
        PreparedStatement psInsert = null;
        PreparedStatement psExists = null;
        PreparedStatement psDelete = null;
        
        // Called for its effect of resolving the id before it is bound into the update; the
        // returned value is not used here.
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
            
            // Zero rows means no collection row has this id; more than one would mean duplicate
            // ids. Both are treated as an inconsistency.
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
            // A null or empty modified set skips the statistics work, so the call then only
            // rewrites the collection row.
            if(c != null && c.size() > 0) {
                Log log = Execution.context().log();
                psExists = getPreparedStatement(qExistsCollectionStatistic);
                Iterator it = c.iterator();
                while(it.hasNext()) {
                    CollectionStatistic cs = (CollectionStatistic) it.next();
                    query = qExistsCollectionStatistic;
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
                    // A stored row is dropped when the statistic was removed from the object, or
                    // when it is still present with a different value; afterwards exists is false
                    // so the insert below writes the new value. An unchanged value leaves exists
                    // true and nothing is written.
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
                            log.event(3, 
                                    "COLLECTION_STATISTIC_DELETED",
                                    new Object[] { new Integer(collection.getId()), moduleName, 
                                    new Integer(moduleNum), cs.getName() } );
                        }
                        exists = false;
                    }
                    // Reached when no row existed or the differing one was just deleted, so at
                    // most one row per collection, module, module number and statistic id is
                    // inserted.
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
                            // Only an insert that did not report exactly one row clears the cached
                            // statements and rolls back the connection; a failed delete above
                            // throws without rolling back.
                            clearCacheStatements();
                            conn.rollback();
                            throw new ContentStoreException(
                                    "COLLECTION_STATISTIC_INSERT_FAILED", 
                                    new Object[] { new Integer(collection.getId()), moduleName, 
                                    new Integer(moduleNum), cs.getName(), new Integer(collection.getStatistic( cs))} );
                        } else {
                            log.event(3, 
                                    "COLLECTION_STATISTIC_INSERTED",
                                    new Object[] { new Integer(collection.getId()), moduleName, 
                                    new Integer(moduleNum), cs.getName(), new Integer(collection.getStatistic( cs))} );
                        }
                    }
                }
                // Flags are cleared only after every modified statistic went through the loop; any
                // exception leaves them set so a later call retries all of them.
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

}
