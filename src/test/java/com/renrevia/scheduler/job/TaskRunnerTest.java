/*
 * Uses the example installation's configuration to list the task types through TaskRunner. It runs
 * the task definition named placeholder through Task and reuses its tasks through TaskSummary. It
 * also checks that TaskRunner rejects an unknown command and an unknown task name with a
 * ParseException.
 */
package com.renrevia.scheduler.job;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;

import org.apache.commons.cli.ParseException;
import org.junit.BeforeClass;
import org.junit.Test;

import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExampleInstallation;

/**
 * TaskRunner lists the task definitions of the example installation, and a defined task runs to
 * its end through Task, the way "TaskRunner run" runs it.
 */
public class TaskRunnerTest
{
	@BeforeClass
	public static void boot() throws Exception
	{
		ExampleInstallation.use();
		// The context is created once here, so the tests below can read task definitions from its
		// configuration.
		Execution.context();
	}

	@Test
	public void listShowsTheDefinedTasks() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// The listing goes to System.out, which is captured here and restored in the finally
		// block, so a failing run does not leave the stream redirected.
		System.setOut(new PrintStream(buf, true));
		try
		{
			new TaskRunner().run(new String[] {"list"});
		}
		finally
		{
			System.setOut(out);
		}
		String listing = buf.toString();
		assertTrue(listing, listing.indexOf("Task Types:") >= 0);
		assertTrue(listing, listing.indexOf("  LogPurge") >= 0);
		assertTrue(listing, listing.indexOf("  placeholder") >= 0);
	}

	private static TaskDefinition placeholder() throws Exception
	{
		TaskDefinition definition = null;
		List tasks = (List) Execution.context().config().get(new Key("task-definition"));
		// The last definition with the short name wins. With none, null is returned and passed to
		// Task.
		for (int i = 0; i < tasks.size(); i++)
			if ("placeholder".equals(((TaskDefinition) tasks.get(i)).getShortName()))
				definition = (TaskDefinition) tasks.get(i);
		return definition;
	}

	@Test
	public void definedTaskRunsToItsEnd() throws Exception
	{
		TaskStatus status = new TaskStatus();
		new Task(placeholder()).run(status, new String[0]);
		assertTrue(status.isSuccess());
		assertFalse(status.isFailed());
	}

	@Test
	public void summaryRunsTheSameTaskAgain() throws Exception
	{
		TaskSummary summary = new TaskSummary(placeholder());
		summary.initialize(null, 0, 0, 1);
		Task first = (Task) summary.getTasks().get(0);
		// After a reset, initializing again must reuse the existing Task object rather than create
		// a new one.
		summary.reset(1);
		summary.initialize(null, 0, 0, 1);
		assertSame(first, summary.getTasks().get(0));
	}

	@Test(expected = ParseException.class)
	public void unknownCommandIsRejected() throws Exception
	{
		// "start" is not a TaskRunner command.
		new TaskRunner().run(new String[] {"start"});
	}

	@Test(expected = ParseException.class)
	public void listOfAnUnknownTaskIsRejected() throws Exception
	{
		// "list" with a name accepts only defined task types.
		new TaskRunner().run(new String[] {"list", "noSuchTask"});
	}
}
