/*
 * The integer codes name statements, and the strings hold the SQL text, all reading LOG_EVENT or
 * LOG_EVENT_KEY with set_id bound as the first parameter. The listing queries come in numbered
 * forms by date range: 1 bounds date_started on both sides, 2 only from below, 3 only from above,
 * and 4 not at all. An NM suffix drops the evt_module condition. Filter queries come in a plain
 * form, a _P form adding jvm_id and parent_id, and a _PT form adding parent_id only, matching the
 * three layouts CursorFilter.applyFitler binds.
 */
package com.renrevia.log.store.access;

/**
 * Statement codes and SQL used by the event cursor and its filters.
 */
public interface EventCursorConstants
{

    public final static String PREFIX = "SQL CODE : ";

    /**
     * Codes run from 0 to 53 with no gaps or repeats, so a new code needs an unused value, such as
     * 54, to stay distinct.
     */
    public final static int SET_SELECT_KEYS1=0;
    public final static int SET_SELECT_CODES1=1;
    public final static int SET_SELECT_MODULES1=2;
    public final static int SET_SELECT_KEY_VALUE1=3;
    /**
     * Codes for the plain filter statements, which bind set_id and then the filter value.
     */
    public final static int CODE_FILTER = 4;
    public final static int MODULE_FILTER = 5;
    public final static int PARENT_FILTER = 6;
    public final static int KEY_FILTER = 7;
    public final static int TIME_FILTER = 8;
    public final static int TIME_FILTER_BETWEEN = 9;
    public final static int TIME_FILTER_GREATER = 10;
    public final static int TIME_FILTER_LESS_THAN = 11;
    
    /**
     * Codes parallel to the plain filters for the layout that also binds jvm_id and parent_id.
     */
    public final static int CODE_FILTER_P = 12;
    public final static int MODULE_FILTER_P = 13;
    public final static int KEY_FILTER_P = 14;
    public final static int TIME_FILTER_P = 15;
    public final static int TIME_FILTER_BETWEEN_P = 16;
    public final static int TIME_FILTER_GREATER_P = 17;
    public final static int TIME_FILTER_LESS_THAN_P = 18;

    /**
     * Codes parallel to the plain filters for the layout that binds parent_id but not jvm_id.
     */
    public final static int CODE_FILTER_PT = 19;
    public final static int MODULE_FILTER_PT = 20;
    public final static int KEY_FILTER_PT = 21;
    public final static int TIME_FILTER_PT = 22;
    public final static int TIME_FILTER_BETWEEN_PT = 23;
    public final static int TIME_FILTER_GREATER_PT = 24;
    public final static int TIME_FILTER_LESS_THAN_PT = 25;
    public final static int SET_SELECT_TIME_RANGE = 26;

    
    /**
     * Status codes follow the same plain, _P and _PT pattern as the other filters.
     */
    public final static  int STATUS_FILTER = 27;
    public final static  int STATUS_FILTER_P = 28;
    public final static  int STATUS_FILTER_PT = 29;
    /**
     * The KEY_VALUE, KEYS, CODES and MODULES families use the 1-to-4 date scheme. MODULES has no
     * NM forms because its queries never test the module.
     */
    public final static int SET_SELECT_KEY_VALUE2 = 30;
    public final static int SET_SELECT_KEY_VALUE3 = 31;
    public final static int SET_SELECT_KEY_VALUE4 = 32;
    
    public final static int SET_SELECT_KEY_VALUE1NM= 33;
    public final static int SET_SELECT_KEY_VALUE2NM = 34;
    public final static int SET_SELECT_KEY_VALUE3NM = 35;
    public final static int SET_SELECT_KEY_VALUE4NM = 36;

    public final static int SET_SELECT_KEYS2=37;
    public final static int SET_SELECT_KEYS3=38;
    public final static int SET_SELECT_KEYS4=39;
    
