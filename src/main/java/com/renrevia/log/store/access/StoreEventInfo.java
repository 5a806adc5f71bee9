/*
 * StoreEventInfo models one node in a tree of log events. A node is either a real event, built
 * from a cursor row or from a database event instance, or a synthetic grouping node. Grouping
 * nodes split children into numeric ranges, modules, months or days. groupChildren picks the
 * grouping strategy, while setChildrenNoRecursion and addChild wire the parent links, child
 * indexes, timestamps and status. External ids are built lazily and cached, and grouping nodes
 * obtain theirs through the cursor's addGrp. Messages are rendered by a LogFormatter chosen by
 * event version, and compareTo supplies the time ordering that every grouping sort relies on.
 */
package com.renrevia.log.store.access;

import com.renrevia.event.EventStatus;
import com.renrevia.event.StoreEventInstance;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.log.LogFormatter;
import com.renrevia.log.MessageInfo;
import com.renrevia.log.ModuleInfo;
import com.renrevia.log.store.StoreUtils;

import gnu.trove.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Represents an event on disk. This event will have logCatalog symbolic information associated with it.
 */
public class StoreEventInfo implements Comparable
{
    /**
     * Stays -1 for grouping and virtual nodes, because only the row and database constructors
     * assign it.
     */
    protected int eventId = -1;
    protected int parentId;
    protected int parent_jvmId;
    protected int jvmID;

    /**
     * Start time drives sorting in compareTo, month/day bucketing, and the group min/max
     * timestamps in addChild.
     */
    private long timeStarted;

    private String module;
    private String code;

    /**
     * file_seq and block_number are combined with the JVM string, event id and parent id to build
     * the external id.
     */
    protected int file_seq;
    protected int block_number;

    /**
     * Set only by the row and database constructors; getExternalId dereferences it for
     * non-grouping nodes.
     */
    private CatalogBuildingContext context;
    private StoreEventInstance instance;

    /**
     * Children currently shown under this node; setChildrenNoRecursion, groupChildren and reset
     * replace the whole list rather than editing it.
     */
    private List childEvents;

    /**
     * Position within the parent's childEvents, or within its numeric bucket while groupChildren
     * is partitioning.
     */
    private int childIndex;
    /**
     * Position in a grouping parent's virtual child list; set only when the parent isGrouping.
     */
    private int virtualChildIndex;
    private boolean hasChildren;

    private StoreEventInfo parent;

    /**
     * Indexed by Calendar.MONTH, which is zero-based, to label month group nodes.
     */
    public static final String[] MONTHS = {"January", "February", "March", "April", "May", 
    		"June", "July", "August", "Septemeber", "October", "November", "Decemeber"};
    
    /**
     * Data held only by synthetic grouping nodes. type 0 uses startIndex and originalSize, type 1
     * uses info, and type 2 uses timeLevel, month, year and time. In practice timeLevel 0 is a
     * node that splits its children into months, 1 is a month node that splits into days, and 2 is
     * a day node that lists its events. minTimeStamp starts at Long.MAX_VALUE and maxTimeStamp at
     * 0, so the first addChild sets both.
     */
    protected  class GroupInfo {
    	int startIndex;
    	int originalSize;
    	ModuleInfo info;
    	long minTimeStamp = Long.MAX_VALUE;
    	long maxTimeStamp = 0L;
    	int type = 0; // 0 = numerical group; 1 = module group; 2 = timestamp group
    	int timeLevel = 0; // 0 = months; // 1 = days 
    	int month;
    	long time = -1l;
    	String monthStr;
    	int year;
    	
    	String firstChildExternalId;
    	
    }
    
    /**
     * Part of the identity tuple checked by equalsAnother.
     */
    protected int setId;
    private int attribute;

    protected String externalId;
    private String event_version;
    private boolean expanded = false;

    private int indexInRowSet = -1;

    /**
     * Default 12 empty slots used by the database constructor; the row constructor swaps in an
     * array sized exactly by _buildKeyValues.
     */
    private String[] keyValues = new String[12]; // store formatted key values

    /**
     * Supplies the log formatter and the maxChildDisplay limit used when partitioning.
     */
    StoreUtils utils;
    private String restartPair;

    /**
     * Used by getParentExternalId only when no parent node has been attached.
     */
    private String parentExternalId = null;

    private long timeFinished = -1l; // time finished
    
