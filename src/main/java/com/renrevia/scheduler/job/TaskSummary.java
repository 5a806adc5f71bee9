package com.renrevia.scheduler.job;

import com.renrevia.event.EventInstance;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.scheduler.SchedulerException;
import com.renrevia.scheduler.workclient.WorkClientDefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Task Summary responsible for dealing broad start and end timing, and warning
 * and error detection.
 * 
 */
public class TaskSummary implements Serializable, ILogConstants {
	private static final long serialVersionUID = 8100L;

	/**
	 * Number of historical elements to maintain.
	 */
	private static final int MAX_HISTORY_SIZE = 3;

	/**
	 * Wrapping task definition.
	 */
	private TaskDefinition taskDefinition;

	/**
	 * Id used to uniquely identify this task summary
	 */
	private UUID taskSummaryId;

	//
	// History
	//

	/** List of history items, each one is of type History. */
	private List historyList;

	//
	// Tasks List
	//

	/** List of all Tasks archived so far. */
	private List archivedTaskList;

	/** Map of all Tasks archived so far. */
	private HashMap archivedTaskMap;

	/** List of all Tasks in the current run. */
	private List taskList;

	/** Map of all Tasks in the current run. */
	private HashMap taskMap;

	//
	// Timing Fields, Counters, and Flags
	//

	/** Overall status of the task summary. */
	private JobStatus overallStatus;

	/** flag that determines whether ot not we are complete */
	private boolean isComplete;

	private boolean shouldInterrupt;

	/** Warning Count for this task. */
	private int warningCount;

	/** Error Count for this task. */
	private int errorCount;

	/**
	 * Start date for this task summary, set by the first call to
	 * setStartDate.
	 */
	private Date startDate;

	/** End date for the task summary as a whole. */
	private Date endDate;

	/**
	 * The total elapsed time of the task, which is overall start date to end or
	 * current date.
	 */
	private long elapsedTime;

	private HashSet processedCollections;
	private int collectionTotalCount;
	private int overallProgress;
	private int docCount;
	private int crawlDocSizeK;
	private int prepDocSizeK;
	private int prepIqxmlSizeK;
	private int indexIqxmlSizeK;
	private int updatedDoc;
	private int addedDoc;
	private int modifiedDoc;
	private int deletedDoc;

	static {
		new String("$Id: TaskSummary.java 42649 2012-06-18 16:26:55Z dev.user@builds.example $");
	}

	/**
	 * Constructor
	 * 
	 * @param taskDef
	 *            definition that is associated with the task
	 */
	public TaskSummary(TaskDefinition taskDef) throws Exception {
		super();

		taskDefinition = taskDef;

		taskSummaryId = Execution.context().uuids().getUUID();

		historyList = new ArrayList();
		archivedTaskList = new ArrayList();
		archivedTaskMap = new HashMap();
		taskList = new ArrayList();
		taskMap = new HashMap();

		overallStatus = JobStatus.NONE;
		isComplete = false;
		shouldInterrupt = false;
		warningCount = 0;
		errorCount = 0;
		startDate = null;
		endDate = null;
		elapsedTime = -1l;

		processedCollections = new HashSet();
		collectionTotalCount = -1;
		overallProgress = 0;
		docCount = -1;
		crawlDocSizeK = -1;
		prepDocSizeK = -1;
		prepIqxmlSizeK = -1;
		indexIqxmlSizeK = -1;
		updatedDoc = -1;
		addedDoc = -1;
		modifiedDoc = -1;
		deletedDoc = -1;
	}

