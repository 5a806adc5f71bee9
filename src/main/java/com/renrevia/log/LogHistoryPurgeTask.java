package com.renrevia.log;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.log.store.LogStoreIndex;
import com.renrevia.log.store.StoreUtils;
import com.renrevia.log.store.access.CatalogBuildingContext;
import com.renrevia.log.store.access.CatalogDBHelper;
import com.renrevia.scheduler.job.ITaskRunner;
import com.renrevia.scheduler.job.TaskStatus;

import java.io.File;
import java.io.FileFilter;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/** 
 * Purge Log after running for a while. the purge run can either be triggered explicitly, or when 
 * log detects that the file size reaches its limit.
 */

public class LogHistoryPurgeTask implements ITaskRunner {

  /** Revision string */
  private static final String __ident = "$Revision: 1.0 $";

  // default retention period before purge take place -- 14 days
  public static final int DEFAULT_RETENTION_DAYS = 14;
  public static final double DEFAULT_CAPACITY = 0.7;
  public static final int DEFAULT_MAX_DIR_SIZE_IN_MB = 200;

  public static Object purgeInProgressLocker = new Object();
  public static boolean purgeInProgress = false;

  public static boolean debugMode = false; 
  private long maxDirSize = (long)DEFAULT_MAX_DIR_SIZE_IN_MB * 1024 * 1024;
  
  /**
   * The command line entry.
   * 
   * @param args Commmand line arguments to logPurge
   */
  public static void main(final String args[]) {
    final LogHistoryPurgeTask purgeTask = new LogHistoryPurgeTask();
    
    try {
      final LogHistoryPurgeStatistics statistics = purgeTask.runLogPurge(args);
      System.out.println(statistics.getPurgeDetailInfo());
      
    } catch (final ParseException exp) {
      purgeTask.printUsage();
    }
  }
  
  /** 
   * an interface for over LogDir dir precedure to call
   */
  public static void overLogDirPurge(LogStoreIndex storeIndex, boolean fromCmdLine)
  {
    final LogHistoryPurgeTask purgeTask = new LogHistoryPurgeTask();
    // Called from the over-size path, this purges files only; catalog tables are left as they are.
    purgeTask.logHistoryPurge(storeIndex, false, fromCmdLine);
  }
  
  /**
   * Method implemented to run the Log Purge logic(to purge logs on disk (and in DB if DB has been built).
   * 
   * Used to run the Log Purge task via the Scheduler (when Log Purge job is running as a Scheduler Job).
   * 
   * @param status The task status reference.
   * @param args The array of arguments for logPurge. Ex:
   * 
   * { "-r", "15", "-c", "2", "-m", "false"}
   * are the 3 args accepted by Log Purge. retention days = 15, capacity factor = 2 and fromCmdLine = false  
   */
  public void run(final TaskStatus status, final String[] args) 
    throws Exception 
  {
    final LogHistoryPurgeStatistics result = runLogPurge(args);

    if (result != null) {
      if (result.isPurgeSuccess()) status.setSuccess();
      else status.setFailed();
    }
    
    return;
  }
  
  /**
   * Run command line operations for log purging
   * 
   * @param args The arguments for logPurge.
   * 
   * @return The LogHistoryPurgeStatistics object.
   */
  public LogHistoryPurgeStatistics runLogPurge(final String args[]) 
    throws ParseException
  {
    int retentionDays = -1;
    double capacity = -1.0d;
    boolean fromCommandLine = true;

    if (args != null) {
      final CommandLineParser parser = new BasicParser();
      final Options optionDefinitions = getTaskOptions();      
  
      final CommandLine commandLine = parser.parse(optionDefinitions, args);
      final Option[] options = commandLine.getOptions();
      for (int i = 0; i < options.length; i++) {
        final String mode= options[i].getOpt();
        
        if (mode.equals("r") || mode.equals("retention")) {
          final String retentiondaysInStr = options[i].getValue();
          // Unparseable values are ignored and keep the -1 default, which later selects the
          // configured value.
          try { retentionDays = Integer.parseInt(retentiondaysInStr);} catch (Exception ex){} 
          continue;
        }
        if (mode.equals("c") || mode.equals("capacity")) {
          final String capStr = options[i].getValue();
          try { capacity = Double.parseDouble(capStr);} catch (Exception ex) {}
        } else if (mode.equals("m") || mode.equals("fromCmdLine")) {
          final String fromCmdLine = options[i].getValue();
          try { fromCommandLine = Boolean.valueOf(fromCmdLine).booleanValue();} catch (Exception ex){}
          continue;
        } else if (mode.equals("h") || mode.equals("help")) {
          printUsage();
          // Returning null here means run() leaves the task status untouched and main would throw
          // on the null result.
          return null;
        }
      }
    }
    
    final LogHistoryPurgeStatistics statistics = logHistoryPurge(retentionDays, capacity, true, fromCommandLine);
    
    statistics.logPurgeEvent();
    
    return statistics;
  }
  
