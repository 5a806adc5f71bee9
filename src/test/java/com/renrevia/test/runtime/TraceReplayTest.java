package com.renrevia.test.runtime;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

import com.renrevia.userdata.IsolatedInstance;

/**
 * test.runtime.Test replays the traces in Trace.base: answers-rq.xml / answers-rs.xml were written
 * by the Gateway (config traceFile) on the example installation (a start page and a question).
 * The replay gives the same answers; a trace whose recorded answer was changed fails at that step.
 * (Trace.java: the Request's "(sequence)" after each message is skipped, and the new responses are
 * read back from their text like the recorded ones before Test compares them.)
 */
public class TraceReplayTest
{
	/**
	 * Copies a trace from the test's resources, replacing any earlier copy.
	 */
	private static void copy(String resource, File to) throws Exception
	{
		InputStream in = TraceReplayTest.class.getResourceAsStream(resource);
		Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		in.close();
	}

	private static String replay(File dir) throws Exception
	{
		// The report is written beside the trace folder, not inside it, and read back as UTF-8.
		File report = new File(dir.getParentFile(), "report.xml");
		com.renrevia.test.runtime.Test.main(new String[] { "-f", report.getPath() });
		return new String(Files.readAllBytes(report.toPath()), "UTF-8");
	}

	@Test
	public void replayReportsEachStep() throws Exception
	{
		// boots the instance on data of its own (no index of other tests' documents); the traces go
		// to java.io.tmpdir
		IsolatedInstance.boot();
		File dir = new File(System.getProperty("java.io.tmpdir"), "trace");
		dir.mkdirs();
		copy("answers-rq.xml", new File(dir, "answers-rq.xml"));
		copy("answers-rs.xml", new File(dir, "answers-rs.xml"));
		// Trace.base is static and decides which folder is replayed; set it before each replay.
		Trace.base = dir.getPath();
		String report = replay(dir);
		assertTrue(report, report.contains("<test name=\"answers\" success=\"true\">"));
		// Step names are attribute values, so their quotes appear escaped as &quot;.
		assertTrue(report, report.contains("<step name=\"Ask &quot;How do I reset my password?&quot;\" success=\"true\">"));

		// one trace a run: the server keeps the state of the replay session ("0") between runs
		String rs = new String(Files.readAllBytes(new File(dir, "answers-rs.xml").toPath()), "UTF-8");
		// Renamed rather than copied, so the folder holds only the changed trace and a single
		// trace replays in this run.
		new File(dir, "answers-rs.xml").renameTo(new File(dir, "changed-rs.xml"));
		new File(dir, "answers-rq.xml").renameTo(new File(dir, "changed-rq.xml"));
		Files.write(new File(dir, "changed-rs.xml").toPath(),
				rs.replace("click Reset password", "call the help desk").getBytes("UTF-8"));
		report = replay(dir);
		assertTrue(report, report.contains("<test name=\"changed\" success=\"false\">"));
		assertTrue(report, report.contains("<step name=\"Start Page\" success=\"true\">"));
		assertTrue(report, report.contains("<step name=\"Ask &quot;How do I reset my password?&quot;\" success=\"false\">"));
		IsolatedInstance.remove();
	}
}
