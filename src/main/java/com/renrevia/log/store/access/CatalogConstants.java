/*
 * Holds the SQL text and integer statement codes of the log catalog database, plus the string-type
 * names used for catalog string-id lookups. The codes key CatalogDBHelper's per-thread statement
 * caches and follow PREFIX in its error details. Most statements are scoped by set_id; per-file
 * variants add jvm_id and file_seq, and purge variants cut by a start date.
 */
package com.renrevia.log.store.access;

public interface CatalogConstants {

	/**
	 * Joined to a statement code in CatalogDBHelper error details, so a failed EVT_INSERT is
	 * reported with "SQL CODE : 8".
	 */
	static String PREFIX = "SQL CODE : ";

	static String STATUS_KEY = "EVT_STATUS";
	/**
	 * These type names choose which kind of string a catalog string lookup resolves; CodeFilter
	 * passes EVT_CODE to getStringId to turn a code name into its id.
	 */
	static String JVM_ST_TYPE = "JVM";
	static String MODULE_ST_TYPE = "MODULE";
	static String KEY_ST_TYPE = "KEY";
	static String EVT_CODE_ST_TYPE = "EVT_CODE";
	static String FILES_ST_TYPE = "FILES";
	// statement type codes
	   static int  LOGSET_INSERT = 1;
	   /**
	    * CatalogDBHelper caches one prepared statement per code and thread, so each code must stay
	    * paired with a single SQL text; asking again with a code returns the statement prepared
	    * first, whatever SQL is passed. The numbering has gaps, e.g. 5 and 18 to 21 are not
	    * assigned here.
	    */
	   static int  JVM_INSERT = 2;
	   static int LOGSET_SELECT = 3;
	   static int JVM_SELECT  = 4 ;
	   static int LOGSET_SELECT_MAX=6;
	   static int  JVM_SELECT_MAX=7;
	   static int EVT_INSERT  = 8;
	   static int EVT_KEY_INSERT = 9;
	   static int LOGSET_DELETE_KEY = 10;
	   static int LOGSET_DELETE_EVENT  = 11;
	   static int LOGSET_DELETE_JVM  = 12;
	   static int LOGSET_DELETE_LOG_SET  = 13;
	   static int LOGSET_SELECT_FILES  = 14;
	   static int LOGSET_INSERT_FILE  = 15;
	   static int LOGSET_DELETE_FILE  = 16;
	   static int LOGSET_DELETE_FILES  = 17;
	   static int LOGSET_DELETE_FILE_EVT_KEY = 22;
	   static int LOGSET_DELETE_FILE_EVT = 24;
	   static int EVT_UPDATE_STATUS  = 29;
	   static int EVT_PROPOGATE_DELAGATE = 30;
	   static int LOGSET_DELETE_PROPOGATE_KEY = 31;
	   static int EVT_ALL_PARENTS = 32;  
	   static int LOGSET_DELETE_ALL_PARENTS = 33;
	   static int EVT_UPDATE_PARENT= 34;
	   static int  EVT_UPDATE_CLOSE= 35;
	   static int EVT_SELECT_DELEGATE = 36;
	   static int EVT_DELETE_DELEGATE_ROW = 37;
	   static int EVT_SELECT_EVENT_KEYS = 38;
	   static int EVT_UPDATE_RESTART = 39;

       static int LOG_EVENT_PURGE_BY_DATE = 40;
	   static int LOG_EVENT_KEY_PURGE_BY_DATE = 41;
	   static int LOG_ALL_PARENTS_PURGE_BY_DATE = 42;
	   static int LOG_PROPAGATE_KEYS_PURGE_BY_DATE = 43;
	   static int LOG_FILES_PURGE_BY_DATE = 44;
	   static int LOG_FILES_SHOULD_BE_PURGED_BY_DATE = 45; 
	   static int LOG_DB_RECLAIM_SPACE = 46;
	   
	   
       static String CATALOG_DB_DIR_NAME = "dbms";

