package com.renrevia.scheduler.job;

import com.renrevia.event.EventInstance;
import com.renrevia.infra.Execution;
import com.renrevia.log.MessageDefinition;
import com.renrevia.scheduler.SchedulerRuntimeException;
import com.renrevia.scheduler.workclient.WorkClientDefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
* Encapsulates the information that may be requested about a task run
* (e.g., its names, status, progress, error/warning count, document
* counts, etc.). <p>
* 
* All accessors are synchronized so that an instance can be updated by
* the running task while other threads read it or take a copy.
*/
public class TaskStatus implements Serializable
{
	static
	{
		new String("$Id: TaskStatus.java 42649 2012-06-18 16:26:55Z build.user@vendor.example $");
	}

	/**
	 * Keep this value fixed so serialized instances stay compatible. Because taskDelegateEvent is
	 * transient, it comes back null after deserialization.
	 */
	private static final long serialVersionUID 	= 8100L;
	private static final String DEFAULT_JOB 	= "INTERNAL_JOB";
	private static final String DEFAULT_WC 		= "INTERNAL_WC";
	
	private WorkClientDefinition workClientDefinition = null;
	
	/** The unique name of the job being conducted and instantiating tasks
	 *  types for work units that constitute the job. */
	private String jobName = null;

	/** The unique name of the task type being run. */
	private String taskName = null;

	/** The name of the collection in which task records and work unit
	 *  records are created. */
	private String collectionName = null;

	/** The name of the work client leasing this task. */
	private String workClientName = null;

	/** An ID of the current job. */
	private UUID jobId = null;

	/** An ID of the current job's task summary. */
	private UUID taskSummaryId = null;

	/** An ID of the current task. */
	private UUID taskId = null;

	/** An ID of the current work unit. */
	private UUID workUnitId = null;

	/** The current status of a job. */
	private JobStatus currentStatus = null;

	/** The time at which this job did (or first began) running. */
	private long startTime = 0;

	/** The time at which this job completed. */
	private long endTime = 0;

	/**
	 * True if the job has completed after performing its work. 
	 */
	private boolean isComplete = false;

	
	/**
	* The flag indicating whether this job was test only or full.
	*/
	private boolean isTestMode = false;
	
	/**
	* For a task with a test mode, a count of test mode items.
	*/
	private int testModeCount = 0;

	public List testModeDetails = null;

	/** Progress gives percentage complete (0 to 100). */
	private int progress = 0;

	/** The number of warnings encountered while running the task. */
	private int warningCount = 0;

	/** The number of errors encountered while running the task. */
	private int errorCount = 0;

	/** The range of documents assigned to this job */
	private int assignedDocsBegin = -1;
	private int assignedDocsEnd = -1;

	/** The total number of documents for this job */
	private int totalDocCount = -1;

	/** The number of documents (0 to n) processed so far for this job */
	private int docCount = 0;
	
	/** The sum of all document sizes. Note: this may not represent text documents. */
	private int crawlDocSizeK = -1;

	/** The sum of all document sizes that have been prepared. Note: this may not represent text documents. */
	private int prepDocSizeK = -1;

	/** The sum of all iqxml sizes that have been prepared. Note: this may not represent text documents. */
	private int prepIqxmlSizeK = -1;

	/** The sum of all document sizes that have been indexed. Note: this may not represent text documents. */
	private int indexDocSizeK = -1;

	private boolean needsCollection = false;

	/** Counts of updated document events. */
	private int updatedDocCount = 0;
	private int addedDocCount = 0;
	private int modifiedDocCount = 0;
	private int deletedDocCount = 0;
	
	/** 
	* Tracks the most recently initiated event when calling a delegate.  This field is not serialized.
	*/
	private transient EventInstance taskDelegateEvent = null;
	
	
	/**
	 * Constructs a new instance of this class without a work client definition.
	 */
	public TaskStatus()
	{
		this((WorkClientDefinition)null);
	}
	
	/**
	 * reset() runs first so every field starts at its default. Without a definition, the work
	 * client name stays "INTERNAL_WC" and the definition stays null.
	 */
	public TaskStatus(WorkClientDefinition workClientDefinition)
	{
		reset();		
		
		// Without a work client definition the internal work client defaults are kept.
		if (workClientDefinition != null)
		{
			this.workClientDefinition = workClientDefinition;
			this.workClientName = workClientDefinition.getName();
		}
	}
	
