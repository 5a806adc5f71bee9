package com.renrevia.excerpt;

import java.util.HashMap;

/**
 * implements a simple buffer for use in the excerpt services
 * 
 */

public class ExcerptBuffers {
	private static final String _ID = "$Id: ExcerptBuffers.java 42649 2012-06-18 16:26:55Z dev@vcs.example $";

	// The default size for the thread local type encoding/decoding buffer 64k:
	private static final int DEFAULT_THREAD_LOCAL_BUFFER_SIZE = 65536;

	// Max size of thread local buffer:
	private static final int MAX_THREAD_LOCAL_BUFFER_SIZE = 2097152;

	private ExcerptBuffers() {
	}

	/**
	 * Keyed by Thread and never pruned, so entries stay for as long as the map holds them. A plain
	 * HashMap is shared by all threads; access is guarded by the class lock.
	 */
	private static HashMap _myBuffer = new HashMap();

	/**
	 * Returns the current thread's starts buffer, replacing the thread's buffers when it is smaller than capacity.
	 */
	public static synchronized int[] getThreadLocalStarts(int capacity) {
		MyBuffer rc = (MyBuffer) _myBuffer.get(Thread.currentThread());
		// Buffers grow only; a smaller request reuses the larger arrays, so callers must not rely
		// on the array length.
		if (rc == null || rc.starts.length < capacity) {
			rc = new MyBuffer(capacity);
			_myBuffer.put(Thread.currentThread(), rc);
		}
		return rc.starts;
	}

	public static synchronized int[] getThreadLocalEnds(int capacity) {
		MyBuffer rc = (MyBuffer) _myBuffer.get(Thread.currentThread());
		if (rc == null || rc.ends.length < capacity) {
			rc = new MyBuffer(capacity);
			_myBuffer.put(Thread.currentThread(), rc);
		}
		return rc.ends;
	}

	public static synchronized long[] getThreadLocalOffsets(int capacity) {
		MyBuffer rc = (MyBuffer) _myBuffer.get(Thread.currentThread());
		if (rc == null || rc.offsets.length < capacity) {
			rc = new MyBuffer(capacity);
			_myBuffer.put(Thread.currentThread(), rc);
		}
		return rc.offsets;
	}

	public static synchronized short[] getThreadLocalLengths(int capacity) {
		MyBuffer rc = (MyBuffer) _myBuffer.get(Thread.currentThread());
		if (rc == null || rc.lengths.length < capacity) {
			rc = new MyBuffer(capacity);
			_myBuffer.put(Thread.currentThread(), rc);
		}
		return rc.lengths;
	}

	public static synchronized byte[] getThreadLocalBytes(int capacity) {
		MyBuffer rc = (MyBuffer) _myBuffer.get(Thread.currentThread());
		if (rc == null || rc.bytes.length < capacity) {
			rc = new MyBuffer(capacity);
			_myBuffer.put(Thread.currentThread(), rc);
		}
		return rc.bytes;
	}
}
