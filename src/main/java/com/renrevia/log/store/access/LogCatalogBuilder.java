/*
 * Builds and removes the database catalog for one log set, driven by the log files on disk and the
 * shared CatalogBuildingContext. buildCatalog first makes sure a set row exists and so fixes
 * set_id in the context. It then reconciles the store index with rows already recorded and hands
 * each file not yet cataloged to a LogFileCatalogBuilder. Last, it copies delegated event keys and
 * writes the restart pairs gathered in the context. Every SQL step takes a prepared statement from
 * the context by integer code, and most bind the context's set_id, so buildCatalog and
 * deleteCatalog resolve the set row before anything else. main is a command-line entry that loads
 * a catalog or opens an interactive SQL tool on a log store.
 */
package com.renrevia.log.store.access;

import com.renrevia.event.EventInstance;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.log.LogEvents;
import com.renrevia.log.LogStore;
import com.renrevia.log.store.DBFileMismatchForCatalogException;
import com.renrevia.log.store.LogStoreIndex;
import com.renrevia.log.store.LogStoreIndexEntry;
import com.renrevia.util.sql.DBException;
import com.renrevia.util.sql.Datasource;
import com.renrevia.util.sql.ISql;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;


public class LogCatalogBuilder
{
    
    static {
        String version = new String("$Id: LogCatalogBuilder.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $");
    }
    
    /**
     * One row read by getKeys, with fields filled from result columns 1 to 7 in declaration order;
     * dbInsertEventKey writes it back under another JVM id and event id.
     */
    class LogEventKey {
        int set_id;
        int jvm_id;
        int file_seq;
        int event_id;
        int event_key;
        String key_name;
        String key_value;
    }
    
    /**
     * Shared per-set state used by every helper here: the statements looked up by code, set_id and
     * set uuid, the string tables, the restart mapping and the success and failure counters.
     */
    CatalogBuildingContext context;
    
    public LogCatalogBuilder(
        CatalogBuildingContext context) 
    {
        this.context = context;
    }


    /**
     * Builds a Catalog
     */
    public void buildCatalog(LogStoreIndex storeIndex)
    {
        // The event is started before taking the lock, so time spent waiting for the lock falls
        // inside it; the finally block always ends it.
        EventInstance event =
            LogEvents.startLogStoreBuildCatalog(context.logDir.getName());
        // The lock on this builder keeps a build from overlapping another build or the locked part
        // of deleteCatalog on the same instance.
        synchronized (this) {
            try {
                // The set row must come first because it sets set_id, which the later sync,
                // delete, delegate and restart statements all bind; key copying and restart
                // updates run after the file pass and act on whatever rows and mappings exist at
                // that point.
                dbInsertLogSetRow();
                buildCatalogForLogSet(context.logDir, storeIndex);
                handleReceiveAfterCatalogBuild();
    
                handleRestartMappingAfterCatalogBuild();
    
                context.printEventStatSoFar();
            }
            catch (DBFileMismatchForCatalogException mismatchEx) {
                LogEvents.logLogStoreStatusException(mismatchEx);
                throw mismatchEx;
            }
            catch (RuntimeException e) {
                LogEvents.logLogStoreStatusException(e);
                LogEvents.recordLogStoreFailedBuildCatalogForSet(context.logDir
                    .getName());
                throw new RenreviaRuntimeException(e);
            }
            finally {
                LogEvents.endEvent(event);
            }
        }

    }
    