	   static String EXTRA_KEY_VALUES_DELIM = ":EKV:";
	   /**
	    * Computed once from the delimiter: ":EKV:" gives 5.
	    */
	   static int EXTRA_KEY_VALUES_DELIM_LENGTH = EXTRA_KEY_VALUES_DELIM.length();
	   static int EXTRA_KEY_VALUES_MAX_LENGTH = 1024;
	   static String dbSelectDBVersion = "SELECT version FROM LOG_DB_VERSION";
	   
       static String dbInsertLogSetSql = 
       	 "INSERT INTO LOG_SET ( set_id, instance_name, set_uuid ) VALUES (?, ?, ?)";

       /**
        * Parameters bind by position in the listed column order, so set_id is 1, code is 8,
        * block_no is 10 and log_extra_keyValues is the last; a new column needs both a name and a
        * placeholder.
        */
       static String dbInsertLogEventSql =
     	"INSERT INTO LOG_EVENT  ( set_id, jvm_id, event_id, parent_jvm_id, parent_id, date_started, evt_module, code, file_seq, block_no," +
     	"evt_version, attribute, evt_status,top_in_module,key1Value,key2Value,key3Value,search_words,keysList,code_name,module_name,date_finished," +
     	"is_parent, parent_uuid,restart_pair, evt_stats_status,log_extra_keyValues) VALUES " +
     	"(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"; 

    /**
     * Here file_seq is parameter 3 and event_id parameter 4, unlike the LOG_EVENT insert where
     * event_id is third.
     */
    static String dbInsertLogEventKeySql =
    	"INSERT INTO LOG_EVENT_KEY  ( set_id, jvm_id, file_seq, event_id, event_key, key_name, key_value, date_started, evt_module, orig_key_value) VALUES " +
    	"(?,?, ?, ?, ?, ?,?,?,?,?)"; 

    static String dbSelectLogEventKeysSql = 
    	   "SELECT * FROM LOG_EVENT_KEY "
    	+ " WHERE set_id=? AND jvm_id=? and event_id=? ";


    /**
     * Links a source event to a target event; to_date_started is the only date stored, so the
     * ordered select and the date purge use it.
     */
    static String dbInsertPropogatedKeysSql =
	  "INSERT INTO LOG_PROPAGATE_KEYS   ( set_id, from_jvm_id, from_event_id, to_jvm_id, to_event_id, to_date_started) VALUES " +
	  "(?,?, ?, ?, ?,?)"; 

    static String dbInsertLogEventCloseSql =
	  "INSERT INTO LOG_CLOSED_EVENTS   ( set_id, jvm_id, event_id, file_seq, date_closed) VALUES " +
	  "(?,?, ?,?,?)"; 

    static String dbInsertAllParentsSql =
	  "INSERT INTO LOG_ALL_PARENTS    ( set_id, jvm_id, event_id,parent_jvm_id, parent_event_id,evt_module, code,  date_started,keysList) VALUES " +
	  "(?,?, ?,?,?,?,?,?,?)"; 

    static String dbSelectLogSetSql =    	
    	"SELECT set_id, set_uuid FROM  LOG_SET  WHERE instance_name =?";
    
    static String dbSelectLogSetMaxSql =    	
    	"SELECT MAX(set_id) FROM  LOG_SET";
    
    static String dbSelectParentsSql =    	
    	"SELECT * from LOG_PARENT_EVENTS  where set_id =? ";
    
    static String dbSelectCloseSql =    	
    	"SELECT * from LOG_CLOSED_EVENTS where set_id =?";
    
     /**
      * Rows come back oldest to_date_started first.
      */
     static String dbSelectDeleagtesSql =    	
     	"SELECT * from LOG_PROPAGATE_KEYS where set_id =? ORDER BY to_date_started ASC";
    
     static String dbDeleteDeleagteRowSql =
 	   	"DELETE  from LOG_PROPAGATE_KEYS where set_id =? AND from_jvm_id =? AND from_event_id =? AND to_jvm_id =? AND to_event_id =? ";
     
    /**
     * These updates pick one event by set_id, jvm_id and event_id; the new value is parameter 1
     * and the key starts at 2, except in dbUpdateParentSql, which writes a fixed 1 and takes the
     * key from parameter 1.
     */
    static String dbUpdateStatusSql =    	
    	"UPDATE LOG_EVENT set evt_status= ? where set_id =? and jvm_id=? and event_id =?";
    
