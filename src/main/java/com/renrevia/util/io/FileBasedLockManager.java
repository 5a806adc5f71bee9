package com.renrevia.util.io;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * This class is designed to provide routines for obtaining and managing
 * file-based mutex locks.  Access to the lock map is synchronized to
 * provide thread safe access.
 * Optionally, the user may specify a lock holder object, which may be
 * used to identify which object obtained the lock.  All locking routines will
 * throw IOException if there is a problem with locking the file after
 * assuring the target lock file exists.
 * <br clear="all">
 * Use <code>lock()</code>, <code>tryLock()</code>,
 * and <code>tryLockWait()</code> to obtain locks on a file.  Use
 * <code>release()</code> to release the lock around the data file.
 * <p>
 * For example<br>
 * <code><pre>
 *   File f = new File("bogus_file");
 *   FileBasedLockManager flm = new FileBasedLockManager();
 *   FileBasedLock l1 = flm.lock(f, "some data file operation");
 *   FileBasedLock l2 = flm.lock(f, "some data file operation");
 *   flm.release(l1);
 *   flm.release(l2);
 *   flm.lock(l1, "another corrupting operation");
 * </pre></code>
 * <br clear="all">
 * The same canonical path corresponds to the same lock.  For this reason,
 * canonical paths are used as the keys of the lock map.
 *
 * @see FileBasedLock
 */

public class FileBasedLockManager
{
  /**
   * Holds only a revision string in a local variable; it has no effect on locking.
   */
  static
  {
    String __rcs_id = "$Id: FileBasedLockManager.java 42649 2012-06-18 16:26:55Z dev@scm.example $";
  }

  /**
   * A map of canonical lock file paths to their locks
   */
  protected HashMap file2LockMap = new HashMap();

  /**
   * Default Constructor
   */
  public FileBasedLockManager()
  {
    // Locks are created lazily by assureLock, so the map starts empty.
    super();
  }

  /**
   * Obtain a lock on a file.  If already locked by another object thread
   * (or process?) goes into blocked state waiting until it can acquire
   * the lock.
   *
   * @param   file  The file to which a lock is to be obtained.
   * @return  A lock object to be used for all future lock requests.
   * @throws  IOException if there is a failure to obtain the lock.
   */
  public FileBasedLock lock(File file, String msg)
                  throws IOException
  {
    // assureLock returns the one shared lock for this canonical path, so every thread locking the
    // same file blocks on the same object.
    FileBasedLock lock = assureLock(file);
    lock.lock(msg);
    return lock;
  }

  /**
   * Obtain a lock on a file.  If already locked by another object thread
   * (or process?) goes into blocked state waiting until it can acquire
   * the lock.  This version is provided for convenience.
   *
   * @param   lock  The prior lock received from this manager.
   * @return  A lock object to be used in all further lock requests in
   *          this thread.
   * @throws  IOException if there is a failure to obtain the lock.
   */
  public FileBasedLock lock(FileBasedLock lock, String msg)
                  throws IOException
  {
    // Relocks by file rather than by the passed object, so the result is whatever lock the map
    // holds for that path now.
    return lock(lock.getFile(), msg);
  }

  /**
   * Obtain a lock on a file.  If already locked by another object thread
   * (or process?) goes into blocked state waiting until it can acquire
   * the lock.
   *
   * @param   file  The file to which a lock is to be obtained.
   * @param   locker  The locking object.
   * @return  A lock object to be used in all further lock requests with this
   *          locker.
   * @throws  IOException if there is a failure to obtain the lock.
   */
  public FileBasedLock lock(File file, Object locker, String msg)
                  throws IOException
  {
    // Same as lock(File, String), but the holder is recorded as locker rather than left implicit.
    FileBasedLock lock = assureLock(file);
    lock.lock(msg, locker);
    return lock;
  }

  /**
   * Obtain a lock on a file.  If already locked by another object thread
   * (or process?) goes into blocked state waiting until it can acquire
   * the lock.
   *
   * @param   lock  The prior lock received from this manager.
   * @return  A lock object to be used all in further lock requests with this
   *          locker.
   * @throws  IOException if there is a failure to obtain the lock.
   */
  public FileBasedLock lock(FileBasedLock lock, Object locker,
                            String msg)
                  throws IOException
  {
    // Locks by file, as lock(FileBasedLock, String) does, and records locker as the holder.
    return lock(lock.getFile(), locker, msg);
  }

  /**
   * Try to lock a file.  Returns null if the lock cannot be generated
   * immediately.  Does not block, waiting for the current locking object
   * to release the lock.
   *
   * @param   file  The file to which a lock is to be obtained.
   * @return  A FileBasedLock if successfully locked; null if another locker
   *          has locked the file.
   * @throws  IOException if there is some problem locking the file.
   */
  public FileBasedLock tryLock(File file, String msg)
                  throws IOException
  {
    // The lock is created and cached even when tryLock fails, so a null return still leaves the
    // lock file on disk and its entry in the map.
    FileBasedLock lock = assureLock(file);
    // A false return means the lock is held elsewhere; an IOException means the lock could not be
    // attempted at all.
    if (!lock.tryLock(msg)) {
      lock = null;
    }
    return lock;
  }