    /**
     * Deletes a Catalog
     */
    public void deleteCatalog(LogStoreIndex storeIndex)
    {
        boolean success = false;
        EventInstance event =
            LogEvents.startLogStoreDeleteCatalog(context.logDir.getName());
        try {
            // With no set row there is nothing to remove, and this counts as success, so no
            // failure is recorded; when the row exists, this call also loads set_id into the
            // context for the deletes below.
            if (!dbExistLogSetRow()) {
                success = true;
                return;
            }
            synchronized (this) {
                // Clears the in-catalog flag on each index entry returned for this query, so the
                // index no longer marks those files as cataloged once their rows are gone.
                List entries = storeIndex.getEntries(null, -1, new Boolean(true));
                for (int i = 0; i < entries.size(); i++) {
                    LogStoreIndexEntry lsi = (LogStoreIndexEntry) entries.get(i);
                    lsi.setInCatalog(false);
                }
    
                // Six delete statements, each bound only to the context's set_id, are run in this
                // fixed order before the single commit.
                dbDeleteLogSet_id(10);
                dbDeleteLogSet_id(11);
                dbDeleteLogSet_id(17);
                dbDeleteLogSet_id(31);
                dbDeleteLogSet_id(33);
                dbDeleteLogSet_id(13);
                success = true;
                context.commit();
                File catalogFilesLocation = context.catalogDirectory;
                // Catalog files are removed only after the commit, by the recursive walk in
                // deleteCatalogFiles.
                deleteCatalogFiles(catalogFilesLocation);
            }
        }
        finally {
            if (!success) {
                LogEvents.recordLogStoreFailedDeleteCatalogForSet(context.logDir
                    .getName());
            }
            LogEvents.endEvent(event);
        }
    }
    
    /**
     * Deletes depth first: a plain file is deleted at once, and a directory is deleted after its
     * children. A directory named dbms, at any level including the starting one, is left in place
     * with everything in it. Its parents then stay as well, because File.delete does not remove a
     * non-empty directory and its false result is ignored. When listFiles returns null, the
     * directory itself is not deleted either.
     */
    private static void deleteCatalogFiles(File file){
        if(!file.exists()){
            return; 
        }

       if(!file.isDirectory())
       {
          file.delete(); 
       } else if(!file.getName().equals("dbms")){
          File[] children=file.listFiles();
          if(children!=null){
            for(int i=0;i<children.length;i++){
              deleteCatalogFiles(children[i]);
            }
          file.delete();
          }
       }
    } 
    
         
    /**
     * Binds set_id, jvm_id and file_seq, in that order, to the statement for the given code and
     * runs it as a delete. A bind SQLException goes to the datasource's handleException first.
     * Only when that throws DBException is it turned into an SQL_ERROR carrying the statement and
     * its SQL text; otherwise control falls through to the delete. The other db helpers here
     * follow the same pattern.
     */
    private boolean dbDeleteFile(
        int jvm_id,
        int file_seq,
        int code)
    {
        PreparedStatement stmt = context.getStatement(code);
        try {
            stmt.setInt(1, context.set_id);
            stmt.setInt(2, jvm_id);
            stmt.setInt(3, file_seq);
        }
        catch (SQLException e) {
            try {
                context.getDataSource().handleException(e);
            }
            catch (DBException handleEx) {
                throw new RenreviaRuntimeException(
                    "SQL_ERROR",
                    new Object[] { stmt, context.getSQL(code), handleEx });
            }
        }
        return context.exceuteDelete(stmt, code);
    }

    /**
     * Same bind-and-delete pattern as dbDeleteFile, with set_id as the only parameter.
     */
    private boolean dbDeleteLogSet_id(int code)
    {
        PreparedStatement stmt = context.getStatement(code);
        try {
            stmt.setInt(1, context.set_id);
        }
        catch (SQLException e) {
            try {
                context.getDataSource().handleException(e);
            }
            catch (DBException handleEx) {
                throw new RenreviaRuntimeException(
                    "SQL_ERROR",
                    new Object[] { stmt, context.getSQL(code), handleEx });
            }
        }
        return context.exceuteDelete(stmt, code);
    }

