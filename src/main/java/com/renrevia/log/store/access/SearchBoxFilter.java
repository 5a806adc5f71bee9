/*
 * Collects the criteria of a search box and turns them into SQL over LOG_EVENT: time window,
 * module, statuses, words, key/value filters, id lists and the atomic flag. For a virtual current
 * node it builds a top-level search with set_id, module and status values written into the text
 * and the dates left as placeholders. For a real node it lists that node's children within the
 * window. getTopLevelFileterGroup wraps this filter, plus any key/value filters, into a group.
 * Each application rebuilds the query, binds the dates, runs it and intersects the context with
 * the results.
 */
package com.renrevia.log.store.access;

import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.log.LogEvents;
import com.renrevia.util.sql.DBException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * It retrieves the top level hierarchy (of parent) with no parent. It would have other filters like
 * filter by words, by module, etc, but it is not combined with filter by parent.
 */

public class SearchBoxFilter extends CursorFilter {

	static {
		@SuppressWarnings("unused")
		final String rcsid = "$Id: SearchBoxFilter.java 42649 2012-06-18 16:26:55Z dev.author@company.example $";
	}

	/**
	 * With the initial values -1 and -2, no date branch of the top-level search matches, so
	 * without a time filter no date clause or bind is added there.
	 */
	private long startTime1 = -1;
	private long startTime2 = -2;

	private String module;
	private boolean showFailures = false;

	private boolean showWarning = false;

	private boolean showSuccess = false;

	private boolean showReview = false;

	/**
	 * Copied from the context at each application and written into the query text as a literal.
	 */
	int set_id = -1;

	String uuid = null;
	/**
	 * Holds only KeyValuesFilter instances, added by addFilter.
	 */
	ArrayList keyValueFilters = new ArrayList();
	SearchWordsFilter wordsFilter = null;
	
	/**
	 * It the flag is set to true, show all statuses including the atomic entries.
	 */
	boolean includeAtomic = false;
    

	public SearchBoxFilter() {
	}

	/**
	 * A filter can join only one group: an already marked filter is rejected, and the mark is set
	 * before dispatch. Each supported type is absorbed into fields of this filter rather than
	 * kept, except key/value filters. A later time or words filter replaces an earlier one, and an
	 * IncludeAtomicFilter only sets includeAtomic.
	 */
	public void addFilter(CursorFilter filter) {
		if (filter.usedBefore) {
			throw new RenreviaRuntimeException("the same filter can be added to two Filter groups");
		}
		filter.usedBefore = true;

		if (filter instanceof TimeFilter) {

			addTimeFilter((TimeFilter) filter);

		} else if (filter instanceof ModuleFilter) {

			addModuleFilter((ModuleFilter) filter);

		} else if (filter instanceof KeyValuesFilter) {
			keyValueFilters.add(filter);
		} else if (filter instanceof EventStatusFilter) {

			addStatusFilter((EventStatusFilter) filter);

		} else if (filter instanceof SearchWordsFilter) {
			wordsFilter = (SearchWordsFilter) filter;
		}else if (filter instanceof UUIDFilter) {
			addUUIDFilter((UUIDFilter) filter);
		}else if (filter instanceof IncludeAtomicFilter) {
			includeAtomic = true;
		} else {
			throw new RenreviaRuntimeException("Unsupported Filter " + filter.getClass().getName() + " For the search box without Keys");
		}
	}

	private void addTimeFilter(TimeFilter filter){
		startTime1 = filter.getStartTime1();
		startTime2 = filter.getStartTime2();
	}
	
	/**
	 * Status codes map to flags: 0 is success, 4 is failure, 1 is warning and 2 is review; any
	 * other code sets nothing. Several status filters accumulate, and the flags later become one
	 * OR group in the query.
	 */
	private void addStatusFilter(EventStatusFilter filter) {
		if (filter.getStatus() == 0) {
			showSuccess = true;
		}
		if (filter.getStatus() == 4) {
			showFailures = true;
		}
		if (filter.getStatus() == 1) {
			showWarning = true;
		}
		if (filter.getStatus() == 2) {
			showReview = true;
		}
	}