  /** 
   * Get commons command cli for logPurge
   */
  public Options getTaskOptions()
  {
    final Option retention =
      new Option("r", "retention", true, "The retention days for logs");
    retention.setArgName("retention");
    retention.setRequired(false);
    
    final Option capacity =
      new Option("c", "capacity", true, "The capacity factor when logs reaches full");
    capacity.setArgName("capacity");
    capacity.setRequired(false);

    final Option cmd =
      new Option("m", "fromCmdLine", true, "run from command line");
    cmd.setArgName("fromCmdLine");
    cmd.setRequired(false);
    
    // Help is declared as taking a value, so "-h" alone fails to parse and main prints usage from
    // the ParseException instead.
    final Option help =
      new Option("h", "help", true, "help for log purge");
    help.setArgName("logPurge-help");
    help.setRequired(false);

    final Options options = new Options();
    options.addOption(retention);
    options.addOption(capacity);
    options.addOption(cmd);
    options.addOption(help);
    
    return options;
  }
  
  public void printUsage() {
    System.err.println("usage: logPurge [-r retention-days] [-c capacity-factor-when-reaches-max] [-h|-help] ");
  }
   
  /**
   * Explititly called to request purging of the log dirs on disk and database
   */
  public LogHistoryPurgeStatistics logHistoryPurge()
  {
    return _logHistoryPurgeStatistics(-1, -1.0d, true, /* logStoreIndex */null, false);
  }

  /** 
   * Log Purging under the condition that the total size of all log files in the LogDir reached the upper boundary. 
   * it will purge log files as well as database information.
   * 
   * This is invoked when the space occupied by binary log files reaches the maximum allocated space for logging. 
   * Only files older than the purge start limit date are purged. The purge start limit date is determined by 
   * the capacity factor configuration property. 
   * 
   * @param storeIndex Current instance's LogStoreIndex cache. This may be null. 
   * 
   * @return the purge statistics
   */
  public LogHistoryPurgeStatistics logHistoryPurge(final LogStoreIndex storeIndex, final boolean fromCmdLine)
  {
	return logHistoryPurge(storeIndex, true, fromCmdLine);
  }
  
  public LogHistoryPurgeStatistics logHistoryPurge(final LogStoreIndex storeIndex
		  										 , final boolean purgeDB
                                                   , final boolean fromCmdLine)
  {
    return _logHistoryPurgeStatistics(-1, -1.0d, purgeDB, storeIndex, fromCmdLine);
  }
  /** 
   * The interface for any external callers to specify the retention days to purge
   */
  public LogHistoryPurgeStatistics logHistoryPurge(final int retentionDays
                                                 , final double capacity
                                                 , final boolean purgeDB
                                                 , final boolean fromCmdLine)
  {
    return _logHistoryPurgeStatistics(retentionDays, capacity, purgeDB, /* logstoreIndex */null, fromCmdLine);
  }

  protected void debugMsg(final String pMsg)
  {
    if (debugMode)
      System.err.println("LogHistoryPurgeTask." + pMsg);
  }

