/*
 * Serializable record of one job run: its event, start and end dates, collection, document,
 * warning and error counts, size totals in K units, and elapsed time. All fields are public and
 * default to zero or null.
 */
package com.renrevia.scheduler.job;

import com.renrevia.event.EventInstance;

import java.io.Serializable;
import java.util.Date;

public class History implements Serializable
{
	private static final long serialVersionUID = 8100;
	
	public EventInstance jobEvent = null;
	public Date startDate = null;
	public Date endDate = null;
	public int collectionCount = 0;
	public int docCount = 0;
	public int warningCount = 0;
	public int errorCount = 0;
	public int crawlDocSizeK = 0;
	public int prepDocSizeK = 0;
	public int prepIqxmlSizeK = 0;
	public int indexIqxmlSizeK = 0;
	public long elapsedTime = 0;
}