	private void addModuleFilter(ModuleFilter filter) {
		// All and None, in any letter case, leave module null, so no module clause is added.
		if (filter.getModule().equalsIgnoreCase("All") || filter.getModule().equalsIgnoreCase("None")) {
			// all modules case or none
		} else {
			module = filter.getModule();
		}
	}


	private void addUUIDFilter(UUIDFilter filter) {
		uuid = filter.getUUID();
	}
	
	
	/**
	 * With no key/value filters, or with an id list, the group holds only this filter. Otherwise
	 * key names are resolved to catalog ids first, and this filter is added as the parent filter.
	 * Each key/value filter then receives the module, the time window and the full key id array.
	 * Only this path clears this filter's own usedBefore mark before returning.
	 */
	public CursorFilterGroup getTopLevelFileterGroup(CatalogBuildingContext context) {
		// audit.
		LogEvents.logLogStoreSearchBox((module == null ? "ALL" : module), (wordsFilter == null ? "None" : wordsFilter.getValuesAsString()),
				showFailures, showReview, showWarning, showSuccess);

		if (keyValueFilters.size() == 0 || uuid != null) {
			// only one filter.
			CursorFilterGroup group = new CursorFilterGroup();
			group.addFilter(this);
			return group;
		}

		CursorFilterGroup group = new CursorFilterGroup();

		int keys[] = new int[keyValueFilters.size()];
		// resolve the key ids.
		for (int i = 0; i < keyValueFilters.size(); i++) {
			KeyValuesFilter filter = (KeyValuesFilter) keyValueFilters.get(i);
			keys[i] = context.getStringId(filter.getKey(), "KEY");
			// audit
			LogEvents.logLogStoreSearchBoxKey(filter.getKey(), filter.getOperation(),
					filter.getValuesAsString());

		}

		// first, add me as a parent filter.
		group.addFilter(this);
		for (int i = 0; i < keyValueFilters.size(); i++) {
			KeyValuesFilter filter = (KeyValuesFilter) keyValueFilters.get(i);
			filter.setOtherRestrictions(module, startTime1, startTime2);
			group.addFilter(filter, true);
			filter.setAllKeys(keys);
		}
		
		usedBefore = false;
		return group;
	}

	public CursorFilterGroup getExpansionFilter() {
		CursorFilterGroup group = new CursorFilterGroup();
		group.addFilter(this, true);
		return group;
	}
	
	private void getUUIDQuery(String uuid, StringBuffer sb, EventCursorContext context){
		// Splits a comma-separated id list and trims each entry, so "12, 15-20" becomes "12" and
		// "15-20".
		StringTokenizer tok1 = new StringTokenizer(uuid, ",");
		ArrayList uuidList = new ArrayList();
		while (tok1.hasMoreElements()) {
			String key = tok1.nextToken();
			uuidList.add(key.trim());
		}
		getUUIDQuery(uuidList, sb, context);
	}
	
