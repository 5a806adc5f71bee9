package com.renrevia.util.io;

import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.log.ILogConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.Date;
import java.util.Random;

/**
 * This class is used when two or more object need to perform a critical
 * task that they do not wish to execute simultaneously. An example
 * use might be to prevent two objects from accessing a file at the same
 * time.  This lock uses a FileChannel which means that it is portable even across
 * JVM's - this is NOT a Java native lock.
 *
 * This lock is reentrant. An object that locks this file writes
 * the given message into the file that it is locking.
 *
 * To set the trace level on this lock, use the system property named
 * <code>com.renrevia.util.io.FileBasedLock</code>, setting it to <code>trace</code>.
 *
 */
public class FileBasedLock implements ILogConstants
{
	/**
	 * Default interval to use for the tryLockWait method
	 */
	protected static final long DEFAULT_SLEEP_INERVAL = 1000; // 1 second

	/**
	 * Toggle tracing for Threads calling FBL objects
	 */
	protected static boolean TRACE = false;

	/**
	 * Constant used as the lock object when the lock call is made without an object identifier
	 */
	protected static final Object GLOBAL_LOCKING_OBJECT = new Object ()
	{
		@Override
		public String toString()
		{
			// Used as the default locker, so every caller without an ID shares one reentrant owner
			// and can enter each other's lock.
			return "JVM Wide Lock";
		}
	};

	/**
	 * File representing the reference lock
	 */
	protected File file;

	/**
	 * The channel set on the file - valid when locked
	 */
	protected FileChannel channel;

	/**
	 * The lock - valid when locked
	 */
	protected FileLock lock;

	/**
	 * Identifier created when a lock is performed with an ID
	 */
	protected Object lockingObject;

	/**
	 * Counter of the number of positive locks performed successfully
	 */
	protected int lockCount = 0;

	/**
	 * Default "sleepInterval" for trylockwait
	 */
	protected long sleepInterval = DEFAULT_SLEEP_INERVAL;

	/**
	 * Turns tracing on when the system property contains "trace"
	 */
	static
	{
		new String("$Id: FileBasedLock.java 42649 2012-06-18 16:26:55Z builder@vendor.example $");
		try
		{
			String tmp = System.getProperty("com.renrevia.util.io.FileBasedLock");
			// Any property value containing "trace" turns tracing on; a SecurityException leaves
			// it off.
			if (tmp != null && tmp.indexOf("trace") >= 0)
			{
				TRACE = true;
			}
		}
		catch (SecurityException ex)
		{
			//ignore it
		}
	}

	/**
	 * Constructor
	 * @param lockFile The file to use for locking
	 * @param sleepInterval The number of ms to sleep between attempts when locking
	 */
	protected FileBasedLock(File lockFile, long sleepInterval) throws IOException
	{
		this(lockFile);
		this.sleepInterval = sleepInterval;
	}

	/**
	 * Constructor
	 * @param lockFile The file to use for locking
	 */
	protected FileBasedLock(File lockFile) throws IOException
	{
		file = lockFile;
		// Only the file is stored here; no channel is opened until a lock is taken.
		IOLogEvents.logBuildingFileBasedLock(file.getPath());
	}

	/**
	 * Get the file
	 */
	public File getFile()
	{
		return file;
	}


	/**
	 * Obtain a lock on this file and block until the lock can be obtained. 
	 * This method will not return
	 * until the lock is obtained. Note if the file is locked by another object
	 * this object will wait. To prevent this, use the lock method that takes
	 * a locker ID.
	 * @exception IOException Thrown when attempting to lock the file
	 */
	protected synchronized void lock(String msg) throws IOException
	{
		// Uses the shared global locker, so nested calls from any thread in this JVM count as
		// reentry.
		lock(msg, GLOBAL_LOCKING_OBJECT);
	}

