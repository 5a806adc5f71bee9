/*
 * Runs two scheduler jobs and checks the mails the scheduler sends when each job completes, using
 * an SMTP server started inside the test's JVM. boot writes an override file that gives the
 * default instance its own data folder, points the content datasource at a store that does not
 * exist, and turns on both notifications for purgeLogs. The override is listed after the example's
 * scheduler.xml in the config property. Every delivery goes into a shared list; run starts a job
 * and polls until it completes and a mail about it arrives, and mailsAbout filters that list by
 * subject.
 */
package com.renrevia.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.scheduler.job.Job;
import com.renrevia.util.io.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.server.SMTPServer;

/**
 * Jobs with notify-success and notify-failure mail their outcome through the example's email
 * settings (an SMTP server on 127.0.0.1, here one in the test's JVM): the subject and the body
 * name the job and its status, and the mail goes to the job's notify group, or to the scheduler's
 * notify-group when the job has none. purgeLogs (given the flags here) succeeds; crawlNotify fails,
 * its content store missing. Data of the test's own.
 */
public class NotificationMailTest
{
	/**
	 * A folder beside the temp folder, made in boot and deleted in stop.
	 */
	private static File work;
	private static SMTPServer smtp;
	/** recipient, then the message, per delivery */
	private static final List<String[]> mails = new ArrayList<String[]>();

	@BeforeClass
	public static void boot() throws Exception
	{
		File example = ExampleInstallation.use();
		// The canonical form gives getParentFile a real folder even for a relative temp path.
		// nanoTime keeps the folders of separate runs apart.
		File tmp = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
		work = new File(tmp.getParentFile(), tmp.getName() + "-notify-" + System.nanoTime());
		work.mkdirs();
		File override = new File(work, "override.xml");
		Files.write(override.toPath(), ("<root><instance name=\"default\"><bootstrap><dataDirectory>"
			+ new File(work, "data").getPath() + "</dataDirectory></bootstrap></instance><database><datasource name=\"content\">"
			+ "<url>jdbc:derby:" + new File(work, "nosuchstore").getPath() + "</url></datasource></database>"
			+ "<job-definition name=\"purgeLogs\"><notify-success>true</notify-success><notify-failure>true</notify-failure></job-definition></root>")
			.getBytes("UTF-8"));
		// Both settings files go into one comma-separated property, which is set before
		// ArchExecution.context() is first called at the end of boot.
		System.setProperty("com.renrevia.infra.config.url",
			new File(example, "scheduler.xml").toURI() + "," + override.toURI());
		// Binding port 25 on loopback may need rights that the JVM lacks on some systems, in which
		// case boot fails.
		smtp = SMTPServer.port(25).bindAddress(InetAddress.getByName("127.0.0.1")).simpleMessageListener(new SimpleMessageListener() {
			public boolean accept(String from, String recipient)
			{
				// Every recipient is accepted, so each address of a notify group gets its own
				// delivery.
				return true;
			}

			public void deliver(String from, String recipient, InputStream data) throws java.io.IOException
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The message is read fully before the lock is taken, so the lock guards only the
				// add.
				data.transferTo(out);
				// Deliveries arrive on the server's threads while the test thread reads the list,
				// so both sides synchronize on mails.
				synchronized (mails)
				{
					mails.add(new String[] { recipient, out.toString("US-ASCII") });
				}
			}
		}).build();
		smtp.start();
		// Builds the execution context now, after the override property is set and the mail server
		// is listening.
		ArchExecution.context();
	}

	@AfterClass
	public static void stop()
	{
		// Null checks let cleanup run even if boot failed partway.
		if (smtp != null)
			smtp.stop();
		if (work != null)
			FileUtils.deleteRecursively(work);
	}

	private static Job run(String name) throws Exception
	{
		SchedulerService scheduler = ArchExecution.context().scheduler();
		scheduler.startJob(name);
		Job job = scheduler.getJob(name);
		// Polls at most 240 times at 500 ms, up to two minutes, and fetches the job again each
		// round instead of reusing the first object.
		for (int i = 0; i < 240 && !job.isComplete(); i++)
		{
			Thread.sleep(500);
			job = scheduler.getJob(name);
		}
		assertTrue(name + " completed", job.isComplete());
		// the mail goes out as the scheduler handles the completed job
		for (int i = 0; i < 120 && mailsAbout(name).isEmpty(); i++)
			Thread.sleep(500);
		// The extra second lets further mails for the same job arrive before they are counted,
		// since crawlNotify sends two.
		Thread.sleep(1000);
		return job;
	}

	private static List<String[]> mailsAbout(String jobName)
	{
		List<String[]> found = new ArrayList<String[]>();
		synchronized (mails)
		{
			for (String[] m : mails)
				if (m[1].contains("Subject: Job [" + jobName + "]"))
					found.add(m);
		}
		return found;
	}

	@Test
	public void successAndFailureAreMailedToTheNotifyGroups() throws Exception
	{
		assertTrue(run("purgeLogs").isSuccess());
		List<String[]> success = mailsAbout("purgeLogs");
		// Exactly one mail means purgeLogs notified a single recipient, and only once.
		assertEquals(1, success.size());
		assertEquals("operators@example.com", success.get(0)[0]);
		assertTrue(success.get(0)[1], success.get(0)[1].contains("Subject: Job [purgeLogs] succeeded."));
		assertTrue(success.get(0)[1], success.get(0)[1].contains("Job:        purgeLogs"));
		assertTrue(success.get(0)[1], success.get(0)[1].contains("Status:     Success"));

		assertTrue(run("crawlNotify").isFailed());
		List<String[]> failure = mailsAbout("crawlNotify");
		assertEquals(2, failure.size());
		// The recipients are checked in the order they were added to the list, which is the order
		// of delivery.
		assertEquals("content-lead@example.com", failure.get(0)[0]);
		assertEquals("content-ops@example.com", failure.get(1)[0]);
		for (String[] m : failure)
		{
			assertTrue(m[1], m[1].contains("Subject: Job [crawlNotify] failed."));
			assertTrue(m[1], m[1].contains("Job:        crawlNotify"));
			assertTrue(m[1], m[1].contains("Status:     Fail"));
			assertTrue(m[1], m[1].contains("crawlCollection"));
		}
	}
}
