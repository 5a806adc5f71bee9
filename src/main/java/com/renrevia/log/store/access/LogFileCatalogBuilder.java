/*
 * Reads one log file block by block and records its events in catalog database tables, along with
 * per-key rows, ancestor links, status propagation and cross-JVM delegate mappings. The public
 * buildCatalog() drives the reader and passes each block's event marks to the private
 * buildCatalog(ArrayList), which acts on each mark's kind: it inserts events, updates close times,
 * propagates parent keys to delegates or handles receives. Every database step goes through the
 * shared CatalogBuildingContext, which hands out prepared statements by numeric code, interns
 * strings such as JVM ids, modules, event codes and key names as integer ids, keeps success and
 * failure counters, and commits at the end. Flags kept on each event instance (saved in catalog,
 * parent info saved, keys propagated) make later marks skip work already done for that instance.
 * The public buildCatalog() closes the reader and sets the field to null, so each instance builds
 * one catalog.
 */
package com.renrevia.log.store.access;

import com.renrevia.event.EventInstance;
import com.renrevia.event.StoreEventInstance;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.log.LogEvents;
import com.renrevia.util.Version;
import com.renrevia.util.sql.DBException;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

// This will take a log file and store into the data base.
public class LogFileCatalogBuilder {
    static
     {
        new String("$Id: LogFileCatalogBuilder.java 42649 2012-06-18 16:26:55Z build.user@vendor.example $");
     }

    /**
     * Created in the constructor; buildCatalog sets it to null after a normal close so its finally
     * block does not close it a second time.
     */
    private LogFileReader reader;
    private File logFile;
    /**
     * Interned id of the JVM UUID read from the file header; almost every row written here uses it
     * as the owning JVM, so buildCatalog must set it before any event is processed.
     */
    private int file_jvm_id;
    /**
     * Sequence number of this file, read from the reader after the first block is fetched and
     * written into each event row.
     */
    private int file_seq;
    private String JVM_UUID;
    private int file_id;
    private CatalogBuildingContext context;
    /**
     * Most recent mapping stream used by handleReceive; the streams themselves are cached in the
     * context by file name and shared across receives.
     */
    private DataOutputStream delegateMappingODS;

    /**
     * Event format version taken once from the runtime version and stored in each event row and
     * passed to the search-word builder.
     */
    private String evt_db_version;

    /**
     * Only builds the reader over the file; nothing is read until buildCatalog is called.
     */
    public LogFileCatalogBuilder(File logFile, CatalogBuildingContext context) {
        reader = new LogFileReader(logFile, context);
        this.logFile = logFile;
        this.context = context;
        evt_db_version = Version.version().logEventVersion();
    }

    /**
     * Inserts the row for the whole file (statement code 15) keyed by set id, JVM id and file
     * sequence; it returns the JVM id it was given, not a generated key.
     */
    private int dbInsertFileRow(int jvm_id, int file_seq) {
        int code = 15;
        PreparedStatement statement = context.getStatement(code);
        try {
            statement.setInt(1, context.getSet_id());
            statement.setInt(2, jvm_id);
            statement.setInt(3, file_seq);
        } catch (SQLException e) {
            try {
                context.getDataSource().handleException(e);
            } catch (DBException e2) {
                throw new RenreviaRuntimeException("SQL_ERROR",
                                        new Object[] { statement,
                                                       context.getSQL(code) }, e2);
            }
        }
        // Reached even after handleException returns without throwing, so the insert then runs
        // with whatever parameters were bound before the error.
        context.exceuteInsert(statement, code, true, true);
        return jvm_id;
    }

    /**
     * Returns true only on a normal run; any runtime exception from reading or from the database
     * passes to the caller, and the finally block still closes the reader.
     */
    public boolean buildCatalog() {
        try {
            // The file's JVM UUID is interned first because every event, key and status row below
            // binds this id.
            file_jvm_id =
                    context.putStringId(reader.getJVMUUID(), "JVM");
            BlockId block = reader.getFirstBlock();
            file_seq = reader.getFileSeq();
            ArrayList data = new ArrayList();
            for (; block != null; block =
                    reader.getNextBlock(block)) {
                // The block number is stored in the context before reading so dbInsertEvent can
                // bind it as the event's block.
                context.setBlockNumber(block.blockNumber);
                // One list is reused for all blocks; it is cleared so each pass handles only the
                // marks of the current block.
                data.clear();
                reader.readBlockEvents(block, data, false, -1);
                buildCatalog(data);
            }
            context.printEventStatSoFar();
            // The file row is written only after every block has been catalogued, and the commit
            // follows it, so a failure partway leaves the whole file uncommitted in this run.
            dbInsertFileRow(file_jvm_id, reader.getFileSeq());
            reader.close();
            // Setting the field to null after closing makes the finally block skip a second close
            // on the normal path.
            reader = null;
            context.commit();
            return true;
        } finally {
            if (reader != null)
                reader.close();
        }
    }

