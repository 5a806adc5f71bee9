package com.renrevia.log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.renrevia.infra.Execution;

/**
 * Boots the instance (once per JVM) on a copy of the example installation under target/, unless
 * the install directory is already set. Run with -Djava.io.tmpdir set to a folder of its own.
 */
public final class ExampleInstance
{
	private ExampleInstance()
	{
	}

	public static synchronized Execution context() throws IOException
	{
		if (System.getProperty("derby.stream.error.file") == null)
			System.setProperty("derby.stream.error.file", new File("target/derby.log").getAbsolutePath());
		if (System.getProperty("com.renrevia.infra.installDirectory") == null)
		{
			File example = new File("example");
			File copy = new File("target/logs-example-install");
			copyConfig(new File(example, "installation.xml"), new File(copy, "installation.xml"));
			copyConfig(new File(example, "development/env.xml"), new File(copy, "development/env.xml"));
			System.setProperty("com.renrevia.infra.installDirectory", copy.getAbsolutePath());
			System.setProperty("com.renrevia.infra.baseDirectory", copy.getAbsolutePath());
		}
		return Execution.context();
	}

	private static void copyConfig(File from, File to) throws IOException
	{
		to.getParentFile().mkdirs();
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