    private boolean isGrouping = false;
    private boolean isVirtual = false;
    private boolean isTopLevelParent = false;

    /**
     * Status ids are compared numerically: addChild lifts a group to its worst child, and numeric
     * grouping maps 4, 2 and 1 in that precedence.
     */
    private EventStatus eventStatus = EventStatus.getDefaultStatus(0);

    private boolean topLevelInModule = false;
    
    /**
     * Null for real events, so addChild, which writes grpInfo, may only be called on grouping
     * nodes.
     */
    protected GroupInfo grpInfo = null;
    /**
     * Filled only for grouping nodes and appended to rather than replaced by
     * setChildrenNoRecursion.
     */
    protected List virtialParentchildEvents = new ArrayList();
    
    protected EventCursor cursor;
    
    protected ModuleInfo moduleInfo;
    /**
     * Number of direct groups created under this node, or the plain child count when no numeric
     * grouping was needed.
     */
    protected int _groupImmediateChildCount = 0; 

    /**
     * Numeric range group; startIndex is the zero-based position of its first child among all
     * siblings. getExternalId is called so the cursor registers the group at once.
     */
    protected StoreEventInfo(StoreUtils utils, int startIndex, EventCursor cursor)
    {
    	this.childEvents = new ArrayList();    
    	this.utils = utils;
    	grpInfo = new GroupInfo();
    	isGrouping = true;
   		grpInfo.startIndex = startIndex;
   		hasChildren = true;
   		grpInfo.type = 0;
   		
   		this.cursor = cursor;
   		
   		getExternalId();
   		
    }
    
    /**
     * Module group; timeLevel keeps its default 0, so groupChildren later splits its children into
     * months.
     */
    protected StoreEventInfo(StoreUtils utils, ModuleInfo grpModuleInfo, EventCursor cursor)
    {
    	this.childEvents = new ArrayList(); 
    	this.cursor = cursor;
    	this.utils = utils;
    	
    	isGrouping = true;
    	grpInfo = new GroupInfo();
   		grpInfo.info = grpModuleInfo;
   		grpInfo.type = 1;
   		this.moduleInfo = grpModuleInfo;
   		hasChildren = true;
   		
   		getExternalId();
    }
    
    /**
     * Time group at the given level; startTime seeds minTimeStamp, and time is the instant a day
     * group displays.
     */
    protected StoreEventInfo(StoreUtils utils, long startTime,int level, long time, int month, int year, EventCursor cursor)
    {
    	this.childEvents = new ArrayList();
    	this.cursor = cursor;
    	this.utils = utils;
    	
    	isGrouping = true;
    	grpInfo = new GroupInfo();
    	grpInfo.minTimeStamp = startTime;
    	grpInfo.timeLevel = level;
    	grpInfo.time = time;
    	grpInfo.month = month;
    	grpInfo.year = year;
    	
    	this.hasChildren = true;
    	grpInfo.type = 2;
    	
    	// With a negative month the node is not registered with the cursor here and gets no month
    	// name, so MONTHS is never indexed with it.
    	if (month < 0)
    		return;
    	
    	getExternalId(); 
    	grpInfo.monthStr = MONTHS[month];
    	
    }
    
    
    
    
    protected boolean isTopLevelInModule() {
		return topLevelInModule;
	}
    