  /**
   * the main logic to purge logs
   * 
   * @param retentionDays the number of days is allowed to log within
   * @param capacity the size limit (capacity factor * max dir size (usually this is set by a configuration) can be used by log
   * @param purgeDB indicates if the purging of logs is also translated to purging from catalog database
   * 
   * @return LogHistoryPurgeStatistics
   */
  protected LogHistoryPurgeStatistics _logHistoryPurgeStatistics(final int retentionDays
                                                               , final double capacity
                                                               , final boolean purgeDB
                                                               , final LogStoreIndex logStoreIndex
                                                               , final boolean fromCmdLine)
  {
	// The presence of data/log/debugMode switches on debugMsg output for this and every later
	// purge, since debugMode is static.
	debugMode = ArchExecution.context().getInstance().getDataFile("data/log/debugMode").exists();
	
    final LogHistoryPurgeStatistics statistics = new LogHistoryPurgeStatistics();
     
    // One purge runs at a time per JVM; purgeInProgress is set only while holding this lock, but
    // it is not reset if an exception escapes the block.
    synchronized(purgeInProgressLocker) {
      purgeInProgress = true;
      final StoreUtils storeUtils = ArchExecution.context().log().getLogStore().getStoreUtils();
      int acceptableRetentionDays = retentionDays;
      // Zero or negative retention days, including the -1 used when no argument is given, fall
      // back to the configured value or 14.
      if (acceptableRetentionDays < 1) acceptableRetentionDays = storeUtils.getRetentionDaysFromConfig(DEFAULT_RETENTION_DAYS);
  
      double yesCapacity = capacity;
      // Likewise a non-positive capacity falls back to configuration or 0.7.
      if (yesCapacity <= 0)
        yesCapacity = storeUtils.getCapacityFromConfig(DEFAULT_CAPACITY);
  
      // maxDirSize is configured in MB; the long cast before multiplying keeps large values such
      // as 4096 MB from overflowing int.
      maxDirSize = (long) storeUtils.getIntFromConfig("maxDirSize", DEFAULT_MAX_DIR_SIZE_IN_MB) * 1024 * 1024;
      
      statistics.setRetentionDays(acceptableRetentionDays);
      statistics.setCapacity(yesCapacity);
      statistics.setLogStoreIndex(logStoreIndex);
      statistics.setRunFromCmdLine(fromCmdLine);
      statistics.setPurgeDB(purgeDB);
      statistics.setPurgeStartedTime(System.currentTimeMillis());
      
      final long capacityLimitPurgeTime = _getCapacityLimitPurgeTime(statistics);
      // A capacity limit later than the retention limit replaces it, so whichever cutoff purges
      // more files wins; -1 from the capacity check never replaces it.
      if (capacityLimitPurgeTime > statistics.getPurgeLimitTime()) {
    	statistics.setSizeOverRetentionDaysPurge(true);
    	statistics.setMaxDirSize(maxDirSize);
        statistics.setPurgeLimitTime(capacityLimitPurgeTime);
      }
      
      // Catalog rows are purged before files because the catalog pass records which files the
      // LOG_EVENT rows refer to, and the file pass deletes those files by that list.
      if (purgeDB) {
        _purgeLogCatalogs(statistics);
        _purgeMappingFiles(statistics);
      }
      
      _purgeLogFiles(statistics);
      statistics.setPurgeEndedTime(System.currentTimeMillis());
      // Dropping the index reference keeps the returned statistics from holding on to the live
      // store index.
      statistics.setLogStoreIndex(null);
    
      purgeInProgress = false;
    }
    return statistics;
  }

