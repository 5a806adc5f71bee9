package com.renrevia.log;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.ExampleInstallation;

/**
 * The log's message catalog knows the codes that the code logs by name (LogService.event with a
 * code): their text is written, not "UNKNOWN MESSAGE ID".
 */
public class MessageCatalogTest
{
	private static LogFormatter formatter;

	@BeforeClass
	public static void boot() throws Exception
	{
		ExampleInstallation.use();
		formatter = ArchExecution.context().getInstance().getLogFormatter(null);
	}

	/**
	 * Formats the code as the log would write it, into a fresh buffer each time, with as many
	 * parameters as arguments are given.
	 */
	private static String format(String code, Object[] args)
	{
		// the definition LogWriterImpl.event makes for a code the *LogEvents classes do not define
		MessageDefinition adHoc = MessageDefinition.create("Unknown", code, 3, args.length);
		return formatter.formatMessage(new StringBuffer(), formatter.getMessageInfo(adHoc, args), args).toString();
	}

	@Test
	public void codesLoggedByNameHaveTheirText()
	{
		// Sentence.logAnnotations, which the Workbench's annotation view reads
		assertEquals("LABEL annotation INTENT_RESET_PASSWORD on tokens 0 to 5",
				format("SENTENCE_ANNOTATION_LOG_2_LABEL", new Object[] {"LABEL", "INTENT_RESET_PASSWORD", 0, 5}));
		// SiebelCrawler
		assertEquals("Siebel web service connect failed: refused",
				format(" siebel web Service connect failed", new Object[] {"refused"}));
	}
}
