/*
 * Prints log messages and event transitions to standard output as text lines instead of storing
 * them in files. Each event method checks the enabled flag, fills a fresh StringBuffer through the
 * matching StoreUtils translate method, and hands the text to writeString. writeString prints only
 * while noTailOutput is false. The file lifecycle methods (rotate, flush, close, setLogDirectory,
 * flushLog) do nothing, since nothing is buffered or kept on disk.
 */
package com.renrevia.log.store;

import com.renrevia.event.EventInstance;
import com.renrevia.log.MessageDefinition;

import java.io.File;

public class ConsoleStoreWriter extends AbstractStoreWriter
{
  /**
   * Checked at the top of each event method, but not by writeString. Direct callers of writeString
   * therefore still print while this is false.
   */
  private boolean enabled = true;

  static
  {
    new String("$Id: ConsoleStoreWriter.java 42649 2012-06-18 16:26:55Z dev@vcs.example $");
  }

  /**
   * Set once by _init. When true, writeString prints nothing and writerEntry returns early, so all
   * console output stops regardless of enabled.
   */
  protected boolean noTailOutput = false;

  /**
   * Passed as the version argument to every translate call. It stays null within this class unless
   * a subclass assigns it.
   */
  protected String eventDbVersion = null;

  /**
   * The version argument is not stored, so eventDbVersion remains null after this constructor.
   */
  public ConsoleStoreWriter(String version, StoreUtils utils)
  {
    super(utils);

    _init();
  }

  public void setEnabled(boolean enabledValue)
  {
    enabled = enabledValue;
  }
  
  public boolean getEnabled()
  {
    return enabled;
  }
  
  /**
   * logFile is not kept; output still goes only to standard output.
   */
  public ConsoleStoreWriter(StoreUtils utils, File logFile)
  {
    super(utils);

    _init();
  }

  private void _init()
  {
    // A system property value of exactly "true" for tailLog sets noTailOutput and silences the
    // console. Putting the literal first in equals means a missing property (null) leaves output
    // on.
    final String tailEnabled = System.getProperty("tailLog");
    if ("true".equals(tailEnabled))
    {
      noTailOutput = true;
    }
  }

  /**
   * No-op because this writer holds no file or buffer to rotate.
   */
  public void rotate()
  {
  }

  public void flush()
  {
  }

  public void close()
  {
  }

  protected void finalize() throws Throwable
  {
  }

  public void setLogDirectory(File logDir)
  {
  }

  public void flushLog()
  {
  }

  /**
   * Gated only by noTailOutput, not by enabled.
   */
  public void writeString(String st)
  {
    if (noTailOutput)
      return;

    System.out.println(st);
  }

  public void writerEntry(StoreWriterContext context,
      EventInstance event, MessageDefinition msg,
      Object[] args, int stackPos, long timeStamp)
  {
    if(!enabled)
      return;
    
    if (noTailOutput)
      return;

    // A non-null event supplies its store id to translateEntry along with the message, arguments
    // and the context's thread name.
    if (event != null)
    {
      final int eventId = event.getStoreId();
      final StringBuffer sb = new StringBuffer();
      utils.translateEntry(eventDbVersion, msg, args, sb, stackPos,
          eventId, context.threadName, timeStamp);

      writeString(sb.toString());
    }
    else
    {
      // Printed directly rather than through writeString, and only reached when enabled is true
      // and noTailOutput is false.
      System.out.println("null EventInstance found");
    }
  }

  public void logExceptionEvent(StoreWriterContext context,
      String exceptionType, EventInstance exception,
      EventInstance parent, MessageDefinition msg,
      Object[] args, int stackPos, long timeStamp)
  {
    
    // Prints the exception event as a non-root record first, then the message line under the
    // parent event. Each call checks enabled on its own, so a disabled writer prints neither.
    recordEvent(context, exception, stackPos, false, false);
    writerEntry(context, parent, msg, args, stackPos, timeStamp);

  }

  public void startEvent(StoreWriterContext context,
      EventInstance instance, int stackPos, boolean isRoot)
  {
    if(!enabled)
      return;
    
    final StringBuffer sb = new StringBuffer();
    utils.translateStartEvent(eventDbVersion, instance, sb, stackPos,
        context.threadName, isRoot);
    writeString(sb.toString());
  }

  public void recordEvent(StoreWriterContext context,
      EventInstance instance, int stackPos,  boolean isRoot, boolean alreadySynced)
  {
    // alreadySynced is dropped; both overloads produce identical output.
    recordEvent(context, instance, stackPos, isRoot);
  }
  public void recordEvent(StoreWriterContext context,
      EventInstance instance, int stackPos,  boolean isRoot)
  {
    if(!enabled)
      return;
    
    final StringBuffer sb = new StringBuffer();
    utils.translateRecordEvent(eventDbVersion, instance, sb, stackPos,
        context.threadName, isRoot);
    writeString(sb.toString());
  }

  public void sendDelegateEvent(StoreWriterContext context,
      EventInstance instance, int stackPos, boolean isRoot)
  {
    if(!enabled)
      return;
    
    final StringBuffer sb = new StringBuffer();
    // isRoot is not forwarded; translateDelegateEvent receives only the thread name and stack
    // position.
    utils.translateDelegateEvent(eventDbVersion, instance, sb, stackPos,
        context.threadName);
    writeString(sb.toString());
  }

  public void receiveRemoteEvent(StoreWriterContext context,
      EventInstance instance, int stackPos)
  {
    if(!enabled)
      return;
    
    final StringBuffer sb = new StringBuffer();
    utils.translateReceiveEvent(eventDbVersion, instance, sb, stackPos,
        context.threadName);
    writeString(sb.toString());
  }

  public void endEvent(StoreWriterContext context,
      EventInstance instance, int stackPos)
  {
    if(!enabled)
      return;
    
    final StringBuffer sb = new StringBuffer();
    utils.translateEndEvent(eventDbVersion, instance, sb, stackPos,
        context.threadName);
    writeString(sb.toString());
  }

  public void suspendEvent(StoreWriterContext context, EventInstance instance, int stackPos, long timeStamp)
  {
if(!enabled)
      return;
    
    final StringBuffer sb = new StringBuffer();
    utils.translateSuspendEvent(eventDbVersion, instance, sb, stackPos,
        context.threadName, timeStamp);
    writeString(sb.toString());
  }

  public void resumeEvent(StoreWriterContext context, EventInstance instance, int stackPos, long timeStamp)
  {
if(!enabled)
      return;
    
    final StringBuffer sb = new StringBuffer();
    utils.translateResumeEvent(eventDbVersion, instance, sb, stackPos,
        context.threadName, timeStamp);
    writeString(sb.toString());
  }

  public void restartEvent(StoreWriterContext context, EventInstance old, EventInstance newEvent, int stackPos)
  {
if(!enabled)
      return;
    
    final StringBuffer sb = new StringBuffer();
    utils.translateRestartEvent(eventDbVersion, old, newEvent, sb, stackPos,
        context.threadName);
    writeString(sb.toString());
  }

  public static void main(String[] cmdLine) throws Exception
  {
  }
}
