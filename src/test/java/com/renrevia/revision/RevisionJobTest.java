package com.renrevia.revision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrevia.content.ContentStoreHelper;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.userdata.IsolatedInstance;

import java.io.File;
import java.io.FileWriter;
import java.text.DecimalFormat;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The revision manager of the example installation (data of the test's own): revisions of a
 * service's data are created, switched to runtime, rolled back when they fail, and bundled for
 * synchronization once marked synchronizable (RevisionManagerImpl -s / -r / -c); the data
 * dependency checks find the document ranges to process and overlaps (TaskDataDependency,
 * CheckForOverlap).
 */
public class RevisionJobTest
{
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

	/** a revision manager of its own (and fresh ones for the other modes), as a task gets */
	private static RevisionManager fresh() throws Exception
	{
		// rundown drops the context's services, so revisionManager reads its state from disk
		// again. Each fresh() after a step checks that the step was persisted.
		ArchExecution context = ArchExecution.context();
		context.rundown();
		context.setExecutionMode(ExecutionMode.INDEXING);
		return context.revisionManager();
	}

	@Test
	public void createSwitchRollBackAndBundle() throws Exception
	{
		RevisionManager m = fresh();
		int crawl = m.createRevision("crawl a");
		File dir = m.create("content", "data/content/coll-a", "crawling a", true);
		FileWriter w = new FileWriter(new File(dir, "doc.txt"));
		w.write("a document");
		w.close();
		m.markComplete("done");

		m = fresh();
		int runtime = m.createRevision("switch runtime");
		m.markComplete("done");
		m.enableRuntime("switch");
		m = fresh();
		assertEquals(runtime, m.getRuntimeRevision());
		// the switch revision wrote no data, so coll-a's metadata still carries the crawl
		// revision.
		assertEquals(crawl, m.getMetaData("data/content/coll-a").getRevision());

		// a failed revision is rolled back: its data is gone, the earlier one stays
		m.createRevision("crawl a again");
		File failed = m.create("content", "data/content/coll-a", "crawling a", false);
		m.markFailed("crawl failed");
		m = fresh();
		// after the rollback only the first crawl's revision of coll-a is listed.
		assertEquals(1, m.list("data/content/coll-a").length);
		assertEquals(crawl, m.getMetaData("data/content/coll-a").getRevision());
		assertTrue(new File(m.get("data/content/coll-a"), "doc.txt").exists());
		assertEquals(runtime, m.getRuntimeRevision());

		// bundles: only of a runtime revision marked synchronizable (as MarkTask -s does)
		assertNull(m.createBundles(new TaskStatus(), runtime, null));
		runtime = m.createRevision("mark");
		m.markComplete("done");
		m.enableRuntime("switch");
		m.setSynchronizable(runtime, "synchronizable");
		m = fresh();
		assertNotNull(m.createBundles(new TaskStatus(), runtime, null));
		// the bundle folder is the revision padded to eight digits, e.g. 12 gives "00000012".
		assertTrue(new File(ArchExecution.context().getInstance().getDataDirectory(), "data/revision/default/bundles/"
			+ new DecimalFormat("00000000").format(runtime) + "/revisionManager.dat").exists());
	}

	@Test
	public void dataDependencyAndOverlap() throws Exception
	{
		String content = ContentStoreHelper.buildRevisionedPath("samples");
		RevisionManager m = fresh();
		m.createRevision("crawl samples");
		// documents 1 to 4 here and 5 to 7 in the next crawl, so preprocessing must cover 1 to 7.
		m.create("content", content, "crawling samples", true, 1, 4, 0);
		m.markComplete("done");
		m = fresh();
		m.createRevision("crawl samples again");
		m.create("content", content, "crawling samples", false, 5, 7, 0);
		m.markComplete("done");

		// nothing prepared yet: the documents of both crawls are to be prepared
		fresh();
		RevisionMetaData prep = TaskDataDependency.checkForPreprocessing("samples", false);
		assertEquals(1, prep.getFirstDocument());
		assertEquals(7, prep.getLastDocument());
		CheckForOverlap.checkPreprocessing("samples");

		// a crawl that covers documents of an earlier one overlaps it
		m = fresh();
		m.createRevision("crawl samples overlapping");
		// documents 6 to 9 share 6 and 7 with the 5 to 7 crawl.
		m.create("content", content, "crawling samples", false, 6, 9, 0);
		m.markComplete("done");
		fresh();
		try
		{
			// checked against the revisions listed in PREPROCESSING mode.
			TaskDataDependency.checkForOverlap("Raw content", "samples",
				ArchExecution.context().revisionManager(ExecutionMode.PREPROCESSING).listMetaData(content));
			fail("overlap not found");
		}
		catch (RevisionInconsistencyException expected)
		{
		}
	}
}
