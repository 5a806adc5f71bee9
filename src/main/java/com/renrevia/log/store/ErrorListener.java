/*
 * Sorts incoming events by status into three append-mode text files in a log directory
 * (failure.log, warning.log, exception.log). It also creates an empty marker file (failed, warned,
 * exp) the first time each kind is written. setLogDirectory must run before any event method,
 * because it opens the writers and defines methodFile. Every callback first calls
 * checkForNewMethod. When a newMethod file exists in the directory, that method wipes the
 * directory, reopens the writers and resets logSet's textWriter, so setLogSet must also have been
 * called. Callbacks other than recordEvent and logExceptionEvent do nothing beyond that check.
 */
package com.renrevia.log.store;

import com.renrevia.event.EventInstance;
import com.renrevia.log.MessageDefinition;

import gnu.trove.TObjectIntHashMap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class ErrorListener extends AbstractStoreWriter
{
  /**
   * Declared here in addition to the superclass's utils. The constructor sets this field
   * explicitly to the same object it passes to super.
   */
  StoreUtils utils = null;

  static
  {
    new String("$Id: ErrorListener.java 42649 2012-06-18 16:26:55Z dev@vcs.example $");
  }

  Writer failuresWriter;

  Writer exceptionsWriter;

  Writer warningsWriter;

  File failedFile;

  File warningFile;

  File exceptionFile;
  
  File logDir;

  TObjectIntHashMap statusFiles2Status = new TObjectIntHashMap();

  File statusFiles[];

  /**
   * Numeric levels 0 to 3 paired with the *_STR labels below. They are public static but not
   * final, so other code can reassign them.
   */
  public static int SUCCESS = 0;

  public static int WARN = 1;

  public static int EXCEPTION = 2;

  public static int FAIL = 3;

  public static String SUCCESS_STR = "SUCCESS";

  public static String WARN_STR = "WARNING";

  public static String EXCEPTION_STR = "EXCEPTION";

  public static String FAIL_STR = "FAILURE";

  /**
   * Path of the newMethod trigger file, defined by setLogDirectory. Its existence is polled on
   * every callback.
   */
  File methodFile;

  private LogSet logSet;

  public ErrorListener(StoreUtils utils, File[] statusFiles)
  {
    super(utils);
    this.utils = utils;
    this.statusFiles = statusFiles;
  }

  /**
   * Closing first releases the file handles before deletion. The loop deletes every file in
   * logDir, including the three logs, the markers and newMethod itself, so the reset fires once
   * per appearance of the trigger. Nulling the marker fields lets the next failure, warning or
   * exception recreate its marker. setLogDirectory then reopens writers on fresh, empty logs.
   */
  private void checkForNewMethod()
  {
    if(methodFile.exists())
    {
      close();
      
      // delete all files in within the directory
      File[] files = logDir.listFiles();
      for(int i = 0 ; i < files.length ;i++)
        files[i].delete();
      failedFile = null;
      warningFile = null;
      exceptionFile = null;
      
      setLogDirectory(logDir);
      
      // Fails with a NullPointerException if setLogSet was never called before a reset.
      logSet.textWriter.reset();
    }
  }

  void setLogSet(LogSet logSet)
  {
    this.logSet = logSet;
  }

  public void writerEntry(StoreWriterContext context,
      EventInstance event, MessageDefinition msg,
      Object[] args, int stackPosition, long timeStamp)
  {
    checkForNewMethod();
  }

  public void logExceptionEvent(StoreWriterContext context, String exceptionType,
      EventInstance exception, EventInstance parent,
      MessageDefinition msg, Object[] args, int stackPosition, long timeStamp)
  {
    checkForNewMethod();

    // Uses the parent event's store id, so parent must be non-null; the exception event itself is
    // not written.
    int eventId = parent.getStoreId();
    StringBuffer sb = new StringBuffer();
    utils.translateEntry(null, msg, args, sb, stackPosition, eventId,
        context.threadName, timeStamp);

    try
    {
      exceptionsWriter.write(sb.toString());
      exceptionsWriter.flush();

      // The "exp" marker is created once until the next reset; a reset clears exceptionFile,
      // so the deleted marker is recreated on the next exception.
      if (exceptionFile == null)
      {
        // The marker is an empty file; opening a FileWriter creates it, and flush and close just
        // release it. It is recreated only after a reset clears exceptionFile.
        exceptionFile = new File(logDir,"exp");
        Writer exceptioFileWriter = new BufferedWriter(new FileWriter(
            exceptionFile));
        exceptioFileWriter.flush();
        exceptioFileWriter.close();
      }
    }
    catch (IOException e1)
    {
      e1.printStackTrace();
    }

  }

  public void startEvent(StoreWriterContext context, EventInstance instance, int level,
      boolean isRoot)
  {
    checkForNewMethod();
  }

  public void endEvent(StoreWriterContext context, EventInstance instance, int level)
  {
    checkForNewMethod();
  }

  public void recordEvent(StoreWriterContext context, EventInstance instance,
      int level, boolean isRoot, boolean alreadySynced)
  {
    // Both recordEvent overloads behave the same: isRoot and alreadySynced are ignored, and
    // records are translated as non-root with a null version.
    checkForNewMethod();
    // status 4: failed event
    if (instance.getStatus() == EventInstance.EVENT_FAILURE)
    {
      StringBuffer sb = new StringBuffer();
      String version = null;
      utils.translateRecordEvent(version, instance, sb, level, context.threadName,
          false);
      try
      {
        failuresWriter.write(sb.toString());
        failuresWriter.flush();
        // Marker creation happens after the first successful write. If the write throws, the
        // marker is not created for that event.
        if (failedFile == null)
        {
          failedFile = new File(logDir,"failed");
          Writer failedFileWriter = new BufferedWriter(
              new FileWriter(failedFile));
          failedFileWriter.flush();
          failedFileWriter.close();
        }
      }
      catch (IOException e1)
      {
        e1.printStackTrace();
      }

    }

    // status 1: event with warning
    if (instance.getStatus() == EventInstance.EVENT_WARNING)
    {
      StringBuffer sb = new StringBuffer();
      String version = null;
      utils.translateRecordEvent(version, instance, sb, level, context.threadName,
          false);
      try
      {
        warningsWriter.write(sb.toString());
        warningsWriter.flush();
        if (warningFile == null)
        {
          warningFile = new File(logDir,"warned");
          Writer warningFileWriter = new BufferedWriter(
              new FileWriter(warningFile));
          warningFileWriter.flush();
          warningFileWriter.close();
        }
      }
      catch (IOException e1)
      {
        e1.printStackTrace();
      }

    }
  }

  public void recordEvent(StoreWriterContext context, EventInstance event, int stackPosition,
      boolean isRoot)
  {
    checkForNewMethod();
    // status 4: failed event
    if (event.getStatus() == EventInstance.EVENT_FAILURE)
    {
      StringBuffer sb = new StringBuffer();
      String version = null;
      utils.translateRecordEvent(version, event, sb, stackPosition, context.threadName,
          false);
      try
      {
        failuresWriter.write(sb.toString());
        failuresWriter.flush();
        if (failedFile == null)
        {
          failedFile = new File(logDir,"failed");
          Writer failedFileWriter = new BufferedWriter(
              new FileWriter(failedFile));
          failedFileWriter.flush();
          failedFileWriter.close();
        }
      }
      catch (IOException e1)
      {
        e1.printStackTrace();
      }

    }

    // status 1: event with warning
    if (event.getStatus() == EventInstance.EVENT_WARNING)
    {
      StringBuffer sb = new StringBuffer();
      String version = null;
      utils.translateRecordEvent(version, event, sb, stackPosition, context.threadName,
          false);
      try
      {
        warningsWriter.write(sb.toString());
        warningsWriter.flush();
        if (warningFile == null)
        {
          warningFile = new File(logDir,"warned");
          Writer warningFileWriter = new BufferedWriter(
              new FileWriter(warningFile));
          warningFileWriter.flush();
          warningFileWriter.close();
        }
      }
      catch (IOException e1)
      {
        e1.printStackTrace();
      }

    }
  }

  public void sendDelegateEvent(StoreWriterContext context, EventInstance instance, int level,
      boolean isRoot)
  {
    checkForNewMethod();
  }

  public void receiveRemoteEvent(StoreWriterContext context, EventInstance instance,
      int level)
  {
    checkForNewMethod();
  }

  public void suspendEvent(StoreWriterContext context, EventInstance instance,
      int level, long timeStamp)
  {
    checkForNewMethod();
  }

  public void resumeEvent(StoreWriterContext context, EventInstance instance,
      int level, long timeStamp)
  {
    checkForNewMethod();
  }

  public void restartEvent(StoreWriterContext context, EventInstance oldEventInstance,
      EventInstance newEventInstance, int level)
  {
    checkForNewMethod();
  }

  /**
   * Rotation and flushing only run the reset check, because each write is flushed immediately.
   */
  public void rotate()
  {
    checkForNewMethod();
  }
  
  public void flushLog()
  {
    checkForNewMethod();
  }

  /**
   * Leaves logDir and methodFile set, so setLogDirectory can reopen the writers in the same
   * directory.
   */
  public void close()
  {
    try
    {
      failuresWriter.close();
      warningsWriter.close();
      exceptionsWriter.close();
      
    } catch (IOException e)
    {
      e.printStackTrace();
    }

  }

  public void setLogDirectory(File logDir)
  {
    try
    {
      // Creating the directory first lets the FileWriters create their files. The append flag
      // keeps earlier contents until a reset deletes them.
      logDir.mkdirs();
      
      this.logDir = logDir;
      failuresWriter = new BufferedWriter(new FileWriter(new File(logDir,
          "failure.log"), true));
      warningsWriter = new BufferedWriter(new FileWriter(new File(logDir,
          "warning.log"), true));
      exceptionsWriter = new BufferedWriter(new FileWriter(new File(logDir,
          "exception.log"), true));

      methodFile = new File(logDir,"newMethod");
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }

  }

  public static void main(String[] args)
  {

  }
}
