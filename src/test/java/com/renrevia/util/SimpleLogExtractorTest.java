/*
 * Writes a small text log, then checks that GetQuestions returns the text after "The user asked: "
 * on each line, in log order, and skips lines without it.
 */
package com.renrevia.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SimpleLogExtractor takes the user questions out of a text log, the last ones when capped.
 */
public class SimpleLogExtractorTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void extractsTheLastQuestionsOfTheLog() throws Exception
	{
		File log = tmp.newFile("renrevia_default_001.log");
		FileWriter w = new FileWriter(log);
		w.write("[1 main (2)] Request started\n");
		w.write("[2 main (2)] The user asked: how do I reset my password\n");
		w.write("[3 main (2)] The user asked: where is the printer\n");
		w.write("[4 main (2)] The user asked: who approves travel\n");
		w.close();

		List all = SimpleLogExtractor.GetQuestions(log.getPath());
		assertEquals(Arrays.asList("how do I reset my password", "where is the printer", "who approves travel"), all);
		// With a cap of 2 on three questions, the last two are kept and the first is dropped,
		// still in log order.
		assertEquals(Arrays.asList("where is the printer", "who approves travel"),
				SimpleLogExtractor.GetQuestions(log.getPath(), 2));
	}
}
