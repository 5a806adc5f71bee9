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
 * dictionary object; both changing it is reported as a conflict.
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
			+ "</location></repository></root>").getBytes("UTF-8"));
		out.close();
		System.setProperty("com.renrevia.infra.config.url", override.toURI().toURL().toString());
		ArchExecution.context().setExecutionMode(ExecutionMode.LANGUAGE_DEVELOPMENT);
	}

	@AfterClass
	public static void removeWorkingCopies() throws Exception
	{
		FileUtils.deleteRecursively(Execution.context().getDataFile("userdata/users/admin"));
		FileUtils.deleteRecursively(Execution.context().getDataFile("userdata/users/user"));
		FileUtils.deleteRecursively(work);
	}

	/** the domain data service of the user (its own working copy), logged in with the password */
	private static DomainDataService store(String user, String password) throws Exception
	{
		ArchExecution context = ArchExecution.context();
		context.resetUser();
		context.setUser(context.aas().login(new FieldValue[] {
			new FieldValue("USER_ID", user), new FieldValue("PASSWORD", password) }));
		return context.domainDataService();
	}

	@Test
	public void savedObjectIsFoundCommittedAndUpdatedWithConflicts() throws Exception
	{
		DomainDataService admin = store("admin", "admin123");
		Domain support = (Domain)admin.create("DOMAIN", null, "Support");
		support.setLayer(Domain.COMPANY);
		admin.save(support);

		// the find cache (HSQLDB) knows the saved object
		List paths = admin.getFastFinder().find("DOMAIN/*",
			FindFactory.atom(DomainAttributes.NAME, Operator.EQUALS, "Support"));
		assertEquals(1, paths.size());
		assertEquals("DOMAIN/" + support.getUuid(), paths.get(0));
		assertEquals(support.getUuid(), admin.getDomainByName("Support").getUuid());

		admin.vcCommit("Support domain");
		assertEquals(UserDataStore.VC_STATUS_NORMAL, admin.vcStatus(support));

		// a second working copy gets it, changes it and commits
		DomainDataService user = store("user", "user123");
		Domain users = user.getDomainByName("Support");
		assertNotNull(users);
		users.setLayer(Domain.INDUSTRY);
		user.save(users);
		user.vcCommit("Support is an industry domain");

		// the first working copy is updated with it
		admin = store("admin", "admin123");
		Object[] result = admin.vcUpdate();
		assertTrue(((Collection)result[0]).isEmpty());
		assertEquals(Domain.INDUSTRY, admin.getDomainByName("Support").getLayer());

		// both change the same object: the update reports the conflict
		user = store("user", "user123");
		users = user.getDomainByName("Support");
		users.setLayer(Domain.BASE);
		user.save(users);
		user.vcCommit("Support is a base domain");
		admin = store("admin", "admin123");
		Domain admins = admin.getDomainByName("Support");
		admins.setLayer(Domain.CONCEPT);
		admin.save(admins);
		result = admin.vcUpdate();
		Collection conflicts = (Collection)result[0];
		assertEquals(1, conflicts.size());
		VCConflict conflict = (VCConflict)conflicts.iterator().next();
		assertEquals(Domain.BASE, ((Domain)conflict.getLatest()).getLayer());
		assertEquals(UserDataStore.VC_STATUS_CONFLICT, admin.vcStatus(admins));
	}
}
