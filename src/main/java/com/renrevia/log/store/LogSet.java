/*
 * Fans each logging call out to an ordered list of writers (console, plain text, analytics text,
 * binary store and an optional error listener), and stamps events with store info built from the
 * JVM id, a running event counter, the binary writer's file sequence and block number, and a
 * running line number. The counters and the flag for a preceding delegate or exception event are
 * shared by all event methods and updated under the lock on this instance. Writers, including the
 * binary writer, are only created by init, which the constructor runs for CURRENT_LOG_SET alone.
 * Event stamping reads the binary writer, so events need an initialized log set. The same object
 * also builds and deletes the catalog, hands out message readers and event cursors over it, and
 * registers extracted or remote log files in the store index.
 */
package com.renrevia.log.store;

import com.renrevia.event.DelegationEventInstance;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.log.LogEvents;
import com.renrevia.log.LogStore;
import com.renrevia.log.MessageDefinition;
import com.renrevia.log.store.access.CatalogBuildingContext;
import com.renrevia.log.store.access.EventCursor;
import com.renrevia.log.store.access.LogCatalogBuilder;
import com.renrevia.log.store.access.LogFileConverter;
import com.renrevia.log.store.access.LogStoreContext;
import com.renrevia.log.store.access.MessageReader;
import com.renrevia.log.store.access.MessageReaderManager;
import com.renrevia.log.store.access.StoreEventInfo;
import com.renrevia.util.TIntObjectMap;
import com.renrevia.util.io.FileTransferWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class LogSet
{

  /**
   * Default used when the config has no "binaryFileEnabled"; false, or the tailLog property, makes
   * init install a NoopBinaryWriter instead.
   */
  private boolean    binaryEnabled     = true;

  /**
   * True only right after delegateEvent or logExceptionEvent; every other event method clears it.
   * While it is false, the next delegate or exception event is stamped with the current block
   * number plus one; for example, with block 4 after a recordEvent, a delegate gets block 5, and a
   * second consecutive delegate gets 4 + 0.
   */
  private boolean    lastIsdelegateOrEx;
  private boolean    consoleEnabled    = false;

  private boolean    textEnabled       = false;
  public static final int    ETL_LOG_SET       = 2;

  /**
   * Dispatch order follows insertion order: an error listener from the marker files comes first,
   * then console, text, analytics and binary writers as init creates them, and later listeners or
   * text writers are appended.
   */
  private ArrayList   writers           = new ArrayList();
  protected File     logDir;
  protected File     binaryLogDir;

  protected File     logFilesDir;

  protected File     extractedFilesDir;

  protected MessageReaderManager readerManager;

  protected CatalogBuildingContext catalogContext;
  protected StoreUtils       utils;

  /**
   * Incremented once per dispatched call of any kind and passed to the writers as the entry's line
   * number.
   */
  private int        line              = 0;

  /**
   * Advanced only by calls that stamp store info (start, record, delegate, receive, exception), so
   * ids stay dense over stamped events.
   */
  private int        eventCounter      = 0;

  private String     jvmUUID;

  private StoreWriter binaryWriter;

  protected TextFileStoreWriter     textWriter;

  private ConsoleStoreWriter consoleWriter;

  /**
   * Last cursor id handed out; ids start at 1 and are never reused.
   */
  private int        cursorsIdCount   = 0;

  /**
   * Open cursors keyed by id; entries are removed by closeCursor and cleared when cursors or the
   * catalog are closed.
   */
  private TIntObjectMap cursors          = new TIntObjectMap();

  protected String   ownerName;

  protected int      logSetType;

  protected LogStoreIndex storeIndex;

  private long       startOffset      = -1;

  /**
   * Counts rotations and added files since the last catalog build or deletion, both of which reset
   * it to zero.
   */
  private int        newFiles         = 0;

  /**
   * Stays -1 until a build completes and is set back to -1 when the catalog is deleted.
   */
  long               lastBuildCatalogTime = -1;

  boolean            cosoleEnabledTemp = false;

  /**
   * At most one listener is kept; addErrorListener closes and replaces the previous one.
   */
  ErrorListener      errorsListener;

  /**
   * Cleared for the duration of buildCatalog so purging can be held off while the catalog is
   * built.
   */
  boolean            _canPurgeLog     = true;

  private boolean    analyticsTextEnabled = false;
  

  protected AnalyticsTextFileStoreWriter analyticsTextWriter;

 

  
  static
  {
    String version = "$Id: LogSet.java 42649 2012-06-18 16:26:55Z dev.user@vcs.example $";
  }
  
  
  public StoreUtils getStoreUtils()
  {
	  return utils;
  }
  public long getLastBuildCatalogTime()
  {
    return lastBuildCatalogTime;
  }

  public File getLogDir()
  {
    return logDir;
  }

  public File getLogFilesDir()
  {
    return this.logFilesDir;
  }

  public void notifyRotate()
  {
    newFiles++;
  }

  /**
   * Lays out the directories and the store index; writers are only set up for CURRENT_LOG_SET
   * through init. For an ETL set with logDir /x/logs, binary files go to /x/analytics/logs, with
   * archive and report folders beside it; otherwise they go to /x/logs/binary/<ownerName>.
   */
  public LogSet(File logDir, UUID instancejvmUUID, Map config, int logSetType, String ownerName, StoreUtils utils)
      throws IOException
  {

 
    this.logDir = logDir;
    jvmUUID = instancejvmUUID.toString();
    this.utils = new StoreUtils(Locale.getDefault(), config);

    logDir.mkdirs();
    binaryLogDir = new File(logDir, "binary");
        

    this.ownerName = ownerName;

    if (logSetType == ETL_LOG_SET)
    {
    	// Resolved against the parent of logDir, so the analytics tree sits beside logDir rather
    	// than inside it.
    	logFilesDir = new File(logDir.getParentFile(), "analytics/logs");
    	logFilesDir.mkdirs();
    	File parentFolder = logFilesDir.getParentFile();
    	File reportFolder = new File(parentFolder, "archive");
    	reportFolder.mkdirs();
    	reportFolder = new File(parentFolder, "report");
    	reportFolder.mkdirs();
    }
    else
    {
    	logFilesDir = new File(binaryLogDir, ownerName);
    }
    
    logFilesDir.mkdirs();  

   
    // Only the path is computed here; the directory is not created.
    extractedFilesDir = new File(logFilesDir, "extractedFiles");
    this.logSetType = logSetType;

    // Replaces the StoreUtils built from config above, so the instance passed by the caller is the
    // one the index and writers receive.
    this.utils = utils;

    storeIndex = new LogStoreIndex(logFilesDir, jvmUUID, utils);

    
    if(logSetType == LogStore.CURRENT_LOG_SET)      
    {
    	init(jvmUUID, config, ownerName);
    }
 

  }

  /**
   * Reads the writer switches from config and creates each writer once, so calling it again only
   * updates directories and rotates the binary writer. When the tailLog system property is "true",
   * console, text, analytics and marker-file setup are skipped entirely.
   */
  private void init(String jvmUUID, Map config, String ownerName)
  {

    synchronized (this)
    {

      binaryEnabled = getBoolean(config, "binaryFileEnabled", binaryEnabled);
      consoleEnabled = getBoolean(config, "consoleEnabled", consoleEnabled);

      textEnabled = getBoolean(config, "textFileEnabled", textEnabled);
      analyticsTextEnabled = getBoolean(config, "analyticsTextFileEnabled", analyticsTextEnabled);
      final String tailLogStr = System.getProperty("tailLog");
      boolean tailLog = false;
      if ("true".equals(tailLogStr))
      {
        tailLog = true;
      }

      if (!tailLog)
      {
        // A marker file forces text logging and attaches an error listener watching method.log; if
        // both markers exist, the second call replaces the first listener, so text/tools wins.
        if (new File(logDir, "enabled.auto_test_server").exists())
        {
          textEnabled = true;
          new File(logDir, "text/default").mkdirs();
          File logFile = new File(new File(logDir, "text/default"), "method.log");
          this.addErrorListener(new File(logDir, "text/default"), new File[] { logFile });
        }

        if (new File(logDir, "enabled.auto_test_client").exists())
        {
          textEnabled = true;
          new File(logDir, "text/tools").mkdirs();
          File logFile = new File(new File(logDir, "text/tools"), "method.log");
          this.addErrorListener(new File(logDir, "text/tools"), new File[] { logFile });
        }

        // The console writer is always registered outside tail mode, even when disabled, so error
        // paths can switch it on temporarily.
        if (consoleWriter == null)
        {
          consoleWriter = new ConsoleStoreWriter(null, utils);
          consoleWriter.setEnabled(consoleEnabled);
          writers.add(consoleWriter);
        }

        if (textEnabled)
        {
          File textLogDir = new File(logDir, "text");
          textLogDir = new File(textLogDir, ownerName);
          textLogDir.mkdirs();
          if (textWriter == null)
          {
            textWriter = new TextFileStoreWriter(textLogDir, null, utils, ownerName);
            writers.add(textWriter);

          }
          textWriter.setLogDirectory(textLogDir);
        }
        if (analyticsTextEnabled)
        {
          File analyticsLogDir = new File(logDir, "analytics");         
        
          //owner name is a sub-folder
          analyticsLogDir = new File(analyticsLogDir, ownerName);
     
          // The file name comes from StoreUtils with sequence 0, prefixed with the owner name.
          String logFileName = utils.getTextFileName(
		          "renrevia_analytics_" + ownerName, 0);
          File analyticsLogFile = new File(analyticsLogDir, logFileName);
          analyticsLogDir.mkdirs();
          if (analyticsTextWriter == null)
          {
        	analyticsTextWriter = new AnalyticsTextFileStoreWriter(analyticsLogDir, null, analyticsLogFile, utils, ownerName);
        	writers.add(analyticsTextWriter);   
          }
          analyticsTextWriter.setLogDirectory(analyticsLogDir);
        }

      }

      // Both branches register the binary writer with the text writer created above, which is null
      // when text logging is off, and call initial_rotate each time init runs.
      if (tailLog || !binaryEnabled)
      {
        if (binaryWriter == null)
        {
          binaryWriter = new NoopBinaryWriter(this, utils, logFilesDir, jvmUUID, textWriter, storeIndex);
          writers.add(binaryWriter);
        }
        binaryWriter.setLogDirectory(logFilesDir);
        binaryWriter.initial_rotate();
      }
      else
      {
        if (binaryWriter == null)
        {
          binaryWriter = new StoreWriter(this, utils, logFilesDir, jvmUUID, textWriter, storeIndex);
          writers.add(binaryWriter);
        }
        binaryWriter.setLogDirectory(logFilesDir);
        binaryWriter.initial_rotate();
      }

    }// sync

  }

  /**
   * Returns the default when the key is absent or maps to null; a value that is not a Boolean
   * makes the cast throw ClassCastException.
   */
  protected static boolean getBoolean(Map config, String name, boolean defaultValue)
  {
    boolean rc = defaultValue;
    Boolean temp = (Boolean) config.get(name);
    if (temp != null)
    {
      rc = temp.booleanValue();
    }

    return rc;
  }

  /**
   * Flushes every registered writer in registration order.
   */
  public void flushLog()
  {
    for (int i = 0; i < writers.size(); i++)
    {
      AbstractStoreWriter writer = (AbstractStoreWriter) writers.get(i);
      writer.flushLog();

    }

  }

  public void rotate()
  {
    for (int i = 0; i < writers.size(); i++)
    {
      AbstractStoreWriter writer = (AbstractStoreWriter) writers.get(i);
      writer.rotate();

    }

  }

  /**
   * Closes an event without stamping it or advancing eventCounter; it relies on the store info set
   * when the event started.
   */
  public void endEvent(StoreWriterContext context, EventInstance event)
  {
    synchronized (this)
    {
      line = line + 1;

      lastIsdelegateOrEx = false;
     
      for (int i = 0; i < writers.size(); i++)
      {
        AbstractStoreWriter writer = (AbstractStoreWriter) writers.get(i);
        writer.endEvent(context, event, line);
      }
    }
  }

  /**
   * Forces the console on for the duration of the call so exceptions always reach it, and restores
   * the disabled state in finally even if a writer throws.
   */
  public void logExceptionEvent(StoreWriterContext context, String exceptionName, EventInstance exceptionInstance, EventInstance parentInstance, MessageDefinition msg, Object[] args)
  {
    synchronized (this)
    {
      boolean enableConsoleTemp = false;
      try
      {
        if (consoleWriter != null && !consoleWriter.getEnabled())
        {
          enableConsoleTemp = true;
          consoleWriter.setEnabled(true);
        }

        line = line + 1;
        eventCounter = eventCounter + 1;
        int increment = 0;
        if (!this.lastIsdelegateOrEx)
          increment = 1;
        int parentId = -1;
        if (exceptionInstance.getParentInstance() != null)
        {
          parentId = exceptionInstance.getParentInstance().getStoreId();
        }
        // The block number gets the +1 offset when the previous call was not a delegate or
        // exception, and the same adjusted number goes into both the numeric field and the string
        // id.
        exceptionInstance.setStoreInfo(jvmUUID, eventCounter, binaryWriter.getFileSeq(), binaryWriter.getCurrentBlockNumber() + increment, utils.getEventStringID(jvmUUID, binaryWriter.getFileSeq(), binaryWriter
            .getCurrentBlockNumber()
            + increment, eventCounter, parentId), line);

        for (int i = 0; i < writers.size(); i++)
        {
          // The timestamp is taken inside the loop, so each writer may see a slightly different
          // time, or -1 when the message does not request one.
          long currentTime = -1L;
          if (msg.logTimestamp())
          {
            currentTime = System.currentTimeMillis();
          }
          AbstractStoreWriter writer = (AbstractStoreWriter) writers.get(i);
          // StoreWriter instances, the no-op binary writer included, also receive whether the
          // previous call was a delegate or exception, read before the flag is set below.
          if (writer instanceof StoreWriter)
          {
            ((StoreWriter) writer).logExceptionEvent(context, exceptionName, exceptionInstance, parentInstance, msg, args, line, currentTime, lastIsdelegateOrEx);
          }
          else
            writer.logExceptionEvent(context, exceptionName, exceptionInstance, parentInstance, msg, args, line, currentTime);
        }
        this.lastIsdelegateOrEx = true;
      }
      finally
      {
        if (enableConsoleTemp)
        {
          consoleWriter.setEnabled(false);
        }
      }

    }

  }

  /**
   * Stamps the event with the current block number (no offset) and clears the delegate flag; the
   * console may be switched on for failures or Throwable arguments and is switched back in
   * finally.
   */
  public void recordEvent(StoreWriterContext context, EventInstance event)
  {
    synchronized (this)
    {
      boolean enableConsoleTemp = false;
      try
      {
        enableConsoleTemp = needToEnableConsoleTemp(null, event.getStatus(), event.getArguments());

                
        line = line + 1;
        eventCounter = eventCounter + 1;
        lastIsdelegateOrEx = false;
        int parentId = -1;
        if (event.getParentInstance() != null)
        {
          parentId = event.getParentInstance().getStoreId();
        }
        event.setStoreInfo(jvmUUID, eventCounter, binaryWriter.getFileSeq(), binaryWriter.getCurrentBlockNumber(), utils.getEventStringID(jvmUUID, binaryWriter.getFileSeq(), binaryWriter.getCurrentBlockNumber(),
            eventCounter, parentId), line);

        for (int i = 0; i < writers.size(); i++)
        {
          AbstractStoreWriter writer = (AbstractStoreWriter) writers.get(i);
          writer.recordEvent(context, event, line, false);
        }
      }
      finally
      {
        if (enableConsoleTemp)
        {
          consoleWriter.setEnabled(false);
        }
      }

    }

  }

  /**
   * Stamps a delegate event whose parent id skips delegation hops. For example, with the chain
   * DELEGATE_EVENT, RECEIVE_EVENT, then an event with store id 17, parentId becomes 17; if only
   * such hops remain, it stays -1.
   */
  public void delegateEvent(StoreWriterContext context, EventInstance event)
  {
    synchronized (this)
    {
      line = line + 1;
      eventCounter = eventCounter + 1;
      int parentId = -1;
      EventInstance parentInstance = event.getParentInstance();
      if (parentInstance != null)
      {

        // obtain the first non RECEIVE_EVENT or DELEGATE_EVENT parent
        // instance
        while (parentInstance != null && (parentInstance.getCode().equals("RECEIVE_EVENT") || parentInstance.getCode().equals("DELEGATE_EVENT")))
        {
          parentInstance = parentInstance.getParentInstance();
        }

        if (parentInstance != null)
        {
          parentId = parentInstance.getStoreId();
        }
      }

      int increment = 0;
      if (!this.lastIsdelegateOrEx)
        increment = 1;
      event.setStoreInfo(jvmUUID, eventCounter, binaryWriter.getFileSeq(), binaryWriter.getCurrentBlockNumber() + increment, utils.getEventStringID(jvmUUID, binaryWriter.getFileSeq(), binaryWriter
          .getCurrentBlockNumber()
          + increment, eventCounter, parentId), line);


      for (int i = 0; i < writers.size(); i++)
      {
        AbstractStoreWriter writer = (AbstractStoreWriter) writers.get(i);
        // Writers get the flag value from before this call; it is set to true only after all
        // writers ran.
        writer.sendDelegateEvent(context, event, line, lastIsdelegateOrEx);
      }
      lastIsdelegateOrEx = true;

    }

  }

  /**
   * Follows the same stamping steps as recordEvent but dispatches startEvent, which endEvent later
   * completes.
   */
  public void startEvent(StoreWriterContext context, EventInstance event)
  {
    synchronized (this)
    {

      boolean enableConsoleTemp = false;
      try
      {
        enableConsoleTemp = needToEnableConsoleTemp(null, event.getStatus(), event.getArguments());
        line = line + 1;
        eventCounter = eventCounter + 1;

        lastIsdelegateOrEx = false;
        int parentId = -1;
        if (event.getParentInstance() != null)
        {
          parentId = event.getParentInstance().getStoreId();
        }
        event.setStoreInfo(jvmUUID, eventCounter, binaryWriter.getFileSeq(), binaryWriter.getCurrentBlockNumber(), utils.getEventStringID(jvmUUID, binaryWriter.getFileSeq(), binaryWriter.getCurrentBlockNumber(),
            eventCounter, parentId), line);
        for (int i = 0; i < writers.size(); i++)
        {
          AbstractStoreWriter writer = (AbstractStoreWriter) writers.get(i);
          writer.startEvent(context, event, line, false);
        }
      }
      finally
      {
        if (enableConsoleTemp)
        {
          consoleWriter.setEnabled(false);
        }
      }

    }
  }

  /**
   * Enables the console writer for error messages, error status or throwable
   * arguments when it is currently disabled.
   * 
   * @return true if the console writer was enabled by this call
   */
  private boolean needToEnableConsoleTemp(MessageDefinition msg, int status, Object[] args)
  {
    // Has a side effect: when it returns true the console is already enabled, and the caller must
    // disable it again, as the finally blocks do. Both callers in this class pass null for msg, so
    // only the status and Throwable checks apply there.
    if (consoleWriter == null || consoleWriter.getEnabled())
      return false;
    if (msg != null && msg.isErrorMsg())
    {
      consoleWriter.setEnabled(true);
      return true;
    }
    if (status == EventInstance.EVENT_FAILURE)
    {
      consoleWriter.setEnabled(true);
      return true;
    }
    if (args == null)
      return false;
    for (int i = 0; i < args.length; i++)
    {
      {
        if (args[i] instanceof Throwable)
        {
          consoleWriter.setEnabled(true);
          return true;

        }
      }
    }
    return false;
  }

  /**
   * Writes a message entry without stamping store info or advancing eventCounter; it still takes a
   * line number and clears the delegate flag.
   */
  public void writeEntry(StoreWriterContext context, EventInstance event, MessageDefinition msg, Object[] args)
  {
    synchronized (this)
    {
      try
      {
        line = line + 1;

        long currentTime = -1L;
        if (msg.logTimestamp())
        {
          currentTime = System.currentTimeMillis();
        }

        this.lastIsdelegateOrEx = false;

        for (int i = 0; i < writers.size(); i++)
        {
          AbstractStoreWriter writer = (AbstractStoreWriter) writers.get(i);
          writer.writerEntry(context, event, msg, args, line, currentTime);
        }
      }
      catch (Throwable e)
      {
        throw e;

      }
    }

  }

  /**
   * Requires a DelegationEventInstance with a non-null delegated external id. The line and event
   * counters are advanced before these checks, so a rejected call still uses up a number.
   */
  public void receiveEvent(StoreWriterContext context, EventInstance event)
  {
    synchronized (this)
    {
      line = line + 1;
      lastIsdelegateOrEx = false;
      eventCounter = eventCounter + 1;
      int parentId = -1;
      if (!(event instanceof DelegationEventInstance))
        throw new RenreviaRuntimeException("receiveEvent can not be called with events of code " + event.getCode());
      DelegationEventInstance rec = (DelegationEventInstance) event;
      if (rec.getDelegatedExternalId() == null)
      {
        /*
         * External ID for delegated events should not be null. The arguments
         * are added to the message to show in what context this delegated
         * event was received.
         */
        StringBuffer sb = new StringBuffer();
        if (rec.getArguments() != null)
        {
          // Builds a readable list of the arguments, marking null ones, so the exception shows the
          // context in which the bad event arrived.
          for (int i = 0; i < rec.getArguments().length; i++)
          {
            if (rec.getArguments()[i] == null)
            {
              sb.append(" argument " + i + " null");
            }
            else
            {
              sb.append(" argument " + i + rec.getArguments()[i]);
            }
          }
        }
        else
          sb.append(" null arguments ");

        throw new RenreviaRuntimeException("receiveEvent has null  Delegated External Id, Event Exertnal ID "
            + rec.getExternalId() + "Arguments " + sb.toString());
      }

      if (event.getParentInstance() != null)
      {
        parentId = event.getParentInstance().getStoreId();
      }
      event.setStoreInfo(jvmUUID, eventCounter, binaryWriter.getFileSeq(), binaryWriter.getCurrentBlockNumber(), utils.getEventStringID(jvmUUID, binaryWriter.getFileSeq(), binaryWriter.getCurrentBlockNumber(),
          eventCounter, parentId), line);
      for (int i = 0; i < writers.size(); i++)
      {
        AbstractStoreWriter writer = (AbstractStoreWriter) writers.get(i);
        writer.receiveRemoteEvent(context, event, line);
      }
    }

  }

  /**
   * Passes the caller's timestamp through unchanged; no store info is stamped.
   */
  public void suspendEvent(StoreWriterContext context, EventInstance event, long currentTimeMillis)
  {
    synchronized (this)
    {
      line = line + 1;
      lastIsdelegateOrEx = false;
      for (int i = 0; i < writers.size(); i++)
      {
        AbstractStoreWriter writer = (AbstractStoreWriter) writers.get(i);
        writer.suspendEvent(context, event, line, currentTimeMillis);
      }
    }

  }

  public void resumeEvent(StoreWriterContext context, EventInstance event, long currentTimeMillis)
  {
    synchronized (this)
    {
      line = line + 1;
      lastIsdelegateOrEx = false;
      for (int i = 0; i < writers.size(); i++)
      {
        AbstractStoreWriter writer = (AbstractStoreWriter) writers.get(i);
        writer.resumeEvent(context, event, line, currentTimeMillis);
      }
    }

  }

  /**
   * Each writer is flushed right after recording the restart, before the next writer runs.
   */
  public void restratEvent(StoreWriterContext context, EventInstance oldEventInstance, EventInstance newEventInstance)
  {
    synchronized (this)
    {
      line = line + 1;
      lastIsdelegateOrEx = false;
      for (int i = 0; i < writers.size(); i++)
      {
        AbstractStoreWriter writer = (AbstractStoreWriter) writers.get(i);
        writer.restartEvent(context, oldEventInstance, newEventInstance, line);
        writer.flushLog();
      }
    }

  }

  /**
   * Converts every plain file in the binary log directory, in listFiles order, into text under
   * outDir. The converter may move on to a new output file, which is carried into the next
   * conversion. A file that fails is logged and skipped.
   */
  public void convertToText(File outDir, boolean isDebug)
  {
    File files[] = logFilesDir.listFiles();

    LogStoreContext context = new LogStoreContext(utils);
    LogFileConverter converter = null;
    // Picks the first unused output name, for example renrevia_default_001.log, then _002. From 10
    // on a single zero is used, giving _010; from 100 the name becomes _0100.
    int j = 1;
    String prefix = j >= 10 ? "0" + j : "00" + j;
    File textFile = new File(outDir, "renrevia_default_" + prefix + ".log");
    while (textFile.exists())
    {
      j++;
      prefix = j >= 10 ? "0" + j : "00" + j;
      textFile = new File(outDir, "renrevia_default_" + prefix + ".log");
    }
    for (int i = 0; i < files.length; i++)
    {
      if (!files[i].isDirectory())
      {
        try
        {
          LogEvents.logLogStoreStatusMessage("Converting file: " + files[i].getAbsolutePath());
          converter = new LogFileConverter(files[i], textFile, context);
          converter.convert(isDebug);

          textFile = converter.getCurrectLogFile();
        }
        catch (RuntimeException e)
        {
          LogEvents.logLogStoreStatusMessage("Error while converting " + files[i].getAbsolutePath());
          LogEvents.logLogStoreStatusMessage(utils.getExceptionAsString(e));

        }
      }
    }

  }

  public static void main(String[] args)
  {
  }


  /**
   * Creates the catalog context lazily; build and delete drop it afterwards, so the next call gets
   * a fresh one.
   */
  protected CatalogBuildingContext getContext()
  {

    synchronized (this)
    {
      if (catalogContext == null)
        catalogContext = new CatalogBuildingContext(utils, logFilesDir, ownerName, logSetType);
      return catalogContext;
    }

  }

  protected void closeCursors()
  {
    // Keys are taken as an array first because closeCursor removes entries from the map.
    int keys[] = cursors.keys();
    for (int i = 0; i < keys.length; i++)
    {
      int key = keys[i];
      closeCursor(key);
    }

    cursors.clear();
  }

  public boolean canPurgeLog()
  {
    return _canPurgeLog;
  }

  /**
   * Locks the catalog context rather than this instance while building. Only
   * DBFileMismatchForCatalogException reaches the caller; other runtime failures are rolled back
   * and recorded. The context and reader manager are dropped in finally so later readers open
   * fresh ones.
   */
  public void buildCatalog()
  {

    CatalogBuildingContext context = getContext();

    synchronized (context)
    {

      _canPurgeLog = false;
      context.setBuildingCatalog(true);
      try
      {
        // External log sets rebuild their index from scratch; a failed reset is logged and the
        // build still goes on.
        if (logSetType == LogStore.EXTERNAL_LOG_SET)
        {
          try
          {
            this.storeIndex.reset();
          }
          catch (IOException e1)
          {
        	
            Execution.context().log().logStackTrace(e1);
          }
        }

        LogCatalogBuilder catalogBuilder = new LogCatalogBuilder(context);
        catalogBuilder.buildCatalog(this.storeIndex);
  
        context.commit();
      }
      catch (DBFileMismatchForCatalogException e2)
      {
        context.rollback();
        throw e2;
      }
      catch (RuntimeException e)
      {
        context.rollback();
        LogEvents.recordLogStoreFailedBuildCatalog();
      }
      finally
      {

        _canPurgeLog = true;
        context.commit();
        context.setBuildingCatalog(false);
        context.close();
        catalogContext = null;
        readerManager = null;
      }

    }
    // Skipped when the mismatch exception propagates; after a recorded failure the counters are
    // still reset.
    newFiles = 0;
    lastBuildCatalogTime = System.currentTimeMillis();

  }

  /**
   * Closes readers and cursors before locking the context, then deletes the catalog and marks it
   * as never built by setting lastBuildCatalogTime to -1.
   */
  public void deleteCatalog()
  {
    CatalogBuildingContext context = getContext();
    closeReaderManager();
    closeCursors();

    synchronized (context)
    {
      context.setBuildingCatalog(true);

      try
      {
                
        LogCatalogBuilder catalogBuilder = new LogCatalogBuilder(context);
        catalogBuilder.deleteCatalog(this.storeIndex);
        context.commit();
      }
      catch (RuntimeException e)
      {
        LogEvents.logLogStoreStatusException(e);
        LogEvents.recordLogStoreFailedBuildCatalog();
        context.rollback();
      }
      finally
      {        
        context.setBuildingCatalog(false);
        context.close();
        catalogContext = null;
        readerManager = null;
        cursors.clear();
      }
    }
    lastBuildCatalogTime = -1;
    newFiles = 0;
  }
  
  protected void closeReaderManager()
  {
    synchronized (this)
    {
      if (readerManager != null)
      {
        readerManager.close();
        
        readerManager = null;
      }

    }
  }

  /**
   * With newIfNull false this may return null. A new manager starts from the binary writer's
   * current file name, or "NONE" when no binary writer exists, since NoopBinaryWriter is itself a
   * StoreWriter.
   */
  private MessageReaderManager getReaderManager(boolean newIfNull)
  {
    synchronized (this)
    {
      if (readerManager == null && newIfNull)
      {
        readerManager = new MessageReaderManager(this.logFilesDir, utils, logSetType, this.getContext());
        if (binaryWriter instanceof StoreWriter)
        {
          readerManager.init(binaryWriter.getCurrentFileName());
        }
        else
        {
          readerManager.init("NONE");
        }

      }
      return readerManager;
    }

  }

  /**
   * Always goes through a manager created on demand and applies the given start offset; -1 is
   * passed by the single-argument form.
   */
  public MessageReader getNewMessageReader(String externalId, long offset)
  {
    synchronized (this)
    {
      StoreEventInfo grouping = utils.getGrouping(externalId);
      if (grouping != null)
      {
        this.getNewMessageReader(grouping);
      }

      MessageReaderManager readerManager = getReaderManager(true);
      MessageReader reader = readerManager.getNewMessageReader(externalId);
      reader.setStartOffset(offset);
      return reader;
    }

  }

  public MessageReader getNewMessageReader(String externalId)
  {
    synchronized (this)
    {
      return getNewMessageReader(externalId, -1);
    }

  }

  public MessageReader getNewMessageReader(StoreEventInfo info)
  {
    synchronized (this)
    {

      MessageReaderManager readerManager = getReaderManager(true);
      return readerManager.getNewMessageReader(info, this.getContext());
    }

  }

  /**
   * Does not create a manager, so it expects one opened earlier by getNewMessageReader.
   */
  public MessageReader getMessageReader(int messageReaderId)
  {
    synchronized (this)
    {
      MessageReaderManager readerManager = getReaderManager(false);

      return readerManager.getMessageReader(messageReaderId);
    }
  }

  public void closeMessageReader(int messageReaderId)
  {
    synchronized (this)
    {
      MessageReaderManager readerManager = getReaderManager(false);
      if (readerManager != null)
        readerManager.closeMessageReader(messageReaderId);
    }
  }

  public void closeMessageReaderMgr()
  {
    synchronized (this)
    {
      MessageReaderManager readerManager = getReaderManager(false);
      if (readerManager != null)
        readerManager.close();
      this.readerManager = null;
    }

  }

  /**
   * Closes the reader manager and cursors first, then the writers and the
   * catalog context.
   */
  public void close()
  {

    closeReaderManager();
    closeCursors();
    cursors.clear();

    if (binaryWriter != null)
    {
      try
      {
        binaryWriter.close();
      }
      catch (RuntimeException e)
      {
        ;
      }
    }

    if (textWriter != null)
    {
      try
      {
        textWriter.close();
      }
      catch (RuntimeException e)
      {
        ;
      }
    }

    if (readerManager != null)
    {
      try
      {
        readerManager.close();
      }
      catch (RuntimeException e)
      {
        ;
      }
    }

    if (catalogContext != null)

    {
      try
      {
        catalogContext.close();
      }
      catch (RuntimeException e)
      {
        ;
      }

    }

  }

  /**
   * Waits up to ten one-second periods while a catalog build is in progress; wait releases the
   * lock on this instance meanwhile. The context is fetched again afterwards because a finished
   * build clears it, and the cursor is registered under the next id.
   */
  public EventCursor getNewEventCursor()
  {
    CatalogBuildingContext context = null;

	synchronized (this)
    {
      context = this.getContext();
      int tryTimes = 0;
      
      // wait at most 10 times while the catalog is being built
      while (context.isBuildingCatalog() && tryTimes < 10)
      {
        try
        {
          tryTimes = tryTimes + 1;
          this.wait(1 * 1000);

        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
      
      //try to get the original db context, else get the new one 
      context = this.getContext();
      
      this.cursorsIdCount = cursorsIdCount + 1;
      EventCursor cursor = new EventCursor(context, cursorsIdCount, this.logSetType);

      cursors.put(cursorsIdCount, cursor);
      return cursor;
    }

  }

  public EventCursor getEventCursor(int id)
  {
    synchronized (this)
    {
      EventCursor cursor = (EventCursor) cursors.get(id);

      return cursor;
    }

  }
  
  public List getExtractableEntries() throws IOException
  {
    return storeIndex.getExtractableEntries();
  }

  public FileTransferWrapper downloadEntry(LogStoreIndexEntry downloadEntry, LogStoreIndexEntry statusEntry) throws IOException
  {
    return storeIndex.downloadEntry(downloadEntry, statusEntry);
  }

  
  /**
   * Moves the downloaded file into the log directory under the name derived from its JVM id and
   * sequence. The index is updated to DOWNLOAD_SUCCESSFULLY only when the rename succeeds;
   * otherwise the caller gets its original entry back. newFiles counts the attempt either way.
   */
  public LogStoreIndexEntry addEntry(LogStoreIndexEntry lsie, FileTransferWrapper ftw) throws IOException, LogStoreException
  {
    newFiles++;
    File file = ftw.getAbsoluteFile();
    File target = new File(logFilesDir, utils.getFileName(lsie.getJVMId(), lsie.getSequenceId()));
    target.getParentFile().mkdirs();

    if (!file.renameTo(target))
    {
      LogEvents.recordLogStoreUnableToRenameExtractedFile(file.getAbsolutePath(), target.getAbsolutePath());
    }
    else
    {
      lsie = storeIndex.addEntry(lsie.getJVMId(), lsie.getSequenceId(), LogStoreIndexEntry.DOWNLOAD_SUCCESSFULLY, false);
      LogEvents.recordLogStoreAddedExtractedFile(file.getAbsolutePath(), target.getAbsolutePath());
    }
    return lsie;
  }

  /**
   * Parses the JVM id and sequence from the incoming file name, writes the transfer to disk and
   * moves it into the log directory under the same name. The index entry is added as ENTRY_ROTATED
   * whether or not the rename succeeded.
   */
  public void addRemote(FileTransferWrapper ftw) throws Exception
  {
    File file = ftw.getAbsoluteFile();
    String fileName = file.getName();

    String jvm = utils.getJVMIDFromFile(fileName);
    int seq = utils.getFileSeqFromFileName(fileName);

    newFiles++;

    File target = new File(logFilesDir, fileName);
    target.getParentFile().mkdirs();

    ftw.writeToDisk();
    if (!file.renameTo(target))
    {
      LogEvents.recordLogStoreUnableToRenameExtractedFile(file.getAbsolutePath(), target.getAbsolutePath());
    }
    else
    {
      LogEvents.recordLogStoreAddedExtractedFile(file.getAbsolutePath(), target.getAbsolutePath());
    }

    storeIndex.addEntry(jvm, seq, LogStoreIndexEntry.ENTRY_ROTATED, false);

    

  }

  public boolean isKnownEntry(String jvmId, int sequenceId) throws IOException
  {
    return storeIndex.isKnownEntry(jvmId, sequenceId);
  }

  public void closeCursor(int id)
  {
    synchronized (this)
    {
      EventCursor cursor = getEventCursor(id);
      if (cursor != null)
      {
        cursor.close();
        cursors.remove(id);
      }
    }
  }

  /**
   * Turns the console on and adds a text writer if none exists, wiring it into the binary writer,
   * which must already exist, as it does for a current log set.
   */
  public void enableTextLoging()
  {
    if (consoleWriter == null)
    {
      consoleWriter = new ConsoleStoreWriter(null, utils);
      writers.add(consoleWriter);
      consoleWriter.setEnabled(true);
    }
    else
    {
      consoleWriter.setEnabled(true);
    }
    if (textWriter == null)
    {
      File textLogDir = new File(logDir, "text");
      textLogDir = new File(textLogDir, ownerName);
      textLogDir.mkdirs();
      textWriter = new TextFileStoreWriter(textLogDir, null, utils, ownerName);
      writers.add(textWriter);
      textWriter.setLogDirectory(textLogDir);
      binaryWriter.setTextWriter(textWriter);

    }

  }
  
  /**
   * Undoes enableTextLoging only for outputs the config left off: the console is disabled, while
   * the text writer is removed, closed and detached from the binary writer.
   */
  public void disableTextLogingIfConfigured()
  {
    if (!consoleEnabled && consoleWriter != null)
    {
    	consoleWriter.setEnabled(false);
    }

    if (!textEnabled && textWriter != null)
    {
    	writers.remove(textWriter);
    	textWriter.close();
    	textWriter = null;
    	if (binaryWriter != null)
    		 binaryWriter.setTextWriter(null);
    }

  }

  /**
   * Maps index entries to files; entries for which StoreUtils finds no file are left out.
   */
  public List listFiles(boolean excludeActive)
  {
    ArrayList rc = new ArrayList();
    List entries = storeIndex.listEntries(excludeActive);
    for (int i = 0; i < entries.size(); i++)
    {
      LogStoreIndexEntry entry = (LogStoreIndexEntry) entries.get(i);
      File file = utils.getFile(logFilesDir, entry.getJVMId(), entry.getSequenceId());
      if (file != null)
      {
        rc.add(file);
      }
    }

    return rc;

  }
  public int getNumberOfNewFiles()
  {
    return newFiles;
  }

  /**
   * The previous listener is closed and removed first; removing a null listener leaves the list
   * unchanged. The new one is appended, so it runs after the existing writers.
   */
  public void addErrorListener(File directory, File[] statusFile)
  {
    if (errorsListener != null)
    {
      errorsListener.close();
    }

    writers.remove(errorsListener);
    errorsListener = null;

    errorsListener = new ErrorListener(this.utils, statusFile);
    errorsListener.setLogDirectory(directory);
    writers.add(errorsListener);
    errorsListener.setLogSet(this);

  }

  /**
   * Runs close when the object is finalized, so writers and readers left open are released.
   */
  @Override
  protected void finalize() throws Throwable
  {
    super.finalize();
    this.close();
  }

}
