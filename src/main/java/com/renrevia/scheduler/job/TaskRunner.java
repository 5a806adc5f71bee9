/*
 * Command-line front end that runs a configured task, lists the configured task types, or prints
 * one task's parameters. The main method calls run, which chooses one of the command handlers from
 * the first argument. Each handler looks task definitions up by short name in the execution
 * context's configuration. executeNow wraps a task run in a scheduler log event, prints the
 * elapsed time and a summary of the event's status events, and then calls RuntimeUtil.shutdownJVM
 * with 0 for success or 1 for failure.
 */
package com.renrevia.scheduler.job;

import com.renrevia.config.Key;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.log.LogFormatter;
import com.renrevia.log.MessageInfo;
import com.renrevia.scheduler.SchedulerException;
import com.renrevia.scheduler.SchedulerLogEvents;
import com.renrevia.util.RuntimeUtil;
import com.renrevia.util.Slices;
import com.renrevia.util.perf.MemoryUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

public class TaskRunner 
{
	static
	{
		new String("$Id: TaskRunner.java 42649 2012-06-18 16:26:55Z build.user@vendor.example $");
	}

	public static final Key KEY_TASKS = new Key("task-definition");
	
	/**
	 * If reading the configuration throws, the stack trace is printed and an empty list is
	 * returned. Entries with a null short name are dropped, so callers can call methods on
	 * getShortName() without a null check. The empty result is the immutable
	 * Collections.EMPTY_LIST.
	 */
	private List getTaskDefinitions()
	{
		List finalList = Collections.EMPTY_LIST;
		List tasks = null;
		try
		{
			tasks = (List) Execution.context().config().get(KEY_TASKS);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		if (tasks != null && tasks.size() > 0)
		{
			finalList = new ArrayList();
			for (int i = 0; i < tasks.size(); ++i)
			{
				TaskDefinition task = (TaskDefinition) tasks.get(i);
				if (task.getShortName() != null)
					finalList.add(task);
			}
		}
		return finalList;
	}

	/**
	 * Linear scan that returns the first definition whose short name matches exactly. A null name
	 * returns null without reading the configuration.
	 */
	private TaskDefinition getTaskDefinition(String name)
	{
		if (name != null)
		{
			List tasks = getTaskDefinitions();
			for (int i = 0; i < tasks.size(); ++i)
			{
				TaskDefinition task = (TaskDefinition) tasks.get(i);
				if (task.getShortName().equals(name))
				{
					return task;
				}
			}
		}
		return null;
	}

	private void commandRun(String[] args) throws Exception
	{
		if (args.length < 2)
			throw new ParseException("Not enough arguments for command run");

		Execution.context().log().getLogStore().enableTextLoging();
		
		// For run reindex -a 1, the task name is "reindex" and the parameters are the arguments
		// from index 2 on. With exactly two arguments an empty array is passed, so the task never
		// receives null.
		String taskName = args[1];
		String[] taskParams = null;
		if (args.length > 2)
			taskParams = Slices.slice(args, 2);
		else
			taskParams = new String[0];
		executeNow(taskName, taskParams,args);
	}

	private void commandHelp(String[] args) throws SchedulerException, ParseException
	{
		String taskName = null;
		// A missing task name and an unknown task name both end in the general usage text, not in
		// an error.
		if (args.length < 2)
			taskName = null;
		else
			taskName = args[1];
		TaskDefinition definition = getTaskDefinition(taskName);
		if (definition == null)
		{
			usage();
			return;
		}
		commandListTasks(definition);
	}

	private void commandList(String[] args) throws SchedulerException, ParseException
	{
		if (args.length == 1)
			commandListTasks(null);
		else
		{
			String command = args[1];
			// "tasks" and "all" are checked before any name lookup, so a task with either short
			// name can't be listed alone here; help still reaches it.
			if (command.equals("tasks") || command.equals("all"))
				commandListTasks(null);
			else
			{
				TaskDefinition definition = getTaskDefinition(command);
				if (definition == null)
					throw new ParseException("Invalid list argument " + command);
				commandListTasks(definition);
			}
		}
	}

	private void commandListTasks(TaskDefinition definition) throws SchedulerException
	{
		List tasks = null;
		if (definition == null)
		{
			tasks = this.getTaskDefinitions();
			System.out.println();
			System.out.println("Task Types:");
			System.out.println("-----------");
			for (Iterator i = tasks.iterator(); i.hasNext();)
			{
				definition = (TaskDefinition) i.next();
				// Definitions with an empty short name stay in the configuration list but are left
				// out of the printout.
				if (definition.getShortName().length() > 0)
					System.out.println("  " + definition.getShortName());
			}
			System.out.println();
		}
		else
		{
			System.out.println();
			System.out.println("Task");
			System.out.println("-----");
			System.out.println("  Task Record \"" + definition.getShortName() + "\"");
			System.out.println(this.renderTaskParameters(definition));
			System.out.println();
		}
	}

	public void executeNow(String taskName, String[] params,String args[]) throws Exception
	{
		TaskDefinition definition = this.getTaskDefinition(taskName);
		// This is an IllegalArgumentException, not a ParseException, so main prints a stack trace
		// for an unknown task rather than the usage text.
		if (definition == null)
			throw new IllegalArgumentException("Invalid task type name \"" + taskName + '"');
		this.executeNow(definition, params,args);
	}

	public void executeNow(TaskDefinition definition, String[] params,String args[]) throws Exception
	{
		// A null definition returns quietly, and RuntimeUtil.shutdownJVM is not reached.
		if (definition == null)
			return;

		TaskStatus status = new TaskStatus();
		Task task = new Task(definition);
		status.setTaskName(task.getName());
		status.setCollectionName(task.getCollectionName());

		// run this job
		boolean success = true;
		long startTime = System.currentTimeMillis();
		int exitCode = 0;
		EventInstance eventInstance = SchedulerLogEvents.startSchedulerRunTask("CLI", definition.getShortName(), "Local");
		try
		{			
				System.out.println("Executing task type " + definition.getShortName());
				try
				{
					// Exceptions thrown by the task are caught here and only set success to false.
					// An unrecognized option, whether thrown directly or as the cause, prints the
					// help for the task named in args[1].
					task.run(status, params);
				}
				catch (UnrecognizedOptionException uex){
					System.err.println("Invalid parameters passed");
					commandHelp(args);
					success = false;
				}catch (Exception ex)
				{
					if (ex.getCause() instanceof UnrecognizedOptionException)
					{
						System.err.println("Invalid parameters passed");
						commandHelp(args);
						success = false;
					}
					else
					{
						ex.printStackTrace();
						success = false;
					}
				}
			finally
			{
				// The inner finally prints the elapsed time even when commandHelp throws. The
				// outer finally ends the log event even if that printing fails.
				long elapsed = System.currentTimeMillis() - startTime;
				System.out.println("Elapsed time: " + MemoryUtil.format(elapsed/1000D) + " second (" + elapsed + " milliseconds).");
			}
		}
		finally
		{
			SchedulerLogEvents.endEvent(eventInstance);
		}

		// if event instance failed, mark status failed.
		if (eventInstance.getStatus() >= 4)
			status.setFailed();

		// output any status events
		List statusEvents = eventInstance.getStatusInstances();
		if (statusEvents != null)
		{
			StringBuffer sb = new StringBuffer();
			LogFormatter lf = ArchExecution.context().getInstance().getLogFormatter(null);
			
			// Counts status events per status code, then prints the codes in ascending order. For
			// example, codes [3, 2, 3] give {2=1, 3=2}, printed as " <name of 2>: 1 <name of 3>:
			// 2".
			HashMap counts = new HashMap();
			for (int i = 0; i < statusEvents.size(); ++i)
			{
				EventInstance statusInstance = (EventInstance) statusEvents.get(i);
				Integer statusId = new Integer(statusInstance.getStatus());
				Integer count = (Integer) counts.get(statusId);
				if (count == null)
					count = new Integer(1);
				else
					count = new Integer(count.intValue()+1);
				counts.put(statusId, count);
			}
			
			ArrayList keys = new ArrayList(counts.keySet());
			Collections.sort(keys);
			sb.append("Status Events:");
			for (int i = 0; i < keys.size(); ++i)
			{
				Integer statusId = (Integer) keys.get(i);
				sb.append(" ").append(lf.getEventStatus(statusId.intValue()).displayValue).append(": ").append(counts.get(statusId));
			}
			
			System.out.println(sb.toString());
			// StringBuffer.delete clamps the end index to the current length, so this empties the
			// buffer for reuse.
			sb.delete(0, Integer.MAX_VALUE);

			for (int i = 0; i < statusEvents.size(); ++i)
			{
				EventInstance statusInstance = (EventInstance) statusEvents.get(i);
				MessageInfo mi = lf.getMessageInfo(statusInstance);
				// Each status event is printed on its own line, indented four spaces.
				sb.append("    ");
				lf.formatRecordEvent(sb, mi, statusInstance);
				System.out.println(sb.toString());
				sb.delete(0, Integer.MAX_VALUE);
			}
		}

		// Success requires both that no exception was caught and that the status reports success.
		// A status marked failed above gives exit code 1.
		if (success && status.isSuccess())
			System.err.println("Task succeeded: " + task.getShortName());
		else
		{
			System.err.println("Task terminated/failed: " + task.getShortName());
			exitCode = 1;
		}

		// exit the JVM with the task's exit code.
		RuntimeUtil.shutdownJVM(exitCode);
	}

	public static String renderTaskParameters(TaskDefinition task)
	{
		ITaskRunner taskImpl = null;
		try
		{
			// The task class needs an accessible no-argument constructor. If instantiation fails,
			// the stack trace is printed and an empty string is returned.
			taskImpl = (ITaskRunner) task.getTaskClass().newInstance();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return "";
		}

		HelpFormatter hf = new HelpFormatter();
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// A task that supplies its own usage text takes precedence over generated option help.
		if (taskImpl instanceof IExtendedUsageTaskRunner)
		{
			pw.println(((IExtendedUsageTaskRunner)taskImpl).getUsage());
			pw.flush();
		}
		else
		{
			Options o = taskImpl.getTaskOptions();
			if (o != null)
			{
				hf.printHelp(pw, 80, task.getShortName(), "", taskImpl.getTaskOptions(), 2, 2, "", true); //$NON-NLS-1$
				pw.flush();
			}
			else
			{
				pw.println("usage: " + task.getShortName());
				pw.flush();
			}
		}

		return sw.toString();
	}

	public void run(String[] args) throws Exception
	{
		if (args.length < 1)
			throw new ParseException("Not enough arguments.");

		// determine the command.
		String command = args[0];
		if (command.equals("run"))
		{
			this.commandRun(args);
		}
		else if (command.equals("help"))
		{
			this.commandHelp(args);
		}
		else if (command.equals("list"))
		{
			this.commandList(args);
		}
		else
		{
			throw new ParseException("Unknown command " + command);
		}
	}

	/**
	 * A ParseException prints its message followed by the usage text. Any other exception only
	 * prints its stack trace.
	 */
	public static final void main(String[] args)
	{
		try
		{
			(new TaskRunner()).run(args);
		}
		catch (ParseException e)
		{
			System.out.println(e.toString());
			usage();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	static void usage()
	{
		System.err.println("Scheduler <command> [<command-options>]");
		System.err.println("  Valid commands are:");
		System.err.println("    run  <TaskName> [<TaskParameter>*]");
		System.err.println("    list [ tasks | all | <TaskName> ]");
		System.err.println("    help <TaskName>");
	}
}