	/**
	 * Prepare for a new task run.
	 * 
	 * @param startMode
	 *            mode that is being initialized with
	 */
	public synchronized void reset(int startMode) {
		// Every task is reset first, so the totals gathered below for start modes 2 and 3 come
		// from the tasks' post-reset values.
		Iterator itTasks = taskList.iterator();
		Task task = null;

		while (itTasks.hasNext()) {
			task = (Task) itTasks.next();
			task.reset(startMode);
		}

		// Start mode 1 is a fresh run: totals go back to -1, which the update path treats as "not
		// yet counted" and replaces with 0 on the first positive delta.
		if (startMode == 1) {
			// reset all the counters

			warningCount = 0;
			errorCount = 0;
			processedCollections = new HashSet();
			collectionTotalCount = -1;
			overallProgress = 0;
			docCount = -1;
			crawlDocSizeK = -1;
			prepDocSizeK = -1;
			prepIqxmlSizeK = -1;
			indexIqxmlSizeK = -1;
			updatedDoc = -1;
			addedDoc = -1;
			modifiedDoc = -1;
			deletedDoc = -1;
		} else if ((startMode == 2)
				|| (startMode == 3)) {
			// nothing more to reset unless the previous run failed or was
			// interrupted

			if (!overallStatus.isFailed() && !overallStatus.isInterrupted()) {
				return;
			}

			// After a failed or interrupted run the totals start at 0 rather than -1, because they
			// are rebuilt below by summing the tasks.
			processedCollections = new HashSet();
			warningCount = 0;
			errorCount = 0;
			overallProgress = 0;
			docCount = 0;
			crawlDocSizeK = 0;
			prepDocSizeK = 0;
			prepIqxmlSizeK = 0;
			indexIqxmlSizeK = 0;
			updatedDoc = 0;
			addedDoc = 0;
			modifiedDoc = 0;
			deletedDoc = 0;
		}

		overallStatus = JobStatus.NONE;
		isComplete = false;
		shouldInterrupt = false;
		startDate = null;
		endDate = null;
		elapsedTime = -1l;

		//
		//
		// RETRIEVE THE INFORMATION FROM THE NEWLY POPULATED TASK 
		//
		//
		if ((startMode == 2)
				|| (startMode == 3)) {
			itTasks = taskList.iterator();
			while (itTasks.hasNext()) {
				task = (Task) itTasks.next();
				// A collection counts as processed only when the summary and the task both need
				// collections and the task is already complete.
				if (needsCollection() && task.isComplete()
						&& task.needsCollection()) {
					processedCollections.add(task.getCollectionName());
				}

				// collect information from this task
				warningCount += task.getWarningCount();
				errorCount += task.getErrorCount();
				docCount += task.getDocCount();
				crawlDocSizeK += task.getCrawlDocSizeK();
				prepDocSizeK += task.getPrepDocSizeK();
				prepIqxmlSizeK += task.getPrepIqxmlSizeK();
				indexIqxmlSizeK += task.getIndexIqxmlSizeK();
				overallProgress += task.getProgress();
				updatedDoc += task.getUpdatedDoc();
				addedDoc += task.getAddedDoc();
				modifiedDoc += task.getModifiedDoc();
				deletedDoc += task.getDeletedDoc();
			}
			// Progress is the mean of the task progresses; for example tasks at 100, 50 and 0 give
			// 150 / 3 = 50. An empty task list leaves it at 0 and avoids division by zero.
			if (taskList.size() > 0) {
				overallProgress = overallProgress / taskList.size();
			}
		}
	}

	/**
	 * Initialize the task summary with a list of work units.
	 * 
	 * @param collectionNames
	 *            list of collection associated with the initialization
	 * @param subcollCount
	 *            number of subcollections expected
	 * @param subcollSize
	 *            size of the summary database files
	 * @param startMode
	 *            mode that is being initialized with
	 */
	public synchronized void initialize(List collectionNames, int subcollCount,
			int subcollSize, int startMode) throws Exception {
		Task task = null;

		// start mode 3 leaves the task summary as it is
		if (startMode == 3)
			return;

		// start mode 2 re-initializes only the tasks that are not complete
		if (startMode == 2) {
			Iterator itTasks = taskList.iterator();
			while (itTasks.hasNext()) {
				task = (Task) itTasks.next();
				if (!task.isComplete()) {
					// The status goes back to PENDING only when at least one task still has work
					// to do.
					overallStatus = JobStatus.PENDING;
					task.initialize(subcollCount, subcollSize, false, startMode);
				}
			}
		} else {
			Iterator itCollectionNames = null;
			String collectionName = null;
			// Tasks for the current run are rebuilt from scratch, while archived tasks stay so
			// that the same definition and collection reuse one Task object across runs.
			taskList.clear();
			taskMap.clear();
			overallStatus = JobStatus.PENDING;

			if (taskDefinition.needsCollection()) {
				if (collectionNames == null || collectionNames.size() == 0) {
					// A definition that needs collections cannot run without any, so null or empty
					// input is rejected before any task is built.
					throw new SchedulerException("EMPTY COLLECTION SET");
				}
				collectionTotalCount = collectionNames.size();
				processedCollections.clear();
				itCollectionNames = collectionNames.iterator();
				String keyName = null;
				while (itCollectionNames.hasNext()) {
					collectionName = (String) itCollectionNames.next();

					// check to see if this task is in the map
					keyName = taskDefinition.getName() + ":" + collectionName;
					task = (Task) archivedTaskMap.get(keyName);
					if (task == null) {
						// create and configure the new task
						task = new Task(taskDefinition, collectionName);
						archivedTaskMap.put(keyName, task);
						archivedTaskList.add(task);
					}
					task.initialize(subcollCount, subcollSize, false, startMode);
					taskList.add(task);
					taskMap.put(task.getTaskId(), task);
				}
			} else {
				String keyName = taskDefinition.getName();
				task = (Task) archivedTaskMap.get(keyName);
				if (task == null) {
					task = new Task(taskDefinition);
					archivedTaskMap.put(keyName, task);
					archivedTaskList.add(task);
				}
				task.initialize(0, 0, false, startMode);
				taskList.add(task);
				taskMap.put(task.getTaskId(), task);
			}
		}
	}

