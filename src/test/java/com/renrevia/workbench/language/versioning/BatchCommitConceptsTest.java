/*
 * Runs the concept import and then the commit against an isolated instance, marks a revision, and
 * asks a question that uses the new synonym. The instance is booted once for the class and removed
 * afterwards, and its work folder holds the CSV input. The user is set for the import and the
 * commit and cleared again before marking and answering.
 */
package com.renrevia.workbench.language.versioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.IUser;
import com.renrevia.infra.requestprocessor.Processor;
import com.renrevia.infra.security.FieldValue;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.request.Request;
import com.renrevia.revision.MarkTask;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.userdata.IsolatedInstance;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.language.importconcepts.BatchImportConcepts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BatchOperation -a dictionary -t import_concepts, then -t commit_concepts, on a new repository
 * made from the example dictionary (data of the test's own), then TaskRunner run mark: a
 * question with an imported synonym finds its concept in the marked revision.
 */
public class BatchCommitConceptsTest
{
	/**
	 * Work folder returned by the isolated boot; the CSV files go under its import subfolder.
	 */
	private static File sWork;

	@BeforeClass
	public static void boot() throws Exception
	{
		sWork = IsolatedInstance.boot();
	}

	@AfterClass
	public static void remove()
	{
		IsolatedInstance.remove();
	}

	private static void write(File dir, String name, String text) throws Exception
	{
		Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, name)), "UTF-8");
		w.write(text);
		w.close();
	}

	@Test
	public void importedSynonymsAreCommittedAndMarked() throws Exception
	{
		File dir = new File(sWork, "import");
		dir.mkdirs();
		// One concept row filling all eleven header columns; the synset row adds lift truck as a
		// synonym.
		write(dir, "concepts.csv", "ConceptName,Domain,POS,Level,Enabled,Author,Date,TypeOf,PartOf,Meaning,Notes\n"
			+ "forklift,Concepts,noun,COMPANY,true,admin,,,,a truck that lifts pallets,\n");
		write(dir, "synsets.csv", "ConceptName,Language,Enabled,Author,Date,Synonyms,IML,Preferred,PreferredAbbrev\n"
			+ "forklift,english,true,admin,,forklift;lift truck,,forklift,\n");

		// as BatchOperation does: log in, then work as that user (the import brings no cluster)
		IUser user = ArchExecution.context().aas().login(new FieldValue[] {
			new FieldValue("USER_ID", "admin"), new FieldValue("PASSWORD", "admin123") });
		Kit.setUser(user);
		// Each run must return status 0, and the same user stays set for the commit that follows.
		assertEquals(0, new BatchImportConcepts(dir, false, false, 9).run());
		assertEquals(0, new BatchCommitConcepts().run());
		// Both the kit's user and the context's user are cleared, so the mark task runs without
		// the admin login.
		Kit.setUser(null);
		ArchExecution.context().setUser(null);

		TaskStatus status = new TaskStatus();
		new MarkTask().run(status, new String[0]);
		// The mark task's outcome is read from its status object.
		assertFalse(status.isFailed());

		SessionAccess.set(new Session("1"));
		Request rq = new Request("AnswerQuestion");
		rq.put("Question", "Where can I get a lift truck?");
		rq.put("TransactionId", "0");
		String answer = new Processor().process(rq).toString();
		// The answer names the concept in braces only if the marked revision holds the imported
		// synonym.
		assertTrue(answer, answer.contains("{forklift}"));
	}
}
