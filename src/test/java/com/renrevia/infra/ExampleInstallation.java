package com.renrevia.infra;

import java.io.File;
import java.io.IOException;

/**
 * Points the instance at the example installation (example/) before a test boots it: creating
 * any RenreviaException or calling Execution.context() boots the instance. java.io.tmpdir is a
 * folder of the test's own.
 */
public final class ExampleInstallation
{
	private ExampleInstallation()
	{
	}

	public static File use() throws IOException
	{
		File tmp = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
		// Tests create folders beside java.io.tmpdir (its parent), so the shared /tmp and a root
		// folder with no parent are both refused.
		if (tmp.equals(new File("/tmp").getCanonicalFile()) || tmp.getParentFile() == null)
			throw new IllegalStateException("java.io.tmpdir must be a folder of the test's own, not " + tmp);
		File example = new File("example").getCanonicalFile();
		// Both directories must be set before the instance boots, because it reads them then.
		System.setProperty("com.renrevia.infra.installDirectory", example.getPath());
		System.setProperty("com.renrevia.infra.baseDirectory", example.getPath());
		return example;
	}
}