    /**
     * Looks up the set row by instanceName. On a hit, column 1 becomes the context's set_id and
     * column 2 its set uuid, passed with the flag false. The result set is closed in finally, and
     * a failure while closing is handed to the datasource and only logged.
     */
    private boolean dbExistLogSetRow()
    {
        ResultSet rs = null;
        try {
            int code = 3;
            PreparedStatement stmt = context.getStatement(code);
            try {
                stmt.setString(1, context.instanceName);
            }
            catch (SQLException e) {
                try {
                    context.getDataSource().handleException(e);
                }
                catch (DBException handleEx) {
                    throw new RenreviaRuntimeException(
                        "SQL_ERROR",
                        new Object[] { stmt, context.getSQL(code), handleEx });
                }
            }
            rs = context.exceuteQuery(stmt, code);
            boolean exists;

            try {
                exists = rs.next();
                if (exists) {
                    context.setSet_id(rs.getInt(1));
                    context.setSet_uuid(rs.getString(2), false);
                }
                return exists;
            }
            catch (SQLException e) {
                try {
                    context.getDataSource().handleException(e);
                }
                catch (DBException handleEx) {
                    throw new RenreviaRuntimeException(
                        "SQL_ERROR",
                        new Object[] { stmt, context.getSQL(code), handleEx });
                }
            }
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            catch (SQLException e) {
                try {
                    context.getDataSource().handleException(e);
                }
                catch (DBException handleEx) {
                    LogEvents.logLogStoreStatusException(handleEx);
                }
            }
        }
        // Reached only when an SQLException was absorbed by handleException without a DBException,
        // so that case reads as "no row".
        return false;
    }

    /**
     * Returns column 1 of the first row, or 0 when there is no row. JDBC getInt also gives 0 for
     * an SQL NULL, so either case makes dbInsertLogSetRow allocate set id 1.
     */
    private int dbGetMaxSet_id()
    {
        ResultSet rs = null;
        try {
            int code = 6;
            PreparedStatement stmt = context.getStatement(code);

            rs = context.exceuteQuery(stmt, code);
            boolean exists;
            try {
                exists = rs.next();
                if (!exists) {
                    return 0;
                }
                return rs.getInt(1);
            }
            catch (SQLException e) {
                try {
                    context.getDataSource().handleException(e);
                }
                catch (DBException handleEx) {
                    throw new RenreviaRuntimeException(
                        "SQL_ERROR",
                        new Object[] { stmt, context.getSQL(code), handleEx });
                }
            }
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            catch (SQLException e) {
                try {
                    context.getDataSource().handleException(e);
                }
                catch (DBException handleEx) {
                    LogEvents.logLogStoreStatusException(handleEx);
                }
            }
        }
        return 0;
    }
    