    /**
     * Handles the marks of one block in order; an event may get several marks, for example START
     * and later CLOSE, and its flags decide which steps still run.
     */
    private void buildCatalog(ArrayList data) {
        int size = data.size();
        for (int i = 0; i < size; i++) {
            EventInstanceMark mark =
                (EventInstanceMark)data.get(i);

            // The parent's JVM link is written at most once per parent instance, guarded by its
            // parentInfoSaved flag.
            StoreEventInstance parent =
                (StoreEventInstance)mark.getInstance().getParentInstance();
            if (parent != null && !parent.isParentInfoSaved()) {
                String jvmIDAsString = parent.getJVMID();
                int jvmID = context.putStringId(jvmIDAsString, "JVM");
                dbUpdateParent(jvmID, parent.getStoreId());
                parent.setParentInfoSaved();
            }
            // A CLOSE mark updates the stored end time whether or not the event was saved in the
            // catalog during this run.
            if (mark.getMark() == EventInstanceMark.CLOSE) {
                StoreEventInstance event = mark.getInstance();
                dbUpdateClose(file_jvm_id, event);
            }
            // Skips everything below for an event already saved, so a repeated START or RECORD
            // mark for the same instance inserts nothing new.
            if (!mark.getInstance().isSavedInCatalog()) {
                try {
                    // Only START, RECORD and EXCEPTION marks create an event row and its ancestor
                    // rows.
                    if (mark.getMark() == EventInstanceMark.START || mark.getMark() == EventInstanceMark.RECORD ||
                        mark.getMark() == EventInstanceMark.EXCEPTION) {
                        dbInsertEvent(mark);
                        Timestamp time =
                            new Timestamp(mark.getInstance().getStartTime());
                        int module = 0;
                        // For EXCEPTION marks the module comes from the third argument of the
                        // instance rather than its module field, matching the same choice in
                        // dbInsertEvent.
                        if (mark.getMark() == EventInstanceMark.EXCEPTION){
                            module =
                                    context.putStringId((String)mark.getInstance().getArguments()[2],
                                                "MODULE");
                        }else{
                            module = context.putStringId(mark.getInstance().getModule(), "MODULE");
                        }
                        int code =
                            context.putStringId(mark.getInstance().getCode(),
                                                "EVT_CODE");
                        // Runs after dbInsertEvent even when that insert reported false, because
                        // only a thrown exception stops this path.
                        dbInsertAllParents(mark.getInstance(), module, code,
                                           time);
                    }

                    // A DELAGATE mark copies keys from the ancestors of the mark's parent to that
                    // parent; a failure is counted and swallowed so the block carries on.
                    if (mark.getMark() == EventInstanceMark.DELAGATE) {
                        try {
                            dbInsertPropogateKeys((StoreEventInstance)mark.getInstance().getParentInstance());
                            context.incrementDelagate();
                        } catch (RuntimeException e) {
                            context.incrementDelagateFailed(mark.getInstance().getStoreId(),
                                                        file_jvm_id, e);
                        }

                    }
                } finally {
                    // String tables are saved after each mark's insert attempt, success or
                    // failure, so ids interned so far are persisted.
                    context.saveStringTables();
                }
                // Receive handling runs after the string tables are saved; like delegates, its
                // failures are counted and do not stop the block.
                if (mark.getMark() == EventInstanceMark.RECEIVE) {
                    try {
                        handleReceive(mark.getInstance());
                        context.incrementReceive();
                    } catch (RuntimeException e) {
                        context.incrementReceiveFailed(mark.getInstance().getStoreId(),
                                                   file_jvm_id, e);
                    }
                }
            }
        }
    }