	/**
	 * Constructs a new instance of this class as a copy of the passed source.
	 * @param orig the instance to copy information from.
	 */
	public TaskStatus(TaskStatus orig) 
	{
		// Each getter locks orig separately, so a copy taken while a task is updating orig can mix
		// values from different moments. getTestModeDetails() also drains orig's details, so
		// copying hands them to the copy and leaves orig with none. The delegate event and the
		// UUIDs are shared references, not duplicates.
		WorkClientDefinition origDefinition = orig.getWorkClientDefinition();
		this.workClientDefinition = (origDefinition == null) ? null : new WorkClientDefinition(origDefinition);
		this.workClientName = orig.getWorkClientName();
		
		this.jobId = orig.getJobId();
		this.taskSummaryId = orig.getTaskSummaryId();
		this.taskId = orig.getTaskId();
		this.workUnitId = orig.getWorkUnitId();
		
		this.jobName = orig.getJobName();
		this.taskName = orig.getTaskName();
		this.collectionName = orig.getCollectionName();

		this.currentStatus = orig.getStatus();
		this.startTime = orig.getStartTime();
		this.endTime = orig.getEndTime();
		this.isComplete = orig.isComplete();
		this.interrupted = orig.isInterrupted();
		this.isTestMode = orig.isTestMode();
		this.testModeCount = orig.getTestModeCount();
		this.testModeDetails = orig.getTestModeDetails();

		this.progress = orig.getProgress();		
		this.warningCount = orig.getWarningCount();
		this.errorCount = orig.getErrorCount();
		this.assignedDocsBegin = orig.getAssignedDocsBegin();
		this.assignedDocsEnd = orig.getAssignedDocsEnd();
		this.totalDocCount = orig.getTotalDocCount();
		this.docCount = orig.getDocCount();
		this.crawlDocSizeK = orig.getCrawlDocSizeK();
		this.prepDocSizeK = orig.getPrepDocSizkeK();
		this.prepIqxmlSizeK = orig.getPrepIqxmlSizeK();
		this.indexDocSizeK = orig.getIndexDocSizeK();
		this.needsCollection = orig.needsCollection();
		
		this.taskDelegateEvent = orig.getTaskDelegateEvent();
		
		// doc event counts
		this.updatedDocCount = orig.getUpdatedDocCount();
		this.addedDocCount = orig.getAddedDocCount();
		this.modifiedDocCount = orig.getModifiedDocCount();
		this.deletedDocCount = orig.getDeletedDocCount();		
	}// END CONSTRUCTOR METHOD
	
	/**
	 * Counters and sizes go back to their sentinels, where -1 means not yet known. The work client
	 * definition and needsCollection are not touched and survive a reset.
	 */
	public synchronized void reset() {
		
		this.jobName = DEFAULT_JOB;
		this.taskName = null;
		this.collectionName = null;
		this.workClientName = DEFAULT_WC;

		this.jobId = null;
		this.taskSummaryId = null;
		this.taskId = null;
		this.workUnitId = null;
		this.currentStatus = JobStatus.NONE;
		this.startTime = 0;
		this.endTime = 0;
		this.isComplete = false;
		this.interrupted = false;
		this.isTestMode = false;
		this.testModeCount = 0;
		this.testModeDetails = null;

		this.progress = 0;
		this.warningCount = 0;
		this.errorCount = 0;
		this.assignedDocsBegin = -1;
		this.assignedDocsEnd = -1;
		this.totalDocCount = -1;
		this.docCount = 0;
		this.crawlDocSizeK = -1;
		this.prepDocSizeK = -1;
		this.prepIqxmlSizeK = -1;
		this.indexDocSizeK = -1;

		this.taskDelegateEvent = null;
		this.updatedDocCount = 0;
		this.addedDocCount = 0;
		this.modifiedDocCount = 0;
		this.deletedDocCount = 0;
	}
	
	
	// ////////////////////
	// WORKCLIENTDEFINITION - The work client of the job
	// ////////////////////

	/**
	 * Gets the work client definition associated with the job being monitored.
	 * When the status is new, this will always return null.  Job status can be
	 * monitored in two scenarios:
	 * <ul><b>Local</b> Jobs are created locally.  In this case the work client
	 * is null.</ul>
	 * <ol><b>Remote</b> Jobs are created remotely.  In this case the work
	 * client contains information about the remote client.</ol>  
	 * @return A WorkClient definition for building a work client to monitor this job, or null for local jobs.
	 */
	public synchronized WorkClientDefinition getWorkClientDefinition()
	{
		return this.workClientDefinition;
	}
		
	
	