    /**
     * For an existing row, only the stored uuid is checked against instanceName. Otherwise the new
     * set id is the highest found plus one; for example, 4 gives 5. The uuid is instanceName
     * followed by the current millisecond time and a random double. The set id and uuid go into
     * the context, and the string tables are saved, before the set row is inserted with id, name
     * and uuid.
     */
    private void dbInsertLogSetRow()
    {
        if (dbExistLogSetRow()) {
            context.verify_Set_uuid(context.instanceName);
        } else {
            int set_id = dbGetMaxSet_id() + 1;
            context.setSet_id(set_id);
            String uuid = context.instanceName + System.currentTimeMillis()
                + Math.random();
            context.setSet_uuid(uuid, true);
            context.saveStringTables(true);
            int code = 1;
            PreparedStatement stmt = context.getStatement(code);
            try {
                stmt.setInt(1, context.getSet_id());
                stmt.setString(2, context.instanceName);
                stmt.setString(3, context.getSet_uuid());
            }
            catch (SQLException e) {
                try {
                    context.getDataSource().handleException(e);
                }
                catch (DBException handleEx) {
                    throw new RenreviaRuntimeException("SQL_ERROR", new Object[] { stmt, context.getSQL(code)}, handleEx);
                }
            }
            context.exceuteInsert(stmt, code, false, true);
        }
    }

    
    /**
     * Runs at most once per index: the sync flag on the index makes later calls return at once.
     * For each (JVM id, file sequence) row recorded for this set, the JVM id is resolved to its
     * string. If the string is unknown, the row is queued for deletion. If the file is gone from
     * disk, the row is queued and the index entry is also removed. If the file is present, its
     * index entry is marked as in the catalog.
     */
    public void synchIncatalogWitDB(File logSetDir, LogStoreIndex storeIndex)
    {
        if (storeIndex.isSetSyncWithDb())
            return;
        ResultSet rs = null;
        List entriesToDelete = new ArrayList();
        try {
            int code = 14;
            PreparedStatement stmt = context.getStatement(code);
            try {
                stmt.setInt(1, context.set_id);
            }
            catch (SQLException e) {
                try {
                    context.getDataSource().handleException(e);
                }
                catch (DBException handleEx) {
                    throw new RenreviaRuntimeException(
                        "SQL_ERROR",
                        new Object[] { stmt, context.getSQL(code), handleEx });
                }
            }
            rs = context.exceuteQuery(stmt, code);            
            try {
                while (rs.next()) {
                    int jvmid = rs.getInt(1);
                    int file_seq = rs.getInt(2);
                    String jvm = null;
                    try {
                        jvm = context.getString(jvmid, "JVM");
                    } 
                    catch (IndexOutOfBoundsException e) {}
                    if (jvm != null){
	                    File file = context.utils.getFile(logSetDir, jvm, file_seq);
	                    if (file == null) {
	                        //the file is no longer on disk
	                            entriesToDelete.add(new int[] {jvmid, file_seq});
	                            storeIndex.removeEntry(jvm, file_seq);
	                    }
	                    else {
	                        LogStoreIndexEntry entry = storeIndex.getEntry(jvm, file_seq);
	                        if (entry != null) {
	                            entry.setInCatalog(true);
	                        }
	                    }
                    }else{
                        entriesToDelete.add(new int[] {jvmid, file_seq});
                    }
                }
            }
            catch (SQLException e) {
                try {
                    context.getDataSource().handleException(e);
                }
                catch (DBException handleEx) {
                    throw new RenreviaRuntimeException(
                        "SQL_ERROR",
                        new Object[] { stmt, context.getSQL(code), handleEx });
                }
            }

        }
        finally {
            try {
 
                if (rs != null)
                    rs.close();
            }
            catch (SQLException e) {
                try {
                    context.getDataSource().handleException(e);
                }
                catch (DBException handleEx) {
                    LogEvents.logLogStoreStatusException(e);
                }
            }
        }
        // Queued rows are deleted only after the query's result set has been closed, each through
        // the three delete codes in dbDeleteFile.
        for (int i = 0; i < entriesToDelete.size(); i++) {
            int[] item = (int[]) entriesToDelete.get(i);
            dbDeleteFile(item[0], item[1]);
        }
        // The flag is set only when the whole pass completes; an exception above leaves it unset,
        // so the next call repeats the sync.
        storeIndex.setSyncWithDb(true);

    }

    /**
     * Removes one file's rows with three delete statements, each bound to set_id, the JVM id and
     * the sequence.
     */
    private void dbDeleteFile(int jvmId, int seq)
    {
        dbDeleteFile(jvmId, seq, 16);
        dbDeleteFile(jvmId, seq, 22);
        dbDeleteFile(jvmId, seq, 24);

    }

