package com.renrevia.retrieve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renrevia.content.ContentProcessorTask;
import com.renrevia.content.Document;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionImpl;
import com.renrevia.infra.requestprocessor.Processor;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.prep.PrepTask;
import com.renrevia.request.Request;
import com.renrevia.request.RequestContext;
import com.renrevia.retrieve.index.DirectQuery;
import com.renrevia.retrieve.index.IndexMaintenanceTask;
import com.renrevia.retrieve.index.IndexQueryResult;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.index.ScoringResult;
import com.renrevia.retrieve.index.UnstructuredResultList;
import com.renrevia.retrieve.indexer.IndexerTask;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.sql.DBInterface;

import java.util.HashMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The index jobs on the example installation: the "samples" folder is crawled and prepared,
 * IndexerTask writes its forward index, IndexMaintenanceTask builds the reverse index, string
 * mappings, excerpts and global data; IML queries through the index service then find the
 * documents that hold their words and no others.
 */
public class IndexJobsTest {

    /** file name of each indexed document by its unique id */
    private static Map names = new HashMap();

    @BeforeClass
    public static void crawlPrepareAndIndex() throws Exception {
        ExampleInstallation.use();
        // The content schema must be in place before the crawl.
        assertTrue(DBInterface.adminContentSchema(false, true, true));
        new ContentProcessorTask().run(new TaskStatus(), new String[] { "-u", "samples" });
        new PrepTask().run(new TaskStatus(), new String[] { "-f", "true", "-c", "samples" });

        TaskStatus index = new TaskStatus();
        new IndexerTask().run(index, new String[] { "-f", "true", "-c", "samples" });
        // Failure is checked after each job, so an error points at the job that failed.
        assertTrue("indexer failed", !index.isFailed());
        // -d redeploys the application, so that its services read the new index and strings
        TaskStatus maintenance = new TaskStatus();
        new IndexMaintenanceTask().run(maintenance, new String[] { "-c", "samples", "-f", "true", "-cm", "-gm", "-d" });
        assertTrue("index maintenance failed", !maintenance.isFailed());

        // Maps each unique id to the last segment of the fetch URL, e.g. ".../warranty.xml" gives
        // "warranty.xml". The keys are Integers, so lookups must box their int ids too.
        for (Iterator it = Execution.context().content().getAllDocuments("samples").iterator(); it.hasNext();) {
            Document d = (Document) it.next();
            String url = d.getFetchURL();
            names.put(new Integer(d.getUniqueId()), url.substring(url.lastIndexOf('/') + 1));
        }
        // The samples folder must yield exactly four documents. The message shows the map.
        assertEquals(names.toString(), 4, names.size());
    }

    /** The file names of the documents the IML expression matches in "samples". */
    private static String hits(String iml) throws Exception {
        IndexQueryResult r = Execution.context().index().evaluateUnscored(iml, "samples", Execution.context().language());
        assertNotNull(iml, r);
        TreeSet rc = new TreeSet();
        MatchLite m = r.getData();
        // Null or empty data gives "[]".
        if (m != null && !m.isEmpty()) {
            // A negative position ends the walk.
            for (int pos = m.getStartPos(); pos >= 0; pos = m.getNextPos(pos)) {
                rc.add(names.get(new Integer(m.getDocId(pos))));
            }
        }
        // TreeSet sorts the names, so the string does not depend on hit order.
        return rc.toString();
    }

    @Test
    public void wordsFindTheDocumentsHoldingThem() throws Exception {
        assertEquals("[battery-care.pdf]", hits("\"battery\""));
        assertEquals("[router-setup.html]", hits("\"router\""));
        // the router page mentions the printer help too
        assertEquals("[printer-help.txt, router-setup.html]", hits("\"printer\""));
        assertEquals("[]", hits("\"elephant\""));
    }

    @Test
    public void operatorsCombineTheHitSets() throws Exception {
        assertEquals("[printer-help.txt, warranty.xml]", hits("\"toner\" OR \"warranty\""));
        assertEquals("[printer-help.txt]", hits("DOC(\"paper\" AND \"jams\")"));
        assertEquals("[]", hits("DOC(\"paper\" AND \"router\")"));
        // words of one sentence, words near each other, words in order, words of a title
        assertEquals("[printer-help.txt]", hits("SENT(\"paper\", \"jams\")"));
        assertEquals("[]", hits("SENT(\"paper\", \"toner\")"));
        assertEquals("[printer-help.txt]", hits("NEAR_3(\"protective\", \"seal\")"));
        // NEAR_n bounds the distance between the words, and no sample has these two within 1.
        assertEquals("[]", hits("NEAR_1(\"remove\", \"seal\")"));
        assertEquals("[printer-help.txt]", hits("\"toner cartridge\""));
        // Word order counts in a phrase.
        assertEquals("[]", hits("\"cartridge toner\""));
        assertEquals("[warranty.xml]", hits("TITLE(\"warranty\")"));
    }