	// ////////////////////
	// NAME - The name of the job
	// ////////////////////

	/**
	 * The unique name of the job being conducted and instantiating tasks
	 * types for work units that constitute the job.
	 */
	public synchronized String getJobName() 
	{
		return jobName;
	}// END NAME ACCESSOR METHOD

	
	public synchronized void setJobName(String jobName)
	{
		this.jobName = jobName;
	}	
	
	
	// ////////////////////
	// TASKNAME - The name of the task type being executed
	// ////////////////////

	
	/** The unique name of the task type being run. */
	public synchronized String getTaskName() 
	{
		return taskName;
	}// END TASKNAME ACCESSOR METHOD

	
	public synchronized void setTaskName(String taskName)
	{
		this.taskName = taskName;
	}	
	
	
	// ////////////////////
	// COLLECTIONNAME - The name of the collection in which this job runs
	// ////////////////////
	/** 
	 * The name of the collection in which task and work unit records are
	 * created.  This may be set to null, in which case it must initially be
	 * set by a task when the task runs. 
	 */
	public synchronized String getCollectionName() 
	{
		return collectionName;
	}// END COLLECTIONNAME ACCESSOR METHOD

	
	public synchronized void setCollectionName(String collectionName)
	{
		this.collectionName = collectionName;
	}	
	
	

	// ////////////////////
	// WORKCLIENTNAME - The name of the work client leasing this task
	// ////////////////////
	/**
	 * The name of the work client executing this task.
	 */
	public synchronized String getWorkClientName() 
	{
		return workClientName;
	}// END WORKCLIENTNAME ACCESSOR METHOD
	public synchronized void setWorkClientName(String workClientName) 
	{
		this.workClientName = workClientName;
	}// END WORKCLIENTNAME MUTATOR METHOD

	
	// ////////////////////
	// JOB ID - The internal identifier of the current job
	// ////////////////////
	public synchronized UUID getJobId() 
	{
		return jobId;
	}

	public synchronized void setJobId(UUID jobId) 
	{
		this.jobId = jobId;
	}

	// ////////////////////
	// TASK SUMMARY ID - The internal identifier of the current job's task summary record
	// ////////////////////
	public synchronized UUID getTaskSummaryId() 
	{
		return taskSummaryId;
	}

	public synchronized void setTaskSummaryId(UUID taskSummaryId) 
	{
		this.taskSummaryId = taskSummaryId;
	}

	// ////////////////////
	// TASK ID - The internal identifier of the current task
	// ////////////////////
	public synchronized UUID getTaskId() 
	{
		return taskId;
	}

	public synchronized void setTaskId(UUID taskId) 
	{
		this.taskId = taskId;
	}

	// ////////////////////
	// WORK UNIT ID - The work unit identifier of the current task
	// ////////////////////
	public synchronized UUID getWorkUnitId()
	{
		return this.workUnitId;
	}

	public synchronized void setWorkUnitId(UUID workUnitId)
	{
		this.workUnitId = workUnitId;
	}

	// ////////////////////
	// STATUS - The current status of the job
	// ////////////////////

	public synchronized JobStatus getStatus() 
	{
		return currentStatus;
	}// END STATUS ACCESSOR METHOD

	/**
	 * All status queries delegate to currentStatus, which reset() sets to JobStatus.NONE. It is
	 * never null unless the copy source held null.
	 */
	public synchronized boolean isNone()
	{
		return currentStatus.isNone();
	}// END NONE ACCESSOR METHOD

	
	
	public synchronized boolean isPending()
	{
		return currentStatus.isPending();
	}// END PENDING ACCESSOR METHOD

	
	public synchronized void setPending()
	{
		currentStatus = JobStatus.setPending(currentStatus);
	}// END SETPENDING MUTATOR METHOD

	
	
	public synchronized boolean isRunning()
	{
		return currentStatus.isRunning();
	}// END RUNNING ACCESSOR METHOD

	
	public synchronized void setRunning()
	{
		currentStatus =  JobStatus.setRunning(currentStatus);
	}// END SETRUNNING MUTATOR METHOD

	