	private void getUUIDQuery(ArrayList uuidList, StringBuffer sb, EventCursorContext context){
		// Builds one SELECT whose where clause ORs one condition per entry. The first entry opens
		// with the set_id prefix joined by AND, and each later entry appends OR set_id = n AND
		// (...), so every alternative repeats the set restriction because AND binds tighter than
		// OR.
		for(int i=0; i<uuidList.size(); i++){
			int jvm=0;
			int event_id=0;
			String a_uuid = (String)uuidList.get(i);
			String prefix ="";
			String badPrefix = "";
			String operator = " OR set_id = " + set_id + " AND ";
			if(i==0){
				prefix = "SELECT * FROM LOG_EVENT  where set_id = " + set_id + " ";
				badPrefix = "SELECT * FROM LOG_EVENT  where set_id = " + 100 + " ";
				operator = " AND " ;
			}
			// A leading "#" marks an anchor carrying file sequence, block number and event id; an
			// unparsable anchor matches nothing.
			if(a_uuid.startsWith("#")){
				try{
					int file_seq = context.catalogContext.utils.getFileSeqPassingAnchor(a_uuid);
					int block_no = context.catalogContext.utils.getBlockNumberPassingAncor(a_uuid);
					event_id = context.catalogContext.utils.getEventIdPassingAncor(a_uuid);
					sb.append(prefix).append(operator);
					sb.append(" (file_seq= ").append(file_seq);
					sb.append(" AND block_no= ").append(block_no).append(" ");
					sb.append(" AND event_id= ").append(event_id).append(") ");
				}catch(RuntimeException err){
					sb.append(prefix).append(operator).append(" 1=0 ");
				}
			}else  if(a_uuid.indexOf("#")>0){
				// An entry with a '#' after its first character is read as a JVM id plus an event
				// id. The JVM id is resolved to its catalog number before it is written into the
				// condition.
				try{
					String jvmUUID = context.catalogContext.utils.getJVMID(a_uuid);
					jvm = context.catalogContext.getStringId(jvmUUID, "JVM");
					event_id = context.catalogContext.utils.getEventId(a_uuid);
					sb.append(prefix).append(operator);
					sb.append(" (jvm_id= ").append(jvm);
					sb.append(" AND event_id= ").append(event_id).append(" )");
				}catch(RuntimeException err){
					sb.append(badPrefix);
				}
			}else{
				// Simple ID
				StringTokenizer tok2 = new StringTokenizer(a_uuid, "-");
				// Empty tokens are dropped by the tokenizer, and a missing end copies the other
				// end. Example: "15-20" gives 15 to 20, "15-" or "-20" gives a single-id range,
				// and with "1-2-3" value2 ends as 3.
				String value1 = null; // range start.
				String value2 = null; // range end.
				int j = 0;
				// tokenize
				while (tok2.hasMoreElements()) {
					String token = tok2.nextToken();

					if (token.trim().equals("") == false) {
						if (j == 0) {
							value1 = token.trim();
						} else {
							value2 = token.trim();
						}
					}
					j++;
				}
				if (value1 != null && value1.trim().equals("")) {
					value1 = null;
				}
				if (value2 != null && value2.trim().equals("")) {
					value2 = null;
				}
				if (value1 == null){
					value1 = value2;
				}
				
				if (value2 == null){
					value2 = value1;
				}
				
				// Non-numeric values throw NumberFormatException. It is caught and turned into an
				// always-false 1=0 condition, so that entry matches nothing while the other
				// entries still apply.
				try {
					if (value1 != null && value2 != null) {
						// only numeric ids are put into the query.
						long from = Long.parseLong(value1);
						long to = Long.parseLong(value2);
						sb.append(prefix).append(operator);
						sb.append(" (event_id >= ").append(from).append(" AND ");
						sb.append(" event_id <= ").append(to).append(" )");
					}
				} catch (RuntimeException e) {
					sb.append(prefix).append(operator).append(" 1=0 ");
				}
			}
		}
	}
	