    // Writes the remote-to-local external id mapping for a receive event and
    // records the delegate ids of the top receive parent and of this receive.
    private void handleReceive(StoreEventInstance thisReceive) {
        String externalID = thisReceive.getExternalId();
        String remoteExternalId = thisReceive.getRemoteExternalId();
        // Returns early when the remote id is null or the text "null" in any case, and also when
        // it has no '#', so only ids in the JVM#event form get a mapping.
        if (remoteExternalId == null ||
            remoteExternalId.equalsIgnoreCase("null"))
            return;
        if(remoteExternalId.indexOf('#') < 0)
            return;
        // The mapping file lives in the context's mapping directory and is named from the remote
        // id via utils.getFileName with "map" appended.
        File mappingFile =
                new File(context.mappingDir, context.utils.getFileName(remoteExternalId) + "map");
        // A stream already cached under this file name is reused; otherwise a new one is opened in
        // append mode and cached, so earlier mappings in the file are kept.
        delegateMappingODS = context.getDOSForFile(mappingFile.getName());
        try {
            // Each mapping is two writeUTF records in order, remote id then local external id, so
            // a reader must read them back in pairs.
            if (delegateMappingODS == null) {
                delegateMappingODS =
                        new DataOutputStream(new FileOutputStream(mappingFile,
                                                                  true));
                context.putDOSForFile(mappingFile.getName(),
                                      delegateMappingODS);
            }
            delegateMappingODS.writeUTF(remoteExternalId);
            delegateMappingODS.writeUTF(externalID);
        } catch (IOException e) {
            // On a write error every cached mapping stream is closed and this one is reopened in
            // append mode for a single retry.
            context.closeMappingFiles();
            try {
                delegateMappingODS =
                        new DataOutputStream(new FileOutputStream(mappingFile,
                                                                  true));
                context.putDOSForFile(mappingFile.getName(),
                                      delegateMappingODS);
                delegateMappingODS.writeUTF(remoteExternalId);
                delegateMappingODS.writeUTF(externalID);
            } catch (IOException e1) {
                // If the retry also fails, the original exception is logged and the method goes on
                // to the delegate row below.
                LogEvents.logLogStoreStatusException(e);
            }
        }

        // The delegate row links the remote parent of the topmost receive with the remote parent
        // of this receive, each as a JVM id and event id pair.
        StoreEventInstance topReceive =
            thisReceive.getTopReceiveParent();
        if (topReceive != null) {
            int dlg_for_top_rec_parent_id = -1;
            int dlg_for_top_rec_parent_jvm_id = -1;
            String delegateExternalID = topReceive.getRemoteExternalId();

            // This check compares "null" case-sensitively and trimmed text is not used, unlike the
            // checks at the top of the method.
            if (delegateExternalID == null ||
                delegateExternalID.equals("null"))
                return;

            // Both the parent id and the JVM id are parsed out of the remote external id by the
            // context's utils.
            dlg_for_top_rec_parent_id =
                    context.utils.getParentId(delegateExternalID);
            String parentJVMID = context.utils.getJVMID(delegateExternalID);
            dlg_for_top_rec_parent_jvm_id =
                    context.putStringId(parentJVMID, "JVM");

            // The same parse is repeated for this receive's own remote id, which the early checks
            // above already found to hold a '#'.
            delegateExternalID = thisReceive.getRemoteExternalId();
            int dlg_for_this_rec_parent_id = context.utils.getParentId(delegateExternalID);
            parentJVMID = context.utils.getJVMID(delegateExternalID);
            int dlg_for_this_rec_parent_jvm_id = context.putStringId(parentJVMID,
                                                                 "JVM");
            // Binds set id, top pair, this pair and the receive's start time to statement code 30;
            // an insert failure goes to the caller, which counts it as a receive failure.
            int set_id = context.getSet_id();
            int code = 30;
            PreparedStatement statement = context.getStatement(code);
            try {
                statement.setInt(1, set_id);
                statement.setInt(2, dlg_for_top_rec_parent_jvm_id);
                statement.setInt(3, dlg_for_top_rec_parent_id);
                statement.setInt(4, dlg_for_this_rec_parent_jvm_id);
                statement.setInt(5, dlg_for_this_rec_parent_id);
                Timestamp time =
                    new Timestamp(thisReceive.getStartTime());
                statement.setTimestamp(6, time);

            } catch (SQLException e) {
                try {
                    context.getDataSource().handleException(e);
                } catch (DBException e2) {
                    throw new RenreviaRuntimeException("SQL_ERROR",
                                            new Object[] { statement,
                                                           "SQL code" +
                                                           code }, e2);
                }
            }
            try {
                context.exceuteInsert(statement, code, false, false);
            } catch (RuntimeException e) {
                throw e;
            }

        }
        return;
    }