	public synchronized boolean isSuccess()
	{
		return currentStatus.isSuccess();
	}// END SUCCESS ACCESSOR METHOD

	
	public synchronized void setSuccess() 
	{
		currentStatus = JobStatus.setSuccess(currentStatus);
	}// END SETSUCCESS MUTATOR METHOD

	
	
	private boolean interrupted = false;
	public synchronized boolean isInterrupted()
	{
		return interrupted;
	}// END INTERRUPTED ACCESSOR METHOD

	
	/**
	 * The interrupted flag is kept separately from the JobStatus transition. Once set, it stays
	 * true until reset(), whatever status follows.
	 */
	public synchronized void setInterrupted() 
	{
		interrupted = true;
		currentStatus = JobStatus.setInterrupted(currentStatus);
	}// END SETINTERRUPTED MUTATOR METHOD

	
	
	public synchronized boolean isFailed()
	{
		return currentStatus.isFailed();
	}// END FAILED ACCESSOR METHOD

	
	public synchronized void setFailed() 
	{
		currentStatus = JobStatus.setFailed(currentStatus);
	}// END SETFAILED MUTATOR METHOD
	// ////////////////////
	// MESSAGE - The detailed status message
	// ////////////////////
	public synchronized void setMessage(MessageDefinition msgDefinition, Object[] args) 
	{
		StringBuffer sb = new StringBuffer();

		sb.append(msgDefinition.code).append(": ");
		if (args != null && args.length > 0)
		{
			sb.append("Called with ");
			Object arg = args[0];
			if (arg != null)
				sb.append(arg.toString());
			else
				sb.append("null");
			for (int i = 1; i < args.length; ++i)
			{
				arg = args[i];
				sb.append(", ");
				if (arg != null)
					sb.append(arg.toString());
				else
					sb.append("null");
			}
		}
		setMessage(sb.toString(), false);
	}// END SETMESSAGE MUTATOR METHOD

	
	
	public synchronized void setMessage(EventInstance instance) 
	{
		setMessage(instance.getMessageDefinition(), instance.getArguments());
	}// END SETMESSAGE MUTATOR METHOD

	
	
	public synchronized void setMessage(String message)
	{
		setMessage(message, true);
	}

	
	/**
	 * The message is only trimmed and, when shouldLog is true, logged as a SCHEDULER_MESSAGE
	 * event; it is not stored on this object. Null becomes an empty string.
	 */
	public synchronized void setMessage(String message, boolean shouldLog)
	{
		if (message == null)
			message = ""; //$NON-NLS-1$
		message = message.trim();
		
		if (shouldLog)
			Execution.context().log().event(
				2, "SCHEDULER_MESSAGE", message);
	}// END SETMESSAGE MUTATOR METHOD

	

	// ////////////////////
	// START TIME - The time at which this job did (or first began) running
	// ////////////////////
	public synchronized long getStartTime()
	{
		return startTime;
	}// END STARTTIME ACCESSOR METHOD

	
	public synchronized void setStartTime() 
	{
		startTime = System.currentTimeMillis();
	}// END SETSTARTTIME MUTATOR METHOD

	
	// ////////////////////
	// END TIME - The time at which this job completed
	// ////////////////////
	public synchronized long getEndTime()
	{
		return endTime;
	}// END ENDTIME ACCESSOR METHOD

	
	public synchronized void setEndTime()
	{
		endTime = System.currentTimeMillis();
	}// END SETENDTIME MUTATOR METHOD

	
	/**
	 * Until both times are set, this reflects the raw fields. For example, with endTime still 0
	 * and a start time set, the result is negative.
	 */
	public synchronized long getElapsedTime()
	{
		return endTime - startTime;
	}// END ELAPSEDTIME ACCESSOR METHOD

	

	// ////////////////////
	// COMPLETE - True if the job has completed after performing its work
	// ////////////////////
	public synchronized boolean isComplete()
	{
		return isComplete;
	}

	
	public synchronized void setComplete() 
	{
		isComplete = true;
	}

	
	// ////////////////////
	// WARNINGCOUNT - The number of warnings associated with this task.
	// ////////////////////

	public synchronized int getWarningCount() 
	{
		return warningCount;
	}

	public synchronized void setWarningCount(int warningCount)
	{
		this.warningCount = warningCount;
	}

	// ////////////////////
	// ERRORCOUNT - The number of errors associated with this task.
	// ////////////////////

	public synchronized int getErrorCount()
	{
		return errorCount;
	}


