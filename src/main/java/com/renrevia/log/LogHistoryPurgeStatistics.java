/*
 * Holds the settings and results of one log history purge run (retention window, capacity, timing,
 * per-file outcomes and per-log-set-type file lists) and reports them as log events.
 * setRetentionDays derives the cutoff time that shouldFileBePurged compares file modification
 * times against. Until it or setPurgeLimitTime is called, the cutoff stays 0, so only files with
 * negative timestamps test as purgeable. As files are handled, addPurgedFile and
 * addPurgeFailedFile build up counts and name lists. getPurgeSummaryInfo and getPurgeDetailInfo
 * turn these into the text that logPurgeEvent attaches to its events.
 */
package com.renrevia.log;

import com.renrevia.event.EventInstance;
import com.renrevia.infra.Execution;
import com.renrevia.log.store.LogStoreIndex;

import gnu.trove.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Data structure class to hold the info about the Log History Purge.
 * 
 */
public class LogHistoryPurgeStatistics {

   static {
      String id = "$Id: LogHistoryPurgeStatistics.java 2989 2007-07-17 21:53:46Z devtwo $";
   }

   private boolean _purgeFileSuccess = false;
   private boolean _purgeCatalogSuccess = false;
   /**
    * Defaults to true, so logPurgeEvent reports the database as not accessible whenever the
    * catalog purge did not succeed, unless this flag is cleared.
    */
   private boolean _purgeDB = true;
   private int _retentionDays;
   private double _capacityFactor;
   private long _purgeLimitTime = 0;   
   private long _purgeStartedTime = 0;
   private long _purgeEndedTime = 0;
   private StringBuffer _purgedFileNames = new StringBuffer();
   private StringBuffer _purgeFailedFileNames = new StringBuffer();
   private int _numFilesDeleted = 0;
   private int _numFilesDeleteFailed = 0;
   // lists of file infos, indexed by log set type
   private TIntObjectHashMap _loadFileInfoMap = new TIntObjectHashMap();
   private LogStoreIndex _storeIndex = null;
   private boolean _runFromCmdLine = false;
   private boolean _sizeOverRetentionDaysPurge = false;
   /**
    * logPurgeEvent reports this value in megabytes by dividing by 1024 twice, e.g. 2147483648
    * bytes becomes 2048.
    */
   private long _maxDirSize = 0;  //in bytes
   /**
    * Defaults to true; when cleared, logPurgeEvent records only the not-allowed event and the
    * summary text says the instance may not purge.
    */
   private boolean _opAllowedByInstance = true;
   	
   /**
    * Constructor for this class
    */
   public LogHistoryPurgeStatistics(){
   }

   public boolean isPurgeFileSuccess() {
      return _purgeFileSuccess;
   }

   public boolean isPurgeCatalogSuccess() {
      return _purgeCatalogSuccess;
   }
   
   public boolean isSetPurgeDB() {
      return _purgeDB;
   }

   public boolean isOpAllowed() {
      return _opAllowedByInstance;
   }

   public boolean isRunFromCmdLine() {
      return _runFromCmdLine;
   }
   
   public boolean isSizeOverRetentionDaysPurge() {
      return _sizeOverRetentionDaysPurge;
   }

   public boolean isPurgeSuccess() {
      // Both flags start false, so a run that sets neither of them is reported as incomplete.
      return (_purgeFileSuccess && _purgeCatalogSuccess); 
   }

   public long getMaxDirSize() {
      return _maxDirSize;
   }

   public long getPurgeStartedTime() {
      return _purgeStartedTime;
   }

   public long getPurgeEndedTime() {
      return _purgeEndedTime;
   } 

   public long getPurgeLimitTime(){
      return _purgeLimitTime;
   }

   public long getPurgedDurationInSeconds(){
      // Integer division truncates to whole seconds, e.g. a 2999 ms run gives 2.
      return (getPurgeEndedTime() - getPurgeStartedTime()) / 1000;
   }