  // if size of all log files reaches max dir size, determine the time that will make it reaches the capacity factor limit
  private long _getCapacityLimitPurgeTime(final LogHistoryPurgeStatistics statistics)
  {
    long capacityLimitTime = -1; 
    
    long totalLogFileSize = 0;
    
    final LogStoreIndex logStoreIndex = statistics.getLogStoreIndex();
    
    if (logStoreIndex != null) {
      totalLogFileSize = logStoreIndex.getTotalLogFileSize();
      // With an index, its cached total lets the method skip the directory scan when under the
      // limit; the total is then recomputed from disk.
      if (totalLogFileSize < maxDirSize) return -1;
    }
    
    final File logBaseDir = ArchExecution.context().getInstance().getDataFile("data/log");
   
    if (!logBaseDir.exists() || !logBaseDir.isDirectory()) return -1;
    
    final File binaryDir = new File(logBaseDir, "binary");
    if (!binaryDir.exists() || !binaryDir.isDirectory()) return -1;
    
    final String instanceName = ArchExecution.context().getInstance().getRawName();
    
    final File instanceDir = new File(binaryDir, instanceName);
    
    if (!instanceDir.exists() || !instanceDir.isDirectory()) return -1;

    final File[] binLogFiles  = instanceDir.listFiles(new FileFilter(){
      public boolean accept(File logFile) {
        if (logFile.isDirectory()) return false;
         
        final String fileName = logFile.getName();
        
        if (fileName.endsWith(".bin")) return true;
        
        return false;
      }} );
    
    totalLogFileSize = 0;
    final List logFileList = new ArrayList();
    
    if (binLogFiles  != null) {
      final StoreUtils storeUtils = ArchExecution.context().log().getLogStore().getStoreUtils();
      for(int i = 0;i < binLogFiles.length;i++) {
        final String fileName = binLogFiles[i].getName();
        try {
          final String jvm = storeUtils.getJVMIDFromFile(fileName);
          final int seq = storeUtils.getFileSeqFromFileName(fileName);
          final long modified = binLogFiles[i].lastModified();
          final long fileSize = binLogFiles[i].length();
          
          logFileList.add(new FileItem(jvm,seq,modified,fileSize));
          
          totalLogFileSize += fileSize;
        } catch (RenreviaRuntimeException ex) {
          debugMsg("_getCapacityLimitPurgeTime() invalid file = " + fileName + ", ex = " + ex.getMessage());
        }
       }
       
       if (logFileList.size() > 0) Collections.sort(logFileList);
     }
    
    // Files whose names StoreUtils cannot parse are left out of this total, so the limit is
    // checked only against recognised .bin files.
    if (totalLogFileSize < maxDirSize) 
       return -1;
    
    final long capacitySize = (long) (maxDirSize * statistics.getCapacityFactor());
    
    // Files are walked oldest first (FileItem sorts by lastModified ascending), subtracting sizes
    // until the total drops below capacitySize; the last file's timestamp becomes the cutoff.
    // Example: maxDirSize 200 MB, factor 0.7 gives capacitySize 140 MB, so with 210 MB on disk
    // files are dropped until under 140 MB remain.
    for(int i = 0;i < logFileList.size();i++) {
      final FileItem file = (FileItem)logFileList.get(i);
      
      totalLogFileSize -= file.fileSize;
      
      // Index entries are removed here while only scanning, before any file is deleted, so the
      // index is updated even for files the later purge does not remove.
      if (logStoreIndex != null) logStoreIndex.removeEntry(file.jvm, file.seq);
      
      if (totalLogFileSize < capacitySize) {
        capacityLimitTime = file.lastModified;
        break;
      } 
    }
    
    return capacityLimitTime;
  }

  // purge the catalog tables for the application log set (0) and the external log set (1)
  private void _purgeLogCatalogs(final LogHistoryPurgeStatistics statistics)
  {
    _purgeLogCatalogByLogSet(0, statistics);
    _purgeLogCatalogByLogSet(1, statistics);
  }

  private void _purgeLogCatalogByLogSet(final int logSetId, final LogHistoryPurgeStatistics statistics) 
  {
    final long purgeLimitTime = statistics.getPurgeLimitTime();
    final Timestamp purgeLimitTimestamp = new Timestamp(purgeLimitTime);
    
    final CatalogDBHelper dbHelper = new CatalogDBHelper(logSetId);
    
    try {
      dbHelper.getStatement(44,
                            "DELETE from LOG_FILES where set_id = ? AND jvm_id = ? AND file_seq = ?");
        
    } catch (final Exception ex) {
      ex.printStackTrace();
      debugMsg("_purgeLogCatalogByLogSet() exception = " + ex.getMessage());
      statistics.setPurgeCatalogSuccess(false);
      return;
    }
    
    try {
    //purge LOG_FILES first while gather list of files to purge at the same time in statistics
      _dbPurgeLogFilesByDate(purgeLimitTimestamp, dbHelper, statistics, logSetId);
      
      //then purge LOG_EVENT
      _dbPurgeByDate(40, "DELETE from LOG_EVENT where date_started < ?", purgeLimitTimestamp, dbHelper);
      
      _dbPurgeByDate(41, "DELETE from LOG_EVENT_KEY where date_started < ?", purgeLimitTimestamp, dbHelper);
      
      _dbPurgeByDate(42, "DELETE from LOG_ALL_PARENTS where date_started < ?", purgeLimitTimestamp, dbHelper);

      _dbPurgeByDate(43, "DELETE from LOG_PROPAGATE_KEYS where to_date_started < ?", purgeLimitTimestamp, dbHelper);
  
      // The deletes are committed before compression so the freed space is reclaimable; catalog
      // success is set before compression, so a compression failure does not count as a purge
      // failure.
      dbHelper.commit();
      dbHelper.close();
      
      statistics.setPurgeCatalogSuccess(true);
     
    //reclaim free spaces
      _dbReclaimUnusedSpace(dbHelper);
      dbHelper.commit();
      dbHelper.close();
      
    } catch (final Exception ex) {
      ex.printStackTrace();
      statistics.setPurgeCatalogSuccess(false);
    }
    
    return;
  }