    /**
     * After syncing, entries with status ENTRY_DELETED are dropped from the database and the
     * index. Each remaining entry from the FALSE query is then built unless it is active, missing,
     * or shorter than 10 bytes. The success counter is bumped once when a file builder is created
     * and again when its build returns true. For example, one file whose build returns false
     * leaves success at 1, so the method still returns true and clears the values cache. It
     * returns false, without clearing the cache, only when no file was tried at all.
     */
    public boolean buildCatalogForLogSet(File logSetDir, LogStoreIndex storeIndex)
    {
        int success = 0;
        int failed = 0;
        synchIncatalogWitDB(logSetDir, storeIndex);
        synchronized (this) {
            List entries = storeIndex.getEntries(null, LogStoreIndexEntry.ENTRY_DELETED, null);
            for (int i = 0; i < entries.size(); i++) {
                //remove entries that are in the catalog but no longer on the disk
                LogStoreIndexEntry lsi = (LogStoreIndexEntry) entries.get(i);
                String jvm = lsi.getJVMId();
                int seq = lsi.getSequenceId();

                // Only a positive string id leads to the database delete; the index entry is
                // removed either way.
                int jvmId = context.getStringId(jvm, "JVM");
                if (jvmId > 0)
                    dbDeleteFile(jvmId, seq);

                storeIndex.removeEntry(jvm, seq);
            }
            entries = storeIndex.getEntries(null, -1, new Boolean(false));
            for (int i = 0; i < entries.size(); i++) {
                LogStoreIndexEntry lsi = (LogStoreIndexEntry) entries.get(i);
                if (lsi.getStatus() == LogStoreIndexEntry.ENTRY_ACTIVE) {
                    continue;
                }
                String jvm = lsi.getJVMId();
                int fileSeq = lsi.getSequenceId();
                File file = context.utils.getFile(logSetDir, jvm, fileSeq);
                // Skipped files keep their in-catalog flag unset, so they are not marked as
                // cataloged by this pass.
                if (file == null || file.length() < 10) 
                    continue;
                System.out.println("Loading log catalog file: " + file.getName());
                EventInstance event =
                    LogEvents.startLogStoreBuildCatalogFile(file.getName());
                try {
                    LogFileCatalogBuilder fileCatalogBuilder = new LogFileCatalogBuilder(file, context);
                    success++;
                    if (fileCatalogBuilder.buildCatalog()) {
                        success++;
                        context.incrementFileSuccess(file.getName());
                        lsi.setInCatalog(true);
                    }
                }
                catch (Exception e) 
                {
                    context.incrementFileDFailed(file.getName(), e);
                    LogEvents.recordLogStoreBuildCatalogFileFailed(file.getName());
                    failed++;
                }                
                finally {
                    LogEvents.endEvent(event);
                }
            }
        }
        if (success == 0 && failed == 0) {
            LogEvents.logLogStoreNoNewFiles();
            context.printEventStatSoFar();
            return false;
        }
        context.clearValuesCache();
        context.printEventStatSoFar();
        return true;
    }
    

    /**
     * Each first-to-second pair in the restart mapping is written with dbUpdateEventRestartPair.
     * The mapping is cleared only after every update succeeds, because a failing update throws out
     * of the loop.
     */
    private void handleRestartMappingAfterCatalogBuild()
    {
        Map map = context.restartEventsMapping;

        Iterator iter = map.keySet().iterator();
        while (iter.hasNext()) {
            String firstExternalId = (String) iter.next();
            String secondExternalId = (String) map.get(firstExternalId);
            dbUpdateEventRestartPair(firstExternalId, secondExternalId);
        }
        context.restartEventsMapping.clear();
    }

    /**
     * The JVM part of firstId is turned into an id with putStringId, and the event id is taken
     * from firstId. The update binds the restart pair, set_id, JVM id and event id, in that order.
     * The string tables are saved after the update so a newly added JVM name is kept. A failed
     * update is counted with both ids and then rethrown.
     */
    private void dbUpdateEventRestartPair(
        String firstId,
        String restart_pair)
    {
        int jvmId = context.putStringId(context.utils.getJVMID(firstId), "JVM");
        int eventId = context.utils.getEventId(firstId);

        int set_id = context.getSet_id();
        int code = 39;
        PreparedStatement statement = context.getStatement(code);
        try {
            statement.setString(1, restart_pair);
            statement.setInt(2, context.getSet_id());
            statement.setInt(3, jvmId);
            statement.setInt(4, eventId);
        }
        catch (SQLException e) {
            try {
                context.getDataSource().handleException(e);
            }
            catch (DBException handleEx) {
                throw new RenreviaRuntimeException(
                    "SQL_ERROR",
                    new Object[] { statement, "SQL code" + code },
                    handleEx);
            }
        }
        try {
            context.exceuteUpdate(statement, code);
            context.saveStringTables();
            context.incrementRestartSuccess();
        }
        catch (RuntimeException e) {
            context.incrementRestartFailed(firstId, restart_pair, e);
            throw e;
        }
    }

