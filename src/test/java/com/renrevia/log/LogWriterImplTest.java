package com.renrevia.log;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.ExampleInstallation;

/**
 * LogWriterImpl hands its entries to the log store: a plain message is written as its text, at
 * the level it was logged with.
 */
public class LogWriterImplTest
{
	/**
	 * Shared by all tests; it is resolved once the example installation is booted, and it formats
	 * a written entry back to its text.
	 */
	private static LogFormatter formatter;

	@BeforeClass
	public static void boot() throws Exception
	{
		ExampleInstallation.use();
		formatter = ArchExecution.context().getInstance().getLogFormatter(null);
	}

	@Test
	public void plainMessageIsWrittenAsItsTextAtItsOwnLevel()
	{
		// the entries the writer hands to the log store
		final List<Object[]> entries = new ArrayList<Object[]>();
		// Stands in for the log store and keeps the argument array of every writeEntry call, in
		// call order. Every other method returns null, so a LogStore method with a primitive
		// return type called by the writer would fail here.
		LogStore store = (LogStore) Proxy.newProxyInstance(LogStore.class.getClassLoader(), new Class[] {LogStore.class},
				(proxy, method, args) -> {
					if (method.getName().equals("writeEntry"))
						entries.add(args);
					return null;
				});
		LogWriterImpl log = new LogWriterImpl("default", store, null, MessageDefinition.LOG_VERBOSE);
		// The severity written is one above the level passed: 3 is stored as 4 and 2 as 3, as the
		// asserts below check.
		log.event(3, "Cache warmed up");
		// The braces are no placeholder: the text must come back with "{main}" kept literally.
		log.event(2, "Index {main} opened");

		// In a writeEntry call, argument 2 is the MessageDefinition and argument 3 the message's
		// arguments.
		assertEquals(4, ((MessageDefinition) entries.get(0)[2]).severity());
		MessageDefinition msg = (MessageDefinition) entries.get(1)[2];
		Object[] args = (Object[]) entries.get(1)[3];
		assertEquals(3, msg.severity());
		assertEquals("Index {main} opened",
				formatter.formatMessage(new StringBuffer(), formatter.getMessageInfo(msg, args), args).toString());
	}
}
