package com.renrevia.prep;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.renrevia.event.EventInstance;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.Execution;
import com.renrevia.log.LogEvents;

/**
 * Reading a file in the preprocessor logs PREP_READ_FILE. The catalog defines it at INFO, so a
 * read that worked leaves no log store exception on the running event (which would end a clean
 * prep in status REVIEW/EXCEPTION).
 */
public class PrepReadFileLogTest
{
	@BeforeClass
	public static void boot() throws Exception
	{
		ExampleInstallation.use();
		Execution.context();
	}

	@Test
	public void readingTheDtdLeavesTheEventClean() throws Exception
	{
		File dtd = new File(System.getProperty("java.io.tmpdir"), "prep-read-file-test.dtd");
		Files.write(dtd.toPath(), "<!ELEMENT iqxml ANY>\n".getBytes("UTF-8"));

		EventInstance event = LogEvents.startLogExtraction("PrepReadFileEnv", "PrepReadFileGroup");
		PreprocessorImpl prep = new PreprocessorImpl();
		prep.setDTD(dtd.getPath());
		LogEvents.endEvent(event);

		assertEquals("<!ELEMENT iqxml ANY>\n", prep.getDTD());
		// 0 is SUCCESS; a log store exception makes it 2, REVIEW/EXCEPTION
		assertEquals(0, event.getStatus());
	}
}
