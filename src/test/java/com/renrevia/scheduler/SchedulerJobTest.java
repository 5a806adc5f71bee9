package com.renrevia.scheduler;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.scheduler.job.Job;

/**
 * The scheduler of the example instance (example/scheduler.xml adds it to the instance) starts
 * the configured job purgeLogs, the way RemoteControl -runjob does; the local work client takes
 * its task, runs it and reports it done.
 */
public class SchedulerJobTest
{
	@BeforeClass
	public static void boot() throws Exception
	{
		File example = ExampleInstallation.use();
		// scheduler.xml is the only settings file here.
		System.setProperty("com.renrevia.infra.config.url", new File(example, "scheduler.xml").toURI().toString());
		// creating the context in setup brings the scheduler up before the tests.
		ArchExecution.context();
	}

	@Test
	public void startedJobRunsToSuccess() throws Exception
	{
		SchedulerService scheduler = ArchExecution.context().scheduler();
		scheduler.startJob("purgeLogs");
		Job job = scheduler.getJob("purgeLogs");
		// up to 120 polls half a second apart, one minute in all.
		for (int i = 0; i < 120 && !job.isComplete(); i++)
		{
			Thread.sleep(500);
			job = scheduler.getJob("purgeLogs");
		}
		// the disposition goes into the message to show where the job stopped.
		assertTrue("job completed: " + job.getJobDisposition(), job.isComplete());
		assertTrue("job succeeded: " + job.getJobDisposition(), job.isSuccess());
	}

	@Test(expected = SchedulerException.class)
	public void unknownJobIsRejected() throws Exception
	{
		ArchExecution.context().scheduler().startJob("noSuchJob");
	}
}
