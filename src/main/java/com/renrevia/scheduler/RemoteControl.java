/*
 * Command-line client that starts or stops a named scheduler job through the execution context and
 * maps the outcome to an exit code: -1 for bad usage, 0 for success, 1 for failure. main checks
 * the argument count and then calls run, whose -runjob branch may poll the job until it completes.
 */
package com.renrevia.scheduler;

import com.renrevia.infra.ArchExecution;
import com.renrevia.scheduler.job.Job;
import com.renrevia.scheduler.job.JobStatus;

public class RemoteControl
{
	
	public RemoteControl()
	{
	}
	
	public int run(String[] args) throws Exception
	{

		boolean shouldWait = true;
		if (args.length < 2)
		{
			RemoteControl.usage();
			return -1;
		}
		String jobName = args[1];

		// start a job
		if (args[0].equals("-runjob"))
		{
			// A third argument is accepted only as -nowait, and only in the -runjob branch.
			if (args.length == 3)
			{
				if (!args[2].equals("-nowait"))
				{
					RemoteControl.usage();
					return 0;
				}
				else
				{
					shouldWait = false;
				}
			}
			try 
			{
				ArchExecution.context().scheduler().startJob(jobName);
			}
			catch (SchedulerException se) 
			{
				// A SchedulerException is reported as a missing job, and any other failure as a
				// job that cannot run.
				System.out.println("Job " + jobName + " not found.");
				return 1;
			} 
			catch (Exception ex) 
			{
				System.out.println("Job is not runnable.");
				return 1;
			}

			Job job = null;
			if ( shouldWait )
			{
				// Polls every 10 seconds with no time limit; a job that disappears from the
				// scheduler is reported as failed.
				while (true) 
				{
					// sleep
					try { Thread.sleep(10000); } catch (Exception ignore) {}
					
					// check if running
					job = ArchExecution.context().scheduler().getJob(jobName);
					if ( job == null )
					{
						System.out.println(JobStatus.FAIL.getName());
						return 1;
					}
					if (job.isComplete()) 
					{
						break;
					}
				}
				// get status
				JobStatus jobStatus = job.getOverallStatus();
				if ( jobStatus.isSuccess() )
				{
					System.out.println(jobStatus.getName());
					return 0;
				}	
				else
				{
					System.out.println(jobStatus.getName());
					return 1;					
				}
			}
			return 0;
		}
		else if (args[0].equals("-stopjob"))
		{
			ArchExecution.context().scheduler().stopJob(jobName);
			return 0;
		}
		System.err.println();
		System.err.println("Error, invalid option: " + args[0]);
		System.err.println();		
		RemoteControl.usage();
		return -1;
	}

	public static void usage()
	{
		System.out.println("RemoteControl [-runjob <jobname>] | [-stopjob <jobname> [-nowait]]");
	}

	public static void main(String[] args) throws Exception
	{
		RemoteControl control = new RemoteControl();
		if (args.length == 0 || args.length > 3)
		{
			RemoteControl.usage();
			return;
		}
		int returnCode = control.run(args);
		System.exit(returnCode);
	}

}