    @Test
    public void withoutOfAMissingWordFindsNothing() throws Exception {
        // the excluded word must not take the place of the missing required one
        assertEquals("[]", hits("\"elephant\" WITHOUT \"printer\""));
        assertEquals("[printer-help.txt, router-setup.html]", hits("\"printer\" WITHOUT \"elephant\""));
    }

    @Test
    public void scoredQueryRanksTheMatchingSentences() throws Exception {
        ExecutionImpl context = (ExecutionImpl) Execution.context();
        // The scored query needs a request context. The finally block clears it so it does not
        // carry into other tests.
        context.setRequestContext(new RequestContext(new Request("AnswerQuestion")));
        try {
            // no result limit, up to three sentences a document
            DirectQuery q = context.index().evaluate("\"printer\"", "samples", context.language(), 0, 3);
            // An ArrayList keeps the ranking order, which the assertion checks, unlike the sorted
            // sets used elsewhere.
            List found = new ArrayList();
            while (q.hasNext()) {
                ScoringResult r = q.getNext();
                found.add(names.get(new Integer(r.getUniqueID())));
            }
            // the help's first sentence holds the word twice
            assertEquals("[printer-help.txt, router-setup.html]", found.toString());
        } finally {
            context.setRequestContext(null);
        }
    }

    @Test
    public void directQueryResultListHoldsEveryMatchingDocument() throws Exception {
        ExecutionImpl context = (ExecutionImpl) Execution.context();
        context.setRequestContext(new RequestContext(new Request("AnswerQuestion")));
        try {
            // no result limit given, one sentence a document
            UnstructuredResultList list = context.index().evaluate("\"printer\"", "samples", context.language(), -1, 1).getResultList();
            // Only membership is checked here, so a sorted set is enough.
            TreeSet found = new TreeSet();
            for (int i = 0; i < list.size(); i++) {
                found.add(names.get(new Integer(list.getScoringResult(i).getUniqueID())));
            }
            assertEquals("[printer-help.txt, router-setup.html]", found.toString());
        } finally {
            context.setRequestContext(null);
        }
    }

    @Test
    public void scoredResultsCarryTheDocumentsEncoding() throws Exception {
        ExecutionImpl context = (ExecutionImpl) Execution.context();
        context.setRequestContext(new RequestContext(new Request("AnswerQuestion")));
        try {
            DirectQuery q = context.index().evaluate("\"router\"", "samples", context.language(), 0, 3);
            assertTrue(q.hasNext());
            ScoringResult r = q.getNext();
            // the index packs the language, source and type with the encoding
            for (Iterator it = Execution.context().content().getAllDocuments("samples").iterator(); it.hasNext();) {
                Document d = (Document) it.next();
                // Only the matching document is compared; if none matches, nothing is asserted.
                if (d.getUniqueId() == r.getUniqueID()) {
                    assertEquals(d.getEncoding(), r.getCharacterEncoding());
                }
            }
        } finally {
            context.setRequestContext(null);
        }
    }

    @Test
    public void rankedRuleAnswersWithEveryMatchingDocument() throws Exception {
        // the example rule "Documents" ranks the documents holding the question's content words: each of
        // the four samples holds one of them
        SessionAccess.set(new Session("1"));
        Request rq = new Request("AnswerQuestion");
        rq.put("Question", "What about a printer, router, battery or warranty?");
        rq.put("TransactionId", "0");
        String xml = new Processor().process(rq).toString();
        // each answer also names the rule (the search action gives it to the result list)
        Matcher m = Pattern.compile("<answer [^>]*score=\"([^\"]*)\"([^>]*)>.*?url=\"[^\"]*/([^/\"]*)\"", Pattern.DOTALL).matcher(xml);
        TreeSet found = new TreeSet();
        while (m.find()) {
            // Every answer must name the same rule and have a positive score.
            assertTrue(xml, m.group(2).contains("rule='65e9dc05-b0a5-46f3-b4f7-7a46f5afa72a'"));
            assertTrue(xml, Float.parseFloat(m.group(1)) > 0);
            found.add(m.group(3));
        }
        // All four file names must be present, so every sample is answered.
        assertEquals(xml, "[battery-care.pdf, printer-help.txt, router-setup.html, warranty.xml]", found.toString());
    }
}
