package com.renrevia.userdata.vc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.security.FieldValue;
import com.renrevia.userdata.UserDataStore;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainAttributes;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.find.FindFactory;
import com.renrevia.userdata.find.Operator;
import com.renrevia.util.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The dictionary's user data store under version control, on the example installation: the
 * domain data services of two users (admin and user, logged in in turn; two working copies of
 * one local file: SVN repository made in the test's own folder) save, find, commit and update a
 * dictionary object; both changing it is reported as a conflict. The instance's data (revisions,
 * working copies) is kept in the test's own folder.
 */
public class VersionControlJobTest
{
	private static File work;

	@BeforeClass
	public static void boot() throws Exception
	{
		ExampleInstallation.use();
		// beside the temp folder, which the instance empties when it boots
		File tmp = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
		work = new File(tmp.getParentFile(), tmp.getName() + "-vcjob-" + System.nanoTime());
		work.mkdirs();
		File override = new File(work, "repository.xml");
		FileOutputStream out = new FileOutputStream(override);
		out.write(("<root><repository><location>" + new File(work, "svn").getPath()
			+ "</location></repository><instance name=\"default\"><bootstrap><dataDirectory>"
			+ new File(work, "data").getPath() + "</dataDirectory></bootstrap></instance></root>").getBytes("UTF-8"));
		out.close();
		System.setProperty("com.renrevia.infra.config.url", override.toURI().toURL().toString());
		ArchExecution.context().setExecutionMode(ExecutionMode.LANGUAGE_DEVELOPMENT);
	}

	@AfterClass
	public static void removeWorkingCopies() throws Exception
	{
		FileUtils.deleteRecursively(work);
	}

	/**
	 * Runs the job in a thread of its own as the user (logged in with the password), given the
	 * user's domain data service (the user's working copy).
	 */
	private static Object as(final String user, final String password, final Job job) throws Exception
	{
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
		thread.join();
		if (result[1] instanceof Exception)
			throw (Exception)result[1];
		if (result[1] instanceof Error)
			throw (Error)result[1];
		return result[0];
	}

	private interface Job
	{
		Object run(DomainDataService dds) throws Exception;
	}

	/** sets the layer of the Support domain and saves it */
	private static Domain setLayer(DomainDataService dds, String layer) throws Exception
	{
		Domain support = dds.getDomainByName("Support");
		support.setLayer(layer);
		dds.save(support);
		return support;
	}

	@Test
	public void savedObjectIsFoundCommittedAndUpdatedWithConflicts() throws Exception
	{
		as("admin", "admin123", dds -> {
			Domain support = (Domain)dds.create("DOMAIN", null, "Support");
			support.setLayer(Domain.COMPANY);
			dds.save(support);

			// the find cache (HSQLDB) knows the saved object
			List paths = dds.getFastFinder().find("DOMAIN/*",
				FindFactory.atom(DomainAttributes.NAME, Operator.EQUALS, "Support"));
			assertEquals(1, paths.size());
			assertEquals("DOMAIN/" + support.getUuid(), paths.get(0));
			assertEquals(support.getUuid(), dds.getDomainByName("Support").getUuid());

			dds.vcCommit("Support domain");
			assertEquals(UserDataStore.VC_STATUS_NORMAL, dds.vcStatus(support));
			return null;
		});

		// a second working copy gets it, changes it and commits
		as("user", "user123", dds -> {
			assertNotNull(dds.getDomainByName("Support"));
			setLayer(dds, Domain.INDUSTRY);
			dds.vcCommit("Support is an industry domain");
			return null;
		});

		// the first working copy is updated with it
		as("admin", "admin123", dds -> {
			Object[] result = dds.vcUpdate();
			assertTrue(((Collection)result[0]).isEmpty());
			assertEquals(Domain.INDUSTRY, dds.getDomainByName("Support").getLayer());
			return null;
		});

		// both change the same object: the update reports the conflict
		as("user", "user123", dds -> {
			setLayer(dds, Domain.BASE);
			dds.vcCommit("Support is a base domain");
			return null;
		});
		as("admin", "admin123", dds -> {
			Domain support = setLayer(dds, Domain.CONCEPT);
			Collection conflicts = (Collection)dds.vcUpdate()[0];
			assertEquals(1, conflicts.size());
			VCConflict conflict = (VCConflict)conflicts.iterator().next();
			assertEquals(Domain.BASE, ((Domain)conflict.getLatest()).getLayer());
			assertEquals(UserDataStore.VC_STATUS_CONFLICT, dds.vcStatus(support));
			return null;
		});
	}
}