    /**
     * Writes one key/value row for an event; returns false without touching the database when the
     * value is null or blank after trimming.
     */
    private boolean dbInsertEventKey(StoreEventInstance event, String key,
                                  String value, int module_id, int code_id,
                                  Timestamp time) {
        if (value == null || value.trim().equals(""))
            return false;
            int event_id = event.getStoreId();
        int key_id = context.putStringId(key, "KEY");
        // The stored search value is trimmed, lower-cased and then passed through
        // KeyValuesFilter.adjustIfNumericValue.
        String savedValue = KeyValuesFilter.adjustIfNumericValue(value.trim().toLowerCase());
        int code = 9;
        PreparedStatement statement = context.getStatement(code);
        try {
            statement.setInt(1, context.getSet_id());
            statement.setInt(2, file_jvm_id);
            statement.setInt(3, event.getStartFileSeq());
            statement.setInt(4, event_id);
            statement.setInt(5, key_id);
            statement.setString(6, key);
            // The adjusted value is capped at 250 characters, and parameter 10 keeps the original
            // trimmed value capped at 50.
            statement.setString(7, prepareStringForDB(savedValue, 250));
            statement.setTimestamp(8, time);
            statement.setInt(9, module_id);
            statement.setString(10, prepareStringForDB(value.trim(), 50));
        } catch (SQLException e) {
            try {
                context.getDataSource().handleException(e);
            } catch (DBException e2) {
                throw new RenreviaRuntimeException("SQL_ERROR",
                                        new Object[] { statement,
                                                       "SQL code" +
                                                       code }, e2);

            }
        }
        // The result is whatever exceuteInsert reports; SQL errors while binding are handled as in
        // the other insert methods.
        return    context.exceuteInsert(statement, code, false, false);

    }

    /**
     * Inserts one propagated key for an event, counting a success or a failure; a runtime
     * exception from the insert is counted and does not escape.
     */
    private boolean insertPropogatedKey(String key, String value,
                                     StoreEventInstance event) {
        boolean thisInsert = false;
        boolean inserted = false;
        Timestamp time = new Timestamp(event.getStartTime());
        int module = context.putStringId(event.getModule(), "MODULE");
        int code = context.putStringId(event.getCode(), "EVT_CODE");
        if (value != null) {
            try {
                thisInsert = dbInsertEventKey(event, key, value, module, code, time);
            } catch (RuntimeException e) {
                context.incrementEventKeyFailed(event.getExternalId(),event.getCode(), key, value, e);
            }
            if (thisInsert) {
                context.incrementEventKeySuccess();
                inserted = true;
            }
        }
        return inserted;
    }


    /**
     * Writes an EventCode row plus one row per declared key, pairing keys and arguments by index;
     * arguments beyond the key count are ignored.
     */
    private boolean dbInsertEventKeys(StoreEventInstance event) {
        int keyCount = event.getKeyCount();
        String[] keys = event.getKeyNames();
        Object[] args = event.getArguments();
        Timestamp time = new Timestamp(event.getStartTime());
        int module = context.putStringId(event.getModule(), "MODULE");
        int code = context.putStringId(event.getCode(), "EVT_CODE");
        // For LOG_STORE_EXCEPTION events the module id is replaced by the one interned from
        // argument 2, matching dbInsertEvent.
        if (event.getCode().equals("LOG_STORE_EXCEPTION"))
            module =
                    context.putStringId((String)event.getArguments()[2],
                                "MODULE");

        boolean inserted = false;
        boolean thisInsert = false;
        // The EventCode row is written first, so thisInsert may already be true before any key is
        // tried.
        thisInsert = dbInsertEventKey(event, "EventCode", event.getCode(), module, code, time) || thisInsert;

        int argSize = 0;
        if (args != null)
            argSize = args.length;
        for (int i = 0; i < keyCount; i++) {
            try {
                // Keys past the end of the argument array are skipped; for example 4 key names
                // with 2 arguments write rows only for the first 2.
                if(argSize>i){
                Object arg = args[i];
                    if (arg != null) {
                        String value = arg.toString();
                        // The marker value DO_NOT_ADD suppresses the row for that key only.
                        if ("DO_NOT_ADD".equals(value))
                            continue;
                        thisInsert = dbInsertEventKey(event, keys[i], value, module, code, time) || thisInsert;
                    }}
            } catch (RuntimeException e) {

                context.incrementEventKeyFailed(event.getExternalId(), event.getCode(),
                                           keys[i], args[i].toString(), e);
            }
            // thisInsert is never reset, so once any insert has succeeded this counter is bumped
            // on every remaining pass of the loop.
            if (thisInsert) {
                context.incrementEventKeySuccess();
                inserted = true;
            }
        }
        return inserted;
    }