	/**
	 * Obtain a lock on this file and block until the lock can be obtained. 
	 * This method will not return
	 * until the lock is obtained. Note if the file is locked by another object
	 * this object will wait. 
	 * @param msg The message to included in the lock file. This message helps
	 * explain to non-developers which process has locked this lock file and why.
	 * @param locker The object that is going to lock this file.
	 * @exception IOException Thrown when attempting to lock the file
	 */
	protected synchronized void lock(String msg, Object locker) throws IOException
	{
		boolean rc = false;
		if (TRACE)
		{
			print(locker.toString() + " calling lock " + toString());
			new RenreviaRuntimeException("TRACE lock:").printStackTrace();
		}
		do
		{
			// No valid lock held, so the file lock is taken; channel.lock() blocks until no other
			// process holds it, while this object's monitor stays held.
			if (lock == null || lock.isValid() == false)
			{
				IOLogEvents.logAttemptingToLockFile(file.getPath(), state(), locker.toString());
				// Get a channel for this file
				createChannel();
				lock = channel.lock();
				// Each successful lock or reentry raises lockCount; release() must be called the
				// same number of times before the file is unlocked.
				lockCount++;
				lockingObject = locker;
				// The message is written only on the first acquisition; a reentry keeps the
				// earlier text in the file.
				writeLockInfo(msg);
				IOLogEvents.logLockedFile(file.getPath(), state(), locker.toString());
				rc = true;
			}
 			else if (lockingObject.equals(locker))
			{
				IOLogEvents.logFileAlreadyLocked(file.getPath(), state());
				lockCount++;
				rc = true;
			}
			else
			{
				try
 				{
					IOLogEvents.logFileLockedOtherObject(file.getPath(), state(), lockingObject.toString());
					// wait() gives up the monitor until release() calls notify(); the loop then
					// checks the lock state again.
					wait();
				}
				catch (InterruptedException ex)
				{
					// Interruption is turned into a ThreadDeath with the cause attached, not into
					// an IOException.
					ThreadDeath td = new ThreadDeath();
					td.initCause(ex);
					throw td;
				}
			}
		} while (rc == false);
	}

	/**
	 * Try obtaining a lock on this file. This method will immediate return
	 * with true if the lock was obtained, otherwise it returns false. 	
	 * Note if the file is locked by another object
	 * this object will not wait.
	 * @param msg The message to included in the lock file. This message helps
	 * explain to non-developers which process has locked this lock file and why.
	 * @exception IOException Thrown if errors on the underlying file channel or streams
	 */
	protected synchronized boolean tryLock(String msg) throws IOException
	{
		return tryLock(msg, GLOBAL_LOCKING_OBJECT);
	}

	/**
	 * Try obtaining a lock on this file. This method will immediate return
	 * with true if the lock was obtained, otherwise it returns false. 	
	 * If the file is already locked by the same locker, the lock is
	 * entered again.
	 * @param msg The message to included in the lock file. This message helps
	 * explain to non-developers which process has locked this lock file and why.
	 * @param locker The object that is going to lock this file.
	 * @exception IOException Thrown if errors on the underlying file channel or streams
	 */
	protected synchronized boolean tryLock(String msg, Object locker) throws IOException
	{ 
		boolean rc = false;
		if (lock == null || lock.isValid() == false)
		{
			IOLogEvents.logTryLockFile(file.getPath(), state(), locker.toString());
			// Get a channel for this file
			createChannel();
			// tryLock returns null when another process holds the file; the caller then gets false
			// with no waiting.
			lock = channel.tryLock();
			// lockingObject is set even if the lock failed, but it only matters while lock is
			// valid.
			lockingObject = locker;
			rc = (lock != null);
			if (rc)
			{
				lockCount++;
				writeLockInfo(msg);
				IOLogEvents.logLockedFile(file.getPath(), state(), locker.toString());
			}
			else
			{
				IOLogEvents.logFileLockedExternally(file.getPath());
			}
		}
		else if (lockingObject.equals(locker))
		{
			// The same locker enters again without touching the file.
			lockCount++;
			IOLogEvents.logFileAlreadyLocked(file.getPath(), state());
			rc = true;
		}
		else
		{
			// Held by a different locker in this JVM: return false with no waiting.
			IOLogEvents.logFileLockedOtherObject(file.getPath(), state(), lockingObject.toString());
		}
		return rc;
	}

