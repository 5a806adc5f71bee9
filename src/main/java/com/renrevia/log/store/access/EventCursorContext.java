/*
 * Holds the working state used to read event rows from a result set and build the child list of a
 * cursor node. Rows are loaded with addRow or matched with checkItem and stored by (jvm id, event
 * id). A context built from a parent sends all row storage and lookup to the root context, so the
 * whole chain shares one row map. Callers narrow a restriction set with intersect and union.
 * sortRows then turns each restricted id into a StoreEventInfo, keeps only entries whose parent is
 * absent, groups them by module for virtual or grouping nodes, sorts them and hands them to the
 * current node.
 */
package com.renrevia.log.store.access;

import com.renrevia.event.StoreEventInstance;
import com.renrevia.infra.Execution;
import com.renrevia.log.ModuleInfo;
import com.renrevia.log.store.LogStoreException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventCursorContext {

    static {
        new String("$Id: EventCursorContext.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $");
    }

    /**
     * Only the root context's helper is returned by getHelper, so a helper set on a child context
     * is not used through that getter.
     */
    private CatalogDBHelper helper;
    protected Map keyToRow = new HashMap();
    protected int set_id;
    protected CatalogBuildingContext catalogContext;
    /**
     * Null means no restriction has been applied yet, which differs from an empty set, where
     * nothing matches; sortRows requires it to be non-null.
     */
    protected Set restrictions;
    /**
     * Only the root context's map is read or written, because getRow and putRow walk up to the
     * root.
     */
    protected Map id_to_row = new HashMap();
    /**
     * Allocated only by the root constructor; a context built from a parent leaves it null.
     */
    protected Map id_to_minor_row;
    protected int cursorId;
    /**
     * Node whose children are being built; sortRows reads its cursor and passes the sorted
     * children to it.
     */
    protected StoreEventInfo currentNode;
    protected EventCursorContext parentContext;
    protected int logSetType;
    protected EventCursorContext(int cursorId, CatalogBuildingContext catalogContext, int set_id) {
        id_to_minor_row = new HashMap();
        helper = new CatalogDBHelper(catalogContext.getLogSetType());
        this.cursorId = cursorId;
        this.catalogContext = catalogContext;
        this.set_id = set_id;
        logSetType = catalogContext.getLogSetType();
    }

    /**
     * Shares the parent's cursor id, catalog, set id and current node; restrictions start null, so
     * each child narrows its own set while rows still go to the root.
     */
    protected EventCursorContext(EventCursorContext parentContext) {
        helper = new CatalogDBHelper(parentContext.logSetType);
        this.cursorId = parentContext.cursorId;
        this.catalogContext = parentContext.catalogContext;
        this.set_id = parentContext.set_id;
        this.parentContext = parentContext;
        this.currentNode = parentContext.currentNode;
        logSetType = parentContext.logSetType;
    }

    /**
     * Walks the parent chain to the root, so every context in a chain returns the same helper.
     */
    public CatalogDBHelper getHelper() {
        if(parentContext==null) {
            return helper;
        }
        return parentContext.getHelper();
    }

    public void setHelper(CatalogDBHelper helper) {
        this.helper = helper;
    }

    /**
     * Must run before a new node is processed: it drops any restriction left over and replaces
     * this context's row map.
     */
    protected void reset(StoreEventInfo currentNode) {
        this.currentNode = currentNode;
        restrictions = null;
        id_to_row = new HashMap();
    }

    /**
     * The first call copies the set, so later retainAll calls never change the caller's set; for
     * example {A,B} followed by {B,C} leaves {B}.
     */
    protected void intersect(Set items) {
        if(restrictions==null) {
            restrictions = new HashSet();
            restrictions.addAll(items);
        } else {
            restrictions.retainAll(items);
        }
    }

    /**
     * With no earlier restriction the result is exactly the given items, not everything plus the
     * items.
     */
    protected void union(Set items) {
        if(restrictions==null) {
            restrictions = new HashSet();
        }
        restrictions.addAll(items);
    }

    /**
     * Reads only jvm id and event id from columns 2 and 3 and returns an item only when that row
     * was already stored by addRow; unknown rows give null and are not read further.
     */
    protected Item checkItem(ResultSet rs) throws SQLException {
        Item item = new Item();
        item.jvmId = rs.getInt(2);
        item.eventId = rs.getInt(3);
        EventRow row = getRow(item);
        if(row!=null) {
            putRow(item,row);

            return item;
        }
        return null;
    }

    /**
     * Maps fixed column positions; columns 8, 18, 19 and 26 are not read. The timestamps at 6 and
     * 22 are dereferenced directly, so a SQL NULL there throws. Index i is the row's position,
     * which establishHierarchy later uses for ordering. A row with an id already stored replaces
     * the earlier one.
     */
    protected Item addRow(ResultSet rs, int i) throws SQLException {
        EventRow row = new EventRow();
        row.index = i;
        row.setId = rs.getInt(1);
        row.jvmID = rs.getInt(2);
        row.eventId = rs.getInt(3);
        row.parent_jvmID = rs.getInt(4);
        row.parentId = rs.getInt(5);
        Timestamp time = rs.getTimestamp(6);
        int MSTR_ID_pos = 7;
        // read but not kept
        rs.getInt(MSTR_ID_pos);
        row.timeStarted = time.getTime();
        row.file_seq = rs.getInt(9);
        row.block_number = rs.getInt(10);
        row.evt_db_version = rs.getString(11);
        row.attribute = rs.getInt(12);
        row.status = rs.getInt(13);
        row.topLevelInModule = rs.getInt(14)==1;
        // Only three of the five key slots are filled here; slots 3 and 4 stay null.
        row.keyValues[0] = rs.getString(15);
        row.keyValues[1] = rs.getString(16);
        row.keyValues[2] = rs.getString(17);
        int code_pos = 20;
        row.code = rs.getString(code_pos);
        row.module = rs.getString(21);
        time = rs.getTimestamp(22);
        row.timeEnd = time.getTime();
        row.hasChildren = rs.getInt(23)==1;
        row.parentExternalId = rs.getString(24);
        row.restart_pair = rs.getString(25);
        row.extraKeyValuesRaw = rs.getString(27);
        Item item = new Item();
        item.jvmId = row.jvmID;
        item.eventId = row.eventId;
        row.item = item;
        putRow(item,row);

        return item;
    }

    private EventRow getRow(Item id) {
        if(parentContext!=null) {
            return parentContext.getRow(id);
        }

        return (EventRow)id_to_row.get(id);
    }

    private void putRow(Item id, EventRow row) {
        if(parentContext!=null) {
            parentContext.putRow(id, row);
        } else {
            id_to_row.put(id, row);
        }
    }

    private Map removeChildren() {
        Map rc = new HashMap();

        return rc;
    }

    /**
     * Keeps only rows whose parent is not in the map and orders them by their row index. Two rows
     * with the same index overwrite one slot. Row indexes come from the unfiltered row set, so the
     * array is sized by the largest index, not by the number of rows kept.
     */
    private void establishHierarchy(List results, Map id_to_StoreEventInfo) {
        Iterator iter = id_to_StoreEventInfo.values().iterator();
        // Sizes the array so every row index fits; for example three entries with indexes 0, 5 and
        // 9 give a size of 10.
        int resultSize = id_to_StoreEventInfo.size();
        while (iter.hasNext())
            resultSize = Math.max(resultSize, ((StoreEventInfo)iter.next()).getIndexInRowSet() + 1);
        iter = id_to_StoreEventInfo.values().iterator();
        Object[] resultArray = new Object[results.size() + resultSize];
        int resultInitSize = results.size();
        while(iter.hasNext()) {
            StoreEventInfo info = (StoreEventInfo)iter.next();
            Item parentItem = new Item();
            parentItem.jvmId = info.parent_jvmId;
            parentItem.eventId = info.parentId;
            int indexInRowSet = info.getIndexInRowSet();
            StoreEventInfo aParent = (StoreEventInfo)id_to_StoreEventInfo.get(parentItem);
            if(aParent==null) {
                resultArray[resultInitSize+indexInRowSet] = info;
            }
        }

        // Copies the filled slots in ascending index order and appends them after the list's
        // existing elements.
        for (int i = 0; i < resultArray.length; i++) {
            Object info = resultArray[i];
            if(info!=null) {
                results.add(info);
            }
        }
        resultArray = null;
    }

    /**
     * An entry is top level when it is flagged as top level in its module or when its parent is
     * not in the map. Top-level entries are collected under one new group node per module name,
     * and each group is appended to results when it first appears. Entries whose ModuleInfo is
     * null go straight into results. Because no group is stored for such an entry, a later entry
     * of the same module can still create one. Output order follows the map's iteration order.
     */
    private void establishHierarchyVirtual(List results, Map id_to_StoreEventInfo) {
        Iterator iter = id_to_StoreEventInfo.values().iterator();
        Map packageToModuleGroup = new HashMap();
        EventCursor cursor = currentNode.cursor;
        while(iter.hasNext()) {
            StoreEventInfo info = (StoreEventInfo)iter.next();
            boolean topLevel = info.isTopLevelInModule();
            if(!topLevel) {
                Item parentItem = new Item();
                parentItem.jvmId = info.parent_jvmId;
                parentItem.eventId = info.parentId;
                StoreEventInfo aParent = (StoreEventInfo)id_to_StoreEventInfo.get(parentItem);
                topLevel = (aParent==null);
            }
            if(topLevel) {
                String module = info.getModule();
                StoreEventInfo group = (StoreEventInfo)packageToModuleGroup.get(module);
                if(group==null) {
                    ModuleInfo moduleInfo = info.getModuleInfo();
                    if(moduleInfo!=null) {
                        group = new StoreEventInfo(info.utils, moduleInfo, cursor);
                        packageToModuleGroup.put(module, group);
                        results.add(group);
                    }
                }

                if(group==null) {
                    results.add(info);
                } else {
                    group.addChild(info);
                }
            }
        }
    }

    /**
     * Requires a prior intersect or union call, since restrictions is iterated directly. Every
     * restricted id must have a stored row or LogStoreException is thrown. The restriction is
     * cleared and nulled at the end, so the next node starts unrestricted.
     */
    protected void sortRows() {
        Iterator iter = restrictions.iterator();
        Map id_to_StoreEventInfo = new HashMap();
        EventCursor cursor = currentNode.cursor;
        while(iter.hasNext()) {
            Item id = (Item)iter.next();
            EventRow row = getRow(id);
            if(row==null) {
                throw new LogStoreException("Expected row instead get Null ");
            }

            // Guards against replacing an entry that was already added as another row's restart
            // pair.
            if (id_to_StoreEventInfo.get(id) == null) {
                id_to_StoreEventInfo.put(id, new StoreEventInfo(row, catalogContext, cursor));
                // A restart pair that is empty or the literal text "null" is treated as absent.
                // Otherwise the paired event is loaded from the log store and added under its own
                // id.
                if (row.restart_pair!=null && !row.restart_pair.equals("") && !row.restart_pair.equals("null")) {
                    int jvmId = catalogContext.getStringId(catalogContext.utils.getJVMID(row.restart_pair), "JVM");
                    int event_id = catalogContext.utils.getEventId(row.restart_pair);
                    Item restartId = new Item(jvmId, event_id);
                    if (id_to_StoreEventInfo.get(restartId) == null) {
                        id_to_StoreEventInfo.put(restartId, getStoreInfo(row.restart_pair, cursor));
                    }
                }
            }
        }
        List result = new ArrayList(id_to_StoreEventInfo.size());
        establishHierarchy(result,id_to_StoreEventInfo);
        // Virtual and grouping nodes first record the flat, ordered list with each child's
        // position, then replace it with the module-grouped list.
        if(currentNode.isVirtual() || currentNode.isGrouping()) {
            int size = result.size();
            for (int k = 0; k < size; k++) {
                StoreEventInfo child = (StoreEventInfo)result.get(k);
                currentNode.virtialParentchildEvents.add(child);
                child.setVirualChildIndex(k);
            }
            result = new ArrayList();
            establishHierarchyVirtual(result,id_to_StoreEventInfo);
        }
        Collections.sort(result);
        currentNode.groupChildren(result, 0);
        restrictions.clear();
        restrictions = null;
    }

    /**
     * Opens a reader for the external id and builds the info from the first element of the first
     * block, which must be an EventInstanceMark. An empty block makes get(0) throw. The reader is
     * closed before the info is built.
     */
    public StoreEventInfo getStoreInfo(String externalId, EventCursor cursor) {
        MessageReader reader = Execution.context().log().getLogStore().getNewMessageReader(catalogContext.logSetType, externalId);
        BlockInfo info = reader.getFirstBlock();
        ArrayList data = new ArrayList();
        reader.getBlockData(info, data);
        String dbVersion = reader.getEventsDBVersion();
        reader.close();
        EventInstanceMark mark = (EventInstanceMark)data.get(0);
        StoreEventInstance instance = mark.getInstance();
        return new StoreEventInfo(instance, catalogContext, dbVersion, cursor);
    }

    public static void main(String[] args) {
    }

    /**
     * Key for stored rows: equality compares both ids, and the hash comes from the "jvm-event"
     * string, so equal items hash alike; for example jvm 3 and event 17 hash the text "3-17".
     */
    class Item {
        int jvmId;
        int eventId;
        public Item() {

        }
        public Item(int jvmId, int eventId) {
            this.jvmId = jvmId;
            this.eventId = eventId;
        }

        public boolean equals(Object obj) {
            Item item = (Item)obj;
            if(item.jvmId==jvmId && item.eventId==eventId) {
                return true;
            }
            return false;
        }

        public int hashCode() {
            return new String(""+jvmId+"-"+eventId).hashCode();
        }
    }

    /**
     * Index stays -1 unless addRow sets it from the row position.
     */
    class EventRow {
        int index = -1;
        int setId;

        int jvmID;
        int eventId;
        int parent_jvmID;
        int parentId;

        long timeStarted;

        String module;
        String code;

        int file_seq;
        int block_number;
        int attribute;

        String evt_db_version;
        long timeEnd;
        boolean hasChildren;
        String restart_pair;

        int status;

        String parentExternalId;

        String keyValues[] = new String[5];
        Item item;
        boolean topLevelInModule = false;
        String extraKeyValuesRaw;
    }
}
