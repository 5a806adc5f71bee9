/*
 * Serves one browsing cursor over events kept in a log database: it holds a tree position (the
 * current StoreEventInfo node), the filters to expand it with, and a per-cursor EventCursorContext
 * that owns the database helper. Each filter-setting method closes the previous context's helper,
 * builds a fresh context, resolves the log set id from the database when it is still unknown,
 * attaches a helper through checkIfAvailable and resets the node. expand then applies the matching
 * filter to the current node. Lookup methods list modules, keys and key values for a time window,
 * caching results in the shared CatalogBuildingContext, and count events for statistics.
 */
package com.renrevia.log.store.access;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.log.LogEvents;
import com.renrevia.log.ModuleInfo;
import com.renrevia.log.store.LogStoreException;
import com.renrevia.util.sql.DBException;
import com.renrevia.util.sql.Datasource;

import gnu.trove.TIntObjectHashMap;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventCursor implements com.renrevia.log.store.access.EventCursorConstants {



	private TIntObjectHashMap filters = new TIntObjectHashMap();
	private int filtersCount = -1;
	/**
	 * Identifies the cursor inside generated group ids and error messages, and is handed to every
	 * new EventCursorContext.
	 */
	private int cursorId = 0;
	/**
	 * Regular filter, never null once the constructor has run, since each method that writes it
	 * stores a group it has already dereferenced. expand applies it to ordinary nodes and falls
	 * back to it for virtual and top-level nodes when no top filter is set.
	 */
	private CursorFilterGroup filter;
	/**
	 * Top filter used by expand for virtual and top-level nodes; null until setNewFilters or
	 * newTopFilter runs.
	 */
	private CursorFilterGroup topfilter;
	/**
	 * Log set id for this cursor; any negative value means no catalog row has been found yet,
	 * which is what hasCatalog tests and what makes the filter setters query the database again.
	 */
	private int set_id = -1;
	
	private List keys = null;
	private List modules = null;
	private List codes = null;
	/**
	 * Replaced on every filter change; its helper being null is what isClosed reports as a closed
	 * cursor.
	 */
	private EventCursorContext eventCursorContext;
	/**
	 * Node that getCount, getChildAt and expand act on; the filter setters reset it, while
	 * setParent swaps it without a reset.
	 */
	private StoreEventInfo currentNode = null;
	
	
	private CatalogBuildingContext catalogContext;
	/**
	 * Root created with a null first argument; the constructor installs the initial empty filter
	 * on it.
	 */
	private StoreEventInfo virtualEventInfo;
	/**
	 * Second synthetic parent, flagged with setIsTopLevel, which lets it pass the
	 * virtual-or-top-level check in the top-filter setters.
	 */
	private StoreEventInfo topLevelEventInfo;
	/**
	 * Earliest and latest date_started read by getTimeRange, in epoch milliseconds; -1 until a
	 * non-null value is read, and a later empty result leaves an earlier value in place.
	 */
	private long minTime = -1;
	private long maxTime = -1;
	private int logSetType;
	private boolean sorted = false;
	/**
	 * Maps each external group id to its StoreEventInfo; filled by addGrp and read by getGrp.
	 */
	private Map grpId2StoreInfo = new HashMap();
	
	/**
	 * Numbers the groups of this cursor; read and incremented only inside the lock in addGrp.
	 */
	private int grpIdCounter;
	
	
	/**
	 * Both synthetic parents are built before newFilter runs, because newFilter resets the node it
	 * is given. The empty CursorFilterGroup becomes the regular filter, so filter is set from the
	 * start; newFilter also creates the first context and may look up the set id.
	 */
	public EventCursor(CatalogBuildingContext catalogContext, int cursorId, int logSetType){
		this.catalogContext = catalogContext;
		this.cursorId = cursorId;
		virtualEventInfo = new StoreEventInfo(null,catalogContext,this);
		topLevelEventInfo = new StoreEventInfo(null,catalogContext,this);
		topLevelEventInfo.setIsTopLevel();
		CursorFilterGroup filter = new CursorFilterGroup();
		newFilter(filter,virtualEventInfo);
		this.logSetType = logSetType;
	}
	
	
	/**
	 * Builds the id from the cursor id, the log set type and a running counter, for example cursor
	 * 4, type 2 and third group give #C4_2#id3, then records it both in the map and on the group
	 * itself. The lock keeps the counter increment and the map update together when several
	 * threads add groups.
	 */
	public void addGrp(StoreEventInfo grp){
		synchronized(this){
			grpIdCounter++;
			String id = "#C"+cursorId+"_"+logSetType+"#id"+grpIdCounter;
			grpId2StoreInfo.put(id,grp);
			grp.externalId = id;
		}
	}
	
	/**
	 * Returns null for ids never produced by addGrp on this cursor.
	 */
	public StoreEventInfo getGrp(String id){
		return (StoreEventInfo)grpId2StoreInfo.get(id);
	}
	
	public StoreEventInfo getVirtualParentEventInfo(){
		return virtualEventInfo;
	}
	
	public StoreEventInfo getVirtualParentForTopLevelEvents(){
		return topLevelEventInfo;
	}
	
	
	/**
	 * Resolution goes through the current context, so the answer can change after a filter setter
	 * has replaced it.
	 */
	public StoreEventInfo getStoreInfo(String externalId, EventCursor cursor){
		return 	eventCursorContext.getStoreInfo(externalId, cursor);
	}
	
	
 
	/**
	 * Installs both filters at once and is allowed only on a virtual or top-level node. Each group
	 * may be passed once: usedBefore is set at the end, so passing the same group again throws.
	 * The steps run in order: close the old helper, build a new context from the catalog's set id,
	 * fill in the set id from the database if still negative, attach a helper, then reset the node
	 * and the context to it.
	 */
	public void setNewFilters(CursorFilterGroup topFilter, CursorFilterGroup regularFilter,StoreEventInfo currentNode){
		if(topFilter.usedBefore || regularFilter.usedBefore){
			throw new RenreviaRuntimeException("Used Filters can not be passed in new Filter method");
		}
		if(!currentNode.isVirtual() && !currentNode.isTopLevel()){
			throw new RenreviaRuntimeException("Top Filters are used only for Virtual Parents");
		}
		// The old helper is closed before the context is dropped, so its database resources are
		// not left open by the replacement.
		if(eventCursorContext != null && eventCursorContext.getHelper() != null){
			eventCursorContext.getHelper().close();
			eventCursorContext = null;
		}
		eventCursorContext = new EventCursorContext(cursorId, catalogContext, catalogContext.set_id);
		// The set id is looked up only while it is negative; writing it to the catalog and to the
		// new context means later contexts start with it at construction.
		if (set_id < 0){
			set_id = dbGetSet_id(eventCursorContext.catalogContext);
			catalogContext.set_id = set_id;
			eventCursorContext.set_id = set_id;
		}
		// Must follow the set id step, since it reads the same set id to decide whether to attach
		// a helper.
		checkIfAvailable();
		this.currentNode = currentNode;
		currentNode.reset();
		eventCursorContext.reset(currentNode);
		topfilter = topFilter;
		topfilter.usedBefore = true;
		filter = regularFilter;
		filter.usedBefore = true;
	}
	
	/**
	 * Derives the top-level group from the search box for this catalog and uses the box's
	 * expansion filter as the regular one.
	 */
	public void newTopFilter(SearchBoxFilter searchBox, StoreEventInfo currentNode){
		setNewFilters(searchBox.getTopLevelFileterGroup(this.catalogContext), searchBox.getExpansionFilter(), currentNode);
	}
	
	/**
	 * Same sequence as setNewFilters, but only the top filter is replaced and the regular filter
	 * stays as it was. Returns the group now marked as used.
	 */
	public CursorFilterGroup newTopFilter(CursorFilterGroup topFilter, StoreEventInfo currentNode){
		if(topFilter.usedBefore){
			throw new RenreviaRuntimeException("Used Filters can not be passed in new Filter method");
		}
		if(!currentNode.isVirtual() && !currentNode.isTopLevel()){
			throw new RenreviaRuntimeException("Top Filters are used only for Virtual Parents");
		}
		if(eventCursorContext != null && eventCursorContext.getHelper() != null){
			eventCursorContext.getHelper().close();
			eventCursorContext = null;
		}
		eventCursorContext = new EventCursorContext(cursorId, catalogContext, catalogContext.set_id);
		if (set_id < 0){
			set_id = dbGetSet_id(eventCursorContext.catalogContext);
			catalogContext.set_id = set_id;
			eventCursorContext.set_id = set_id;
		}
		checkIfAvailable();
		this.currentNode = currentNode;
		currentNode.reset();
		eventCursorContext.reset(currentNode);
		topfilter = topFilter;
		topfilter.usedBefore = true;
		return topfilter;
	}
 
	/**
	 * Unlike the top-filter setters it accepts any node, including ordinary ones; otherwise it
	 * follows the same close, rebuild, resolve, attach and reset order.
	 */
	public CursorFilterGroup newFilter(CursorFilterGroup filter, StoreEventInfo currentNode){
		if(filter.usedBefore){
			throw new RenreviaRuntimeException("Used Filters can not be passed in new Filter method");
		}

		if(eventCursorContext != null && eventCursorContext.getHelper() != null){
			eventCursorContext.getHelper().close();
			eventCursorContext = null;
		}
		eventCursorContext = new EventCursorContext(cursorId, catalogContext, catalogContext.set_id);
		if (set_id < 0){
			set_id = dbGetSet_id(eventCursorContext.catalogContext);
			catalogContext.set_id = set_id;
			eventCursorContext.set_id = set_id;
		}
		checkIfAvailable();
		this.currentNode = currentNode;
		currentNode.reset();
		eventCursorContext.reset(currentNode);
		this.filter = filter;
		filter.usedBefore = true;
		return filter;
	}
 
	public CursorFilterGroup getFilter(){
		return filter;
	}

	public boolean hasCatalog(){
	return set_id >= 0;
	}

	/**
	 * Forces the next filter setter, through its set id check and checkIfAvailable, to look the
	 * catalog row up again.
	 */
	public void setHasNoCatalog(){
		set_id = -1;
	
	}

	public boolean buildingCatalog(){
		return eventCursorContext.catalogContext.isBuildingCatalog();
	}
  
	/**
	 * Does work only when the cursor has no set id and the catalog is not being built: it takes
	 * the catalog's id, falls back to a database lookup, and when an id is found attaches a fresh
	 * non-building CatalogDBHelper for this cursor's log set type. When an id is already known, or
	 * while the catalog is built, no helper is attached here. Returns whether the cursor now has a
	 * set id.
	 */
	protected boolean checkIfAvailable(){
		if (!hasCatalog() && !buildingCatalog()){
			set_id = eventCursorContext.catalogContext.set_id;
			if (set_id < 0){
				set_id = dbGetSet_id(eventCursorContext.catalogContext);
			}
	
			if (set_id >= 0){
				Datasource dataSource = Execution.context().log().getLogStore().getDatasource(logSetType);
				eventCursorContext.setHelper(new CatalogDBHelper(false, dataSource)); 
			}
		}
		return hasCatalog();
	}

	/**
	 * A cursor counts as closed once close has cleared the helper, or when no helper was ever
	 * attached.
	 */
	protected boolean isClosed(){
		return eventCursorContext.getHelper() == null;
	}

	/**
	 * Looks up the log set row for the context's instance name, using the context's prepared
	 * statement with code 3. When a row exists, column 1 becomes the set id and column 2 the set
	 * uuid in the context, and true is returned.
	 */
	private boolean dbExistLogSetRow(CatalogBuildingContext context){
	
		int code = 3;
		ResultSet rs=null;
		try {
		PreparedStatement stmt = context.getStatement(code);
			try {
				stmt.setString(1,context.instanceName);
			} catch (SQLException e){
				// An SQLException goes to the datasource handler first; only a DBException it
				// throws stops the method, wrapped with the statement and SQL. If the handler
				// returns, execution goes on with the query.
				try {
					context.getDataSource().handleException(e);
				}catch (DBException e2){
					throw new RenreviaRuntimeException("SQL_ERROR", new Object[]{stmt, context.getSQL(code), e2});
				}
			}
			rs = context.exceuteQuery(stmt, code);
			try {
				boolean exists = rs.next();
				if (exists) {
					context.setSet_id(rs.getInt(1));
					context.setSet_uuid(rs.getString(2), false);
				}
				return exists;
			} catch (SQLException e){
					// If reading fails and the handler returns normally, control leaves the try
					// and the method ends with false below.
					try {
					context.getDataSource().handleException(e);
				} catch(DBException e2){	
					throw new RenreviaRuntimeException("SQL_ERROR", new Object[]{stmt, context.getSQL(code), e2});
				}
			}
		} finally {
			// The result set is closed even when a return or exception leaves the try; a failure
			// while closing is only logged, so it does not replace the result.
			try {
				if (rs != null)	rs.close();
			} catch (SQLException e){
				try {
					context.getDataSource().handleException(e);
				} catch(DBException e2){
					LogEvents.logLogStoreStatusException(e);
				}
			}
		}
	return false;
	}

	private int dbGetSet_id(CatalogBuildingContext context){
		// On a found row the uuid is checked against the instance name before the id is copied
		// into the cursor; with no row the field keeps its current value, so a cursor without a
		// catalog gets its -1 back.
		if (dbExistLogSetRow(context)){
			context.verify_Set_uuid(context.instanceName);
			set_id = context.set_id;
		}
		return set_id;
	}

	/**
	 * Lists the distinct modules in the set for a time window, at most max of them. Each bound
	 * must be nonzero: a positive value is a bound in epoch milliseconds, a negative one leaves
	 * that side open, and the four sign combinations choose one SQL text and its statement code.
	 */
	private List getModules(long startTime1, long startTime2, int max){
		
		ResultSet rs = null;
		
		int code = 53;
		String sql = null;
		if (startTime1 > 0 && startTime2 > 0){
			sql  = "SELECT DISTINCT module_name FROM  LOG_EVENT WHERE set_id =? and date_started >= ? and date_started <=? ";
			code = 2;
		}
	
		if (startTime1 > 0 && startTime2 < 0){
           sql  = "SELECT DISTINCT module_name FROM  LOG_EVENT WHERE set_id =? and date_started >= ? ";
           code = 51;

		}

		if (startTime1 < 0 && startTime2 > 0){
           sql  = "SELECT DISTINCT module_name FROM  LOG_EVENT WHERE set_id =? and date_started <=? ";
           code = 52;

		}

		if (startTime1 < 0 && startTime2 < 0){
           sql  = "SELECT DISTINCT module_name FROM  LOG_EVENT WHERE set_id =?" ;
           code = 53;

		}

		System.out.println("Codes"+ " Code: "+code+" SQL :"+sql );
	 
	 
		ArrayList list = new ArrayList();
		 
		try {
			PreparedStatement stmt = eventCursorContext.getHelper().getStatement(code, sql);
			
			try {
				// Parameter 1 is always the set id; the timestamps follow at 2 and 3 in the order
				// the SQL lists them, and a one-sided window binds only index 2.
				stmt.setInt(1,set_id);
				if (startTime1 > 0 && startTime2 > 0){

		         Timestamp time1 = new Timestamp(startTime1);
		         Timestamp time2 = new Timestamp(startTime2);

				stmt.setTimestamp(2,time1);
				stmt.setTimestamp(3,time2);
		
		
				}

				if (startTime1 > 0 && startTime2 < 0){

		          Timestamp time1 = new Timestamp(startTime1);

				stmt.setTimestamp(2,time1);
		

				}
				if (startTime1 < 0 && startTime2 > 0){
		         Timestamp time2 = new Timestamp(startTime2);
				stmt.setTimestamp(2,time2);


				}
			} catch (SQLException e) {
				try {
					eventCursorContext.getHelper().getDataSource().handleException(e);
				} catch(DBException e2){	
					throw new RenreviaRuntimeException("SQL_ERROR", new Object[]{stmt, sql, e2});
				}
			}
			
			rs = eventCursorContext.getHelper().exceuteQuery(stmt, code);
			
			try {
				 
				// i counts real modules only, so max limits them and the All entry is extra. Rows
				// A, B, C with max 5 give All, A, B, C; with max 1 the loop stops after A and no
				// All entry is added.
				int i = 0;
				while (rs.next()) { 
					String value = rs.getString(1);
					
					// once a second module is found, an "All" entry is put in front of the first one
					if (i == 1){
						Object firstInfo = list.remove(0);
						ModuleInfo info = new ModuleInfo("All","All Modules","All","All");
						list.add(info);
						list.add(firstInfo);
					}
					// Each name is turned into a ModuleInfo by the catalog's log formatter.
					ModuleInfo info = eventCursorContext.catalogContext.utils.getLogFormatter(null).getModuleInfo(value);
					
					list.add(info);
					if (++i >= max)
						break;
				}
				// No rows gives a single None entry, which getValuesPerKey later treats as a
				// module that yields an empty list.
				if (i == 0) {
					ModuleInfo info = new ModuleInfo("None","No Events in the selected time range","None","None");
					list.add(info);
				}
				return list;
			} catch (SQLException e) {
					try {
					eventCursorContext.getHelper().getDataSource().handleException(e);
				} catch(DBException e2){	
					throw new RenreviaRuntimeException("SQL_ERROR", new Object[]{stmt, sql, e2});
				}
			}
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
				try {
					eventCursorContext.getHelper().getDataSource().handleException(e);
				} catch(DBException e2){	
					LogEvents.logLogStoreStatusException(e2);
				}
			}
		}
	 
 
		// Reached only when a read failure was passed to the handler and it returned; the list
		// then holds what was read before the failure.
		return list;
	}


	/**
	 * Routed through getValuesPerKey with allModules set, so the result is taken from and stored
	 * in the catalog cache; key and module are null on that path.
	 */
	public List getEventModules(long startTime1, long startTime2, int max){
		return getValuesPerKey(true, null, null, startTime1, startTime2, max);
	}

	


	/**
	 * Runs the given statement with the set id as its only parameter and maps each integer in
	 * column 1 to its string through the catalog's table for st_type.
	 */
	private List getValues(int code, String st_type, String sql){
		

		ResultSet rs=null;
		ArrayList list = new ArrayList();
		 
		try {
			PreparedStatement stmt = eventCursorContext.getHelper().getStatement(code, sql);
			
			try {
				stmt.setInt(1,set_id);
			} catch (SQLException e) {
				try {
					eventCursorContext.getHelper().getDataSource().handleException(e);
				} catch(DBException e2){	
					throw new RenreviaRuntimeException("SQL_ERROR", new Object[]{stmt, sql, e2});
				}
			}
			
			rs = eventCursorContext.getHelper().exceuteQuery(stmt, code);
			
			try {
				while (rs.next()) { 
					int intValue = rs.getInt(1);
					String value = eventCursorContext.catalogContext.getString(intValue, st_type);
					list.add(value);
					
				}
				
			} catch (SQLException e) {
					try {
					eventCursorContext.getHelper().getDataSource().handleException(e);
				} catch(DBException e2){	
					throw new RenreviaRuntimeException("SQL_ERROR", new Object[]{stmt, sql, e2});
				}
			}
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
				try {
					eventCursorContext.getHelper().getDataSource().handleException(e);
				} catch(DBException e2){	
					LogEvents.logLogStoreStatusException(e2);
				}
			}
		}
	 
 
		return list;
	}


  /**
   * Reads the earliest and latest event start of the set. The result is the pair minTime, maxTime
   * taken from the fields, so a set with no events leaves them at -1 or at whatever an earlier
   * call found.
   */
  public long[] getTimeRange(){
	   ResultSet rs=null;
		int code = 26;
		String sql = "SELECT min(date_started),max(date_started) FROM  LOG_EVENT WHERE set_id =?"; 
	 
		try {
			PreparedStatement stmt = eventCursorContext.getHelper().getStatement(code, sql);
			
			try {
				stmt.setInt(1,set_id);
			} catch (SQLException e) {
				try {
					eventCursorContext.getHelper().getDataSource().handleException(e);
				} catch(DBException e2){	
					throw new RenreviaRuntimeException("SQL_ERROR", new Object[]{stmt, sql, e2});
				}
			}
			
			rs = eventCursorContext.getHelper().exceuteQuery(stmt, code);
			
			try {
				while (rs.next()) { 
					// min/max are null when the set has no events
					Timestamp time = rs.getTimestamp(1);
					if (time != null)
                    minTime = time.getTime();  
					time = rs.getTimestamp(2);
					if (time != null)
                    maxTime = time.getTime();  

				}
			
			} catch (SQLException e) {
					try {
					eventCursorContext.getHelper().getDataSource().handleException(e);
				} catch(DBException e2){	
					throw new RenreviaRuntimeException("SQL_ERROR", new Object[]{stmt, sql, e2});
				}
			}
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
				try {
					eventCursorContext.getHelper().getDataSource().handleException(e);
				} catch(DBException e2){	
					LogEvents.logLogStoreStatusException(e);
				}
			}
		}
	 
 
		return new long[]{minTime,maxTime};
	}

	

	/**
	 * Public entry for one key's values; module All drops the module condition, module None yields
	 * an empty list, and a null key lists keys instead.
	 */
	public synchronized List getValuesPerKey(String key, String module, long startTime1, long startTime2, int  max){
	 return	getValuesPerKey(false, key, module, startTime1,startTime2, max);
	}

	/**
	 * Checks the catalog cache first, keyed by all five selection arguments, then serves one of
	 * three requests: all modules, the key list for a null key, or the distinct values recorded
	 * for one key. Each result is stored in the cache before it is returned, so a repeated call
	 * with the same arguments can be answered from the cache.
	 */
	private synchronized List getValuesPerKey(boolean allModules, String key, String module, long startTime1, long startTime2,int max){
		
		// All and None are the placeholder entries getModules produces, so selecting them from
		// that list works here: All removes the module condition and None has no events.
		if (module != null && module.equalsIgnoreCase("All")){
			module = null;
		}
		if (module != null && module.equalsIgnoreCase("None")){
			return new ArrayList();
		}
		
		List list = eventCursorContext.catalogContext.getValuesFromCache(allModules, key, module, startTime1,startTime2);
		if (list != null) return list;
		
		list = new ArrayList();
		
		if (allModules){
			list = getModules( startTime1, startTime2,max);
			this.eventCursorContext.catalogContext.addValuestoCache(true, null, null, startTime1,startTime2,list);
			return list;
		}
		if (key == null){
			list = getKeys( module, startTime1, startTime2,max);
			this.eventCursorContext.catalogContext.addValuestoCache(allModules, key, module, startTime1,startTime2,list);
			return list; 
		}
		if (key.equalsIgnoreCase("EventCode")){
		}
		ResultSet rs=null;
		 int code = 32;
		// Values already listed are skipped, so duplicates do not count toward max.
		Set valuesSet = new HashSet();
		
		String st_type = "KEY";
		String sql = null;
		
		// As in getModules, the sign of each time picks the SQL shape; the module condition is
		// added when a module is given, giving eight SQL variants, each with its own statement
		// code.
		if (startTime1 > 0 && startTime2 > 0){
			if (module != null) {
			 sql  = "SELECT date_started, orig_key_value FROM  LOG_EVENT_KEY WHERE set_id =? and event_key =? and date_started >= ? and date_started <=? and evt_module = ? order by date_started DESC";
             code = 3;
			}else {
				sql  = "SELECT date_started, orig_key_value FROM  LOG_EVENT_KEY WHERE set_id =? and event_key =? and date_started >= ? and date_started <=?  order by date_started DESC";
	    		code = 33;
			}
		}
	
		if (startTime1 > 0 && startTime2 < 0){
			if (module != null) {
              sql  = "SELECT date_started, orig_key_value FROM  LOG_EVENT_KEY WHERE set_id =? and event_key =? and date_started >= ? and evt_module = ? order by date_started DESC";
              code = 30;
			}else {
				sql  = "SELECT date_started, orig_key_value FROM  LOG_EVENT_KEY WHERE set_id =? and event_key =? and date_started >= ?  order by date_started DESC";
	    		code = 34;
			}

		}

		if (startTime1 < 0 && startTime2 > 0){
			if (module != null) {
                sql  = "SELECT date_started, orig_key_value FROM  LOG_EVENT_KEY WHERE set_id =? and event_key =? and date_started <=? and evt_module = ? order by date_started DESC";
                code = 31;
			}else {
                sql  = "SELECT date_started, orig_key_value FROM  LOG_EVENT_KEY WHERE set_id =? and event_key =? and date_started <=? order by date_started DESC";
                code = 35;
			}

		}

		if (startTime1 < 0 && startTime2 < 0){
			if (module != null) {
                sql  = "SELECT date_started, orig_key_value FROM  LOG_EVENT_KEY WHERE set_id =? and event_key =? and evt_module = ? order by date_started DESC";
                code = 32;
			}else {
                sql  = "SELECT date_started, orig_key_value FROM  LOG_EVENT_KEY WHERE set_id =? and event_key =? order by date_started DESC";
                code = 36;
			}

		}
		

		try {
			PreparedStatement stmt = eventCursorContext.getHelper().getStatement(code, sql);
			
			try {
				stmt.setInt(1,set_id);
				// Key and module are compared as catalog string ids, looked up under the KEY and
				// MODULE types.
				int keyAsInt = eventCursorContext.catalogContext.getStringId(key, st_type);
				 
				int moduleAsInt = 0;
				if (module != null) {
					moduleAsInt  = eventCursorContext.catalogContext.getStringId(module, "MODULE");
				}
				  // Binding order is set id, key id, the present timestamps, then the module id
				  // last; a window with only an end time and a module binds 1 set, 2 key, 3 end, 4
				  // module.
				  stmt.setInt(2,keyAsInt);

				
				if (startTime1 > 0 && startTime2 > 0){

		         Timestamp time1 = new Timestamp(startTime1);
		         Timestamp time2 = new Timestamp(startTime2);

				 
				stmt.setTimestamp(3,time1);
				stmt.setTimestamp(4,time2);
                 if (module != null) {
                   stmt.setInt(5,moduleAsInt);
                 }
			
				}

				if (startTime1 > 0 && startTime2 < 0){

		          Timestamp time1 = new Timestamp(startTime1);

				stmt.setTimestamp(3,time1);
				 if (module != null) {
                   stmt.setInt(4,moduleAsInt);
                 }
		

				}
				if (startTime1 < 0 && startTime2 > 0){
		         Timestamp time2 = new Timestamp(startTime2);
				stmt.setTimestamp(3,time2);
				 if (module != null) {
                   stmt.setInt(4,moduleAsInt);
                 }


				}

				if (startTime1 < 0 && startTime2 < 0){
		           if (module != null) {
                   stmt.setInt(3,moduleAsInt);
                 }
	
				}


			} catch (SQLException e) {
				try {
					eventCursorContext.getHelper().getDataSource().handleException(e);
				} catch(DBException e2){	
					throw new RenreviaRuntimeException("SQL_ERROR", new Object[]{stmt, sql, e2});
				}
			}
			
			
			rs = eventCursorContext.getHelper().exceuteQuery(stmt, code);
			
			try {
				 
				int i = 0;
				 
				// Rows come newest first, so with a limit the most recently started values are
				// kept. Rows x, x, y give Any Value, x, y: the second x is skipped by the set
				// before it can trigger the insertion.
				while (rs.next()) { 
					String value = rs.getString(2);
					if (valuesSet.contains(value))
						continue;
					// once a second distinct value is found, "Any Value" is put in front of the first one
					if (i == 1){
						String firstValue = (String)list.remove(0);
						list.add("Any Value");
						list.add(firstValue);
					}
					
					list.add(value);
					valuesSet.add(value);
					if (++i >= max)
						break;
				}

				// When nothing matched, the three standard keys get a message entry instead of an
				// empty list; any other key returns empty.
				if (list.size() == 0){
				  if (key.equalsIgnoreCase("Exception")){
				     list.add("No Exception within the selected Time range and module");
				     
				   }
				   if (key.equalsIgnoreCase("ErrorMessageCode")){
				     list.add("No Error messages within the selected time range and module");
				     
				   }
				   if (key.equalsIgnoreCase("EventCode")){
				     list.add("No Events within the selected time range and module");
				     
				   }

				}
				
			
			
			
			} catch (SQLException e) {
					try {
					eventCursorContext.getHelper().getDataSource().handleException(e);
				} catch(DBException e2){	
					throw new RenreviaRuntimeException("SQL_ERROR", new Object[]{stmt, sql, e2});
				}
			}
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
				try {
					eventCursorContext.getHelper().getDataSource().handleException(e);
				} catch(DBException e2){	
					LogEvents.logLogStoreStatusException(e2);
				}
			}
		}
	 
 
		// The cache entry is written even when a handled read failure cut the loop short.
		eventCursorContext.catalogContext.addValuestoCache(allModules, key, module, startTime1,startTime2,list);

		return list;
	}

	

	/**
	 * Distinct code names for a window and optional module, in the order the database returns
	 * them, up to max, with no placeholder entries. Parameter layout follows getKeys: set id,
	 * present timestamps, module id last.
	 */
	private synchronized List getCodes(String module, long startTime1, long startTime2, int  max){
		 ResultSet rs=null;
		int code = 46;
		String sql = null;
	
		if (startTime1 > 0 && startTime2 > 0){
				if (module != null) {
			      sql  = "SELECT  DISTINCT code_name FROM  LOG_EVENT WHERE set_id =? and date_started >= ? and date_started <=? and evt_module = ?";
			      code = 1;
				}else {
					sql  = "SELECT  DISTINCT code_name FROM  LOG_EVENT WHERE set_id =? and date_started >= ? and date_started <=?";
				    code = 47;
				}
		}
	
		if (startTime1 > 0 && startTime2 < 0){
			if (module != null) {
               sql  = "SELECT  DISTINCT code_name FROM  LOG_EVENT WHERE set_id =? and date_started >= ? and evt_module = ? ";
               code = 44;
			}else {
				sql  = "SELECT  DISTINCT code_name FROM  LOG_EVENT WHERE set_id =? and date_started >= ?";
	    		code = 48;
			}

		}

		if (startTime1 < 0 && startTime2 > 0){
			if (module != null) {
                sql  = "SELECT  DISTINCT code_name FROM  LOG_EVENT WHERE set_id =? and  date_started <=? and evt_module = ?";
                code = 45;
			}else {
                sql  = "SELECT  DISTINCT code_name FROM  LOG_EVENT WHERE set_id =? and  date_started <=?";
                code = 49;
			}

		}

		if (startTime1 < 0 && startTime2 < 0){
			if (module != null) {
                sql  = "SELECT  DISTINCT code_name FROM  LOG_EVENT WHERE set_id =? and evt_module = ? ";
                code = 46;
			}else {
                sql  = "SELECT  DISTINCT code_name FROM  LOG_EVENT WHERE set_id =?";
                code = 50;
			}

		}

		System.out.println("Codes"+ " Code: "+code+" SQL :"+sql );
	 
		ArrayList list = new ArrayList();
		 
		try {
			PreparedStatement stmt = eventCursorContext.getHelper().getStatement(code, sql);
			
			try {
				stmt.setInt(1,set_id);
				int moduleAsInt = 0;
				if (module != null) {
					moduleAsInt  = eventCursorContext.catalogContext.getStringId(module, "MODULE");
				}
				if (startTime1 > 0 && startTime2 > 0){

		         Timestamp time1 = new Timestamp(startTime1);
		         Timestamp time2 = new Timestamp(startTime2);

				stmt.setTimestamp(2,time1);
				stmt.setTimestamp(3,time2);
                 if (module != null) {
                   stmt.setInt(4,moduleAsInt);
                 }
			
				}

				if (startTime1 > 0 && startTime2 < 0){

		          Timestamp time1 = new Timestamp(startTime1);

				stmt.setTimestamp(2,time1);
				 if (module != null) {
                   stmt.setInt(3,moduleAsInt);
                 }
		

				}
				if (startTime1 < 0 && startTime2 > 0){
		         Timestamp time2 = new Timestamp(startTime2);
				stmt.setTimestamp(2,time2);
				 if (module != null) {
                   stmt.setInt(3,moduleAsInt);
                 }


				}

				if (startTime1 < 0 && startTime2 < 0){
		           if (module != null) {
                   stmt.setInt(2,moduleAsInt);
                 }
	
				}
			} catch (SQLException e) {
				try {
					eventCursorContext.getHelper().getDataSource().handleException(e);
				} catch(DBException e2){	
					throw new RenreviaRuntimeException("SQL_ERROR", new Object[]{stmt, sql, e2});
				}
			}
			
			rs = eventCursorContext.getHelper().exceuteQuery(stmt, code);
			
			try {
				int i = 0;
				while (rs.next()) {
					String value = rs.getString(1);
					list.add(value);
					if (++i >= max)
						break;
				}
				
			} catch (SQLException e) {
					try {
					eventCursorContext.getHelper().getDataSource().handleException(e);
				} catch(DBException e2){	
					throw new RenreviaRuntimeException("SQL_ERROR", new Object[]{stmt, sql, e2});
				}
			}
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
				try {
					eventCursorContext.getHelper().getDataSource().handleException(e);
				} catch(DBException e2){	
					LogEvents.logLogStoreStatusException(e2);
				}
			}
		}
		return list;
	}
	
	

	/**
	 * Same as getValuesPerKey with a null key, so the key list is cached per module and window.
	 */
	public synchronized List getEventKeys(String module, long startTime1, long startTime2, int  max){
		 return getValuesPerKey(null, module, startTime1, startTime2,max);
	  }

	/**
	 * Lists the keys recorded for a window and optional module. Exception, ErrorMessageCode and
	 * EventCode are put first even when the database has none, and database rows with those names
	 * are skipped, so they never appear twice. max limits only the extra keys, giving at most max
	 * plus three entries.
	 */
	private synchronized List getKeys(String module, long startTime1, long startTime2, int  max){
		 ResultSet rs=null;
		int code = 46;
		String sql = null;
		if (startTime1 > 0 && startTime2 > 0){
				if (module != null) {
			      sql  = "SELECT  DISTINCT key_name FROM  LOG_EVENT_KEY WHERE set_id =? and date_started >= ? and date_started <=? and evt_module = ?";
			      code = 0;
				}else {
					sql  = "SELECT  DISTINCT key_name FROM  LOG_EVENT_KEY WHERE set_id =? and date_started >= ? and date_started <=?";
				    code = 40;
				}
		}
	
		if (startTime1 > 0 && startTime2 < 0){
			if (module != null) {
               sql  = "SELECT  DISTINCT key_name FROM  LOG_EVENT_KEY WHERE set_id =? and date_started >= ? and evt_module = ?";
               code = 37;
			}else {
				sql  = "SELECT  DISTINCT key_name FROM  LOG_EVENT_KEY WHERE set_id =? and date_started >= ?";
	    		code = 41;
			}

		}

		if (startTime1 < 0 && startTime2 > 0){
			if (module != null) {
                sql  = "SELECT  DISTINCT key_name FROM  LOG_EVENT_KEY WHERE set_id =? and date_started <=? and evt_module = ?";
                code = 38;
			}else {
                sql  = "SELECT  DISTINCT key_name FROM  LOG_EVENT_KEY WHERE set_id =? and date_started <=?";
                code = 42;
			}

		}

		if (startTime1 < 0 && startTime2 < 0){
			if (module != null) {
                sql  = "SELECT  DISTINCT key_name FROM  LOG_EVENT_KEY WHERE set_id =? and evt_module = ?";
                code = 39;
			}else {
                sql  = "SELECT  DISTINCT key_name FROM  LOG_EVENT_KEY WHERE set_id =?";
                code = 43;
			}

		}

		System.out.println("Keys"+ " Code: "+code+" SQL :"+sql );
	 
		ArrayList list = new ArrayList();
		 
		try {
			PreparedStatement stmt = eventCursorContext.getHelper().getStatement(code, sql);
			
			try {
				stmt.setInt(1,set_id);
				// The module name is turned into its catalog id before binding; without a module
				// the id stays 0 and is not bound.
				int moduleAsInt = 0;
				if (module != null) {
					moduleAsInt  = eventCursorContext.catalogContext.getStringId(module, "MODULE");
				}
				if (startTime1 > 0 && startTime2 > 0){

		         Timestamp time1 = new Timestamp(startTime1);
		         Timestamp time2 = new Timestamp(startTime2);

				stmt.setTimestamp(2,time1);
				stmt.setTimestamp(3,time2);
                 if (module != null) {
                   stmt.setInt(4,moduleAsInt);
                 }
			
				}

				if (startTime1 > 0 && startTime2 < 0){

		          Timestamp time1 = new Timestamp(startTime1);

				stmt.setTimestamp(2,time1);
				 if (module != null) {
                   stmt.setInt(3,moduleAsInt);
                 }
		

				}
				if (startTime1 < 0 && startTime2 > 0){
		         Timestamp time2 = new Timestamp(startTime2);
				stmt.setTimestamp(2,time2);
				 if (module != null) {
                   stmt.setInt(3,moduleAsInt);
                 }


				}

				if (startTime1 < 0 && startTime2 < 0){
		           if (module != null) {
                   stmt.setInt(2,moduleAsInt);
                 }
	
				}
			} catch (SQLException e) {
				try {
					eventCursorContext.getHelper().getDataSource().handleException(e);
				} catch(DBException e2){	
					throw new RenreviaRuntimeException("SQL_ERROR", new Object[]{stmt, sql, e2});
				}
			}
			
			rs = eventCursorContext.getHelper().exceuteQuery(stmt, code);
			
			try {
				int i = 0;
				// the standard keys always come first
				list.add("Exception");
				list.add("ErrorMessageCode");
				list.add("EventCode");
				while (rs.next()) {
					String value = rs.getString(1);
					if (value.equals("EventCode") || value.equals("ErrorMessageCode") ||  value.equals("Exception"))
						continue;

					list.add(value);
					if (++i >= max)
						break;
				}
				
			} catch (SQLException e) {
					try {
					eventCursorContext.getHelper().getDataSource().handleException(e);
				} catch(DBException e2){	
					throw new RenreviaRuntimeException("SQL_ERROR", new Object[]{stmt, sql, e2});
				}
			}
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
				try {
					eventCursorContext.getHelper().getDataSource().handleException(e);
				} catch(DBException e2){	
					LogEvents.logLogStoreStatusException(e2);
				}
			}
		}
		return list;
	}
	

	/**
	 * Delegates to the current node, so the count refers to whichever node the last setter or
	 * setParent chose.
	 */
	public int getCount(){
	 return currentNode.getCount();
	}

	/**
	 * Child lookup on the current node, using the catalog context given to the constructor.
	 */
	public StoreEventInfo getChildAt(int i){
		return currentNode.getChildAt(catalogContext,i);
	}

	/**
	 * Clears the helper but keeps the context, so isClosed reports true afterwards and repeated
	 * calls do nothing.
	 */
	public void close(){
		 if (eventCursorContext != null && eventCursorContext.getHelper() != null){
		 	eventCursorContext.getHelper().close();
		 	eventCursorContext.setHelper(null);
		 }
	}
  
	/**
	 * Checks in order: catalog under construction, no set id, closed helper; the first that
	 * applies throws a LogStoreException naming the cursor id.
	 */
	private void isAvailable(){
		if (buildingCatalog()){
			throw new LogStoreException("Event Cursor with id "+cursorId+" is not available, catalog is being build");
		}
		if (set_id < 0){
			throw new LogStoreException("Event Cursor with id "+cursorId+" is not available, catalog is not in the databse");
		}
		if (eventCursorContext.getHelper() == null){
			throw new LogStoreException("Event Cursor with id "+cursorId+" is closed");
		}
	}

	public static void main(String[] args) {
  }

	 /**
	  * Runs close when the cursor is finalized, after the superclass finalizer.
	  */
	 protected void finalize() throws Throwable {
	        super.finalize();
	        close();
	  }
  
	/**
	 * Moves the cursor without resetting the node or the context, unlike the filter setters.
	 */
	public void setParent(StoreEventInfo eventInfo){
	    currentNode = eventInfo;
	}

	/**
	 * Fills the current node once. Grouping nodes call groupChildren and skip filtering and
	 * logging. Other nodes reset the context to the node, apply a filter and sort the rows;
	 * virtual and top-level nodes prefer the top filter, other nodes the regular one, each falling
	 * back to the other. Returns whether the node has children, also when it was already expanded.
	 */
	public boolean expand(){
      if (!currentNode.isExpanded()){
				if (currentNode.isGrouping()){
					currentNode.groupChildren();
				 return currentNode.getCount() > 0;
				}else { 
				eventCursorContext.reset(currentNode);
				CursorFilter filterToApply = null;
				if(currentNode.isVirtual() || currentNode.isTopLevel()){
					 filterToApply = topfilter != null? topfilter: filter;
				}else {
					 filterToApply = filter != null?filter: topfilter;
				}
				filterToApply.applyFitler(eventCursorContext);
				eventCursorContext.sortRows();
				// The expansion is logged with the node's short message, or Root Node for the
				// virtual root, together with the resulting child count.
				StringBuffer sb = new StringBuffer();
				if(currentNode.isVirtual()){
					sb.append("Root Node");
				}else{
					currentNode.translateEventShortMessage(sb);
				}
				LogEvents.logLogStoreSearchBoxExpansion(sb.toString(), currentNode.getCount());
      }
				}
      return currentNode.getCount() > 0;
	    
	}

	public int getCursorId(){
	 return cursorId;
	}
	
	
	// group ids start with "#C"
	public static StoreEventInfo getGrouping(String id){
		// Ids without the prefix return null without a lookup; others are resolved through the log
		// store's utilities rather than this cursor's own map.
		if (!id.startsWith("#C")) return null;
		return Execution.context().log().getLogStore().getStoreUtils().getGrouping(id);
	}
	
	/**
	 * Only the prefix is checked; the id need not belong to an existing group.
	 */
	public static boolean isGroupingID(String id){
		if (!id.startsWith("#C")) return false;
		return true;
	}
	
	// [0] total, [3..6] counts per status 3..0, [2] their sum, [1] the remainder
	public int[] getStats(long startTime1, long startTime2){
		// Example: a total of 100 with 10, 20, 30 and 25 events at statuses 3, 2, 1 and 0 gives 85
		// in [2] and 15 in [1]. Each count runs its own query over the same window.
		int[] stats = new int[7];
		stats[0] = getTotalCount( startTime1, startTime2);
		stats[3] = getStatusCount( startTime1, startTime2, 3);
		stats[4] = getStatusCount( startTime1, startTime2, 2);
		stats[5] = getStatusCount( startTime1, startTime2, 1);
		stats[6] = getStatusCount( startTime1, startTime2, 0);
		stats[2] = stats[3] + stats[4]+stats[5] + stats[6];
		stats[1] = stats[0] -stats[2];
		
		return stats; 
	}
				
				
	
	/**
	 * Counts events of the set in the window; each bound is added only when positive, so zero or
	 * negative leaves that side open. The set id is written into the SQL text while the times are
	 * bound as parameters.
	 */
	protected int getTotalCount(long startTime1, long startTime2){
		ResultSet rs=null;
		int count = 0;
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT COUNT(*) FROM LOG_EVENT WHERE set_id=").append(set_id);
		if (startTime1 > 0){
			sb.append(" AND date_started >= ?");
		}
		if (startTime2 > 0){
			sb.append(" AND date_started <= ?");
		}
		String query = sb.toString();
		
		// The statement code is obtained from the helper for this SQL text rather than being a
		// fixed number.
		int code = eventCursorContext.getHelper().getType(query);
		PreparedStatement stmt = eventCursorContext.getHelper().getStatement(code, query);
		try {
			// i keeps placeholder indexes consecutive: with only an end time, it is bound at index
			// 1.
			int i = 0;
			if (startTime1 > 0) {
				stmt.setTimestamp(++i, new Timestamp(startTime1));
			}
			if (startTime2 > 0){
				stmt.setTimestamp(++i, new Timestamp(startTime2));
			}
			rs = eventCursorContext.getHelper().exceuteQuery(stmt, code);
			// COUNT returns one row, so the single next call positions on it; a handled failure
			// leaves count at 0.
			rs.next();
			count = rs.getInt(1);
			
			
		} catch (SQLException e) {
			try {
				eventCursorContext.getHelper().getDataSource().handleException(e);
			} catch(DBException e2){	
				throw new RenreviaRuntimeException("SQL_ERROR", new Object[]{stmt, query, e2});
			}
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
				try {
					eventCursorContext.getHelper().getDataSource().handleException(e);
				} catch(DBException e2){	
					LogEvents.logLogStoreStatusException(e2);
				}
			}
		}
	 
		return count;
	}
	
	/**
	 * Same query as getTotalCount with an extra condition on evt_stats_status, appended as a
	 * literal after the time placeholders, so the binding below is unchanged.
	 */
	protected int getStatusCount(long startTime1, long startTime2, int status) {
		ResultSet rs=null;
		int count = 0;
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT COUNT(*) FROM LOG_EVENT WHERE set_id=").append(set_id);
		if (startTime1 > 0){
			sb.append(" AND date_started >= ?");
		}
		if (startTime2 > 0){
			sb.append(" AND date_started <= ?");
		}
		sb.append(" AND evt_stats_status =").append(status);
	
		String query = sb.toString();
		
		int code = eventCursorContext.getHelper().getType(query);
		PreparedStatement stmt = eventCursorContext.getHelper().getStatement(code, query);
		try {
			int i = 0;
			if (startTime1 > 0) {
				stmt.setTimestamp(++i, new Timestamp(startTime1));
			}
			if (startTime2 > 0){
				stmt.setTimestamp(++i, new Timestamp(startTime2));
			}
			rs = eventCursorContext.getHelper().exceuteQuery(stmt, code);
			rs.next();
			count = rs.getInt(1);
			
			
		} catch (SQLException e) {
			try {
				eventCursorContext.getHelper().getDataSource().handleException(e);
			} catch(DBException e2){	
				throw new RenreviaRuntimeException("SQL_ERROR", new Object[]{stmt, query, e2});
			}
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
				try {
					eventCursorContext.getHelper().getDataSource().handleException(e);
				} catch(DBException e2){	
					LogEvents.logLogStoreStatusException(e2);
				}
			}
		}
	 
		return count;
		
	}

}