	private void initWithTopLevelParent(EventCursorContext context) {
		StringBuffer sb = new StringBuffer();
		
		// An id list takes precedence: the query becomes only the id lookup, and every other
		// criterion is ignored.
		if(uuid!=null){
			getUUIDQuery(uuid, sb, context);
			query = sb.toString();
			System.out.println(query);
			return;
		}
		sb.append("SELECT * FROM LOG_EVENT  where set_id = ").append(set_id);

		// with no other restriction, only the top events of each module are shown.
		if (keyValueFilters.size() == 0 && module == null && wordsFilter == null && showFailures == false && showWarning == false
				&& showSuccess == false && showReview == false) {
			sb.append(" AND top_in_module =1 ");
		}

		// For module, we will look first if we have KVs or words.
		// if not, we will filter using the flag top_in_module
		if (module != null && keyValueFilters.size() == 0 && wordsFilter == null) {
			int moduleAsInt = context.catalogContext.getStringId(module, "MODULE");
			sb.append(" AND evt_module = ").append(moduleAsInt).append(" ");
			sb.append(" AND  top_in_module =1");
		}
		// When words or key filters are present, any event of the module may match, not just its
		// top events.
		if (module != null && (keyValueFilters.size() > 0 || wordsFilter != null)) {
			int moduleAsInt = context.catalogContext.getStringId(module, "MODULE");
			sb.append(" AND evt_module= ").append(moduleAsInt).append(" ");
		}

		if (wordsFilter != null) {
			wordsFilter.getValuesSQL(sb, true, true);
		}

		// The date placeholders follow the same three exclusive branches that
		// applyFilterTopLevelParent binds. A change to one branch here needs the same change
		// there.
		if (startTime1 > -1 && startTime2 == -1){
			sb.append(" AND date_started >= ? ");
		}
		if (startTime1 > -1 && startTime2 > -1) {
			sb.append(" AND date_started >= ? AND date_started <= ? ");
		}
		if (startTime1 == -1 && startTime2 > -1) {
			sb.append(" AND date_started <= ? ");
		}

		String evt_status = "evt_status";

		String operator = null;
		// Selected statuses form one parenthesised OR group. For example, failures and warnings
		// give AND ( evt_status = 4 OR evt_status = 1 ).
		if (showFailures == true) {
			operator = (operator == null ? " AND ( " : " OR ");
			sb.append(operator).append(evt_status).append(" = ").append(4).append(" ");
		}
		if (showSuccess == true) {
			operator = (operator == null ? " AND ( " : " OR ");
			sb.append(operator).append(evt_status).append(" = ").append(0).append(" ");
		}
		if (showWarning == true) {
			operator = (operator == null ? " AND ( " : " OR ");
			sb.append(operator).append(evt_status).append(" = ").append(1).append(" ");
		}
		if (showReview == true) {
			operator = (operator == null ? " AND ( " : " OR ");
			sb.append(operator).append(evt_status).append(" = ").append(2).append(" ");
		}
		if (operator != null) {
			sb.append(" ) ");
		}
		// Exclude all atomic entries
		if (!includeAtomic){
		    sb.append(" AND ").append("evt_stats_status").append(" <> ").append(0).append(" ");
		}
		
		int size = keyValueFilters.size();

		// Key filters only require the key id, wrapped as k<id>k, to appear in keysList, and
		// several keys are ORed. Ids 3 and 7 give AND (keysList LIKE '%k3k%' OR keysList LIKE
		// '%k7k%'). With no keys nothing is added, and no values are tested here.
		if (size == 1) {
			KeyValuesFilter keyValuesFilter = (KeyValuesFilter) keyValueFilters.get(0);
			int keyAsInteger = context.catalogContext.getStringId(keyValuesFilter.getKey(), "KEY");
			sb.append(" AND (keysList LIKE '%k").append(keyAsInteger).append("k%'").append(") ");
		} else {

			for (int i = 0; i < size; i++) {
				KeyValuesFilter keyValuesFilter = (KeyValuesFilter) keyValueFilters.get(i);
				int keyAsInteger = context.catalogContext.getStringId(keyValuesFilter.getKey(), "KEY");
				if (i == 0) {
					sb.append(" AND (keysList LIKE '%k").append(keyAsInteger).append("k%'").append("  ");
				} else {
					if (i == size - 1) {
						sb.append(" OR keysList LIKE '%k").append(keyAsInteger).append("k%'").append(") ");
					} else {
						sb.append(" OR keysList LIKE '%k").append(keyAsInteger).append("k%'").append(" ");
					}
				}
			}
		}
		this.query = sb.toString();
	}

	/**
	 * Lists the direct children of the given node, matched by parent event id and JVM id written
	 * as literals. They must have started no earlier than the node itself and, when startTime2 is
	 * above -1, no later than that bound.
	 */
	private void initForExpansion(StoreEventInfo rootParent) {
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * FROM LOG_EVENT  WHERE parent_id= ");
		sb.append(rootParent.eventId);
		sb.append(" AND jvm_id=");
		sb.append(rootParent.jvmID);
		sb.append(" ");
		sb.append("AND date_started >= ? ");
		if (startTime2 > -1) {
			sb.append("AND date_started <= ?  ");
		}
		String evt_status = "evt_status";
		String operator = null;
		if (showFailures == true) {
			operator = (operator == null ? " AND ( " : " OR ");
			sb.append(operator).append(evt_status).append(" = ").append(4).append(" ");
		}

		if (showSuccess == true) {
			operator = (operator == null ? " AND (" : " OR ");
			sb.append(operator).append(evt_status).append(" = ").append(0).append(" ");
		}

		if (showWarning == true) {
			operator = (operator == null ? " AND (" : " OR ");
			sb.append(operator).append(evt_status).append(" = ").append(1).append(" ");
		}
		if (showReview == true) {
			operator = (operator == null ? " AND (" : " OR ");
			sb.append(operator).append(evt_status).append(" = ").append(2).append(" ");
		}
		if (operator != null) {
			sb.append(" ) ");
		}
		
		// Exclude all atomic entries
		if (!includeAtomic){
		    sb.append(" AND ").append("evt_stats_status").append(" <> ").append(0).append(" ");
		}
		
		this.query = sb.toString();
	}

