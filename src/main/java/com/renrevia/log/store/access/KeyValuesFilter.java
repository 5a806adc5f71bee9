/*
 * Builds and runs a SQL query that finds events whose value for one named key satisfies an
 * operator applied to a comma-separated value list. The constructor parses the list, optionally
 * reading an operator shortcut from its first token. setAllKeys and setOtherRestrictions add
 * key-list, module and date limits. applyFitler then assembles the query in init, binds the date
 * placeholders in the order init appended them, and passes the statement to exceuteQueryForItem.
 * Value conditions come from getValuesSQL, which picks one builder per operation code; every
 * builder writes into a shared StringBuffer.
 */
package com.renrevia.log.store.access;

import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.log.store.LogStoreException;
import com.renrevia.util.sql.DBException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

public class KeyValuesFilter extends CursorFilter{
	static {
		new String("$Id: KeyValuesFilter.java 42649 2012-06-18 16:26:55Z developer@vcs.example $");
	}
	
	/**
	 * Lower and upper date bounds in milliseconds, set by setOtherRestrictions; -1 means no bound
	 * on that side.
	 */
	private long startTime1;
	private long startTime2;
	
	
	
	
	/**
	 * Each code is also the index of its display name in AVAILABLE_OPERATIONS, so getOperation and
	 * setOperation(String) depend on the two staying in the same order.
	 */
	public static final int CONTAINS_ANY =0;
	public static final int ANY_OF   =1;
	public static final int NONE_OF  =2;
	public static final int CONTAINS_NONE =3;
	public static final int CONTAINS_ALL = 4;
	
	public static final int LESS_THAN = 5;
	public static final int GREATER_THAN = 6;
	public static final int LESS_EQUAL = 7;
	public static final int GREATER_EQUAL = 8;
	public static final int BETWEEN = 9;

	/*
	 * Operator shortcuts accepted as the first value:
	 * '<'          Less Than
	 * '>'          Greater Than
	 * '<=' '=<'    Less Equal
	 * '>=' '=>'    Greater Equal
	 * 'b'          Between
	 * '='          Any of the following
	 * '!='         None of the following
	 * '*'          contains
	 * '!*'         does not contain
	 * '*a'         contains all
	 */
	
	
	public static final String[] AVAILABLE_OPERATIONS = { 
		"Contains any",
		"Any of",
		"None of",
		"Contains none",
		"Contains all",
		"Less Than",
		"Greater Than",
		"Less Equal",
		"Greater Equal",
		"Between",
		}; 



	private String module;   //optional

	/**
	 * Copied from the context at the start of applyFitler, before init writes it into the query.
	 */
	int set_id = -1;

	String key;

	String[] values;
	/**
	 * Every non-blank token in input order; in shortcut mode index 0 is the operator token.
	 */
	ArrayList valueList = new ArrayList();  //hold all values

	int operation = CONTAINS_ANY;
	/**
	 * Key ids that init turns into keysList LIKE conditions joined by OR; must be set through
	 * setAllKeys before applyFitler, since init reads its length.
	 */
	int[] allKeys; 

	/**
	 * Text form of the values, taken before numeric padding, so it keeps what the caller wrote.
	 */
	String valuesAsString;


	/**
	 * Shortcut mode: for example key "status" with ">=,5" gives GREATER_EQUAL with the single
	 * value "5".
	 */
	public KeyValuesFilter(String key, String itemString){
		this(key , "", itemString, ANY_OF);

	}




	/**
	 * Named mode: the operation comes from its display name, and every token of itemString is a
	 * value.
	 */
	public KeyValuesFilter(String key, String operationString, String  itemString){
		this(key,  operationString, itemString, CONTAINS_ANY);

	}