	/**
	 * Retrieves whether task needs collection.
	 * 
	 * @return true if task needs collection, otherwise false
	 */
	public synchronized boolean needsCollection() {
		return taskDefinition.needsCollection();
	}

	/**
	 * Retrieve the name associated with this task.
	 * 
	 * @return name
	 */
	public synchronized String getName() {
		return taskDefinition.getName();
	}

	/**
	 * Retrieve the task summary id.
	 * 
	 * @return unique id associated with the task summary
	 */
	public synchronized UUID getTaskSummaryId() {
		return taskSummaryId;
	}

	/**
	 * Retrieve the history items.
	 * 
	 * @return list of History items
	 */
	public synchronized List getHistoryItems() {
		if (historyList.size() > 0) {
			return new ArrayList(historyList);
		} else {
			return Collections.EMPTY_LIST;
		}
	}

	/**
	 * Adjust the historical items. Consists of early removal of the oldest
	 * item, shifting and addition of new item.
	 */
	public synchronized void adjustHistory() {
		History history = new History();
		history.startDate = getStartDate();
		history.endDate = getEndDate();

		// Runs with no start or end date are not recorded, and the tasks' histories are not
		// adjusted either.
		if ((history.startDate == null) || history.endDate == null) {
			return;
		}

		history.collectionCount = getCollectionCount();
		history.docCount = getDocCount();
		history.warningCount = getWarningCount();
		history.errorCount = getErrorCount();
		history.crawlDocSizeK = getCrawlDocSizeK();
		history.prepDocSizeK = getPrepDocSizeK();
		history.prepIqxmlSizeK = getPrepIqxmlSizeK();
		history.indexIqxmlSizeK = getIndexIqxmlSizeK();
		history.elapsedTime = getElapsedTime();

		if (historyList.size() >= MAX_HISTORY_SIZE) {
			// With MAX_HISTORY_SIZE 3, a full list drops its entry at index 2 before the new one
			// goes in at index 0, so the list stays newest first and at most three long.
			historyList.remove(MAX_HISTORY_SIZE - 1);
		}

		historyList.add(0, history);

		// adjust history of all of the tasks in this summary
		Iterator itTasks = taskList.iterator();
		Task task = null;
		while (itTasks.hasNext()) {
			task = (Task) itTasks.next();
			task.adjustHistory();
		}
	}

	/**
	 * Retrieve the list of tasks currently configured.
	 * 
	 * @return list of tasks
	 */
	public synchronized List getTasks() {
		List tasks = null;
		if (taskList.size() > 0) {
			tasks = new ArrayList(taskList);
		} else {
			tasks = Collections.EMPTY_LIST;
		}
		return tasks;
	}

