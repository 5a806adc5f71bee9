package com.renrevia.forms;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.Execution;
import com.renrevia.log.LogStore;
import com.renrevia.request.Request;
import com.renrevia.request.RequestContext;

/**
 * The form handler writes the form's log string as a FORM_EVENT into the log, with the text of
 * the message bundle, and passes the request on.
 */
public class LogFormEventHandlerTest
{
	@BeforeClass
	public static void boot() throws Exception
	{
		ExampleInstallation.use();
		// Boots the instance once for the class, after use() has pointed it at the example
		// installation.
		Execution.context();
	}

	@Test
	public void formStringIsLogged() throws Exception
	{
		HashMap params = new HashMap();
		params.put("TransactionId", "1");
		RequestContext context = new RequestContext(new Request("LogFormEvent", params));
		// The current time makes the marker unique, so a line left in the log by an earlier run
		// can't pass the check.
		String marker = "contact form sent " + System.currentTimeMillis();
		context.put("LogString", marker);

		assertSame(context, new LogFormEventHandler().handle(context));

		LogStore store = Execution.context().log().getLogStore();
		// Flushed first, or the event may not have reached the text files when they are read.
		store.flushLog();
		// <log dir>/binary/<instance> holds the binary files, <log dir>/text/<instance> the text files
		File textDir = new File(store.getLogFileDirectory(LogStore.CURRENT_LOG_SET).getParentFile().getParentFile(), "text");
		StringBuilder text = new StringBuilder();
		// Every instance folder and every file is read, because the instance folder's name is not
		// looked up.
		for (File dir : textDir.listFiles())
			for (File f : dir.listFiles())
				text.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		assertTrue(text.indexOf("Form event: " + marker) >= 0);
	}
}
