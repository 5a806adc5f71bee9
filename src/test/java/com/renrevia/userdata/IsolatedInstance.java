package com.renrevia.userdata;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.security.FieldValue;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.util.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Boots the instance on the example installation with data of the test's own: the instance's
 * data folder (revisions, user data working copies), the version control repository of the user
 * data stores and the content store are kept in a folder beside java.io.tmpdir, removed by
 * {@link #remove()}.
 */
public final class IsolatedInstance
{
	private static File work;

	private IsolatedInstance()
	{
	}

	/**
	 * Must run before the context is first created. Each call makes a new folder, and remove
	 * deletes only the last one.
	 */
	public static File boot() throws Exception
	{
		ExampleInstallation.use();
		File tmp = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
		// Placed beside tmpdir, with a nanoTime suffix so repeated boots get separate folders.
		work = new File(tmp.getParentFile(), tmp.getName() + "-userdata-" + System.nanoTime());
		work.mkdirs();
		File override = new File(work, "override.xml");
		FileOutputStream out = new FileOutputStream(override);
		// Moves the repository, the data directory and the Derby content store into work.
		// create=true makes Derby create the store on first connection.
		out.write(("<root><repository><location>" + new File(work, "svn").getPath() + "</location></repository>"
			+ "<instance name=\"default\"><bootstrap><dataDirectory>" + new File(work, "data").getPath()
			+ "</dataDirectory></bootstrap></instance><database><datasource name=\"content\"><url>jdbc:derby:"
			+ new File(work, "contentstore").getPath() + ";create=true</url></datasource></database></root>")
			.getBytes("UTF-8"));
		out.close();
		// The override becomes the only config URL, given as a file URL.
		System.setProperty("com.renrevia.infra.config.url", override.toURI().toURL().toString());
		ArchExecution.context().setExecutionMode(ExecutionMode.LANGUAGE_DEVELOPMENT);
		return work;
	}

	public static void remove()
	{
		// Nothing to remove if boot never ran.
		if (work != null)
			FileUtils.deleteRecursively(work);
	}

	public interface Job
	{
		Object run(DomainDataService dds) throws Exception;
	}

	/**
	 * Runs the job in a thread of its own as the user (logged in with the password), given the
	 * user's domain data service (the user's own working copy).
	 */
	public static Object as(final String user, final String password, final Job job) throws Exception
	{
		// Slot 0 carries the job's result out of the thread, and slot 1 anything the job threw.
		final Object[] result = new Object[2];
		Thread thread = new Thread() {
			public void run()
			{
				try
				{
					ArchExecution context = ArchExecution.context();
					context.setUser(context.aas().login(new FieldValue[] {
						new FieldValue("USER_ID", user), new FieldValue("PASSWORD", password) }));
					result[0] = job.run(context.domainDataService());
				}
				catch (Throwable e)
				{
					result[1] = e;
				}
			}
		};
		thread.start();
		// join makes the thread's writes to the result slots visible here once the job has ended.
		thread.join();
		// Rethrown unwrapped, so callers see the job's own exception type.
		if (result[1] instanceof Exception)
			throw (Exception)result[1];
		if (result[1] instanceof Error)
			throw (Error)result[1];
		return result[0];
	}
}
