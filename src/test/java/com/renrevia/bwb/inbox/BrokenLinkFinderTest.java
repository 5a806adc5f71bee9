/*
 * Runs BrokenLinkFinder against an answer whose URL points at a local port nothing listens on.
 * boot writes an override configuration into a fresh folder beside java.io.tmpdir, makes it the
 * configuration URL and creates the workbench tables. The test logs in, makes a template with one
 * URL field and an answer that uses it, then runs the finder twice. It checks that the inbox holds
 * one active BROKEN_LINK task for that URL, linked to one answer, and remove deletes the folder
 * afterwards.
 */
package com.renrevia.bwb.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.renrevia.dictionary.intents.Answer;
import com.renrevia.dictionary.intents.Template;
import com.renrevia.dictionary.intents.Type;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.security.FieldValue;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.sql.DBInterface;

/**
 * BrokenLinkFinder on the example installation with data of the test's own (data folder,
 * dictionary repository, content store and inbox database beside java.io.tmpdir): an answer made
 * here links to a page that cannot be reached; the finder puts a BROKEN_LINK task with that URL
 * in the inbox (Derby, tables by DBInterface -create workbench), once.
 */
public class BrokenLinkFinderTest
{
	private static File work;

	@BeforeClass
	public static void boot() throws Exception
	{
		ExampleInstallation.use();
		File tmp = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
		// The folder is named after the temporary folder plus nanoTime, so each run gets its own.
		work = new File(tmp.getParentFile(), tmp.getName() + "-bwb-" + System.nanoTime());
		work.mkdirs();
		File override = new File(work, "override.xml");
		FileOutputStream out = new FileOutputStream(override);
		// The override points the repository, the default instance's data folder, and the content
		// and inbox datasources into the folder; ";create=true" lets Derby create each database on
		// first connection.
		out.write(("<root><repository><location>" + new File(work, "svn").getPath() + "</location></repository>"
			+ "<instance name=\"default\"><bootstrap><dataDirectory>" + new File(work, "data").getPath()
			+ "</dataDirectory></bootstrap></instance><database><datasource name=\"content\"><url>jdbc:derby:"
			+ new File(work, "contentstore").getPath() + ";create=true</url></datasource>"
			+ "<datasource name=\"inbox\"><url>jdbc:derby:" + new File(work, "inbox").getPath()
			+ ";create=true</url></datasource></database></root>").getBytes("UTF-8"));
		out.close();
		// This is set after ExampleInstallation.use(), so it replaces any configuration URL that
		// call set.
		System.setProperty("com.renrevia.infra.config.url", override.toURI().toURL().toString());
		// The test class stops here if the workbench tables cannot be created in the inbox
		// database.
		assertTrue(DBInterface.adminWorkbenchSchema(false, true, true));
	}

	@AfterClass
	public static void remove()
	{
		FileUtils.deleteRecursively(work);
	}

	@Test
	public void anAnswerLinkingToAMissingPageGivesOneTask() throws Exception
	{
		// Port 0 gets a free port from the system; once the socket is closed, connections to it
		// are refused.
		ServerSocket closed = new ServerSocket(0);
		final String url = "http://127.0.0.1:" + closed.getLocalPort() + "/missing.html";
		closed.close(); // nothing listens there any more

		ArchExecution context = ArchExecution.context();
		// The logged-in admin is set on the context before the domain data service saves the new
		// items.
		context.setUser(context.aas().login(new FieldValue[] {
			new FieldValue("USER_ID", "admin"), new FieldValue("PASSWORD", "admin123") }));
		DomainDataService dds = context.domainDataService();
		// The existing answer supplies the domain for the new template and answer.
		Answer existing = (Answer)context.intents().getAnswerByName("Reset password answer");
		Template template = (Template)dds.create(Template.TYPE, existing.getDomain(), null);
		template.setName("Link template");
		template.setEnabled(true);
		template.getFields().add(template.newField("link", Type.URL, true));
		dds.save(template);
		Answer answer = (Answer)dds.create(Answer.TYPE, existing.getDomain(), null);
		answer.setName("Manual answer");
		answer.setEnabled(true);
		answer.setTemplate(template);
		// The unreachable URL becomes the answer's link content for locale en-US.
		answer.setContentElement("link", answer.newContentElement(Type.URL, url, false), "en-US");
		dds.save(answer);

		new BrokenLinkFinder().findTasks();
		new BrokenLinkFinder().findTasks(); // a link already reported is not reported again
		List tasks = Inbox.getTasks(TaskType.BROKEN_LINK, TaskStatus.ACTIVE);
		// There is exactly one task after two runs of the finder.
		assertEquals(1, tasks.size());
		assertEquals(url, ((BrokenLinkTask)tasks.get(0)).getUrl());
		// The one answer found for the URL is the one made here.
		assertEquals(1, BrokenLinkFinder.getAnswersWithBrokenLink(url).size());
	}
}
