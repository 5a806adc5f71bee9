/*
 * Turns stored log events and messages into locale-specific text, builds and parses the delimited
 * external event IDs and zero-padded log file names, and reads typed settings from a config map
 * and from the log-purge task's parameters. A LogFormatter is chosen per event-format version: the
 * current version's formatter is fetched at construction, and formatters for other versions are
 * fetched on first use and cached. Each translate* family funnels through a full-argument overload
 * that may prefix a bracketed line/thread/store-id header and then hands the message to the
 * formatter. logMessage picks the matching translate* method from an EventInstanceMark's mark
 * type. Text is appended to a caller-supplied StringBuffer, and the writer-based overloads write
 * that buffer once at the end.
 */
package com.renrevia.log.store;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.config.controllers.datetime.DateController;
import com.renrevia.event.EventInfo;
import com.renrevia.event.EventInstance;
import com.renrevia.event.StoreEventInstance;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.log.LogFormatter;
import com.renrevia.log.MessageDefinition;
import com.renrevia.log.MessageInfo;
import com.renrevia.log.ModuleInfo;
import com.renrevia.log.store.access.EventCursor;
import com.renrevia.log.store.access.EventInstanceMark;
import com.renrevia.log.store.access.ExcEventInstanceMark;
import com.renrevia.log.store.access.MessageWrapper;
import com.renrevia.log.store.access.StoreEventInfo;
import com.renrevia.scheduler.job.TaskDefinition;
import com.renrevia.util.Version;
import com.renrevia.util.sql.Datasource;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StoreUtils {
  static
  {
    String id = "$Id: StoreUtils.java 63212 2014-08-01 09:14:57Z builder@host.example $";
  }

  /**
   * Binary log file names are the JVM ID, then a seven-digit zero-padded sequence, then ".bin", so
   * the last 11 characters hold the sequence and extension and 47 leaves 36 characters for the JVM
   * ID. getFile, getJVMIDFromFile and getFileSeqFromFileName all depend on this layout.
   */
  protected static final int FILE_NAME_LENGTH = 47;

  /**
   * Subdirectory of the log directory that getFile searches last, after the plain and
   * underscore-prefixed names.
   */
  public static final String EXTRACTED_FILES_DIR = "extractedFiles";
  public static final String BINARY_DIR = "binary";
  public static final String BINARY_FILE_EXT = ".bin";
  public static final String CATALOG_DIR = "catalog";
  public static final String MAPPING_FILE_EXT = ".binmap";
  public static final String TEXT_DIR = "text";
  public static final String TEXT_FILE_EXT = ".log";
  public static final String INTERNAL_DIR = "internal";
  public static final String INDEX_FILE = "index.dat";
  public static final String INDEX_LOCK_FILE = "index.lck";

  public static final int STORE_ATOMIC_SUCCESS = 0;
  public static final int STORE_ATOMIC_WARNING = 1;
  public static final int STORE_ATOMIC_REVIEW = 2;
  public static final int STORE_ATOMIC_FAILURE = 3;
  public static final int STORE_NON_ATOMIC = 4;
  public static final String DO_NOT_ADD = "DO_NOT_ADD";
  public static final String LOG_EXCEPTION = "LOG_STORE_EXCEPTION";
  /**
   * getConfigFromTaskDef reads the value under this key as a List of TaskDefinition and looks for
   * the task whose short name matches LOG_TASK_NAME, ignoring case.
   */
  public static final Key TASK_DEF_KEY = new Key ("task-definition") ;
  public static final String LOG_TASK_NAME ="LogPurge" ;


  /**
   * Settings read by the get*FromConfig helpers. Values are cast to the requested boxed type, not
   * parsed, so an entry must already hold an Integer, Double or Boolean.
   */
  Map config;

  private LogFormatter lfCurrentVersion;
  /**
   * Cache from version string to LogFormatter for versions other than the current one, filled
   * lazily by getLogFormatter.
   */
  private HashMap versionToFormatterMap = new HashMap();
  Locale locale;
  /**
   * Read once per instance, and compared case-insensitively in getLogFormatter to pick the
   * preloaded formatter.
   */
  private String currentVersion = Version.version().logEventVersion();
  private Datasource dataSource;

  /**
   * Defaults to 50 unless the config map holds an Integer under "maxChildDisplay".
   */
  private int maxNumberOfChildrenForDisplay = 50;

  /**
   * config is assigned before getIntFromConfig is called, and it must be non-null because that
   * call reads from it at once. The current-version formatter for this locale is fetched here so
   * that most lookups need no cache access.
   */
  public StoreUtils(Locale locale, Map config)
  {
    this.config = config;
    this.locale = locale;
    maxNumberOfChildrenForDisplay = getIntFromConfig("maxChildDisplay", maxNumberOfChildrenForDisplay);
    lfCurrentVersion = ArchExecution.context().getApplication().getInstance().getLogFormatter(locale);
  }

  public int getMaxChildDisplay()
  {
    return maxNumberOfChildrenForDisplay;
  }

  /**
   * Null, empty or current-version requests (for example "5.1" when currentVersion is "5.1")
   * return the preloaded formatter. Any other version is looked up in the cache and fetched only
   * on a miss, so the second request for the same string reuses the first result.
   */
  public LogFormatter getLogFormatter(String version)
  {

    if((version == null)||(version.length() == 0)||(version.equalsIgnoreCase(currentVersion)))
    {
      return lfCurrentVersion;
    }

    LogFormatter lf = (LogFormatter)versionToFormatterMap.get(version);
    if(lf == null)
    {
      lf = ArchExecution.context().getApplication().getInstance().getLogFormatter(locale, version);
      // Storing the fetched formatter means each older version is loaded from the application
      // instance at most once per StoreUtils, keyed by the exact string given.
      versionToFormatterMap.put(version, lf);
    }
    return lf;
  }



  public String getCurrentVersion()
  {
    return currentVersion;
  }
  
  /**
   * Shortest form: forwards with the bracketed header enabled.
   */
  public void translateEntry(String version, MessageDefinition msg, Object [] args, StringBuffer sb, int line, int eventId, String threadName, long timestamp)
  {
    translateEntry(version, msg, args, sb, line, eventId, threadName, timestamp, true);   
  }

  /**
   * Forwards to the full overload with detail and showLineThreadTime both true.
   */
  public void translateEntry(String version, MessageDefinition msg, Object [] args, StringBuffer sb, int line, int eventId, String threadName, long timestamp, boolean detail)
  {
    translateEntry(version, msg, args, sb, line, eventId, threadName, timestamp, true, true);   
  }
  
  public void translateEntry(String version, MessageDefinition msg, Object [] args, StringBuffer sb, int line, int eventId, String threadName, long timestamp, boolean detail, boolean showLineThreadTime)
  {
    LogFormatter lf = getLogFormatter(version);
    MessageInfo mi = lf.getMessageInfo(msg, args);

    boolean requiresSpace = false;
    // The header is written only when requested and at least one part is present. Callers pass -2,
    // null or 0 to mean absent, and these values fail the >0 and non-null tests.
    if(showLineThreadTime && (line > 0 || threadName != null || eventId > 0 || timestamp > 0))
    {
      sb.append("[");

      if(line > 0)
      {
        sb.append(line);
      }

      requiresSpace = true;

      if(threadName != null)
      {
        if(requiresSpace)
        {
          sb.append(" ");
        }

        sb.append(threadName);
        requiresSpace = true;
      }

      if(eventId > 0)
      {
        if(requiresSpace)
        {
          sb.append(" ");
        }
        sb.append("(").append(eventId).append(")");
        requiresSpace = true;
      }

      // By this point requiresSpace is always true, so the date is always preceded by " @ ".
      if(timestamp > 0)
      {
        if(requiresSpace)
        {
          sb.append(" @ ");
        }

        lf.formatDateTime(sb, new Date(timestamp));
      }

      sb.append("] ");
    }

    // The message body follows the header, or stands alone when no header was written.
    lf.formatMessage(sb, mi, args);
  }

  /**
   * Header-free form: only the formatted message text is appended.
   */
  public void translateEntry(String version, MessageDefinition msg, Object [] args, StringBuffer sb)
  {
    LogFormatter lf = getLogFormatter(version);
    MessageInfo mi = lf.getMessageInfo(msg, args);
    lf.formatMessage(sb, mi, args);
  }
  /**
   * Appends the event's status display value, its module as " (module::package)" when the
   * formatter knows it, and its code, followed by the event text. Exception marks use logMessage
   * with details on and no header suppression. START and RECORD marks use the matching translator
   * with detail on. Any other mark adds nothing after the code.
   */
  public void getEventKeyWords(String version,EventInstanceMark eventInstanceMark , StringBuffer sb, boolean atomic)
  {
    LogFormatter lf = getLogFormatter(version);
    StoreEventInstance eventInstance = eventInstanceMark.getInstance();

    sb.append(lf.getEventStatus(eventInstance.getStatus()).displayValue);
    sb.append(" ");
    sb.append(" ");
    ModuleInfo moduleInfo = lf.getModuleInfo(eventInstance.getModule());

    if(moduleInfo != null)
    {
      sb.append(" ").append("("+moduleInfo.module + "::" + moduleInfo.packageName +")");
    }

    sb.append(" ");

    sb.append(eventInstance.getCode());
    sb.append(" ");

    // Exception marks are recognised by class, not by mark value, so they take this branch before
    // the START/RECORD checks.
    if (eventInstanceMark instanceof ExcEventInstanceMark)
    {
      ExcEventInstanceMark mark = (ExcEventInstanceMark)eventInstanceMark;
      //Here we need to get the exception message and then write it out.
      logMessage(version, mark, sb,true, -1);
    }

    else
    {
      // mark 1 is a start event, mark 0 a record event
      if(eventInstanceMark.getMark() == EventInstanceMark.START)
      {
        translateStartEvent(version,eventInstanceMark.getInstance(), sb, eventInstanceMark.getCurrentLine(), eventInstanceMark.getInstance().getThreadName(),true);
      }
      if (eventInstanceMark.getMark() == EventInstanceMark.RECORD)
      {
        translateRecordEvent(version,eventInstanceMark.getInstance(), sb, eventInstanceMark.getCurrentLine(), eventInstanceMark.getInstance().getThreadName(),true);
      }
    }
  }

  public void translateStartEvent(String version, EventInstance eventInstance, StringBuffer sb, int line, String threadName)
  {
    translateStartEvent(version, eventInstance, sb, line, threadName, true);
  }  
  
  public void translateStartEvent(String version, EventInstance eventInstance, StringBuffer sb, int line, String threadName, boolean detail)
  {
    translateStartEvent(version, eventInstance, sb, line, threadName, true, true);
  }

  public void translateStartEvent(String version, EventInstance eventInstance, StringBuffer sb, int line, String threadName, boolean detail, boolean showLineThread)
  {
    LogFormatter lf = getLogFormatter(version);
    if(detail)
    {
      printDetail(lf, eventInstance, sb);
    }

    MessageInfo mi = lf.getMessageInfo(eventInstance);
    
    if(showLineThread)
    {
      sb.append("[").append(line).append(" ").append(threadName).append("(").append(eventInstance.getStoreId())
      .append(")").append("] ");
    }

    lf.formatStartEvent(sb, mi, eventInstance, detail);    
  }

  private void printDetail(LogFormatter lf, EventInstance eventInstance, StringBuffer sb)
  {

  }

  public void translateRecordEvent(String version, EventInstance eventInstance, StringBuffer sb, int line, String threadName)
  {
    translateRecordEvent(version, eventInstance, sb, line, threadName, true);
  }  
  public void translateRecordEvent(String version, EventInstance eventInstance, StringBuffer sb, int line, String threadName, boolean detail)
  {
    translateRecordEvent(version, eventInstance, sb, line, threadName, true, true);
  }
  /**
   * Same header format as translateStartEvent. detail is passed on to formatRecordEvent, which
   * decides how much of the event to render.
   */
  public void translateRecordEvent(String version, EventInstance eventInstance, StringBuffer sb, int line, String threadName, boolean detail, boolean showLineThread)
  {
    LogFormatter lf = getLogFormatter(version);
    if(detail)
    {
      printDetail(lf, eventInstance, sb);
    }
    MessageInfo mi = lf.getMessageInfo(eventInstance);

    if(showLineThread)
    {
      sb.append("[").append(line).append(" ").append(threadName).append("(").append(eventInstance.getStoreId())
      .append(")").append("] ");
    }

    lf.formatRecordEvent(sb, mi, eventInstance, detail);    
  }

  public void translateDelegateEvent(String version, EventInstance eventInstance, StringBuffer sb, int line, String threadName)
  {
    translateDelegateEvent(version, eventInstance, sb, line, threadName, true);
  }  
  
  public void translateDelegateEvent(String version, EventInstance eventInstance, StringBuffer sb, int line, String threadName, boolean detail)
  {
    translateDelegateEvent(version, eventInstance, sb, line, threadName, true, true);
  }
    
  /**
   * Same header format as the start and record translators. This path does not call printDetail
   * and relies on formatDelegateEvent for any detail output.
   */
  public void translateDelegateEvent(String version, EventInstance eventInstance, StringBuffer sb, int line, String threadName, boolean detail, boolean showLineThread)
  {
    LogFormatter lf = getLogFormatter(version);
    MessageInfo mi = lf.getMessageInfo(eventInstance);

    if(showLineThread)
    {
      sb.append("[").append(line).append(" ").append(threadName).append("(").append(eventInstance.getStoreId())
      .append(")").append("] ");
    }
    
    lf.formatDelegateEvent(sb, mi, eventInstance, detail);
  }

  public void translateReceiveEvent(String version, EventInstance eventInstance, StringBuffer sb, int line, String threadName)
  {
    translateReceiveEvent(version, eventInstance, sb, line, threadName, true);
  } 
  
  public void translateReceiveEvent(String version, EventInstance eventInstance, StringBuffer sb, int line, String threadName, boolean detail)
  {
    translateReceiveEvent(version, eventInstance, sb, line, threadName, true, true);
  }

  /**
   * Same header format as the other event translators. formatReceiveEvent receives the detail
   * flag.
   */
  public void translateReceiveEvent(String version, EventInstance eventInstance, StringBuffer sb, int line, String threadName, boolean detail, boolean showLineThread)
  {
    LogFormatter lf = getLogFormatter(version);
    MessageInfo mi = lf.getMessageInfo(eventInstance);

    if(showLineThread)
    {
      sb.append("[").append(line).append(" ").append(threadName).append("(").append(eventInstance.getStoreId())
      .append(")").append("] ");
    }
    
    lf.formatReceiveEvent(sb, mi, eventInstance, detail);
  }

  public void translateEndEvent(String version, EventInstance eventInstance, StringBuffer sb, int line, String threadName)
  {
    translateEndEvent(version, eventInstance, sb, line, threadName, true);
  }
    
  public void translateEndEvent(String version, EventInstance eventInstance, StringBuffer sb, int line, String threadName, boolean detail)
  {
    translateEndEvent(version, eventInstance, sb, line, threadName, true, true);
  }
    
  /**
   * Same header format as the other event translators. formatEndEvent receives the detail flag.
   */
  public void translateEndEvent(String version, EventInstance eventInstance, StringBuffer sb, int line, String threadName, boolean detail, boolean showLineThread)
  {
    LogFormatter lf = getLogFormatter(version);
    MessageInfo mi = lf.getMessageInfo(eventInstance);

    if(showLineThread)
    {
      sb.append("[").append(line).append(" ").append(threadName).append("(").append(eventInstance.getStoreId())
      .append(")").append("] ");
    }
    
    lf.formatEndEvent(sb, mi, eventInstance, detail);
  }

  public void translateSuspendEvent(String version, EventInstance eventInstance, StringBuffer sb, int line, String threadName, long time)
  {
    translateSuspendEvent(version, eventInstance, sb, line, threadName, time, true);
  }
    
  public void translateSuspendEvent(String version, EventInstance eventInstance, StringBuffer sb, int line, String threadName, long time, boolean detail)
  {
    translateSuspendEvent(version, eventInstance, sb, line, threadName, time, true, true);
  }
  
  /**
   * time is the suspend/resume timestamp that logMessage reads from the event, and it is passed on
   * to the formatter with the detail flag.
   */
  public void translateSuspendEvent(String version, EventInstance eventInstance, StringBuffer sb, int line, String threadName, long time, boolean detail, boolean showLineThread)
  {
    LogFormatter lf = getLogFormatter(version);
    MessageInfo mi = lf.getMessageInfo(eventInstance);

    if(showLineThread)
    {
      sb.append("[").append(line).append(" ").append(threadName).append("(").append(eventInstance.getStoreId())
      .append(")").append("] ");
    }
    
    lf.formatSuspendEvent(sb, mi, eventInstance, time, detail);
  }

  public void translateResumeEvent(String version, EventInstance eventInstance, StringBuffer sb, int line, String threadName, long time)
  {
    translateResumeEvent(version, eventInstance, sb, line, threadName, time, true);
  }
    
  public void translateResumeEvent(String version, EventInstance eventInstance, StringBuffer sb, int line, String threadName, long time, boolean detail)
  {
    translateResumeEvent(version, eventInstance, sb, line, threadName, time, true, true);
  }
    
  /**
   * Mirrors translateSuspendEvent but calls formatResumeEvent.
   */
  public void translateResumeEvent(String version, EventInstance eventInstance, StringBuffer sb, int line, String threadName, long time, boolean detail, boolean showLineThread)
  {
    LogFormatter lf = getLogFormatter(version);
    MessageInfo mi = lf.getMessageInfo(eventInstance);

    if(showLineThread)
    {
      sb.append("[").append(line).append(" ").append(threadName).append("(").append(eventInstance.getStoreId())
      .append(")").append("] ");
    }
    
    lf.formatResumeEvent(sb, mi, eventInstance, time, detail);
  }

  public void translateRestartEvent(String version, EventInstance old, EventInstance newEvent, StringBuffer sb, int line, String threadName)
  {
    translateRestartEvent(version, old, newEvent, sb, line, threadName, true);
  }
    
  public void translateRestartEvent(String version, EventInstance old, EventInstance newEvent, StringBuffer sb, int line, String threadName, boolean detail)
  {
    translateRestartEvent(version, old, newEvent, sb, line, threadName, true, true);
  }
    
  public void translateRestartEvent(String version, EventInstance old, EventInstance newEvent, StringBuffer sb, int line, String threadName, boolean detail, boolean showLineThread)
  {
    if(showLineThread)
    {
      sb.append("[").append(line).append(" ").append(threadName).append("(").append(newEvent.getStoreId())
      .append(")").append("] ");
      
      sb.append("").append(line).append(" ").append("OLD Event: ").append(old.getExternalId());
    }

    sb.append("Restarted as NEW Event: ").append(newEvent.getExternalId());
  }

  /**
   * Returns defaultValue when the name is absent or maps to null. A value of another type, such as
   * an Integer, throws ClassCastException from the cast.
   */
  public double getDoubleFromConfig(String name, double defaultValue)
  {
    double rc = defaultValue;
    Double temp = (Double)config.get(name);

    if(temp != null)
    {
      rc = temp.doubleValue();
    }

    return rc;
  }

  /**
   * Same contract as getDoubleFromConfig for Integer values.
   */
  public int getIntFromConfig(String name, int defaultValue)
  {
    int rc = defaultValue;
    Integer temp = (Integer)config.get(name);

    if(temp != null)
    {
      rc = temp.intValue();
    }

    return rc;
  }

  /**
   * Same contract as getDoubleFromConfig for Boolean values.
   */
  public boolean getBoolean(String name, boolean defaultValue)
  {
    boolean rc = defaultValue;
    Boolean temp = (Boolean)config.get(name);

    if(temp != null)
    {
      rc = temp.booleanValue();
    }

    return rc;
  }

  public String getEventStringID(String jvm, int fileSeq, int blockNumber, int storeId, int parentStoreId)
  {
    return jvm + "#" + fileSeq + "B" + blockNumber + "I" + storeId + "P" + parentStoreId;
  }

  /**
   * Returns everything before the last '#', for example "J" from "J#3B12I45P7". Without a '#',
   * substring(0, -1) throws, and that failure, like a null ID, is rethrown as
   * RenreviaRuntimeException.
   */
  public String getJVMID(String eventExternalId)
  {
    try
    {
      return eventExternalId.substring(0, eventExternalId.lastIndexOf("#"));
    }
    catch(RuntimeException e)
    {
      throw new RenreviaRuntimeException("Invalid external ID " + eventExternalId);
    }
  }

  /**
   * Returns everything after the last '#', for example "3B12I45P7". An ID with no '#' is returned
   * whole, because lastIndexOf gives -1 and the start index becomes 0.
   */
  public String getExternalIDMinusJVM(String eventExternalId)
  {
    try
    {
      return eventExternalId.substring(eventExternalId.lastIndexOf("#") + 1);
    }
    catch(RuntimeException e)
    {
      throw new RenreviaRuntimeException("Invalid external ID " + eventExternalId);
    }
  }

  /**
   * Takes the text after the last '#' up to the first 'B' and parses it, so "J#3B12I45P7" gives 3.
   * Parse and index failures are rethrown as RenreviaRuntimeException.
   */
  public int getFileSeq(String eventExternalId)
  {
    try
    {
      String otherInfo = eventExternalId.substring(eventExternalId.lastIndexOf("#")+1);
      String fileSeqStr = otherInfo.substring(0, otherInfo.indexOf("B"));

      return  Integer.parseInt(fileSeqStr);
    }
    catch(RuntimeException e)
    {
      throw new RenreviaRuntimeException("Invalid external ID " + eventExternalId);
    }
  }
  /**
   * Anchors start with one extra character that is skipped, so the sequence runs from index 1 to
   * the first 'B'. For example, "#3B12I45P7" gives 3.
   */
  public int getFileSeqPassingAnchor(String anchor)
  {
    try
    {
      String fileSeqStr = anchor.substring(1, anchor.indexOf("B"));

      return  Integer.parseInt(fileSeqStr);
    }
    catch(RuntimeException e)
    {
      throw new RenreviaRuntimeException("Invalid anchor " + anchor);
    }
  }
  public int getBlockNumberPassingAncor(String anchor)
  {
    try
    {
      String otherInfo = anchor.substring(anchor.lastIndexOf("B")+1);
      String blockNumberStr = otherInfo.substring(0, otherInfo.indexOf("I"));

      return  Integer.parseInt(blockNumberStr);
    }
    catch(RuntimeException e)
    {
      throw new RenreviaRuntimeException("Invalid anchor ID " + anchor);
    }
  }
  /**
   * The literal "-1" is a sentinel returned as -1 without parsing. Otherwise the digits between
   * the last 'I' and the next 'P' are parsed, so "#3B12I45P7" gives 45.
   */
  public int getEventIdPassingAncor(String anchor)
  {
    try
    {
      if(anchor.equals("-1"))
      {
        return -1;
      }
      String otherInfo = anchor.substring(anchor.lastIndexOf("I")+1);
      String eventIdStr = otherInfo.substring(0, otherInfo.indexOf("P"));

      return  Integer.parseInt(eventIdStr);
    }
    catch(RuntimeException e)
    {
      throw new RenreviaRuntimeException("Invalid anchor ID " + anchor);
    }
  }

  /**
   * Inverse of getTextFileName. The first character and the trailing ".log" are dropped, and the
   * part after the last '_' is parsed, so "logs_0000012.log" goes to "ogs_0000012" and then to 12.
   */
  public int getTextFileSeq(String fileName)
  {
    try
    {
      String otherInfo = fileName.substring(1, fileName.lastIndexOf(TEXT_FILE_EXT));
      String fileSeqStr = otherInfo.substring(otherInfo.lastIndexOf("_")+1);
      return  Integer.parseInt(fileSeqStr);
    }
    catch(RuntimeException e)
    {
      throw new RenreviaRuntimeException("Invalid file name  " + fileName);
    }    
  }
  
  /**
   * Same parsing as getBlockNumberPassingAncor applied to a full external ID: "J#3B12I45P7" gives
   * 12.
   */
  public int getBlockNumber(String eventExternalId)
  {
    try
    {
      String otherInfo = eventExternalId.substring(eventExternalId.lastIndexOf("B")+1);
      String blockNumberStr = otherInfo.substring(0, otherInfo.indexOf("I"));

      return  Integer.parseInt(blockNumberStr);
    }
    catch(RuntimeException e)
    {
      throw new RenreviaRuntimeException("Invalid external ID " + eventExternalId);
    }
  }

  /**
   * Same as getEventIdPassingAncor, including the "-1" sentinel: "J#3B12I45P7" gives 45.
   */
  public int getEventId(String eventExternalId)
  {
    try
    {
      if(eventExternalId.equals("-1"))
      {
        return -1;
      }
      String otherInfo = eventExternalId.substring(eventExternalId.lastIndexOf("I")+1);
      String eventIdStr = otherInfo.substring(0, otherInfo.indexOf("P"));

      return  Integer.parseInt(eventIdStr);
    }
    catch(RuntimeException e)
    {
      throw new RenreviaRuntimeException("Invalid external ID " + eventExternalId);
    }
  }
  
  /**
   * Parses everything after the last 'P', so "J#3B12I45P7" gives 7, and a stored parent of -1
   * ("...P-1") also parses to -1.
   */
  public int getParentId(String eventExternalId)
  {
    try
    {
      if(eventExternalId.equals("-1"))
      {
        return -1;
      }
     String parentIdStr = eventExternalId.substring(eventExternalId.lastIndexOf("P")+1);
      
      return  Integer.parseInt(parentIdStr);
    }
    catch(RuntimeException e)
    {
      throw new RenreviaRuntimeException("Invalid external ID " + eventExternalId);
    }
  }

  public static void main(String[] args)
  {

  }

  /**
   * getDate and getTime share DateController.DATE_FORMAT_2, so a string from getDate can be parsed
   * back, to that format's precision.
   */
  public String getDate()
  {
    return DateController.DATE_FORMAT_2.format(new Date());
  }
  /**
   * On a parse failure the error is logged as event 0 and 0 is returned, so callers cannot tell a
   * bad string from the epoch.
   */
  public long getTime(String dateValue)
  {
    try
    {
      return DateController.DATE_FORMAT_2.parse(dateValue).getTime();
    }
    catch (ParseException e)
    {
      Execution.context().log().event(0, "Error parsing string to date: " + e.getMessage());
      return 0;
    }    
  }

  /**
   * Recovers the JVM ID and file sequence from the external ID and builds the binary file name, so
   * "J#3B12I45P7" maps to "J0000003.bin".
   */
  public String getFileName(String externalId)
  {
    return getFileName(getJVMID(externalId), getFileSeq(externalId));
  }
  
  public String getFileName(String jvmUUID, int fileSeq)
  {
    // Pads the sequence to seven digits: 42 gets "00000" and becomes "0000042", and 123456 gets
    // "0" and becomes "0123456". Values of 1,000,000 or more still get one "0", which gives eight
    // digits.
    String seqAddAsString = ((fileSeq >= 100000) ? "0" : ((fileSeq  >= 10000) ? "00" : ((fileSeq >= 1000) ? "000" : ((fileSeq >= 100) ? "0000" : (fileSeq >= 10) ? "00000" : "000000"))));

    return(jvmUUID.toString() + seqAddAsString + fileSeq + BINARY_FILE_EXT);
  }

  /**
   * Same seven-digit padding joined to the base with '_', so "server" and 42 give
   * "server_0000042.log".
   */
  public String getTextFileName(String base, int fileSeq)
  {
    String seqAddAsString = ((fileSeq >= 100000) ? "0" : ((fileSeq  >= 10000) ? "00" : ((fileSeq >= 1000) ? "000" : ((fileSeq >= 100) ? "0000" : (fileSeq >= 10) ? "00000" : "000000"))));    
    
    return(base.toString() + "_" +seqAddAsString + fileSeq + TEXT_FILE_EXT);
  }
  
  
  /**
   * Searches three places in order and returns the first existing file: the plain name in dir, the
   * same name prefixed with "_" in dir, then the plain name under dir/extractedFiles. Returns null
   * when none exists.
   */
  public File getFile(File dir, String jvmUUID, int fileSeq)
  {
    String seqAddAsString = ((fileSeq >= 100000) ? "0" : ((fileSeq  >= 10000) ? "00" : ((fileSeq >= 1000) ? "000" : ((fileSeq >= 100) ? "0000" : (fileSeq >= 10) ? "00000" : "000000"))));
    String fileName = jvmUUID.toString() + seqAddAsString + fileSeq + BINARY_FILE_EXT;

    // Rejects names that do not fit the 47-character layout, for example a JVM ID that is not 36
    // characters long or a sequence that padded to eight digits.
    if(fileName.length() != FILE_NAME_LENGTH)
    {
      throw new RenreviaRuntimeException("Invalid log file name: " + fileName);
    }

    File file = new File(dir,fileName);

    if(file.exists())
    {
      return file;
    }
    else
    {
      file = new File(dir,"_" + fileName);
      if(file.exists())
      {
        return file;
      }
    }

    file = new File(new File(dir,EXTRACTED_FILES_DIR), fileName);

    if(file.exists())
    {
      return file;
    }
    else
    {
      return null;
    }
  }
  
  /**
   * Strips the trailing 11 characters, the seven-digit sequence plus ".bin", after checking the
   * fixed length.
   */
  public String getJVMIDFromFile(String fileName)
  {
    if(fileName.length() != FILE_NAME_LENGTH)
    {
      throw new RenreviaRuntimeException("Invalid log file name: " + fileName);
    }

    return fileName.substring(0, fileName.length() - 11);
  }
  
  public int getFileSeqFromFileName(String fileName)
  {
    // Characters from length-11 up to length-4 hold the seven-digit sequence. For a 47-character
    // name these are indices 36 to 42.
    String seqAsStr = fileName.substring(fileName.length() - 11, fileName.length() - 4);

    if(fileName.length() != FILE_NAME_LENGTH)
    {
      throw new RenreviaRuntimeException("Invalid log file name: " + fileName);
    }

    try
    {
      // Leading zeros parse normally, so "0000042" gives 42.
      return Integer.parseInt(seqAsStr);
    }
    catch(NumberFormatException e)
    {
      // a non-numeric sequence is reported as -1
      return -1;
    }
  }
  
  /**
   * Each element must be a MessageWrapper or an EventInstanceMark, and anything else fails the
   * cast. Wrappers are written with line, thread and event id. Marks whose type is CONTINUE
   * produce no output here.
   */
  public void logMessages(String version, ArrayList data, ConsoleStoreWriter writer)
  {
    int size = data.size();
    for(int i = 0; i < size; i++)
    {
      Object msg = data.get(i);
      if(msg instanceof MessageWrapper)
      {
        logMessage(version, (MessageWrapper)msg, writer, true, true, true);
      }
      else
      {
        logMessage(version, (EventInstanceMark)msg, writer);
      }
    }
  }

  public void logMessagesWithContinue(String version, ArrayList data, ConsoleStoreWriter writer)
  {
    logMessagesWithContinue(version, data, writer, false);
  }
  
  /**
   * Same loop as logMessages, but CONTINUE marks are written as a summary through
   * logMessageWithContinue, and the details flag reaches both kinds of entry.
   */
  public void logMessagesWithContinue(String version, ArrayList data, ConsoleStoreWriter writer, boolean details)
  {
    int size = data.size();
    for(int i = 0; i < size; i++)
    {
      Object msg = data.get(i);
      if(msg instanceof MessageWrapper)
      {
        logMessage(version, (MessageWrapper)msg, writer, true, true, true, details);
      }
      else
      {
        logMessageWithContinue(version, (EventInstanceMark)msg, writer, details);  
      }
    }
  }
  
  public void logMessage(String version, MessageWrapper messageWrapper, ConsoleStoreWriter writer, boolean addLine, boolean addThreadName, boolean addEventId)
  {
    logMessage(version, messageWrapper, writer, addLine, addThreadName, addEventId, false);
  }
  
  public void logMessage(String version, MessageWrapper messageWrapper, ConsoleStoreWriter writer, boolean addLine, boolean addThreadName, boolean addEventId, boolean details)
  {
    StringBuffer sb = new StringBuffer();
    logMessage(version, messageWrapper, sb, addLine, addThreadName, addEventId, details);

    writer.writeString(sb.toString());
  }

  public void logMessage(String version, MessageWrapper messageWrapper, StringBuffer sb, boolean addLine, boolean addThreadName, boolean addEventId)
  {
    logMessage(version, messageWrapper, sb, addLine, addThreadName, addEventId, false);
  }  
  
  /**
   * Parts that are switched off become -2 or null, which translateEntry's >0 and non-null tests
   * treat as absent. The timestamp is always passed through.
   */
  public void logMessage(String version, MessageWrapper messageWrapper, StringBuffer sb, boolean addLine, boolean addThreadName, boolean addEventId, boolean details)
  {
    int line = (addLine ? messageWrapper.line : -2);
    int eventId = (addEventId ? messageWrapper.eventId : -2);
    String threadName = (addThreadName ? messageWrapper.threadName : null);

    MessageDefinition message = messageWrapper.msg;
    translateEntry(version, message, messageWrapper.args, sb, line, eventId, threadName, messageWrapper.timestamp, details);
  }

  public void logMessage(String version, EventInstanceMark marker, ConsoleStoreWriter writer)
  {
    logMessage(version, marker, writer, false);
  }
  
  /**
   * The text is built for every mark, but it is written only when the mark is not CONTINUE.
   */
  public void logMessage(String version, EventInstanceMark marker, ConsoleStoreWriter writer, boolean details)
  {
    StringBuffer sb = new StringBuffer();
    logMessage(version, marker, sb, details, -1);

    // mark 5 is an event continued from the last file
    if(marker.getMark() != EventInstanceMark.CONTINUE)
    {
      writer.writeString(sb.toString());
    }
  }

  public void logMessageWithContinue(String version, EventInstanceMark marker, ConsoleStoreWriter writer)
  {
    logMessageWithContinue(version, marker, writer, false);
  }
  /**
   * For CONTINUE marks the summary is appended after whatever logMessage already put in sb. With
   * key names a and b and arguments 1 and 2 it reads "Keys:(    a   b) Key Values:(    1   2) ".
   */
  public void logMessageWithContinue(String version, EventInstanceMark marker, ConsoleStoreWriter writer, boolean details)
  {
    StringBuffer sb = new StringBuffer();
    logMessage(version, marker, sb, details, -1);

    if(marker.getMark() != EventInstanceMark.CONTINUE)
    {
      writer.writeString(sb.toString());
    }
    else
    {
      StoreEventInstance event = marker.getInstance();
      sb.append("Events Continue from the last file: code(");
      sb.append(event.getCode());
      sb.append(") External ID (");
      sb.append(event.getExternalId());
      sb.append(") Keys:( ");

      // Both loops are bounded by getKeyCount, so the key-name and argument arrays must each hold
      // at least that many entries.
      for(int i=0; i < event.getKeyCount(); i++)
      {
        sb.append("   ");
        sb.append(event.getKeyNames()[i]);
      }
      sb.append(") Key Values:( ");
      for(int i=0; i < event.getKeyCount(); i++)
      {
        sb.append("   ");
        sb.append(event.getArguments()[i]);
      }
      sb.append(") ");

      writer.writeString(sb.toString());
    }
  }
  
  public void logMessage(String version, EventInstanceMark marker, StringBuffer sb, boolean details, long time)
  {
    logMessage(version, marker, sb, details, time, true);
  }  
  
  /**
   * Dispatches on the mark type. Suspend and resume marks also pass the event's suspend/resume
   * timestamp. Mark types without a case, including CONTINUE, add nothing here. When details is
   * true the event's consequence and corrective action are appended after the text.
   */
  public void logMessage(String version, EventInstanceMark marker, StringBuffer sb, boolean details, long time, boolean showLineThread)
  {
    int line = marker.getCurrentLine();
    StoreEventInstance event = marker.getInstance();
    int type = marker.getMark();
    int eventId = event.getStoreId();
    String threadName = event.getThreadName();
    long susResTime = -1;

    switch(type)
    {
      case EventInstanceMark.RECORD:
      {
        translateRecordEvent(version, event, sb, line, threadName, details, showLineThread);
        break;
      }
      case EventInstanceMark.START:
      {
        translateStartEvent(version, event, sb, line, threadName, details, showLineThread);
        break;
      }
      case EventInstanceMark.CLOSE:
      {
        translateEndEvent(version, event, sb, line, threadName, details, showLineThread);
        break;
      }
      case EventInstanceMark.DELAGATE:
      {
        translateDelegateEvent(version, event, sb, line, threadName, details, showLineThread);
        break;
      }
      case EventInstanceMark.RECEIVE:
      {
        translateReceiveEvent(version, event, sb, line, threadName, details, showLineThread);
        break;
      }
      case EventInstanceMark.RESUME:
      {
        susResTime = event.getSuspendResumeTimeStamp();
        translateResumeEvent(version, event, sb, line, threadName, susResTime,details, showLineThread);
        break;
      }
      case EventInstanceMark.SUSPEND:
      {
        susResTime = event.getSuspendResumeTimeStamp();
        translateSuspendEvent(version, event, sb, line, threadName, susResTime, details, showLineThread);
        break;
      }
      // EXCEPTION marks must be ExcEventInstanceMark instances, because the cast below assumes it.
      case EventInstanceMark.EXCEPTION:
      {
        // exception event: without details only the first and last exception messages are shown
        MessageWrapper messageWrapper = ((ExcEventInstanceMark)marker).getExceptionMessage();

        Object[] args;
        if(details)
        {
          args = messageWrapper.args;
        }
        else
        {
          // Without details the formatter gets a single argument, the first and last exception
          // messages combined by the wrapper, instead of the full argument list.
          args = new Object[] { messageWrapper.getFirstLastExMsg() } ;
        }

        MessageDefinition message = messageWrapper.msg;
        // Unlike the other cases, this one goes through translateEntry, so its header uses the
        // "[line thread (id) @ date] " form with the wrapper's timestamp.
        translateEntry(version, message, args, sb, line, eventId, threadName, messageWrapper.timestamp, details, showLineThread);

        break;
      }
      default :
    }
    
    if(details)
    {
      formatEventInfoDetail(sb, version, event);
    }

  }

  /**
   * Looks up EventInfo by module, code and attribute and appends nothing when none is found. Only
   * non-empty fields are written, one straight after the other, so both present gives "Consequence
   * : XCorrective Action : Y".
   */
  protected void formatEventInfoDetail(StringBuffer buf, String version, StoreEventInstance eventIns)
  {
    LogFormatter lf =getLogFormatter(version);
    String module=eventIns.getModule();
    String code=eventIns.getCode();
    
    int attribute = eventIns.getAttribute();
    
    EventInfo eventInfo = lf.getEventInfo(module, code, attribute);

    if(eventInfo == null)
    {
      return;
    }

    String consequence = eventInfo.consequence;
    String correctiveAction = eventInfo.correctiveAction;

    if(consequence != null && !consequence.equals(""))
    {
      buf.append("Consequence : ");
      buf.append(consequence);
    }
    if(correctiveAction != null && !correctiveAction.equals(""))
    {
      buf.append("Corrective Action : ");
      buf.append(correctiveAction);
    }
  }

  /**
   * Other exceptions are wrapped once in RenreviaRuntimeException, so the recursion ends on the
   * second call.
   */
  public String getExceptionAsString(Exception e)
  {
    if(e instanceof RenreviaException)
    {
      return ((RenreviaException)e).getFirstAndLastStackTrace();
    }
    if(e instanceof RenreviaRuntimeException)
    {
      return ((RenreviaRuntimeException)e).getFirstAndLastStackTrace();
    }

    return getExceptionAsString(new RenreviaRuntimeException(e));
  }
  
  /**
   * Ids look like "#C<cursorId>_<logSetType>#...". For "#C4_2#xyz" the text between index 2 and
   * the last '#' is "4_2", which gives cursor 4 in log set 2. That cursor then resolves the full
   * id. Ids that do not start with "#C", or whose numbers do not parse, return null.
   */
  public StoreEventInfo getGrouping(String id)
  {
    if(!id.startsWith("#C"))
    {
      return null;
    }
    String cursorIdAnLogSetAsStr = id.substring(2, id.lastIndexOf("#"));
    int cursorId;
    int logSetType;

    try
    {
      String cursorIdAsStr = cursorIdAnLogSetAsStr.substring(0, cursorIdAnLogSetAsStr.indexOf("_"));
      cursorId = Integer.parseInt(cursorIdAsStr);
      String logSetTypeAsStr = cursorIdAnLogSetAsStr.substring(cursorIdAnLogSetAsStr.indexOf("_")+1); 
      logSetType = Integer.parseInt(logSetTypeAsStr);
    }
    catch(NumberFormatException e)
    {
      return null;
    }
    
    EventCursor cursor = Execution.context().log().getLogStore().getEventCursor(logSetType, cursorId);

    return cursor.getGrp(id);
  }

/**
 * Compares everything before the last 'P', so two IDs that differ only in their parent part are
 * treated as equal: "J#3B12I45P7" and "J#3B12I45P-1" match.
 */
public boolean areEquivalent(String firstExternalId, String secondExternalId)
  {
    return firstExternalId.substring(0, firstExternalId.lastIndexOf("P")).equals(secondExternalId.substring(0, secondExternalId.lastIndexOf("P")));
  }  

/**
 * Returns the parameter at the given position from the first task named LogPurge (ignoring case)
 * whose parameter list is not null. Tasks with a null list are skipped and the search continues.
 * Returns "" when no task matches or the config lookup throws ConfigException. A position beyond
 * the list size throws from get and is not caught.
 */
public String getConfigFromTaskDef(int position)
  {
  String configData = "";
  List tasks = null;
  TaskDefinition taskDefinition = null; 

  try{
    tasks = (List)Execution.context().config().get(TASK_DEF_KEY);

    if (tasks != null)
     { 
       for(int i=0; i< tasks.size(); i++)
       { 
         taskDefinition = (TaskDefinition) tasks.get(i);
         String shortName = taskDefinition.getShortName();
         if (shortName.equalsIgnoreCase(LOG_TASK_NAME))
         {
           List purgeParameters = taskDefinition.getParamList();
              if (purgeParameters != null)
              {
                configData = (String) purgeParameters.get(position);
                break;
              }   
         }
       }  
     }
  }
  catch(ConfigException e)
  {
      configData = "";
  }
  return configData;
}
  /**
   * Parameter 1 of the purge task, parsed as an int. An empty value or one that does not parse,
   * such as "30d" or " 30", leaves defaultValue in place, while "30" gives 30.
   */
  public  int getRetentionDaysFromConfig(int defaultValue)
  {     
    int rc = defaultValue;
    String retentionDays = getConfigFromTaskDef(1);
 
    if((retentionDays != null) && ! retentionDays.equals(""))
    {
      try
      {
        rc = Integer.valueOf (retentionDays).intValue () ;
      }
      catch( NumberFormatException ex )
      {
        rc = defaultValue;
      }
    }
      
    return rc;
  } 

/**
 * Parameter 3 of the purge task, parsed as a double with the same empty and unparsable fallbacks
 * as the retention days. The result is returned boxed as a Double.
 */
public  Double getCapacityFromConfig(double defaultValue)
{
  double rc = defaultValue;
  String capacity = getConfigFromTaskDef(3);
  
  if((capacity != null) && ! capacity.equals(""))
  {
    try
    {
      rc = Double.valueOf (capacity).doubleValue () ;
    }
    catch( NumberFormatException ex )
    {
      rc = defaultValue;
    }
  }

  return rc;
} 

}
