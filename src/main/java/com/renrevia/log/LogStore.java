/*
 * Declares the log store contract. Event writing, flushing and extraction come from the three
 * parent interfaces; this interface adds catalog building, message readers and event cursors, text
 * logging, file listing and packaging, and catalog database access. Most methods take an int log
 * set type chosen from the constants below. Readers and cursors are created per log set and are
 * later looked up or closed by an int id together with the same log set type.
 */
package com.renrevia.log;

import com.renrevia.log.store.StoreUtils;
import com.renrevia.log.store.access.EventCursor;
import com.renrevia.log.store.access.MessageReader;
import com.renrevia.log.store.access.StoreEventInfo;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.io.FileTransferWrapper;
import com.renrevia.util.sql.Datasource;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface LogStore
  extends LogExtractionService, QueueingLogStore, FlushingLogStore
{
  /**
   * Log set selectors passed as logSetType. Most of LogStoreImpl's switches accept only
   * CURRENT_LOG_SET and EXTERNAL_LOG_SET, and they throw LogStoreException for the other two.
   */
  public final static int CURRENT_LOG_SET = 0;
  public final static int EXTERNAL_LOG_SET = 1;
  public final static int ETL_LOG_SET = 2;
  public final static int ANOTHER_INSTANCE_LOG_SET = 3;
  
  /**
   * Retention in days that LogStoreImpl.extractEntries sets on each entry before requesting its
   * download.
   */
  public final static int KEEP_EXTRACTED_FILES_DAYS = 14;
  
  public static final String DEFAULT_TAIL_DIR = "tail";
  
  /**
   * System property names read by LogStoreImpl's constructor. tailLog=true replaces the current
   * log set's instance name with tailDir, or with DEFAULT_TAIL_DIR when tailDir is unset or empty.
   */
  public static final String TAIL_LOG_PROP = "tailLog";  
  public static final String TAIL_DIR_PROP = "tailDir";
  public static final String TAIL_BOOT_PROP = "tailBoot";
   
  public abstract void convertToText(File outDir, boolean isDebug);
  
  public abstract StoreUtils getStoreUtils();
  
  public abstract void buildCatalog(int logSetType);
  /**
   * In LogStoreImpl, rotateFirst affects only the current log set, and the one-argument form
   * passes true.
   */
  public abstract void buildCatalog(int logSetType, boolean rotateFirst);
  public abstract void deleteCatalog(int logSetType);
  
  public abstract MessageReader getNewMessageReader(int logSetType, String externalId);
  public abstract MessageReader getNewMessageReader(int logSetType, StoreEventInfo eventInfo);
  public abstract MessageReader getMessageReader(int logSetType, int messageReaderId);
  public abstract void closeMessageReader(int logSetType, int messageReaderId);
  public abstract void closeMessageReaderMgr(int logSetType);

  public abstract EventCursor getNewEventCursor(int logSetType);
  public abstract EventCursor getEventCursor(int logSetType, int id);
  public abstract void closeCursor(int logSetType, int id);

  public void enableTextLoging(boolean fromCommandLine);
  public void enableTextLoging();
  public void disableTextLogingIfConfigured();
  public File getLogFileDirectory(int logSetType);
  public void validateETL(TaskStatus task);
  public void addRemote(FileTransferWrapper ftw) throws IOException;
  public List listFiles(boolean returnActiveIndices);
  public List listFiles(int logSetType);
  public void resetExternalLogSet() throws LogException;
  public int getNumberOfNewFiles(int logSetType);
  public long getLastBuildCatalogTime(int logSetType);
  public java.io.File packageFiles(int logSetType); 
  public void addErrorListener(File resourcesDir, File[] logStoreFiles);
  public void extractionTaskStarted(TaskStatus status, int allExtractableEntriesSize);
  // methods relating to obtaining the log catalog db connection
  public Datasource getDatasource();
  /**
   * In LogStoreImpl the no-argument form above returns this method's result for CURRENT_LOG_SET,
   * and every type except EXTERNAL_LOG_SET shares that datasource.
   */
  public Datasource getDatasource(int logSetType);
}