   public double getCapacityFactor() {
      return _capacityFactor;
   }

   public int getNumberFilesDeleted(){
      return _numFilesDeleted;
   } 
   
   public int getNumberFilesDeleteFailed(){
      return _numFilesDeleteFailed;
   } 

   public int getRetentionDays() {
      return _retentionDays;
   }
   
   protected LogStoreIndex getLogStoreIndex(){
      return _storeIndex;
   }

   public void setPurgeFileSuccess(boolean suc){
      _purgeFileSuccess = suc;
   } 

   public void setPurgeCatalogSuccess(boolean suc){
      _purgeCatalogSuccess = suc;
   } 

   public void setPurgeDB(boolean suc){
      _purgeDB = suc;
   } 

   public void setOpAllowed(boolean suc){
      _opAllowedByInstance = suc;
   } 

   public void setRunFromCmdLine(boolean cmd){
      _runFromCmdLine = cmd;
   } 

   public void setSizeOverRetentionDaysPurge(boolean sizeLimit){
      _sizeOverRetentionDaysPurge = sizeLimit;
   } 

   public void setMaxDirSize(long maxSize){
      _maxDirSize = maxSize;
   } 
   
   public void setPurgeStartedTime(long purgeStartedTime){
      _purgeStartedTime = purgeStartedTime;
   }

   public void setPurgeEndedTime(long purgeEndedTime){
      _purgeEndedTime = purgeEndedTime;
   }

   public void setCapacity(double capacityFactor){
      _capacityFactor = capacityFactor;
   }

   protected void setLogStoreIndex(LogStoreIndex storeIndex){
      _storeIndex = storeIndex;
   }
   
   public void setRetentionDays(int retentionDays){
      _retentionDays = retentionDays;
      // The cast to long comes before the multiplications so the product does not overflow int: 30
      // days is 2,592,000,000 ms, which is above Integer.MAX_VALUE.
      long renTime = (long)retentionDays * 24 * 60 * 60 * 1000;
      Calendar today = java.util.Calendar.getInstance();
      // Only hour and minute are reset; seconds and milliseconds keep their current values, so the
      // base is within the first minute of today.
      today.set(java.util.Calendar.HOUR_OF_DAY,0);
      today.set(java.util.Calendar.MINUTE,0);
      long today12amTime = today.getTimeInMillis();
      //purge time limit
      _purgeLimitTime = today12amTime - renTime;
   }

   public boolean shouldFileBePurged(long fileLastModified){
      // Strict comparison, so a file last modified exactly at the limit is kept.
      return (fileLastModified < _purgeLimitTime);
   }

   protected void setPurgeLimitTime(long purgeLimitTime){
      _purgeLimitTime = purgeLimitTime;
      // Works the other way round from setRetentionDays, measured from now rather than from
      // midnight. The long divisions truncate to whole days before rounding, e.g. a limit 36 hours
      // ago gives 1 day.
      _retentionDays = Math.round((System.currentTimeMillis() - purgeLimitTime) / 24 / 60 /60 / 1000 );
   }
      
   public void addPurgedFile(String fileName){
      // Each name is followed by a comma, so the collected list ends with a trailing comma.
      _numFilesDeleted ++;
      _purgedFileNames.append(fileName);
      _purgedFileNames.append(",");
   } 
   
   public void addPurgeFailedFile(String fileName){
      _numFilesDeleteFailed ++;
      _purgeFailedFileNames.append(fileName);
      _purgeFailedFileNames.append(",");
   } 
   