    static String dbUpdateCloseSql =    	
    	"UPDATE LOG_EVENT set date_finished= ? where set_id =? and jvm_id=? and event_id =?";
    
    static String dbUpdateParentSql =    	
    	"UPDATE LOG_EVENT set is_parent= 1 where set_id =? and jvm_id=? and event_id =?";
    
    static String dbUpdateRestartSql =    	
    	"UPDATE LOG_EVENT set restart_pair= ? where set_id =? and jvm_id=? and event_id =?";
    
    static String dbDeleteKeyLogSetSql =    	
    	"DELETE FROM  LOG_EVENT_KEY  where set_id=?";
    
    static String dbDeletePropogatedKeySql =    	
    	"DELETE FROM  LOG_PROPAGATE_KEYS  where set_id=?";

    static String dbDeleteEventLogSetSql =    	
    	"DELETE FROM  LOG_EVENT  where set_id=?";
    
    static String dbDeleteLogSetSql =    	
    	"DELETE FROM  LOG_SET  where set_id=?";
    
    static String dbDeleteFilesSql =    	
    	"DELETE FROM  LOG_FILES  where set_id=?";
    
    static String dbDeleteParentsSql =    	
    	"DELETE FROM  LOG_PARENT_EVENTS  where set_id=?";
    
    static String dbDeleteCloseSql =    	
    	"DELETE FROM  LOG_CLOSED_EVENTS  where set_id=?";
    
    static String dbDeleteAllParents =  
    	"DELETE from LOG_ALL_PARENTS  Where set_id = ?";   
   
    static String dbSelectFilesSql =    	
    	"SELECT jvm_id, file_seq FROM  LOG_FILES  WHERE set_id=?";
    
    static String dbInsertFilesSql =    	
    	"INSERT INTO LOG_FILES  ( set_id, jvm_id, file_seq) VALUES (?,?,?)";
    
    /**
     * Per-file deletes bind set_id, jvm_id and file_seq in that order.
     */
    static String dbDeleteFileSql =    	
       	"DELETE from LOG_FILES Where set_id = ? AND jvm_id =? and file_seq =?";
    
    static String dbDeleteFileEventKey =    	
      	"DELETE from LOG_EVENT_KEY Where set_id = ? AND jvm_id =? and file_seq =?";
    
    
    static String dbDeleteFileEventClose =    	
      	"DELETE from LOG_CLOSED_EVENTS Where set_id = ? AND jvm_id =? and file_seq =?";
    
    static String dbDeleteFileEvent =    	
      	"DELETE from LOG_EVENT Where set_id = ? AND jvm_id =? and file_seq =?";
    
    static String dbDeleteFileEventParent =    	
       	"DELETE from LOG_PARENT_EVENTS Where set_id = ? AND jvm_id =? and file_seq =?";
    
     /**
      * Each date purge takes one cutoff and removes rows started strictly before it; a row started
      * exactly at the cutoff is kept.
      */
     static String dbLogEventPurgeByDate = "DELETE from LOG_EVENT where date_started < ?";
     static String dbLogEventKeyPurgeByDate = "DELETE from LOG_EVENT_KEY where date_started < ?";
     static String dbLogAllParentsPurgeByDate = "DELETE from LOG_ALL_PARENTS where date_started < ?";
     static String dbLogPropagateKeysPurgeByDate = "DELETE from LOG_PROPAGATE_KEYS where to_date_started < ?";
     static String dbLogFilesPurgeByDate = "DELETE from LOG_FILES where set_id = ? AND jvm_id = ? AND file_seq = ?";
     /**
      * Returns distinct set_id, jvm_id, file_seq triples in the order of dbLogFilesPurgeByDate's
      * parameters, so each row binds straight into that delete; it reads LOG_EVENT, so it must run
      * before those rows are purged.
      */
     static String dbLogFilesShouldBePurgedByDate = "select DISTINCT set_id, jvm_id,file_seq from LOG_EVENT where date_started < ?";

     /**
      * Calls the Derby system procedure that compacts a table and frees unused space; its
      * parameters are schema name, table name and a sequential flag.
      */
     static String dbLogReclainSpaceSP = "call SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?,?,?)";

}
