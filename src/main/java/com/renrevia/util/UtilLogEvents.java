/*
 * Defines three module events, one for an interrupted task and two for lock timeouts, together
 * with helpers that record them. Each helper records its event on an EventManager, taken from the
 * current Execution context when none is passed, and returns an exception that
 * EventHelper.createException builds from the recorded instance. Overloads without a cause pass
 * null, so the task chain ends in the manager-and-cause form and the lock chains end in the
 * four-argument form. endEvent hands an event instance back to the manager.
 */
package com.renrevia.util;

import com.renrevia.event.EventConstants;
import com.renrevia.event.EventDefinition;
import com.renrevia.event.EventHelper;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.Execution;
import com.renrevia.log.MessageConstants;
import com.renrevia.log.MessageDefinition;
import com.renrevia.scheduler.job.TaskInterruptError;

/**
 * The <code>UtilLogEvents</code> class defines logging events for this module.
 */
public class UtilLogEvents implements MessageConstants, EventConstants {
	private static final String __ident = "$Revision: 6225 $";

	private static final String UTILITIES_MODULE = "com.renrevia.util";

	/**
	 * The parameter-name array lists what the event carries: none here, while the lock events name
	 * LockId and Timeout.
	 */
	public static final EventDefinition UTIL_TASK_INTERRUPTED = EventHelper.createAtomic(UTILITIES_MODULE, "UTIL_TASK_INTERRUPTED", 4, 0, new String[] {}, MessageDefinition.create(UTILITIES_MODULE, "UTIL_TASK_INTERRUPTED", 3, 0, 8));

	public static final EventDefinition UTIL_WRITE_LOCK_TIMEOUT = EventHelper.createAtomic(UTILITIES_MODULE, "UTIL_WRITE_LOCK_TIMEOUT", 1, 0, new String[] { "LockId", "Timeout" }, MessageDefinition.create(UTILITIES_MODULE, "UTIL_WRITE_LOCK_TIMEOUT", 3, 2, 8));

	public static final EventDefinition UTIL_READ_LOCK_TIMEOUT = EventHelper.createAtomic(UTILITIES_MODULE, "UTIL_READ_LOCK_TIMEOUT", 1, 0, new String[] { "LockId", "Timeout" }, MessageDefinition.create(UTILITIES_MODULE, "UTIL_READ_LOCK_TIMEOUT", 3, 2, 8));

	static {
		// Looks up, by name, each exception class that the record methods later ask
		// createException to build.
		EventHelper.getClass("com.renrevia.scheduler.job.TaskInterruptError");
		EventHelper.getClass("com.renrevia.util.LockTimeoutException");
		EventHelper.getClass("com.renrevia.util.LockTimeoutException");
	}

	public final static TaskInterruptError recordUtilTaskInterrupted() {
		return recordUtilTaskInterrupted((Throwable) null);
	}

	public final static TaskInterruptError recordUtilTaskInterrupted(Throwable _cause) {
		EventManager __eventManager = Execution.context().eventManager();
		return recordUtilTaskInterrupted(__eventManager, _cause);

	}

	public final static TaskInterruptError recordUtilTaskInterrupted(EventManager __eventManager) {
		return recordUtilTaskInterrupted(__eventManager, (Throwable) null);
	}

	public final static TaskInterruptError recordUtilTaskInterrupted(EventManager __eventManager, Throwable _cause) {
			// The cause is put in the argument array and is also passed to createException.
			EventInstance eventInstance = __eventManager.record(UTIL_TASK_INTERRUPTED, new Object[] { _cause });
			// The exception is returned, not thrown, and the cast holds only if createException
			// builds the named class.
			return (TaskInterruptError) EventHelper.createException("com.renrevia.scheduler.job.TaskInterruptError", eventInstance, _cause);
	}

	public final static LockTimeoutException recordUtilWriteLockTimeout(String lockId, int timeout) {
		return recordUtilWriteLockTimeout(lockId, timeout, (Throwable) null);
	}

	public final static LockTimeoutException recordUtilWriteLockTimeout(String lockId, int timeout, Throwable _cause) {
		EventManager __eventManager = Execution.context().eventManager();
		return recordUtilWriteLockTimeout(__eventManager, lockId, timeout, _cause);

	}

	public final static LockTimeoutException recordUtilWriteLockTimeout(EventManager __eventManager, String lockId, int timeout) {
		return recordUtilWriteLockTimeout(__eventManager, lockId, timeout, (Throwable) null);
	}

	public final static LockTimeoutException recordUtilWriteLockTimeout(EventManager __eventManager, String lockId, int timeout, Throwable _cause) {
		// timeout is boxed as an Integer because the arguments travel as an Object array.
		EventInstance eventInstance = __eventManager.record(UTIL_WRITE_LOCK_TIMEOUT, new Object[] { lockId, new Integer(timeout), _cause });
		return (LockTimeoutException) EventHelper.createException("com.renrevia.util.LockTimeoutException", eventInstance, _cause);
	}

	public final static LockTimeoutException recordUtilReadLockTimeout(String lockId, int timeout) {
		return recordUtilReadLockTimeout(lockId, timeout, (Throwable) null);
	}

	public final static LockTimeoutException recordUtilReadLockTimeout(String lockId, int timeout, Throwable _cause) {
		EventManager __eventManager = Execution.context().eventManager();
		return recordUtilReadLockTimeout(__eventManager, lockId, timeout, _cause);

	}

	public final static LockTimeoutException recordUtilReadLockTimeout(EventManager __eventManager, String lockId, int timeout) {
		return recordUtilReadLockTimeout(__eventManager, lockId, timeout, (Throwable) null);
	}

	public final static LockTimeoutException recordUtilReadLockTimeout(EventManager __eventManager, String lockId, int timeout, Throwable _cause) {
		// Mirrors the write-lock form but records UTIL_READ_LOCK_TIMEOUT; both return a
		// LockTimeoutException.
		EventInstance eventInstance = __eventManager.record(UTIL_READ_LOCK_TIMEOUT, new Object[] { lockId, new Integer(timeout), _cause });
		return (LockTimeoutException) EventHelper.createException("com.renrevia.util.LockTimeoutException", eventInstance, _cause);
	}

	public static void endEvent(EventInstance eventInstance) {
		// Uses the current execution context's manager, as the record helpers do when none is
		// given.
		endEvent(Execution.context().eventManager(), eventInstance);
	}

	public static void endEvent(EventManager __eventManager, EventInstance eventInstance) {
		__eventManager.end(eventInstance);
	}
}
