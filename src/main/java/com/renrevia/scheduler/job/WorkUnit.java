/*
 * Tracks one unit of scheduled work: the work client it is assigned to, its status, completion,
 * timing, progress and document counters. Every accessor and updateStatus synchronize on the
 * instance. Status and counters change only through updateStatus. That method refuses further
 * changes once the unit is complete, merges the status, marks completion and end time, and
 * recomputes elapsed time. It then overwrites each positive counter and records each counter's
 * change in an optional Job.UpdateInfo. The six-argument constructor marks the unit as a
 * subcollection task covering a document id range.
 */
package com.renrevia.scheduler.job;

import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.scheduler.workclient.WorkClientDefinition;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class WorkUnit implements Serializable, ILogConstants
{
	private static final long serialVersionUID = 8100;
	private WorkClientDefinition workClientDefinition = null;
	/**
	 * The id is drawn from the execution context's UUID source when the object is constructed.
	 */
	private UUID workUnitId = Execution.context().uuids().getUUID();
	private JobStatus status = JobStatus.PENDING;
	
	private boolean isComplete = false;
	private Date startDate = null;
	private Date endDate = null;
	/**
	 * A value of -1 means no elapsed time has been computed yet; the first updateStatus call
	 * replaces it.
	 */
	private long elapsedTime = -1;
	private int progress = 0;
	private int docCount = 0;
	private int crawlDocSizeK = 0;
	private int prepDocSizeK = 0;
	private int prepIqxmlSizeK = 0;
	private int indexIqxmlSizeK = 0;
	
	private boolean isSubcollectionTask;
	private boolean processNewDocuments;
	private int beginDocId;
	private int endDocId;
	private boolean processDeletedDocuments;
	private int deletedDocCount;
	private boolean isFullTask;
	private int updatedDoc = 0;
	private int addedDoc = 0;
	private int modifiedDoc = 0;
	private int deletedDoc = 0;

	public WorkUnit()
	{
	}
	/**
	 * Only this constructor sets isSubcollectionTask; the no-argument constructor leaves all
	 * subcollection fields false or zero.
	 */
	public WorkUnit(boolean processNewDocuments, int beginDocId, int endDocId, boolean processDeletedDocuments, int deletedDocCount, boolean isFullTask)
	{
		this();
		this.isSubcollectionTask = true;
		this.processNewDocuments = processNewDocuments;
		this.beginDocId = beginDocId;
		this.endDocId = endDocId;
		this.processDeletedDocuments = processDeletedDocuments;
		this.deletedDocCount = deletedDocCount;
		this.isFullTask = isFullTask;
	}
	
	public synchronized void assign(WorkClientDefinition workClientDefinition)
	{
		this.workClientDefinition = workClientDefinition;
	}
	
	public synchronized String getWorkClientName()
	{
		String workClientName = "";
		
		if (this.workClientDefinition != null)
			workClientName = workClientDefinition.getName();
			
		return workClientName;
	}
	
	public synchronized boolean isAssigned()
	{
		// A unit stops counting as assigned once complete, even though workClientDefinition stays
		// set. So getWorkClientName still returns the name after completion, while assigned()
		// returns "".
		return (!isComplete() && workClientDefinition != null);
	}
	
	public synchronized String assigned()
	{
		if (isAssigned())
			return workClientDefinition.getName();
			
		return "";
	}
	
	public synchronized UUID getWorkUnitId()
	{
		return workUnitId;
	}
	
	public synchronized JobStatus getStatus()
	{
		return status;
	}
	
	public synchronized boolean isComplete()
	{
		return isComplete;
	}
	
	/**
	 * Only the first call with setComplete true sets the flag and end date; later calls change
	 * nothing.
	 */
	private void checkComplete(Date currentTime, boolean setComplete)
	{
		if (setComplete && !isComplete)
		{
			isComplete = true;
			setEndDate(currentTime);
		}
	}
	
	public synchronized Date getStartDate()
	{
		return startDate;
	}
	
	public synchronized void setStartDate(Date startDate)
	{
		// The start date is set only once; later calls are ignored, so the earliest recorded start
		// wins.
		if (this.startDate == null)
			this.startDate = startDate;
	}
	
	public synchronized Date getEndDate()
	{
		return endDate;
	}
	
	private void setEndDate(Date endDate)
	{
		if (this.endDate == null)
			this.endDate = endDate;
	}
	
	public synchronized long getElapsedTime()
	{
		return elapsedTime;
	}
	
	/**
	 * When complete, elapsed time runs from the start date to the end date, and a unit that never
	 * started takes its end as its start, giving 0. While running, the first call sets the start
	 * to currentTime. For example, a start at 10:00:00 and a currentTime of 10:00:05 give 5000 ms.
	 */
	private void updateElapsedTime(Date currentTime)
	{
		if (isComplete)
		{
			if (startDate == null)
				startDate = endDate;
			
			elapsedTime = endDate.getTime() - startDate.getTime();
		}
		else
		{
			if (startDate == null)
				startDate = currentTime;
			elapsedTime = currentTime.getTime() - startDate.getTime();
		}
	}
	
	public synchronized int getProgress()
	{
		return progress;
	}
	
	public synchronized int getDocCount()
	{
		return docCount;
	}	

	public synchronized int getCrawlDocSizeK()
	{
		return crawlDocSizeK;
	}
	
	public synchronized int getPrepDocSizeK()
	{
		return prepDocSizeK;
	}
	
	public synchronized int getPrepIqxmlSizeK()
	{
		return prepIqxmlSizeK;
	}
	
	public synchronized int getIndexIqxmlSizeK()
	{
		return indexIqxmlSizeK;
	}
	
	public synchronized boolean isSubcollection()
	{
		return isSubcollectionTask;
	}

	public synchronized boolean shouldProcessNewDocuments()
	{
		return processNewDocuments;
	}

	public synchronized int getBeginDocId()
	{
		return beginDocId;
	}

	public synchronized int getEndDocId()
	{
		return endDocId;
	}

	public synchronized boolean shouldProcessDeletedDocuments()
	{
		return processDeletedDocuments;
	}

	public synchronized int getDeletedDocumentCount()
	{
		return deletedDocCount;
	}

	public synchronized boolean isFullTask()
	{
		return isFullTask;
	}
			
	/**
	 * Returns false and changes nothing once the unit is complete; otherwise it returns true.
	 * Counter arguments of 0 or less leave the stored value as it is. For example, docCount 40 and
	 * newDocCount 55 set docCount to 55 and info.changedDocCount to 15.
	 */
	public synchronized boolean updateStatus(Job.UpdateInfo info, Date currentTime, JobStatus newStatus, boolean setComplete, 
											 int newProgress, int newDocCount, int newCrawlDocSizeK, int newPrepDocSizeK, int newPrepIqxmlSizeK, int newIndexIqxmlSizeK,
											 int newUpdated, int newAdded, int newModified, int newDeleted) throws Exception
	{
		if (this.isComplete)
			return false; // Complete status is final, can't be undone.

		// Status is merged before completion is checked, so isComplete() here still reports the
		// state before this update.
		status = JobStatus.updateStatus(isComplete(), status, newStatus);
		checkComplete(currentTime, setComplete);
		updateElapsedTime(currentTime);

		if (isComplete)
		{
			Execution.context().log().event(4, "SCHEDULER_WORKUNIT_COMPLETE", this);
			// Forcing 100 makes the progress block below run and report the remaining delta; for
			// example, progress 80 yields changedProgress 20.
			newProgress = 100; // just to keep the percentage at 100% when complete
		}
		
		//update values that have changed
		if (newProgress > 0)
		{
			if (info != null)  info.changedProgress = newProgress - progress;
			progress = newProgress;
		}
		
		if (newDocCount > 0)
		{
			if (info != null)  info.changedDocCount = newDocCount - docCount;
			docCount = newDocCount;
		}
		
		if (newCrawlDocSizeK > 0)
		{
			if (info != null)  info.changedCrawlDocSizeK = newCrawlDocSizeK - crawlDocSizeK;
			crawlDocSizeK = newCrawlDocSizeK;
		}
		
		if (newPrepDocSizeK > 0)
		{
			if (info != null)  info.changedPrepDocSizeK = newPrepDocSizeK - prepDocSizeK;
			prepDocSizeK = newPrepDocSizeK;
		}
		
		if (newPrepIqxmlSizeK > 0)
		{
			if (info != null)  info.changedPrepIqxmlSizeK = newPrepIqxmlSizeK - prepIqxmlSizeK;
			prepIqxmlSizeK = newPrepIqxmlSizeK;
		}
		
		if (newIndexIqxmlSizeK > 0)
		{
			if (info != null)  info.changedIndexIqxmlSizeK = newIndexIqxmlSizeK - indexIqxmlSizeK;
			indexIqxmlSizeK = newIndexIqxmlSizeK;
		}
		
		if (newUpdated > 0)
		{
			if (info != null)  info.changedUpdatedDoc = newUpdated - updatedDoc;
			updatedDoc = newUpdated;
		}
		
		if (newAdded > 0)
		{
			if (info != null)  info.changedAddedDoc = newAdded - addedDoc;
			addedDoc = newAdded;
		}
		
		if (newModified > 0)
		{
			if (info != null)  info.changedModifiedDoc = newModified - modifiedDoc;
			modifiedDoc = newModified;
		}
		
		if (newDeleted > 0)
		{
			if (info != null)  info.changedDeletedDoc = newDeleted - deletedDoc;
			deletedDoc = newDeleted;
		}
		

		return true;
	}

	
	/**
	 * Lists the default Object identity, id, client name (empty when unassigned), status and
	 * flags; counters and dates are left out.
	 */
	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("WorkUnit(" + super.toString() + ") [");
		buffer.append(workUnitId).append(", ");
		buffer.append(workClientDefinition != null ? workClientDefinition.getName() : "").append(", ");
		buffer.append(status.toString()).append(", ");
		buffer.append("isComplete=" + isComplete).append(", ");
		buffer.append("subcoll=" + isSubcollectionTask).append(", ");
		buffer.append("]");
		return buffer.toString();
	}
	
	/**
	 * These counters change only in updateStatus and stay 0 until a positive value is reported.
	 */
	public synchronized int getAddedDoc() {
		return addedDoc;
	}
	public synchronized int getDeletedDoc() {
		return deletedDoc;
	}
	
	public synchronized int getModifiedDoc() {
		return modifiedDoc;
	}
	public synchronized int getUpdatedDoc() {
		return updatedDoc;
	}
}