	/**
	 * A virtual node means a top-level search, and any other node means expanding that node's
	 * children.
	 */
	private void init(StoreEventInfo rootParent, EventCursorContext context) {
		if (rootParent.isVirtual()) {
			initWithTopLevelParent(context);
		} else {
			initForExpansion(rootParent);
		}
	}

	public boolean applyFilterForExpnasion(EventCursorContext context) {
		// The statement type is asked from the helper for the exact query text. The node's start
		// time and the optional end bound are bound in the order initForExpansion wrote them, and
		// binding is skipped while an id list is set.
		int code = context.getHelper().getType(query);
		PreparedStatement stmt = context.getHelper().getStatement(code, query);
		if(uuid==null){
			try {
				int i = 1;
				stmt.setTimestamp(i, new Timestamp(context.currentNode.getStartTime()));
				if (startTime2 > -1) {
					i++;
					stmt.setTimestamp(i, new Timestamp(startTime2));
				}
			} catch (SQLException ex) {
				try {
					context.getHelper().getDataSource().handleException(ex);
				} catch (DBException e) {
					throw new RenreviaRuntimeException("SQL_ERROR", new Object[] { stmt, query, e });
				}
			}
		}
		exceuteQuery(context, stmt, code);
		// intersect the context with the found items.
		context.intersect(getItems());
		return false;
	}

	public boolean applyFilterTopLevelParent(EventCursorContext context) {
		int code = context.getHelper().getType(query);
		PreparedStatement stmt = context.getHelper().getStatement(code, query);
		
		if(uuid==null){

			try {
				// i starts at 0 and is pre-incremented, so the first date goes to position 1. The
				// three branches are exclusive and mirror those of initWithTopLevelParent.
				int i = 0;
				if (startTime1 > -1 && startTime2 == -1) {
				    i++;
					stmt.setTimestamp(i, new Timestamp(startTime1));
				}
				if (startTime1 > -1 && startTime2 > -1) {
					i++;
					stmt.setTimestamp(i, new Timestamp(startTime1));
					i++;
					stmt.setTimestamp(i, new Timestamp(startTime2));
				}
				if (startTime1 == -1 && startTime2 > -1) {
					i++;
					stmt.setTimestamp(i, new Timestamp(startTime2));
				}
			} catch (SQLException ex) {
				try {
					context.getHelper().getDataSource().handleException(ex);
				} catch (DBException e) {
					throw new RenreviaRuntimeException("SQL_ERROR", new Object[] { stmt, query, e });
				}
			}
		}
		exceuteQuery(context, stmt, code);
		// intersect the context with the found items.
		context.intersect(getItems());
		return false;
	}

	private void applyFilter(StoreEventInfo rootParent, EventCursorContext context) {
		// uuid and wordsFilter are cleared even when the query fails, so those criteria serve one
		// run only; later applications of this filter build without them.
		try {
			if (rootParent.isVirtual()) {
				applyFilterTopLevelParent(context);
			} else {
				applyFilterForExpnasion(context);
			}
		} finally {
			//Nullify a few footprints.
			uuid = null;
			wordsFilter = null;
		}
	}

	@Override
	protected String getQuery() {
		return query;
	}

	@Override
	public boolean applyFitler(EventCursorContext context) {
		// set_id must be stored before init, because both the top-level and id-list queries write
		// it into the text.
		set_id = context.set_id;
		query = null;

		// It nullifies the query and then initiates it again.
		init(context.currentNode, context);

		applyFilter(context.currentNode, context);
		return false;
	}

	@Override
	public int getRestriction(EventCursorContext context) {
		return -1;
	}

	public static void main(String args[]) {
	}
}
