package com.renrevia.infra.gateway;

import com.renrevia.request.Request;
import com.renrevia.request.Response;

/**
 * Request queue interface.
 */
interface RequestQueue {

	/**
	 * Set the time in milliseconds after which we will stop waiting for a thread to execute a request in the queue.
	 */
	void setTimeout(long timeout);

	/**
	 * Set the statistics for this queue.
	 */
	void setStatistics(GatewayStatistics stats);

	/**
	 * Execute the request in the queue.
	 */
	Response execute(Request request, String xmlSession) throws GatewayException;

	/**
	 * Get the name of the queue.
	 */
	String getName();

	/**
	 * Get the number of requests waiting in the queue to be executed.
	 */
	int queueLength();

	/**
	 * Returns true if the queue is waiting for requests.
	 */
	public boolean isIdle();

	/**
	 * Gets queue information
	 */
	public RequestQueueInfo getRequestQueueInfo(boolean getActiveRequests, boolean getQueuedRequests, String[] requestAttributes);

	/**
	 * Sets the monitor to be used by this queue.
	 */
	public void setMonitor(RequestQueueMonitor monitor);
}