	// in ANY_OF mode the first value of itemString is an operator shortcut
	private KeyValuesFilter(String key, String operationString, String  itemString, int mode ){

		startTime1=-1;
		startTime2=-1;
		
		this.key = key ;
		if(key==null || key.trim().equals("")){
			throw new LogStoreException("Key Values Filter can not have empty Key");
		}

		// Splits on commas, trims, lowercases and drops blank tokens, so "A, ,b" yields "a" and
		// "b".
		StringTokenizer tokenizer = new StringTokenizer(itemString,",");
		while(tokenizer.hasMoreElements()){
			String  tk = tokenizer.nextToken();
			if(!tk.trim().equals("")){
				valueList.add(tk.trim().toLowerCase().replaceAll("%","\\%"));
			}
		}

		if(mode==ANY_OF){
			// Needs at least one token; if the first token matches no shortcut, operation keeps
			// its default CONTAINS_ANY and that token is still dropped from the values.
			operationString  = (String)valueList.get(0);
			if(operationString.equals("<"))
				operation = LESS_THAN;
			if(operationString.equals(">"))
				operation = GREATER_THAN;
			if(operationString.equals("<="))
				operation = LESS_EQUAL;
			if(operationString.equals(">="))
				operation = GREATER_EQUAL;
			if(operationString.equals("=<"))
				operation = LESS_EQUAL;
			if(operationString.equals("=>"))
				operation = GREATER_EQUAL;
			if(operationString.equals("="))
				operation = ANY_OF;
			if(operationString.equals("!="))
				operation = NONE_OF;
			if(operationString.equals("*"))
				operation = CONTAINS_ANY;
			if(operationString.equals("!*"))
				operation = CONTAINS_NONE;
			if(operationString.equals("*a"))
				operation = CONTAINS_ALL;

			if(operationString.equals("b"))
				operation = BETWEEN;

			this.valuesAsString = itemString;

			// The values start after the operator token, so at least two tokens are needed to get
			// past the empty check.
			values = new String[valueList.size()-1];
			for(int i = 1;i<valueList.size();i++){
				values[i-1] = (String) valueList.get(i);
			}
			if(values==null || values.length==0) {
				throw new LogStoreException("Key Values Filter can not have empty Value");
			}

			// keep only the values, without the operator shortcut
			this.valuesAsString = "";
			// Joins the values back with commas, so "=,x,y" leaves valuesAsString as "x,y".
			for(int i = 0;i<values.length-1;i++){
				this.valuesAsString = this.valuesAsString + values[i] + ",";
			}
			this.valuesAsString = this.valuesAsString + values[values.length-1];
		} else {
			// An unknown operation name falls back to ANY_OF inside setOperation.
			setOperation(operationString);

			this.valuesAsString = itemString;
			values = new String[valueList.size()];
			for(int i = 0;i<valueList.size();i++){

				values[i] = (String) valueList.get(i);
			}
			if(values==null || values.length==0) {
				throw new LogStoreException("Key Values Filter can not have empty Value");
			}

		}

		// Padding runs after valuesAsString is fixed, so only the SQL values are padded.
		for(int i =0;i<values.length;i++)
			values[i]  = adjustIfNumericValue(values[i]);
	}

	protected String getValuesAsString(){
		return this.valuesAsString;
	}

	protected void setAllKeys(int[] all1 ){
		allKeys =all1 ;
	}

	protected void setOtherRestrictions( String module1, long startTimeMillis1, long endTimeMillis1 ){
		module = module1;
		startTime1 = startTimeMillis1;
		startTime2 =endTimeMillis1;
	}






	/**
	 * Maps the current code to its display name by array index.
	 */
	protected String getOperation(){
		return AVAILABLE_OPERATIONS[operation];
	}

	/**
	 * Left-pads integers with zeros so the SQL text comparisons see a wider fixed form; "42"
	 * becomes "0000000042" and "-7" becomes "-0000000007", while text that is not a long is
	 * returned unchanged.
	 */
	protected static String adjustIfNumericValue(String value){
		try{
			boolean positive =true;
			long number = Long.parseLong(value);
			if(number <0){
				positive = false;
				number = Math.abs(number);
			}
			// Magnitudes of ten billion or more are returned as given, without padding.
			if(number>=10000000000l)
				return value;

			String numberAddAsString ="";

			if(number>=1000000000)
				numberAddAsString ="0";
			else if(number>=100000000)
				numberAddAsString = "00";
			else if(number>=10000000)
				numberAddAsString = "00";
			else if(number>=1000000)
				numberAddAsString = "000";
			else if(number>=100000)
				numberAddAsString = "0000";
			else if(number>=10000)
				numberAddAsString = "00000";
			else if(number>=1000)
				numberAddAsString = "000000";
			else if(number>=100)
				numberAddAsString = "0000000";
			else if(number>=10)
				numberAddAsString = "00000000";
			else
				numberAddAsString = "000000000";

			if(!positive)
				return "-"+numberAddAsString +number;

			return numberAddAsString +number;

		} catch(NumberFormatException e2){
			return value;
		}
	}