    public final static int SET_SELECT_KEYS1NM=40;
    public final static int SET_SELECT_KEYS2NM=41;
    public final static int SET_SELECT_KEYS3NM=42;
    public final static int SET_SELECT_KEYS4NM=43;

    public final static int SET_SELECT_CODES2=44;
    public final static int SET_SELECT_CODES3=45;
    public final static int SET_SELECT_CODES4=46;
    
    public final static int SET_SELECT_CODES1NM=47;
    public final static int SET_SELECT_CODES2NM=48;
    public final static int SET_SELECT_CODES3NM=49;
    public final static int SET_SELECT_CODES4NM=50;

    public final static int SET_SELECT_MODULES2=51;
    public final static int SET_SELECT_MODULES3=52;
    public final static int SET_SELECT_MODULES4=53;

 /**
  * Returns one row with two columns, the earliest and latest date_started in the set, and binds
  * only set_id.
  */
 public static final String dbSelectTimeRange ="SELECT min(date_started),max(date_started) FROM "
    + " LOG_EVENT WHERE set_id =?";   

 /**
  * Distinct module names. Parameters are set_id, then the lower bound, then the upper bound, each
  * bound only in the forms that test it. For example, dbSelectModulesSql3 binds set_id and the
  * upper bound.
  */
 public static final String dbSelectModulesSql1 ="SELECT DISTINCT module_name FROM "
     + " LOG_EVENT WHERE set_id =? and date_started >= ? and date_started <=? ";
 
 public static final String dbSelectModulesSql2 ="SELECT DISTINCT module_name FROM "
     + " LOG_EVENT WHERE set_id =? and date_started >= ? ";
 
 public static final String dbSelectModulesSql3 ="SELECT DISTINCT module_name FROM "
     + " LOG_EVENT WHERE set_id =? and date_started <=? ";
 
 public static final String dbSelectModulesSql4 ="SELECT DISTINCT module_name FROM "
     + " LOG_EVENT WHERE set_id =?";
 
    /**
     * The module is always the last parameter: dbSelectKeysSql1 binds set_id, lower bound, upper
     * bound and module (4 values), while dbSelectKeysSql4 binds set_id and module (2).
     */
    public static final String dbSelectKeysSql1 = "SELECT  DISTINCT key_name FROM "
        + " LOG_EVENT_KEY WHERE set_id =? and date_started >= ? and date_started <=? and evt_module = ?"; 
    
    public static final String dbSelectKeysSql2 = "SELECT  DISTINCT key_name FROM "
        + " LOG_EVENT_KEY WHERE set_id =? and date_started >= ? and evt_module = ?"; 
    
    public static final String dbSelectKeysSql3 = "SELECT  DISTINCT key_name FROM "
        + " LOG_EVENT_KEY WHERE set_id =? and date_started <=? and evt_module = ?"; 
    
    
    public static final String dbSelectKeysSql4 = "SELECT  DISTINCT key_name FROM "
        + " LOG_EVENT_KEY WHERE set_id =? and evt_module = ?"; 
    
    
    /**
     * The same four shapes without the module condition, so each takes one parameter fewer than
     * its counterpart above.
     */
    public static final String dbSelectKeysSql1NM = "SELECT  DISTINCT key_name FROM "
        + " LOG_EVENT_KEY WHERE set_id =? and date_started >= ? and date_started <=?"; 
    
    public static final String dbSelectKeysSql2NM = "SELECT  DISTINCT key_name FROM "
        + " LOG_EVENT_KEY WHERE set_id =? and date_started >= ?"; 
    
    public static final String dbSelectKeysSql3NM = "SELECT  DISTINCT key_name FROM "
        + " LOG_EVENT_KEY WHERE set_id =? and date_started <=?"; 
    
    
    public static final String dbSelectKeysSql4NM = "SELECT  DISTINCT key_name FROM "
        + " LOG_EVENT_KEY WHERE set_id =?"; 
    
   
    