	/**
	 * Try to lock this file through the use of tryLock with a sleep interval between
	 * each check to obtain the lock. If the lock is not obtained in maxWaitMS then
	 * this method returns false.
	 * @param maxWaitMS The number of ms to continue to try obtaining the lock at sleepInterval
	 * @param msg The message to include in the lock file.
	 * @exception IOException Underlying IOExceptions
	 */
	protected synchronized boolean tryLockWait(int maxWaitMS, String msg) throws IOException
	{
		return tryLockWait(maxWaitMS, msg, GLOBAL_LOCKING_OBJECT);
	}

	/**
	 * Try to lock this file through the use of tryLock with a sleep interval between
	 * each check to obtain the lock. If the lock is not obtained in maxWaitMS then
	 * this method returns false.
	 * @param maxWaitMS The number of ms to continue to try obtaining the lock at sleepInterval
	 * @param msg The message to include in the lock file.
	 * @param locker The object that is going to lock this file.
	 * @exception IOException Underlying IOExceptions
	 */
	protected synchronized boolean tryLockWait(int maxWaitMS, String msg, Object locker) throws IOException
	{
		boolean rc = false;
		// Deadline in ms; maxWaitMS of 0 or less means one try and then false.
		long threshold = System.currentTimeMillis() + maxWaitMS;
		IOLogEvents.logTryLockFileWithTimeout(file.getPath(), state(), locker.toString(), maxWaitMS);
		do 
		{
			// tryLock never waits, so each failed try is followed by waiting min(sleepInterval,
			// time left); with 1000 ms and 300 ms left it waits 300.
			rc = tryLock(msg, locker);
			if (rc == false) 
			{
				long remaining = threshold - System.currentTimeMillis();
				// Compute the minimum of the remaining number of ms and the sleep interval
				if (remaining > 0)
				{
					try
					{
						long sleep = sleepInterval;
						if (remaining < sleep)
						{
							sleep = remaining;
						}
						wait(sleep);
					}
					catch (InterruptedException ex)
					{
						// As in lock(), interruption is turned into ThreadDeath.
						ThreadDeath td = new ThreadDeath();
						td.initCause(ex);
						throw td;
					}
				}
				else
				{
					// Past the deadline the method returns false and keeps no lock.
					IOLogEvents.recordTryLockFileTimedOut(file.getPath(), state(), locker.toString(), maxWaitMS);
					return rc;
				}
			}
		} while (rc == false);
		return rc;
	}

	/**
	 * Release this lock.
	 * @exception IOException Thrown if errors on the underlying file channel or streams
	 */
	protected synchronized void release() throws IOException
	{
		release(GLOBAL_LOCKING_OBJECT);
	}
	
	/**
	 * Release this lock.
	 * @exception IOException Thrown if errors on the underlying file channel or streams
	 */
	protected synchronized void release(Object locker) throws IOException
	{
		if (TRACE)
		{
			print(locker.toString() + " calling release " + toString());
			new RenreviaRuntimeException("TRACE release:").printStackTrace();
		}
		// Releasing when not locked only logs; nothing is thrown.
		if (lock != null && lock.isValid() == true)
		{
			// Only the object holding the lock may release it
			if (lockingObject.equals(locker))
			{
				lockCount--;
				// The file lock is dropped only when the count goes back to 0, matching each lock
				// or reentry call.
				if (lockCount == 0)
				{
					try
					{
						// The file is cleared only after its lock is released; if either step
						// fails, the finally still resets the state.
						lock.release();
						clearLockInfo();
					}
					finally
					{
						// Clear out the lock and its channel
						lock = null;
						lockingObject = null;
						// Closing the channel here means the next lock opens a new one in
						// createChannel.
						channel.close();
						channel = null;
						IOLogEvents.logReleasedFileLock(file.getPath(), locker.toString());
						// Notify anyone sitting around wondering when they can continue to
						// lock the file.
						notify();
					}
				}
				else
				{
					IOLogEvents.logReleasedFileStillLocked(file.getPath(), state(), locker.toString());
				}
			}
			else
			{
				IOLogEvents.recordBadReleaseFileByObject(file.getPath(), state(), locker.toString());
			}
		}
		else
		{
			IOLogEvents.recordBadReleaseFile(file.getPath());
		}
	}