  /**
   * Try to lock a file.  Returns null if the lock cannot be generated
   * immediately.  Does not block, waiting for the current locking object
   * to release the lock.
   *
   * @param   lock  The prior lock received from this manager.
   * @return  A lock object to be used in all further lock requests in
   *          this thread.
   * @return  null if lock cannot be obtained; i.e. locked by another
   *          locker.
   * @throws  IOException if there is some problem locking the file.
   */
  public FileBasedLock tryLock(FileBasedLock lock, String msg)
                  throws IOException
  {
    // Delegates by file, so the returned lock is the one the map holds for that path.
    return tryLock(lock.getFile(), msg);
  }

  /**
   * Try to lock a file.  Returns null if the lock cannot be generated
   * immediately.  Does not block, waiting for the current locking object
   * to release the lock.  This version permits the locking object to
   * specify the object which will hold the lock.
   *
   * @param   file  The file to which a lock is to be obtained.
   * @param   locker  The object which will hold the lock.
   * @return  A lock object to be used all in further lock requests with this
   *          locker.
   * @return  null if lock cannot be obtained; i.e. locked by another
   *          locker.
   * @throws  IOException if there is some problem locking the file.
   */
  public FileBasedLock tryLock(File file, Object locker, String msg)
                  throws IOException
  {
    // As in tryLock(File, String), a failed attempt leaves the lock file and map entry in place.
    FileBasedLock lock = assureLock(file);
    if (!lock.tryLock(msg, locker)) {
      lock = null;
    }
    return lock;
  }

  /**
   * Try to lock a file.  Returns null if the lock cannot be generated
   * immediately.  Does not block, waiting for the current locking object
   * to release the lock.  This version permits the locking object to
   * specify the object which will hold the lock.
   *
   * @param   lock  The prior lock received from this manager.
   * @param   locker  The object which will hold the lock.
   * @return  A lock object to be used all in further lock requests with this
   *          locker.
   * @return  null if lock cannot be obtained; i.e. locked by another
   *          locker.
   * @throws  IOException if there is some problem locking the file.
   */
  public FileBasedLock tryLock(FileBasedLock lock, Object locker,
                               String msg)
                   throws IOException
  {
    // Delegates by file, so the returned lock is the one the map holds for that path.
    return tryLock(lock.getFile(), locker, msg);
  }

  /**
   * Try to lock a file waiting a maximum number of milliseconds while
   * waiting for the locking object to release the file.
   *
   * @param   file  The file to which a lock is to be obtained.
   * @param  maxWaitMS  The maximum number of milliseconds to wait for
   *         the lock to be released.
   * @return  A lock object to be used in further lock requests with this
   *          locker.
   * @return  null if lock cannot be obtained; i.e. locked by another
   *          locker.
   * @throws  IOException if there is some problem locking the file.
   */
  public FileBasedLock tryLockWait(File file, int maxWaitMS, String msg)
                  throws IOException
  {
    // maxWaitMS is passed straight through; its meaning for zero or negative values is decided by
    // FileBasedLock.
    FileBasedLock lock = assureLock(file);
    if (!lock.tryLockWait(maxWaitMS, msg)) {
      lock = null;
    }
    return lock;
  }

  /**
   * Try to lock a file waiting a maximum number of milliseconds while
   * waiting for the locking object to release the file.
   *
   * @param   lock  The prior lock received from this manager.
   * @param  maxWaitMS  The maximum number of milliseconds to wait for
   *         the lock to be released.
   * @return  A lock object to be used in further lock requests by the same
   *          thread.
   * @return  null if lock cannot be obtained; i.e. locked by another
   *          locker.
   * @throws  IOException if there is some problem locking the file.
   */
  public FileBasedLock tryLockWait(FileBasedLock lock, int maxWaitMS,
                                   String msg)
                   throws IOException
  {
    // Delegates by file, so the returned lock is the one the map holds for that path.
    return tryLockWait(lock.getFile(), maxWaitMS, msg);
  }

  /**
   * Try to lock a file waiting a maximum number of milliseconds while
   * waiting for the locking object to release the file.  This version
   * permits the locking object to specify the object which will hold
   * the lock.
   *
   * @param   file  The file to which a lock is to be obtained.
   * @param   locker  The object which will hold the lock.
   * @param   maxWaitMS  The maximum number of milliseconds to wait for
   *          the lock to be released.
   * @return  A lock object to be used in further lock requests by the same
   *          locker.
   * @return  null if lock cannot be obtained; i.e. locked by another
   *          locker.
   * @throws  IOException if there is some problem locking the file.
   */
  public FileBasedLock tryLockWait(File file, Object locker, int maxWaitMS,
                                   String msg)
                  throws IOException
  {
    // As with the other try variants, null means the wait ran out and the cached lock stays in the
    // map.
    FileBasedLock lock = assureLock(file);
    if (!lock.tryLockWait(maxWaitMS, msg, locker)) {
      lock = null;
    }
    return lock;
  }