    /**
     * Code names in the same shape as the key listing, with evt_module bound last.
     */
    public static final String dbSelectCodesSql1 = "SELECT  DISTINCT code_name FROM "
        + " LOG_EVENT WHERE set_id =? and date_started >= ? and date_started <=? and evt_module = ?"; 

    public static final String dbSelectCodesSql2 = "SELECT  DISTINCT code_name FROM "
        + " LOG_EVENT WHERE set_id =? and date_started >= ? and evt_module = ? "; 
  
    public static final String dbSelectCodesSql3 = "SELECT  DISTINCT code_name FROM "
        + " LOG_EVENT WHERE set_id =? and  date_started <=? and evt_module = ?"; 
    
    public static final String dbSelectCodesSql4 = "SELECT  DISTINCT code_name FROM "
        + " LOG_EVENT WHERE set_id =? and evt_module = ? "; 

    /**
     * Code names without the module condition; dbSelectCodesSql4NM binds only set_id.
     */
    public static final String dbSelectCodesSql1NM = "SELECT  DISTINCT code_name FROM "
        + " LOG_EVENT WHERE set_id =? and date_started >= ? and date_started <=?"; 

    public static final String dbSelectCodesSql2NM = "SELECT  DISTINCT code_name FROM "
        + " LOG_EVENT WHERE set_id =? and date_started >= ?"; 
  
    public static final String dbSelectCodesSql3NM = "SELECT  DISTINCT code_name FROM "
        + " LOG_EVENT WHERE set_id =? and  date_started <=?"; 
    
    public static final String dbSelectCodesSql4NM = "SELECT  DISTINCT code_name FROM "
        + " LOG_EVENT WHERE set_id =?"; 
 
    
    

    

    /**
     * Values for one key, newest first through date_started DESC. event_key is always bound
     * second, then the date bounds, then the module.
     */
    public static final String dbSelectKeyValueSql1 = "SELECT date_started, orig_key_value FROM "
        + " LOG_EVENT_KEY WHERE set_id =? and event_key =? and date_started >= ? and date_started <=? and evt_module = ? order by date_started DESC";
    
    public static final String dbSelectKeyValueSql2= "SELECT date_started, orig_key_value FROM "
        + " LOG_EVENT_KEY WHERE set_id =? and event_key =? and date_started >= ? and evt_module = ? order by date_started DESC";
    
    public static final String dbSelectKeyValueSql3= "SELECT date_started, orig_key_value FROM "
        + " LOG_EVENT_KEY WHERE set_id =? and event_key =? and date_started <=? and evt_module = ? order by date_started DESC";
    
    public static final String dbSelectKeyValueSql4= "SELECT date_started, orig_key_value FROM "
        + " LOG_EVENT_KEY WHERE set_id =? and event_key =? and evt_module = ? order by date_started DESC";
    
    /**
     * The same key-value shapes without the module condition, still ordered newest first.
     */
    public static final String dbSelectKeyValueSql1NM = "SELECT date_started, orig_key_value FROM "
        + " LOG_EVENT_KEY WHERE set_id =? and event_key =? and date_started >= ? and date_started <=?  order by date_started DESC";
    
    public static final String dbSelectKeyValueSql2NM= "SELECT date_started, orig_key_value FROM "
        + " LOG_EVENT_KEY WHERE set_id =? and event_key =? and date_started >= ?  order by date_started DESC";
    
    public static final String dbSelectKeyValueSql3NM= "SELECT date_started, orig_key_value FROM "
        + " LOG_EVENT_KEY WHERE set_id =? and event_key =? and date_started <=? order by date_started DESC";
    
    public static final String dbSelectKeyValueSql4NM= "SELECT date_started, orig_key_value FROM "
        + " LOG_EVENT_KEY WHERE set_id =? and event_key =? order by date_started DESC";
     
    
    