	/**
	 * This constructor is used to build StoreEventInfo with event cursor context event row
	 * @param row the EventRow used to create this StoreEventInfo
	 * @param context CatalogBuildingContext if one is known
	 * @param cursor the cursor this event belongs to
	 */
    protected StoreEventInfo(com.renrevia.log.store.access.EventCursorContext.EventRow row, 
								CatalogBuildingContext context, EventCursor cursor)
    {
 		this.cursor = cursor;
		this.childEvents = new ArrayList();  
   	
    	// A null row yields a virtual root with only utils and an empty child list; ids, context
    	// and key values stay unset.
    	if (row == null){
    		isVirtual = true;
    		utils = Execution.context().log().getLogStore().getStoreUtils();  
    		return;
    	}
    	
    	Arrays.fill(keyValues, "");    	
    	utils = Execution.context().log().getLogStore().getStoreUtils();
    	
    	this.context = context;
    	this.indexInRowSet = row.index;
    	
    	this.setId = row.setId;
    	this.jvmID = row.jvmID;
    	this.eventId = row.eventId;
    	this.parentId = row.parentId;
    	this.parent_jvmId = row.parent_jvmID;
    	this.timeStarted = row.timeStarted;
    	this.timeFinished = row.timeEnd;
    	this.module = row.module;
    	this.code = row.code;
    	
    	// now parse the key values and put them into keyValues
    	_buildKeyValues(row);
    	
    	this.hasChildren = row.hasChildren;
    	this.event_version = row.evt_db_version;
    	this.attribute = row.attribute;
    	this.restartPair = row.restart_pair;
    	this.parentExternalId = row.parentExternalId;
    	this.topLevelInModule = row.topLevelInModule;
    	this.file_seq = row.file_seq;
    	this.block_number = row.block_number;
    	
    	this.event_version = row.evt_db_version;
    	// The formatter is chosen by this row's event version, and the module metadata comes from
    	// it.
    	LogFormatter lf = context.utils.getLogFormatter(event_version);
    	moduleInfo = lf.getModuleInfo(module);
    	
    	eventStatus = EventStatus.getDefaultStatus(row.status);
    	    	
    	// precalculate the external ID string on construction rather than later
    	getExternalId();
    }
    
    /**
     * Builds keyValues from the row's three fixed keys followed by each non-empty
     * ":EKV:"-separated segment, trimmed. For example "a:EKV::EKV: b" splits into "a", "", " b";
     * the empty segment is skipped, so the array has 5 entries: the three fixed keys, "a" and "b".
     * Pattern.quote makes the separator literal rather than a regex.
     */
    protected void _buildKeyValues(com.renrevia.log.store.access.EventCursorContext.EventRow row){
    	String extraKeyValueRaw = row.extraKeyValuesRaw;
    	int keyindex = 3;
    	List extraKeyValueList = new ArrayList();
    	String keyValueStr;
    	String[] tokens = extraKeyValueRaw.split(java.util.regex.Pattern.quote(":EKV:"));
    	for (int t = 0; t < tokens.length; t++) {
    		if (tokens[t].length() == 0)
    			continue;
    		keyValueStr = tokens[t].trim();
    		extraKeyValueList.add(keyValueStr);
    		keyindex++;
    	}
    	
    	// The array size is 3 plus the count of non-empty extra segments, so it may be longer or
    	// shorter than the default 12.
    	keyValues = new String[keyindex];
    	keyValues[0]= row.keyValues[0];
    	keyValues[1]= row.keyValues[1];
    	keyValues[2]= row.keyValues[2];
    	if (keyindex > 3){
    		for (int i=3; i < keyindex; i++)
    			keyValues[i] = (String) extraKeyValueList.get(i-3);
    	}
    }
    
    protected ModuleInfo getModuleInfo(){
    	return moduleInfo;
    }
    
	/**
	 * Constructor for creating an dummy event info that represents a DB event.
	 * @param event StoreEventInstance representing a row in the events db table, not a row from disk
	 */
    protected StoreEventInfo(StoreEventInstance event, CatalogBuildingContext context, String dbVersion,
							 EventCursor cursor)
    {
    	this.cursor = cursor;
    	this.childEvents = new ArrayList();
    	
    	Arrays.fill(keyValues, "");    	
    	utils = Execution.context().log().getLogStore().getStoreUtils();
    	this.context = context;

    	this.setId = context.set_id;

    	this.externalId = event.getExternalId();
        this.jvmID = context.getStringId(utils.getJVMID(externalId), "JVM");
        this.eventId = context.utils.getEventId(externalId);
        this.parentId = event.getParentId();
        this.parent_jvmId = jvmID;
    	this.timeStarted = event.getStartTime();
    	// With no disk record, end time equals start time.
    	this.timeFinished = event.getStartTime();   // no close since no disk ...
    	this.module = event.getModule();
    	this.code = event.getCode();
    	hasChildren = true; // dont know until expanded ...

    	this.event_version = dbVersion;
    	this.attribute = event.getAttribute();

        this.file_seq = context.utils.getFileSeq(externalId);
    	this.block_number = context.utils.getBlockNumber(externalId);

    	LogFormatter lf = context.utils.getLogFormatter(event_version);
    	moduleInfo = lf.getModuleInfo(module);
    	// Arguments fill keyValues in order, and any remaining slots keep "".
    	Object[] args = event.getArguments();
    	for (int i = 0; i < args.length; i++)
    		keyValues[i] = args[i].toString();
    	eventStatus = EventStatus.getDefaultStatus(event.getStatus());
    }
	