  private void _dbReclaimUnusedSpace(final CatalogDBHelper dbHelper)
  {
    // compress each catalog table through SYSCS_UTIL.SYSCS_COMPRESS_TABLE(schema, table, sequential)
    final CallableStatement proc = dbHelper.getCallableStatement(46, "call SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?,?,?)");
    _callStoreProcedureToReclaimTableSpace("LOG_EVENT", proc, dbHelper);
    _callStoreProcedureToReclaimTableSpace("LOG_EVENT_KEY", proc, dbHelper);
    _callStoreProcedureToReclaimTableSpace("LOG_ALL_PARENTS", proc, dbHelper);
    _callStoreProcedureToReclaimTableSpace("LOG_PROPAGATE_KEYS", proc, dbHelper);
    
    return;
  }
  
  private void _callStoreProcedureToReclaimTableSpace(final String tableName, final CallableStatement proc, final CatalogDBHelper dbHelper)
  {
    try {
      final String schemaName = "APP";
      proc.setString(1, schemaName);
      proc.setString(2, tableName);
      // A non-zero third argument asks for sequential compression, which uses less memory than the
      // parallel mode.
      proc.setShort(3, (short)1);
      dbHelper.exceuteCallProcedure(proc, 46);
      
    } catch(final SQLException ex) {
      ex.printStackTrace();
    } 
    return;
  }
  
  private boolean _dbPurgeByDate(final int code, final String sql, final Timestamp purgeStartTime, final CatalogDBHelper dbHelper)
  {
    final PreparedStatement stmt = dbHelper.getStatement(code, sql);
    try {
      stmt.setTimestamp(1, purgeStartTime);
      dbHelper.exceuteDelete(stmt, code);
      return true;
      
    } catch (final SQLException ex) {
      debugMsg("_dbPurgeByDate() failed: exception = " + ex.getMessage());
      return false;
    }     
  } 
  
  // load the purge list to statistics for information later
  private boolean _dbPurgeLogFilesByDate(final Timestamp purgeStartTime, final CatalogDBHelper dbHelper, final LogHistoryPurgeStatistics statistics, final int logSetid)
  {
    ResultSet rs = null;
    
    //get list of file that are created by log statments older than purgeStartTime
    try {
      final PreparedStatement stmt = dbHelper.getStatement(45, 
                                                           "select DISTINCT set_id, jvm_id,file_seq from LOG_EVENT where date_started < ?");
      
      stmt.setTimestamp(1, purgeStartTime);
      rs = dbHelper.exceuteQuery(stmt, 45);
      
    } catch (final SQLException ex) {
      debugMsg("_dbPurgeLogFilesByDate() failed: exception = " + ex.getMessage());
      return false;
    }
    
    if (rs != null) {
  //purge LOG_FILES table and meanwhile add the fileinfo into to a list for later physical deletion
      try {
        int setid = -1;
        int jvmid = -1;
        int fileseq = -1;
        
        // A failure on one row is logged and skipped so the remaining files are still recorded and
        // deleted.
        while(rs.next()) {
          try {
            setid = rs.getInt(1);
            jvmid = rs.getInt(2);
            fileseq = rs.getInt(3);
            
            // The list is keyed by the log set passed in, not the set_id read from the row.
            statistics.addLogFileToPurge(logSetid, new DBLoadedFileInfo(setid, jvmid, fileseq));
            _dbPurgeLogFilesByDate(setid, jvmid, fileseq, dbHelper);
            
          } catch (final SQLException ex) {
            debugMsg("_dbPurgeLogFilesByDate() exception = " + ex.getMessage());
//          do not stop
          }
        }
      } catch (final Exception ex) {
        debugMsg("_dbPurgeLogFilesByDate() exception = " + ex.getMessage());
        return false;
      }
    }
    
    return true;
  }
  
  
  private boolean _dbPurgeLogFilesByDate(final int setId, final int jvm_id, final int file_seq, final CatalogDBHelper dbHelper)
  {
    try {
      final PreparedStatement stmt = dbHelper.getStatement(44,
                                                           "DELETE from LOG_FILES where set_id = ? AND jvm_id = ? AND file_seq = ?");
      stmt.setInt(1, setId);
      stmt.setInt(2, jvm_id);
      stmt.setInt(3, file_seq);
      dbHelper.exceuteDelete(stmt, 44);
      return true;
      
    } catch (final SQLException ex) {
       debugMsg("_dbPurgeLogFilesByDate() exception = " + ex.getMessage());
       return false;
    }
  }
  