  /**
   * Try to lock a file waiting a maximum number of milliseconds while
   * waiting for the locking object to release the file.  This version
   * permits the locking object to specify the object which will hold
   * the lock.
   *
   * @param   lock  The prior lock received from this manager.
   * @param   locker  The object which will hold the lock.
   * @param   maxWaitMS  The maximum number of milliseconds to wait for
   *          the lock to be released.
   * @return  A lock object to be used in further lock requests by the same
   *          locker.
   * @return  null if lock cannot be obtained; i.e. locked by another
   *          locker.
   * @throws  IOException if there is some problem locking the file.
   */
  public FileBasedLock tryLockWait(FileBasedLock lock, Object locker,
                                   int maxWaitMS,
                                   String msg)
                   throws IOException
  {
    // Delegates by file, so the returned lock is the one the map holds for that path.
    return tryLockWait(lock.getFile(), locker, maxWaitMS, msg);
  }


  /**
   * Release the lock.
   *
   * @param   lock  The lock to release.
   * @throws  IOException if the lock cannot be released.
   */
  public void release(FileBasedLock lock)
                  throws IOException
  {
    // The map entry is never removed, so the same lock object is reused on the next lock of this
    // path.
    lock.release();
  }

  /**
   * Release the lock identified by this file by the lock manager.
   *
   * @param   file  The file for which to release its lock.
   * @throws  IOException if the lock cannot be released.
   */
  public void release(File file)
                  throws IOException
  {
    // Goes through assureLock, so releasing an unknown file creates the file and a fresh, unlocked
    // lock before releasing it.
    FileBasedLock lock = assureLock(file);
    release(lock);
  }

  /**
   * Same as the release(lock) call except this time the lock
   * is released by the specified lock holder.
   */
  public void release(FileBasedLock lock, Object locker)
                  throws IOException
  {
    // Release is attributed to locker, so it should be the same object that was passed when
    // locking.
    lock.release(locker);
  }

  /**
   * Same as the release(file) call, except this
   * time the lock is released by the specified lock holder.
   */
  public void release(File file, Object locker)
                  throws IOException
  {
    // Like release(File), this creates the file and the lock when the path has not been seen
    // before.
    FileBasedLock lock = assureLock(file);
    release(lock, locker);
  }

  /**
   * Create and return a FileBasedLock from this manager using the
   * specified file for the locking space.  This is useful when you have
   * a bunch of data files in a single directory whose states are
   * tracked by a control file.  To allow you to lock the directory
   * and multiple data files (associated with the directory) without
   * having to allocate separate FileBasedLockManagers.
   * <p>
   * NOTE: No actual locking is done, this simply makes the FileBasedLock
   * available for you to use.
   * </p>
   *
   * @param file the lock file
   * @return A FileBasedLock object
   * @throws IOException
   */
  public FileBasedLock initLock(File file)
                        throws IOException
  {
    // Creates the lock file and the map entry without taking the lock.
    return assureLock(file);
  }

  /**
   * Assures the lock file exists and returns it as a lock.
   */
  protected FileBasedLock assureLock(File file)
                          throws IOException
  {
    // Creates any missing parent directories and the file itself before the lookup, so
    // getCanonicalPath below resolves a path that exists.
    FileBasedLock lock = null;
    File parent = null;

    // A bare file name has no parent, so mkdirs is skipped; failures of mkdirs and createNewFile
    // are ignored here and surface later as an IOException.
    parent = file.getParentFile();
    if (parent != null) {
      parent.mkdirs();
    }
    file.createNewFile();
    // The lookup and the insert share one synchronized block, so two threads that race on the same
    // path still end up with a single lock.
    synchronized(file2LockMap) {
      lock = (FileBasedLock)file2LockMap.get(file.getCanonicalPath());
      if (lock == null) {
        // The new lock keeps the canonical file, so every later getFile() call returns that path
        // whatever spelling the caller used.
        file = file.getCanonicalFile();
        //create the new lock
        lock = new FileBasedLock(file);
        //store the new lock
        file2LockMap.put(file.getCanonicalPath(), lock);
      }
      else {
        //both paths must still resolve
        file.getCanonicalPath();
        // Both results are discarded; these calls only throw an IOException if either path can no
        // longer be resolved.
        lock.getFile().getCanonicalPath();
      }
    }
    // Always non-null: either the cached lock or one created just above.
    return lock;
  }

  /**
   * Main for debugging...
   */
  public static void main(String args[])
                throws Exception
  {
    // Needs one argument, the file to lock.
    FileBasedLockManager mgr = new FileBasedLockManager();
    FileBasedLock l1 = mgr.lock(new File(args[0]), "first time");
    // A relative path and its canonical form map to the same key, so l2 is the same object as l1
    // and the second lock goes to the same FileBasedLock.
    FileBasedLock l2 = mgr.lock(new File(args[0]).getCanonicalFile(), "already locked");

    System.out.println("l1 == l2 ? "+(l1 == l2));

    // The pauses leave time to look at the lock from another process.
    Thread.sleep(8*1000l);

    mgr.release(l1);
    mgr.lock(l1, "second time");

    Thread.sleep(8*1000l);

    mgr.release(l1);
  }
}