    protected int getIndexInRowSet()
    {
    	return indexInRowSet;
    }
    
	public int getAttribute()
	{
		return attribute;
	}
	
	public boolean isGrouping(){
		return isGrouping;
	}
	
	/**
	 * Numeric groups show a one-based inclusive range: startIndex 40 with originalSize 20 gives
	 * "41-60". Module groups show the module name. Month groups show "monthStr year", and day
	 * groups show grpInfo.time formatted as a date. Any other case returns "".
	 */
	public String getGroupingDisplayName(boolean detail){
		if (grpInfo != null && grpInfo.type == 0)
			return ""+(grpInfo.startIndex+1) + "-" + (grpInfo.startIndex+ grpInfo.originalSize);
		else if (grpInfo != null && grpInfo.type == 1)
			return grpInfo.info.module;
		else if (grpInfo != null && grpInfo.type == 2){
			if (grpInfo.timeLevel == 1)
				return grpInfo.monthStr + " " + grpInfo.year ;
			else if (grpInfo.timeLevel == 2){
					LogFormatter lf = utils.getLogFormatter(null);
			    	StringBuffer sb = new StringBuffer();
			    	lf.formatDate(sb, new Date(grpInfo.time));
			    	return sb.toString();				
				
			}
		}

		return "";
	}
	/**
	 * Replaces this node's children with the given list, setting each child's index and parent
	 * without touching grandchildren. Grouping nodes also append each child to the virtual list
	 * with a matching virtual index.
	 */
	protected void setChildrenNoRecursion(List children){
		int size = children.size();
		childEvents = new ArrayList();
		for (int i=0;i<size; i++){
			StoreEventInfo child = (StoreEventInfo)children.get(i);
			childEvents.add(child);
			child.setChildIndex(i);
			child.parent = this;
		}
		if (isGrouping()){
			for (int k=0;k<size;k++){
				StoreEventInfo child = (StoreEventInfo)children.get(k);
				virtialParentchildEvents.add(child);
				child.setVirualChildIndex(k);
		}
		}
	}
	
	/**
	 * Appends the child and sets its index and parent, then widens this group's min/max timestamps
	 * and raises its status. It requires grpInfo to be non-null.
	 */
	protected void addChild(StoreEventInfo child){
		if (childEvents == null)
			childEvents = new ArrayList();
		int index = childEvents.size();
		childEvents.add(child);
		child.setChildIndex(index);
		child.parent = this;
		
		// minTimeStamp starts at Long.MAX_VALUE, or at the first child's time for time groups.
		// firstChildExternalId follows the earliest non-grouping child. A grouping child can lower
		// the minimum without updating the id.
		if (child.timeStarted < grpInfo.minTimeStamp
				|| (child.timeStarted == grpInfo.minTimeStamp && grpInfo.firstChildExternalId == null)){
			grpInfo.minTimeStamp = child.timeStarted;
    		if (!child.isGrouping())
    			grpInfo.firstChildExternalId = child.getExternalId();
		}
			
		// maxTimeStamp starts at 0, so the first child with a positive time always sets it.
		if (child.timeStarted > grpInfo.maxTimeStamp)
			grpInfo.maxTimeStamp = child.timeStarted;
		
		// Status only rises: a child with id 4 under a group with id 1 lifts the group to 4, and a
		// lower child never lowers it.
		if (child.eventStatus.id > eventStatus.id)
			this.eventStatus = EventStatus.getDefaultStatus(child.eventStatus.id);
	}
	
	/**
	 * Level 0 covers module groups and top time groups; they are split into months and marked
	 * expanded. Level 1 month nodes are split into days here without setting expanded.
	 */
	protected void groupIntoTimeRanges( List children){
		long minTime = grpInfo.minTimeStamp;
		long maxTime = grpInfo.maxTimeStamp;		
		if (grpInfo.timeLevel == 0){ // months
			groupIntoMonths(minTime, maxTime, children);
			expanded = true;
			return;
		}else if (grpInfo.timeLevel == 1)  //month
			groupIntoDays(minTime, maxTime, children);		
		return;			
	}
	