  private void _purgeMappingFiles(final LogHistoryPurgeStatistics statistics)
  {
    final File logBaseDir = ArchExecution.context().getInstance().getDataFile("data/log");
    
    if (!logBaseDir.exists() || !logBaseDir.isDirectory()) return;
    
    _purgeLogFiles(statistics, logBaseDir, "catalog", ".binmap");
    statistics.setPurgeFileSuccess(true);
  }
  
  private void _purgeLogFiles(final LogHistoryPurgeStatistics statistics)
  {
    final File logBaseDir = ArchExecution.context().getInstance().getDataFile("data/log");
    
    if (!logBaseDir.exists() || !logBaseDir.isDirectory()) return;
    
    _purgeLogFiles(statistics, logBaseDir, "binary", ".bin");
    _purgeLogFiles(statistics, logBaseDir, "text", ".log");
    
    statistics.setPurgeFileSuccess(true);
  }
  
  // odd level subdir under log base dir
  private void _purgeLogFiles(final LogHistoryPurgeStatistics statistics, final File logBaseDir, final String logType, final String logFileExt)
  {
    final File logTypeDir = new File(logBaseDir, logType);
    
    if (!logTypeDir.exists() || !logTypeDir.isDirectory()) return;
    
  //search all subdir under log based directory (binary or text)
    final File[] logTypeSubDir = logTypeDir.listFiles(new FileFilter() {
      public boolean accept(final File logTypeDirFile) {
        if (!logTypeDirFile.isDirectory()) return false;
        
        final String dirName = logTypeDirFile.getName();
        if (dirName.equals("def")) return false;
        
        return true;
      }
    });
    
    // listFiles returns null if the directory cannot be read, which would throw here.
    final int subDirSize = logTypeSubDir.length;
    if (subDirSize == 0) return;
    
  //two-level depth to purge log files
    for(int i = subDirSize - 1;i >= 0;i--) {
      final File thisLogDir = logTypeSubDir[i];
      _purgeLogFiles(statistics, thisLogDir, logFileExt);
    }
    
    return;
  }

  // odd level subdir under the instance/projectid/=_external
  private void _purgeLogFiles(final LogHistoryPurgeStatistics statistics, final File logDir, final String logFileExt)
  {
    // Binary and mapping files named by the catalog are deleted first, regardless of their
    // modification time; the date-based pass below then removes anything older than the limit.
    if (statistics.isSetPurgeDB() 
    	&&
	   (logFileExt.equals(".bin") || logFileExt.equals(".binmap")) ) {
       _purgeLogFilesByDateFromDBLogEventTable(statistics, logDir, logFileExt);
    }
    
    File dirToSearch = logDir;
    // Mapping files sit in a "mapping" subdirectory and are named after the binary file plus
    // "map", e.g. x.bin becomes mapping/x.binmap.
    if (logFileExt.equals(".binmap"))
      dirToSearch = new File(logDir,"mapping");
    
    final File[] logFiles = dirToSearch.listFiles(
      new FileFilter() {
        public boolean accept(final File logFile) {
          boolean isLogFileToDel = false;

          if (!logFile.isDirectory())
             if (logFile.getName().endsWith(logFileExt))
                isLogFileToDel = statistics.shouldFileBePurged(logFile.lastModified());
          
          return isLogFileToDel;
        }
    });
    
    // the directory to search may not exist
    if (logFiles == null)
      return;

    final int fileCount = logFiles.length;
    if (fileCount == 0)
      return;

    statistics.getLogStoreIndex();
    
    final StoreUtils utils = ArchExecution.context().log().getLogStore().getStoreUtils();
 
    for(int i = 0;i < fileCount;i++) {
      final File purgeFile = logFiles[i];
      
      final String fileName = purgeFile.getName();
      final long fileSize = purgeFile.length();

      if (_deleteFile(purgeFile)) {
        reduceTotalSizeInStoreIndex(fileName, fileSize, statistics.getLogStoreIndex(), utils);
        statistics.addPurgedFile(fileName);
      } else {
        statistics.addPurgeFailedFile(fileName);
      }
    }
    
      System.out.println("LOG_PURGE_MSG Log Purging occurred since maxDirSize was reached. Purge Statistics : " + statistics.getPurgeDetailInfo());	  
    return;
  }
  
