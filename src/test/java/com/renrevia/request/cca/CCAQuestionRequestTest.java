/*
 * Before the class runs, a fresh data area is built in a uniquely named folder beside
 * java.io.tmpdir. A config override points the repository, data directory and Derby content store
 * there, then the content schema is created. Content processing, prep, indexing and index
 * maintenance then run for "samples", in that order, because each task reads what the one before
 * it wrote. Each test starts its servers and sends CCA requests in one session, with chained
 * transaction ids. It then searches the response XML, and the data area is deleted after the
 * class.
 */
package com.renrevia.request.cca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.crmondemand.standin.CRMODStandInServer;
import com.renrevia.content.ContentProcessorTask;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.RenreviaException;
import com.renrevia.infra.requestprocessor.Processor;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.prep.PrepTask;
import com.renrevia.request.Request;
import com.renrevia.request.RequestProcessorException;
import com.renrevia.retrieve.index.IndexMaintenanceTask;
import com.renrevia.retrieve.indexer.IndexerTask;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.sql.DBInterface;
import com.sun.net.httpserver.HttpServer;

import infomanager.standin.IMStandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CCA questions the way the html Agent's CCA modes hand them to the request processor: a question
 * for a case (CCASRKey) is answered with the answers CRM On Demand (stand-in on 8283) has linked
 * to the case; CCARefresh asks the session's most recent question again; a question without a
 * case key is refused by the linked-answers handler; an answer linked to the case (CCAAddSolution)
 * carries the mark of CCAAnswerQuestionFinish when the question is asked again (CCARefresh), an
 * answer not linked does not. The instance's data are the test's own, with "samples" indexed.
 */
public class CCAQuestionRequestTest {

    /**
     * Shared between setup and teardown.
     */
    private static File work;

    @BeforeClass
    public static void indexSamples() throws Exception {
        ExampleInstallation.use();
        File tmp = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
        // The nanoTime suffix keeps each run's folder distinct; /b/tmp gives, for example,
        // /b/tmp-cca-123456.
        work = new File(tmp.getParentFile(), tmp.getName() + "-cca-" + System.nanoTime());
        work.mkdirs();
        File override = new File(work, "override.xml");
        Files.write(override.toPath(), ("<root><repository><location>" + new File(work, "svn").getPath()
            + "</location></repository><instance name=\"default\"><bootstrap><dataDirectory>"
            + new File(work, "data").getPath() + "</dataDirectory></bootstrap></instance><database><datasource name=\"content\">"
            + "<url>jdbc:derby:" + new File(work, "contentstore").getPath() + ";create=true</url></datasource></database></root>").getBytes("UTF-8"));
        // Set before schema creation and the tasks, so that all of them use the override's
        // locations.
        System.setProperty("com.renrevia.infra.config.url", override.toURI().toURL().toString());
        // Setup fails if schema administration returns false.
        assertTrue(DBInterface.adminContentSchema(false, true, true));
        new ContentProcessorTask().run(new TaskStatus(), new String[] { "-u", "samples" });
        new PrepTask().run(new TaskStatus(), new String[] { "-f", "true", "-c", "samples" });
        new IndexerTask().run(new TaskStatus(), new String[] { "-f", "true", "-c", "samples" });
        new IndexMaintenanceTask().run(new TaskStatus(), new String[] { "-c", "samples", "-f", "true", "-cm", "-gm", "-d" });
    }

    @AfterClass
    public static void removeData() {
        // Removes the repository, data directory and content store together.
        FileUtils.deleteRecursively(work);
    }

    /**
     * A null question means refresh: ui_mode becomes "refresh" and Question is left out. A null
     * srKey leaves out CCASRKey. Any id above 0 links to the previous one, so transaction 2
     * carries PriorTransactionId "1".
     */
    private static String send(String type, int transactionId, String question, String srKey) throws Exception {
        Request rq = new Request(type);
        rq.put("TransactionId", "" + transactionId);
        rq.put("ui_mode", question != null ? "question" : "refresh");
        if (question != null) rq.put("Question", question);
        if (srKey != null) rq.put("CCASRKey", srKey);
        if (transactionId > 0) rq.put("PriorTransactionId", "" + (transactionId - 1));
        return new Processor().process(rq).toString();
    }