    /**
     * Each delegate row holds {source JVM, source event, target JVM, target event}. Every key of
     * the source event is copied onto the target with module 0 and one timestamp shared by that
     * row's keys. The delegate row is then deleted, so a rerun does not copy it again.
     */
    private void handleReceiveAfterCatalogBuild()
    {
        ArrayList rows = getDelegateRows();
        for (int i = 0; i < rows.size(); i++) {
            int[] row = (int[]) rows.get(i);
            ArrayList keys = getKeys(row[0], row[1]);
            int toJvmId = row[2];
            int toEventId = row[3];
            Timestamp ts = new Timestamp(System.currentTimeMillis());
            int moduleId = 0;
            for (int j = 0; j < keys.size(); j++) {
                dbInsertEventKey(
                    (LogEventKey) keys.get(j),
                    toJvmId,
                    toEventId,
                    ts,
                    moduleId);
            }
            dbDeleteDelegateRow(row);
        }
    }

    /**
     * Collects every key row of one event in this set as LogEventKey objects, in the order the
     * query returns them; an empty list means the event has no keys.
     */
    private ArrayList getKeys(int jvmId, int eventId)
    {
        ResultSet rs = null;
        ArrayList rows = new ArrayList();
        try {
            int code = 38;
            PreparedStatement stmt = context.getStatement(code);
            try {
                stmt.setInt(1, context.set_id);
                stmt.setInt(2, jvmId);
                stmt.setInt(3, eventId);
            }
            catch (SQLException e) {
                try {
                    context.getDataSource().handleException(e);
                }
                catch (DBException handleEx) {
                    throw new RenreviaRuntimeException(
                        "SQL_ERROR",
                        new Object[] { stmt, context.getSQL(code), handleEx });
                }
            }
            rs = context.exceuteQuery(stmt, code);

            try {
                while (rs.next()) {
                    LogEventKey key = new LogEventKey();
                    key.set_id = rs.getInt(1);
                    key.jvm_id = rs.getInt(2);
                    key.file_seq = rs.getInt(3);
                    key.event_id = rs.getInt(4);
                    key.event_key = rs.getInt(5);
                    key.key_name = rs.getString(6);
                    key.key_value = rs.getString(7);
                    rows.add(key);
                }
            }
            catch (SQLException e) {
                try {
                    context.getDataSource().handleException(e);
                }
                catch (DBException handleEx) {
                    throw new RenreviaRuntimeException(
                        "SQL_ERROR",
                        new Object[] { stmt, context.getSQL(code), handleEx });
                }
            }
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            catch (SQLException e) {
                try {
                    context.getDataSource().handleException(e);
                }
                catch (DBException handleEx) {
                    LogEvents.logLogStoreStatusException(handleEx);
                }
            }
        }
        return rows;
    }

    /**
     * The copy keeps the source key's set_id, file sequence, key number and name, but uses the
     * given JVM id and event id. The value is cut to 250 characters for parameter 7, and the cut
     * value is further cut to 50 for parameter 10. For example, a 300-character value stores its
     * first 250 and its first 50 characters.
     */
    private boolean dbInsertEventKey(
        LogEventKey key,
        int jvm_id,
        int event_id,
        java.sql.Timestamp time,
        int module_id)
    {
        int set_id = key.set_id;
 
        int code = 9;
        PreparedStatement statement = context.getStatement(code);
        try {
            statement.setInt(1, set_id);
            statement.setInt(2, jvm_id);
            statement.setInt(3, key.file_seq);
            statement.setInt(4, event_id);
            statement.setInt(5, key.event_key);
            statement.setString(6, key.key_name);
            String value = key.key_value;

            // log key value
            if (value.length() > 250)
                value = value.substring(0, 250);
            statement.setString(7, value);
            statement.setTimestamp(8, time);
            statement.setInt(9, module_id);
            
            if (value.length() > 50)
                value = value.substring(0, 50);
            
            statement.setString(10, value);
        }
        catch (SQLException e) {
            try {
                context.getDataSource().handleException(e);
            }
            catch (DBException handleEx) {
                throw new RenreviaRuntimeException(
                    "SQL_ERROR",
                    new Object[] { statement, "SQL code" + code },
                    handleEx);
            }
        }
        return context.exceuteInsert(statement, code, false, false);
    }