  private void _purgeLogFilesByDateFromDBLogEventTable(final LogHistoryPurgeStatistics statistics, final File logDir, final String logFileExtension)
  {
    final String logFileDirName = logDir.getName();
    
    int logSetId;
    
    final String instanceName = ArchExecution.context().getInstance().getRawName();
    // Only the instance directory (set 0) and "_external" (set 1) have catalog entries; any other
    // directory is skipped.
    if (logFileDirName.equals(instanceName))
       logSetId = 0;
    else
    if (logFileDirName.equals("_external"))
      logSetId = 1;
    else
      return;
    
    final List logFileInfoList = statistics.getLogFileInfoList(logSetId);
    final int size = logFileInfoList.size();
    
    final StoreUtils utils = ArchExecution.context().log().getLogStore().getStoreUtils();
    CatalogBuildingContext cxt = null;
    try {
      cxt = new CatalogBuildingContext(utils, logDir, logFileDirName, logSetId);
    } catch(final RenreviaRuntimeException ex) {
      statistics.setPurgeCatalogSuccess(false);
      return;
    }
    
    for(int i = 0;i < size;i++) {
      final DBLoadedFileInfo info = (DBLoadedFileInfo)logFileInfoList.get(i);
      final int jvmId = info.jvmId;
      final int fileSeqId = info.fileSeq;
      
      String logFileName = null;
      final String jvm = cxt.getString(jvmId, "JVM"); 
      // If the JVM id is unknown there is no file name to build, so the entry is skipped.
      if (jvm != null) {
         logFileName = utils.getFileName(jvm, fileSeqId); 
      } else {
        continue;
      }
      if (logFileExtension.equals(".binmap"))
          logFileName = "mapping/" + logFileName + "map";
      
      final File logFile = new File(logDir, logFileName);
      final long fileSize = logFile.length();
      if (_deleteFile(logFile)) {
        reduceTotalSizeInStoreIndex(logFileName, fileSize, statistics.getLogStoreIndex(), utils);
        statistics.addPurgedFile(logFileName);
      } else {
        statistics.addPurgeFailedFile(logFileName);
      }
    }
  
    return;
  }
  
  private void reduceTotalSizeInStoreIndex(final String fileName
                                          ,final long reduceSize
                                          ,final LogStoreIndex storeIndex
                                          ,final StoreUtils utils) 
  {
    if (storeIndex != null) {
      try {
        storeIndex.removeALogFileSize(reduceSize);
        if (fileName != null) {
          final String jvmId = utils.getJVMIDFromFile(fileName);
          final int seqId = utils.getFileSeqFromFileName(fileName);
          storeIndex.removeEntry(jvmId, seqId);
        }
                
      } catch(final RenreviaRuntimeException ex) {
        debugMsg("reduceTotalSizeInStoreIndex() exception = " + ex.getMessage());
      }
    }
  }

  private boolean _deleteFile(final File fileName)
  {
    try {
        // File.delete reports failure by returning false rather than throwing, and that result is
        // ignored here, so a file that was not removed is still counted as purged.
        fileName.delete();
        return true;
    
    } catch (final Exception ex) {
      // ignore failure
        debugMsg("_deleteFile() exception = " + ex.getMessage());
        return false;
      }
  }

  class FileItem implements Comparable
  {
    String jvm;
    long lastModified = 1L;
    long fileSize = 0L;
    int seq;
    
    public FileItem(final String jvm, final int seq, final long lastModified, final long fileSize)
    {
      this.jvm = jvm;
      this.lastModified = lastModified;
      this.seq = seq;
      this.fileSize = fileSize;
    }
    
    /**
     * Orders by lastModified ascending so the oldest files come first in the capacity scan.
     */
    public int compareTo(final Object o)
    {
      final FileItem other = (FileItem)o;
      
      if (other.lastModified > this.lastModified) return -1;
      if (other.lastModified < this.lastModified) return 1;
      
      return 0;
    }
  }
}
