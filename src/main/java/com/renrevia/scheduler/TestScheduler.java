/*
 * Manual driver for the scheduler obtained from the current execution context. With the flag
 * false, it starts job "quick" twice and blocks until each run completes. The other branch starts
 * a test collection, prints each test-mode detail, sleeps 30 seconds on a null entry, and ends the
 * collection once the iterator is exhausted.
 */
package com.renrevia.scheduler;

import com.renrevia.infra.ArchExecution;
import com.renrevia.scheduler.job.Job;
import com.renrevia.scheduler.job.TestModeDetail;
import com.renrevia.util.MutableBoolean;

import java.util.Iterator;
import java.util.UUID;

public class TestScheduler
{
	public static void main(String[] args)  throws Exception
	{
		// Fixed to false, so only the first branch runs.
		boolean testTestRun = false;
		
		SchedulerService service = ArchExecution.context().scheduler();
		if (!testTestRun)
		{
			// start the "quick" job and wait for it to complete
			Job job = service.getJob("quick");
			service.startJob(job);
			synchronized (job)
			{
				for (;;)
				{
					if (job.isComplete())
						break;
					// The timed wait releases the job's monitor and rechecks isComplete at least
					// every ten seconds, so the loop never depends on a notify.
					job.wait(10000);
				}
			}
			
			// start the "quick" job again
			job = service.getJob("quick");
			service.startJob(job);
			synchronized (job)
			{
				for (;;)
				{
					if (job.isComplete())
						break;
					job.wait(10000);	    			
				}
			}
		}
		else
		{
			// start test run
			UUID jobId = service.startTestCollection("raw");
			
			// monitor results periodically
			Job job = service.getJob(jobId);
			Iterator itTest = job.testResultsIterator();
			while (itTest.hasNext())
			{
				TestModeDetail detail = (TestModeDetail) itTest.next();
				if (detail != null)
				{
					// A start-point detail prints its start-point URL; any other detail prints its
					// document URL.
					System.out.println("TestModeDetail: ["+detail.isStartPoint()+"] "+((detail.isStartPoint()) ? detail.startPointUrl : detail.docUrl));
				}
				else
				{
					Thread.sleep(30000);
				}
			}
			System.out.println("Job "+ job.getName()+" is completed.");
				
			// end test run
			service.endTestCollection(jobId, new MutableBoolean(false));				
		}
	}
}
