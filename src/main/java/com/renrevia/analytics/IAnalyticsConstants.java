package com.renrevia.analytics;

/**
 * Shared message ids, status levels, vendor error codes and database type names.
 */
public interface IAnalyticsConstants {
  static final String PRODUCT_DIMENSION = "Products";  

  /**
   * Message ids passed to configuration exceptions and log events.
   */
  static final String SQL_ERROR = "ANALYTICS_SQL_ERROR"; //$NON-NLS-1$
  static final String ANALYTICS_DEBUG = "DEBUG_MESSAGE"; //$NON-NLS-1$
  static final String MISSING_CONFIGURATION = "ANALYTICS_MISSING_CONFIGURATION"; //$NON-NLS-1$
  static final String INVALID_CONFIGURATION = "ANALYTICS_INVALID_CONFIGURATION"; //$NON-NLS-1$
  static final String MESSAGEID_NOT_CONFIGURED = "ANALYTICS_MESSAGE_NOT_CONFIGURED"; //$NON-NLS-1$
  static final String DUPLICATE_DATA = "ANALYTICS_DUPLICATE_DATA"; //$NON-NLS-1$
  static final String INVALID_COLUMN = "ANALYTICS_INVALID_COLUMN"; //$NON-NLS-1$
  static final String DATA_INSERTION_ERROR = "ANALYTICS_INSERT_ERROR"; //$NON-NLS-1$
  /**
   * DATA_BIND shares its value with ANALYTICS_DEBUG.
   */
  static final String DATA_BIND = "DEBUG_MESSAGE"; //$NON-NLS-1$
  static final String MISMATCHED_PARENT_COUNT = "ANALYTICS_MISMATCHED_PARENT_COUNT"; //$NON-NLS-1$
  static final String GENERATED_KEY = "ANALYTICS_GENERATED_KEY"; //$NON-NLS-1$
  static final String NORMALIZED_KEY = "ANALYTICS_NORMALIZED_KEY"; //$NON-NLS-1$
  static final String PROPOGATED_KEY = "ANALYTICS_PROPOGATED_KEY"; //$NON-NLS-1$
  static final String LOG_FILE_ALREADY_LOADED = "ANALYTICS_LOG_FILE_ALREADY_LOADED"; //$NON-NLS-1$
  static final String TRUNCATED_VALUE = "ANALYTICS_TRUNCATED_VALUE"; //$NON-NLS-1$
  static final String EXECUTING_STORED_PROCEDURES = "ANALYTICS_EXECUTING_STORED_PROCEDURES";
  
  /**
   * Status levels; WARNING is also used as the log event level.
   */
  public static final int OK = 0;
  public static final int WARNING = 1;
  public static final int ERROR = 2;
 
  /**
   * Oracle error codes for objects that already exist or are missing.
   */
  public static final int ORACLE_DUPLICATE_COL=1430;//ORA-01430: column being added already exists in table
  public static final int ORACLE_DUPLICATE_KEY= 2260;//ORA-02260: table can have only one primary key
  /**
   * ORACLE_DUPLICATE_NAME and ORACLE_NAME_ALLREADY_EXISTS carry the same code, 955.
   */
  public static final int ORACLE_DUPLICATE_NAME=955; //ORA-00955: name is already used by an existing object
  public static final int ORACLE_DUPLICATE_CONSTRAINT =2275;//ORA-02275: such a referential constraint already exists in the table
  public static final int ORACLE_EXISTING_CONSTRAINT=2261;//ORA-02261: such unique or primary key already exists in the table
  public static final int ORACLE_COL_ALLREADY_NULL=1451;//ORA-01451: column to be modified to NULL cannot be modified to NULL
  public static final int ORACLE_NAME_ALLREADY_EXISTS=955;//ORA-00955: name is already used by an existing object
  public static final int ORACLE_COL_ALREADY_EXISTS=957; //ORA-00957: duplicate column name
  public static final int ORACLE_NONEXISTENT_CONSTRAINT=2443;
  public static final int ORACLE_NONEXISTENT_PRIMARY_KEY=2441;
  public static final int ORACLE_COL_AREADY_INDEXED=1408;
  public static final int ORACLE_UNIQUE_CONSTRAINT_VIOL=1;//ORA-00001: unique constraint  violated
  public static final int ORACLE_INDEX_NOT_EXISTS=1418;//ORA-01418: specified index does not exist
  
  /**
   * SQL Server error numbers for the same kinds of conditions.
   */
  public static final int MSSQLSERVER_DUPLICATE_COL=2705;//Column names in each table must be unique.
  
  public static final int MSSQLSERVER_DUPLICATE_KEY=2627;
  public static final int MSSQLSERVER_DUPLICATE_NAME=2714;
  
  public static final int MSSQLSERVER_DUPLICATE_CONSTRAINT=1913;
  public static final int MSSQLSERVER_MISSING_COLUMN=4924;
  public static final int MSSQLSERVER_EXISTINGPRIMARY_KEY=1779;
  public static final int MSSQLSERVER_INDEX_NOT_EXISTS=307;
  public static final int MSSQLSERVER_INDEX_NOT_EXISTS2=308;
  public static final int MSSQLSERVER_INDEX_NOT_EXISTS3=3701;//Cannot drop the index, because it does not exist or you do not have permission.
  
  /**
   * Database type names, in lower case, matching the script folder names used for the update
   * scripts.
   */
  public static final String MSSQL="mssql";
  public static final String DB2="db2";
  public static final String ORACLE="oracle";

}
