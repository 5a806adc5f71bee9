package com.renrevia.infra.gateway;

/**
 * Called by a queue under its queue lock, so an implementation should return quickly.
 */
public interface RequestQueueMonitor {

	/**
	 * Check the number of Requests waiting in the <tt>queue</tt>.
	 * @param queue
	 * @param numberOfRequests
	 */
	void checkQueueLength(String queue, int numberOfRequests);
	
	/**
	 * Notify the user that the <tt>queue</tt> is full.
	 * @param queue
	 * @param numberOfRequests
	 */
	void notifyQueueFull(String queue, int numberOfRequests);
	
}
