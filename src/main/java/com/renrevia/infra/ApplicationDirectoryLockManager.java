package com.renrevia.infra;

import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.ILogConstants;
import com.renrevia.util.io.FileBasedLock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;

/**
 * This class is responsible for providing access to the file system based lock that corresponds to
 * an Application.
 */
public class ApplicationDirectoryLockManager implements ILogConstants {

  /**
   * The version of this class file
   */

  static {
    new String("$Id: ApplicationDirectoryLockManager.java 42649 2012-06-18 16:26:55Z dev@corp.example $");
  }

  /** The common date format for the markers in our processes */
  protected static final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
  protected static final String ATTR_ACTOR = "actor";
  protected static final String ATTR_UUID = "uuid";
  protected static final String ATTR_DATE = "date";

  /**
   * Lock information.
   */
  protected FileBasedLock lockInfo;

  /**
   * Constructor. Initializes the lock information backed by the application's "lock.tmp" data file.
   * 
   * @param app the Application for whom we'll be managing locks
   */
  public ApplicationDirectoryLockManager(Application app) throws TransportException {
    try {
      // The lock is backed by the application's "lock.tmp" data file. A failure to set it up is
      // passed on as APP_LOCK_INIT_FAILED, naming the application.
      lockInfo = app.instance().initLockInfo(app.getDataFile("lock.tmp"));
    }
    catch (IOException ex) {
      throw new TransportException("APP_LOCK_INIT_FAILED", new Object[] { app.toString() }, ex);
    }
  }

  /**
   * Obtains the lock for the current Application.
   * 
   * @throws TransportException - If any issues are encountered with the requested operation
   */
  public synchronized void lock() throws TransportException {
    try {
      // This uses the Instance singleton, not the instance of the application this manager was
      // built for.
      Instance.getInstance().lock(lockInfo, "Locking application for processing");
    }
    catch (IOException ex) {
      throw new TransportException("APP_LOCK_EXCEPTION", ex);
    }
  }

  /**
   * Tries to obtain the lock for the current Application without waiting.
   * 
   * @throws TransportException - FILE_LOCKED_EXTERNALLY if the lock is not available, or if any
   *           other issues are encountered with the requested operation
   */
  public synchronized void tryLock() throws TransportException {
    try {
      // A null result means the lock is held elsewhere. It is reported as FILE_LOCKED_EXTERNALLY
      // rather than by returning false.
      FileBasedLock lock = Instance.getInstance().tryLock(lockInfo, "Locking application for processing");
      if (lock == null)
        throw new TransportException("FILE_LOCKED_EXTERNALLY");
    }
    catch (IOException ex) {
      throw new TransportException("APP_LOCK_EXCEPTION", ex);
    }
  }

  /**
   * Releases the lock for the current Application.
   * 
   * @throws TransportException - if any problems are encountered with the requested operation
   */
  public synchronized void unlock() throws TransportException {
    try {
      Instance.getInstance().release(lockInfo);
    }
    catch (IOException ex) {
      throw new TransportException("APP_UNLOCK_EXCEPTION", ex);
    }
  }

  /**
   * Obtains the lock for the current Application on behalf of the given locking thread.
   * 
   * @param lockingThread
   * @throws TransportException - If any issues are encountered with the requested operation
   */
  public synchronized void threadLock(Object lockingThread) throws TransportException {
    try {
      Instance.getInstance().lock(lockInfo, lockingThread, "Locking application for processing by " + lockingThread);
    }
    catch (IOException ex) {
      throw new TransportException("APP_LOCK_EXCEPTION", ex);
    }
  }

  /**
   * Tries to obtain the lock for the current Application on behalf of the given locking thread
   * without waiting.
   * 
   * @param lockingThread
   * @throws TransportException - FILE_LOCKED_EXTERNALLY if the lock is not available, or if any
   *           other issues are encountered with the requested operation
   */
  public synchronized void tryThreadLock(Object lockingThread) throws TransportException {
    try {
      // The description is joined to lockingThread with no space between them, unlike threadLock.
      FileBasedLock lock = Instance.getInstance().tryLock(lockInfo, lockingThread, "Locking application for processing" + lockingThread);
      if (lock == null)
        throw new TransportException("FILE_LOCKED_EXTERNALLY");
    }
    catch (IOException ex) {
      throw new TransportException("APP_LOCK_EXCEPTION", ex);
    }
  }

  /**
   * Tries to get a lock for at most the time passed in. If a lock is not obtained, an exception is
   * raised so that we can abort the process in question.
   * 
   * @param maxWaitMS
   * @param lockingThread
   * @throws TransportException - If any issues are encountered with the requested operation
   */
  public synchronized void tryThreadLockWait(int maxWaitMS, Object lockingThread) throws TransportException {
    try {
      // maxWaitMS sets how long to wait. A null result after that time is reported as
      // FILE_LOCKED_EXTERNALLY so the caller can abort.
      FileBasedLock lock = Instance.getInstance().tryLockWait(lockInfo, lockingThread, maxWaitMS, "Locking application for processing" + lockingThread);
      if (lock == null)
        throw new TransportException("FILE_LOCKED_EXTERNALLY");
    }
    catch (IOException ex) {
      throw new TransportException("APP_LOCK_EXCEPTION", ex);
    }
  }

  /**
   * Releases the lock for the current Application held on behalf of the given locking thread.
   * 
   * @param lockingThread
   * @throws TransportException - if any problems are encountered with the requested operation
   */
  public synchronized void unlockThread(Object lockingThread) throws TransportException {
    try {
      // This should be given the same lockingThread that was used to take the lock.
      Instance.getInstance().release(lockInfo, lockingThread);
    }
    catch (IOException ex) {
      throw new TransportException("APP_UNLOCK_EXCEPTION", ex);
    }
  }

  /**
   * test code
   */
  public static void main(String[] args) throws Exception {
    ApplicationDirectoryLockManager adlm = new ApplicationDirectoryLockManager(ArchExecution.context().getApplication());
    adlm.lock();
    System.out.println("locked");
    BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
    br.readLine();
    System.out.println("here");
    adlm.unlock();
  }

}
