package com.renrevia.userdata.vc;

import static com.renrevia.userdata.IsolatedInstance.as;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renrevia.infra.ArchExecution;
import com.renrevia.userdata.IsolatedInstance;
import com.renrevia.userdata.UserDataStore;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainAttributes;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.find.FindFactory;
import com.renrevia.userdata.find.Operator;

import java.util.Collection;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The dictionary's user data store under version control, on the example installation: the
 * domain data services of two users (admin and user: two working copies of one local file: SVN
 * repository, made on the first checkout) save, find, commit and update a dictionary object;
 * both changing it is reported as a conflict.
 */
public class VersionControlJobTest
{
	/**
	 * One instance is booted for all tests of the class, so the tests share its data.
	 */
	@BeforeClass
	public static void boot() throws Exception
	{
		IsolatedInstance.boot();
	}

	@AfterClass
	public static void remove()
	{
		IsolatedInstance.remove();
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
			// Find returns paths of the form DOMAIN/<uuid>.
			assertEquals("DOMAIN/" + support.getUuid(), paths.get(0));
			assertEquals(support.getUuid(), dds.getDomainByName("Support").getUuid());

			// After the commit the saved object's status is normal again.
			dds.vcCommit("Support domain");
			assertEquals(UserDataStore.VC_STATUS_NORMAL, dds.vcStatus(support));
			return null;
		});

		// a second working copy gets it, changes it and commits
		as("user", "user123", dds -> {
			assertNotNull(dds.getDomainByName("Support"));
			// setLayer looks the domain up again by name, now in this user's working copy.
			setLayer(dds, Domain.INDUSTRY);
			dds.vcCommit("Support is an industry domain");
			return null;
		});

		// the first working copy is updated with it
		as("admin", "admin123", dds -> {
			// The first element of the update result is the collection of conflicts; it is empty
			// here because only the other copy changed.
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
			// The local change is saved before the update, so both copies have changed the same
			// object since the last update.
			Domain support = setLayer(dds, Domain.CONCEPT);
			Collection conflicts = (Collection)dds.vcUpdate()[0];
			assertEquals(1, conflicts.size());
			VCConflict conflict = (VCConflict)conflicts.iterator().next();
			// The latest side of the conflict holds the other user's committed layer.
			assertEquals(Domain.BASE, ((Domain)conflict.getLatest()).getLayer());
			assertEquals(UserDataStore.VC_STATUS_CONFLICT, dds.vcStatus(support));
			return null;
		});
	}

	@Test
	public void aSavedConceptNotYetCommittedHasNoDeletedObjects() throws Exception
	{
		as("admin", "admin123", dds -> {
			// its bucket file (CONCEPT/<n>) is only scheduled for addition: not in the repository
			DomainDataService ontology = ArchExecution.context().ontologyDomainDataService();
			ontology.save((DomainDataObject)ontology.create("CONCEPT", null, "uncommitted"));
			assertTrue(ontology.getAllDeleted("CONCEPT", true).isEmpty());
			return null;
		});
	}
}
