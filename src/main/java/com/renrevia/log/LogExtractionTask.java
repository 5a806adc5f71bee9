package com.renrevia.log;

import com.renrevia.event.EventInstance;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Instance;
import com.renrevia.infra.InstanceEnvironment;
import com.renrevia.infra.RemoteInstance;
import com.renrevia.infra.SynchGroup;
import com.renrevia.scheduler.SchedulerException;
import com.renrevia.scheduler.job.ITaskRunner;
import com.renrevia.scheduler.job.TaskOptions;
import com.renrevia.scheduler.job.TaskStatus;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * <code>LogExtractionTask</code> is a job that will go through the instances of a synchronization group and extract their log entries.<br>
 * <br>A {@link TaskOptions} can be created with the following options:
 * <PRE>
 *  synchronization group   Synchronization Group Name
 *  application             Application Name to use as target for retrieval of log information.
 *  environment             Environment Name for source where information is to be extracted from
 *  distributed             Further ditribute the synch so that all processes are hit.
 * </PRE>
 * 
 */
public class LogExtractionTask extends TaskOptions implements ITaskRunner, ILogConstants {
	static {
		new String("$Id: LogExtractionTask.java 42649 2012-06-18 16:26:55Z build.user@corp.example $");
	}
	
	private static final long serialVersionUID = 8100L;
	
	/**
	 * Both sets are parsed in turn in run, the distributed set first, so the distributed option is
	 * accepted either way.
	 */
	static final Options _generalOptions;
	static final Options _distributedOptions;
	
	static {
		_generalOptions = new Options();
		_distributedOptions = new Options();
	
		_distributedOptions.addOption(_distributedOption);
		
		//general
		_generalOptions.addOption(_synchGroupOption);
		_generalOptions.addOption(_applicationOption);
		_generalOptions.addOption(_environmentOption);
		_generalOptions.addOption(_distributedOption);
	}
		
	public LogExtractionTask() {
		super();
	}
	
	/**
	 * Public method allowing us to specify the valid task options to be reviewed by the calling admin site...
	 */
	public Options getTaskOptions() {
		return LogExtractionTask._generalOptions;
	}
	
	/**
	 * <code>run</code> is the main worker method for the job to extract out remote log entries.
	 *
	 * @param status a <code>TaskStatus</code> value
	 * @param params a <code>String[]</code> value
	 * @exception Exception if an error occurs
	 */
	public void run(TaskStatus status, String[] params) throws Exception {
		String synchGroupName = null;
		InstanceEnvironment env = null;
		String application = null;
		
		BasicParser parser = new BasicParser();
		// Unknown tokens are kept, stopping at the first one, and handed to the second parse;
		// anything still left causes a SchedulerException.
		CommandLine commandLine = parser.parse(LogExtractionTask._distributedOptions, params, true);
		commandLine = parser.parse(LogExtractionTask._generalOptions, commandLine.getArgs(), true);
	
		Option[] found = commandLine.getOptions();
		Option o = null;
		
		String opt = null;
		for (int i=0; i<found.length; i++) {
			o = found[i];
			opt = o.getOpt();
			
			if (opt.equals(LogExtractionTask._synchGroupOption.getOpt())) {
				synchGroupName = commandLine.getOptionValue(opt);
			}
			else if (opt.equals(LogExtractionTask._applicationOption.getOpt())) {
				application = commandLine.getOptionValue(opt);
			}
			else if (opt.equals(LogExtractionTask._environmentOption.getOpt())) {
				String tmp = commandLine.getOptionValue(opt);
				// The environment option is decoded into an InstanceEnvironment; absent options
				// stay null and take defaults in extractEntries.
				env = InstanceEnvironment.decode(tmp);
			}			
		}
		
		String[] unparsedArgs = commandLine.getArgs();		
		if (unparsedArgs.length > 0) {
			throw new SchedulerException("LOG_EXTRACTION_TASK_UNPARSED_ARGUMENTS", unparsedArgs);
		}
			
		extractEntries(status, env, application, synchGroupName);
	}
	
	/**
	 * Touch Point used to run this command from the commandline.
	 */
	public static void main(String[] args) throws Exception {
		LogExtractionTask let = new LogExtractionTask();
		let.run(new TaskStatus(), args);
	}
	
	/**
	 * This method performs the extraction of the log entries of all instances
	 * in the synchronization group.
	 * 
	 * @exception Exception
	 */
	public void extractEntries(TaskStatus status, InstanceEnvironment e, String app, String sg) throws Exception {
		ArchExecution context = ArchExecution.context();
		Instance instance = context.getInstance();
		
		//set defaults where applicable
		if(app == null) {
			app = ArchExecution.context().getRawName();
		}
		if(sg == null) {
			sg = instance.selectSynchGroupName(app, e);
		}
		if(e == null) {
			e = instance.getEnvironment();
		}
		
		//start global event to encapsulate entire extraction
		EventInstance event = LogEvents.startLogExtraction(e.getName(), sg);
		try {
			//PICK up the synchgroup
			SynchGroup synchGroup = instance.getSynchGroup(sg, e);
			//get our (local) log extraction service
			LogExtractionService localLES = (LogExtractionService) context.locate("logExtractionService");
			ArrayList failed = new ArrayList();	
		
			//determine all log files, and then extract them
			List remoteInfo = synchGroup.getLogServices(app, failed);
			int allEntries = 0;
			// remoteInfo alternates RemoteInstance and LogExtractionService, so it is walked two
			// items at a time.
			for (int i = 0; i < remoteInfo.size(); i += 2) {
				//below is a tuple'd array of RemoteInstance and LogExtractionService
				LogExtractionService remoteLES = (LogExtractionService) remoteInfo.get(i+1);
				//rotate first, so that counts fall in line
				remoteLES.rotate();
				allEntries += remoteLES.getExtractableEntries().size();
			}
			// With nothing to extract the task succeeds without notifying the log store.
			if(allEntries == 0) {
				status.setSuccess();
				return;	
			}
			context.log().getLogStore().extractionTaskStarted(status, allEntries);
			for(int i = 0; i < remoteInfo.size(); i += 2) {
				//below is a tuple'd array of RemoteInstance and LogExtractionService
				RemoteInstance remoteInstance = (RemoteInstance) remoteInfo.get(i);
				LogExtractionService remoteLES = (LogExtractionService) remoteInfo.get(i+1);
				//per instance event
				EventInstance instanceEvent = LogEvents.startLogExtractionInstance(remoteInstance.getRawName());
				// An exception here leaves this instance event open and stops later instances;
				// only the global event is closed by the finally.
				localLES.extractEntries(remoteLES);		
				//done with instance event
				LogEvents.endEvent(instanceEvent);
			}
			status.setSuccess();
		} finally {
			//a finally block to ensure that the global event is closed, for true startEvent,endEvent encapsulation
			if (event != null) {
				LogEvents.endEvent(event);
			}
		}
	}
}
