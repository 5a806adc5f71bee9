/*
 * Defines the message and event definitions for file-lock activity in this package, each built
 * once as a static constant under one module name, and offers static helpers that write those
 * messages or record those events. Every helper comes in two forms: one takes a LogWriter or
 * EventManager explicitly, the other fetches it from Execution.context() and delegates to the
 * explicit form. Log helpers call shouldWrite before forceWrite and build their argument array
 * only after that check passes. Event helpers record every time they are called and return the
 * EventInstance, which a caller later hands to endEvent.
 */
package com.renrevia.util.io;

import com.renrevia.event.EventConstants;
import com.renrevia.event.EventDefinition;
import com.renrevia.event.EventHelper;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.Execution;
import com.renrevia.log.LogWriter;
import com.renrevia.log.MessageConstants;
import com.renrevia.log.MessageDefinition;

/**
 * The <code>IOLogEvents</code> class is a list of <code>MessageDefinition</code>
 * and <code>EventDefinition</code> instances, organized into categories.
 */
public
class IOLogEvents
implements MessageConstants, EventConstants
{
  private static final String __ident = "$Revision: 6225 $";
  /** the context string for this component; it's a convention to
      use the module name where the code exists for this; it's
      used to categorize the instances for this to a name-like
      axis value; no other effect is implied.  */
  private static final String IO_UTILITIES_MODULE = "com.renrevia.util.io";


  // -------------
  // The Messages
  // -------------

  public static final MessageDefinition BUILDING_FILE_BASED_LOCK
    = MessageDefinition.create(IO_UTILITIES_MODULE,
                               "BUILDING_FILE_BASED_LOCK",
                               5,
                               1,
                               0);

  /**
   * Filled by logAttemptingToLockFile with lock file, lock file state and locking object, in that
   * order; the other three-value lock messages below use the same order.
   */
  public static final MessageDefinition ATTEMPTING_TO_LOCK_FILE
    = MessageDefinition.create(IO_UTILITIES_MODULE,
                               "ATTEMPTING_TO_LOCK_FILE",
                               5,
                               3,
                               1);

  /**
   * Carries the same three values as ATTEMPTING_TO_LOCK_FILE, but is a separate definition, so
   * shouldWrite can pass or filter the two independently.
   */
  public static final MessageDefinition TRY_LOCK_FILE
    = MessageDefinition.create(IO_UTILITIES_MODULE,
                               "TRY_LOCK_FILE",
                               5,
                               3,
                               1);

  /**
   * The only message with a fourth value, the wait limit in milliseconds, which
   * logTryLockFileWithTimeout boxes before passing it.
   */
  public static final MessageDefinition TRY_LOCK_FILE_WITH_TIMEOUT
    = MessageDefinition.create(IO_UTILITIES_MODULE,
                               "TRY_LOCK_FILE_WITH_TIMEOUT",
                               5,
                               4,
                               1);

  /**
   * Argument order is file, state, locker, as packed by logLockedFile; keep both sides in step if
   * either changes.
   */
  public static final MessageDefinition LOCKED_FILE
    = MessageDefinition.create(IO_UTILITIES_MODULE,
                               "LOCKED_FILE",
                               4,
                               3,
                               0);

  /**
   * Takes only the file and the locking object, with no state, matching the two strings
   * logReleasedFileLock passes.
   */
  public static final MessageDefinition RELEASED_FILE_LOCK
    = MessageDefinition.create(IO_UTILITIES_MODULE,
                               "RELEASED_FILE_LOCK",
                               4,
                               2,
                               0);

  /**
   * Unlike RELEASED_FILE_LOCK, this also carries the lock file state, as its middle value.
   */
  public static final MessageDefinition RELEASED_FILE_STILL_LOCKED
    = MessageDefinition.create(IO_UTILITIES_MODULE,
                               "RELEASED_FILE_STILL_LOCKED",
                               5,
                               3,
                               0);

  /**
   * Holds file and state but no locker, which is why logFileAlreadyLocked has no locking-object
   * parameter.
   */
  public static final MessageDefinition FILE_ALREADY_LOCKED
    = MessageDefinition.create(IO_UTILITIES_MODULE,
                               "FILE_ALREADY_LOCKED",
                               5,
                               2,
                               0);

  /**
   * Packed by logFileLockedOtherObject as file, state, locker; the locker string is whatever the
   * caller supplies.
   */
  public static final MessageDefinition FILE_LOCKED_OTHER_OBJECT
    = MessageDefinition.create(IO_UTILITIES_MODULE,
                               "FILE_LOCKED_OTHER_OBJECT",
                               5,
                               3,
                               0);

  /**
   * Besides BUILDING_FILE_BASED_LOCK, the only message here whose single value is the lock file
   * name.
   */
  public static final MessageDefinition FILE_LOCKED_EXTERNALLY
    = MessageDefinition.create(IO_UTILITIES_MODULE,
                               "FILE_LOCKED_EXTERNALLY",
                               4,
                               1,
                               0);


  // -------------
  // The Events
  // -------------

  // Events relating to File-based Locks...

  public static final EventDefinition TRY_LOCK_FILE_TIMED_OUT
    = EventHelper.createAtomic(IO_UTILITIES_MODULE,
                               "TRY_LOCK_FILE_TIMED_OUT",
                               1,
                               0,
                               new String[]{ "LockFile", "LockFileState", "LockingObject", "maxWaitMS" },
                               MessageDefinition.create(IO_UTILITIES_MODULE,
                                                        "TRY_LOCK_FILE_TIMED_OUT",
                                                        3,
                                                        4,
                                                        8));

  /**
   * Its field names LockFile, LockFileState and LockingObject line up position by position with
   * the array that recordBadReleaseFileByObject builds.
   */
  public static final EventDefinition BAD_RELEASE_FILE_BY_OBJECT
    = EventHelper.createAtomic(IO_UTILITIES_MODULE,
                               "BAD_RELEASE_FILE_BY_OBJECT",
                               1,
                               0,
                               new String[]{ "LockFile", "LockFileState", "LockingObject" },
                               MessageDefinition.create(IO_UTILITIES_MODULE,
                                   "BAD_RELEASE_FILE_BY_OBJECT",
                                   3,
                                   3,
                                   8));

  /**
   * A single field name, so recordBadReleaseFile passes a one-element array holding just the lock
   * file.
   */
  public static final EventDefinition BAD_RELEASE_FILE
    = EventHelper.createAtomic(IO_UTILITIES_MODULE,
                               "BAD_RELEASE_FILE",
                               1,
                               0,
                               new String[]{ "LockFile" },
                               MessageDefinition.create(IO_UTILITIES_MODULE,
                                                        "BAD_RELEASE_FILE",
                                                        3,
                                                        1,
                                                        8));

  //-----------
  // Log Methods
  //-----------

  /**
   * Writes a message to the current execution context's log.
   */
  public static final void logBuildingFileBasedLock(
                             String lockFileName)
  {
    // The log is looked up from the current execution context on every call; no LogWriter is
    // cached in this class.
    LogWriter __log = Execution.context().log();
    // Delegating keeps the filtering and argument packing in one place, the LogWriter overload.
    logBuildingFileBasedLock(__log, lockFileName);
  }

  /**
   * Overload for callers that already hold a LogWriter, skipping the Execution.context() lookup.
   */
  public static final void logBuildingFileBasedLock(
                             LogWriter __log,
                             String lockFileName)
  {
    // The argument array below is allocated only when this check passes, so a filtered-out message
    // costs no allocation.
    if (__log.shouldWrite(BUILDING_FILE_BASED_LOCK)) {
      // A one-element array: the lock file name is the message's only value.
      __log.forceWrite(BUILDING_FILE_BASED_LOCK,
                       new Object[]{ lockFileName } );
    }
  }

  /**
   * Writes a message to the current execution context's log.
   */
  public static final void logAttemptingToLockFile(
                             String lockFile,
                             String lockFileState,
                             String lockingObject)
  {
    // Same context lookup as the other convenience overloads; the three strings pass through
    // unchanged.
    LogWriter __log = Execution.context().log();
    logAttemptingToLockFile(__log, lockFile, lockFileState, lockingObject);
  }

  public static final void logAttemptingToLockFile(
                             LogWriter __log,
                             String lockFile,
                             String lockFileState,
                             String lockingObject)
  {
    // Gate before building the three-value array, as in every log helper here.
    if (__log.shouldWrite(ATTEMPTING_TO_LOCK_FILE)) {
      // Index 0 is the file, 1 its state, 2 the locking object.
      __log.forceWrite(ATTEMPTING_TO_LOCK_FILE,
                       new Object[]{ lockFile, lockFileState, lockingObject });
    }
  }

  /**
   * Writes a message to the current execution context's log.
   */
  public static final void logTryLockFile(
                             String lockFile,
                             String lockFileState,
                             String lockingObject)
  {
    LogWriter __log = Execution.context().log();
    // The blocking attempt and this non-blocking one differ only in which definition is written.
    logTryLockFile(__log, lockFile, lockFileState, lockingObject);
  }

  public static final void logTryLockFile(
                             LogWriter __log,
                             String lockFile,
                             String lockFileState,
                             String lockingObject)
  {
    // Tests TRY_LOCK_FILE, not ATTEMPTING_TO_LOCK_FILE, so each kind of attempt follows its own
    // setting.
    if (__log.shouldWrite(TRY_LOCK_FILE)) {
      __log.forceWrite(TRY_LOCK_FILE,
                       new Object[]{ lockFile, lockFileState, lockingObject });
    }
  }

  /**
   * Writes a message to the current execution context's log.
   */
  public static final void logTryLockFileWithTimeout(
                             String lockFile,
                             String lockFileState,
                             String lockingObject,
                             int maxWaitMS)
  {
    // The int wait limit is passed through as is; boxing happens only in the LogWriter overload,
    // after the check.
    LogWriter __log = Execution.context().log();
    logTryLockFileWithTimeout(__log, lockFile, lockFileState,
                              lockingObject, maxWaitMS);
  }

  /**
   * Every argument but maxWaitMS is a String; the int is converted only when the message will be
   * written.
   */
  public static final void logTryLockFileWithTimeout(
                             LogWriter __log,
                             String lockFile,
                             String lockFileState,
                             String lockingObject,
                             int maxWaitMS)
  {
    // Checking first also avoids the Integer allocation below when the message is filtered out.
    if (__log.shouldWrite(TRY_LOCK_FILE_WITH_TIMEOUT)) {
      // The wait limit is boxed because message values travel in an Object array; a wait of 5000
      // goes in as Integer 5000 at index 3.
      __log.forceWrite(TRY_LOCK_FILE_WITH_TIMEOUT,
                       new Object[]{ lockFile, lockFileState,
                                     lockingObject, new Integer(maxWaitMS) } );
    }
  }

  /**
   * Writes a message to the current execution context's log.
   */
  public static final void logLockedFile(
                             String lockFile,
                             String lockFileState,
                             String lockingObject)
  {
    // Context lookup, then delegation; no other work is done here.
    LogWriter __log = Execution.context().log();
    logLockedFile(__log, lockFile, lockFileState, lockingObject);
  }

  public static final void logLockedFile(
                             LogWriter __log,
                             String lockFile,
                             String lockFileState,
                             String lockingObject)
  {
    // Gate on LOCKED_FILE before packing file, state and locker.
    if (__log.shouldWrite(LOCKED_FILE)) {
      __log.forceWrite(LOCKED_FILE,
                       new Object[]{ lockFile, lockFileState, lockingObject });
    }
  }

  /**
   * Writes a message to the current execution context's log.
   */
  public static final void logReleasedFileLock(
                             String lockFile,
                             String lockingObject)
  {
    // Only two strings are forwarded, since the released-lock message has no state value.
    LogWriter __log = Execution.context().log();
    logReleasedFileLock(__log, lockFile, lockingObject);
  }

  public static final void logReleasedFileLock(
                             LogWriter __log,
                             String lockFile,
                             String lockingObject)
  {
    // The array built below has two entries: file at index 0, locker at index 1.
    if (__log.shouldWrite(RELEASED_FILE_LOCK)) {
      __log.forceWrite(RELEASED_FILE_LOCK,
                       new Object[]{ lockFile, lockingObject });
    }
  }

  /**
   * Writes a message to the current execution context's log.
   */
  public static final void logReleasedFileStillLocked(
                             String lockFile,
                             String lockFileState,
                             String lockingObject)
  {
    // Forwards all three strings, the state included, unlike logReleasedFileLock.
    LogWriter __log = Execution.context().log();
    logReleasedFileStillLocked(__log, lockFile, lockFileState,
                               lockingObject);
  }

  public static final void logReleasedFileStillLocked(
                             LogWriter __log,
                             String lockFile,
                             String lockFileState,
                             String lockingObject)
  {
    // Tested against RELEASED_FILE_STILL_LOCKED, so it is filtered separately from a plain release
    // message.
    if (__log.shouldWrite(RELEASED_FILE_STILL_LOCKED)) {
      __log.forceWrite(RELEASED_FILE_STILL_LOCKED,
                       new Object[]{ lockFile, lockFileState, lockingObject });
    }
  }

  /**
   * Writes a message to the current execution context's log.
   */
  public static final void logFileAlreadyLocked(
                             String lockFile,
                             String lockFileState)
  {
    // Two strings forwarded, with no locker, matching FILE_ALREADY_LOCKED.
    LogWriter __log = Execution.context().log();
    logFileAlreadyLocked(__log, lockFile, lockFileState);
  }

  public static final void logFileAlreadyLocked(
                             LogWriter __log,
                             String lockFile,
                             String lockFileState)
  {
    // Gate before building the two-value array of file and state.
    if (__log.shouldWrite(FILE_ALREADY_LOCKED)) {
      __log.forceWrite(FILE_ALREADY_LOCKED,
                       new Object[]{ lockFile, lockFileState });
    }
  }

  /**
   * Writes a message to the current execution context's log.
   */
  public static final void logFileLockedOtherObject(
                             String lockFile,
                             String lockFileState,
                             String lockingObject)
  {
    // Context lookup and delegation with the three strings in file, state, locker order.
    LogWriter __log = Execution.context().log();
    logFileLockedOtherObject(__log, lockFile, lockFileState, lockingObject);
  }

  public static final void logFileLockedOtherObject(
                             LogWriter __log,
                             String lockFile,
                             String lockFileState,
                             String lockingObject)
  {
    // Gate on FILE_LOCKED_OTHER_OBJECT before packing its three values.
    if (__log.shouldWrite(FILE_LOCKED_OTHER_OBJECT)) {
      __log.forceWrite(FILE_LOCKED_OTHER_OBJECT,
                       new Object[]{ lockFile, lockFileState, lockingObject });
    }
  }

  /**
   * Writes a message to the current execution context's log.
   */
  public static final void logFileLockedExternally(
                             String lockFile)
  {
    // Forwards only the file name, the single value of FILE_LOCKED_EXTERNALLY.
    LogWriter __log = Execution.context().log();
    logFileLockedExternally(__log, lockFile);
  }

  public static final void logFileLockedExternally(
                             LogWriter __log,
                             String lockFile)
  {
    // Gate before building the one-element array.
    if (__log.shouldWrite(FILE_LOCKED_EXTERNALLY)) {
      __log.forceWrite(FILE_LOCKED_EXTERNALLY,
                       new Object[]{ lockFile } );
    }
  }

  //-----------
  // Event Methods
  //-----------

  /**
   * Records an event to the execution's current context.
   *
   * @see com.renrevia.event.EventHelper
   */
  public static final EventInstance recordTryLockFileTimedOut(String lockFile, String lockFileState, String lockingObject, int maxWaitMS) {
    // Unlike the log helpers, nothing gates recording: the event is recorded on every call.
    EventManager __eventManager = Execution.context().eventManager();
    // The returned instance is passed back so the caller can later hand it to endEvent.
    return recordTryLockFileTimedOut(__eventManager, lockFile, lockFileState, lockingObject, maxWaitMS);
  }

  /**
   * Overload for callers holding an EventManager; it returns whatever record returns.
   */
  public static final EventInstance recordTryLockFileTimedOut(EventManager __eventManager, String lockFile, String lockFileState, String lockingObject, int maxWaitMS) {
    // The wait limit is boxed at index 3, the position of maxWaitMS in the event's field names.
    return __eventManager.record(TRY_LOCK_FILE_TIMED_OUT,
                                new Object[] { lockFile, lockFileState, lockingObject, new Integer(maxWaitMS) });
  }

  /**
   * Records an event to the execution's current context.
   *
   * @see com.renrevia.event.EventHelper
   */
  public static final EventInstance recordBadReleaseFileByObject(String lockFile, String lockFileState, String lockingObject) {
    // Same context lookup as recordTryLockFileTimedOut, then delegation.
    EventManager __eventManager = Execution.context().eventManager();
    return recordBadReleaseFileByObject(__eventManager, lockFile, lockFileState, lockingObject);
  }

  public static final EventInstance recordBadReleaseFileByObject(EventManager __eventManager, String lockFile, String lockFileState, String lockingObject) {
    // Values are packed in the order of the event's field names: file, state, locker.
    return __eventManager.record(BAD_RELEASE_FILE_BY_OBJECT,
                                new Object[] { lockFile, lockFileState, lockingObject });
  }

  /**
   * Records an event to the execution's current context.
   *
   * @see com.renrevia.event.EventHelper
   */
  public static final EventInstance recordBadReleaseFile(String lockFile) {
    // Context lookup, then delegation with the single file name.
    EventManager __eventManager = Execution.context().eventManager();
    return recordBadReleaseFile(__eventManager, lockFile);
  }

  public static final EventInstance recordBadReleaseFile(EventManager __eventManager, String lockFile) {
    // The one-element array matches the lone LockFile field name.
    return __eventManager.record(BAD_RELEASE_FILE,
                                new Object[] { lockFile });
  }
  //-----------
  // End Event Methods
  //-----------

  /**
   * Ends an event recorded to the execution's current context.
   */
  public static void endEvent(EventInstance eventInstance) {
    // The manager is looked up again here rather than taken from the instance, so ending uses
    // whatever manager the current context returns at this moment.
    endEvent(Execution.context().eventManager(), eventInstance);
  }

  public static void endEvent(EventManager __eventManager, EventInstance eventInstance) {
    // Ending is left to the manager; this class keeps no record of open event instances.
    __eventManager.end(eventInstance);
  }
}
