/*
 * Boots a separate instance and imports two concepts from CSV files, with fork recorded as part of
 * forklift. It then renames forklift to lift truck the way the Workbench does and checks that
 * fork's part relation names the new name. The relations are read before the rename is saved and
 * are passed on to renameConceptReferences.
 */
package com.renrevia.workbench.language.ontology;

import static org.junit.Assert.assertEquals;

import com.renrevia.dictionary.ontology.OntologyRelation;
import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.IUser;
import com.renrevia.infra.security.FieldValue;
import com.renrevia.userdata.IsolatedInstance;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.language.importconcepts.BatchImportConcepts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Renaming a concept of a dictionary of the test's own (the example dictionary on a new
 * repository) and the references to it, as the Workbench's rename does.
 */
public class OntologyKitTest
{
	/**
	 * The work folder returned by boot, under which the import folder is made.
	 */
	private static File sWork;

	@BeforeClass
	public static void boot() throws Exception
	{
		// The work folder returned here is used by the test to place its import files.
		sWork = IsolatedInstance.boot();
	}

	@AfterClass
	public static void remove() throws Exception
	{
		// The user set during the test is cleared before the instance is removed.
		Kit.setUser(null);
		IsolatedInstance.remove();
	}

	private static void write(File dir, String name, String text) throws Exception
	{
		// Writes the text as UTF-8, replacing any file of that name in the folder.
		Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, name)), "UTF-8");
		w.write(text);
		w.close();
	}

	@Test
	public void renamingAConceptRenamesItInItsPartsPartOf() throws Exception
	{
		File dir = new File(sWork, "import");
		dir.mkdirs();
		// The PartOf column of fork names forklift, which gives the part relation that the rename
		// must carry over.
		write(dir, "concepts.csv", "ConceptName,Domain,POS,Level,Enabled,Author,Date,TypeOf,PartOf,Meaning,Notes\n"
			+ "forklift,Concepts,noun,COMPANY,true,admin,,,,a truck that lifts pallets,\n"
			+ "fork,Concepts,noun,COMPANY,true,admin,,,forklift,the arms that lift,\n");
		// Each concept has one English synonym, which is also its preferred name.
		write(dir, "synsets.csv", "ConceptName,Language,Enabled,Author,Date,Synonyms,IML,Preferred,PreferredAbbrev\n"
			+ "forklift,english,true,admin,,forklift,,forklift,\n"
			+ "fork,english,true,admin,,fork,,fork,\n");
		// The import and the rename run as the admin user, who is logged in and set on Kit before
		// either starts.
		IUser user = ArchExecution.context().aas().login(new FieldValue[] {
			new FieldValue("USER_ID", "admin"), new FieldValue("PASSWORD", "admin123") });
		Kit.setUser(user);
		// The import must return 0 before anything is renamed.
		assertEquals(0, new BatchImportConcepts(dir, false, false, 9).run());

		// as the Workbench's rename does: the relations are read before the rename
		ConceptData concept = OntologyKit.getConceptByName("forklift");
		Collection hasTypes = concept.getHasTypes();
		Collection hasParts = concept.getHasParts();
		concept.setName("lift truck");
		concept.save();
		OntologyKit.renameConceptReferences(concept, "forklift", "lift truck", hasTypes, hasParts, null);

		// fork's part relations must name only lift truck, with no reference left to forklift.
		assertEquals(Collections.singleton("lift truck"),
			new HashSet(OntologyKit.getConceptByName("fork").getRelations(OntologyRelation.PART)));
	}
}