   /**
    * Add this file to the purge list.
    * @param logSetType LogSetTypes
    * @param info DBLoadedFileInfo
    */
   public void addLogFileToPurge(int logSetType, DBLoadedFileInfo info ){  
      // The map returns null for a type with no entry yet. The list for that type is then created
      // and stored on first use, and later calls append to the same list.
      Object listInMap = _loadFileInfoMap.get(logSetType);
      List list = null;
      if( listInMap == null ){
         list = new ArrayList();   
         _loadFileInfoMap.put(logSetType, list);      
      }
      else {
         list = (List)listInMap;      
      }
      list.add(info);
   }   
   
   public List getLogFileInfoList(int logSetType){
      Object listInMap = _loadFileInfoMap.get(logSetType);
      if( listInMap == null ){
         // The empty list here is not stored in the map, so adding to it does not register any
         // files for the type.
         return new ArrayList();         
      }
      else {
         return (List)listInMap;      
      }
   }

   /**
    * Log a completion event in the log for this purge.
    */
   public void logPurgeEvent(){   
      // The purge start event is always opened, but it is ended only if the catalog purge
      // succeeded.
      EventInstance purgeEventInst = LogEvents.startLogHistoryPurge();
      if( isOpAllowed() ){
         if( isSizeOverRetentionDaysPurge() ){
            // The size-over-limit event is opened and ended at once, carrying the limit in
            // megabytes.
            EventInstance startLogSizeOverRetentionDays = LogEvents
                  .startLogSizeOverLimit((getMaxDirSize() / 1024 / 1024));
            LogEvents.endEvent(startLogSizeOverRetentionDays);
         }
         if( isSetPurgeDB() && !isPurgeCatalogSuccess() ){
            LogEvents.recordLogHistoryPurgeDbNotAccessible();
         }
         if( isPurgeSuccess() ){
            EventInstance suc = LogEvents.startLogHistoryPurgeSuccessfully(
               getPurgedDurationInSeconds(), getPurgeSummaryInfo(), getPurgeDetailInfo());
            LogEvents.endEvent(suc);
         }
         else {
            // This incomplete event is ended only when the catalog purge succeeded, which on this
            // branch means the file purge failed.
            EventInstance fail = LogEvents.recordLogHistoryPurgeIncomplete(
               getPurgedDurationInSeconds(), getPurgeSummaryInfo(), getPurgeDetailInfo());
            if( isPurgeCatalogSuccess() ){
               LogEvents.endEvent(fail);
            }
         } 
         
         if( isPurgeCatalogSuccess() ){
            LogEvents.endEvent(purgeEventInst);  
         }
      }   
      else {
         LogEvents.recordLogHistoryPurgeNotAllowedByInstance();
      }
      // flush the log events
      Execution.context().log().flush();      
   } 

   public String getPurgeSummaryInfo(){
      StringBuffer sb = new StringBuffer();
      if( isOpAllowed() ){
         sb.append("Log purge results :");
         sb.append(" purge logs older than ");
         sb.append(_retentionDays);
         sb.append(" days ago.");         
         sb.append(" Purged log files: ");
         sb.append(getNumberFilesDeleted());
         sb.append(". Failed to purge log files : ");
         sb.append(getNumberFilesDeleteFailed());
      }
      else {
         // When the operation is not allowed, the summary is only this sentence and
         // getPurgeDetailInfo adds nothing to it.
         sb.append("This instance is not allowed to run content log files purge.");     
      }      
      return sb.toString();
   }
   
   public String getPurgeDetailInfo(){
      StringBuffer sb = new StringBuffer();
      sb.append(getPurgeSummaryInfo());
      if( isOpAllowed() ){
         // Each name list is appended only if at least one file was recorded in it.
         if( _purgedFileNames.length() > 0 ){
            sb.append(". Purged log files: ");
            sb.append(_purgedFileNames);
            sb.append(". ");
         }
         if( _purgeFailedFileNames.length() > 0 ){ 
            sb.append(" Failed to purge log files: ");
            sb.append(_purgeFailedFileNames);
         }
      }   
      return sb.toString();
   }

   public String toString(){
      return this.getPurgeSummaryInfo();
   }

}