	/**
	 * Retrieve a specific task based on its uuid.
	 * 
	 * @param taskId
	 *            id used to uniquely identify the task
	 * @return task that meets the given criteria
	 */
	public synchronized Task getTask(UUID taskId) throws Exception {
		Task task = (Task) taskMap.get(taskId);
		// An unknown id is reported as an invalid work unit id instead of returning null; a null
		// id throws on toString.
		if (task == null) {
			throw new InvalidWorkUnitIdException(taskDefinition.getName(),
					taskId.toString());
		}
		return task;
	}

	/**
	 * Proccessed Collection Count.
	 * 
	 * @return the processed collection Count
	 */
	public synchronized int getProcessedCollectionCount() {
		// -1 means "not applicable" for definitions that do not need collections.
		int count = -1;
		if (needsCollection()) {
			count = processedCollections.size();
		}
		return count;
	}

	/**
	 * Collection Count.
	 * 
	 * @return the collection Count
	 */
	public synchronized int getCollectionCount() {
		return collectionTotalCount;
	}

	/**
	 * Overall Status of the task summary.
	 * 
	 * @return the overall Status.
	 */
	public synchronized JobStatus getOverallStatus() {
		return overallStatus;
	}

	/**
	 * IsComplete.
	 * 
	 * @return true if all tasks are complete, false otherwise
	 */
	public synchronized boolean isComplete() {
		return isComplete;
	}

	/**
	 * Checks to see if the task summary is complete. If so, the end date is
	 * updated.
	 * 
	 * @param currentTime
	 *            current time
	 */
	private void checkComplete(Date currentTime) throws Exception {
		if (this.isComplete)
			return;

		boolean checkComplete = true;
		Task task = null;
		Iterator itTasks = taskList.iterator();
		while (itTasks.hasNext()) {
			task = (Task) itTasks.next();
			if (!task.isComplete()) {
				checkComplete = false;
				break;
			}
		}
		if (checkComplete) {
			this.isComplete = true;
			setEndDate(currentTime);
		}
	}

	public synchronized boolean shouldInterrupt() {
		return shouldInterrupt;
	}

	public synchronized void interrupt() {
		shouldInterrupt = true;
	}

	/**
	 * Checks to see if warnings are present.
	 * 
	 * @return true if warnings exist, otherwise false
	 */
	public synchronized boolean hadWarnings() {
		return warningCount > 0;
	}

	/**
	 * Retrieves the warning count.
	 * 
	 * @return warning count
	 */
	public synchronized int getWarningCount() {
		return warningCount;
	}

	/**
	 * Checks to see if errors are present.
	 * 
	 * @return true if errors exist, otherwise false
	 */
	public synchronized boolean hadErrors() {
		return errorCount > 0;
	}

	/**
	 * Retrieves the error count.
	 * 
	 * @return error count
	 */
	public synchronized int getErrorCount() {
		return errorCount;
	}

	/**
	 * Retrieves the start date.
	 * 
	 * @return start date
	 */
	public synchronized Date getStartDate() {
		return startDate;
	}

	/**
	 * Sets the start date.
	 * 
	 * @param newStartDate
	 *            date that is assuming the role of the start date
	 */
	public synchronized void setStartDate(Date newStartDate, UUID taskId,
			UUID workUnitId) throws Exception {
		// Only the first call sets the summary start date; the call still passes every date on to
		// the task it names.
		if (this.startDate == null) {
			this.startDate = newStartDate;
		}
		Task task = getTask(taskId);
		task.setStartDate(newStartDate, workUnitId);
	}

	/**
	 * Retrieves the end date.
	 * 
	 * @return end date
	 */
	public synchronized Date getEndDate() {
		return endDate;
	}

	/**
	 * Sets the end date.
	 * 
	 * @param newEndDate
	 *            date that is assuming the role of the end date
	 */
	private void setEndDate(Date newEndDate) {
		// The first end date is kept, so a later completion check cannot move it.
		if (this.endDate == null) {
			this.endDate = newEndDate;
		}
	}