    /**
     * Copies to a delegate event the ancestor keys it does not declare itself, using the nearest
     * ancestor's value; does nothing for null or already-propagated events.
     */
    private void dbInsertPropogateKeys(StoreEventInstance event) {
        if (event == null)
            return;
        if (event.isKeysPropogated())
            return;
        boolean inserted = false;
        HashSet parentKeys = new HashSet();
        // Only key names are gathered here; values are looked up one by one below.
        getAllParentsKeys(parentKeys, event);
        Iterator iter = parentKeys.iterator();
        while (iter.hasNext()) {
            String aKey = (String)iter.next();
            // Keys whose value no ancestor has are skipped.
            String value = getAParentKeyValue(aKey, event);
            if(value!=null)
                inserted = insertPropogatedKey(aKey, value, event) || inserted;
        }
        // The flag is set even when no key was inserted, so the event is never processed again on
        // a later DELAGATE mark.
        event.setKeysPropogated();

    }

    /**
     * Adds to parentKeys the key names of each ancestor that the event does not itself declare,
     * walking up until an ancestor with code RECEIVE_EVENT (any case); that ancestor and those
     * above it are not visited.
     */
    public void getAllParentsKeys(HashSet parentKeys,
                                  StoreEventInstance info) {
        String[] keys = info.getKeyNames();
        HashSet myKeys = new HashSet();
        for (int i = 0; i < keys.length; i++) {
            myKeys.add(keys[i]);
        }
        EventInstance parent = info.getParentInstance();
        // A direct parent that is a receive ends the walk at once, leaving parentKeys unchanged.
        if(parent != null && parent.getCode().equalsIgnoreCase("RECEIVE_EVENT"))
            parent = null;
        while (parent != null) {
            keys = parent.getKeyNames();
            for (int i = 0; i < keys.length; i++) {
                // Because parentKeys is a set, a key declared by several ancestors appears once.
                if (!myKeys.contains(keys[i]))
                    parentKeys.add(keys[i]);
            }
            parent = parent.getParentInstance();
            if(parent != null && parent.getCode().equalsIgnoreCase("RECEIVE_EVENT"))
                parent = null;

        }
    }

    /**
     * Returns the first non-null value for the key found walking up from the event's parent;
     * unlike getAllParentsKeys this walk does not stop at a receive event.
     */
    public String getAParentKeyValue(String key,
                                     StoreEventInstance info) {
        // Starts at the parent, so the event's own value is never returned; no parent gives null.
        StoreEventInstance parent = (StoreEventInstance)info.getParentInstance();
        while (parent != null) {
            parent.getKeyNames();
            String value = parent.getKeyValue(key);
            if (value != null)
                return value;
            parent = (StoreEventInstance)parent.getParentInstance();
        }
        return null;
    }


    /**
     * Links a stored event to its JVM using statement code 34; the jvm_id argument is passed only
     * to the failure counter, while the bound JVM is the file's.
     */
    private void dbUpdateParent(int jvm_id, int event_id) {
        int code = 34;
        PreparedStatement statement = context.getStatement(code);
        try {
            statement.setInt(1, context.getSet_id());
            statement.setInt(2, file_jvm_id);
            statement.setInt(3, event_id);
        } catch (SQLException e) {
            try {
                context.getDataSource().handleException(e);
            } catch (DBException e2) {
                throw new RenreviaRuntimeException("SQL_ERROR",
                                        new Object[] { statement,
                                                       "SQL code" +
                                                       code }, e2);

            }
        }
        try {
            // Success and failure are counted here; the failure is rethrown so the caller's block
            // processing stops.
            context.exceuteUpdate(statement, code);
            context.incrementEventParentSuccess();
        } catch (RuntimeException e) {
            context.incrementEventParentFailed(event_id, jvm_id, e);
            throw e;
        }
    }

    /**
     * Stores the end time of a closed event (statement code 35), keyed by set id, the file's JVM
     * id and the event id; failures are counted and rethrown.
     */
    private void dbUpdateClose(int jvm_id, StoreEventInstance instance) {
        int code = 35;
        int event_id     = instance.getStoreId();

        PreparedStatement statement = context.getStatement(code);
        Timestamp time =
            new Timestamp(instance.getEndTime());

        try {
            statement.setTimestamp(1, time);
            statement.setInt(2, context.getSet_id());
            statement.setInt(3, file_jvm_id);
            statement.setInt(4, event_id);
        } catch (SQLException e) {
            try {
                context.getDataSource().handleException(e);
            } catch (DBException e2) {
                throw new RenreviaRuntimeException("SQL_ERROR",
                                        new Object[] { statement,
                                                       "SQL code" +
                                                       code }, e2);

            }
        }
        try {
        context.exceuteUpdate(statement, code);
            context.incrementEventCloseSuccess();
        } catch (RuntimeException e) {
            context.incrementEventCloseFailed(instance.getExternalId(), instance.getCode(), e);
            throw e;
        }
    }

