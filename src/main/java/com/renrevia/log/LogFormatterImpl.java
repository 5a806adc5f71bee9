/*
 * Formats log messages and event lifecycle records into StringBuffers using MessageFormat
 * patterns. The patterns are loaded lazily, one package at a time, from a JDBC message-definition
 * database, with per-language overrides. When a code is missing there, the resource bundle is
 * tried, then a pattern built from the "unknown id" format. The constructor derives the archive
 * name, the language hierarchy and the date formats, and hands the hierarchy to a
 * LogFormatLocator. getDBConnection opens the first connection through that locator, records its
 * URL and default-language flag, and builds the event status map once; every later call opens a
 * new connection from the recorded URL. Lookups cache results in code2MessageInfo and
 * code2EventInfo, and synchronized(this) together with the inCall flag keeps a lookup made during
 * a load from starting another load.
 */
package com.renrevia.log;

import com.renrevia.event.AbstractEventDefinition;
import com.renrevia.event.DelegationEventInstance;
import com.renrevia.event.EventInfo;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventKey;
import com.renrevia.event.EventStatus;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.prep.PrepLogEvents;
import com.renrevia.util.Version;
import com.renrevia.util.io.FileBasedLock;

import gnu.trove.TIntObjectHashMap;
import gnu.trove.TObjectIntHashMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * generic message formatter
 */
public class LogFormatterImpl implements LogFormatter
{
  static
  {
    new String("$Id: LogFormatterImpl.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
  }

  /**
   * the package name of this class - the resource bundle is in this package
   */
  private final static String PACKAGE_NAME = "com.renrevia.log";

  /**
   * the pseudo code for unknown log events
   */
  public final static String UNKNOWN_ID = "UNKNOWN_ID";

  /**
   * where we extracted the message/event defs at runtime
   */
  final static String EXTRACTED_DEF_DB = "data/log/def";

  /**
   * the DB format version
   */
  final static String DB_VERSION = "1.0";

  /**
   * the archive name
   */
  final static String DB_ARCHIVE_NAME = "logevent.db";

  /**
   * the product name
   */
  final static String PRODUCT_NAME = "Search";

  /**
   * a list of dummy keys used for unknown events
   */
  final static ArrayList DUMMY_KEYS;
  /**
   * Fills the ten placeholder keys that getEventInfo hands to unknown events through subList(0,
   * keyCount). An attribute that decodes to more than ten keys therefore makes subList throw
   * IndexOutOfBoundsException, and a count of zero yields an empty key array.
   */
  static
  {
    DUMMY_KEYS = new ArrayList();
    DUMMY_KEYS.add(new EventKey("Key1", "unknwon", false));
    DUMMY_KEYS.add(new EventKey("Key2", "unknwon", false));
    DUMMY_KEYS.add(new EventKey("Key3", "unknwon", false));
    DUMMY_KEYS.add(new EventKey("Key4", "unknwon", false));
    DUMMY_KEYS.add(new EventKey("Key5", "unknwon", false));
    DUMMY_KEYS.add(new EventKey("Key6", "unknwon", false));
    DUMMY_KEYS.add(new EventKey("Key7", "unknwon", false));
    DUMMY_KEYS.add(new EventKey("Key8", "unknwon", false));
    DUMMY_KEYS.add(new EventKey("Key9", "unknwon", false));
    DUMMY_KEYS.add(new EventKey("Key10", "unknwon", false));
  }

  /**
   * the locale we are using
   */
  protected final Locale locale;
  /**
   * the product name
   */
  protected final String productName;
  /**
   * the archive db name
   */
  protected final String dbArchive;

  /**
   * the resource bundle
   */
  protected final ResourceBundle resources;

  /**
   * our language id
   */
  protected final String languageId;

  /**
   * our language hierarchy
   */
  protected final List languageHierarchy;

  /**
   * our log format locator
   */
  protected LogFormatLocator locator;

  /**
   * the URL of our DB connection (same as the one the locator uses)
   */
  protected String connectionURL;

  /**
   * the format we use to format a message when we encounter an unknown code
   */
  protected MessageFormat unknownIdFormat;

  /**
   * cache for message info
   */
  protected Map code2MessageInfo = Collections.synchronizedMap(new HashMap());

  /**
   * map a message package name to the maximum severity loaded for that package
   */
  protected TObjectIntHashMap loadedMessagePackageMap = new TObjectIntHashMap();

  /**
   * cache for event info
   */
  protected Map code2EventInfo = Collections.synchronizedMap(new HashMap());

  /**
   * only so we don't load old stuff twice
   */
  protected HashSet loadedEventPackageSet = new HashSet();

  /**
   * whether existing map is default language
   */
  protected boolean isDefaultLanguage = false;

  /**
   * first time in getDBConnection?
   */
  protected boolean firstTime = true;

  /**
   * map from id to EventStatus
   */
  protected TIntObjectHashMap eventStatusMap;

  /**
   * all event keys
   */
  protected Set allEventKeys;

  /**
   * all event codes
   */
  protected Set allEventCodes;

  /**
   * all modules
   */
  protected Set allModules;

  /**
   * module info indexed by package
   */
  protected Map package2ModuleInfo = new HashMap();

  /**
   * the date format we use
   */
  protected DateFormat dateFormat;

  /**
   * the date time format we use
   */
  protected DateFormat dateTimeFormat;

  /**
   * the time format we use
   */
  protected DateFormat timeFormat;

  /**
   * @param locale
   * @param releaseString
   */
  public LogFormatterImpl(Locale locale, String releaseString)
  {
    // Uses the PRODUCT_NAME constant as the product name; the product name is later lowercased
    // into the Derby database name inside the archive URL.
    this(PRODUCT_NAME, locale, releaseString);
  }

  /**
   * @param productName the product name
   * @param locale the locale to use
   * @param releaseString the version string
   */
  public LogFormatterImpl(String productName, Locale locale,
      String releaseString)
  {
    this.locale = locale;
    this.productName = productName;
    // A null or empty release string keeps the plain archive name. Otherwise the release is
    // inserted before the extension, so release "5.2" turns the archive name into
    // "logevent-5.2.db", because lastIndexOf(".") finds index 8.
    if ((releaseString == null) || (releaseString.length() <= 0))
    {
      this.dbArchive = DB_ARCHIVE_NAME;
    }
    else
    {
      int idx = DB_ARCHIVE_NAME.lastIndexOf(".");
      if (idx > 0)
      {
        this.dbArchive = DB_ARCHIVE_NAME.substring(0, idx) + "-"
            + releaseString + DB_ARCHIVE_NAME.substring(idx);
      }
      else
      {
        // Taken only when the name has no dot after its first character; the release is then
        // appended at the end, giving "name-release".
        this.dbArchive = DB_ARCHIVE_NAME + "-" + releaseString;
      }
    }

    // Resolves the IQResourceBundle family in this package for the given locale, using the
    // standard ResourceBundle fallback from the most specific locale down to the base bundle.
    this.resources = ResourceBundle.getBundle(PACKAGE_NAME
        + ".IQResourceBundle", locale);

    if (this.resources == null)
    {
      throw new RenreviaRuntimeException("couldn't load resource bundle");
    }

    // Builds the lookup order from most to least specific by inserting each longer tag at index 0.
    // For example, language "de", country "AT" and variant "EURO" give ["de-AT_EURO", "de-AT",
    // "de"], and languageId becomes "de-AT_EURO"; a language-only locale gives just ["en"].
    this.languageHierarchy = new ArrayList();
    String temp = locale.getLanguage();
    this.languageHierarchy.add(0, temp);
    if (locale.getCountry().length() > 0)
    {
      // The country is joined with "-" and the variant with "_", which differs from
      // Locale.toString. The database override queries compare against exactly these strings.
      temp += ("-" + locale.getCountry());
      this.languageHierarchy.add(0, temp);
    }

    if (locale.getVariant().length() > 0)
    {
      temp += ("_" + locale.getVariant());
      this.languageHierarchy.add(0, temp);
    }
    this.languageId = temp;

    // The locator receives the same list object that checkDBVersion later shrinks, by removing the
    // default languages the database reports.
    this.locator = new LogFormatLocator(productName, releaseString,
        this.languageId, this.languageHierarchy);

    // All three formatters use the SHORT style of the constructor's locale; formatDate,
    // formatDateTime, formatTime and formatEventTime reuse these instances.
    this.dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
    this.dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
        DateFormat.SHORT, locale);
    this.timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);