	/**
	 * Retrieves the time remaining. An estimate is calculated based on previous
	 * task summary elapsed run time, and the current elapsed time for the
	 * currently running task summary. If no previous task summary has been run
	 * then the time remaining is invalid.
	 * 
	 * @return time remaining in milliseconds
	 */
	public synchronized long getTimeRemaining() {
		long remaining = -1;
		if (historyList.size() > 0) {
			History history = (History) historyList.get(0);
			long prevElapsedTime = history.elapsedTime;
			// The estimate is the most recent run's elapsed time minus the current elapsed time;
			// for example 60000 - 45000 leaves 15000 ms. A run that takes longer than the last one
			// reports -1.
			remaining = prevElapsedTime - getElapsedTime();

			// a negative estimate is reported as invalid
			if (remaining < 0) {
				remaining = -1;
			}
		}
		return remaining;
	}

	/**
	 * Retrieves the elapsed run Time.
	 * 
	 * @return elapsed time in milliseconds
	 */
	public synchronized long getElapsedTime() {
		return elapsedTime;
	}

	/**
	 * Updates the Elapsed Time. If we are complete, the end date is used,
	 * otherwise the current time.
	 * 
	 * @param currentTime
	 *            the current date and time
	 */
	private void updateElapsedTime(Date currentTime) {
		if (isComplete) {
			elapsedTime = endDate.getTime() - startDate.getTime();
		} else {
			elapsedTime = currentTime.getTime() - startDate.getTime();
		}
	}

	/**
	 * Retrieve current progress from task.
	 * 
	 * @return progress value
	 */
	public synchronized int getProgress() {
		return overallProgress;
	}

	public synchronized int getDocCount() {
		return docCount;
	}

	public synchronized int getCrawlDocSizeK() {
		return crawlDocSizeK;
	}

	public synchronized int getPrepDocSizeK() {
		return prepDocSizeK;
	}

	public synchronized int getPrepIqxmlSizeK() {
		return prepIqxmlSizeK;
	}

	public synchronized int getIndexIqxmlSizeK() {
		return indexIqxmlSizeK;
	}