	/**
	 * Buckets children by calendar month and year in the default time zone, creating one level-1
	 * group per distinct pair in order of first appearance. Each group's first child seeds its
	 * minTimeStamp.
	 */
	private void groupIntoMonths(long min,long max, List children)
    {
		Map map = new HashMap();
		Calendar cal = Calendar.getInstance();
		List result = new ArrayList();
		for (int i=0;i< children.size(); i++){
			StoreEventInfo child = (StoreEventInfo)children.get(i);
			cal.setTime(new Date(child.timeStarted));
			int month = cal.get(java.util.Calendar.MONTH);
			int year = cal.get(java.util.Calendar.YEAR);
			// The key joins the month index and year as one string; years written with four digits
			// keep different month/year pairs apart.
			StoreEventInfo monthGroup = (StoreEventInfo) map.get(month +"" + year);
			
			if (monthGroup == null) {
				monthGroup = new StoreEventInfo(utils,  child.timeStarted, 1, -1, month,year, cursor);
				result.add(monthGroup);
				map.put(month +"" + year, monthGroup);
			}					
			monthGroup.addChild(child);
		}
		
		// Each month's events are sorted by start time and reattached so their indexes follow time
		// order; each month counts as one immediate group.
		Iterator iter = map.values().iterator();
		while (iter.hasNext()){
    		StoreEventInfo monthGroup = (StoreEventInfo)iter.next();
    		this._groupImmediateChildCount++; 
    		List grpChildren = monthGroup.childEvents;
    		Collections.sort(grpChildren);
    		monthGroup.setChildrenNoRecursion(grpChildren);
		}

    	// Month groups are ordered by their earliest event through compareTo before becoming this
    	// node's children.
    	Collections.sort(result);
    	this.setChildrenNoRecursion(result);
    }
	
	/**
	 * Buckets by day of month only, which fits because this node's children all share one month.
	 * Each level-2 day group keeps its first child's start time as its displayed time.
	 */
	private void groupIntoDays(long min, long max, List children){
		TIntObjectHashMap map = new TIntObjectHashMap();	
		Calendar cal = Calendar.getInstance();
		List result = new ArrayList();
		for (int i=0;i<children.size(); i++){
			StoreEventInfo child = (StoreEventInfo)children.get(i);
			cal.setTime(new Date(child.timeStarted));
			int day = cal.get(java.util.Calendar.DAY_OF_MONTH);
			StoreEventInfo dayGroup = (StoreEventInfo)map.get(day);
			if (dayGroup ==null){
				dayGroup = new StoreEventInfo (utils, child.timeStarted, 2,child.timeStarted,grpInfo.month, grpInfo.year, cursor);
				result.add(dayGroup);
    			map.put(day, dayGroup);
			}				
			dayGroup.addChild(child);
		}
	
		int keys[] = map.keys();
		for (int i = 0; i < keys.length; i++){
			StoreEventInfo dayGroup = (StoreEventInfo)map.get(keys[i]);
			_groupImmediateChildCount++;
			List grpChildren = dayGroup.childEvents;
			Collections.sort(grpChildren);
			dayGroup.setChildrenNoRecursion(grpChildren);
		}
    	Collections.sort(result);
    	this.setChildrenNoRecursion(result);
	}
	