	public synchronized void setErrorCount(int errorCount)
	{
		this.errorCount = errorCount;
	}

	// ////////////////////
	// CRAWLDOCSIZEK - The size of documents that have been crawled. 
	// ////////////////////
	public synchronized int getCrawlDocSizeK()
	{
		return crawlDocSizeK;
	}
	public synchronized void incrementCrawlDocSizeK(int addition)
	{
		crawlDocSizeK += addition;
	}
	
	
	
	
	
	// ////////////////////
	// PREPDOCSIZEK - The size of documents that have been prepared (if available)
	// ////////////////////
	public synchronized int getPrepDocSizkeK()
	{
		return prepDocSizeK;
	}// END PREPDOCSIZEK ACCESSOR METHOD

	public synchronized void incrementPrepDocSizeK(int addition) 
	{
		prepDocSizeK += addition;
	}// END PREPDOCSIZEK MUTATOR METHOD

	
	// ////////////////////
	// PREPIQXMLSIZEK - The size of iqxml output that have been prepared (if available)
	// ////////////////////
	public synchronized int getPrepIqxmlSizeK()
	{
		return prepIqxmlSizeK;
	}// END PREPIQXMLSIZEK ACCESSOR METHOD

	
	public synchronized void incrementPrepIqxmlSizeK(int addition) 
	{
		prepIqxmlSizeK += addition;
	}// END PREPIQXMLSIZEK MUTATOR METHOD
	
	
	
	// ////////////////////
	// INDEXDOCSIZEK - The size of documents that have been indexed (if available)
	// ////////////////////
	public synchronized int getIndexDocSizeK()
	{
		return indexDocSizeK;
	}// END INDEXDOCSIZEK ACCESSOR METHOD

	public synchronized void incrementIndexDocSizeK(int addition)
	{
		indexDocSizeK += addition;
	}// END INDEXDOCSIZEK MUTATOR METHOD
	
	
	
	/**
	* True if the task is run in test mode.
	*/
	public synchronized boolean isTestMode()
	{
		return isTestMode;
	}// END TESTMODE ACCESSOR METHOD
	
	
	
	
	/**
	* The number of test mode items (only relevant for tasks running in test mode).
	*/
	public synchronized int getTestModeCount()
	{
		return testModeCount;
	}// END TESTMODECOUNT ACCESSOR METHOD
	
	
	
	public synchronized void setTestModeCount(int count) 
	{
		this.testModeCount = count;
	}// END TESTMODECOUNT MUTATOR METHOD
	
	
	public synchronized void setTestMode(boolean flag) 
	{
		this.isTestMode = flag;
	}// END TESTMODE MUTATOR METHOD
	
	//--------------------------------------------------------------------------------
	public synchronized void addTestModeDetail(String startPointUrl, String docUrl, int docSizeK)
	{
		if (startPointUrl == null || startPointUrl.length() == 0 || docUrl == null || docUrl.length() == 0)
			throw new SchedulerRuntimeException("INVALID_START_POINT_OR_DOC_URL");
		
		if (this.testModeDetails == null)
			this.testModeDetails = new ArrayList(0);
		
		TestModeDetail detail = new TestModeDetail();
		detail.startPointUrl = startPointUrl;
		detail.docUrl = docUrl;
		detail.crawlSizeK = docSizeK;
		
		this.testModeDetails.add(detail);
	}	
	
	
	/**
	* Returns a copy of the collected test mode details and clears them.
	*/
	public synchronized List getTestModeDetails()
	{
		if (this.testModeDetails == null)
			return null;
		
		List details = new ArrayList(this.testModeDetails);
		this.testModeDetails = null;
		return details;
	}// END TESTMODEDETAILS ACCESSOR METHOD
	
	
	
	// ////////////////////
	// PROGRESS - A measure of percent completeness, kept between 0 and 100.
	// ////////////////////

