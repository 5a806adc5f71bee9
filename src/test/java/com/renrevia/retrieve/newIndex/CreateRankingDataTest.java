/*
 * Boots an isolated instance, builds the content schema and crawls "samples" once for the class,
 * then removes the instance after all tests. The test hands writeRankingData arrays indexed by
 * collection id. The arrays hold the name id and active document ids of each collection. It checks
 * the size of the ranking file written for a collection with active documents but none in the
 * content store.
 */
package com.renrevia.retrieve.newIndex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrevia.content.ContentProcessorTask;
import com.renrevia.infra.ArchExecution;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.stringtable.StringTableRWImpl;
import com.renrevia.userdata.IsolatedInstance;
import com.renrevia.util.sql.DBInterface;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ranking files of the example's content store ("samples" crawled): one float per active
 * document, in the order of the active document ids.
 */
public class CreateRankingDataTest {

    @BeforeClass
    public static void crawlSamples() throws Exception {
        IsolatedInstance.boot();
        // The schema has to exist before the crawl below can store documents.
        assertTrue(DBInterface.adminContentSchema(false, true, true));
        new ContentProcessorTask().run(new TaskStatus(), new String[] { "-u", "samples" });
    }

    @AfterClass
    public static void removeData() {
        IsolatedInstance.remove();
    }

    @Test
    public void aCollectionWithoutRankedDocumentsGetsOneZeroPerActiveDocument() throws Exception {
        ArchExecution context = ArchExecution.context();
        int samples = context.content().getCollection("samples").getId();
        StringTableRWImpl names = new StringTableRWImpl();
        // Both arrays are indexed by collection id and sized so the id of "samples" and the next
        // id fit. Slots below stay 0 or null.
        int[] nameIds = new int[samples + 2];
        int[][] active = new int[samples + 2][];
        nameIds[samples] = names.put("samples");
        // "samples" is given no active documents, so its file holds no values.
        active[samples] = new int[0];
        // a collection of the index that the content store holds no documents of
        nameIds[samples + 1] = names.put("site");
        // Three active ids for "site", which the content store has no documents of.
        active[samples + 1] = new int[] { 1, 2, 3 };
        assertTrue(CreateRankingData.writeRankingData(nameIds, names, active));
        File rankings = ContentFileStorage.getRevisionedFile(context.revisionManager(), ContentFileStorage.getRevisionRankingPath());
        // One four-byte float for each of the three active documents gives 12 bytes.
        assertEquals(3 * 4, new File(rankings, "site.dat").length());
    }
}
