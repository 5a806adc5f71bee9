/*
 * Writes one document and an override configuration under a fresh directory beside the temp
 * directory. The override adds its own data directory, an embedded Derby content store, a file
 * crawl of that document and a distributed work client named "default" allowed one task
 * definition. It points the configuration URL at scheduler.xml plus the override before the first
 * context is created. The main test starts the work client as WorkClient's main does and runs
 * remoteCrawl, polling until the job completes. It then checks the document count, the client each
 * work unit ran on and the scheduler's record of the client.
 */
package com.renrevia.scheduler.workclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.scheduler.SchedulerService;
import com.renrevia.scheduler.job.Job;
import com.renrevia.scheduler.job.Task;
import com.renrevia.scheduler.job.TaskDefinition;
import com.renrevia.scheduler.job.TaskSummary;
import com.renrevia.scheduler.job.WorkUnit;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.sql.DBInterface;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example job remoteCrawl (example/scheduler.xml) has a task that only a distributed work
 * client allows: a distributed client started the way WorkClient's main starts it
 * (startRemoteWorkclient, the workclient definition named after the instance) takes it from the
 * scheduler, crawls the test's own documents and reports the job done. Data of the test's own.
 */
public class RemoteWorkClientTest
{
	private static File work;

	@BeforeClass
	public static void boot() throws Exception
	{
		File example = ExampleInstallation.use();
		File tmp = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
		// The nanoTime suffix gives each run its own directory, which the class teardown deletes
		// as a whole.
		work = new File(tmp.getParentFile(), tmp.getName() + "-remotewc-" + System.nanoTime());
		File docs = new File(work, "docs");
		docs.mkdirs();
		// One document, so a complete crawl has a document count of 1.
		Files.write(new File(docs, "handbook.txt").toPath(), "Expense reports are due each quarter.".getBytes("UTF-8"));
		File override = new File(work, "override.xml");
		// The allowed task refers to an entry of the task-definition list by index, and the
		// content URL uses create=true so the store is made on first use.
		Files.write(override.toPath(), ("<root><instance name=\"default\"><bootstrap><dataDirectory>"
			+ new File(work, "data").getPath() + "</dataDirectory></bootstrap></instance><database><datasource name=\"content\">"
			+ "<url>jdbc:derby:" + new File(work, "contentstore").getPath() + ";create=true</url></datasource></database>"
			+ "<content><file-config name=\"remote\"><startingPoint index=\"0\">" + docs.getPath() + "</startingPoint></file-config></content>"
			+ "<workclient name=\"default\"><name>default</name><distributed>true</distributed><workclientStatusTimer>5</workclientStatusTimer>"
			+ "<instances index=\"0\">default</instances><allowedTasks index=\"0\" keyref=\"task-definition[18]\"/></workclient></root>")
			.getBytes("UTF-8"));
		// The configuration URL is a comma-separated list of scheduler.xml then the override, and
		// it must be set before ArchExecution.context() reads it.
		System.setProperty("com.renrevia.infra.config.url",
			new File(example, "scheduler.xml").toURI() + "," + override.toURI());
		assertTrue(DBInterface.adminContentSchema(false, true, true));
		ArchExecution.context();
	}

	@AfterClass
	public static void removeData()
	{
		// work stays null if boot failed before assigning it, and then there is nothing to delete.
		if (work != null)
			FileUtils.deleteRecursively(work);
	}

	@Test
	public void theRemoteOnlyTaskRunsOnTheDistributedClient() throws Exception
	{
		WorkClient.main(new String[0]);
		SchedulerService scheduler = ArchExecution.context().scheduler();
		scheduler.startJob("remoteCrawl");
		Job job = scheduler.getJob("remoteCrawl");
		// At most 240 polls of half a second, about two minutes, refetching the job each time so
		// its state is current.
		for (int i = 0; i < 240 && !job.isComplete(); i++)
		{
			Thread.sleep(500);
			job = scheduler.getJob("remoteCrawl");
		}
		assertTrue("job completed: " + job.getJobDisposition(), job.isComplete());
		assertTrue("job succeeded: " + job.getJobDisposition(), job.isSuccess());
		TaskSummary summary = (TaskSummary) job.getTaskSummaries().get(0);
		Task task = (Task) summary.getTasks().get(0);
		assertEquals(1, task.getDocCount());
		for (Iterator it = task.getWorkUnits().iterator(); it.hasNext();)
			assertEquals("default", ((WorkUnit) it.next()).getWorkClientName());
		boolean remoteSeen = false;
		for (Iterator it = scheduler.getWorkClientMgr().getWorkClients().keySet().iterator(); it.hasNext();)
		{
			WorkClientDefinition def = (WorkClientDefinition) it.next();
			// The work client map is keyed by definition, and only a definition named "default"
			// that is distributed counts.
			remoteSeen |= def.getName().equals("default") && def.isDistributed();
		}
		assertTrue("the scheduler knows the distributed client", remoteSeen);
	}

	@Test
	public void aDefinitionWhoseAllowedTasksWereNeverSetAllowsNoTask()
	{
		TaskDefinition crawl = new TaskDefinition("crawl", "crawl", "Crawl", null, null, true, false, false, false, true, false);
		// A definition made with the no-argument constructor, whose allowed tasks were never set,
		// must refuse even an ordinary crawl task.
		assertFalse(new WorkClientDefinition().isAllowedTask(crawl));
	}
}
