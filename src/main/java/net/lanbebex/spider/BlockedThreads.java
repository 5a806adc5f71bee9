package net.lanbebex.spider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Download threads that hang in a blocking read and were replaced by fresh ones. Only a limited
 * number of such threads may be left behind; past that a blocked thread is not replaced.
 */
public class BlockedThreads {

	private int maxBlockedThreads;
	private List threads = new ArrayList();

	public BlockedThreads(int maxBlockedThreads) {
		this.maxBlockedThreads = maxBlockedThreads;
	}

	/**
	 * Takes a blocked thread if there is room (threads that have ended meanwhile are forgotten).
	 * @return true if the thread was taken and may be replaced
	 */
	public synchronized boolean addBlockedThread(Thread t) {
		for (Iterator it = threads.iterator(); it.hasNext();) {
			// Threads that have ended are dropped first, so they no longer take up room against
			// the limit.
			if (!((Thread) it.next()).isAlive()) {
				it.remove();
			}
		}
		// With a limit of 0 or less, no blocked thread is ever taken.
		if (threads.size() >= maxBlockedThreads) {
			return false;
		}
		threads.add(t);
		return true;
	}

	public synchronized int size() {
		return threads.size();
	}
}