    /**
     * Reads result columns 2 to 5 into an int[4] per row, leaving column 1 unread;
     * handleReceiveAfterCatalogBuild depends on this element order.
     */
    private ArrayList getDelegateRows()
    {
        ResultSet rs = null;
        ArrayList rows = new ArrayList();
        try {
            int code = 36;
            PreparedStatement stmt = context.getStatement(code);

            try {
                stmt.setInt(1, context.set_id);
            }
            catch (SQLException e) {
                try {
                    context.getDataSource().handleException(e);
                }
                catch (DBException handleEx) {
                    throw new RenreviaRuntimeException(
                        "SQL_ERROR",
                        new Object[] { stmt, context.getSQL(code), handleEx });
                }
            }
            rs = context.exceuteQuery(stmt, code);

            try {
                while (rs.next()) {
                    int[] item = new int[4];
                    item[0] = rs.getInt(2);
                    item[1] = rs.getInt(3);
                    item[2] = rs.getInt(4);
                    item[3] = rs.getInt(5);
                    rows.add(item);
                }
            }
            catch (SQLException e) {
                try {
                    context.getDataSource().handleException(e);
                }
                catch (DBException handleEx) {
                    throw new RenreviaRuntimeException(
                        "SQL_ERROR",
                        new Object[] { stmt, context.getSQL(code), handleEx });
                }
            }
        }
        finally {
            try {
                if (rs != null)
                    rs.close();
            }
            catch (SQLException e) {
                try {
                    context.getDataSource().handleException(e);
                }
                catch (DBException handleEx) {
                    LogEvents.logLogStoreStatusException(handleEx);
                }
            }
        }
        return rows;
    }

    /**
     * Deletes the delegate row matching set_id and all four values read by getDelegateRows.
     */
    private boolean dbDeleteDelegateRow(int[] row)
    {
        int code = 37;
        PreparedStatement stmt = context.getStatement(code);
        try {
            stmt.setInt(1, context.set_id);
            stmt.setInt(2, row[0]);
            stmt.setInt(3, row[1]);
            stmt.setInt(4, row[2]);
            stmt.setInt(5, row[3]);
        }
        catch (SQLException e) {
            try {
                context.getDataSource().handleException(e);
            }
            catch (DBException handleEx) {
                throw new RenreviaRuntimeException(
                    "SQL_ERROR",
                    new Object[] { stmt, context.getSQL(code), handleEx });
            }
        }
        return context.exceuteDelete(stmt, code);
    }

    public static void usage()
    {
        System.out.println("buildLogCatalog (load | isql) [-f] [-c] [-v]");
    }

    /**
     * Arguments may come in any order, and unrecognised ones are ignored. A help flag prints usage
     * and returns before anything runs. Either load or isql is required. With -f the catalog is
     * deleted before it is rebuilt, and when both load and isql are given, loading runs first.
     * Text logging is switched on before either action.
     */
    public static void main(String[] args)
    {
        ArchExecution context = ArchExecution.context();
        boolean full = false;
        boolean load = false;
        boolean isql = false;
        boolean current = false;
        boolean verbose = false;

        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("load"))
                load = true;
            else if (args[i].equals("isql"))
                isql = true;
            else if (args[i].equals("-f"))
                full = true;
            else if (args[i].equals("-c"))
                current = true;
            else if (args[i].equals("-v"))
                verbose = true;
            else if (args[i].equals("-h")
                || args[i].equals("-?")
                || args[i].equals("--help")) {
                usage();
                return;
            }
        }

        if (!load && !isql) {
            usage();
            return;
        }

        // 0 selects the current log set, 1 the old one
        int logSetType =
            (current ? 0 : 1);
        LogStore logStore = (LogStore) context.locate("logStore");
        
        logStore.enableTextLoging();

        if (load) {
            if (full)
                logStore.deleteCatalog(logSetType);

            logStore.buildCatalog(logSetType);
        }

        if (isql) {
            Datasource ds = logStore.getDatasource(logSetType);
            ISql tool = new ISql(ds, verbose, false, true);
            tool.run(null);
        }
    }
}
