package com.renrevia.util;

/**
 * Read locks can be shared and a write lock excludes all others. A lock taken with getReadLock,
 * getWriteLock, or canReadLock returning true is given back with the matching release method. The
 * timed forms throw LockTimeoutException when time runs out, and seconds should be greater than 0.
 */
public interface IReadWriteLock {
	/** Attempts to acquire a read-lock on the ReadWriteLock.
        Will block if write-lock held in any thread, calling thread until the write-lock is released.
        @see getReadLock(int seconds)        
    */
    public void getReadLock ( );
    
    /** Attempts to acquire a read-lock on the ReadWriteLock.
        Will block if write-lock held in any thread, calling thread until the write-lock is released.
        @param int seconds always should be > 0, and generally probably in the 10-120 range.
		@throws LockTimeoutException if the timeout expires
    */
    public void getReadLock (int seconds) throws LockTimeoutException;
        
    /** Returns false immediately if there are concurrent writers, OR immediately acquires
        a read-lock if no concurrent writers.
        @return true if the read lock is successfully acquired, return false if there are concurrent writers.
    */
    public boolean canReadLock ( );
        
    /** Attempts to acquire a write-lock on the ReadWriteLock.
        Will block any concurrent write or read locks in any thread, calling thread until the
        remaining read and/or write-locks are released.
        @see getWriteLock(int seconds)        
    */
    public void getWriteLock ( );

    /** Attempts to acquire a write-lock on the ReadWriteLock.
        Will block any concurrent write or read locks in any thread, calling thread until the
        remaining read and/or write-locks are released.
        @param int seconds always should be > 0, and generally probably in the 10-120 range.
			@throws LockTimeoutException if the timeout expires
    */
    public void getWriteLock ( int seconds ) throws LockTimeoutException;

	/** Is there another lock waiting on this lock, the lock is not acquired.
		@return true if there are no other locks waiting on this lock, false if there are other locks that would have to be released first	
	*/
	public boolean getWriteLockNoWait (); 
         
    /** Give up a held read-lock.
    */
    public void releaseReadLock ( );
    
    /** Give up a held write-lock.
    */
    public void releaseWriteLock ( );
}