	/**
	 * Regroups the current children, continuing numbering from this group's startIndex so nested
	 * ranges keep absolute positions.
	 */
	protected void groupChildren()
    {
		groupChildren(childEvents,grpInfo != null ? grpInfo.startIndex : 0 );
    }
	
// injects groupings into tree
    protected void groupChildren(List children, int startIndex )
    {
    	// Module groups and month or top time groups delegate to time grouping and skip numeric
    	// partitioning.
    	if (isGrouping && grpInfo.type == 1){ //grouping by modules
    		childEvents = null;
    		groupIntoTimeRanges( children);
    		return;
    	}
    	
    	if (isGrouping && grpInfo.type == 2 && grpInfo.timeLevel < 2){
    		childEvents = null;
    		groupIntoTimeRanges( children);
    		return;
    	}
    	
    	// Day groups are sorted by time and then fall through to numeric partitioning.
    	if (isGrouping && grpInfo.type == 2 && grpInfo.timeLevel == 2){
    		Collections.sort(children);
    	}
    	
// default numeric partitioning ...
    	
		childEvents = null;
		int maxChildDisplay = utils.getMaxChildDisplay();
    	childEvents = new ArrayList();
     	
    	  	    	
    	int size = children.size(); 
    	int i=0;    	    	
    	    	
    	int groupIndex = -1;
    	int groupChildIndex=0;
    	List groupChildEvents = new ArrayList();    
    	StoreEventInfo group = null;
    	Map map = new HashMap();
    	    	
     	if (maxChildDisplay < size ) { //grouping is necessary
     		// Bucket size is the larger of size/maxChildDisplay and maxChildDisplay. With a limit
     		// of 100, 250 children give 2, raised to 100, so the buckets hold 100, 100 and 50.
     		// With 25000 children the size is 250, giving 100 buckets.
     		int groupSize = size / maxChildDisplay;
    		if (groupSize < maxChildDisplay)
    			groupSize = maxChildDisplay;
    		boolean warning=false, failure=false, review=false;
    		while (i < size) {
    			if (i % groupSize == 0 || i ==0) { //need a new group
    				// Before opening the next bucket, the finished one is stored and takes its
    				// worst status, where failure beats review beats warning; the flags then
    				// reset.
    				if (group != null) {
    					map.put(group, groupChildEvents);
    					if (failure)
    						group.eventStatus = EventStatus.getDefaultStatus(4);
    					else if (review)
    						group.eventStatus = EventStatus.getDefaultStatus(2);
    					else if (warning)
    						group.eventStatus = EventStatus.getDefaultStatus(1);    					    					 					
    					warning = false;
    					failure = false;
    					review = false;
    					groupChildEvents = new ArrayList();
    				}
    				groupIndex++;
    				groupChildIndex = -1;    					
    				// The absolute start i+startIndex gives labels such as "101-200" for the
    				// second bucket of 100.
    				group = new StoreEventInfo(utils, i+startIndex, cursor);
    				childEvents.add(group);
    				group.setChildIndex(groupIndex);
    				group.parent = this; 
    			}
    			groupChildIndex++;
    			StoreEventInfo child = (StoreEventInfo)children.get(i);
    			groupChildEvents.add(child);
    			// The index is relative to the bucket; the parent link is set later by
    			// setChildrenNoRecursion.
    			child.setChildIndex(groupChildIndex);
    			
    			failure |= (child.eventStatus.id == 4);
    			warning |= (child.eventStatus.id == 1);
    			review |= (child.eventStatus.id == 2);
    			i++ ;
    		}
    		// Flushes the last, possibly partial, bucket, which the loop never closes.
    		if (group != null) {
    			map.put(group, groupChildEvents);
    			if (failure)
    				group.eventStatus = EventStatus.getDefaultStatus(4);
    			else if (review)
    				group.eventStatus = EventStatus.getDefaultStatus(2);
    			else if (warning)
    				group.eventStatus = EventStatus.getDefaultStatus(1);
    			groupChildEvents = new ArrayList();
    		}
    	}else{ //small number of kids ... no need to group ...
    		size = children.size();    		
    		int k = 0;
    		_groupImmediateChildCount = size;
    		while (k < size){
    			StoreEventInfo child = (StoreEventInfo)children.get(k);
    			childEvents.add(child);
    			child.setChildIndex(k);
    			child.parent = this;
    			k++;
    		}
    	};
    	
    	// Each bucket is sorted by time and attached, and originalSize is recorded for its range
    	// label. The HashMap order does not matter because each bucket is handled independently.
    	Iterator iter = map.keySet().iterator();
    	while (iter.hasNext()) {
    		 StoreEventInfo grp = (StoreEventInfo)iter.next(); 
    		 this._groupImmediateChildCount++;
    		 ArrayList grpChildren = (ArrayList)map.get(grp);
    		 Collections.sort(grpChildren);
    		 grp.setChildrenNoRecursion(grpChildren);
    		 grp.grpInfo.originalSize = grpChildren.size();
    	}
    	
		expanded = true;
   }

    private void setChildIndex(int index) {
    	childIndex = index;  		
	}
    
    public int getChildIndex(){
    	return childIndex;
    }
    
    protected void setVirualChildIndex(int index) {
    	virtualChildIndex = index;  		
	}
    
    public int getVirualChildIndex(){
    	return virtualChildIndex;
    }
	    
    public StoreEventInfo getParent() {
    	return parent;
    }
 
