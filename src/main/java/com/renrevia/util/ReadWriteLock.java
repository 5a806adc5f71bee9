/*
 * Read-write lock built on one monitor object that guards three fields: a writer flag, a count of
 * granted reads and a count of writers waiting. Readers block while a writer holds the lock or any
 * writer is waiting, which gives writers preference. Writers block while a write or any read is
 * held. Timed variants throw LockTimeoutException, and interrupts while waiting become
 * ThreadDeath. The inner proxy keeps its own read count and write flag, so nested calls through
 * one proxy touch the shared lock only on first acquire and last release, upgrading or downgrading
 * as needed.
 */
package com.renrevia.util;

import com.renrevia.infra.RenreviaRuntimeException;

/**
 * Class ReadWriteLock provides a primitive form of read-write loking on a resource.
 */
public class ReadWriteLock
  implements IReadWriteLock
{
  static
   { new String("$Id: ReadWriteLock.java 42649 2012-06-18 16:26:55Z developer@vcs.example $"); }

  public static boolean TRACE = false;
  public static boolean DEBUG = false;
  /**
   * A property value containing "trace" or "debug" turns on the matching flag, e.g. "trace,debug"
   * sets both. A SecurityException while reading the property leaves both false.
   */
  static
  {
    try
    {
      String tmp = System.getProperty( "com.renrevia.util.ReadWriteLock" );
      if ( tmp != null )
      {
        if ( tmp.indexOf( "trace" ) >= 0 )
          TRACE = true;

        if ( tmp.indexOf( "debug" ) >= 0 )
          DEBUG = true;
      }
    }
    catch ( SecurityException ex ) { }
  }

  /**
   * Used only in toString and in timeout messages.
   */
  private final String id;
  private final Object lock;
  private boolean writeLock;
  /**
   * A plain count of granted reads with no record of which thread holds them.
   */
  private int readLocks;
  /**
   * Writers currently inside a getWriteLock call. Any value above 0 blocks new readers.
   */
  private int waitingWriters;

  public ReadWriteLock( String id )
  {
    this.id = id;
    lock = new Object();
    writeLock = false;
    readLocks = 0;
    waitingWriters = 0;
    if ( TRACE ) System.out.println( "ReadWriteLock.<init>( " + id + ")" );
  }

  /**
   * Obtains a read lock.
   */
  public void getReadLock()
  {
    if ( DEBUG ) System.out.println( this.toString() + ".getReadLock( )" );
    if ( TRACE ) new RenreviaRuntimeException( "where does this happend: " + this.toString() + ".getReadLock( )" ).printStackTrace( );

    synchronized( lock )
    {
      try
      {
        // Re-checks after every wake, because notifyAll wakes readers and writers alike.
        while( writeLock || waitingWriters != 0 )
        {
          if ( TRACE ) System.out.println( Thread.currentThread().toString() +
                                           "waiting for readlock" );
          lock.wait();
        }
      }
      catch( InterruptedException ex )
      {
        // Turns the interrupt into an unchecked ThreadDeath carrying it as cause, so callers need
        // not declare InterruptedException.
        Error e = new ThreadDeath();
        e.initCause(ex);
        throw e;
      }
      readLocks++;
      if ( TRACE ) System.out.println( Thread.currentThread().toString() +
                                       " got readlock, readLocks = " +
                                       readLocks );
    }
  }

  /**
   * Obtains a read lock.
   */
  public void getReadLock( int maxWaitMS ) throws LockTimeoutException
  {
    if ( DEBUG ) System.out.println( this.toString() + ".getReadLock( " + maxWaitMS + " )" );
    if ( TRACE ) new RenreviaRuntimeException( "where does this happend: " + this.toString() + ".getReadLock( " + maxWaitMS + " )" ).printStackTrace( );

    long time = System.currentTimeMillis();
    // Deadline in absolute milliseconds. E.g. time 1000 and maxWaitMS 500 give 1500. A zero or
    // negative wait, or a sum that overflows, gives Long.MAX_VALUE, which means no deadline.
    long timeout = (maxWaitMS > 0 && time+maxWaitMS > time) ?
                    time+maxWaitMS : Long.MAX_VALUE;
    synchronized( lock )
    {
      try
      {
        // When nothing blocks, the loop is skipped. time stays below timeout and the read is
        // granted at once.
        if ( writeLock || waitingWriters != 0 )
        for( ; time < timeout; time = System.currentTimeMillis() )
        {
          if ( TRACE ) System.out.println( Thread.currentThread().toString() +
                                           "waiting for readlock" );
          // Each round waits up to the full maxWaitMS, at least 10 ms, rather than the time left.
          // With maxWaitMS 0 it waits until notified.
          lock.wait( maxWaitMS > 0 ? java.lang.Math.max( maxWaitMS, 10 ) : 0 );
          if ( !(writeLock || waitingWriters != 0) )
            break;
        }
      }
      catch( InterruptedException ex )
      {
        Error e = new ThreadDeath();
        e.initCause(ex);
        throw e;
      }
      // Reached with time >= timeout only when the clock ended the loop. A break skips the update,
      // so time stays below the deadline.
      if( time >= timeout )
      {
        throw UtilLogEvents.recordUtilReadLockTimeout( id, maxWaitMS );
      }
      readLocks++;
      if ( TRACE ) System.out.println( Thread.currentThread().toString() +
                                       " got readlock, readLocks = " +
                                       readLocks );
    }
  }

  /**
   * Obtains a read lock.
   *
   * @return true, if the lock was obtained; otherwise false.
   */
  public boolean getReadLockNoWait()
  {
    boolean rc = false;
    if ( DEBUG ) System.out.println( this.toString() + ".getReadLockNoWait( )" );
    if ( TRACE ) new RenreviaRuntimeException( "where does this happend: " + this.toString() + ".getReadLockNoWait( )" ).printStackTrace( );

    synchronized( lock )
    {
      if ( ( ( writeLock == false ) &&
             ( waitingWriters == 0 ) ) )
      {
        // Holds the monitor and has just checked the same condition, so this reentrant call never
        // waits.
        getReadLock( );
        rc = true;
      }
    }

    return rc;
  }

  public boolean canReadLock()
  {
    boolean rc;

    synchronized ( lock )
    {
      // Only a momentary answer, since the state can change as soon as the monitor is released.
      rc = !writeLock && waitingWriters == 0;
    }

    return rc;
  }

  /**
   * Obtains a write lock.
   */
  public void getWriteLock()
  {
    if ( DEBUG ) System.out.println( this.toString() + ".getWriteLock( )" );
    if ( TRACE ) new RenreviaRuntimeException( "where does this happend: " + this.toString() + ".getWriteLock( )" ).printStackTrace( );

    synchronized( lock )
    {
      // Counted before waiting so readers arriving now queue behind this writer. The finally block
      // undoes the count whether the wait ends by grant or interrupt.
      waitingWriters++;
      try
      {
        // Waits until every read, including any held by this same thread, is released.
        while( writeLock || readLocks > 0 )
        {
          if ( TRACE ) System.out.println( Thread.currentThread().toString() +
                                           "waiting for writelock" );
          lock.wait( );
        }
      }
      catch( InterruptedException ex )
      {
        Error e = new ThreadDeath();
        e.initCause(ex);
        throw e;
      }
      finally
      {
        waitingWriters--;
      }
      writeLock = true;
      if ( TRACE ) System.out.println( Thread.currentThread().toString() + " got writelock" );
    }
  }

  /**
   * Obtains a write lock.
   */
  public void getWriteLock( int maxWaitMS ) throws LockTimeoutException
  {
    if ( DEBUG ) System.out.println( this.toString() + ".getWriteLock( " + maxWaitMS + " )" );
    if ( TRACE ) new RenreviaRuntimeException( "where does this happend: " + this.toString() + ".getWriteLock( " + maxWaitMS + " )" ).printStackTrace( );

    long time = System.currentTimeMillis();
    long timeout = (maxWaitMS > 0 && time+maxWaitMS > time) ?
                    time+maxWaitMS : Long.MAX_VALUE;
    synchronized( lock )
    {
      waitingWriters++;
      try
      {
        if ( writeLock || (readLocks > 0) )
        for( ; time < timeout; time = System.currentTimeMillis() )
        {
          if ( TRACE ) System.out.println( Thread.currentThread().toString() +
                                           "waiting for writelock, time = " + time +
                                           " timeout = " + timeout );
          // Waits for the time left, at least 10 ms. E.g. timeout 1500 at time 1200 waits 300, and
          // at 1495 waits 10. With maxWaitMS 0 the argument is 0, so it waits until notified.
          lock.wait( maxWaitMS > 0 ? java.lang.Math.max( (timeout - time), 10 ) : 0L );
          if ( !(writeLock || readLocks > 0) )
            break;
        }
      }
      catch( InterruptedException ex )
      {
        Error e = new ThreadDeath();
        e.initCause(ex);
        throw e;
      }
      finally
      {
        waitingWriters--;
      }
      // On timeout the writer count is already undone by finally, and no write is taken.
      if( time >= timeout )
      {
        throw UtilLogEvents.recordUtilWriteLockTimeout( id, maxWaitMS );
      }
      writeLock = true;
      if ( TRACE ) System.out.println( Thread.currentThread().toString() + " got writelock" );
    }
  }

  /**
   * Obtains a write lock.
   *
   * @return true, if the lock was obtained; otherwise false.
   */
  public boolean getWriteLockNoWait()
  {
    if ( DEBUG ) System.out.println( this.toString() + ".getWriteLockNoWait( )" );
    if ( TRACE ) new RenreviaRuntimeException( "where does this happend: " + this.toString() + ".getWriteLockNoWait( )" ).printStackTrace( );

    boolean rc = false;

    synchronized( lock )
    {
      // Looks only at held locks, not waitingWriters, so it can grant a write ahead of writers
      // already waiting.
      if ( ( ( writeLock == false ) &&
             ( readLocks == 0 ) ) )
      {
        writeLock = true;
        rc = true;
      }
      if ( TRACE ) System.out.println( Thread.currentThread().toString() + " got writelock" );
    }

    return rc;
  }

  /**
   * Upgrades a read lock to a write lock.
   */
  protected void upgradeToWriteLock()
  {
    if ( DEBUG ) System.out.println( this.toString() + ".upgradeToWriteLock( )" );
    if ( TRACE ) new RenreviaRuntimeException( "where does this happend: " + this.toString() + ".updateToWriteLock( )" ).printStackTrace( );

    synchronized( lock )
    {
      // The caller's own read is dropped first, otherwise the write wait would block on it. While
      // waiting, the monitor is released, so another writer may run between the read and the
      // write.
      readLocks--;
      getWriteLock( );
    }
  }

  /**
   * Upgrades a read lock to a write lock.
   */
  protected void upgradeToWriteLock( int maxWaitMS ) throws LockTimeoutException
  {
    if ( TRACE ) new RenreviaRuntimeException( "where does this happend: " + this.toString() + ".upgradeToWriteLock( )" ).printStackTrace( );

    synchronized( lock )
    {
      readLocks--;
      try
      {
        getWriteLock( maxWaitMS );
      }
      catch( LockTimeoutException ex )
      {
        // On timeout the read hold is restored once no writer holds the lock, so the caller still
        // holds what it held before.
        try
        {
          // Waits only on the writer flag, not on waitingWriters, so the read is restored even
          // while other writers queue.
          while( writeLock )
            lock.wait();
        }
        catch( InterruptedException ie )
        {
          Error e = new ThreadDeath();
          e.initCause(ie);
          throw e;
        }
        readLocks++;
        throw ex;
      }
    }
  }

  /**
   * Downgrades from a write lock to a read lock.
   */
  protected void downgradeToReadLock()
  {
    if ( DEBUG ) System.out.println( this.toString() + ".downgradeToReadLock( )" );
    if ( TRACE ) new RenreviaRuntimeException( "where does this happend: " + this.toString() + ".downgradeToReadLock( )" ).printStackTrace( );

    synchronized( lock )
    {
      // The read is counted before the write flag clears, so a waiting writer that wakes still
      // sees a read and keeps waiting.
      readLocks++;
      releaseWriteLock( );
    }
  }

  /**
   * Releases a read lock.
   */
  public void releaseReadLock()
  {
    if ( DEBUG ) System.out.println( this.toString() + ".releaseReadLock( )" );
    if ( TRACE ) new RenreviaRuntimeException( "where does this happend: " + this.toString() + ".releaseReadLock( )" ).printStackTrace( );

    synchronized( lock )
    {
      // Rejects a read release while a write is held, and a release with no reads counted.
      if ( writeLock )
        throw new RenreviaRuntimeException( "READ_WRITE_LOCKING_ERROR" );

      if ( readLocks <= 0 )
        throw new RenreviaRuntimeException( "READ_WRITE_LOCKING_ERROR" );

      readLocks--;
      if ( TRACE ) System.out.println( Thread.currentThread().toString() +
                                       " releasing readlock, readLocks = " +
                                       readLocks );
      // Wakes every waiter, since readers and writers share this one monitor.
      lock.notifyAll();
    }
  }

  /**
   * Releases a write lock.
   */
  public void releaseWriteLock()
  {
    if ( DEBUG ) System.out.println( this.toString() + ".releaseWriteLock( )" );
    if ( TRACE ) new RenreviaRuntimeException( "where does this happend: " + this.toString() + ".releaseWriteLock( )" ).printStackTrace( );

    synchronized( lock )
    {
      // Throws the same error whether or not reads are held when no write is held.
      if ( !writeLock )
      {
        if ( readLocks > 0 )
          throw new RenreviaRuntimeException( "READ_WRITE_LOCKING_ERROR" );
        else
          throw new RenreviaRuntimeException( "READ_WRITE_LOCKING_ERROR" );
      }

      writeLock = false;
      if ( TRACE ) System.out.println( Thread.currentThread().toString() + " releasing writelock" );
      lock.notifyAll();
    }
  }

  /*****************************************************************************************************/
  /*                                   T O S T R I N G                                                 */
  /*****************************************************************************************************/
  /**
   * Returns string representation (for debugging)
   * @return String string representation of this object
   */
  public String toString()
  {
    // Appends state after Object.toString, e.g. "(abc:writeLock:waitingWriters=1)" or
    // "(abc:readLocks=2)".
    StringBuffer sb = new StringBuffer( super.toString() );
    synchronized( lock )
    {
      sb.append("(").append(id);
      if (writeLock)
        sb.append(":writeLock");
      if( readLocks > 0 )
        sb.append(":readLocks=" + readLocks);
      if( waitingWriters > 0 )
        sb.append(":waitingWriters=" + waitingWriters);
      sb.append(")");
    }

    return sb.toString();
  }

  /**
   * Creates a proxy that tracks its own read and write locks on this lock.
   */
  public IReadWriteLock newProxy()
  {
    // Each proxy counts only its own holds, so every holder needs its own proxy.
    return new ReadWriteLockProxy();
  }

  /**
   * Proxy methods lock the proxy's monitor and then the shared lock's monitor, always in that
   * order.
   */
  class ReadWriteLockProxy
    implements IReadWriteLock
  {

    /**
     * Nested read holds through this proxy. Only the change between 0 and 1 touches the shared
     * lock.
     */
    protected int readLockCount;
    protected boolean hasWriteLock;

    public ReadWriteLockProxy()
    {
      readLockCount = 0;
      hasWriteLock = false;
      if( TRACE )
        System.out.println( "ReadWriteLockProxy.<init>: " + Thread.currentThread().getName() + " " + this.toString() );

    }

    /**
     * Obtains a read lock.
     */
    public synchronized void getReadLock()
    {
      if ( DEBUG ) System.out.println( this.toString() + ".getReadLock( )" );
      if ( TRACE ) new RenreviaRuntimeException( "where does this happend: " + this.toString() + ".getReadLock( )" ).printStackTrace( );

      {
        // A read taken while this proxy holds the write is only counted locally, because the write
        // already excludes everyone else.
        if( !hasReadLock() && !hasWriteLock )
        {
          ReadWriteLock.this.getReadLock();
        }
      }
      // The local count rises even under a write, so a later write release downgrades to a shared
      // read.
      incrementReadLockCount();
    }

    /**
     * Obtains a read lock.
     */
    public synchronized void getReadLock( int maxWaitMS ) throws LockTimeoutException
    {
      if ( DEBUG ) System.out.println( this.toString() + ".getReadLock( " + maxWaitMS + " )" );
      if ( TRACE ) new RenreviaRuntimeException( "where does this happend: " + this.toString() + ".getReadLock( " + maxWaitMS + " )" ).printStackTrace( );

      {
        if( !hasReadLock() && !hasWriteLock )
        {
          // If the timed wait throws, the count is not raised and the proxy's state is unchanged.
          ReadWriteLock.this.getReadLock( maxWaitMS );
        }
      }
      incrementReadLockCount();
    }

    public synchronized boolean canReadLock()
    {
      if ( DEBUG ) System.out.println( this.toString() + ".canReadLock( )" );
      if ( TRACE ) new RenreviaRuntimeException( "where does this happend: " + this.toString() + ".canReadLock( )" ).printStackTrace( );

      // True at once if this proxy already holds a read or the write.
      boolean rc = hasReadLock() || hasWriteLock;
      if ( !rc )
      {
        rc = ReadWriteLock.this.canReadLock();
      }

      return rc;
    }

    /**
     * Obtains a write lock.
     */
    public synchronized void getWriteLock()
    {
      if ( DEBUG ) System.out.println( this.toString() + ".getWriteLock( )" );
      if ( TRACE ) new RenreviaRuntimeException( "where does this happend: " + this.toString() + ".getWriteLock( )" ).printStackTrace( );

      if( !hasWriteLock )
      {
        // A proxy holding reads upgrades, which drops its single shared read before waiting as
        // writer.
        if( !hasReadLock() )
          ReadWriteLock.this.getWriteLock();
        else
          ReadWriteLock.this.upgradeToWriteLock();
        hasWriteLock = true;
      }
    }

    /**
     * Obtains a write lock.
     */
    public synchronized void getWriteLock( int maxWaitMS ) throws LockTimeoutException
    {
      if ( DEBUG ) System.out.println( this.toString() + ".getWriteLock( " + maxWaitMS + " )" );
      if ( TRACE ) new RenreviaRuntimeException( "where does this happend: " + this.toString() + ".getWriteLock( )" ).printStackTrace( );

      if( !hasWriteLock )
      {
        if( !hasReadLock() )
          ReadWriteLock.this.getWriteLock( maxWaitMS );
        else
          ReadWriteLock.this.upgradeToWriteLock( maxWaitMS );
        // Set only when acquisition returns normally. A timeout leaves the flag false, and after a
        // failed upgrade the read is back.
        hasWriteLock = true;
      }
    }

    public synchronized boolean getWriteLockNoWait()
    {
      if ( DEBUG ) System.out.println( this.toString() + ".getWriteLockNoWait( )" );
      if ( TRACE ) new RenreviaRuntimeException( "where does this happend: " + this.toString() + ".getWriteLockNoWait( )" ).printStackTrace( );

      // Returns true at once if this proxy already holds the write.
      boolean rc = hasWriteLock;
      if ( !rc )
      {
        rc = ReadWriteLock.this.getWriteLockNoWait();
        hasWriteLock = rc;
      }

      return rc;
    }

    /**
     * Releases a read lock.
     */
    public synchronized void releaseReadLock()
    {
      if ( DEBUG ) System.out.println( this.toString() + ".releaseReadLock( )" );
      if ( TRACE ) new RenreviaRuntimeException( "where does this happend: " + this.toString() + ".releaseReadLock( )" ).printStackTrace( );

      // Lowering the count below zero throws, naming this proxy and the count.
      decrementReadLockCount();
      // The shared read is released only when the last local hold is released and no write is held.
      if( !hasReadLock() && !hasWriteLock )
      {
        ReadWriteLock.this.releaseReadLock();
      }
    }

    /**
     * Releases a write lock.
     */
    public synchronized void releaseWriteLock()
    {
      if ( DEBUG ) System.out.println( this.toString() + ".releaseWriteLock( )" );
      if ( TRACE ) new RenreviaRuntimeException( "where does this happend: " + this.toString() + ".releaseWriteLock( )" ).printStackTrace( );

      if( hasWriteLock )
      {
        // Local reads still held keep one shared read through the downgrade, so no writer slips in
        // between.
        if( hasReadLock() )
          ReadWriteLock.this.downgradeToReadLock();
        else
          ReadWriteLock.this.releaseWriteLock();
        hasWriteLock = false;
      }
    }

    protected boolean hasReadLock()
    {
      return (readLockCount > 0);
    }

    protected void incrementReadLockCount()
    {
      readLockCount++;
    }

    protected void decrementReadLockCount()
    {
      readLockCount--;
      if ( readLockCount < 0 )
        throw new RenreviaRuntimeException( "ILLEAGAL_READ_LOCK_COUNT", new Object[] { toString(), new Integer( readLockCount ) } );
    }

    /**
     * String representation (for debugging)
     * @return String string representation of this object
     */
    public synchronized String toString()
    {
      // Nests the shared lock's text and adds local holds, e.g.
      // "(…(localReadLock(2):localWriteLock))".
      StringBuffer sb = new StringBuffer( super.toString() );
      sb.append("(").append(ReadWriteLock.this.toString());
      if (hasReadLock())
      {
        sb.append("(").append("localReadLock");
        if (readLockCount > 1)
        {
          sb.append("(").append(readLockCount).append(")");
        }
        if (hasWriteLock)
          sb.append(":").append("localWriteLock");
        sb.append(")");
      }
      else if( hasWriteLock )
      {
        sb.append("(").append("localWriteLock").append(")");
      }
      sb.append(")");

      return sb.toString();
    }
  }

  /**
   * Walks the lock and a proxy through acquire and release sequences, printing state after each
   * step.
   */
  public static void main( String[] args )
  throws Exception
  {
    ReadWriteLock rwl = new ReadWriteLock( "abc" );
    System.out.println( rwl );
    ReadWriteLockProxy rwp = rwl.new ReadWriteLockProxy();
    System.out.println( rwp );
    rwl.getReadLock();
    System.out.println( rwl );
    rwl.getReadLock();
    System.out.println( rwl );
    rwl.releaseReadLock();
    rwl.releaseReadLock();
    System.out.println( rwl );
    rwl.getWriteLock();
    System.out.println( rwl );
    // This thread holds the write, so this timed read cannot be granted and prints the exception
    // after about 5 seconds.
    try { rwl.getReadLock( 5000 ); } catch( LockTimeoutException ex ) { System.out.println( ex.toString() ); }
    System.out.println( rwl );
    rwl.releaseWriteLock();
    System.out.println( rwl );
    rwl.getReadLock();
    System.out.println( rwl );
    // The thread's own read counts against a writer, so this also times out and prints.
    try { rwl.getWriteLock( 5000 ); } catch( LockTimeoutException ex ) { System.out.println( ex.toString() ); }
    rwl.releaseReadLock();
    System.out.println( rwl );
    try { rwl.getWriteLock( 5000 ); System.out.println( rwl ); rwl.releaseWriteLock(); System.out.println( rwl );} catch( LockTimeoutException ex ) { System.out.println( ex.toString() ); }
    // A wait of 0 means no deadline, and the lock is free here, so it is granted at once.
    rwl.getWriteLock( 0 );
    System.out.println( rwl );
    // Direct calls on the lock do not change the proxy's local counts.
    System.out.println( rwp );
    rwl.releaseWriteLock();
    System.out.println( rwl );
    System.out.println( rwp );

    System.out.println( "******************************************************************************" );

    // Taken with no local reads, so this takes the shared write lock directly rather than
    // upgrading.
    rwp.getWriteLock();
    System.out.println( rwp );
    rwp.releaseWriteLock();
    System.out.println( rwp );

    // Only the first of these two reads takes the shared read, and only the second release gives
    // it back.
    rwp.getReadLock();
    System.out.println( rwp );
    rwp.getReadLock();
    System.out.println( rwp );
    rwp.releaseReadLock();
    System.out.println( rwp );
    rwp.releaseReadLock();
    System.out.println( rwp );
  }
}