	public synchronized int getProgress() 
	{
		return progress;
	}

	
	/**
	 * Clamps to the range 0 to 100. For example, 130 becomes 100 and -5 becomes 0.
	 */
	public synchronized void setProgress(int newProgress) 
	{
		if (newProgress > 100)
			newProgress = 100;
		else if (newProgress < 0)
			newProgress = 0;
		this.progress = newProgress;
	}

	
	/**
	 * The sum goes through setProgress, so increments can never push progress outside 0 to 100.
	 */
	public synchronized void incrementProgress(int increment)
	{
		setProgress(this.progress + increment);
	}

	
	/**
	 * Progress uses integer division. With 3 of 8 documents, progress is 300 / 8 = 37. With a
	 * total of 0 or the -1 sentinel, the count still increases but progress is left unchanged.
	 */
	public synchronized void incrementDocProgress()
	{
		this.incrementDocCount();
		if (this.totalDocCount > 0) {
			this.setProgress((this.getDocCount() * 100) / this.totalDocCount);
		}
	}

	
	public synchronized void setTotalDocCount(int totalDocCount) 
	{
		this.totalDocCount = totalDocCount;
	}

	
	public synchronized int getTotalDocCount() 
	{
		return totalDocCount;
	}
	
	
	public synchronized void incrementDocCount() 
	{
		++this.docCount;
	}

	
	public synchronized int getDocCount() 
	{
		return docCount;
	}

	public synchronized int getAssignedDocsBegin()
	{
		return this.assignedDocsBegin;
	}
	
	/** 
	* Do not use this set method unless absolutely necessary. 
	* @param begin
	*/
	public synchronized void setAssignedDocsBegin(int begin)
	{
		this.assignedDocsBegin = begin;
	}
	
	public synchronized int getAssignedDocsEnd()
	{
		return this.assignedDocsEnd;
	}
	
	public synchronized void setAssignedDocsEnd(int assignedDocsEnd)
	{
		this.assignedDocsEnd = assignedDocsEnd;
	}
	
	

	public synchronized boolean needsCollection()
	{
		return this.needsCollection;
	}
	
	
	public synchronized void setNeedsCollection(boolean flag)
	{
		this.needsCollection = flag;
	}
	
	
	public synchronized EventInstance getTaskDelegateEvent()
	{
		return this.taskDelegateEvent;
	}// END TASKDELEGATEEVENT ACCESSOR METHOD


	public synchronized void setTaskDelegateEvent(EventInstance eventInstance) 
	{
		this.taskDelegateEvent = eventInstance;
	}// END TASKDELEGATEEVENT MUTATOR METHOD
	
	
	public synchronized int getAddedDocCount()
	{
		return addedDocCount;
	}// END ADDEDDOCCOUNT ACCESSOR METHOD

	public synchronized void setAddedDocCount(int addedDocCount)
	{
		this.addedDocCount = addedDocCount;
	}// END ADDEDDOCCOUNT MUTATOR METHOD

	
	
	public synchronized int getDeletedDocCount()
	{
		return deletedDocCount;
	}// END DELETEDDOCCOUNT ACCESSOR METHOD

	
	public synchronized void setDeletedDocCount(int deletedDocCount) 
	{
		this.deletedDocCount = deletedDocCount;
	}// END DELETEDDOCCOUNT MUTATOR METHOD

	
	
	public synchronized int getModifiedDocCount()
	{
		return modifiedDocCount;
	}// END MODIFIEDDOCCOUNT ACCESSOR METHOD

	
	
	public synchronized void setModifiedDocCount(int modifiedDocCount)
	{
		this.modifiedDocCount = modifiedDocCount;
	}// END MODIFIEDDOCCOUNT MUTATOR METHOD

	

	public synchronized int getUpdatedDocCount()
	{
		return this.updatedDocCount;
	}
	
	
	
	public synchronized void setUpdatedDocCount(int updatedDocCount)
	{
		this.updatedDocCount = updatedDocCount;
	}	
	
	
	/**
	* Called when this task has processed an ADD event from the data source.
	*/
	public synchronized void incrementAddedDocCount()
	{
		++this.addedDocCount;
		++this.updatedDocCount;
	}
	
	
	/**
	* Reverses one incrementAddedDocCount call.
	*/
	public synchronized void decrementAddedDocCount()
	{
		--this.addedDocCount;
		--this.updatedDocCount;
	}
	
	/**
	* Called when this task has processed a MODIFIED event from the data source.
	*/
	public synchronized void incrementModifiedDocCount()
	{
		++this.modifiedDocCount;
		++this.updatedDocCount;
	}
	
	
	/**
	 * Deletions are not counted as updates.
	 */
	public synchronized void incrementDeletedDocCount()
	{
		++this.deletedDocCount;
	}
	
	
	/**
	* Adds to the deleted document count. 
	* Does not change the updated document count.
	*/
	public synchronized void addDeletedDocCount(int count)
	{
		this.deletedDocCount += count;
	}
	
}