    /**
	 * Returns true if this node is a virtual root without a backing row
	 */
	public boolean isVirtual()
	{
    	return isVirtual;
    }
	
	public boolean isTopLevel(){
		return isTopLevelParent;		
	}
	
	protected void setIsTopLevel(){
		this.isTopLevelParent = true;
		this.isVirtual = false;
	}
	
    public boolean isExpanded()
    {
    	return ( expanded );
    }

    /**
     * After reset, a node with children must be expanded again before getCount stops throwing.
     */
    protected void reset()
    {
    	childEvents = new ArrayList();
   	    expanded = false;
    }

    /**
     * must be called after the node is expanded if it has children
     */
 	public int getCount()  
 	{
 		if (childEvents.size() > 0){
 			return childEvents.size();
 		}
 		else{
 			if (hasChildren() == false ) { return 0; }
 			if (isExpanded() == false ){ throw new RenreviaRuntimeException("get Count must be called after node is expanded");}
 			else { return childEvents.size(); }
 		}
 	}

 	/**
 	 * Same rule as getCount, but applied to the virtual child list kept by grouping nodes.
 	 */
 	public int getVirtualChildCount(){
 		if (virtialParentchildEvents.size() > 0){
 			return virtialParentchildEvents.size();
 		}
 		else{
 			if (hasChildren() == false ) { return 0; }
 			if (isExpanded() == false ){ throw new RenreviaRuntimeException("get Count must be called after node is expanded");}
 			else { return virtialParentchildEvents.size(); }
 		}
 	}

 	public int getVirtualImmediateChildCount(){
 		return _groupImmediateChildCount;
 	}
 	
 	protected StoreEventInfo getChildAt(CatalogBuildingContext context,  int i)
 	{
 		// An index outside the list makes the list throw IndexOutOfBoundsException.
 		return (StoreEventInfo)childEvents.get(i); 		
 	}
 	
 	protected StoreEventInfo getVirtualChildAt(CatalogBuildingContext context,  int i)
 	{
 		return (StoreEventInfo)virtialParentchildEvents.get(i); 		
 	}

    protected int getJVMID()
    {
    	return jvmID;
    }

    protected int getId()
    {
    	return eventId;
    }

    protected int getParentJVMID()
    {
    	return parent_jvmId;
    }

    protected int getParentId()
    {
        return parentId;
    }
    
    /**
     * Virtual, top-level and grouping nodes report no module.
     */
    public String getModule()
    {
    	return ((!isVirtual && !isTopLevelParent && !isGrouping) ? module : null);
    }

    public String getCode()
    {
    	return ((!isVirtual && !isTopLevelParent && !isGrouping) ? code : null);
    }

    public long getStartTime()
    {
        return timeStarted;
    }

    public long getEndTime()
    {
        return timeFinished;
    }

    /**
     * Virtual and top-level nodes have no id, and a cached id is returned as is. A grouping node
     * hands itself to the cursor's addGrp and returns whatever externalId holds afterwards. A real
     * event builds the id once from the JVM string, file sequence, block, event and parent ids,
     * then caches it.
     */
    public String getExternalId()
    {
    	if (isVirtual() || isTopLevelParent)
    		return null;
    	    	
		if (externalId != null)
   	    	return externalId;
    		
    	if (isGrouping){
    		cursor.addGrp(this);
    		return externalId;
    	}
    		
    	String jvmStr = context.getString(jvmID,"JVM");
    	externalId = context.utils.getEventStringID(jvmStr, file_seq, block_number, eventId, parentId);
    	return externalId;
    }
    
 public String getFirstChildExternalId(){
		if (grpInfo != null)
			return grpInfo.firstChildExternalId;
		else 
			return null;
	}
    
    /**
     * An attached parent node, real or grouping, wins first. Next comes the stored parent id when
     * it is non-empty. Otherwise the node is treated as top level and its own id is returned.
     */
    public String getParentExternalId()
    {
    	if (isVirtual() || isTopLevelParent)
    		return null;
    	
    	if (parent != null) { //externalId of the grouping or real parent ...
    		return parent.getExternalId();
    	}
    	
    	if (parentExternalId != null && !parentExternalId.equals(""))
    		return parentExternalId; 
    	else
    		return getExternalId();  //assume top level event here ...  
    }

    public void translateEventShortMessage(StringBuffer sb)
    {
    	translateEventShortMessage(sb,false);
    }

