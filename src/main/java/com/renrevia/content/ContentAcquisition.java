/*
 * Declares one operation that acquires content for a crawler configuration and returns an int.
 */
package com.renrevia.content;

import com.renrevia.scheduler.job.TaskStatus;

public interface ContentAcquisition
{
	
	public int acquireContent(TaskStatus status, CrawlerConfig config) throws ContentStoreException;

}
