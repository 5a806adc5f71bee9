/*
 * Disk-backed log store that owns two LogSet objects: one for this instance's own logs and one for
 * logs added from outside. It routes each call to one of them by log set type. Writes, flushing
 * and rotation reach only the current set and are dropped silently once close has run. Most
 * reader, cursor and lookup methods synchronize on this object, while the lazily built catalog
 * datasources use a separate lock. The constructor empties the temp folder that packageFiles later
 * writes archives into, and extractEntries pulls another store's rotated entries into a folder
 * beside the current set's log files.
 */
package com.renrevia.log;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.log.store.LogSet;
import com.renrevia.log.store.LogStoreException;
import com.renrevia.log.store.LogStoreIndexEntry;
import com.renrevia.log.store.StoreUtils;
import com.renrevia.log.store.StoreWriter;
import com.renrevia.log.store.StoreWriterContext;
import com.renrevia.log.store.access.EventCursor;
import com.renrevia.log.store.access.MessageReader;
import com.renrevia.log.store.access.StoreEventInfo;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.Zip;
import com.renrevia.util.io.FileTransferWrapper;
import com.renrevia.util.sql.DBInterface;
import com.renrevia.util.sql.Datasource;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class LogStoreImpl
    implements LogStore
{
    static
    {
        new String("$Id: LogStoreImpl.java 42649 2012-06-18 16:26:55Z dev@company.example $");
    }

    /**
     * Receives every event write, flush and rotation; selected by CURRENT_LOG_SET.
     */
    private LogSet currentLogSet;
    /**
     * Holds logs added from outside under the fixed name _external; resetExternalLogSet replaces
     * this object wholesale.
     */
    private LogSet externalLogSet;
    protected StoreUtils utils;
    private UUID jvmUUID;
    private StoreWriter binaryWriter;
    /**
     * Root data folder given to the constructor; the LogSets, the temp folder and the catalog
     * folders all live under it. getLogFileDirectory declares a local of the same name that holds
     * a log set's own files folder instead.
     */
    private File logDir;
    Map config;
    /**
     * Set by close. Event writes, flushLog and rotate check it and become no-ops afterwards, but
     * the reader, catalog and datasource methods do not check it.
     */
    boolean closed = false;
    /**
     * Becomes true only after the no-argument enableTextLoging has run; from then on it stops
     * disableTextLogingIfConfigured from turning text logging off.
     */
    boolean fromCommandLine = false;

    public StoreUtils getStoreUtils()
    {
        return utils;
    }

    /**
     * Builds both log sets under dataDir. Any Throwable except ThreadDeath is rethrown as
     * LogException, so callers see a single checked type.
     */
    public LogStoreImpl(File dataDir, UUID jvmId, Map config)
        throws LogException
    {
        // clean up old random file based temp directory
        try
        {
            logDir = dataDir;
            jvmUUID = jvmId;
            // Built first because both LogSets below receive this same instance.
            utils = new StoreUtils(Locale.getDefault(), config);

            // Removes the plain files left in dataDir/temp, where packageFiles writes its
            // archives, then removes the folder itself. Delete results are ignored, so a failed
            // delete leaves files in place without stopping start-up.
            File tempDir = new File(dataDir, "temp");
            if (tempDir.exists())
            {
                // delete any files
                File[] oldTempFiles = tempDir.listFiles();
                for (int i = 0; i < oldTempFiles.length; i++)
                {
                    oldTempFiles[i].delete();  // ignore the boolean return
                }
                
                tempDir.delete(); 
            }

            // Creates dataDir and its parents if missing, before the LogSets are built on it.
            dataDir.mkdirs();

            this.config = config;
                        
            String instanceName = ArchExecution.context().getInstance().getRawName();

            // if property tailLog is set, override instance name for current/tail.log output 
            String tailLog = System.getProperty(TAIL_LOG_PROP);
            // With -DtailLog=true and no tailDir, the current set is named tail instead of the
            // instance's raw name; with -DtailDir=x it is named x. Any tailLog value other than
            // the exact string true keeps the raw name.
            if("true".equals(tailLog))
            {
                String tailDir = System.getProperty(TAIL_DIR_PROP);
                if(tailDir == null || tailDir.equals(""))
                {
                    tailDir = DEFAULT_TAIL_DIR; 
                }
                instanceName = tailDir;
            }

            // Both sets share jvmId, config and utils and differ only in type and name; the
            // external set always uses the name _external.
            currentLogSet = new LogSet(dataDir, jvmId, config, CURRENT_LOG_SET, instanceName, utils);
            externalLogSet = new LogSet(dataDir, jvmId, config, EXTERNAL_LOG_SET, "_external", utils);
            // Passing false leaves fromCommandLine false, so a later disableTextLogingIfConfigured
            // can still turn text logging off.
            enableTextLoging(false);
        }
        
        catch (Throwable t)
        {
            // ThreadDeath is rethrown unchanged so a stopped thread still ends, instead of being
            // turned into a LogException.
            if (t instanceof ThreadDeath)
            {
                throw (ThreadDeath)t;
            }
            throw new LogException(t);
        }
    }

    /**
     * Drops the request once close has run. The same closed check guards rotate and every event
     * method below, and all of them reach only the current set.
     */
    public void flushLog()
    {
        if (!closed)
            currentLogSet.flushLog();
    }

    public void rotate()
    {
        if (!closed)
            currentLogSet.rotate();
    }

    public void endEvent(StoreWriterContext scontext, EventInstance eventInstance)
    {
        if (!closed)
            currentLogSet.endEvent(scontext, eventInstance);
    }

    public void recordEvent(StoreWriterContext scontext, EventInstance eventInstance)
    {
        if (!closed)
            currentLogSet.recordEvent(scontext, eventInstance);
    }

    public void delegateEvent(StoreWriterContext scontext, EventInstance eventInstance)
    {
        if (!closed)
            currentLogSet.delegateEvent(scontext, eventInstance);
    }

    public void startEvent(StoreWriterContext scontext, EventInstance eventInstance)
    {
        if (!closed)
            currentLogSet.startEvent(scontext, eventInstance);
    }

    public void receiveEvent(StoreWriterContext scontext, EventInstance eventInstance)
    {
        if (!closed)
            currentLogSet.receiveEvent(scontext, eventInstance);
    }

    public void suspendEvent(StoreWriterContext scontext, EventInstance eventInstance, long suspendTime)
    {
        if (!closed)
            currentLogSet.suspendEvent(scontext, eventInstance, suspendTime);
    }

    public void resumeEvent(StoreWriterContext scontext, EventInstance eventInstance, long resumeTime)
    {
        if (!closed)
            currentLogSet.resumeEvent(scontext, eventInstance, resumeTime);
    }

    public void writeEntry(StoreWriterContext scontext, EventInstance eventInstance,
                           MessageDefinition messageDefinition, Object[] objects)
    {
        if (!closed)
            currentLogSet.writeEntry(scontext, eventInstance, messageDefinition, objects);
    }

    public void restartEvent(StoreWriterContext scontext, EventInstance oldEvent, EventInstance newEvent)
    {
        if (!closed)
            currentLogSet.restratEvent(scontext, oldEvent, newEvent);
    }

    public void logExceptionEvent(StoreWriterContext scontext, String exceptionName, EventInstance eventInstance, EventInstance parentInstance,
                                  MessageDefinition messageDefinition, Object[] objects)
    {
        if (!closed)
            currentLogSet.logExceptionEvent(scontext, exceptionName, eventInstance, parentInstance, messageDefinition, objects);
    }

    /**
     * Creates the output folder and its parents first, then converts the external log set, not the
     * current one, into it.
     */
    public void convertToText(File file, boolean includeObjects)
    {
        file.mkdirs();
        externalLogSet.convertToText(file, includeObjects);
    }

    /**
     * Defaults to rotating the current set before building its catalog.
     */
    public void buildCatalog(int logSetType)
    {
        buildCatalog(logSetType, true);
    }

    /**
     * rotate applies only to CURRENT_LOG_SET; the external set is built without rotation.
     * ETL_LOG_SET, ANOTHER_INSTANCE_LOG_SET and any other value throw LogStoreException, and the
     * other type switches below repeat this, except the one in getDatasource.
     */
    public void buildCatalog(int logSetType, boolean rotate)
    {
        switch (logSetType)
        {
            case CURRENT_LOG_SET:
	           if (rotate)
	            {
	                currentLogSet.rotate();
	            }
	            currentLogSet.buildCatalog();
	            break;
	        case EXTERNAL_LOG_SET:
	            externalLogSet.buildCatalog();
	            break;
	        default:
	            throw new LogStoreException("unknown log set type " + logSetType);
        }
    }

    public void deleteCatalog(int logSetType)
    {
        switch (logSetType)
        {
            case CURRENT_LOG_SET:
                currentLogSet.deleteCatalog();
                break;
            case EXTERNAL_LOG_SET:
                externalLogSet.deleteCatalog();
                break;
            default:
                throw new LogStoreException("unknown log set type " + logSetType);
        }
    }

    public MessageReader getNewMessageReader(int logSetType, String externalId)
    {
      // Creating, fetching and closing readers and cursors all lock this object, so such calls
      // made through this store run one at a time across both sets.
      synchronized(this) 
      {
        switch (logSetType)
        {
            case CURRENT_LOG_SET:
                return currentLogSet.getNewMessageReader(externalId);
            case EXTERNAL_LOG_SET:
                return externalLogSet.getNewMessageReader(externalId);
            default:
                throw new LogStoreException("unknown log set type " + logSetType);
        }
      }
    }

    public MessageReader getNewMessageReader(int logSetType, StoreEventInfo eventInfo)
    {
      synchronized(this) 
      {                    
        switch (logSetType)
        {
            case CURRENT_LOG_SET:
                return currentLogSet.getNewMessageReader(eventInfo);
            case EXTERNAL_LOG_SET:
                return externalLogSet.getNewMessageReader(eventInfo);
            default:
                throw new LogStoreException("unknown log set type " + logSetType);
        }
      }
    }

    /**
     * The id is looked up only among the chosen set's readers.
     */
    public MessageReader getMessageReader(int logSetType, int id)
    {
      synchronized(this) 
      {                    
        switch (logSetType)
        {
            case CURRENT_LOG_SET:
                return currentLogSet.getMessageReader(id);
            case EXTERNAL_LOG_SET:
                return externalLogSet.getMessageReader(id);
            default:
                throw new LogStoreException("unknown log set type " + logSetType);
        }
      }
    }

    public void closeMessageReader(int logSetType, int id)
    {
      synchronized(this) {
        switch (logSetType)
        {
            case CURRENT_LOG_SET:
                currentLogSet.closeMessageReader(id);
                break;
            case EXTERNAL_LOG_SET:
                externalLogSet.closeMessageReader(id);
                break;
            default:
                throw new LogStoreException("unknown log set type " + logSetType);
        }
      }
    }

    public void closeMessageReaderMgr(int logSetType)
    {
      synchronized(this) 
      {
        switch (logSetType)
        {
            case CURRENT_LOG_SET:
                currentLogSet.closeMessageReaderMgr();
                break;
            case EXTERNAL_LOG_SET:
                externalLogSet.closeMessageReaderMgr();
                break;
            default:
                throw new LogStoreException("unknown log set type " + logSetType);
        }
      }
    }
    
    /**
     * Closes the current set before the external one. Repeat calls, including the one from
     * finalize, do nothing because closed is already true.
     */
    public void close()
    {
        if (!closed)
        {
            currentLogSet.close();
            externalLogSet.close();
       }
        closed = true;
    }

    public EventCursor getNewEventCursor(int logSetType)
    {
      synchronized(this) 
      {                    
        switch (logSetType)
        {
            case CURRENT_LOG_SET:
                return currentLogSet.getNewEventCursor();
            case EXTERNAL_LOG_SET:
                return externalLogSet.getNewEventCursor();
            default:
                throw new LogStoreException("unknown log set type " + logSetType);
        }
      }
    }

    public EventCursor getEventCursor(int logSetType, int id)
    {
      synchronized(this) 
      {                    
        switch (logSetType)
        {
            case CURRENT_LOG_SET:
                return currentLogSet.getEventCursor(id);
            case EXTERNAL_LOG_SET:
                return externalLogSet.getEventCursor(id);
            default:
                throw new LogStoreException("unknown log set type " + logSetType);
        }
      }
    }

    public void closeCursor(int logSetType, int id)
    {
      synchronized(this) 
      {                    
        switch (logSetType)
        {
            case CURRENT_LOG_SET:
                currentLogSet.closeCursor(id);
                break;
            case EXTERNAL_LOG_SET:
                externalLogSet.closeCursor(id);
                break;
            default:
                throw new LogStoreException("unknown log set type " + logSetType);
        }
      }
    }
    
    /**
     * Source side of extraction: a store running extractEntries calls this on the service it is
     * given, and only the current set's entries are listed.
     */
    public List getExtractableEntries()
            throws IOException
    {
      return currentLogSet.getExtractableEntries();
    }



  /**
   * statusEntry names the previously downloaded entry. extractEntries passes null as statusEntry
   * for the first download and null as downloadEntry for the final report.
   */
  public FileTransferWrapper downloadEntry(LogStoreIndexEntry downloadEntry,
                                           LogStoreIndexEntry statusEntry)
    throws IOException
  {
    return currentLogSet.downloadEntry(downloadEntry,
                                       statusEntry);
  }
  
 /**
  * Resets the per-task counters before extractEntries runs; totalExtractedSoFar then grows by one
  * for each file moved into place.
  */
 public void extractionTaskStarted(TaskStatus status, 
                                   int allExtractableEntriesSize)
  {
      totalExtractedSoFar = 0;
      extractStatus = status;
      this.allExtractableEntriesSize = allExtractableEntriesSize;
  }

   /**
    * Downloads the rotated entries of another instance's log store (LogExtractionTask: the instance
    * of its LOG_EXTRACTION_INSTANCE event) into that instance's folder beside this instance's log
    * files, binary/&lt;instance&gt;, where loadLogFiles -i &lt;instance&gt; reads them. The transport
    * writes each downloaded file into this instance's data folder; the next download tells the
    * other store that the file before was downloaded, so it marks that one extracted.
    */
   public void extractEntries(LogExtractionService logService)
            throws IOException
    {
      // Walks up from the current event to the nearest LOG_EXTRACTION_INSTANCE ancestor; that
      // event's first argument names the other instance and so names the target folder.
      EventInstance event = ArchExecution.context().eventManager().getCurrentEvent();
      while (!LogEvents.LOG_EXTRACTION_INSTANCE.getCode().equals(event.getCode()))
          event = event.getParentInstance();
      // The parent of the current set's files folder holds one folder per instance, so entries for
      // an instance named B land in a sibling folder named B.
      File instanceDir = new File(getLogFileDirectory(CURRENT_LOG_SET).getParentFile(),
                                  (String)event.getArguments()[0]);
      instanceDir.mkdirs();
      List entries = logService.getExtractableEntries();
      LogStoreIndexEntry downloaded = null;
      for (int i = 0; i < entries.size(); i++)
      {
          LogStoreIndexEntry entry = (LogStoreIndexEntry)entries.get(i);
          entry.setRetainDay(KEEP_EXTRACTED_FILES_DAYS);
          // Trace for entries A, B, C: the calls are (A, null), (B, A), (C, B), then (null, C)
          // after the loop. If moving B fails, downloaded stays A, so the calls become (A, null),
          // (B, A), (C, A), (null, C) and B is never reported.
          FileTransferWrapper ftw = logService.downloadEntry(entry, downloaded);
          File file = ftw.getAbsoluteFile();
          File target = new File(instanceDir, file.getName());
          // renameTo can fail, for example across file systems. The failure is logged, and the
          // entry is neither marked successful nor counted.
          if (!file.renameTo(target))
          {
              LogEvents.recordLogStoreUnableToRenameExtractedFile(file.getAbsolutePath(), target.getAbsolutePath());
              continue;
          }
          LogEvents.recordLogStoreAddedExtractedFile(file.getAbsolutePath(), target.getAbsolutePath());
          entry.setStatus(LogStoreIndexEntry.DOWNLOAD_SUCCESSFULLY);
          downloaded = entry;
          totalExtractedSoFar++;
      }
      // This last call carries no new entry and only reports the final moved file; it is skipped
      // when nothing was moved.
      if (downloaded != null)
      {
          logService.downloadEntry(null, downloaded);
      }
    }
  
  /**
   * Closes both log sets if the object is collected without close having been called;
   * super.finalize runs first.
   */
  protected void finalize()
    throws Throwable
  {
    super.finalize();
    close();
  }

  /**
   * Guards lazy creation of both catalog datasources apart from this object's lock, so building a
   * catalog database does not block reader and cursor calls.
   */
  protected Object datasourceLock = new Object();
  /**
   * Datasource for the current set and for every type other than EXTERNAL_LOG_SET; stays null
   * until getDatasource first succeeds.
   */
  protected LogCatalogDatasource catalogDatasource;
  /**
   * Datasource for EXTERNAL_LOG_SET, cached the same way.
   */
  protected LogCatalogDatasource externalCatalogDatasource;

  public static void main(String[] args)
  {
  }

    /**
     * Always asks the current set to enable text logging. The flag only moves from false to true
     * here, so once a command-line call sets it, it stays set.
     */
    public void enableTextLoging(boolean textLoggingCommandLine)
    {
        if (textLoggingCommandLine)
        {
            fromCommandLine = true;
        }
        currentLogSet.enableTextLoging();
    }

    public void enableTextLoging()
    {
        enableTextLoging(true);
    }

    /**
     * Skipped once the no-argument enableTextLoging has run, because that call counts as a
     * command-line request.
     */
    public void disableTextLogingIfConfigured()
    {
        if (!fromCommandLine)
        {
            currentLogSet.disableTextLogingIfConfigured();
        }
    }

    public void addRemote(FileTransferWrapper ftw)
        throws IOException
    {
        // Adds to the current set. An IOException passes through unchanged, while any other
        // Exception becomes an IOException that carries only its message text, without the
        // original as cause.
        try
        {
            currentLogSet.addRemote(ftw); // assume current log set
        }
        catch (IOException ioe)
        {
            throw ioe;
        }
        catch (Exception e)
        {
            throw new IOException(e.getMessage());
        }
    }

    public File getLogFileDirectory(int logSetType)
    {
        synchronized(this) 
        {                    
            // This local shadows the field logDir: it holds the chosen set's files folder, not the
            // store's root data folder.
            File logDir = null;
            switch (logSetType)
            {
                case CURRENT_LOG_SET:
                    logDir = currentLogSet.getLogFilesDir();
                    break;
                case EXTERNAL_LOG_SET:
                    logDir = externalLogSet.getLogFilesDir();
                    break;
                default:
                    throw new LogStoreException("unknown log set type " + logSetType);
            }
            
            return logDir;
        }
    }
    
    /**
     * Current set only, with no type check and no lock.
     */
    public List listFiles(boolean returnActiveIndices)
    {
        return currentLogSet.listFiles(returnActiveIndices);
    }

    public List listFiles(int logSetType)
    {
        synchronized(this) 
        {
            switch (logSetType)
            {
                case CURRENT_LOG_SET:
                    // Both cases end up passing true to LogSet.listFiles.
                    return listFiles(true);
                case EXTERNAL_LOG_SET:
                    return externalLogSet.listFiles(true);
                default:
                    throw new LogStoreException("unknown log set type " + logSetType);
            }
        }
    }

  public int getNumberOfNewFiles(int logSetType)
  {
      synchronized(this) 
      {
          // The -1 start value is never returned, because every unknown type throws first.
          int numberOfFiles = -1;
          switch (logSetType)
          {
              case CURRENT_LOG_SET:
                  numberOfFiles = currentLogSet.getNumberOfNewFiles();
                  break;
              case EXTERNAL_LOG_SET:
                  numberOfFiles = externalLogSet.getNumberOfNewFiles();
                  break;
              default:
                  throw new LogStoreException("unknown log set type " + logSetType);
          }
          return numberOfFiles;
      }
  }

  public long getLastBuildCatalogTime(int logSetType) 
  {
      synchronized(this) 
      {                    
      // Despite its name, this holds the time value returned by the chosen set.
      long catalogWasCalledAtLeastOnce = -1;

      switch (logSetType)
      {
          case CURRENT_LOG_SET:
              catalogWasCalledAtLeastOnce = currentLogSet.getLastBuildCatalogTime();
              break;
          case EXTERNAL_LOG_SET:
              catalogWasCalledAtLeastOnce = externalLogSet.getLastBuildCatalogTime();
              break;
          default:
              throw new LogStoreException("unknown log set type " + logSetType);
      }
      
      return catalogWasCalledAtLeastOnce;
      }
  }
  
    /**
     * Closes the external set and builds a fresh one with the same arguments the constructor used.
     * The cached external catalog datasource is not touched and stays in use.
     */
    public void resetExternalLogSet()
            throws LogException
    {
        try
        {
            externalLogSet.close();
            externalLogSet = new LogSet(logDir, jvmUUID, config, LogStore.EXTERNAL_LOG_SET, "_external", utils);
        }
        catch (Throwable t)
        {
            if (t instanceof ThreadDeath)
            {
                throw (ThreadDeath)t;
            }
            throw new LogException(t);
        }
    }

    /**
     * Returns null for an empty set or for any failure. This includes an unknown type, which
     * listFiles raises inside the try, so it is reported as a packaging failure.
     */
    public File packageFiles(int log)
    {
        EventInstance event = null;
        String logSet = "";
        String zipName = "";
        int numberOfFiles = 0;
        File zipFile = null;
        try
        {
            List files = listFiles(log);
            List zipFileNames = new ArrayList();
            numberOfFiles = files.size();
            if (files.size() == 0)
                return null;
            else
            {
                for (int i = 0; i < files.size(); i++)
                {
                    zipFileNames.add(((File)files.get(i)).getName());
                }
                // Archives go to dataDir/temp, the folder the constructor empties at start-up, so
                // packages do not survive a restart.
                File zipDir = new File(logDir, "temp");
                zipDir.mkdir();
                switch (log)
                {
                    case CURRENT_LOG_SET:
                        logSet = "Current";
                        // Example name: current_1234.gz when the millisecond clock reads 1234; the
                        // external case gives _external_1234.gz.
                        zipFile = new File(zipDir, "current" + "_" + System.currentTimeMillis() + ".gz");
                        break;
                    case EXTERNAL_LOG_SET:
                        logSet = "External";
                        zipFile = new File(zipDir, "_external_" + System.currentTimeMillis() + ".gz");
                        break;
                    default:
                        throw new LogStoreException("unknown log set type " + log);
                }
                // The start event opens only after the archive file is chosen. The finally block
                // ends it whether zipping succeeds or fails, and does nothing on the early empty
                // return.
                event = LogEvents.startLogStorePackagingFiles(logSet, zipName, files.size());
                // zipFileNames holds each file's bare name in the same order as files, which pairs
                // each entry name with its source.
                Zip.zip(zipFile, zipFileNames, files);
            }
        }
        catch (Exception e)
        {
            LogEvents.recordLogStorePackagingFilesFailed(logSet, zipName, numberOfFiles, e);
            return null;
        }
        finally
        {
            if (event != null)
                LogEvents.endEvent(event);
        }

        return zipFile;
    }

    public void addErrorListener(File rd, File[] sd)
    {
        currentLogSet.addErrorListener(rd, sd);
    }

    public Datasource getDatasource()
    {
       return getDatasource(CURRENT_LOG_SET);
    }

  /**
   * Lazily creates and caches one catalog datasource for EXTERNAL_LOG_SET and one shared by every
   * other type. Creation probes the schema and builds it if it is absent. The cache field is set
   * only after that succeeds, so a failed attempt leaves it null and the next call tries again.
   */
  public Datasource getDatasource(int type)
  {
    LogCatalogDatasource rc = null;

    synchronized (datasourceLock)
    {
      switch (type)
      {
        case LogStore.EXTERNAL_LOG_SET:
          rc = externalCatalogDatasource;
          break;
        default:
          rc = catalogDatasource;
          break;
      }

      ArchExecution context = ArchExecution.context();
      if (rc == null)
      {
        // Folders are dataDir/catalog/_external, or dataDir/catalog followed by the raw instance
        // name; the latter ignores the tailLog override that the constructor applies to the
        // current set's name.
        File baseDir = new File(logDir,
                                "catalog");
        String tag;
        switch (type)
        {
          case LogStore.EXTERNAL_LOG_SET:
            baseDir = new File(baseDir,
                               "_external");
            tag = "EXTERNAL";
            break;
          default:
            baseDir = new File(baseDir,
                               ArchExecution.context().getInstance().getRawName());
            tag = context.getInstance().getName();
        } // switch

        try
        {
          // Datasource settings come from config; a ConfigException becomes an unchecked
          // RenreviaRuntimeException.
          Map datasourceDescriptors = (Map)context.config().get(new Key("choices.datasourceType[]", "derby"));
          rc = new LogCatalogDatasource(baseDir,
                                        tag,
                                        datasourceDescriptors);
        }
        catch (ConfigException ce)
        {
          throw new RenreviaRuntimeException("LOG_CATALOG_CONFIG_ERROR",
                                            ce);
        }

        if (rc != null)
        {
          // doBuild ends true only when LOG_DB_VERSION returns a row, which means the schema
          // exists and nothing is built. Despite its name, false is the value that leads to schema
          // creation.
          boolean doBuild = false;
          String s2 = null;
          Connection conn = null;
          Statement stmt = null;
          ResultSet rset = null;
          try
          {
            conn = rc.getConnection();
            stmt = conn.createStatement();
            rset = stmt.executeQuery("SELECT version FROM LOG_DB_VERSION");
            if (rset.next())
            {
              doBuild = true;
            }
          }
          catch (SQLException se)
          {
            String s1 = se.getMessage();
            // A missing LOG_DB_VERSION table shows up as an error whose message names it, and that
            // case goes on to schema creation. Any other SQL error is kept in s2 and thrown below.
            // An empty table also leads to creation, since doBuild stays false and s2 stays null.
            if (s1.indexOf("LOG_DB_VERSION") >= 0)
            {
              System.err.println("The log catalog db for " + tag + " will be created");
            }
            else
            {
              s2 = s1;
            }
          }
          finally
          {
            if (rset != null)
            {
              try
              {
                rset.close();
              }
              catch (SQLException e)
              {
              }
            }
            if (stmt != null)
            {
              try
              {
                stmt.close();
              }
              catch (SQLException e)
              {
              }
            }
            if (conn != null)
            {
              try
              {
                // Rolls back before closing so the probe leaves no open transaction on the
                // connection. Errors here are ignored because the probe's outcome is already
                // decided.
                conn.rollback();
              }
              catch (SQLException e)
              {
              }
              try
              {
                conn.close();
              }
              catch (SQLException e)
              {
              }
            }
          }

          if (!doBuild)
          {
            if (s2 != null)
            {
              throw new RenreviaRuntimeException("LOG_CATALOG_DB access error: " + s2);
            }

            try
            {
              System.err.println("Creating new log catalog schema.");
              // Reached only when the probe found no row or no table.
              DBInterface.adminLogCatalogSchema(rc,
                                                false,
                                                false,
                                                true);
              System.err.println("Done, creating new log catalog schema!");
            }
            catch (RenreviaRuntimeException ire)
            {
              // RenreviaRuntimeException is rethrown as is; checked RenreviaException and
              // SQLException are wrapped with LOG_CATALOG_DB_ERROR.
              throw ire;
            }
            catch (RenreviaException ie)
            {
              throw new RenreviaRuntimeException("LOG_CATALOG_DB_ERROR",
                                                ie);
            }
            catch (SQLException se)
            {
              throw new RenreviaRuntimeException("LOG_CATALOG_DB_ERROR",
                                                se);
            }
          }
        }

        // Caches the datasource under the same type bucket the lookup above used.
        switch (type)
        {
          case LogStore.EXTERNAL_LOG_SET:
            externalCatalogDatasource = rc;
            break;
          default:
            catalogDatasource = rc;
            break;
        } // switch
      } // if (rc == null)
    } // sync

    return rc;
  }

  /**
   * Extraction progress, reset by extractionTaskStarted; extractEntries updates only
   * totalExtractedSoFar.
   */
  int totalExtractedSoFar = 0;
  TaskStatus extractStatus;
  int allExtractableEntriesSize;
  
  
  /**
   * This method is a no-op.
   */
  public void validateETL(TaskStatus extractStatus)
  {
      // Nothing to do
  }
}