	/**
	 * Matches display names ignoring case, so "less than" selects LESS_THAN; with no match the
	 * operation stays ANY_OF.
	 */
	public void setOperation(String operationString){
		operation = ANY_OF;
		for(int i =0;i<AVAILABLE_OPERATIONS.length;i++){
			if(operationString.equalsIgnoreCase(AVAILABLE_OPERATIONS[i])){
				setOperation(i);
			}
		}		
	}

	public void setOperation(int operation1){
		operation=operation1;
	}

	/**
	 * Added values are stored as given, without the trimming, lowercasing and padding the
	 * constructor applies, and valuesAsString is not changed; values is rebuilt from the whole
	 * valueList.
	 */
	public void addValues(String[] values1){
		for(int i =0;i< values1.length;i++){
			valueList.add(values1[i]);
		}
		values = new String[valueList.size()];
		int i =0;
		for( Iterator iter = valueList.iterator();iter.hasNext();){
			values[i] = (String) iter.next();
			i++;
		}
	}

	public static void main(String[] args) {
	}




	protected int getRestriction(EventCursorContext context){
		return -1;
	}

	/**
	 * init must run after set_id is copied, because it writes set_id into the query text; the
	 * return value is false on every path.
	 */
	public boolean applyFitler(EventCursorContext context) {

		set_id = context.set_id;
		query = null;
		init(context);

		int code = context.getHelper().getType(query);
		PreparedStatement stmt = context.getHelper().getStatement( code, query);
		try{

			int i = 0;

			// These three branches use the same tests as the ones in init, so parameter indexes
			// start at 1 and line up with the placeholders: start only, start and end, or end
			// only.
			if(startTime1 >-1 && startTime2 ==-1){
				++i;
				stmt.setTimestamp(i, new Timestamp(startTime1));

			}
			if(startTime1 >-1 && startTime2 >-1){
				++i;
				stmt.setTimestamp(i, new Timestamp(startTime1));
				++i;
				stmt.setTimestamp(i, new Timestamp(startTime2));

			}
			if(startTime1 ==-1 && startTime2 >-1){
				++i;
				stmt.setTimestamp(i, new Timestamp(startTime2));

			}


		} catch(SQLException e1){
			// A SQLException is handed to the data source first; only a DBException from that
			// handler is wrapped as a runtime error carrying the statement and query. Otherwise
			// execution goes on to the query.
			try {
				context.getHelper().getDataSource().handleException( e1 );
			} catch(DBException e2 ){
				throw new RenreviaRuntimeException("SQL_ERROR",
						new Object[]{stmt, query, e2});
			}
		}


		//execute the query and handle the result set
		exceuteQueryForItem(context, stmt, code);
		return false;
	}

	/**
	 * Resolves the key name to its catalog id and passes first and last as true, so the value
	 * conditions open and close their own parenthesised group after the event_key test.
	 */
	public void getKeyValuesString(EventCursorContext context, StringBuffer sb1){
		StringBuffer sb = new StringBuffer();
		int keyAsInteger = context.catalogContext.getStringId(key,"KEY"); 
		sb.append(" AND (a.event_key=").append(keyAsInteger).append(") ");


		getValuesSQL( sb, true, true, keyAsInteger   );


		String sub = sb.toString();
		
		sb1.append(sub);

	}