    @Test
    public void questionRefreshAndMissingCaseKey() throws Exception {
        File example = ExampleInstallation.use();
        HttpServer crmod = CRMODStandInServer.start(8283, new File(example.getParentFile(), "stubs/com/crmondemand/standin/crmod.xml"));
        try {
            SessionAccess.set(new Session("cca"));
            // The answer must also name the case 1-1001 and document N1114 that CRM On Demand
            // linked to it.
            String answered = send("CCAAnswerQuestion", 0, "How do I reset my password?", "1-1001");
            assertTrue(answered, answered.contains("click Reset password"));
            assertTrue(answered, answered.contains("<SRNumber>1-1001</SRNumber>"));
            assertTrue(answered, answered.contains("<DocumentId>N1114</DocumentId>"));

            // The refresh carries no question, so the original question text must come from
            // transaction 0 of this session.
            String refreshed = send("CCARefresh", 1, null, "1-1001");
            assertTrue(refreshed, refreshed.contains("<original>How do I reset my password?</original>"));
            assertTrue(refreshed, refreshed.contains("click Reset password"));
            assertTrue(refreshed, refreshed.contains("<DocumentId>N1114</DocumentId>"));

            try {
                // Same question, but with no CCASRKey.
                send("CCAAnswerQuestion", 2, "How do I reset my password?", null);
                fail("answered a CCA question without a case key");
            } catch (RequestProcessorException ex) {
                Throwable cause = ex;
                while (cause.getCause() != null) cause = cause.getCause();
                assertEquals(CCACRMODHandler.CRMOD_INTERNAL_ERROR, ((RenreviaException) cause).getID());
            }
        } finally {
            crmod.stop(0);
        }
    }

    /** The answer of the response whose document is the sample file (from its answer_id on). */
    private static String answer(String response, String file) {
        // Matches any run of characters that never begins "</answer>", so a match cannot leave the
        // answer in which it starts. DOTALL lets it cross line breaks, and Pattern.quote makes the
        // file name literal. The match runs from answer_id up to just before that answer's close.
        String rest = "(?:(?!</answer>).)*";
        Matcher m = Pattern.compile("answer_id=\"\\d+\"" + rest + Pattern.quote(file) + rest, Pattern.DOTALL).matcher(response);
        // find moves on to later answer_ids until one answer contains the file name.
        assertTrue(file + " is no answer of " + response, m.find());
        return m.group();
    }

    @Test
    public void anAnswerLinkedToTheCaseIsMarked() throws Exception {
        File example = ExampleInstallation.use();
        HttpServer im = IMStandInServer.start(8226, new File(example.getParentFile(), "stubs/infomanager/standin/imdata.xml"));
        HttpServer crmod = CRMODStandInServer.start(8283, new File(example.getParentFile(), "stubs/com/crmondemand/standin/crmod.xml"));
        try {
            SessionAccess.set(new Session("link"));
            String answered = send("CCAAnswerQuestion", 0, "How do I set up my printer?", "1-1002");
            String printer = answer(answered, "printer-help.txt");
            // Before any link, the printer answer carries no solution mark.
            assertFalse(printer, printer.contains("<solution>"));

            Request add = new Request("CCAAddSolution");
            add.put("TransactionId", "1");
            add.put("PriorTransactionId", "0");
            add.put("ui_mode", "add_solution");
            add.put("CCASRKey", "1-1002");
            // Keeps only the digits of answer_id, so 'answer_id="17" ...' gives "17".
            add.put("CCAAnswerSolutionsList", printer.replaceAll("(?s)^answer_id=\"(\\d+)\".*", "$1"));
            // The response is not checked; the link shows up in the later refresh.
            new Processor().process(add);

            String refreshed = send("CCARefresh", 2, null, "1-1002");
            // The refreshed printer answer is marked as linked, while the router answer in the
            // same response stays unmarked.
            assertTrue(refreshed, answer(refreshed, "printer-help.txt").contains("<solution>true</solution>"));
            assertFalse(refreshed, answer(refreshed, "router-setup.html").contains("<solution>"));
        } finally {
            im.stop(0);
            crmod.stop(0);
        }
    }
}