    /**
     * Two parameters, set_id and then the filter value: the layout applyFitler binds when
     * withParent is false.
     */
    public static final String moduleSQL = "SELECT * from LOG_EVENT where set_id =? and evt_module=?";
    public static final String codesSQL = "SELECT * from LOG_EVENT where set_id=? and code=?";

    
    /**
     * parent_id is the second parameter, selecting the children of one event within a set.
     */
    public static final String parentSQL = "SELECT * from LOG_EVENT where set_id =? and parent_id=?";
    /**
     * Matches events that have a key row with the given event_key and key_value. It takes three
     * parameters, one more than the two-value layout applyFitler binds.
     */
    public static final String keySQL = "SELECT * from LOG_EVENT where set_id =? AND event_id IN (SELECT event_id from LOG_EVENT_KEY where event_key =? and key_value=?)";
    /**
     * Both date bounds are inclusive, so this form takes three parameters.
     */
    public static final String timeSqlBetween = "SELECT *  from LOG_EVENT where set_id =? and date_started >= ? and date_started <= ?";
    public static final String timeSqlGreater = "SELECT * from LOG_EVENT where set_id =? and date_started >= ?";
    public static final String timeSqlLess = "SELECT * from LOG_EVENT where set_id =? and date_started <= ?";
    
    /**
     * Bound as set_id, jvm_id, parent_id and value, the order applyFitler produces for a parent
     * filter with topLevel false. keySQL_P and timeSqlBetween_P take one extra parameter.
     */
    public static final String moduleSQL_P = "SELECT * from LOG_EVENT where set_id =? and jvm_id=? and parent_id=? and evt_module=?";
    public static final String codesSQL_P = "SELECT * from LOG_EVENT where set_id=? and jvm_id=? and parent_id=? " +" and code=?";
    public static final String keySQL_P = "SELECT * from LOG_EVENT where set_id =? and jvm_id=? and parent_id=? " +" AND event_id IN (SELECT event_id from LOG_EVENT_KEY where event_key =? and key_value=?)";
    public static final String timeSqlBetween_P = "SELECT *  from LOG_EVENT where set_id =? and jvm_id=? and parent_id=? " +" and date_started >= ? and date_started <= ?";
    public static final String timeSqlGreater_P = "SELECT * from LOG_EVENT where set_id =? and jvm_id=? and parent_id=? "+" and date_started >= ?";
    public static final String timeSqlLess_P = "SELECT * from LOG_EVENT where set_id =? and jvm_id=? and parent_id=? " +" and date_started <= ?";

    
    /**
     * Bound as set_id, parent_id and value, the applyFitler layout when withParent and topLevel
     * are both true. The key and between forms again take one extra parameter.
     */
    public static final String moduleSQL_PT = "SELECT * from LOG_EVENT where set_id =? " +" and parent_id=? and evt_module=?";
    public static final String codesSQL_PT = "SELECT * from LOG_EVENT where set_id=? and parent_id=? " +" and code=?";
    public static final String keySQL_PT = "SELECT * from LOG_EVENT where set_id =? and parent_id=? " +" AND event_id IN (SELECT  event_id from LOG_EVENT_KEY where event_key =? and key_value=?)";
    public static final String timeSqlBetween_PT = "SELECT *  from LOG_EVENT where set_id =? " +" and parent_id=? " +" and date_started >= ? and date_started <= ?";
    public static final String timeSqlGreater_PT = "SELECT * from LOG_EVENT where set_id =? "+" and parent_id=? "+" and date_started >= ?";
    public static final String timeSqlLess_PT = "SELECT * from LOG_EVENT where set_id =? and parent_id=? " +" and date_started <= ?";

    /**
     * Filters on evt_status in the plain, _P and _PT layouts used above.
     */
    public static final String statusSQL = "SELECT * from LOG_EVENT where set_id=? and evt_status=?";
    public static final String statusSQL_P = "SELECT * from LOG_EVENT where set_id=? and jvm_id=? and parent_id=? " +" and evt_status=?";
    public static final String statusSQL_PT = "SELECT * from LOG_EVENT where set_id=? and parent_id=? " +" and evt_status=?";
    
}
