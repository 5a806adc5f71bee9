/*
 * Builds JobDefinitions by hand and checks which JobDisposition initializeDisposition assigns,
 * read back through getConfiguredDisposition. boot() loads the example installation and its
 * execution context once before any test, because the result depends on the running environment.
 * job() gives each case a start date and a recurring type looked up by name, for the Development
 * environment with an empty collection list. Each test then changes one setting to reach each
 * outcome.
 */
package com.renrevia.scheduler.job;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.Execution;
import com.renrevia.scheduler.RecurringType;

/**
 * The disposition a configured job starts with (the example instance runs in the Development
 * environment): expiry first, then the environment, then the start time and its delay window,
 * then the collections, then on demand.
 */
public class JobDispositionTest
{
	/**
	 * One hour in milliseconds: the distance of each start or expiry date from the current time,
	 * far enough that the few milliseconds a test takes cannot flip a result.
	 */
	private static final long HOUR = 3600L * 1000;

	@BeforeClass
	public static void boot() throws Exception
	{
		ExampleInstallation.use();
		Execution.context();
	}

	private static JobDefinition job(Date start, String recurring)
	{
		JobDefinition job = new JobDefinition();
		job.setName("test");
		job.setForDevelopmentEnv(true);
		job.setAllCollections(false);
		job.setCollections(new ArrayList());
		job.setConfiguredStartDate(start);
		job.setRecurringType(RecurringType.getRecurringType(recurring));
		return job;
	}

	private static JobDisposition disposition(JobDefinition job)
	{
		// The disposition must be initialized before it is read. A job changed afterwards goes
		// through disposition() again so the value is worked out anew, as the late job does
		// between its two checks.
		job.initializeDisposition();
		return job.getConfiguredDisposition();
	}

	@Test
	public void startTimeDecidesBetweenScheduledOnceAndMissed()
	{
		long now = System.currentTimeMillis();
		assertEquals(JobDisposition.SCHEDULED, disposition(job(new Date(now + HOUR), "Daily")));
		assertEquals(JobDisposition.ONCE, disposition(job(new Date(now + HOUR), "Once")));
		assertEquals(JobDisposition.MISSED, disposition(job(new Date(now - HOUR), "Daily")));

		// within the delay window a past start is still scheduled
		JobDefinition late = job(new Date(now - 10 * 60 * 1000), "Daily");
		// The start was 10 minutes ago, so a 30-minute window still covers it and a 5-minute
		// window does not.
		late.setMaxDelayEnabled(true);
		late.setMaxDelayMinutes(30);
		assertEquals(JobDisposition.SCHEDULED, disposition(late));
		late.setMaxDelayMinutes(5);
		assertEquals(JobDisposition.MISSED, disposition(late));
	}

	@Test
	public void expiryAndEnvironmentComeFirst()
	{
		long now = System.currentTimeMillis();
		JobDefinition expired = job(new Date(now + HOUR), "Daily");
		// The start is still an hour ahead, but the expiry date an hour ago wins.
		expired.setExpireDate(new Date(now - HOUR));
		assertEquals(JobDisposition.EXPIRED, disposition(expired));

		JobDefinition otherEnvironment = job(new Date(now + HOUR), "Daily");
		otherEnvironment.setForDevelopmentEnv(false);
		assertEquals(JobDisposition.EXTERNAL, disposition(otherEnvironment));
	}

	@Test
	public void withoutStartTimeCollectionsAndOnDemandDecide()
	{
		// With no start date, a Daily job with no collections is DISABLED. The On Demand job with
		// all collections is ONDEMAND instead.
		assertEquals(JobDisposition.DISABLED, disposition(job(null, "Daily")));
		JobDefinition onDemand = job(null, "On Demand");
		onDemand.setAllCollections(true);
		assertEquals(JobDisposition.ONDEMAND, disposition(onDemand));
	}
}