	/**
	 * Updates the status and log summary associated with the task.
	 * 
	 * @param info
	 *            information used to update progress
	 * @param currentTime
	 *            the current date and time
	 * @param newStatus
	 *            task status
	 * @param newWarningCount
	 *            warning count
	 * @param newErrorCount
	 *            error count
	 * @param newProgress
	 *            progress
	 * @return true if the update occurred, false otherwise
	 */
	public synchronized boolean updateStatus(Job.UpdateInfo info, Date currentTime,
			UUID taskId, UUID workUnitId, JobStatus newStatus,
			boolean setComplete, int newWarningCount, int newErrorCount,
			int newProgress, int newDocCount, int newCrawlDocSizeK,
			int newPrepDocSizeK, int newPrepIqxmlSizeK,
			int newIndexIqxmlSizeK, int newUpdated, int newAdded,
			int newModified, int newDeleted) throws Exception {
		Task task = null;
		boolean success = true;

		// if we are already complete, then don't allow any modifications
		if (isComplete) {
			return false;
		}

		// get the task and update the status given the parameters
		task = getTask(taskId);

		if (task.updateStatus(info, currentTime, workUnitId, newStatus,
				setComplete, newWarningCount, newErrorCount, newProgress,
				newDocCount, newCrawlDocSizeK, newPrepDocSizeK,
				newPrepIqxmlSizeK, newIndexIqxmlSizeK, newUpdated, newAdded,
				newModified, newDeleted)) {
			// let's see if we are complete
			checkComplete(currentTime);

			// check and set overall status
			overallStatus = JobStatus.updateStatus(isComplete(),
						overallStatus, newStatus);

			// update elapsed time
			updateElapsedTime(currentTime);

			// if complete, then log and event to notify everyone...
			if (isComplete()) {
				Execution
						.context()
						.log()
						.event(
								4,
								"SCHEDULER_TASKSUMMARY_COMPLETE",
								new Object[] {
										getName(),
										getTaskSummaryId(),
										"" + taskList.size(),
										getStartDate(),
										getEndDate()
								});
			}

			//
			// we need to check the values, and update
			//
			if (info != null) {
				// basic updates to document count
				if (info.changedDocCount > 0) {
					// Counters start at -1 for "unknown"; the first positive delta changes -1 to 0
					// before adding. Zero and negative deltas are ignored.
					if (docCount == -1)
						docCount = 0;
					docCount += info.changedDocCount;
				}

				if (info.changedUpdatedDoc > 0) {
					if (updatedDoc == -1)
						updatedDoc = 0;
					updatedDoc += info.changedUpdatedDoc;
				}

				if (info.changedAddedDoc > 0) {
					if (addedDoc == -1)
						addedDoc = 0;
					addedDoc += info.changedAddedDoc;
				}

				if (info.changedModifiedDoc > 0) {
					if (modifiedDoc == -1)
						modifiedDoc = 0;
					modifiedDoc += info.changedModifiedDoc;
				}

				if (info.changedDeletedDoc > 0) {
					if (deletedDoc == -1)
						deletedDoc = 0;
					deletedDoc += info.changedDeletedDoc;
				}

				if (info.changedCrawlDocSizeK > 0) {
					if (crawlDocSizeK == -1)
						crawlDocSizeK = 0;
					crawlDocSizeK += info.changedCrawlDocSizeK;
				}

				if (info.changedPrepDocSizeK > 0) {
					if (prepDocSizeK == -1)
						prepDocSizeK = 0;
					prepDocSizeK += info.changedPrepDocSizeK;
				}

				if (info.changedPrepIqxmlSizeK > 0) {
					if (prepIqxmlSizeK == -1)
						prepIqxmlSizeK = 0;
					prepIqxmlSizeK += info.changedPrepIqxmlSizeK;
				}

				if (info.changedIndexIqxmlSizeK > 0) {
					if (indexIqxmlSizeK == -1)
						indexIqxmlSizeK = 0;
					indexIqxmlSizeK += info.changedIndexIqxmlSizeK;
				}

				//
				// if warning count has been specified, then we need to report
				// deltas
				//
				if (newWarningCount > 0) {
					info.changedWarningCount = (newWarningCount - warningCount);
					warningCount = newWarningCount;
				}

				//
				// similarly, if error count has been specified, report the deltas
				//
				if (newErrorCount > 0) {
					info.changedErrorCount = (newErrorCount - errorCount);
					errorCount += info.changedErrorCount;
				}

				//
				// now determine if we need to adjust overall progress
				//
				if (info.changedProgress > 0) {
					int originalProgress = overallProgress;

					// Each task owns an equal share of 100. For example, with 4 tasks the slice is
					// 25, so a task gaining 40 adds (int)(40 * 25 / 100) = 10. The reported delta
					// is the change after truncation.
					float slice = ((float) 100.0) / taskList.size();

					overallProgress += (int) ((info.changedProgress * slice) / 100.0);

					info.changedProgress = (overallProgress - originalProgress);
				}

				//
				// got to do one thing before we leave, make sure we always
				// report 100 when complete
				//
				if (isComplete()) {
					// Completion forces the progress to 100, whatever truncation left behind.
					overallProgress = 100;
				}
			}
		} else {
			success = false;
		}

		return success;
	}

	/**
	 * Retrieves the incomplete tasks that have available work and are allowed
	 * for the given work client definition. The search stops at the first
	 * complete task that failed.
	 */
	public synchronized List getNextTask(WorkClientDefinition workClientDef)
			throws Exception {

		Task task = null;
		List resultsTasks = null;
		ArrayList tempList = new ArrayList();

		Iterator itTasks = taskList.iterator();
		while (itTasks.hasNext()) {
			task = (Task) itTasks.next();
			if (!task.isComplete()) {
				//check for availablity
				if (task.hasAvailableWork()
						&& workClientDef.isAllowedTask(taskDefinition)) {
					tempList.add(task);
				}
			} else {
				// it's complete. let's see if it failed.
				if (task.getOverallStatus().isFailed()) {
					break;
				}
			}
		}

		// set the results to whatever is in the temporary list
		resultsTasks = tempList;
		return resultsTasks;
	}

	public synchronized void getNextWorkUnit(Task.TaskInfo taskInfo, UUID taskId,
			WorkClientDefinition workClientDef) throws Exception {
		Task task = getTask(taskId);

		// A collection is marked processed when work is handed out, not when it finishes.
		if (task.needsCollection())
			processedCollections.add(task.getCollectionName());
		task.getNextWorkUnit(taskInfo, workClientDef);

	}

