package com.renrevia.infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renrevia.config.Key;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Boots the instance on the example installation (example/) and reads its config, in this JVM
 * and through the command line (Instance -config, which exits its JVM when done).
 */
public class InstanceBootTest
{
	private static File example;

	/**
	 * The example installation is set up once for the class. Its folder is kept so the child JVM
	 * in answersConfigOption can use it as its install and base directory.
	 */
	@BeforeClass
	public static void useExampleInstallation() throws Exception
	{
		example = ExampleInstallation.use();
	}

	@Test
	public void bootsOnExampleConfig() throws Exception
	{
		Instance instance = Instance.getInstance();
		assertNotNull(instance);
		assertEquals("default", instance.getRawName());
		assertEquals("default", instance.getApplication().getRawName());
		// the role comes from bootstrap.xml, the users from the installation's installation.xml
		assertEquals("Tools", Execution.context().config().get(new Key("instance[default].role")));
		assertEquals("admin", Execution.context().config().get(
			new Key("serviceConfiguration[default].securityService.authenticator[0].user[0].id")));
	}

	@Test
	public void answersConfigOption() throws Exception
	{
		// a JVM of its own: its temp folder and data folder are its own too (the instance locks
		// its data folder)
		File work = new File(System.getProperty("java.io.tmpdir"), "config-option-" + System.nanoTime()).getCanonicalFile();
		File tmp = new File(work, "tmp");
		assertTrue(tmp.mkdirs());
		// a file another program keeps in the temp folder outlives the boot
		File other = new File(tmp, "other.txt");
		assertTrue(other.createNewFile());
		// This config override points the child's dataDirectory into work, so the child never
		// takes the lock on the example's own data folder.
		File override = new File(work, "data.xml");
		FileOutputStream out = new FileOutputStream(override);
		out.write(("<root><instance name=\"default\"><bootstrap><dataDirectory>" + new File(work, "data").getPath()
			+ "</dataDirectory></bootstrap></instance></root>").getBytes("UTF-8"));
		out.close();

		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-Djava.io.tmpdir=" + tmp.getPath());
		cmd.add("-Dcom.renrevia.infra.installDirectory=" + example.getPath());
		cmd.add("-Dcom.renrevia.infra.baseDirectory=" + example.getPath());
		// The child reads this file as its config URL, on top of the example installation.
		cmd.add("-Dcom.renrevia.infra.config.url=" + override.toURI().toURL());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(Instance.class.getName());
		cmd.add("-config");
		cmd.add("languages[1].name");
		cmd.add("instance[default].bootstrap.dataDirectory");
		// Stderr is merged into stdout, so the one read loop drains both. Reading to end of stream
		// before waitFor keeps the child from blocking on a full pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;)
			buffer.write(b, 0, n);
		int rc = p.waitFor();
		String printed = buffer.toString("UTF-8");
		// The child's output is the assertion message, so a failing exit code shows what it
		// printed.
		assertEquals(printed, 0, rc);
		// -config prints each key as "Key = <key>" and then its value on the next line, separated
		// by "\n".
		assertTrue(printed, printed.contains("Key = languages[1].name\nen-US\n"));
		assertTrue(printed, printed.contains("Key = instance[default].bootstrap.dataDirectory\n" + new File(work, "data").getPath()));
		assertTrue(other.exists());
	}
}