    // The UNKNOWN_ID pattern comes from the bundle when present, and the built-in literal is the
    // fallback. MessageInfo.buildDynamic later receives this format for codes that neither the
    // database nor the bundle knows.
    String unknownIdFormatString = null;
    try
    {
      unknownIdFormatString = resources.getString(UNKNOWN_ID);
    }
    catch (MissingResourceException ex)
    {
      unknownIdFormatString = "UNKNOWN MESSAGE ID \"{0}\" called with: ";
    }
    this.unknownIdFormat = new MessageFormat(unknownIdFormatString);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.renrevia.log.LogFormatter#formatMessage(java.lang.StringBuffer,
   *      com.renrevia.log.MessageInfo, java.lang.Object[])
   */
  public StringBuffer formatMessage(StringBuffer buf, MessageInfo mi,
      Object[] args)
  {
    // MessageFormat appends to buf and returns it. An argument index beyond the end of args, or
    // any index when args is null, is written literally as {n}, as MessageFormat defines.
    buf = mi.format.format(args, buf, null);

    // After the text, at most one trailing detail is appended: a stack trace or a Throwable-typed
    // key value. The loop returns at the first match, so later arguments are never inspected.
    if (args != null)
    {
      EventKey[] eventKeys = null;
      // Reads only the event cache and never triggers a database load. A message whose event was
      // not looked up earlier therefore gets no key-type check, only the instanceof Throwable
      // test.
      EventInfo eventInfo = (EventInfo) code2EventInfo.get(mi.code);
      int eventKeyLength = 0;

      if (eventInfo != null)
      {
        eventKeys = eventInfo.keys;
        eventKeyLength = eventKeys.length;
      }

      int argsLength = args.length;

      for (int i = 0; i < argsLength; i++)
      {
        // A real Throwable argument gets a newline and its full stack trace. For args {"x",
        // ioException} the output is the formatted pattern, then "\n", then the trace of
        // ioException.
        if (args[i] instanceof Throwable)
        {
          buf.append("\n");
          buf.append(RenreviaException.getFullStackTrace((Throwable) args[i]));
          return buf;
        }
        else
        {
          // check event
          if ((eventKeyLength > 0) && (i < eventKeyLength))
          {
            EventKey eventKey = eventKeys[i];
            // A key declared as "Throwable" whose value is not a Throwable object, such as an
            // already-rendered trace string, is appended via its toString after a newline.
            if (eventKey != null && eventKey.type.equals("Throwable"))
            {
              buf.append("\n");
              buf.append(args[i]);
              return buf;
            }
          }
        }
      }
      return buf;
    }
    else
    {
      return buf;
    }
  }

  /**
   * format an event time followed by ": "
   * 
   * @param buf the buffer to write to
   * @param timestamp the timestamp
   * @return the buffer (for chaining)
   */
  public StringBuffer formatEventTime(StringBuffer buf, long timestamp)
  {
    // Writes the short date-time of the millisecond timestamp followed by ": "; the compact
    // (detail=false) variants of the event formatters use this as their header.
    formatDateTime(buf, new Date(timestamp));
    buf.append(": ");
    return buf;
  }

  /**
   * format the message with extra details. Currently this method just calls
   * formatMessage().
   * 
   * @param buf the buffer
   * @param mi the MessageInfo
   * @param args the args to the message
   * @return the buffer modified
   */
  protected StringBuffer formatMessageExtraDetail(StringBuffer buf,
      MessageInfo mi, Object[] args)
  {
    // Every detailed event header is produced through this method. A subclass that overrides it
    // changes all start, end, record, delegate, receive, suspend and resume headers, while the
    // event's own message body still goes through formatMessage directly.
    buf = formatMessage(buf, mi, args);
    return buf;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.renrevia.log.LogFormatter#formatStartEvent(java.lang.StringBuffer,
   *      com.renrevia.log.MessageInfo,
   *      com.renrevia.event.EventInstance)
   */
  public StringBuffer formatStartEvent(StringBuffer buf, MessageInfo messageInfo, EventInstance eventInstance)
  {
    // Single-argument convenience overload that always asks for the detailed header.
    return formatStartEvent(buf, messageInfo, eventInstance, true);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.renrevia.log.LogFormatter#formatStartEvent(java.lang.StringBuffer,
   *      com.renrevia.log.MessageInfo,
   *      com.renrevia.event.EventInstance, boolean)
   */
  public StringBuffer formatStartEvent(StringBuffer buf, MessageInfo messageInfo, EventInstance eventInstance, boolean detail)
  {
    if (detail)
    {
      // The header pattern receives the event code, the store string id and the start time as a
      // Date, in that argument order.
      Object[] args = new Object[] { eventInstance.getCode(),
          eventInstance.getStoreStringId(),
          new Date(eventInstance.getStartTime()) };
      MessageInfo mi = getMessageInfo(LogEvents.FORMAT_START_EVENT, args);
      buf = formatMessageExtraDetail(buf, mi, args);
    }
    else
    {
      // Compact form: only the start timestamp and ": " precede the event's message.
      formatEventTime(buf, eventInstance.getStartTime());
    }

    // The event body is appended last, so any stack trace from a Throwable argument ends the
    // output after the header.
    buf = formatMessage(buf, messageInfo, eventInstance.getArguments());
    return buf;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.renrevia.log.LogFormatter#formatEndEvent(java.lang.StringBuffer,
   *      com.renrevia.log.MessageInfo,
   *      com.renrevia.event.EventInstance)
   */
  public StringBuffer formatEndEvent(StringBuffer buf, MessageInfo messageInfo, EventInstance eventInstance)
  {
    return formatEndEvent(buf, messageInfo, eventInstance, true);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.renrevia.log.LogFormatter#formatEndEvent(java.lang.StringBuffer,
   *      com.renrevia.log.MessageInfo,
   *      com.renrevia.event.EventInstance, boolean)
   */
  public StringBuffer formatEndEvent(StringBuffer buf,
      MessageInfo messageInfo, EventInstance eventInstance, boolean detail)
  {
    if (detail)
    {
      // Only a status greater than zero selects the "with status" pattern, which takes a fifth
      // argument: the status display text from getEventStatus, looked up in the database map when
      // loaded and in the defaults otherwise.
      if (eventInstance.getStatus() > 0)
      {
        // The duration is boxed as a Long so that MessageFormat can apply number formatting to
        // argument 3.
        Object[] args = new Object[] { eventInstance.getCode(),
            eventInstance.getStoreStringId(),
            new Date(eventInstance.getEndTime()),
            new Long(eventInstance.getDuration()),
            getEventStatus(eventInstance).displayValue };
        MessageInfo mi = getMessageInfo(
            LogEvents.FORMAT_END_EVENT_WITH_STATUS, args);
        buf = formatMessageExtraDetail(buf, mi, args);
      }
      else
      {
        Object[] args = new Object[] { eventInstance.getCode(),
            eventInstance.getStoreStringId(),
            new Date(eventInstance.getEndTime()),
            new Long(eventInstance.getDuration()) };
        MessageInfo mi = getMessageInfo(LogEvents.FORMAT_END_EVENT, args);
        buf = formatMessageExtraDetail(buf, mi, args);
      }
    }
    else
    {
      formatEventTime(buf, eventInstance.getEndTime());
    }
    buf = formatMessage(buf, messageInfo, eventInstance.getArguments());
    return buf;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.renrevia.log.LogFormatter#formatRecordEvent(java.lang.StringBuffer,
   *      com.renrevia.log.MessageInfo,
   *      com.renrevia.event.EventInstance)
   */
  public StringBuffer formatRecordEvent(StringBuffer buf, MessageInfo messageInfo, EventInstance eventInstance)
  {
    return formatRecordEvent(buf, messageInfo, eventInstance, true);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.renrevia.log.LogFormatter#formatRecordEvent(java.lang.StringBuffer,
   *      com.renrevia.log.MessageInfo,
   *      com.renrevia.event.EventInstance, boolean)
   */
  public StringBuffer formatRecordEvent(StringBuffer buf,
      MessageInfo messageInfo, EventInstance eventInstance, boolean detail)
  {
    if (detail)
    {
      // Unlike end events, which show any positive status, a record event carries status text only
      // when its status equals EVENT_FAILURE.
      if (eventInstance.getStatus() == EventInstance.EVENT_FAILURE)
      {
        Object[] args = new Object[] { eventInstance.getCode(),
            eventInstance.getStoreStringId(),
            new Date(eventInstance.getStartTime()),
            getEventStatus(eventInstance).displayValue };
        MessageInfo mi = getMessageInfo(
            LogEvents.FORMAT_RECORD_EVENT_WITH_STATUS, args);
        buf = formatMessageExtraDetail(buf, mi, args);
      }
      else
      {
        Object[] args = new Object[] { eventInstance.getCode(),
            eventInstance.getStoreStringId(),
            new Date(eventInstance.getStartTime()) };
        MessageInfo mi = getMessageInfo(LogEvents.FORMAT_RECORD_EVENT, args);
        buf = formatMessageExtraDetail(buf, mi, args);
      }
    }
    else
    {
      formatEventTime(buf, eventInstance.getStartTime());
    }
    buf = formatMessage(buf, messageInfo, eventInstance.getArguments());
    return buf;
  }

  /**
   * add to event stack trace
   * 
   * @param sb
   * @param eventInstance
   */
  private void addEventStackTrace(StringBuffer sb, EventInstance eventInstance)
  {
    sb.append(System.getProperty("line.separator"));

    String packageName = eventInstance.getModule();
    String code = eventInstance.getCode();
    sb.append("        at ").append(packageName).append("::").append(code)
        .append("(id=").append(eventInstance.getStoreStringId()).append(
            "; line=").append(eventInstance.getStartLineNumber());

    Object[] args = eventInstance.getArguments();
    // The keys section is left out entirely when the arguments are null or empty, giving
    // "...(id=7; line=12)".
    if (args != null && args.length > 0)
    {
      sb.append("; keys= ");
      for (int i = 0; i < args.length; i++)
      {
        if (args[i] == null)
        {
          sb.append("null");
        }
        else
        {
          sb.append(args[i].toString());
        }

        sb.append(", ");
      }
    }
    sb.append(")");
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.renrevia.log.LogFormatter#formatDelegateEvent(java.lang.StringBuffer,
   *      com.renrevia.log.MessageInfo,
   *      com.renrevia.event.EventInstance)
   */
  public StringBuffer formatDelegateEvent(StringBuffer buf, MessageInfo messageInfo, EventInstance eventInstance)
  {
    return formatDelegateEvent(buf, messageInfo, eventInstance, true);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.renrevia.log.LogFormatter#formatDelegateEvent(java.lang.StringBuffer,
   *      com.renrevia.log.MessageInfo,
   *      com.renrevia.event.EventInstance, boolean)
   */
  public StringBuffer formatDelegateEvent(StringBuffer buf, MessageInfo messageInfo, EventInstance eventInstance, boolean detail)
  {
    if (detail)
    {
      // The delegate header has the same three arguments as the start header (code, store id and
      // start time) but uses the FORMAT_DELEGATE_EVENT pattern.
      Object[] args = new Object[] { eventInstance.getCode(),
          eventInstance.getStoreStringId(),
          new Date(eventInstance.getStartTime()) };
      MessageInfo mi = getMessageInfo(LogEvents.FORMAT_DELEGATE_EVENT, args);
      buf = formatMessageExtraDetail(buf, mi, args);
    }
    else
    {
      formatEventTime(buf, eventInstance.getStartTime());
    }

    buf = formatMessage(buf, messageInfo, eventInstance.getArguments());
    return buf;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.renrevia.log.LogFormatter#formatReceiveEvent(java.lang.StringBuffer,
   *      com.renrevia.log.MessageInfo,
   *      com.renrevia.event.EventInstance)
   */
  public StringBuffer formatReceiveEvent(StringBuffer buf,
      MessageInfo messageInfo, EventInstance eventInstance)
  {
    return formatReceiveEvent(buf, messageInfo, eventInstance, true);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.renrevia.log.LogFormatter#formatReceiveEvent(java.lang.StringBuffer,
   *      com.renrevia.log.MessageInfo,
   *      com.renrevia.event.EventInstance, boolean)
   */
  public StringBuffer formatReceiveEvent(StringBuffer buf,
      MessageInfo messageInfo, EventInstance eventInstance, boolean detail)
  {
    if (detail)
    {
      // The receive header uses the receiving instance's own code and store id, even when the body
      // below is replaced by a delegated message.
      Object[] args = new Object[] { eventInstance.getCode(),
          eventInstance.getStoreStringId(),
          new Date(eventInstance.getStartTime()) };
      MessageInfo mi = getMessageInfo(LogEvents.FORMAT_RECEIVED_EVENT, args);
      buf = formatMessageExtraDetail(buf, mi, args);
    }
    else
    {
      formatEventTime(buf, eventInstance.getStartTime());
    }

    // For a delegation instance the passed messageInfo is discarded. The body is then formatted
    // with the delegated message definition, resolved through getMessageInfo, using this
    // instance's arguments.
    if (eventInstance instanceof DelegationEventInstance)
    {
      DelegationEventInstance dei = (DelegationEventInstance) eventInstance;
      messageInfo = getMessageInfo(dei.getDelegatedMessageDefinition(),
          eventInstance.getArguments());
    }

    buf = formatMessage(buf, messageInfo, eventInstance.getArguments());
    return buf;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.renrevia.log.LogFormatter#formatSuspendEvent(java.lang.StringBuffer,
   *      com.renrevia.log.MessageInfo, com.renrevia.event.EventInstance,
   *      long)
   */
  public StringBuffer formatSuspendEvent(StringBuffer buf, MessageInfo messageInfo, EventInstance eventInstance, long time)
  {
    return formatSuspendEvent(buf, messageInfo, eventInstance, time, true);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.renrevia.log.LogFormatter#formatSuspendEvent(java.lang.StringBuffer,
   *      com.renrevia.log.MessageInfo, com.renrevia.event.EventInstance,
   *      long, boolean)
   */
  public StringBuffer formatSuspendEvent(StringBuffer buf,
      MessageInfo messageInfo, EventInstance eventInstance, long time,
      boolean detail)
  {
    // The header is always built from the FORMAT_SUSPEND_EVENT pattern, and its timestamp is the
    // supplied time rather than any time stored on the instance.
    Object[] args = new Object[] { eventInstance.getCode(),
        eventInstance.getStoreStringId(), new Date(time) };
    MessageInfo mi = getMessageInfo(LogEvents.FORMAT_SUSPEND_EVENT, args);
    buf = formatMessageExtraDetail(buf, mi, args);

    buf = formatMessage(buf, messageInfo, eventInstance.getArguments());
    return buf;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.renrevia.log.LogFormatter#formatResumeEvent(java.lang.StringBuffer,
   *      com.renrevia.log.MessageInfo, com.renrevia.event.EventInstance,
   *      long)
   */
  public StringBuffer formatResumeEvent(StringBuffer buf,
      MessageInfo messageInfo, EventInstance eventInstance, long time)
  {
    return formatResumeEvent(buf, messageInfo, eventInstance, time, true);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.renrevia.log.LogFormatter#formatResumeEvent(java.lang.StringBuffer,
   *      com.renrevia.log.MessageInfo, com.renrevia.event.EventInstance,
   *      long, boolean)
   */
  public StringBuffer formatResumeEvent(StringBuffer buf,
      MessageInfo messageInfo, EventInstance eventInstance, long time,
      boolean detail)
  {
    // Same shape as the suspend header: the code, the store id and the supplied resume time fill
    // the FORMAT_RESUME_EVENT pattern.
    Object[] args = new Object[] { eventInstance.getCode(),
        eventInstance.getStoreStringId(), new Date(time) };
    MessageInfo mi = getMessageInfo(LogEvents.FORMAT_RESUME_EVENT, args);
    buf = formatMessageExtraDetail(buf, mi, args);

    buf = formatMessage(buf, messageInfo, eventInstance.getArguments());
    return buf;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.renrevia.log.LogFormatter#formatMessage(java.lang.StringBuffer,
   *      com.renrevia.log.MessageDefinition, java.lang.Object[])
   */
  public StringBuffer formatMessage(StringBuffer buf, MessageDefinition msg,
      Object[] args)
  {
    // Resolves the definition through the cache, the database, the bundle or the dynamic fallback,
    // then formats it with the same args. The args array also sets the argument count of a
    // dynamically built fallback.
    MessageInfo info = getMessageInfo(msg, args);
    return formatMessage(buf, info, args);
  }

  /**
   * format a start event
   * 
   * @param buf the buffer
   * @param eventInstance the event
   * @return the buffer
   */
  public StringBuffer formatStartEvent(StringBuffer buf,
      EventInstance eventInstance)
  {
    // The MessageInfo comes from the instance's message definition and arguments, so callers need
    // not look it up themselves.
    MessageInfo info = getMessageInfo(eventInstance);
    return formatStartEvent(buf, info, eventInstance);
  }

  /**
   * format a end event
   * 
   * @param buf the buffer
   * @param eventInstance the event
   * @return the buffer
   */
  public StringBuffer formatEndEvent(StringBuffer buf,
      EventInstance eventInstance)
  {
    MessageInfo info = getMessageInfo(eventInstance);
    return formatEndEvent(buf, info, eventInstance);
  }

  /**
   * format a recordEvent
   * 
   * @param buf the buffer
   * @param eventInstance the event
   * @return the buffer
   */
  public StringBuffer formatRecordEvent(StringBuffer buf,
      EventInstance eventInstance)
  {
    MessageInfo info = getMessageInfo(eventInstance);
    return formatRecordEvent(buf, info, eventInstance);
  }

  /**
   * format a delegateEvent
   * 
   * @param buf the buffer
   * @param eventInstance the event
   * @return the buffer
   */
  public StringBuffer formatDelegateEvent(StringBuffer buf,
      EventInstance eventInstance)
  {
    MessageInfo info = getMessageInfo(eventInstance);
    return formatDelegateEvent(buf, info, eventInstance);
  }

  /**
   * format a receiveEvent
   * 
   * @param buf the buffer
   * @param eventInstance the event
   * @return the buffer
   */
  public StringBuffer formatReceiveEvent(StringBuffer buf,
      EventInstance eventInstance)
  {
    MessageInfo info = getMessageInfo(eventInstance);
    return formatReceiveEvent(buf, info, eventInstance);
  }

  /**
   * format a suspendEvent
   * 
   * @param buf the buffer
   * @param eventInstance the event
   * @param time the time of the suspend
   * @return the buffer
   */
  public StringBuffer formatSuspendEvent(StringBuffer buf,
      EventInstance eventInstance, long time)
  {
    MessageInfo info = getMessageInfo(eventInstance);
    return formatSuspendEvent(buf, info, eventInstance, time);
  }

  /**
   * format a resumeEvent
   * 
   * @param buf the buffer
   * @param eventInstance the event
   * @param time the time of the resume
   * @return the buffer
   */
  public StringBuffer formatResumeEvent(StringBuffer buf,
      EventInstance eventInstance, long time)
  {
    MessageInfo info = getMessageInfo(eventInstance);
    return formatResumeEvent(buf, info, eventInstance, time);
  }

  /**
   * set while loading from the DB, so nested lookups don't load again
   */
  protected boolean inCall = false;

  /*
   * (non-Javadoc)
   * 
   * @see com.renrevia.log.LogFormatter#getMessageInfo(java.lang.String,
   *      java.lang.String, int, java.lang.Object[])
   */
  public MessageInfo getMessageInfo(
      String module, String code, int attribute, Object[] args)
  {
    // The cache is a synchronized map, so this first read needs no lock; only misses go on to the
    // locked loading path.
    MessageInfo rc = (MessageInfo) code2MessageInfo.get(code);
    if (rc == null)
    {
      // Only one thread at a time can load, and the inCall flag makes a lookup reached during a
      // load skip loading again. The finally block clears the flag even when the load throws.
      synchronized (this)
      {
        if (!inCall)
        {
          inCall = true;
          try
          {
            // The attribute's decoded severity caps the load, so only messages of that package up
            // to that severity are fetched into code2MessageInfo.
            this.loadMessagesByPackageFromDB(module, MessageDefinition.decodeSeverity(attribute));
            rc = (MessageInfo) code2MessageInfo.get((code));
          }
          finally
          {
            inCall = false;
          }
        }
      }

      // The code was still missing after the load, or no load ran because one was already in
      // progress, so the resource bundle keyed by the code is tried next.
      if (rc == null)
      {
        try
        {
          String formatString = resources.getString(code);
          MessageFormat format = new MessageFormat(formatString);
          // getFormatsByArgumentIndex returns one slot for every index up to the highest one used,
          // so "{0} and {2}" counts as 3 arguments even though index 1 never appears.
          Format[] tmp = format.getFormatsByArgumentIndex();
          int argCount = tmp != null ? tmp.length : 0;
          rc = new MessageInfo("unknown", code, attribute, format,
              argCount);
        }
        catch (MissingResourceException ex)
        {
          // Last resort: a message built from unknownIdFormat, sized by the number of arguments
          // the caller passed, with zero for null.
          int argCount = args != null ? args.length : 0;
          rc = MessageInfo.buildDynamic(unknownIdFormat, this.locale, module, code,
              attribute, argCount);
        }
      }

      synchronized (this)
      {
        // The result, including a fallback, is cached unless a load is running, so later lookups
        // of the same code return the same object without retrying the database or the bundle.
        if (!inCall) code2MessageInfo.put(code, rc);
      }
    }

    return rc;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.renrevia.log.LogFormatter#getMessageInfo(java.lang.String,
   *      java.lang.String, int, java.lang.Object[], java.lang.String)
   */
  public MessageInfo getMessageInfo(String module, String code, int attribute,
      Object[] args, String alternatePrefix)
  {
    // The prefix is simply prepended to the code, so prefix "_SHORT_" and code "PREPARE_REQUEST"
    // look up "_SHORT_PREPARE_REQUEST"; a null prefix leaves the code unchanged.
    String fullCode = (alternatePrefix != null ? alternatePrefix + code : code);
    return getMessageInfo(module, fullCode, attribute, args);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.renrevia.log.LogFormatter#getMessageInfo(com.renrevia.log.MessageDefinition,
   *      java.lang.Object[])
   */
  public MessageInfo getMessageInfo(MessageDefinition msg, Object[] arguments)
  {
    // Unpacks the module, code and attribute of the definition and delegates to the four-argument
    // lookup.
    return getMessageInfo(msg.module, msg.code, msg.attribute, arguments);
  }

  /**
   * get the message info for an event
   * 
   * @param eventInstance the event
   * @return the MessageInfo
   */
  public MessageInfo getMessageInfo(EventInstance eventInstance)
  {
    return getMessageInfo(eventInstance.getMessageDefinition(), eventInstance.getArguments());
  }

  /*
   * load all messages that match package and maxSeverity
   */
  protected void loadMessagesByPackageFromDB(String module, int maxSeverity)
  {
    // A value of -1 means the package was never loaded. Otherwise it holds the highest severity
    // loaded so far, so each load fetches only the missing band (min, max].
    int minSeverity = -1;
    if (loadedMessagePackageMap.containsKey(module))
    {
      minSeverity = loadedMessagePackageMap.get(module);
    }

    // Example: a first call with max 3 loads severities 0 to 3 and records 3. A later call with
    // max 5 loads only 4 to 5, and a call with max 2 does nothing, because 3 is not below 2.
    if (minSeverity < maxSeverity)
    {
      Connection conn = this.getDBConnection();
      if (conn != null)
      {
        PreparedStatement ps = null;
        ResultSet rs = null;
        PreparedStatement ps2 = null;
        ResultSet rs2 = null;

        try
        {
          HashMap i18nOverrides = new HashMap();
          int maxCount = this.languageHierarchy.size();
          // Override queries are skipped when the locale is a default language of the database, or
          // when checkDBVersion has removed every entry from the hierarchy.
          if (!isDefaultLanguage && maxCount > 0)
          {
            // get all map overrides for this package
            ps2 = conn
                .prepareStatement("select code, format from messageI18N where package = ? and language = ?");
            ps2.setString(1, module);
            // Languages are queried from most to least specific, and an existing key is never
            // replaced. A "de-AT" format therefore wins over a "de" format for the same code,
            // while rows with a null format leave the code open for a less specific language.
            for (int i = 0; i < maxCount; i++)
            {
              String check = (String) this.languageHierarchy.get(i);
              ps2.setString(2, check);
              rs2 = ps2.executeQuery();
              while (rs2.next())
              {
                String dbCode = rs2.getString(1);
                String format = rs2.getString(2);
                if (format != null
                    && (!i18nOverrides.containsKey(dbCode)))
                {
                  i18nOverrides.put(dbCode, format);
                }
              }
              rs2.close();
            }
            ps2.close();
          }

          ps = conn
              .prepareStatement("select code, severity, options, keyCount, format, etl from message where package = ? and severity > ? and severity <= ?");
          ps.setString(1, module);
          ps.setInt(2, minSeverity);
          ps.setInt(3, maxSeverity);
          // The severity bounds make the query return only rows not loaded before. Codes from
          // earlier bands stay in the cache unchanged.
          rs = ps.executeQuery();

          while (rs.next())
          {
            String dbCode = rs.getString(1);
            int severityId = rs.getInt(2);
            String options = rs.getString(3);
            int keyCount = rs.getInt(4);
            String format = rs.getString(5);

            // The options column is decoded into an int option mask that is stored on the
            // MessageInfo.
            int option = MessageDefinition.decodeOptions(options);

            if (i18nOverrides.containsKey(dbCode))
            {
              format = (String) i18nOverrides.get(dbCode);
            }

            // keyCount comes from the database rather than from the pattern, unlike the bundle
            // fallback, which counts argument indexes.
            MessageInfo info = new MessageInfo(module, dbCode, severityId,
                option, keyCount, new MessageFormat(format));
            // Database entries overwrite any cached fallback that used the same code.
            this.code2MessageInfo.put(dbCode, info);
          }
        }
        catch (SQLException ex)
        {
          // An SQLException is only printed. Messages put before the failure stay cached, and the
          // band is still marked as loaded below.
          ex.printStackTrace();
        }
        finally
        {
          if (rs != null)
          {
            try
            {
              rs.close();
            }
            catch (SQLException ex)
            {
              // ignore
            }
          }
          if (ps != null)
          {
            try
            {
              ps.close();
            }
            catch (SQLException ex)
            {
              // ignore
            }
          }

          if (rs2 != null)
          {
            try
            {
              rs2.close();
            }
            catch (SQLException ex)
            {
              // ignore
            }
          }
          if (ps2 != null)
          {
            try
            {
              ps2.close();
            }
            catch (SQLException ex)
            {
              // ignore
            }
          }

          // The connection is closed here because getDBConnection hands out a connection that the
          // caller owns.
          if (conn != null)
          {
            try
            {
              conn.close();
            }
            catch (SQLException ex)
            {
              // ignore
            }
          }
        }
      }
      // The band is recorded even when no connection was available or the query failed, so that
      // band is not queried again for this package.
      synchronized (this)
      {
        this.loadedMessagePackageMap.put(module, maxSeverity);
      }
    }
  }

  /*
   * load all events that match package
   */
  protected void loadEventByPackageFromDB(String module)
  {
    boolean loaded = false;
    synchronized (this)
    {
      // The membership test runs under the lock, but the load itself runs outside it. Callers such
      // as getEventInfo and getEventInfos hold the lock and set inCall around this call.
      if (this.loadedEventPackageSet.contains(module))
      {
        loaded = true;
      }
    }

    if (!loaded)
    {
      Connection conn = this.getDBConnection();
      if (conn != null)
      {
        PreparedStatement ps = null;
        ResultSet rs = null;
        PreparedStatement ps2 = null;
        ResultSet rs2 = null;
        PreparedStatement ps3 = null;
        ResultSet rs3 = null;

        try
        {
          HashMap i18nOverrides = new HashMap();
          int maxCount = this.languageHierarchy.size();
          if (!isDefaultLanguage && maxCount > 0)
          {
            // get all map overrides for this package
            ps2 = conn
                .prepareStatement("select code, description, action, consequence from eventI18N where package = ? and language = ?");
            ps2.setString(1, module);
            // Overrides are merged field by field from most to least specific language. If "de-AT"
            // supplies only a description and "de" supplies an action, the event gets the
            // description from "de-AT" and the action from "de".
            for (int i = 0; i < maxCount; i++)
            {
              String check = (String) this.languageHierarchy.get(i);
              ps2.setString(2, check);
              rs2 = ps2.executeQuery();
              while (rs2.next())
              {
                String dbCode = rs2.getString(1);
                String description = rs2.getString(2);
                String action = rs2.getString(3);
                String consequence = rs2.getString(4);

                String[] i18nEvent = null;
                i18nEvent = (String[]) i18nOverrides.get(dbCode);
                if (i18nEvent == null)
                {
                  // [0]=description;[1]=action;[2]=consequence
                  i18nEvent = new String[3];
                  i18nOverrides.put(dbCode, i18nEvent);
                }

                if (description != null && i18nEvent[0] == null)
                {
                  i18nEvent[0] = description;
                }
                if (action != null && i18nEvent[1] == null)
                {
                  i18nEvent[1] = action;
                }
                if (consequence != null && i18nEvent[2] == null)
                {
                  i18nEvent[2] = consequence;
                }
              }
              rs2.close();
            }
            ps2.close();
          }

          ps = conn
              .prepareStatement("select code, type, keyCount, description, action, consequence from event where package = ?");
          ps.setString(1, module);

          // The key query is prepared once and rebound per event code. The order by position makes
          // the key array line up with argument positions, which formatMessage relies on when
          // matching Throwable-typed keys.
          ps3 = conn
              .prepareStatement("select name, type from eventKey where package = ? and code = ? order by position");
          ps3.setString(1, module);

          rs = ps.executeQuery();

          while (rs.next())
          {
            String dbCode = rs.getString(1);
            String type = rs.getString(2);
            String description = rs.getString(4);
            String action = rs.getString(5);
            String consequence = rs.getString(6);

            ps3.setString(2, dbCode);
            // Each new executeQuery on ps3 closes the previous rs3 under the JDBC rules for
            // statement reuse, so only the last rs3 needs closing in the finally block.
            rs3 = ps3.executeQuery();
            ArrayList keys = new ArrayList();

            while (rs3.next())
            {
              String keyName = rs3.getString(1);
              String keyType = rs3.getString(2);
              EventKey key = new EventKey(keyName, keyType, false);
              keys.add(key);
            }

            // see if we found any overrides
            String[] i18nEvent = null;
            // Only the non-null override fields replace the base-table text; the missing ones keep
            // the database value.
            if (i18nOverrides.containsKey(dbCode))
            {
              i18nEvent = (String[]) i18nOverrides.get(dbCode);

              if (i18nEvent[0] != null)
              {
                description = i18nEvent[0];
              }
              if (i18nEvent[1] != null)
              {
                action = i18nEvent[1];
              }
              if (i18nEvent[2] != null)
              {
                consequence = i18nEvent[2];
              }
            }

            // The type column goes into the EventInfo type slot, and the keys carry the names and
            // types read from eventKey.
            EventInfo info = new EventInfo(module, dbCode, type, description,
                action, consequence, (EventKey[]) keys
                    .toArray(new EventKey[0]));
            // Entries added here overwrite cached dynamic EventInfo objects that used the same
            // code.
            this.code2EventInfo.put(dbCode, info);
          }
        }
        catch (SQLException ex)
        {
          ex.printStackTrace();
        }
        finally
        {
          if (rs != null)
          {
            try
            {
              rs.close();
            }
            catch (SQLException ex)
            {
              // ignore
            }
          }
          if (ps != null)
          {
            try
            {
              ps.close();
            }
            catch (SQLException ex)
            {
              // ignore
            }
          }

          if (rs2 != null)
          {
            try
            {
              rs2.close();
            }
            catch (SQLException ex)
            {
              // ignore
            }
          }
          if (ps2 != null)
          {
            try
            {
              ps2.close();
            }
            catch (SQLException ex)
            {
              // ignore
            }
          }

          if (rs3 != null)
          {
            try
            {
              rs3.close();
            }
            catch (SQLException ex)
            {
              // ignore
            }
          }
          if (ps3 != null)
          {
            try
            {
              ps3.close();
            }
            catch (SQLException ex)
            {
              // ignore
            }
          }

          if (conn != null)
          {
            try
            {
              conn.close();
            }
            catch (SQLException ex)
            {
              // ignore
            }
          }
        }
      }
    }
    // The package is marked as loaded even when the connection was null or the query failed, so
    // later calls do not query it again.
    synchronized (this)
    {
      this.loadedEventPackageSet.add(module);
    }
  }

  /*
   * load all distinct event codes
   */
  protected Set loadEventCodesFromDB()
  {
    // Collects distinct event codes into a HashSet, so the ORDER BY in the query has no effect on
    // iteration order. The set is empty when no connection is available or the query fails.
    HashSet rc = new HashSet();
    Connection conn = this.getDBConnection();
    if (conn != null)
    {
      PreparedStatement ps = null;
      ResultSet rs = null;

      try
      {
        ps = conn
            .prepareStatement("select distinct code from event order by code");

        rs = ps.executeQuery();

        while (rs.next())
        {
          String dbCode = rs.getString(1);
          rc.add(dbCode);
        }
      }
      catch (SQLException ex)
      {
        ex.printStackTrace();
      }
      finally
      {
        if (rs != null)
        {
          try
          {
            rs.close();
          }
          catch (SQLException ex)
          {
            // ignore
          }
        }
        if (ps != null)
        {
          try
          {
            ps.close();
          }
          catch (SQLException ex)
          {
            // ignore
          }
        }

        if (conn != null)
        {
          try
          {
            conn.close();
          }
          catch (SQLException ex)
          {
            // ignore
          }
        }
      }
    }

    return rc;
  }

  /*
   * load all distinct event keys
   */
  protected Set loadEventKeysFromDB()
  {
    HashSet rc = new HashSet();
    Connection conn = this.getDBConnection();
    if (conn != null)
    {
      PreparedStatement ps = null;
      ResultSet rs = null;

      try
      {
        ps = conn
            .prepareStatement("select distinct code, name from eventKey order by code");

        rs = ps.executeQuery();

        while (rs.next())
        {
          String dbCode = rs.getString(1);
          String dbName = rs.getString(2);
          // Each EventKey here is built from the code and name columns of eventKey in that order.
          // Duplicates collapse according to EventKey's own equality.
          EventKey key = new EventKey(dbCode, dbName, false);
          rc.add(key);
        }
      }
      catch (SQLException ex)
      {
        ex.printStackTrace();
      }
      finally
      {
        if (rs != null)
        {
          try
          {
            rs.close();
          }
          catch (SQLException ex)
          {
            // ignore
          }
        }
        if (ps != null)
        {
          try
          {
            ps.close();
          }
          catch (SQLException ex)
          {
            // ignore
          }
        }
        if (conn != null)
        {
          try
          {
            conn.close();
          }
          catch (SQLException ex)
          {
            // ignore
          }
        }
      }
    }

    return rc;
  }

  /*
   * load all distinct modules
   */
  protected Set loadModulesFromDB()
  {
    HashSet rc = new HashSet();
    Connection conn = this.getDBConnection();
    if (conn != null)
    {
      PreparedStatement ps = null;
      ResultSet rs = null;
      PreparedStatement ps2 = null;
      ResultSet rs2 = null;

      try
      {
        HashMap i18nOverrides = new HashMap();
        int maxCount = this.languageHierarchy.size();
        // Module overrides are keyed by the base module name, and each language is queried without
        // a package filter.
        if (!isDefaultLanguage && maxCount > 0)
        {
          // get all map overrides
          ps2 = conn
              .prepareStatement("select baseModule, module, description from moduleI18N where language = ?");
          for (int i = 0; i < maxCount; i++)
          {
            String check = (String) this.languageHierarchy.get(i);
            ps2.setString(1, check);
            rs2 = ps2.executeQuery();
            while (rs2.next())
            {
              String dbBaseModule = rs2.getString(1);
              String dbModule = rs2.getString(2);
              String dbDescription = rs2.getString(3);

              String[] overrides = (String[]) i18nOverrides
                  .get(dbBaseModule);
              if (overrides == null)
              {
                overrides = new String[2]; // module, description
                i18nOverrides.put(dbBaseModule, overrides);
              }

              // Values are trimmed, blank overrides are ignored, and the first non-blank value
              // found in hierarchy order is kept, so the most specific language wins.
              if (dbModule != null
                  && (dbModule = dbModule.trim()).length() > 0
                  && (overrides[0] == null))
              {
                overrides[0] = dbModule;
              }

              if (dbDescription != null
                  && (dbDescription = dbDescription.trim()).length() > 0
                  && (overrides[1] == null))
              {
                overrides[1] = dbDescription;
              }
            }
            rs2.close();
          }
          ps2.close();
        }

        ps = conn
            .prepareStatement("select distinct module, package, description from module");

        rs = ps.executeQuery();

        while (rs.next())
        {
          String dbModule = rs.getString(1);
          String dbPackage = rs.getString(2);
          String dbDescription = rs.getString(3);
          // The original name is kept as the base module, while the display name and description
          // may be replaced by overrides.
          String baseModule = dbModule;

          String[] overrides = (String[]) i18nOverrides.get(dbModule);
          if (overrides != null)
          {
            if (overrides[0] != null)
            {
              dbModule = overrides[0];
            }
            if (overrides[1] != null)
            {
              dbDescription = overrides[1];
            }
          }

          ModuleInfo info = new ModuleInfo(baseModule, dbModule, dbPackage, dbDescription);
          rc.add(info);
          // Filling package2ModuleInfo is a side effect that getModuleInfo relies on. If two rows
          // share a package, the later row replaces the earlier one in this map, while both stay
          // in the returned set.
          this.package2ModuleInfo.put(dbPackage, info);
        }

      }
      catch (SQLException ex)
      {
        ex.printStackTrace();
      }
      finally
      {
        if (rs != null)
        {
          try
          {
            rs.close();
          }
          catch (SQLException ex)
          {
            // ignore
          }
        }

        if (ps != null)
        {
          try
          {
            ps.close();
          }
          catch (SQLException ex)
          {
            // ignore
          }
        }

        if (conn != null)
        {
          try
          {
            conn.close();
          }
          catch (SQLException ex)
          {
            // ignore
          }
        }
      }
    }

    return rc;
  }

  /**
   * returns the DB connection to the message definitions DB
   * 
   * @return the DB connection to the message definitions DB
   */
  protected Connection getDBConnection()
  {
    Connection rc = null;

    // first time through?
    if (this.firstTime)
    {
      rc = locator.getConnection();
      if (rc != null)
      {
        this.connectionURL = locator.getConnectionURL();
        this.isDefaultLanguage = locator.isDefaultLanguage();
      }
    }
    else
    {
      // Later calls open a fresh connection from the recorded URL; the caller owns the connection
      // and must close it. If the first attempt produced no URL, every later call returns null.
      if (this.connectionURL != null)
      {
        try
        {
          rc = DriverManager.getConnection(connectionURL);
        }
        catch (SQLException ex)
        {
          ex.printStackTrace();
        }
      }
    }
    
    // first-flag set?
    if (this.firstTime && rc != null)
    {
      PreparedStatement ps = null;
      Statement s = null;
      ResultSet rs = null;

      // create status map
      try
      {
        HashMap i18nOverrides = new HashMap();
        int maxCount = this.languageHierarchy.size();
        if (!isDefaultLanguage && maxCount > 0)
        {
          // get all map overrides
          ps = rc
              .prepareStatement("select status, format, description from eventStatusI18N where language = ?");
          // As with messages, the most specific language is queried first and the first entry
          // stored for a status is kept.
          for (int i = 0; i < maxCount; i++)
          {
            String check = (String) this.languageHierarchy.get(i);
            ps.setString(1, check);
            rs = ps.executeQuery();
            while (rs.next())
            {
              String status = rs.getString(1);
              String format = rs.getString(2);
              String description = rs.getString(3);
              // wasNull turns a SQL NULL description into a Java null explicitly, so a null
              // description does not replace the base description below.
              if (rs.wasNull()) description = null;

              if (!i18nOverrides.containsKey(status))
              {
                i18nOverrides.put(status, new String[] { format, description });
              }
            }
            rs.close();
          }
          ps.close();
        }

        s = rc.createStatement();
        rs = s
            .executeQuery("select status, position, format, description from eventStatus order by position");

        this.eventStatusMap = new TIntObjectHashMap();
        while (rs.next())
        {
          String status = rs.getString(1);
          int position = rs.getInt(2);
          String format = rs.getString(3);
          String description = rs.getString(4);

          // An override always replaces the format, even with a null value, but it replaces the
          // description only when the override has one.
          if (i18nOverrides.containsKey(status))
          {
            String[] temp = (String[]) i18nOverrides.get(status);
            format = temp[0];
            if (temp[1] != null)
            {
              description = temp[1];
            }
          }

          EventStatus es = new EventStatus(position, status, format, description);
          // Statuses are keyed by the EventStatus id, which getEventStatus(int) later looks up.
          // The connection itself is not closed here, because it is returned to the caller.
          this.eventStatusMap.put(es.id, es);
        }
      }
      catch (SQLException ex)
      {
        ex.printStackTrace();

      }
      finally
      {
        if (rs != null)
        {
          try
          {
            rs.close();
          }
          catch (SQLException ex)
          {
            // ignore
          }
        }
        if (s != null)
        {
          try
          {
            s.close();
          }
          catch (SQLException ex)
          {
            // ignore
          }
        }

        if (ps != null)
        {
          try
          {
            ps.close();
          }
          catch (SQLException ex)
          {
            // ignore
          }
        }
      }
    }

    // The flag is cleared whether or not a connection was obtained, so the locator is consulted
    // only on the first call.
    this.firstTime = false;

    return rc;
  }

  /**
   * try combindations to find a ressource
   * 
   * @return the connection found
   */
  protected Connection getDerbyConnection()
  {
    Connection rc = null;

    // Looks for the archive as a classpath resource, tries each plain file match directly, and
    // falls back to an extracted copy in the bootstrap area. When several jar: matches exist, the
    // last one is the one remembered for extraction.
    ClassLoader cl = this.getClass().getClassLoader();
    Enumeration e = null;

    // try to instantiate the embedded driver
    try
    {
      // Loading the embedded Derby driver registers it with DriverManager. When it is absent,
      // ClassNotFoundException leaves rc null and the method only prints a notice.
      Class.forName("org.apache.derby.jdbc.EmbeddedDriver");

      // find all logevent.db's
      try
      {
        e = cl.getResources(this.dbArchive);
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
      }

      URL embeddedURL = null;
      
      if (e != null && e.hasMoreElements())
      {
        while (e.hasMoreElements())
        {
          URL u = (URL) e.nextElement();
          if (u.getProtocol().equalsIgnoreCase("file"))
          {
            // find locally available file to open
            String file = u.getFile();
            try
            {
              // Derby's jar sub-protocol opens a read-only database inside an archive. A file
              // "/opt/x/logevent-5.2.db" and product name "Search" give
              // "jdbc:derby:jar:(/opt/x/logevent-5.2.db)search".
              String dbURL = "jdbc:derby:jar:(" + file + ")"
                  + this.productName.toLowerCase();
              rc = DriverManager.getConnection(dbURL);

              // A database whose version row does not match DB_VERSION is rejected and the next
              // resource is tried. The first matching file ends the search.
              if (checkDBVersion(rc))
              {
                System.out.println("got connection " + file);
                this.connectionURL = dbURL;
                break;
              }
              else
              {
                rc = null;
              }
            }
            catch (SQLException ex)
            {
              ex.printStackTrace();
            }
          }
          else if (u.getProtocol().equalsIgnoreCase("jar"))
          {
            // remember embedded file reference to open
            embeddedURL = u;
          }
        }
      }

      // do we have any connection?
      if (rc == null)
      {
        // Nope - try to extract first.

        File extractedDB = Execution.context().getBootstrapFile(
            EXTRACTED_DEF_DB);

        FileBasedLock lock = null;
        try
        {
          // obtain lock for our benches
          extractedDB.mkdirs();
          // The lock is held while the extracted copy is checked, copied and opened. It is
          // released in the finally block, even after an IOException.
          lock = Execution.context().lock(
              new File(extractedDB, "lock.tmp"),
              "assure message definition DB");

          // we got the lock. Now check whether we have such a file
          File dbJar = new File(extractedDB, this.dbArchive);

          // An earlier extraction is reused when it is readable and passes the version check,
          // which avoids copying the archive again.
          if (dbJar.exists() && dbJar.canRead())

          {
            try
            {
              String dbURL = "jdbc:derby:jar:(" + dbJar.getAbsolutePath()
                  + ")" + this.productName.toLowerCase();
              rc = DriverManager.getConnection(dbURL);

              if (checkDBVersion(rc))
              {
                System.out.println("got connection ("
                    + dbJar.getAbsolutePath() + ")"
                    + this.productName.toLowerCase());
                this.connectionURL = dbURL;
              }
              else
              {
                rc = null;
              }
            }
            catch (SQLException ex)
            {
              ex.printStackTrace();
              // A copy that cannot be opened is deleted, so the embedded archive is extracted
              // again when available, or on a later call.
              dbJar.delete();
            }
          }

          // Extraction runs only when the remembered copy was missing, unreadable or rejected, and
          // a jar: resource was found on the classpath.
          if (rc == null && embeddedURL != null)
          {
            // copy embedded file to our bootstrap area and try to open that
            // afterwards.
            System.out.println("extracting message db from " + embeddedURL
                + " to " + dbJar);

            InputStream is = null;
            OutputStream os = null;

            try
            {
              is = new BufferedInputStream(embeddedURL.openStream());
              os = new BufferedOutputStream(new FileOutputStream(dbJar));

              byte[] buf = new byte[4096];
              int len;
              // The copy runs in 4096-byte chunks until read returns -1 at end of stream. An
              // IOException mid-copy is printed, and the open attempt below then decides whether
              // the partial file is usable.
              while ((len = is.read(buf, 0, buf.length)) > 0)
              {
                os.write(buf, 0, len);
              }
            }
            catch (IOException ex)
            {
              ex.printStackTrace();
            }
            finally
            {
              if (is != null)
              {
                try
                {
                  is.close();
                }
                catch (IOException ex)
                {
                  // ignore
                }
              }
              if (os != null)
              {
                try
                {
                  os.close();
                }
                catch (IOException ex)
                {
                  // ignore
                }
              }
            }

            try
            {
              String dbURL = "jdbc:derby:jar:(" + dbJar.getAbsolutePath()
                  + ")" + this.productName.toLowerCase();
              rc = DriverManager.getConnection(dbURL);

              if (checkDBVersion(rc))
              {
                System.out.println("got connection ("
                    + dbJar.getAbsolutePath() + ")"
                    + this.productName.toLowerCase());
                this.connectionURL = dbURL;
              }
              else
              {
                rc = null;
              }
            }
            catch (SQLException ex)
            {
              ex.printStackTrace();
              dbJar.delete();
            }
          }
        }
        catch (IOException ioex)
        {
          ioex.printStackTrace();
        }
        finally
        {
          if (lock != null)
          {
            try
            {
              Execution.context().release(lock);
            }
            catch (IOException ex)
            {
              // ignore
            }
          }
        }
      }

    }
    catch (ClassNotFoundException ex)
    {
      // just notify - rc remains to be null...
      System.out.println("no derby driver found.");
    }

    // if still no connection - software failure!
    if (rc == null)
    {
      // Only prints a message; the caller receives null and has to cope without a connection.
      System.out.println("No event log definition DB (" + dbArchive + ")!");
    }

    return rc;
  }

  /**
   * query ID and default languages from DB and check against our data
   * 
   * @param conn the Connection to query
   * @return true if ok (the conn is usable), else false
   */
  protected boolean checkDBVersion(Connection conn)
  {
    boolean rc = false;
    try
    {
      // Reads only the first row of the version table, and an empty table leaves the result false.
      // A SQLException is printed and also yields false.
      Statement s = conn.createStatement();
      ResultSet rs = s
          .executeQuery("select id, defaultLanguages from version");

      if (rs.next())
      {
        // check id's
        String version = rs.getString(1);
        String defaultLanguages = rs.getString(2);

        // Only an exact match with DB_VERSION ("1.0") accepts the database, and only then are the
        // default languages applied.
        if (version.equals(DB_VERSION))
        {
          // ok
          rc = true;

          // set isDefaultLanguage to true for our current default language,
          // & set languageHierarchy
          // remove all default languages from our hierarchy.
          StringTokenizer st = new StringTokenizer(defaultLanguages, ",");
          // Each comma-separated default language is trimmed. Matching languageId sets
          // isDefaultLanguage, and every default language is removed from the hierarchy. For
          // defaults "en, en-US" and locale en_US, the hierarchy ["en-US", "en"] becomes empty and
          // no override queries run.
          while (st.hasMoreTokens())
          {
            String check = st.nextToken().trim();
            if (this.languageId.equals(check))
            {
              this.isDefaultLanguage = true;
            }
            this.languageHierarchy.remove(check);
          }
        }
      }
    }
    catch (SQLException ex)
    {
      ex.printStackTrace();
    }

    return rc;
  }

  /**
   * get the status of an event.
   * 
   * @param eventInstance the event Instance
   * @return the status
   */
  public EventStatus getEventStatus(EventInstance eventInstance)
  {
    // Delegates with the instance's numeric status; the result is never null.
    return getEventStatus(eventInstance.getStatus());
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.renrevia.log.LogFormatter#getEventStatus(int)
   */
  public EventStatus getEventStatus(int eventStatus)
  {
    // The database map is used once the first connection has built it; before that, EventStatus
    // supplies defaults. A status missing from either source maps to EventStatus.UNKNOWN.
    EventStatus rc = null;
    if (this.eventStatusMap != null)
    {
      rc = (EventStatus) this.eventStatusMap.get(eventStatus);
    }
    else
    {
      rc = EventStatus.getDefaultStatus(eventStatus);
    }

    if (rc == null)
    {
      rc = EventStatus.UNKNOWN;
    }

    return rc;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.renrevia.log.LogFormatter#getEventInfo(java.lang.String,
   *      java.lang.String, int)
   */
  public EventInfo getEventInfo(String module, String code, int attribute)
  {
    return this.getEventInfo(module, code, attribute, false);
  }

  /**
   * like {@link #getEventInfo(String, String, int)} - but allows for dynamic
   * creation of {@link MessageInfo} and {@link EventInfo} object in case the
   * event does not exist.
   * 
   * @param module the module of the event
   * @param code the event code of the event
   * @param attribute the attribute of the event
   * @param createDynamic if this parameter is true then this method will
   *          dynamically create the necessary data and cache what is returned.
   *          This allows the caller to be prepared for events cannot be found.
   * @return the EventInfo found or a dynamically created object if it could not
   *         be found and createDynamic==true. If createDynamic==false, then
   *         this method either returns the EventInfo that was found or throws an
   *         RenreviaRuntimeException.
   */
  public EventInfo getEventInfo(String module, String code, int attribute,
      boolean createDynamic)
  {
    // Same pattern as getMessageInfo: a lock-free read of the cache, a guarded load of the whole
    // package, then the fallback.
    EventInfo rc = (EventInfo) code2EventInfo.get(code);
    if (rc == null)
    {
      synchronized (this)
      {
        if (!inCall)
        {
          inCall = true;
          // inCall is cleared on the next line only if the load returns normally.
          this.loadEventByPackageFromDB(module);
          rc = (EventInfo) code2EventInfo.get(code);
          inCall = false;
        }
      }

      if (rc == null)
      {
        if (!createDynamic)
        {
            // Without createDynamic, an unknown code raises a runtime exception that carries the
            // module, code and attribute as arguments.
            throw new RenreviaRuntimeException("UNKNWON_EVENT_ENCOUNTERED", new Object[]{module, code, new Integer(attribute)} );  
        }
        
        // Both the key count and the disposition used as the severity are decoded from the packed
        // attribute, and the disposition is looked up as an event status.
        int keyCount = AbstractEventDefinition.decodeKeyCount(attribute);
        int severity = AbstractEventDefinition.decodeDisposition(attribute);

        // create a dummy event
        List dummyKeys = DUMMY_KEYS.subList(0, keyCount);

        // The status display text fills the type slot, description, action and consequence stay
        // null, and the keys are the first keyCount dummy keys.
        rc = new EventInfo(module, code, getEventStatus(severity).displayValue, null, null, null, (EventKey[]) (dummyKeys
            .toArray(new EventKey[0])));

        System.out
            .println("created EventInfo for unknown event " + module + ":" + code);
        System.out.println("    severity: " + severity);
        System.out.println("    keyCount: " + keyCount + " keys: " + dummyKeys);
        System.out.println("    EventInfo: " + rc);

        // Also supplies a message for the unknown code if none is cached, so formatting an event
        // built this way does not need the database. This is skipped during a nested load.
        synchronized (this)
        {
          // check if it is in code2MessageInfo because we don't have a dbCall
          // here.
          MessageInfo msgInfo = (MessageInfo) this.code2MessageInfo.get(code);
          if ((msgInfo == null) && (!inCall))
          {
            msgInfo = MessageInfo.buildDynamic(this.unknownIdFormat, this.locale, module, code,
                MessageDefinition.LOG_INFO, keyCount);
            this.code2MessageInfo.put(code, msgInfo);
          }
        }
      }

      synchronized (this)
      {
        // Dynamic EventInfo objects are cached as well, so later lookups of the same code return
        // them without another database attempt.
        if (!inCall) code2EventInfo.put(code, rc);
      }
    }
    return rc;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.renrevia.log.LogFormatter#getModules()
   */
  public Set getModules()
  {
    // Loads the modules once and keeps an unmodifiable view; this also fills package2ModuleInfo. A
    // call made during another load, before the first load, returns null.
    synchronized (this)
    {
      if (this.allModules == null && !inCall)
      {
        inCall = true;
        this.allModules = Collections.unmodifiableSet(loadModulesFromDB());
        inCall = false;
      }
    }
    return this.allModules;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.renrevia.log.LogFormatter#getModuleInfo(java.lang.String)
   */
  public ModuleInfo getModuleInfo(String packageName)
  {
    // Called only for its side effect of filling package2ModuleInfo; a package missing from the
    // module table yields null.
    getModules(); // load module data
    return (ModuleInfo) this.package2ModuleInfo.get(packageName);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.renrevia.log.LogFormatter#getEventCodes()
   */
  public Set getEventCodes()
  {
    // Same lazy pattern as getModules: one load, an unmodifiable result, and null if first
    // requested during another load.
    synchronized (this)
    {
      if (this.allEventCodes == null && !inCall)
      {
        inCall = true;
        this.allEventCodes = Collections.unmodifiableSet(loadEventCodesFromDB());
        inCall = false;
      }
    }

    return this.allEventCodes;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.renrevia.log.LogFormatter#getEventKeys()
   */
  public synchronized Set getEventKeys()
  {
    // Java monitors are reentrant, so the synchronized block inside this synchronized method takes
    // the same lock again without blocking.
    synchronized (this)
    {
      if (this.allEventKeys == null && !inCall)
      {
        inCall = true;
        this.allEventKeys = Collections.unmodifiableSet(loadEventKeysFromDB());
        inCall = false;
      }
    }

    return this.allEventKeys;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.renrevia.log.LogFormatter#getEventInfos(java.util.Set)
   */
  public synchronized Set getEventInfos(Set modules)
  {
    Set rc = new HashSet();
    String module;
    // A null argument means every module known to the database.
    if (modules == null)
    {
      modules = getModules();
    }

    Iterator it = modules.iterator();
    while (it.hasNext())
    {
      Object o = it.next();
      module = null;
      // Elements may be package-name strings or ModuleInfo objects, whose packageName is used. Any
      // other element type is skipped.
      if (o instanceof String)
      {
        module = (String) o;
      }
      else if (o instanceof ModuleInfo)
      {
        module = ((ModuleInfo) o).packageName;
      }
      else
      {
        continue;
      }

      synchronized (this)
      {
        // Loads the package's events only once, and not while another load is in progress.
        if ((!this.loadedEventPackageSet.contains(module) && (!inCall)))
        {
          inCall = true;
          loadEventByPackageFromDB(module);
          inCall = false;
        }
      }

      // Scans the whole event cache for matching modules, so dynamically created EventInfo objects
      // for the module are returned as well.
      Iterator it2 = this.code2EventInfo.values().iterator();
      while (it2.hasNext())
      {
        EventInfo ei = (EventInfo) it2.next();
        if (ei.module.equals(module))
        {
          rc.add(ei);
        }
      }
    }
    return rc;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.renrevia.log.LogFormatter#formatDate(java.lang.StringBuffer,
   * java.util.Date)
   */
  public StringBuffer formatDate(StringBuffer sb, Date date)
  {
    // Appends the locale's SHORT date; formatDateTime and formatTime below follow the same pattern
    // with their own formatters.
    sb.append(dateFormat.format(date));
    return sb;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.renrevia.log.LogFormatter#formatDateTime(java.lang.StringBuffer,
   *      java.util.Date)
   */
  public StringBuffer formatDateTime(StringBuffer sb, Date date)
  {
    sb.append(this.dateTimeFormat.format(date));
    return sb;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.renrevia.log.LogFormatter#formatTime(java.lang.StringBuffer,
   *      java.util.Date)
   */
  public StringBuffer formatTime(StringBuffer sb, Date date)
  {
    sb.append(this.timeFormat.format(date));
    return sb;
  }

  /**
   * @param args cmdline args - unused
   */
  public static void main(String[] args)
  {
    // Walks through the lookups with the default locale and the running version: plain message
    // formatting, known and unknown events, a prefixed message code, and the bulk queries.
    StringBuffer buf = new StringBuffer();
    LogFormatterImpl lf = new LogFormatterImpl(Locale.getDefault(), Version
        .version().versionString());

    lf.formatMessage(buf, PrepLogEvents.PREP_COLLECTION_START,
        new Object[] { "mycollection" });
    System.out.println(buf.toString());
    // StringBuffer.delete clamps the end index to the current length, so Integer.MAX_VALUE clears
    // the whole buffer.
    buf.delete(0, Integer.MAX_VALUE);

    lf.formatMessage(buf, com.renrevia.prep.PrepLogEvents.PREP_COLLECTION_START,
        new Object[] { "mycollection" });
    System.out.println(buf.toString());
    buf.delete(0, Integer.MAX_VALUE);

    EventInfo ei = lf.getEventInfo("com.renrevia.infra", "INSTANCE_EVENT", 0);
    ei.dump();

    // An unknown code with createDynamic set returns a dummy EventInfo sized from the attribute's
    // key count. The next getMessageInfo call then finds the dynamic message cached for the same
    // code.
    ei = lf
        .getEventInfo(
            "com.renrevia.infra",
            "INSTANCE_EVENT-unknwon",
            com.renrevia.prep.PrepLogEvents.PREPROCESS_COLLECTION_FAILED.getAttribute(),
            true);
    ei.dump();

    MessageInfo mi2 = lf.getMessageInfo("com.renrevia.infra",
        "INSTANCE_EVENT-unknwon", 0, new Object[0]);
    System.out.println(mi2);

    ei = lf.getEventInfo("com.renrevia.infra.requestprocessor",
        "PROCESS_REQUEST", 0);
    ei.dump();

    // Looks up "_SHORT_PREPARE_REQUEST" by prepending the prefix, then formats it with two
    // arguments.
    MessageInfo mi = lf.getMessageInfo("com.renrevia.infra.requestprocessor",
        "PREPARE_REQUEST", 0, new Object[] { "0123", "my request" },
        "_SHORT_");
    System.out.println(mi);
    lf.formatMessage(buf, mi, new Object[] { "0123", "my request" });
    System.out.println(buf.toString());
    buf.delete(0, Integer.MAX_VALUE);

    // The second call returns the same cached unmodifiable set without touching the database.
    System.out.println(lf.getEventKeys());
    System.out.println(lf.getEventKeys());
    System.out.println(lf.getEventCodes());
    System.out.println(lf.getModules());

    HashSet m = new HashSet();
    m.add("com.renrevia.test");
    System.out.println("events for " + m);
    // Lists the events of a single package given as a string, then of every module given as
    // ModuleInfo objects.
    System.out.println(lf.getEventInfos(m));

    System.out.println("events for " + lf.getModules());
    System.out.println(lf.getEventInfos(lf.getModules()));
  }
}