	public synchronized List getWorkClients() {
		if (isComplete) {
			return Collections.EMPTY_LIST;
		} else {
			// return list of all of the work Clients used by all running tasks
			HashSet uniqueNames = new HashSet();
			Iterator itTasks = taskList.iterator();
			while (itTasks.hasNext()) {
				Task task = (Task) itTasks.next();
				uniqueNames.addAll(task.getWorkClients());
			}
			return new ArrayList(uniqueNames);
		}
	}

	public synchronized void setWorkClient(UUID taskId, UUID workUnitId,
			WorkClientDefinition workClientDef) throws Exception {
		Task task = getTask(taskId);
		task.setWorkClient(workUnitId, workClientDef);
	}

	public synchronized List getTaskEvents() throws Exception {
		List events = new ArrayList();
		Task task = null;
		EventInstance event = null;
		Iterator itTasks = taskList.iterator();

		while (itTasks.hasNext()) {
			task = (Task) itTasks.next();
			event = task.getTaskEvent();
			if (event != null)
				events.add(task.getTaskEvent());
		}

		return events;
	}

	public synchronized EventInstance getTaskEvent(UUID taskId)
			throws Exception {
		Task task = getTask(taskId);
		return task.getTaskEvent();
	}

	public synchronized void setTaskEvent(UUID taskId, EventInstance taskEvent)
			throws Exception {
		Task task = getTask(taskId);
		task.setTaskEvent(taskEvent);
	}

	/**
	 * force failure on all executing operations. Modify each task and force it
	 * to completion. Then check completion on task state.
	 */
	public synchronized void forceFailure() throws Exception {
		if (isComplete)
			return;

		interrupt();

		Iterator itTasks = taskList.iterator();
		Task task = null;
		while (itTasks.hasNext()) {
			task = (Task) itTasks.next();
			task.forceFailure();
		}
		checkComplete(new Date());

		// A summary that is still NONE or PENDING keeps that status instead of being marked
		// failed.
		if (!overallStatus.isNone() && !overallStatus.isPending())
			overallStatus = JobStatus.updateStatus(true, overallStatus,
					JobStatus.FAIL);
	}

	/**
	 * We need to add the definition of all tasks (identified based on name) to
	 * the set
	 *
	 * @param taskDefSet
	 *            set of tasks
	 */
	public synchronized void populateDefinition(HashSet taskDefSet) {
		// let each task listed add its definition
		Iterator itTasks = taskList.iterator();
		Task task = null;

		while (itTasks.hasNext()) {
			task = (Task) itTasks.next();
			task.populateDefinition(taskDefSet);
		}
	}

	public synchronized boolean containsTask(Task refTask) {
		Iterator itTasks = taskList.iterator();
		Task curTask = null;

		while (itTasks.hasNext()) {
			curTask = (Task) itTasks.next();
			if (curTask.equals(refTask))
				return true;
		}

		return false;
	}

	public synchronized List getDependantTasks(Task refTask) {
		List dependantTasks = new ArrayList();
		Iterator itTasks = taskList.iterator();
		Task curTask = null;

		while (itTasks.hasNext()) {
			curTask = (Task) itTasks.next();
			// When either side does not use collections, the first task is added once for every
			// task in the list. Otherwise only the first task with the same collection name is
			// returned.
			if (!refTask.needsCollection() || !this.needsCollection()) {
				dependantTasks.add(taskList.get(0));
			} else {
				if (curTask.getCollectionName().equals(
						refTask.getCollectionName())) {
					dependantTasks.add(curTask);
					break;
				}
			}

		}

		return dependantTasks;
	}

	public synchronized boolean hasAssigned() {
		Task task = null;
		Iterator itTasks = taskList.iterator();

		while (itTasks.hasNext()) {
			task = (Task) itTasks.next();
			if (task.hasAssigned()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @return the addedDoc
	 */
	public synchronized int getAddedDoc() {
		return addedDoc;
	}

	/**
	 * @return the deletedDoc
	 */
	public synchronized int getDeletedDoc() {
		return deletedDoc;
	}

	/**
	 * @return the modifiedDoc
	 */
	public synchronized int getModifiedDoc() {
		return modifiedDoc;
	}

	/**
	 * @return the updatedDoc
	 */
	public synchronized int getUpdatedDoc() {
		return updatedDoc;
	}


}
