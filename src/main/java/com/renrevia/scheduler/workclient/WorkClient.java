/*
 * Runs scheduler work clients as pairs of threads: a status thread polls the scheduler for work
 * and reports progress, and a task thread executes the tasks it is handed. The status thread fills
 * the shared TaskStatus, then passes each work response to the task thread through a list used as
 * a queue, guarded and signalled through the list's monitor. Both threads loop while the shared
 * continue flag is true and wake on it or when the status timer runs out. The task thread notifies
 * that flag after each task so completion is reported promptly. Shutdown clears the flag, then
 * waits for each thread's exit flag before interrupting it.
 */
package com.renrevia.scheduler.workclient;

import com.renrevia.config.Config;
import com.renrevia.config.Key;
import com.renrevia.config.Source;
import com.renrevia.config.sources.StringSource;
import com.renrevia.event.DelegationEventInstance;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.Instance;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.ILogConstants;
import com.renrevia.scheduler.SchedulerLogEvents;
import com.renrevia.scheduler.SchedulerServiceImpl;
import com.renrevia.scheduler.SchedulerShutdownException;
import com.renrevia.scheduler.job.Task;
import com.renrevia.scheduler.job.TaskInterruptError;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.MutableBoolean;
import com.renrevia.util.io.FileTransferWrapper;
import com.renrevia.util.io.TransferFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WorkClient implements ILogConstants {

	/**
	 * Configuration key whose value is a map of work client definitions, read by both start
	 * methods.
	 */
	private static final Key WORK_CLIENTS = new Key("workclient");
	/**
	 * Milliseconds each thread waits on its monitor before polling again; taken from the
	 * definition, which falls back to 20000.
	 */
	private int workclientStatusTimer;
	/**
	 * Number of one-second waits shutdown allows each thread before interrupting it.
	 */
	private static final int MAX_CHECKS = 3;
	/**
	 * Clients started by startLocalWorkclients, so shutdownLocalWorkClients can stop them; the
	 * remote start path does not add to it.
	 */
	protected static ArrayList localWorkClients = new ArrayList();

	static {
		new String("$Id: WorkClient.java 63842 2014-09-01 07:14:01Z builder@vendor.example $");
	}

	protected WorkClientDefinition workClientDefinition;	
	protected String instanceName;
	protected String configId;
	
	protected StatusThread statusThread;	
	protected TaskThread taskThread;
	/**
	 * Shared by both threads: the status thread fills it from each work response and reports it,
	 * and the task thread records the outcome in it.
	 */
	protected TaskStatus taskStatus;
	
	/**
	 * Each thread sets its own exit flag as it leaves its loop; shutdown waits on these flags to
	 * decide whether to interrupt.
	 */
	protected MutableBoolean statusExitFlag;
	protected MutableBoolean taskExitFlag;
	/**
	 * While true both threads keep looping; it is also the monitor the status thread sleeps on, so
	 * notifying it wakes the status thread early.
	 */
	protected MutableBoolean continueFlag;
	
	/**
	 * Talks to the scheduler: asks for work when idle, reports status while a task is pending, and
	 * restarts the task thread if it has died.
	 */
	private class StatusThread extends Thread {

		private TaskStatus taskStatus;
		private ArrayList taskQueue;
		private MutableBoolean continueFlag;
		private MutableBoolean statusExitFlag;
		
		public StatusThread ( TaskStatus taskStatus, ArrayList taskQueue, MutableBoolean continueFlag, MutableBoolean statusExitFlag ) {
			this.taskStatus = taskStatus;
			this.taskQueue = taskQueue;
			this.continueFlag = continueFlag;
			this.statusExitFlag = statusExitFlag;
		}

		
		public void run() {
			
			// True from the moment work is accepted until the scheduler has received a completed
			// status; while true, each pass sends status instead of requesting work.
			boolean sendStatusFlag = false;
			
			while (true) {
				
				synchronized (continueFlag) {
					try {
						// Sleeps up to the timer, or less when the task thread finishes a task or
						// shutdown notifies.
						continueFlag.wait(workclientStatusTimer);
						if (!continueFlag.value()) {							
							break;
						}
					} catch (InterruptedException ex ) {
						SchedulerLogEvents.logWorkclientInterrupted(taskStatus.getWorkClientDefinition().getName());					
						break;
					}
					// Refreshes this thread's execution context before any scheduler call in this
					// pass.
					ArchExecution.setContext(ArchExecution.context().synchronizeApplication());
				}
				
				// A dead task thread can't finish the current task, so the task is marked failed
				// and complete for the next report to close it. A replacement thread with the same
				// name and priority takes over the queue, assigned to the enclosing client's
				// taskThread field, which shutdown uses.
				if(!taskThread.isAlive()){					
					taskStatus.setFailed();
					taskStatus.setEndTime();
					taskStatus.setComplete();
					
					int priority = taskThread.getPriority();
					String name = taskThread.getName();
					taskThread = new TaskThread(taskStatus, taskQueue, continueFlag, taskExitFlag);					
					taskThread.setPriority(priority);
					taskThread.setName(name);
					taskThread.start();
				}
				
				try {
						
					WorkClientResponse response = null;
					
					if ( sendStatusFlag ) {
						// Read before sending so that a task finishing during the send is reported
						// again next pass instead of being reset unseen.
						boolean checkComplete = taskStatus.isComplete();
						boolean statusSent = false;
						try {
							updateErrorInfo(taskStatus);
							// The scheduler receives a copy, so the task thread can keep changing
							// the original while the call is in progress.
							TaskStatus clone = new TaskStatus(taskStatus);
							List details = clone.getTestModeDetails();
							
							response = ArchExecution.context().scheduler().updateStatus(clone, details);
							statusSent = true;
						} finally {
							// Force the next request to be a new work request since we have sent completion information
							if (checkComplete && statusSent) {
								// Logs are uploaded and the status cleared only after a completed
								// status reached the scheduler; if updateStatus throws, statusSent
								// stays false and the same status is sent again next pass.
								// Clearing sendStatusFlag lets the check below request new work in
								// this same pass.
								uploadLogs();	
								taskStatus.reset();
								sendStatusFlag = false;
							}
							if ( response != null ) {
								// Only marks the shared status; the task thread itself is not
								// interrupted here.
								if ( response.shouldInterrupt() ) {
									taskStatus.setInterrupted();
								}
							}	
						}
					}
										
					if ( sendStatusFlag == false ) {
						
						// Falls back to the scheduler service's config id when none came from the
						// definition.
						if (WorkClient.this.getConfigId() == null) {
							WorkClient.this.setConfigId(SchedulerServiceImpl.getConfigId());
						}
						try {
							response = ArchExecution.context().scheduler().requestWork(workClientDefinition );
						} catch (SchedulerShutdownException ex) {
							shutdown();
							break;
						}
						if (response != null && response.hasWork() ) {
							sendStatusFlag = true;
							// New configuration text from the scheduler is merged into the current
							// config, with workclient overrides applied, before the task is
							// queued, and its id is kept.
							if ( response.hasNewConfig() ) {															
								WorkClient.this.setConfigId(response.getConfigId());
								Source configSource = new StringSource(response.getConfig(), null );
								Config conf = Execution.context().config();								
								conf.merge(configSource);
								Instance.getInstance().applyConfigOverrides("workclient", conf);
							}
							// The status is reset and loaded from the response before the response
							// is queued, so the task thread sees the new job's fields, including
							// the delegate event, when it picks the task up.
							taskStatus.reset();
							taskStatus.setJobName(response.getJobName());
							taskStatus.setTaskName(response.getTask().getName());
							taskStatus.setCollectionName( response.getTask().getCollectionName());
							taskStatus.setJobId(response.getJobId());
							taskStatus.setTaskSummaryId(response.getTaskSummaryId());
							taskStatus.setTaskId(response.getTaskId());
							taskStatus.setWorkUnitId(response.getWorkUnitId());
							taskStatus.setTestMode(response.isTestMode());
							taskStatus.setTestModeCount(response.getTestModeCount());
							taskStatus.setNeedsCollection(response.needsCollection());
							taskStatus.setTaskDelegateEvent(response.getTaskDelegateEvent());
							taskStatus.setRunning();
							// Hands the response to the task thread and wakes it if it is waiting
							// on the queue.
							synchronized (taskQueue) {																
								taskQueue.add(response);				
								taskQueue.notify();
							}
						}
					}
					
				} catch (Error er) {
					SchedulerLogEvents.recordWorkclientFailure(workClientDefinition.getName(), er);  
				} catch (Exception ex) {
					SchedulerLogEvents.recordWorkclientFailure(workClientDefinition.getName(), ex);  
				}
				
			}
			
			// Tells shutdown that this thread has left its loop.
			synchronized (statusExitFlag) {
				statusExitFlag.set(true);
				statusExitFlag.notify();
			}
			
		}
		
		/**
		 * Totals the delegate event's status entries into warning and error counts before each
		 * report; with no delegate event or no entries both become 0. Example: entries with
		 * statuses 1, 2, 3 and 4 give two warnings and one error, and status 3 is not counted.
		 */
		private void updateErrorInfo (TaskStatus taskStatus) {
			int warningCount = 0;
			int errorCount = 0;
			EventInstance delegateEvent = taskStatus.getTaskDelegateEvent();
			if (delegateEvent != null) {
				List statusEvents = delegateEvent.getStatusInstances();
				if (statusEvents != null && statusEvents.size() > 0) {
					Iterator itEvents = statusEvents.iterator();
					while (itEvents.hasNext()) {
						EventInstance event = (EventInstance)itEvents.next();
						// statuses 1 and 2 count as warnings, status 4 as an error
						if (event.getStatus()>=1 && event.getStatus()<=2) {
							warningCount = warningCount + 1;
						}
						else if (event.getStatus()==4) {
							errorCount = errorCount + 1;
						}
					}
				}
			}
			
			taskStatus.setWarningCount(warningCount);
			taskStatus.setErrorCount(errorCount);
		}
	}

	
	/**
	 * Runs one queued task at a time and leaves the status complete with an end time whatever the
	 * task does.
	 */
	private class TaskThread extends Thread {

		private TaskStatus taskStatus;
		private ArrayList taskQueue;
		private MutableBoolean continueFlag;
		private MutableBoolean taskExitFlag;
		
		public TaskThread ( TaskStatus taskStatus, ArrayList taskQueue, MutableBoolean continueFlag, MutableBoolean taskExitFlag ) {
			this.taskStatus = taskStatus;
			this.taskQueue = taskQueue;
			this.continueFlag = continueFlag;
			this.taskExitFlag = taskExitFlag;
		}

		
		public void run() {
			
			while (true) {
				
				synchronized (continueFlag) {
					// Checked only between tasks and after each timed wait; shutdown's notifyAll
					// on this flag does not wake a wait on the queue, so exit can take up to one
					// timer period.
					if (!continueFlag.value() ) {
						break;
					}
				}
				
				WorkClientResponse response = null;
				synchronized (taskQueue) {
					try {
						// Waits up to the timer; an empty queue after waking just loops back to
						// recheck the continue flag.
						taskQueue.wait(workclientStatusTimer);
						if (taskQueue.size() > 0) {
							response = (WorkClientResponse)taskQueue.remove(0);
						} else {
							continue;
						}
					} catch (InterruptedException ex ) {
						SchedulerLogEvents.logWorkclientInterrupted(taskStatus.getWorkClientDefinition().getName());					
						break;
					}
				}
				
				ArchExecution.setContext(ArchExecution.context().synchronizeApplication());
				
				if(response != null && response.hasWork()){
					EventInstance delegateEvent = taskStatus.getTaskDelegateEvent();
					// The delegate event recorded by the status thread is received through this
					// thread's event manager and set to track status. The returned instance
					// replaces the stored one, so later reports count its entries.
					if (delegateEvent != null) {
						delegateEvent = Execution.context().eventManager().receive(delegateEvent);
						((DelegationEventInstance)delegateEvent).setTrackStatus(true);
						
						taskStatus.setTaskDelegateEvent(delegateEvent);
					}

					Task task = response.getTask();
					try {
						// Revision data is reloaded before every task.
						Execution.context().reloadRevisionManager();
						taskStatus.setStartTime();
						task.run(taskStatus, task.getParamList(), isDistributed());
						//If Task did not Set state, lets Set it.
						if (!(taskStatus.isSuccess() || taskStatus.isFailed() || taskStatus.isInterrupted())) {
							SchedulerLogEvents.logWorkclientForceFailure(taskStatus.getJobName(), task.getName(), taskStatus.getWorkClientDefinition().getName()); 
							taskStatus.setFailed();
						}
					} catch (TaskInterruptError er) {
						SchedulerLogEvents.logWorkclientTaskInterrupted(taskStatus.getJobName(), task.getName(), taskStatus.getWorkClientDefinition().getName()); 
						taskStatus.setFailed();
					} catch (Error e) {						
						SchedulerLogEvents.logWorkclientTaskException(taskStatus.getJobName(), task.getName(), taskStatus.getWorkClientDefinition().getName(), e); 
						taskStatus.setFailed();
					} catch (Exception ex) {
						SchedulerLogEvents.logWorkclientTaskException(taskStatus.getJobName(), task.getName(), taskStatus.getWorkClientDefinition().getName(), ex); 
						taskStatus.setFailed();
					} finally {
						// Re-read from the status so whichever event it holds at the end is
						// closed, even when the task threw.
						delegateEvent = taskStatus.getTaskDelegateEvent();
						if (delegateEvent != null) {
							Execution.context().eventManager().end(delegateEvent);
						}
						taskStatus.setEndTime();	
						taskStatus.setComplete();
						try{
							// do the rundown here, uploadLogs at status thread
							Execution.context().rundown();
						}
						catch(TransportException ex){
							// do not worry for rundown errors
						}
						// Wakes the status thread so the completed status is reported now rather
						// than after the rest of its timer.
						synchronized (continueFlag) {
							continueFlag.notify();
						}
					}
				}
			}
			
			// Tells shutdown that this thread has exited.
			synchronized (taskExitFlag) {
				taskExitFlag.set(true);
				taskExitFlag.notify();
			}
			
		}
		
	}
	
	private boolean isDistributed () {
		return workClientDefinition.isDistributed();
	}
	
	private String getName() {
		return workClientDefinition.getName();
	}

	private String getConfigId() {
		return configId;
	}
	
	public synchronized int getWorkClientStatusTimer() {
		return this.workclientStatusTimer;
	}
	
	public void setConfigId( String newConfigId ) {
		configId = newConfigId;
	}
	
	/**
	 * The definition is copied, so later changes to the caller's definition don't reach this
	 * client; the timer is read from it in milliseconds.
	 */
	public WorkClient(WorkClientDefinition workClientDefinition, String instanceName, MutableBoolean continueFlag) {
		
		this.workClientDefinition = new WorkClientDefinition(workClientDefinition);
		this.configId = workClientDefinition.getConfigId();
		this.workclientStatusTimer = workClientDefinition.getWorkClientStatusTimer();
		this.continueFlag = continueFlag;		
		this.instanceName = instanceName;			
		this.taskStatus = new TaskStatus(workClientDefinition);	
		this.continueFlag = new MutableBoolean(true);
		statusExitFlag = new MutableBoolean(false);
		taskExitFlag = new MutableBoolean(false);
			
	}
	
	private void start(int threadPriority) {
		
		// Queue shared only by this client's two threads.
		ArrayList taskQueue = new ArrayList();
		statusThread = new StatusThread (taskStatus, taskQueue, continueFlag, statusExitFlag);
		// The status thread runs one priority step above the task thread; both thread names
		// combine the definition name, the instance name and a role suffix.
		statusThread.setPriority(threadPriority + 1);
		statusThread.setName(getName() + "-" + instanceName+"-statupd");
		statusThread.start();
		
		taskThread = new TaskThread( taskStatus, taskQueue, continueFlag, taskExitFlag);
		taskThread.setPriority(threadPriority);
		taskThread.setName(getName() + "-" + instanceName+"-taskrun");
		taskThread.start();
	}
	
	/**
	 * Marks the task interrupted, then clears and broadcasts the continue flag. It then waits up
	 * to MAX_CHECKS one-second periods for each thread's exit flag and interrupts the thread if
	 * the flag is still unset. Example: with 3 checks, a thread that never exits is interrupted
	 * after about 3 seconds, so both threads take about 6 seconds at most.
	 */
	private void shutdown() {
		int checks = 0;		
		taskStatus.setInterrupted();
		
		synchronized(continueFlag){
			continueFlag.set(false);
			continueFlag.notifyAll();				
		}
		
		checks = 0;
		synchronized(statusExitFlag) {
			while (!statusExitFlag.value() && checks != MAX_CHECKS) {
				try {
					// An exception from the wait is swallowed and still counts as one check.
					statusExitFlag.wait(1000);
				} catch (Exception ex) {
				}					
				checks ++;
			}
		}
		synchronized(statusExitFlag) {
			if ( statusThread != null ) {
				if(!statusExitFlag.value()){					
					statusThread.interrupt();
				}
			}
		}
		
		checks = 0;
		synchronized(taskExitFlag) {
			while (!taskExitFlag.value() && checks != MAX_CHECKS) {
				try {
					taskExitFlag.wait(1000);
				} catch (Exception ex) {
				}
				checks ++;
			}
		}
		synchronized(taskExitFlag) {
			if ( taskThread!= null ) {
				if(!taskExitFlag.value()){
					taskThread.interrupt();					
				}
			}
		}
						
	}
	
	/**
	 * Shuts clients down one after another, so each can add several seconds; the list is left
	 * unchanged.
	 */
	public static void shutdownLocalWorkClients() {
		
		Iterator itWorkClients = localWorkClients.iterator();
		
		while (itWorkClients.hasNext()) {
			WorkClient workClient = (WorkClient)itWorkClients.next();
			workClient.shutdown();
		}
		
		return;
	}
	
	/**
	 * Starts at most one client: the definition stored under this instance's raw name, and only if
	 * it is distributed and lists this instance or lists none. A missing or empty map, a config
	 * read failure or a non-matching definition starts nothing.
	 */
	public static void startRemoteWorkclient( int priority ) {

		SchedulerLogEvents.logWorkclientNotDistributed( "Inside startRemoteWorkclient method");
		
		Map wcs = null;
	
		String instanceName = "";
		MutableBoolean continueFlag = new MutableBoolean(true);
		
		instanceName = ArchExecution.context().getInstance().getRawName();
		
			try {																			
				wcs = (Map)Execution.context().config().get( WORK_CLIENTS );			
			} catch (Exception ex) {
				SchedulerLogEvents.recordWorkclientConfigurationError( ex );
			}
			
			if ( wcs == null || wcs.size() == 0 ) {
				return;
			}
			
			WorkClientDefinition def = (WorkClientDefinition)wcs.get(instanceName);			
			
			if (def != null && def.isDistributed() && def.isValidInstance(instanceName)) {					
				WorkClient client = new WorkClient(def, instanceName, continueFlag);
				client.start(priority);								
			}else {				
					if (def != null){
						SchedulerLogEvents.logWorkclientNotDistributed( def.getName() );
					}					
				return;
			}
		
	}
	
	/**
	 * Starts a client for every non-distributed definition valid for this instance and records it
	 * in localWorkClients. Returns true if at least one started; a client that throws while
	 * starting is logged and skipped.
	 */
	public static boolean startLocalWorkclients( MutableBoolean continueFlag, int priority ) {
		
		boolean rc = false;
		Map wcs = null;
		Iterator i;
	
		String instanceName = "";
		
		instanceName = ArchExecution.context().getInstance().getRawName();
		
			try {																			
				wcs = (Map)Execution.context().config().get( WORK_CLIENTS );			
			} catch (Exception ex) {
				SchedulerLogEvents.recordWorkclientConfigurationError( ex );
			}
			
			if ( wcs == null || wcs.size() == 0 ) {
				return rc;
			}
			
			i = wcs.values().iterator();
			
			while (i.hasNext()) {
			
				WorkClientDefinition def = (WorkClientDefinition)i.next();
				
				if (def.isDistributed() || !def.isValidInstance(instanceName)) {
					continue;
				}				
				
				try {
					SchedulerLogEvents.recordWorkclientStart(def.getName());
					WorkClient client = new WorkClient(def, instanceName, continueFlag);
					client.start(priority);
					localWorkClients.add(client);
					rc = true;				
				} catch (Exception e) {
					SchedulerLogEvents.recordWorkclientFailure(def.getName(), e);
				}				
			}
		
			return rc;
	}	
		
	/**
	 * Only for distributed clients. Rotates the log store, uploads its files and deletes the local
	 * copies only if the upload reports success, so files from a failed upload are sent again with
	 * the next completed task. Exceptions reach the status thread, which logs them.
	 */
	private void uploadLogs () throws Exception {
		
		if( !isDistributed() ) return;
		
			List uploadLogs = new ArrayList();
			Execution.context().log().getLogStore().rotate();
			List logFiles = Execution.context().log().getLogStore().listFiles(true);
			
			Iterator itLogs = logFiles.iterator();

			while(itLogs.hasNext()){
				File file = (File)itLogs.next();
				FileTransferWrapper wrapper = new TransferFile(file, file.getName());
				uploadLogs.add(wrapper);			
			}
			
			boolean success = ArchExecution.context().scheduler().uploadLogs(uploadLogs);
			
			if (success) {
				itLogs = logFiles.iterator();
				while(itLogs.hasNext()){
					File file = 	(File)itLogs.next();				
					file.delete();	
				}
			}
		}
	
	/**
	 * Lowers the task priority one step unless that would go below Thread.MIN_PRIORITY; the status
	 * thread then runs one step higher. Example: priority 5 gives tasks 4 and status 5; at
	 * priority 1 tasks stay at 1 and status runs at 2.
	 */
	public static void main(String[] args) {
		int priority = Thread.currentThread().getPriority();
		
		if((priority-1) >= Thread.MIN_PRIORITY){
			priority = priority - 1;
		}				
		startRemoteWorkclient(priority);
	}
		
}