    public void translateEventShortMessage(StringBuffer sb,boolean detail){
    	translateEventMessage(sb,detail,"_SHORT_");
    }
    
    /**
     * Prefixes start and end times, then the full message with no alternative variant.
     */
    public void translateEventMessageVerbose(StringBuffer sb){
    	long startTime = getStartTime();
    	long endTime = getEndTime();
    	
    	LogFormatter lf = utils.getLogFormatter(event_version);
    	sb.append(" Start time:");
    	lf.formatEventTime(sb, startTime);
    	sb.append(" End time:");
    	lf.formatEventTime(sb, endTime);
    	
    	translateEventMessage(sb, true, null);
    }
    
    /**
     * Virtual and top-level nodes append nothing, and groups append their display name. Real
     * events pick a message from module, code, attribute, key values and the alternative, such as
     * "_SHORT_", then format it with the key values.
     */
    public void translateEventMessage(StringBuffer sb, boolean detail, String alternative) 
    {
		if (isVirtual() || isTopLevelParent)
			return;
		
		if (isGrouping){
			sb.append(getGroupingDisplayName(detail));
			return;
		}
	
    	LogFormatter lf = utils.getLogFormatter(event_version);
    	MessageInfo mi = lf.getMessageInfo(module, code, attribute, keyValues,alternative);
    	lf.formatMessage(sb, mi, keyValues);
    }

    public String[] getKeyValues() {
    	return keyValues; 
    }
    
    public EventStatus getEventStatus() 
    {
    	return eventStatus; 
    }

    public StoreEventInstance getEventInstance()
    {
    	return instance;
    }

    public static void main (String args[])
    {
         
       
    }

    /**
     * this is used for sorting
     */ 
    public int compareTo(Object o) {
    	StoreEventInfo other = (StoreEventInfo)o;
    	if (isGrouping){
    		if (other.grpInfo.minTimeStamp > grpInfo.minTimeStamp)
    			return -1;
    		else if (other.grpInfo.minTimeStamp < grpInfo.minTimeStamp)
    			return 1;
    		// same minimum timestamps, fall back to the start times
    	}
    	if (other.timeStarted > timeStarted)
    		return -1;
    	else if (other.timeStarted < timeStarted)
    		return 1;
    	else
    		// they do have the same timestamps, don't care where they are ordered
    		return 0;
    }
    
    /**
     * Identity is the set, JVM, event, parent and parent JVM tuple; grouping nodes never match.
     */
    public boolean equalsAnother(StoreEventInfo storeEventInfo) 
    {
    	if (storeEventInfo == null)
    		return false;
    	if (isGrouping)
    		return false;
    	
    	if ( (this.setId == storeEventInfo.setId) && 
    		(this.jvmID == storeEventInfo.jvmID) && 
    		(this.eventId == storeEventInfo.eventId) && 
    		(this.parentId == storeEventInfo.parentId) && 
    		(this.parent_jvmId == storeEventInfo.parent_jvmId) ){ 	
    		return true;
    	}
    	return false;
    }
    
    public String toString()
    {
    	if (isGrouping)
    		return getGroupingDisplayName(true);
    	
    	if (isVirtual || isTopLevelParent){
    		return "Root";
    	}else{
    	    StringBuffer sb = new StringBuffer();
    	    translateEventShortMessage(sb);
    	    sb.append(" external Id: " + getExternalId());
    	    sb.append(" module:  " + getModule());
    	    sb.append(" code:  " + getCode());

    	  sb.append(" startTime:  " + timeStarted);
    	   if ((this.parent != null) && (this.parent.getExternalId() != null))
    	   {
    		   sb.append(" parent:  " + parent.getExternalId());
    	   }
    	   sb.append(" closeTime:  " + timeFinished);
    	   return sb.toString();
    	}
    }
    
    /**
     * Real events are clickable, and groups only at timeLevel 0 or 2, which includes numeric and
     * module groups but excludes month groups.
     */
    public boolean isClickable(){
    	if (isVirtual() || isTopLevel())
    		return false;
    	
    	if (!isGrouping)
    		return true;

    	return grpInfo.timeLevel == 0 || grpInfo.timeLevel == 2; 
    	
    }
     
    public boolean hasChildren() {
    	return hasChildren;
    }

	public String getDescription(){
    	return "";
    }

}