	/**
	 * Write the provided info out to the channel
	 * @param info The token to write out
	 * @exception IOException Underlying stream exceptions
	 */
	protected void writeLockInfo(String info) throws IOException
	{
		// Write the contents of the msg to this file
		byte[] bytes = info.getBytes("UTF-8");
		// The message is stored as UTF-8 bytes.
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		// Clear out the entire contents of this lock file prior to writing the new data
		channel.truncate(0);
		channel.write(bb);
		// force(true) writes the data and metadata to disk so other processes reading the file see
		// the current holder.
		channel.force(true);
	}

	/**
	 * Cleanup the info in this file as it is being released
	 * @exception IOException Underlying stream exceptions
	 */
	protected void clearLockInfo() throws IOException
	{
		// Clear out the entire contents of this lock file
		channel.truncate(0);
	}

	/**
	 * Create a file channel.
	 * @exception IOException Underlying stream problems
	 */
	protected FileChannel createChannel() throws IOException
	{
		// A channel left open from a failed attempt is closed before a new one replaces it; errors
		// on that close are ignored.
		if (channel != null)
		{
			if (TRACE)
			{
				print("channel for lock file " + getFile().toString() + " still open");
			}
			try {channel.close();channel=null;}catch(IOException ex){}
		}
		// Append mode keeps existing content and creates the file if it is missing; it is
		// truncated only once the lock is held.
		FileOutputStream fos = new FileOutputStream(file, true);
		channel = fos.getChannel();
		return channel;
	}

	/**
	 * Get a description of this lock.
	 * @return String representation of this lock
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("( ");
		sb.append(getFile().getAbsolutePath());
		if (lock != null && lock.isValid())
		{
			sb.append(" locked by ");
			sb.append(lockingObject.toString());
			// The count is shown only when the lock is nested.
			if (lockCount > 1)
			{
				sb.append(":");
				sb.append(lockCount);
			}
		}
		else
		{
			sb.append(" unlocked");
		}
		sb.append(" )");
		return sb.toString();
	}

	/**
	 * Get a textual description of the state of this lock. Used in logging.
	 */
	protected String state()
	{
		StringBuffer sb = new StringBuffer();
		if (lock != null && lock.isValid())
		{
			sb.append("locked by ");
			sb.append(lockingObject.toString());
			if (lockCount > 1)
			{
				sb.append(" [ nested: ").append(lockCount).append("]");
			}
		}
		else
		{
			sb.append("unlocked");
		}
		return sb.toString();

	}

	/**
	 * Shared time format for print
	 */
	static protected java.text.DateFormat tm = java.text.DateFormat.getTimeInstance(java.text.DateFormat.MEDIUM);
	/**
	 * Simple print to System.out
	 */
	protected static void print(Object msg)
	{
		System.out.println(tm.format(new java.util.Date()) + ": " + msg);
	}

