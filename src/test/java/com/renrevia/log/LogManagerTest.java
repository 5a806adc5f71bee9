package com.renrevia.log;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * LogManager indexes the log files of its logDir* folders (LogManager -d dir g i).
 */
public class LogManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void indexListsTheLogFiles() throws Exception
	{
		File logDir = tmp.newFolder("logDir0");
		FileWriter w = new FileWriter(new File(logDir, "renrevia_default_001.log"));
		w.write("[1 main (2)] Instance start\n");
		w.close();
		tmp.newFolder("other"); // not a logDir* folder: left out

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// printIndexFile writes the index to out and also to index.dat in the root folder.
		new LogManager(tmp.getRoot().getPath()).printIndexFile(out);
		String index = out.toString();
		// Each entry names the file by its path under the root, followed by "( ".
		assertTrue(index, index.indexOf("logDir0" + File.separator + "renrevia_default_001.log( ") >= 0);
		assertTrue(index, index.indexOf("other") < 0);
		assertTrue(new File(tmp.getRoot(), "index.dat").isFile());
	}
}