    /**
     * Replaces newlines, tabs and carriage returns with spaces and cuts to maxSize characters; for
     * example "a\nb" with max 2 becomes "a ".
     */
    private String prepareStringForDB(String orig, int maxSize) {
        orig = orig.replace('\n', ' ');
        orig = orig.replace('\t', ' ');
        orig = orig.replace('\r', ' ');
        // Only the first maxSize characters are kept; no marker is added here.
        if (orig.length() > maxSize)
            orig = orig.substring(0, maxSize);
        return orig;
    }

    /**
     * Inserts the main event row (statement code 8) with its parent link, status, key list, first
     * three key values and overflow key values, then its key rows, then propagates a raised status
     * to ancestors.
     */
    private void dbInsertEvent(EventInstanceMark mark) {
        StoreEventInstance event = mark.getInstance();
        int event_id = event.getStoreId();
        // Defaults to the event's own parent id within this file's JVM; a receive parent with a
        // delegate id replaces both with the remote parent.
        int parent_id = event.getParentId();
        int parent_jvm_id = file_jvm_id;
        String parentExternalId = "";
        int parent_module = -1;

        boolean atomic = (mark.getMark() == EventInstanceMark.RECORD);
        // parent_module stays -1 unless a parent module is interned below, which makes parameter
        // 14 equal 1 for parentless events.
        if (event.getParentInstance() != null) {
            StoreEventInstance parentInstance =
                (StoreEventInstance)event.getParentInstance();
            // For a receive parent the recorded parent external id is the receive's own parent, so
            // the receive itself does not appear as the parent.
            if (parentInstance.isReceiveEvent()) {

                String delegateExternalID = parentInstance.getRemoteExternalId();
                if (delegateExternalID != null &&
                    !delegateExternalID.trim().equals("null")) {

                    parent_id = context.utils.getParentId(delegateExternalID) ;
                    String parentJVMID = context.utils.getJVMID(delegateExternalID);
                    parent_jvm_id = context.putStringId(parentJVMID, "JVM");
                    StoreEventInstance recParentInstance =
                            (StoreEventInstance)parentInstance.getParentInstance();
                    if (recParentInstance != null)
                        parentExternalId = recParentInstance.getExternalId();
                } else {
                    // Without a usable delegate id the parent link stays local, and the module
                    // compared is the receive's own module.
                    StoreEventInstance recParentInstance =
                            (StoreEventInstance)parentInstance.getParentInstance();
                    if (recParentInstance != null){
                        parentExternalId = recParentInstance.getExternalId();
                        parent_module = context.putStringId(parentInstance.getModule(), "MODULE");
                    }
                }
            } else {
                // An ordinary parent supplies both its external id and its module.
                parentExternalId =
                        parentInstance.getExternalId();
                parent_module = context.putStringId(parentInstance.getModule(), "MODULE");
            }
        }
        // Store status defaults to 4; status 2 maps to 2, and for atomic RECORD marks 0, 1 and 4
        // map to 0, 1 and 3, so status 3 always stores 4.
        int evt_status = event.getStatus();
        int store_status = 4;
        if (event.getStatus() == 2)
            store_status = 2;
        // atomic is true only for RECORD marks; the search words below also depend on it.
        if (atomic) {
            if (event.getStatus() == 0)
                store_status = 0;
            if (event.getStatus() == 1)
                store_status = 1;
            if (event.getStatus() == 4)
                store_status = 3;

        }
        Timestamp time = new Timestamp(event.getStartTime());
        int module = 0;
        if (mark.getMark() == EventInstanceMark.EXCEPTION){
            module =
                    context.putStringId((String)event.getArguments()[2],
                                        "MODULE");
        }else{
            module =
                context.putStringId(event.getModule(),
                                    "MODULE");
        }
        int event_code = context.putStringId(event.getCode(), "EVT_CODE");
        int code = 8;
        PreparedStatement statement = context.getStatement(code);
        StringBuffer keyListSb = new StringBuffer();
        // The key list always starts with the EventCode id, in the form " k<id>k"; for example ids
        // 5, 12 and 40 give " k5k k12k k40k".
        int key = context.putStringId("EventCode", "KEY");
        keyListSb.append(" ").append("k").append(key).append("k");
        String[] keys = event.getKeyNames();
        // The first three key values get their own columns; missing or DO_NOT_ADD values are
        // stored as the text "null".
        String[] keyValues = new String[] { "null", "null", "null" };
        StringBuffer extraLogKeyValuesSB = new StringBuffer();
        // Keys past the third share a 1024 budget; with 7 keys each extra value may take 1024 / 4
        // = 256 characters minus the delimiter length.
        int keysCount = keys.length;
        int avgExtraKeyValueLen = 1024;
        if(keysCount > 3)
            avgExtraKeyValueLen = 1024 / (keysCount - 3) - CatalogConstants.EXTRA_KEY_VALUES_DELIM_LENGTH;
        for (int i = 0; i < keysCount; i++) {
            key = context.putStringId(keys[i], "KEY");
            keyListSb.append(" ").append("k").append(key).append("k");
            // The key id list includes every key, while values are split between the three fixed
            // columns and the overflow text.
            if(i < 3)
            {
                keyValues[i] = event.getKeyValue(keys[i]);
                if (keyValues[i] == null || "DO_NOT_ADD".equals(keyValues[i]))
                {
                   keyValues[i] = "null";
                }
            }
            else
            {
                String keyValue = event.getKeyValue(keys[i]);
                if (keyValue == null || keyValue.equals("DO_NOT_ADD"))
                {
                    keyValue = "null";
                }
                // An over-long extra value is cut to three characters under its budget and "..."
                // is added, so it ends exactly at the budget.
                if(keyValue.length() > avgExtraKeyValueLen)
                {
                    keyValue = keyValue.substring(0, avgExtraKeyValueLen - 3);
                    extraLogKeyValuesSB.append(keyValue).append("...");
                }
                else
                {
                    extraLogKeyValuesSB.append(keyValue);
                }
                // Each extra value, the last one included, is followed by ":EKV:".
                extraLogKeyValuesSB.append(":EKV:");
            }
        }


        try {
            statement.setInt(1, context.getSet_id());
            statement.setInt(2, file_jvm_id);
            statement.setInt(3, event_id);
            statement.setInt(4, parent_jvm_id);
            statement.setInt(5, parent_id);
            statement.setTimestamp(6, time);
            statement.setInt(7, module);

            statement.setInt(8, event_code);
            statement.setInt(9, file_seq);
            statement.setInt(10, context.getBlockNumber());
            statement.setString(11, evt_db_version);
            statement.setInt(12, event.getAttribute());
            statement.setInt(13, evt_status);
            // Parameter 14 is 0 when the parent's interned module equals the event's module, and 1
            // otherwise.
            if(parent_module == module)
                statement.setInt(14, 0);
            else
                statement.setInt(14, 1);
            statement.setString(15,
                                prepareStringForDB(keyValues[0], 250));
            statement.setString(16,
                                prepareStringForDB(keyValues[1], 250));
            statement.setString(17,
                                prepareStringForDB(keyValues[2], 250));
            // Search words are built by the mark itself, then lower-cased and capped at 500
            // characters.
            String searchWords =    mark.getSearchWords(context.utils, evt_db_version, atomic).toLowerCase();
            statement.setString(18, prepareStringForDB( searchWords, 500));
            statement.setString(19, keyListSb.toString());
            statement.setString(20, event.getCode());
            statement.setString(21, event.getModule());
            statement.setTimestamp(22, time);
            statement.setInt(23, 0);

            statement.setString(24, parentExternalId);
            statement.setString(25,
                                "");
            statement.setInt(26,
                             store_status);
            statement.setString(27, extraLogKeyValuesSB.toString());

        } catch (SQLException e) {

            try {
                e.printStackTrace();
                context.getDataSource().handleException(e);
            } catch (DBException e2) {
                throw new RenreviaRuntimeException("SQL_ERROR",
                                        new Object[] { statement,
                                                       "SQL code" +
                                                       code }, e2);
            }
        }
        // On a true result the event is flagged as saved, so later marks skip it; a runtime
        // exception is counted and rethrown.
        boolean insert = false;
        try {
            insert = context.exceuteInsert(statement, code,  false, false);
            if (insert) {
                event.setSavedInCatalog();
                context.incrementEventSuccess();
            }
        } catch (RuntimeException e) {
            context.incrementEventFailed(event.getExternalId(), event.getCode(), e);
            throw e;
        }
        // Key rows are written only after the event row reported success.
        if (insert)
            dbInsertEventKeys(event);

        // A positive status is pushed up the ancestors while each ancestor's status is lower; the
        // first ancestor at or above it ends the walk.
        if (event.getStatus() > 0) {
            StoreEventInstance parentEvent =
                (StoreEventInstance)event.getParentInstance();
            // For example an event with status 2 updates a parent at 1 and a grandparent at 0,
            // then stops at an ancestor already at 2.
            while (parentEvent != null &&
                   parentEvent.getStatus() < event.getStatus()) {
                dbUpdateEventStatus(parentEvent, event.getStatus());
                // At a receive the walk leaves the local tree: it moves to the remote parent found
                // in the context under "jvmID#eventID" and removes that entry.
                if (parentEvent.isReceiveEvent()) {

                    String delegateExternalID = parentEvent.getRemoteExternalId();
                    if (delegateExternalID != null &&
                        !delegateExternalID.trim().equals("null")) {

                        // A receive with no usable delegate id ends the walk by returning from the
                        // method.
                        String jvmID = context.utils.getJVMID(delegateExternalID);
                        int eventID = context.utils.getEventId(delegateExternalID);
                        String id = jvmID + "#" + eventID;
                        parentEvent = context.getEvent(id);
                        if (parentEvent != null)
                            context.removeEvent(id);
                    } else
                        return;
                } else
                    parentEvent =
                            (StoreEventInstance)parentEvent.getParentInstance();
            }
        }

    }