	private void init(EventCursorContext context){


		StringBuffer  sb = new StringBuffer();
		
		

		// Joins key rows to LOG_ALL_PARENTS on event, jvm and set ids, then narrows the result by
		// set, key and value, dates, module and key list, in that order.
		sb.append("SELECT b.set_id, b.jvm_id, b.event_id ");
		sb.append("FROM LOG_EVENT_KEY a,  LOG_ALL_PARENTS b WHERE a.event_id = b.event_id AND a.jvm_id = b.jvm_id AND  a.set_id = b.set_id ");
		sb.append(" AND a.set_id = ").append(set_id).append("  ");
		getKeyValuesString( context, sb);

		if(startTime1 >-1 && startTime2 ==-1){
			sb.append(" AND b.date_started >= ? ");

		}
		if(startTime1 >-1 && startTime2 >-1){
			sb.append(" AND b.date_started >= ? AND b.date_started <= ? ");

		}
		if(startTime1 ==-1 && startTime2 >-1){
			sb.append(" AND b.date_started <= ? ");

		}

		if(module !=null){
			int moduleAsInt = context.catalogContext.getStringId(module,"MODULE"); 
			sb.append(" AND b.evt_module= ").append(moduleAsInt).append(" ");

		}
		// With allKeys {3,8} this appends " AND (b.keysList LIKE '%k3k%' OR b.keysList LIKE
		// '%k8k%') "; an empty array adds no condition.
		int size = allKeys.length;

		if(size==1 ){
			sb.append(" AND (b.keysList LIKE '%k").append(allKeys[0]).append("k%'").append(") ");
		} else {

			for(int i=0;i<size;i++){
				if(i==0) {
					sb.append(" AND (b.keysList LIKE '%k").append(allKeys[i]).append("k%'").append("  ");
				}else	if(i==(size-1)){
					sb.append(" OR b.keysList LIKE '%k").append(allKeys[i]).append("k%'").append(") ");
				} else {
					sb.append(" OR b.keysList LIKE '%k").append(allKeys[i]).append("k%'").append(" ");
				}
			}
		}


		query = sb.toString();

	}

	public String getKey(){
		return key;
	}


	public String[] getValues(){
		return values;
	}


	// doubles single quotes so a value stays inside its SQL string literal
	private static String escapeQuotes(String value){
		return value == null ? null : value.replace("'", "''");
	}


	/**
	 * first opens " AND (" and drops the connector before the first value, and last closes the
	 * group; values {a,b} give " AND ( a.key_value ='a' OR a.key_value  ='b' )". With first false,
	 * every value starts with OR so it can extend a group that is already open.
	 */
	private void getAnyOfSql(StringBuffer sb,  boolean first, boolean last, int keyId){
		//there can be other values appended
		if(first)
			sb.append(" AND (");

		for(int i =0;i<values.length;i++){
			if(first && i==0)
				sb.append(" a.key_value ='").append(escapeQuotes(values[i])).append("'");
			else 
				sb.append(" OR a.key_value  ='").append(escapeQuotes(values[i])).append("'");
		}

		if(last)
			sb.append(" )");



	}

	/**
	 * Values are joined with AND so the key value must differ from each of them.
	 */
	private void getNoneOfSql(StringBuffer sb,  boolean first, boolean last, int keyId){


		//there can be other values appended
		if(first)
			sb.append(" AND (");

		for(int i =0;i<values.length;i++){
			if(first && i==0)
				sb.append(" a.key_value  <>  '").append(escapeQuotes(values[i])).append("'");
			else 
				sb.append(" AND a.key_value  <> '").append(escapeQuotes(values[i])).append("'");
		}

		if(last)
			sb.append(" )");



	}


	/**
	 * Each value is wrapped in % wildcards for a substring LIKE, and the matches are joined with
	 * OR.
	 */
	private void geContainsAnySql(StringBuffer sb,  boolean first, boolean last, int keyId){

		//there can be other values appended
		if(first)
			sb.append(" AND (");

		for(int i =0;i<values.length;i++){
			if(first && i==0)
				sb.append(" a.key_value LIKE '%").append(escapeQuotes(values[i])).append("%'");
			else 
				sb.append(" OR a.key_value LIKE '%").append(escapeQuotes(values[i])).append("%'");
		}

		if(last)
			sb.append(" )");

	}