	/**
	 * Test Thread. Instances of this class are used ONLY for testing of the FBL
	 */
	class Runner extends Thread
	{
		protected FileBasedLock fbl;
		public Runner(FileBasedLock fbl)
		{
			this.fbl = fbl;
		}
		@Override
		public void run()
		{
			Random r = new SecureRandom();
			for (int i = 0; i < 3; i++)
			{
				try
				{
					// Try Lock
					// Get the lock, try lock again, sleep up to 5 sec, release
					// Sleep up to .5 sec
					print(Thread.currentThread().toString() + " trylock ");
					// A failed tryLock here is expected while another Runner or main holds the
					// lock.
					if (fbl.tryLock("adsfads", Thread.currentThread()))
					{
						print(Thread.currentThread().toString() + " got lock");
						fbl.release(Thread.currentThread());
					}
					else
					{
						print(Thread.currentThread().toString() + " trylock returned false");
					}
					print(Thread.currentThread().toString() + " trying to lock");
					fbl.lock("testing", Thread.currentThread());
					print(Thread.currentThread().toString() + " got lock");
					print(Thread.currentThread().toString() + " trylock ");
					// The locker already holds the lock, so this is a reentry and must be matched
					// by the release below.
					if (fbl.tryLock("adsfads", Thread.currentThread()))
					{
						print(Thread.currentThread().toString() + " got lock");
						fbl.release(Thread.currentThread());
					}
					else
					{
						print(Thread.currentThread().toString() + " trylock returned false");
					}
					long sleepTime = r.nextInt(5000);
					print(Thread.currentThread().toString() + " sleeping " + sleepTime + "ms.");
					Thread.sleep(sleepTime);
					// This release matches the lock() call; the earlier inner release only undid
					// the reentry.
					fbl.release(Thread.currentThread());
					// Now go sleep for up to .5 seconds between locks
					sleepTime = r.nextInt(500);
					print(Thread.currentThread().toString() + " sleeping " + sleepTime + "ms.");
					Thread.sleep(sleepTime);
				}
				catch (Exception ex)
				{
					RuntimeException rex = new RuntimeException();
					rex.initCause(ex);
					throw rex;
				}
			}
		}
	}

	/**
	 * Main for testing. NEVER for use in an RenreviaServer
	 * 
	 * @param args The command line arguments
	 * 
	 * @throws Exception The exception thrown if failure
	 */
	static public void main(String[] args) throws Exception
	{
		FileBasedLock fbl = new FileBasedLock(new File(args[0]));
		if (args.length > 1)
		{
			// Build 3 threads which do lock/sleep/release
			// Hopefully, this will show if the lock works
			// Initial hold locked for 3 seconds
			Runner r1 = fbl.new Runner(fbl);
			Runner r2 = fbl.new Runner(fbl);
			Runner r3 = fbl.new Runner(fbl);
			// main takes the global lock first, so the Runner threads wait on a different locker
			// until it is released.
			fbl.lock("global");
			r1.start();
			r2.start();
			r3.start();
			Thread.sleep(3000);
			fbl.release();
			print("global releaase: " + fbl);
			Thread.sleep(3000);
			fbl.lock("global");
			Thread.sleep(3000);
			fbl.release();
			print("global releaase: " + fbl);
		}
		else
		{
			print(fbl);
			fbl.lock("it's me");
			print("first lock: " + fbl);
			// Second lock by the same global locker: the count rises to 2 and the file message
			// stays from the first call.
			fbl.lock("it's me too");
			print("second lock: " + fbl);
			Thread.sleep(15000);
			fbl.release();
			print("first releaase: " + fbl);
			// The current thread is not the global locker, so this release only logs and the count
			// is unchanged.
			fbl.release(Thread.currentThread());
			fbl.release();
			print("second releaase: " + fbl);
			fbl.lock("it's me");
			print("back to first lock: " + fbl);
			Thread.sleep(15000);
			fbl.release();
			print(fbl);
			fbl.release(Thread.currentThread());
			fbl.tryLockWait(5000, "test message");
			fbl.release();
			// check the equals
			System.out.println(new File(args[0]).equals(fbl.getFile()));
		}
	}
}
