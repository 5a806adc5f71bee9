package com.renrevia.infra.management;

import java.util.Map;

import javax.management.openmbean.TabularData;

/**
 * MBean Interface for the RequestQueueView.
 * 
 */
public interface RequestQueueViewMBean
{
	/**
	 * Set if active request details should be returned as part of the queue info call.
	 *
	 * @param flag Flag indicating if active request details should be returned as part of the queue info call.
	 */
	public void setActiveRequestsDetail(boolean flag);

	/**
	 * Get if active request details should be returned as part of the queue info call.
	 *
	 * @return boolean Flag indicating if active request details should be returned as part of the queue info call.
	 */
	public boolean getActiveRequestsDetail();

	/**
	 * Set if queued request details should be returned as part of the queue info call..
	 *
	 * @param flag Flag indicating if queued request details should be returned as part of the queue info call.
	 */
	public void setQueuedRequestsDetail(boolean flag);

	/**
	 * Get if queued request details should be returned as part of the queue info call..
	 *
	 * @return boolean Flag indicating if queued request details should be returned as part of the queue info call.
	 */
	public boolean getQueuedRequestsDetail();

	/**
	 * Get a map of queue names to their corresponding length threashold.
	 *
	 * @return Map A map of queue names to their corresponding length threashold.
	 */
	public Map getQueueLengthThresholds();

	/**
	 * Set a queue length threashold.
	 *
	 * @param queueName The name of the queue to set.
	 * @param queueLengthThreashold The length threashold to set.
	 */
	public void setQueueLengthThreshold(String queueName, int queueLengthThreashold);

	/**
	 * Get a composite look at the queue info.
	 * Information is only retuned based on what is specified to be returned.
	 * @return TabuarData Composite/tabular information into queues.
	 */
	public TabularData getQueueInfo();
}