	/**
	 * Same LIKE form as contains-any, but joined with AND so every value must occur.
	 */
	private void geContainsAllSql(StringBuffer sb,  boolean first, boolean last, int keyId){

		//there can be other values appended
				if(first)
					sb.append(" AND (");

		for(int i =0;i<values.length;i++){
			if(first && i==0)
				sb.append(" a.key_value LIKE '%").append(escapeQuotes(values[i])).append("%'");
			else 
				sb.append(" AND a.key_value LIKE '%").append(escapeQuotes(values[i])).append("%'");
		}

		if(last)
			sb.append(" )");

	}

	/**
	 * NOT LIKE joined with AND: the key value must contain none of the values.
	 */
	private void getContainsNoneSql(StringBuffer sb,  boolean first, boolean last, int keyId){


		//there can be other values appended
				if(first)
					sb.append(" AND (");


		for(int i =0;i<values.length;i++){
			if(first && i==0)
				sb.append(" a.key_value NOT LIKE '%").append(escapeQuotes(values[i])).append("%'");
			else 
				sb.append(" AND a.key_value NOT LIKE '%").append(escapeQuotes(values[i])).append("%'");
		}

				if(last)
					sb.append(" )");


	}

	/**
	 * Comparison operators read only values[0]; any further values are ignored.
	 */
	private void getLessThanSql(StringBuffer sb,  boolean first, boolean last, int keyId){

				if(first)
					sb.append(" AND (");

		sb.append(" a.key_value < '").append(escapeQuotes(values[0])).append("'");

		if(last)
			sb.append(" )");


	}
	private void getGreaterThanSql(StringBuffer sb,  boolean first, boolean last, int keyId){

		if(first)
			sb.append(" AND (");

        sb.append(" a.key_value > '").append(escapeQuotes(values[0])).append("'");

        if(last)
        	sb.append(" )");


	}

	private void getLessEqualSql(StringBuffer sb,  boolean first, boolean last, int keyId){

		if(first)
			sb.append(" AND (");

        sb.append(" a.key_value <= '").append(escapeQuotes(values[0])).append("'");

        if(last)
        	sb.append(" )");


	}

	private void getGreaterEqualSql(StringBuffer sb,  boolean first, boolean last, int keyId){

		if(first)
			sb.append(" AND (");

        sb.append(" a.key_value >= '").append(escapeQuotes(values[0])).append("'");

        if(last)
        	sb.append(" )");


	}

	/**
	 * values[0] is the inclusive lower bound, and values[1], when present, is the inclusive upper
	 * bound; a single value gives a plain >= test.
	 */
	private void getBetweenSql(StringBuffer sb,  boolean first, boolean last, int keyId){

				if(first)
					sb.append(" AND (");

		sb.append(" a.key_value >= '").append(escapeQuotes(values[0])).append("'");

		if(values.length>1)
			sb.append(" AND a.key_value <= '").append(escapeQuotes(values[1])).append("'");

		if(last)
			sb.append(" )");


	}


	/**
	 * Dispatches on the operation code, and the SQL goes into sb; a code outside 0 to 9, for
	 * example one passed to setOperation(int), throws LogStoreException.
	 */
	public String getValuesSQL(StringBuffer sb,  	boolean first, boolean last, int keyId){

				
		switch(operation){
		case CONTAINS_ANY:  geContainsAnySql(  sb, first, last, keyId); break;
		case ANY_OF:  getAnyOfSql(  sb, first, last, keyId); break;

		case NONE_OF:  getNoneOfSql(  sb, first, last, keyId); break;
		case CONTAINS_NONE:  getContainsNoneSql(  sb, first, last, keyId); break;
		case CONTAINS_ALL:  geContainsAllSql(  sb, first, last, keyId); break;
		case LESS_THAN:  getLessThanSql(  sb, first, last, keyId); break;
		case GREATER_THAN:  getGreaterThanSql(  sb, first, last, keyId); break;

		case LESS_EQUAL:  getLessEqualSql(  sb, first, last, keyId); break;
		case GREATER_EQUAL:  getGreaterEqualSql(  sb, first, last, keyId); break;
		case BETWEEN:  getBetweenSql(  sb, first, last, keyId); break;

		default: throw new LogStoreException("unknown Key Values Operation "+operation);
		}

		// The return value is always null; callers read the result from sb.
		return null;
	}
	
	
	
	
	
	
	
	
	
	

}