    public static void main(String[] args) {

    }


    /**
     * Writes ancestor rows (statement code 32) for the event, starting with the event itself and
     * then each ancestor, all under the same event_id.
     */
    private void dbInsertAllParents(StoreEventInstance event, int module_id,
                                    int code_id, Timestamp time) {
        int event_id = event.getStoreId();
        boolean parentIsReceive =
            false; // stop once a receive parent with a delegate id has been handled
        StoreEventInstance parent = event;
        while (parent != null && !parentIsReceive) {
            int parent_id = parent.getStoreId();
            int parent_jvm_id = file_jvm_id;

            // The receive check looks at the event's direct parent on each pass, so when that
            // parent is a receive with a delegate id a single row pointing at the remote parent is
            // written and the loop ends.
            if (event.getParentInstance() != null) {
                StoreEventInstance parentInstance =
                    (StoreEventInstance)event.getParentInstance();
                if (parentInstance.isReceiveEvent()) {

                    String delegateExternalID = parentInstance.getRemoteExternalId();
                    if (delegateExternalID != null &&
                        !delegateExternalID.trim().equals("null")) {
                        parent_id = context.utils.getParentId(delegateExternalID) ;
                        String parentJVMID = context.utils.getJVMID(delegateExternalID);
                        parent_jvm_id = context.putStringId(parentJVMID, "JVM");
                        parentIsReceive = true;
                    }
                }

            }
            // This key list starts with " -1 " and always lists the event's own keys, whichever
            // ancestor the row is for.
            StringBuffer sb = new StringBuffer();
            sb.append(" -1 ");
            String[] keys = event.getKeyNames();
            for (int i = 0; i < keys.length; i++) {
                int key = context.putStringId(keys[i], "KEY");
                sb.append(" ").append("k").append(key).append("k");

            }
            int code = 32;
            PreparedStatement statement = context.getStatement(code);
            try {
                statement.setInt(1, context.getSet_id());
                statement.setInt(2, file_jvm_id);
                statement.setInt(3, event_id);
                statement.setInt(4, parent_jvm_id);
                statement.setInt(5, parent_id);
                statement.setInt(6, module_id);
                statement.setInt(7, code_id);
                statement.setTimestamp(8, time);
                statement.setString(9, sb.toString());
            } catch (SQLException e) {
                try {
                    context.getDataSource().handleException(e);
                } catch (DBException e2) {
                    throw new RenreviaRuntimeException("SQL_ERROR",
                                            new Object[] { statement,
                                                           "SQL code" +
                                                           code }, e2);
                }
            }
            try {
                context.exceuteInsert(statement, code, false,false);
            } catch (RuntimeException e) {
                context.incrementEventFailed(event.getExternalId(), event.getCode(), e);
                throw e;
            }

            // Moves one level up; reaching an event with no parent ends the loop.
            parent = (StoreEventInstance)parent.getParentInstance();
        }
    }


    // Updates the stored status of an event; used when a child's status is propagated to its parents.
    private void dbUpdateEventStatus(StoreEventInstance event, int status) {
        int event_id = event.getStoreId();
        int code = 29;
        PreparedStatement statement = context.getStatement(code);
        try {
            statement.setInt(1, status);
            statement.setInt(2, context.getSet_id());
            statement.setInt(3, file_jvm_id);
            statement.setInt(4, event_id);
        } catch (SQLException e) {
            try {
                context.getDataSource().handleException(e);
            } catch (DBException e2) {
                throw new RenreviaRuntimeException("SQL_ERROR",
                                        new Object[] { statement,
                                                       "SQL code" +
                                                       code }, e2);

            }
        }
        // A failure is counted as an event failure and rethrown, which stops the status walk in
        // dbInsertEvent.
        try {
        context.exceuteUpdate(statement, code);
        } catch (RuntimeException e) {
            context.incrementEventFailed(event.getExternalId(), event.getCode(), e);
            throw e;
        }
    }
}
